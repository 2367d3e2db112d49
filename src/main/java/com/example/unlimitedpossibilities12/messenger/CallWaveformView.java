/*
 * Draws a call-style waveform from random amplitudes over simple axes with fixed time labels. Each
 * updateAmplitude call appends a value from 0 to 100, keeps only the newest 50 values and requests
 * a redraw. onDraw then scales those values into line segments across the width. The caller
 * decides how often to update, and the values are random, not taken from audio.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CallWaveformView extends View {
    private Paint paint = new Paint();
    private static final int MAX_AMPLITUDES = 50;
    private List<Float> amplitudes;
    private Random random;

    public CallWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#4CAF50"));
        paint.setStrokeWidth(4f);
        paint.setAntiAlias(true);
        amplitudes = new ArrayList<>();
        random = new Random();
    }

    public void updateAmplitude() {
        float amplitude = random.nextFloat() * 100;
        amplitudes.add(amplitude);
        if (amplitudes.size() > MAX_AMPLITUDES) {
            // Dropping the oldest value makes the line scroll left once 50 samples exist, and
            // remove(0) shifts the remaining elements down.
            amplitudes.remove(0);
        }
        invalidate(); // Redraw the view
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the vertical axis
        Paint axisPaint = new Paint();
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStrokeWidth(2f);
        canvas.drawLine(20, 0, 20, getHeight(), axisPaint);

        // Draw the horizontal axis
        canvas.drawLine(20, getHeight() / 2, getWidth(), getHeight() / 2, axisPaint);

        // Draw time markers
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(32f);

        float width = getWidth() - 20;
        int totalTime = 60; // Total time in seconds
        int interval = 20; // Time interval for markers

        for (int i = 0; i <= totalTime / interval; i++) {
            // If getWidth() is 1020, width is 1000, so the 0s, 20s, 40s and 60s labels start at x
            // = 20, 353.3, 686.7 and 1020. These labels do not depend on how often updateAmplitude
            // runs.
            float x = 20 + (i * width * interval) / totalTime;
            String time = (i * interval) + "s";
            canvas.drawText(time, x, getHeight() / 2 + 40, textPaint);
        }

        float height = getHeight();
        float middle = height / 2;

        if (amplitudes.isEmpty()) {
            canvas.drawLine(20, middle, 20 + width, middle, paint);
            return;
        }

        // The spacing assumes a full buffer of 50 samples, so a shorter list covers only the left
        // part, and even 50 samples span 49/50 of the width.
        float sampleStep = width / MAX_AMPLITUDES;

        // A single sample draws nothing, because each segment needs two points.
        for (int i = 0; i < amplitudes.size() - 1; i++) {
            float x1 = 20 + i * sampleStep;
            float x2 = 20 + (i + 1) * sampleStep;
            // Values only rise above the middle line: an amplitude of 50 on a 400 px tall view
            // gives y = 200 − 0.5·200·0.8 = 120.
            float y1 = middle - (amplitudes.get(i) / 100) * middle * 0.8f;
            float y2 = middle - (amplitudes.get(i + 1) / 100) * middle * 0.8f;
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }
}
