package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that contains utility methods to query the client browser for it's time zone information and
 * store that time zone in the data store.
 * <p>The CLIENT_TIME_ZONE_ID field holds the clientTimeZoneId that is obtained from the
 * java applet.  When present, this value is used to set the timezone directly.</p>
 */
public class ClientTimeZoneUtil
{
    /**
     * Request parameter key for the Javascript date at day 1 month 1 used for client
     * time zone detection. 
     */
    public static String BROWSER_TIME1_KEY = "browserTime1";
    
    /**
     * Request parameter key for the Javascript date at day 15 month 6 used for client
     * time zone detection.
     */
    public static String BROWSER_TIME2_KEY = "browserTime2";  
        
    /**
     * Request parameter key for the Javascript offset at day 1 month 1 used for client
     * time zone detection. 
     */
    public static String BROWSER_OFFSET1_KEY = "browserOffset1";
    
    /**
     * Request parameter key for the Javascript offset at day 15 month 6 used for client
     * time zone detection.
     */
    public static String BROWSER_OFFSET2_KEY = "browserOffset2";  
    
    /**
     * Request parameter key for the client time zone Id obtained from the Java applet.
     */
    public static String CLIENT_TIME_ZONE_ID = "clientTimeZone";  
  
    private static String CLIENT_TIMEZONE_KEY = "global.ControllerUtilities.clientTimeZone";
    
    private static String BROWSER_TIMEZONE_KEY = "global.ControllerUtilities.browserTimeZone";
    
    private static String EXPLICIT_TIMEZONE_KEY = "global.ClientTimeZoneUtil.isTimezoneExplicit";
    
    /**
     * The name of the tzquery form
     */
    protected static final String TZ_QUERY_FORM_NAME = "tzquery";    
    
    // WcmExceptions
    private static final WcmException weTimeZoneNotConfigured =
        new WcmException("toolkit.ControllerUtilities.timeZoneNotConfigured",
            "The client timezone is not configured");

    private static final WcmException weBrowserTimeZoneNotConfigured =
        new WcmException("toolkit.ControllerUtilities.browserTimeZoneNotConfigured",
            "The browser timezone is not configured");
    
    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(ClientTimeZoneUtil.class);
    
    /**
     * Generate HTML for queries to attempt client time zone detection.
     *
     *@param dataStore The datastore
     *@param request The HTTP servlet request
     *@param response The HTTP servlet response
     *@param windowId windowId to be passed to the re-directed URL  
     *@param eventTarget event target to be passed to the re-directed URL
     *@param eventName event name to be passed to the re-directed URL
     *@return true if browser query required and server URL has been generated
     *@throws Exception if an error occurs and it cannot be handled
     */
    public static boolean queryBrowserTimeZone(
        WcmDataStore dataStore,
        HttpServletRequest request,
        HttpServletResponse response,
        String windowId,
        String eventTarget,
        String eventName)
        throws Exception
    {
        // Obtaining the writer puts the response in writer mode even when nothing is written.
        // Callers must not use getOutputStream on this response afterwards.
        Writer w = response.getWriter();
        
        String clientTime = getTimeZoneParameter(request, null, BROWSER_TIME1_KEY);
        // The form is emitted only when no client zone is stored and the request lacks
        // browserTime1. The resubmitted request carries that field, which prevents a redirect
        // loop.
        boolean result =
            !isClientTimeZoneDefined(dataStore) && (clientTime == null);
        if (result)
        {
            WcmURLBuilder ub = new WcmURLBuilder(request.getRequestURL().toString());
            // The "mainWindow" ID is left off the URL.
            if (windowId != null && !windowId.equals("mainWindow"))
                ub.addParameter("windowId",windowId);
            // eventTarget is forwarded only together with eventName.
            if (eventTarget != null && eventName != null)
                ub.addParameter("eventTarget",eventTarget);
            if (eventName != null)
                ub.addParameter("eventName",eventName);
            w.write("<form name='");
            w.write(TZ_QUERY_FORM_NAME);
            w.write("' action='");
            w.write(WcmEncodingUtil.encodeHTML(ub.toString()));
            w.write("' method='POST'>\n<input type='text' name='dummy'>\n");
            // The hidden fields must come before the script, because the script assigns to them
            // through document.forms by name.
            w.write(getTimeZoneHiddenFields(TZ_QUERY_FORM_NAME, null));
            w.write("</form>\n<script>\n<!--\ndocument.forms['");
            w.write(TZ_QUERY_FORM_NAME);
            w.write("'].submit();\n//-->\n</script>\n");
            result = true;
        }
        return result;
    }
    
    /**
     * Answer HTML for querying browser time zone.
     *
     *@param buf The StringBuffer to which the hidden field content is apended
     *@param id The name of the hidden field
     */
    private static void addHiddenField(StringBuffer buf, String id)
    {
        buf.append("<input type='hidden' name='");
        buf.append(id);
        buf.append("'>\n");
    }
    
    /**
     * Answer HTML for querying browser time zone
     *
     *@param formName The name of the form to perform the query
     *@param extraScript Additional Javascript appended to the query script, or null
     *@return The HTML for browser time zone querying.
     */
    public static String getTimeZoneHiddenFields(String formName, String extraScript)
    {
        StringBuffer buf = new StringBuffer();
        addHiddenField(buf, BROWSER_TIME1_KEY);
        addHiddenField(buf, BROWSER_TIME2_KEY);
        addHiddenField(buf, BROWSER_OFFSET1_KEY);
        addHiddenField(buf, BROWSER_OFFSET2_KEY);
        addHiddenField(buf, CLIENT_TIME_ZONE_ID);
        buf.append(getTimeZoneQueryJavaScript(formName, extraScript));
        return buf.toString();
    }
    
    /**
     * formName and key are emitted unescaped as JavaScript property accesses, so both must be
     * valid identifiers. value is emitted as a raw expression.
     */
    private static void addSetFieldValue(StringBuffer buf, String formName, String key, String value)
    {
        buf.append("  document.forms.");
        buf.append(formName);
        buf.append(".");
        buf.append(key);
        buf.append(".value = ");
        buf.append(value);
        buf.append(";\n");
    }
    
    /**
     * Generate the Javascript required for browser time zone detection
     *
     * @return The Javascript
     */
    private static String getTimeZoneQueryJavaScript(String formName, String extraScript)
    {
        StringBuffer buf = new StringBuffer("\n<script>\n<!--\n");
        buf.append("  var fntkDate1   = new Date(); fntkDate1.setMonth(0); fntkDate1.setDate(1);\n");
        buf.append("  var fntkDate2   = new Date(); fntkDate2.setMonth(5); fntkDate2.setDate(15);\n");
        buf.append("  var fntkOffset1 = fntkDate1.getTimezoneOffset();\n");
        buf.append("  var fntkOffset2 = fntkDate2.getTimezoneOffset();\n");
        addSetFieldValue(buf, formName, BROWSER_TIME1_KEY, "fntkDate1.toString()");
        addSetFieldValue(buf, formName, BROWSER_TIME2_KEY, "fntkDate2.toString()");
        addSetFieldValue(buf, formName, BROWSER_OFFSET1_KEY, "fntkOffset1.toString()");
        addSetFieldValue(buf, formName, BROWSER_OFFSET2_KEY, "fntkOffset2.toString()");
        // Querying client time zone from timeZoneApplet object on the page 
        buf.append("  if (document.timeZoneApplet!=null)\n");
        buf.append("  {\n");
        buf.append("      var clientTimeZoneId = document.timeZoneApplet.getTimeZoneID();\n    ");
        addSetFieldValue(buf, formName, CLIENT_TIME_ZONE_ID, "clientTimeZoneId.toString()");
        buf.append("  }\n");
        // Extra script runs after all fields have been filled in, inside the same script block.
        if (extraScript != null)
            buf.append(extraScript);
        buf.append("\n//-->\n</script>\n");
        return buf.toString();
    }
    
    /**
     * Answer true if the client TimeZone is defined
     *
     *@param ds The current data store
     *@return true if the client TimeZone is defined
     */
    public static boolean isClientTimeZoneDefined(WcmDataStore ds)
    {
        return ds.containsKey(CLIENT_TIMEZONE_KEY);
    }
    
    /**
     * Answer a time zone for the specified time zone ID
     *
     *@param timeZoneID The time zone ID
     *@return The time zone
     */
    public static TimeZone getTimeZone(String timeZoneID)
    {
        TimeZone result = null;
        // Null or empty IDs yield null here rather than the GMT zone that TimeZone.getTimeZone
        // returns for unknown IDs.
        if (timeZoneID != null && timeZoneID.length() > 0)
        result = TimeZone.getTimeZone(timeZoneID);
        return result;
    }
    
    /**
     * Answer the current client TimeZone
     *
     *@param ds The data store
     *@param defaultTimeZone The default time zone to use, if the time zone to be returned is not otherwise found.
     *@return The current client time zone
     *@throws Exception If an error occurs and the client TimeZone is not defined
     */    
    public static TimeZone getClientTimeZone(WcmDataStore ds, TimeZone defaultTimeZone)
    throws Exception
    {
        TimeZone result = (TimeZone) ds.getValue(CLIENT_TIMEZONE_KEY);
        // A stored zone wins over defaultTimeZone. The same exception instance is thrown whenever
        // both are missing.
        if (result == null)
        {
            result = defaultTimeZone;
            if (result == null)
                throw weTimeZoneNotConfigured;
        }
        return result;
    }
    
    /**
     * Answer the browserTimeZone from the datastore
     *
     *@param ds The data store
     *@return The current browser time zone
     *@throws Exception If an error occurs and the browser TimeZone is not defined
     */    
    public static TimeZone getBrowserTimeZone(WcmDataStore ds)
    throws Exception
    {
        TimeZone result = (TimeZone) ds.getValue(BROWSER_TIMEZONE_KEY);
        if (result == null) {
        	throw weBrowserTimeZoneNotConfigured;
        }
        return result;
    }
    
    /**
     * Answer true if the time zone has been explicitly set by application code and should
     * not be automatically detected again.
     *
     *@param ds The data store
     *@return true if the time zone has been explicitly set
     */
    public static boolean isTimeZoneExplicit(WcmDataStore ds)
    {
        Boolean value = (Boolean) ds.getValue(EXPLICIT_TIMEZONE_KEY);
        // An absent flag counts as not explicit.
        return value == null ? false : value.booleanValue();
    }
    
    /**
     * Answer the value of the specified parameter. The method accepts
     * values from either a request object or a parameter map.
     *
     *@param request The HTTP request to query
     *@param parameters The parameter map to query
     *@param key The key (or name) of the parameter to answer
     *@return The value of the requested parameter
     */
    public static String getTimeZoneParameter(
        HttpServletRequest request,
        Map parameters,
        String key)
    {
        String result = null;
        // A non-null map is used exclusively, even when it lacks the key; the request is then
        // ignored. Array values, as in a servlet parameter map, yield their first element.
        if (parameters != null)
        {
            Object obj = parameters.get(key);
            if (obj instanceof String[])
                result = ((String[]) obj)[0];
            else
                result = (String) obj;
        }
        else
        if (request != null)
            result = request.getParameter(key);
        return result;
    }
    
    /**
     * Register the client time zone with the data store. If no time zone information is found
     * it is assumed that time zone detection is required. If the correct time zone can be
     * detected and no client time zone has been defined yet, the time zone is
     * set in the data store.
     *
     *@param req The request object to which the time zone parameters might be attached
     *@param parameters The parameters set to be passed to the servlet
     *@param clientLocale The locale under which the time zone shall be detected if needed
     *@param dataStore The data store in which the time zone shall be stored
     *@throws WcmException If an error occurs
     */
    public static void configureClientTimeZone(
        HttpServletRequest req,
        Map parameters,
        Locale clientLocale,
        WcmDataStore dataStore)
        throws WcmException
    {
    	configureClientTimeZone(req, parameters, clientLocale, dataStore, false);
    }
        
    /**
     * Register the client time zone with the data store. If no time zone information is found
     * it is assumed that time zone detection is required. If the correct time zone can be
     * detected and no client time zone has been defined yet (or a refresh is forced), the
     * time zone is set in the data store.
     *
     *@param req The request object to which the time zone parameters might be attached
     *@param parameters The parameters set to be passed to the servlet
     *@param clientLocale The locale under which the time zone shall be detected if needed
     *@param dataStore The data store in which the time zone shall be stored
     *@param forceRefresh Forces refresh even if previously set
     *@throws WcmException If an error occurs
     */
    public static void configureClientTimeZone(
        HttpServletRequest req,
        Map parameters,
        Locale clientLocale,
        WcmDataStore dataStore,
        boolean forceRefresh)
        throws WcmException
    {
        // Check if the timezone obtained from the applet is defined 
        String clientTimeZoneId = getTimeZoneParameter(
                req,
                parameters,
                CLIENT_TIME_ZONE_ID);
        iaLogger.debug(DebugLevel.HIGH, "clientTimeZoneId is: {0}", clientTimeZoneId != null ? clientTimeZoneId :"null");
        // An applet-supplied ID wins over browser detection and is stored as explicit. It is
        // applied even when a zone is already defined and forceRefresh is false. Values of zero or
        // one character fall through to offset detection.
        if (clientTimeZoneId != null && clientTimeZoneId.length() > 1)
        {
            // Set the timezone of the client in the request state
            setClientTimeZone(dataStore,
                TimeZone.getTimeZone(clientTimeZoneId), true);
            return;
        }
        
        String clientTime = getTimeZoneParameter(
            req,
            parameters,
            BROWSER_TIME1_KEY);
        iaLogger.debug(DebugLevel.HIGH, "clientTimeZoneId-BROWSER_TIME1_KEY is: {0}", clientTime != null ? clientTime :"null");
        // Detection runs only when the browser fields were posted, and only if no client zone is
        // stored yet or a refresh is forced.
        if (clientTime != null && (forceRefresh || !isClientTimeZoneDefined(dataStore)))
        {
            String sOffset1 = getTimeZoneParameter(
                req,
                parameters,
                BROWSER_OFFSET1_KEY);
            String sOffset2 = getTimeZoneParameter(
                req,
                parameters,
                BROWSER_OFFSET2_KEY);

            iaLogger.debug(DebugLevel.HIGH, "sOffset1 is: {0}", sOffset1);
            iaLogger.debug(DebugLevel.HIGH, "sOffset2 is: {0}", sOffset2);
            
            // Both offsets must be present and integral. A missing or non-numeric value throws
            // NumberFormatException out of this method.
            int offset1 = Integer.valueOf(sOffset1).intValue();
            int offset2 = Integer.valueOf(sOffset2).intValue();

            int offset;
            boolean dstNorth = false;
            // JavaScript getTimezoneOffset is UTC minus local time in minutes, so daylight time
            // makes it smaller. A larger January value means June is in daylight time, which marks
            // a northern-hemisphere zone. The larger of the two values is always the standard-time
            // offset. For example, January 300 and June 240 give offset 300 and dstNorth true.
            if (offset1 > offset2)
            {
                offset = offset1;
                dstNorth = true;
            }
            else 
            {
                clientTime = getTimeZoneParameter(
                    req,
                    parameters,
                    BROWSER_TIME2_KEY);
                offset = offset2;
                iaLogger.debug(DebugLevel.HIGH, "clientTimeZoneId-BROWSER_TIME2_KEY is: {0}", clientTime != null ? clientTime :"null");
            }
            
            // The JavaScript sign is the reverse of Java's raw offset, so it is negated. For
            // example, 300 becomes -300 minutes, which is UTC-05:00. Unequal offsets are taken to
            // mean the zone observes DST.
            String timeZoneID = getTimeZoneID(
                clientLocale,
                -1 * offset,
                clientTime,
                offset1 != offset2,
                dstNorth);
            
            iaLogger.debug(DebugLevel.HIGH, "timeZoneID is: {0}", timeZoneID);
            
            // The two-argument setter stores the flag as false, so a detected zone is never marked
            // explicit.
            setClientTimeZone(dataStore, TimeZone.getTimeZone(timeZoneID));
        }
    }  
    
    /**
     * Register the browser time zone with the data store. If no time zone information is found
     * it is assumed that time zone detection is required. If the correct time zone can be
     * detected and the time zone has not been explicitly set by the code, the time zone is
     * set in the data store.
     *
     *@param req The request object to which the time zone parameters might be attached
     *@param parameters The parameters set to be passed to the servlet
     *@param clientLocale The locale under which the time zone shall be detected if needed
     *@param dataStore The data store in which the time zone shall be stored
     *@throws WcmException If an error occurs
     */
    public static void configureBrowserTimeZone(
        HttpServletRequest req,
        Map parameters,
        Locale clientLocale,
        WcmDataStore dataStore)
        throws WcmException
    {
        // Once the explicit flag is set, for example by the applet path in
        // configureClientTimeZone, browser detection is skipped entirely. Unlike the client zone,
        // the browser zone is otherwise overwritten on every request that carries the fields.
        if (!isTimeZoneExplicit(dataStore))
        {
            String browserTimeZoneId = getTimeZoneParameter(
                    req,
                    parameters,
                    CLIENT_TIME_ZONE_ID);

            // if we have time zone ID, always use it.
            if (browserTimeZoneId != null && !"".equals(browserTimeZoneId))
            {
                setBrowserTimeZone(dataStore, TimeZone.getTimeZone(browserTimeZoneId));
            }

            else // derive the time zone.
            {
                String clientTime = getTimeZoneParameter(
                    req,
                    parameters,
                    BROWSER_TIME1_KEY);
                if (clientTime != null)
                {
                    String sOffset1 = getTimeZoneParameter(
                        req,
                        parameters,
                        BROWSER_OFFSET1_KEY);
                    String sOffset2 = getTimeZoneParameter(
                        req,
                        parameters,
                        BROWSER_OFFSET2_KEY);
            
                    int offset1 = Integer.valueOf(sOffset1).intValue();
                    int offset2 = Integer.valueOf(sOffset2).intValue();
        
                    int offset;
                    boolean dstNorth = false;
                    if (offset1 > offset2)
                    {
                        offset = offset1;
                        dstNorth = true;
                    }
                    else 
                    {
                        clientTime = getTimeZoneParameter(
                            req,
                            parameters,
                            BROWSER_TIME2_KEY);
                        offset = offset2;
                    }
                    
                    browserTimeZoneId = getTimeZoneID(
                        clientLocale,
                        -1 * offset,
                        clientTime,
                        offset1 != offset2,
                        dstNorth); 

                    setBrowserTimeZone(dataStore, TimeZone.getTimeZone(browserTimeZoneId));
                }
            }            
        }    
        
    }  

    /**
     * Explicitly set a client time zone in the data store.
     *
     *@param ds The data store
     *@param clientTimeZone The client time zone to use
     *@throws WcmException If an error occurs
     */
    public static void setClientTimeZone(WcmDataStore ds, TimeZone clientTimeZone)
        throws WcmException
    {
        setClientTimeZone(ds, clientTimeZone, false);
    }
    
    /**
     * Explicitly set a browser time zone in the data store.
     *
     *@param ds The data store
     *@param clientTimeZone The client time zone to use
     *@throws WcmException If an error occurs
     */
    public static void setBrowserTimeZone(WcmDataStore ds, TimeZone clientTimeZone)
        throws WcmException
    {
    	String tzId = clientTimeZone.getID();
		// A zone whose ID is "Custom" (case and surrounding spaces ignored) is replaced by a
		// GMT±hh:mm zone built from its raw offset. DST rules are dropped. For example, a raw
		// offset of 19800000 ms becomes "GMT+05:30".
		if (tzId.trim().equalsIgnoreCase("Custom")) { // discard custom time zones
			int offsetInMillis = clientTimeZone.getRawOffset();
			// Any seconds in the raw offset are truncated away.
			int offsetInMins = offsetInMillis / 60000;
			tzId = getGenericTimeZoneID(offsetInMins);
			clientTimeZone = TimeZone.getTimeZone(tzId);
		}
        ds.setValue(BROWSER_TIMEZONE_KEY, clientTimeZone);
    }

    /**
     * Explicitly set a client time zone in the data store.
     *
     *@param ds The data store
     *@param clientTimeZone The client time zone to use
     *@param isExplicit true when the time zone should not be auto-detected
     *@throws WcmException If an error occurs
     */
    public static void setClientTimeZone(WcmDataStore ds, TimeZone clientTimeZone, boolean isExplicit)
        throws WcmException
    {
        ds.setValue(CLIENT_TIMEZONE_KEY, clientTimeZone);
        // The flag is rewritten on every call, so a later non-explicit set clears an earlier
        // explicit one.
        ds.setValue(EXPLICIT_TIMEZONE_KEY, new Boolean(isExplicit));
    }
    
    /**
     * A newer ID replaces the stored one only if it is shorter and entirely upper case. For
     * example, "ABC" replaces "Area/City" under the same display name.
     */
    private static boolean useNewerID(String oldID, String newID)
    {
        return newID.length() < oldID.length() &&
            newID.toUpperCase().equals(newID);
    }
    
    private static boolean checkNewID(HashMap displayNames, String newDisplayName, String newID)
    {
        boolean result = true;
        String oldID = (String) displayNames.get(newDisplayName);
        
        if (oldID != null)
        {
            result = useNewerID(oldID, newID);
            if (result)
                displayNames.put(newDisplayName, newID);
        }
        else
        {
            displayNames.put(newDisplayName, newID);
        }
        return result;
    }

    private static boolean isFilterMatch(TimeZone tz, Calendar cal, boolean usesDST, boolean dstNorth)
    {
        // A candidate must agree with the browser on whether DST is observed. A DST zone must also
        // be in daylight time in June exactly when the browser showed northern behaviour.
        boolean result = tz.useDaylightTime() == usesDST;
        if (result && usesDST)
        {
            cal.setTimeZone(tz);
            result = tz.inDaylightTime(cal.getTime()) == dstNorth;
        }
        return result;
    }
    
    private static String matchId(Locale locale, String[] ids, String jsDate, boolean usesDST, boolean dstNorth)
    {
        String result = null;
        // A single candidate is returned without checking the DST filter.
        if (ids.length == 1)
            result = ids[0];
        else
        {
            String closest = null;
            int delta = -1;
            HashMap shortIDMap = new HashMap();
            Calendar cal = Calendar.getInstance();
            ArrayList timeZones = new ArrayList();
            // Mid-June of the current year is the probe date used to tell northern from southern
            // DST rules.
            cal.set(Calendar.MONTH, 5);
            cal.set(Calendar.DATE, 15);
            for (int n = 0; n < ids.length; n++)
            {
                TimeZone tz = TimeZone.getTimeZone(ids[n]);
                if (isFilterMatch(tz, cal, usesDST, dstNorth))
                {
                    // An ID found literally inside the browser date string is taken. When several
                    // are found, the last one in array order wins. The loop continues so that the
                    // display-name map is still filled.
                    if (jsDate.indexOf(ids[n]) >= 0)
                        result = ids[n];
                    else
                    {
                        // Otherwise the candidate with the smallest edit distance to the date
                        // string is remembered. On ties the first one seen is kept.
                        int newDelta = Distance.ld(jsDate, ids[n]);
                        if (closest == null || newDelta < delta)
                        {
                            closest = ids[n];
                            delta = newDelta;
                        }
                    }
                    timeZones.add(tz);
                    // This keeps one ID per display name. A display name is resolved in the
                    // server's default locale.
                    checkNewID(shortIDMap, tz.getDisplayName(), ids[n]);
                }
            }
            // Second pass, used when no ID text appeared in the date string: display names are
            // matched against the date string instead. The closest match carries over from the
            // first pass.
            if (result == null)
            {
                ArrayList dstList = new ArrayList();
                Iterator i = shortIDMap.entrySet().iterator();
                while (i.hasNext())
                {
                    Map.Entry entry = (Map.Entry) i.next();
                    String displayName = (String) entry.getKey();
                    String id = (String) entry.getValue();
                    TimeZone tz = TimeZone.getTimeZone(id);
                    if (jsDate.indexOf(displayName) >= 0)
                        result = id;
                    else
                    {
                        int newDelta = Distance.ld(jsDate, displayName);
                        if (closest == null || newDelta < delta)
                        {
                            closest = id;
                            delta = newDelta;
                        }
                    }
                    // This collects one representative ID per distinct rule set, compared with
                    // hasSameRules.
                    TimeZone haveTZ = null;
                    Iterator j = dstList.iterator();
                    while (j.hasNext())
                    {
                        TimeZone iTZ = TimeZone.getTimeZone((String) j.next());
                        if (iTZ.hasSameRules(tz))
                            haveTZ = iTZ;
                    }
                    if (haveTZ == null)
                    {
                        dstList.add(id);
                    }
                }
                // If every remaining candidate shares the same rules, any of them gives identical
                // times, so the single representative is used.
                if (result == null && dstList.size() == 1)
                {
                    result = (String) dstList.get(0);
                }
                else
                if (result == null && usesDST && closest != null)
                {
                    TimeZone tz = TimeZone.getTimeZone(closest);
                    result = closest;
                }
            }
        }
        return result;
    }
    
    /**
     * Answer a time zone ID conforming to the specified information.
     *
     *@param locale The client locale
     *@param offsetMinutes The time zone offset in minutes
     *@param jsDate A date string returned by the Javascript Date object's toString() method
     *@param usesDST true if the time zone supports daylight savings time
     *@param dstNorth true if the northern hemisphere uses DST at the given date
     *@return The matching time zone ID
     */
    private static String getTimeZoneID(
        Locale locale,
        int offsetMinutes,
        String jsDate,
        boolean usesDST,
        boolean dstNorth)
    {
        int offsets[] = { offsetMinutes };
        String result = null;
        for (int n = 0; n < offsets.length && result == null; n++)
        {
            // getAvailableIDs takes a raw offset in milliseconds. For example, -300 minutes
            // becomes -18000000. Only standard offsets match, which is why the standard-time
            // sample was chosen above.
            result = matchId(locale, TimeZone.getAvailableIDs(60000 * offsets[n]), jsDate, usesDST, dstNorth);
        }
        if (result == null)
        {
            // When no DST candidate can be narrowed down, the server zone ID is used whatever its
            // offset.
            if (usesDST)
            {
                // no matching DST zone found: fall back to the server time zone
                result = TimeZone.getDefault().getID();
            }
            else
            {
                // For a fixed-offset client, the server zone is reused only if it also has no DST
                // and the same raw offset. Otherwise a GMT±hh:mm ID is built.
                TimeZone serverTZ = TimeZone.getDefault();
                if (serverTZ.useDaylightTime() == usesDST &&
                    60000*offsetMinutes == serverTZ.getRawOffset())
                    result = serverTZ.getID();
                else
                    result = getGenericTimeZoneID(offsetMinutes);
            }
        }
        return result;
    }
    
    /**
     * Answer a generic time zone ID conforming to the specified longitude
     * offset.
     *
     *@param offsetMinutes The time zone offset in minutes
     *@return The matching time zone ID
     */
    private static String getGenericTimeZoneID(
         int offsetMinutes)
    {
    	StringBuffer tzName = new StringBuffer("GMT");
		// Integer division truncates toward zero, so the sign is applied separately and the minute
		// remainder is taken as an absolute value. For example, 330 gives "GMT+05:30", -330 gives
		// "GMT-05:30" and 0 gives "GMT+00:00".
		int rawOffsetHours = offsetMinutes / 60;
		int offsetHours = Math.abs(rawOffsetHours);
		int remainder = Math.abs(offsetMinutes - 60 * rawOffsetHours);
        tzName.append(offsetMinutes < 0 ? "-": "+");
        tzName.append(offsetHours < 10 ? "0": "");
        tzName.append(String.valueOf(offsetHours));
        tzName.append(":");
        tzName.append(remainder < 10 ? "0" : "");
        tzName.append(String.valueOf(remainder));
        return tzName.toString();
    }
    
    /**
     * Answer an appropriate time zone id for the given time zone. Custom
     * time zones are not returned as valid parameters for instantiating
     * a Java timezone. For custom timezones, we then derive the time zone
     * using the IDs qualified by number of hours of deviation from GMT
     * 
     *@param tz The time zone
     *@return The timezone ID
     */
    public static String getID(java.util.TimeZone tz) {
    	String tzId = tz.getID();
		// Uses the same "Custom" mapping as setBrowserTimeZone, but returns only the ID and leaves
		// the zone unchanged.
		if (tzId.trim().equalsIgnoreCase("Custom")) { // discard custom time zones
			int offsetInMillis = tz.getRawOffset();
			int offsetInMins = offsetInMillis / 60000;
			tzId = ClientTimeZoneUtil.getGenericTimeZoneID(offsetInMins);
		}
		
    	return tzId;
    }
    
    //Utility class to calculate the Levenshtein distance
    private static class Distance
    {
        private static int minimum(int a, int b, int c)
        {
            int mi;

            mi = a;
            if (b < mi)
                mi = b;
            if (c < mi)
                mi = c;
            return mi;
        }
        
        /**
         * Two-row Levenshtein distance using O(length of t) memory. For example, "EST" against
         * "EDT" gives 1. If either string is empty, the result is the other string's length.
         */
        private static int ld(String s, String t)
        {
            int p[]; /* previous row of the matrix */
            int d[]; /* current row of the matrix */
            int swap[]; /* row exchange */
            int i; /* iterates through s */
            int j; /* iterates through t */
            char s_i; /* ith character of s */
      char t_j; /* jth character of t */
      int cost; /* cost */

            /* Step 1 */
            int n = s.length();
            int m = t.length();
            if (n == 0)
                return m;
            if (m == 0)
                return n;
            p = new int[m+1];
            d = new int[m+1];
                
            /* Step 2 */
            for (j = 0; j <= m; j++)
                p[j] = j;

            /* Step 3 */
            for (i = 1; i <= n; i++)
            {
                s_i = s.charAt (i - 1);
                d[0] = i;
    
                /* Step 4 */
                for (j = 1; j <= m; j++)
                {
                    t_j = t.charAt (j - 1);
    
                    /* Step 5 */
                    if (s_i == t_j)
                        cost = 0;
                    else
                        cost = 1;
                
                    /* Step 6 */
                    d[j] = minimum (p[j] + 1, d[j-1] + 1, p[j-1] + cost);
                }
                // Swapping the rows makes p the finished row, which is why p[m] holds the result
                // after the loop.
                swap = p;
                p = d;
                d = swap;
            }

            /* Step 7 */
            return p[m];
        }
    }
}
