package com.fentanix.wcm.toolkit.server.dp;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import filenet.vw.api.VWException;
import filenet.vw.api.VWExposedFieldDefinition;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWWorkObject;
import filenet.vw.api.VWXMLUtil;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provider for Process Engine calls made through the module's VWSession: queue metadata, paged
 * queue queries, session locales and step processor information. Queue query state is kept in
 * class properties and step processor documents in module properties, so results persist between
 * calls.
 */
public class WcmEProcessDataProvider extends WcmDpModule {

    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting info related to queue metadata for ProcessEngine
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method returns the set of field defs for a given queue.
     */
    public VWExposedFieldDefinition[] getQueueFieldDefinitions(String queueName)
        throws Exception
    {
        VWSession vwSession = getVWSession();
        VWQueue vwQueue = vwSession.getQueue(queueName);
        VWQueueDefinition qd = vwQueue.fetchQueueDefinition();
        return qd.getFields();
    }    

    /**
     * This method returns the total queue elements count of a given queue
     */
    public int getTotalQueueElementsCount(String queueName)
        throws Exception
    {
        VWSession vwSession = getVWSession();
        VWQueue vwQueue = vwSession.getQueue(queueName);
        return vwQueue.fetchCount();
    }

    /**
     * This method returns the returned queue elements count from the most recent
     * query of the given queue.
     */
    public int getQueueElementsCount()
        throws Exception
    {
        // -1 means no query is cached yet for the current state.
        int count = -1;
        VWQueueQuery vwQueueQuery = (VWQueueQuery) getClassProperty("queueQuery");
        if(vwQueueQuery != null) {
            count = vwQueueQuery.fetchCount();
        }
        return count;
    }

    /**
     * This method returns the set of queue elements for given query parameters
     */
    public Object getQueueElements(String queueName,
                                    String queueType,
                                    String indexName,
                                    String filter,
                                    Object[] substitutionVars,
                                    int maxCount,
                                    String[] dataFields,
                                    boolean refresh)
        throws Exception
    {
        // A null step name and operator turn the step filter off. This overload is not
        // synchronized itself, but the one it calls is.
        return getQueueElements(queueName, queueType, indexName, filter, 
                substitutionVars, maxCount, dataFields, refresh, null, null);
    }
    
    /**
     * Same paging and caching rules as getQueueElements, but the accepted element XML is kept as
     * text in "queueElementsBuffer". The whole document is reparsed from that text on every call
     * that does not return the cache. Here Name is the passed queue name, and Count is written
     * into the text. This method is not synchronized.
     */
    private Object getQueueElementsBuffer(String queueName,
            String queueType,
            String indexName,
            String filter,
            Object[] substitutionVars,
            int maxCount,
            String[] dataFields,
            boolean refresh,
            String stepName,
            String operator)
    		throws Exception
    {
    	// the cached queue elements document
    	Document domQueueElementsXML = null;
    	boolean filterOnStepName = false;
    	if(stepName != null && stepName.equals("") == false
    			&& operator != null && operator.equals("") == false)
    		filterOnStepName = true;

    	// validate parameters
    	if(queueName == null) {
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidParameterList", "Invalid parameter list.");
    	}

    	// reset queue elements if the queue name has changed since last
    	String lastQueueName = (String) getClassProperty("queueElements.queueName");
    	if(lastQueueName != null && lastQueueName.equals(queueName) == false) {
    		resetClassProperties(true, false);
    	}
    	
    	// existing queue elements count, possibly zero
    	Integer currentCount = (Integer) getClassProperty("queueElementsCount");
    	int totalCount = 0;
    	if(currentCount != null)
    		totalCount = currentCount.intValue();
    	
    	if(!refresh) { // lookup in container if refresh is not requested

    		// LOGIC:
    		// if maxed out, return existing queue elements from container
    		// if not maxed out and the current queue elements count is atleast
    		// the requested max then return queue
    		// elements from the container
    		Boolean maxedOut = (Boolean) getClassProperty("queueElementsMax");

    		if(maxedOut != null && maxedOut.booleanValue() == true) {
    			// for maxed out, return existing queue elements from container
    			domQueueElementsXML = (Document) getClassProperty("queueElements");
    			if(domQueueElementsXML != null)
    				return domQueueElementsXML;
    		}
    		else if(totalCount >= maxCount) {
    			// for existing queue elements count >= max, return queue elements from container
    			domQueueElementsXML = (Document) getClassProperty("queueElements");
    			if(domQueueElementsXML != null)
    				return domQueueElementsXML;
    		}
    	}
    	else { // refresh requested
    		totalCount = 0;
    		// reset queue elements container
    		resetClassProperties(true);
    	}

    	// at this point:
    	// for refresh queue elements are reset
    	// otherwise for existing total queue elements < max, we need to requery/continue query the queue.
    	// so, get the query object from container if it is set for this queue
    	VWQueueQuery vwQueueQuery = (VWQueueQuery) getClassProperty("queueQuery");
    	if(vwQueueQuery == null) {
    		VWSession vwSession = getVWSession();
    		VWQueue vwQueue = vwSession.getQueue(queueName);// get the queue object for the queue name requested

    		Object[] minValue = null;
    		Object[] maxValue = null;
    		int queryflags = 5;
    		int fetchtype = 3;

    		// create a new query object
    		vwQueueQuery = vwQueue.createQuery(indexName, minValue, maxValue, queryflags, filter, substitutionVars, fetchtype);

    		// set the query object in container for future use
    		setClassProperty("queueQuery", vwQueueQuery);
    	}

        StringBuffer sbCurrentQueueElementsXML = (StringBuffer)getClassProperty("queueElementsBuffer");
        if(null == sbCurrentQueueElementsXML) 
        {
        	sbCurrentQueueElementsXML = new StringBuffer(512);
        }

            // retrieve queue elements from queryobj
    	VWQueueElement vwQueueElement = null;
        while(vwQueueQuery.hasNext() && totalCount < maxCount) {
    		vwQueueElement = (VWQueueElement) vwQueueQuery.next();
    		if(vwQueueElement != null
    		    && (!filterOnStepName
    		        || (filterOnStepName && filterOnStepName(vwQueueElement, stepName, operator)))) {
    			StringBuffer sbQueueElementXML = new StringBuffer(512);
    			getVWQueueElementXML(vwQueueElement, sbQueueElementXML, dataFields);
                sbCurrentQueueElementsXML.append(sbQueueElementXML.toString());          

    			totalCount++;
    		}
    	}
    	
    	// since we have appended any new queue elements needed to stringbuffer for existing
    	// existing xml, set the stringbuffer in container, so we can append more next time
    	setClassProperty("queueElementsBuffer", sbCurrentQueueElementsXML);

    	// set the queue elements count in container
    	setClassProperty("queueElementsCount", new Integer(totalCount));
        
    	// The extra 128 characters of capacity cover the fixed wrapper around the cached element
    	// text.
    	StringBuffer sbQueueElementsXML = new StringBuffer(sbCurrentQueueElementsXML.length() + 128);
    	sbQueueElementsXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<eProcessRtXML ")
        .append(" xmlns=\"")
        .append(WcmXMLTagsProcessEngine.NAMESPACE_URI)
        .append("\">")
        .append("<").append("QueueQueryResult").append(" ")
        .append("ElementType").append("=\"").append("QueueElement").append("\" ")
        .append("Name").append("=\"").append(queueName).append("\" ")
        .append("Type").append("=\"").append(queueType).append("\" ")
        .append("Count").append("=\"").append(Integer.toString(totalCount)).append("\">");
    	// append queue elements xml to result
        sbQueueElementsXML.append(sbCurrentQueueElementsXML.toString());
        sbQueueElementsXML.append("</").append("QueueQueryResult").append("></eProcessRtXML>");        
    	// generate a full document and set in container
    	domQueueElementsXML = getXMLDocument(sbQueueElementsXML.toString());
    	setClassProperty("queueElements", domQueueElementsXML);

    	// remember the queue name and whether the query has no more elements
    	setClassProperty("queueElements.queueName", queueName);
    	if(vwQueueQuery.hasNext() == false)
    		setClassProperty("queueElementsMax", new Boolean(true));
    	else setClassProperty("queueElementsMax", new Boolean(false));

    	return domQueueElementsXML;
    }    

    /**
     * This method returns the set of queue elements for given query parameters
     * additionally supporting filtering by stepName
     */
    public synchronized Object getQueueElements(String queueName,
                                    String queueType,
                                    String indexName,
                                    String filter,
                                    Object[] substitutionVars,
                                    int maxCount,
                                    String[] dataFields,
                                    boolean refresh,
                                    String stepName,
                                    String operator)
        throws Exception
    {
        // Returns the cached result document for this queue, extending it in place. maxCount is
        // the cumulative number of elements wanted, not a page size. A first call with 50 fetches
        // up to 50; a later call with 100 continues the same cached query and appends up to 50
        // more, leaving Count="100". A call with maxCount at or below the cached count returns the
        // cached document unchanged, and that document may hold more than maxCount elements. The
        // method is synchronized because its state lives in shared class properties that are read
        // and written across several steps.
        iaLogger.debug(DebugLevel.MEDIUM, "Getting queue elemens");
        iaLogger.debug(DebugLevel.MEDIUM,  "The queue name is: " + queueName);
        iaLogger.debug(DebugLevel.MEDIUM,  "The refresh is: " + (refresh ? "true" : "false"));
    	
    	// the cached queue elements document
    	Document domQueueElementsXML = null;
    	// The step filter applies only when both stepName and operator are non-empty; otherwise
    	// every non-null element is accepted.
    	boolean filterOnStepName = false;
    	if(stepName != null && stepName.equals("") == false
    			&& operator != null && operator.equals("") == false)
    		filterOnStepName = true;

    	// validate parameters
    	if(queueName == null) {
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidParameterList", "Invalid parameter list.");
    	}

    	// reset queue elements if the queue name has changed since last
    	String lastQueueName = (String) getClassProperty("queueElements.queueName");
    	// Only a change of queue name or refresh=true drops the cached query. A new filter, index,
    	// substitution values or step filter under the same queue name keeps continuing the old
    	// query.
    	if(lastQueueName != null && lastQueueName.equals(queueName) == false) {
    		resetClassProperties(true, false);
    	}
    	
    	// existing queue elements count, possibly zero
    	Integer currentCount = (Integer) getClassProperty("queueElementsCount");
    	int totalCount = 0;
    	if(currentCount != null)
    		totalCount = currentCount.intValue();
    	
    	if(!refresh) { // lookup in container if refresh is not requested

    		// LOGIC:
    		// if maxed out, return existing queue elements from container
    		// if not maxed out and the current queue elements count is atleast
    		// the requested max then return queue
    		// elements from the container
    		Boolean maxedOut = (Boolean) getClassProperty("queueElementsMax");

    		// A maxed-out query has nothing more to give, so the cached document is returned
    		// whatever maxCount is. If the document is missing, control falls through and the
    		// query is continued or created.
    		if(maxedOut != null && maxedOut.booleanValue() == true) {
    			// for maxed out, return existing queue elements from container
    			domQueueElementsXML = (Document) getClassProperty("queueElements");
    			if(domQueueElementsXML != null)
    				return domQueueElementsXML;
    		}
    		else if(totalCount >= maxCount) {
    			// for existing queue elements count >= max, return queue elements from container
    			domQueueElementsXML = (Document) getClassProperty("queueElements");
    			if(domQueueElementsXML != null)
    				return domQueueElementsXML;
    		}
    	}
    	else { // refresh requested
    		// The count is zeroed here as well, because it was read before the reset and the loop
    		// below must start from nothing.
    		totalCount = 0;
    		// reset queue elements container
    		resetClassProperties(true);
    	}

    	// at this point:
    	// for refresh queue elements are reset
    	// otherwise for existing total queue elements < max, we need to requery/continue query the queue.
    	// so, get the query object from container if it is set for this queue
    	VWQueueQuery vwQueueQuery = (VWQueueQuery) getClassProperty("queueQuery");
    	if(vwQueueQuery == null) {
        iaLogger.debug(DebugLevel.MEDIUM, "Get the queue object for the queue name requested since vwQueueQuery == null");
    		VWSession vwSession = getVWSession();
    		VWQueue vwQueue = vwSession.getQueue(queueName);// get the queue object for the queue name requested

    		Object[] minValue = null;
    		Object[] maxValue = null;
    		int queryflags = 5;
    		int fetchtype = 3;

    		// create a new query object
    		vwQueueQuery = vwQueue.createQuery(indexName, minValue, maxValue, queryflags, filter, substitutionVars, fetchtype);

    		// set the query object in container for future use
    		setClassProperty("queueQuery", vwQueueQuery);
    	}

        // A cached document from an earlier call is extended; otherwise a shell holding an empty
        // QueueQueryResult is built. Name is the queue's authored name, LocalizedName is the name
        // passed in, and Count is added after the loop.
        domQueueElementsXML = (Document)getClassProperty("queueElements");
        if(null == domQueueElementsXML) 	
        {
           StringBuffer sbQueueElementsXML = new StringBuffer(256);
           sbQueueElementsXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")        
             .append("<eProcessRtXML xmlns=\"")
             .append(WcmXMLTagsProcessEngine.NAMESPACE_URI)
             .append("\">")
             .append("<").append("QueueQueryResult").append(" ")
               .append("ElementType").append("=\"").append("QueueElement").append("\" ")
               .append("Name").append("=\"").append(vwQueueQuery.getQueue().getAuthoredName()).append("\" ")
               .append("LocalizedName").append("=\"").append(queueName).append("\" ")
               .append("Type").append("=\"").append(queueType).append("\">").append("</")
               .append("QueueQueryResult").append("></eProcessRtXML>");
           domQueueElementsXML = getXMLDocument(sbQueueElementsXML.toString());
        }

           // get the node tree root (i.e. QueueQueryResult)
        Node queueResult = XMLNodeUtil.getChildNode(domQueueElementsXML.getDocumentElement(), "QueueQueryResult");

            // retrieve queue elements from queryobj
    	iaLogger.debug(DebugLevel.HIGH, "Retrieving up to {0} queue elements.", String.valueOf(maxCount));
    	boolean debugEnabled = iaLogger.isEnabledDebug(DebugLevel.HIGH);
    	int filteredCount = 0;
    	// The limit counts accepted elements only. Elements rejected by the step filter, and null
    	// elements, are still consumed from the query, so a later call that continues it never
    	// sees them again.
    	while(vwQueueQuery.hasNext() && totalCount < maxCount) {
    		VWQueueElement vwQueueElement = (VWQueueElement) vwQueueQuery.next();
    		if(vwQueueElement != null) {
    		    if(!filterOnStepName
    		        || filterOnStepName
                        && filterOnStepName(vwQueueElement, stepName, operator)) {
    			getVWQueueElementXML(vwQueueElement, domQueueElementsXML, queueResult, dataFields);
                totalCount++;
                } // else filter failed
                else if(debugEnabled) {
                    // Rejected elements are counted only when HIGH debug is on, for the log below.
                    // For example, 20 accepted and 7 rejected logs "Got 20 ... from 27".
                    filteredCount++;
                }
    		}
    	}

    	if (debugEnabled) {
	    	iaLogger.debug(DebugLevel.HIGH, "Got {0} queue elements to display from {1} retrieved", String.valueOf(totalCount), String.valueOf(totalCount + filteredCount));
    	}

    	// set the queue elements count attribute in xml root
    	((Element)queueResult).setAttribute("Count", Integer.toString(totalCount));

    	// since we have appended any new queue elements needed to xml document for existing
    	// existing xml, set the document in container, so we can append more next time
    	setClassProperty("queueElementsCount", new Integer(totalCount));
    	setClassProperty("queueElements", domQueueElementsXML);

    	// remember the queue name and whether the query has no more elements
    	setClassProperty("queueElements.queueName", queueName);
    	// The loop can stop with elements left because maxCount was reached. Only an exhausted
    	// query is flagged as maxed out, and that flag makes later calls without refresh return
    	// the cache at once.
    	if(vwQueueQuery.hasNext() == false)
    		setClassProperty("queueElementsMax", Boolean.TRUE);
    	else setClassProperty("queueElementsMax", Boolean.FALSE);

        iaLogger.debug(DebugLevel.MEDIUM, "Getting queue elements completed.");
        
    	return domQueueElementsXML;
    }

    /*
     *  Retrieve filter operator & stepName
     *  Return true if string comparison is true on what is being queried
     */
    private boolean filterOnStepNameNEW(VWQueueElement vwQueueElement, String stepName, String operator) throws VWException
    {
       String elementStepName = vwQueueElement.getStepName();
       boolean returnValue = false;
       
        if(operator.equals("contains"))
        {
        	returnValue = (elementStepName.indexOf(stepName) != -1); 
        }
        else if (operator.equalsIgnoreCase("starts with"))
        {
        	returnValue = (elementStepName.startsWith(stepName)); 
        }
        else if ( operator.equalsIgnoreCase("ends with"))
        {
        	returnValue = (elementStepName.endsWith(stepName)); 
        }
        else
        {
            // This variant orders by String.compareTo, which compares UTF-16 code units. So "a" >
            // "B" here (97 > 66), while filterOnStepName ranks "a" below "B". An unrecognised
            // operator leaves returnValue false.
            int compare = elementStepName.compareTo(stepName);
            if (operator.equals("="))
            {
            	returnValue = (compare == 0);
            }
            else if (operator.equals("< or ="))
            {
            	returnValue = (compare <= 0);
            }
            else if (operator.equals("<"))
            {
            	returnValue = (compare < 0);
            }
            else if (operator.equals(">"))
            {
            	returnValue = (compare > 0);
            }
            else if (operator.equals("> or ="))
            {
            	returnValue = (compare >= 0);
            }  
            else if (operator.equals("not ="))
            {
            	returnValue = (compare != 0);
            }
        }

		return returnValue;
    }    
    
    /*
     *  Retrieve filter operator & stepName
     *  Return true if string comparison is true on what is being queried
     *  Handles <=, >= along with <, >, =
     */
    private boolean filterOnStepName(VWQueueElement vwQueueElement, String stepName, String operator) throws VWException {

    	String elementStepName = vwQueueElement.getStepName();
    	// "=" and the two inclusive operators first accept an exact, case-sensitive match. For
    	// "=", nothing below can return true.
    	if(( operator.equals("=")
    			|| operator.equals("< or =")
    			|| operator.equals("> or ="))
    			&& elementStepName.equals(stepName)) {
    		return true;
    	}
    	if(operator.equals(">")
    		|| operator.equals("> or =")) {
    		// For ">" and "> or =", the first differing position decides. If stepName ends first,
    		// the element name is longer and counts as greater. Example: "Step2" > "Step10" holds
    		// because 2 > 1 at the fifth character.
    		for(int i = 0 ; i< elementStepName.length(); i++) {
    			if(stepName.length() <= i)
    				return true;
    			// Characters are compared by Character.getNumericValue, not by character code.
    			// Digits map to 0-9, Latin letters of either case map to 10-35, and characters
    			// with no such value map to -1. So "a" vs "B" compares 10 < 11 and "a" counts as
    			// less, while "step" and "STEP" compare equal at every position.
    			int x = Character.getNumericValue(elementStepName.charAt(i));
    			int y = Character.getNumericValue(stepName.charAt(i));
    			if(x > y)
    				return true;
    			if(x < y)
    				return false;
    		}
    	}
    	if(operator.equals("<")
    		|| operator.equals("< or =")) {
    		// For "<" and "< or =", a stepName that ends first makes the element name greater, so
    		// the result is false. If the element name ends first, or every position matches
    		// without the strings being equal, the loop ends without a result. The method then
    		// returns false for every ordering operator.
    		for(int i = 0 ; i< elementStepName.length(); i++) {
    			if(stepName.length() <= i)
    				return false;
    			int x = Character.getNumericValue(elementStepName.charAt(i));
    			int y = Character.getNumericValue(stepName.charAt(i));
    			if(x < y)
    				return true;
    			if(x > y)
    				return false;
    		}
    	}
    	
    	// "not =" and "contains" test the step name case-sensitively. The operator words "starts
    	// with" and "ends with" are matched ignoring case, but their name tests stay
    	// case-sensitive. An unrecognised operator reaches the final false.
    	if(operator.equals("not =")) 
    	{
    		if (!elementStepName.equals(stepName))
    		{
    			 return true;
    		}
    	}
    	
    	if(operator.equals("contains")) 
    	{
    		if (elementStepName.indexOf(stepName) != -1)
    		{
    			 return true;
    		}
    	}
    	
    	if(operator.equalsIgnoreCase("starts with")) 
    	{
    		if (elementStepName.startsWith(stepName))
    		{
    			 return true;
    		}
    	}    	

    	if(operator.equalsIgnoreCase("ends with")) 
    	{
    		if (elementStepName.endsWith(stepName))
    		{
    			 return true;
    		}
    	}     	

    	return false;    	
    } 

    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting Locale info for VWSession, server, supported, etc.
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method sets the passed in locale on the VWSession. 
     */
    public void setVWSessionLocale(Locale locale)
        throws Exception
    {
        VWSession vwSession = getVWSession();
        vwSession.setClientLocale(locale);
    }  

    /**
     * This method returns the authored name of the given queue.
     */
    public String getQueueAuthoredName(String queueName)
        throws Exception
    {
        VWSession vwSession = getVWSession();
        VWQueue queue = vwSession.getQueue(queueName);
        return queue.getAuthoredName();
    }

    /**
     * This method returns the queue name for the given authored queue name,
     * looked up without a client locale; empty for a null or blank name.
     */
    public String getQueueLocalizedName(String authoredQueueName)
        throws Exception
    {
        // Names that are blank after trimming count as empty and return "" without touching the
        // session.
        if(authoredQueueName != null && authoredQueueName.trim().length() != 0)
        {
            VWSession vwSession = getVWSession();
            // The session locale is cleared so the authored name is looked up without a client
            // locale. The caller's locale is put back before returning.
            Locale callersLocale = vwSession.getClientLocale();
            vwSession.setClientLocale(null);
            VWQueue queue = vwSession.getQueue(authoredQueueName);
            vwSession.setClientLocale(callersLocale);
            return queue.getName();
        }
        return "";
    }

    /*
     *  Returns the current queue name of the work object in the requested locale,
     *  restoring the session locale afterwards.
     */
    private String getVWWorkObjectCurrentQueueName(VWWorkObject vwWorkObject, Locale requestedLocale)
        throws Exception
    {
        // The session's client locale is shared, so the requested locale is applied only around
        // this one call. The previous locale is restored afterwards, even when it was null.
        Locale locale = getVWSession().getClientLocale();
        setVWSessionLocale(requestedLocale);
        String currentQueueName = vwWorkObject.getCurrentQueueName();
        setVWSessionLocale(locale);
        return currentQueueName;
    }

    /*
     *  Returns the map name of the queue element in the requested locale,
     *  restoring the session locale afterwards.
     */
    private String getQueueElementMapName(VWQueueElement vwQueueElement, Locale requestedLocale)
        throws Exception
    {
        // The requested locale applies only to the map name lookup; the session locale is restored
        // right after.
        Locale locale = getVWSession().getClientLocale();
        setVWSessionLocale(requestedLocale);
        String mapName = vwQueueElement.getMapName();
        setVWSessionLocale(locale);
        return mapName;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting info about the actual PE session's connection
    //
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * This method returns the VWUserInfo object for current session identity.
     */
    public VWUserInfo getVWUserInfo()
        throws Exception
    {
        VWSession vwSession = getVWSession();
        return vwSession.fetchCurrentUserInfo();
    }

    /**
     * This method returns the
     * Locale[] of supported locales 
     * from the current PE server.
     */
    public Locale[] getVWSessionSupportedLocales()
        throws Exception
    {
        VWSession vwSession = getVWSession();
        Locale[] locales = vwSession.fetchAvailableLocales();
        return locales;
    } 

    /**
     * This method returns the
     * Locale of the current PE server.
     */
    public Locale getVWSessionServerLocale()
        throws Exception
    {
        VWSession vwSession = getVWSession();
        return vwSession.fetchServerLocale();
    } 

    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting step processor info
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method returns the step processor info xml, taken from the
     * module cache unless refresh is requested.
     */        
    public Object getStepProcessorInfo(boolean refresh)
        throws Exception
    {
        // get reference to the member doc from container (i.e. cache location)
        Document domStepProcsXML = null;

        // show step procs xml from cache if refresh is false
        if(refresh == false)
        {
            domStepProcsXML = (Document) getModuleProperty("stepProcessorInfos");
            if(domStepProcsXML != null)
                return domStepProcsXML;
        }
 
        // create the empty step procs doc
        domStepProcsXML = WcmXMLUtil.getNewDocument();
        // create the root node with namespace prefix
        Element nodeRoot = domStepProcsXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "eProcessRtXML");
        // create prefix -> namespace declaration
        nodeRoot.setAttribute("xmlns", WcmXMLTagsProcessEngine.NAMESPACE_URI);
        // append this element to the document
        domStepProcsXML.appendChild(nodeRoot);
        
        VWSession vwSession = getVWSession();
        VWStepProcessorInfo[] vwStepProcs = vwSession.fetchStepProcessors(10);
        
        // Each processor's own XML block is parsed and copied under the single root, one child per
        // processor. An empty array leaves just the root.
        for(int index = 0; index < vwStepProcs.length; index ++)
        {
            StringBuffer sbStepProcInfoXML = new StringBuffer(128);
            vwStepProcs[index].toXML(sbStepProcInfoXML);

            Document domStepProcInfoXML = getXMLDocument(sbStepProcInfoXML.toString());
            
            Node nodeStepProcInfoXML = domStepProcInfoXML.getDocumentElement();
            // import the node into the result document before appending it
            Node newNode = domStepProcsXML.importNode(nodeStepProcInfoXML, true);
            nodeRoot.appendChild(newNode);
        }
        setModuleProperty("stepProcessorInfos", domStepProcsXML);
        return domStepProcsXML;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting launch step processor info specifically for a given WF
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * This fetches the launch step processor info xml, taken from the
     * module cache unless refresh is requested.
     */
    public Object getLaunchProcessorInfo(boolean refresh)
        throws Exception
    {
         Document domLaunchProcsXML = null;

         // show launch procs xml from cache if refresh is false
         if(refresh == false)
         {
            domLaunchProcsXML = (Document) getModuleProperty("stepProcessorInfos");
            if(domLaunchProcsXML != null)
                return domLaunchProcsXML;
         }

         // create the empty step procs doc
         domLaunchProcsXML = WcmXMLUtil.getNewDocument();
    
         // create the root node with namespace prefix
         Element nodeRoot = domLaunchProcsXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "eProcessRtXML");
         // create prefix -> namespace declaration
         nodeRoot.setAttribute("xmlns", WcmXMLTagsProcessEngine.NAMESPACE_URI);
         // append this element to the document
         domLaunchProcsXML.appendChild(nodeRoot);
            
         VWSession vwSession = getVWSession();
         VWStepProcessorInfo[] vwStepProcs = vwSession.fetchStepProcessors(5);
            
         for(int index = 0; index < vwStepProcs.length; index ++)
         {
             StringBuffer sbStepProcInfoXML = new StringBuffer(128);
             vwStepProcs[index].toXML(sbStepProcInfoXML);
    
             Document domStepProcInfoXML = getXMLDocument(sbStepProcInfoXML.toString());
                
             Node nodeStepProcInfoXML = domStepProcInfoXML.getDocumentElement();
             // import the node into the result document before appending it
             Node newNode = domLaunchProcsXML.importNode(nodeStepProcInfoXML, true);
             nodeRoot.appendChild(newNode);
         }
         setModuleProperty("stepProcessorInfos", domLaunchProcsXML);
         return domLaunchProcsXML;
    }
    
    /**
     * This fetches the step processor info specific to 
     * launching given wf, taken from the module cache unless
     * refresh is requested.
     */
    public Object getLaunchProcessorInfo(String workflowVersion, String objectStoreId, String objectStoreName, String objectId, String verSerId, boolean refresh)
        throws Exception
    {	
    	// validate parameters
    	if(workflowVersion == null) {
    		// workflowVersion is checked before the cache, so null is rejected even when a cached
    		// document exists.
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidParameterList", "Invalid parameter list.");
    	}
    	
        Document domLaunchProcessorInfoXML = null;

        // show launch processor info from cache if refresh is false
        if(refresh == false)
        {
            domLaunchProcessorInfoXML = (Document) getModuleProperty("lauchProcessorInfo");
            if(domLaunchProcessorInfoXML != null)
                return domLaunchProcessorInfoXML;
        }

        // make sure the wf version id is still valid
        String updatedWorkflowVersion = transferWorkflowDefinition(workflowVersion, objectStoreId, objectStoreName, objectId, verSerId);
        VWSession vwSession = getVWSession();
            
        // ask the session info about the launch step for the wf version id
        VWStepProcessorInfo vwStepProcessorInfo = vwSession.fetchLaunchStepProcessor(updatedWorkflowVersion);

        // get the step processor info XML from the vw session
        String stepInfoXML = VWXMLUtil.makeXMLBlock(vwStepProcessorInfo);
        domLaunchProcessorInfoXML = getXMLDocument(stepInfoXML);
        // A null document is not cached, so the next call asks the session again.
        if(domLaunchProcessorInfoXML != null)
        {
            setModuleProperty("lauchProcessorInfo", domLaunchProcessorInfoXML);
        }

        return domLaunchProcessorInfoXML;
    }
    
    /**
     * Checks that the given wf version id is still valid on the session
     * and returns it.
     */
    private String transferWorkflowDefinition(
        String currentWorkflowVersion,
        String objectStoreId, 
        String objectStoreName, 
        String objectId,
        String verSerId)
        throws Exception
    {
        String returnWorkflowVersion;

        VWSession vwSession = getVWSession();

        // cannot be null
        if (null == currentWorkflowVersion) {
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.WorkflowNotTransfered", 
                "Workflow Definition must be transfered before being launched");
        }
       
        // The version string is returned unchanged only when the session still accepts it.
        // Otherwise a WcmException asks for the definition to be transferred again.
        if (vwSession.checkWorkflowIdentifier(currentWorkflowVersion)) {
            // cached wf id is valid so use it
            returnWorkflowVersion = currentWorkflowVersion;
        } else {                                                  
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.WorkflowNotTransfered", 
                "Workflow Definition no longer specifies a valid"
                + " vwversion string, please re-transfer workflow"
                + " definition before launching.");
        }

        return returnWorkflowVersion;
    }
}
