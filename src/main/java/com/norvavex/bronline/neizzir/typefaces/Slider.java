/*
 * Builds a compact labelled slider: a 120dp block holding a SeekBar with a numeric readout,
 * followed by a title to its right. Progress changes from the SeekBar flow through setValue, which
 * updates the readout and notifies the optional Callback. The constructor must assign context
 * before any dpi() call, because dpi reads the display density from that field.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.Utils;

public class Slider extends LinearLayout {

    /**
     * max becomes the SeekBar maximum and def is both the starting progress and the initial
     * readout text.
     */
    public Slider(Context context, String text, int max, int def) {
        super(context);
        this.context = context;
        RelativeLayout relativeLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams sliderParams = new RelativeLayout.LayoutParams(-1, -1);
        slider = new SeekBar(context);
        slider.setMax(max);
        slider.setProgress(def);

        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.WHITE);
        d.setSize(dpi(3), dpi(13));
        d.setCornerRadius(10);
        slider.setPadding(0, 0, 0, 0);
        d.setTintMode(PorterDuff.Mode.MULTIPLY);

        GradientDrawable d2 = new GradientDrawable();
        d2.setColor(Color.DKGRAY);
        d2.setSize(-1, dpi(13));
        d2.setCornerRadius(8);
        d2.setTintMode(PorterDuff.Mode.MULTIPLY);

        slider.setThumb(d);
        slider.setProgressDrawable(d2);

        // Only onProgressChanged is used, for both user drags and programmatic changes, since
        // fromUser is ignored.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar sleek_bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sleek_bar) {
            }
        });
        slider.setLayoutParams(sliderParams);

        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(-1, -1);
        value = new TextView(context);
        value.setText(String.valueOf(def));
        value.setTextSize(8.5f);
        value.setTypeface(Utils.font(context));
        value.setTextColor(Color.WHITE);
        value.setGravity(17);

        valueParams.addRule(RelativeLayout.BELOW, slider.getId());
        value.setLayoutParams(valueParams);

        relativeLayout.addView(slider);
        relativeLayout.addView(value);

        // Fixed 120dp width for the slider block; the title container after it wraps its content.
        addView(relativeLayout, new LinearLayout.LayoutParams(dpi(120), -1, 0));
        LinearLayout rightlayout = new LinearLayout(context);

        title = new TextView(context);
        title.setText(text);
        title.setTextSize(8.5f);
        title.setTypeface(Utils.font(context));
        title.setTextColor(Color.WHITE);
        title.setGravity(16);
        title.setPadding(dpi(4), 0, 0, 0);
        rightlayout.addView(title, -2, -1);
        addView(rightlayout, new LinearLayout.LayoutParams(-2, -1));

        setPadding(0, 0, 0, 0);
        setOrientation(0);

        // Overall row height is Utils.dp(context, 13) with 3dp vertical margins computed through
        // dpi().
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(context, 13));
        linearParams.bottomMargin = dpi(3);
        linearParams.topMargin = dpi(3);

        setLayoutParams(linearParams);
    }

    /**
     * Converts dp to pixels, rounding to the nearest integer: at density 1.5, dpi(13) = (int)(19.5
     * + 0.5) = 20; at density 2.0, dpi(3) = (int)(6.5) = 6.
     */
    public int dpi(float value) {
        float f = this.context.getResources().getDisplayMetrics().density;
        return (int) ((value * f) + 0.5f);
    }

    public interface Callback {
        void onChange(int value);
    }
    Context context;
    public SeekBar slider;
    public TextView title;
    public TextView value;
    public Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * When called from outside with a new value, setProgress triggers onProgressChanged, which
     * re-enters setValue. The inner setProgress sees no change and does not notify again, so the
     * recursion stops after one level. The inner call updates the text and notifies the callback
     * before this outer call does the same.
     */
    public void setValue(int value) {
        slider.setProgress(value);
        this.value.setText(String.valueOf(value));
        if (callback != null) callback.onChange(value);
    }
}
