/*
 * Forwards choice-list queries over HTTP to a remote endpoint, sending the method name and the
 * URL-encoded token as query parameters and the cookie with every request. The constructor stores
 * the URL, token and cookie and at once sends a "constructor" request; every later call reuses
 * those three values. The boolean query returns false for any reply other than a case-insensitive
 * "true" and for any exception, and the list query parses a comma-separated name=value reply into
 * a sorted map.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.toolkit.server.util.WcmHTTPUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class SearchChoiceListProxyUtil {

	private String URL=null;
	private String token;
	private String cookie;
	
	public SearchChoiceListProxyUtil(String URL, String token, String cookie) throws Exception
	{	
		this.URL = URL;
		this.token = token;
		this.cookie = cookie;
		
		// Any exception from this first request escapes the constructor, so no instance is created
		// if the endpoint cannot be reached.
		WcmHTTPUtil.sendHTTPRequestUTF8(URL + "?" + "method=constructor&ut=" + WcmEncodingUtil.encodeURL(token), cookie);
	}

	public boolean getscvlShowChoiceValue() 
	{
		boolean bsussess = true;
		try
		{
			String response = WcmHTTPUtil.sendHTTPRequestUTF8(URL + "?" + "method=scvlShowChoiceValue&ut=" + WcmEncodingUtil.encodeURL(token), cookie);
			// compareToIgnoreCase gives 0 only for "true" in any letter case, so "TRUE" counts as
			// true, while " true" with a space or an empty reply counts as false.
			if ( response.compareToIgnoreCase("true") != 0 )
			{
				bsussess = false;
			}
		} catch( Exception e)
		{
			bsussess = false;
		}
		return bsussess;

	}
	
    public TreeMap getChoiceValuesListProxy(String objectStoreName, List classNames,String propName,boolean retrieveFromServer) throws Exception {
        TreeMap treeMap =new TreeMap();
        
        String ClassName= null;
        StringBuffer sClassNames = new StringBuffer("");
        
        if (classNames != null) {
            for (int i = 0; i < classNames.size(); i++) {
                ClassName= (String)classNames.get(i); 
                // The first name is appended as it is and later ones get a leading comma, so
                // ["A","B"] is sent as "A,B"; a null list sends an empty classNames value.
                if ( i==0 )
                	
                	sClassNames.append(ClassName);
                else
                {
                	sClassNames.append( "," + ClassName);
                }
            }
        }
        
        String response = WcmHTTPUtil.sendHTTPRequestUTF8(URL + "?" + "method=getChoiceValuesList&ut=" + WcmEncodingUtil.encodeURL(token) + 
        		"&objectStoreName="+WcmEncodingUtil.encodeURL(objectStoreName)+"&propName="+WcmEncodingUtil.encodeURL(propName)+"&classNames="+WcmEncodingUtil.encodeURL(sClassNames.toString()), cookie);
        
        if ( response.length() > 0 )
        {
            StringTokenizer st=new StringTokenizer(response,",");
            while(st.hasMoreTokens()){
            	String stoken =st.nextToken();
                StringTokenizer st2=new StringTokenizer(stoken,"=");
                // Each token needs text on both sides of "=", or the second nextToken throws
                // NoSuchElementException; "a=1=2" keeps only "1" as the value.
                String name = st2.nextToken();
                String value = st2.nextToken();
                // For the reply "b=2,a=1" the map becomes {a=1, b=2}, because TreeMap orders keys
                // as Strings; a repeated name keeps the last value.
                treeMap.put(name, value);
            }
        	
        }
        
        return treeMap;
    }
	
	public boolean isSearchChoiceListXMLExisted()
	{
		boolean bsussess = true;
		try
		{
			String response = WcmHTTPUtil.sendHTTPRequestUTF8(URL + "?" + "method=isSearchChoiceListXMLExisted&ut=" + WcmEncodingUtil.encodeURL(token), cookie);
			if ( response.compareToIgnoreCase("true") != 0 )
			{
				bsussess = false;
			}
		} catch( Exception e)
		{
			bsussess = false;
		}
		return bsussess;

	}

}
