/*
 * Renders the filter variant of the query preferences page: a simple filter with one property and
 * operator, an advanced grid of five property rows, and show or hide choices for the content and
 * class filters. The object type stored in the module property _selectedObjectKey, defaulting to
 * "0", picks which class property list fills the property combo boxes. configureTree adds a
 * Documents node and, when the site shows custom objects, a Custom Objects node under the tree
 * node panel_4, then selects the node that matches that object type.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

public class PrefFilterInfoPage extends PrefQueryInfoPage
{
   protected final static WcmString wsAdvancedSettings = new WcmString("server.PrefFilterInfoPage.advancedSettings", "Advanced Criteria Settings");
   protected final static WcmString wsSimpleSettings = new WcmString("server.PrefFilterInfoPage.simpleSettings", "Simple Criteria Settings");

   public void initialize() throws Exception
   {
      // The flag is set before super.initialize so it already holds during the inherited setup.
      filterPage = true;
      super.initialize();
   }

   protected void init() throws Exception
   {
      String testObj = (String) getModuleProperty("_selectedObjectKey");
      // An empty value would make Integer.parseInt throw in renderObjectPage and configureTree, so
      // it is replaced with "0" as well.
      if (testObj == null || testObj.length() == 0)
         setModuleProperty("_selectedObjectKey", "0");
      super.init();
   }

   protected void renderObjectPage(Writer w) throws Exception
   {
      objectType = Integer.parseInt((String) getModuleProperty("_selectedObjectKey", "0"));

      // render the simple filter
      s.renderMainHeader(w, wsSimpleSettings);
      QuerySetting.renderStartTable(w);
      w.write("<tr>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsHeader'>" + wsPropertyName.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsHeader' align='center'>" + wsOperator.toString(locale) + "</td>\n");
      w.write("</tr>\n");
      String sSelected = state.filterprop;
      WcmDataStore dataStore = controller.getDataStore();
      // The default column shows the display name of the saved filter property, looked up for the
      // current object store.
      s.setDefaultColumnText(WcmPropertyNameUtil.lookupPropertyName(sSelected, dataStore, state.objectStoreName));
      String currentOperator = state.filterpropOper;
      s.setInputFieldName("propertiesLabels_filter");
      s.setDescriptionColumnText(wsField);
      // Type 0 uses the document class properties, 1 the folder class properties and 2 the custom
      // object class properties; any other value adds no properties.
      if (objectType == 0)
         addPropertiesToComboBox(s, state.documentClassProps, sSelected, false);
      else
      if (objectType == 1)
         addPropertiesToComboBox(s, state.folderClassProps, sSelected, false);
      else
      if (objectType == 2)
         addPropertiesToComboBox(s, state.customObjectClassProps, sSelected, false);
      s.setInput2FieldName("propertiesOpers_filter");
      addOperators(currentOperator);
      s.renderProperty(w, false, false, false);
      QuerySetting.renderEndTable(w);

      QuerySetting.renderSpacer(w);

      // render advanced settings
      s.renderMainHeader(w, wsAdvancedSettings);
      QuerySetting.renderStartTable(w);
      w.write("<tr>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsHeader' nowrap>" + wsPropertyName.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsHeader' align='center' nowrap>" + wsSortOn.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsHeader' align='center' nowrap>" + wsOperator.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsHeader' align='center' nowrap>" + wsAndOr.toString(locale) + "</td>\n");
      w.write("</tr>\n");
      // Always five rows; a saved array that is shorter leaves the remaining rows empty, so with
      // two saved properties rows 2 to 4 get a null property and operator.
      for (int i = 0; i < 5; i++)
      {
         int propCount = state.properties.length;
         int operCount = state.propertiesOpers.length;
         sSelected = null;
         if (i < propCount)
            sSelected = state.properties[i];
         currentOperator = null;
         if (i < operCount)
            currentOperator = state.propertiesOpers[i];

         s.setInputFieldName("propertiesLabels_" + i);
         s.setInput3FieldName("propertiesAndValues_" + i);
         s.setInput2FieldName("propertiesOpers_" + i);
         if (objectType == 0)
            addPropertiesToComboBox(s, state.documentClassProps, sSelected, true);
         else
         if (objectType == 1)
            addPropertiesToComboBox(s, state.folderClassProps, sSelected, true);
         if (objectType == 2)
            addPropertiesToComboBox(s, state.customObjectClassProps, sSelected, true);

         // Set sort order radio button
         String value = Integer.toString(i);
         if (state.sortProp != null)
            s.setCheckRadio(state.sortProp.equals(value));
         s.setRadioValue(value);
         s.setRadioFieldName("sortProp");

         addOperators(currentOperator);

         // set and/or list
         boolean orSelected = false;
         // Only a stored value of exactly "or" selects Or; a missing or different value renders
         // the row as And.
         if (state.propertiesAndValues != null && state.propertiesAndValues.length != 0 && i < state.propertiesAndValues.length)
         {
            String andValue = state.propertiesAndValues[i];
            orSelected = ((andValue != null) && andValue.equals("or"));
         }

         s.renderProperty(w, true, !orSelected, true);
      }
      w.write("</table>\n");

      QuerySetting.renderSpacer(w);
      w.write("<table border='0' cellpadding='0' cellspacing='0'>\n");

      // The content-contains choice is offered only for documents.
      if (objectType == 0)
      {
         s.setDescriptionColumnText(wsShowContentContains);
         s.addListBoxItem(wsShow, 1);
         s.addListBoxItem(wsHide, 2);

         s.setSelectedListBoxItem(state.phraseShow);
         s.setInputFieldName("phraseShow");
         s.render(w);
      }

      s.setDescriptionColumnText(wsFilterClass.toString(locale, classLabel.getResource(locale)));
      // List values 1 and 2 stand for show and hide, matching the stored filterClassShow value.
      s.addListBoxItem(wsShow, 1);
      s.addListBoxItem(wsHide, 2);
      s.setSelectedListBoxItem(state.filterClassShow);
      s.setInputFieldName("filterClassShow");
      s.render(w);
      renderFilterClass(w);
      QuerySetting.renderEndTable(w);
   }

   public void configureTree() throws Exception
   {
      WcmController controller = this.getController();
      config = WcmWorkplaceConfig.getInstance(controller);
      sitePrefs = config.getSitePrefs();
      objectType = Integer.parseInt((String) getModuleProperty("_selectedObjectKey", "0"));

      // update the tree to indicate selected node
      if (treeModule != null)
      {
         WcmTreeNode rootNode = treeModule.findNode("panel_4");
         if (rootNode != null)
         {
            // Node ids are "panel_query" plus the tab number, so setSelectedNode below can select
            // the node for objectType 0 or 2 directly.
            rootNode.addChild(wsDocuments.toString(locale), getFormSubmitUrl("queryPropertyForm", "SelectTab", "tab=0"), "panel_query0");
            if (sitePrefs.getShowCustomObjects())
               rootNode.addChild(wsCustomObjects.toString(locale), getFormSubmitUrl("queryPropertyForm", "SelectTab", "tab=2"), "panel_query2");

            treeModule.setSelectedNode("panel_query" + objectType);
         }
      }
   }
}
