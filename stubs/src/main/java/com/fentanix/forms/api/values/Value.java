// Stand-in for the forms product's Value: the value of a form cell. It holds text, a number, a
// boolean, a date, a time, or several values (a multi-value cell). An empty text is an empty value.
package com.fentanix.forms.api.values;

public class Value
{
    private static final int TEXT = 0;
    private static final int NUMBER = 1;
    private static final int BOOLEAN = 2;
    private static final int DATE = 3;
    private static final int TIME = 4;
    private static final int MULTI = 5;

    private int kind;
    private String text;
    private double number;
    private boolean bool;
    private DateValue date;
    private TimeValue time;
    private Value[] items;

    public Value(String text)
    {
        this.kind = TEXT;
        this.text = text;
    }

    public Value(boolean value)
    {
        this.kind = BOOLEAN;
        this.bool = value;
    }

    public Value(double value)
    {
        this.kind = NUMBER;
        this.number = value;
    }

    public Value(DateValue value)
    {
        this.kind = DATE;
        this.date = value;
    }

    public Value(TimeValue value)
    {
        this.kind = TIME;
        this.time = value;
    }

    /** The value of a multi-value cell. */
    public Value(Value[] values)
    {
        this.kind = MULTI;
        this.items = values.clone();
    }

    public boolean isEmpty()
    {
        if (kind == TEXT)
            return text == null || text.length() == 0;
        if (kind == MULTI)
            return items.length == 0;
        return false;
    }

    /** A multi-value is read as an array; this form model has no table columns. */
    public boolean isArray()
    {
        return kind == MULTI;
    }

    public boolean isColumn()
    {
        return false;
    }

    public boolean isList()
    {
        return kind == MULTI;
    }

    public Value[] asArray()
    {
        return asList();
    }

    public Value[] asColumn()
    {
        return asList();
    }

    /** The values of a multi-value; any other value is a list of itself. */
    public Value[] asList()
    {
        return (kind == MULTI) ? items.clone() : new Value[] { this };
    }

    public double asNumber()
    {
        switch (kind)
        {
        case NUMBER:
            return number;
        case BOOLEAN:
            return bool ? 1 : 0;
        case TEXT:
            return Double.parseDouble(text.trim());
        default:
            throw new IllegalStateException("The value " + this + " is not a number.");
        }
    }

    public boolean asBoolean()
    {
        switch (kind)
        {
        case BOOLEAN:
            return bool;
        case NUMBER:
            return number != 0;
        case TEXT:
            return text != null && (text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes"));
        default:
            return false;
        }
    }

    public DateValue asDate()
    {
        if (kind == DATE)
            return date;
        if (kind == TEXT && !isEmpty())
            return new DateValue(text);
        throw new IllegalStateException("The value " + this + " is not a date.");
    }

    /**
     * The canonized text of the value: numbers without a needless ".0", dates yyyy-MM-dd, times
     * HH:mm:ss, booleans true/false, the values of a multi-value joined by a line break.
     */
    public String toString()
    {
        switch (kind)
        {
        case NUMBER:
            if (number == Math.rint(number) && !Double.isInfinite(number) && Math.abs(number) < 1e15)
                return String.valueOf((long) number);
            return String.valueOf(number);
        case BOOLEAN:
            return bool ? "true" : "false";
        case DATE:
            return date.toString();
        case TIME:
            return time.toString();
        case MULTI:
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < items.length; i++)
            {
                if (i > 0)
                    buf.append('\n');
                buf.append(items[i].toString());
            }
            return buf.toString();
        default:
            return text == null ? "" : text;
        }
    }
}
