package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmHeaderModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.Writer;
import java.util.Locale;
import java.util.TimeZone;

public class HeaderModule extends WcmHeaderModule {
    /**
     * Mirrored into the active state of dateTimeHeader.
     */
    protected boolean includeDateTimeControl = false;
    //flag indicating whether context menu is included or not.  If set
    //to true, a link to js/ContextMenu.js will be created in addition
    //the contextMenu object
    protected boolean includeContextMenu = false;
    protected DateTimeHeader dateTimeHeader;

    protected String getTimeZoneID() throws Exception {
        // The server JVM's default zone ID, such as America/New_York, not the client's.
        return TimeZone.getDefault().getID();
    }

    public HeaderModule() {
        super();
        this.dateTimeHeader = new DateTimeHeader();
    }

    public void setDateTimeLocale(Locale locale) {
        dateTimeHeader.setLocale(locale);
    }

    public void setDateTimeStyle(String style) {
        dateTimeHeader.setStyle(style);
    }

    public void setIncludeDateTimeHeaders(boolean includeDateTimeHeaders) {
        // setActive is called only when the value changes; initialize pushes the flag again, so a
        // value set earlier still applies.
        if (includeDateTimeHeaders != this.includeDateTimeControl) {
            dateTimeHeader.setActive(includeDateTimeHeaders);
        }
        this.includeDateTimeControl = includeDateTimeHeaders;
    }

    public void setIncludeContextMenu(boolean includeContextMenu) {
        this.includeContextMenu = includeContextMenu;
    }

    public boolean getIncludeContextMenu() {
        return includeContextMenu;
    }

    public void initialize() throws Exception {
        addChild(dateTimeHeader, "dateTimeHeader");
        // Needed because with the default false, setIncludeDateTimeHeaders(false) never calls
        // setActive.
        dateTimeHeader.setActive(includeDateTimeControl);

        super.initialize();
    }

    /**
      * Renders the header, including the context menu scripts and the
      * date time control headers when enabled.
      *
      * @param writer The place where the HTML will be rendered.
      */
    public void render(Writer writer) throws Exception {
        // Must be switched on before render; ContextMenu.initialize does this.
        if (includeContextMenu){
            //adds the link to the script for context menu
            addJsFile("js/ContextMenu.js");

            // Add the code needed to get to the context menu on the client.
            StringBuffer sb = new StringBuffer();

            // Add the code that sets variables on the client.
            WcmController wc = this.getController();

            // Based on the wc create a list of variables that can be used by the client
            // to call back to the server
            String baseUrl = getBaseUrl();
            String windowId = wc.getWindowId();

            String refreshUrl = WcmUi.encodeWindowId(windowId, baseUrl);
            refreshUrl = getBasePath() + "/WcmCloseWindow.jsp?refreshUrl=" + WcmEncodingUtil.encodeURL(refreshUrl);
            refreshUrl = WcmEncodingUtil.encodeURL(refreshUrl);

            // These window variables are left as null.
            sb.append("       var cmFolderId = null;\n");
            sb.append("       var cmRMURL = null;\n");
            sb.append("       var cmWCMURL = null;\n");
            // The window id is written as a ready-made query parameter, e.g. window id 5 gives
            // 'windowId=5'.
            sb.append("       var cmWindowId = 'windowId=" + windowId + "';\n");

            // Add the servers timezone in the context menu object for later correction.
            sb.append("       var cmTimeZone = '" + getTimeZoneID() + "';\n");

            sb.append("       var cmBaseURL = '" + baseUrl + "';\n");
            // Ends with "?refreshUrl=", so the client appends its own encoded URL to it.
            sb.append("       var cmPopupBaseURL = '" + getBasePath() + "/WcmCloseWindow.jsp" + "?refreshUrl=';\n");
            // The messages use the module's locale.
            sb.append("       var wsNoActionsError = \"" + ContextMenu.wsNoActionsError.toString(locale) + "\";\n");
            sb.append("       var wsNoItemsChecked = \"" + ContextMenu.wsNoItemsChecked.toString(locale) + "\";");

            addJsTag("contextMenu", sb.toString());
        }
        // The date-time header output follows the base header output, and only when enabled.
        super.render(writer);

        if (includeDateTimeControl) {
            dateTimeHeader.render(writer);
        }

    }
}
