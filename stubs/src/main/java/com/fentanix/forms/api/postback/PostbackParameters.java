// Stand-in for the forms product's PostbackParameters: the entries a rendered form posts back in its
// "params" field, as URL-encoded name=value pairs joined by "&" (the form data XML is the "data" entry).
package com.fentanix.forms.api.postback;

import java.net.URLDecoder;
import java.util.Hashtable;

public class PostbackParameters
{
    private Hashtable entries = new Hashtable();

    public PostbackParameters(String params) throws Exception
    {
        if (params == null)
            return;
        String[] pairs = params.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                entries.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
    }

    public String getRequiredString(String name)
    {
        String value = (String) entries.get(name);
        if (value == null)
            throw new IllegalArgumentException("The form postback has no \"" + name + "\" entry.");
        return value;
    }
}
