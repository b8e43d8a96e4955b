/*
 * Renders a module through an XSL transform delegated to a WcmXSLUtil. Callers supply the XML
 * source in one of several forms, a stylesheet file name and any parameters; render then adds
 * window and locale settings and writes the transform output.
 */
package com.fentanix.wcm.toolkit.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmXSLModule extends WcmUiModule {
   protected WcmXSLUtil transformUtil = new WcmXSLUtil();

   public Object getXML() {
     return transformUtil.getXML();
   }
   public void setXSL(String sXSLFile) throws Exception {
     // For example, "menu.xsl" becomes "/WEB-INF/xsl/menu.xsl" with "/" as the separator, and is
     // passed as a path relative to the application.
     String relativePath = new StringBuffer().append(File.separator).append("WEB-INF").append(File.separator).append("xsl").append(File.separator).append(sXSLFile).toString();
     transformUtil.setXSLRelative(relativePath);
   }
   public void setXML(String sXML) {
     transformUtil.setXML(sXML);
   }
   public void setXML(Document domDocument) {
     transformUtil.setXML(domDocument);
   }
   public void setXML(InputStream isXML) {
     transformUtil.setXML(isXML);
   }
   public void setXML(Reader sReaderXML) {
     transformUtil.setXML(sReaderXML);
   }
   public void render(Writer w) throws Exception {
     renderXSL(w);
   }
   

   public void renderXSL(Writer w) throws Exception {
     String windowId = getController().getWindowId();
     // The main window gets no window parameters. Any other window id, such as "w2", yields
     // "windowId=w2&", ready to append to a query string, and the raw id "w2".
     if (!windowId.equals("mainWindow")) {
       transformUtil.setXSLParameter("windowId", "windowId=" + windowId + "&");
       transformUtil.setXSLParameter("rawWindowId", windowId);
     }
     // Uses the locale field inherited from WcmUiModule.
     transformUtil.setClientLocale(this.locale);
     transformUtil.transform(w);
   }
   public void setXSLParameter(String key, String value) {
     transformUtil.setXSLParameter(key, value);
   }
   public void setXSLParameter(String key, boolean value) {
     transformUtil.setXSLParameter(key, value);
   }
   public void setXSLParameter(String key, double value) {
     transformUtil.setXSLParameter(key, value);
   }
   public void setXSLParameter(String key, NodeList value) {
     transformUtil.setXSLParameter(key, value);
   }
   public void setXSLParameter(String key, Node value) {
     transformUtil.setXSLParameter(key, value);
   }
   public void setXSLParameter(String key, Object value) {
     transformUtil.setXSLParameter(key, value);
   }
   public Object getXSLParameter(String key) {
     return transformUtil.getXSLParameter(key);
   }
   
   /**
    * Converts the given values into a node list for use as an XSL parameter.
    */
   public static NodeList convertToNodeList(String[] valuesArray) {
      return WcmXSLUtil.convertToNodeList(valuesArray);
   }
}
