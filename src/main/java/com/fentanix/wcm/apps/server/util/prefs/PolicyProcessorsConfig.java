/*
 * Keeps the policy processor preferences loaded from a stream in one static list and looks entries
 * up by name or type. A static block registers PolicyProcessorPrefs under the key "processor"
 * before any load. load must run before either lookup method, because both iterate the static
 * list.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PolicyProcessorPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and looks up policy processor preferences
 */
public class PolicyProcessorsConfig {
  private static List processors;

  static  {
    WcmPrefsObject.registerKey("processor", PolicyProcessorPrefs.class);
  }

  @SuppressWarnings("unchecked")
  public static void load(InputStream in) throws Exception {
    WcmPrefsObject actionPrefs = new WcmPrefsObject();
    // Unlike PagingConfig, this method does not close the stream itself.
    actionPrefs.load(in);
    processors = actionPrefs.getList("processors");
  }

  public static List getProcessors() throws Exception {
    return processors;
  }

  /**
   * Compares names case-insensitively and returns the first match, or null when no processor has
   * that name.
   */
  public static PolicyProcessorPrefs getProcessor(String name)
    throws Exception {
    int size = processors.size();
    for( int i = 0; i < size; i++ ) {
     PolicyProcessorPrefs processor = (PolicyProcessorPrefs)processors.get(i);
     if(processor.getName().equalsIgnoreCase(name)) {
        return processor;
     }
    }
    return null;
  }

  /**
   * Builds a new list on each call with every processor whose type matches case-insensitively, in
   * stored order; it is empty when nothing matches.
   */
  public static List getProcessors(String type)
      throws Exception {
    ArrayList processorTypes = null;
    int size = processors.size();
    processorTypes = new ArrayList();
    for( int i = 0; i < size; i++ ) {
     PolicyProcessorPrefs processor =
        (PolicyProcessorPrefs)processors.get(i);
     if(processor.getType().equalsIgnoreCase(type)) {
        processorTypes.add(processor);
     }
    }
    return processorTypes;
  }
}
