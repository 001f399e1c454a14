/*
 * Base for tutorial popups. A subclass's setup overload fills the anchor, width, offsets, gravity
 * and image and text resources, and returns this so show can be chained. setup must run first,
 * since show reads every field. Both show methods inflate hint_popup, fill its image and text, and
 * open an outside-touchable PopupWindow. The first shows it as a drop-down from the anchor using
 * the stored offsets and gravity. The second places it in the anchor's window using its own
 * arguments.
 */
package com.renlario.stickman.tutorial;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrivel.animation.hero.maker.R;

public abstract class Hint {
    /**
     * All fields stay zero or null until a setup overload assigns them.
     */
    protected View mAnchor;
    protected int mWidth;
    protected int x;
    protected int y;
    protected int mGravity;
    protected int mImgRes;
    protected int mStringRes;

    public abstract Hint setup(View anchor);

    public abstract Hint setup(View anchor, int verticalGravity);

    public abstract Hint setup(View anchor, int gravity, int x, int y);



    public void show(Context context) {
        PopupWindow window = new PopupWindow(context);
        View popupView = LayoutInflater.from(context).inflate(R.layout.hint_popup, null);

        TextView text = (TextView) popupView.findViewById(R.id.hint_text);
        ImageView img = (ImageView) popupView.findViewById(R.id.hint_img);
        img.setImageResource(mImgRes);
        text.setText(mStringRes);

        window.setWidth(mWidth);
        // Color 0 is fully transparent, so only the inflated layout is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        window.setContentView(popupView);

        window.showAsDropDown(mAnchor, x, y, mGravity);
    }

    public void show(Context context, int gravity, int x, int y) {
        PopupWindow window = new PopupWindow(context);
        View popupView = LayoutInflater.from(context).inflate(R.layout.hint_popup, null);

        TextView text = (TextView) popupView.findViewById(R.id.hint_text);
        ImageView img = (ImageView) popupView.findViewById(R.id.hint_img);
        img.setImageResource(mImgRes);
        text.setText(mStringRes);

        window.setWidth(mWidth);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        window.setContentView(popupView);

        // The stored x, y and mGravity are ignored here; the arguments position the popup relative
        // to the window that holds the anchor.
        window.showAtLocation(mAnchor, gravity, x, y);
    }



}
