/*
 * Lists the saved content items of a multi-content transfer with the
 * MultiTransferItemsListView.xsl template, showing one content-size column beside the file name.
 * initialize resolves the locale, the authoring data provider and the authoring state. onStartPage
 * then uses that state's object store to load list preferences and sets the column parameters from
 * localized strings. The replace, delete and add-new events are not handled here; they are
 * forwarded by reflection to the parent view when it declares a matching handler.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.MultiTransferElementUtil;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class MultiTransferItemsListView extends WcmItemsListView {
    private static final WcmString wsTitle;
    private static final WcmString wsReplace;
    private static final WcmString wsDelete;
    private static final WcmString wsAddNew;
    private static final WcmString wsMessage;
    private WcmController controller;
    private WcmAuthoringDataProvider adp;
    private WcmAuthoringState authState;
    private Document xml;

    public MultiTransferItemsListView() {}

    public void initialize()
        throws Exception
    {
        super.initialize();
        controller = getController();
        // Falls back to the client's locale when none is set yet; onStartPage resolves every label
        // it passes to the template through this field.
        if(locale == null)
            locale = controller.getClientLocale();
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // The authoring state supplies the object store name used in onStartPage, so initialize
        // must run before the first page start.
        authState = WcmAuthoringState.getInstance(adp, controller);
        setXSL((new StringBuffer()).append("list").append(File.separator).append("MultiTransferItemsListView.xsl").toString());
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        super.onStartPage(request, response);
        // The flag is true here, the value the search results view passes when it shows the
        // detailed view.
        configListViewPrefs(authState.objectStoreName, true);
        setXSLParameter("mainColumeLabel", MultiTransferElementUtil.wsFileName.toString(locale));
        setXSLParameter("includeIdForGetContent", true);
        setXSLParameter("multiContent", true);
        // The document name property is the localized file-name string, the same text used as the
        // main column label, so the property used depends on the client locale.
        setDocumentNameProperty(MultiTransferElementUtil.wsFileName.toString(locale));
        // Displayed properties and column labels are parallel one-element arrays: entry 0 is the
        // content-size property and its title, so adding a column means growing both arrays
        // together.
        String symnames[] = new String[1];
        symnames[0] = MultiTransferElementUtil.wsContentSize.toString(locale);
        setDisplayedProperties(symnames);
        String labels[] = new String[1];
        labels[0] = MultiTransferElementUtil.wsContentSizeTitle.toString(locale);
        setColumnLabels(labels);
    }

    public void onReplace(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Looks up an onReplace(request, response) handler on the parent view; when the lookup
        // yields null the event is dropped without error.
        Method method = WPRMUtil.getMethod(getParent(), "onReplace", new Class[] {
            HttpServletRequest.class, HttpServletResponse.class
        });
        if(method != null)
            method.invoke(getParent(), new Object[] {request, response});
    }

    public void onDelete(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Same forwarding as onReplace, for the delete event.
        Method method = WPRMUtil.getMethod(getParent(), "onDelete", new Class[] {
            HttpServletRequest.class, HttpServletResponse.class
        });
        if(method != null)
            method.invoke(getParent(), new Object[] {request, response});
    }

    public void onAddNew(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // Same forwarding as onReplace, for the add-new event.
        Method method = WPRMUtil.getMethod(getParent(), "onAddNew", new Class[] {
            HttpServletRequest.class, HttpServletResponse.class
        });
        if(method != null)
            method.invoke(getParent(), new Object[] {request, response});
    }

    static 
    {
        wsTitle = new WcmString("server.MultiTransferItemsListView.title", "Saved Content Items");
        wsReplace = new WcmString("server.MultiTransferItemsListView.replace", "Replace");
        wsDelete = new WcmString("server.MultiTransferItemsListView.delete", "Delete");
        wsAddNew = new WcmString("server.MultiTransferItemsListView.addNewItem", "Add New");
        wsMessage = new WcmString("server.MultiTransferItemsListView.message", "Document content size equals {0}");
    }
}
