package com.fentanix.wcm.apps.server.util.webcontent;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.webcontent.CategoriesUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Supports the select categories action.  
 */
public class SelectCategoriesUtil {

   /**
    * Request parameter name that is added once for each current category.
    */
   public static final String CATEGORY_ID = "categoryID";
   /**
    * Properties fetched for each category when the selection is saved.
    */
   public static final String[] CATEGORY_PROPERTIES =
   new String[] {"Id", "Parent", "PathName", "FolderName"};
   /**
    * Launches the select categories action in a popup.
    * @param controller Workplace main controller.
    * @param basePath context path.
    * @param objectStoreName object store name.
    * @param siteName site name.
    * @param folderName selected folder name.
    * @param folderId selected folder id.
    * @param propertiesXML properties XML.
    * @param responseURL response URL needed by the integration Web page.
    */
   public static void launchSelectCategories(
      WcmController controller,
      String basePath,
      String objectStoreName,
      String siteName,
      String folderName,
      String folderId,
      Document propertiesXML,
      String responseURL
      ) throws Exception {
      
      WcmURLBuilder selectUrl =
      new WcmURLBuilder(basePath + "/integrationWebBasedCommand");
      WcmXMLProperties xmlPropropties = new WcmXMLProperties(propertiesXML);
      // The current categories are stored as an XML string in this property's value.
      Node valueNode = xmlPropropties.getPropertyByName("{498f44c0-62ae-3359-9ddc-1b82b8c0be15}", "/wcm:value");
      String categoriesXML = XMLNodeUtil.getNodeText(valueNode);
      String[] categoryIDs = null;
      
      selectUrl.addParameter(
         "_commandId",
         2081);
      
      selectUrl.addParameter(
         "objectStoreName",
         objectStoreName,
         true);
      
      selectUrl.addParameter(
         "pathName",
         siteName,
         true);
      
      selectUrl.addParameter(
         "folderName",
         folderName,
         true);         

      selectUrl.addParameter(
         "folderId",
         folderId);
      
      // An empty or absent value means there are no category ids, so the GET popup is used.
      if (categoriesXML != null && categoriesXML.length() > 0) {
         categoryIDs = CategoriesUtil.getCategoryIDs(WcmXMLUtil.getDocumentFromString(categoriesXML));
      }
      
      // With categories, every id becomes a parameter, and the popup is opened via POST with the
      // collected parameters.
      if (categoryIDs != null && categoryIDs.length > 0) {
         for (int n = 0; n < categoryIDs.length; n++) {
            selectUrl.addParameter(CATEGORY_ID, categoryIDs[n]);
         }
         selectUrl.addParameter(
            "_responseURL",
            responseURL);
   
         controller.openPopupViaPOST(
            selectUrl.toString(),
            selectUrl.getParameters(),
            null,
            800,
            550,
            true);
      }
      else {
         // Only on this path is the response URL passed through WcmEncodingUtil.encodeURL before
         // it is added.
         selectUrl.addParameter("_responseURL", WcmEncodingUtil.encodeURL(responseURL));
         // Same 800 x 550 popup size as the POST branch.
         controller.openPopup(selectUrl.toString(), null, 800, 550);
      }
   }
   /**
    * Save the categories provided by the category IDs for the properties document provided.
    * @param categoryIDs string array of category IDs to save.
    * @param dataStore handle to the active data store.
    * @param objectStoreName object store name
    * @param propertiesXML document containing properties for which to store categories.
    * @return Boolean wrapper for indicating changed object.
    * @exception Exception Thrown on all errors.
    */
   public static Boolean saveCategories(
      String[] categoryIDs,
      WcmDataStore dataStore,
      String objectStoreName,
      Document propertiesXML
      ) throws Exception {

      // Null ids return FALSE and leave propertiesXML untouched. An empty array still rewrites the
      // property from the category XML built for no ids.
      boolean changed = false;
      if (categoryIDs != null) {
         String selectedCategories = WcmXMLUtil.saveToString(
            CategoriesUtil.getCategoriesXML(
               dataStore,
               objectStoreName,
               categoryIDs,
               CATEGORY_PROPERTIES));
         changed = WebContentPropertiesUtil.updateWCMCategoriesProp(propertiesXML, selectedCategories);
      }
      
      return new Boolean((changed));
   }
}
