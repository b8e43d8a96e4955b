package com.fentanix.wcm.toolkit.client.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * A Date class that takes a java.util.Date and will optionally strip the time value.
 * 
 *
 */
public class WcmDate
{
    private Date m_date = null;
    private boolean m_useDateOnly = false;

    /**
    * Constructor
    *
    * @param date The date.
    */
    public WcmDate(Date date)
    {
        m_date = date;
    }

    /**
    * Set whether to use date only.
    *
    * @param useDateOnly The value.
    */
    public void setUseDateOnly(boolean useDateOnly)
    {
        this.m_useDateOnly = useDateOnly;
    }

    /**
    * Get whether to use date only.
    *
    * @return The value.
    */
    public boolean getUseDateOnly()
    {
        return m_useDateOnly;
    }

    /**
    * Set the date.
    *
    * @param date The date.
    */
    public void setDate(Date date)
    {
        m_date = date;
    }

    /**
    * Get the date.
    *
    * @return The date.
    */
    public Date getDate()
    {
        return m_date;
    }

    /**
    * Return the string representation of the date based on the useDateOnly value.
    *
    * @return The date string.
    */
    public String toString()
    {
        // Both formats use the default locale and style.
        DateFormat dateFormat = null;
        if (m_useDateOnly)
            dateFormat = DateFormat.getDateInstance();
        else
            dateFormat = DateFormat.getDateTimeInstance();

        // m_date must be set; format rejects null.
        return dateFormat.format(m_date);
    }
}
