/*
 * Sets up the inherited object selection module to pick a document of one specific MIME type
 * inline, then redirects to the selection page with an operation that starts the record
 * declaration wizard. On exit it redirects back to a return URL saved during initialize().
 * onExit() throws instead when isLocalUrl() rejects that URL, which it does unless the URL is
 * relative or an http(s) URL on the request's own host.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.ui.SelectObjectModule;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("nls")
public class SelectDeclareAsRecordTemplate extends SelectObjectModule
{
  protected static final WcmString wsSelectedTemplate =
    new WcmString("server.SelectDeclareAsRecordTemplate.SelectedTemplate", "Selected Declare As Record Template:");
  protected static final WcmString wsSelectTemplate = new WcmString("server.SelectDeclareAsRecordTemplate.SelectFrom", "Select Declare As Record Template:");
    
  protected String returnUrl;

  public SelectDeclareAsRecordTemplate() throws Exception {}

  @Override
  public void initialize() throws Exception {
    super.initialize();
    
    setSelectMode("documentsOnly");
    setEventTargetName(getName());
    setMimeType("application/x-filenet-declarerecordentrytemplate");
    setHideSelectLinks(true);
    
    setLabel(wsSelectedTemplate);
    setTitle(wsSelectTemplate);
    
    // A non-empty returnUrl page parameter is kept as a window property, so onExit(), which runs
    // in a later request, can still read it.
    returnUrl = controller.getPageParameter("returnUrl");
    if(returnUrl != null && returnUrl.length() > 0) {
      setWindowProperty("returnUrl", returnUrl, false); 
    }
    
    // selection runs inline, not in a popup window
    usePopupWindow = false;
  }

  /**
   * Starting directly from a page is refused; selection has to begin through onStart().
   */
  @Override
  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // not meant to be used this way!
    throw new WcmException(locale, "server.SelectDeclareAsRecordTemplate.Stop", "Invalid operation", getName());
  }
  
  public void onStart(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    if(selectPageUrl == null) {
      selectUrl = new WcmURLBuilder(getBasePath() + "/operations/WcmSelectObject.jsp"); //$NON-NLS-1$
    } else {
      selectUrl = new WcmURLBuilder(selectPageUrl);
    }
    // The wizard page is URL-encoded so it survives as one selectUrl parameter value.
    selectUrl.addParameter("selectUrl", URLEncoder.encode(getBasePath() + "/wizards/DeclareRecords.jsp")); //$NON-NLS-1$ //$NON-NLS-2$
    selectUrl.addParameter("path", Title, true); //$NON-NLS-1$
    selectUrl.addParameter("selectMode", selectMode); //$NON-NLS-1$
    if(!hideVersionSeries)
      selectUrl.addParameter("versionSeriesMode", "true"); //$NON-NLS-1$ //$NON-NLS-2$
    // Each configured MIME type becomes one value of a repeated mimeTypes parameter.
    if(mimeTypes != null) {
      String []mimes = new String[mimeTypes.size()];
      mimes = (String [])mimeTypes.toArray(mimes);
      selectUrl.addParameters("mimeTypes", mimes); //$NON-NLS-1$
    }
    selectUrl.addParameter("op", "StartWizard");
    response.sendRedirect(selectUrl.toString());
  }

  public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception {
    returnUrl = (String)getWindowProperty("returnUrl"); //$NON-NLS-1$
    if(returnUrl != null && !isLocalUrl(returnUrl, request)) {
      throw new WcmException(locale, "server.SelectDeclareAsRecordTemplate.Stop", "Invalid operation", getName());
    }
    controller.sendRedirect(returnUrl);
  }

  private static boolean isLocalUrl(String url, HttpServletRequest request) {
    for (int i = 0; i < url.length(); i++) {
      if (url.charAt(i) < 0x20 || url.charAt(i) == 0x7f) return false;
    }
    String u = url.trim();
    if (u.startsWith("//") || u.startsWith("\\") || u.startsWith("/\\")) return false;
    int end = u.length();
    for (char c : new char[] {'/', '?', '#'}) {
      int i = u.indexOf(c);
      if (i >= 0 && i < end) end = i;
    }
    if (u.substring(0, end).indexOf(':') < 0) return true;
    try {
      URL parsed = new URL(u);
      String protocol = parsed.getProtocol();
      return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
          && parsed.getHost().equalsIgnoreCase(request.getServerName());
    } catch (MalformedURLException e) {
      return false;
    }
  }
}
