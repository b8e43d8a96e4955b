/*
 * Wraps a class description used as a search subclass, together with a view mode, a label and a
 * flag for including subclasses. The object can be moved as clipboard or drag data through a
 * semicolon-separated text form: toString/getContent write it, and setContent parses it back with
 * getNextParam and removeParam. View modes are kept as integer constants, and two strings map to
 * each mode: a localized display string and a fixed lowercase XML string.
 * getSingleClassDescription lazily picks, from a description that spans several object stores, one
 * description bound to a single store.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.toolkit.utils.datatransfer.IVWCBData;

import java.awt.datatransfer.DataFlavor;
import java.util.Iterator;

/**
 * Wcm wrapper around a Class Description.
 */
public class WcmSubClass implements IVWCBData {

    /**
     * The data flavor is built from this class, so transfer code can tell subclass data apart from
     * other transferable data.
     */
    public static final DataFlavor SUBCLASS_DATAFLAVOR = new DataFlavor(
            WcmSubClass.class, "Subclass");
    public static final int VIEW_UNINITIALIZED = 0;
    public static final int VIEW_REQUIRED = 1;
    public static final int VIEW_EDITABLE = 2;
    public static final int VIEW_READONLY = 3;
    public static final int VIEW_HIDDEN = 4;

    private static final String VIEW_UNINITIALIZED_STRING = "Uninitialized";
    /**
     * These display strings come from localized resources, so they can vary with the locale. The
     * XML strings below are fixed.
     */
    private static final String VIEW_REQUIRED_STRING = new String(
            WcmResource.s_requiredStr);
    private static final String VIEW_EDITABLE_STRING = new String(
            WcmResource.s_editableStr);
    private static final String VIEW_READONLY_STRING = new String(
            WcmResource.s_readOnlyStr);
    private static final String VIEW_HIDDEN_STRING = new String(
            WcmResource.s_hiddenStr);
    // Corresponding to the above
    private static final String XML_REQUIRED_STRING = "required";
    private static final String XML_EDITABLE_STRING = "editable";
    private static final String XML_READONLY_STRING = "readonly";
    private static final String XML_HIDDEN_STRING = "hidden";
    private int m_itemId = 0;
    /**
     * Defaults to VIEW_HIDDEN; VIEW_UNINITIALIZED and VIEW_REQUIRED are never the result of either
     * setView.
     */
    private int m_view = VIEW_HIDDEN;
    private String m_className = null;
    private ClassDescription m_classDesc = null;
    private ClassDescription m_singleClassDesc = null;
    private String m_classLabel = null;
    private boolean m_includeSubClasses = false;
    /**
     * Static, so all instances share it. The first call to initializePropertyID in a run gives 1,
     * the next gives 2, and so on.
     */
    private static int m_idCounter = 0;

    public WcmSubClass() {
    }

    public WcmSubClass(ClassDescription classDesc) throws WcmException {
        try {
            m_classDesc = classDesc;
            m_className = m_classDesc.getName();
        } catch (Exception e) {
            throw new WcmException(
                    "client.WcmSubClass.constructor1",
                    "Error occurred constructing WcmSubClass with a ClassDescription {0}",
                    e.getMessage());
        }
    }

    /**
     * Copies all instance fields, including m_itemId, so the copy has the same id unless
     * initializePropertyID or setItemId is called afterwards.
     */
    public WcmSubClass(WcmSubClass otherSubClass) {
        m_view = otherSubClass.m_view;
        m_classDesc = otherSubClass.m_classDesc;
        m_singleClassDesc = otherSubClass.m_singleClassDesc;
        m_className = otherSubClass.m_className;
        m_classLabel = otherSubClass.m_classLabel;
        m_itemId = otherSubClass.m_itemId;
        m_includeSubClasses = otherSubClass.m_includeSubClasses;
    }

    public void initializePropertyID() {
        m_idCounter++;
        m_itemId = m_idCounter;
    }

    public int getItemId() {
        return m_itemId;
    }

    public void setItemId(int id) {
        m_itemId = id;

    }

    public int getView() {
        return m_view;
    }

    /**
     * Only EDITABLE, READONLY and HIDDEN are accepted. For VIEW_REQUIRED the error message shows
     * "Uninitialized", because getViewString has no case for it.
     */
    public void setView(int newView) throws WcmException {
        if (newView == VIEW_EDITABLE || newView == VIEW_READONLY
                || newView == VIEW_HIDDEN) {
            m_view = newView;
        } else {
            throw new WcmException("client.WcmSubClass.invalidView",
                    "\"{0}\" is not a valid view", getViewString(newView));
        }
    }

    /**
     * Matching ignores case and accepts either form of each mode. For example, both the localized
     * read-only string and "READONLY" give VIEW_READONLY.
     */
    public void setView(String newView) throws WcmException {
        if (WcmString.compareIgnoreCase(newView, VIEW_EDITABLE_STRING) == 0
                || WcmString.compareIgnoreCase(newView, XML_EDITABLE_STRING) == 0) {
            m_view = VIEW_EDITABLE;
        } else if (WcmString.compareIgnoreCase(newView, VIEW_READONLY_STRING) == 0
                || WcmString.compareIgnoreCase(newView, XML_READONLY_STRING) == 0) {
            m_view = VIEW_READONLY;
        } else if (WcmString.compareIgnoreCase(newView, VIEW_HIDDEN_STRING) == 0
                || WcmString.compareIgnoreCase(newView, XML_HIDDEN_STRING) == 0) {
            m_view = VIEW_HIDDEN;
        } else {
            throw new WcmException("client.WcmSubClass.invalidView",
                    "\"{0}\" is not a valid view", newView);
        }
    }

    /**
     * Returns the fixed XML string that toString writes and setView(String) reads back. Any other
     * value, including REQUIRED, gives "Uninitialized".
     */
    public String getViewString(int view) {
        switch (view) {
        case VIEW_EDITABLE:
            return XML_EDITABLE_STRING;
        case VIEW_READONLY:
            return XML_READONLY_STRING;
        case VIEW_HIDDEN:
            return XML_HIDDEN_STRING;
        }
        return VIEW_UNINITIALIZED_STRING;
    }

    /**
     * Returns the localized string for the current view, or an empty string for a view that has
     * none.
     */
    public String getDisplayableViewStr() {
        switch (m_view) {
        case VIEW_EDITABLE:
            return VIEW_EDITABLE_STRING;
        case VIEW_READONLY:
            return VIEW_READONLY_STRING;
        case VIEW_HIDDEN:
            return VIEW_HIDDEN_STRING;
        }
        return new String();
    }

    public String getViewStr() {
        return getViewString(m_view);
    }

    public String getClassName() {
        return m_className;
    }

    public void setClassName(String name) {
        m_className = name;
    }

    public ClassDescription getClassDescription() {
        return m_classDesc;
    }

    public void setClassDescription(ClassDescription classDesc) {
        m_classDesc = classDesc;
        m_className = m_classDesc.getName();
    }

    public String getClassLabel() {
        return m_classLabel;
    }

    public void setClassLabel(String label) {
        m_classLabel = label;
    }

    public boolean getIncludeSubClasses() {
        return m_includeSubClasses;
    }

    public void setIncludeSubClasses(boolean include) {
        m_includeSubClasses = include;
    }

    /**
     * The first call computes and caches the result. Later calls return the cached value even if
     * setClassDescription has changed m_classDesc.
     */
    public ClassDescription getSingleClassDescription() {
        if (m_singleClassDesc == null) {
            m_singleClassDesc = getSingleOSCDfromMultiOSCD(m_classDesc);
        }
        return m_singleClassDesc;
    }

    /**
     * With zero or one search object store, or a null store list, the input is returned unchanged.
     */
    public static ClassDescription getSingleOSCDfromMultiOSCD(
            ClassDescription mCd) {
        if (mCd == null) {
            return null;
        }

        // default return value
        ClassDescription sCd = mCd;

        // The input must be a BaseObjectImpl; any other ClassDescription type makes this cast
        // fail.
        ObjectStores oss = ((BaseObjectImpl) mCd).getSearchObjectStores();

        if (oss != null && oss.size() > 1) {
            String cdId = mCd.getId();

            for (Iterator it = oss.iterator(); it.hasNext();) {
                ObjectStore sOs = (ObjectStore) it.next();

                // Each store is tried first by the class description's id. Being able to read
                // InstanceType is taken as proof that the store's copy is usable.
                sCd = (ClassDescription) sOs.getObject(BaseObject.TYPE_CLASSDESCRIPTION, cdId); // wcm class
                                                                  // desc
                try {
                    sCd.getPropertyIntValue("InstanceType");
                    return sCd;
                } catch (Exception e1) {
                    String cdName;
                    try {
                        // A missing SymbolicName is thrown as a runtime exception, which stops the
                        // search through the remaining stores.
                        cdName = mCd.getPropertyStringValue("SymbolicName");
                    } catch (PropertyNotFoundException pnfe) {
                        throw new BaseRuntimeException(
                                "No symbolic name for class " + cdId);
                    }

                    // If the lookup by id fails, the same store is tried again by symbolic name
                    // before moving on to the next store.
                    sCd = (ClassDescription) sOs.getObject(BaseObject.TYPE_CLASSDESCRIPTION, cdName); // wcm
                                                                        // classname
                    try {
                        sCd.getPropertyIntValue("InstanceType");
                        return sCd;
                    } catch (Exception e2) {
                        // no sc inst type in this class desc
                    }
                }
            }
            // When no store yields a readable InstanceType, the last looked-up description is
            // returned, not the input.
            return sCd;
        }
        return sCd;
    }

    /**
     * Empty only when the name and label are both null or zero-length and no class description is
     * set. The view and the flags are not considered.
     */
    public boolean isEmpty() {
        if ((m_className == null || m_className.length() == 0)
                && m_classDesc == null
                && (m_classLabel == null || m_classLabel.length() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes id;view;name;label;include. For example, id 5, editable view, name Doc, label My Doc
     * and include true give "5;editable;Doc;My Doc;true". A null name or label is written as the
     * text "null".
     */
    @Override
    public String toString() {

        String tempStr = new String();
        tempStr = new Integer(m_itemId).toString() + ";";
        tempStr = tempStr + getViewString(m_view) + ";";
        tempStr = tempStr + m_className + ";";
        tempStr = tempStr + m_classLabel + ";";
        tempStr = tempStr + m_includeSubClasses;
        return tempStr;

    }

    /**
     * Parses the toString form field by field, and each step strips the value just read. Tracing
     * "5;editable;Doc;My Doc;true": the id becomes 5 and the rest becomes "editable;Doc;My
     * Doc;true", and so on, until the last field "true" is read without a trailing semicolon. A
     * parse failure is printed and stops the parse, so the later fields keep their old values.
     */
    public void setContent(String content) {
        try {
            if (content.length() == 0) {
                return;
            }

            String itemId = getNextParam(content);
            // An id written as "null" draws a new id from the shared counter instead of being
            // parsed.
            if (WcmString.compareIgnoreCase(itemId, "null") == 0) {
                initializePropertyID();
            } else {
                m_itemId = new Integer(itemId).intValue();
            }
            content = removeParam(content, itemId);

            String view = getNextParam(content);
            if (view != null) {
                setView(view);
            }
            content = removeParam(content, view);

            m_className = getNextParam(content);
            content = removeParam(content, m_className);

            m_classLabel = getNextParam(content);
            content = removeParam(content, m_classLabel);

            Boolean subClasses = new Boolean(getNextParam(content));
            m_includeSubClasses = subClasses.booleanValue();
            content = removeParam(content, subClasses.toString());
        } catch (Exception e) {
            System.out.println("Caught error in setContent(): "
                    + e.getMessage());
        }

    }

    /**
     * Returns the text before the first semicolon, or the whole buffer when there is no semicolon.
     */
    private String getNextParam(String buf) {
        int semiColonLoc = 0;

        semiColonLoc = buf.indexOf(";");
        if (semiColonLoc == -1) {
            return buf;
        } else {
            return buf.substring(0, semiColonLoc);
        }
    }

    /**
     * Drops the parameter's length plus one for its semicolon. For example, "5;editable" with "5"
     * gives "editable". When the buffer equals the parameter, ignoring case, it was the last field
     * and null is returned.
     */
    private String removeParam(String buf, String param) {
        if (buf == null) {
            return null;
        }

        if (WcmString.compareIgnoreCase(buf, param) == 0) {
            return null;
        }
        int len = param.length();
        if (len == -1) {
            return buf;
        } else {
            return buf.substring(len + 1, buf.length());
        }
    }

    public String getContent() {
        return toString();
    }

    public DataFlavor getDataFlavor() {
        return SUBCLASS_DATAFLAVOR;
    }
}
