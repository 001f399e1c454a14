// Stand-in for the track part of the vertical range bar widget (package verticalrangebar) that the
// project used; written from its callers: DualNavigation, MainEditor, BgAnimatorActivity2,
// CameraAnimatorActivity. It draws the vertical track with one mark per tick.
package verticalrangebar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The vertical track of a {@link VerticalRangeBar}: a thin base line and one mark per tick. Each
 * mark takes its colour from an {@link IBgStyle}; ticks the style reports as selected are drawn
 * wider and opaque, the others narrower and faded.
 */
public class Bar {

    /** Colours and highlights the ticks of the bar. */
    public interface IBgStyle {
        /** Colour for a named item (e.g. a background name). */
        int color(String bgName);

        /** Colour of the mark at a tick index. */
        int color(int pinIndex);

        /** Whether the tick at this index is highlighted. */
        boolean isSelected(int pinIndex);
    }

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    Bar(float density) {
        mDensity = density;
        mLinePaint.setColor(Color.GRAY);
        mLinePaint.setStrokeWidth(2 * density);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mTickPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the track at x between top and bottom with tickCount evenly spaced marks.
     */
    void draw(Canvas canvas, float x, float top, float bottom, int tickCount, IBgStyle style, boolean enabled) {
        mLinePaint.setAlpha(enabled ? 255 : 96);
        canvas.drawLine(x, top, x, bottom, mLinePaint);
        if (tickCount <= 0) {
            return;
        }
        float step = tickCount > 1 ? (bottom - top) / (tickCount - 1) : 0;
        // Each mark fills its share of the track, leaving a small gap between neighbours.
        float half = tickCount > 1 ? Math.max(mDensity, step / 2 - mDensity) : 2 * mDensity;
        for (int i = 0; i < tickCount; i++) {
            float y = tickCount > 1 ? top + i * step : (top + bottom) / 2;
            boolean selected = style != null && style.isSelected(i);
            int color = style != null ? style.color(i) : Color.LTGRAY;
            float halfWidth = (selected ? 6 : 3) * mDensity;
            int alpha = selected ? 255 : 110;
            if (!enabled) {
                alpha = alpha / 3;
            }
            mTickPaint.setColor(color);
            mTickPaint.setAlpha(Math.min(alpha, Color.alpha(color)));
            canvas.drawRect(x - halfWidth, y - half, x + halfWidth, y + half, mTickPaint);
        }
    }

    /** The y of a tick index on a track from top to bottom. */
    static float tickY(int index, int tickCount, float top, float bottom) {
        if (tickCount <= 1) {
            return (top + bottom) / 2;
        }
        return top + index * (bottom - top) / (tickCount - 1);
    }

    /** The tick index nearest to y on a track from top to bottom. */
    static int nearestTick(float y, int tickCount, float top, float bottom) {
        if (tickCount <= 1 || bottom <= top) {
            return 0;
        }
        float step = (bottom - top) / (tickCount - 1);
        int index = Math.round((y - top) / step);
        return Math.max(0, Math.min(tickCount - 1, index));
    }
}
