// Stand-in for the forms product's Notification: a message shown above a rendered form.
package com.fentanix.forms.api.notifications;

import com.fentanix.forms.api.types.NotificationLevel;

public class Notification
{
    private String message;
    private NotificationLevel level;

    public Notification(String message, NotificationLevel level)
    {
        this.message = message;
        this.level = level;
    }

    public String getMessage()
    {
        return message;
    }

    public NotificationLevel getLevel()
    {
        return level;
    }
}
