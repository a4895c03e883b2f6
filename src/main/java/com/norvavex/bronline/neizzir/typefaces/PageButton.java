/*
 * Builds a tab-like page button: a horizontal row with a small icon and a title on a rounded
 * background, plus a separate contentPanel view that is created here but never attached to the
 * button. The constructor builds the row and wires the click listener, which runs anim() and then
 * the public callback. show() and hide() restyle the same view for the selected and unselected
 * states by swapping the title color and background color. Each state rebuilds the background
 * drawable and layout params rather than mutating the existing ones.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.Utils;

public class PageButton extends LinearLayout {

    /**
     * Click hook for the owner, assigned straight into the public callback field; it may stay
     * null, and clicks then only animate.
     */
    public interface Callback {
        void onClick();
    }

    Context context;
    ImageView pageIcon;
    TextView pageTitle;
    /**
     * Plain LinearLayout owned by this button but never added as a child; only hide() touches it,
     * by setting it GONE.
     */
    View contentPanel;
    public Callback callback;

    /**
     * Selected state: title color and background fill switch to the active values. The corner
     * radius becomes 8, while the constructor uses 10, so the shape changes slightly after the
     * first show() or hide().
     */
    public void show() {
        pageTitle.setTextColor(Colors.TEXT_BUTTON);
        pageTitle.setGravity(Gravity.CENTER);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setPadding(5,5,5,5);
        this.setGravity(Gravity.CENTER);
        GradientDrawable design = new GradientDrawable();
        design.setColor(Colors.SWITCH_ACTIVE);
        design.setCornerRadius(8);
        this.setBackgroundDrawable(design);
        // Height comes from Utils.dp(context, 27) with weight 0 and full parent width. The 5
        // bottom margin is passed as raw pixels and is not converted, unlike the height.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(context, 27), 0);
        layoutparams.leftMargin = 0;
        layoutparams.topMargin = 0;
        layoutparams.rightMargin = 0;
        layoutparams.bottomMargin = 5;
        this.setLayoutParams(layoutparams);
    }

    /**
     * Unselected state: white title on the inactive fill. It also hides contentPanel, which show()
     * never makes visible again.
     */
    public void hide() {
        pageTitle.setTextColor(Color.WHITE);
        pageTitle.setGravity(Gravity.CENTER);
        contentPanel.setVisibility(GONE);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setPadding(5,5,5,5);
        this.setGravity(Gravity.CENTER);
        GradientDrawable design = new GradientDrawable();
        design.setColor(Colors.SWITCH_INACTIVE);
        design.setCornerRadius(8);
        this.setBackgroundDrawable(design);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(context, 27), 0);
        layoutparams.leftMargin = 0;
        layoutparams.topMargin = 0;
        layoutparams.rightMargin = 0;
        layoutparams.bottomMargin = 5;
        this.setLayoutParams(layoutparams);
    }

    public void anim() {
        Utils.anim(this, 0);
    }

    /**
     * name becomes the title text and icon is the asset name handed to Utils.SetAssets.
     */
    public PageButton(Context context, String name, String icon) {
        super(context);
        this.context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setPadding(5,5,5,5);
        this.setGravity(Gravity.CENTER);
        GradientDrawable design = new GradientDrawable();
        design.setColor(Colors.SWITCH_INACTIVE);
        design.setCornerRadius(10);
        // Stroke width 0, so no red outline is actually drawn.
        design.setStroke(0, 0xFFFF0000);
        this.setBackgroundDrawable(design);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(context, 27), 0);
        layoutparams.leftMargin = 0;
        layoutparams.topMargin = 0;
        layoutparams.rightMargin = 0;
        layoutparams.bottomMargin = 5;
        this.setLayoutParams(layoutparams);

        pageIcon = new ImageView(context);
        pageIcon.setPadding(5,5,5,5);
        GradientDrawable design1 = new GradientDrawable();
        design1.setColor(Color.TRANSPARENT);
        design1.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        design1.setStroke(0, 0xFF0000FF);
        pageIcon.setBackgroundDrawable(design1);
        LinearLayout.LayoutParams lparamicon = new LinearLayout.LayoutParams(Utils.dp(context, 15), Utils.dp(context, 15), 0);
        lparamicon.leftMargin = 0;
        lparamicon.topMargin = 0;
        lparamicon.rightMargin = 0;
        lparamicon.bottomMargin = 0;
        pageIcon.setLayoutParams(lparamicon);
        // The icon is first set from "icon.png" and set again from the icon argument at the end of
        // the constructor, so the argument's asset is applied last.
        Utils.SetAssets(context, pageIcon, "icon.png");
        addView(pageIcon);

        pageTitle = new TextView(context);
        // Placeholder text, replaced by name once the listener is wired.
        pageTitle.setText("TextView");
        pageTitle.setPadding(5,5,5,5);
        pageTitle.setGravity(Gravity.CENTER);
        GradientDrawable colors = new GradientDrawable();
        colors.setColor(Color.TRANSPARENT);
        colors.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        colors.setStroke(1, Color.TRANSPARENT);
        pageTitle.setBackgroundDrawable(colors);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        lparam.leftMargin = 0;
        lparam.topMargin = 0;
        lparam.rightMargin = 0;
        lparam.bottomMargin = 0;
        pageTitle.setLayoutParams(lparam);
        pageTitle.setTextColor(Color.WHITE);
        pageTitle.setTextSize(11);
        pageTitle.setTypeface(Utils.font(context));
        addView(pageTitle);

        contentPanel = new LinearLayout(context);

        // Each click runs anim() first, then the callback if one has been assigned, so the
        // animation still plays when no callback is set.
        setOnClickListener(v -> {
            anim();
            if (callback != null) callback.onClick();
        });
        pageTitle.setText(name);
        Utils.SetAssets(context, pageIcon, icon);
    }
}
