/*
 * Shows object stores and, under them, class hierarchies as an HTML selection tree. A null parent
 * yields the store items; when limitToObjectStores is non-null, each listed store is pre-expanded
 * with its root-class item and that class's direct subclasses. Expanding any other item passes its
 * type, encoded store name and id to getClasses. That method requests class XML from the data
 * provider, either by object type or, when the type resolves to -9999, for one class symbol, and
 * then takes the root class or the expanded class's child classdesc elements. Children are dropped
 * by the hidden flag, the included set and per-store filter preferences, then sorted.
 * Selectability comes from allowinst, selectable and ignoreCreateInstance.
 */
package com.fentanix.wcm.apps.server.ui.tree;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.prefs.ClassFilterConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * This class displays classes in a tree.
 * </p>
 *
 *
 */
public class ClientSideClassTree extends ClientSideSelectionTree
{
    //   -------------------------------------------------------------------------
    //   Tag parameters

    private String rootClass = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
    /**
     * Zero means the type is derived from rootClass through getObjectType; any other value is used
     * as given.
     */
    private int objectType;

    /**
     * Symbolic names exempt from both the hidden flag and the filter preferences in isHidden.
     */
    private Set includedClassSet = new HashSet();
    /**
     * When true, isHidden returns false for every class.
     */
    private boolean showHiddenClass;

    /**
     * Each tree has its own value. initialize resets it to false, so a value only
     * takes effect when set after initialize.
     */
    private boolean ignoreCreateInstance = false;
    
    /**
     * <code>setRootClass</code>
     *
     * @param rootClass a <code>String</code> value
     */
    public void setRootClass(String rootClass) {
        this.rootClass = rootClass;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public void addIncludedClass(String classSymName) {
        // Backed by a set, so adding the same name twice has no effect.
        includedClassSet.add(classSymName);
    }

    public void setShowHidden(boolean yes) {
        showHiddenClass = yes;
    }

    public void setIgnoreCreateInstance(boolean yes) {
        ignoreCreateInstance = yes;
    }
    
    //   ------------------------------------------------------------------------

    private WcmAuthoringDataProvider adp;

    public void initialize() throws Exception
    {
        super.initialize();
        // Looked up by class-name string; getClasses calls it on every expansion, so initialize
        // must run first.
        adp = (WcmAuthoringDataProvider)
            queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        
        // resets ignoreCreateInstance to false at each initialization
        // so that a value set for one call does not persist into
        // the following calls
        ignoreCreateInstance = false;
    }

    //   -------------------------------------------------------------------------
    //   Overridden methods for writing HTML

    protected void writeItemOnClickEvent(Item item, Writer w) throws IOException
    {
        w.write("selectClass(this);");
    }

    //   -------------------------------------------------------------------------
    //   Overriden method for getting the information

    // this method is used for getting both object stores and classes
    protected ListOrderedMap getChildren(Item parent) throws Exception
    {
        if (parent == null) {
            // Top level: the store list, restricted by the base class's limitToObjectStores.
            return getObjectStores(limitToObjectStores);
        }

        // Every non-root item is created as an FnItem, either by createObjectStoreItem or by
        // createClassItem.
        FnItem item = (FnItem) parent;

        // class type
        return getClasses(item.objectType, item.encodedObjectStoreName, item.id);
    }

    private ListOrderedMap getClasses(String type,
                                      String encodedObjectStoreName,
                                      String encodedId)
        throws Exception
    {
        ListOrderedMap classes = new ListOrderedMap();

        // The store name travels encoded in item attributes and is decoded before calling the
        // provider.
        String objectStoreName = WcmEncodingUtil.decodeLabel(encodedObjectStoreName);
        // For example, with objectType 0 and the default rootClass, getObjectType returns the
        // document type, and that type is requested.
        int currentObjectType = objectType == 0 ? getObjectType(rootClass)
            : objectType;

        Document d;
        //general behavior override
        if(currentObjectType != -9999 ){
            // Normal case: class descriptions are requested by the resolved numeric object type.
            d = adp.getObjectStoreClasses(objectStoreName,
                    currentObjectType, false);
        } else{
            //override case: show only one specific class
            String classSymb = type.equals("objectstore") ? rootClass :
                WcmEncodingUtil.decodeLabel(encodedId);
            d = adp.getObjectStoreClasses(objectStoreName,
                    new String[]{classSymb}, false);
        }

        // At store level only the rootClass classdesc is used, so the store shows exactly one
        // child.
        if (type.equals("objectstore")) {
            // root level
            Element e = null;
            NodeList nl = d.getElementsByTagName("classdesc");
            int size = nl.getLength();
            for (int i = 0; i < size; i++) {
                Element classDesc = (Element) nl.item(i);
                String id = WcmXMLUtil.getChildElementText(classDesc, "id");
                if (id.equals(rootClass)) {
                    e = classDesc;
                    break;
                }
            }

            Item item = createClassItem(encodedObjectStoreName, e);
            classes.put(item.id, item);
            return classes;
        }

        // classes under classes level
        String id = WcmEncodingUtil.decodeLabel(encodedId);
        List children = new ArrayList();

        // getElementsByTagName descends into nested classdescs, so the expanded class is found at
        // any depth.
        NodeList nl = d.getElementsByTagName("classdesc");
        Element e = null;
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            Element classDesc = (Element) nl.item(i);
            String classDescId = WcmXMLUtil.getChildElementText(classDesc, "id");
            if (classDescId.equals(id)) {
                e = classDesc;
                break;
            }
        }

        if (e != null) {

            // Only the direct classdesc children of this class's classdescs element become tree
            // children.
            Element classDescs = WcmXMLUtil.getChildElement(e, "classdescs");
            if (classDescs != null)
            {
                List lst = WcmXMLUtil.getChildElements(classDescs, "classdesc");
                children.addAll(lst);
            }

        }
        
        int size1 = children.size();
        if (size1 == 0)
        {
            // Returns an empty map, not null, when the class is not found or has no subclasses.
            return classes;
        }

        List classList = new ArrayList();
        for (int i = 0; i < size1; i++) {
            Element el = (Element)children.get(i);

            // skip hidden and filtered out classes
            if (!isHidden(el, objectStoreName)) {
                Item item = createClassItem(encodedObjectStoreName, el);
                classList.add(item);
            }
        }

        // make sure they are sorted
        Collections.sort(classList);

        // create a hash map
        size1 = classList.size();
        // Collections.sort uses Item's natural ordering, and inserting in that order keeps the
        // sorted sequence in the ordered map for rendering.
        for (int i = 0; i < size1; i++) {
            Item item = (Item) classList.get(i);
            classes.put(item.id, item);
        }

        return classes;
    }

    private FnItem createClassItem(String encodedObjectStoreName, Element e) {
        FnItem item = new FnItem();
        item.id = WcmXMLUtil.getChildElementText(e, "id");
        item.name = WcmXMLUtil.getChildElementText(e, "symname");
        item.encodedObjectStoreName = encodedObjectStoreName;
        item.img = "images/type/Class16.gif";
        item.objectType = "class";
        item.label = WcmXMLUtil.getChildElementText(e, "name");                
        // Both flags count as true only when the text is exactly "1".
        boolean bAllowInst = WcmXMLUtil.getChildElementText(e, "allowinst").equals("1");
        boolean bSelectable = WcmXMLUtil.getChildElementText(e, "selectable").equals("1");
        // For example, allowinst 1 and selectable 0 give false, unless ignoreCreateInstance is
        // true, which makes every class selectable.
        item.selectable = ignoreCreateInstance || (bAllowInst && bSelectable);
        return item;
    }

    private boolean isHidden(Element e, 
                             String objectStoreName) throws Exception
    {
        boolean result = false;
        if (!showHiddenClass)
        {
            String symName = WcmXMLUtil.getChildElementText(e, "symname");
                
            // An included symbolic name wins over both the hidden flag and the filter preferences.
            if (includedClassSet.contains(symName))
                return false;

            String hidden = WcmXMLUtil.getChildElementText(e, "ishidden");
            result = hidden != null && hidden.equals("1");

            //take into consideration object classes filtered out at the
            //property level (server) as one shouldn't be able to choose them.

            if (!result)
            {
                // The filter type is "componentrelationship" when objectType is -9999, or when it
                // is 0 and rootClass maps to -9999. Otherwise it is WcmParameter's string for
                // objectType as given.
                Set excludedClass =
                    getFilterClasses(objectStoreName,
                                     (objectType == -9999 || (objectType == 0
                                         && getObjectType(rootClass) == -9999)) ? "componentrelationship"
                                           : WcmParameter.getObjectTypeString(objectType));

                result = excludedClass.contains(symName);
            }
        }
        return result;
    }

    /**
     * Maps known root class ids to an object type. Any other id falls back to the document type,
     * the same type as the default rootClass.
     */
    private static int getObjectType(String rootClassId)
    {
        // Exact string comparison, so case and braces must match. The id mapped to -9999 selects
        // the single-class request in getClasses.
        if (rootClassId.equals("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}")) return 
            BaseObject.TYPE_DOCUMENT;
        if (rootClassId.equals("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}")) return 
            BaseObject.TYPE_FOLDER;
        if (rootClassId.equals("{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}")) return 
            BaseObject.TYPE_CUSTOMOBJECT;
        if (rootClassId.equals("{21036306-574C-4917-B0F3-F181E215A536}")) return 
            BaseObject.TYPE_LINK;
        if (rootClassId.equals("{9C78F00D-E098-419A-AE10-5D854757EC79}")) return 
            BaseObject.TYPE_SECURITY_POLICY;
        if (rootClassId.equals("{CD2256D8-FAD7-4CC8-BF69-DB204B5ABC39}")) return 
            -9999;
        
        // unknown
        return BaseObject.TYPE_DOCUMENT;
    }

    private ListOrderedMap getObjectStores(String[] objectStoreNames) throws Exception
    {
        // getObjectStoreList comes from the base class and is given the same possibly-null array.
        List names = getObjectStoreList(objectStoreNames);

        ListOrderedMap results = new ListOrderedMap();
                
        int size = names.size();
        for (int i = 0; i < size; i++) {
            String name = (String) names.get(i);
            FnItem item = createObjectStoreItem(name);
            results.put(item.id, item);
            // Pre-expansion runs only when store names were supplied.
            if (objectStoreNames != null) {
                String encodedObjectStoreName = WcmEncodingUtil.encodeLabel(name);
                item.collapsed = false;
                // A null encodedId is allowed here because the objectstore path never decodes it
                // and uses rootClass instead.
                item.childItems = getClasses("objectstore", encodedObjectStoreName, null);
                for (Iterator iterator = item.childItems.values().iterator(); iterator.hasNext();) {
                    Item classItem = (Item) iterator.next();
                    // Two levels are loaded up front and marked expanded; deeper classes are left
                    // to later getChildren calls.
                    classItem.childItems = getClasses("class", encodedObjectStoreName, classItem.id);
                    classItem.collapsed = false;
                }
            }
        }

        return results;
    }

    //   -------------------------------------------------------------------------

    // writes the class tree specific attributes
    protected void writeItemAttributes(Writer w, Item item) throws IOException
    {
        FnItem treeItem = (FnItem) item;
        // encodedObjectStoreName is already encoded and is written unchanged, while label and name
        // are encoded here.
        w.write(new StringBuffer("objectStoreName='").append(treeItem.encodedObjectStoreName).append("' ").
                append("objectType='").append(treeItem.objectType).append("' ").
                //add the display name along with the symb name
                append("lbl='").append(WcmEncodingUtil.encodeLabel(item.label)).append("' ").
                append("name='").append(WcmEncodingUtil.encodeLabel(item.name)).append("' ").
                toString());
        // Store rows are drawn with no left padding.
        if (treeItem.objectType.equals("objectstore")) {
            w.write(" style='padding-left: 0px' ");
        }
    }
    
    private static Set getFilterClasses(String objectStoreName, 
                                 String objectType) throws Exception
    {
        Set excludedClasses = new HashSet();

        // class filters
        ClassFilterConfig.ClassFilterPrefs classFilterPrefs = ClassFilterConfig.
                             getClassFilterPrefs(
                             objectStoreName,
                             objectType);
        // Missing preferences leave the empty set, so nothing is filtered out for that store and
        // type.
        if (classFilterPrefs != null)
        {
            excludedClasses = classFilterPrefs.getExcludedClasses();
        }     

        return excludedClasses;
    }
}
