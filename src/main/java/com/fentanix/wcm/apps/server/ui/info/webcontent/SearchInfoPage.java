/*
 * Renders a category search page with two parts: a search form with its results, and a list of
 * selected categories below it. onSearch reads the submitted field, operator and text, and maps
 * the operator label to a comparison string. It runs the query through
 * getCategoriesSearchResultXML and saves the result Document as a window property named after the
 * module. render reads that property back, so results persist across requests until the next
 * search. The search form and results appear only when an object store name is set. The
 * selected-categories list is always rendered.
 */
package com.fentanix.wcm.apps.server.ui.info.webcontent;

import com.fentanix.wcm.apps.server.ui.list.webcontent.SelectedCategoriesListView;
import com.fentanix.wcm.apps.server.util.CategoryUtil;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Provides default actions for search page
 */
public class SearchInfoPage extends InfoPage {
    protected static final WcmString wsSearch = new WcmString(
            "server.SearchInfoPage.Search",
            "Search");

    protected static final WcmString wsNoTemplates = new WcmString(
            "server.SearchInfoPage.NoTemplates",
            "There are no search results to display");

    protected static final WcmString wsSearchLabel = new WcmString(
            "server.SearchInfoPage.SearchLabel",
            "Find Categories where ");

    private static final String FORM_NAME = "SearchInfoPageForm";
    private static final String MODULE_NAME = "SearchInfoPage";


	/**
	 * Each operator label is also the value its option submits. onSearch compares the request's
	 * compareOperator to these localized labels, ignoring case, so a label and its option value
	 * must stay equal.
	 */
	protected static final WcmString wsEQ = new WcmString(
			"server.SearchInfoPage.eq",
			"=");

    protected static final WcmString wsLT = new WcmString(
            "server.SearchInfoPage.lt",
            "&lt;");

    protected static final WcmString wsGT = new WcmString(
            "server.SearchInfoPage.gt",
            ">");

    protected static final WcmString wsLTEQ = new WcmString(
            "server.SearchInfoPage.lteq",
            "< or =");

    protected static final WcmString wsGTEQ = new WcmString(
            "server.SearchInfoPage.gteq",
            "> or =");

    protected static final WcmString wsNEQ = new WcmString(
            "server.SearchInfoPage.neq",
            "not =");

    protected static final WcmString wsLIKE = new WcmString(
            "server.SearchInfoPage.like",
            "like");
    protected static final WcmString wsFieldTitle = new WcmString(
            "server.SearchInfoPage.fieldTitle",
            "Title");

    /**
     * searchListView lists search results with a checkbox column. selectedListView lists the
     * chosen categories and carries the remove and add-to-shortcuts links set in onStartPage.
     */
    protected SelectedCategoriesListView searchListView;
 	protected SelectedCategoriesListView selectedListView;

 	protected searchForm uiSearch;
 	/**
 	 * Stays null until setFormName or getFormName fills it; getFormName falls back to FORM_NAME.
 	 */
 	protected String formName;

	public SearchInfoPage() throws Exception {
		setName(MODULE_NAME);
	}

    public void initialize() throws Exception {
        super.initialize();

        // The children are registered under fixed names, and render draws them itself in its own
        // order.
        uiSearch = new searchForm();
        addChild(uiSearch, "uiSearch");

        selectedListView = new SelectedCategoriesListView(2,
        		                                          "classificationCheckbox");
        addChild(selectedListView, "SelectedClassifications");

		searchListView = new SelectedCategoriesListView(1,
                                                        "selectCheckBox");
        addChild(searchListView, "searchListView");

    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        super.onStartPage(request, response);

        // Calling getFormName here also stores the default form name in the field.
        // searchForm.render later reads that field directly.
        searchListView.setFormName(getFormName());

        searchListView.setXSLParameter("checkboxName","selectCheckBox");
        searchListView.setXSLParameter("showCheckboxColumn",true);

		selectedListView.setFormName(getFormName());

		// Each event URL carries the controller's window id, so Remove and AddToShortcuts are
		// routed back to this window.
		WcmURLBuilder removeUrl = new WcmURLBuilder(
				WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("Remove")));
		selectedListView.setRemoveUrl(wsRemove.toString(locale), removeUrl.toString());

		WcmURLBuilder addToShortcutsUrl = new WcmURLBuilder(
				WcmUi.encodeWindowId(getController().getWindowId(), getEventUrl("AddToShortcuts")));
		selectedListView.setAddToShortcutsUrl(wsAddToShortcuts.toString(locale), addToShortcutsUrl.toString());
		// domTempSelectedCategories is inherited and supplies the selected list's content on every
		// page start.
		selectedListView.setXML(domTempSelectedCategories);

    }


    //run only on search
	public void onSearch(HttpServletRequest request,
         			 HttpServletResponse response) throws Exception {

        // The three request parameters come from the select and text inputs written by searchForm.
        String searchOperator = request.getParameter("compareOperator");
        String searchText = request.getParameter("searchText");
        // The raw text is stored before the null check, so the form's text box shows it again even
        // if the search is skipped.
        setModuleProperty("searchText",request.getParameter("searchText"));
        String searchFieldName =request.getParameter("compareFieldName");

     	// If any of the three parameters is missing, nothing is queried and the previously stored
     	// result stays on the page.
     	if (searchText != null && searchOperator != null && searchFieldName != null) {
            searchText = searchText.trim();
            // The trimmed text is kept, and the chosen label becomes an operator string with a
            // leading space for the statement. An unknown label falls back to " =".
            if (searchOperator.equalsIgnoreCase(wsEQ.toString(locale))) {
            	searchOperator = " =";
            }
            else if (searchOperator.equalsIgnoreCase(wsLT.toString(locale))) {
            	searchOperator = " &lt;";
            }
            else if (searchOperator.equalsIgnoreCase(wsGT.toString(locale))) {
                searchOperator = " &gt;";
            }
            else if (searchOperator.equalsIgnoreCase(wsLTEQ.toString(locale))) {
                searchOperator = " &lt;=";
            }
            else if (searchOperator.equalsIgnoreCase(wsGTEQ.toString(locale))) {
                searchOperator = " &gt;=";
            }
            else if (searchOperator.equalsIgnoreCase(wsNEQ.toString(locale))) {
                searchOperator = " &lt;&gt;";
            }
            else if (searchOperator.equalsIgnoreCase(wsLIKE.toString(locale))) {
                // The text is wrapped in wildcards where it lacks them: "abc" becomes "%abc%",
                // "%abc" becomes "%abc%", and "ab%c" becomes "%ab%c%". An empty text has no "%",
                // so it becomes "%%", and charAt is never reached with length zero.
                searchOperator = " LIKE";
                int index = searchText.indexOf("%");
                if(index == -1) {
                    searchText = "%" + searchText+ "%";
                }else{
                    if(searchText.charAt(0)!='%')
                            searchText="%"+ searchText;
                    if(searchText.charAt(searchText.length()-1)!='%')  {
                        searchText = searchText+ "%";
                    }
               }
            }
            else {
               //default
               searchOperator = " =";
            }

            // Only the Title label maps to a field name ("FolderName"). Any other value passes
            // null as the field list.
            String[] searchFieldNams=null;
            if (searchFieldName.equalsIgnoreCase(wsFieldTitle.toString(locale))) {
                searchFieldNams = new String[1];
                searchFieldNams[0] ="FolderName";
            }


            // The search is limited to the current state's selected id, passed as the folder path.
            latestXML = getCategoriesSearchResultXML(searchOperator,
                                                     searchText,
                                                     searchFieldNams,
                                                     state.selectedID);
            // Stored per window under the module name plus "latestXML"; render reads it back under
            // the same key.
            setWindowProperty(getName() + "latestXML", latestXML, false);

      }
	}

    public void render(Writer w) throws Exception {

    		w.write("<br />");

        // Without an object store name, neither the form nor the results are drawn.
        if (state.objectStoreName != null && state.objectStoreName.length() > 0) {
            uiSearch.render(w);
      		latestXML = (Document) getWindowProperty(getName() + "latestXML");
      		searchListView.setNoItemsText(wsNoTemplates);

            // Before any search, an empty response with a count of 0 is rendered, so the list
            // shows the wsNoTemplates text instead of failing on null XML.
            if (latestXML == null) {
       		  latestXML = WcmXMLUtil.getDocumentFromString("<?xml version='1.0'?>\n" +
    		  "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
    		  "<objectset><count>0</count></objectset>\n" +
    		  "</response>\n");
              searchListView.setXML(latestXML);
              searchListView.render(w);

            }

            else{
			  searchListView.setXML(latestXML);
	   		  searchListView.render(w);

			  // The Add to selection button appears only when a stored result exists. It submits
			  // the AddToSelection event through the same form as the result checkboxes.
			  String formName = getFormName();
			  w.write("<table align='right' height='27''" +
					    " border='0' cellPadding='2' cellSpacing='2'>");
			  w.write("<tr>");
			  String url = getFormSubmitUrl(formName,getName(), "AddToSelection", null);
			  w.write( "<td valign='center' nowrap>");
			  w.write("<button onClick=\"" + url + "\">" +
					  wsAddToSelection.toString(locale) +
	                  "</button>");
			  w.write("</td>");

			  w.write("</tr>");
			  w.write("</table>");
			  w.write("<br />");

			  w.write("<br />");

			}
        }


  		// The browse label and the selected-categories list follow in every case.
  		w.write("<br />");
		w.write("<table align='center' border='0' " +
				"cellPadding='3' cellSpacing='1' width='100%'>");
		w.write("<tr>");
        w.write("<td align='Left' valign='bottom' class='wcmNavigationLabel'>");
        w.write(wsBrowseLabel.toString(locale));
        w.write("</td>");
		w.write("</tr>");
   	    w.write("</table>");

        selectedListView.render(w);

    }

    /**
     * CategoryUtil turns the object store, WCM_PROPERTIES, operator, text, field names and folder
     * path into a statement. The data provider then runs that statement and returns the result
     * Document unchanged.
     */
    protected Document getCategoriesSearchResultXML(String searchOperator, String searchText, String[] searchFieldNames,
            String folderPath) throws Exception {

        String sqlStatement = CategoryUtil.prepareCatFolderSQLStatement(state.objectStoreName,
                WCM_PROPERTIES,
                searchOperator,
                searchText,
                searchFieldNames,folderPath);

        Document domResult = ndp.executeSearch(sqlStatement, 2);

        return domResult;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormName() {
    	// An empty or null name is replaced by FORM_NAME and kept in the field, so later direct
    	// reads of formName see the default.
    	if (this.formName==null || this.formName.length()==0) {
    		formName=FORM_NAME;
    	}
    	return formName;
    }

    // escapes text for use inside an HTML attribute value
    private static String escapeHtmlAttribute(String text) {
        // "&" must be replaced first; otherwise the "&" in entities added by later replacements
        // would be escaped again, turning "<" into "&amp;lt;".
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }

    /**
     * A non-static inner class, so it can read the outer page's formName and reuse
     * escapeHtmlAttribute.
     */
    public class searchForm extends WcmUiModule {

        public void render(Writer w) throws Exception {
            // Reads the outer field directly, so it relies on getFormName having set the default
            // first, as onStartPage does.
            String url = getFormSubmitUrl(SearchInfoPage.this.formName, getParent().getName(), "Search" , null);

            w.write("<table align='center' border='0' " +
            "cellPadding='0' cellSpacing='0' width='100%'>");
            w.write("<tr>");
            w.write("<td>");
            w.write("<table align='left' border='0' cellPadding='3' cellSpacing='1'>");
            w.write("<tr>");

            w.write("<td align='Left' class='wcmListViewItemsFoundText' nowrap>");
            
            w.write("<b>"+wsSearchLabel.toString(locale)+"</b>");
            renderField(w);
            w.write("</td>");
            
            w.write("<td align='Left' class='wcmListViewItemsFoundText' nowrap>");
            
            renderSelection(w);
            w.write("</td>");
            
            w.write("<td align='Left' class='wcmListViewItemsFoundText' nowrap>");
            w.write("<input name='searchText' type='text' size='45' value='");

            // The text box is refilled with the last submitted text, escaped because it came from
            // the request and sits inside a single-quoted attribute.
            if (getParent().getModuleProperty("searchText")!=null) 
            	w.write(escapeHtmlAttribute((String)getParent().getModuleProperty("searchText")));
            w.write("'/>");
            
            w.write("</td>");

            w.write("<td align='left' class='wcmListViewItemsFoundText' nowrap>");
            
            //button for Search
            w.write("<button onClick=\"" + url + "\">" +
                    wsSearch.toString(locale) +
                    "</button>");
            w.write("</td>");

            w.write("</tr>");
            w.write("</table>");
            w.write("</td>");

            w.write("</tr>");
            w.write("</table>");

        }

        /**
         * Only one field is offered. Its value equals the wsFieldTitle label, which onSearch
         * matches to choose "FolderName".
         */
        protected void renderField(Writer w) throws Exception {
            w.write("<select size='1' class='wcmFormMenu' name='compareFieldName'>\n");
            w.write("<option  value='" + wsFieldTitle.toString(locale) + "' >"+
            		wsFieldTitle.toString(locale) + "</option>\n");

            w.write("</select>");
        }
        protected void renderSelection(Writer w) throws Exception {

        	// LIKE comes first, so a browser selects it by default when no option is marked
        	// selected.
        	w.write("<select size='1' class='wcmFormMenu' name='compareOperator'>\n");
            w.write("<option  value='" + wsLIKE.toString(locale) + "' >"+
        		wsLIKE.toString(locale) + "</option>\n");
            w.write("<option  value='" + wsEQ.toString(locale) + "' >"+
                    wsEQ.toString(locale) + "</option>\n");
            // The LT label is already "&lt;", so escaping it gives "&amp;lt;". The browser decodes
            // that back to "&lt;" on submit, which matches the label compared in onSearch.
            w.write("<option  value='" + escapeHtmlAttribute(wsLT.toString(locale)) + "' >"+ 
                    wsLT.toString(locale) + "</option>\n");
            w.write("<option  value='" + wsGT.toString(locale) + "' >"+
                    wsGT.toString(locale) + "</option>\n");
            w.write("<option  value='" + wsLTEQ.toString(locale) + "' >"+
                    wsLTEQ.toString(locale) + "</option>\n");
            w.write("<option  value='"+ wsGTEQ.toString(locale) + "' >"+
                    wsGTEQ.toString(locale) + "</option>\n");
            w.write("<option  value='" + wsNEQ.toString(locale) + "' >"+
                    wsNEQ.toString(locale) + "</option>\n");

        	w.write("</select>");
        }

    }
}
