/*
 * Converts workflow version strings between a tab-separated form and a URL-encoded form that uses
 * "||" as the separator, so they can travel as request parameters. decode reverses encode; for
 * example, "a\tb" encodes to "a%7C%7Cb" and decodes back to "a\tb".
 */
package com.fentanix.wcm.toolkit.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class WcmWorkflowVersionHelper
{
    // uses a special separator for workflow version strings submitted as parms
    public static String encode(String workflowVersion)
    {
        StringBuffer encodedString = null;
        if (workflowVersion == null)
            return "";
        
        // StringTokenizer skips consecutive tabs, so empty parts are dropped; "a\t\tb" becomes
        // "a||b".
        StringTokenizer st = new StringTokenizer(workflowVersion,"\t");
        while (st.hasMoreTokens())
        {
            if (encodedString == null)
                encodedString = new StringBuffer();
            else
                encodedString.append("||");
            
            encodedString.append(st.nextToken());
        }
        
        // Null, empty or all-tab input leaves the buffer null and returns "".
        if (encodedString == null)
            return "";
        
        return URLEncoder.encode(encodedString.toString());
    }
    
    // converts the pipe separator back to the tab separator
    public static String decode(String workflowVersion)
    {
        StringBuffer decodedString = null;
        if (workflowVersion == null)
            return "";
        
        // If decoding throws, for example on a malformed escape such as "%zz", the catch swallows
        // it and whatever was built so far is returned, often "".
        try 
        {    
            // The delimiter "||" is a set of characters, so every single '|' splits and no empty
            // tokens are produced.
            StringTokenizer st = new StringTokenizer(URLDecoder.decode(workflowVersion),"||");
            while (st.hasMoreTokens()) 
            {
                if (decodedString == null)
                    decodedString = new StringBuffer();
                else
                    decodedString.append("\t");
                decodedString.append(st.nextToken());
            }
        } 
        catch (Exception ex)
        {
        }//ignore this error - continue...
        
        if (decodedString == null)
            return "";
        
        return decodedString.toString();        
    }
}
