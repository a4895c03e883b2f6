/*
 * A checkbox row like CheckBoxWindow, with a gear icon at the end that shows or hides a floating
 * window. The constructor builds the row, then WindowCreate adds an empty, draggable FrameLayout
 * to the Activity's WindowManager, then WindowLayouts fills it with a titled, scrolling panel.
 * Other controls are placed in that panel through the public main layout. The context must be an
 * Activity, because WindowCreate casts it. The window starts hidden, and isWindow tracks whether
 * it is showing.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.Utils;

public class CheckBoxWindowSetting extends LinearLayout {
    public TextView title;
    public ImageView check;
    public LinearLayout checkbox;
    public LinearLayout expand;
    /**
     * Null until WindowCreate runs. WindowLayouts and the gear listener both use it, so
     * WindowCreate must come first.
     */
    public FrameLayout container;
    /**
     * Null until WindowLayouts runs. Children added here show up inside the floating window's
     * scroll area.
     */
    public LinearLayout main;
    public Callback callback;
    public boolean isChecked = false;
    /**
     * Starts false, which matches the container being set to GONE in WindowLayouts. If these two
     * drift apart, the gear's toggle is inverted.
     */
    public boolean isWindow;
    public interface Callback {
        void onChanged(boolean checked);
    }
    Context context;
    public CheckBoxWindowSetting(Context ctx, String text) {
        super(ctx);
        context = ctx;
        setOrientation(HORIZONTAL);
        checkbox = new LinearLayout(context);
        GradientDrawable grad = new GradientDrawable();
        grad.setCornerRadius(10);
        grad.setColor(0xFF444444);
        checkbox.setBackgroundDrawable(grad);
        checkbox.setPadding(dpi(1),dpi(1),dpi(1),dpi(1));

        check = new ImageView(context);
        Utils.SetAssets(context, check, "check.png");
        check.setColorFilter(0xFFFFFFFF);
        checkbox.addView(check, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        expand = new LinearLayout(context);
        expand.setGravity(Gravity.CENTER);
        expand.addView(checkbox, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        title = new TextView(context);

        title.setTextSize(7+1.5f);
        title.setTypeface(Utils.font(context));
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(dpi(5),0,0,0);
        title.setText(text);

        ImageView settings = new ImageView(ctx);
        Utils.SetAssets(ctx, settings, "settings.png");
        settings.setColorFilter(0xFF888888);
        // Toggles the floating settings window
        settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gear is drawn white while the window is open and grey while it is closed.
                if(!isWindow) {
                    settings.setColorFilter(0xFFFFFFFF);
                    container.setVisibility(VISIBLE);
                } else {
                    settings.setColorFilter(0xFF888888);
                    container.setVisibility(GONE);
                }
                isWindow = !isWindow;
            }
        });

        OnClickListener clck = (View v) -> {
            setChecked(!isChecked);
        };

        checkbox.setOnClickListener(clck);
        title.setOnClickListener(clck);
        setOnClickListener(clck);

        addView(expand,  Utils.dp(context,13), Utils.dp(context,13));
        // Weight 1 lets the label take the leftover width, which pushes the gear to the right end.
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        addView(settings, dpi(13), dpi(13));
        setPadding(0, 0, dpi(8), 0);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp(context,18)));
        setGravity(Gravity.CENTER_VERTICAL);
        setChecked(false);
        // Must come before WindowLayouts, which adds its panel into the container created here.
        WindowCreate();
        WindowLayouts(text);
    }
    public void setChecked(boolean isch) {
        isChecked = isch;
        if (callback != null) callback.onChanged(isChecked);
        if (isChecked) {
            check.setAlpha(0f);
            check.animate().alpha(1f).setDuration(400);
        } else {
            check.setAlpha(check.getAlpha());
            check.animate().alpha(0f).setDuration(400);
        }
    }

    public void setCallback(Callback call) {
        callback = call;
    }

    public void WindowLayouts(String text) {
        // The window stays hidden until the gear is first clicked.
        container.setVisibility(View.GONE);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(dpi(4), dpi(4), dpi(4), dpi(4));
        // 1 is LinearLayout.VERTICAL, so the title sits above the scroll area.
        layout.setOrientation(1);
        layout.setGravity(Gravity.LEFT | Gravity.TOP);
        GradientDrawable design = new GradientDrawable();
        design.setColor(Colors.BACKGROUND);
        design.setCornerRadius(5f);
        design.setStroke(dpi(0.3f), Colors.DIVIDER);
        layout.setBackgroundDrawable(design);

        // The panel has a fixed 180 by 200 dp size, and the container wraps around it.
        container.addView(layout, dpi(180), dpi(200));

        // This local label hides the title field, so the field still refers to the row's label.
        TextView title = new TextView(context);
        title.setTextSize(7+1.5f);
        title.setTypeface(Utils.font(context));
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dpi(4), 0, dpi(4));
        title.setText(text);

        GradientDrawable design1 = new GradientDrawable();
        design1.setColor(Colors.BACKGROUND);
        design1.setCornerRadius(5f);
        design1.setStroke(dpi(0.3f), Colors.STATE_HOVER);
        title.setBackgroundDrawable(design1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dpi(4);
        title.setLayoutParams(lp);
        layout.addView(title);

        ScrollView scroll = new ScrollView(context);

        GradientDrawable design2 = new GradientDrawable();
        design2.setColor(Colors.BACKGROUND);
        design2.setCornerRadius(5f);
        design2.setStroke(dpi(0.3f), Colors.STATE_HOVER);
        scroll.setBackgroundDrawable(design2);

        // A MATCH_PARENT height in a vertical layout lets the scroll area fill the space left
        // below the title.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scroll.setLayoutParams(lp1);
        layout.addView(scroll);

        main = new LinearLayout(context);
        main.setOrientation(1);
        main.setGravity(Gravity.LEFT | Gravity.TOP);
        main.setPadding(dpi(4), dpi(4), dpi(4), dpi(4));

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(lp2);
        // main is the only child of the ScrollView, so all added controls scroll together.
        scroll.addView(main);
    }

    public void WindowCreate() {
        container = new FrameLayout(context);
        final WindowManager wmManager = ((Activity)context).getWindowManager();
        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                -2, -2,
                0, 0,
                2,
                0x800000 | 0x20000 | 0x2000008,
                -2);
        // With centre gravity, x and y are offsets from the screen centre, so the window starts
        // centred and drags move it away from there.
        wmParams.gravity = Gravity.CENTER;
        // Dragging the container moves the floating window
        View.OnTouchListener handleMotionTouch = new View.OnTouchListener() {
            double clock = 0;
            private float initX, initY, touchX, touchY;
            public boolean onTouch(View vw, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initX = wmParams.x;
                        initY = wmParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        clock = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // New position = position at touch-down + finger travel in raw screen
                        // coordinates. Example: initX 0, touchX 500, current rawX 560 gives x =
                        // 60. Raw coordinates stay steady while the window moves under the finger.
                        wmParams.x = (int) initX + (int)(event.getRawX() - touchX);
                        wmParams.y = (int) initY + (int)(event.getRawY() - touchY);
                        // vw is the container this listener is attached to, which is the view that
                        // was added to the WindowManager.
                        wmManager.updateViewLayout(vw, wmParams);
                        break;
                    default:
                        break;
                }
                // Returning true for ACTION_DOWN is what makes the following MOVE events come to
                // this listener.
                return true;
            }
        };
        container.setOnTouchListener(handleMotionTouch);
        // The window is added as soon as the control is built, even before it is shown, so it
        // needs a live Activity at that moment.
        wmManager.addView(container, wmParams);
    }
    public int dpi(float f) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Small values can round to zero. At density 1, dpi(0.3f) is 0.8, which becomes 0, so the
        // panel borders get a zero stroke width.
        return (int) (f * scale + 0.5f);
    }
}
