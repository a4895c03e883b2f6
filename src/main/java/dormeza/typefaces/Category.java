/*
 * Builds a collapsible section: a 30dp header row holding an arrow, an icon and a label, plus a
 * vertical content panel that callers fill through getContent. Tapping the arrow flips open,
 * either attaching the content panel below the header or reducing the section to the header alone.
 * The same content panel is reused on every toggle, so its children survive collapsing.
 */
package dormeza.typefaces;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dormeza.Utils;

public class Category extends LinearLayout {
    Context context;
    public LinearLayout header, content;
    public boolean open = false;
    public LinearLayout.LayoutParams lp;
    public ImageView arrow;
    public ImageView iconOBJ;
    public TextView nameOBJ;

    public Category(Context context, String Icon, String Name) {
        super(context);
        this.context = context;
        // Margins are set after setLayoutParams, on the same params object the view now holds, so
        // they still apply.
        LinearLayout.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        this.setLayoutParams(params);
        params.setMargins(0, 0, 0, 10);
        this.setOrientation(LinearLayout.VERTICAL);

        // One 30x30-pixel params object with 10-pixel margins is shared by both the arrow and the
        // icon.
        lp = new LinearLayout.LayoutParams(30, 30);
        lp.setMargins(10, 10, 10, 10);

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(16);
        header.setBackgroundColor(Color.parseColor("#71ADF8"));

        arrow = new ImageView(context);
        Utils.SetAssets(context, arrow, "arrow.png");
        arrow.setRotation(180);
        arrow.setLayoutParams(lp);
        arrow.setColorFilter(Color.parseColor("#000000"));

        iconOBJ = new ImageView(context);
        Utils.SetAssets(context, iconOBJ, Icon);
        iconOBJ.setLayoutParams(lp);

        nameOBJ = new TextView(context);
        nameOBJ.setText(Name);
        nameOBJ.setTextColor(Color.BLACK);
        nameOBJ.setTypeface(Utils.font(context));

        header.addView(arrow);
        header.addView(iconOBJ);
        header.addView(nameOBJ);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.TRANSPARENT);

        // Only the arrow gets a listener, so taps on the icon or label do not toggle the section.
        arrow.setOnClickListener(new ArrowClickListener());
        this.addView(header, -1, Utils.dp(context, 30));

    }

    public LinearLayout getContent() {
        return content;
    }

    class ArrowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (open) {
                // collapse: drop everything and show only the header again
                arrow.setRotation(180);
                removeAllViews();
                addView(header, -1, Utils.dp(context, 30));
            } else {
                // 270 degrees marks the open state and 180 the closed one.
                arrow.setRotation(270);
                addView(content, -1, -2);
            }
            // The flag flips only after the views change, so open matches the layout that was just
            // built.
            open = !open;
        }

    }

}
