/*
 * Lists selected classification folders in a magazine view, either through the inherited XSL
 * template (selection mode) or ClassificationListView.xsl (any other mode). The constructor fixes
 * the mode and checkbox name. initialize loads the configured Classifications label and the
 * workplace config, which onStartPage then reads, so initialize must come first. onStartPage sets
 * up the columns, a per-item message built from the localized wsMessage, and stylesheet
 * parameters. The setters for the form name and link URLs feed stylesheet parameters, and
 * setFormName must run before onStartPage to take effect.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.info.records.RMInfoPage;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SelectedClassificationListView extends WcmItemsListView {
    /**
     * Only getXSLTemplate compares the mode, and any value other than MODE_SELECTION,
     * MODE_SELECTED included, selects XSL_TEMPLATE.
     */
    public static final int MODE_SELECTION = 1;
    public static final int MODE_SELECTED = 2;
	
    protected static final WcmString wsNoItemsToDisplay = new WcmString(
        "server.SelectedClassificationListView.noItemToDisplay", 
        "There are no selected {0} to display"
    );
    /**
     * onStartPage fills {1} with the classifications label and keeps {0} and {2} as slots for the
     * magazine format.
     */
    protected static final WcmString wsMessage = new WcmString(
        "server.SelectedClassificationListView.exit", 
        "Record will be filed in {0}. The record {1} identifier is {2}."
    );
    protected static final WcmString wsPath = new WcmString(
        "server.SelectedClassificationListView.path", 
        "{0}"
    );
	
    /**
     * Built with the platform separator, e.g. list/ClassificationListView.xsl where the separator
     * is a slash.
     */
    protected static final String XSL_TEMPLATE = 
        new StringBuffer()
            .append("list")
            .append(File.separator)
            .append("ClassificationListView.xsl").toString();
	
    protected static final String MODULE_NAME = "CurrentSelectedClassificationView";
	
    protected Document domSelectedClassification;
    protected WcmWorkplaceConfig config;
    protected int mode;
    protected String checkboxName;
    protected String formName;
    protected boolean displayReadonly = false;
    private PrefsLabel classificationsLabel;

    public SelectedClassificationListView(int mode, String checkboxName) 
    throws Exception {
        this.mode = mode;
        this.checkboxName = checkboxName;
        setName(MODULE_NAME);
    }
    
    public void initialize() throws Exception {
        super.initialize();
        classificationsLabel = LabelConfiguration.getConfiguredLabel(
            "Classifications");
        config = WcmWorkplaceConfig.getInstance(getController());
    }

    /**
     * Needs config and classificationsLabel from initialize. The formName parameter takes whatever
     * setFormName stored, null if it was never called. The checkbox name is passed to the
     * stylesheet only when it is non-empty.
     */
    public void onStartPage(HttpServletRequest request, 
        HttpServletResponse response) throws Exception {
        super.onStartPage(request, response);

        setDetailedView(false); //(magazine by default)

        setPageSize(config.getSitePrefs().getMagazinePageSize());
        
        PrefsLabel pathLabel = LabelConfiguration.getConfiguredLabel(
            "Path");
        String path = wsPath.toString(locale, 
            new String[]{pathLabel.getResource(locale)});
        PrefsLabel classificationLabel = LabelConfiguration.getConfiguredLabel(
            "Classification");
        setColumnLabels(new String[] {path, RMInfoPage.wsClassificationID.toString(locale, classificationLabel.getResource(locale))});
        // Properties match the column labels by position: PathName goes under the path label and
        // RMClassificationID under the classification ID label.
        setDisplayedProperties(new String[]{"PathName", "RMClassificationID"});
        // The args pass "{0}" and "{1}" through as literal text. With a label of Classifications
        // the result reads "Record will be filed in {0}. The record Classifications identifier is
        // {1}.", leaving two slots for the magazine format.
        String [] args = {"{0}", classificationsLabel.getResource(locale), "{1}"};
        String oldMessageFormat = wsMessage.toString(locale, args);
        // Doubling single quotes (don't becomes don''t) keeps apostrophes from the localized text
        // literal under message-format quoting, where a lone quote would open a quoted section and
        // hide the slots.
        String newMessageFormat = 
            WcmStringEditor.replace(oldMessageFormat, "'", "''", true);
       setMagazineViewFormatString(newMessageFormat);

       setSelectedObjects("folder");
       setShowItemsFound(false);
       
       setInfoLinkMode(true);
       setFolderNameProperty("FolderName");
       
       setHideButtonsInInfo(false);
       setShowSelectReleasedVersionLink(false);
       // set the xsl parameter named hideButtonsInInfo
       setXSLParameter("hideButtonsInInfo", true);
       
	 	 // set form object name
	 	 setXSLParameter("formName", getFormName());

       // setup not item text string for the page
       super.setNotItemsTextString(
            wsNoItemsToDisplay.toString(locale, classificationsLabel.getResource(locale)));
            
       // register the check box name for xsl
       if (checkboxName != null && checkboxName.length() > 0)
           setXSLParameter("checkBoxName", checkboxName);
    }
	
    public void setFormName(String formName) { this.formName = formName; }
 	 public String getFormName()              { return formName;         }

    public void setDisplayReadonly(boolean value) { this.displayReadonly = value; }
   
 	 protected String getXSLTemplate() {
        // Selection mode keeps the parent's template; any other mode switches to the
        // classification stylesheet.
        return mode == MODE_SELECTION ? super.getXSLTemplate() : XSL_TEMPLATE;
    }

    public void setRemoveUrl(String label, String url)
    {
        setXSLParameter("removeLabel", label);
        setXSLParameter("removeLinkURL", url);
    }
	 
	 /**
	  * Besides the selected item and link URL, this turns on the radio column, and nothing shown
	  * here turns it off again.
	  */
	 public void setSelectAsPrimaryUrl(String selectedItem, String url)
    {
        setXSLParameter("selectedItem", selectedItem);
		  setXSLParameter("primaryLinkURL", url);
		  setXSLParameter("showRadioColumn", true);
    }
    
    public void setAddToShortcutsUrl(String label, String url) {
        setXSLParameter("addToShortcutsLabel", label);
        setXSLParameter("addToShortcutsURL", url);
    }

}
