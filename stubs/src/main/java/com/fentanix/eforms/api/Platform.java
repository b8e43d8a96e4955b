// Stand-in for the forms product's Platform: the MIME types of the form templates and form data the
// forms stand-in reads (templates: see forms.api.templatemodel.Template; data: forms.datamodel.Data),
// which are the application's own form template and form data types.
package com.fentanix.eforms.api;

import com.fentanix.wcm.toolkit.server.util.form.FormData;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;

public class Platform
{
    private static final String[] TEMPLATE_MIME_TYPES = { FormTemplate.MIME_TYPE };
    private static final String[] DATA_MIME_TYPES = { FormData.MIME_TYPE };

    public static String[] getSupportedTemplateMimeTypes()
    {
        return TEMPLATE_MIME_TYPES.clone();
    }

    public static boolean isSupportedTemplateMimeType(String mimeType)
    {
        return contains(TEMPLATE_MIME_TYPES, mimeType);
    }

    public static boolean isSupportedDataMimeType(String mimeType)
    {
        return contains(DATA_MIME_TYPES, mimeType);
    }

    private static boolean contains(String[] types, String mimeType)
    {
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].equalsIgnoreCase(mimeType))
                return true;
        }
        return false;
    }
}
