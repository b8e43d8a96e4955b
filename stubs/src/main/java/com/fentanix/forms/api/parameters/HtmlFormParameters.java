// Stand-in for the forms product's HtmlFormParameters: how a form is rendered to HTML (pages, start
// page, modifiers, notification, window resizing) and the frame size it needs.
package com.fentanix.forms.api.parameters;

import com.fentanix.forms.api.modifiers.ModifierList;
import com.fentanix.forms.api.notifications.Notification;
import com.fentanix.forms.api.pages.PageList;
import com.fentanix.forms.api.templatemodel.Page;

public class HtmlFormParameters
{
    private PageList pageList;
    private Page startPage;
    private ModifierList modifiers;
    private Notification notification;
    private boolean resizeWindow;
    private int frameWidth;
    private int frameHeight;

    HtmlFormParameters(PageList pageList, Page startPage, ModifierList modifiers, Notification notification,
            boolean resizeWindow, int frameWidth, int frameHeight)
    {
        this.pageList = pageList;
        this.startPage = startPage;
        this.modifiers = modifiers;
        this.notification = notification;
        this.resizeWindow = resizeWindow;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /** The width in pixels of the largest template page. */
    public int getFrameWidth()
    {
        return frameWidth;
    }

    /** The height in pixels of the largest template page. */
    public int getFrameHeight()
    {
        return frameHeight;
    }

    /** The pages to show, or null for all of them. */
    public PageList getPageList()
    {
        return pageList;
    }

    public Page getStartPage()
    {
        return startPage;
    }

    public ModifierList getModifiers()
    {
        return modifiers;
    }

    public Notification getNotification()
    {
        return notification;
    }

    public boolean isResizeWindow()
    {
        return resizeWindow;
    }
}
