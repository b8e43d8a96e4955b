/*
 * Reads a document's properties when a new page is requested and builds the URL that the user is
 * later sent to. If the current version of the document's entry template can be resolved, that URL
 * is the entry runtime wizard; otherwise it is a web-based command URL chosen by MIME type.
 * initialize stores the built URL as a module property, and sendRedirect later takes it, clears it
 * and redirects the response. Base paths and the confirmation flag come from the controller's data
 * store and the site preferences.
 */
package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.GlobalEventModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WebCheckinDocument extends GlobalEventModule
{
  /**
   * Module property key shared by initialize, which stores the built WcmURLBuilder, and
   * sendRedirect, which consumes it.
   */
  private static final String URL_KEY = "url"; 

  public static final String WCM_SHOW_CONFIRMATION_PAGE = "showConfirmationPage";
  public static final String WCM_OBJECT_ID = "objectId";
  private WcmController controller;
  private WcmAuthoringDataProvider dp;

  public void initialize() throws Exception
  {

    controller = this.getController();
    dp = (WcmAuthoringDataProvider) this.queryDataProvider(
      "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    // Fails early because the provider is needed both for reading properties and for resolving the
    // template's current version.
    if (dp == null)
    {
      throw new WcmException(controller.getClientLocale(),
        "server.PropertiesSelect.WcmAuthoringDataProviderUndefined",
        "WcmAuthoringDataProvider undefined: {0}", this.getName());
    }

    // A URL is built only when new page parameters are pending; otherwise the stored URL property
    // is left as it is.
    if(controller.peekNewPageParameters())
    {
      String sObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName"));
      String sObjectId = controller.getNewPageParameter("id");
      String sCommand = controller.getNewPageParameter("op");
      String sMimeType = controller.getNewPageParameter("mimeType");
      String sFolderId = controller.getNewPageParameter("folderId");

      //Modify the following code snip to change the client side EntryRuntime url.
      Document properties = dp.getProperties(sObjectStoreName, sObjectId, 
        BaseObject.TYPE_DOCUMENT, null, false);
      WcmXMLProperties propertiesXML = WcmXMLProperties.getXMLProperties(properties);
      String sEntryTemplateId = propertiesXML.getPropertyValueByName("EntryTemplateId");
      String etObjectStoreName = propertiesXML.getPropertyValueByName("EntryTemplateObjectStoreName");
      // Becomes null whenever the provider throws, and a null id sends control to the command
      // branch below.
      sEntryTemplateId = getCurrentTemplateId(etObjectStoreName, sEntryTemplateId);

      WcmURLBuilder url;

      if (sEntryTemplateId != null) {
        url = new WcmURLBuilder(WcmUi.encodeWindowId(
          controller.getWindowId(), getBasePath() + "/wizards/WebContentEntryRunTime.jsp"));
        url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(etObjectStoreName));
        url.addParameter("id", sEntryTemplateId);
        url.addParameter("objectType", "document");
        url.addParameter("op", sCommand);
        String selectEventName = controller.getNewPageParameter("selectEventName");
        if (selectEventName != null) {
          url.addParameter("selectEventName", selectEventName);
        }
        String returnURL = controller.getNewPageParameter("returnUrl");
        if (returnURL != null) {
          url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnURL));
        }
        url.addParameter("windowIdMode", "CREATE_INLINE");
        // The properties Document is handed over through the data store under a timestamp-suffixed
        // key, and only that key travels in the URL.
        String key = "global.WebPropertiesXML" + System.currentTimeMillis();
        controller.getDataStore().setValue(key, properties);
        url.addParameter("PropertiesXMLKey", key);
      }
      else {
        //Page documents use command 1510, other content command 1520.
        if(sMimeType.compareToIgnoreCase("application/x-filenet-sp-page")==0) {
          url = new WcmURLBuilder(WcmStringEditor.catPathParts(getWcmBasePath(),
            "integrationWebBasedCommand?_commandId=1510", "/"));     
        } else {
          url = new WcmURLBuilder(WcmStringEditor.catPathParts(getWcmBasePath(),
            "integrationWebBasedCommand?_commandId=1520", "/"));     
        }
        url.setParameter("objectStoreName", WcmEncodingUtil.encodeLabel(sObjectStoreName));
        url.setParameter("objectId", sObjectId);
        url.setParameter("folderId", sFolderId);
        // A freshly generated user token is URL-encoded into the command URL.
        url.setParameter("ut", WcmEncodingUtil.encodeURL(controller.generateUserToken()));
        // Becomes "true" only when the site's confirm view preference equals 1, and "false" for
        // any other value.
        url.setParameter(WCM_SHOW_CONFIRMATION_PAGE, String.valueOf(getConfirmView() == 1));
        String returnURL = controller.getNewPageParameter("returnUrl");
        if (returnURL != null) { 
          WcmURLBuilder retURL = new WcmURLBuilder(returnURL);
          String refreshParam = retURL.getParameter("refreshUrl");
          // refreshUrl is carried encoded inside returnUrl, so it is decoded before parsing here
          // and re-encoded at the setParameter below.
          String refreshUrl = refreshParam == null ? null : URLDecoder.decode(refreshParam);
          if(refreshUrl != null) {
            WcmURLBuilder rUrl = new WcmURLBuilder(refreshUrl);  
            // A caller-supplied eventName is kept. For example, a refreshUrl of "page.jsp?a=1"
            // becomes "page.jsp?a=1&eventName=StateChanged&op=checkin".
            if(rUrl.getParameter("eventName")==null)
            {
              rUrl.setParameter("eventName", "StateChanged");
              rUrl.setParameter("op", "checkin");
            }
            retURL.setParameter("refreshUrl", WcmEncodingUtil.encodeURL(rUrl.toString()));
          }
          url.setParameter("returnUrl", WcmEncodingUtil.encodeURL(retURL.toString()));
        } 
      }
      // Both branches end here, so every pending new-page request leaves a URL for sendRedirect.
      setModuleProperty(URL_KEY, url);

    }   

  }

  /**
   * Returns the provider's current-version id for the template, or null on any exception, which
   * initialize treats as "no entry template".
   */
  private String getCurrentTemplateId(String objectStoreName, String templateId) {
    String currentTemplateId = null;
    try {
      currentTemplateId = dp.getCurrentVersionDocID(objectStoreName, templateId, 1);
    } catch (Exception ine) {
    }
    return currentTemplateId;
  }

  /**
   * The property is cleared before redirecting, so a second call without a new initialize sends
   * nothing.
   */
  public void sendRedirect(HttpServletResponse response ) throws Exception {

    WcmURLBuilder oUrl = 
      (WcmURLBuilder)getModuleProperty(URL_KEY);
    if ( oUrl != null ) {
      setModuleProperty(URL_KEY, null);
      response.sendRedirect(oUrl.toString());
    }

  }

  /**
   * Falls back to "" when global.baseUrl is unset, so the wizard path becomes the relative
   * "/wizards/WebContentEntryRunTime.jsp".
   */
  public final String getBasePath() throws Exception
  {
    WcmDataStore ds = getController().getDataStore();
    String baseUrl = (String) ds.getValue("global.baseUrl");
    if (baseUrl == null)
      baseUrl = "";
    return baseUrl;
  }
 
  /**
   * Returns the site's WCM base URL, or "" when none is configured, as the prefix for the
   * web-based command path.
   */
  public final String getWcmBasePath() throws Exception
  {      
    WcmWorkplaceConfig config = (WcmWorkplaceConfig)this.getController().getConfiguration();
    WcmSitePrefs sitePrefs = config.getSitePrefs(); 
    String baseUrl = sitePrefs.getWCMBaseURL();
    if (baseUrl == null)
      baseUrl = "";
    return baseUrl;
  }

  /**
   * Returns the site's confirm view setting; initialize treats only the value 1 as "show
   * confirmation page".
   */
  public final int getConfirmView() throws Exception
  {
    WcmWorkplaceConfig config = (WcmWorkplaceConfig)this.getController().getConfiguration();
    WcmSitePrefs sitePrefs = config.getSitePrefs();
    return sitePrefs.getConfirmView();
  }
}
