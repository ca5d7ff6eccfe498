/*
 * Draws a circular gauge on the DecoView chart library. The constructor reads styled attributes
 * and adds a full background ring and a value arc, and starts the arc at a quarter of its range.
 * refreshValue maps each reading onto the arc and animates to it with a DecoEvent whose length
 * grows with the size of the jump. The invalid marker goes to the quarter point, and readings
 * below the minimum are clamped to it. preValue holds the last value whose animation finished, so
 * a reading equal to it adds no event.
 */
package com.garmera.spo2.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.garmera.spo2.R;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

/**
 * Circular gauge with a fixed background ring and a value arc ranging from minValue to maxValue.
 */
public class ParamView extends DecoView {
    /**
     * Index returned by addSeries for the value arc; every refresh event targets this series.
     */
    private int mValueSeriesItemIndex;
    /**
     * Reading that refreshValue treats as "no data" rather than a measurement; defaults to 127.
     */
    private int invalidValue;
    private int maxValue;
    private int minValue;
    /**
     * Updated only when an animation ends; -1 stands for "nothing shown yet", so the first refresh
     * animates unless the clamped value is itself -1.
     */
    private int preValue = -1;

    public ParamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final int BACKGROUND_CIRCLE_COLOR = Color.argb(127, 255, 255, 255); //default value
        final int VALUE_CIRCLE_COLOR = Color.argb(255, 230, 120, 12); //default value

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ParamView);

        int backCircleColor = array.getColor(R.styleable.ParamView_backCircleColor, BACKGROUND_CIRCLE_COLOR);
        // These dimension defaults (10 and 6) are returned unconverted, so they are pixels, not
        // dp.
        float backCircleWidth = array.getDimension(R.styleable.ParamView_backCircleWidth, 10);

        int circleColor = array.getColor(R.styleable.ParamView_circleColor, VALUE_CIRCLE_COLOR);
        float circleWidth = array.getDimension(R.styleable.ParamView_circleWidth, 6);

        invalidValue = array.getInt(R.styleable.ParamView_invalidValue, 127);
        maxValue = array.getInt(R.styleable.ParamView_maxValue, 100);
        // Defaults give a 70..100 arc range; readings above maxValue are not clamped anywhere
        // here.
        minValue = array.getInt(R.styleable.ParamView_minValue, 70);

        // Read before recycle() because the array is unusable afterwards; applied only after both
        // series exist.
        int totalAngle = array.getInt(R.styleable.ParamView_totalAngle, 360);
        int rotateAngle = array.getInt(R.styleable.ParamView_rotateAngle, 180);
        array.recycle();

        //设置背景圆环
        SeriesItem backgroundSeriesItem = new SeriesItem.Builder(backCircleColor)
                .setRange(0, 100, 0)
                .setLineWidth(backCircleWidth)
                .build();
        int backgroundSeriesItemIndex = addSeries(backgroundSeriesItem);
        // Duration 0 fills the 0..100 background ring at once, so it always shows as a full
        // circle.
        moveTo(backgroundSeriesItemIndex, 100, 0);


        //设置小球，最初显示在25%的位置
        SeriesItem mValueSeriesItem = new SeriesItem.Builder(circleColor)
                .setRange(minValue, maxValue, minValue)
                .setLineWidth(circleWidth)
                .setInterpolator(new BounceInterpolator())
                .build();
        mValueSeriesItemIndex = addSeries(mValueSeriesItem);
        // Quarter point by integer division: with the defaults (100 - 70) / 4 + 70 = 7 + 70 = 77,
        // reached with a bounce over 2000 ms.
        moveTo(mValueSeriesItemIndex, (maxValue - minValue) / 4 + minValue, 2000);


        configureAngles(totalAngle, rotateAngle);
    }

    public ParamView(Context context) {
        this(context, null);
    }

    public ParamView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void refreshValue(int value) {

        // Same quarter point as the start position, so missing data parks the arc where it began
        // (77 with the defaults).
        if (value == invalidValue) {  //无效数据，小球停留在最小值到最大值的25%位置
            value = (maxValue - minValue) / 4 + minValue;
        } else if (value < minValue) {  //如果小于最小值，则小球停留在最小值位置
            value = minValue;
        }

        // Effectively-final copy so the listener can store the clamped value.
        final int finalValue = value;
        // preValue changes only in onEventEnd, so a repeated reading that arrives before the
        // previous animation ends still queues another event.
        if (value != preValue) {
            // Duration is 300 ms per unit for jumps up to 10, capped at 3000 ms beyond that: 77 to
            // 82 takes 1500 ms, and 77 to 95 takes 3000 ms.
            addEvent(new DecoEvent.Builder(value)
                    .setIndex(mValueSeriesItemIndex)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(Math.abs(value - preValue) > 10 ? 3000 : Math.abs(value - preValue) * 300)
                    .setListener(new DecoEvent.ExecuteEventListener() {
                        @Override
                        public void onEventStart(DecoEvent decoEvent) {
                        }

                        @Override
                        public void onEventEnd(DecoEvent decoEvent) {
                            // Marks this value as displayed only once the arc has reached it.
                            preValue = finalValue;
                        }
                    })
                    .build());
        }
    }

    /**
     * Converts dp to pixels with the display density, e.g. 10 dp at density 2.0 gives 20 px.
     */
    protected float getDimension(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
