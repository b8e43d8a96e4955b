/*
 * Wraps a stored search and its possible reservation, caches the flags read from the server, and
 * tracks whether this client may edit the reservation. initialize clears the cached flags, and
 * then loadProps reads the title, reservation and version properties. When the search is reserved
 * or is itself a reservation, loadProps calls getReservation, which fetches the reservation,
 * checks its access mask and tests whether it has content. m_resvHasContent then decides whether
 * getId and getContent use the reservation or the original search. AssumeCheckout may later ask
 * the user and set m_currentState to one of the three state constants.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.StoredSearch;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.Frame;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Wcm wrapper around a stored search.
 */
public class WcmStoredSearch {

    public static final int READ_ONLY_COPY = 0; // search is not reserved - can
                                                // refresh - can't cancel
                                                // checkout
    public static final int CHECKED_OUT = 1; // search is in the process of
                                             // being checked out.
    public static final int CHECKED_OUT_NO_CANCEL = 2; // reserved but
                                                       // reservation has no
                                                       // search content

    private StoredSearch m_storedSearch = null;
    /**
     * Starts as READ_ONLY_COPY. getReservation moves it to CHECKED_OUT, and AssumeCheckout may
     * change it again. clear() does not reset it.
     */
    private int m_currentState = READ_ONLY_COPY;

    // observers
    private String m_name = null;
    private boolean m_isReserved = false;
    private boolean m_isReservation = false;
    private boolean m_isCurrentVersion = false;

    // cached
    private StoredSearch m_reservation = null;
    /**
     * When this is set, getName returns the tree item's label instead of the loaded m_name.
     */
    private WcmDlgItem m_dlgItem = null; // associated tree item
    private String m_libName;
    private Frame m_parentFrame = null;
    private String m_userName = null;
    /**
     * True only after a call to the reservation's getContent() has succeeded. It switches getId
     * and getContent over to the reservation.
     */
    private boolean m_resvHasContent = false;
    private WcmObjectStorePrefs m_objStorePrefs;

    public WcmStoredSearch() {

    }

    /**
     * A failure in initialize is printed and swallowed, so the object can exist with only some of
     * its fields loaded.
     */
    public WcmStoredSearch(StoredSearch doc, String libName, Frame parentFrame,
            WcmObjectStorePrefs objStorePrefs) {

        try {
            m_parentFrame = parentFrame;
            m_libName = libName;
            m_objStorePrefs = objStorePrefs;
            initialize(doc);
        } catch (Exception e) {
            System.out.println("Error occurred in initialize(): "
                    + e.getMessage());
        }
    }

    /**
     * clear() runs first so that flags and a cached reservation from an earlier search cannot leak
     * into the new one.
     */
    public void initialize(StoredSearch search) throws WcmException {

        clear();
        m_storedSearch = search;
        loadProps();
    }

    public void setSearch(StoredSearch doc) throws WcmException {

        initialize(doc);
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }

    /**
     * m_reservation is set before getReservation() is called, so that call returns at once and the
     * access mask check and the CHECKED_OUT state are skipped. Only the content test below runs.
     */
    public void setReservationObj(StoredSearch reservation) throws WcmException {

        m_reservation = reservation;
        getReservation();
        try {
            m_reservation.getContent();
            m_resvHasContent = true;
        } catch (Exception e) {
            m_resvHasContent = false;
        }
    }

    /**
     * Requires setDlgItem to have been called with an item that has a parent; only the parent's
     * contents are cleared.
     */
    public void refreshDlgItem() throws WcmException {

        m_dlgItem.getParent().clearContents();
    }

    public String getName() {

        if (m_dlgItem != null) {
            return m_dlgItem.getLabel();
        } else {
            return m_name;
        }
    }

    public boolean getIsReserved() {
        return m_isReserved;
    }

    public StoredSearch getSearch() {
        return m_storedSearch;
    }

    public int getCurrentState() {
        return m_currentState;
    }

    public void setDlgItem(WcmDlgItem dlgItem) {

        m_dlgItem = dlgItem;

    }

    public boolean doesResvHaveContent() {
        return m_resvHasContent;
    }

    public boolean getIsCurrentVersion() {
        return m_isCurrentVersion;
    }

    public boolean getIsReservation() {
        return m_isReservation;
    }

    /**
     * For example, if the reservation has content its id is returned, and otherwise the original
     * search's id is returned, even when a reservation without content exists.
     */
    public String getId() {
        if (m_resvHasContent)
            return m_reservation.getId();
        else
            return m_storedSearch.getId();
    }

    /**
     * Any failure is wrapped in a WcmException that carries the underlying message.
     */
    public TransportInputStream getContent() throws WcmException {
        try {
            if (m_resvHasContent) {
                return m_reservation.getContent();
            } else {
                return m_storedSearch.getContent();
            }
        } catch (Exception e) {
            throw new WcmException("client.WcmStoredSearch.getContentFailed",
                    "Failed to get content; {0}", e.getMessage());
        }
    }

    /**
     * The result is cached in m_reservation, and a non-null cached value is returned without
     * checking the rights again. A null result is not cached, so the next call asks the server
     * again.
     */
    public StoredSearch getReservation() throws WcmException {

        int asMask = 0;

        // check to see if we already have it
        if (m_reservation != null)
            return m_reservation;

        // get the reservation
        m_reservation = (StoredSearch) (m_storedSearch.getReservation());

        // check access rights for reservation
        if (m_reservation != null) {
            try {
                asMask = m_reservation.getAccessMask();

                // Both the write right and the major version right must be set. For example, a
                // mask that has the write right but not the major version right leaves the state
                // unchanged.
                if ((asMask & Permission.RIGHT_WRITE) != 0
                        && (asMask & Permission.RIGHT_MAJOR_VERSION) != 0)
                // reservation may be modified
                {
                    m_currentState = CHECKED_OUT;
                }
                try {
                    m_reservation.getContent();
                    m_resvHasContent = true;
                } catch (Exception e2) {
                    m_resvHasContent = false;
                }
            } catch (Exception e3) {
                System.out.println("WcmStoredSearch.getReservation:");
                System.out.println("Unable to get security info Error: "
                        + e3.getMessage());
                System.out.println("Search will be treated as read only");
            }
        }

        return m_reservation;
    }

    public String getObjectStoreName() {
        return m_libName;
    }

    // private methods
    private void clear() {

        m_name = null;
        m_isReserved = false;
        m_isReservation = false;
        m_isCurrentVersion = false;
        m_reservation = null;
        m_resvHasContent = false;

    }

    /**
     * Every WcmException thrown inside the try, including the missing-property checks, is caught
     * by the outer catch and rethrown as loadPropsFail, with the inner message added.
     */
    private void loadProps() throws WcmException {

        try {

            // Request only the properties needed here
            Properties propList = null;

            // Only these four properties are requested. A missing one leaves its holder null, and
            // the checks below then raise an error.
            propList = m_storedSearch.getProperties(new String[] {
                    "DocumentTitle", "IsReserved",
                    "VersionStatus", "IsCurrentVersion" });

            Iterator it = propList.iterator();

            Boolean isReservedBool = null;
            Boolean isReservationBool = null;
            Boolean isCurrentVersionBool = null;

            while (it.hasNext()) {

                Property tempProp = (Property) (it.next());

                if (tempProp.getName().compareToIgnoreCase(
                        "DocumentTitle") == 0) {
                    m_name = (String) (tempProp.getValue());
                } else if (tempProp.getName().compareToIgnoreCase(
                        "IsReserved") == 0) {
                    isReservedBool = (Boolean) (tempProp.getValue());
                } else if (tempProp.getName().compareToIgnoreCase(
                        "VersionStatus") == 0) {
                    // A VersionStatus of 3 is the only value that marks this object as a
                    // reservation.
                    if (tempProp.getIntValue() == 3) {
                        isReservationBool = new Boolean(true);
                    } else {
                        isReservationBool = new Boolean(false);
                    }
                } else if (tempProp.getName().compareToIgnoreCase(
                        "IsCurrentVersion") == 0) {
                    isCurrentVersionBool = (Boolean) (tempProp.getValue());
                }
            }

            // Replaces the DocumentTitle value with the property named in the object store prefs.
            // If that lookup throws, the DocumentTitle value is kept. If it returns null, the name
            // check below fails.
            try {
                m_name = m_storedSearch.getPropertyStringValue(m_objStorePrefs
                        .getDocumentNameProperty());

            } catch (Exception e1) {
            }

            if (m_name == null) {
                throw new WcmException(
                        "client.WcmStoredSearch.noNameProp",
                        "Name property not returned!");
            } else if (isReservedBool == null) {
                throw new WcmException(
                        "client.WcmStoredSearch.noIsReservedProp",
                        "IsReserved property not returned!");
            } else {
                m_isReserved = isReservedBool.booleanValue();
            }

            if (isReservationBool == null) {
                throw new WcmException(
                        "client.WcmStoredSearch.noIsReservationProp",
                        "IsReservation property not returned!");
            } else {
                m_isReservation = isReservationBool.booleanValue();
            }

            if (isCurrentVersionBool == null) {
                throw new WcmException(
                        "client.WcmStoredSearch.noIsCurrentVerProp",
                        "IsCurrentVersion property not returned!");
            } else {
                m_isCurrentVersion = isCurrentVersionBool.booleanValue();
            }

            // get reservation if document is reserved
            if (m_isReserved == true || m_isReservation == true) {
                getReservation();
            }

        } catch (Exception e) {

            throw new WcmException("client.WcmStoredSearch.loadPropsFail",
                    "Failed to get the object''s properties; {0}",
                    e.getMessage());
        }
    }

    /**
     * Decides whether the current user may take over an existing checkout, and stores the decision
     * in m_currentState. With no reservation the state is left as it is.
     */
    public void AssumeCheckout() {
        try {
            getReservation();
            if (m_reservation != null) {
                String resvUser = m_reservation
                        .getPropertyStringValue("Creator");
                int resvType = m_reservation
                        .getPropertyIntValue("ReservationType");
                // The user is asked only when ReservationType is 32 and the reservation's creator
                // matches m_userName, ignoring case, or when ReservationType is 16 for any
                // creator. Any other type gives READ_ONLY_COPY.
                if ((resvType == 32 && WcmString
                        .compareIgnoreCase(resvUser, m_userName) == 0)
                        || (resvType == 16)) {
                    // From CHECKED_OUT, a No answer drops to READ_ONLY_COPY and any other answer
                    // keeps CHECKED_OUT. From READ_ONLY_COPY no prompt is shown and nothing
                    // changes.
                    if (m_currentState == WcmStoredSearch.CHECKED_OUT) {
                        int retVal = JOptionPane.showOptionDialog(
                                m_parentFrame,
                                WcmResource.s_assumeCheckout,
                                WcmResource.s_searchAuthStr,

                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, null, null);

                        if (retVal == JOptionPane.NO_OPTION) {

                            m_currentState = WcmStoredSearch.READ_ONLY_COPY;
                           
                        }

                    } else if (m_currentState == WcmStoredSearch.CHECKED_OUT_NO_CANCEL) {
                        int retVal = JOptionPane.showOptionDialog(
                                m_parentFrame,
                                WcmResource.s_assumeCheckoutNoCancel,
                                WcmResource.s_searchAuthStr,

                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, null, null);

                        // From CHECKED_OUT_NO_CANCEL, No gives READ_ONLY_COPY and any other
                        // answer, including closing the prompt, gives CHECKED_OUT.
                        if (retVal == JOptionPane.NO_OPTION) {

                            m_currentState = WcmStoredSearch.READ_ONLY_COPY;
                            
                        } else {
                            m_currentState = WcmStoredSearch.CHECKED_OUT;
                            
                        }

                    }
                } else
                    m_currentState = WcmStoredSearch.READ_ONLY_COPY;

            }
        } catch (Exception e) {
            // Any failure while reading the reservation or its properties falls back to read-only.
            m_currentState = WcmStoredSearch.READ_ONLY_COPY;
           
        }
    }

}
