/*
 * Removes the selected child component relationships from a compound document that is being
 * edited. initialize() gets the data provider, the compound document state (looked up by the
 * compoundDocumentStateKey page parameter) and the multi-select state, then builds the link bar.
 * onStartPage() runs the permission check before any rendering. onRemove() changes each selected
 * entry in the state's temporary maps and list, saves the changes at once only in mode 0, puts
 * back any entry that failed, and then either redirects or opens the exception page. The inner
 * list view renders the current selection as the list of items to be removed.
 */
package com.fentanix.wcm.apps.server.ui.operation.compounddocument;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.compounddocument.ChildDocumentsListView;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.compounddocument.ComponentRelationshipRef;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentState;
import com.fentanix.wcm.apps.server.util.compounddocument.CompoundDocumentUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;

public class RemoveChildrenOperation extends WcmWorkplaceLayoutModule 
{
    private static final WcmString wsOperationTitle = new WcmString(
        "server.RemoveChildrenOperation.OperationTitle",
        "Remove {0}");

    private static final WcmString wsRemoveText = new WcmString(
        "server.RemoveChildrenOperation.AcceptText",
        "To Remove, click {0}Remove{1}");
    
    private static final WcmString wsExitText = new WcmString(
        "server.RemoveChildrenOperation.ExitText",
        "To exit, click {0}Exit{1}");
 
    private static final WcmString wsCloseText = new WcmString(
        "server.RemoveChildrenOperation.CloseText",
        "To close, click {0}Close{1}");
    
    private WcmController controller =null;
    private CompoundDocumentDataProvider cddp = null;
    private CompoundDocumentState cdState = null;
    private MultiSelectState mss = null;
    /**
     * Child module that lists the selected items. It reads objectId, mss and childrenLabel
     * straight from this outer instance.
     */
    private RemoveChildrenListView removeListView = new RemoveChildrenListView();
    private WcmTextLinksBar linksBar = new WcmTextLinksBar();
    /**
     * Comes from the "id" page parameter. When it is non-null, onRemove() replaces the whole
     * multi-selection with this one item.
     */
    private String objectId;
    private String childrenLabel;
    
    public void initialize() throws Exception
    {
        controller = this.getController();
        cddp = (CompoundDocumentDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider");
        // Must run after controller and cddp are set, because the state lookup uses both of them.
        cdState = getCompoundDocumentStateInstance(); 
        objectId  =controller.getPageParameterString("id");
        mss = MultiSelectState.getInstance(getDataStore());
        
        addModule(removeListView,"removeListView");
        addModule(linksBar,"linksBar");
        
        // The localized label fills the operation title, both error messages and the list view's
        // heading.
        childrenLabel = LabelConfiguration.getConfiguredLabelResource("Children", this.locale);
        linksBar.addItem(wsRemoveText.toString(locale), this.getEventUrl("Remove"));
        String returnURL = controller.getPageParameter("returnUrl");
        // A popup gets a link that closes the window. Otherwise the exit link goes to the
        // returnUrl page parameter.
        if (controller.isPopup()) {
            linksBar.addItem(wsCloseText.toString(locale), "javascript:window.close();");
        }
        else {
            linksBar.addItem(wsExitText.toString(locale), returnURL);
        }
        setOperationTitle(wsOperationTitle.toString(locale, childrenLabel));
        setMode(OPERATION_MODE);
        // The banner and footer settings are applied after super.initialize().
        super.initialize();
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
        footerLinksBarModule.setHideLeftAnchors(true);

    }    
    
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	 //permission check 
    	if(this.canRemove()){
    		super.onStartPage(request, response);
    	}else{
    		List exceptionList = new ArrayList();
    		exceptionList.add(new WcmException(this.locale,"server.RemoveChildrenOperation.RemoveError",
    				"User does not have the permission to remove {0}.",childrenLabel));
    		
    		WcmPropertiesUtil.openExceptionPage(exceptionList,controller,this.getName(),false,
    				WcmString.localize(locale,"server.RemoveChildrenOperation.removeWarningPageTitle","Remove {0} - Warning",childrenLabel),null);
    		
    	}
    	
    }
    
    /**
     * Returns false when the state is read-only and true when it has no objectID. Otherwise it
     * asks the authoring provider for the user's access mask on that document.
     */
    private boolean canRemove() throws Exception
    {
    	if(cdState.getIsReadOnly()){
    		return false;
    	}
    	
    	if(cdState.objectID==null){
    		return true;
    	}
    	
    	WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    	int accessMask  = adp.getUserAccess(cdState.objectStoreName, cdState.objectID, BaseObject.TYPE_DOCUMENT, false);
    	// True when either bit is set. For example, a mask of 0x20 gives 0x20 == 32, so the result
    	// is true. A mask of 0x10 fails both tests, so the result is false.
    	return ((accessMask&0x20)==32)|((accessMask&0x10000)==65536);
    }
    
    public void onRemove(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
      ListOrderedMap exceptions = new ListOrderedMap();
      
      //right click to remove an item
      if(objectId !=null){
    	  String element = controller.getPageParameterString("element");
    	  mss.clear();
    	  mss.addItem(objectId, Integer.parseInt(element), "componentrelationship");
      }
      
      List crList = cdState.getTempCRList();
      // The count is taken once and is reused by both loops below. Both loops walk the selection
      // from last to first.
      int count = mss.items.size();
      WcmSitePrefs sitePrefs = WcmWorkplaceConfig.getInstance(controller).getSitePrefs();
        
      for (int i=count-1; i>=0; i--) {
            MultiSelectState.Item item = (MultiSelectState.Item)mss.items.get(i);
            
            // Converts the item's element number into a position in the temporary relationship
            // list.
            int itemIdex = CompoundDocumentUtil.getItemIndex(cdState,item.getElementNumber());
            ComponentRelationshipRef crRef = (ComponentRelationshipRef)crList.get(itemIdex);
            
            int state = crRef.getState();            
            // State 2 entries are only dropped from the new-item map, and state 3 entries only
            // from the modified-item map. Any other state is marked REMOVED and queued in the
            // modified-item map, but only when the class may be edited. If it may not, an
            // exception is recorded under the relationship id.
            switch(state){
              case 2:
            	//remove it from temp new item map
                cdState.getTempNewItemMap().remove(crRef.getId());
                break;
              case 3:
            	//remove it from temp update item map
            	cdState.getTempModifiedItemMap().remove(crRef.getId());            	
                break;
              default:
                if (CompoundDocumentUtil.canEditCompoundDocument(sitePrefs,cddp,cdState.objectStoreName,crRef.getClassId())) {
                    crRef.setState(ComponentRelationshipRef.REMOVED);
                    cdState.getTempModifiedItemMap().put(crRef.getId(), crRef);
                } 
                else{
                	exceptions.put(crRef.getId(),new WcmException(locale,"server.RemoveChildrenOperation.noPermission",
              	          "User does not have the permission to remove {0}.",
              	          crRef.getName()));
                }              
                break;
            } 
        } 
        
        //update child document from database
        if(cdState.getMode() ==0)
        {
        	exceptions.putAll(CompoundDocumentUtil.updateComponentRelationshipItems(cddp,cdState,locale));            
        }
         
        List exceptionList = new ArrayList();
       
      // Second pass. An entry stays in the list when there was a runtime exception or when the
      // entry has its own exception, and a REMOVED mark is then turned back into UNCHANGED. Any
      // other entry is removed from the list.
      for (int i=count-1; i>=0; i--) {
      	 MultiSelectState.Item item = (MultiSelectState.Item)mss.items.get(i);
           
           int itemIdex = CompoundDocumentUtil.getItemIndex(cdState,item.getElementNumber());
           ComponentRelationshipRef crRef = (ComponentRelationshipRef)crList.get(itemIdex);
           
           //either there is runtime exception or operation exception
           if((exceptions.get("runTimeUpdateException") !=null) ||(exceptions.get(crRef.getId())!=null)){
           	if(crRef.getState() == ComponentRelationshipRef.REMOVED){
          	  //change it back in case there is runtime exception
           	 crRef.setState(ComponentRelationshipRef.UNCHANGED);
           	}
           	// A runtime exception is reported for every kept item, with the item's name added.
           	// Otherwise the item's own exception is passed on.
           	WcmException exception = (WcmException)exceptions.get("runTimeUpdateException");
           	if(exception !=null){
         	  exceptionList.add(new WcmException(locale,"server.RemoveChildrenOperation.removeRunTimeException",
					  "Fail to remove Component Relationship {0}:  {1}",
					  crRef.getName(),exception.getLocalizedMessage()));
           	}else{
          	  exceptionList.add(exceptions.get(crRef.getId()));
           	}
           	continue;  //continue the loop
           }
           crList.remove(itemIdex);
        } 
      // The selection is emptied, and both cached XML views of the state are reset to null because
      // the list has changed.
      mss.items.clear();
      cdState.setComponentRelationshipsXML(null);
      cdState.setChildDocumentsXML(null);
      String returnUrl = controller.getPageParameter("returnUrl");
      //populate the exception to exception module
      if(exceptionList.size()>0){    	 
		  WcmPropertiesUtil.openExceptionPage(exceptionList,controller,this.getName(),false,
		          WcmString.localize(locale,"server.RemoveChildrenOperation.removeWarningPageTitle","Remove {0} - Warning",childrenLabel),returnUrl);
      }else{
    	  controller.sendRedirect(returnUrl);
      }
    }

    
    private CompoundDocumentState getCompoundDocumentStateInstance()
            throws Exception {
    	// Looks up the shared state through cddp by the compoundDocumentStateKey page parameter.
    	return CompoundDocumentState.getInstance(cddp, controller.getPageParameter("compoundDocumentStateKey"));
    }
    
    public class RemoveChildrenListView extends ChildDocumentsListView
    {
    	private final WcmString wsTitle = new WcmString(
    	        "server.RemoveChildrenListView.title",
    	        "{0} to be removed from <b>{1}</b>:"
    	        );
    	
        public RemoveChildrenListView()
        {
           super();
        }

      
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            super.onStartPage(request, response);
            // The XSL marks as selected either the single id or all ids from the multi-select
            // state.
            if(RemoveChildrenOperation.this.objectId !=null ){
           	  this.setXSLParameter("selectedItems", RemoveChildrenOperation.this.objectId);
            }else{
           	  this.setXSLParameter("selectedItems", RemoveChildrenOperation.this.mss.getIdsAsString()); 
            }
            // The count never falls below 1. For example, an empty selection still reports 1.
            setItemsCount(RemoveChildrenOperation.this.mss.items.size()>0 ?RemoveChildrenOperation.this.mss.items.size():1);
            setShowItemsFound(false);
            setShowPageSizeDropDown(false);
            setEnableSorting(false);
            // The list XML is the selection's own XML, cast to a DOM Document.
            setXML((Document)RemoveChildrenOperation.this.mss.xml);
            setXSL("list" + File.separator + "RemoveChildrenListView.xsl");
        }

        public void render(Writer w) throws Exception
        { 
            w.write("<table width=\"100%\" cellspacing=\"1\" border=\"0\" cellpadding=\"3\">"); 
            w.write("<tr>"); 
            w.write("<td class=\"wcmListViewItemsFoundText\" colspan=\"8\" height=\"12\">");
            // The heading combines the children label with the HTML-encoded object label.
            w.write(wsTitle.toString(locale,RemoveChildrenOperation.this.childrenLabel,WcmEncodingUtil.encodeHTML(cdState.objectLabel)));
            w.write("</td>");
            w.write("</tr>"); 
            w.write("</table>");
            
            super.render(w);
        }
        /**
         * Points the base list view at the same state instance that the outer operation uses.
         */
        protected CompoundDocumentState getCompoundDocumentState() throws Exception
        {
            return RemoveChildrenOperation.this.getCompoundDocumentStateInstance();
        }
    }

}
