/*
 * Lets the user pick an object type (document, folder or custom object) and then browse and select
 * that type's classes in the current object store. onStartPage either emits one link per type,
 * when no type is chosen yet, or loads the chosen type's classes and makes sure one is selected.
 * onSelectClass records the chosen type in nType and in the CLASS_TYPE_KEY module property, and
 * onSelect selects a class and points the subscription in the cached output XML at it. setData
 * resets the type and the subscription target before handing the parent an empty properties
 * document. The link URLs passed to setEventTargets are published as XSL parameters on each
 * onStartPage.
 */
package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WcmClassTypeNavigation extends WcmClassNavigation
{
    // STATIC VALUES
    protected static final String CLASS_TYPE_KEY  = "_CLASS_TYPE_KEY_";
    
    // MEMBER VALUES
    protected String sRootEventURL    = null;
    protected String sOSEventURL      = null;
    protected String sClassEventURL   = null;
    protected String sObjectStoreName = null;
    
    private WcmNavigationDataProvider  navigationDataProvider = null;
    private WcmAuthoringDataProvider   authoringDataProvider  = null;
    private boolean showHiddenClass = false;
    
    // CONSTRUCTORS   

    public WcmClassTypeNavigation() throws Exception
    {
    }

    // PUBLIC METHODS

    /**
     * Sets up all the parameters for the view including text strings, label for
     * the list, mapping text, and style information.
     */
    public void initialize() throws Exception
    {
        // Both providers are checked before super.initialize, because the parent uses the
        // authoring provider's session state to build propCacheKey.
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        if (authoringDataProvider == null || navigationDataProvider == null)
        {
            throw new WcmException(locale, "server.WcmClassTypeNavigation.NoDataProvider", "No data provider", getName());
        }

        // With the no-argument constructor nType is still 0 here unless setType was called, so the
        // parent builds the plain "OutputXML" cache key rather than a key that includes the object
        // store and selected ID.
        super.initialize();
    }
    
    public void setData(String objectStoreID) throws Exception
    {
    	//Use empty properties xml as XML
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties();
        
        //Reset the classtype key
        setModuleProperty(CLASS_TYPE_KEY, null);
        
        sObjectStoreName = objectStoreID;
        
        //Clear the subscription target of the cached output XML
        Document output = (Document)authoringDataProvider.getWindowProperty(propCacheKey);
        // Setting the target to type 0 with a null name and ID clears any class left as the
        // subscription target by an earlier onSelect.
        WcmXMLSubscription subscription = WcmXMLSubscription.getXMLSubscription(output);
        subscription.setTarget(0, null, null);
        
        // The empty properties document becomes the xmlClasses module property until onStartPage
        // loads real classes. When the parent has no stored class it calls onSelect(null, null),
        // which runs this class's override against that empty list.
        super.setData(xmlProperties.getThis(), objectStoreID);
    }
    
    /**
     * Event handler for when a classtype is selected. Updates the object type
     * and the class type used for navigation.
     */
    public void onSelectClass(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // The value comes from the links built in onStartPage ("document", "folder" or
        // "customobject") and is turned into an object type code.
        String sClassType = request.getParameter("classType");
        int type = WcmParameter.getObjectTypeInt(sClassType);
        
        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
        navState.objType = type;
        authState.objectType = type;
        // Until a class is picked, authState.classID holds the type text itself, not a class ID.
        authState.classID = sClassType;
        
        // Document, folder and custom object types map to nType 1, 4 and 8. onStartPage then loads
        // classes with the same object type codes. Any other type leaves nType and CLASS_TYPE_KEY
        // unchanged.
        switch (type)
        {
            // The code is also kept as a module property, so onStartPage can restore nType from it
            // when nType is 0.
            case BaseObject.TYPE_DOCUMENT :
                setModuleProperty(CLASS_TYPE_KEY, new Integer(1));
                nType = 1;
                break;
            case BaseObject.TYPE_FOLDER :
                setModuleProperty(CLASS_TYPE_KEY, new Integer(4));
                nType = 4;
                break;
            case BaseObject.TYPE_CUSTOMOBJECT :
                setModuleProperty(CLASS_TYPE_KEY, new Integer(8));
                nType = 8;
                break;
        }
        // Clearing the stored class makes the next onStartPage select the top class of the newly
        // loaded list.
        setModuleProperty("newClassID", null);
    }
    
    /**
     * Event handler for when a class is selected. Updates the selection
     * indicator and resets all the subscribed buttons.
     */
    public void onSelect(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        WcmPropertiesUtil propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
        WcmXMLSubscription subscription = null;
        Document xmlClasses = (Document)getModuleProperty("xmlClasses");
        // A null request, as sent by onStartPage and the parent's setData, or a missing or empty
        // id falls back to the top class of the current xmlClasses.
        String newClassID = request == null ? null : request.getParameter("id");
        if (newClassID == null || newClassID.equals(""))
        {
            newClassID = propertiesUtil.getTopClassId(xmlClasses);
        }
        authState.classID = newClassID;
        setModuleProperty("newClassID", newClassID);
        // If a lockRootID is set and the class lies outside that subtree, setSelectedID stores the
        // lock root as newClassID and overwrites the value written just above, while
        // authState.classID keeps the requested ID.
        setSelectedID(newClassID);
        String newName = null;
        if (newClassID != null)
        {
	        WcmDocumentImpl xmlClassesImpl = WcmDocumentImpl.getDocumentImpl(xmlClasses);
	        // toXPathLiteral quotes the ID, so an apostrophe in it becomes a concat() expression
	        // instead of ending the literal.
	        Element classDesc = xmlClassesImpl.getElement("//wcm:classdesc[wcm:id=" + toXPathLiteral(newClassID) + "]");
	        newName = WcmXMLUtil.getChildElementText(classDesc, "name");
            authState.selectedLabel = newName;
        }
        Document output = (Document)authoringDataProvider.getWindowProperty(propCacheKey);
        subscription = WcmXMLSubscription.getXMLSubscription(output);
        // Subscribers now see the selected class description, with the name read from its
        // classdesc element.
        subscription.setTarget(BaseObject.TYPE_CLASSDESCRIPTION, newName, newClassID);
        authoringDataProvider.setClassProperty("ShowProps", Boolean.FALSE);
        setXSLParameter("ShowOrHideProps", "1");
        setCurrentPage(1);
    }
    
    /**
    * Start page handler. Sets up the navigation links and loads the classes
    * for the current class type.
    */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String strClasses = null;
        Document xmlClasses = null;
        WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
        // nType 0 means no type has been chosen on this instance, so the type stored by
        // onSelectClass is used if there is one.
        if (nType == 0)
        {
            //Try the module property
            Integer type = (Integer) getModuleProperty(CLASS_TYPE_KEY);
            if (type != null)
            {
                nType = type.intValue();
            }
        }
        setXSLParameter("viewMode", "FullPath");
        setXSLParameter("rootLink", sRootEventURL);
        setXSLParameter("objectStoreLink", sOSEventURL);
        setXSLParameter("objectStoreLabel", navState.objectStoreName);
        setXSLParameter("classLink", sClassEventURL);
        switch (nType)
        {
            // With no type chosen, one link per type is built; each raises the SelectClass event,
            // which onSelectClass handles with the classType parameter.
            case 0 :
                // Handle creating links in the page to process object type
                String sEventURL = getEventUrl("SelectClass") + "&classType=";
                String sDocumentURL = sEventURL + "document";
                String sFolderURL = sEventURL + "folder";
                String sCustomObjectURL = sEventURL + "customobject";
                setXSLParameter("documentLink", sDocumentURL);
                setXSLParameter("folderLink", sFolderURL);
                setXSLParameter("customObjectLink", sCustomObjectURL);
                break;
            case 1 :
                strClasses = wsDocumentClasses.toString(locale, classesLabel.getResource(locale));
                // Without an object store name in the navigation state no classes are loaded, so
                // xmlClasses stays null and neither the list nor the selection is replaced.
                if (navState.objectStoreName != null)
                {
                    xmlClasses = authoringDataProvider.getObjectStoreClasses(navState.objectStoreName, BaseObject.TYPE_DOCUMENT, false);
                }
                break;
            case 4 :
                strClasses = wsFolderClasses.toString(locale, classesLabel.getResource(locale));
                if (navState.objectStoreName != null)
                {
                    xmlClasses = authoringDataProvider.getObjectStoreClasses(navState.objectStoreName, BaseObject.TYPE_FOLDER, false);
                }
                break;
            case 8 :
                strClasses = wsCustomObjectClasses.toString(locale, classesLabel.getResource(locale));
                if (navState.objectStoreName != null)
                {
                    xmlClasses = authoringDataProvider.getObjectStoreClasses(navState.objectStoreName, BaseObject.TYPE_CUSTOMOBJECT, false);
                }
                break;
        }
        setXSLParameter("availableClassesText", strClasses + ":");
        if (xmlClasses != null)
        {
            setModuleProperty("xmlClasses", xmlClasses);
            String sID = (String) getModuleProperty("newClassID");
            // On the first load of a type no class is stored, so onSelect picks the top class;
            // otherwise the stored ID is applied again, which also checks it against the lock
            // root.
            if (sID == null)
            {
                //This will set newClassID module property as well as selectedID property
                onSelect(null, null);
            }
            else
            {
                setSelectedID(sID);
            }
            // The new class list is set as the view's XML only after a selection has been made, so
            // selectedID is already set when it renders.
            setXML(xmlClasses);
        }
        if (showHiddenClass) 
        {
        	// The flag comes from setShowHiddenClass and is applied on every start page.
        	setXSLParameter("showHidden", 1.0);
        }
    }
    
    /**
     * Set the events to be thrown for navigation
     */
    public void setEventTargets(String sRootLink, String sObjectStoreLink, String sClassLink) throws Exception
    {
        sRootEventURL = sRootLink;
        sOSEventURL = sObjectStoreLink;
        sClassEventURL = sClassLink;
    }
    
    /**
     * Handles cancel by removing state information from the
     * data provider.
     */
    public void cancel() throws Exception
    {
        // The type key is cleared first; the parent then clears newClassID, ShowProps, the lock
        // root and, through cleanup, the xmlClasses and ObjectStoreID module properties.
        setModuleProperty(CLASS_TYPE_KEY, null);
        super.cancel();
    }
    
    /**
     * Sets the param to show hidden class type.
     */
    public void setShowHiddenClass(boolean yes) throws Exception
    {
    	this.showHiddenClass = yes;
    }    
}
