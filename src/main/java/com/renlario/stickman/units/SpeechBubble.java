/*
 * Keeps a speech bubble's text settings in a BubbleMeta held in the unit state, and derives from
 * them a wrapped text layout and the bubble's pixel size. Every setter writes one metadata field
 * and then calls update, which rebuilds the TextPaint and StaticLayout and sets mWidth and
 * mHeight. calculateBoundingBox places that rectangle along the first edge. Metadata strings,
 * either JSON or a "name:text" pair, are parsed by BubbleMeta and reapplied through the setters.
 */
package com.renlario.stickman.units;

import android.graphics.Color;
import android.graphics.Matrix;
import android.support.annotation.Keep;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.Stuff;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class SpeechBubble extends Unit {
    /**
     * Extra pixels added to the text layout's height to give mHeight.
     */
    private static final int BUBBLE_ADD_HEIGHT = 60;
    public int mWidth = DEFAULT_WIDTH;
    public int mHeight = 0;
    /**
     * Rebuilt on each update; null until update first runs.
     */
    public StaticLayout mTextLayout;
    public float mTextSize = 12;

    public SpeechBubble(Frame ownFrame) {
        super(ownFrame);
        setAssetsState(0);
        mType = UnitsFactory.TYPE.SPEECH_BUBBLE;
        mState.mMeta = new BubbleMeta();
    }

    @Override
    public BubbleMeta getMeta() {
        return (BubbleMeta) mState.mMeta;
    }

    public String getText() {
        return getMeta().text;
    }
    public int getColor() {
        return Color.parseColor(getMeta().color);
    }
    public float getTextScale() {
        return getMeta().scale;
    }
    public String getTypeface() {
        return getMeta().font;
    }
    public boolean isOneLiner() {
        return getMeta().oneLiner;
    }

    /**
     * Each setter calls update, so the layout and size always follow the latest value.
     */
    public void setText(String text) { getMeta().text = text; update(); }
    public void setColor(int color) {getMeta().color = String.format("#%08x", color); update(); }
    public void setTextScale(float value) {getMeta().scale = value; update(); }
    public void setTypeface(String value) {getMeta().font = value; update(); }
    public void setOneLiner(boolean value) {getMeta().oneLiner = value; update(); }

    /**
     * Horizontal padding on each side of the text; mWidth adds it twice.
     */
    public final static int TEXT_OFFSET = 15;

    public static final int DEFAULT_WIDTH = ScrProps.scale(120);
    private static final int MIN_WIDTH = ScrProps.scale(90);
    private static final int MAX_WIDTH = ScrProps.scale(150);



    public void update() {
        String mText = getText();
        // Shorter text gets larger type. Integer division drops the remainder, so 20 characters
        // give 30-5=25, and 32 characters or more are held at the floor of 22. The scale factor is
        // applied afterwards.
        mTextSize = 30-mText.length()/4;
        if (mTextSize < 22) mTextSize = 22;
        TextPaint contentPaint = new TextPaint();
        contentPaint.setTypeface(Fonts.getByName(getTypeface()));
        contentPaint.setColor(getColor());
        contentPaint.setAntiAlias(true);
        contentPaint.setTextSize(mTextSize*getTextScale());

        // The one-line text width becomes the wrap width. It is raised to MIN_WIDTH, and capped at
        // MAX_WIDTH only when wrapping is allowed, so a one-liner keeps its full measured width.
        int textW = (int) contentPaint.measureText(mText, 0, mText.length());
        if (textW < MIN_WIDTH) textW = MIN_WIDTH;
        else if (!isOneLiner() && textW>MAX_WIDTH) textW = MAX_WIDTH;

        // Line spacing multiplier 0.8 packs lines tighter than the font's normal spacing.
        mTextLayout = new StaticLayout(mText,
                contentPaint, textW, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.0f,
                false);

        mHeight = mTextLayout.getHeight() + BUBBLE_ADD_HEIGHT;
        mWidth = mTextLayout.getWidth() + TEXT_OFFSET*2;
    }

    @Override
    public void calculateBoundingBox() {
        Matrix localMatrix = new Matrix();
        List<UPoint> points = new LinkedList<>();

        // With no edge there is nothing to hang the bubble on, so the previous bounding box is
        // kept.
        if (getEdges().isEmpty()) return;
        UEdge baseEdge = getEdges().iterator().next();
        UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
        key.start = baseEdge.mStart.getId();
        key.end = baseEdge.mEnd.getId();
        key.unitName = SceneHelper.removeNumber(getName());
        // The asset found by the edge's point ids and the unit name without its number supplies an
        // offset, scaled with the unit.
        UnitAssets.EdgeAsset meta = getScene().getDrawable(key, getAssetsState());
        float dX = meta == null ? 0 : meta.x_offset*getScale();
        float dY = meta == null ? 0 : meta.y_offset*getScale();

        float angle = baseEdge.getAngle();
        // The order matters: scale, then move to the edge start plus offset, then rotate about the
        // edge start. This way the rectangle turns around the point it hangs from.
        localMatrix.setScale(getScale(), getScale());
        localMatrix.postTranslate(baseEdge.mStart.x + dX, baseEdge.mStart.y + dY);
        localMatrix.postRotate(angle, baseEdge.mStart.x, baseEdge.mStart.y);

        if (meta != null) {
            float pH = mHeight;
            float pW = mWidth;
            // With scale 1, zero offset and angle 0 at start (100,50), a 150 by 100 bubble maps to
            // corners (100,50), (250,50), (250,150) and (100,150).
            float[] boundPoints = {0,0, pW,0, pW,pH, 0,pH};
            localMatrix.mapPoints(boundPoints);
            for (int i=0; i<boundPoints.length; i+=2) {
                points.add(new UPoint(boundPoints[i], boundPoints[i+1]));
            }
        } else {
            // With no asset, the box falls back to the edge's two endpoints.
            points.add(baseEdge.mStart);
            points.add(baseEdge.mEnd);
        }

        // Both branches add points, so the extremes are set before use. The box is stored as its
        // minimum and maximum corners.
        UPoint minX = null, maxX = null, minY = null, maxY = null;
        for (UPoint point : points) {
            if (minX == null || point.x < minX.x) minX = point;
            if (maxX == null || point.x > maxX.x) maxX = point;
            if (minY == null || point.y < minY.y) minY = point;
            if (maxY == null || point.y > maxY.y) maxY = point;
        }
        mBoundingBox = new UPoint[]{new UPoint(minX.x, minY.y), new UPoint(maxX.x, maxY.y)};

    }

    @Override
    public SpeechBubble instance(Frame ownFrame) {
        return new SpeechBubble(ownFrame);
    }

    @Override
    public void setMetadata(String metadata) {
        super.setMetadata(metadata);
        mState.mMeta = new BubbleMeta(metadata);
        readMetadataFromState();
    }

    @Override
    public void readMetadataFromState() {
        if (mState.mMeta == null) return;
        BubbleMeta meta = (BubbleMeta) mState.mMeta;
        // Each setter reruns update, so the layout is rebuilt once per field here.
        setText(meta.text);
        // The color is stored as "#" plus eight lowercase hex digits, e.g. opaque black becomes
        // "#ff000000".
        setColor(Color.parseColor(meta.color));
        setTextScale(meta.scale);
        setTypeface(meta.font);
        setOneLiner(meta.oneLiner);
    }

    @Override
    public void updateBoundingBox() {
        // Recomputes the text layout first, so mWidth and mHeight match the current text before
        // the inherited update runs.
        update();
        super.updateBoundingBox();
    }

    /**
     * Gson writes and reads these fields by name in toString and readFromString, so renaming one
     * changes the stored format.
     */
    @Keep
    private class BubbleMeta extends AbstractMeta {
        String text = "Text";
        String font = "default";
        float scale = 1;
        String color = "#" + Integer.toHexString(0xff000000);
        boolean oneLiner = false;

        BubbleMeta() {}
        BubbleMeta(BubbleMeta source) { if (source != null) set(source); }
        BubbleMeta(String metadata) {
            if (!TextUtils.isEmpty(metadata)) readFromString(metadata);
        }

        void set(BubbleMeta copy) {
            text = copy.text;
            font = copy.font;
            scale = copy.scale;
            color = copy.color;
            oneLiner = copy.oneLiner;
        }

        @Override
        AbstractMeta copy() {
            return new BubbleMeta(this);
        }

        @Override
        public String toString() {
            return Stuff.sGson.toJson(this, BubbleMeta.class);
        }

        @Override
        public void readFromString(String metadata) {
            if (TextUtils.isEmpty(metadata)) return;
            // "name:text" style metadata
            if (!metadata.startsWith("{") && metadata.contains(":")) {
                // escapeJava turns line breaks into backslash sequences, because '.' does not
                // match a line terminator. Group 2 is unescaped back afterwards.
                Matcher m = Pattern.compile("(.+?):(.+)")
                        .matcher(StringEscapeUtils.escapeJava(metadata));
                if (!m.matches()) {
                    // Reached when either side of the colon is empty, for example "Bob:".
                    text = "<error>";
                } else {
                    text = StringEscapeUtils.unescapeJava(m.group(2));
                }
            } else {
                // otherwise treat it as json
                try {
                    // Exceptions, including a null result reaching set, are caught and printed
                    // before any field changes.
                    BubbleMeta bm = Stuff.sGson.fromJson(metadata, BubbleMeta.class);
                    set(bm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // update calls length() on the text, so a missing text becomes an empty string.
            if (text==null) text = "";
        }
    }
}
