/*
 * Serves document content requests by supplying Workplace-specific hooks to the toolkit's content
 * servlet. getConfiguration builds a WcmWorkplaceConfig once per data store and caches it there.
 * Every other hook reads its site preferences from that config: base URL, path-based URLs, file
 * tracking, multi-download roles, reference services and object store access.
 * handleExternalDocument picks the redirect target. It uses the document's reference location,
 * either directly or through a reference service matched by MIME type, and otherwise falls back to
 * the document's properties page. Several hooks turn any configuration failure into false instead
 * of an error.
 */
package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.ObjectStoreAccessUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmReferenceService;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.servlet.WcmGetContentServlet;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet retrieves content.
 */
public class WcmWorkplaceGetContentServlet extends WcmGetContentServlet {

  /**
   * Constructor.
   */
  public WcmWorkplaceGetContentServlet() {
  }

  /** Provides implementation for parent. */
  protected WcmController getController() {
        // Each call builds a new controller, with setQueryTimeZone(false) applied before it is
        // handed to the parent.
        WcmWorkplaceController wpc = new WcmWorkplaceController();
	wpc.setQueryTimeZone(false);
	return wpc;
  }

  /**
   * return the configuration object, creating and caching it in the data
   * store on first use
   */
  protected WcmWorkplaceConfig getConfiguration(
                              WcmDataStore ds, Locale locale)
                                      throws WcmException {
    // Any exception, including a ClassCastException if the key holds another type, is wrapped in a
    // WcmException under the getDataStoreError message key.
    try {
      WcmWorkplaceConfig config =
        (WcmWorkplaceConfig) ds.getValue("global.wcmWorkplaceConfigKey");
      // Only the first call for a data store builds the config, from the bootstrap object store
      // name and application name. The locale passed on that first call is therefore the one kept
      // for later callers.
      if (config == null) {
        WcmBootstrapPrefs bootstrap =
          WcmConfiguration.getBootstrapPrefs();
        config =
          new WcmWorkplaceConfig(ds,
                                 bootstrap.getPrefsObjectStoreName(),
                                 bootstrap.getApplicationName(),
                                 locale);
        ds.setValue("global.wcmWorkplaceConfigKey", config);
      }
      return config;
    } catch (Exception e) {
      throw new WcmException(locale,
        "server.WcmWorkplaceGetContentServlet.getDataStoreError",
        "error in getDataStore: {0}", e);
    }
  }
                      
  /**
   * Returns the base URL used to access WCM, taken from the site
   * preferences of the Workplace configuration.
   */
  protected String getWCMBaseURL(WcmDataStore ds, Locale locale)
  throws Exception {
    // Unlike the other preference getters, this one lets configuration errors reach the caller.
    WcmSitePrefs sitePrefs = getConfiguration(ds, locale).getSitePrefs();
    return sitePrefs.getWCMBaseURL();
  }
  protected boolean getUsePathBasedURLs(WcmDataStore ds, Locale locale) 
    throws Exception {
    // A failure prints a stack trace and reports path-based URLs as off.
    try {
      WcmWorkplaceConfig config = getConfiguration(ds, locale);
      WcmSitePrefs sitePrefs = config.getSitePrefs();
      return sitePrefs.getUsePathBasedURLs();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  protected boolean getEnableFiletracking(WcmDataStore ds, Locale locale) {
    // Any failure silently yields false, so file tracking is off whenever the configuration cannot
    // be read.
    try {
      WcmWorkplaceConfig config = getConfiguration(ds, locale);
      WcmSitePrefs sitePrefs = config.getSitePrefs();
      return sitePrefs.getEnableFileTracking();
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Check whether the user is in one of the roles allowed to download
   * multiple content elements.
   */
  protected boolean doesUserHaveRightToViewMultiContent(WcmDataStore ds,
                                                    Locale locale)
  throws Exception {
    // The check passes when the current user matches the role set configured for multi-download.
    AccessRoles accessRoles = AccessRoles.getInstance(ds);
    WcmSitePrefs sitePrefs = getConfiguration(ds, locale).getSitePrefs();
    Set msRoles = sitePrefs.getMultiDownloadAccessRoles();
    return accessRoles.checkRoleAccess(msRoles);
  }
        
  
  /** 
   * Check whether a reference service is configured for the given MIME type.
   */
  protected boolean needRedirectToExternalService(String mimeType,
                                                  WcmDataStore ds,
                                                  HttpServletRequest request)
    throws WcmException {

    // The client's locale is used both to build the config on first use and for error messages.
    Locale locale = WcmStringResources.getClientLocale(request);

    // Get the content services prefs and site prefs objects
    WcmWorkplaceConfig config = getConfiguration(ds, locale);

    WcmSitePrefs sitePrefs = config.getSitePrefs();

    List contentServices = sitePrefs.getReferenceServices();

    WcmReferenceService tempService = null;
    String serviceMimeType = null;
    
    // Services are scanned from last to first, and the first case-insensitive MIME match returns
    // true. An empty list, or a null mimeType, gives false.
    for (int i = contentServices.size()-1; i >= 0; i--) {
      tempService = (WcmReferenceService) contentServices.get(i);
      serviceMimeType = tempService.getMimeType();
      if (serviceMimeType.equalsIgnoreCase(mimeType)) {
        return true;
      }
    }    
    return false;
  }

  
  /**
   * Handle content retrieval for ContentReferenceLocation.
   * 
   * @param doc            The external document
   * @param request        The request
   * @param response       The response
   * @param ds             The data store
   */
  protected void handleExternalDocument(Document doc, HttpServletRequest request, 
      HttpServletResponse response, WcmDataStore ds, int mode, String externalMimeType)
    throws WcmException, IOException
  {
      Locale locale = WcmStringResources.getClientLocale(request);

      // Get the content services prefs and site prefs objects
      WcmWorkplaceConfig config = getConfiguration(ds, locale);

      WcmSitePrefs sitePrefs = config.getSitePrefs();

      List contentServices = sitePrefs.getReferenceServices();

      WcmReferenceService tempService = null;
      String serviceMimeType = null;
      WcmReferenceService serviceToUse = null;      
      // This is the same backward scan as needRedirectToExternalService, so when two services
      // share a MIME type the later one in the list wins. If nothing matches, serviceToUse stays
      // null, which selects old mode below.
      for (int i = contentServices.size()-1; i >= 0; i--) {
        tempService = (WcmReferenceService) contentServices.get(i);
        serviceMimeType = tempService.getMimeType();
        if (serviceMimeType.equalsIgnoreCase(externalMimeType)) {
          serviceToUse = tempService;
          break;
        }
      }
      

      // Locate the reference location
      String externalLocation = null;
      // A failing lookup counts as no location, so control falls through to the reservation check
      // and the properties page.
      try {
        externalLocation = doc.getContentReferenceLocation();
      } catch (Exception ignored) {
        // no reference location available
      }

      // If we have a reference location, redirect to that location
      if (externalLocation != null && externalLocation.length() != 0) {
        if (serviceToUse == null) { // old mode
          String newLocation;
          if (externalLocation.startsWith("\\\\")) {
            int startPath = 0;

            for (int i = 0; i < externalLocation.length(); i++) {
              if (startPath == 0 && externalLocation.charAt(i) != '\\') {
                startPath = i;
              }
            }

            newLocation = externalLocation.substring(startPath);
            newLocation =
              "file://///" + newLocation.replace('\\', '/');
          } else if (externalLocation.startsWith("http://")
              || externalLocation.startsWith("https://")) {
            newLocation = externalLocation;
          } else {
            newLocation = "http://" + externalLocation;
          }

          response.sendRedirect(newLocation);
          return;
        } else { // new mode
          String location = serviceToUse.getLocation();
          int pos = externalLocation.indexOf('?');
          if (pos == -1) {
            throw new WcmException(locale,
                                   "server.WcmGetContentServlet.badContentReferenceLocation",
                                   "Bad external reference location - no " +
                                   "''?'' in the query string");
          } else {
            String queryString = externalLocation.substring(pos);
            String redirectURL = location + queryString;

            // If token encoding fails, the failure is only printed and the redirect proceeds
            // without a token.
            if (serviceToUse.getUseToken()) {
              try {
                WcmController controller = getController();
                controller.configurePage(getServletContext(), request);
                redirectURL = controller.encodeUserToken(redirectURL);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            // Adds ignoreRedirect=true or false from the document's IgnoreRedirect property. It
            // defaults to false when the property cannot be read.
            if (serviceToUse.getIncludeRedirectFlag()) {
              boolean ignoreRedirect = false;
              try {
                ignoreRedirect = doc.getPropertyBooleanValue("IgnoreRedirect");
              } catch (Exception e) {}
              redirectURL +=
                "&"
                + "ignoreRedirect"
                + "="
                + ignoreRedirect;
            }

            // Mode 1 is download. Joining with '&' is valid because the URL already carries the
            // '?' query copied from the reference location.
            boolean downloadMode = mode == 1;
            if (downloadMode) {
                redirectURL += "&mode=download";
            }

            // When the request arrived with path info, the redirect is prefixed with the data
            // store's global.baseUrl and a '/'. For example, base /wp and svc?id=5 give
            // /wp/svc?id=5.
            if ( request.getPathInfo() != null && request.getPathInfo().length() > 0)
            {
            	 String baseURL = (String) ds.getValue("global.baseUrl");
            	 redirectURL = baseURL+'/'+redirectURL;
            }

            response.sendRedirect(redirectURL);
            return;
          }
        }
      }

      // A document that is its own reservation has no content to show.
      Document reservationDoc = doc.getReservation();
      // This point is reached only when there is no reference location or it is empty. A null
      // reservation skips the check.
      if (reservationDoc != null &&
          reservationDoc.getId().equals(doc.getId())) {
        throw new WcmException(locale,
          "server.WcmWorkplaceGetContentServlet.noContentError",
          "There is no content associated with this document.");
      }

      // Otherwise redirect to the document's properties page
      String baseURL = (String) ds.getValue("global.baseUrl");
      // The fallback URL is the base URL, then the configured showProperties command URL, then '&'
      // and a query string.
      StringBuffer redirUrl = new StringBuffer();
      String queryString = request.getQueryString();
      // A request with path info but no query string gets one rebuilt from the document itself:
      // id, the encoded object store label and objectType=document.
      if ((queryString == null || queryString.length() == 0) && request.getPathInfo() != null)
      {
    	StringBuffer queryStringBuffer = new StringBuffer();
        queryStringBuffer.append("id").append("=").append(doc.getId());
        queryStringBuffer.append("&");
        queryStringBuffer.append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(doc.getObjectStoreId()));
        queryStringBuffer.append("&");
        queryStringBuffer.append("objectType").append("=").append("document");
        queryString = queryStringBuffer.toString();
      }
      redirUrl
        .append(baseURL)
        .append(redirectURLs.getProperty(showPropertiesCommandKey))
        .append("&")
        .append(queryString);
        
      response.sendRedirect(redirUrl.toString());
  }
  
  /**
   * Check if the user can access the specified object store
   */
  protected boolean canAccessObjectStore(
    WcmDataStore ds, Locale locale, String objectStoreName) {
    // Any failure while reading preferences denies access to the object store.
    try {
      WcmSitePrefs sitePrefs = getConfiguration(ds, locale).getSitePrefs();
      return ObjectStoreAccessUtil.canAccessObjectStore(objectStoreName, sitePrefs, ds);
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Overrides the parent's access error so the message names the object store by its configured
   * label, resolved for the request's locale.
   */
  protected class WcmGetContentRequest extends WcmGetContentServlet.GetContentRequest {
    protected void throwObjectStoreAccessException()
    throws WcmException {
      throw new WcmException(
        "server.WcmGetContentServlet.noAccessToObjectStore",
          "User does not have access to the {0}",
          LabelConfiguration.getConfiguredLabel("ObjectStore").getResource(locale));
    }
  }
  
  protected boolean useActiveXControl(WcmDataStore dataStore, Locale locale, HttpServletRequest request, int mode) {
    boolean isEnabled = false;
    try {
      // The ActiveX control is used only in mode 1 and only when isFileManagement is exactly
      // "true", which is case-sensitive. A missing parameter, any other value or any other mode
      // gives false.
      if (mode == 1) {
        String isFileManagement = request.getParameter("isFileManagement");
        isEnabled = (null != isFileManagement) && (isFileManagement.equals("true"));
      }
    } catch (Exception e) {}
    return isEnabled;
  }
  
  /**
   * This key is looked up in redirectURLs to find the properties-page command used by the fallback
   * redirect.
   */
  private static final String showPropertiesCommandKey = "showPropertiesCommand";
}
