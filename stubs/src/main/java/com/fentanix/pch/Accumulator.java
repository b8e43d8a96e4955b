// Stands in for the content repository server's performance-counter library: a count and sum of recorded values.
package com.fentanix.pch;

public class Accumulator {

    private final String name;
    private long count;
    private long sum;
    private long max;

    Accumulator(String name) {
        this.name = name;
    }

    /** Records one value; with countIt the value also counts as one occurrence. */
    public synchronized void recordValue(long value, boolean countIt) {
        if (countIt) {
            count++;
        }
        sum += value;
        if (value > max) {
            max = value;
        }
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getSum() {
        return sum;
    }

    public synchronized long getMax() {
        return max;
    }

    public String getName() {
        return name;
    }
}
