package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class MultiSelectOperationListView extends WcmItemsListView
{

    private static final WcmString wsTitle;
    private static final String MULTI_SELECT_STATE_KEY = "mssxml";

    public MultiSelectOperationListView() {}

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.onStartPage(request, response);
        // Once set, the module property takes precedence on the page's own later requests. On a
        // new visit it is seeded from the shared multi-select state; afterwards the shared state is
        // overwritten with the module's copy, so both hold the same XML.
        Object xml = getModuleProperty("mssxml");
        MultiSelectState mss = MultiSelectState.getInstance(getDataStore());
        if(xml == null || getController().peekNewPageParameters()) {
            xml = mss.xml;
            setModuleProperty("mssxml", xml);
        } else {
            mss.xml = xml;
        }
        configListViewPrefs(mss.objectStoreName, true);
        // The stored value may be either a String or a DOM Document. Any other type leaves the
        // view's XML unchanged.
        if(xml instanceof String)
            setXML((String)xml);
        else
        if(xml instanceof Document)
            setXML((Document)xml);
        setXSLParameter("selectedItems", mss.getIdsAsString());
        setXSLParameter("title", wsTitle.toString(locale));
    }

    public void initialize() throws Exception {
        super.initialize();
        setXSL((new StringBuffer()).append("list").append(File.separator).append("MultiSelectListView.xsl").toString());
    }

    static  {
        wsTitle = new WcmString("server.MultiSelectOperationListView.title", "Selected items");
    }
}
