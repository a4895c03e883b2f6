package com.norvavex.bronline.neizzir;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.norvavex.bronline.neizzir.activities.main.util.NeizzirFonts;

import java.io.IOException;
import java.io.InputStream;

/** Helpers of the overlay menu's widgets (typefaces): asset images, the font, dp and fades. */
public class Utils {

    /** Shows the image of [asset] from the app's assets; a missing asset leaves the view empty. */
    public static void SetAssets(Context context, ImageView view, String asset) {
        try (InputStream input = context.getAssets().open(asset)) {
            view.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException e) {
            Log.w("Utils", "No asset " + asset);
        }
    }

    public static Typeface font(Context context) {
        return NeizzirFonts.bold(context);
    }

    public static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** Fades [view] in over [duration] ms; a view that was never created is skipped. */
    public static void anim(View view, int duration) {
        if (view == null) return;
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).start();
    }

    /** Fades [view] out over [duration] ms. */
    public static void disanim(View view, int duration) {
        if (view == null) return;
        view.animate().alpha(0f).setDuration(duration).start();
    }
}
