package com.fentanix.wcm.toolkit.client.util;

import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.base.VWString;

import java.awt.Dimension;
import java.util.StringTokenizer;

//
// Class utility for manipulation of Wcm string ressources
// (WcmString objects)
//

/**
 * This is a collection of static helper routines associated with
 * String data. There is no need to actually create any instances of this class.
 */
public class WcmStringUtil {
//<
// Static methods
//>

    /**
     * Converts a string containing integer width and height values delimited by
     * a punctuation character to a Dimension object. Supported delimiters are
     * semi-colon, comma, tab and the simple spacebar.  If the string 
     * is not in the correct format, null will be returned.
     * 
     * @param sDim A Java string
     * 
     * @return The equivalent <code>Dimension</code> object, else 
     * <code>null</code> if the input string is incorrectly formatted.
     */
    public static Dimension stringToDimension(String sDim)
    {
        String sw = null;
        String sh = null;
        // Runs of delimiters count as one, so "640, 480" parses. Tokens after the second are
        // ignored, so "1;2;3" gives 1 x 2. A null sDim throws NullPointerException from the
        // tokenizer instead of returning null.
        StringTokenizer st = new StringTokenizer(sDim, ",;\t ");                            

        if (st.hasMoreTokens())
        {                   
            sw = st.nextToken();
            if (st.hasMoreTokens())
            {
                sh = st.nextToken();    
                if (sh != null && sw != null)
                {               
                    try
                    {                   
                        // Integer.valueOf accepts a leading sign, so negative sizes parse. A token
                        // such as "12.5", or one out of int range, lands in the catch and gives
                        // null.
                        int width =   Integer.valueOf(sw).intValue();                       
                        int height = Integer.valueOf(sh).intValue();
                        return new Dimension(width, height);
                    }
                    catch (Exception ex)
                    {               
                        // Any parse failure gives null, the same result as a missing second value.
                        // Callers cannot tell the two cases apart.
                        return null;
                    }
                }
            }   
        } 
        return null;
    }    

    /**
     * Converts a <code>Dimension</code> object to a String.
     * @param dim The <code>Dimension</code> object to convert
     * @return The equivalent string value
     */
    public static String dimensionToString(Dimension dim)
    {
        if (dim == null) return null;
        // Always uses ';', a delimiter stringToDimension accepts, so the result parses back: 800 x
        // 600 becomes "800;600". A null Dimension gives null rather than a string.
        return Integer.toString(dim.width) + ";" + Integer.toString(dim.height);
    }

    /**
     * Converts a width and a height to a string
     * @param width The width to convert
     * @param height The height to convert
     * @return The equivalent string value
     */
    public static String dimensionToString(int width, int height)
    {
        // Same format as the Dimension overload, so both outputs parse back with
        // stringToDimension.
        return Integer.toString(width) + ";" + Integer.toString(height);
    }


    /**
     * Converts a button mnemonic character to a string
     * @param mnemonic The button mnemonic to convert
     * @return The equivalent string value
     */
    public static String mnemonicToString(char mnemonic)
    {
        char[] c = new char[1];
        c[0] = mnemonic;
        return  new String(c);
    }

    /**
     * Converts a button mnemonic integer to a string
     * @param mnemonic The button mnemonic to convert
     * @return The equivalent string value
     */
    public static String mnemonicToString(int mnemonic)
    {
        // The cast keeps only the low 16 bits: 65 gives "A", and 65601 (65536 + 65) also gives
        // "A".
        return mnemonicToString((char)mnemonic);  
    }

    /**
     * Converts a button mnemonic string to a char
     * @param s The button mnemonic string to convert
     * @return The equivalent mnemonic char value
     */
    public static char stringToMnemonic(String s)
    {
        // Only the first character is used. Null or empty input yields char 0, which
        // mnemonicToString turns into a one-character string holding '\0', not an empty string.
        if ((s != null) && (s.length() != 0))
            return s.charAt(0);
        else
            return (char)0;
    }

    /**
     * Concatenate all the strings inside the array <tt>strs</tt> into
     * a single monolithic string. The method <tt>toString()</tt> is
     * invoked on each object in the array, and the returned string
     * representation is used in the concatenated result.
     *
     * @param strs The array of objects that we ultimately wish to turn
     * into a concatenated string.
     *
     * @return The array of objects turned into a string...
     */
    public static String concatenateStrings(Object[] strs)
    {
        StringBuffer sb = new StringBuffer();
        // An empty array gives "". A null array or a null element throws NullPointerException.
        for (int i = 0; i < strs.length; i++) {
            sb.append(strs[i].toString());
        }
        return sb.toString();
    }

    /**
     * Concatenate all the strings inside the array
     * <tt>wcmstrs</tt>. The <tt>toString()</tt> method is invoked on
     * each wcmstring in the array, and the result of each invocation
     * is concatenated...
     *
     * @param wcmstrs The array of wcm strings to be concatenated
     * @param locArg The parameter to be substituted...
     *
     * @return The concatenated string
     */
    public static String concatenateWcmStrings(WcmString[] wcmstrs,
                                               Object locArg)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < wcmstrs.length; i++) {
            // Every element receives the same locArg, and results are joined with no separator. An
            // empty array gives "".
            sb.append(wcmstrs[i].toString(locArg));
        }
        return sb.toString();
    }

    /**
     * Concatenate all the strings inside the array
     * <tt>wcmstrs</tt>. The <tt>toString()</tt> method is invoked on
     * each wcmstring in the array, and the result of each invocation
     * is concatenated...
     *
     * @param wcmstrs The array of wcm strings to be concatenated
     * @param locArg0 The first parameter to be substituted...
     * @param locArg1 The second parameter to be substituted...
     *
     * @return The concatenated string
     */
    public static String concatenateWcmStrings(WcmString[] wcmstrs,
                                               Object locArg0,
                                               Object locArg1)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < wcmstrs.length; i++) {
            // Both arguments go to every element in the same order. Empty input gives "".
            sb.append(wcmstrs[i].toString(locArg0, locArg1));
        }
        return sb.toString();
    }

    /**
     * Concatenate all the strings inside the array
     * <tt>wcmstrs</tt>. The <tt>toString()</tt> method is invoked on
     * each wcmstring in the array, and the result of each invocation
     * is concatenated...
     *
     * @param wcmstrs The array of wcm strings to be concatenated
     * @param locArg0 The first parameter to be substituted...
     * @param locArg1 The second parameter to be substituted...
     * @param locArg2 The third parameter to be substituted...
     *
     * @return The concatenated string
     */
    public static String concatenateWcmStrings(WcmString[] wcmstrs,
                                               Object locArg0,
                                               Object locArg1,
                                               Object locArg2)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < wcmstrs.length; i++) {
            // The three arguments go unchanged to each element in turn.
            sb.append(wcmstrs[i].toString(locArg0, locArg1, locArg2));
        }
        return sb.toString();
    }

    /**
     * Concatenate all the strings inside the array
     * <tt>wcmstrs</tt>. The <tt>toString()</tt> method is invoked on
     * each wcmstring in the array, and the result of each invocation
     * is concatenated...
     *
     * @param wcmstrs The array of wcm strings to be concatenated
     * @param locArgs The array of parameter to be substituted in each
     * wcm string...
     *
     * @return The concatenated string
     */
    public static String concatenateWcmStrings(WcmString[] wcmstrs,
                                               Object[] locArgs)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < wcmstrs.length; i++) {
            // The same argument array is passed to every element, not split among them.
            sb.append(wcmstrs[i].toString(locArgs));
        }
        return sb.toString();
    }

    /**
     * Returns a string containing all the necessary copyright messages.
     *
     *@return all the third party copyright message resourced in the VWString for the current locale
     */
    public static String getAllCopyrightStrings() {
    	
        // This text is read from VWString resources by key, not from WcmString.
        return VWString.getStringFromKey("vw.idm.trident.3rdPartyCopyrightMessage");
    }
   

//<
// Static data
//>

    private final static WcmString aboutBoxMessage = new WcmString("client.WcmStringUtil.aboutBoxMessage",
        "{0}\n\n{1}  {2}\n[{3} - {4}]\n");
}
