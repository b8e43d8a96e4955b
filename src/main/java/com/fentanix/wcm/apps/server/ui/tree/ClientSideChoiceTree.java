/*
 * Builds the choices of one property as an HTML picker tree: either the values of the property's
 * marking set or the entries of its choice list. The setters supply the object store name, choice
 * ID and marking flag, and initialize must run before getChildren because the choice-list path
 * reads from the data provider it looks up. In marking mode getChildren opens the object store and
 * walks the marking set. Otherwise it searches the choice-list XML for the choices element whose
 * id matches the parent. The write overrides read each ChoiceItem's rootLevel, label and value to
 * set indentation and attributes, and they show non-selectable groups in bold.
 */
package com.fentanix.wcm.apps.server.ui.tree;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.MarkingSet;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * This class is for representing the choices of a propery choice list in a
 * tree.
 * 
 * 
 */
public class ClientSideChoiceTree extends ClientSideTree
{
    /**
     * Root label, rendered in the tree's locale by createRootItem, with "Values" as its default
     * text.
     */
    private static final WcmString wsValues = new WcmString("server.ClientSideChoiceTree.values", "Values");
    /**
     * Stays null until initialize runs; getChoiceListChildren dereferences it.
     */
    private WcmAuthoringDataProvider adp;
    /**
     * Used both to open the store through ObjectFactory and as an argument to the data provider.
     */
    private String objectStoreName;
    /**
     * Id of the property description read in marking mode, and the id of the top choices element
     * matched when parent is null.
     */
    private String choiceID;
    /**
     * When true, getChildren ignores parent and returns the marking values instead of the choice
     * list.
     */
    private boolean marking;

    /**
     * @param marking
     *            The marking to set.
     */
    public void setMarking(boolean marking)
    {
        this.marking = marking;
    }

    /**
     * @param choiceID
     *            The choiceID to set.
     */
    public void setChoiceID(String choiceID)
    {
        this.choiceID = choiceID;
    }

    /**
     * @param objectStoreName
     *            The objectStoreName to set.
     */
    public void setObjectStoreName(String objectStoreName)
    {
        this.objectStoreName = objectStoreName;
    }

    //   -------------------------------------------------------------------------

    public void initialize() throws Exception
    {
        super.initialize();
        // The provider is looked up by its class-name string; the cast throws ClassCastException
        // if something of another type is registered under that name.
        adp = (WcmAuthoringDataProvider)
            queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    }

    protected Item createRootItem() throws Exception
    {
        Item item = new Item();
        item.label = wsValues.toString(locale);
        item.img = "images/action/Choices16.gif";
        return item;
    }

    /**
     * In marking mode, parent plays no part, so every call returns the same flat list.
     */
    protected ListOrderedMap getChildren(Item parent) throws Exception
    {
        // parent != null for sub choices
        // child level choices are represent in the choice XML document

        // marking
        if (marking) { return getMarkingChildren(); }

        // property choice list children
        return getChoiceListChildren(parent);
    }

    private ListOrderedMap getMarkingChildren() throws Exception
    {
        // Keyed by marking value. A repeated value replaces the earlier item but keeps its first
        // position in the ordered map.
        ListOrderedMap results = new ListOrderedMap();

        Session session = getDataStore().getServerCredentials().getSession();
        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);

        // Loads the property description by choiceID; the cast assumes the stored object is a
        // PropertyDescription.
        PropertyDescription pd = (PropertyDescription)
            objectStore.getObject(BaseObject.TYPE_PROPERTYDESCRIPTION,
                                  choiceID);

        MarkingSet mSet = (MarkingSet) pd.getPropertyValue("MarkingSet");
        Values vals = mSet.getPropertyValuesValue("Markings");

        // A null or empty Markings list returns an empty map. The choice-list path returns null in
        // that case instead.
        if(vals != null && vals.size() != 0)
        {
            int size = vals.size();
            for(int j=0; j<size; j++)
            {
                Value value = (Value) vals.get(j);
                // Each Value wraps a Marking, and its marking value serves as the item's id, label
                // and submitted value.
                Marking m = (Marking ) value.getValue();
                String markingValue = m.getMarkingValue();

                ChoiceItem item = new ChoiceItem();
                item.id = markingValue;
                item.label = markingValue;
                item.value = markingValue;
                item.img = "images/type/Choice16.gif";
                item.expandable = false;
                item.rootLevel = true;
                results.put(markingValue, item);//put this item into parent as
                                                //child, so markValue will
                                                //be paired with item in this
                                                //way when parent is expanded
            }
        }

        return results;
    }

    private ListOrderedMap getChoiceListChildren(Item parent) throws Exception
    {
        Document doc = adp.getPropertyChoiceList(objectStoreName, choiceID, -1, false);

        // At the root, the lookup id is choiceID. Below it, the expanded item's id is used, so a
        // group expands by finding the choices element that carries its id.
        String parentId = (parent != null) ? parent.id : choiceID;

        List children = new ArrayList();
        NodeList nl = doc.getElementsByTagName("choices");
        Element choicesElement = null;
        int size = nl.getLength();
        // getElementsByTagName searches all descendants in document order, so nested choices
        // elements are found and the first id match wins.
        for (int i = 0; i < size; i++) {
            Element e = (Element) nl.item(i);
            String id = WcmXMLUtil.getChildElementText(e, "id");
            if (id.equals(parentId)) {
                choicesElement = e;
                break;
            }
        }
        if (choicesElement != null) {
            children = WcmXMLUtil.getChildElements(choicesElement, "choice");
        }

        int size1 = children.size();
        // Returns null when no choices element matched or it has no choice children.
        if (size1 == 0) { return null; }

        ListOrderedMap results = new ListOrderedMap();
        for (int i = 0; i < size1; i++) {
            Element element = (Element)children.get(i);

            ChoiceItem item = new ChoiceItem();
            item.id = WcmXMLUtil.getChildElementText(element, "id");
            item.label = WcmXMLUtil.getChildElementText(element, "name");
            item.value = WcmXMLUtil.getChildElementText(element, "value");

            String sChType = WcmXMLUtil.getChildElementText(element, "choicetype");
            // Integer.parseInt throws NumberFormatException if choicetype is missing or not
            // numeric.
            int iChType = Integer.parseInt(sChType);
            // choice group or choice table
            if (iChType == 2 ||
                iChType == 3) {
                // Types 2 and 3 keep Item's default expandable state but cannot be picked; every
                // other type becomes a leaf.
                item.selectable = false;
                item.img = "images/action/Choices16.gif";
            }
            else {
                item.img = "images/type/Choice16.gif";
                item.expandable = false;
            }
            // Only direct children of the root are flagged, so only they lose their left padding.
            if (parent == null) {
                item.rootLevel = true;
            }

            // Keyed by choice id; a repeated id replaces the earlier entry.
            results.put(item.id, item);
        }

        return results;
    }

    //   -----------------------------------------------------------------------------
    //   Overridden methdos for writing HTML

    protected void writeItemOnClickEvent(Item item, Writer w) throws IOException
    {
        w.write("selectChoice(this);");
    }

    protected void writeItemAttributes(Writer w, Item item) throws IOException
    {
        // The cast assumes that the item is a ChoiceItem.
        ChoiceItem treeItem = (ChoiceItem) item;
        if (treeItem.rootLevel) {
            w.write(" style='padding-left: 0px' ");
        }
        // Label and value pass through encodeLabel before going into single-quoted attributes. For
        // example, label Red and value R give " lbl='Red' value='R'".
        w.write(new StringBuffer(" lbl='").append(WcmEncodingUtil.encodeLabel(treeItem.label)).append("' ").toString());
        w.write(new StringBuffer("value='").append(WcmEncodingUtil.encodeLabel(treeItem.value)).append('\'').toString());
    }

    protected void writeItemLink(Item item, Writer w) throws IOException
    {
        // Selectable items get the base link; groups get only a bold span with their HTML-encoded
        // label, so there is no link to click.
        if (item.selectable) {
            writeItemLinkBase(item, w);
        }
        else {
            // for choice group or table
            w.write("<span style='font-weight: bold;'>");
            w.write(WcmEncodingUtil.encodeHTML(item.label));
            w.write("</span>");
        }
    }

    //   -----------------------------------------------------------------------------
    //   Helper classes

    public static class ChoiceItem extends Item
    {
        /**
         * Value carried in the item's value attribute; for markings it equals the label.
         */
        public String value;
        /**
         * Marks items directly under the root; writeItemAttributes gives them zero left padding.
         */
        public boolean rootLevel;
    }
}
