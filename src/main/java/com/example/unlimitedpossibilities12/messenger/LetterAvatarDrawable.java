/*
 * The avatar shown for a user without a picture: a filled circle whose colour follows from the
 * letter, so one user always gets the same colour, with the letter drawn in bold white in its
 * middle. It has no size of its own and draws to whatever bounds the ImageView gives it.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class LetterAvatarDrawable extends Drawable {

    private final String letter;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterAvatarDrawable(String letter) {
        this.letter = letter;
        circlePaint.setColor(getColor(letter));
        circlePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // The text is half the circle's diameter; the baseline is moved down by half the glyph
        // height so the letter sits in the middle.
        textPaint.setTextSize(radius);
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(letter, cx, baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Picks one of five colours from the letter's hash, as the incoming-call placeholder does for
     * names.
     */
    private static int getColor(String letter) {
        int[] colors = {
                Color.parseColor("#0288D1"), // Blue
                Color.parseColor("#D81B60"), // Pink
                Color.parseColor("#4CAF50"), // Green
                Color.parseColor("#F57C00"), // Orange
                Color.parseColor("#7B1FA2")  // Purple
        };
        return colors[Math.abs(letter.hashCode() % colors.length)];
    }
}
