/*
 * Renders a navigation listing for print through an XSL stylesheet, with no context menu and a row
 * cap of 50000. The setters only store XSL parameters for the stylesheet. A private navigation
 * child is attached but left inactive, and its setXML overrides forward every XML form to this
 * list view. onStartPage runs that child's page-start handling before this view's own, so any XML
 * the child sets is already in place.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class NavigationPrintListView extends WcmGenericListView {

  private static final String DEFAULT_XSL =  "list" +File.separator+ "WcmNavigationListView.xsl";
  private BrowsePrintNavigation navPrintListView;

  public void initialize() throws Exception {
    super.initialize();

    navPrintListView = new BrowsePrintNavigation();
    addChild(navPrintListView,"navPrintListView");
    navPrintListView.setActive(false);

    setXSL(DEFAULT_XSL);

    // The cap reaches the stylesheet only as the maxRows parameter, through setMaxRows.
    int maxRows = 50000;
    setMaxRows(maxRows);

    setXSLParameter("showContextMenu", false);
  }

  public final void setColumns(int cols) {
    setXSLParameter("columns", cols);
  }

  public void setFormSubmitName(String sFormName){
    setXSLParameter("formName", sFormName);
  }

  public void setShowRankingColumn(boolean on) {
    setXSLParameter("showRankingColumn", on);
  }

  public final void setMaxRows(int rows) {
    setXSLParameter("maxRows", rows);
  }

  public final void setTitle(WcmString wsTitle) {
    // Localizes the title with the inherited locale before handing it to the stylesheet.
    String sTitle = wsTitle.toString(locale);
    setXSLParameter("title", sTitle);
  }

  public final void setTitle(String title) {
    setXSLParameter("title", title);
  }

  public final void setExtraURLParameters(String sURLParams) {
    setXSLParameter("extraParams", sURLParams);
  }

  public void onStartPage(HttpServletRequest request,HttpServletResponse response) throws Exception {
      navPrintListView.onStartPage(request, response);
      super.onStartPage(request, response);
  }

  private static class BrowsePrintNavigation extends BrowseNavigation {

    /**
     * Stays null unless the parent found at initialization is a WcmXSLModule. The setXML overrides
     * below need initialize to have run with such a parent.
     */
    private WcmXSLModule parent = null;

    public void initialize() throws Exception {
      super.initialize();
      Object oParent = getParent();
      if (oParent instanceof WcmXSLModule) {
        parent = (WcmXSLModule)oParent;
      }
    }

    /* Passes the XML on to the parent module */
    public void setXML(Document domDocument) {
      parent.setXML(domDocument);
    }

    /* Passes the XML on to the parent module */
    public void setXML(InputStream inputStream) {
      parent.setXML(inputStream);
    }

    /* Passes the XML on to the parent module */
    public void setXML(Reader reader) {
      parent.setXML(reader);
    }

    /* Passes the XML on to the parent module */
    public void setXML(String xmlString) {
      parent.setXML(xmlString);
    }
  }
}
