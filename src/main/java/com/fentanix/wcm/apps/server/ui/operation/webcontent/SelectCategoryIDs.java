package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.apps.server.util.webcontent.SelectCategoriesUtil;
import com.fentanix.wcm.toolkit.server.util.webcontent.CategoriesUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Provides category selection list UI for use within Workplace. This form is launched 
 * by some parent window and receives as input the list of previously selected 
 * categories. This form allows user to add or remove categories from the 
 * selected categories list. At the end the selection, it returns the updated
 * list of selected categories to the parent window. This form uses app integration
 * framework to communicate with parent window.
 */
public class SelectCategoryIDs extends SelectCategories
{
    
    /* (non-Javadoc)
     * @see com.fentanix.wcm.apps.server.ui.operation.webcontent.SelectCategories#getSelectedCategories()
     */
    protected Document getSelectedCategories() throws Exception
    {
        // The selection comes from the repeated categoryID parameters in the given object store.
        // When the lookup returns null, an empty objectset with count 0 is used.
        Document domSelectedCategories=null;
        
        String[] categoryIDs = controller.getPageParameters("categoryID");
        // This local value shadows the objectStoreName field and is used only for this lookup.
        String objectStoreName = controller.getPageParameter("objectStoreName");        
        
        domSelectedCategories = CategoriesUtil.getCategoriesXML(getDataStore(), objectStoreName, categoryIDs, SelectCategoriesUtil.CATEGORY_PROPERTIES);
        if(domSelectedCategories == null)
        {
            domSelectedCategories = WcmXMLUtil.getDocumentFromString(
            "<?xml version='1.0'?>\n" +
            "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
            "<objectset><count>0</count></objectset>\n" +
            "</response>\n");            
        }
        return domSelectedCategories;                    
    }    
    
    /* (non-Javadoc)
     * @see com.fentanix.wcm.apps.server.ui.operation.webcontent.SelectCategories#putSelectedCategories(java.util.Map)
     */
    protected void putSelectedCategories(Map parameters) throws Exception
    {
        // Returns category ids instead of XML. When none come back, no categoryID entry is added.
        String[] categoryIDs = CategoriesUtil.getCategoryIDs(domTempSelectedCategories);
        if(categoryIDs != null)
            parameters.put("categoryID", categoryIDs);
    }    
}
