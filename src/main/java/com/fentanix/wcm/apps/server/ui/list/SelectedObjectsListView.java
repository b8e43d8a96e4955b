/*
 * Lists selected objects in a magazine view whose displayed properties and format string come from
 * one object store's preferences. Callers set the object store name and form name, and optionally
 * the link URLs, before onStartPage. The constructor fixes the mode and checkbox name, and
 * initialize loads the workplace config that onStartPage reads. The mode chooses between the
 * inherited XSL template and ObjectsListView.xsl.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SelectedObjectsListView extends WcmItemsListView {
    public static final int MODE_SELECTION = 1;
    public static final int MODE_SELECTED = 2;
	
    protected static final WcmString wsNoItemsToDisplay = new WcmString(
        "server.SelectedObjectsListView.noItemToDisplay", 
        "There are no selected object(s) to display"
    );
    protected static final WcmString wsPath = new WcmString(
        "server.SelectedObjectsListView.path", 
        "{0}"
    );
	
    protected static final String XSL_TEMPLATE = 
        new StringBuffer()
            .append("list")
            .append(File.separator)
            .append("ObjectsListView.xsl").toString();
	
    protected static final String MODULE_NAME = "CurrentSelectedObjectsView";
	
    protected Document domSelectedClassification;
    protected WcmWorkplaceConfig config;
    protected int mode;
    protected String checkboxName;
    protected String formName;
    protected boolean displayReadonly = false;
    protected String objectStoreName;

    /**
     * The mode and checkbox name are fixed here; the module name is the same for every instance.
     */
    public SelectedObjectsListView(int mode, String checkboxName) throws Exception {
        this.mode = mode;
        this.checkboxName = checkboxName;
        setName(MODULE_NAME);
    }

    public void initialize() throws Exception {
        super.initialize();
        config = WcmWorkplaceConfig.getInstance(getController());
    }

    /**
     * Requires initialize to have set config. The form name is null unless setFormName ran first,
     * and the checkbox name reaches the stylesheet only when non-empty.
     */
    public void onStartPage(HttpServletRequest request, 
        HttpServletResponse response) throws Exception {
        super.onStartPage(request, response);

    	 // objectStoreName is whatever setObjectStoreName stored, null if it was never called.
    	 // false sits in the position where the search results view passes its detailed-view flag,
    	 // matching the magazine view set below.
    	 WcmObjectStorePrefs osp = configListViewPrefs(objectStoreName, false);

        setDetailedView(false); //(magazine by default)

        setPageSize(config.getCommonPrefs().getMagazinePageSize());

        PrefsLabel pathLabel = LabelConfiguration.getConfiguredLabel(
            "Path");
        String path = wsPath.toString(locale, 
            new String[]{pathLabel.getResource(locale)});
        setColumnLabels(new String[]{path});
        setDisplayedProperties(new String[]{"PathName"});
        setDisplayedProperties(osp.getMagazineProps());
                
        // The per-item text comes from the object store's localized format string.
        setMagazineViewFormatString(osp.getMagazineFormatString(locale));
       
        setShowItemsFound(false);
       
        setInfoLinkMode(true);
        setFolderNameProperty("FolderName");
        
        // Besides setInfoLinkMode, the stylesheet receives infoLinkMode as "readonly".
        setXSLParameter("infoLinkMode", "readonly");       
        setHideButtonsInInfo(true);
        setShowSelectReleasedVersionLink(false);

		// set form object name
		setXSLParameter("formName", getFormName());

	    // setup not item text string for the page
	    setNoItemsText(wsNoItemsToDisplay);

	    // register the check box name for xsl
	    if (checkboxName != null && checkboxName.length() > 0)
	        setXSLParameter("checkBoxName", checkboxName);
    }
    
    public void setObjectStoreName(String objectStoreName) {
        this.objectStoreName = objectStoreName;
    }
	
    public void setFormName(String formName) { this.formName = formName; }
 	 public String getFormName()              { return formName;         }

    public void setDisplayReadonly(boolean value) { this.displayReadonly = value; }
   
 	 protected String getXSLTemplate() {
        // Any mode other than MODE_SELECTION, including MODE_SELECTED, selects
        // ObjectsListView.xsl.
        return mode == MODE_SELECTION ? super.getXSLTemplate() : XSL_TEMPLATE;
    }

    public void setRemoveUrl(String label, String url)
    {
        setXSLParameter("removeLabel", label);
        setXSLParameter("removeLinkURL", url);
    }
    
    /**
     * Uses the same two parameter names as an add-to-shortcuts link, so the replace label and URL
     * land in that slot of the stylesheet.
     */
    public void setReplaceUrl(String label, String url)
    {
    	 setXSLParameter("addToShortcutsLabel", label);
    	 setXSLParameter("addToShortcutsURL", url);
    }
    
    /**
     * Up and down links each take a label and URL parameter pair, so a caller enables each one
     * separately.
     */
    public void setUpUrl(String label, String url)
    {
    	 setXSLParameter("upLabel", label);
    	 setXSLParameter("upURL", url);
    }
    
    public void setDownUrl(String label, String url)
    {
    	 setXSLParameter("downLabel", label);
    	 setXSLParameter("downURL", url);
    }
    
    public void setSelectURL(String url)
    {
    	 setXSLParameter("selectURL", url);
    }
}
