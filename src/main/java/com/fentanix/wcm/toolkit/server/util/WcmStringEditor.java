package com.fentanix.wcm.toolkit.server.util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

/** A collection of String convenience methods
*
*/
public class WcmStringEditor
{

    private WcmStringEditor()
    {
    }
    
    
    /** Join two path parts with a separator.
    * @param    part1 part 1 of the two parts being merged into a new string
    * @param    part2 part 2 of the two parts being merged into a new string
    * @param    separator separator used between the two parts, "/" if null
    * @return   merged path
    */
    public static String catPathParts (String part1, String part2, String separator)
    {
        StringBuffer buf = new StringBuffer();

        if ( part1 != null && part2 != null )
        {
            if ( separator == null )
            {
                separator = "/";
            }

            buf.append( part1 );

            // The separator is added only if neither side supplies one: "a" and "b" give "a/b",
            // and "a/" and "b" give "a/b". With one part null, the other is returned alone, and
            // with both null the result is "".
            if ( part1.endsWith( separator ) || part2.startsWith( separator ) )
            {
                // skip it - they overlap or will provide their own separator
            }
            else
            {
                buf.append( separator );
            }

            buf.append( part2 );

        }
        else
        if ( part1 != null )
        {
            buf.append( part1 );
        }
        else
        if ( part2 != null )
        {
            buf.append( part2 );
        }

        return buf.toString();
    }

    /**  Replaces any instance of the 'replace' parameter with the 'with'
    *    parameter within the 'str' string.  If the 'all' flag
    *    is set to true, then all instances of the 'replace' parameter
    *    will be replaced with the 'with' parameter, else just
    *    the first instance of the 'replace' parameter in the str is replaced.
    *
    */
    public static String replace (String str, String replace, String with, boolean all)
    {
        StringBuffer result = null;

        // Sanity check
        if (str == null || replace == null || replace.length() == 0 || with == null)
            throw new IllegalArgumentException("null or empty String");

        int oldpos = 0;

        do
        {
            int pos = str.indexOf(replace, oldpos);

            // Stops at the first miss. When all is false, the loop also runs only once.
            if (pos < 0) break;

            if (result == null)
                result = new StringBuffer();

            result.append(str.substring(oldpos, pos));
            result.append(with);

            // The search resumes after the inserted match, so replacing "a" with "aa" does not
            // loop. replace("abab", "b", "c", true) gives "acac".
            pos += replace.length();
            oldpos = pos;
        } while (all);

        // No match was found, so the same instance is returned. A match at index 0 still moves
        // oldpos forward because replace is never empty.
        if (oldpos == 0)
            return str;

        result.append(str.substring(oldpos));

        return new String(result);
    }

    public static String[] tokenizeToArray (String str, String delim)
    {
        // StringTokenizer skips empty tokens, so "a,,b" with "," gives {"a", "b"}, and an empty
        // str gives an empty array.
        StringTokenizer st = new StringTokenizer(str, delim);
        ArrayList oTokens = new ArrayList();
        String[] sTokensArray;

        while (st.hasMoreTokens()) {
            oTokens.add(st.nextToken());
        }

        sTokensArray = new String[oTokens.size()];

        oTokens.toArray(sTokensArray);


        return sTokensArray;
    }

    public static String right( String str, int length )
    {
        int startPos  = str.length() - length;
        int endPos    = str.length();

        // Asking for at least the whole length returns str itself: right("abcdef", 2) gives "ef",
        // and right("ab", 5) gives "ab".
        if ( startPos <= 0 )
        {
            return( str );
        }

        return( str.substring( startPos, endPos ) );
    }

	/**
	 * Remove all instances of the specified character from the ends
	 * of the string.
	 */
	public static String trim(String str, char c)
	{
		char val[] = str.toCharArray();
		int count = val.length;
		int len = val.length;
		int st = 0;

		while ((st < len) && (val[st] == c)) st++;
		while ((st < len) && (val[len - 1] == c)) len--;
		// trim("--ab--", '-') gives "ab". A string made up only of c gives "". If nothing is
		// removed, the same instance is returned.
		return ((st > 0) || (len < count)) ? str.substring(st, len) : str;
	}

	/**
	 * Equivalent to URLEncoder.encode() except that null strings are
	 * handled without throwing NullPointerExceptions.
	 */
	public static String encode(String str)
	{
		// The one-argument URLEncoder.encode uses the platform default charset.
		return (str == null) ? "" : URLEncoder.encode(str);
	}
}
