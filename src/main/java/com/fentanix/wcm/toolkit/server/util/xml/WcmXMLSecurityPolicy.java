package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to work with the <i>response</i> XML document
 * related to the Security Policy web service.
 */
public class WcmXMLSecurityPolicy extends WcmXMLProperties
{
    public static final int VERSION_STATUS_RELEASED = 1;
    public static final int VERSION_STATUS_IN_PROCESS = 2;
    public static final int VERSION_STATUS_RESERVATION = 3;
    public static final int VERSION_STATUS_SUPERSEDED = 4;

    /**
     * These are the apply state ids of the four version templates. isApplicationTemplate matches
     * them ignoring case, and any other id counts as an application template.
     */
    public static final String APPLY_STATE_ID_RESERVATION = "{F9ED916D-CCB7-4D7E-8CC1-563F1692C67C}";
    public static final String APPLY_STATE_ID_IN_PROCESS = "{E76E4F72-545C-4180-97C1-8449883B83CF}";
    public static final String APPLY_STATE_ID_RELEASED = "{95AD7AED-DFA0-4459-AE95-2CA2FC041602}";
    public static final String APPLY_STATE_ID_SUPERSEDED = "{A0A5A26E-D19F-4415-8451-6795386AD1BB}";

    /**
	 * Path to the securitytemplates element in the GetSecurityPolicy web service response.
	 */
	public static final String ELEM_SECURITY_TEMPLATES = "/wcm:response/wcm:objectset/*[name()!='count']/wcm:securitytemplates";
	/**
	 * Path to the securitytemplate element in the GetSecurityPolicy web service response.
	 */
	public static final String ELEM_SECURITY_TEMPLATE = "/wcm:response/wcm:objectset/*[name()!='count']/wcm:securitytemplates/wcm:securitytemplate";
    
    /**
     * Private field containing the value of the state of a buffered template.
     */
    private static final String BUFFER_STATE = "1";
    
    /**
     * Private field containing the value of the state of a buffered template that has an original.
     */
    private static final String BUFFERED_ORIGINAL_STATE = "2";
    /**
     * Constructs a new WcmXMLSecurityPolicy base on the given XML document
     * 
     */
    public WcmXMLSecurityPolicy( Document newXMLSecurityPolicy)
            
    {
        super(newXMLSecurityPolicy);
    }
    
   /**
	 * Gets a new WcmXMLSecurityPolicy without an initial XML document.
	 */
	public static WcmXMLSecurityPolicy getXMLSecurityPolicy()
		 	    
	{
		WcmXMLObject xmlObj = getXMLObject();
		return new WcmXMLSecurityPolicy(xmlObj.getThis());
	}
	
	/**
	 * Gets a new WcmXMLSecurityPolicy and initialize with the given initial Document.
	 */
	public static WcmXMLSecurityPolicy getXMLSecurityPolicy(Document newXMLSecurityPolicy)
		 	    
	{
		WcmXMLObject xmlObj = getXMLObject(newXMLSecurityPolicy);
		return new WcmXMLSecurityPolicy(xmlObj.getThis());
	}
	
	// security policy element.
	public Element getSecurityPolicy() throws Exception
	{
	    // If there is no policy element, one is created under the objectset. The result is still
	    // null when the response has no objectset.
	    Element oElement = getObjectElement();
	    if (oElement == null)
	    {
	        oElement = createSecurityPolicyElement();
	    }
	    return oElement;
	}
	
	// Create the security policy element.
    public Element createSecurityPolicyElement() throws Exception
    {
        Element oObjectset = this.getElement("/wcm:response/wcm:objectset");
        if (oObjectset != null)
        {
            Element oElement = createChildElement(oObjectset, "securitypolicy");
            return oElement;
        }
        return null;
    }
    	
	// security templates elements

	// does this security policy contain templates?
	public boolean hasTemplatesNode() throws Exception
	{
		// This checks presence only, so an empty securitytemplates element still counts as true.
		Element templates = getElement(ELEM_SECURITY_TEMPLATES);
		if(templates != null)
		{
			return true;
		}
		return false;
	}
	
	// get the number of templates.
	public int templateCount() throws Exception
	{
		// Every securitytemplate is counted, including a buffer (state 1) and the original it
		// copies (state 2), so an open edit adds one to the count.
		NodeList nl = WcmXPathUtil.getNodeList(this.thisDoc,ELEM_SECURITY_TEMPLATE,this.createNamespace());
		return nl.getLength();
	}
	
	// security templates element...
	public Element getTemplatesElement() throws Exception
	{
		Element templates = getElement(ELEM_SECURITY_TEMPLATES);
		if( templates == null )
		{
			// Reading the templates element creates it when it is missing, so this getter can
			// change the document.
			templates = createTemplatesElement();
		}
		return templates;
	}
	
	// create the templates element
    public Element createTemplatesElement() throws Exception
    {
        // This may create the securitypolicy element as well. It returns null when there is no
        // objectset to hold it.
        Element secPolicy = getSecurityPolicy();
        if (secPolicy != null)
        {
            Element elem = createChildElement(secPolicy, "securitytemplates");
            return elem;
        }
        return null;
    }
	
	// appends the templates element of the given document to this security policy.
	public void mergeTemplates(Document templates) throws Exception
	{
		 // Wrapping the other document creates a templates element there if it has none, so an
		 // empty securitytemplates element is merged in that case.
		 WcmXMLSecurityPolicy templatesXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy(templates);
		 Element templatesElem = templatesXML.getTemplatesElement();
		 // The element belongs to another document and must be imported before it can be appended.
		 // importNode makes a deep copy and leaves the source as it was.
		 Node newTemplates = this.thisDoc.importNode(templatesElem,true);
		 Element securityPolicyElem = this.getObjectElement();
		 // The copy is appended beside any existing securitytemplates element, not merged into it,
		 // so the policy can hold more than one.
		 securityPolicyElem.appendChild(newTemplates);
	}

	// get the security template permissions
	public Element getTemplatePermissions() throws Exception
	{
	    // These are the permissions of the buffer template, the copy being edited, not of a
	    // committed template.
	    final String path = ELEM_SECURITY_TEMPLATES + 
            "/wcm:securitytemplate[wcm:state='" +
            BUFFER_STATE +
            "']/wcm:permissions";
	    
		return getElement(path);
	}
	
	// get the security template permissions
	public Element getTemplatePermissions(String applyStateId) throws Exception
	{
		// The id goes into a quoted XPath literal as it is, so it must not contain a single quote.
		return getElement(ELEM_SECURITY_TEMPLATES + 
		        "/wcm:securitytemplate[wcm:applystateid='" +
		        applyStateId + "']/wcm:permissions");
	}
	
	    // get the security template permissions
    public NodeList getPermissionsNodeList(String applyStateId) throws Exception
    {
    	Document templ = this.thisDoc;
    	
		String permsPath = 		ELEM_SECURITY_TEMPLATES + 
			        "/wcm:securitytemplate[wcm:applystateid='" +
			        applyStateId + "']/wcm:permissions/wcm:permission";
    	List nl = XPathUtil.selectNodes(templ, permsPath, XPathUtil.WCM_NS);
        return XPathUtil.createNodeList(nl);
    }

	// get the name of the template with the give applystateid
	public String getTemplateName(String applyStateId) throws Exception
	{
		String sName = null;
		// Gives null when no template has this id or the template has no name element.
		Element name = getElement(ELEM_SECURITY_TEMPLATES + 
		        "/wcm:securitytemplate[wcm:applystateid='" +
		        applyStateId + "']/wcm:name");
		if(name != null)
		{
		    sName = WcmXMLUtil.getElementText(name);
		}
		return sName;
    }

	// is the named template active and therefore in use as a security template...
	public boolean getTemplateIsEnabled(String applyStateId) throws Exception
	{
		Element isEnabled = getElement(ELEM_SECURITY_TEMPLATES + 
		        "/wcm:securitytemplate[wcm:applystateid='" +
		        applyStateId + "']/wcm:isenabled");
		if(isEnabled != null)
		{
		    String sEnabled = WcmXMLUtil.getElementText(isEnabled);
		    // Only the exact text "1" means enabled. A missing isenabled element also gives false.
		    return sEnabled.equals("1");
		}
		return false;
    }

    /**
     * Gets the string containing a list of permissions previously on the doctags 
     * without brackets and spaces between
     * 
     * @throws Exception
     */
	public String getPolicyPreservedDirectPermissions() throws Exception
	{
        // preserved direct permissions...
        final String DIRECT_PERMS_P = "/wcm:response/wcm:objectset/wcm:securitypolicy/wcm:predirectperms";
        Element oDirectPermsEmement = getElement(DIRECT_PERMS_P);
		if(oDirectPermsEmement != null)
		{
		    return WcmXMLUtil.getElementText(oDirectPermsEmement);
		}
		// Gives null when the response has no predirectperms element.
		return null;
	}
	
	/**
	 * Gets the list of all the template's ApplyStateIds
	 */
	public String[] getTemplateApplyStateIds() throws Exception
	{
	    String xPathExpression = ELEM_SECURITY_TEMPLATES + "/wcm:securitytemplate/wcm:applystateid";
	    // Ids come back in document order. A buffer and its original both add their id, so the
	    // same id can appear twice while an edit is open.
	    List nl = XPathUtil.selectNodes(this.thisDoc, xPathExpression, XPathUtil.WCM_NS);
	    String [] list = new String[nl.size()];
	    for(int i=0; i<nl.size(); i++)
	    {
	        list[i] = WcmXMLUtil.getElementText((Element)nl.get(i));
	    }
	    return list;
	}
	
	/**
	 * Returns false if this ApplyStateId is one of the version apply state templates, <p>
	 * <table>
	 * <tr><td>Reservation
	 * <tr><td>In Process
	 * <tr><td>Released
	 * <tr><td>Superseded
	 * </table>
	 * and true otherwise.
	 */
	public boolean isApplicationTemplate(String applyStateId) throws Exception
	{
	    // A null id is treated as an application template.
	    if(applyStateId != null && ((applyStateId.equalsIgnoreCase(APPLY_STATE_ID_IN_PROCESS)) ||
	        (applyStateId.equalsIgnoreCase(APPLY_STATE_ID_RELEASED)) ||
	        (applyStateId.equalsIgnoreCase(APPLY_STATE_ID_RESERVATION)) ||
	        (applyStateId.equalsIgnoreCase(APPLY_STATE_ID_SUPERSEDED)))
	  )
	    {
	      return false;
	    }
	    return true;
	}
	
	/**
	 * Sets the apply state id, name and enabled flag of the buffered security template,
	 * creating the buffer if there is none yet.
	 */
	public void defineTemplate(String applyStateId, String name, boolean enabled) throws Exception
	{
	    // The buffer is found by state 1, and an existing buffer is reused whatever its id.
	    Element template = getBufferTemplate();
	    // The flag is stored as "1" or "0", the form getTemplateIsEnabled reads.
	    String sEnabled = (enabled  ? "1" : "0");
	    if(template == null)
	    {
		    // The new buffer already has name and isenabled children, and both are overwritten
		    // below.
		    template = createTemplateBuffer(applyStateId, null);
	    }
	    else if(applyStateId != null)
	    {
	        // On an existing buffer, a null id keeps the current applystateid.
	        Element elem = WcmXMLUtil.getChildElement(template, "applystateid");
	        WcmXMLUtil.setElementText(elem, applyStateId);
	    }
	    Element elem = WcmXMLUtil.getChildElement(template, "name");
	    WcmXMLUtil.setElementText(elem, name);
	    elem = WcmXMLUtil.getChildElement(template, "isenabled");
	    WcmXMLUtil.setElementText(elem, sEnabled);
	}
	
	/**
	 * Create a buffer for this template, a copy of the origianl template with a state.
	 * 
	 */
	private Element createTemplateBuffer(String applyStateId, String name) throws Exception
	{
	    // This creates securitytemplates, and securitypolicy if needed, so the buffer has a parent
	    // whenever an objectset exists.
	    Element templates = getTemplatesElement();
	    Element template = getTemplate(applyStateId);
	    // create a dummy one anyway.
	    Element buffer = createChildElement(templates, "securitytemplate");
	    // A null id is stored as an empty applystateid. validateTemplate later replaces this text
	    // with the validated GUID.
	    createChildElement(buffer, "applystateid", (applyStateId == null ? "" : applyStateId));
	    // State 1 marks the buffer. getBufferTemplate and getTemplatePermissions() find it by this
	    // value.
	    createChildElement(buffer, "state", BUFFER_STATE);
	    if(template != null)
	    {
	        String value = WcmXMLUtil.getChildElementText(template,"name");
	        createChildElement(buffer, "name", value);
		    value = WcmXMLUtil.getChildElementText(template,"isenabled");
		    createChildElement(buffer, "isenabled", value);
		    Element elem = WcmXMLUtil.getChildElement(template,"permissions");
		    // This is a deep copy, so edits to the buffer's permissions leave the original's
		    // permissions unchanged until saveTemplate removes the original.
		    Node origPermissions = this.thisDoc.importNode(elem,true);
		    buffer.appendChild(origPermissions);
		    // set the state of the original template so we know it needs to be removed from the xml during saving.
		    createChildElement(template, "state", BUFFERED_ORIGINAL_STATE);
	    }
	    else
	    {
		    createChildElement(buffer, "permissions");
		    String templateName = "";
		    // The caller's name is kept only for a version template id. A new application template
		    // starts with an empty name, which validateTemplate rejects until a name is set.
		    if(!isApplicationTemplate(applyStateId))
			{
			    if(name != null)
			    {
			        templateName = name;
			    }
			}
	        createChildElement(buffer, "name", templateName);
		    // New templates start enabled.
		    createChildElement(buffer, "isenabled", "1");
	    }
	    return buffer;
	}

	/**
	 * Checks the buffer before it is saved. It returns true or throws a WcmException, never false,
	 * and it expects a buffer to exist.
	 */
	public boolean validateTemplate(String applyStateId, Locale locale) throws Exception
	{
	    // are we in edit mode.
	    Element buffer = getBufferTemplate();
	    		
	    // replace applystateid text with a GUID
		Element applyStateElement = WcmXMLUtil.getChildElement(buffer,"applystateid");
		String savedApplyStateId = WcmXMLUtil.getElementText(applyStateElement);
		// The buffer's id text is replaced with the validated result before the checks below, so
		// they compare that form of the id.
		savedApplyStateId = WcmValidate.validateGUID(savedApplyStateId);
		WcmXMLUtil.setElementText(applyStateElement,savedApplyStateId);
		if(!isApplicationTemplate(savedApplyStateId))
		{
			// A version template buffer must keep the id it was opened with, compared ignoring
			// case.
			if (!savedApplyStateId.equalsIgnoreCase(applyStateId)) {
			    throw new WcmException(locale,
			            "server.WcmXMLSecurityPolicy.applystateid",
			    "Cannot re-use version template Id"); 
			}
		}
		else
		{
		    // make sure for new templates that that this apply state id is not already in use elsewhere!
		    NodeList allTemplates = getNodeList(ELEM_SECURITY_TEMPLATES + "/wcm:securitytemplate[not(wcm:state)]");
		    // Only templates without a state element are checked. That leaves out the buffer and
		    // the original it copies, so an edited template can keep its own id.
		    for(int i=0; i<allTemplates.getLength(); i++)
		    {
		        Element template = (Element)allTemplates.item(i);
		        String currentId = WcmXMLUtil.getChildElementText(template, "applystateid");
		        if(currentId.equalsIgnoreCase(savedApplyStateId))
		        {
				    throw new WcmException(locale,
				            "server.WcmXMLSecurityPolicy.duplicatetemplate",
				    "Template Id already used in another template"); 
		        }
		    }
		}
		
		// make sure a description/name has been entered
		String name = WcmXMLUtil.getChildElementText(buffer,"name");
		// A missing or empty name is rejected.
		if(name == null || name.equals(""))
		{
		    throw new WcmException(locale, 
		            "server.WcmXMLSecurityPolicy.name",
			"You must enter a Description"); 
		}
	    
	    return true;
	}
	
	/**
	 * Remove the buffer template and unbuffer the original template it was buffering.
	 * We expect there to be only one.
	 */
	public void cancelTemplate() throws Exception
	{
	    // This also works when no edit is open, since both steps do nothing if their template is
	    // absent.
	    Element template = getBufferTemplate();
	    if(template != null)
	    {
		    // remove the buffer template.
		    Element templates = getTemplatesElement();
		    if(templates != null)
		    {
		        templates.removeChild(template);
		    }
	    }
	    // unbuffer the original template...
	    template = getBufferedOriginalTemplate();
	    // Removing the state element makes the original a committed template again, so the
	    // duplicate check sees it.
	    if(template != null)
	    {
	        Element elem = WcmXMLUtil.getChildElement(template,"state");
	        if(elem != null)
	        {
	            template.removeChild(elem);  // remove the <state></state> element
	        }
	    }
	}

	// has the user decided to add a new template or edit an existing one?
	public void setTemplate(String applyStateId, String name) throws Exception
	{
	    // do we already have a buffered template.
	    Element buffer = getBufferTemplate();
	    // Only one buffer exists at a time. While one is open this call does nothing, even for a
	    // different id.
	    if(buffer == null)
	    {
		    // no buffer yet, so create one
		    buffer = createTemplateBuffer(applyStateId, name);
	    }
	}
	
	// has the user decided to add a new template or edit an existing one?
	public void setTemplate(String applyStateId) throws Exception
	{
	    // do we already have a buffered template.
	    Element buffer = getBufferTemplate();
	    if(buffer == null)
	    {
		    // no buffer yet, so create one
		    buffer = createTemplateBuffer(applyStateId, null);
	    }
	}
	
	// the user has decided to update the template
	public void saveTemplate(String applyStateId) throws Exception
	{
	    // do we already have a buffered template.
	    Element template = getBufferTemplate();  // this is the new template which will replace the old one
	    if(template != null)
	    {
	        // The original is found by state 2 and is absent when the buffer holds a new template.
	        Element origTemplate = getBufferedOriginalTemplate();  // this is the old buffered template, which needs to be removed from the XML...
	        if(origTemplate != null)
	        {
	            Element templates = getTemplatesElement();
	            templates.removeChild(origTemplate);
	        }
	        // remove the state from the new buffered template.
	        Element elem = WcmXMLUtil.getChildElement(template,"state");
	        // With its state removed, the buffer becomes the committed template in place of the
	        // original removed above.
	        template.removeChild(elem);  // remove the <state></state> element
	    }
	    else
	    {
		    throw new WcmException("server.WcmXMLSecurityPolicy.saveTemplateError", "Could not find buffer template");
	    }
	}
	
	/**
	 * Delete a template.
	 */
	public void removeTemplate(String applyStateId) throws Exception
	{
	    // Only the one template the lookup returns is removed.
	    Element template = getTemplate(applyStateId);
        if(template != null)
        {
            // remove the original template 
            Element templates = getTemplatesElement();
            if(templates != null)
            {
                templates.removeChild(template);
            }
        }
	}
	
	/**
	 * Get the security template, if any, for which we are currently modifying.
	 */
	private Element getBufferTemplate() throws Exception
	{
	    final String templatePath = ELEM_SECURITY_TEMPLATES + 
	    						"/wcm:securitytemplate[wcm:state='" + BUFFER_STATE + "']";

		return getElement(templatePath);
	}
	
	private Element getBufferedOriginalTemplate() throws Exception
	{

	    return getElement(ELEM_SECURITY_TEMPLATES + 
	            			"/wcm:securitytemplate[wcm:state='" + BUFFERED_ORIGINAL_STATE + "']");
	}
	
	/**
	 * get the security template with this apply state id
	 */
	private Element getTemplate(String applyStateId) throws Exception
	{
	    // The id is concatenated into the XPath, so a null id becomes the text null in the query.
	    return getElement(ELEM_SECURITY_TEMPLATES + "/wcm:securitytemplate[wcm:applystateid='" + applyStateId + "']");
	}
	
}
