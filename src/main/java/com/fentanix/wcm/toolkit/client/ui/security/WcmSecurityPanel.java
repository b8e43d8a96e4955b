package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Contains a summary security panel(for displaying all opbject permission entries) and an update
 * security panel (for updating individual object permission entries).
 */
public class WcmSecurityPanel extends JPanel {

    /**
     * Summary security panel.
     */
    private WcmSummarySecPanel summaryPanel;

    /**
     * Update security panel.
     */
    private WcmSecurityUpdatePanel updatePanel;

    /**
     * Summary security model.
     */
    private WcmSummarySecModel secModel;

    /**
     * Creator Owner filter flag; cleared when a custom group list is given.
     */
    private boolean filterCreator = true;

    /**
     * To get the site preferences
     */
    private WcmSitePrefs m_sitePrefs = null;

    /* Constructors */

    /**
      * Construct a security panel. This constructor does not control the look and feel.
      *
      * @param parent parent component
      * @param session open FileNet session object
      * @param objPerms object security permissions
      * @param objType object type int value
      * @param isReadOnly read only mode
      *
      * @exception Exception unhandled exception
      */
    public WcmSecurityPanel(
            Window parent, Session session, Permissions objPerms, int objType, boolean isReadOnly
    ) throws Exception {

        // userName is optional here; templatePerms and customGroupList are passed on as null.
        if (session == null || objPerms == null || parent == null) {
            throw new WcmException("client.WcmSecurityPanel.IllegalArgumentException", "Invalid input parameters");
        }
        init(parent, session, objPerms, null, null, objType, isReadOnly, null);
    }


    /**
      * Construct a security panel. This constructor does not control the look and feel.
      *
      * @param parent parent component
      * @param session open FileNet session object
      * @param objPerms object security permissions
      * @param customGroupList custom group list for drop down items
      * @param objType object type int value
      * @param isReadOnly read only mode
      *
      * @exception Exception unhandled exception
      */
    public WcmSecurityPanel(
            Window parent, Session session, Permissions objPerms, List customGroupList, int objType, boolean isReadOnly
    ) throws Exception {

        if (session == null || objPerms == null || parent == null) {
            throw new WcmException("client.WcmSecurityPanel.IllegalArgumentException", "Invalid input parameters");
        }

        // Only this constructor clears filterCreator, so every other constructor keeps the default
        // of true.
        filterCreator = false;
        init(parent, session, objPerms, null, customGroupList, objType, isReadOnly, null);
    }


    /**
      * Construct a security panel. This constructor does not control the look and feel.
      *
      * @param parent parent component
      * @param session open FileNet session object
      * @param objPerms object security permissions
      * @param objType object type int value
      * @param isReadOnly read only mode
      * @param userName object owner name, replaces #CREATOR-OWNER
      *
      * @exception Exception unhandled exception
      */
    public WcmSecurityPanel(
            Window parent, Session session, Permissions objPerms, int objType, boolean isReadOnly, String userName
    ) throws Exception {

        // userName must not be null here, but an empty string passes this check.
        if (session == null || objPerms == null || parent == null || userName == null) {
            throw new WcmException("client.WcmSecurityPanel.IllegalArgumentException", "Invalid input parameters");
        }
        init(parent, session, objPerms, null, null, objType, isReadOnly, userName);
    }


    /**
      * Construct a security panel. This constructor does not control the look and feel.
      *
      * @param parent parent component
      * @param session open FileNet session object
      * @param objPerms object security permissions
      * @param templatePerms object security template permissions
      * @param objType object type int value
      * @param isReadOnly read only mode
      *
      * @exception Exception unhandled exception
      */
    public WcmSecurityPanel(
            Window parent, Session session, Permissions objPerms, Permissions templatePerms, int objType, boolean isReadOnly
    ) throws Exception {

        // Either permission set may be null, but not both; the merge in the summary side needs at
        // least one.
        if (session == null || (objPerms == null && templatePerms == null) || parent == null) {
            throw new WcmException("client.WcmSecurityPanel.IllegalArgumentException", "Invalid input parameters");
        }
        init(parent, session, objPerms, templatePerms, null, objType, isReadOnly, null);
    }


    /**
      * Construct a security panel. This constructor does not control the look and feel.
      *
      * @param parent parent component
      * @param session open FileNet session object
      * @param objPerms object security permissions
      * @param templatePerms object security template permissions
      * @param objType object type int value
      * @param isReadOnly read only mode
      * @param userName object owner name, replaces #CREATOR-OWNER
      *
      * @exception Exception unhandled exception
      */
    public WcmSecurityPanel(
            Window parent, Session session, Permissions objPerms, Permissions templatePerms, int objType, boolean isReadOnly, String userName
    ) throws Exception {

        if (session == null || (objPerms == null && templatePerms == null) || parent == null || userName == null) {
            throw new WcmException("client.WcmSecurityPanel.IllegalArgumentException", "Invalid input parameters");
        }
        init(parent, session, objPerms, templatePerms, null, objType, isReadOnly, userName);
    }


    /* Constructor Helper Functions */

    /**
     * Initialize security panel components.
     * To use a look and feel' other than your operating system's, set the desired look and feel before
     * calling this initialization.
     *
     * @param parent parent component
     * @param session open FileNet session object
     * @param objPerms object security permissions
     * @param templatePerms object security template permissions
     * @param customGroupList custom group list for drop down items
     * @param objType object type int value
     * @param isReadOnly read only mode
     * @param userName object owner name, replaces #CREATOR-OWNER
     *
     * @exception Exception unhandled exception
     */
    private void init(
            Window parent, Session session, Permissions objPerms, Permissions templatePerms, List customGroupList, 
            int objType, boolean isReadOnly, String userName
    ) throws Exception {
        // fall back to the default panel size if the configured one can't be parsed
        Dimension dim = WcmStringUtil.stringToDimension(WcmSecurityResource.secPanelDim);
        // The fallback matches the default string of secPanelDim, so a bad configured value gives
        // the same size as no value.
        if (dim == null)
               dim = new Dimension(566, 350);
        this.setPreferredSize(dim);

        // initialize the corresponding components
        initComponents(parent, session, objPerms, templatePerms, customGroupList, objType, isReadOnly, userName);
        summaryPanel.setCommand(updatePanel);
        JPanel topPanel = createTopPanel();
        JPanel middlePanel = createMiddlePanel();
        JPanel bottomPanel = createBottomPanel();

        // The top panel fills PAGE_START, the summary panel takes the center, and the update panel
        // sits at PAGE_END.
        setLayout(new BorderLayout());
        // create the layout
        this.add(topPanel, BorderLayout.PAGE_START);
        this.add(middlePanel, BorderLayout.CENTER);
        this.add(bottomPanel, BorderLayout.PAGE_END);
    }

    /**
     * Set the site preferences
     *
     * @param sitepref site preferences
     */
    public void setSitePrefs(WcmSitePrefs sitepref)
    {
        // Construction passes m_sitePrefs to the update panel while it is still null, so the
        // update panel receives site preferences only through this call.
        this.m_sitePrefs = sitepref;
        if ( updatePanel != null )
        {
            updatePanel.SetSitePrefs(m_sitePrefs);
        }
    }

          
     /**
      * Bring the Creator-Owner rights back.
      */
     public void showCreatorOwner() {
        if (updatePanel != null) {
            updatePanel.setShowCreatorOwner(true);
        }
     }

     /**
      * Is modified.
      *
      * @return boolean true modified, false not modified
      */
     public boolean isModified() {
        // Only the summary panel's modification state is reported.
        return summaryPanel.isModified();
     }

     /**
      * Clear modified.
      */
     public void clearModified() {
        summaryPanel.clearModified();
     }

     /** 
      * Get permissions.
      *
      * @return Permissions
      */
    public Permissions getPermissions() {
        // The permissions are read from the summary panel, not from the objPerms given to the
        // constructor.
        return summaryPanel.getPermissions();
    }
    
    
    /**
     * Set the enabled or disabled of the component
     * @param enabled true to enable, or false to disable
     */
    public void setEnabled(boolean enabled)
    {
        // In both branches the children are switched while this panel itself is enabled: it is
        // enabled before them and disabled after them.
        if ( enabled == true )
        {
            // set the dialog enabled or disabled 
            super.setEnabled(true);
        }
        summaryPanel.setEnabled(enabled);
        updatePanel.setEnabled(enabled);
        
        if ( enabled == false )
        {
            // set the dialog enabled or disabled 
            super.setEnabled(false);
        }
    }


    /**
     * Initialize individual components for the panel.
     *
     * @param parent parent component
     * @param session open FileNet session object
     * @param objPerms object security permissions
     * @param templatePerms object security template permissions
     * @param customGroupList custom group list for drop down items
     * @param objType object type int value
     * @param isReadOnly read only mode
     * @param userName object owner name, replaces #CREATOR-OWNER
     *
     * @exception Exception unhandled exception
     */
    private void initComponents(
           Window parent, Session session, Permissions objPerms, Permissions templatePerms, List customGroupList,
           int objType, boolean isReadOnly, String userName
    ) throws Exception {

        try {
            this.summaryPanel = new WcmSummarySecPanel(session, objPerms, templatePerms, objType, isReadOnly, userName);
            // The summary table's model must be a WcmSummarySecModel, or the cast throws. The
            // update panel is handed this same model instance, so both work on one set of rows.
            secModel = (WcmSummarySecModel)summaryPanel.getTable().getModel();
        } catch (Exception e) {
            throw e;
        }

        // Create the security update panel
        this.updatePanel = new WcmSecurityUpdatePanel(parent, session, isReadOnly, secModel);
        updatePanel.SetSitePrefs(m_sitePrefs);
        updatePanel.setShowCreatorOwner(!filterCreator);
    }


    /**
     * Create the top layout panel of the permissions panel.
     * The top panel is left empty.
     *
     * @return An empty GridLayout panel.
     */
    private JPanel createTopPanel() {
        // This is kept empty only to fill the PAGE_START slot of the BorderLayout.
        JPanel topPanel = new JPanel(new GridLayout(1, 1));
        return topPanel;
    }


    /**
     * Create the middle layout panel of the permissions panel.
     * The middle panel contains the security permissions summary panel.
     *
     * @return A GridLayout panel containing the security permissions summary panel.
     */
    private JPanel createMiddlePanel() {
        JPanel middlePanel = new JPanel(new GridLayout(1,1));
        middlePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        middlePanel.add(summaryPanel);
        return middlePanel;
    }


    /**
     * Create the bottom layout panel of the permissions panel.
     * The bottom panel contains the security permissions update panel.
     *
     * @return A GridLayout panel containing the security permissions update panel.
     */
    private JPanel createBottomPanel() {
        JPanel panel = new JPanel(new GridLayout(1, 1));
        panel.add(updatePanel);
        return panel;
    }
}
