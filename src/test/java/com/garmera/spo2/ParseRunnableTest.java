/*
 * Feeds raw byte chunks to ParseRunnable, running on a thread of its own, and records each
 * listener callback as a string in a blocking queue. This lets the tests compare the exact order
 * of wave, beep and parameter events. The parser is built with this test as its listener; start
 * runs it before each test and stop interrupts it afterwards.
 */
package com.garmera.spo2;

import com.garmera.spo2.bluetooth.ParseRunnable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The oximeter's packet rules, on the parser's own thread. */
public class ParseRunnableTest implements ParseRunnable.OnDataChangeListener {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final ParseRunnable parser = new ParseRunnable(this);
    private Thread thread;

    @Before
    public void start() {
        thread = new Thread(parser);
        thread.start();
    }

    @After
    public void stop() {
        thread.interrupt();
    }

    @Test
    public void splitPacketsGiveValuesWavesAndBeeps() throws Exception {
        // Garbage, then a beep packet with PI 5, wave 60, PR 200 (bit 7 in byte 2), SpO2 97,
        // split across chunks, then a packet with PR 72 and no beep.
        parser.add(new byte[]{0x12, 0x7f, (byte) 0xC5, 60});
        // 0x40 in byte 2 adds 128 to byte 3, so 72 + 128 = 200.
        parser.add(new byte[]{0x40, 200 - 128});
        parser.add(new byte[]{97, (byte) 0x83, 61, 0, 72, 98});
        // Within each packet the wave comes first, then the beep if flagged, then the parameters.
        assertEquals(List.of("wave 60", "beep", "params 97 200 5", "wave 61", "params 98 72 3"), take(5));
        assertTrue(parser.getOxiParams().isParamsValid());
        assertEquals(0.5f, ParseRunnable.getFloatPi(5), 0f);
    }

    @Test
    public void brokenPacketIsDroppedAndInvalidValuesAreKept() throws Exception {
        // A packet cut short by the next sync byte, then one with every value invalid.
        parser.add(new byte[]{(byte) 0x85, 10, 0, (byte) 0x8F, 20, 0x40, 0x7f, 0x7f});
        // The all-invalid packet gives a wave event but no params event.
        assertEquals(List.of("wave 20"), take(1));
        ParseRunnable.OxiParams params = parser.getOxiParams();
        assertEquals(params.SPO2_INVALID_VALUE, params.getSpo2());
        assertEquals(params.PR_INVALID_VALUE, params.getPulseRate());
        assertEquals(params.PI_INVALID_VALUE, params.getPi());
        assertFalse(params.isParamsValid());
        parser.add(new byte[]{(byte) 0x83, 21, 0, 72, 98});
        assertEquals(List.of("wave 21", "params 98 72 3"), take(2));
        parser.add(new byte[]{(byte) 0x83, 22, 0, 72, 0x7f});
        // An invalid SpO2 on its own still raises a params event, but the set then reads as not
        // valid.
        assertEquals(List.of("wave 22", "params 127 72 3"), take(2));
        assertFalse(parser.getOxiParams().isParamsValid());
    }

    private List<String> take(int count) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // Each expected event may take up to 2 s, and a missing one becomes null so the compare
        // fails.
        for (int i = 0; i < count; i++) got.add(events.poll(2, TimeUnit.SECONDS));
        // Any further event within 100 ms means the parser sent more than expected.
        assertEquals(null, events.poll(100, TimeUnit.MILLISECONDS));
        return got;
    }

    @Override
    public void onSpO2ParamsChanged() {
        ParseRunnable.OxiParams p = parser.getOxiParams();
        events.add("params " + p.getSpo2() + " " + p.getPulseRate() + " " + p.getPi());
    }

    @Override
    public void onSpO2WaveChanged(int amp) {
        events.add("wave " + amp);
    }

    @Override
    public void onPulseWaveDetected() {
        events.add("beep");
    }
}
