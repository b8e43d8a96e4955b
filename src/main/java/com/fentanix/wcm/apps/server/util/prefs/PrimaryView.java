/*
 * Describes one configured page: its URL, id, localized label, root descriptors, tree node key and
 * required roles, plus flags for primary view, visibility, guest access and site-preferences
 * display. initialize reads these by key from the stored values. saveToXML writes them back with
 * writeSetting under the same keys and adds a hand-built roles array. getAnchor builds a WcmAnchor
 * from url, label and id once per locale and reuses it.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Represents one of the top-level navigation items.
 */
public class PrimaryView extends WcmPrefsObject {
    boolean isPrimaryView;
    boolean visible = true;

    private PrefsLabel label;

    private String url;
    private String id;

    private Set roles = new HashSet();

    boolean guestAllowed = true;

    private String[] rootDescriptors;

    private String treeNodeKey;


      boolean showInSitePreferences;

    private Map anchorMap = new Hashtable();

    protected void initialize() {
        treeNodeKey = (String) remove("treeNodeKey");

        url = (String) remove("url");
        id = (String) remove("id");

        label = getLabel("label");

        rootDescriptors = (String[]) remove("rootDescriptors");

        // The stored keys primaryView, visibility and showInSitePrefs differ from the field names,
        // and saveToXML must use the same keys. Each second argument to convertToBoolean matches
        // the field's declared starting value: false, true, true and false.
        isPrimaryView = convertToBoolean(remove("primaryView"), false);

        visible = convertToBoolean(remove("visibility"), true);
        guestAllowed = convertToBoolean(remove("guestAllowed"), true);

          showInSitePreferences = convertToBoolean(remove("showInSitePrefs"), false);

        // Role ids go into a Set, so duplicates collapse. They are added to the existing set
        // rather than replacing it, and with no stored roles the set stays empty.
        String[] values = (String[]) remove("roles");
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                roles.add(values[i]);
            }
        }
    }

    /**
     * Writes each of this object's settings, including the roles array.
     */
    protected void saveToXML(Writer w) throws IOException {
        writeSetting(w, "treeNodeKey", treeNodeKey);
        writeSetting(w, "url", url);
        writeSetting(w, "id", id);
        writeSetting(w, "label", label);
        writeSetting(w, "rootDescriptors", rootDescriptors);
        writeSetting(w, "primaryView", isPrimaryView);
        writeSetting(w, "visibility", visible);
        writeSetting(w, "guestAllowed", guestAllowed);
          writeSetting(w, "showInSitePrefs", showInSitePreferences);

        // Roles are written only when the set is non-null and non-empty, so an empty set leaves no
        // roles entry and reloads as an empty set. The order of values follows HashSet iteration,
        // not the order they were loaded in, and a null entry is written as an empty value
        // element.
        if ((roles != null) && (roles.size() != 0)) {
            w.write("<array key=\"");
            w.write("roles");
            w.write("\">\r\n");

            Iterator iterator = roles.iterator();
            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                w.write("  <value>");
                if (s != null) {
                    w.write(WcmXMLUtil.encodeForXML(s));
                }
                w.write("</value>\r\n");
            }
            w.write("</array>\r\n");
        }
    }

    public boolean isDisplayedInSitePreferences() {
        return showInSitePreferences;
    }
    
    /**
     * Returns the anchor for the given locale, cached per locale.
     */
    public WcmAnchor getAnchor(Locale locale) {
        // The cache key is locale.toString(), for example en_US for Locale.US. Once built, an
        // anchor is never rebuilt, so it keeps the url and label text from its first request.
        String key = locale.toString();
        WcmAnchor anchor = (WcmAnchor) anchorMap.get(key);
        if (anchor == null) {
            anchor = new WcmAnchor(url, label.getResource(locale), id);
            anchorMap.put(key, anchor);
        }
        return anchor;
    }

    /**
     * @return Returns the treeNodeKey.
     */
    public String getTreeNodeKey() {
        return treeNodeKey;
    }

    /**
     * @return Returns the visible.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param visible The visible to set.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return Returns the URL.
     */
    public String getURL() {
        return url;
    }

    /**
     * @return Returns the id.
     */
    public String getId() {
        return id;
    }

    /**
     * @return Returns the roles.
     */
    public Set getRoles() {
        return roles;
    }

    /**
     * @param roles The roles to set.
     */
    public void setRoles(Set roles) {
        this.roles = roles;
    }
    /**
     * Builds a fresh HashSet from the array; null gives an empty set and duplicates collapse. The
     * Set overload instead keeps the caller's set itself.
     */
    public void setRoles(String[] roles) {
        HashSet s = new HashSet();
        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
                s.add(roles[i]);
            }
        }
        this.roles = s;
    }

    /**
     * @return Returns the rootDescriptors.
     */
    public String[] getRootDescriptors() {
        return rootDescriptors;
    }

    /**
     * @return Returns the label.
     */
    public PrefsLabel getLabel() {
        return label;
    }

    /**
     * @return Returns the guestAllowed.
     */
    public boolean isGuestAllowed() {
        return guestAllowed;
    }

    /**
     * @return Returns the isPrimaryView.
     */
    public boolean isPrimaryView() {
        return isPrimaryView;
    }
}
