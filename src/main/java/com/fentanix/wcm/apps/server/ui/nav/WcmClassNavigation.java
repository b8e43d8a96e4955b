package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.apps.server.ui.WcmGenericListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * List view of the class tree for one object type, chosen by nType. The selection, the lock root,
 * the class list and the object store are kept as module properties. The properties XML of the
 * object is cached as a window property under propCacheKey.
 */
public class WcmClassNavigation extends WcmGenericListView
{
    // STATIC VALUES

    // i18n text strings
    protected static final WcmString wsDocumentClasses = 
            new WcmString("server.WcmClassNavigation.documentclasses", "Document {0}");

    protected static final WcmString wsFolderClasses = 
            new WcmString("server.WcmClassNavigation.folderclasses", "Folder {0}");

    protected static final WcmString wsCustomObjectClasses = 
            new WcmString("server.WcmClassNavigation.customobjectclasses", "Custom Object {0}");
    
    protected static final WcmString wsLinkClasses =
        new WcmString("server.WcmClassNavigation.linkClasses", "Link {0}");
    
    protected static final WcmString wsSecurityPolicyClasses =
        new WcmString("server.WcmClassNavigation.securityPolicyClasses", "Security Policy {0}");

    public static final int SHOW_HIDDEN = 1;
    
    // MEMBER VALUES

    protected WcmAuthoringDataProvider adp;
    
    /**
     * Stores persistent versions of many back-end data for use during
     * the session. Represents the local edit state of the document as it
     * progresses through the session life cycle.
     */
    protected WcmAuthoringState authState = null;

    protected PrefsLabel classesLabel; // Configured label for Classes
    /**
     * Type code that selects the label, the cache key and the propertiesUtil update used. Codes
     * 1/2, 4/22, 8/23, 13/14 and 25 are handled; any other code gets no label and no class update.
     */
    protected int nType = 0;
    protected String propCacheKey;
    
    private WcmPropertiesUtil propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
    private String customLabel;
    
    // CONSTRUCTORS   

    protected WcmClassNavigation() throws Exception
    {
        setName("WcmClassNavigation");
    }
    
    public WcmClassNavigation(int type) throws Exception
    {
        this();
        nType = type;
    }

    // PUBLIC METHODS

    /**
     * Sets up all the parameters for the view including text strings, label for
     * the list, mapping text, and style information.
     */
    public void initialize() throws Exception
    {
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        authState = WcmAuthoringState.getInstance(adp);
        classesLabel = LabelConfiguration.getConfiguredLabel("Classes");
        // For types 2, 14, 22 and 23, the object store name and the selected object ID are part of
        // the key, so each edited object gets its own cached properties XML. All other types share
        // the single key "OutputXML".
        if ((nType == 2)
            || (nType == 14)
            || (nType == 22)
            || (nType == 23))
        {
            propCacheKey = "OutputXML" + authState.objectStoreName + authState.selectedID;
        }
        else
        {
            propCacheKey = "OutputXML";
        }
        super.initialize();
        setXSL("nav" + File.separator + "WcmClassNavigation.xsl");

        WcmString sRootAnchorText = 
              new WcmString("server.WcmClassNavigation.toplevel", "All {0}", 
              classesLabel.getResource(locale));
        setXSLParameter("rootAnchorText", sRootAnchorText.toString(locale));

        String strClasses = null;

        // A label passed to setLabel before initialize replaces the per-type text. With no custom
        // label and an unlisted type, availableClassesText is null.
        if (customLabel == null)
        {
	        switch (nType)
	        {
	            case 1 :
	            case 2 :
	                {
	                    strClasses = wsDocumentClasses.toString(locale,
	                        classesLabel.getResource(locale));
	                    break;
	                }
	            case 8 :
	            case 23 :
	                {
	                    strClasses = wsCustomObjectClasses.toString(locale, 
	                        classesLabel.getResource(locale));
	                    break;
	                }
	            case 25 :
	                {
	                    strClasses = wsLinkClasses.toString(locale, 
	                        classesLabel.getResource(locale));
	                    break;
	                }
	            case 4 :
	            case 22 :
	                {
	                    strClasses = wsFolderClasses.toString(locale, 
	                        classesLabel.getResource(locale));
	                    break;
	                }
	            case 13 :
	            case 14 :
	                {
	                    strClasses = wsSecurityPolicyClasses.toString(locale, 
	                        classesLabel.getResource(locale));
	                    break;
	                }
	        }
        }
        else
        {
        	strClasses = customLabel;
        }

        setXSLParameter("availableClassesText", strClasses);
        //set max rows visible in the list
        setXSLParameter("maxRows", WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getNavigationRowSize());
    }

    public void setRenderTreeModule(boolean render)
    {
        //do nothing - will always render tree
    }

    /**
     * Only the field changes; propCacheKey and the label are computed in initialize, so call this
     * before initialize for them to follow the new type.
     */
    public void setType(int nType) throws Exception
    {
        this.nType = nType;
    }

    /**
     * Flips the stored ShowProps flag, treating a missing flag as false. ShowOrHideProps is always
     * "1" exactly when the stored flag is false. For example, old flag true stores FALSE and sends
     * "1".
     */
    public void onShowProps(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        boolean bShow = false;
        Boolean bShowProps = (Boolean) adp.getClassProperty("ShowProps");
        if (bShowProps != null)
            bShow = bShowProps.booleanValue();
        adp.setClassProperty("ShowProps", !bShow ? Boolean.TRUE : Boolean.FALSE);
        setXSLParameter("ShowOrHideProps", bShow ? "1" : "0");
    }

    public void render(Writer w) throws Exception
    {
        super.render(w);
    }

    /**
     * Order matters here. xmlClasses must be stored before getIdFormSymname and isSelectedIdValid
     * run, because both read it from the module property.
     */
    public void setData(Document xmlClasses, String objectStoreID)
            throws Exception
    {
        // Set XML for list
        setXML(xmlClasses);
        setModuleProperty("xmlClasses", xmlClasses);
        
        Boolean bShowProps = (Boolean) adp.getClassProperty("ShowProps");
        // A missing flag is initialized to FALSE without setting ShowOrHideProps.
        if (bShowProps != null)
            setXSLParameter("ShowOrHideProps", !bShowProps.booleanValue() ? "1"
                    : "0");
        else
            adp.setClassProperty("ShowProps", Boolean.FALSE);
        // PW high level access check
        WcmDataStore ds = getController().getDataStore();
        AccessRoles roles = AccessRoles.getInstance(ds);
        if (roles.checkRoleAccess("PWDesigner"))
            setXSLParameter("filterProperty2", "WorkflowDefinition");

        // The previous store ID has to be read before the setModuleProperty call below overwrites it. Otherwise the switch
        // check below could never detect a change.
        String oldOS = (String)getModuleProperty("ObjectStoreID");
        String docClass = (String) getModuleProperty("newClassID");
        
        String rootClass = null;
        
        //If switching Object Store set new class to root class instead of previous selection
        if (objectStoreID != null && (oldOS != null && !objectStoreID.equalsIgnoreCase(oldOS)))
        {
        	docClass = null;
        }

        setModuleProperty("ObjectStoreID", objectStoreID);
        
        //show hidden class if parameter exists
        String showHidden = getController().getPageParameter("filterTypes");
        // Only the exact value "1", in any case, turns on hidden classes; any other value leaves
        // the parameter as it is.
        if (showHidden != null && showHidden.equalsIgnoreCase("1"))
        {
        	setXSLParameter("showHidden", 1.0);
        }
        
        String rootClassSymname = getController().getPageParameter("rootClassSymname");
        // This path runs only when no class is already selected. The symname's class becomes both
        // the lock root and the selection, with properties shown and the list reset to page 1.
        if (rootClassSymname != null && docClass == null)
        {
            //Convert symname to id (for root class ONLY)
            String id = getIdFormSymname(rootClassSymname);
            if (id != null)
            {
                rootClass = id;
                //Lock root id so that tree is not loaded from root, and show the "Properties" view
                setLockRootID(rootClass);
                setSelectedClass(rootClass);
                adp.setClassProperty("ShowProps", Boolean.FALSE);
                setXSLParameter("ShowOrHideProps", "1");
                //Set the page number to 1
                setCurrentPage(1);
            }
        }
        else
        {
	        // A class is already selected, so only the lock is applied. setSelectedID later moves
	        // the selection to the lock root if it falls outside that subtree.
	        if (rootClassSymname != null)
	        {
	            //Convert symname to id (for root class ONLY)
	            String id = getIdFormSymname(rootClassSymname);
	            if (id != null)
	            {
	                //Already have current class ID, so simply lock the tree
	                setLockRootID(id);
	            }
	        }

	       // check if we have to override the class navigation:
	       if (IntegrationUtil.isClientWindow(getController()))
	       {
	           CommandCall cc = IntegrationUtil.getCommandCall(getController());
	           String restrictClass;
	           String rootClassId;
	           // Command 1015 reads restrictClass/rootClass; every other command reads
	           // restrictDocClass/rootDocClass.
	           if (cc.getId() == 1015)
	           {
	               restrictClass = getController().getPageParameter("restrictClass");
	               rootClassId = getController().getPageParameter("rootClass");
	           }
	           else
	           {
	               restrictClass = getController().getPageParameter("restrictDocClass");
	               rootClassId = getController().getPageParameter("rootDocClass");
	           }
	           if (rootClassId != null)
	           {
	               // The page's root class replaces the selection only when none exists. The lock
	               // is applied in both cases.
	               if(docClass == null)
	                   rootClass = rootClassId;
	               setLockRootID(rootClassId);
	               if (restrictClass != null && restrictClass.equalsIgnoreCase("true"))
	               {
	                   setXSLParameter("restrictDocClass", "1");
	                   setXSLParameter("viewMode", "ReadOnly");
	               }
	           } 
	       }
	       
	        // An empty string counts as no selection.
	        if (docClass != null && !docClass.equals(""))
	        {
	            if (rootClass == null)
	            {
	                //Simply select the current class... tree will expand to show it...
	                setSelectedID(docClass);
	            }
	            else
	            {
	                //Select the locked root class
	                setSelectedClass(rootClass);
	            }
	        }
	        else
	        {
	            // For type 2 the class comes from the object being edited. If a page root class is
	            // set and differs from the object's class, the root class is selected and the
	            // fetched properties are not cached.
	            if (nType == 2)
	            {
	                Document docOutput = adp.getProperties(authState
	                        .objectStoreName, authState.selectedID,
	                        authState.objectType, null, true);
	                WcmXMLProperties wcmProperties = new WcmXMLProperties(
	                        docOutput);
	                if ((rootClass != null) && (!rootClass.equals(wcmProperties.getClassId())))
	                {
	                	//If docclass is not within the defined tree but it can be move there, set to root class
	                    setSelectedClass(rootClass);
	                }
	                else
	                {
	                	authState.classID = wcmProperties.getClassId(); 
	                    adp.setWindowProperty(propCacheKey, docOutput, false);
	                    Element idElement = wcmProperties.getPropertyByName("SecurityPolicy", "/wcm:value/wcm:id");
	                    String currentId = WcmXMLUtil.getElementText(idElement);
	                    // The security policy value is always stored, as an empty string when the
	                    // object has none, keyed by the selected object ID. cleanup removes it.
	                    if (currentId != null)
	                        authState.setValue("securityPolicyID_"
	                            + authState.selectedID, currentId);
	                    else
	                        authState.setValue("securityPolicyID_"
	                            + authState.selectedID, "");
	
	                    // Save the original class ID
	                    if(authState.originalClassID == null)
	                        authState.originalClassID = authState.classID;
	                    
	                    setSelectedID(authState.classID);
	                }
	            }
	            else
	            {
                    // With a null request, onSelect falls back to the top class, or to
                    // the page's root class in a restricted client window.
                    onSelect(null, null);
	            }
	        }
        }
    }

    /**
     * Event handler for when a class is selected. Updates the selection
     * indicator.
     */
    public void onSelect(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // A null request is allowed; it means no id was given.
        String newClassID = request == null ? null : request.getParameter("id");
        if (newClassID == null)
        {
        	if (IntegrationUtil.isClientWindow(getController()))
        	{
	            CommandCall cc = IntegrationUtil.getCommandCall(getController());
	            String restrictClass;
	            if (cc.getId() == 1015)
	            {
	                restrictClass = getController().getPageParameter("restrictClass");
	            }
	            else
	            {
	                restrictClass = getController().getPageParameter("restrictDocClass");
	            }
	            if (restrictClass != null && restrictClass.equalsIgnoreCase("true"))
	            {
	                newClassID = getController().getPageParameter(cc.getId() == 1015 ? "rootClass" : "rootDocClass");
	            }
	        }
        }
        String mode = request == null ? null : request.getParameter("mode");
        // A "toggle" request changes nothing here. Any other mode reselects the class, shows
        // properties and resets to page 1.
        if (mode == null  ||  !mode.equalsIgnoreCase("toggle"))
        {
	        setSelectedClass(newClassID);
	        adp.setClassProperty("ShowProps", Boolean.FALSE);
	        setXSLParameter("ShowOrHideProps", "1");
	        setCurrentPage(1);
        }
    }

    /**
     * Updates the module to select the specified class. Note, this does not
     * handle resetting the state so use it with care.
     * 
     * @param newClassId the id of the class to select.
     * @throws Exception if unable to load class properties
     */
    public void setSelectedClass(String newClassId)
            throws Exception
    {
        Document xmlClasses = (Document) getModuleProperty("xmlClasses");

        // Null and empty both mean the top class of the current class list.
        if (newClassId == null || newClassId.equals(""))
        {
            // If set to null or empty string, get the top level class
            newClassId = propertiesUtil.getTopClassId(xmlClasses);
        }

        //If changing classes, remove properties cache for current class
        if ((newClassId != null) && (authState.classID != null))
        {
            if (!authState.classID.equalsIgnoreCase(newClassId))
                adp.setClassProperty("classProps" + authState.objectStoreName + authState.classID, null, false);
        }
        	
        // The value stored may be the lock root instead of newClassId, when newClassId lies
        // outside the locked subtree.
        authState.classID = setSelectedID(newClassId);

        Document xmlOutput = (Document) adp.getWindowProperty(propCacheKey);
        // Type 14 has no case here and also skips the write-back below. Other unlisted types write
        // the cached XML back unchanged.
        switch (nType)
        {
            case 1 :
            case 2 :
                xmlOutput = propertiesUtil.updateDocClass(xmlOutput, xmlClasses, newClassId);
                break;
            case 4 :
            case 22 :
                xmlOutput = propertiesUtil.updateFolderClass(xmlOutput, xmlClasses, newClassId);
                break;
            case 8 :
            case 23 :
                xmlOutput = propertiesUtil.updateCustomObjectClass(xmlOutput, xmlClasses, newClassId);
                break;
            case 13 :
                xmlOutput = propertiesUtil.updateSecurityPolicyClass(xmlOutput, xmlClasses, newClassId);
                break;
            case 25 :
                xmlOutput = propertiesUtil.updateLinkClass(xmlOutput, xmlClasses, newClassId);
                break;
        }
        if (nType != 14)
        {
            String sObjectStoreID = (String) getModuleProperty("ObjectStoreID");
            WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(xmlOutput);
            xmlProperties.setObjectStoreId(sObjectStoreID);
            adp.setWindowProperty(propCacheKey, xmlOutput, false);
        }
    }    
    
    /**
     * Cleans up any data copies read in from external sources.
     */
    public void cleanup() throws Exception
    {
        setModuleProperty("xmlClasses", null);
        setModuleProperty("ObjectStoreID", null);
        authState.setValue("securityPolicyID_" + authState.selectedID, null);
    }

    /**
     * Gets the currently selected class name. Gets this from the output XML
     * found in the window context session.
     * 
     * @return - class name, or null if not found.
     * @throws Exception if any errors are encountered.
     */
    public String getClassName() throws Exception
    {
    	String className = null;
        
    	// Returns null when nothing is cached under propCacheKey.
    	Document docOutput = (Document)adp.getWindowProperty(propCacheKey);
        if (docOutput != null)
        {
        	WcmXMLObject xmlObject = WcmXMLObject.getXMLObject(docOutput);
        	className = xmlObject.getClassName();
        }
        
        return className;
    }

    /**
     * Handles cancel by removing state information from the
     * data provider.
     */
    public void cancel() throws Exception
    {
        // The state is cleared first and cleanup runs last, so cleanup still sees the current
        // authState.selectedID when removing its security policy entry.
        setModuleProperty("newClassID", null);
        adp.setClassProperty("ShowProps", null);
        authState.originalClassID = null;
        setModuleProperty("lockRootID", null);
        cleanup();
    }

    /**
     * Sets the selected class ID, keeping it within the locked part of the
     * tree.
     * 
     * @return the class ID actually selected.
     */
    public String setSelectedID(String classId) throws Exception
    {
        //If ID is not within the locked portion of the tree, change it so that it is in the tree
        String lockRootId = (String)getModuleProperty("lockRootID");
        // When xmlClasses is missing, isSelectedIdValid is false, so any ID, null included, is
        // replaced by the lock root while a lock is set.
        if ((lockRootId != null) && (!isSelectedIdValid(lockRootId, classId)))
            classId = lockRootId;
        
        setModuleProperty("newClassID", classId);
        setXSLParameter("selectedID", classId);
        return classId;
    }

    /**
     * Sets the lock root id.
     * 
     * @param classId to select.
     * @throws Exception if any errors encountered.
     */
    public void setLockRootID(String classId) throws Exception
    {
        setXSLParameter("lockRootID", classId);
        setModuleProperty("lockRootID", classId);
    }

    /**
     * Gets the selected class ID.
     */
    public String getSelectedID() throws Exception
    {
        String classId = (String) getModuleProperty("newClassID");
        return classId;
    }
    
    public int getType()
    {
        return nType;
    }

    /**
     * Quotes a value as an XPath string literal, splitting on apostrophes.
     */
    protected static String toXPathLiteral(String value)
    {
        // XPath 1.0 string literals have no escape character, so apostrophes are split out with
        // concat. For example, O'Brien becomes concat('O', "'", 'Brien'). A null value becomes the
        // text "null".
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0)
            return "'" + text + "'";
        StringBuffer literal = new StringBuffer("concat(");
        int start = 0;
        int quote;
        // Each apostrophe adds a segment and a "'" argument. This gives at least three arguments,
        // which concat requires, even for a lone apostrophe: concat('', "'", '').
        while ((quote = text.indexOf('\'', start)) >= 0)
        {
            literal.append('\'').append(text.substring(start, quote)).append("', \"'\", ");
            start = quote + 1;
        }
        literal.append('\'').append(text.substring(start)).append("')");
        return literal.toString();
    }

    /**
     * This method determines if a selected ID is within the tree path starting at the lock root.
     * 
     * @param lockRootId to select.
     * @param selectedId to select.
     * @return true if the selected ID is under the lock root.
     * @throws Exception if any errors encountered.
     */
    private boolean isSelectedIdValid(String lockRootId, String selectedId)
    	throws Exception
    {
    	Node lockRootNode = null;

    	Document xmlClasses = (Document)getModuleProperty("xmlClasses");
        if ( xmlClasses!= null)
       	{
        	// Matches the lock root classdesc only if it, or a node below it, has a wcm:id child
        	// equal to the selected ID. "self" makes the lock root itself a valid selection.
        	String xPath = "//wcm:classdesc[wcm:id=" + toXPathLiteral(lockRootId) + "]"
        		+ "[descendant-or-self::node()[wcm:id=" + toXPathLiteral(selectedId) + "]]";	
        	
        	lockRootNode = XPathUtil.selectSingleNode(xmlClasses.getDocumentElement(), xPath, XPathUtil.WCM_NS);
       	}
        
    	return (lockRootNode != null);
    }

    /**
     * Returns ID for given symname
     * 
     * @param symname to search for.
     * @throws Exception if any errors encountered.
     */
    private String getIdFormSymname(String symname)
    	throws Exception
    {
    	Node lockRootNode = null;

    	Document xmlClasses = (Document)getModuleProperty("xmlClasses");
        if ( xmlClasses != null)
       	{
        	String xPath = "//wcm:classdesc[wcm:symname=" + toXPathLiteral(symname) + "]/wcm:id";
        	lockRootNode = XPathUtil.selectSingleNode(xmlClasses.getDocumentElement(), xPath, XPathUtil.WCM_NS);
       	}
        // Null when no class has that symname or its wcm:id element is empty. With several
        // matches, the first in document order is used.
        if (lockRootNode == null || lockRootNode.getFirstChild() == null)
            return null;
    	return lockRootNode.getFirstChild().getNodeValue();
    }
    
    //custom label shown above the tree
	public void setLabel(String label)
	{
		customLabel = label;
	}
}
