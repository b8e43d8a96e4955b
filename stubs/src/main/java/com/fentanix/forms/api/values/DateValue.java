// Stand-in for the forms product's DateValue: a calendar date held by a form cell.
package com.fentanix.forms.api.values;

import java.util.Calendar;
import java.util.Date;

public class DateValue
{
    private int year;
    private int month;
    private int day;

    public DateValue(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Reads the canonized form yyyy-MM-dd; a time part after it (e.g. "T10:00:00") is ignored.
     */
    public DateValue(String text)
    {
        String s = text.trim();
        if (s.length() < 10 || s.charAt(4) != '-' || s.charAt(7) != '-')
            throw new IllegalArgumentException("Not a date (yyyy-MM-dd): " + text);
        year = Integer.parseInt(s.substring(0, 4));
        month = Integer.parseInt(s.substring(5, 7));
        day = Integer.parseInt(s.substring(8, 10));
        if (month < 1 || month > 12 || day < 1 || day > 31)
            throw new IllegalArgumentException("Not a date (yyyy-MM-dd): " + text);
    }

    public int getYear()
    {
        return year;
    }

    /** The month, 1 to 12. */
    public int getMonth()
    {
        return month;
    }

    public int getDay()
    {
        return day;
    }

    public String toString()
    {
        return (year < 1000 ? "0" : "") + (year < 100 ? "0" : "") + (year < 10 ? "0" : "") + year
            + (month < 10 ? "-0" : "-") + month + (day < 10 ? "-0" : "-") + day;
    }
}
