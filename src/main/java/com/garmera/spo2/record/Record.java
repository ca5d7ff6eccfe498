/*
 * Value object for one stored measurement: a name, a long time, and integer SpO2, pulse rate and
 * pi readings. The constructor sets every field once and afterwards they are only read through
 * getters.
 */
package com.garmera.spo2.record;

public class Record {
    //name, time, spo2, pulserate, pi
    private String name;
    private long time;
    private int spo2, pulseRate, pi;

    /**
     * Stores the values exactly as given, with no range or null checks.
     */
    public Record(String name, long time, int spo2, int pulseRate, int pi) {
        this.name = name;
        this.time = time;
        this.spo2 = spo2;
        this.pulseRate = pulseRate;
        this.pi = pi;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public int getSpo2() {
        return spo2;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public int getPi() {
        return pi;
    }

    @Override
    public String toString() {
        // Lists every field, with the name in single quotes, for logging.
        return "Record{" +
                "name='" + name + '\'' +
                ", time=" + time +
                ", spo2=" + spo2 +
                ", pulseRate=" + pulseRate +
                ", pi=" + pi +
                '}';
    }
}
