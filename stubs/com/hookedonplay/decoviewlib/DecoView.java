// Stands in for the DecoView library; holds only what ParamView calls.
package com.hookedonplay.decoviewlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each added series as an arc over the configured angles, filled from the series' minimum
 * to its current position, and animates positions with moveTo and events.
 */
public class DecoView extends View {
    private final List<Series> mSeries = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mMaxLineWidth;
    private int mTotalAngle = 360;
    private int mRotateAngle;

    public DecoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * @return the index used by moveTo and DecoEvent.Builder.setIndex
     */
    public int addSeries(SeriesItem item) {
        mSeries.add(new Series(item));
        mMaxLineWidth = Math.max(mMaxLineWidth, item.getLineWidth());
        return mSeries.size() - 1;
    }

    public void moveTo(int index, float position, long duration) {
        Series series = mSeries.get(index);
        animate(series, position, duration, series.item.getInterpolator(), null);
    }

    /**
     * Starts the event at once; a running animation of the same series is cancelled, which ends
     * its event.
     */
    public void addEvent(DecoEvent event) {
        animate(mSeries.get(event.getIndex()), event.getPosition(), event.getDuration(),
                event.getInterpolator(), event);
    }

    /**
     * Arcs sweep totalAngle degrees clockwise from rotateAngle (0 = 3 o'clock, as on a Canvas).
     */
    public void configureAngles(int totalAngle, int rotateAngle) {
        mTotalAngle = totalAngle;
        mRotateAngle = rotateAngle;
        invalidate();
    }

    private void animate(final Series series, float position, long duration,
                         Interpolator interpolator, final DecoEvent event) {
        if (series.animator != null) series.animator.cancel();
        series.animator = ValueAnimator.ofFloat(series.position, position);
        series.animator.setDuration(duration);
        series.animator.setInterpolator(interpolator);
        series.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                series.position = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (event != null) {
            series.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    event.getListener().onEventStart(event);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    event.getListener().onEventEnd(event);
                }
            });
        }
        // With duration 0 the end value is applied inside start().
        series.animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Largest centred square, inset so the widest line stays inside the view.
        final float size = Math.min(getWidth(), getHeight()) - mMaxLineWidth;
        final float left = (getWidth() - size) / 2;
        final float top = (getHeight() - size) / 2;
        mBounds.set(left, top, left + size, top + size);

        for (Series series : mSeries) {
            SeriesItem item = series.item;
            float fraction = (series.position - item.getMinValue()) / (item.getMaxValue() - item.getMinValue());
            fraction = Math.max(0, Math.min(1, fraction));
            mPaint.setColor(item.getColor());
            mPaint.setStrokeWidth(item.getLineWidth());
            canvas.drawArc(mBounds, mRotateAngle, mTotalAngle * fraction, false, mPaint);
        }
    }

    /**
     * A series with its current position and running animation.
     */
    private static class Series {
        final SeriesItem item;
        float position;
        ValueAnimator animator;

        Series(SeriesItem item) {
            this.item = item;
            position = item.getInitialValue();
        }
    }
}
