/*
 * Keeps paging settings in static fields that every caller shares; the getters return null or 0
 * until load has run. load parses the stream into a WcmPrefsObject, closes the stream even when
 * parsing fails, and replaces any zero value with a default: range 2, tree page size 50, and at
 * most 2000 items. pageSizes gets no default.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.InputStream;

/**
 * Load and access paging configuration
 *
 */
public class PagingConfig {
  private static String[] pageSizes;
  private static int treeMaxItemsReturned;
  private static int treeViewPageSize;
  private static int pageRange; 

  public static String[] getPageSizes(){
    return pageSizes;
  }

  public static int getTreeMaxItemsReturned() {
    return treeMaxItemsReturned;
  }

  public static int getTreeViewPageSize() {
    return treeViewPageSize;
  }

  public static int getTreeViewPageRange() {
    return pageRange;
  }

  @SuppressWarnings("unchecked")
  public static void load(InputStream in) throws Exception {
    WcmPrefsObject prefs = new WcmPrefsObject();
    try {
      prefs.load(in);
    } finally {
      in.close();
    }
    // Read only after the finally block, so a failed parse leaves the previous static values in
    // place.
    pageSizes = prefs.getStringArray("pageSizes");
    pageRange = prefs.getInt("treeViewPageRange");
    if( pageRange == 0 ){
      pageRange = 2;
    }
    treeViewPageSize = prefs.getInt("treeViewPageSize");
    if( treeViewPageSize == 0 ){
      treeViewPageSize = 50;
    }
    treeMaxItemsReturned = prefs.getInt("treeMaxItemsReturned");
    if( treeMaxItemsReturned == 0 ) {
      treeMaxItemsReturned = 2000;
    }
  }
}
