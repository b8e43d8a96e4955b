/*
 * Shows the child component relationships of a compound document as a paged XML list, and lets the
 * user reorder them or run multi-select actions on them. It reuses the parent view's lifecycle.
 * initialize subscribes to the move, remove and update-failure global events, then lets
 * super.initialize load the shared CompoundDocumentState. onStartPage pins the sort column to
 * ComponentSortOrder before the parent builds or reuses the relationship list and XML. Move
 * handlers turn a posted element number into a list index and reorder the state's temporary list,
 * calling updateComponentRelationshipItems when the state's mode is 0, then clear the cached XML
 * so the next render rebuilds it.
 */
package com.fentanix.wcm.apps.server.ui.list.compounddocument;

import com.fentanix.api.collection.EngineSet;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.presentation.util.ActionLink;
import com.fentanix.wcm.apps.server.ui.MultiSelectMenu;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.compounddocument.ComponentRelationshipRef;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;

/**
 * This view class represents the Child Documents List in the compound document detailed view.
 * It extends functionality of ParentDocumentsListView.
 * 
 */

public class ChildDocumentsListView extends ParentDocumentsListView { 
	/**
	 * The {0} placeholder is filled in onStartPage with the localized "Children" label.
	 */
	private static final WcmString wsNoItemsFound = new WcmString("server.ChildDocumentsListView.noItemsFound",
        "There are no {0} for the selected document.");
    /**
     * Holds the multi-select selection. Its xml field is pointed at the current relationship XML
     * on every render, and the selection is cleared whenever that XML is rebuilt.
     */
    private MultiSelectState mms;

	public void initialize() throws Exception {
		subscribeGlobalEvent("MoveFirst");
		subscribeGlobalEvent("MoveUp");
		subscribeGlobalEvent("MoveDown");
		subscribeGlobalEvent("MoveLast");
		
		subscribeGlobalEvent("Removed");
		subscribeGlobalEvent("UpdateFailure");

		super.initialize();
        // Obtained only after super.initialize has run, so mms stays null until initialize
        // completes and setComponentRelationshipXML depends on it.
        mms = MultiSelectState.getInstance(getDataStore());		
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Setting a sort column before super.onStartPage means the parent's configureListView
		// finds a non-null column and does not substitute the "!" placeholder.
		setSortColumn("ComponentSortOrder");
		// Re-applies the current order through the overridden setSortOrder, which also stores it
		// in cdState.
		setSortOrder(getSortOrder());
		super.onStartPage(request, response);
		// Runs after super.onStartPage so it overrides the parent, which enables sorting, and
		// keeps the list in component order.
		setEnableSorting(false);
		
        // Overrides the prefixed key the parent set, matching the unprefixed key this class uses
        // in getCompoundDocumentState.
        setXSLParameter("compoundDocumentStateKey", aState.selectedID);
        // Read after super.onStartPage, whose setComponentRelationshipXML call rebuilds this
        // document if clearXML had nulled it.
        setXSLParameter("childDocumentsXML", cdState.getChildDocumentsXML());
        		
		String childrenLabel = LabelConfiguration.getConfiguredLabelResource("Children", locale);
		setNotItemsTextString(wsNoItemsFound.toString(locale, childrenLabel));
		setIncludeIdForGetContent(true);
		setXSL("list" + File.separator +"ChildDocumentsListView.xsl");

	}

    /**
     * Same columns as the parent view plus a LinkTo column. Labels must stay in the same order as
     * the properties.
     */
    protected void setListViewColumns() {
        setDisplayedProperties(new String[] {
			"MajorVersionNumber",
			"MinorVersionNumber",
			"Name",
			"LinkTo"});
                               
        setColumnLabels(new String[] {
			LabelConfiguration.getPropertyLabel("MajorVersionNumber",locale),
			LabelConfiguration.getPropertyLabel("MinorVersionNumber", locale),
			LabelConfiguration.getConfiguredLabelResource("LinkName",locale),
			LabelConfiguration.getConfiguredLabelResource("LinkTo",locale)});
	}

    /**
     * Only the relationships XML is tested for null, so both child documents are rebuilt together.
     * clearXML nulls both, keeping them in step.
     */
    protected void setComponentRelationshipXML() throws Exception {
		Document xml = cdState.getComponentRelationshipsXML();

		if(xml == null) {
            xml = CompoundDocumentUtil.getComponentRelationshipsXML(crList, pageSize, currentPage, locale);
            cdState.setComponentRelationshipsXML(xml);
            cdState.setChildDocumentsXML(CompoundDocumentUtil.getChildDocumentsXML(crList, pageSize, currentPage, prefs.getDocumentNameProperty()));
			// Drops any selection made against the previous XML so no stale entries survive the
			// rebuild.
			mms.clear();
		}

		// Assigned on every render, cached or not, so the selection state always refers to the XML
		// being displayed.
		mms.xml = xml;
		setXML(xml);
	}

	/**
	 * Returns null for a document that is not compound. The parent then stores no page iterator.
	 * The fetch asks for pageSize + 2 items in the current sort direction.
	 */
	protected EngineSet getComponentRelationshipItems() throws Exception {
		if(cdState.isCompoundDocument)  {
            return CompoundDocumentUtil.getChildComponentRelationships(cddp, 
                                                                    cdState.objectStoreName, 
                                                                    cdState.objectID, 
                                                                    ascending, 
                                                                    pageSize + 2);
		} 
                                                                
		return null;
	}

	/**
	 * Clears only the child caches; the parent-documents XML held in the same state is left alone.
	 */
	protected void clearXML()
	{
	    cdState.setComponentRelationshipsXML(null);
		cdState.setChildDocumentsXML(null);
	}

    protected List getComponentRelationshipItemList() throws Exception
    {
        return CompoundDocumentUtil.getComponentRelationshipList(cdState);
    }

    /**
     * Collects the checked rows and opens the chosen multi-select action in a popup.
     */
    public void onAction(HttpServletRequest request, HttpServletResponse response) throws Exception{
        MultiCDSelectMenu.handleOnActionEvent(request, mms, getController(), cdState.objectStoreName, this);
    }

    /**
     * Each move handler passes a type code to moveItem: 0 first, 1 up, 2 down, 3 last.
     */
    public void onMoveFirst(GlobalEvent e) throws Exception  {
        moveItem(0, e);
    }

    public void onMoveUp(GlobalEvent e) throws Exception  {
        moveItem(1, e);
    }

    public void onMoveDown(GlobalEvent e) throws Exception  {
        moveItem(2, e);
    }

    public void onMoveLast(GlobalEvent e) throws Exception  {
        moveItem(3, e);
    }

	// type: 0 = first, 1 = up, 2 = down, 3 = last
	private void moveItem(int type, GlobalEvent e) throws Exception  {
		HttpServletRequest request = e.request;
		// The element parameter must be an integer string. Absent or non-numeric input makes
		// Integer.parseInt throw before any state changes.
		String element = request.getParameter("element");
        int index = CompoundDocumentUtil.getItemIndex(cdState, Integer.parseInt(element));

		// The permission check runs before any reordering. If it is denied, the temp list is
		// untouched and a warning page opens instead.
		if(canMoveItem(index)) {
			int newIndex = index;
			switch(type)  {
				case 0:
                    newIndex = CompoundDocumentUtil.moveFirst(cdState, index);
					break;
                
                case 1:					
                    newIndex = CompoundDocumentUtil.moveUp(cdState, index);					
                    break;
                
				case 2:
                    newIndex = CompoundDocumentUtil.moveDown(cdState, index);
					break;				
                
                case 3:				
                    // Moving to last needs a reference to the final relationship, looked up once
                    // and cached in the state. With a page iterator it is fetched from the data
                    // provider; otherwise the last loaded item is used, e.g. crList.get(4) for a
                    // five-item list.
                    if (cdState.getLastCRRef() == null) {
                        if (cdState.getCRListPageIterator() != null && cdState.objectID != null) {
                            cdState.setLastCRRef(CompoundDocumentUtil.getLastComponentRelationshipObjectRef (
                                                                                                    cddp, 
                                                                                                    cdState.objectStoreName, 
                                                                                                    cdState.objectID));
                        }
                        else {
                            cdState.setLastCRRef((ComponentRelationshipRef)crList.get(crList.size() - 1));
                        }
                    }
                    newIndex = CompoundDocumentUtil.moveLast(cdState, index);                    
                    break;               
			}

			// If the util returned the same index, nothing is saved and the cached XML is kept.
			if(newIndex != index) {
                // Only mode 0 writes the new order through updateComponentRelationshipItems here.
                // In other modes only the temporary list is reordered.
                if(cdState.getMode() == 0) {
                    ListOrderedMap exceptions = CompoundDocumentUtil.updateComponentRelationshipItems (
                                                                                                    cddp, cdState, 
                                                                                                    locale);
                    if(exceptions.size() > 0)  { 
                        List exceptionList = new ArrayList();
                        // The "runTimeUpdateException" entry gets its own message naming the moved
                        // relationship at newIndex. The state is then cleared and paging reset to
                        // page 1. Any other collected exceptions are reported unchanged.
                        WcmException exception = (WcmException) exceptions.get("runTimeUpdateException");
                        if(exception != null)  {
                            ComponentRelationshipRef crRef = (ComponentRelationshipRef)cdState.getTempCRList().get(newIndex);
                            exceptionList.add(new WcmException(locale, 
                                                    "server.ChildDocumentsListView.moveRunTimeException", 
                                                        "Fail to move Component Relationship {0}:  {1}." + 
                                                        "   The Compound Document data has been refreshed.",
                                                        crRef.getName(),
                                                        exception.getLocalizedMessage()));
                                                        
                             cdState.clear();
                             setCurrentPage(1);
                        }
                        else {
                            exceptionList.addAll(exceptions.values());
                        }
                    
                        WcmPropertiesUtil.openExceptionPage(exceptionList,
                                                                    getController(),
                                                                    getName()); 
                    }
                } 

				// Runs whether or not the update failed, so the next render rebuilds the XML from
				// the reordered or cleared state.
				clearXML();
			}

		}
		else {
			 List exceptionList = new ArrayList();
			 exceptionList.add(new WcmException(locale, "server.ChildDocumentsListView.noAddPermission",
				"User does not have the permission to move the {0}.", 
				LabelConfiguration.getConfiguredLabelResource("ChildDocument", locale)));  
			 WcmPropertiesUtil.openExceptionPage(exceptionList, 
											getController(), 
											getName(), 
											true, 
											WcmString.localize(locale, 
											"server.ChildDocumentsListView.warningPageTitle", 
											"Modify Order - Warning"), 
											null);
		}
	}

	/**
	 * Editing requires a writable state and either no object ID or right 2L on the document. A
	 * class-level check on the relationship at index then follows. index must be within the temp
	 * list or get throws.
	 */
	private boolean canMoveItem(int index) throws Exception {
		WcmAuthoringDataProvider adp = 
				(WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");     
		

		boolean canEdit = !cdState.getIsReadOnly() && (cdState.objectID == null || 
				adp.getSecurityRight(cdState.objectStoreName, cdState.objectID, 
                                    BaseObject.TYPE_DOCUMENT, 
                                    2L, 
                                    false));

		if(canEdit) {
            ComponentRelationshipRef crRef = (ComponentRelationshipRef)cdState.getTempCRList().get(index); 
			canEdit = CompoundDocumentUtil.canEditCompoundDocument(sitePrefs, cddp, cdState.objectStoreName, crRef.getClassId());
		}

		return canEdit;
	}

    public void onRemoved(GlobalEvent e) throws Exception{
        // Start index of the current page: page 3 with page size 10 gives 20.
        int currentPage = cdState.getCurrentPage();
        int index = (currentPage - 1) * cdState.getPageSize();
        int size = crList.size();
        
        // With fewer than pageSize + 2 items loaded and a page iterator available, the list is
        // fetched again through the util.
        if(size < cdState.getPageSize()+2 && cdState.getCRListPageIterator() != null) {
            CompoundDocumentUtil.getComponentRelationshipList(cdState);
        }
        
        // Steps back a page when the current page starts past the end. For example, 20 items on
        // page 3 at size 10 gives index 20 >= 20, so page 2. Page 1 never steps back.
        if(index >= size && currentPage > 1 && size == crList.size()) {
            cdState.setCurrentPage(--currentPage);
        }
    }

	public void onUpdateFailure(GlobalEvent e) throws Exception{
		// Only a stored Boolean true triggers the reset. A null or false value leaves the view as
		// is.
		Boolean refresh = (Boolean) cdState.getValue("refresh");
		
		if(refresh != null && refresh == true) {
            cdState.clear();
            setCurrentPage(1);
            getController().sendRedirect(getEventUrl("refresh"));    
		}
    }
    
    /**
     * Child state is keyed by the selected ID alone, separate from the parent view's
     * "parentDocumentState"-prefixed key.
     */
    protected CompoundDocumentState getCompoundDocumentState() throws Exception  {
        return CompoundDocumentState.getInstance(cddp, aState.selectedID);
    }	
    
    public static class MultiCDSelectMenu extends MultiSelectMenu  {
        
        public static void handleOnActionEvent(
            HttpServletRequest request, 
            MultiSelectState mss, 
            WcmController controller, 
            String objectStoreName, 
            WcmUiModule module) throws Exception  {
            
            // Earlier selections are dropped first, so the selection holds only this request's
            // checked rows.
            mss.clear();
            mss.objectStoreName = objectStoreName;
            
            String[] selected = request.getParameterValues("selectCheckBox");
            
            if(selected != null) {                
                for(int i = 0; i < selected.length; i++)  {  
                    String item = selected[i];
                    // Each checkbox value must be "id:index". A value without a colon makes
                    // nextToken throw, and a non-numeric index makes parseInt throw.
                    StringTokenizer st = new StringTokenizer(item, ":");
                    String id = st.nextToken();
                    String index = st.nextToken();
                    
                    mss.addItem(id, Integer.parseInt(index), "componentrelationship");
                }
            }
            
            String actionId = request.getParameter("multiSelectAction");
            // The action definition comes from the multiSelectAction parameter and supplies the
            // popup size. Its URL is resolved against the module's base path.
            ActionDefinition action = ActionConfiguration.getMultiSelectActionDefinition(actionId);
            ActionLink actionLink = new ActionLink(action);
            actionLink.setReturnURL(module);
            actionLink.setObjectStoreName(objectStoreName);
            String url = actionLink.getActionURL(true);           
            WcmURLBuilder destinationUrl = new WcmURLBuilder(module.getBasePath() + "/" + url);
            
            // The page's id parameter, when present, is forwarded as compoundDocumentStateKey so
            // the popup can locate the same state.
            if(controller.getPageParameterString("id") != null) {
                destinationUrl.addParameter("compoundDocumentStateKey", controller.getPageParameterString("id"));
            }
            
            controller.openPopup(destinationUrl.toString(), "", 
                                    action.getMultiSelectPopupWidth(), 
                                    action.getMultiSelectPopupHeight());
        }        
    }
}
