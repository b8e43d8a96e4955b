package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The WcmPropertyOperation module lets the user select or remove the object assigned to
 * a single property. The module delegates the actual display of the property to the
 * property sheet page.
 */
public class WcmPropertyOperation extends WcmWorkplaceLayoutModule
{

    // message strings
    private static final WcmString wsTitle = new WcmString(
            "server.WcmPropertyOperation.title", "Select Object");

    private static final WcmString wsCancelMessage = new WcmString(
            "server.WcmPropertyOperation.cancelMessage",
            "To exit Select Object, click {0}Exit{1}");

    private static final WcmString wsSelectMessage = new WcmString(
            "server.WcmPropertyOperation.selectMessage",
            "To Select Object, click {0}Select Object{1}");

    private static final WcmString wsRemoveMessage = new WcmString(
            "server.WcmPropertyOperation.removeMessage",
            "To Remove Object, click {0}Remove Object{1}");

    // controls
    private WcmAuthoringDataProvider adp;

    private WcmController controller;

    private WcmPropertiesInfoPage propPage = null;

    private WcmTextLinksBar linkText = new WcmTextLinksBar();

    private WcmAuthoringState aState = null;

    /**
     * Initialize method.
     */
    @Override
    public void initialize() throws Exception
    {

        adp = (WcmAuthoringDataProvider) queryDataProvider(
                WcmAuthoringDataProvider.class.getName());

        // get the controller
        controller = getController();

        // check params
        String authoringStateKey = controller.getPageParameter("authoringStateKey");
        if (authoringStateKey != null && authoringStateKey.length() > 0)
        {
            WcmAuthoringState.setKey(authoringStateKey, this);
        }

        // get the authoring state
        aState = WcmAuthoringState.getInstance(adp, controller);

        // setup the propPage
        propPage = new WcmPropertiesInfoPage(Integer.parseInt(aState.mode));
        propPage.showSingleProperty(aState.propertySymname);
        // pass the property to rename for Head and Tail
        if (aState.propertySymname.equals("Head") || aState.propertySymname.equals("Tail"))
        {
            propPage.setXSLParameter("propertyToRename", aState.propertySymname);
        }
        // add the module to display the property page
        addModule(propPage);

        // add the link text module
        addModule(linkText, "TextLinks");

        // setup title for pathview
        if (controller.peekNewPageParameters())
        {
            // get the params to pass through
            String temp = controller.getPageParameterString("classId");
            if (temp != null && !temp.equalsIgnoreCase("null"))
            {
                aState.classID = temp;
            }

            temp = controller.getPageParameterString("path");
            if (temp != null && !temp.equalsIgnoreCase("null"))
            {
                aState.path = temp;
            }
            temp = controller.getPageParameterString("class");
            if (temp != null && !temp.equalsIgnoreCase("null"))
            {
                aState.setValue("class", temp);
            }
            temp = controller.getPageParameterString("returnUrl");
            if (temp != null && !temp.equalsIgnoreCase("null"))
            {
                aState.setValue("returnUrl", temp);
            }
            temp = controller.getPageParameterString("selectUrl");
            if (temp != null && !temp.equalsIgnoreCase("null"))
            {
                aState.setValue("selectUrl", temp);
            }
            temp = controller.getPageParameterString("selectEventTarget");
            if (temp != null && !temp.equalsIgnoreCase("null"))
            {
                aState.setValue("selectEventTarget", temp);
            }
            temp = controller.getPageParameterString("dataObjectStoreName");
            if (temp != null && !temp.equalsIgnoreCase("null"))
            {
                aState.setValue("dataObjectStoreName", temp);
            }

            temp = controller.getPageParameterString("objectStoreName");
            if (temp != null && !temp.equalsIgnoreCase("null"))
            {
                aState.setValue("objectStoreName", temp);
            }

            // setup a decoded path object for pathview display
            String titlePath = (aState.path != null)
                    ? WcmEncodingUtil.decodeLabel(aState.path)
                    : null;
            setOperationTitle(
                    wsTitle,
                    titlePath == null ? true : titlePath.length() == 0);
        } else
        {
            setOperationTitle(wsTitle, true);
        }

        setMode(OPERATION_MODE);

        // finish initializing the module
        super.initialize();

    }

    /**
     * onStartPage, Setup up the proper linksbar entries for "Cancel", "Remove", or "Select
     * Object" based on the page params
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // disable commands in propPage
        propPage.setXSLParameter("disableCommand", true);

        // setup the event url for the "Select Object" event
        String selectObjectUrl = getEventUrl("SelectObject");

        // create the link to the Search operation
        WcmURLBuilder url = new WcmURLBuilder(getPageUrl(selectObjectUrl, null));

        url.addParameter("showTabs", "false");

        // add the params that we need to pass along to the select operation
        url.addParameter("path", aState.path, false);

        // setup the selectUrl param
        String selectUrl = WcmUi.encodeWindowId(controller.getWindowId(),
                (String) aState.getValue("selectUrl"));
        url.addParameter("selectUrl", WcmEncodingUtil.encodeURL(selectUrl));

        // setup the selectTarget param
        url.addParameter("selectEventTarget", (String) aState.getValue("selectEventTarget"));

        // setup the selectEventName param
        url.addParameter("selectEventName", "SetObject");

        // setup the data tab Store param
        String dataOS = (String) aState.getValue("dataObjectStoreName");
        String objectStore = (String) aState.getValue("objectStoreName");

        if (dataOS != null && !dataOS.equalsIgnoreCase(""))
        {
            //pass along data store name
            url.addParameter("dataObjectStoreName", dataOS);
            //set search tab as active            
            url.addParameter("hiddenTab", "search");
        }
        if (objectStore != null && !objectStore.equalsIgnoreCase(""))
        {
            //pass along object store name
            url.addParameter("objectStoreName", objectStore);
        }

        // setup the property symbolic name param
        url.addParameter("propertySymname", aState.propertySymname);

        // setup select object class
        String requiredClass = (String) aState.getValue("class");
        if (requiredClass != null)
        {
            String osName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString(
                    "objectStoreName"));
            // Determine the required class type
            boolean classType = adp.isDocument(osName, requiredClass);

            if (classType)
            {
                url.addParameter("selectMode", "documentsOnly");
            } else
            {
                classType = adp.isFolder(osName, requiredClass);
                if (classType)
                {
                    url.addParameter("selectMode", "foldersOnly");

                } else
                {
                    url.addParameter("selectMode", "customObjectsOnly");
                }
            }

            // add the class
            url.addParameter("class", requiredClass);
        }
        // add the select link
        linkText.addItem(wsSelectMessage, url.toString());

        // create the link to the Remove event
        WcmURLBuilder removeUrl = new WcmURLBuilder(getEventUrl("RemoveObject"));

        // add the remove link
        linkText.addItem(wsRemoveMessage, removeUrl.toString());

        // add the exit link back to the return url
        linkText.addItem(wsCancelMessage, controller.getPageParameter("returnUrl"));

    }

    /**
     * removes the attached object.
     */
    public void onRemoveObject(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        propPage.removeSingleProperty();
        String url = controller.getPageParameter("returnUrl");
        controller.sendRedirect(url);

    }

    /**
     * OnSelectObject.
     * 
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSelectObject(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        //pass along to property page
        propPage.onSelectObject(request, response);
    }

    /**
     * OnGetLocation. Returns the location container found below the classification
     * scheme root of the given object store.
     * 
     * @param objectStoreName
     * @return
     * @throws Exception
     */
    public String onGetLocation(String objectStoreName) throws Exception
    {
        // Attempt to get the location
        RecordsManageDataProvider rdp = new RecordsManageDataProvider();

        // Add the data provider as a Child so that it gets cleaned up.
        addChild(rdp);

        // Get path
        String classificationRoot = rdp.getClassificationSchemeRootPath(objectStoreName);

        if (classificationRoot != null)
        {
            String results = rdp
                    .getContainerSubfolders(objectStoreName, classificationRoot, 2, null,
                            false);

            if (results != null)
            {
                // Get XML document
                return WPRMUtil.findLocationContainer(WcmXMLUtil.getDocumentFromString(results));
            }
        }

        return null;
    }
}
