/*
 * Draws a hue-by-saturation colour field and turns touches into colours at full brightness.
 * onSizeChanged builds two gradients sized in pixels, onDraw paints them and a ring at the current
 * colour's spot, and onTouchEvent maps the finger back to HSV and stores the result through
 * setColor, which redraws. The colour is the only state, and getColor reads it back.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour field: the hue runs from left to right and the saturation from the top (white) to the
 * bottom (full colour). A touch picks the colour under the finger.
 */
public class ColorPicker extends View {
    /**
     * Red at both ends gives six equal steps, and with evenly spaced stops each colour sits at its
     * HSV hue: yellow at a sixth of the width is 60°, cyan at the middle is 180°, so the gradient
     * and the touch mapping agree.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint hue = new Paint(), white = new Paint(), marker = new Paint();
    private int color = Color.WHITE;

    public ColorPicker(Context context) {
        super(context);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(3f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        hue.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        // Opaque white at the top fades to transparent at the bottom over the hues, so the top row
        // is white and the bottom row is full colour.
        white.setShader(new LinearGradient(0, 0, 0, h, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), hue);
        canvas.drawRect(0, 0, getWidth(), getHeight(), white);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        marker.setColor(Color.BLACK);
        // The inverse of the touch mapping. The starting white has hue 0 and saturation 0, so the
        // ring begins at the top-left corner.
        canvas.drawCircle(hsv[0] / 360f * getWidth(), hsv[1] * getHeight(), 8f, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamped so drags past the edges stay in range: hue 0..360 and saturation 0..1.
        float x = Math.max(0, Math.min(event.getX(), getWidth())), y = Math.max(0, Math.min(event.getY(), getHeight()));
        // Math.max(1, …) keeps a zero-sized view from dividing by zero. On a 600×300 view a touch
        // at (150, 75) gives hue 90 and saturation 0.25, and brightness is always 1.
        setColor(Color.HSVToColor(new float[]{x / Math.max(1, getWidth()) * 360f, y / Math.max(1, getHeight()), 1f}));
        return true;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
