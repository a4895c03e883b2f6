/*
 * A horizontal row with a small colour swatch and a label: tapping the row, the swatch or the
 * label opens a popup holding a ColorPicker. While the popup is showing, pollTask runs on the
 * handler every POLL_MS milliseconds and compares the picker's colour with lastColor. On a change
 * it updates color, redraws the swatch and notifies the callback. Dismissing the popup clears the
 * polling flag and removes any pending run. setColor pushes a colour into the picker and resyncs
 * lastColor, so that change is not reported to the callback.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.Utils;

public class ColorChange extends LinearLayout {
	private final Handler handler = new Handler();
	private final int POLL_MS = 30;
	public int color = 0xFFFFFFFF;
	/**
	 * Starts equal to color, so the first poll only reports a change if the picker already differs
	 * from opaque white.
	 */
	private int lastColor = color;
	// Polls the picker while the popup is shown and reports colour changes
	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			int cur = picker.getColor();
			if(cur != lastColor) {
				lastColor = cur;
				color = cur;
				applyPreview(color);
				if(callback != null)
					callback.onChanged(color);
			}
			// Reschedules only while the flag is set and the popup is still showing; otherwise the
			// flag is cleared so the next click can start a new chain.
			if(polling && popup != null && popup.isShowing())
				handler.postDelayed(this, POLL_MS);
			else
				polling = false;
		}
	};
	private boolean polling = false;
	Context context;
	public TextView title;
	public LinearLayout expand;
	public ColorPicker picker;
	public PopupWindow popup;
	public Callback callback;

	public interface Callback {
		void onChanged(int color);
	}
	
	public ColorChange(Context ctx) {
		super(ctx);
		context = ctx;
		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// -1 is MATCH_PARENT, so the row fills the parent's width at a fixed height of 18 dp.
		setLayoutParams(new LayoutParams(-1, Utils.dp(context, 18)));

		expand = new LinearLayout(context);
		expand.setGravity(Gravity.CENTER);
		addView(expand, Utils.dp(context, 13), Utils.dp(context, 13));
		
		title = new TextView(context);
		title.setTextSize(8.5f);
		title.setTypeface(Utils.font(context));
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(dpi(5), 0, 0, 0);
		addView(title, -1, -1);

		picker = new ColorPicker(context);
		GradientDrawable gg = new GradientDrawable();
		gg.setColor(0xFF000000);
		gg.setStroke(dpi(1), -1);
		// The values are x/y radius pairs for the top-left, top-right, bottom-right and
		// bottom-left corners, so only the top-left corner stays square.
		gg.setCornerRadii(new float[]{0,0,100,100,100,100,100,100});
		picker.setBackgroundDrawable(gg);

		popup = new PopupWindow(picker, dpi(120), dpi(120), true);
		popup.setOutsideTouchable(true);
		popup.setElevation(10f);

		OnClickListener clck = v -> {
			popup.showAsDropDown(v, 0, 0);
			// The flag stops repeated clicks from starting a second polling chain, and
			// removeCallbacks drops any run still queued before the new post.
			if(!polling) {
				polling = true;
				handler.removeCallbacks(pollTask);
				handler.post(pollTask);
			}
		};

		title.setOnClickListener(clck);
		setOnClickListener(clck);
		expand.setOnClickListener(clck);

		popup.setOnDismissListener(() -> {
			polling = false;
			handler.removeCallbacks(pollTask);
		});

		applyPreview(color);
	}
	
	public void setCallback(Callback call) {
		callback = call;
	}
	
	public void setText(String t) {
		title.setText(t);
	}
	

	private void applyPreview(int c) {
		GradientDrawable gg = new GradientDrawable();
		gg.setColor(c);
		gg.setCornerRadius(10f);
		gg.setStroke(dpi(1), Color.WHITE);
		expand.setBackgroundDrawable(gg);
	}
	
	public void setColor(int argb) {
		picker.setColor(argb);
		// color is read back from the picker rather than taken from argb, and lastColor is set to
		// match it, so the next poll sees no change and does not call the callback.
		color = picker.getColor();
		lastColor = color;
		applyPreview(color);
	}

	public int dpi(float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels and rounds to the nearest pixel: 5 dp at density 2.75 gives 13.75
		// + 0.5 = 14.25, which truncates to 14.
		return (int) (dp * scale + 0.5f);
	}
}
