/*
 * Loads a class filter XML file into static state and answers lookups against it, by object store,
 * then object type, then folder class, plus a check for classes excluded from compound document
 * handling. load must run before any lookup, because the lookups read the static fields it sets,
 * and a later load replaces them. The static initializer ties XML keys to the nested
 * WcmPrefsObject subclasses, and parsed objects are cast to those types. main runs a one-off merge
 * that adds new top-level entries from an update file into ClassFilter.xml, backs up the old file
 * and writes the result.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ClassFilterConfig handles ClassFilter.xml
 * 
 */
public class ClassFilterConfig
{
      /**
       * Shared static state set by load: the whole parsed file, the per-store list, the default
       * store settings used when no name matches, and the compound document exclusion settings.
       * Every caller sees the same values.
       */
      private static WcmPrefsObject classFilterPrefs;
      private static List objectStoreFilterSettings;
      private static ObjectStoreFilterPrefs objectStoreFilterSetting;
      private static CompoundDocumentClassFilterPref compoundDocumentFilterClassSetting;
      
      static
      {
			   // Java runs this block before any static method of the class, so every load happens
			   // after these keys are tied to their classes.
			   WcmPrefsObject.registerKey("objectStoreFilterSetting", ObjectStoreFilterPrefs.class);
	          WcmPrefsObject.registerKey("filterClassSetting", ClassFilterPrefs.class);
	          WcmPrefsObject.registerKey("folderClassSetting", FolderClassPrefs.class);
	          WcmPrefsObject.registerKey("compoundDocumentFilterClassSetting", CompoundDocumentClassFilterPref.class);
	          WcmPrefsObject.registerKey("excludedClass", CompoundDocumentExcludedClassPref.class);
     }

      /**
       * Loads the class filter settings from the given file.
       * @throws Exception
       * @param xmlFilePath
       */
      public static void load(String xmlFilePath) throws Exception{
          // The stream is closed in the finally block whether parsing succeeds or throws. A
          // missing file fails in the FileInputStream constructor, before the try, with nothing
          // yet to close.
          InputStream in = null;
          File f = new File(xmlFilePath);
          in = new BufferedInputStream(new FileInputStream(f));
          try {
              load(in);
          } finally {
              in.close();
          }
      }
      /**
       * Does not close the stream, which stays the caller's to close. Each call builds a fresh
       * WcmPrefsObject and replaces all four static fields, so results of an earlier load are
       * dropped.
       */
      public static void load(InputStream in) throws Exception{
          classFilterPrefs = new WcmPrefsObject();
          classFilterPrefs.load(in);
          objectStoreFilterSettings = classFilterPrefs.getList("objectStoreFilterSettings");
          objectStoreFilterSetting =  (ObjectStoreFilterPrefs)classFilterPrefs.get("objectStoreFilterSetting");
          compoundDocumentFilterClassSetting = (CompoundDocumentClassFilterPref)classFilterPrefs.get("compoundDocumentFilterClassSetting");

      }
      public static ObjectStoreFilterPrefs getObjectStorePrefs(String objectStoreName) throws Exception{
          ObjectStoreFilterPrefs objectStoreFilterPrefs = null;
          
          // Linear, case-insensitive search in which the first matching name wins. With stores
          // named OS1 and os2, a request for OS2 returns the second entry. A request for OS3
          // matches neither and falls through to the default settings, which may be null. Calling
          // this before load throws NullPointerException on the list.
          int size = objectStoreFilterSettings.size();
          for (int i=0; i<size; i++){
              objectStoreFilterPrefs = (ObjectStoreFilterPrefs)objectStoreFilterSettings.get(i);
              if (objectStoreFilterPrefs.getObjectStoreName().equalsIgnoreCase(objectStoreName)) {
                  return objectStoreFilterPrefs;
              }
          }
          
          return objectStoreFilterSetting;
      }
      public static ClassFilterPrefs getClassFilterPrefs(String objectStoreName, String objectType) throws Exception{
          // Returns null when neither a named store nor a default exists, so callers must check
          // for null at each level.
          ObjectStoreFilterPrefs objectStoreFilterPrefs = getObjectStorePrefs(objectStoreName);
          if (objectStoreFilterPrefs != null){
              return objectStoreFilterPrefs.getClassFilterPrefs(objectType);
          }
          return null;
      }
      public static FolderClassPrefs getFolderClassPrefs(String objectStoreName, String objectType, String folderClass) throws Exception{
          // Walks store, then object type, then folder class; a null at either of the first two
          // levels ends the chain with null.
          ClassFilterPrefs classFilterPrefs = getClassFilterPrefs(objectStoreName, objectType);
          if (classFilterPrefs != null){
              return classFilterPrefs.getFolderClassPrefs(folderClass);
          }
          return null;
      }
      /**
       * Get the default object store filter settings.
       * @return the default object store filter settings
       */
      public static ObjectStoreFilterPrefs getDefaultObjectStorePrefs(){
          // Returns the same object that getObjectStorePrefs falls back to, or null if the loaded
          // file has no default entry.
          return objectStoreFilterSetting;
      }
      
    	/**
    	 * Allows you to check if a class has been specifed to be excluded from Compound Document
    	 * @return true if the class is excluded, false otherwise
    	 */
    	public static boolean isCompoundDocumentExcludedClass( String classId ) throws Exception
    	{
            // Stays false when no compound document setting was loaded or when no entry matches.
            // Unlike the store and folder lookups, this comparison is case-sensitive, and the loop
            // stops at the first match.
            boolean isExcludedClass = false;
            
            if (compoundDocumentFilterClassSetting != null )
            {
                List excludedClasses = compoundDocumentFilterClassSetting.getExcludedClasses();
                int size = excludedClasses.size();
                for (int i=0; i<size; i++){
                    CompoundDocumentExcludedClassPref excludedClassPref = (CompoundDocumentExcludedClassPref)excludedClasses.get(i);
                    // if either Id or symbolic name match, return true
                    if ( excludedClassPref.getId().equals(classId) || excludedClassPref.getSymName().equals(classId))
                    {
                        isExcludedClass = true;
                        break;
                    }
                }
            }
           
            return isExcludedClass;
    	}
      /**
       * Main method to process merging of classfilter
       * @param args - String array
       * @throws Exception
       */
      public static void main(String[] args) throws Exception
      {
		    // Exactly two arguments are required; any other count prints the usage line and
		    // returns without touching any files.
		    if (args.length != 2)
		    {
		        System.out.println("Usage: com.fentanix.wcm.apps.server.util.prefs.ClassFilterConfig <WEB-INF loc> <UpdateClassFilter.xml>");
		        return;
		    }
	
		    // The first argument is a WEB-INF location, not a file path; updateClassFilter
		    // resolves ClassFilter.xml from it.
		    String classFilterXML = args[0];
		    String updateClassFilterXML = args[1];
		    
		    updateClassFilter(classFilterXML, updateClassFilterXML);
      }
	
	    /**
	     * Merges new class filter types from UpdateClassFilter.xml into ClassFilter.xml
	     * @param webinfLoc WEB-INF location
	     * @param updateClassFilterXML file name
	     * @throws Exception
	     */
	    private static synchronized void updateClassFilter(String webinfLoc, String updateClassFilterXML) throws Exception
	    {
	        // Load the current ClassFilter.xml xml file
	        String configDir = ConfigurationUtil.getConfigDirPath(webinfLoc);
	        // Loading replaces the static state with the current file, so the merge below starts
	        // from what is on disk.
	        String classFilterXML =  configDir + File.separator + "ClassFilter.xml";
	        load(classFilterXML);
	    
	        // Merge in new pieces of ClassFilter.xml
	        File patchFile = new File(updateClassFilterXML);
	        // When no update file exists, nothing is logged, renamed, copied or written; only the
	        // load above has taken place.
	        if (patchFile.exists())
	        {
	            XMLUpdateUtil.log(new Date());
	            XMLUpdateUtil.log("ClassFilter.xml found: " + updateClassFilterXML + ".  " +
	                    "Merging class filter XML now.");
	        
	            // Load updateClassFilter.xml data into WcmPrefsObject
	            InputStream in = new BufferedInputStream(new FileInputStream(patchFile));
	            WcmPrefsObject updateClassFilterPrefs = new WcmPrefsObject();
	            // The update stream is closed even if parsing fails, and the exception then
	            // propagates before anything on disk is changed.
	            try {
	                updateClassFilterPrefs.load(in);
	            } finally {
	                in.close();
	            }
	            
	            // retrieve the new / updated class filter node from updateClassFilterPrefs
	            List newClassFilterTypes = updateClassFilterPrefs.getList("newClassFilterTypes");
	
	            // Merge in the new class filter type.
	            int size = newClassFilterTypes.size();
	            // Only keys absent from the current file are added, so an existing key keeps its
	            // current content. If the update list holds the same key twice, the first is added
	            // and the second is skipped, because by then the key is present.
	            for (int i=0; i<size; i++)
	            {
	                WcmPrefsObject newPrefsObject = (WcmPrefsObject)newClassFilterTypes.get(i);
	                if (classFilterPrefs.get(newPrefsObject.getElementKey()) == null)
	                {
	                    classFilterPrefs.put(newPrefsObject.getElementKey(), newPrefsObject);
	                    XMLUpdateUtil.log("Added new " + newPrefsObject.getElementKey() + " class filter key.");
	                }
	            }
	            // Rename current updateClassFilter.xml file to .old
	            // Renaming the update file to .old means a rerun finds no update file and skips
	            // the merge.
	            if (patchFile.renameTo(new File(updateClassFilterXML + ".old")))
	                System.out.println("UpdateClassFilterXML.xml renamed");
	            else
	                System.out.println("Could not rename " + updateClassFilterXML + "; it will be merged again on the next run.");
	            // Make a copy of ClassFilter.xml file to new file with extension .old
	            XMLUpdateUtil.copyFile(classFilterXML, patchFile.getAbsoluteFile().getParent() + File.separator + "ClassFilter.xml.old");
	            // The copy above runs before the resave below, so ClassFilter.xml.old holds the
	            // pre-merge content. It lands in the update file's directory rather than the
	            // config directory.
	            XMLUpdateUtil.log("Backup of ClassFilter.xml created");
	    
	            // Resave ClassFilter.xml.
	            writeConfigurableLabelsXML(classFilterXML);
	            XMLUpdateUtil.log("Updated ClassFilter.xml saved");
	            XMLUpdateUtil.log("Merging ClassFilter XML complete.");
	        }
	    }

       protected static void writeConfigurableLabelsXML(String fileName) throws IOException
       {
            // Stamps the version on the shared prefs object before writing, so the saved file
            // carries it whatever was loaded. This needs a prior load, since classFilterPrefs is
            // set only there.
            classFilterPrefs.setVersion("4.0");
            XMLUpdateUtil.writeToXML(fileName, classFilterPrefs);
       }
      
      /**
       * The ObjectStoreFilterPrefs object holds the class filter settings of an object store
       */
      public static class ObjectStoreFilterPrefs extends WcmPrefsObject{
          /**
           * Holds the store name and its per-object-type list, both read in initialize;
           * getObjectStorePrefs matches the name case-insensitively.
           */
          private String objectStoreName;
          private List filterClassSettings;
          protected void initialize(){
              objectStoreName = (String)get("objectStoreName"); 
              filterClassSettings = getList("filterClassSettings");
          }
          public String getObjectStoreName(){
              return objectStoreName;
          }
          public ClassFilterPrefs getClassFilterPrefs(String objectType) throws Exception{
              // Case-insensitive search in which the first match wins; returns null when no entry
              // has the given object type.
              int size = filterClassSettings.size();
              for (int i=0; i<size; i++){
                  ClassFilterPrefs classFilterPrefs = (ClassFilterPrefs)filterClassSettings.get(i);
                  if (classFilterPrefs.getObjectType().equalsIgnoreCase(objectType)) {
                      return classFilterPrefs;
                  }
              }
              return null;
          }
      }
    /**
     * CompoundDocumentClassFilterPref holds the classes of an object store
     * that are to be excluded from compound document treatment
     */
    public static class CompoundDocumentClassFilterPref extends WcmPrefsObject{
    		/**
    		 * Each element of excludedClasses is cast to CompoundDocumentExcludedClassPref by
    		 * isCompoundDocumentExcludedClass.
    		 */
    		private String objectStoreName;
    		private List excludedClasses;
    		protected void initialize(){
    			objectStoreName = (String)get("objectStoreName");
    			excludedClasses = getList("excludedClasses");
    		}
    		public String getObjectStoreName(){
    			return objectStoreName;
    		}
    		public List getExcludedClasses(){
    			return excludedClasses;
    		}
    }
    
    /**
     * CompoundDocumentExcludedClassPref identifies a class, by id and symbolic name,
     * that is to be excluded from compound document treatment
     */
    public static class CompoundDocumentExcludedClassPref extends WcmPrefsObject{
    		/**
    		 * isCompoundDocumentExcludedClass compares a class identifier against both fields, so
    		 * either form of the identifier matches.
    		 */
    		private String id;
    		private String symName;
    		protected void initialize(){
    			id = (String)get("id");
    			symName = (String)get("symName");
    		}
    		public String getId(){
    			return id;
    		}
    		public String getSymName(){
    			return symName;
    		}
    }
      /**
       * The ClassFilterPrefs object represents the Class info for a selected document type
       */
      public static class ClassFilterPrefs extends WcmPrefsObject{
          private String objectType;
          private List folderClassSettings;
          
          // Excluded classes, empty when none are configured
          private Set excludedClasses = new HashSet();
          
          protected void initialize(){
              objectType = (String)get("objectType"); 
              folderClassSettings = getList("folderClassSettings");              
              // A missing or empty array leaves the set empty but never null, and repeated names
              // collapse into one entry.
              String[] values = (String[])get("excludedClasses");            
              if(values != null && values.length != 0) 
              {
                  excludedClasses.addAll(Arrays.asList(values));
              }
         
          }
          /**
           * Case-insensitive search by folder class in which the first match wins; returns null
           * when none matches.
           */
          public FolderClassPrefs getFolderClassPrefs(String folderClass) throws Exception{
              int size = folderClassSettings.size();
              for (int i=0; i<size; i++){
                  FolderClassPrefs folderClassPrefs = (FolderClassPrefs)folderClassSettings.get(i);
                  if (folderClassPrefs.getFolderClass().equalsIgnoreCase(folderClass)) {
                      return folderClassPrefs;
                  }
              }
              return null;
          }
          public String getObjectType(){
              return objectType;
          }
          public Set getExcludedClasses()
          {
              // Returns the live set, so changes made by a caller show in later calls on this
              // object.
              return excludedClasses; 
          }
          
      }
      public static class FolderClassPrefs extends WcmPrefsObject{
          private String folderClass;
          
          // Classes, empty when none are configured
          private Set classes = new HashSet();
          
          protected void initialize(){
              String[] values = null;
            
              folderClass = (String)get("folderClass"); 
              values = (String[])get("classes");
            
              // classes stays empty, not null, when the setting is missing or empty, and duplicate
              // names collapse into one entry.
              if(values != null && values.length != 0) 
              {
                  classes.addAll(Arrays.asList(values));
              }
         
          }
          public String getFolderClass(){
              return folderClass;
          }
          public Set getClasses(){
              return classes; 
          }
      }
}
