// Part of the forms product stand-in: the object a form's getParameterFactory() returns. It makes the
// modifier lists, page lists and HTML parameters of that form.
package com.fentanix.forms.api.parameters;

import com.fentanix.forms.api.modifiers.ModifierList;
import com.fentanix.forms.api.notifications.Notification;
import com.fentanix.forms.api.pages.PageList;
import com.fentanix.forms.api.templatemodel.Page;
import com.fentanix.forms.api.templatemodel.PageCollection;
import com.fentanix.forms.api.templatemodel.Template;
import com.fentanix.forms.core.AbstractForm;

public class ParameterFactory
{
    private AbstractForm form;

    public ParameterFactory(AbstractForm form)
    {
        this.form = form;
    }

    public ModifierList createModifierList()
    {
        return new ModifierList();
    }

    public PageList createPageList()
    {
        return new PageList();
    }

    public HtmlFormParameters createHtmlFormParameters(boolean resizeWindow) throws Exception
    {
        return create(null, null, null, null, resizeWindow);
    }

    public HtmlFormParameters createHtmlFormParameters(Notification notification, boolean resizeWindow) throws Exception
    {
        return create(null, null, null, notification, resizeWindow);
    }

    public HtmlFormParameters createHtmlFormParameters(ModifierList modifiers, Notification notification,
            boolean resizeWindow) throws Exception
    {
        return create(null, null, modifiers, notification, resizeWindow);
    }

    public HtmlFormParameters createHtmlFormParameters(PageList pageList, Page startPage, Notification notification,
            boolean resizeWindow) throws Exception
    {
        return create(pageList, startPage, null, notification, resizeWindow);
    }

    public HtmlFormParameters createHtmlFormParameters(PageList pageList, Page startPage, ModifierList modifiers,
            Notification notification, boolean resizeWindow) throws Exception
    {
        return create(pageList, startPage, modifiers, notification, resizeWindow);
    }

    /**
     * The frame takes the largest page of the template, converted from template units (1152 to the
     * inch) to pixels at 90 to the inch.
     */
    private HtmlFormParameters create(PageList pageList, Page startPage, ModifierList modifiers,
            Notification notification, boolean resizeWindow) throws Exception
    {
        float width = 0;
        float height = 0;
        Template template = form.getTemplate();
        if (template != null)
        {
            width = template.getWorkPage().getWidth();
            height = template.getWorkPage().getHeight();
            PageCollection pages = template.getPages();
            for (int i = 0; i < pages.count(); i++)
            {
                width = Math.max(width, pages.get(i).getWidth());
                height = Math.max(height, pages.get(i).getHeight());
            }
        }
        return new HtmlFormParameters(pageList, startPage, modifiers, notification, resizeWindow,
                (int) (width / 1152 * 90), (int) (height / 1152 * 90));
    }
}
