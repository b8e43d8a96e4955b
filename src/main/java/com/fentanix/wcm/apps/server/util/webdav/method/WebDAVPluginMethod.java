package com.fentanix.wcm.apps.server.util.webdav.method;

import com.fentanix.wcm.apps.server.controller.WebDAVController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebDAVPluginMethod class.
 */
public abstract class WebDAVPluginMethod extends WebDAVMethod 
{
  /**
   * The method name and user agent are stored here for subclasses to read. The base class receives
   * only the path, request, response and controller.
   */
  protected String method;
  protected String userAgent;

  /**
   * WebDAVPluginMethod constructor.
   *
   * @param path Path of the requested file or collection
   * @param req The request
   * @param resp The response
   * @param webdavController The controller
   * @param userAgent The user agent header
   * @param method The method
   */
  public WebDAVPluginMethod (String path,
			     HttpServletRequest req,
			     HttpServletResponse resp,
			     WebDAVController webdavController,
			     String userAgent,
			     String method) 
  {
    super(path, req, resp, webdavController);
    this.method = method;
    this.userAgent = userAgent;
  }
}
