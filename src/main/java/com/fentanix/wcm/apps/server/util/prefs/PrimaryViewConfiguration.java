/*
 * Keeps the configured pages as class-wide state. load reads a prefs document and fills the page
 * list, the two page order arrays and the lookups by id and by URL, and save writes the list and
 * orders back out. The lookups answer from whatever the most recent load built, so load must run
 * before they or loadPages are called.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Maintains the list of pages that are available - from top-level
 * navigation to the search views - along with the order that they should
 * be listed.
 */
public class PrimaryViewConfiguration {
   public static final String SEARCH_TEMPLATE_VIEW = "searchTemplateView";
   public static final String SIMPLE_SEARCH_VIEW = "simpleSearchView";
   public static final String ADVANCED_AUTHOR = "advancedAuthor";

   private static List configuredPages;
   private static String[] pageOrder;
   private static String[] defaultPageOrder;
   
   private static Map pagesById;
   private static Map pagesByURL;
   private static List primaryViews;
   
   static {
      // tell WcmPrefsObject which Class to load a configuredPage
      // subobject as
      WcmPrefsObject.registerKey("configuredPage", PrimaryView.class);
   }

   public static synchronized void save(OutputStream out) throws Exception {
      WcmPrefsObject prefs = new WcmPrefsObject();
      prefs.setElementKey("configuredPagesConfig");
      prefs.setVersion("3.5.1");
      prefs.put("defaultPageOrder", defaultPageOrder);
      prefs.put("pageOrder", pageOrder);
      prefs.put("configuredPages", configuredPages);
      
      // write out UTF-8 BOM
      out.write(239);
      out.write(187);
      out.write(191);
      // Closing the writer also closes the caller's stream, so out cannot be reused after save
      // returns.
      OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
      prefs.writeXML(osw);
      osw.flush();
      osw.close();
   }

   public static synchronized void load(InputStream in) throws Exception {
      // Fresh maps and a fresh list are made before parsing, so a reload drops pages from the
      // previous load.
      pagesById = new Hashtable();
      pagesByURL = new Hashtable();
      primaryViews = new Vector();
      WcmPrefsObject prefs = new WcmPrefsObject();
      prefs.load(in);
      pageOrder = prefs.getStringArray("pageOrder");
      defaultPageOrder = prefs.getStringArray("defaultPageOrder");
      List pages = prefs.getList("configuredPages");
      loadPages(pages);
   }

   /**
    * Does not clear the maps itself, so calling it twice adds to what is there: a repeated id or
    * trimmed URL maps to the later page, and primaryViews can hold a view twice. Every entry must
    * be a PrimaryView, and a null id makes Hashtable.put throw.
    */
   public static void loadPages(List pages) {
      configuredPages = pages;
      
      int size = pages.size();
      for (int i = 0; i < size; i++) {
         PrimaryView view = (PrimaryView) pages.get(i);
         pagesById.put(view.getId(), view);
         String url = view.getURL();
         // Pages with no URL are left out of the URL lookup; the others are keyed with the query
         // string removed.
         if ((url != null) && (url.length() != 0)) {
            url = trimURL(url);
            pagesByURL.put(url, view);
         }
         if (view.isPrimaryView()) {
            primaryViews.add(view);
         }
      }
   }

   public static PrimaryView getConfiguredPageByURL(String url) {
      // The same trimming is applied here, so /app/home.jsp?tab=2 and /app/home.jsp?tab=5 both
      // find the page stored as /app/home.jsp; a null url throws.
      url = trimURL(url);
      return (PrimaryView) pagesByURL.get(url);
   }

   private static String trimURL(String url) {
      int pos = url.indexOf('?');
      if (pos > -1) {
         url = url.substring(0, pos);
      }
      return url;
   }

   public static PrimaryView getConfiguredPage(String id) {
      return (PrimaryView) pagesById.get(id);
   }


   public static String[] getPageOrder() {
      return pageOrder;
   }

   public static List getConfiguredPages() {
      return configuredPages;
   }
   
   public static List getPrimaryViews() {
      return primaryViews;
   }

   public static void setPageOrder(String[] pageOrder) {
      PrimaryViewConfiguration.pageOrder = pageOrder;
   }

   public static String[] getDefaultPageOrder() {
      return defaultPageOrder;
   }
}
