/*
 * Stand-in for the workflow engine toolkit's string helpers: null-safe comparison, "width,
 * height" dimensions and mnemonics.
 */
package filenet.vw.toolkit.utils;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

public class VWStringUtils
{
    /** Compares two strings; null sorts before any string. */
    public static int compare(String a, String b)
    {
        if (a == null || b == null)
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        return a.compareTo(b);
    }

    public static int compareIgnoreCase(String a, String b)
    {
        if (a == null || b == null)
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        return a.compareToIgnoreCase(b);
    }

    /** "width, height" as a Dimension, or null when the text is not of that form. */
    public static Dimension stringToDimension(String text)
    {
        if (text == null)
            return null;
        StringTokenizer st = new StringTokenizer(text, ",xX ");
        try
        {
            if (st.countTokens() != 2)
                return null;
            int width = Integer.parseInt(st.nextToken().trim());
            int height = Integer.parseInt(st.nextToken().trim());
            return new Dimension(width, height);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** The key code of the first character, or 0 (no mnemonic) for empty text. */
    public static int stringToMnemonic(String text)
    {
        if (text == null || text.length() == 0)
            return KeyEvent.VK_UNDEFINED;
        return KeyEvent.getExtendedKeyCodeForChar(text.charAt(0));
    }
}
