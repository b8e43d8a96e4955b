package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**Module wraps WcmPathLabel.xsl transformation
  *
  */
public class WcmPathLabel extends WcmXSLModule
{
    private WcmAuthoringDataProvider adp;
    private WcmAuthoringState aState;
    private int nType;
    public WcmPathLabel()
        throws Exception
    {
        // Type 1 is not among the object-specific types, so it uses the common cache key
        // "OutputXML".
        this(1);
    }

    /** Constructor
      *
      * @param type - page type the label is shown on
      */
    public WcmPathLabel(int type)
        throws Exception
    {
        nType = type;
    }
    
    /** Sets up the XSL and its name property and URL parameters
      */
    public void initialize()
        throws Exception
    {
        // Gives "path/WcmPathLabel.xsl" on Unix.
        setXSL(new StringBuffer().append("path" ).append(File.separator ).append("WcmPathLabel.xsl").toString());

        adp = (WcmAuthoringDataProvider)
            queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // The authoring state's object store name selects which store's name properties are passed
        // to the XSL.
        aState = WcmAuthoringState.getInstance(adp);
        WcmWorkplaceConfig workplaceConfig = WcmWorkplaceConfig.getInstance(getController()); 
        WcmObjectStorePrefs osp = workplaceConfig.getObjectStorePrefs(aState.objectStoreName);  
        String sFolderNameProperty = osp.getFolderNameProperty();
        String sDocumentNameProperty = osp.getDocumentNameProperty();
        String sCustomObjectNameProperty = osp.getCustomObjectNameProperty();
        setXSLParameter("documentNameProperty", sDocumentNameProperty);
        setXSLParameter("customObjectNameProperty", sCustomObjectNameProperty);
        setXSLParameter("folderNameProperty", sFolderNameProperty);
        setXSLParameter("baseURL", getBasePath());
        setXSLParameter("currentPageURL", getBaseUrl());
        // The superclass is initialized last, after the XSL and all its parameters are set.
        super.initialize();            
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {          
        Document propertiesDoc = null;
        
        String propCacheKey;        
         /*
          * For these page types the cached properties are keyed by object store
          * and selected object; the others use the common key.
          */
        if ((nType == 2) || (nType == 5) || (nType == 6) || (nType == 22) 
           || (nType == 23) || (nType == 15) || (nType == 14) || (nType == 7)) 
        {
           // There is no separator between the parts; store "Store" and selected ID "42" give
           // "OutputXMLStore42".
           propCacheKey = new StringBuffer().append("OutputXML" ).append(aState.objectStoreName).append(aState.selectedID).toString();
        }
        else
            propCacheKey = "OutputXML";

        // The cast relies on a Document being stored under this key.
        propertiesDoc = (Document) adp.getWindowProperty(propCacheKey);

        // On a cache miss the properties are fetched directly. The result is used for this page
        // only and is not written back under the key.
        if (propertiesDoc == null)
        {
            propertiesDoc = 
                adp.getProperties(aState.objectStoreName, aState.selectedID, 
                        aState.objectType, null, false);
        }
        setXML(propertiesDoc);
    }    
    
    /** Assigns URL parameter for mode to XSL 
      *
      * @param on - true URL parameter set, false otherwise 
      */
    public void setAddItemLinkUrl(boolean on)
    {
        setXSLParameter("addItemLinkUrl", on);
    }
    
	/** Assigns State Icons parameter to the XSL 
     *
     * @param on - true State Icons set, false otherwise 
     */
    public void setStateIcons(boolean on)
    {
        setXSLParameter("showStateIcons", on);
    }

    /** Assigns Mime-Type Icons parameter to the XSL 
     *
     * @param on - true Mime-Type Icons set, false otherwise 
     */
    public void setMimeIcons(boolean on)
    {
        setXSLParameter("showMimeIcons", on);
    }

    /** Sets the new title for the path
      *
      * @param newTitle is the symbolic name of the new title used in path
      */
    public void setPathTitle(WcmString newTitle)
    {
       setXSLParameter("wsPathTitle", newTitle.toString(locale));
    }
    
    /** Sets the new title for the path
      *
      * @param newTitle is the name of the new title used in path
      */
    public void setPathTitle(String newTitle)
    {
       setXSLParameter("wsPathTitle", newTitle);
    }
    
    /** Sets the CSS class for the path title
      *
      * @param cssClass is the CSS class name for the path title
      */
    public void setPathTitleCssClass(String cssClass)
    {
       setXSLParameter("pathTitleCssClass", cssClass);
    }

    public void setLabelInfo(WcmString newLabelInfo)
    {
        setXSLParameter("pathLabelInfo", newLabelInfo.toString(locale));
    }

    public void setLabelInfo(String newLabelInfo)
    {
        setXSLParameter("pathLabelInfo", newLabelInfo);
    }
        
    public void setShowInfoIcon(boolean on)
    {
        setXSLParameter("showInfoIcon", on);
    }

    /** 
     * Sets the URL to return to when user clicks the "return" hyperlink
     * @param returnUrl 
     */
    public void setReturnUrl(String returnUrl)
    {
        setXSLParameter("returnUrl", returnUrl);
    }
}
