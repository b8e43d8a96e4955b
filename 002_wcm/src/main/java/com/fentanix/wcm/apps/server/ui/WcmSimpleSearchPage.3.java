package com.fentanix.wcm.apps.server.ui;
import com.fentanix.wcm.apps.server.presentation.ui.ItemsListView;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import java.io.Writer;

import org.w3c.dom.Document;

/**
 * WcmSimpleSearchPage is the UI module that renders the simple search form,
 * letting the user set the search criteria and options, and renders the
 * search results.
 * 
 * 
 * @see WcmSimpleSearchResultsListView
 * 
 *  
 */
public class WcmSimpleSearchPage extends WcmUiModule
{
  protected static final WcmString wsExecuteSearchText = new WcmString(
      "server.WcmSimpleSearchPage.executeSearchText", //$NON-NLS-1$
      "To execute search, click {0}Search{1}"); //$NON-NLS-1$

  protected static final WcmString wsSelectObject = new WcmString(
      "server.WcmSimpleSearchPage.selectObject", "Select Object"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsClearObject = new WcmString(
      "server.WcmSimpleSearchPage.clearObject", "Clear Object"); //$NON-NLS-1$ //$NON-NLS-2$


  protected static final WcmString wsSelectUser = new WcmString(
      "server.WcmSimpleSearchPage.selectUser", "Select User"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsClearUser = new WcmString(
      "server.WcmSimpleSearchPage.clearUser", "Clear User"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsClearClass = new WcmString(
      "server.WcmSimpleSearchPage.clearFilterClass", "Clear Class"); //$NON-NLS-1$ //$NON-NLS-2$


  protected static final WcmString wsSelectClass = new WcmString(
      "server.WcmSimpleSearchPage.selectFilterClass", "Select Class"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsSelectSearchIn = new WcmString(
      "server.WcmSimpleSearchPage.selectsearchin",  //$NON-NLS-1$
      "Change Search In"); //$NON-NLS-1$

  protected static final WcmString wsClearCriteriaText = new WcmString(
      "server.WcmSimpleSearchPage.clearCriteriaText", //$NON-NLS-1$
      "To clear criteria, click {0}Clear{1}"); //$NON-NLS-1$

  protected static final WcmString wsChangeCriteriaText = new WcmString(
      "server.WcmSimpleSearchPage.changeCriteriaText", //$NON-NLS-1$
      "To change criteria, click {0}Change{1}"); //$NON-NLS-1$

  protected static final WcmString wsVersionOption = new WcmString(
      "server.WcmSimpleSearchPage.versionOpt", "Version Option"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsFolderGeneralSettings = new WcmString(
      "server.WcmSimpleSearchPage.generalSettingsFolder", //$NON-NLS-1$
      "Search for Folder General Settings: "); //$NON-NLS-1$

  protected static final WcmString wsCustomObjectGeneralSettings = new WcmString(
      "server.WcmSimpleSearchPage.generalSettingsCustomObject", //$NON-NLS-1$
      "Search for Custom Object General Settings: "); //$NON-NLS-1$

  protected static final WcmString wsDocumentGeneralSettings = new WcmString(
      "server.WcmSimpleSearchPage.generalSettingsDocument", //$NON-NLS-1$
      "Search for Document General Settings: "); //$NON-NLS-1$

  protected static final WcmString wsOn = new WcmString(
      "server.WcmSimpleSearchPage.on", "On"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsOff = new WcmString(
      "server.WcmSimpleSearchPage.off", "Off"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsRelavancyRanking = new WcmString(
      "server.WcmSimpleSearchPage.relavancyRanking", //$NON-NLS-1$
      "Relevancy Ranking&nbsp;"); //$NON-NLS-1$

  protected static final WcmString wsMax = new WcmString(
      "server.WcmSimpleSearchPage.max", "Max Results"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsFindDocuments = new WcmString(
      "server.WcmSimpleSearchPage.fndDocuments", //$NON-NLS-1$
      "Find Documents where:"); //$NON-NLS-1$

  protected static final WcmString wsFindFolders = new WcmString(
      "server.WcmSimpleSearchPage.fndFolders", //$NON-NLS-1$
      "Find Folders where:"); //$NON-NLS-1$

  protected static final WcmString wsFindObjects = new WcmString(
      "server.WcmSimpleSearchPage.fndObjects", //$NON-NLS-1$
      "Find Custom Objects where:"); //$NON-NLS-1$

  protected static final WcmString wsContentContains = new WcmString(
      "server.WcmSimpleSearchPage.contentContain", "Content Contains"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsIncludeSubclasses = new WcmString(
      "server.WcmSimpleSearchPage.includesubclasss", //$NON-NLS-1$
      "Include subclasses ");  //$NON-NLS-1$
  

  protected static final WcmString wsClass = new WcmString(
      "server.WcmSimpleSearchPage.filterByClass", "Filter by Class "); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsAnd = new WcmString(
      "server.WcmSimpleSearchPage.and", "AND"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsOr = new WcmString(
      "server.WcmSimpleSearchPage.or", "OR"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsIN = new WcmString(
      "server.WcmSimpleSearchPage.in", "in"); //$NON-NLS-1$ //$NON-NLS-2$


  protected static final WcmString wsEQ = new WcmString(
      "server.WcmSimpleSearchPage.eq1", "="); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsLT = new WcmString(
      "server.WcmSimpleSearchPage.lt2", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsGT = new WcmString(
      "server.WcmSimpleSearchPage.gt1", ">"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsLTEQ = new WcmString(
      "server.WcmSimpleSearchPage.lteq1", "< or ="); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsGTEQ = new WcmString(
      "server.WcmSimpleSearchPage.gteq1", "> or ="); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsNEQ = new WcmString(
      "server.WcmSimpleSearchPage.neq1", "not ="); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsLIKE = new WcmString(
      "server.WcmSimpleSearchPage.like1", "like"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsISNULL = new WcmString(
      "server.WcmSimpleSearchPage.isnull", "is null"); //$NON-NLS-1$ //$NON-NLS-2$

  protected static final WcmString wsISNOTNULL = new WcmString (
      "server.WcmSimpleSearchPage.isnotnull", "is not null"); //$NON-NLS-1$ //$NON-NLS-2$
  
  protected static final WcmString wsReleasedVersion = new WcmString(
      "server.WcmSimpleSearchPage.releasedVersion", "Released Version"); //$NON-NLS-1$ //$NON-NLS-2$

  /*
   * Renders the search form and, when results are present, the results list.
   * 
   * @param writer
   * 
   * @exception Exception
   */
  public void render(Writer writer) throws Exception
  {
    // Every later step reads this state without null checks: objectType, version, contentSummary
    // and relevancyShow are compared directly, and queryOS is called directly. The "state"
    // property must therefore be a WcmPageState with those members filled in.
    pageState = (WcmPageState) getModuleProperty("state");//$NON-NLS-1$                

    // Only objectType "0" (documents) keeps version numbers in the result list. Folders ("1") and
    // custom objects ("2") have them switched off before anything is written.
    if ((pageState.objectType.compareToIgnoreCase("2") == 0)
        || (pageState.objectType.compareToIgnoreCase("1") == 0))
    {
      ((ItemsListView) listView).setVersionNumbers(false);
    }

    // Begin the search form
    writer.write(getEventFormTag(null));


    boolean phraseShowSet = false;
    if (pageState.queryOS.getPhraseShow() != null
        && pageState.queryOS.getPhraseShow().compareToIgnoreCase("1") == 0
        && pageState.objectType.compareToIgnoreCase("0") == 0)
    {
      phraseShowSet = true;
    }

    // The filter-class row starts visible only when hideFilterClass is false and the query object
    // store's flag is non-null. A null flag keeps the row hidden even if setObjectType is true.
    boolean filterClassShow = false;
    if (!hideFilterClass
        && pageState.queryOS.getFilterClassShow() != null
        && (pageState.queryOS.getFilterClassShow().compareToIgnoreCase("1") == 0 || pageState.setObjectType))
    {
      filterClassShow = true;
    }

    
    // At most one of the three branches below sets this label. It is dereferenced without a check
    // once the criteria section renders, so an expanded form needs objectType "0" or "1", or "2"
    // with custom objects enabled.
    WcmString findLabel = null;
    
    if (pageState.objectType.compareToIgnoreCase("0") == 0)
    {
      generalSettingsString = "" + wsDocumentGeneralSettings.toString(locale); //$NON-NLS-1$
      findLabel = wsFindDocuments;

    }
    if (pageState.objectType.compareToIgnoreCase("1") == 0)
    {
      generalSettingsString = "" + wsFolderGeneralSettings.toString(locale); //$NON-NLS-1$
      findLabel = wsFindFolders;

    }
    // Custom-object wording applies only when the site preference shows custom objects. Otherwise
    // objectType "2" leaves the earlier label values in place.
    if (sitePrefs.getShowCustomObjects() && pageState.objectType.compareToIgnoreCase("2") == 0)
    {
      generalSettingsString = "" + wsCustomObjectGeneralSettings.toString(locale); //$NON-NLS-1$
      findLabel = wsFindObjects;

    }

    writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%' >");
    //path toolbar for display version option in the query form
    writer.write("<tr>");
    writer.write("<td colspan='5' width='100%'>");
    writer.write("<div class='wcmSearchFormText wcmSearchFormOdd' style='width: 100%;'>");
    writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
    writer.write("<tr>");
    writer.write("<td width='100%' colspan='5'>");
    writer.write("<table cellpadding='0' cellspacing='0' border='0' >");
    writer.write("<tr>");
    writer.write("<td  nowrap valaign='bottom' >");
    ((WcmAnchorList) pathModule).render(writer);
    writer.write("</td>");

    // The two empty cells keep the same number of columns in this row whether or not the Search In
    // link is shown.
    if (hideSearchInLink)
    {
      writer.write("<td />");
      writer.write("<td></td>");
    }
    else
    {
      writer.write("<td class='wcmSearchFormText wcmPrefsRow' nowrap='nowrap' valaign='bottom' align='left'>");

      String eventUrl = getEventUrl("SelectSearchIn", "");
      writer.write("<a class='wcmFormLink' href=\"" + eventUrl + "\">"
          + wsSelectSearchIn.toString(locale) + "</a>");
      writer.write("</td>\n");

      writer.write("<td  nowrap='nowrap' valaign='bottom' align='left' >\n");
      writer.write("<td ></td>");
    }

    writer.write("</tr>");
    writer.write("</table>");
    writer.write("<td>");
    writer.write("</tr>");

    // top toolbar
    writer.write("<tr>");
    writer.write("<td  colspan='5'>");
    ((WcmAnchorList) topToolBar).render(writer);
    writer.write("</td>");
    writer.write("</tr>");
    
    // A collapsed form hides the version, class and max-results options and the lower toolbar. The
    // same flag also hides the whole criteria section further down.
    if (!pageState.collapsed)
    {
      writer.write("<tr>");
      writer.write("<td colspan='5' width='100%'>");

      writer.write("<table cellpadding='0' cellspacing='0' border='0' >");
      //Display the version selected from the path toolbar
      if (pageState.objectType.compareToIgnoreCase("0") == 0 && !showReleaseOnly)
      {
        writer.write("<tr>");

        writer.write("<td width='3%'/>");
        writer
            .write("<td class='wcmSearchFormText wcmPrefsRow' nowrap >"
                + wsVersionOption.toString(locale)
                + "</td>");

        writer.write("<td class='wcmSearchFormText wcmPrefsRow'>");
        writer.write("<select size='1'");
        // Changing the selection submits the form at once with the ChooseVersion event, so the
        // choice reaches the server before any search is run.
        writer.write("onchange=\"" + getFormSubmitUrl(getFormName(), "ChooseVersion", null));
        writer.write("\" class='wcmFormMenu' name='versionOptionSelect'>\n");

        // Option values map as 0 = released, 1 = current, 2 = all versions. The stored
        // pageState.version picks the preselected entry by case-insensitive match.
        writer.write("<option  value='0' ");
        if (pageState.version.compareToIgnoreCase("0") == 0)
          writer.write("selected ");
        writer.write(" >" + wsReleasedVersion.toString(locale) + "</option>\n");

        writer.write("<option  value='1' ");
        if (pageState.version.compareToIgnoreCase("1") == 0)
          writer.write("selected ");
        writer.write(" >" + wsCurrentVersion.toString(locale) + "</option>\n");

        writer.write("<option  value='2' ");
        if (pageState.version.compareToIgnoreCase("2") == 0)
          writer.write("selected ");
        writer.write(" >" + wsAllVersions.toString(locale) + "</option>\n");

        writer.write("</select>\n");

        writer.write("</td>");
        writer.write("<td class='wcmSearchFormText' width='30%'></td>");

        writer.write("</tr>");
      }

      // When this module property is present, it replaces the setObjectTypeAndFilterClass field.
      // It always hides the class row on this call, whatever the query object store flag says.
      Boolean setObjectTypeAndFilterClassObj = (Boolean) getModuleProperty("setObjectTypeAndFilterClass");//$NON-NLS-1$                
      if (setObjectTypeAndFilterClassObj != null)
      {
        setObjectTypeAndFilterClass = setObjectTypeAndFilterClassObj.booleanValue();
        String filterClassValueStr = (String) getModuleProperty("setObjectTypeAndFilterClassValue");//$NON-NLS-1$
        if (filterClassValueStr != null)
        {
          // A supplied class name replaces the shown value, and filterClassID is cleared so it
          // cannot refer to a different class than the new name.
          pageState.filterClassValue = filterClassValueStr;
          pageState.filterClassID = null;
        }
        // the module property overrides the default filterClassShow settings
        filterClassShow = false;
      }

      if (filterClassShow)
      {
        //Display the filterclass
        writer.write("<tr>");

        writer.write("<td width='3%'/>");
        writer
            .write("<td class='wcmSearchFormText wcmPrefsRow' nowrap >" + wsClass.toString(locale)
                + "</td>");

        // fixed filter class: display the value without a link
        if (setObjectTypeAndFilterClass
            && (pageState.filterClassValue != null && pageState.filterClassValue.length() > 0))
        {
          writer.write("<td class='wcmSearchFormText wcmPrefsRow'>");
          writer.write(WcmEncodingUtil.encodeHTML(pageState.filterClassValue));
          writer.write("</td>");

          writer.write("<td class='wcmSearchFormText' >");
          writer.write("</td>");
        }
        else
        {
          // display as a link
          writer.write("<td class='wcmSearchFormText wcmPrefsRow' nowrap>");

          if ((pageState.filterClassValue != null && pageState.filterClassValue.length() > 0))
          {
            writer.write(WcmEncodingUtil.encodeHTML(pageState.filterClassValue));
            writer.write("&nbsp&nbsp");
          }

          String eventUrl = getFormSubmitUrl(getFormName(), "SelectFilterClass", null);//$NON-NLS-1$
          WcmURLBuilder eventUrlBuilder = null;

          writer.write("<a class='wcmFormLink' href=\"" + eventUrl + "\">"
              + wsSelectClass.toString(locale) + "</a>");

          // if class has been selected allow to clear it
          if (pageState.filterClassValue != null && pageState.filterClassValue.length() > 0)
          {
            writer.write("&nbsp&nbsp");

            eventUrl = getEventUrl("ClearClass");
            eventUrlBuilder = new WcmURLBuilder(eventUrl);

            writer.write("<a class='wcmFormLink' href=\"" + eventUrlBuilder.toString() + "\">"
                + wsClearClass.toString(locale) + "</a>");
          }
          writer.write("</td>");
          
          //create a checkbox for "include subclasses" option
          writer.write("<td class='wcmSearchFormText' nowrap>");
          // The box is pre-checked only when the stored flag equals "1". Browsers leave unchecked
          // boxes out of the submitted form, so an unchecked box arrives as a missing
          // includesubclassesFlag parameter.
          if((pageState.filterClassIncludeSubclasses != null) && pageState.filterClassIncludeSubclasses.equalsIgnoreCase("1"))
            writer.write("<input name='includesubclassesFlag' type='checkbox' value='ON' checked>&nbsp;"+wsIncludeSubclasses.toString(locale)+"</input>");
          else
            writer.write("<input name='includesubclassesFlag' type='checkbox' value='ON'>&nbsp;"+wsIncludeSubclasses.toString(locale)+"</input>");
          writer.write("</td>");
          
        }
        writer.write("</tr>");

      }

      writer.write("<tr>");

      writer.write("<td width='3%'/>");
      writer.write("<td class='wcmSearchFormText wcmPrefsRow' nowrap >"
          + wsMax.toString(locale)
          + "</td>");

      writer
          .write("  <td class='wcmSearchFormText  wcmPrefsRow' width='0%' ><input ");
      // check max results
      int max = getCheckMax(pageState.maxResults);
      writer.write("value='" + max + "'");

      writer
          .write("size='3' type='text' name='maxResults' class='wcmSearchFormInput'></td>");

      writer.write("<td colspan='3'></td>");
      writer.write("</tr>");
      writer.write("<tr>");
      writer.write("</tr>");

      writer.write("</table>");

      writer.write("</td>");
      writer.write("</tr>");

      writer.write("<tr>");
      writer.write("<td  colspan='5'>");
      ((WcmAnchorList) toolbar).render(writer);
      writer.write("</td>");
      writer.write("</tr>");
    }
    writer.write("</table>");
    writer.write("</div>");
    writer.write("</td>");
    writer.write("</tr>");

    writer.write("</table>");
    
    // get the number of results
    int count = getCount();
    
    if (!pageState.collapsed)
    {
      writer.write("<br/>");
      writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");

      // add search criteria label
      writer.write("<tr>");
      writer.write("<td width='40%'>");
      writer
          .write("<div class='wcmPathLabel' nowrap>"
              + findLabel.toString(locale)
              + "</div>");
      writer.write("</td>");

      writer
          .write("<td width='50%' align='right'>");

      writer
          .write("<td class='wcmPrefsRow' width='60%' nowrap align='right'>\n");
      writer.write("</td>\n");

      writer.write("</tr>");
      writer.write("</table>\n");

      // Display Query Object Properties
      writer.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>");
      writer.write("<tr>");
      writer.write("<td width='100%'>");
      writer.write("<div class='wcmSearchFormText wcmSearchFormOdd' style='width: 100%;'>");
      writer.write("<div class='wcmSearchFormBorder'>");
      writer.write("<table cellpadding='0' cellspacing='1' border='0'>");

      int i = 0;

      // Get the number of properties
      int j = pageState.queryOS.getProperties().length;

      // The first pass counts non-empty property names. The rendering loop then runs i from 0 to
      // that count minus one, and i indexes the parallel arrays operValues, multiValues,
      // andValues, propValues, propMarkingList, propChoiceList, propChoiceLabels and
      // getPropertiesTypes(). Each of these needs at least that many entries.
      int queryPropsCount = 0;
      for (i = 0; i < j; i++)
      {
        String queryPropName = ((pageState.queryOS.getProperties())[i]);
        if (queryPropName != null && queryPropName.length() > 0)
        {
          queryPropsCount++;
        }
      }

      // Display each property
      for (i = 0; i < queryPropsCount; i++)
      {
        String queryPropName = ((pageState.queryOS.getProperties())[i]);
        if (queryPropName != null && queryPropName.length() > 0)
        {
          writer.write("<tr>");

          // property name list
          writer.write("<td width='2%'/>");
                   
          writer.write("<td class='wcmSearchFormText'></td>");

          String origPropertyName = PropertyNameUtil.lookupPropertyName(queryPropName, ds,
              pageState.searchInObjectStore);
          if (origPropertyName != null)
            origPropertyName = WcmEncodingUtil.encodeHTML(origPropertyName);

          // get type of property
          String proptype = "typestring";

          boolean isString = false;
          boolean isObjectPicker = false;
          boolean isGuid = false;
          boolean isDate = false;
          // A null type code keeps "typestring" with every flag false. That row then gets the full
          // operator list and a text box. A code that is not a number makes Integer.parseInt throw
          // NumberFormatException and stops the render.
          if (pageState.queryOS.getPropertiesTypes()[i] != null)
          {
            // proptype becomes part of the value field name, prop_<proptype>_<i>_editable.
            // Changing a mapping here changes the field name the submitted form carries. For
            // example, code 3 on row 2 gives prop_typedate_2_editable.
            switch (Integer.parseInt(pageState.queryOS.getPropertiesTypes()[i]))
            {
              //string property
            case 2:
              proptype = "typestring";
              isString = true;
              break;
              //date property
            case 3:
              proptype = "typedate";
              isDate = true;
              break;
              //float property
            case 4:
              proptype = "typedouble";
              break;
              //GUID type
            case 5:
              proptype = "typeguid";
              isGuid = true;
              break;
              //Integer type
            case 6:
              proptype = "typelong";
              break;
              // Object picker
            case 7:
              // Object-picker properties share the GUID field type. They also set isObjectPicker,
              // which swaps the operator set and renders a picker link instead of a text box.
              proptype = "typeguid";
              isGuid = true;
              isObjectPicker = true;
              break;

            default:
              proptype = "typestring";
              break;
            }
          }

          // retry the lookup if the name is empty
          if (origPropertyName == null || origPropertyName.length() == 0)
          {
            origPropertyName = PropertyNameUtil.lookupPropertyName(queryPropName, ds,
                pageState.searchInObjectStore);
            if (origPropertyName != null)
              origPropertyName = WcmEncodingUtil.encodeHTML(origPropertyName);
          }
          writer.write("<td class='wcmSearchFormText'>" + origPropertyName + "&nbsp;</td>");

          // operation and

          String op = ((pageState.multiValues)[i]);
          // A multi-valued property ("1") shows a fixed "in" label and no operator menu. No
          // oper_<i> field is submitted for that row.
          if (op != null && op.compareToIgnoreCase("1") == 0)
          {
            writer
                .write("<td class='wcmSearchFormText'>" + "<b>" + wsIN.toString(locale)
                    + "&nbsp;</b></td>");
          }
          else
          {
            //display right operators
            writer.write("<td class='wcmSearchFormText' nowrap>");
            // Operator codes are 0 =, 1 >, 2 <, 3 not =, 4 > or =, 5 < or =, 6 like, 7 is null, 8
            // is not null. Each code is written only for the types below that allow it. A stored
            // code that is not offered leaves the first option, "=", selected.
            writer.write("<select size='1' class='wcmFormMenu' name='oper_" + i + "'>\n");

            writer.write("<option  value='0' ");
            if (((pageState.operValues)[i] != null)
                && ((pageState.operValues[i]).compareToIgnoreCase("0") == 0))
              writer.write("selected ");
            writer.write(" >" + wsEQ.toString(locale) + "</option>\n");

            // String, GUID and object-picker rows get no ordering operators. Only date, float,
            // integer and unrecognised type codes offer <, >, <= and >=.
            if (isString || isObjectPicker || isGuid)
            {

            }
            else
            {
              writer.write("<option  value='2' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("2") == 0))
                writer.write("selected ");
              writer.write(" >" + wsLT.toString(locale) + "</option>\n");

              writer.write("<option  value='1' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("1") == 0))
                writer.write("selected ");
              writer.write(" >" + wsGT.toString(locale) + "</option>\n");

              writer.write("<option  value='5' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("5") == 0))
                writer.write("selected ");
              writer.write(" >" + wsLTEQ.toString(locale) + "</option>\n");

              writer.write("<option  value='4' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("4") == 0))
                writer.write("selected ");
              writer.write(" >" + wsGTEQ.toString(locale) + "</option>\n");
            }

            if (isObjectPicker)
            {
              writer.write("<option  value='7' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("7") == 0))
                writer.write("selected ");
              writer.write(" >" + wsISNULL.toString(locale) + "</option>\n");
              
              writer.write("<option  value='8' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("8") == 0))
                writer.write("selected ");
              writer.write(" >" + wsISNOTNULL.toString(locale) + "</option>\n");
            }
          
            // Object pickers use "is null" and "is not null" instead of "not =". Every other type
            // keeps "not =".
            if (!isObjectPicker)
            {
              writer.write("<option  value='3' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("3") == 0))
                writer.write("selected ");
              writer.write(" >" + wsNEQ.toString(locale) + "</option>\n");
            }
            
            // "like" is offered only for float, integer and unrecognised or absent type codes.
            if (isString || isObjectPicker || isGuid || isDate)
            {
            }
            else
            {
              writer.write("<option  value='6' ");
              if (((pageState.operValues)[i] != null)
                  && ((pageState.operValues[i]).compareToIgnoreCase("6") == 0))
                writer.write("selected ");
              writer.write(" >" + wsLIKE.toString(locale) + "</option>\n");
            }
            writer.write("</select>\n");

            writer.write("</td>");
          }

          // value fields
          // display the marking list and choicelist
          boolean isUserProp = false;

          // User properties are detected by a case-insensitive name match, not by type. In the
          // value chain below, version status, string, date and object-picker checks come first. A
          // user property whose type code is 2, 3 or 7 is rendered by those branches instead of
          // the user picker.
          if ((queryPropName.compareToIgnoreCase(CREATORPROP) == 0)
              || (queryPropName.compareToIgnoreCase(OWNERPROP) == 0)
              || (queryPropName.compareToIgnoreCase(LASTMODIFIERPROP) == 0))
          {
            isUserProp = true;
          }

          boolean isVersionStatusProp = false;
          if (queryPropName.compareToIgnoreCase(VERSIONSTATUSPROP) == 0)
          {
            isVersionStatusProp = true;
          }

          // Only the first entry of each propValues row is read below. Every row needs at least
          // one element, though that element may be null.
          String[] markingList = (pageState.propMarkingList)[i];
          String[] choiceList = (pageState.propChoiceList)[i];
          // display labels for the choice list
          String[] interchoiceList = (pageState.propChoiceLabels)[i];

          // get the value
          if (isVersionStatusProp)
          {
            // Version status options use their 1-based position in the lookup list as the value,
            // after a leading blank option. A list of three entries produces the values '', 1, 2,
            // 3. A null list leaves only the blank option.
            String[] versionStatusStringsList = adp
                .getVersionStatusLookups(pageState.searchInObjectStore);

            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'>"
                    + "<select size='1' class='wcmFormMenu' name='prop_" + proptype + "_" + i
                    + "_editable'>\n");
            int size = 0;
            if (versionStatusStringsList != null)
              size = versionStatusStringsList.length;

            writer.write("<option  value='' ");
            if ((pageState.propValues[i][0] != null)
                && (pageState.propValues[i][0].compareToIgnoreCase("") == 0))
              writer.write("selected ");
            writer.write(" ></option>\n");
            int k = 0;
            for (k = 0; k < size; k++)
            {
              String tempOption = versionStatusStringsList[k];
              if (tempOption == null)
                tempOption = "";
              writer.write("<option  value='" + (k + 1) + "' ");
              if ((pageState.propValues[i][0] != null)
                  && (pageState.propValues[i][0].compareToIgnoreCase("" + (k + 1)) == 0))
                writer.write("selected ");
              writer.write(" >" + tempOption + "</option>\n");
            }
            writer.write("</select></td>\n");

          }

          else if (isString)
          {
            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'>"
                    + "<select size='1' class='wcmFormMenu' name='prop_" + proptype + "_" + i
                    + "_editable'>\n");
            int size = 0;

            writer.write("<option  value='' ");
            if ((pageState.propValues[i][0] != null)
                && (pageState.propValues[i][0].compareToIgnoreCase("") == 0))
              writer.write("selected ");
            writer.write(" ></option>\n");

            writer.write("<option  value='True' ");
            if ((pageState.propValues[i][0] != null)
                && (pageState.propValues[i][0].compareToIgnoreCase("True") == 0))
              writer.write("selected ");
            writer.write(" >" + wsTrue.toString(locale) + "</option>\n");

            writer.write("<option  value='False' ");
            if ((pageState.propValues[i][0] != null)
                && (pageState.propValues[i][0].compareToIgnoreCase("False") == 0))
              writer.write("selected ");
            writer.write(" >" + wsFalse.toString(locale) + "</option>\n");

            writer.write("</select></td>\n");
          }

          else if (isDate)
          {
            //build parsed date time object based on what is rendered in the formdata
            String inputName = "prop_" + proptype + "_" + i + "_editable";
            writer.write("<td width='2%'/>");
            writer.write("<td class='wcmSearchFormText wcmPrefsRow'>"); 
            // The date control gets the same prop_<type>_<i>_editable name as the other value
            // fields. This keeps the row index and type readable from the submitted name.
            writer.write(DateTimeControl.getHTML(dateLocale, timezone, dateFormat, timeFormat, inputName, pageState.propValues[i][0],null, false));
            writer.write("</td>\n");
          }
          else if (isObjectPicker)
          {
            
            writer.write("<td width='2%'/>");
            writer.write("<td class='wcmSearchFormText wcmPrefsRow'>");
 
            
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              writer.write(WcmEncodingUtil.encodeHTML(pageState.propValues[i][0]) + "&nbsp&nbsp");
            }
            
            WcmURLBuilder eventUrlBuilder = null;
            // choiceId carries the row index, so the picker's result is stored against this row's
            // value.
            String eventUrl = getFormSubmitUrl(getFormName(), "SelectObject", "choiceId=" + i);

            writer.write("<a class='wcmFormLink' href=\"" + eventUrl + "\">"
                + wsSelectObject.toString(locale) + "</a>");

            
            // if object has been selected allow to clear
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              writer.write("&nbsp&nbsp");

              eventUrl = getEventUrl("ClearUser");
              eventUrlBuilder = new WcmURLBuilder(eventUrl);
              eventUrlBuilder.addParameter("choiceId", i);

              writer.write("<a class='wcmFormLink' href=\"" + eventUrlBuilder.toString() + "\">"
                  + wsClearObject.toString(locale) + "</a>");
            }
            writer.write("</td>\n");
            
          }
          else if (isUserProp)
          {

            writer.write("<td width='2%'/>");
            writer.write("<td class='wcmSearchFormText wcmPrefsRow'>");

            // The chosen user is shown HTML-encoded, and the Clear link is offered only once a
            // non-empty value exists.
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              writer.write(WcmEncodingUtil.encodeHTML(pageState.propValues[i][0]) + "&nbsp&nbsp");
            }

            String eventUrl = getFormSubmitUrl(getFormName(), "SelectUser", "choiceId=" + i);
            WcmURLBuilder eventUrlBuilder = null;

            writer.write("<a class='wcmFormLink' href=\"" + eventUrl + "\">"
                + wsSelectUser.toString(locale) + "</a>");

            // if user has been selected allow to clear
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              writer.write("&nbsp&nbsp");

              eventUrl = getEventUrl("ClearUser");
              eventUrlBuilder = new WcmURLBuilder(eventUrl);
              eventUrlBuilder.addParameter("choiceId", i);

              writer.write("<a class='wcmFormLink' href=\"" + eventUrlBuilder.toString() + "\">"
                  + wsClearUser.toString(locale) + "</a>");
            }
            writer.write("</td>\n");
          }
          else if (markingList != null)
          {

            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'>"
                    + "<select size='1' class='wcmFormMenu' name='prop_" + proptype + "_" + i
                    + "_editable'>\n");
            for (String tempOption : markingList)
            {
              if (tempOption == null)
                tempOption = "";
              writer.write("<option  value='" + tempOption + "' ");
              if ((pageState.propValues[i][0] != null)
                  && (pageState.propValues[i][0].compareToIgnoreCase(tempOption) == 0))
                writer.write("selected ");
              writer.write(" >" + tempOption + "</option>\n");
            }
            writer.write("</select></td>\n");

          }
          else if (choiceList != null)
          {
            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'>"
                    + "<select size='1' class='wcmFormMenu' name='prop_" + proptype + "_" + i
                    + "_editable'>\n");
            int size = choiceList.length;
            for (int k = 0; k < size; k++)
            {
              String tempOption = choiceList[k];
              if (tempOption == null)
                tempOption = "";
              // Each label falls back to the option's own value when the label array is null or
              // shorter than the value array. A null label shows as empty. Values [A, B, C] with
              // labels [x] show as x, B, C.
              String tempoptionLabel = tempOption;
              if (interchoiceList != null && interchoiceList.length > k)
                tempoptionLabel = interchoiceList[k];
              if (tempoptionLabel == null)
                tempoptionLabel = "";
              writer.write("<option  value='" + tempOption + "' ");
              if ((pageState.propValues[i][0] != null)
                  && (pageState.propValues[i][0].compareToIgnoreCase(tempOption) == 0))
                writer.write("selected ");
              writer.write(" >" + tempoptionLabel + "</option>\n");
            }
            writer.write("</select></td>\n");

          }
          else
          {

            writer.write("<td width='2%'/>");
            writer
                .write("<td class='wcmSearchFormText wcmPrefsRow'><input ");
            // A value attribute is written only for a non-empty entry, and it is HTML-encoded
            // because it is echoed back from user input.
            if ((pageState.propValues[i][0] != null) && (pageState.propValues[i][0].length() > 0))
            {
              // escape the entered value
              writer.write("value=\"" + WcmEncodingUtil.encodeHTML(pageState.propValues[i][0]) + "\"");
            }
            writer.write(" type='text' name='prop_" + proptype + "_" + i
                + "_editable' size='45' class='wcmSearchFormInput'></td>");

          }

          // Display and or
          writer.write("<td class='wcmSearchFormText' nowrap>");
          // Every row except the last gets an AND/OR joiner named and_<i> (2 = AND, 1 = OR). This
          // joins row i to row i+1, so the last row has nothing to join.
          if (i != queryPropsCount - 1)
          {
            writer
                .write("<select size='1' class='wcmFormMenu' name='and_" + i + "'>\n");
            writer.write("<option  value='2' ");
            if (((pageState.andValues)[i] != null)
                && ((pageState.andValues[i]).compareToIgnoreCase("2") == 0))
              writer.write("selected ");
            writer.write(" >" + wsAnd.toString(locale) + "</option>\n");
            writer.write("<option  value='1' ");
            if (((pageState.andValues)[i] != null)
                && ((pageState.andValues[i]).compareToIgnoreCase("1") == 0))
              writer.write("selected ");
            writer.write(" >" + wsOr.toString(locale) + "</option>\n");
            writer.write("</select>\n");
          }
          writer.write("</td>");
          writer.write("</tr>");
        }
      }

      writer.write("</td>");
      writer.write("</tr>");

      // Close Query Object Properties
      writer.write("</table>");
      writer.write("</div>");
      writer.write("</div>");
      writer.write("</td>");
      writer.write("</tr>");

      // Content Contains when content search activated

      if ((pageState.queryOS.getPhraseShow() != null)
          && (pageState.queryOS.getPhraseShow().compareToIgnoreCase("1") == 0)
          && pageState.objectType.compareToIgnoreCase("0") == 0)
      {
        writer
            .write("<tr><td><img src='images/web/common/WhitePixel.gif' alt='' width='1' height='5'></td></tr>\n");

        writer.write("<tr>");
        writer.write("<td width='100%'>");

        writer.write("<div class='wcmPathLabel' nowrap>");
        // And Or
        writer.write("<select size='1' class='wcmFormMenu' name='phraseAnd'>\n");
        // phraseAnd uses the same codes as the row joiners, 2 = AND and 1 = OR. It joins the
        // content condition to the property criteria.
        writer.write("<option  value='2' ");
        if ((pageState.phraseAnd != null) && (pageState.phraseAnd.compareToIgnoreCase("2") == 0))
          writer.write("selected ");
        writer.write(" >" + wsAnd.toString(locale) + "</option>\n");
        writer.write("<option  value='1' ");
        if ((pageState.phraseAnd != null) && (pageState.phraseAnd.compareToIgnoreCase("1") == 0))
          writer.write("selected ");

        writer.write(" >" + wsOr.toString(locale) + "</option>\n");
        writer.write("</select>\n");
        writer.write("" + wsContentContainsSettings.toString(locale) + "</div>");

        writer.write("</td>");
        writer.write("</tr>");

        writer
            .write("<tr><td><img src='images/web/common/WhitePixel.gif' alt='' width='1' height='5'></td></tr>\n");

        writer.write("<tr>");
        writer.write("<td width='100%'>");
        writer.write("<div class='wcmSearchFormText wcmSearchFormOdd' style='width: 100%;'>");
        writer.write("<div class='wcmSearchFormBorder'>");
        writer.write("<table cellpadding='0' cellspacing='1' border='0'>");

        writer.write("<tr>");

        writer.write("<td width='2%'/>");

        writer.write("<td class='wcmSearchFormText'></td>");

        writer.write("<td class='wcmSearchFormText'>" + wsContentContains.toString(locale)
            + "&nbsp;</td>");

        writer
            .write("<td class='wcmPathLabel wcmPrefsRow' colspan='4' ><input ");
        if ((pageState.documentContainsValue != null) && (pageState.documentContainsValue.length() > 0))
        {
          writer.write("value=\"" + WcmEncodingUtil.encodeHTML(pageState.documentContainsValue) + "\"");
        }
        writer
            .write(" type='text' name='documentcontains' size='80' class='wcmSearchFormInput wcmPrefsRow'></td>");

        writer.write("</tr>");

        writer.write("<tr>");

        writer.write("<td class='wcmSearchFormText'></td>");

        writer.write("<td class='wcmSearchFormText'></td>");

        writer
            .write("<td class='wcmSearchFormText'  >"
                + wsShowContents.toString(locale)
                + "</td>");

        writer.write("<td class='wcmSearchFormText wcmPrefsRow' width=10%'>");
        writer.write("<select size='1'");
        writer.write("onchange=\"" + getFormSubmitUrl(getFormName(), "ChooseSummary", null));
        writer.write("\" class='wcmFormMenu' name='summaryOptionSelect'>\n");
        // Both selectors below use 2 = Off and 1 = On. Each submits the form on change
        // (ChooseSummary, ChooseRank). contentSummary and relevancyShow must be non-null, as they
        // are compared without a check.
        writer.write("<option  value='2' ");
        if (pageState.contentSummary.compareToIgnoreCase("2") == 0)
          writer.write("selected ");
        writer.write(" >" + wsOff.toString(locale));
        writer.write("</option>\n");

        writer.write("<option  value='1' ");
        if (pageState.contentSummary.compareToIgnoreCase("1") == 0)
          writer.write("selected ");
        writer.write(" >" + wsOn.toString(locale));
        writer.write("</option>\n");
        writer.write("</select>\n");
        writer.write("</td>");

        // Relevancy Ranking
        writer.write("<td class='wcmSearchFormText wcmPrefsRow' width=15%' nowrap >"
            + wsRelavancyRanking.toString(locale)
            + "</td>");

        writer.write("<td class='wcmSearchFormText wcmPrefsRow' width=10%'>");
        writer.write("<select size='1'");
        writer.write("onchange=\"" + getFormSubmitUrl(getFormName(), "ChooseRank", null));
        writer.write("\" class='wcmFormMenu' name='rankOptionSelect'>\n");
        writer.write("<option  value='2' ");
        if (pageState.relevancyShow.compareToIgnoreCase("2") == 0)
          writer.write("selected ");
        writer.write(" >" + wsOff.toString(locale));
        writer.write("</option>\n");

        writer.write("<option  value='1' ");
        if (pageState.relevancyShow.compareToIgnoreCase("1") == 0)
          writer.write("selected ");
        writer.write(" >" + wsOn.toString(locale));
        writer.write("</option>\n");
        writer.write("</select>\n");
        writer.write("</td>");

        writer.write("<td >");
        writer.write("</td>");

        writer.write("</tr>");

        // Close Query Object
        writer.write("</table>");
        writer.write("</div>");
        writer.write("</div>");
        writer.write("</td>");
        writer.write("</tr>");
      }

      // Close Query Object Properties
      writer.write("</table>");

      
      writer.write("<br/>");

      // add the text links
      if (!ds.getServerCredentials().isGuest())
      {
        textLinksBar
            .addItem(wsChangeCriteriaText.toString(locale), getFormSubmitUrl(
                getFormName(), "ChangeCriteria", null));
      }
      textLinksBar.addItem(wsClearCriteriaText.toString(locale), getFormSubmitUrl(
          getFormName(), "ClearCriteria", null));
      textLinksBar.addItem(wsExecuteSearchText.toString(locale), getFormSubmitUrl(
          getFormName(), "ExecuteSearch", null));
      textLinksBar.setNoExit(true);

      // render the links
      textLinksBar.render(writer);

    }
    // The search form is closed before any results are written. The multi-select block below opens
    // its own form, and HTML forms cannot be nested.
    writer.write("</form>\n");

    Document results = (Document) getModuleProperty("results");//$NON-NLS-1$                
    // With no "results" property, nothing follows the form. With results but a count of zero, only
    // the line break is written and the list view is skipped.
    if (results != null)
    {
      writer.write("<br />");

      if (count > 0)
      {

        // The multi-select form is opened before the list renders. Its closing HTML is handed to
        // the list view to emit, so the list's checkboxes end up inside that form.
        if (getShowMultiSelectOperations())
        {
          MultiSelectMenu.startMultiSelectForm(writer, listView, getEventUrl("Action"));
          ((ItemsListView) listView).setMultiSelectLinkHTML(
                  MultiSelectMenu.getEndMultiSelectFormHTML(locale));
        }
        listView.render(writer);
      }
      
    }
  }

}
