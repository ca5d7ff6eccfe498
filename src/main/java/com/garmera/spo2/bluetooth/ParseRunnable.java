package com.garmera.spo2.bluetooth;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Assembles the oximeter's 5-byte packets from the received byte stream and reports waveform
 * samples, pulse beeps and parameter changes to the listener from its own thread.
 * <p>
 * Packet: byte 0 (sync, bit 7 set) holds the beep flag in bit 6 and PI in bits 0-3; bytes 1-4
 * (bit 7 clear) are the pleth sample, pulse rate bit 7 (in bit 6), pulse rate bits 0-6 and SpO2.
 */
public class ParseRunnable implements Runnable {
    private static final int PACKET_LENGTH = 5;

    /**
     * Unbounded, so add never blocks the thread that delivers the data.
     */
    private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
    private final OnDataChangeListener mListener;
    private final OxiParams mOxiParams = new OxiParams();

    public ParseRunnable(OnDataChangeListener listener) {
        mListener = listener;
    }

    /**
     * Queues received bytes for parsing; safe to call from any thread.
     */
    public void add(byte[] dat) {
        // Copied, in case the caller reuses its buffer.
        mQueue.add(dat.clone());
    }

    public OxiParams getOxiParams() {
        return mOxiParams;
    }

    /**
     * Converts the PI index sent by the device to the value shown, e.g. 5 to 0.5.
     */
    public static float getFloatPi(int pi) {
        return pi / 10f;
    }

    /**
     * Parses queued bytes until the thread is interrupted. A sync byte starts a new packet and
     * drops an unfinished one; other bytes are skipped until a packet has started.
     */
    @Override
    public void run() {
        // packet and count live across chunks, so a packet split over two received arrays is still
        // joined.
        final int[] packet = new int[PACKET_LENGTH];
        int count = 0;
        while (true) {
            byte[] dat;
            try {
                dat = mQueue.take();
            } catch (InterruptedException e) {
                // Interrupting is the only way to end the loop; bytes still queued are dropped.
                return;
            }
            for (byte b : dat) {
                // Masked to 0-255 so the bit tests work on the unsigned value rather than a
                // negative int.
                int value = b & 0xff;
                if ((value & 0x80) != 0) {
                    count = 0;
                } else if (count == 0) {
                    continue;
                }
                packet[count++] = value;
                // A full packet is parsed at once and count resets, so the next byte must be a
                // sync byte to start another.
                if (count == PACKET_LENGTH) {
                    parsePacket(packet);
                    count = 0;
                }
            }
        }
    }

    private void parsePacket(int[] packet) {
        // Byte 1 always has bit 7 clear, so the sample is 0-127.
        mListener.onSpO2WaveChanged(packet[1]);
        if ((packet[0] & 0x40) != 0) {
            mListener.onPulseWaveDetected();
        }

        int spo2 = packet[4];
        // Bit 6 of byte 2 becomes bit 7 of the rate, allowing rates up to 255. For example, byte 2
        // = 0x40 and byte 3 = 0x10 give 0x90 = 144.
        int pulseRate = packet[3] | ((packet[2] & 0x40) << 1);
        // The low nibble gives 0-15, where 15 equals PI_INVALID_VALUE.
        int pi = packet[0] & 0x0f;
        // The listener is told only when a value differs, not on every packet.
        if (spo2 != mOxiParams.mSpo2 || pulseRate != mOxiParams.mPulseRate || pi != mOxiParams.mPi) {
            mOxiParams.mSpo2 = spo2;
            mOxiParams.mPulseRate = pulseRate;
            mOxiParams.mPi = pi;
            mListener.onSpO2ParamsChanged();
        }
    }

    /**
     * Latest SpO2, pulse rate and PI index; each holds its invalid value until the device sends a
     * valid one.
     */
    public static class OxiParams {
        /**
         * 127 and 255 are the largest values the 7-bit SpO2 byte and the 8-bit pulse rate can
         * carry.
         */
        public static final int SPO2_INVALID_VALUE = 127;
        public static final int PR_INVALID_VALUE = 255;
        public static final int PI_INVALID_VALUE = 15;

        // Written by the parser thread, read from the UI and timer threads.
        private volatile int mSpo2 = SPO2_INVALID_VALUE;
        private volatile int mPulseRate = PR_INVALID_VALUE;
        private volatile int mPi = PI_INVALID_VALUE;

        public int getSpo2() {
            return mSpo2;
        }

        public int getPulseRate() {
            return mPulseRate;
        }

        /**
         * @return the PI index 0-14, or PI_INVALID_VALUE; see getFloatPi
         */
        public int getPi() {
            return mPi;
        }

        /**
         * @return true when SpO2, pulse rate and PI are all valid, so the reading may be recorded
         */
        public boolean isParamsValid() {
            return mSpo2 != SPO2_INVALID_VALUE && mPulseRate != PR_INVALID_VALUE && mPi != PI_INVALID_VALUE;
        }
    }

    public interface OnDataChangeListener {
        void onSpO2ParamsChanged();

        void onSpO2WaveChanged(int amp);

        void onPulseWaveDetected();
    }
}
