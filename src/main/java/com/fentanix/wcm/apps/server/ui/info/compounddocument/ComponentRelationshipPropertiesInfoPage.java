/*
 * Drives a page that shows, adds or edits one component relationship, the link between a compound
 * document's parent and one child, as a step in a sequence panel. initialize restores the working
 * ComponentRelationshipRef, class ids and the isFinished flag from window properties, so they
 * survive across requests. onStartPage resolves the relationship when none is stored yet, and
 * render writes the parent, child, settings and property sections as HTML. The event handlers
 * (onSelect, onSelectDocument, onSelectValue, onSetChoice, onClearValue, onSetClass) change crRef
 * between requests, and most of them call onSubmit first so posted edits are kept. panelValidate,
 * panelSave and panelFinish then write the edited relationship into the shared
 * CompoundDocumentState list and item maps, and update the server when the state's mode is 0. The
 * edited property values are cached as an output XML document under a key that depends on nType
 * and the relationship's object id.
 */
package com.fentanix.wcm.apps.server.ui.info.compounddocument;

import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.Properties;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.compounddocument.ComponentRelationshipRef;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Node;

/**
 * This Class is an extension of properties module which handles the UI for a
 * component relationship of a Compound Document. It shows, adds and edits
 * the child documents of the compound document.
 */
public class ComponentRelationshipPropertiesInfoPage extends WcmPropertiesInfoPage implements WcmSequencePanelInterface
{   
    // start WcmString declarations
    private static final WcmString wsParentDocument = new WcmString("server.ComponentRelationshipPropertiesInfoPage.ParentDocument", "{0}"); 
    /**
     * Each WcmString pairs a resource key with pattern text; the {n} slots in the pattern are
     * filled from the arguments passed to toString(locale, ...), mostly the configured labels that
     * initialize loads.
     */
    private static final WcmString wsChildDocument = new WcmString("server.ComponentRelationshipPropertiesInfoPage.ChildDocument", "{0}");	    
    private static final WcmString wsChildPathTitle = new WcmString("server.ComponentRelationshipPropertiesInfoPage.ChildDocumentPathTitle", "{0}:");	    
    /**
     * Takes the major and minor version numbers as strings, so major 2 and minor 1 give "(Version
     * 2.1)"; it is used for the child title, the info-page link text and the child path label.
     */
    private static final WcmString wsVersionInfo = new WcmString("server.ComponentRelationshipPropertiesInfoPage.VersionInfo", "(Version {0}.{1})");	    
    private static final WcmString wsDocument = new WcmString("server.ComponentRelationshipPropertiesInfoPage.Document", "Document");
    private static final WcmString wsSelect = new WcmString("server.ComponentRelationshipPropertiesInfoPage.Select", "Select...");
    private static final WcmString wsLinkTo = new WcmString("server.ComponentRelationshipPropertiesInfoPage.LinkTo", "{0}:");
    private static final WcmString wsSettings = new WcmString("server.ComponentRelationshipPropertiesInfoPage.Settings", "Settings:");
    private static final WcmString wsCascadeDelete = new WcmString("server.ComponentRelationshipPropertiesInfoPage.CascadeDelete", "Delete when {0} deleted");
    private static final WcmString wsPreventDelete = new WcmString("server.ComponentRelationshipPropertiesInfoPage.PreventDelete", "Prevent delete");
    private static final WcmString wsKeepWithParent = new WcmString("server.ComponentRelationshipPropertiesInfoPage.KeepWithParent", "Keep with new {0} version");
    private static final WcmString wsCascadeDeleteText = new WcmString("server.ComponentRelationshipPropertiesInfoPage.CascadeDeleteText", "Delete when {0} deleted:");
    private static final WcmString wsPreventDeleteText = new WcmString("server.ComponentRelationshipPropertiesInfoPage.PreventDeleteText", "Prevent delete:");
    private static final WcmString wsKeepWithParentText = new WcmString("server.ComponentRelationshipPropertiesInfoPage.KeepWithParentText", "Keep with new {0} version:");
    private static final WcmString wsYes = new WcmString("server.ComponentRelationshipPropertiesInfoPage.Yes", "Yes");
    private static final WcmString wsNo = new WcmString("server.ComponentRelationshipPropertiesInfoPage.No", "No");
    private static final WcmString wsLinkToText = new WcmString("server.ComponentRelationshipPropertiesInfoPage.LinkToText", "{0} {1}");	    
    /**
     * Takes four slots: link-to label, released or current label, binding property name and
     * binding value. The pattern itself contains <i> markup, so getLinkToLabel HTML-encodes only
     * the last two before formatting.
     */
    private static final WcmString wsLinkToLabelText = new WcmString("server.ComponentRelationshipPropertiesInfoPage.LinkToLabelText", "{0} {1} where <i>{2}</i> equals <i>{3}</i>");	    
    private static final WcmString wsBindingLabelText = new WcmString("server.ComponentRelationshipPropertiesInfoPage.BindingLabelText", "Where <i>{0}</i> equals");
    private static final WcmString wsNone = new WcmString("server.ComponentRelationshipPropertiesInfoPage.None", "None");
    private static final WcmString wsChild = new WcmString("server.ComponentRelationshipPropertiesInfoPage.Child", "Of {0}");
    private static final WcmString wsParent = new WcmString("server.ComponentRelationshipPropertiesInfoPage.Parent", "Of {0}");
    private static final WcmString wsChildParent = new WcmString("server.ComponentRelationshipPropertiesInfoPage.ChildParent", "Of {0} and {1}");
    private static final WcmString wsUndefinedName = new WcmString("global.nameUndefined", "undefined name");	    
    private static final WcmString wsExample = new WcmString("global.example", "(e.g. ''http://www.myhost.com/myfile.txt'')");
    private static final WcmString wsDocumentNotSet = new WcmString("global.documentNotSet", "Document not set");
    private static final WcmString wsSelectValue = new WcmString("server.ComponentRelationshipPropertiesInfoPage.SelectValue", "Select Value");	   	               				    
    private static final WcmString wsClearValue = new WcmString("server.ComponentRelationshipPropertiesInfoPage.ClearValue", "Clear Value");	   	               				    
    // end WcmString declarations
    
	private static final String moduleName = "ComponentRelationshipPropertiesInfoPage"; //$NON-NLS-1$
	/**
	 * Looked up in initialize and used for every compound-document read and write: relationships,
	 * child documents, new relationship objects and the update in panelFinish.
	 */
	private CompoundDocumentDataProvider cddp;
    /**
     * Shared with the other compound document pages and found through the compoundDocumentStateKey
     * page parameter. It holds the object store, the parent's id, label and version, the temporary
     * relationship list, the new and modified item maps, and the last relationship reference.
     */
    private CompoundDocumentState cdState;
    private ParentDocumentPathModule parentDocumentPath;
    private ChildDocumentPathModule childDocumentPath;
    
    /**
     * The relationship being shown or edited. It is stored as the ComponentRelationshipRef window
     * property, so it carries over between requests until panelFinish or reset clears it.
     */
    private ComponentRelationshipRef crRef;
    /**
     * Set false by onUpdateFailure, by a failed panelValidate and by a failed server update in
     * panelFinish. While it is false, render writes only a redirect script, and panelFinish and
     * panelCancel do nothing.
     */
    private boolean valid; 
    /**
     * Holds the relationship class in use, stored as the crClassId window property. It is seeded
     * with the root class on the first type-28 request and taken from crRef for the other types.
     */
    private String classId;            
    /**
     * The class whose properties are currently loaded into the output XML. getPropertiesXML
     * reloads the class whenever this is null or differs from classId.
     */
    private String currentClassId;
    /**
     * Taken from cdState in initialize. itemIndex addresses the entry edited here, and panelFinish
     * inserts, appends or replaces entries in this list.
     */
    private List crList;
    private String parentDocLabel;
    private String parentLabel;
    private String childDocLabel;
    private String childLabel;
	private String linkToLabel;
	private String versionLabel;
	private String releasedLabel;
	private String currentLabel;
	private String externalFile;
	private String linkClassLabel;
    /**
     * Raw element page parameter. When it is present, a new relationship is inserted at that
     * position rather than appended, and initialize maps it to itemIndex.
     */
    private String element;
    private int itemIndex = 0;
    /**
     * Becomes false when permission for the first chosen class is denied. The form controls are
     * then rendered disabled and onSubmit ignores posted values. It is persisted as the isFinished
     * window property.
     */
    private boolean isFinished = true;
    
    /**
     * The no-argument path defaults to type 30, the read-only info mode; the public constructor
     * then overwrites nType with the caller's type.
     */
    protected ComponentRelationshipPropertiesInfoPage() throws Exception {
    	super();
        setName(moduleName); 
        nType = 30;
    }
    
    public ComponentRelationshipPropertiesInfoPage(int type) throws Exception {
    	this();
    	nType = type;
    }

    
    /**
     * Initializes the page objects (eg. data providers, path modules and labels)
     */
    public void initialize() throws Exception {
        super.initialize();
        cddp = (CompoundDocumentDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider"); //$NON-NLS-1$
        // Several pages can share one state object, and the key page parameter selects which
        // instance this page reads and writes.
        cdState = CompoundDocumentState.getInstance(cddp, controller.getPageParameter("compoundDocumentStateKey")); //$NON-NLS-1$
        // Both window properties are null on the first request. onStartPage or initializeClass
        // stores them, so later requests get them back here.
        classId = (String)getWindowProperty("crClassId");    //component relationship class   //$NON-NLS-1$
        crRef = (ComponentRelationshipRef)getWindowProperty("ComponentRelationshipRef"); //$NON-NLS-1$
        parentDocumentPath = new ParentDocumentPathModule();
        addChild(parentDocumentPath, "parentPathLabel"); //$NON-NLS-1$
        // Only the type-30 page shows the child as a path module. Editing types instead add the
        // compound document script to the header, because the form controls rendered later call
        // client functions such as selectDocumentType and selectVersionType.
        if(nType == 30){
        	childDocumentPath = new ChildDocumentPathModule();
        	addChild(childDocumentPath, "childDocumentPath");      //$NON-NLS-1$      
        }else{
        	WcmHeaderModuleInterface hmi = controller.getHeaderModule(); 
        	hmi.addJsFile("js/CompoundDocument.js");               //$NON-NLS-1$
        }
        crList = cdState.getTempCRList();
        parentDocLabel = LabelConfiguration.getConfiguredLabelResource("ParentDocument", locale); //$NON-NLS-1$
        parentLabel = LabelConfiguration.getConfiguredLabelResource("Parent", locale); //$NON-NLS-1$
        childDocLabel = LabelConfiguration.getConfiguredLabelResource("ChildDocument", locale); //$NON-NLS-1$
        childLabel = LabelConfiguration.getConfiguredLabelResource("Child", locale); //$NON-NLS-1$
        linkToLabel = LabelConfiguration.getConfiguredLabelResource("LinkTo", locale); //$NON-NLS-1$
        versionLabel = LabelConfiguration.getConfiguredLabelResource("Version", locale); //$NON-NLS-1$
        releasedLabel = LabelConfiguration.getConfiguredLabelResource("ReleasedVersion", locale); //$NON-NLS-1$
        currentLabel = LabelConfiguration.getConfiguredLabelResource("CurrentVersion", locale); //$NON-NLS-1$
        externalFile = LabelConfiguration.getConfiguredLabelResource("ExternalFile", locale); //$NON-NLS-1$
        linkClassLabel = LabelConfiguration.getConfiguredLabelResource("LinkClass", locale); //$NON-NLS-1$
        element = controller.getPageParameterString("element"); //$NON-NLS-1$
        // itemIndex stays 0 when there is no element parameter. A non-numeric element makes
        // Integer.parseInt throw NumberFormatException during initialization.
        if (element != null){
        	itemIndex = CompoundDocumentUtil.getItemIndex(cdState, Integer.parseInt(element));
        }
        currentClassId = (String)getWindowProperty("currentClassId"); //$NON-NLS-1$
        // Defaults to true when the window property is absent, so a fresh page is editable until
        // setSelectedClass denies permission.
        isFinished = ((Boolean)getWindowProperty("isFinished", Boolean.TRUE, false, false)).booleanValue(); //$NON-NLS-1$
        showCompoundDocument(false);
        // valid is reset on every initialize, so a failure flag lasts only until the page is
        // initialized again.
        valid = true;
    }

    
    /**
     * Reached through the UpdateFailure event URL that panelFinish redirects to after a failed
     * update, and also through the script render writes. Marking the page invalid makes the next
     * render send the window to the exception page.
     */
    public void onUpdateFailure(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	valid = false;
    }
    
    
    /**
     * Adds specific page parameter to the stylesheet
     * and render the page
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Type 28 marks the page as a create page for the XSL. Other types look up an existing
    	// relationship and mark the page as a check-in page unless it is the type-30 info page.
    	if (nType == 28)
    	{
    		setXSLParameter("isCreate", "1"); //$NON-NLS-1$
    		// Only the first type-28 request has no crRef; the root relationship class is then
    		// preset, and initializeClass later creates crRef for it.
    		if (crRef == null){
    			classId = "{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}"; //$NON-NLS-1$
    			setWindowProperty("crClassId", classId, false); //$NON-NLS-1$
    		}
    	}else{
    		if (crRef == null){
    			// Lookup order: a relationship already modified in this session under the id
    			// parameter wins over the list entry at itemIndex, so unsaved edits are shown
    			// instead of the stored state.
    			String id = controller.getPageParameterString("id"); //$NON-NLS-1$
        		crRef = (ComponentRelationshipRef)cdState.getTempModifiedItemMap().get(id);
        		if (crRef == null){
        			crRef = (ComponentRelationshipRef)crList.get(itemIndex);
        		}
        		ComponentRelationship cr = crRef.getComponentRelationship();
        		// List entries may carry only a reference. The ComponentRelationship and its class
        		// id are fetched by id on first use and cached on crRef.
        		if (cr == null){
        			cr = cddp.getComponentRelationship(cdState.objectStoreName, id);
        			crRef.setComponentRelationship(cr);
        			crRef.setClassId(CompoundDocumentUtil.getClassId(cr));
        		}
        		if (crRef.getParentComponent() != null){
        			crRef.refreshComponentRelationshipProperties();
        		}
        		classId = crRef.getClassId();
        		// Type 29 works on a clone, so edits reach crList and the item maps only when
        		// panelFinish swaps it in. Leaving without finishing keeps the stored entry
        		// unchanged.
        		if (nType == 29){
        			crRef = (ComponentRelationshipRef)crRef.clone();
        		}
        		// Storing crRef and classId means this lookup block runs only once per window;
        		// later requests reuse the resolved reference.
        		setWindowProperty("ComponentRelationshipRef", crRef, false); //$NON-NLS-1$
        		setWindowProperty("crClassId", classId, false); //$NON-NLS-1$
    		}
    		// isInfoPage drives both read-only rendering and the isCheckin XSL flag, which is 0
    		// for the info page and 1 for the other non-28 types.
    		isInfoPage = (nType == 30);
    		setXSLParameter("isCheckin", isInfoPage?"0":"1"); //$NON-NLS-1$ //$NON-NLS-2$
    	}
		if (isInfoPage){
			setReadOnly(true);
		}else{
			// When permission was denied, the XSL-rendered property fields are marked read-only as
			// well, matching the disabled controls written in render.
			if (!isFinished){
				setXSLParameter("readonly", true); //$NON-NLS-1$	
			}
		}
		// The root class and the read-only flags are set before super.onStartPage runs, and the
		// XSL parameters below are added after it on top of whatever the base page sets.
		setRootClass("{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}"); //$NON-NLS-1$
		super.onStartPage(request, response);
		setXSLParameter("objectType", "componentrelationship"); //$NON-NLS-1$ //$NON-NLS-2$
		setXSLParameter("objectStore", cdState.objectStoreName); //$NON-NLS-1$
		setXSLParameter("class", WcmString.localize(locale, "server.ComponentRelationshipPropertiesInfoPage.linkClassLabel", "{0}:", linkClassLabel));//$NON-NLS-1$ //$NON-NLS-2$
		setXSL("info" + File.separator + "ComponentRelationshipPropertiesInfoPage.xsl");	 //$NON-NLS-1$
    }
    
    
    /**
     * Builds a ChildComponentRef at most once per child object: it is cached as a module property
     * keyed by childDocument_ plus the object id, so choosing a different child creates a new
     * entry. Returns null when no child document is set, as for URI links.
     */
    private ChildComponentRef getChildComponentReference() throws Exception
    {
		ChildComponentRef childRef = null;
		Document childDocument = crRef.getChildComponent();
		if (childDocument != null){
    		ObjectReference oRef = childDocument.getObjectReference();
    		childRef = (ChildComponentRef)getModuleProperty("childDocument_" + oRef.getObjectIdentity());    //$NON-NLS-1$
    		if (childRef == null){
        		childRef = new ChildComponentRef(childDocument);
        		setModuleProperty("childDocument_" + oRef.getObjectIdentity(), childRef, true); //$NON-NLS-1$
    		}
		}
		return childRef;
    }
    
    /**
     * Builds the exception page URL. The key format matches the one panelFinish uses when it
     * stores its exception list, so that page finds the same entry.
     */
    private String getWarningpage() throws Exception { 
		controller.getDataStore();
		String key = "_exceptionsKey." + getName() + "." + controller.getWindowId();  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String exeUrl = getBasePath() + "/utils/ExceptionPage.jsp"; //$NON-NLS-1$
		exeUrl = exeUrl + "?" + "exceptionKey" + "=" + WcmEncodingUtil.encodeLabel(key) + "&" + "windowId" + "=" + getController().getWindowId();	    //$NON-NLS-1$ //$NON-NLS-2$
        return exeUrl;
    }

    /**
     * This method is called by the framework in the process rendering step
     */
    public void render(Writer w) throws Exception
    {
    	// An invalid page writes only a script: the opener window is sent back with the
    	// UpdateFailure event, and this window moves to the exception page.
    	if (!valid){ 
    		w.write("<script>");  //$NON-NLS-1$
    		w.write("window.opener.location = window.opener.cmBaseURL + '?' + window.opener.cmWindowId + '&eventName=UpdateFailure';");  //$NON-NLS-1$
    		w.write("window.location = '" + getWarningpage() + "';"); //$NON-NLS-1$ //$NON-NLS-2$
    		w.write("</script>");  //$NON-NLS-1$
    	}else{
    		w.write("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">"); //$NON-NLS-1$
			// Both modes render the same four sections in the same order. Only the editable mode
			// wraps them in the event form, so the controls post back to the handlers.
			if (isInfoPage){
				renderParentDocumentSection(w);
				renderChildDocumentSection(w);
				renderSettingsSection(w);
				renderProperties(w);
			}else{
				w.write(getEventFormTag("POST"));   //$NON-NLS-1$
				w.write(getEventFormFields());
				renderParentDocumentSection(w);
				renderChildDocumentSection(w);
				renderSettingsSection(w);
				renderProperties(w);
				w.write("</form>"); //$NON-NLS-1$
			}
			w.write("</table>"); //$NON-NLS-1$
    	}
     } 

    /**
     * Wraps the parent path module's output in a nested table inside one row spanning three
     * columns, matching the layout of the other sections.
     */
    private void renderParentDocumentSection(Writer w) throws Exception 
    {
		w.write("<tr>\n"); //$NON-NLS-1$
		w.write("<td colspan=\"3\">\n"); //$NON-NLS-1$
    	w.write("<table cellSpacing=\"1\" cellPadding=\"3\" width=\"100%\" border=\"0\">"); //$NON-NLS-1$
    	w.write("<tr>"); //$NON-NLS-1$
    	w.write("<td nowrap class=\"wcmFormText\" width=\"2%\" colspan=\"3\">"); //$NON-NLS-1$
    	parentDocumentPath.render(w);
    	w.write("</td>"); //$NON-NLS-1$
    	w.write("</tr>"); //$NON-NLS-1$
    	w.write("</table>");   //$NON-NLS-1$
    	w.write("</br>"); //$NON-NLS-1$
		w.write("</td>\n"); //$NON-NLS-1$
		w.write("</tr>\n"); //$NON-NLS-1$
    }

    private void renderChildDocumentSection(Writer w) throws Exception
    {
		w.write("<tr>\n"); //$NON-NLS-1$
		w.write("<td colspan=\"3\">\n"); //$NON-NLS-1$
    	w.write("<table cellSpacing=\"1\" cellPadding=\"3\" width=\"100%\" border=\"0\">"); //$NON-NLS-1$
    	// The info page shows the child through its path module. Editing types render a radio pair
    	// that chooses between a repository document (any type but 3) and an external URI (type
    	// 3).
    	if(nType == 30){
        	w.write("<tr>"); //$NON-NLS-1$
        	w.write("<td nowrap class=\"wcmFormText\" width=\"2%\" colspan=\"3\">"); //$NON-NLS-1$
        	childDocumentPath.render(w);
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("</tr>"); //$NON-NLS-1$
    	}else{
        	ChildComponentRef childComponentRef = getChildComponentReference();
        	w.write("<tr>"); //$NON-NLS-1$
        	w.write("<td nowrap class=\"wcmFormText\" width=\"2%\" colspan=\"3\">"); //$NON-NLS-1$
        	w.write("<span class=\"wcmClassPathLabel\">");//$NON-NLS-1$
        	w.write(wsChildPathTitle.toString(locale, childDocLabel) + "&nbsp;&nbsp;");  //$NON-NLS-1$
        	w.write("</span>");//$NON-NLS-1$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("</tr>"); //$NON-NLS-1$
        	
    		// Document
        	w.write("<tr>"); //$NON-NLS-1$
        	w.write("<td nowrap align=\"center\" valign=\"middle\" class=\"wcmFormText\" width=\"1%\">"); //$NON-NLS-1$
        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("<td nowrap valign=\"middle\" class=\"wcmFormText\" width=\"1%\">"); //$NON-NLS-1$
    		// Only type 0 pins a specific version, so only then is the version appended: child
    		// "Spec" at 3.0 becomes "Spec (Version 3.0)". Without a child the title stays empty.
    		int crType = crRef.getComponentRelationshipType();        	
        	String docTitle = "";	//$NON-NLS-1$
        	if (childComponentRef != null) {
        		docTitle = childComponentRef.getObjectLabel();
        		if (crType == 0){
        			docTitle = docTitle + " " + wsVersionInfo.toString(locale, String.valueOf(childComponentRef.majorVersionNumber), String.valueOf(childComponentRef.minorVersionNumber));
        		}
        	}
        	w.write("<input id=\"documentType\" onClick=\"selectDocumentType();\" type=\"radio\" value=\"ceFile\" name=\"childType\"" + (crType != 3? " checked" : "") + (isFinished? "" : " disabled") + "/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	w.write("<label for=\"documentType\">"); //$NON-NLS-1$
        	w.write(wsDocument.toString(locale));
        	w.write("</label>"); //$NON-NLS-1$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("<td nowrap align=\"left\" class=\"wcmFormText\" valign=\"top\" width=\"98%\">"); //$NON-NLS-1$
        	// A hidden field and the read-only visible field carry the same encoded title, so the
        	// client side can keep the posted value separately from the visible field.
        	w.write("<input"); //$NON-NLS-1$
        	w.write(" id=\"hiddenDocName\""); //$NON-NLS-1$
        	w.write(" type=\"hidden\""); //$NON-NLS-1$
        	w.write(" name=\"hiddenDocName\""); //$NON-NLS-1$
        	w.write(" size=\"70\"");  //$NON-NLS-1$
        	w.write(" value=\"" + WcmEncodingUtil.encodeHTML(docTitle) + "\"/>&nbsp;");   //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("<input"); //$NON-NLS-1$
        	w.write(" id=\"docName\""); //$NON-NLS-1$
        	w.write(" readonly");  //$NON-NLS-1$
        	w.write(" type=\"text\""); //$NON-NLS-1$
        	w.write(" name=\"docName\""); //$NON-NLS-1$
        	w.write(" size=\"70\"");  //$NON-NLS-1$
        	w.write(" value=\"" + WcmEncodingUtil.encodeHTML(docTitle) + "\"/>&nbsp;");   //$NON-NLS-1$ //$NON-NLS-2$
        	// Select submits the form with the Select event. onSelect saves the posted values
        	// before opening the document picker.
        	w.write("<input type=\"submit\" value=\"" + wsSelect.toString(locale) + "\" name=\"selectButton\" onClick=\"" + getFormSubmitUrl(getFormName(), "Select", null) + ";\"" + (isFinished? "" : " disabled") + "/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("</tr>"); //$NON-NLS-1$	
	       	        	
        	// Link to
        	w.write("<tr>"); //$NON-NLS-1$
        	w.write("<td nowrap align=\"center\" class=\"wcmFormText\" width=\"1%\">"); //$NON-NLS-1$
        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("<td nowrap class=\"wcmFormText\" width=\"1%\">&nbsp;</td>");  //$NON-NLS-1$
        	w.write("<td nowrap align=\"left\" class=\"wcmFormText\" width=\"98%\">"); //$NON-NLS-1$
    		w.write(wsLinkTo.toString(locale, linkToLabel) + "&nbsp;"); //$NON-NLS-1$
    		// Link-to is disabled for URI links and when permission was denied. Option values 0, 1
    		// and 2 follow CompoundDocumentUtil.getLinkToType and are read back in onSubmit, where
    		// 0 pins, 1 binds released and 2 binds current.
    		w.write("<select id=\"linkTo\" onChange=\"selectVersionType();\" size=\"1\" name=\"linkTo\" " + ((crType != 3) && isFinished? "" : "disabled") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
    		int linkToType = CompoundDocumentUtil.getLinkToType(crRef);
    		w.write("<option value=\"0\" " + (linkToType == 0? "selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
    		w.write(versionLabel); 
        	w.write("</option>"); //$NON-NLS-1$
    		w.write("<option value=\"1\" " + (linkToType == 1? "selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
    		w.write(releasedLabel);
        	w.write("</option>"); //$NON-NLS-1$
    		w.write("<option value=\"2\" " + (linkToType == 2? "selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
    		w.write(currentLabel); 
    		w.write("</option>"); //$NON-NLS-1$
    		w.write("</select>"); //$NON-NLS-1$
    		w.write("&nbsp;"); //$NON-NLS-1$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("</tr>"); //$NON-NLS-1$  

        	// The binding-label row appears only when the child's class has a visible
        	// ComponentBindingLabel property, because isHidden defaults to true.
        	if (childComponentRef != null && !childComponentRef.getIsHiddenBindingLabel()){
	        	// BindingLabel
	        	w.write("<tr>"); //$NON-NLS-1$
	        	w.write("<td nowrap align=\"center\" class=\"wcmFormText\" width=\"1%\">"); //$NON-NLS-1$
	        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
	        	w.write("</td>"); //$NON-NLS-1$
	        	w.write("<td nowrap class=\"wcmFormText\" width=\"1%\">&nbsp;</td>");  //$NON-NLS-1$
	        	w.write("<td align=\"left\" class=\"wcmFormText\" width=\"98%\">"); //$NON-NLS-1$
	        	// A stored label is shown only for label-capable types, meaning neither 0 nor 3.
	        	// The checkbox is checked only for type 2, and onSubmit derives type 2 from
	        	// whether it was posted.
	        	boolean enableLabelBinding = (crType != 0) & (crType != 3);
	        	String labelValue = ((crRef.getBindingLabel() != null) && enableLabelBinding) ? crRef.getBindingLabel() : ""; //$NON-NLS-1$
	        	String encodedLabelValue = WcmEncodingUtil.encodeHTML(labelValue);
	        	String checkedValue = crType == 2 ? "checked" : "";  //$NON-NLS-1$ //$NON-NLS-2$
	        	w.write("<input id=\"labelCheckbox\" onClick=\"setLabelCheckboxAttribute();\" type=\"checkbox\" name=\"labelCheckbox\" " + checkedValue + " isChecked='"+ checkedValue + "'/>&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
	    		w.write(wsBindingLabelText.toString(locale, WcmEncodingUtil.encodeHTML(childComponentRef.getBindingLabelName())) + "&nbsp;"); //$NON-NLS-1$
	    		// For hierarchical choice lists the chosen item's name is shown, with Select and
	    		// Clear links that fire onSelectValue and onClearValue. Clear appears only when a
	    		// value is set.
	    		if (childComponentRef.getIsHierarchicalBindingLabel()){
	    			String choiceName = getChoiceItemLabel(childComponentRef, labelValue);
	    			w.write("<i>" + WcmEncodingUtil.encodeHTML(choiceName) + "</i>&nbsp;&nbsp;"); //$NON-NLS-1$ //$NON-NLS-2$
	    			w.write("<span id=\"selectValueSpan\" style=\"display:inline\">"); //$NON-NLS-1$
		    		w.write("<a href=\"\" onClick=\"" + getFormSubmitUrl(getFormName(), "SelectValue", null) + "; return false;\"" + " title=\"" + wsSelectValue.toString(locale) + "\" class=\"wcmFormLink\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    			w.write(wsSelectValue.toString(locale));
	    			w.write("</a>"); //$NON-NLS-1$
	    	        if (labelValue.length() > 0){
			    		w.write("&nbsp;&nbsp;"); //$NON-NLS-1$
			    		w.write("<a href=\"\" onClick=\"" + getFormSubmitUrl(getFormName(), "ClearValue", null) + "; return false;\"" + " title=\"" + wsClearValue.toString(locale) + "\" class=\"wcmFormLink\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			    		w.write(wsClearValue.toString(locale));
			    		w.write("</a>"); //$NON-NLS-1$
	    	        }
	    			w.write("</span>"); //$NON-NLS-1$
	    		}else{
		    		// A flat choice list becomes a dropdown with a blank first option; with no
		    		// choice list a free text field is shown. Both are named bindingLabel, which
		    		// onSubmit reads.
		    		ListOrderedMap choiceListMap = childComponentRef.getBindingLabelChoiceListMap();
		    		if (choiceListMap != null){
		    			w.write("<select id=\"bindingLabel\" size=\"1\" name=\"bindingLabel\" bindingLabel=\"" + encodedLabelValue + "\">");  //$NON-NLS-1$ //$NON-NLS-2$
		    			w.write("<option value=\"\">&nbsp;</option>"); //$NON-NLS-1$ 
		    			// ListOrderedMap keeps insertion order. get(i) returns the i-th key, which
		    			// is the choice value, and getValue(i) returns its name, as filled in the
		    			// ChildComponentRef constructor.
		    			for(int i=0; i < choiceListMap.size(); i++)
		    			{
		    				String value = (String)choiceListMap.get(i);
		    				String name =(String)choiceListMap.getValue(i);
		    				w.write("<option value=\"" + WcmEncodingUtil.encodeHTML(value) + "\" " + (value.equals(labelValue)? "selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
		    				w.write(WcmEncodingUtil.encodeHTML(name));
		    				w.write("</option>"); //$NON-NLS-1$
		    			}
		    			w.write("</select>"); //$NON-NLS-1$
		    		}else{
		    			w.write("<input id=\"bindingLabel\" type=\"text\" name=\"bindingLabel\" value=\"" + (labelValue != null? encodedLabelValue : "") + "\"" + " bindingLabel=\"" + encodedLabelValue + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    		}
		    	}
	    		w.write("&nbsp;"); //$NON-NLS-1$
	        	w.write("</td>"); //$NON-NLS-1$
	        	w.write("</tr>"); //$NON-NLS-1$	
        	}
        	// URL
        	w.write("<tr>"); //$NON-NLS-1$
        	w.write("<td nowrap align=\"center\" class=\"wcmFormText\" width=\"1%\">"); //$NON-NLS-1$
        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("<td nowrap class=\"wcmFormText\" width=\"1%\">");  //$NON-NLS-1$
        	w.write("<input id=\"externalType\" onClick=\"selectURIType();\" type=\"radio\" value=\"externalFile\" name=\"childType\"" + (crType == 3? " checked" : "") + (isFinished? "" : " disabled") + "/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	w.write("<label for=\"externalType\">"); //$NON-NLS-1$
        	w.write(externalFile);
        	w.write("</label>");  //$NON-NLS-1$
        	w.write("</td>");  //$NON-NLS-1$
    		w.write("<td nowrap align=\"left\" class=\"wcmFormText\" width=\"98%\">"); //$NON-NLS-1$
    		// The URI field is disabled only when permission was denied; it stays enabled for
    		// document links, so its value is always posted, but onSubmit clears the URI for
    		// document links.
    		w.write("<input type=\"text\" name=\"URIValue\" size=\"70\" value=\"" + WcmEncodingUtil.encodeHTML(String.valueOf(crRef.getURIValue())) + "\"" + (isFinished? "" : " disabled") + "/>&nbsp;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("</tr>"); //$NON-NLS-1$
        	// Example
        	w.write("<tr>"); //$NON-NLS-1$
        	w.write("<td nowrap align=\"center\" class=\"wcmFormText\" width=\"1%\">"); //$NON-NLS-1$
        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("<td nowrap class=\"wcmFormText\" width=\"1%\">&nbsp;</td>");  //$NON-NLS-1$
        	w.write("<td nowrap align=\"left\" class=\"wcmFormText\" width=\"98%\">"); //$NON-NLS-1$
        	w.write(wsExample.toString(locale));
        	w.write("</td>"); //$NON-NLS-1$
        	w.write("</tr>"); //$NON-NLS-1$   
    	}
    	w.write("</table>");			 //$NON-NLS-1$
    	w.write("</br>"); //$NON-NLS-1$
		w.write("</td>\n"); //$NON-NLS-1$
		w.write("</tr>\n"); //$NON-NLS-1$
    }
    
    
    /**
     * The property fields come from the XSL transform configured in onStartPage and are rendered
     * inside the same outer table as the other sections.
     */
    private void renderProperties(Writer w) throws Exception
    {
		w.write("<tr>\n"); //$NON-NLS-1$
		w.write("<td colspan=\"3\">\n"); //$NON-NLS-1$
    	w.write("<table cellSpacing=\"1\" cellPadding=\"3\" width=\"100%\" border=\"0\">"); //$NON-NLS-1$
    	renderXSL(w);
    	w.write("</table>");			 //$NON-NLS-1$
		w.write("</td>\n"); //$NON-NLS-1$
		w.write("</tr>\n"); //$NON-NLS-1$
    }
    
    /**
     * The info page shows the settings as text. Editing types render selects named
     * copyToReservation, cascadeDelete, uriPreventDelete and docPreventDelete, which onSubmit
     * reads back.
     */
    private void renderSettingsSection(Writer w) throws Exception
    {
		boolean copyToResv = crRef.getCopyToReservation();
		int cascadeDelete = crRef.getCascadeDelete();
		int preventDelete = crRef.getPreventDelete();
		int crType = crRef.getComponentRelationshipType();
    	w.write("<tr>\n"); //$NON-NLS-1$
		w.write("<td colspan=\"3\">\n"); //$NON-NLS-1$
    	w.write("<table cellSpacing=\"1\" cellPadding=\"3\" width=\"100%\" border=\"0\">\n"); //$NON-NLS-1$
    	if (nType == 30){
         	w.write("<tr>\n"); //$NON-NLS-1$
    		w.write("<td colspan=\"3\" nowrap=\"\" align=\"left\" class=\"wcmFormText\" valign=\"top\">\n");//$NON-NLS-1$
    		w.write("<span class=\"wcmPathLabel\">"); //$NON-NLS-1$
    		w.write(wsSettings.toString(locale) + "&nbsp;&nbsp;"); //$NON-NLS-1$
    		w.write("</span>\n");//$NON-NLS-1$
    		w.write("</td>\n");//$NON-NLS-1$
    		w.write("</tr>\n");//$NON-NLS-1$
        	if(crType == 3){ //URI Binding
        		// Properties from the external Object
        		// Copy to reservation
         		w.write("<tr>\n"); //$NON-NLS-1$
	         	w.write("<td width=\"16\" class=\"wcmFormText\">\n"); //$NON-NLS-1$
	        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
				w.write("<td nowrap scope=\"row\" class=\"wcmFormText\">"); //$NON-NLS-1$
	        	w.write(wsKeepWithParentText.toString(locale, parentLabel) + "&nbsp;&nbsp;"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
	        	w.write("<td class=\"wcmFormText\" width=\"100%\">\n"); //$NON-NLS-1$
	        	w.write(copyToResv ? wsYes.toString(locale) : wsNo.toString(locale));
        		w.write("</td>\n"); //$NON-NLS-1$
        		w.write("</tr>\n"); //$NON-NLS-1$
        		// Prevent Delete
         		w.write("<tr>\n"); //$NON-NLS-1$
	         	w.write("<td width=\"16\" class=\"wcmFormText\">\n"); //$NON-NLS-1$
	        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
				w.write("<td nowrap scope=\"row\" class=\"wcmFormText\">"); //$NON-NLS-1$
	        	w.write(wsPreventDeleteText.toString(locale) + "&nbsp;&nbsp;"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
	        	w.write("<td class=\"wcmFormText\" width=\"100%\">\n"); //$NON-NLS-1$
	        	// Prevent-delete codes: 0 none, 1 child, 2 parent, and any other value both child
	        	// and parent. The editable selects use the same mapping with options 0 to 3.
	        	if(preventDelete == 0){
		        	w.write(wsNone.toString(locale));
	        	}else if(preventDelete == 1){
		        	w.write(wsChild.toString(locale, childLabel));
	        	}else if(preventDelete == 2){
		        	w.write(wsParent.toString(locale, parentLabel));
	        	}else{
		        	w.write(wsChildParent.toString(locale, childLabel, parentLabel));
	        	}
        		w.write("</td>\n"); //$NON-NLS-1$
        		w.write("</tr>\n"); //$NON-NLS-1$
        	}else{
        		// Properties from the child component
        		ChildComponentRef childComponentRef = getChildComponentReference();
        		if (childComponentRef != null){
        			// The link description is built only when a child document is set;
        			// getLinkToLabel chooses the text from the relationship type and version bind
        			// type.
        			String linkToLabel = getLinkToLabel(crType, crRef.getVersionBindType(), childComponentRef.getBindingLabelName(), crRef.getBindingLabel());
		        	w.write("<tr>\n"); //$NON-NLS-1$
		        	w.write("<td width=\"16\" class=\"wcmFormText\">\n"); //$NON-NLS-1$
		        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
		        	w.write("</td>\n"); //$NON-NLS-1$
					w.write("<td colspan=\"2\" nowrap scope=\"row\" class=\"wcmFormText\">"); //$NON-NLS-1$
					w.write(linkToLabel + "&nbsp;&nbsp;"); //$NON-NLS-1$
					w.write("</td>\n"); //$NON-NLS-1$
		        	w.write("</tr>\n"); //$NON-NLS-1$
        		}
        		// Copy to reservation
        		w.write("<tr>\n"); //$NON-NLS-1$
	        	w.write("<td width=\"16\" class=\"wcmFormText\">\n"); //$NON-NLS-1$
	        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
				w.write("<td nowrap scope=\"row\" class=\"wcmFormText\">"); //$NON-NLS-1$
	        	w.write(wsKeepWithParentText.toString(locale, parentLabel) + "&nbsp;&nbsp;"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
	        	w.write("<td class=\"wcmFormText\" width=\"100%\">\n"); //$NON-NLS-1$
	        	w.write(copyToResv ? wsYes.toString(locale) : wsNo.toString(locale));
        		w.write("</td>\n"); //$NON-NLS-1$
        		w.write("</tr>\n"); //$NON-NLS-1$
        		// Cascade Delete
        		w.write("<tr>\n"); //$NON-NLS-1$
	        	w.write("<td width=\"16\" class=\"wcmFormText\">\n"); //$NON-NLS-1$
	        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
				w.write("<td nowrap scope=\"row\" class=\"wcmFormText\">"); //$NON-NLS-1$
	        	w.write(wsCascadeDeleteText.toString(locale, parentLabel) + "&nbsp;&nbsp;"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
	        	w.write("<td class=\"wcmFormText\" width=\"100%\">\n"); //$NON-NLS-1$
	        	// Only 1 counts as yes here; any other stored value is shown as no.
	        	w.write(cascadeDelete == 1 ? wsYes.toString(locale) : wsNo.toString(locale));
        		w.write("</td>\n"); //$NON-NLS-1$
        		w.write("</tr>\n"); //$NON-NLS-1$
        		// Prevent Delete
         		w.write("<tr>\n"); //$NON-NLS-1$
	         	w.write("<td width=\"16\" class=\"wcmFormText\">\n"); //$NON-NLS-1$
	        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
				w.write("<td nowrap scope=\"row\" class=\"wcmFormText\">"); //$NON-NLS-1$
	        	w.write(wsPreventDeleteText.toString(locale) + "&nbsp;&nbsp;"); //$NON-NLS-1$
	        	w.write("</td>\n"); //$NON-NLS-1$
	        	w.write("<td class=\"wcmFormText\" width=\"100%\">\n"); //$NON-NLS-1$
	        	if(preventDelete == 0){
		        	w.write(wsNone.toString(locale));
	        	}else if(preventDelete == 1){
		        	w.write(wsChild.toString(locale, childLabel));
	        	}else if(preventDelete == 2){
		        	w.write(wsParent.toString(locale, parentLabel));
	        	}else{
		        	w.write(wsChildParent.toString(locale, childLabel, parentLabel));
	        	}
        		w.write("</td>\n"); //$NON-NLS-1$
        		w.write("</tr>\n"); //$NON-NLS-1$
        	}
    	}else{
        	w.write("<tr>\n"); //$NON-NLS-1$
    		w.write("<td colspan=\"3\" nowrap align=\"left\" class=\"wcmFormText\" valign=\"top\">\n");//$NON-NLS-1$
    		w.write("<span class=\"wcmClassPathLabel\">");//$NON-NLS-1$
    		w.write(wsSettings.toString(locale) + "&nbsp;&nbsp;");  //$NON-NLS-1$
    		w.write("</span>\n");//$NON-NLS-1$
    		w.write("</td>\n");//$NON-NLS-1$
    		w.write("</tr>\n");//$NON-NLS-1$

       		w.write("<tr>\n");  //$NON-NLS-1$
         	w.write("<td width=\"16\" class=\"wcmFormText\">\n");  //$NON-NLS-1$
        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>");  //$NON-NLS-1$
        	w.write("</td>\n");  //$NON-NLS-1$
			w.write("<td nowrap scope=\"row\" class=\"wcmFormText\">");  //$NON-NLS-1$
			// Copy to reservation
			w.write(wsKeepWithParent.toString(locale, parentLabel));
        	w.write("</td>\n");  //$NON-NLS-1$
        	w.write("<td class=\"wcmFormText\" width=\"100%\">\n");  //$NON-NLS-1$
        	// When permission was denied, each control is disabled. Browsers do not post disabled
        	// fields, and onSubmit skips reading in that state anyway.
        	w.write("<select size=\"1\" title=\"Type: Boolean\" class=\"wcmFormText\" name=\"copyToReservation\"" + (isFinished? "" : " disabled") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("<option value=\"1\"");  //$NON-NLS-1$
        	w.write((copyToResv ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsYes.toString(locale) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("<option value=\"0\"");  //$NON-NLS-1$
        	w.write((copyToResv ? "" : " selected") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsNo.toString(locale) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("</select>");  //$NON-NLS-1$
        	w.write("</td>\n");  //$NON-NLS-1$
        	w.write("</tr>\n");  //$NON-NLS-1$

       		w.write("<tr>\n");  //$NON-NLS-1$
         	w.write("<td width=\"16\" class=\"wcmFormText\">\n");  //$NON-NLS-1$
        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>");  //$NON-NLS-1$
        	w.write("</td>\n");  //$NON-NLS-1$
			w.write("<td nowrap scope=\"row\" class=\"wcmFormText\">");  //$NON-NLS-1$
			// CascadeDelete
			w.write(wsCascadeDelete.toString(locale, parentLabel));
        	w.write("</td>\n");  //$NON-NLS-1$
        	w.write("<td class=\"wcmFormText\" width=\"100%\">\n");  //$NON-NLS-1$
        	// Cascade delete is also disabled for URI links, so for them the value comes only from
        	// onSubmit, which sets it to 0.
        	w.write("<select id=\"cascadeDelete\" size=\"1\" title=\"Type: Boolean\" class=\"wcmFormText\" name=\"cascadeDelete\" " + ((crType == 3) || !isFinished? "disabled" : "") + ">\n");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("<option value=\"1\"");  //$NON-NLS-1$
        	w.write((cascadeDelete == 1 ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsYes.toString(locale) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("<option value=\"0\"");  //$NON-NLS-1$
        	w.write((cascadeDelete == 0 ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsNo.toString(locale) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("</select>");  //$NON-NLS-1$
        	w.write("</td>\n");  //$NON-NLS-1$
        	w.write("</tr>\n");  //$NON-NLS-1$


       		w.write("<tr>\n");  //$NON-NLS-1$
         	w.write("<td width=\"16\" class=\"wcmFormText\">\n");  //$NON-NLS-1$
        	w.write("<img height=\"16\" width=\"16\" src=\"images/web/common/Spacer.gif\" border=\"0\"/>");  //$NON-NLS-1$
        	w.write("</td>\n");  //$NON-NLS-1$
			w.write("<td nowrap class=\"wcmFormText\">");  //$NON-NLS-1$
			// PreventDelete
			w.write(wsPreventDelete.toString(locale));
        	w.write("</td>\n");  //$NON-NLS-1$
        	w.write("<td class=\"wcmFormText\" width=\"100%\">\n");  //$NON-NLS-1$
        	// Two prevent-delete selects are rendered and crType hides one. URI links offer only
        	// none or parent, documents offer all four codes, and onSubmit reads the select that
        	// matches the chosen child type.
        	w.write("<div id=\"uriPreventDeleteDiv\" style=\"" + (crType == 3 ? "{display:block}" : "{display:none}") + "\">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("<select id=\"uriPreventDelete\" size=\"1\" title=\"Type: Boolean\" class=\"wcmFormText\" name=\"uriPreventDelete\"" + (isFinished? "" : " disabled") + ">");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	w.write("<option value=\"0\"");  //$NON-NLS-1$
        	w.write((preventDelete == 0 ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsNone.toString(locale) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("<option value=\"2\"");  //$NON-NLS-1$
        	w.write((preventDelete == 2 ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsParent.toString(locale, parentLabel) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("</select>");  //$NON-NLS-1$
        	w.write("</div>");  //$NON-NLS-1$
        	w.write("<div id=\"docPreventDeleteDiv\" style=\"" + (crType != 3 ? "{display:block}" : "{display:none}") + "\">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("<select id=\"docPreventDelete\" size=\"1\" title=\"Type: Boolean\" class=\"wcmFormText\" name=\"docPreventDelete\"" + (isFinished? "" : " disabled") + ">");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        	w.write("<option value=\"0\"");  //$NON-NLS-1$
        	w.write((preventDelete == 0 ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsNone.toString(locale) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("<option value=\"1\"");  //$NON-NLS-1$
        	w.write((preventDelete == 1 ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsChild.toString(locale, childLabel) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("<option value=\"2\"");  //$NON-NLS-1$
        	w.write((preventDelete == 2 ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsParent.toString(locale, parentLabel) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("<option value=\"3\"");  //$NON-NLS-1$
        	w.write((preventDelete == 3 ? " selected" : "") + ">");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("&nbsp;&nbsp;" + wsChildParent.toString(locale, childLabel, parentLabel) + "&nbsp;");  //$NON-NLS-1$ //$NON-NLS-2$
        	w.write("</option>\n");  //$NON-NLS-1$
        	w.write("</select>");  //$NON-NLS-1$
        	w.write("</div>");  //$NON-NLS-1$
        	w.write("</td>\n");  //$NON-NLS-1$
        	w.write("</tr>\n");  //$NON-NLS-1$    		
    	}
    	w.write("</table>\n");  //$NON-NLS-1$
    	w.write("</br>");  //$NON-NLS-1$
		w.write("</td>\n");  //$NON-NLS-1$
		w.write("</tr>\n");  //$NON-NLS-1$
    }
    
    /**
     * Resolves the display name of a hierarchical choice value. The name is cached as a class
     * property keyed by object store name, choice id and value, so the choice list is fetched once
     * per value; an empty value returns at once without a lookup.
     */
    private String getChoiceItemLabel(ChildComponentRef childComponentRef, String labelValue) throws Exception
    {   
    	if (labelValue.length() == 0) return labelValue;
    	String key = childComponentRef.getObjectStoreName() + childComponentRef.getChoiceId() + labelValue;  
	    String name = (String)getClassProperty(key);   
	    if (name == null){
	    	org.w3c.dom.Document choiceXML = adp.getPropertyChoiceList(childComponentRef.getObjectStoreName(), childComponentRef.getChoiceId(), -1, false);
		   	name = CompoundDocumentUtil.getChoiceName(choiceXML, labelValue);
           setClassProperty(key, name, true);
	     }
    	return name;
    }
    
    /**
     * Reads the title from the document property named in the object store preferences. If any
     * step throws, including a missing property, the localized undefined-name text is returned
     * instead.
     */
    private String getChildDocumentTile(Document doc) throws Exception
    {
    	String docTitle = null;
		try{
    		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
    		WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(cdState.objectStoreName);
	    	// get the docTitle property string
        	Properties props = doc.getProperties();
			docTitle = CompoundDocumentUtil.getStringValue(props.get(osPrefs.getDocumentNameProperty()).getObjectValue());
		}catch(Exception e){
			docTitle = wsUndefinedName.toString(locale); 
		}
		return docTitle;
    }
    
    /**
     * Builds the read-only link description. Type 0 names the pinned version and appends its
     * number in italics; type 1 names released (bind type 1) or current (any other bind type).
     * Other types also add the binding property and value, encoded because the pattern carries
     * markup. For example, type 2 with bind type 1, property Region and value EU puts the link-to
     * and released labels in the first two slots and Region and EU in the italic slots.
     */
    private String getLinkToLabel(int crType, int versionBindType, String labelProperty, String labelValue) throws Exception
    {
		if (crType == 0){
			String linkToText = wsLinkToText.toString(locale, linkToLabel, versionLabel);
    		ChildComponentRef childRef = getChildComponentReference();
    		if (childRef != null){
				linkToText = linkToText + "<i>" + wsVersionInfo.toString(locale, String.valueOf(childRef.majorVersionNumber), String.valueOf(childRef.minorVersionNumber)) + "</i>"; //$NON-NLS-1$ //$NON-NLS-2$
    		}
 			return linkToText;
		}else if (crType == 1){
    		if (versionBindType == 1){
        		return wsLinkToText.toString(locale, linkToLabel, releasedLabel);
    		}else{
        		return wsLinkToText.toString(locale, linkToLabel, currentLabel);
    		}
		}else{
    		if (versionBindType == 1){
    			return wsLinkToLabelText.toString(locale, new Object[]{linkToLabel, releasedLabel, WcmEncodingUtil.encodeHTML(labelProperty), WcmEncodingUtil.encodeHTML(labelValue)});
    		}else{
    			return wsLinkToLabelText.toString(locale, new Object[]{linkToLabel, currentLabel, WcmEncodingUtil.encodeHTML(labelProperty), WcmEncodingUtil.encodeHTML(labelValue)});
    		}
		}
    }

    
    /**
     * This method is invoked as the form "Select" event handler.
     * This method shows the document selection tree in a popup window
     */
    public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		// Posted values are saved first, so the form's edits survive the round trip through the
		// picker popup.
		onSubmit(request, response);
        // The picker runs as a separate command in an 800 by 600 popup. Its response URL is
        // WcmCloseWindow.jsp with a refreshUrl for the SelectDocument event, which
        // onSelectDocument handles.
        WcmURLBuilder selectUrl = new WcmURLBuilder(getBasePath() + "/integrationWebBasedCommand"); //$NON-NLS-1$
        selectUrl.addParameter("_commandId", 2010); //$NON-NLS-1$
        selectUrl.addParameter("objectStoreName", aState.objectStoreName, true); //$NON-NLS-1$
        selectUrl.addParameter("showRoot", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        selectUrl.addParameter("selectMode", "storedSearchsAndDocuments"); //$NON-NLS-1$ //$NON-NLS-2$
        
        selectUrl.addParameter("windowIdMode", "CREATE_POPUP"); //$NON-NLS-1$ //$NON-NLS-2$
        
        WcmURLBuilder responseUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp"); //$NON-NLS-1$
        // The event URL is encoded once as the refreshUrl value, and the whole response URL is
        // encoded again because it is nested as a parameter inside the picker URL.
        responseUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("SelectDocument"))); //$NON-NLS-1$ //$NON-NLS-2$
        selectUrl.addParameter("_responseURL", WcmEncodingUtil.encodeURL(responseUrl.toString())); //$NON-NLS-1$
        
        // Preload OVPs
        OVPReader ovpReader = new OVPReader();
        // The picker URL gets the extra values only when digest reports some for the
        // ChildComponent property in the class property descriptions.
        boolean hasOvp = ovpReader.digest("ChildComponent", getPropertiesXML()); //$NON-NLS-1$
		if (hasOvp){
			ovpReader.makeURL(selectUrl);
		}
		
        controller.openPopup(selectUrl.toString(), "SelectDocument", 800, 600); //$NON-NLS-1$
     }
    
    
    /**
     * This method is invoked as the form "Select" event handler after the
     * user is done with the item selection. It sets the newly selected
     * document as the child component.
     */
    public void onSelectDocument(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	String returnCode = request.getParameter("_returnCode"); //$NON-NLS-1$
    	// Any return code other than 1020 is treated as a finished selection; 1020 leaves the
    	// relationship unchanged.
    	if(!returnCode.equals(String.valueOf(1020))){//check if the popup is cancelled or not
	    	String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName")); //$NON-NLS-1$
	        String objectID = request.getParameter("id"); //$NON-NLS-1$
	        String verSerID = request.getParameter("vsId"); //$NON-NLS-1$
	        
	    	// An id of release or current means a floating binding rather than one document, and
	    	// the concrete document is resolved from the version series id. A pinned (0) or URI
	    	// (3) relationship is switched to type 1, while an existing type 2 keeps its label
	    	// binding.
	    	if (objectID.equals("release") || objectID.equals("current")){ //$NON-NLS-1$ //$NON-NLS-2$
	    		if (crRef.getComponentRelationshipType() == 0 || crRef.getComponentRelationshipType() == 3 ){
		    		crRef.setComponentRelationshipType(1);
	       		}
	    		if (objectID.equals("release")){ //$NON-NLS-1$
	    			// For release, the current major version is used. If the series has none yet,
	    			// the current version stands in, while versionBindType is still set to 1.
	    			objectID = adp.getCurrentMajorVersionDocID(objectStoreName, verSerID);
	    			if (objectID == null){ // no major version found
		    			objectID = adp.getCurrentVersionDocID(objectStoreName, verSerID);
	    			}
		    		crRef.setVersionBindType(1);
	    		}else{
	    			objectID = adp.getCurrentVersionDocID(objectStoreName, verSerID);
		    		crRef.setVersionBindType(0);
	    		}
	       	}else{
	    		// Picking a concrete document pins the link to it as type 0, whatever type the
	    		// relationship had before.
	    		crRef.setComponentRelationshipType(0);
	    	}
	    	// The new child replaces the old one. The next render builds a fresh ChildComponentRef
	    	// for it, because the cache key includes the object id.
	    	Document doc = cddp.getDocument(objectStoreName, objectID, false);
	    	crRef.setChildComponent(doc);
    	}
    }
    
    
   /**
    * Opens the choice navigation popup for a hierarchical binding label. The relationship class's
    * property descriptions, with the document class set to the child's class, are put in the data
    * store under a time-stamped key. The same key travels in the return URL, so onSetChoice can
    * read the chosen value and remove the entry.
    */
   public void onSelectValue(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
	   onSubmit(request, response);
	   ChildComponentRef childComponentRef = getChildComponentReference();
       WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/properties/WcmChoiceNavigationSelect.jsp"); //$NON-NLS-1$
       url.addParameter("objectStoreName", childComponentRef.getObjectStoreName(), true); //$NON-NLS-1$
       url.addParameter("propertySymname", "ComponentBindingLabel"); //$NON-NLS-1$ //$NON-NLS-2$
       url.addParameter("choiceId", childComponentRef.getChoiceId()); //$NON-NLS-1$
       url.addParameter("id", childComponentRef.getObjectId()); //$NON-NLS-1$
       url.addParameter("label", childComponentRef.getObjectLabel(), true); //$NON-NLS-1$
	   // The millisecond timestamp separates keys left by choice popups opened at different times.
	   String key = "global.PropertiesXML" + System.currentTimeMillis(); //$NON-NLS-1$
       WcmDataStore dataStore = controller.getDataStore();
 	   org.w3c.dom.Document propDescsXML = adp.getClassProperties(cdState.objectStoreName, classId, false);
 	   dataStore.setValue(key, WcmPropertiesUtil.getPropertiesUtil().updateDocClass(null, propDescsXML, childComponentRef.getClassId()));
       url.addParameter("PropertiesXMLKey", key); //$NON-NLS-1$
       WcmURLBuilder returnUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp"); //$NON-NLS-1$
       returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("SetChoice", "&PropertiesXMLKey=" + key))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
       url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString())); //$NON-NLS-1$
       // The popup's requested window id is derived from the choice list id, so selecting values
       // for the same choice list asks for the same window.
       url.addParameter("requestedWindowId", "choice_" + childComponentRef.getChoiceId()); //$NON-NLS-1$ //$NON-NLS-2$
       controller.openPopup(url.toString(), null, 400, 450);
   }
   
   
   /**
    * Reads the value of the first property element in the XML left by the choice popup and stores
    * it as the binding label. The data store entry is then removed, so each key is consumed once.
    */
   public void onSetChoice(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
	   String key = request.getParameter("PropertiesXMLKey"); //$NON-NLS-1$
	   WcmDataStore dataStore = controller.getDataStore();
	   org.w3c.dom.Document propertiesXML = (org.w3c.dom.Document)dataStore.getValue(key);
	   Node propNode = propertiesXML.getElementsByTagName("property").item(0); //$NON-NLS-1$
	   String value = XMLNodeUtil.getChildNodeText(propNode, "value"); //$NON-NLS-1$
	   crRef.setBindingLabel(value);
	   dataStore.remove(key);
   }

   
   /**
    * Posted edits are saved first. The label is then cleared, so render shows an empty value and
    * leaves out the Clear link.
    */
   public void onClearValue(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
	   onSubmit(request, response);
	   crRef.setBindingLabel(null);
   }

   
   /**
    * Reloads the class state through setSelectedClass when classId differs from the loaded class
    * or none is loaded yet, then returns the class property descriptions. A BadReferenceException
    * becomes a localized WcmException.
    */
   protected org.w3c.dom.Document getPropertiesXML() throws Exception
   {
	   try{
		   if (currentClassId == null || !currentClassId.equals(classId)){
			   setSelectedClass(classId);
		   }
 		   org.w3c.dom.Document propDescXML = adp.getClassProperties(cdState.objectStoreName, classId, false);
 		   return propDescXML;
	   }catch(BadReferenceException e)
	   {
	       throw new WcmException(locale, "server.ComponentRelationshipPropertiesInfoPage.BadReferenceException", "Could not access properties"); //$NON-NLS-1$ //$NON-NLS-2$
	   }
   }

   
   /**
    * Output XML is cached under OutputXML for type 28 and under OutputXML plus the relationship's
    * object id for the other types. The same keys are written in initializeClass and cleared in
    * clearCachedData. Other types need crRef with a loaded ComponentRelationship.
    */
   protected org.w3c.dom.Document getOutputXML() throws Exception{
    	org.w3c.dom.Document propertiesXML;
    	if(nType == 28){
    		propertiesXML = (org.w3c.dom.Document)adp.getWindowProperty("OutputXML"); //$NON-NLS-1$
    	}else{
    		propertiesXML = (org.w3c.dom.Document)adp.getWindowProperty("OutputXML" + crRef.getComponentRelationship().getObjectReference().getObjectIdentity()); //$NON-NLS-1$
    	}
   		return propertiesXML;
    }
    
    /**
     * Handles a class change for the properties page.
     * Checks the permission to edit with the selected class and,
     * if allowed, initializes the newly selected class
     */
    public void setSelectedClass(String newClassId) throws Exception
    {
    	// initializeClass stays true except when permission is denied for a class change on a page
    	// that already has a loaded class. A denied first class still initializes, but with
    	// isFinished false, so the form renders disabled.
    	boolean initializeClass = true;
    	WcmSitePrefs sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
    	// The info page never checks permission, because nothing can be edited on it.
    	if ((nType == 30) || CompoundDocumentUtil.canEditCompoundDocument(sitePrefs, cddp, cdState.objectStoreName, newClassId)){
        	isFinished = true;
    	}else{
    		List exceptionList = new ArrayList();
            WcmString wsTitle;
        	if (nType == 28){
     			exceptionList.add(new WcmException(locale, "server.ComponentRelationshipPropertiesInfoPage.noAddPermission", "User does not have the permission to add a {0} using the selected {1}.", childDocLabel, linkClassLabel)); //$NON-NLS-1$ //$NON-NLS-2$
	       		wsTitle = new WcmString(locale, "server.ComponentRelationshipPropertiesInfoPage.addWarningPageTitle", "Add {0} - Warning"); //$NON-NLS-1$ //$NON-NLS-2$
        	}else{
     			exceptionList.add(new WcmException(locale, "server.ComponentRelationshipPropertiesInfoPage.noModifyPermission", "User does not have the permission to modify the selected {0}.", childDocLabel)); //$NON-NLS-1$ //$NON-NLS-2$
	       		wsTitle = new WcmString(locale, "server.ComponentRelationshipPropertiesInfoPage.modifyWarningPageTitle", "Modify {0} - Warning"); //$NON-NLS-1$ //$NON-NLS-2$
        	} 
        	// The warning page opens, but this method still goes on to update isFinished and
        	// possibly initialize the class below.
        	WcmPropertiesUtil.openExceptionPage(exceptionList, getController(), getName(), true, wsTitle.toString(locale, childDocLabel), null);
        	if(currentClassId == null){
        		isFinished = false;
        	}else{
        		initializeClass = false;
        	}
    	}
    	if (initializeClass){
    		initializeClass(newClassId);
    	}
    	// Persisting the flag lets later requests see the same state; initialize reads it back
    	// with a default of true.
    	setWindowProperty("isFinished", isFinished, false); //$NON-NLS-1$
    }
    
    /**
     * Switches the page to newClassId and builds the output XML for it. For type 28 a new
     * relationship object is created on each call. The first call builds default properties with
     * sort order 0 and creates crRef; later calls keep crRef but move it to the new object and
     * carry over the previous output XML. For other types the cache key follows the relationship's
     * object id.
     */
    private void initializeClass(String newClassId) throws Exception
    {
    	classId = newClassId;
		currentClassId = newClassId;
    	org.w3c.dom.Document propDescXML = adp.getClassProperties(cdState.objectStoreName, classId, false);
    	org.w3c.dom.Document propertiesXML = null;
    	if(nType == 28){
    		ComponentRelationship cr = cddp.getNewComponentRelationship(cdState.objectStoreName, cdState.objectID, classId);
      		WcmWorkplaceConfig workplaceConfig = WcmWorkplaceConfig.getInstance(getController());
        	if (crRef == null){
        		propertiesXML = WcmPropertiesUtil.getPropertiesUtil().updateComponentRelationshipClass(propertiesXML, propDescXML);
        		WcmXMLProperties.getXMLProperties(propertiesXML).setPropertyElement(null, "ComponentSortOrder", "0", "6", false, locale); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$//$NON-NLS-5$   
				crRef = CompoundDocumentUtil.getComponentRelationshipRef(propDescXML, workplaceConfig.getSitePrefs().getCompoundDocumentPrefs(), cr);
        	}else{
         		propertiesXML = CompoundDocumentUtil.getComponentRelationshipPropertiesXML(propDescXML, getOutputXML());
         		crRef.setId(cr.getObjectReference().getObjectIdentity());	
         		crRef.setComponentRelationship(cr);	
        	}
    	 	setWindowProperty("ComponentRelationshipRef", crRef, false); //$NON-NLS-1$
    		adp.setWindowProperty("OutputXML", propertiesXML, false); //$NON-NLS-1$
    	}else{
    	    // For the class crRef already has, its saved properties XML is reused, or built from
    	    // crRef when none was saved. A different class carries the current output XML over to
    	    // the new class's descriptions.
    	    if (crRef.getClassId().equals(newClassId)){
   	    		String xml = crRef.getPropertiesXML();
    	    	if (xml != null){
    	    		propertiesXML = WcmXMLUtil.getDocumentFromString(xml);        	
    	    	}else{
             		propertiesXML = CompoundDocumentUtil.getComponentRelationshipPropertiesXML(propDescXML, crRef);
    	    	}  
         	}else{
         		propertiesXML = CompoundDocumentUtil.getComponentRelationshipPropertiesXML(propDescXML, getOutputXML());
      			// Unsaved NEW or INSERTED relationships get a fresh relationship object of the new
      			// class. The old id's new-item entry and cached output XML are dropped, and crRef
      			// takes the new id, so the put below stores the XML under the new key.
      			// Relationships that are already saved keep their object and id.
      			if ((crRef.getState() == ComponentRelationshipRef.INSERTED) || (crRef.getState() == ComponentRelationshipRef.NEW)){
      				ComponentRelationship cr = cddp.getNewComponentRelationship(cdState.objectStoreName, cdState.objectID, classId);
      				if (crRef.getState() == ComponentRelationshipRef.NEW){
          				cdState.getTempNewItemMap().remove(crRef.getId());
      				}else if (crRef.getState() == ComponentRelationshipRef.INSERTED){
         				cdState.getTempNewItemMap().remove(crRef.getId());
      				}
     				adp.setWindowProperty("OutputXML" + crRef.getComponentRelationship().getObjectReference().getObjectIdentity(), null, false); //$NON-NLS-1$
         			crRef.setId(cr.getObjectReference().getObjectIdentity());	
         			crRef.setComponentRelationship(cr);	
   				}
         	}
    		adp.setWindowProperty("OutputXML" + crRef.getComponentRelationship().getObjectReference().getObjectIdentity(), propertiesXML, false); //$NON-NLS-1$
    	}
    	// Every path records the class on crRef and in the window properties that initialize
    	// reads, keeping classId and currentClassId equal after a successful switch.
    	crRef.setClassId(classId);
    	setWindowProperty("crClassId", classId, false); //$NON-NLS-1$
    	setWindowProperty("currentClassId", currentClassId, false); //$NON-NLS-1$
    }
     
    /**
     * This method is invoked when the user selects a new class from the select popup, and the form
     * has been submitted, set the newly selected class
     */
    public void onSetClass(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Edits are saved before the switch, and the class changes only when it differs from the
        // loaded one.
        onSubmit(request, response);
        
        String classId = request.getParameter("id"); //$NON-NLS-1$
        if (!currentClassId.equals(classId))
        {
        	setSelectedClass(classId);
        }
    }
    
    
    /**
    * This method is invoked by the framework during the processing of the WCM_SEQUENCE_PANEL
    * It validates and updates the data during a step transition in sequencing
    */
	public boolean panelValidate() throws Exception 
	{
		// validate the property argument values and update window properties document
		WcmPropertiesUtil propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
		// Property values are validated against the class descriptions, and the relationship-level
		// checks then add to the same list.
		List exceptions = propertiesUtil.validate(getOutputXML(), getPropertiesXML(), false, DateControlUtil.getLocale(getController()), getName(), getController());
		CompoundDocumentUtil.validateComponentRelationship(exceptions, crRef, locale);
		// Any exception opens the exception page and marks the page invalid. The list is stored as
		// propertyExceptions in every case and is empty on success.
		if (exceptions.size() > 0 ){
			WcmPropertiesUtil.openExceptionPage(exceptions, controller, getName());       
			valid = false;
		}
       setModuleProperty("propertyExceptions", exceptions); //$NON-NLS-1$
       return valid; 		
	}

	/**
    * This method is invoked by the framework during the processing of the WCM_SEQUENCE_PANEL
    * It handles the user clicking on the "Finish" button.
    */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// The whole finish step is skipped when the page is invalid.
		if (valid){
            boolean listReOrdered = false;
            boolean isAdd = false;
            // The last relationship reference is remembered so a failed update can restore it.
            ComponentRelationshipRef lastCRRef = cdState.getLastCRRef();
            ComponentRelationshipRef currentCRRef = null;

            // Update the output XML of the component relationship
			crRef.setPropertiesXML(WcmXMLUtil.saveToString(getOutputXML()));
			// A type-28 relationship not yet in the list is new: it gets a sort order, then it is
			// inserted at itemIndex when element is set, or appended otherwise. Everything else
			// replaces the entry at itemIndex, keeping the previous entry for rollback.
			if ((nType == 28) && !crList.contains(crRef)){
        		setOrderNumber(crRef);
        		if (element != null){
        			// reOrderList is set by setOrderNumber when the midpoint collided. The list is
        			// renumbered around itemIndex before the insert, and the flag is cleared.
        			if (cdState.getValue("reOrderList") != null){ //$NON-NLS-1$
        				CompoundDocumentUtil.reOrderList(cdState, itemIndex, crRef.getSortOrder(), WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset());
        				cdState.setValue("reOrderList", null); //$NON-NLS-1$
        				listReOrdered = true;
        			}
        			crList.add(itemIndex, crRef);
        			cdState.getTempNewItemMap().put(crRef.getId(), crRef);
        		}else{
            		// When a page iterator exists, the appended item is not added to the current
            		// page list, but it is still tracked as the last item and in the new-item map.
            		if (cdState.getCRListPageIterator() == null){
            			crList.add(crRef);	
            		}	
            		cdState.setLastCRRef(crRef);
         			cdState.getTempNewItemMap().put(crRef.getId(), crRef);
                    isAdd = true;	
        		}
        	}else{
        		currentCRRef = (ComponentRelationshipRef)crList.remove(itemIndex);
        		crList.add(itemIndex, crRef);
     			// NEW relationships stay in the new-item map and all others go to the modified
     			// map. Both maps are keyed by id, so repeated edits overwrite the earlier entry.
     			if (crRef.getState() == ComponentRelationshipRef.NEW){
       				cdState.getTempNewItemMap().put(crRef.getId(), crRef);
       			}else{
          			cdState.getTempModifiedItemMap().put(crRef.getId(), crRef);	
        		}
    		}
     		ListOrderedMap exceptions = null;
     		// Update the Component Relationship
	       	if (cdState.getMode() == 0){
	       		exceptions = CompoundDocumentUtil.updateComponentRelationshipItems(cddp, cdState, locale);
	       	}
	       	// Only the first exception is reported. After a renumbered insert the data is flagged
	       	// for refresh instead of being rolled back. Otherwise the list change is undone: the
	       	// entry at itemIndex is removed for edits and inserts, or the last entry for an
	       	// unpaged append, and the previous entry is put back.
	       	if ((exceptions != null) && (exceptions.size() > 0)){
	       		WcmException e = (WcmException)exceptions.getValue(0);
	       		if (listReOrdered){
        			cdState.setValue("refresh", Boolean.TRUE); //$NON-NLS-1$
       				e = new WcmException("server.ComponentRelationshipPropertiesInfoPage.insertRunTimeException", "Failed to insert the new child document.  {0}.   The Compound Document data has been refreshed.", e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
	       		}else{
	       			e = new WcmException("server.ComponentRelationshipPropertiesInfoPage.updateRunTimeException", "Failed to update the child document.  {0}", e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
	       			if (!isAdd){
	       				crList.remove(itemIndex);
	       			}else if (cdState.getCRListPageIterator() == null){
	       				crList.remove(crList.size() - 1);
	       			}
		       		if (currentCRRef != null){
		       			crList.add(itemIndex, currentCRRef);
		       		}
	       		}
        		cdState.setLastCRRef(lastCRRef);
    		    WcmDataStore ds = controller.getDataStore();
    		    // The exception goes under the key getWarningpage reads. Redirecting to
    		    // UpdateFailure makes onUpdateFailure set valid false, and render then sends the
    		    // window to that page.
    		    String key = "_exceptionsKey." + getName() + "." + controller.getWindowId();  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                ArrayList exceptionList = new ArrayList(1);
                exceptionList.add(e);
	   		    ds.setValue(key, exceptionList);
        	    String url = getEventUrl("UpdateFailure"); //$NON-NLS-1$
        	    controller.sendRedirect(url);
	       		valid = false;
	       	}else{
      		    // Clean up the cached CR data in the xml
	       		cdState.setComponentRelationshipsXML(null);
			setWindowProperty("ComponentRelationshipRef", null, false); //$NON-NLS-1$
                  	clearCachedData();
	       	}	
		}
	}
	
	/**
	 * Picks the new relationship's sort order. An insert takes the midpoint between the previous
	 * entry (0 at the head) and the entry at the insert position, so 100 and 200 give 150. When
	 * integer halving lands on a neighbour, as 100 and 101 giving 100, the item takes 101 plus the
	 * offset and reOrderList asks panelFinish to renumber. At the head, a next value of 1 gives 0,
	 * which is accepted; a next value of 0 collides.
	 */
	private void setOrderNumber(ComponentRelationshipRef crRef) throws Exception
	{
		int sortOrderNumber;
		if (element != null){
			// Inserted items are marked INSERTED, which initializeClass handles like NEW on a
			// class change.
			crRef.setState(ComponentRelationshipRef.INSERTED);		
			int index = CompoundDocumentUtil.getItemIndex(cdState, Integer.parseInt(element));
			ComponentRelationshipRef crRef1 = (ComponentRelationshipRef)crList.get(index);
			int crRef1OrderNumber = crRef1.getSortOrder();
			int crRef2OrderNumber;
			if (index > 0){
        		ComponentRelationshipRef crRef2 = (ComponentRelationshipRef)crList.get(index - 1);
            	crRef2OrderNumber = crRef2.getSortOrder();
			}else{
				crRef2OrderNumber = 0;
			}
        	sortOrderNumber = crRef2OrderNumber + (crRef1OrderNumber - crRef2OrderNumber)/2;
    	  	if (sortOrderNumber == crRef1OrderNumber || (index > 0 && sortOrderNumber == crRef2OrderNumber)){
    	  		sortOrderNumber = crRef1OrderNumber + WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset();
    	  		cdState.setValue("reOrderList", Boolean.TRUE); //$NON-NLS-1$
    	  	}else{
    				cdState.setValue("reOrderList", null); //$NON-NLS-1$
    	  	}
		}else{
			// Appends one offset past the last known relationship. Without a cached last item it
			// is taken from the list when the list is shorter than a page, or fetched from the
			// server otherwise. With a last sort order of 300 and an offset of 10 the new one gets
			// 310; with no relationships at all it gets the offset alone.
			ComponentRelationshipRef crRef1 = cdState.getLastCRRef(); 
			if ((crRef1 == null) && (cdState.objectID != null) && (crList.size() > 0)){
				int size = crList.size();
				if (size < cdState.getPageSize()){
					crRef1 = (ComponentRelationshipRef)crList.get(size - 1);	
				}else{
					crRef1 = CompoundDocumentUtil.getLastComponentRelationshipObjectRef(cddp, cdState.objectStoreName, cdState.objectID);
				}
				cdState.setLastCRRef(crRef1);
			}
			if (crRef1 != null){
				sortOrderNumber = crRef1.getSortOrder() + WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset();
			}else{
        		sortOrderNumber = WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset();
			}
		}
		crRef.setSortOrder(sortOrderNumber);
	}
    
	/**
    * This method is invoked by the framework during the processing of the WCM_SEQUENCE_PANEL
    * It handles the user clicking on the "Save" button
    */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// Before the base save step, the parent component is written into the output XML. A parent
		// not yet saved (no objectID) uses the object store name as its id and the decoded
		// selected label.
		org.w3c.dom.Document propertiesXML = getOutputXML();
		WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(propertiesXML);
		if (cdState.objectID == null){
			propsXML.setObjectElement("ParentComponent", cdState.objectStoreName, cdState.objectStoreName, WcmEncodingUtil.decodeLabel(cdState.selectedLabel), 1); //$NON-NLS-1$
		}else{
			propsXML.setObjectElement("ParentComponent", cdState.objectID, cdState.objectStoreName, cdState.objectLabel, 1); //$NON-NLS-1$
		}
		// Type 28 also resets the sort order property to 0, the same value initializeClass writes
		// for a new relationship.
		if (nType == 28){
			propsXML.setPropertyElement(null, "ComponentSortOrder", "0", "6", false, locale);  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$    
		}
		onSubmit(request, response);
	}
    

	/**
    * This method is invoked by the framework during the processing of the WCM_SEQUENCE_PANEL
    * It resets the panel data
    */
	public void reset() throws Exception
	{
		// Clears the stored relationship and class ids, so the next initialize starts without a
		// relationship and reloads the class.
		super.reset();
      	setWindowProperty("ComponentRelationshipRef", null, false); //$NON-NLS-1$
      	setWindowProperty("crClassId", null, false); //$NON-NLS-1$
		currentClassId = null;
		setWindowProperty("currentClassId", currentClassId, false); //$NON-NLS-1$
	}
	
	/**
    * This method is invoked by the framework during the processing of the WCM_SEQUENCE_PANEL
    * It initializes a sequence panel
    */
	public void panelInit() throws Exception
	{

	}
	
	/**
    * This method is invoked by the framework during the processing of the WCM_SEQUENCE_PANEL
    * to cancel a panel
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
    */

	public void panelCancel(HttpServletRequest request,
            						HttpServletResponse response) throws Exception
	{
		// The cached output XML is dropped only while the page is valid.
		if (valid){
			clearCachedData();
		}
	}

    /**
     * This method is invoked as the form "OK" event handler
     * It gets the new property values and save them to the cached properties document
     */
    public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Get the new properties for this document
    	if (isFinished && (nType != 30)){

    		// Get the new component relationship properties for this document
    		// The Label Bind Value typed among the properties is the binding label update() writes;
    		// the binding label's own field, where the child's class has one, is read below and wins.
    		String labelBindValue = request.getParameter("LabelBindValue"); //$NON-NLS-1$
    		if (labelBindValue != null){
    			crRef.setBindingLabel(labelBindValue);
    		}
        	// The externalFile radio makes a URI link (type 3): the child is cleared, cascade
        	// delete is forced to 0, and prevent delete comes from uriPreventDelete.
        	String childType = request.getParameter("childType");  //$NON-NLS-1$
        	int crType;
        	if (childType.equals("externalFile")){ //$NON-NLS-1$
            	crType = 3;
            	String uriValue = request.getParameter("URIValue"); //$NON-NLS-1$
            	crRef.setURIValue(uriValue);
            	crRef.setChildComponent(null);
               	crRef.setCascadeDelete(0);
            	String preventDelete = request.getParameter("uriPreventDelete"); //$NON-NLS-1$
            	crRef.setPreventDelete(Integer.parseInt(preventDelete));
        	}else{
            	// linkTo 0 pins the version as type 0. Values 1 and 2 float: the type is 2 if the
            	// label checkbox was posted and 1 otherwise, and versionBindType is 1 for released
            	// and 0 for current.
            	String linkToType = request.getParameter("linkTo");  //$NON-NLS-1$
            	if (linkToType.equals("0")){ //$NON-NLS-1$
            		crType = 0;
            	}else{
                	String labelChk = request.getParameter("labelCheckbox");  //$NON-NLS-1$
                	if (labelChk != null){
                		crType = 2;
                	}else{
                		crType = 1; 
                	}
                	if (linkToType.equals("1")){ //$NON-NLS-1$
                		crRef.setVersionBindType(1); // Release
                	}else{
                		crRef.setVersionBindType(0); // Current
                	}
                	String bindingLabel = request.getParameter("bindingLabel"); //$NON-NLS-1$
                	if (bindingLabel != null){
                   		crRef.setBindingLabel(bindingLabel);
                	}	
            	}
            	// Document links drop any URI, so only one kind of target stays on the
            	// relationship.
            	crRef.setURIValue(null);
            	
            	// Cascade Delete
            	String cascadeDelete = request.getParameter("cascadeDelete");  //$NON-NLS-1$
            	// Cascade delete keeps its old value when the field is absent or empty, which is
            	// what happens when the select is disabled.
            	if (cascadeDelete != null && cascadeDelete.length() > 0)
            	{
            	    crRef.setCascadeDelete(Integer.parseInt(cascadeDelete));
            	}
            	
            	// Prevent delete
            	String preventDelete = request.getParameter("docPreventDelete");  //$NON-NLS-1$
            	// Integer.parseInt throws if docPreventDelete is missing or not numeric.
            	crRef.setPreventDelete(Integer.parseInt(preventDelete));
        	}	
    		crRef.setComponentRelationshipType(crType);
	       	
        	// Copy to reservation
    		String copyToResv = request.getParameter("copyToReservation");  //$NON-NLS-1$
    		// Any value other than 0 counts as yes.
    		if (copyToResv.equals("0")){ //$NON-NLS-1$
        		crRef.setCopyToReservation(false);
            }else{
        		crRef.setCopyToReservation(true);
            }
    		String name = request.getParameter("Name"); //$NON-NLS-1$
    		crRef.setName(name);
    		
            //get all property values and save them into Output XML document
    		super.onSubmit(request, response);
    	}
    }

    
    /**
     * Sets the properties cache key of an existing component relationship
     * before resolving the class name
     */
    public String getClassName() throws Exception
    {
 		// Before the base lookup, the property cache key is pointed at this relationship's output
 		// XML for types other than 28; type 28 keeps whatever key the base page uses.
 		if(nType != 28){
 			propCacheKey = "OutputXML" + crRef.getComponentRelationship().getObjectReference().getObjectIdentity(); //$NON-NLS-1$
 		}
   		return super.getClassName();
    }
    
    
	public boolean isFinished() {
		return isFinished;
	}

    /**
     * Removes the output XML under the same key getOutputXML reads. For types other than 28 it
     * does nothing when crRef is null.
     */
    private void clearCachedData() throws Exception
    {
    	if(nType == 28){
    		adp.setWindowProperty("OutputXML", null, false); //$NON-NLS-1$
    	}else if (crRef != null){
    		adp.setWindowProperty("OutputXML" + crRef.getComponentRelationship().getObjectReference().getObjectIdentity(), null, false); //$NON-NLS-1$
    	}
	}
   
    
   /**
    * The info page never offers Apply; other types defer to the base page.
    */
   public boolean isApplyButtonRequired() throws Exception
   {
       if (nType == 30){
    	   return false;
       }else{
    	   return super.isApplyButtonRequired();
       }
   }
    
   /**
    * For type 29 this returns the clone made in onStartPage, not the list entry.
    */
   public ComponentRelationshipRef getComponentRelationshipRef()
   {
		return crRef;
   }
   
   /**
    * Path label for the parent document. For a saved parent it loads the parent's properties and
    * shows version and status, taken from the parentId, majorVersion, minorVersion and
    * versionStatus page parameters when parentId is given, or from cdState otherwise. For an
    * unsaved parent, render writes the path title and the stored label directly.
    */
   public class ParentDocumentPathModule extends WcmPathLabel
   {
	    private String pathLabel;
	    /**
	     * Switched to wcmPathLabel on the info page; render uses it only for an unsaved parent.
	     */
	    private String cssClass = "wcmClassPathLabel"; //$NON-NLS-1$
	    
	    public ParentDocumentPathModule() throws Exception
	    {
	        super(5);
	    }
	    
	    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	    {
	    	int majorVersion;
	    	int minorVersion;
	    	int verStatus;
    		if (cdState.objectID != null){
    			String parentId = controller.getPageParameterString("parentId"); //$NON-NLS-1$
    			if(parentId == null){
    				parentId = cdState.objectID;
    				majorVersion = cdState.majorVersion;
    				minorVersion = cdState.minorVersion;
    				verStatus = cdState.versionStatus;
    			}else{
        			majorVersion = Integer.parseInt(controller.getPageParameterString("majorVersion")); //$NON-NLS-1$
        			minorVersion = Integer.parseInt(controller.getPageParameterString("minorVersion")); //$NON-NLS-1$
        			verStatus = Integer.parseInt(controller.getPageParameterString("versionStatus"));			 //$NON-NLS-1$
    			}
	     		setXML(adp.getProperties(cdState.objectStoreName, parentId, BaseObject.TYPE_DOCUMENT,  null, false));
	    		String[] versionStatus = adp.getVersionStatusLookups(cdState.objectStoreName);
	    		// The status lookup array is read at status minus 1, so status 1 reads element 0.
	    		setLabelInfo(new WcmString(locale, "server.ParentDocumentPathModule.VersionInfoLabel", "(Version {0}.{1}, {2})", String.valueOf(majorVersion), String.valueOf(minorVersion), versionStatus[verStatus - 1])); //$NON-NLS-1$ //$NON-NLS-2$
	    	}
	    	pathLabel = wsParentDocument.toString(locale, parentDocLabel);
    		setPathTitle(pathLabel);
	   		// On the info page only the local cssClass changes and the title CSS class is not set;
	   		// other types apply wcmClassPathLabel to the title.
	   		if(nType == 30){
	        	cssClass = "wcmPathLabel"; //$NON-NLS-1$
	    	}else{
	    		setPathTitleCssClass(cssClass);
	    	}	
	    }
	
	    public void render(Writer w) throws Exception
	    {
	    	// An unsaved parent has no object to load, so its label is written by hand, with the
	    	// undefined-name text when the label is null or empty.
	    	if (cdState.objectID != null){
	    		super.render(w);
	    	}else{
	        	String docTitle = cdState.objectLabel;
	        	if(docTitle==null || docTitle.length()==0){
	        	   docTitle = wsUndefinedName.toString(locale);
	        	}
	        	w.write("<span href class=\"" + cssClass + "\">"); //$NON-NLS-1$
	        	w.write(pathLabel+":&nbsp;&nbsp;"); //$NON-NLS-1$
	        	w.write("</span>");   //$NON-NLS-1$
	        	w.write("<span href class=\"wcmPathLinkEnd\">"); //$NON-NLS-1$
	        	w.write(WcmEncodingUtil.encodeHTML(docTitle));
	        	w.write("</span>");   //$NON-NLS-1$
	    	}
	    }
	}
   
   /**
    * Path label for the child on the info page. For a document link with a child set, it loads the
    * child's properties and uses the base render. For a URI link it writes a link to the URI, and
    * for a document link with no child it writes the not-set text.
    */
   public class ChildDocumentPathModule extends WcmPathLabel
   {
	   private String pathLabel;
	   private boolean usePathLabel = false;
	   
	   public ChildDocumentPathModule() throws Exception
	    {
	    }
	    
	   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	    {
		   pathLabel = wsChildDocument.toString(locale, childDocLabel);
		   if (crRef.getComponentRelationshipType() != 3){
		       setPathTitle(pathLabel);
		   	   Document doc = crRef.getChildComponent();
		   	   if (doc != null){
			   	   ChildComponentRef childRef = getChildComponentReference();
			   	   // Only pinned (type 0) links show the version number next to the child.
			   	   if (crRef.getComponentRelationshipType() == 0){
			   	    	setLabelInfo(wsVersionInfo.toString(locale, String.valueOf(childRef.majorVersionNumber), String.valueOf(childRef.minorVersionNumber)));
			   	   }
			   	   setXSLParameter("documentNameProperty", "Name"); //$NON-NLS-1$ //$NON-NLS-2$
				   // When cdState is read-only, the info link mode is set to readonly; otherwise
				   // it is empty.
				   setXSLParameter("infoLinkMode", cdState.getIsReadOnly() ? "readonly" : ""); //$NON-NLS-1$ //$NON-NLS-2$
				   setReturnUrl(WcmUi.encodeWindowId(request, getBaseUrl()));
				   setShowInfoIcon(true);
				   org.w3c.dom.Document propertiesDoc = adp.getProperties(childRef.getObjectStoreName(), childRef.getObjectId(), BaseObject.TYPE_DOCUMENT,  null, false);
				  	  setXML(propertiesDoc);
			   	   usePathLabel = true;
		   	   }
		   }
	    }
	 
	    public void render(Writer w) throws Exception
	    {
	    	if (usePathLabel){
	    		super.render(w);
	    	}else{
	    		w.write("<span class=\"wcmPathLabel\">"); //$NON-NLS-1$
	    		w.write(pathLabel+":&nbsp;&nbsp;"); //$NON-NLS-1$
	    		w.write("</span>");   //$NON-NLS-1$
	    		if (crRef.getComponentRelationshipType() == 3){
		    		String encodedUri = WcmEncodingUtil.encodeHTML(crRef.getURIValue());
		    		w.write("<a target=\"_blank\" href=\"" + encodedUri + "\" title=\"" + encodedUri + "\" class=\"wcmPathLinkEnd\">"); //$NON-NLS-1$ //$NON-NLS-2$
		    		w.write(encodedUri);
		    		w.write("</a>");   //$NON-NLS-1$
	    		}else{
		    		w.write("<span class=\"wcmPathLinkEnd\">"); //$NON-NLS-1$
		    		w.write(wsDocumentNotSet.toString(locale));
		    		w.write("</span>");   //$NON-NLS-1$
	    		}
	    	}
	    }
	}
   
   /**
    * Holds what the form needs about the child document, read once from its class descriptions:
    * ids, title, version numbers, class id, and whether the ComponentBindingLabel property is
    * visible, hierarchical or offers a flat choice list. getChildComponentReference caches one
    * instance per child.
    */
   private class ChildComponentRef
   {
	   private String objectStoreName;
	   private String objectId;
	   private String objectLabel;
  	   private int majorVersionNumber;
  	   private int minorVersionNumber;
	   private String classId;
	   private String bindingLabelName;
	   private String choiceId;
	   private boolean isHierarchical = false;
	   /**
	    * Stays true unless the class has a ComponentBindingLabel description whose ishidden text
	    * is not 1.
	    */
	   private boolean isHidden = true;
	   private ListOrderedMap choiceListMap;

	   public ChildComponentRef(Document childDocument) throws Exception
	   {
   			ObjectReference oRef = childDocument.getObjectReference();
  			org.w3c.dom.Document propDescsXML = adp.getClassProperties(oRef.getObjectStoreIdentity(), oRef.getClassIdentity(), false);
    		// The object store name and class id are read from the description XML, while the
    		// object id comes from the reference.
    		Node objectStoreNode = XMLNodeUtil.getSelectNode(propDescsXML, "response/objectset/objectstore"); //$NON-NLS-1$
    		objectStoreName = XMLNodeUtil.getChildNodeText(objectStoreNode, "name"); //$NON-NLS-1$ 
    		objectId = oRef.getObjectIdentity();
    		objectLabel = getChildDocumentTile(childDocument);
    		majorVersionNumber = childDocument.get_MajorVersionNumber();
    		minorVersionNumber = childDocument.get_MinorVersionNumber();
        	Node classDescNode = XMLNodeUtil.getChildNode(objectStoreNode, "classdesc"); //$NON-NLS-1$  
        	classId = XMLNodeUtil.getChildNodeText(classDescNode, "id");  //$NON-NLS-1$ 
            ArrayList propDescList = XMLNodeUtil.getSelectNodeList(classDescNode, "propdescs/propdesc");  //$NON-NLS-1$ 
            Node propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "ComponentBindingLabel"); //$NON-NLS-1$ //$NON-NLS-2$
            if (propDescNode != null){
	    		isHidden = XMLNodeUtil.getChildNodeText(propDescNode, "ishidden").equals("1");  //$NON-NLS-1$ //$NON-NLS-2$
	    		if (!isHidden){
	        		bindingLabelName = XMLNodeUtil.getChildNodeText(propDescNode, "name");  //$NON-NLS-1$ 
	        		Node choicesNode = XMLNodeUtil.getChildNode(propDescNode, "choices");  //$NON-NLS-1$ 
	        		if (choicesNode != null){
	        			choiceId = XMLNodeUtil.getChildNodeText(choicesNode, "id");  //$NON-NLS-1$ 
	        			String isHierarchicalChoiceList = XMLNodeUtil.getChildNodeText(propDescNode, "ishierarchical");  //$NON-NLS-1$
	        			// Hierarchical lists are resolved later, one value at a time, through
	        			// getChoiceItemLabel. Flat lists are copied here into choiceListMap, keyed
	        			// by value in document order.
	        			if (isHierarchicalChoiceList != null && isHierarchicalChoiceList.equals("1")){  //$NON-NLS-1$
	        				isHierarchical = true;
	        			}else{
	    		    		choiceListMap = new ListOrderedMap();
	    	   				ArrayList choiceList  = XMLNodeUtil.getSelectNodeList(choicesNode, "choice");  //$NON-NLS-1$
	    					for (int i = 0 ; i < choiceList.size(); i++){
	    						Node choiceNode = (Node)choiceList.get(i);
	    						String name = XMLNodeUtil.getChildNodeText(choiceNode, "name");  //$NON-NLS-1$
	    						String value = XMLNodeUtil.getChildNodeText(choiceNode, "value");  //$NON-NLS-1$
	    						// A repeated value replaces the stored name but keeps its first
	    						// position in the ListOrderedMap.
	    						choiceListMap.put(value, name);
	    					}
	        			}
	        		}
	    		}
            }	   		
	    }

	   public String getObjectStoreName()
	   {
	   		return objectStoreName;
	   }
	   
	   public String getObjectId()
	   {
	   		return objectId;
	   }
	   
	   public String getObjectLabel()
	   {
	   		return objectLabel;
	   }
	   
	   public String getClassId()
	   {
	       return classId;
	   }
	   
	   public String getBindingLabelName()
	   {
	       return bindingLabelName;
	   }
	   
	   public String getChoiceId()
	   {
	       return choiceId;
	   }
	   
	   public ListOrderedMap getBindingLabelChoiceListMap()
	   {
	       return choiceListMap;
	   }
	   
	   public boolean getIsHierarchicalBindingLabel()
	   {
	       return isHierarchical;
	   }
	   
	   public boolean getIsHiddenBindingLabel()
	   {
	       return isHidden;
	   }
   }
}
