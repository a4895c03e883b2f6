/*
 * A compact checkbox row: a 13dp box holding a white check image, followed by a label, in an
 * 18dp-high line. A click on the box, the label or the row flips the state. setChecked notifies
 * the callback and fades the check image in or out over 400 ms.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.Utils;

public class CheckBoxWindow extends LinearLayout {
    public TextView title;
    public ImageView check;
    /**
     * Holds the check image and draws the grey rounded box. expand centres it inside the 13dp
     * slot.
     */
    public LinearLayout checkboxwindow;
    public LinearLayout expand;
    public Callback callback;
    public boolean isChecked = false;
    public interface Callback {
        void onChanged(boolean checked);
    }
    Context context;
    public CheckBoxWindow(Context ctx) {
        super(ctx);
        context = ctx;
        setOrientation(HORIZONTAL);
        checkboxwindow = new LinearLayout(context);
        GradientDrawable grad = new GradientDrawable();
        grad.setCornerRadius(10);
        grad.setColor(0xFF444444);
        checkboxwindow.setBackgroundDrawable(grad);
        // The 1dp padding lets the grey background show as a border around the image.
        checkboxwindow.setPadding(dpi(1),dpi(1),dpi(1),dpi(1));

        check = new ImageView(context);
        Utils.SetAssets(context, check, "check.png");
        check.setColorFilter(0xFFFFFFFF);
        checkboxwindow.addView(check, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        expand = new LinearLayout(context);
        expand.setGravity(Gravity.CENTER);
        expand.addView(checkboxwindow, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        title = new TextView(context);
        title.setTextSize(7+1.5f);
        title.setTypeface(Utils.font(context));
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(dpi(5),0,0,0);


        OnClickListener clck = new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!isChecked);
            }
        };

        checkboxwindow.setOnClickListener(clck);
        title.setOnClickListener(clck);
        setOnClickListener(clck);

        addView(expand, Utils.dp(context,13), Utils.dp(context,13));
        addView(title, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp(context,18)));
        setGravity(Gravity.CENTER_VERTICAL);
        // Called before any callback can exist, so it only starts the image fading out, with no
        // notification.
        setChecked(false);
    }
    public void setChecked(boolean isch) {
        isChecked = isch;
        // Notifies on every call, even when the state is unchanged, before the animation starts.
        if (callback != null) callback.onChanged(isChecked);
        if (isChecked) {
            // Checking always restarts from fully transparent, so the full fade-in plays.
            check.setAlpha(0f);
            check.animate().alpha(1f).setDuration(400);
        } else {
            // Unchecking fades out from whatever alpha the image has now, so an unfinished fade-in
            // reverses smoothly.
            check.setAlpha(check.getAlpha());
            check.animate().alpha(0f).setDuration(400);
        }
    }

    public void setCallback(Callback call) {
        callback = call;
    }

    public int dpi(float f) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, rounding to the nearest pixel for positive values. Example: at
        // density 2.75, dpi(13) is 35.75 + 0.5, which gives 36.
        return (int) (f * scale + 0.5f);
    }

    public void setText(String t) {
        title.setText(t);
    }
}
