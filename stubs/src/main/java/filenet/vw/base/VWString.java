/*
 * Stand-in for the workflow engine toolkit's string table: looks a key up in the resource bundle
 * resources.VWString of this package for the default locale; a key the bundle does not hold (or a
 * missing bundle) gives the key itself.
 */
package filenet.vw.base;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class VWString
{
    public static String getStringFromKey(String key)
    {
        try
        {
            return ResourceBundle.getBundle(VWString.class.getPackage().getName() + ".resources.VWString").getString(key);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
