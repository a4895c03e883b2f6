/*
 * Draws one rounded tab for the menu's page row: a title over an icon loaded from an asset path. A
 * click plays Utils.anim on the tab and then calls the optional callback, which Menu.newPage sets
 * to switch pages. show and hide toggle only the icon, so Menu.showPage can mark the selected tab
 * while every title stays visible.
 */
package dormeza.typefaces;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dormeza.Utils;

public class PageButton extends LinearLayout {
	
	

	public interface Callback {
		public void onClick();
	}
	
	/**
	 * name becomes the title text and _textview is passed to Utils.SetAssets as the icon's asset
	 * path.
	 */
	public PageButton(Context context, String name, String _textview) {
		super(context);
		this.context = context;
		setOrientation(1); //LinearLayout.VERTICAL
		setPadding(5,5,5,5);
		setGravity(0x00000001/*Gravity.CENTER_HORIZONTAL*/|0x00000010/*Gravity.CENTER_VERTICAL*/);
		{
		android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
		shape.setColor(0xFF383838);
		float[] radius = new float[8];
		radius[0]=10;radius[1]=10;radius[2]=10;radius[3]=10;radius[4]=10;radius[5]=10;radius[6]=10;radius[7]=10;
		shape.setCornerRadii(radius);
		shape.setStroke(0,0xFF000000);
			setBackgroundDrawable(shape);}
		// Fixed 110x65 px tab with a 5 px right margin that separates tabs in the row.
		ViewGroup.MarginLayoutParams _lparams = new LinearLayout.LayoutParams(110,65);
		_lparams.setMargins(0,0,5,0);
		setLayoutParams(_lparams);
		_pagetitle = new TextView(context);
		// This placeholder is replaced by name at the end of the constructor.
		_pagetitle.setText("TextView");
		_pagetitle.setPadding(5,5,5,5);
		_pagetitle.setGravity(0x00000001/*Gravity.CENTER_HORIZONTAL*/|0x00000010/*Gravity.CENTER_VERTICAL*/);
		{
		android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
		shape.setColor(0x00000000);
		float[] radius = new float[8];
		radius[0]=0;radius[1]=0;radius[2]=0;radius[3]=0;radius[4]=0;radius[5]=0;radius[6]=0;radius[7]=0;
		shape.setCornerRadii(radius);
		shape.setStroke(1,0x00000000);
			_pagetitle.setBackgroundDrawable(shape);}
		ViewGroup.MarginLayoutParams _lparams2 = new LinearLayout.LayoutParams(/*WRAP_CONTENT*/-2,/*WRAP_CONTENT*/-2);
		_lparams2.setMargins(0,0,0,0);
		_pagetitle.setLayoutParams(_lparams2);
		_pagetitle.setTextColor(0xFFFFFFFF);
		_pagetitle.setTextSize(9);
		_pagetitle.setTypeface(Utils.font(context));
		addView(_pagetitle);
		// The image sits inside its own layout, stored as iconLayout, so show and hide can toggle
		// the icon without touching the title.
		LinearLayout layout = new LinearLayout(context);
		ImageView image = new ImageView(context);
		layout.addView(image);
		addView(layout);
		iconLayout = layout;
		setOnClickListener(new ClickListener());
			_pagetitle.setText(name);
			Utils.SetAssets(context, image, _textview);
	}
	View iconLayout;
	Context context;
	public Callback callback;
	
	public void show() {
		iconLayout.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		iconLayout.setVisibility(View.GONE);
	}
	
	public void anim() {
		Utils.anim(this, 0);
	}
	/**
	 * When callback is null, a click only plays the animation.
	 */
	class ClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
		anim();
			if (callback != null)
				callback.onClick();
		}
	}
	
	TextView _pagetitle;

}
