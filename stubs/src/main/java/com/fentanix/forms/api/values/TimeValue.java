// Stand-in for the forms product's TimeValue: a time of day held by a form cell.
package com.fentanix.forms.api.values;

public class TimeValue
{
    private int hour;
    private int minute;
    private int second;

    /**
     * Reads HH:mm or HH:mm:ss.
     */
    public TimeValue(String text)
    {
        String[] parts = text.trim().split(":");
        if (parts.length < 2 || parts.length > 3)
            throw new IllegalArgumentException("Not a time (HH:mm:ss): " + text);
        hour = Integer.parseInt(parts[0]);
        minute = Integer.parseInt(parts[1]);
        second = (parts.length == 3) ? Integer.parseInt(parts[2]) : 0;
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59)
            throw new IllegalArgumentException("Not a time (HH:mm:ss): " + text);
    }

    public String toString()
    {
        return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute + (second < 10 ? ":0" : ":") + second;
    }
}
