/*
 * Builds the history-events panel for the currently selected object and lets the user filter and
 * list that object's events. initialize wires the data providers, XSL parameters, a path bar with
 * a printer-friendly link and an event list view. Each form handler first copies the posted
 * criteria into a shared HistoryState (its where-clause tree, event list and option list), so
 * criteria survive between requests. onQuery turns that state into a filter document, fetches
 * matching events and stores the state in the data store. onStartPage then renders the criteria
 * form from the filter XML and gives the stored query result to the list view.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.ui.list.EventListView;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.HistoryState;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.File;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * View panel that also acts as an XSL module; the panel-interface methods at the end report no
 * apply button, no pending changes and nothing to do on finish.
 */
public class HistoryInfoPage extends WcmXSLModule implements WcmViewPanelInterface

{

	/**
	 * Used as the XSL formName parameter and returned by getFormName, which every form-submit URL
	 * below is built from.
	 */
	private static final String FORM_NAME = "HistoryInfoPage";

	/**
	 * Selects property descriptions of the object's class after the hidden, setability,
	 * system-generated, cardinality, name and datatype filters; the two paths below repeat the
	 * same predicate chain, so the three node lists in GetReferencedObjects line up index by
	 * index.
	 */
	private static final String XML_PROPERTY_DESC_ID_NODE_PATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/" +
																 "wcm:propdescs/wcm:propdesc[wcm:ishidden!=1][wcm:issysowned=0 or (wcm:isreadonly!=1 and wcm:setability!=3)]" +
																 "[(wcm:issysgen!=1 and wcm:setability!=1) or wcm:cardinality!=0][wcm:symname!=\"DestinationDocuments\"]" +
																 "[wcm:datatype=7]";
	/**
	 * Same selection as the path above, yielding each description's cardinality text; a value of
	 * "0" sends that property down the single-value branch.
	 */
	private static final String XML_CARDINALITY_NODE_PATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/" +
																 			  "wcm:propdescs/wcm:propdesc[wcm:ishidden!=1][wcm:issysowned=0 or " +
																 			  "(wcm:isreadonly!=1 and wcm:setability!=3)][(wcm:issysgen!=1 and wcm:setability!=1) " +
																 			  "or wcm:cardinality!=0][wcm:symname!=\"DestinationDocuments\"][wcm:datatype=7]/wcm:cardinality/text()";
	/**
	 * Same selection again, yielding each symbolic name; these names are inserted into the
	 * per-property value paths built by the helpers further down.
	 */
	private static final String XML_SYMNAME_NODE_PATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/" +
																 			 "wcm:propdescs/wcm:propdesc[wcm:ishidden!=1][wcm:issysowned=0 or " +
																 			 "(wcm:isreadonly!=1 and wcm:setability!=3)][(wcm:issysgen!=1 and wcm:setability!=1) " +
																 			 "or wcm:cardinality!=0][wcm:symname!=\"DestinationDocuments\"][wcm:datatype=7]/wcm:symname/text()";
	
	/**
	 * Localized title shown on the SelectGrantee popup opened by onSelectUser.
	 */
	private static final WcmString wsChooseUserTitle = new WcmString("server.HistoryInfoPage.chooseUserTitle",
                                                  			 "History - Select User");
  	private static final WcmString wsNameUndefined    = new WcmString("global.nameUndefined",
	                                                           "undefined name");
  private static final WcmString wsShowCriteria = new WcmString("server.HistoryInfoPage.showCriteria", "Show Criteria");
  private static final WcmString wsHideCriteria = new WcmString("server.HistoryInfoPage.hideCriteria", "Hide Criteria");
  private static final WcmString wsHistoryEvents = new WcmString("server.HistoryInfoPage.historyEvents", "History Events");
	private static final WcmString wsDocument = new WcmString("server.HistoryInfoPage.Document", "Document");
	private static final WcmString wsFolder = new WcmString("server.HistoryInfoPage.Folder", "Folder");
	private static final WcmString wsCustomObject = new WcmString("server.HistoryInfoPage.CustomObject", "Custom Object");

  /**
   * Passed to the XSL with each single quote replaced by a backslash-escaped quote.
   */
  private static final WcmString wsErrorMessage = new WcmString ("server.HistoryInfoPage.warningMessage", "No Event has been selected");

  private WcmAuthoringDataProvider adp;
  private HistoryDataProvider audp;
	private WcmController controller;
	private WcmWorkplaceConfig config;
	private WcmAuthoringState authorState;
	private String sFormBaseURL;
	/**
	 * Shared history state that every handler reads and writes; onQuery also stores it in the data
	 * store under "global.historyPageState".
	 */
	private HistoryState hs;
	private EventListView myEventListView;
	private WcmPathNavigation pathHNavigation = null;
	private String sPrintViewURL;
	private WcmSitePrefs sitePrefs;
	/**
	 * Per-object-store name properties, used to read the titles of referenced objects by their
	 * type code.
	 */
	private String sFolderNameProperty;
	private String sDocumentNameProperty;
	private String sCustomObjectNameProperty;
	/**
	 * Type string from the constructor, used only for the print URL when the selected object is a
	 * stored search.
	 */
	private String sObjectType;
	
	public HistoryInfoPage (String objectType) {
		this.sObjectType = objectType;
	}
	
  /**
   * Order matters: the providers and authorState must be set before the object-store prefs are
   * read, and the print URL calls getObjectLabel, which needs sitePrefs and adp from the steps
   * above it.
   */
  public void initialize() throws Exception
  {
  	sFormBaseURL = getBaseUrl();

		setXSL("info" + File.separator + "HistoryInfoCriteria.xsl");
    setXSLParameter("baseUrl", sFormBaseURL);
    setXSLParameter("formName", FORM_NAME);
	setXSLParameter("queryOnClick", getEventUrl("Query"));
	setXSLParameter("clearFilterOnClick", getFormSubmitUrl(getFormName(), "ClearFilter", null));
	setXSLParameter("expand", getFormSubmitUrl(getFormName(), "Expand", null));
	setXSLParameter("collapse", getFormSubmitUrl(getFormName(), "Collapse", null));
	setXSLParameter("selectUser", getFormSubmitUrl(getFormName(), "SelectUser", null));
	setXSLParameter("clearUser", getFormSubmitUrl(getFormName(), "ClearUser", null));
    setXSLParameter("errorMessageNoEvents",
    WcmStringEditor.replace(wsErrorMessage.toString(locale), "'", "\\'", true));
        
    // The parent must be a WcmObjectInfo; the state obtained here is what onStartPage and the
    // event handlers work on.
    hs = HistoryState.getInstance((WcmObjectInfo) getParent(), locale);

	  audp = (HistoryDataProvider)queryDataProvider ("com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider");
	  adp = (WcmAuthoringDataProvider)queryDataProvider ("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
	  authorState = WcmAuthoringState.getInstance (adp);
		
		controller = getController();
		config = WcmWorkplaceConfig.getInstance(controller);
		sitePrefs = config.getSitePrefs();
		// The name properties come from the prefs of the object store that the authoring state
		// currently points at.
		WcmObjectStorePrefs osp = config.getObjectStorePrefs(authorState.objectStoreName);
		sFolderNameProperty = osp.getFolderNameProperty();
		sDocumentNameProperty = osp.getDocumentNameProperty();
		sCustomObjectNameProperty = osp.getCustomObjectNameProperty();
		
		// Later steps and all event handlers format their localized strings with the controller's
		// client locale.
		locale = controller.getClientLocale();

		pathHNavigation = new WcmPathNavigation();
		addChild(pathHNavigation, "infoViewPath");
		pathHNavigation.addDataProvider(adp );
		// Only the path bar and toolbars are used; navigation rendering is switched off.
		pathHNavigation.setRenderNavigation(false);
		
			String objectType;
		// For a stored search the type string passed to the constructor goes into the print URL;
		// any other type is converted from its code.
		if (authorState.objectType == BaseObject.TYPE_STORED_SEARCH) {
			objectType = sObjectType;
		} else {
			objectType = WcmParameter.getObjectTypeString(authorState.objectType);
		}

		// The object store name and label are encoded with encodeLabel; ids, version numbers and
		// status are appended unencoded. getObjectLabel fetches the object's properties and caches
		// the label as a module property.
		sPrintViewURL = "operations/HistoryPrintView.jsp?" +
		                "objectStoreName=" + WcmEncodingUtil.encodeLabel(authorState.objectStoreName) + "&" +
		                "label" + "=" + WcmEncodingUtil.encodeLabel(getObjectLabel()) + "&" +
		                "id" + "=" + authorState.selectedID + "&" +
		                "objectType" + "=" + objectType + "&" +
		                "vsId" + "=" + authorState.verSerID + "&" +
		                "majorVersion" + "=" + authorState.majorVersion + "&" +
		                "minorVersion" + "=" + authorState.minorVersion + "&" +
		                "versionStatus" + "=" + authorState.versionStatus;

		ToolBar toolBar = pathHNavigation.getCommandBar();
		ToolBar.RightToolBar rightToolBar = toolBar.getRightToolBar();
		WcmIconAnchor printViewAnchor = new WcmIconAnchor(sPrintViewURL, WcmCommandString.PRINTER_FRIENDLY_VIEW,
		                                                 "images/action/PrintView16.gif", locale);
		printViewAnchor.setPopup(true);
		rightToolBar.addAnchor(printViewAnchor);

		
    PathView pathView = pathHNavigation.getPathView();
		pathView.setTitle(wsHistoryEvents);
    
			// The list view starts with no columns; setListViewColumns sets them on every page
			// start and every options save.
			myEventListView = new EventListView();
		addChild ( myEventListView );
		myEventListView.setEnableSorting( true );
		myEventListView.setXSLParameter("showItemsFound", true);
		myEventListView.setXSLParameter("pageSize", config.getCommonPrefs().getDetailedPageSize());

		DateTimeControl.includeHeaders (controller, locale);
		DateControlUtil.setXSLParameters(controller, this, null);

			// Chooses the localized type label for the criteria form: custom object, folder, or
			// Document for every other type.
			if (authorState.objectType == BaseObject.TYPE_CUSTOMOBJECT) {
		  setXSLParameter("objectType", wsCustomObject.toString(locale));
	  } else if (authorState.objectType == BaseObject.TYPE_FOLDER) {
		  setXSLParameter("objectType", wsFolder.toString(locale));
	  } else {
		  setXSLParameter("objectType", wsDocument.toString(locale));
	  }
		
	}

	/**
	 * Labels and property names are filled in the same order, so column i shows property i. With
	 * includeIds true there are four columns (Id, creation time, creator, status); with false
	 * there are three, the Id column dropped.
	 */
	private void setListViewColumns(boolean includeIds)	{
		if ( includeIds )
		{
			String[] labels = new String[4];
			labels[0] = HistoryState.wsIdLabel.toString(locale);
			labels[1] = HistoryState.wsCreationTimeLabel.toString(locale);
			labels[2] = HistoryState.wsCreatorLabel.toString(locale);
			labels[3] = HistoryState.wsStatusLabel.toString(locale);
			myEventListView.setColumnLabels(labels);
			String[] symnames = new String[4];
			symnames[0] = HistoryState.wsIdName.toString();
			symnames[1] = HistoryState.wsCreationTimeName.toString();
			symnames[2] = HistoryState.wsCreatorName.toString();
			symnames[3] = HistoryState.wsStatusName.toString();
			myEventListView.setDisplayedProperties(symnames);
		}
		else
		{
			String[] labels = new String[3];
			labels[0] = HistoryState.wsCreationTimeLabel.toString(locale);
			labels[1] = HistoryState.wsCreatorLabel.toString(locale);
			labels[2] = HistoryState.wsStatusLabel.toString(locale);
			myEventListView.setColumnLabels(labels);
			String[] symnames = new String[3];
			symnames[0] = HistoryState.wsCreationTimeName.toString();
			symnames[1] = HistoryState.wsCreatorName.toString();
			symnames[2] = HistoryState.wsStatusName.toString();
			myEventListView.setDisplayedProperties(symnames);
		}
	}

	/**
	 * Returns false only when exactly one event box is posted, that box is DeletionEvent
	 * (case-insensitive), and no option named IncludeVersionSeries has the value "yes"; every
	 * other case returns true. It reads hs.optionsList, so getOptionCriteria must run first, as it
	 * does in onQuery. Example: eventBox = ["DeletionEvent"] with IncludeVersionSeries "no" gives
	 * false, and onQuery then shows an empty result.
	 */
	private boolean verifyDeletionCriteria (HttpServletRequest request) throws Exception {
		boolean verifiedDeletionEvent = false;
	    String[] events = request.getParameterValues("eventBox");
	    if (events == null || events.length != 1) {
			verifiedDeletionEvent = true;
		} else {
			if (events[0].compareToIgnoreCase("DeletionEvent") == 0) {
	 			for (Iterator optionsIter = hs.optionsList.iterator(); optionsIter.hasNext();) {
					HistoryState.Option option = (HistoryState.Option) optionsIter.next();
					String symName = option.getSymName();
					if (symName.compareToIgnoreCase("IncludeVersionSeries") == 0) {
						if (option.getValue() != null && option.getValue().compareToIgnoreCase("yes") == 0) {
							verifiedDeletionEvent = true;
							break;
						}
					}
				}
		} else {
			verifiedDeletionEvent = true;
		}
		}
		return verifiedDeletionEvent;
	}

  /**
   * Any failure while fetching the selected object's properties is replaced by a WcmException with
   * a generic message, and the original exception is not attached.
   */
  private boolean isVersionable() throws Exception
  {
        Document output = null;
        try {
			output = adp.getProperties(authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, false);
		} catch (Exception e) {
			throw new WcmException(locale, "server.WcmObjectInfo.cannotgetproperties", "Error: Cannot access this object");
		}
		
		return isVersionable(output);
  	}
	
	/**
	 * True only when IsVersioningEnabled equals "1", ignoring case; a null, empty or any other
	 * value gives false.
	 */
	private boolean isVersionable(Document properties) throws Exception {
		WcmXMLProperties props = new WcmXMLProperties(properties);
  
	    String sLabel = props.getPropertyValueByName("IsVersioningEnabled");
        boolean isVersionable;
	    if (sLabel == null || sLabel.length() == 0)
	    	isVersionable = false;
        else {
		    if ( sLabel.compareToIgnoreCase("1") == 0 )
		    	isVersionable = true;
        	else
        		isVersionable = false;
        }
	    
        return isVersionable;
    }
	
	/**
	 * On success the label is cached under "label_<id>", with the localized undefined name used
	 * when the name property is empty. If the property fetch fails, that cached label is returned
	 * instead, and only when none exists is an exception thrown.
	 */
	private String getObjectLabel () throws Exception
	{
		// Site prefs decide which property holds the name for this object store and type.
		String sNameProperty = sitePrefs.getNameProperty(authorState.objectStoreName, authorState.objectType);

		Document output = null;
		try {
			output = adp.getProperties (authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, false);

		} catch (Exception e) {
			String sLabel = (String) getModuleProperty("label_" + authorState.selectedID);
			if (sLabel == null)
				throw new WcmException(locale, "server.WcmObjectInfo.cannotgetproperties", "Error: Cannot access this object");
			return sLabel;
		}

		WcmXMLProperties props = new WcmXMLProperties(output);
  
		String sLabel = props.getPropertyValueByName(sNameProperty);
		if (sLabel == null || sLabel.length() == 0)
			sLabel = wsNameUndefined.toString(locale);
	
		setModuleProperty("label_" + authorState.selectedID, sLabel);
		return sLabel;
	}

	/**
	 * XPath to the id of a single-valued object property in a properties response; it is also used
	 * with "VersionSeries" against a referenced object's properties.
	 */
	private String getDocumentIDPath (String symname)
	{
		return new String ("/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname='" + symname +
		                    "']/wcm:value/wcm:id/text()");
	}

	/**
	 * Store name that goes with the id from getDocumentIDPath.
	 */
	private String getDocumentObjectStorePath (String symname)
	{
		return new String ("/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname='" + symname +
		                   "']/wcm:value/wcm:objectstore/wcm:name/text()");
	}

	/**
	 * Plain text value of a property; GetReferencedObjects uses it to read a title.
	 */
	private String getValuePath  (String symname)
	{
		return new String ("/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname='" + symname +
		                   "']/wcm:value/text()");
	}

	/**
	 * Multi-valued form of getDocumentIDPath; it reads each wcm:values/wcm:value entry rather than
	 * a single wcm:value.
	 */
	private String getDocumentIDsPath (String symname)
	{
		return new String ("/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname='" + symname +
		                   "']/wcm:values/wcm:value/wcm:id/text()");
	}

	/**
	 * Store names matching getDocumentIDsPath entry for entry, so the two node lists can be paired
	 * by index.
	 */
	private String getDocumentObjectStoresPath (String symname)
	{
		return new String ("/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname='" + symname +
		                   "']/wcm:values/wcm:value/wcm:objectstore/wcm:name/text()");
	}

	/**
	 * One object type node per property, shared by every value of a multi-valued property.
	 */
	private String getDocumentTypePath (String symname)
	{
		return new String ("/wcm:response/wcm:objectset//wcm:properties/wcm:property[wcm:symname='" + symname +
		                   "']/wcm:objecttype/text()");
	}

	/**
	 * Clears hs.referencedObjects and rebuilds it. It fetches the selected object's properties and
	 * its class's property descriptions, then follows each selected property to the objects it
	 * references. It fetches each referenced object's properties and adds an entry with id,
	 * version series id, type string, title, store name and versioning flag. Failures in the first
	 * two fetches become WcmExceptions; failures in later fetches propagate unchanged.
	 */
	private void GetReferencedObjects () throws Exception
	{
		Document XMLProperties = null;
		Document XMLPropDescs = null;
        NodeList ObjectIDs = null;
        NodeList ObjectStoreNames = null;
        Node ObjectID = null;
        Node ObjectStoreName = null;
        Node ObjectType = null;
        Node ObjectName = null;
		Node ObjectVSID = null;
		String sObjectVSID = "";
        Document XMLMultiProperty = null;
		String titleSymName;

		hs.referencedObjects.clear();

		
    try {
      XMLProperties = adp.getProperties(authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, true);
    } catch (Exception e) {
			throw new WcmException(locale, "server.info.historyinforpage.cannotgetProperties",
			"Error: Cannot access this object");
    }

    try {
		// Side effect: authorState.classID is overwritten with the class id read from the fetched
		// properties.
		authorState.classID = WcmXMLProperties.getXMLProperties(XMLProperties).getClassId();
    XMLPropDescs = adp.getClassProperties(authorState.objectStoreName, authorState.classID, false);
    } catch (BadReferenceException e) {
    throw new WcmException(locale, "server.info.historyinforpage.BadReferenceException", "Error: Cannot access properties");
    }

    NodeList propertyDescNodeList = XPathUtil.createNodeList(
		XPathUtil.selectNodes(
			XMLPropDescs,
			XML_PROPERTY_DESC_ID_NODE_PATH,
			XPathUtil.WCM_NS));

    NodeList cardinalityNodeList = XPathUtil.createNodeList(
		XPathUtil.selectNodes(
			XMLPropDescs,
			XML_CARDINALITY_NODE_PATH,
			XPathUtil.WCM_NS));

    NodeList symnameNodeList = XPathUtil.createNodeList(
		XPathUtil.selectNodes(
			XMLPropDescs,
			XML_SYMNAME_NODE_PATH,
			XPathUtil.WCM_NS));

    // Relies on the three node lists having the same length and order, which holds because all
    // three paths use the same predicates.
    for (int i = 0; i < propertyDescNodeList.getLength(); i++)
    {
		String symname = symnameNodeList.item(i).getNodeValue();       
		// Cardinality "0" reads the single reference from the properties already fetched; any
		// other value triggers a separate fetch of just that property.
		if (cardinalityNodeList.item(i).getNodeValue().compareToIgnoreCase("0") == 0)
		{
        	ObjectID = XPathUtil.selectSingleNode(XMLProperties, getDocumentIDPath (symname), XPathUtil.WCM_NS);
			if (ObjectID != null)
			{
				ObjectType = XPathUtil.selectSingleNode(XMLProperties, getDocumentTypePath(symname), XPathUtil.WCM_NS);
				ObjectStoreName = XPathUtil.selectSingleNode(XMLProperties, getDocumentObjectStorePath(symname), XPathUtil.WCM_NS);
				// When the id node exists, the type and store name nodes are read without a null
				// check.
				Document referenceProps = adp.getProperties(ObjectStoreName.getNodeValue(),
				                                            ObjectID.getNodeValue(), Integer.parseInt(ObjectType.getNodeValue()), null, true);
				// Get the referenced object's version series ID
				ObjectVSID = XPathUtil.selectSingleNode( referenceProps, getDocumentIDPath("VersionSeries"), XPathUtil.WCM_NS );
				sObjectVSID = "";
				// A version series id is kept only for type code 1; every other type stores an
				// empty string.
				if (Integer.parseInt(ObjectType.getNodeValue()) == 1)
					sObjectVSID = ObjectVSID.getNodeValue();
				String objectType = WcmParameter.getObjectTypeString(Integer.parseInt(ObjectType.getNodeValue()));
				titleSymName  = null;
				// Type code 2 uses the folder name property, 1 the document one and 15 the custom
				// object one. For any other code titleSymName stays null, so concatenation puts
				// the text "null" into the value path.
				if (WcmParameter.getObjectTypeInt(objectType)== 2)
					titleSymName = sFolderNameProperty;
				else if (WcmParameter.getObjectTypeInt(objectType)== 1)
					titleSymName = sDocumentNameProperty;
				else if (WcmParameter.getObjectTypeInt(objectType) == 15)
					titleSymName  = sCustomObjectNameProperty;
				ObjectName = XPathUtil.selectSingleNode( referenceProps, getValuePath(titleSymName), XPathUtil.WCM_NS);
				hs.referencedObjects.add (
        			new HistoryState.ReferencedObject
					(ObjectID.getNodeValue(),
					sObjectVSID,
					objectType,
					ObjectName != null ? ObjectName.getNodeValue() : wsNameUndefined.toString(locale),
					ObjectStoreName.getNodeValue(), 
					isVersionable(referenceProps)));
			}
		} else {
        	// Requests only this one property of the selected object, so the response's value list
        	// holds just this property's references.
        	String[] properties = new String[1];
        	properties[0] = symname;
        	XMLMultiProperty = adp.getProperties(authorState.objectStoreName, authorState.selectedID, authorState.objectType, properties, true);
			ObjectIDs = XPathUtil.createNodeList(XPathUtil.selectNodes(XMLMultiProperty, getDocumentIDsPath (symname), XPathUtil.WCM_NS));
			ObjectStoreNames = XPathUtil.createNodeList(XPathUtil.selectNodes(XMLMultiProperty, getDocumentObjectStoresPath (symname), XPathUtil.WCM_NS));
			ObjectType = XPathUtil.selectSingleNode(XMLMultiProperty, getDocumentTypePath(symname), XPathUtil.WCM_NS);
			// Id j and store name j describe the same reference; the single type node read above
			// applies to all of them.
			for (int j = 0; j < ObjectIDs.getLength(); j++) {
				Document referenceProps = adp.getProperties(ObjectStoreNames.item(j).getNodeValue(),
				                                            ObjectIDs.item(j).getNodeValue(), Integer.parseInt(ObjectType.getNodeValue()), null, true);
				// Get the referenced object's version series ID
				ObjectVSID = XPathUtil.selectSingleNode( referenceProps, getDocumentIDPath("VersionSeries"), XPathUtil.WCM_NS );
				sObjectVSID = "";
				if (Integer.parseInt(ObjectType.getNodeValue()) == 1)
					sObjectVSID = ObjectVSID.getNodeValue();
				String objectType = WcmParameter.getObjectTypeString(Integer.parseInt(ObjectType.getNodeValue()));
				titleSymName  = null;
				if (WcmParameter.getObjectTypeInt(objectType)== 2)
					titleSymName = sFolderNameProperty;
				else if (WcmParameter.getObjectTypeInt(objectType)== 1)
					titleSymName = sDocumentNameProperty;
				else if (WcmParameter.getObjectTypeInt(objectType) == 15)
					titleSymName  = sCustomObjectNameProperty;
				ObjectName = XPathUtil.selectSingleNode( referenceProps, getValuePath(titleSymName), XPathUtil.WCM_NS);
				hs.referencedObjects.add (
					new HistoryState.ReferencedObject
					(ObjectIDs.item(j).getNodeValue(),
					sObjectVSID,
					objectType,
					ObjectName != null ? ObjectName.getNodeValue() : wsNameUndefined.toString(locale),
					ObjectStoreNames.item(j).getNodeValue(),
					isVersionable(referenceProps)));
			}
		}
	}
}

  /**
   * While hs.initalize is set (first view, or after ClearFilter), the state is rebuilt from the
   * registered events for the selected object. Each call then sets the columns, swaps the toolbar
   * between the Hide and Show criteria anchors, gives the list view the last query result (null
   * before any query) and renders the form from the filter XML.
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
		if (hs.initalize == true) {
      hs.initHistoryState(audp.getRegisteredEventsXML(authorState.objectStoreName, authorState.objectType, authorState.selectedID),
      authorState.objectStoreName, authorState.objectType, authorState.selectedID, authorState.verSerID,
      isVersionable());
		}

		setListViewColumns( hs.versionsSelected );

	  Document myQuery = hs.createFilterXML();

    ToolBar toolBar = pathHNavigation.getCommandBar();
    if (hs.expanded == true) {
    	toolBar.clear();
	    WcmIconAnchor Collapse = new WcmIconAnchor(getFormSubmitUrl(getFormName(), "Collapse", null),
		    						  wsHideCriteria.toString(locale), "images/action/HideContents16.gif");
      toolBar.addAnchor(Collapse);
    } else {
	    toolBar.clear();
      WcmIconAnchor Expand = new WcmIconAnchor(getFormSubmitUrl(getFormName(), "Expand", null),
    	wsShowCriteria.toString(locale), "images/action/ShowContents16.gif");
	    toolBar.addAnchor(Expand);
    }
    setXSLParameter("expanded", hs.expanded);
	  myEventListView.setXML( hs.queryResult );
	  myEventListView.setXSLParameter( "getInfoPage", getEventUrl("InfoPage"));

  	setXML(myQuery);
  }

	/**
	 * Tags the URL with the controller's window id, so the info page can return to this window.
	 */
	private String getReturnUrl(String baseURL) {
		WcmURLBuilder returnURL = new WcmURLBuilder(baseURL);
		return WcmUi.encodeWindowId(controller.getWindowId(), returnURL.toString());
	}
	
	/**
	 * Redirects to the controller's GetInfo event for one event object. The posted "op" becomes
	 * the mode and the object type is fixed to the event type, with a return URL back to this
	 * page.
	 */
	public void onInfoPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String eventSymname   = request.getParameter("op");
		String eventId        = request.getParameter("id");
		String eventName      = request.getParameter("displayName");
		WcmURLBuilder url = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
		url.addParameter("returnUrl", getReturnUrl(getBaseUrl()));
		url.addParameter("id", eventId);
		url.addParameter("displayName", eventName);
		url.addParameter("mode", eventSymname);
		url.addParameter("objectType", WcmParameter.getObjectTypeString(BaseObject.TYPE_EVENT));
		url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(authorState.objectStoreName));
		controller.sendRedirect(url.toString());
	}

    public String getFormName ()
    {
		return FORM_NAME;
    }
	
  /**
   * Copies the posted criteria only while they are expanded; when collapsed, the stored criteria
   * are left unchanged.
   */
  public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
  	if ( hs.expanded == true )
  	{
    	getEventCriteria ( request, hs.eventsList );
      getRequestCriteria ( request, hs.whereClauseTree );
      getOptionCriteria ( request, hs.optionsList );
    }
  }

  /**
   * Builds the SelectGrantee popup URL. Its selectEventTarget and selectEventName route the user's
   * choice back to onGetUser on this module, and selectUrl points back to this page in the same
   * window.
   */
  private String getAddNewUrl () throws Exception
	{
    
		String sURL = WcmUi.encodeWindowId( controller.getWindowId(), getBasePath() + "/operations/SelectGrantee.jsp" );
		WcmURLBuilder url = new WcmURLBuilder( sURL );
    url.addParameter("excludeCreatorOwner", "yes" );
    url.addParameter( "selectEventTarget", getName() );
		url.addParameter( "selectEventName", "GetUser" );
    url.addParameter( "windowIdMode", "CREATE_POPUP" );
		String sBaseUrl = WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl());
		url.addParameter( "selectUrl", sBaseUrl);
		url.addParameter( "searchMode", 0);
		url.addParameter( "selectionMode", 1);
		url.addParameter( "title", "" + wsChooseUserTitle.toString(locale), true);
    return url.toString();
	}

  /**
   * Saves the criteria typed so far before opening the popup, so they are not lost when the page
   * reloads. A bad MaxResults value throws from getOptionCriteria before the event boxes are
   * saved.
   */
  public void onSelectUser(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
    getRequestCriteria ( request, hs.whereClauseTree );
		getOptionCriteria( request, hs.optionsList );
		getEventCriteria( request, hs.eventsList );

    String chooseUserURL = getAddNewUrl();
    getController().openPopup(chooseUserURL);
	}

  /**
   * After saving the posted criteria, clears both the value and the display value of the creator
   * node in the where-clause tree.
   */
  public void onClearUser(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
    getRequestCriteria ( request, hs.whereClauseTree );
    getOptionCriteria ( request, hs.optionsList );
    getEventCriteria ( request, hs.eventsList );
HistoryState.WhereNode.setValue (hs.whereClauseTree, HistoryState.wsCreatorName.toString(locale), "","");
	}

  /**
   * Reads the grantee list from the authoring provider's class property and uses only its first
   * entry. A null list leaves the creator criterion unchanged.
   */
  public void onGetUser(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		GranteeRef[] granteeRefs = (GranteeRef[]) adp.getClassProperty("GranteeList");

		if (granteeRefs != null) {
			GranteeRef granteeRef = granteeRefs[0];
			String displayName = granteeRef.DisplayName;
			String shortName = granteeRef.ShortName;
	
			// The short name becomes the query value and the display name is what the form shows.
			HistoryState.WhereNode.setValue (hs.whereClauseTree, HistoryState.wsCreatorName.toString(locale), shortName, displayName);
	   }
	}

  /**
   * Only flips the flag; the posted values are not saved here.
   */
  public void onExpand(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    hs.expanded = true;
  }

  /**
   * Saves the criteria before collapsing, since they will not be posted again while collapsed.
   */
  public void onCollapse(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // Save the criteria parameters
    hs.expanded = false;
    getRequestCriteria ( request, hs.whereClauseTree );
    getEventCriteria( request, hs.eventsList );
    getOptionCriteria ( request , hs.optionsList );
  }

	/**
	 * The path bar renders only when there are registered events, and the list view only after a
	 * query has produced a result.
	 */
	public void render( Writer writer ) throws Exception 
	{
		if(hs.eventsList.size() != 0)
	  {
	     pathHNavigation.render(writer);
	  }
		super.render (writer);
		if ( hs.queryResult != null )
			myEventListView.render( writer );
	}
    
  /**
   * Walks the where-clause tree depth first, operand 1 before operand 2; child nodes are visited
   * whether or not their parent is editable.
   */
  private void getRequestCriteria ( HttpServletRequest request, HistoryState.WhereNode whereNode ) throws Exception
  {
    if ( whereNode.isEditable() == true )
    {
    	// Date nodes read the date control instead of a plain parameter: BeginDate when the parent
    	// is BeginDateOper, otherwise EndDate.
    	if (whereNode.getSymName().compareToIgnoreCase("DateCreated") == 0) {
	        if (whereNode.getParent().getSymName().compareToIgnoreCase("BeginDateOper") == 0) {
	        	whereNode.setDisplayValue(DateTimeControl.getISODate(
	        		locale, request, "BeginDate", false));
		    } else {
	        	whereNode.setDisplayValue(DateTimeControl.getISODate(
	        		locale, request, "EndDate", false));
		    }
        } else {
    		whereNode.setDisplayValue (request.getParameter(whereNode.getSymName()));
        }
        // Event status display text is mapped to a query value: "Success" becomes "0", any other
        // non-empty text becomes "1", and null or empty becomes "". Example: "Failure" gives "1".
        if (whereNode.getSymName().compareToIgnoreCase("EventStatus") == 0) {
		    if (whereNode.getDisplayValue() != null &&
		        whereNode.getDisplayValue().compareToIgnoreCase("") != 0) {
		      if (whereNode.getDisplayValue().compareToIgnoreCase("Success") == 0) {
		      	whereNode.setValue("0");
		      } else {
              whereNode.setValue("1");
		      }
        } else {
		      whereNode.setValue("");
        }
      } else {
      	// For all other nodes the query value is the posted display value, null included.
      	whereNode.setValue (whereNode.getDisplayValue());
      }
    }
    if (whereNode.getOperand_1() != null) {
      getRequestCriteria(request, whereNode.getOperand_1());
    }

    if (whereNode.getOperand_2() != null) {
      getRequestCriteria(request, whereNode.getOperand_2());
    }
  }

	/**
	 * eventsSelected is true whenever any eventBox value is posted. Each event's query flag is
	 * cleared first, then set again when its symbolic name matches a posted value, ignoring case.
	 */
	private void getEventCriteria ( HttpServletRequest request, List eventsList )
  {
  	String[] events = request.getParameterValues("eventBox");

  	ListIterator eventIter = eventsList.listIterator();

  	if (events == null) {
   	  hs.eventsSelected = false;
    } else {
      hs.eventsSelected = true;
    }

    while (eventIter.hasNext()) {
    	HistoryState.Event event = (HistoryState.Event) eventIter.next();
    	event.clearQuery();
    	if (events != null) {
         for (int index = 0; index < events.length; index++) {
           	if (events[index].compareToIgnoreCase(event.getEventSymName()) == 0) {
            	event.setQuery();
            }
         }
      }
       eventIter.set(event);
    }
  }

  /**
   * After the loop, hs.versionsSelected is set from the two flags, and the columns are reset so
   * the Id column appears when either option is on.
   */
  private void getOptionCriteria ( HttpServletRequest request, List optionsList ) throws Exception
  {
    ListIterator optionsIter = optionsList.listIterator();

    boolean referencedObjects = false;
	boolean versionsSelected = false;

    while (optionsIter.hasNext()) {
    	HistoryState.Option option = (HistoryState.Option) optionsIter.next();
    	// Every checkbox-type option follows the single "allBox" parameter, set to "yes" when it
    	// is present and "no" when it is absent. Only non-checkbox options are checked for
    	// MaxResults, IncludeReferenced and IncludeVersionSeries.
    	if (option.getOptionType().compareToIgnoreCase("Checkbox") == 0) {
        	if (request.getParameter("allBox") == null) {
            	option.setValue("no");
			} else {
	            option.setValue("yes");
			}
		} else {
	      option.setValue (request.getParameter(option.getSymName()));
	      // A negative or non-numeric MaxResults is reset to "25" and then thrown as an error
	      // quoting the bad value. Example: "-5" becomes "25" and the message shows "-5". Because
	      // the throw ends the loop, later options and hs.versionsSelected are not updated.
	      if (option.getSymName().compareToIgnoreCase("MaxResults") == 0 &&
              option.getValue() != null && option.getValue().compareToIgnoreCase("") != 0) {
			try {
			  int maxResults = Integer.parseInt (option.getValue());
			  if (maxResults < 0) {
              	String negValue = option.getValue();
	            option.setValue("25");
                throw new WcmException(locale, "server.HistoryInfoPage.nagativeMaxResults", "Negative Max Results {0}", negValue);
				}
			} catch (NumberFormatException e) {
              String errorValue = option.getValue();
			  option.setValue("25");
        	    WcmException mye = new WcmException(locale, "server.HistoryInfoPage.numberFormatExcept", "Number Format Error {0}",
                errorValue);
          	    mye.setTargetException(e);
					  throw mye;
				}
			}
          // Rebuilds the referenced-object list each time this option is saved as "yes".
          if (option.getSymName().compareToIgnoreCase("IncludeReferenced") == 0 &&
          option.getValue() != null && option.getValue().compareToIgnoreCase("yes") == 0) {
          referencedObjects = true;
	      GetReferencedObjects();
			}
			if (option.getSymName().compareToIgnoreCase("IncludeVersionSeries") == 0 &&
	        	option.getValue() != null && option.getValue().compareToIgnoreCase("yes") == 0) {
		    	versionsSelected = true;
			}
		}
		optionsIter.set(option);
	}
	hs.versionsSelected = versionsSelected || referencedObjects;
	setListViewColumns( hs.versionsSelected );
  }

  /**
   * Saves the criteria in order: where clause, then events, then options. Options come last so
   * verifyDeletionCriteria, the columns and the referenced objects all see this post.
   */
  public void onQuery(HttpServletRequest request, HttpServletResponse response) throws Exception
  {

    getRequestCriteria ( request, hs.whereClauseTree );
    getEventCriteria( request, hs.eventsList );
    getOptionCriteria ( request , hs.optionsList );

    hs.queryRequest = hs.createFilterXML();


  // Without any event box posted the result is cleared and the provider is not called. A
  // deletion-only filter that fails verifyDeletionCriteria gets an empty object set instead of a
  // query.
  if (hs.eventsSelected) {
    if (verifyDeletionCriteria ( request ) == false) {
    hs.queryResult = WcmXMLUtil.getDocumentFromString("<response><objectset></objectset></response>");
    } else {
    hs.queryResult = audp.getEvents(hs.queryRequest);
    }
    // New results are sorted by creation time with setSortOrder(false), and the criteria collapse.
    myEventListView.setSortColumn(HistoryState.wsCreationTimeName.toString(locale));
		myEventListView.setSortOrder(false);
    hs.expanded = false;
  } else {
    hs.queryResult = null;
  }
   // The state is stored in the data store even when no events were selected.
   WcmDataStore ds = getDataStore();
   ds.setValue ("global.historyPageState", hs);
 }

  /**
   * The next onStartPage rebuilds the history state and the results list is hidden.
   */
  public void onClearFilter(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    hs.initalize = true;
    hs.queryResult = null;
  }

    public boolean isApplyButtonRequired() throws Exception {
		    return false;
    }

    public void panelFinish(HttpServletRequest request,
        HttpServletResponse response) throws Exception {
    }

	  public boolean isModified() throws Exception {
			    return false;
	    }

}
