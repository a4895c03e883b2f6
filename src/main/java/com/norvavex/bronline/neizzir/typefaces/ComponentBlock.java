/*
 * Builds a padded, rounded panel for a menu page, with an optional small header above an inner
 * vertical layout that callers fill.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.Utils;

/** A rounded block of a menu page: an optional title over [main], which holds the block's widgets. */
public class ComponentBlock extends LinearLayout {
    /**
     * Callers add the block's widgets here, not to the block itself, so they sit under the header
     * and inside the padding.
     */
    public LinearLayout main;

    public ComponentBlock(Context context, String title) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Utils.dp(context, 5);
        setPadding(padding, padding, padding, padding);
        GradientDrawable design = new GradientDrawable();
        design.setColor(Colors.BLOCK_BACKGROUND);
        design.setCornerRadius(8);
        setBackgroundDrawable(design);
        // An empty title leaves out the header, so main is the only child; a null title throws
        // here.
        if (!title.isEmpty()) {
            TextView name = new TextView(context);
            name.setText(title);
            name.setTextSize(9.5f);
            name.setTypeface(Utils.font(context));
            name.setTextColor(Colors.TEXT_HEADER);
            addView(name);
        }
        main = new LinearLayout(context);
        main.setOrientation(VERTICAL);
        // Full width so widgets stretch across the block, with a height that follows its content.
        addView(main, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
