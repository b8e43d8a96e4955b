package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.webdav.Uri;
import com.fentanix.wcm.apps.server.util.webdav.WebDAVException;
import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;
import com.fentanix.wcm.apps.server.util.webdav.property.RequestedProperties;
import com.fentanix.wcm.apps.server.util.webdav.util.Depth;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVHeader;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVStatus;
import com.fentanix.wcm.apps.server.util.webdav.util.WebDAVXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The PROPPATCH method, clause 8.2 of [RFC2518]
 */
public class PropPatchMethod extends WebDAVMethod {

    // The requested System properties
    private RequestedProperties requestedProperties = new RequestedProperties();

    /**
     * The Depth header and the requested properties are parsed here, before execute() checks
     * authentication.
     */
    public PropPatchMethod(String uri, HttpServletRequest req, HttpServletResponse res, WebDAVController controller) {
        
        super(uri, req, res, controller);
        
        if (logger.isInfoEnabled())
        {
            traceRequestHeaders(this.getClass().getName(), logger);
            traceRequestXML(this.getClass().getName(), logger);
        }

        // Get the depth and which (possibly specific) properties were requested
        depth = new Depth(req.getHeader(WebDAVHeader.HEADER_DEPTH));
        try {
            requestedProperties.parseRequestedProperties(requestXML);
        }
        catch(Exception e) {
            // In case of parsing error, parse as if there were no request body
            requestedProperties.parseRequestedProperties(null);
        }
    }

    public void execute() {
        try {
            super.execute(); // Will check authentication and parse the body.
            // 207 and the content type are set first. If buildResponse throws, the status is
            // replaced by the error code and no body is written.
            _res.setStatus(WebDAVStatus.DAV_MULTI_STATUS);
            _res.setContentType("text/xml; charset=\"UTF-8\"");
            // The multistatus document replaces any responseXML left by super.execute(), so the
            // response holds only what buildResponse adds.
            responseXML = WebDAVXMLUtil.getMultiStatusElement();
            buildResponse(_uri, depth, responseXML);
            if (logger.isInfoEnabled())
                traceRequestXML(this.getClass().getName(), logger);        
            // Write response XML to response stream
            byte[] outBytes = WcmXMLUtil.saveToString(responseXML).getBytes("UTF-8");
            _res.getOutputStream().write(outBytes);
        } catch (WebDAVException wde) {
            _res.setStatus(wde.getStatus());
        }catch (Exception e) {
            if (logger.isErrorEnabled())
                logger.error("Exception caught in PropPatchMethod.execute(): "+e.getMessage());
            _res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        if (responseXML != null)
            traceResponseXML(this.getClass().getName(), logger);
    }

    /**
     * A missing object gives 404. No property value is stored here; each requested system property
     * is only reported back.
     */
    private void buildResponse(Uri href, Depth depth, Document responseXML) throws Exception {
        // Remove the network portion of the URI
        String objectUrl = href.toStringWithoutEntireNetwork(); 
        // The lookup uses the path without its network portion, while the href in the response
        // keeps the full path.
        Object object = webDAVDataProvider.getObjectByPath(objectUrl);
        if (object == null)
            throw new WebDAVException(HttpServletResponse.SC_NOT_FOUND, logger, "Object not found: "+href.getAsFullPathUnencoded());
        writeClientWebDavSystemPropertyResponse(href, responseXML, depth);  // Populate the responseXML
        if (responseXML != null)
            traceResponseXML(this.getClass().getName(), logger);            
    }

    // This method populates the responseXML
    private void writeClientWebDavSystemPropertyResponse(Uri href, Document responseXML, Depth depth) throws Exception {
        // Write the <response> element
        Element responseElement = WebDAVXMLUtil.addResponseElement(responseXML.getDocumentElement());

        // Write the <href> element for this URI (will end with a slash for folder)
        WebDAVXMLUtil.addHrefElement(responseElement, href.getAsFullPathFolder());

        // Loop through the requested System Properties and report each one with a 200 status
        ArrayList systemProperties = requestedProperties.getRequestedClientWebDavSystemProperties();
        // Each property gets its own propstat with a 200 status. An empty list yields a response
        // holding only the href.
        for (int i = 0; i < systemProperties.size(); i++) {
            // Write the <propstat> for this property
            Element propStatElement = WebDAVXMLUtil.addPropStatElement(responseElement);

            // Add the <prop> node and the property name under it
            RequestedProperties.RequestedProperty requestedProperty = (RequestedProperties.RequestedProperty) systemProperties.get(i);
            WebDAVXMLUtil.addPropElement(propStatElement, requestedProperty.getPropertyName());

            // Add the status
            WebDAVXMLUtil.addStatusElement(propStatElement, getHttpStatusString(HttpServletResponse.SC_OK));            
        }
    }
    
    private static final WebDAVLogger logger = WebDAVLogger.getLogger(PropPatchMethod.class);
}
