package com.garmera.spo2.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Scrolling pleth waveform: keeps the latest samples (0-127, 0 at the bottom) and draws them as a
 * line with the newest at the right edge.
 */
public class WaveForm extends View {
    /**
     * All 200 samples span the full width, so points are width / 199 apart.
     */
    private static final int SAMPLE_COUNT = 200;
    /**
     * Samples are 7-bit, so 127 maps to the top edge and 0 to the bottom.
     */
    private static final int MAX_AMPLITUDE = 127;

    // Ring buffer, guarded by this; mNext is the next write position.
    private final int[] mSamples = new int[SAMPLE_COUNT];
    private int mNext;
    /**
     * Number of samples stored, capped at SAMPLE_COUNT; once the buffer is full, the oldest sample
     * is overwritten.
     */
    private int mSize;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mVisiable;

    public WaveForm(Context context) {
        this(context, null);
    }

    public WaveForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(178, 255, 89));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
    }

    /**
     * When false nothing is drawn; samples are still kept. Call on the UI thread.
     */
    public void setWaveformVisiable(boolean visiable) {
        mVisiable = visiable;
        invalidate();
    }

    /**
     * Appends a sample (0-127); may be called from any thread.
     */
    public void addAmplitude(int amp) {
        synchronized (this) {
            mSamples[mNext] = amp;
            mNext = (mNext + 1) % SAMPLE_COUNT;
            mSize = Math.min(mSize + 1, SAMPLE_COUNT);
        }
        // postInvalidate rather than invalidate, because callers may be off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mVisiable) return;

        // For example, a width of 398 px gives a step of 2 px.
        final float step = getWidth() / (float) (SAMPLE_COUNT - 1);
        final float scale = getHeight() / (float) MAX_AMPLITUDE;
        // The path is reused across frames, so it is reset first.
        mPath.reset();
        synchronized (this) {
            for (int i = 0; i < mSize; i++) {
                // Oldest stored sample first; the newest lands on the right edge.
                float x = getWidth() - (mSize - 1 - i) * step;
                // Adding SAMPLE_COUNT keeps the left operand of % non-negative. For example, with
                // mNext 3 and mSize 200, i = 0 reads index 3, the oldest sample.
                float y = getHeight() - mSamples[(mNext - mSize + i + SAMPLE_COUNT) % SAMPLE_COUNT] * scale;
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
        }
        canvas.drawPath(mPath, mPaint);
    }
}
