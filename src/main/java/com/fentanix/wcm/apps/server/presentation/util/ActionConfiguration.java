/*
 * Holds a process-wide set of action definitions read from an XML preferences file and uses it to
 * decide which actions apply to a given object. Static state is replaced as a whole by
 * loadActions, and updateActions (also reachable from main) reloads Actions.xml, merges an update
 * file into that state, then writes it back. Each instance filters the static definitions through
 * validateAction and renders the surviving ids as JavaScript arrays for a context menu, caching
 * them per combination of object properties. Loading must come before any lookup or filtering,
 * because every static list and map is null until then.
 */
package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.apps.server.util.prefs.XMLUpdateUtil;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ActionConfiguration
 * <br>
 * Actions defined in Actions.xml
 */

public class ActionConfiguration
{
    /**
     * Every definition in file order, including duplicates by id; getActionsAsString walks this
     * list, so its order is the order of ids sent to the page.
     */
    private static List allActions;
    /**
     * Top-level definitions in the order their ids were listed, kept alongside topLevelActionsMap
     * so updates can test membership by id.
     */
    private static List topLevelActions;
    private static Map topLevelActionsMap;
    /**
     * Multi-select definitions in listed order, paired with multiSelectActionsMap in the same way
     * as the top-level pair.
     */
    private static List multiSelectActions;
    private static Map multiSelectActionsMap;
    /**
     * Lookup from id to definition; with duplicate ids the last definition loaded wins here, while
     * both stay in allActions.
     */
    private static Map actionMap;
    
    /**
     * Emitted as cmFolderId by getActionKeysJavaScript unless set to null or an empty string.
     */
    private String folderId = "FOLDER_ID";
    /**
     * When true, validateAction rejects every action whose hiddenForVersions flag is set.
     */
    private boolean forSpecificVersion;

    /**
     * Per-instance cache from a key built by getActionsAsStringCachedKey to the action-array
     * string for that key.
     */
    private Map currentActions = new Hashtable();


    /**
     * Runs once at class initialization, so the "actionDefinition" key is registered with
     * ActionDefinition before any loadActions call made through this class.
     */
    static
    {
        WcmPrefsObject.registerKey("actionDefinition", ActionDefinition.class);
    }


    /**
     * Opens the named file and delegates to the stream overload; both overloads lock the class,
     * and the nested call re-enters the same lock.
     */
    public static synchronized void loadActions(String fileName)
        throws Exception
    {
        File f = new File(fileName);
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            loadActions(in);
        } finally {
            // Closing in finally releases the file even when parsing or validation throws.
            in.close();
        }
    }


    /**
     * Replaces all static state from one parsed document: definitions first, then the top-level
     * and multi-select lists, which refer to definitions by id.
     */
    public static synchronized void loadActions(InputStream in)
        throws Exception
    {
        WcmPrefsObject actionPrefs = new WcmPrefsObject();
        actionPrefs.load(in);
        List newActions = actionPrefs.getList("actionDefinitions");
        String[] a = actionPrefs.getStringArray("topLevelActions");     
        String[] m = actionPrefs.getStringArray("multiSelectActions");     
        
        // Validation runs before allActions is replaced. If validation throws, allActions and the
        // other lists and maps keep their previous contents.
        validateActions(newActions);
        // From here on the old lists and maps are discarded rather than merged, so a reload drops
        // anything added by earlier updates that was not written back.
        ActionConfiguration.allActions = newActions;

        ActionConfiguration.topLevelActions = new ArrayList();
        ActionConfiguration.topLevelActionsMap = new HashMap();
        ActionConfiguration.multiSelectActions = new ArrayList();
        ActionConfiguration.multiSelectActionsMap = new HashMap();

        // actionMap must be complete before the id loops below, because getActionDefinition reads
        // it.
        ActionConfiguration.actionMap = new HashMap();      
        for (int i = 0, sz = ActionConfiguration.allActions.size(); i < sz; i++)
        {
            ActionDefinition ad = (ActionDefinition) ActionConfiguration.allActions.get(i);
            ActionConfiguration.actionMap.put(ad.getId(), ad);
        }

        //Next do the top level and multi select actions; these reference
        //the actions in actionMap
        //
        for (int i = 0; a != null && i < a.length; i++)
        {
            // Ids with no matching definition are skipped silently; a repeated id is added to the
            // list twice while the map keeps one entry.
            String id = a[i];
            ActionDefinition ad = ActionConfiguration.getActionDefinition(id);
            if (ad != null)
            {
                ActionConfiguration.topLevelActions.add(ad);
                ActionConfiguration.topLevelActionsMap.put(id, ad);
            }
        }
        for (int i = 0; m != null && i < m.length; i++)
        {
            // Same resolution as for top-level ids: unknown ids are dropped and repeated ids
            // appear twice in the list.
            String id = m[i];
            ActionDefinition ad = ActionConfiguration.getActionDefinition(id);
            if (ad != null)
            {
                ActionConfiguration.multiSelectActions.add(ad);
                ActionConfiguration.multiSelectActionsMap.put(id, ad);
            }
        }
    }


    /**
     * Merges UpdateActions.xml into Actions.xml
     *
     * Arguments:
     *  webInfLocation - location of WEB-INF folder (where Actions.xml resides)
     *  updateActionsLocation - location of UpdateActions.xml
     */
    public static void main (String[] args)
        throws Exception
    {
        // With more than two arguments the usage line is printed but the merge still runs on the
        // first two; with fewer it returns.
        if (args.length != 2)
        {
            System.out.println("Usage: java com.fentanix.presentation.util.ActionConfiguration <WEB-INF location> <UpdateActions.xml>");
            if (args.length < 2)
                return;
        }

        updateActions(args[0], args[1]);
    }


    /**
     * The whole merge runs under the class lock, so no concurrent loadActions can replace the
     * lists midway through an update.
     */
    public static synchronized void updateActions(String webInfLocation, String updateActionsLocation)
        throws Exception
    {               
        String configDir = ConfigurationUtil.getConfigDirPath(webInfLocation);
        String actionsXMLFile = configDir + File.separator + "Actions.xml";

        // The current Actions.xml is always reloaded first, even when no update file exists, so
        // this call also refreshes the in-memory configuration.
        ActionConfiguration.loadActions(actionsXMLFile);       

        File updateActionsLocationFile = new File(updateActionsLocation);
        // Without an update file nothing is merged, renamed or written back.
        if (! updateActionsLocationFile.exists())
            return;
        
        XMLUpdateUtil.log(new Date());
        XMLUpdateUtil.log("UpdateActions.xml found: " + updateActionsLocation + ".  Merging actions now.");

        BufferedInputStream updateActionsIS =  
            new BufferedInputStream(new FileInputStream(updateActionsLocationFile));
        
        WcmPrefsObject actionPrefs = new WcmPrefsObject();
        try {
            actionPrefs.load(updateActionsIS);
        } finally {
            updateActionsIS.close();
        }
        
        // updatedActions change existing definitions in place, removedActions delete them, and
        // newActions (read later) add definitions whose ids are not yet present.
        List updateActionsList = actionPrefs.getList("updatedActions");
        List removeActionsList = actionPrefs.getList("removedActions");
        String[] a = actionPrefs.getStringArray("topLevelActions");
        String[] m = actionPrefs.getStringArray("multiSelectActions");

        int ua_sz = updateActionsList != null ? updateActionsList.size() : 0;
        int ra_sz = removeActionsList != null ? removeActionsList.size() : 0;
        int ta_sz = a != null ? a.length : 0;
        int msa_sz = m != null ? m.length : 0;
        XMLUpdateUtil.log("topActions.size(): " + ta_sz);
        // The multi-select count is logged only when that array exists, unlike the other three
        // counts, which are logged as 0 when absent.
        if(m != null)
          XMLUpdateUtil.log("msa.size(): " + msa_sz);
        XMLUpdateUtil.log("updatedActions.size(): " + ua_sz);
        XMLUpdateUtil.log("removeActions.size(): " + ra_sz);

        // Update, add or remove actions
        //
        String actionID;
        
        for (int i = 0; i < ua_sz; i++)
        {
            ActionDefinition updateDef = (ActionDefinition) updateActionsList.get(i);
            actionID = updateDef.getId();
            XMLUpdateUtil.log("loaded action " + actionID);
            
            // Updates apply only to ids already in Actions.xml; an unknown id is logged and
            // skipped rather than added.
            ActionDefinition existingDef = getActionDefinition(actionID);
            if (existingDef != null)
            {                
                // The sets are created empty first so that the add and remove calls below never
                // act on a null set.
                XMLUpdateUtil.log("action " + actionID + " exists in Actions.xml.  Updating existing action");
                
                // If sets not already instantiated, then do so now
                //
                if (existingDef.excludedContentTypes == null)
                    existingDef.excludedContentTypes = new HashSet();
                if (existingDef.contentTypes == null)
                    existingDef.contentTypes = new HashSet();  
                if (existingDef.excludedObjectTypes == null)
                    existingDef.excludedObjectTypes = new HashSet();
                if (existingDef.objectTypes == null)
                    existingDef.objectTypes = new HashSet();  
                if (existingDef.excludedClasses == null)
                    existingDef.excludedClasses = new HashSet();
                if (existingDef.classes == null)
                    existingDef.classes = new HashSet();  
                
                // RM hide setting, excluded content types and excluded classes
                //
                String temp;
                
                // For every text flag in this block, only the exact value "true" sets the flag
                // true; any other non-empty value such as "yes" sets it false, and an absent or
                // empty value leaves it unchanged.
                temp = updateDef.getString("addRMHideIfAlreadyDeclared");
                if (!(temp == null  || temp.length() == 0))
                  existingDef.rmHideIfAlreadyDeclared = temp.equals("true");
                  
                String[] customExCTs = updateDef.getStringArray("addExcludedContentTypes");
                // Adds to excluded content types run before the removal at the next step, so a
                // value listed in both ends up absent.
                if ((customExCTs != null) && (customExCTs.length != 0))
                  existingDef.excludedContentTypes.addAll(Arrays.asList(customExCTs));

                String[] customExClass = updateDef.getStringArray("addExcludedClasses");
                if ((customExClass != null) && (customExClass.length != 0))
                  existingDef.excludedClasses.addAll(Arrays.asList(customExClass));

                // Remove custom excluded CTs
                //
                String[] fileNetExCTs = updateDef.getStringArray("removeExcludedContentTypes");
                // removeAll drops every listed value; values not present are ignored.
                if ((fileNetExCTs != null) && (fileNetExCTs.length != 0))  
                  existingDef.excludedContentTypes.removeAll(Arrays.asList(fileNetExCTs));
                  
                // remove content types
                //
                String[] delC = updateDef.getStringArray("removeContentTypes");
                // Content-type removal runs before the addition further down, so a value listed in
                // both ends up present, the reverse of the excluded-set order.
                if ((delC != null) && (delC.length != 0))
                  existingDef.contentTypes.removeAll(Arrays.asList(delC));

                // Add object types
                //
                String[] customC = updateDef.getStringArray("addObjectTypes");
                // Object-type addition runs before removal, so a value listed in both ends up
                // absent.
                if ((customC != null) && (customC.length != 0))
                  existingDef.objectTypes.addAll(Arrays.asList(customC));

                String[] delOC = updateDef.getStringArray("removeObjectTypes");
                if ((delOC != null) && (delOC.length != 0))
                  existingDef.objectTypes.removeAll(Arrays.asList(delOC));

                String[] delEx = updateDef.getStringArray("removeExcludedObjectTypes");
                if ((delEx != null) && (delEx.length != 0))
                  existingDef.excludedObjectTypes.removeAll(Arrays.asList(delEx));

                String[] mergeCT = updateDef.getStringArray("addContentTypes");
                if ((mergeCT != null) && (mergeCT.length != 0))
                  existingDef.contentTypes.addAll(Arrays.asList(mergeCT));
                        
                temp =updateDef.getString("newHideForVersions");
                if (!(temp == null  || temp.length() == 0))
                  existingDef.hiddenForVersions = temp.equals("true");
         
                temp =updateDef.getString("newHideInThickClientWindow");
                if (!(temp == null  || temp.length() == 0))
                  existingDef.hideInThickClientWindow = temp.equals("true");
        
                temp = updateDef.getString("newUrl");
                // The new URL goes through ActionDefinition.removeSpaces before being stored; the
                // image and return parameters are stored as given.
                if (!(temp == null  || temp.length() == 0))
                  existingDef.url = ActionDefinition.removeSpaces(temp);
                
                temp = updateDef.getString("newImg");
                if (!(temp == null  || temp.length() == 0))
                  existingDef.img = temp;
        
                temp = updateDef.getString("newReturnParameters");
                if (!(temp == null  || temp.length() == 0))
                  existingDef.returnParameters = temp;

                temp = updateDef.getString("newRequestWindowId");
                if (!(temp == null  || temp.length() == 0))
                  existingDef.requestWindowId = temp.equals("true"); 

                // A value of 0 means no change, so an update cannot set a popup size to zero.
                int tempInt = updateDef.getInt("newPopupHeight");
                if (tempInt != 0)
                  existingDef.popupHeight = tempInt;
        
                tempInt = updateDef.getInt("newPopupWidth");
                if (tempInt != 0)
                  existingDef.popupWidth = tempInt;          
                         
                // The array is passed to configureVersionStatusConditions rather than stored
                // directly; an empty array leaves the current conditions untouched.
                String[] vsConditions = updateDef.getStringArray("newVersionStatusConditions");
                if ((vsConditions != null) && (vsConditions.length != 0))
                  existingDef.configureVersionStatusConditions(vsConditions);

                // Add sub actions
                //
                String[] sub = updateDef.getStringArray("addSubActions");
                // Appends new sub-action ids after the existing ones, keeping their order and
                // skipping any already present, including repeats within the added list; for
                // example existing {a, b} plus {b, c, c} gives {a, b, c}.
                if ((sub != null) && (sub.length > 0))
                {
                    List subList = null;
                    if (existingDef.subActions == null)
                        subList = new ArrayList(sub.length);
                    else
                        subList = new ArrayList(Arrays.asList(existingDef.subActions));
                    
                    for (int sz = 0; sz < sub.length; sz++)
                    {
                        String s = sub[sz];
                    
                        if (!subList.contains(s))
                            subList.add(s);
                    }
                    // A new array is sized from the list because the old array may be shorter than
                    // the merged result.
                    existingDef.subActions = new String[subList.size()];
                    subList.toArray(existingDef.subActions);
                }
                
                // Remove subactions
                //
                String[] delSub = updateDef.getStringArray("removeSubActions");
                // Removal runs after addition, so an id in both lists ends up removed; removeAll
                // also drops every repeated occurrence.
                if ((delSub != null) && (delSub.length != 0) && (existingDef.subActions != null))
                {
                  List subActList = new ArrayList(Arrays.asList(existingDef.subActions));
                  subActList.removeAll(Arrays.asList(delSub));
                  existingDef.subActions = new String[subActList.size()];
                  subActList.toArray(existingDef.subActions);            
                }
                XMLUpdateUtil.log("finished updating " + actionID);
             }
            else
            {
                XMLUpdateUtil.log("action " + actionID + " not found in Actions.xml.  Skipping action " + actionID);
            }
        }

        // Removals run after all updates, so an update to an id removed in the same file is
        // applied and then discarded with the definition.
        for (int i = 0; i < ra_sz; i++)
        {
            actionID = ((ActionDefinition) removeActionsList.get(i)).getId();
            XMLUpdateUtil.log("removing action " + actionID);

            ActionDefinition existingDef = getActionDefinition(actionID);
            if (existingDef != null)
            {
                XMLUpdateUtil.log("action " + actionID + " exists in Actions.xml.  Removing existing action");

                // Remove definition
                //
                ActionConfiguration.actionMap.remove(actionID);
                // List.remove(Object) drops only the first occurrence, so if allActions held
                // duplicate ids, later copies stay in the list.
                ActionConfiguration.allActions.remove(existingDef);

                // Remove action from lists if applicable
                //
                ActionConfiguration.topLevelActions.remove(existingDef);
                ActionConfiguration.topLevelActionsMap.remove(actionID);
                ActionConfiguration.multiSelectActions.remove(existingDef);
                ActionConfiguration.multiSelectActionsMap.remove(actionID);

                XMLUpdateUtil.log("finished processing " + actionID);                
            }
            else
            {
                XMLUpdateUtil.log("action " + actionID + " not found in Actions.xml.  Skipping action " + actionID);
            }
        }
        
        // Additions run after removals, so an id both removed and newly defined in one file ends
        // up with the new definition, appended at the end of allActions.
        List addActionsList = actionPrefs.getList("newActions");
        if (addActionsList != null)
        {            
            for (int i = 0, sz = addActionsList.size(); i < sz; i++)
            {
                ActionDefinition d = (ActionDefinition) addActionsList.get(i);
                actionID = d.getId();
                //add action Definition if not found
                if (!ActionConfiguration.actionMap.containsKey(actionID))
                {
                    XMLUpdateUtil.log("added action " + actionID);
                    ActionConfiguration.actionMap.put(actionID, d);
                    ActionConfiguration.allActions.add(d);
                }
            }
        }              
        
        // Add action to top level list and multiselect list if applicable
        //
        for (int i = 0; i < ta_sz; i++)
        {
            // Top-level ids are resolved only after additions, so they may refer to actions
            // defined in this same update file; ids already listed are not appended again.
            String id = a[i];
            if (!ActionConfiguration.topLevelActionsMap.containsKey(id))
            {
                ActionDefinition ad = ActionConfiguration.getActionDefinition(id);
                if (ad != null)
                {
                    XMLUpdateUtil.log("added topLevelAction " + id);
                    ActionConfiguration.topLevelActions.add(ad);
                    ActionConfiguration.topLevelActionsMap.put(id, ad);
                }
            }
        }
        // Same append-if-missing rule as for top-level ids, applied only when the update file
        // lists multi-select ids.
        if (m != null)
        {
            for (int i = 0; i < msa_sz; i++)
            {
                String id = m[i];
                if (!ActionConfiguration.multiSelectActionsMap.containsKey(id))
                {
                    ActionDefinition ad = ActionConfiguration.getActionDefinition(id);
                    if (ad != null)
                    {
                        XMLUpdateUtil.log("added multiSelectAction " + id);                    
                        ActionConfiguration.multiSelectActions.add(ad);
                        ActionConfiguration.multiSelectActionsMap.put(id, ad);
                    }
                }
            }
        }

        // Renaming the update file to ".old" marks it as merged; if the rename fails, the file
        // stays in place and the next run merges it again.
        if (updateActionsLocationFile.renameTo(new File(updateActionsLocation + ".old")))
            System.out.println("UpdateActions.xml renamed");
        else
            System.out.println("Could not rename " + updateActionsLocation + "; it will be merged again on the next run.");
        // The backup copy is taken before the rewrite, and lands in the update file's directory
        // rather than beside Actions.xml.
        XMLUpdateUtil.copyFile(actionsXMLFile, updateActionsLocationFile.getAbsoluteFile().getParent() + File.separator + "actions.xml.old"); 
        XMLUpdateUtil.log("Backup of Actions.xml created");
        writeActionsXML(actionsXMLFile);
        XMLUpdateUtil.log("Updated Actions.xml saved");
        XMLUpdateUtil.log("Merging actions complete.");
    }  
  

    /**
     * Serializes the current static state: multi-select and top-level entries as id arrays in
     * their list order, then every definition from allActions.
     */
    protected static void writeActionsXML(String fileName)
        throws IOException
    {
        WcmPrefsObject actionPrefs = new WcmPrefsObject();
        actionPrefs.setElementKey("actionsConfiguration");
        actionPrefs.setVersion("3.5.1");
        
        // Ids are taken from the definition objects, so only ids that resolved on load or merge
        // are written back.
        String[] m = new String[multiSelectActions.size()];
        for (int i = 0, sz = multiSelectActions.size(); i < sz; i++)
        {
            ActionDefinition act = (ActionDefinition) multiSelectActions.get(i);
            m[i] = act.getId();
        }
        actionPrefs.put("multiSelectActions", m);
        
        String[] a = new String[topLevelActions.size()];
        for (int i = 0, sz = topLevelActions.size(); i < sz; i++)
        {
            ActionDefinition act = (ActionDefinition) topLevelActions.get(i);
            a[i] = act.getId();
        
        }
        actionPrefs.put("topLevelActions", a);          
        actionPrefs.put("actionDefinitions", allActions);
        XMLUpdateUtil.writeToXML(fileName,actionPrefs);
    }  
   
   /**
    * Throws on the first definition lacking an id, or lacking a localized title when it has an id,
    * so the first bad entry stops the load.
    */
   private static void validateActions(List list)
        throws Exception
    {
        for (int i = 0, sz = list.size(); i < sz; i++)
        {
            ActionDefinition ad = (ActionDefinition) list.get(i);
            if (ad.getId() == null)
                throw new WcmException("server.ActionConfiguration.idIsRequired",
                    "Actions.xml is invalid: id setting is required");
            else if (ad.localizedTitle == null)
                throw new WcmException("server.ActionConfiguration.titleIsRequiredWithId",
                    "Actions.xml is invalid: title setting is required.  Action ID is {0}",
                    ad.getId());
        }
    }



    /**
     * For the non-thick-client case the same list instance built by loadActions is returned;
     * otherwise a new list holds every top-level action not flagged hideInThickClientWindow.
     */
    public static List getActionDefinitions(boolean thickClient)
    {
        if (!thickClient)
            return ActionConfiguration.topLevelActions;
        
        List list = new ArrayList();
        
        for (int i = 0, sz = ActionConfiguration.topLevelActions.size(); i < sz; i++)
        {
            ActionDefinition ad = (ActionDefinition) ActionConfiguration.topLevelActions.get(i);
            
            if (!ad.hideInThickClientWindow)
                list.add(ad);
        }
        
        return list;
    }



    /**
     * Returns the shared static list itself, not a copy.
     */
    public static List getMultiSelectActionDefinitions()
    {
        return ActionConfiguration.multiSelectActions;
    }

    public static ActionDefinition getMultiSelectActionDefinition(String id)
    {
        return (ActionDefinition) ActionConfiguration.multiSelectActionsMap.get(id);
    }

    /**
     * Returns null for an unknown id or a null id, since HashMap accepts a null key.
     */
    public static ActionDefinition getActionDefinition(String id)
    {
        return (ActionDefinition) ActionConfiguration.actionMap.get(id);
    }
  
    
    /**
     * if s matches regex, returns true
     * regex can contain '*' and '?' symbols 
     */
    public static boolean match (String s, String regex)
    {
        int length = s.length(), regexLength = regex.length();
        int i = 0;
         
        while (i < length && i < regexLength &&
                (regex.charAt(i) == '?' || regex.charAt(i) == s.charAt(i)))
            i++;
        
        // Reaching the end of the pattern succeeds only if the whole string was consumed too, so
        // "text" does not match "tex".
        if (i == regexLength)
            return (i == length);
        
        // At a '*' it tries two branches: the star matches nothing (skip it in the pattern), or
        // the star swallows one more character of the string; "html" against "*" recurses down to
        // "" against "*", which skips the star and matches.
        return (regex.charAt(i) == '*' && 
                (match(s.substring(i), regex.substring(i+1)) ||
                ((i < length) && match(s.substring(i+1), regex.substring(i)))));
    }  
    
    
    
    public void setForSpecificVersion(boolean forSpecificVersion)
    {
        this.forSpecificVersion = forSpecificVersion;
    }


    public void setFolderId(String id)
    {
        this.folderId = id;
    }


    /**
     * Builds a JavaScript object literal with single-quoted values keyed by placeholder names; the
     * object store and label pass through WcmEncodingUtil.encodeLabel, and the other strings
     * through escapeJavaScript.
     */
    public String getOnContextMenuParams(
        String objectStoreId,
        String objId,
        String objType,
        String t,
        int majorVersion,
        int minorVersion,
        int versionStatus,
        String originatorId,
        String contentType,
        String rmObjectTemplateId,
        String classId
        ) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append("{\r");
        sb.append(" '{OBJECT_STORE_NAME}' : '" + WcmEncodingUtil.encodeLabel(objectStoreId) + "', \r");
        // escapeJavaScript turns a null id into the text null, which then appears inside the
        // quotes as the string 'null'.
        sb.append(" '{OBJECT_ID}' : '" + escapeJavaScript(objId) + "', \r");
        sb.append(" '{OBJECT_LABEL}' : '" + WcmEncodingUtil.encodeLabel(t) + "', \r");
        sb.append(" '{CLASS_ID}' : '" + escapeJavaScript(classId) + "', \r");
        sb.append(" '{OBJECT_TYPE}' : '" + escapeJavaScript(objType) + "', \r");
        // The version numbers and status are ints, so they need no escaping.
        sb.append(" '{MAJOR_VERSION}' : '" + majorVersion + "', \r");
        sb.append(" '{MINOR_VERSION}' : '" + minorVersion + "', \r");
        sb.append(" '{VERSION_STATUS}' : '" + versionStatus + "', \r");
        sb.append(" '{VERSION_SERIES_ID}' : '" + escapeJavaScript(originatorId) + "', \r");
        // The last entry has no trailing comma, keeping the literal valid in strict parsers.
        sb.append(" '{CONTENT_TYPE}' : '" + escapeJavaScript(contentType) + "' \r");
        sb.append("}\r");
        
        return sb.toString();
    }
    
    
    
    /**
     * Builds an inline handler that calls showContextMenu only when that function exists and Ctrl
     * is not held, so Ctrl-click and pages without the menu script fall through to the browser
     * default.
     */
    public String getOnContextMenuJavaScript(
        String objectStoreId,
        String objId,
        String objType,
        String t,
        int majorVersion,
        int minorVersion,
        int versionStatus,
        String originatorId,
        String contentType,
        String rmObjectTemplateId,
        String classId,
        boolean includeActions
        
        ) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\rif (typeof(showContextMenu) != 'undefined' && !event.ctrlKey)\r{\r");
        sb.append("  return showContextMenu(event, this, ").append(
            getOnContextMenuParams(objectStoreId, objId, objType, t, majorVersion, minorVersion, 
            versionStatus, originatorId, contentType, rmObjectTemplateId, classId));
            
        // Computes the actions directly rather than through the cache; majorVersion == 0 is passed
        // as the major flag, and tid is null.
        if (includeActions)
        {
            String actionsParameter = getActionsAsString(objType, contentType, classId,
                versionStatus, majorVersion == 0, objectStoreId, objId, rmObjectTemplateId, null);
            sb.append(", " + actionsParameter);
        }

        sb.append(");");
        sb.append("}");
        return sb.toString();
    }
    
    
    /**
     * Same as the full form with includeActions set to true.
     */
    public String getOnContextMenuJavaScript(
        String objectStoreId,
        String objId,
        String objType,
        String t,
        int majorVersion,
        int minorVersion,
        int versionStatus,
        String originatorId,
        String contentType,
        String rmObjectTemplateId,
        String classId
        ) throws Exception
    {
        return getOnContextMenuJavaScript(objectStoreId, objId, objType, t, majorVersion, minorVersion,
                versionStatus, originatorId, contentType, rmObjectTemplateId, classId, true);
    }


    /**
     * Same as the full form with objId, the template id and tid all null.
     */
    public String getActionsAsStringCachedKey(
        String objType,
        String contentType,
        String classId,
        int versionStatus,
        int majorVersion,
        String objectStoreId)
        throws Exception
    {
        return getActionsAsStringCachedKey(objType, contentType, classId, versionStatus,  
            majorVersion, objectStoreId, null, null, null);
    }


    public String getActionsAsStringCachedKey(
        String objType,
        String contentType,
        String classId,
        int versionStatus,
        int majorVersion,
        String objectStoreId,
        String objId,
        String rmObjTemplateId,
        String tid)
        throws Exception
    {
        // A major version number of 0 is what marks the version as major here; for example
        // majorVersion 0 gives major = true.
        boolean major = majorVersion == 0;

        //an RM indicator for the RM object template is part of the cached key
        String rmIndicator = (rmObjTemplateId != null && rmObjTemplateId.length() > 0) ? "RM" : "";
        // Only the presence of a template id reaches the key as the literal RM, so all template
        // ids share one cache entry; objId is not part of the key at all.
        String tidS = (tid != null && tid.length() > 0) ? tid : "";
        
        // For example type "document", content "text/plain", class "Doc", status 1, major, store
        // "OS1", no template and no tid gives "document|text/plain|Doc|1|true|OS1||".
        String CacheKey = objType + "|" + contentType + "|" + classId 
          + "|" + versionStatus + "|" + major + "|" + objectStoreId + "|" + rmIndicator + "|" + tidS;
        
        // The first caller for a key computes the string; later calls with the same key reuse it,
        // even when objId differs.
        if (currentActions.get(CacheKey) == null)
        {
            String actionsAsString = getActionsAsString(objType, contentType, 
                classId, versionStatus, major, objectStoreId, objId, rmObjTemplateId, tid);
            currentActions.put(CacheKey, actionsAsString);
        }
                    
        // The key, not the action string, is returned; the page looks the string up under this key
        // in the script from getActionKeysJavaScript.
        return CacheKey;
    }


    /**
     * Same as the full form with objId, the template id and tid all null.
     */
    public String getActionsAsString(
        String objType,
        String contentType,
        String classId,
        int versionStatus,
        boolean major,
        String objectStoreId)
        throws Exception
    {
        return getActionsAsString(objType, contentType, classId, versionStatus, major, 
           objectStoreId, null, null, null);    
    }


    /**
     * Runs every definition in allActions through validateAction and returns a two-element
     * JavaScript array: the available ids, then those available ids whose definition has a
     * multi-select URL.
     */
    public String getActionsAsString(
        String objType,
        String contentType,
        String classId,
        int versionStatus,
        boolean major,
        String objectStoreId,
        String objId,
        String rmObjTemplateId,
        String tid)
        throws Exception
    {
        List available = new ArrayList();
        List unavailable = new ArrayList();
        List multiSelectAvailable = new ArrayList();
        
        for (int i = 0, sz = ActionConfiguration.allActions.size(); i < sz; i++)
        {
            ActionDefinition action = (ActionDefinition) ActionConfiguration.allActions.get(i);
        
            if (this.validateAction(action, objType, contentType, classId, versionStatus, major, objectStoreId, objId, rmObjTemplateId, tid))
            {
                available.add(action);
                if(action.getMultiSelectURL() != null)
                    multiSelectAvailable.add(action);
            }
            else
            {
                unavailable.add(action);
            }
        }
        StringBuffer sb = new StringBuffer();
        {
            // With two actions available and only one of them multi-select, the result looks like
            // [['open', 'edit'],   ['open']].
            sb.append("[");
            appendArray(sb, available);
            sb.append(",   ");
            appendArray(sb, multiSelectAvailable);
            sb.append("]");
        }
        
        return sb.toString();
    }



    /**
     * Writes the ids single-quoted and comma-separated, with no comma after the last; an empty
     * list yields [].
     */
    private static void appendArray(StringBuffer sb, List actions)
    {
        sb.append("[");
        for (int i = 0, sz = actions.size(); i < sz; i++)
        {
            ActionDefinition a = (ActionDefinition) actions.get(i);
            
            String id = "'" + a.getId() + "'";
            sb.append(id);
            if(i!=sz-1)
                sb.append(", ");
        }
        sb.append("]");
    }



    /**
     * Returns true at the first element of c found in s; an empty collection gives false.
     */
    protected static boolean containsAny(Set s, Collection c)
    {
        for (Iterator i = c.iterator(); i.hasNext(); )
        {
            Object o = i.next();
            if (s.contains(o))
                return true;
        }
        
        return false;
    }


    /**
     * Same as the full form with objId, the template id and tid all null.
     */
    public boolean validateAction(
        ActionDefinition action, 
        String objType, 
        String contentType, 
        String classId, 
        int versionStatus, 
        boolean major, 
        String objectStoreId)
        throws Exception
    {
        return validateAction(action, objType, contentType, classId, versionStatus, major, 
            objectStoreId, null, null, null);
    }
    
    
    /**
     * Applies the filters in a fixed order and rejects at the first failing one: version hiding,
     * object type, excluded and included content types, version status, then class.
     */
    public boolean validateAction(   
        ActionDefinition action, 
        String objType, 
        String contentType,
        String classId,
        int versionStatus, 
        boolean major, 
        String objectStoreId,
        String objId,
        String rmObjTemplateId,
        String tid)
        throws Exception
    {
        // A null action is rejected rather than throwing.
        if (action == null)
            return false;

        //exclude this action if we have a specific version and we are hidden
        if (this.forSpecificVersion && action.hiddenForVersions)
            return false;



        // support for objType condition
        if (objType != null && objType.length() != 0)
        {
            //if objectTypes is present and it does not contain this objectType, then
            //  this action does not apply
            //if objectTypes is not present, then this filter does not apply

            if (action.objectTypes != null && !action.objectTypes.contains(objType))
            {
                // The object-type filters apply only when an object type is given; a null or empty
                // type skips both checks.
                return false;
            }

            //if excludedObjectTypes is defined and contains this objType, then
            //  this action does not apply
            if (action.excludedObjectTypes != null && action.excludedObjectTypes.contains(objType))
            {
                // An object type listed in both objectTypes and excludedObjectTypes is rejected.
                return false;
            }
        }


        //contentType supports wildcards
        
        /** support for excluded content type condition */
        if (action.excludedContentTypes != null && matchContentType(action.excludedContentTypes, contentType))
            return false;

        /** support for enable on content type condition */
        if (action.contentTypes != null && !matchContentType(action.contentTypes, contentType))
            return false;

        
        //
        //Make sure the current version is allowed by action
        //version status: 0 not versioned, 1 released, 2 in process,
        //3 reserved, 4 superseded
        //
        if (versionStatus != 0 &&
            action.limitedByVersionStatus)
        {
            // Status 0 skips this whole block, so unversioned objects pass whatever the per-status
            // flags say.
            boolean inProcessAllowed = false;
            //in process actions are implicitly enabled for a major version
            //when enabledForInProcessWithNoMajor is set
            if (action.enabledForInProcessWithNoMajor && major && 
                versionStatus == 2)
                inProcessAllowed = true;
            
            // For example status 2, major true, enabledForInProcessWithNoMajor true and
            // enabledForInProcess false passes; with major false the same action is rejected.
            if (!inProcessAllowed && !action.enabledForInProcess &&
                versionStatus == 2)
                return false;
            if ((!action.enabledForReleased &&
                versionStatus == 1))
                return false;
            if ((!action.enabledForReserved &&
                versionStatus == 3))
                return false;
            if ((!action.enabledForSuperseded &&    
                versionStatus == 4))
                return false;
        }

        // Class filters apply only for a non-empty class id; the excluded set is checked first, so
        // a class in both sets is rejected.
        if (classId != null && classId.length() != 0)
        {
            if (action.excludedClasses != null && action.excludedClasses.contains(classId))
            {
                return false;
            }
            if (action.classes != null && !action.classes.contains(classId))
            {
                return false;
            }
        }


        // Reached only when no filter rejected the action.
        return true;
    }


    /**
     * The set entries are the patterns given to match, and the argument is the concrete type
     * tested against them.
     */
    private static boolean matchContentType(Set contentTypes, String wildCardContentType)
    {
        // With no content type the result depends only on the set: a null or empty set counts as a
        // match and a non-empty set does not. So an empty excluded set then rejects the action,
        // while a non-empty included set rejects it too.
        if (wildCardContentType == null)
            return contentTypes == null || contentTypes.isEmpty();

        // With a non-empty content type an empty set never matches.
        for (Iterator i = contentTypes.iterator(); i.hasNext(); )
        {
            String ct = (String) i.next();

            if (match(wildCardContentType, ct ))
                return true;
        }
        
        return false;
    }
    

    /**
     * Emits one assignment per cached key, storing each action-array string on the document object
     * under its escaped key; the order of keys follows the Hashtable and is not fixed.
     */
    public String getActionKeysJavaScript()
    {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("\n<script>\n");
        
        for (Iterator i = this.currentActions.keySet().iterator(); i.hasNext();)
        {
            String id = (String) i.next();
            // The key is escaped because it carries caller-supplied type and class strings into a
            // double-quoted script literal.
            String jsid = escapeJavaScript(id);
            String actionString = (String) currentActions.get(id);
            sb.append("document[\"").append(jsid).append("\"] = ");
            // The cached value is inserted as script code, not as a string, since it is already a
            // JavaScript array literal.
            sb.append(actionString).append(";\n ");
        }
        
        // With the default value set in the field this line always emits cmFolderId unless
        // setFolderId was given null or an empty string.
        if (this.folderId != null && this.folderId.length() != 0)
            sb.append("cmFolderId = \"").append(escapeJavaScript(this.folderId)).append("\";\n ");
        
        sb.append("</script>\n");
            
        return sb.toString();
    }


    /**
     * Returns the literal text null for a null input, which callers place inside quotes.
     */
    private static String escapeJavaScript(String s)
    {
        if (s == null)
            return "null";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Quotes, backslash, the HTML-significant characters <, > and &, control characters
            // and the two Unicode line separators are escaped, so the value can sit in a quoted
            // literal inside an inline script or HTML attribute.
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                || c < 0x20 || c == '\u2028' || c == '\u2029')
            {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++)
                    sb.append('0');
                sb.append(hex);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
