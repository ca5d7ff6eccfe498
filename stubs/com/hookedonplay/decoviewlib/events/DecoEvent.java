// Stands in for the DecoView library; holds only what ParamView calls.
package com.hookedonplay.decoviewlib.events;

import android.view.animation.Interpolator;

/**
 * Animates one series of a DecoView to a new position.
 */
public class DecoEvent {
    private float mPosition;
    private int mIndex;
    private Interpolator mInterpolator;
    private long mDuration;
    private ExecuteEventListener mListener;

    private DecoEvent() {
    }

    public float getPosition() {
        return mPosition;
    }

    public int getIndex() {
        return mIndex;
    }

    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    public long getDuration() {
        return mDuration;
    }

    public ExecuteEventListener getListener() {
        return mListener;
    }

    public interface ExecuteEventListener {
        void onEventStart(DecoEvent decoEvent);

        void onEventEnd(DecoEvent decoEvent);
    }

    public static class Builder {
        private final DecoEvent mEvent = new DecoEvent();

        public Builder(float position) {
            mEvent.mPosition = position;
        }

        public Builder setIndex(int index) {
            mEvent.mIndex = index;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            mEvent.mInterpolator = interpolator;
            return this;
        }

        public Builder setDuration(long duration) {
            mEvent.mDuration = duration;
            return this;
        }

        public Builder setListener(ExecuteEventListener listener) {
            mEvent.mListener = listener;
            return this;
        }

        public DecoEvent build() {
            return mEvent;
        }
    }
}
