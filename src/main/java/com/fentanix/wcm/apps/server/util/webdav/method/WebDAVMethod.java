/*
 * Base class for the WebDAV verb handlers, holding the request, response, parsed Uri, lock fields
 * and the response XML that each verb fills. The constructor parses any XML body and builds the
 * Uri. A subclass's execute must call execute here before using the data providers, because they
 * are fetched lazily from the controller. The helpers decode lock requests from the body and the
 * token header, read stored lock owners, test access masks and excluded MIME types, and build
 * multistatus error XML. The trace methods log headers and XML, and isDocumentLocked decides lock
 * state from stored properties and elapsed time.
 */
package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.ReadableSecurityObject;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.util.webdav.Uri;
import com.fentanix.wcm.apps.server.util.webdav.dp.WebDAVDataProvider;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.util.Depth;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVStatus;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVXMLUtil;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The webDAVMethod class provides common functionality for all
 * verbs that are executed through WebDAV
 */
public abstract class WebDAVMethod  extends WcmModule
{
    public static final String HTTP_VERSION = "HTTP/1.1";
    protected static final String TEXT_XML_UTF_8 = "text/xml; charset=\"UTF-8\"";
    
    /**
     * Lock XML is built from timeout.intValue(), so this value must fit in an int.
     */
    protected static final int INFINITE_TIMEOUT = Integer.MAX_VALUE;
    
    // *** this is for logging/debug purpose only.  it masks the value of the Authorization header
    private final static String stars = "******************************************";

    protected Uri _uri;
    protected HttpServletRequest _req;
    protected HttpServletResponse _res;
    protected Depth depth;
    /**
     * Created by appendErrorElement or set directly by a subclass; traceResponseXML logs it only
     * when it is non-null.
     */
    protected Document responseXML = null;
    /**
     * Stays null when the body is empty, of unknown length, or fails to parse, because the
     * constructor swallows parse errors.
     */
    protected Document requestXML = null;
    protected WebDAVDataProvider webDAVDataProvider;
    protected WcmNavigationDataProvider navigationDataProvider;
    protected WcmAuthoringDataProvider authoringDataProvider;
    protected WebDAVController webDAVController;
    protected String requestedLockOwner = null;
    /**
     * Holds Id.ZERO_ID, not null, when it was extracted from a missing or malformed header.
     */
    protected Id requestedLockToken;
    protected String lockscope = null;
    /**
     * Set by parseLockRequestBody when the owner arrived inside an href child, so lock responses
     * can wrap the owner the same way.
     */
    protected boolean putLockOwnerInHrefElement = false;
    
    protected Id lockToken;
    /**
     * In seconds; stays null unless a subclass parses a Timeout header.
     */
    protected Long timeout;

    //----------------------------------------------------------------------
    //                            Constructors
    //----------------------------------------------------------------------

    public WebDAVMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController wc)
    {

        // Parsing runs before _req is assigned, which works because getPostedXML is static and
        // takes the request directly; a failure leaves requestXML null instead of failing
        // construction.
        try
        {
            requestXML = getPostedXML(req);
        }
        catch (Exception ex)
        {
        }

        _req = req;
        _res = res;
        webDAVController = wc;
        _uri = new Uri(uri, webDAVController, true);
    }

    //----------------------------------------------------------------------
    //                             Public Methods
    //----------------------------------------------------------------------
    public void execute()
    {
        // Each provider is fetched at most once per instance, so repeated execute calls reuse it,
        // and subclasses can rely on these fields after calling this method.
        if (webDAVDataProvider == null)
        {
            webDAVDataProvider = (WebDAVDataProvider)webDAVController.queryDataProvider("com.fentanix.wcm.apps.server.util.webdav.dp.WebDAVDataProvider");
        }
        if (navigationDataProvider == null)
        {
            navigationDataProvider = (WcmNavigationDataProvider)webDAVController.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        }
        if (authoringDataProvider == null)
        {
            authoringDataProvider = (WcmAuthoringDataProvider)webDAVController.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }
    }
    
    //----------------------------------------------------------------------
    //                           Protected Methods
    //----------------------------------------------------------------------
    protected static Document getPostedXML(HttpServletRequest request)
        throws Exception
    {
        try
        {
            // getContentLength returns -1 when the length is unknown, so such a body is not parsed
            // and null is returned.
            if (request.getContentLength() == 0 || request.getContentLength() == -1 )
            {
                return null;
            }

            // Only a content type of "text/xml" (or a LOCK request) has its body parsed as xml.
            String ct = request.getHeader(WebDAVHeader.HEADER_CONTENT_TYPE);
            // Drops media-type parameters, so 'text/xml; charset="UTF-8"' becomes 'text/xml'; the
            // later equals is case-sensitive.
            if (ct != null && ct.indexOf(";") > 0)
            {
                ct = ct.substring(0, ct.indexOf(";"));
            }
            
            // A LOCK body is parsed whatever its content type; any other request not typed exactly
            // text/xml is read from the 'xml' request parameter instead.
            if ( (ct != null && ct.equals("text/xml")) || request.getMethod().equals("LOCK") )
            {   
                InputStream in = request.getInputStream();
                return WcmXMLUtil.getDocumentFromInputStream(in);
            }
            else
            {
                String xml = request.getParameter("xml");
                return WcmXMLUtil.getDocumentFromString(xml);
            }
            
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    protected void appendErrorElement(Uri href, int httpStatus) 
        throws Exception
    {
        try
        {
            // The first error creates the multistatus document, and later calls append further
            // response elements under the same root.
            if (responseXML == null)
            {
                responseXML = WebDAVXMLUtil.getMultiStatusElement();
            }
    
            Element multiStatusElement = responseXML.getDocumentElement();
    
            Element responseElement = WebDAVXMLUtil.addResponseElement(multiStatusElement);
                
            WebDAVXMLUtil.addChildElement(responseElement, "href", href.getAsFullPath());
            // For status 404 this yields 'HTTP/1.1 404 ' followed by the text WebDAVStatus gives
            // for 404, the same string getHttpStatusString builds.
            WebDAVXMLUtil.addChildElement(responseElement, "status", "HTTP/1.1 " + httpStatus + " " + WebDAVStatus.getState(httpStatus));
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    protected String getHttpStatusString(int httpStatus)
    {
        return "HTTP/1.1 " + httpStatus + " " + WebDAVStatus.getState(httpStatus);
    }
    
    protected void parseLockRequestBody(Document xml)
    {
        // Runs only when a body was parsed. The root's namespace prefix, for example 'D', is
        // reused so the child lookups ask for 'D:locktype', 'D:lockscope' and 'D:owner'.
        if (requestXML != null)
        {
            String prefix = "";
            Element lockInfoElement = xml.getDocumentElement();
            if (lockInfoElement.getPrefix()!=null)
            {
                prefix +=  lockInfoElement.getPrefix() + ":";
            }            
            
            Element lockTypeElement = WcmXMLUtil.getChildElement(lockInfoElement, prefix + "locktype"); 
            Element childNode = (Element)WcmXMLUtil.getChildElements(lockTypeElement).get(0);
            childNode.getLocalName();
    
            Element lockScopeElement = WcmXMLUtil.getChildElement(lockInfoElement, prefix + "lockscope");
            childNode = (Element)WcmXMLUtil.getChildElements(lockScopeElement).get(0);
            // Keeps the unprefixed local name of the first child of lockscope, such as 'exclusive'
            // or 'shared'.
            lockscope = childNode.getLocalName();
            
            
            Element lockOwnerElement = WcmXMLUtil.getChildElement(lockInfoElement, prefix + "owner");
            
            // if the Lock-Owner href is inside of an href element, extract that otherwise just grab the lock-owner text
            Element hrefElement = WcmXMLUtil.getChildElement(lockOwnerElement, prefix + "href");
            // With an href child the owner comes from its text and the flag is set; without one
            // the whole owner element's text is used.
            if (hrefElement != null)
            {
                requestedLockOwner = WcmXMLUtil.getElementText(hrefElement, true);
            	putLockOwnerInHrefElement = true;
            }
            else
            {
                requestedLockOwner = WcmXMLUtil.getElementText(lockOwnerElement, true);
            }
    
        }
    }
 
    
    /**
     * Accepts either document API: the core Document through get_LockOwner, otherwise the
     * LockOwner string property. Only an owner stored with a leading 'href' is returned, minus
     * that prefix, so 'hrefuser1' gives 'user1', while 'user1' or null gives an empty string.
     */
    protected String getLockOwnerProperty(Object document) 
    	throws Exception
    {
        String storedOwner;
        
        if (document instanceof com.fentanix.api.core.Document)
        {
            com.fentanix.api.core.Document daphneDocument = (com.fentanix.api.core.Document)document;
            storedOwner = daphneDocument.get_LockOwner();
        }
        else
        {
            com.fentanix.wcm.api.Document buzzDocument = (com.fentanix.wcm.api.Document)document;
            storedOwner = buzzDocument.getPropertyStringValue("LockOwner");
        }
        
        String lockOwner = "";
        if (storedOwner != null && storedOwner.startsWith("href"))
        {
            lockOwner = storedOwner.substring( "href".length());
        }
        return lockOwner;
    }
    
    
    /**
     * Expects '<opaquelocktoken:{guid}>' and takes indices 17 to 55, the 38-character braced GUID
     * after the 17-character prefix. A null header, a value shorter than 55 characters, or text
     * the Id constructor rejects all return Id.ZERO_ID, which callers treat like no token.
     */
    protected Id extractRequestedLockToken(String lockTokenFromRequest)
    {
        try
        {
            if (lockTokenFromRequest != null)
            {
                return new Id(lockTokenFromRequest.substring(("<opaquelocktoken:").length(),("<opaquelocktoken:{00000000-0000-0000-0000-000000000000}").length()));
            }
        }
        catch (Exception ex)
        {
        }
        return Id.ZERO_ID;

    }    
  
    /**
     * A core Document is tested against bit 4 of getAccessAllowed; any other object is cast to
     * ReadableSecurityObject and tested against RIGHT_MAJOR_VERSION, so another type throws
     * ClassCastException.
     */
    protected boolean userHasPromoteVersionAccessToDocument(Object object)
    {
        if (object instanceof com.fentanix.api.core.Document)
        {
            com.fentanix.api.core.Document document = (com.fentanix.api.core.Document) object;
            Integer accessMask = document.getAccessAllowed();
            return (accessMask.intValue() & 4) == 4;
        }
        else
        {
            com.fentanix.wcm.api.ReadableSecurityObject readableSecurityObject = (com.fentanix.wcm.api.ReadableSecurityObject) object;
            return ((readableSecurityObject.getAccessMask() & Permission.RIGHT_MAJOR_VERSION) == Permission.RIGHT_MAJOR_VERSION);
        }        
    }    
    
    /**
     * A MIME type is unsupported if the checkout action excludes it or it is one of the two search
     * types below. The constants are compared first, so a null MimeType gives true.
     */
    protected boolean isSupportedResource(com.fentanix.wcm.api.Document document)
        throws Exception
    {
        String mimeType = document.getPropertyStringValue("MimeType"); 
        ActionDefinition checkoutActionDefinition = ActionConfiguration.getActionDefinition("checkout");
        Set excludedTypes = checkoutActionDefinition.getExcludedContentTypes();
        // an action with no excluded content types has a null set
        if (excludedTypes == null) excludedTypes = Collections.EMPTY_SET;
        Iterator iterator = excludedTypes.iterator();

        while (iterator.hasNext())
        {
            String type = (String)iterator.next();
            if (type.equals(mimeType))
                return false;
        }

        if (("application/x-filenet-search".equals(mimeType)) ||
            ("application/x-filenet-searchtemplate".equals(mimeType)))
        {
            return false;
        }

        // if we got here then this is not a mimetype that should be excluded.
        return true;
    }
    
    /**
     * Applies the same rule to a bare MIME type, but it calls mimeType.equals at the end, so
     * mimeType must not be null.
     */
    protected boolean isSupportedResource(String mimeType)
        throws Exception
    {
        ActionDefinition checkoutActionDefinition = ActionConfiguration.getActionDefinition("checkout");
        Set excludedTypes = checkoutActionDefinition.getExcludedContentTypes();
        // an action with no excluded content types has a null set
        if (excludedTypes == null) excludedTypes = Collections.EMPTY_SET;
        Iterator iterator = excludedTypes.iterator();

        while (iterator.hasNext())
        {
            String type = (String)iterator.next();
            if (type.equals(mimeType))
                return false;
        }

        if ((mimeType.equals("application/x-filenet-search")) ||
            (mimeType.equals("application/x-filenet-searchtemplate")))
        {
            return false;
        }

        // if we got here then this is not a mimetype that should be excluded.
        return true;
    }    
   
    /**
     * An Integer is taken as a raw access mask and tested for bit 0x80; any other object must be a
     * ReadableSecurityObject and is tested for RIGHT_VIEW_CONTENT.
     */
    protected boolean userHasAccessToViewContent(Object object)
    {
        if (object instanceof Integer)
        {
            Integer accessMask = (Integer)object;
            return (accessMask.intValue() & 0x80) == 0x80;
        }
        else
        {
            com.fentanix.wcm.api.ReadableSecurityObject readableSecurityObject = (com.fentanix.wcm.api.ReadableSecurityObject) object;
            return (( readableSecurityObject.getAccessMask() & Permission.RIGHT_VIEW_CONTENT) == Permission.RIGHT_VIEW_CONTENT); 
        }
    }
    
    
    //----------------------------------------------------------------------
    //                            Log Methods
    //----------------------------------------------------------------------

    protected void traceRequestHeaders(String className, WebDAVLogger logger)
    {
        logger.info(this.getClass().getName() + " Request Headers: ", null);
        
        String headerValue;
        String headerName;
        String headerValues = "";
        Enumeration e = _req.getHeaderNames();
        while (e.hasMoreElements())
        {
            headerName = (String) e.nextElement();
            headerValue = _req.getHeader(headerName);
            // The Authorization value is cut to its first character plus stars, so 'Basic abc' is
            // logged as 'B' followed by the stars.
            if (headerName.equalsIgnoreCase("Authorization")==true)
            {
                headerValue = headerValue.substring(0, 1) + stars;
            }
            // Entries are joined with commas on one line, for example 'Host = h,Depth = 0'.
            if (!headerValues.equals(""))
            {
                headerValues += ",";
            }
            headerValues += headerName + " = " + headerValue;
            
        }
        logger.info(headerValues);
        
    }
    
    protected void traceRequestXML(String className, WebDAVLogger logger)
    {
        if (requestXML != null)
        {
        	// The XML is serialized for debugTrace whatever the log level, and again for the
        	// logger only when info is enabled.
        	debugTrace (className + " Request XML: ");
        	debugTrace(WcmXMLUtil.saveToString(requestXML));
            if (logger.isInfoEnabled())
            {
                logger.info(className + " Request XML: " + WcmXMLUtil.saveToString(requestXML));
            }        	
        }            	
    }    
    
    protected void traceResponseXML(String className, WebDAVLogger logger)
    {
        if (responseXML != null)
        {
        	debugTrace(className + " Response XML: ");
        	debugTrace(WcmXMLUtil.saveToString(responseXML));
            if (logger.isInfoEnabled())
            {
                logger.info(className + " Response XML: " + WcmXMLUtil.saveToString(responseXML));
            }        	
        }            	
    }

    /**
     * Reports a lock as live only when LockToken is non-empty, LockTimeout is set, and the seconds
     * since DateLastModified do not exceed it. For example, a document modified 100 s ago with a
     * 300 s timeout gives TRUE, and one modified 400 s ago gives FALSE. Any exception while
     * reading the properties yields FALSE.
     */
    public static Boolean isDocumentLocked(Properties documentProperties)
    {
    	try
    	{
	        Id tokenProperty = documentProperties.getIdValue("LockToken");
	        Integer timeoutSeconds = documentProperties.getInteger32Value("LockTimeout");
	        
	         // check to see if the document has had its lock time out
	        if ((!tokenProperty.toString().equals("") && timeoutSeconds != null))
	        {
	            // check if the document is locked and if it expired
	            Date lastModifiedDate = documentProperties.getDateTimeValue("DateLastModified");
	
	            // Both times are truncated to whole seconds before subtracting, so the comparison
	            // works at one-second resolution.
	            long lastModSecs = lastModifiedDate.getTime() / 1000;
	            long currentTimeSecs = System.currentTimeMillis() /1000; 
	            
	            if (currentTimeSecs - lastModSecs <= timeoutSeconds.intValue())
			    {
	                return Boolean.TRUE;
	            }
	            else
	            {
	                return Boolean.FALSE;   	            	
	            }
	        }
	        else 
	        {
	            return Boolean.FALSE;
	        }
		}
		catch (Exception ex)
		{
            return Boolean.FALSE;
		}        
    }
}
