package com.fentanix.wcm.apps.server.ui;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.ui.list.WcmSimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmSimpleSearchPage extends WcmUiModule
{ 
    protected static final WcmString wsChooseUserTitle
    = new WcmString("server.WcmSimpleSearchPage.selectUserTitle", "Select User");
    protected WcmSitePrefs sitePrefs;
    protected WcmController controller;
    protected WcmPageState pageState;
    protected Vector selectedList;
    protected WcmSimpleSearchResultsListView listView;

    protected WcmAuthoringDataProvider adp;
    protected WcmSearchState searchState;
    protected MultiSelectState mss;
    protected boolean filterPage = false;
    protected Locale dateLocale;

    /**
     * whether or not to show multi select functionality
     * @return boolean 
     */
    protected boolean getShowMultiSelectOperations()
    {
        Set multiSelectRoles = sitePrefs.getMultiSelectRoles();
        if(accessRoles.checkRoleAccess(multiSelectRoles))
            return true;
        return false;
    }

    protected AccessRoles accessRoles;

    protected String windowID;
    protected String getSelectUserUrl(String command) throws Exception
    {
        windowID = controller.getWindowId();
        String urlPrefix =
            WcmUi.encodeWindowId(
                    controller.getWindowId(), getBasePath()
                    + "/operations/SelectGrantee.jsp");
        WcmURLBuilder urlBuilderTitleURL = new WcmURLBuilder(urlPrefix);

        urlBuilderTitleURL.addParameter("excludeCreatorOwner", "yes");
        urlBuilderTitleURL.addParameter("selectEventTarget", this.getName());
        urlBuilderTitleURL.addParameter("selectEventName", "GetUser");
        urlBuilderTitleURL
        .addParameter("selectEventCommand", command);
        urlBuilderTitleURL.addParameter("windowIdMode", "CREATE_POPUP");
        // The select URL is encoded a second time because it travels as a single query value
        // inside the popup URL.
        urlBuilderTitleURL.addParameter("selectUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(controller.getWindowId(), getBaseUrl())));
        urlBuilderTitleURL.addParameter("searchMode", 0);
        urlBuilderTitleURL.addParameter("selectionMode", 1);
        urlBuilderTitleURL.addParameter("title", ""
                + wsChooseUserTitle.toString(locale), true);
        return urlBuilderTitleURL.toString();
    }

    public void onGetUser(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");

        // Only the first selected grantee is used. Its display name goes into column 0 and its
        // short name into column 1 of the row named by "op". A null list leaves that row
        // unchanged.
        GranteeRef[] granteeList = (GranteeRef[]) adp
        .getClassProperty("GranteeList");
        String operParam = request.getParameter("op");
        // A missing or non-numeric "op" parameter throws NumberFormatException before any state
        // changes.
        int opIndex = Integer.parseInt(operParam);

        GranteeRef granteeReference = null;
        if (granteeList != null)
        {
            granteeReference = granteeList[0];
            String defaultText = granteeReference.DisplayName;
            String shortName = granteeReference.ShortName;
            pageState.propValues[opIndex][0] = defaultText;
            pageState.propValues[opIndex][1] = shortName;
        }

    }
    protected String createSelectedItems() throws Exception
    {
        String selectedItems = "";
        selectedList = (Vector)getModuleProperty("selectedList");
        
        if(selectedList == null)
        {
            // The new list is stored in the module so later calls and other handlers share the
            // same Vector.
            selectedList = new Vector();
            setModuleProperty("selectedList", selectedList);
        }
        
        if (selectedList.isEmpty())
            return selectedItems;
        
        // Each item is followed by a space, so ["a","b"] gives "a b ". An empty list gives "".
        for (int i=0; i < selectedList.size(); i++)
        {
            String selitem = (String)selectedList.get(i);
            selectedItems = selectedItems + selitem + " ";
        }  
        
        return selectedItems; 
    }
    public void onAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        String osName = searchState.getObjectStoreName();
        // The current results document is attached to the multi-select state before the action
        // handler runs.
        mss.xml = (Document) getModuleProperty("results");
        MultiSelectMenu.handleOnActionEvent(request, mss, controller, osName, this);
    }
    
    protected void getTemplatePropItems(HttpServletRequest request)
            throws Exception
    {
        String paramName;
        Enumeration paramNames = request.getParameterNames();
        String paramValue;

        while (paramNames.hasMoreElements())
        {
            paramName = (String) paramNames.nextElement();
            if (paramName.startsWith("prop_"))
            {
                // Parameter names have the form prop_<type>_<index>, for example
                // "prop_typedate_3", which fills propValues[3][0]. Index 2 is read before the
                // length check, so every prop_ name needs at least three tokens.
                String values[] = WcmStringEditor.tokenizeToArray(paramName, "_");
                int cnt = values.length;
                String visibleControlType = values[1];
                String index = values[2];
                paramValue = request.getParameter(paramName);
                // Only names with fewer than five tokens are stored. An empty value skips
                // conversion and is stored as the empty string.
                if(cnt < 5)
                {
                    if(!paramValue.equals(""))
                    {
                        if (visibleControlType.equals("typedate")) {
                            // The date is rebuilt from the request by parameter name, so the value
                            // read above is not used for dates.
                            paramValue = DateTimeControl.getISODate(dateLocale, request, paramName, false);
                        }
                        if (visibleControlType.equals("typedouble"))
                        {
                            paramValue = validateDouble(paramValue);
                        }
                        if (visibleControlType.equals("typelong"))
                        {
                            paramValue = validateInteger(paramValue);
                        }
                        if (visibleControlType.equals("typeguid"))
                        {
                            paramValue = validateGUID(paramValue);
                        }
                    }
                    pageState.propValues[Integer.parseInt(index)][0] = paramValue;
                }
            }
            if (paramName.startsWith("oper_"))
            {
                String values[] = WcmStringEditor.tokenizeToArray(paramName,"_");
                String index = values[1];
                paramValue = request.getParameter(paramName);
                // In the collapsed view of a filter page there is one operator field, and the
                // index in the name is ignored.
                if(!pageState.showFull && filterPage)
                    pageState.filterpropOper = paramValue;
                else
                    pageState.operValues[Integer.parseInt(index)] = paramValue;
            }
            if (paramName.startsWith("and_"))
            {
                String values[] = WcmStringEditor.tokenizeToArray(paramName,"_");
                String index = values[1];
                paramValue = request.getParameter(paramName);
                pageState.andValues[Integer.parseInt(index)] = paramValue;
            }
        }
    }

    protected void readPropData(HttpServletRequest request) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");

        getTemplatePropItems(request);

        pageState.maxResults = getRequestParameter(request,"maxResults");

        // Validation runs only for a non-empty value. A null or empty maxResults is stored without
        // checks.
        if (pageState.maxResults != null && pageState.maxResults.length() > 0) {
            validateMaxResults(pageState.maxResults);
          }
        
        pageState.documentContainsValue = getRequestParameter(request, "documentcontains");

        if (!pageState.setObjectType)
        {
            // The value is compared ignoring case, so "on" counts as well. An absent parameter
            // gives "2", the same as unchecked.
            String includeSubClasses = getRequestParameter(request, "includesubclassesFlag");
            if (includeSubClasses != null
                    && includeSubClasses.equalsIgnoreCase("ON"))
            {
                pageState.filterClassIncludeSubclasses = "1";
            }
            else
            {
                pageState.filterClassIncludeSubclasses = "2";
            }
            
            pageState.phraseAnd = getRequestParameter(request, "phraseAnd");
        }
    }

    public void onChooseClass(GlobalEvent event) throws Exception {
        HttpServletRequest request = (HttpServletRequest)event.request;
        HttpServletResponse response = (HttpServletResponse)event.response;
        onChooseClass(request,response);
    }

    public void onChooseClass(HttpServletRequest request, HttpServletResponse response) 
    throws Exception
    {
        String className = request.getParameter("objectClassSelect");
        setModuleProperty("FILTERTYPE", className);

        setModuleProperty("results", null);
        setModuleProperty("selectedList", null);
        
        pageState = (WcmPageState) getModuleProperty("state");
        String osname = pageState.searchInObjectStore;
        String folderName = pageState.searchInFolderName;
        String folderPath = pageState.searchInFolderPath;
        // The folder name and path are read before the state is cleared and written back into the
        // state that loadState creates, so only the folder survives a class change. The object
        // store goes to loadState instead.
        setModuleProperty("state", null);
        loadState(className, osname);

        // The state is fetched again because loadState replaces it. The reference read above
        // points to the discarded state.
        pageState = (WcmPageState) getModuleProperty("state");
        pageState.searchInFolderName = folderName;
        pageState.searchInFolderPath = folderPath;
    }

    public void onChooseVersion(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");
        // Panel edits are saved only while the panel is expanded, and before the version changes.
        if (!pageState.collapsed) {
            panelSave(request, response);
        }
        String version = request.getParameter("versionOptionSelect");
        pageState.version = version;
        pageState.collapsed = false;
        pageState.showToolbar = false;
        // Results and selection are cleared because they came from a search with the previous
        // version setting.
        setModuleProperty("results", null);
        setModuleProperty("selectedList", null);
    }

    public void onChooseRank(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");
        String rankshow = request.getParameter("rankOptionSelect");
        pageState.relevancyShow = rankshow;
    }
    
    public void onChooseSummary(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        pageState = (WcmPageState) getModuleProperty("state");
        String contentsummary = request.getParameter("summaryOptionSelect");
        pageState.contentSummary = contentsummary;
        // This throws NullPointerException when summaryOptionSelect is absent.
        if(pageState.contentSummary.compareToIgnoreCase("2") == 0)
        {
            if(!pageState.setObjectType)
            {
                listView.setDefaultListViewMode();
            }
        }
    }
    
    protected boolean containsWildCard(String value)
    {
        if(value.indexOf("*") >= 0)
            return true;
        return false;
    }
    
    protected String mimeStringWildCard(String s)
    {
        if(containsWildCard(s))
            return WcmStringEditor.replace(s,"*","%",true);
        return s;
    }
    
    protected String operationWildCard(String s)
    {
        if(containsWildCard(s))
            return "like";
        return "eq";
    }
    
}
