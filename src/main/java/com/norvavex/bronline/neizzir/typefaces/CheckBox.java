/*
 * A full-width toggle row made of one centred label, whose rounded background colour shows whether
 * it is checked. A click on the label or the row flips isChecked through setChecked, which
 * notifies the callback and then applies the active or inactive style.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.Utils;

public class CheckBox extends LinearLayout {
    public TextView title;

    public Callback callback;
    public interface Callback {
        void onChanged(boolean checked);
    }

    Context context;
    public boolean isChecked = false;
    private View checkbox;

    public CheckBox(Context ctx) {
        super(ctx);
        context = ctx;
        setOrientation(HORIZONTAL);

        title = new TextView(context);
        title.setTextSize(9.5f);
        title.setTypeface(Utils.font(context));
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0,0,0,0);

        // One listener is shared by the label and the row, so a click anywhere on the control
        // toggles it.
        OnClickListener clck = (View v) -> {
            setChecked(!isChecked);
        };
        title.setOnClickListener(clck);
        setOnClickListener(clck);

        addView(title, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp(context, 35)));
        // Called before any callback can be set, so the starting unchecked style is applied
        // without a notification.
        setChecked(false);
    }

    public void setChecked(boolean isch) {
        isChecked = isch;
        // Fires on every call, including code calls and calls that leave the state unchanged,
        // before the style is updated.
        if (callback != null) callback.onChanged(isChecked);

        if (isChecked == true) {
            Utils.anim(checkbox, 300);
            // Both branches replace the layout params from the constructor with a 35dp height and
            // a 5px bottom margin, which spaces the rows apart.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp(context, 35));
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.rightMargin = 0;
            lp.bottomMargin = 5;
            setLayoutParams(lp);

            GradientDrawable design = new GradientDrawable();
            design.setCornerRadius(8);
            design.setColor(Colors.SWITCH_ACTIVE);
            setBackgroundDrawable(design);
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp(context, 35));
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.rightMargin = 0;
            lp.bottomMargin = 5;
            setLayoutParams(lp);

            GradientDrawable design = new GradientDrawable();
            design.setCornerRadius(8);
            design.setColor(Colors.SWITCH_INACTIVE);
            setBackgroundDrawable(design);

            Utils.disanim(checkbox,150);
            // new Handler() binds to the current thread's Looper, so setChecked must run on a
            // thread that has one, such as the UI thread. The 150 ms delay matches the duration of
            // the disanim call just before it.
            new Handler().postDelayed(() -> {
                Utils.anim(checkbox, 250);
            }, 150);
        }
    }

    public void setCallback(Callback call) {
        callback = call;
    }

    public void setText(String t) {
        title.setText(t);
    }
}
