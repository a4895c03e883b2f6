/*
 * Implements a toggle button as a horizontal row holding one white text label, whose rounded
 * background is red when checked and grey when unchecked. Taps on the label or the row flip
 * isChecked through setChecked, which notifies the Callback before restyling and animating the
 * label. The constructor ends with setChecked(false), so the unchecked style is in place before
 * any callback can be set.
 */
package dormeza.typefaces;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dormeza.Utils;

public class CheckBox extends LinearLayout {

    public boolean isChecked = false;
    public Callback callback;
    private View checkbox;
    public TextView title;
    Context context;

    public void setChecked(boolean state) {
        isChecked = state;
        // The callback fires on every call, even one that leaves the state unchanged, and before
        // any styling changes.
        if (callback != null) callback.onChanged(isChecked);
        if (isChecked) {
            Utils.anim(checkbox, 300);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 70);
            params.leftMargin = 5;
            params.topMargin = 5;
            params.rightMargin = 5;
            params.bottomMargin = 10;
            this.setLayoutParams(params);
            GradientDrawable gradientDrawable = new GradientDrawable();
            // Eight values give an x and a y radius of 7 pixels for each of the four corners.
            gradientDrawable.setCornerRadii(new float[]{7.0f, 7.0f, 7.0f, 7.0f, 7.0f, 7.0f, 7.0f, 7.0f});
            gradientDrawable.setColor(0xffff4948);
            this.setBackgroundDrawable(gradientDrawable);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 70);
            params.leftMargin = 5;
            params.topMargin = 5;
            params.rightMargin = 5;
            params.bottomMargin = 10;
            this.setLayoutParams(params);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadii(new float[]{7.0f, 7.0f, 7.0f, 7.0f, 7.0f, 7.0f, 7.0f, 7.0f});
            gradientDrawable.setColor(0xff9e9e9e);
            this.setBackgroundDrawable(gradientDrawable);
            // Utils.disanim runs for 150 ms, then AnimRunnable starts Utils.anim for 250 ms once
            // that same 150 ms delay has passed.
            Utils.disanim(checkbox, 150);
            // The no-argument Handler binds to the calling thread's Looper, so setChecked must be
            // called on a thread that has one, such as the UI thread.
            new Handler().postDelayed(new AnimRunnable(), 150);
        }
    }

    public void setCallback(Callback cb) {
        this.callback = cb;
    }

    public void setText(String text) {
        title.setText(text);
    }

    public CheckBox (Context context) {
        super(context);
            this.context = context;
            setOrientation(LinearLayout.HORIZONTAL);
		
			title = new TextView(this.context);
            // checkbox and title are the same TextView, so every animation in setChecked acts on
            // the label.
            checkbox = title;
            title.setTextSize(10.5f);
            title.setTypeface(Utils.font(context));
            title.setTextColor(Color.WHITE);
            title.setGravity(17);
            title.setPadding(0, 0, 0, 0);
			
            ToggleClickListener toggleClickListener = new ToggleClickListener();
            this.title.setOnClickListener(toggleClickListener);
            this.setOnClickListener(toggleClickListener);
			
            this.addView(title, -1, -1);
			
            // This 35dp height lasts only until setChecked on the next line replaces it with
            // params that are 70 pixels high.
            this.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dp(this.context, 35)));
            this.setChecked(false);
    }

    public abstract interface Callback {

        public abstract void onChanged(boolean state);

    }

    class AnimRunnable implements Runnable {

        @Override
        public void run() {
            Utils.anim(checkbox, 250);
        }

    }

    class ToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            CheckBox.this.setChecked(!CheckBox.this.isChecked);
        }

    }

}
