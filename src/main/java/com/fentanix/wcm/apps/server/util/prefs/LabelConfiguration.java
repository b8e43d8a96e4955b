/*
 * Keeps two label sets, user interface labels and system property labels, loaded from a
 * preferences file into static fields, and returns a label or its locale-specific resource on
 * request. Lookups need a prior load. When run from main with a web application location and a
 * patch file, it loads the current ConfigurableLabels.xml from the config directory and adds every
 * patch label whose key is not yet present. It then renames the patch, backs up the old labels
 * file next to the patch and writes the merged result back.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

public class LabelConfiguration {

  public final static String CLASS_KEY = "Class";
  public final static String CLASSES_KEY = "Classes";
  public final static String CLASSIFICATION_KEY = "Classification";
  public final static String CLASSIFICATIONS_KEY = "Classifications";
  public final static String PRIMARY_CLASSIFICATION_KEY = "PrimaryClassificationKey";
  public final static String FILE_PLAN_KEY = "FilePlan";
  public final static String FILE_PLANS_KEY = "FilePlans";
  public final static String OBJECT_STORE_KEY = "ObjectStore";
  public final static String OBJECT_STORES_KEY = "ObjectStores";
  public final static String PATH_KEY = "Path";
  public final static String PROFILE_KEY = "Profile";
  public final static String PROFILES_KEY = "Profiles";
  public final static String SUBCLASS_KEY = "Subclass";
  public final static String SUBCLASSES_KEY = "Subclasses";
  public final static String MAJOR_VERSION_KEY = "MajorVersion";
  public final static String PARENT_KEY = "Parent";
  public final static String PARENT_DOCUMENT_KEY = "ParentDocument";
  public final static String PARENT_DOCUMENTS_KEY = "ParentDocuments";
  public final static String CHILD_KEY = "Child";
  public final static String CHILDREN_KEY = "Children";
  public final static String CHILD_DOCUMENT_KEY = "ChildDocument";
  public final static String CHILD_DOCUMENTS_KEY = "ChildDocuments";
  public final static String LINK_NAME_KEY = "LinkName";
  public final static String LINK_TO_KEY = "LinkTo";
  public final static String LINK_CLASS_KEY = "LinkClass";
  public final static String VERSION_KEY = "Version";
  public final static String RELEASED_VERSION_KEY = "ReleasedVersion";
  public final static String CURRENT_VERSION_KEY = "CurrentVersion";
  public final static String EXTERNAL_FILE_KEY = "ExternalFile";

  private static WcmPrefsObject uiLabels;
  private static WcmPrefsObject propLabels;

  private LabelConfiguration() {
  }

  /**
   * Opens the named file with buffering and closes the stream even when parsing fails.
   */
  public static synchronized void load(String filename) throws Exception {
    File f = new File(filename);
    InputStream in = new BufferedInputStream(new FileInputStream(f));
    try {
      load(in);
    } finally {
      in.close();
    }
  }

  public static synchronized void load(InputStream in) throws Exception {
    // Each load replaces both label sets with the sections read from this stream.
    WcmPrefsObject p = WcmPrefsObject.loadPreferences(in);
    uiLabels = (WcmPrefsObject) p.get("userInterfaceLabels");
    propLabels = (WcmPrefsObject) p.get("systemPropertiesLabels");
  }

  /**
   * Returns null when no system property label has this key; otherwise the resource for the given
   * locale.
   */
  public static String getPropertyLabel(String label, Locale locale) {
    PrefsLabel pl = propLabels.getLabel(label);
    if (pl == null)
      return null;
    return pl.getResource(locale);
  }

  public static PrefsLabel getConfiguredLabel(String label) {
    return uiLabels.getLabel(label);
  }

  public static String getConfiguredLabelResource(String label, Locale locale) {
    PrefsLabel pl = uiLabels.getLabel(label);
    if (pl == null)
      return null;
    return pl.getResource(locale);
  }

  public static void main(String[] args) throws Exception {
    // Exactly two arguments are required, the web application location and the patch file path;
    // any other count prints usage and exits.
    if (args.length != 2) {
      System.out.println("Usage: com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration <WEB-INF location> <UpdateConfigurableLabels.xml>");
      return;
    }

    String webinfLoc = args[0];
    String updateConfigurableLabelsXML = args[1];

    updateConfigurableLabels(webinfLoc, updateConfigurableLabelsXML);
  }

  private static synchronized void updateConfigurableLabels(String webinfLoc, String updateConfigurableLabelsXML) throws Exception {
    
    String configDir = ConfigurationUtil.getConfigDirPath(webinfLoc);
    String configurableLabelsXML = new StringBuffer().append(configDir).append(File.separator).append("ConfigurableLabels.xml").toString();
	// The current labels are loaded first, so the merge below compares patch keys against what is
	// installed.
	load(configurableLabelsXML);
	
    File patchFile = new File(updateConfigurableLabelsXML);

    // No patch file means nothing is merged, logged, renamed or written.
    if (!patchFile.exists())
      return;

    XMLUpdateUtil.log(new Date());
    XMLUpdateUtil.log("ConfigurableLabels.xml found: " + updateConfigurableLabelsXML + ".  Merging configurable labels now.");

    InputStream in = new BufferedInputStream(new FileInputStream(patchFile));

    WcmPrefsObject updateConfigurablesPrefs = new WcmPrefsObject();
    try {
      updateConfigurablesPrefs.load(in);
    } finally {
      in.close();
    }

    WcmPrefsObject userInterfaceLabels = (WcmPrefsObject) updateConfigurablesPrefs.get("userInterfaceLabels");
    PrefsLabel[] newLabels = userInterfaceLabels.getLabelArray("newLabels");
    int size = newLabels.length;
    for (int i = 0; i < size; i++) {
      PrefsLabel newLabel = newLabels[i];
      String newKey = newLabel.getKeyAttribute();
      
      // Labels are only added, never replaced: with patch keys A and B where A already exists,
      // only B is put into the set.
      if (uiLabels.getLabel(newKey) == null) {
        XMLUpdateUtil.log("added user interface label: " + newKey);
        uiLabels.put(newKey, newLabel);
      }
    }
    
    WcmPrefsObject systemPropLabels = (WcmPrefsObject) updateConfigurablesPrefs.get("systemPropertiesLabels");
    newLabels = systemPropLabels.getLabelArray("newLabels");
    size = newLabels.length;
    for (int i = 0; i < size; i++) {
      PrefsLabel newLabel = newLabels[i];
      String newKey = newLabel.getKeyAttribute();
      
      if (propLabels.getLabel(newKey) == null) {
        XMLUpdateUtil.log("added system property label: " + newKey);
        propLabels.put(newKey, newLabel);
      }
    }
  
    // now finished reading patch file
    if (patchFile.renameTo(new File(updateConfigurableLabelsXML + ".old")))
      System.out.println("UpdateConfigurableLabels.xml renamed");
    else
      System.out.println("Could not rename " + updateConfigurableLabelsXML + "; it will be merged again on the next run.");
    // The backup is copied before the merged file is written, so ConfigurableLabels.xml.old in the
    // patch file's directory holds the pre-merge labels.
    XMLUpdateUtil.copyFile(configurableLabelsXML, patchFile.getAbsoluteFile().getParent() + File.separator + "ConfigurableLabels.xml.old");
    XMLUpdateUtil.log("Backup of ConfigurableLabels.xml created");

    // write updated ConfigurableLabels.xml
    writeConfigurableLabelsXML(configurableLabelsXML);
    XMLUpdateUtil.log("Updated ConfigurableLabels.xml saved");

    XMLUpdateUtil.log("Merging ConfigurableLabels XML complete.");

  }
  
  protected static void writeConfigurableLabelsXML(String fileName) throws IOException {

    WcmPrefsObject p = new WcmPrefsObject();
    // Wraps both label sets in one object with element key "configurableLabels" and version "4.0"
    // before writing it to the given file.
    p.setElementKey("configurableLabels");
    p.setVersion("4.0");

    p.put("userInterfaceLabels", uiLabels);
    p.put("systemPropertiesLabels", propLabels);

    XMLUpdateUtil.writeToXML(fileName, p);

  }
  
}
