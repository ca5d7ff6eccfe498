// Stands in for the DecoView library; holds only what ParamView calls.
package com.hookedonplay.decoviewlib.charts;

import android.view.animation.Interpolator;

/**
 * Appearance and value range of one DecoView arc.
 */
public class SeriesItem {
    private int mColor;
    private float mMinValue;
    private float mMaxValue = 100;
    private float mInitialValue;
    private float mLineWidth;
    private Interpolator mInterpolator;

    private SeriesItem() {
    }

    public int getColor() {
        return mColor;
    }

    public float getMinValue() {
        return mMinValue;
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public float getInitialValue() {
        return mInitialValue;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * Used by DecoView.moveTo; null means linear.
     */
    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    public static class Builder {
        private final SeriesItem mItem = new SeriesItem();

        public Builder(int color) {
            mItem.mColor = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            mItem.mMinValue = minValue;
            mItem.mMaxValue = maxValue;
            mItem.mInitialValue = initialValue;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            mItem.mLineWidth = lineWidth;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            mItem.mInterpolator = interpolator;
            return this;
        }

        public SeriesItem build() {
            return mItem;
        }
    }
}
