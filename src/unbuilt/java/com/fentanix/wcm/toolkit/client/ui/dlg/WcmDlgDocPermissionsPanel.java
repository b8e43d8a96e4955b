/*
 * Builds the permissions step of a document wizard dialog. The constructor lays out rows for the
 * file name, the folder and the class. Each `refresh` call updates the text of those rows. The
 * first successful `refresh` also creates a `WcmSecurityPanel`, once, from a
 * `WcmDlgSecurityHelper` chosen by wizard type, and adds it below the rows. Callers read the
 * finished panel and its modifiable flag through the getters. Errors in either phase are caught
 * and shown as a message dialog over the parent `Dialog`.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ReadableSecurityObject;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSecurityPanel;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

class WcmDlgDocPermissionsPanel extends JPanel
{
    /**
     * Created at field initialisation so that both `initLayout` and `refresh` can set its text.
     * When the class is hidden it is never added to the panel, but `refresh` still updates it.
     */
    private JLabel              m_docNameLabel = new JLabel();

    private JLabel              m_folderLabel;

    /**
     * Only added to the layout for wizard types 0 and 2. For type 1, `refresh` sets text on a
     * label that is not shown.
     */
    private JLabel              m_folderName = new JLabel();
    private JLabel              m_classLabel;
    private String              m_docName;
    private String              m_className;

    private WcmSecurityPanel    m_securityPanel;
    private Dialog              m_parent;

    private int                 m_objType;
    private int                 m_wizardType           = 0;
    private WcmDlgClassDescItem m_classItem;
    private WcmDlgSecurityHelper m_securityHelper;
    private boolean             m_bSecurityReadOnly;
    /**
     * Stays true for wizard types 0 and 2. Only the type 1 branch of `refresh` recomputes it.
     */
    private boolean             m_bSecurityModifiable  = true;
    private WcmSitePrefs   m_sitePref        = null;

    //
    // constructor
    //
    public WcmDlgDocPermissionsPanel(Dialog parent, String docName, 
                                      WcmDlgClassDescItem classItem, 
                                      int objType, int wizardType)
    {
        m_parent = parent;
        m_docName = docName;
        m_classItem = classItem;
        // `classItem` must be non-null, because it is dereferenced here and again in `initLayout`.
        m_className = classItem.getClassName();
        m_objType = objType;
        m_wizardType = wizardType;

        // Must come after the field assignments, because `initLayout` reads `m_classItem`,
        // `m_docName`, `m_className` and `m_wizardType` to decide which rows to build.
        initLayout(parent);
    }
    
    public void SetSitePrefs(WcmSitePrefs sitePref)
    {
        m_sitePref = sitePref;
    }

    /**
     * Label text is refreshed on every call, but `cd`, `item`'s object and `objType` only matter
     * on the first call that reaches the switch. Later calls return before it.
     */
    public void refresh( WcmDlgItemImpl item, String folderPath, String docName, String selDocClassName, ClassDescription cd)
    {
        try
        {
            // A null `item` is turned into a `WcmException`, so it lands in the catch below as an
            // error dialog, and no label is changed.
            if ( item == null )
                throw new WcmException(
                                        "client.WcmDlgAddWizard.IllegalNullArgumentException", "Invalid null input parameters");

            // 
            // Update folder name
            //
            m_folderName.setText(folderPath);

            //
            // set doc name
            //
            m_docName = docName;
            m_docNameLabel.setText(m_docName);

            //
            // set class
            //
            m_className = selDocClassName;
            m_classLabel.setText(m_className);

            //
            // The security panel is created only once.
            //
            if ( m_securityPanel != null )
                return;

            // Unused here, since the `add` call below builds its own constraints.
            GridBagConstraints gbc = new GridBagConstraints();
            int objType = m_objType;

            //
            // Set up the object permissions panel
            // (0 = add, 1 = edit, 2 = duplicate).
            //
            switch ( m_wizardType )
            {
                // Permissions come from the class description `cd`. The panel is read-only when
                // the helper reports it is not editable, and the user display name is passed in,
                // which the type 1 branch does not do.
                case 0:
                    m_securityHelper = new WcmDlgSecurityHelper( cd );
                    m_securityPanel = new WcmSecurityPanel(m_parent, 
                                            WcmDlgItemImpl.getSession(),
                                            m_securityHelper.getObjectPermissions(),
                                            m_securityHelper.getTemplatePermissions(), 
                                            objType, !m_securityHelper.isEditable(), 
                                            item.getUserDisplayName());
                    m_securityPanel.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
                    break;

                case 1:
                    // `getWcmObject` must return a `Document`. Any other type throws
                    // `ClassCastException`, which the catch below reports as an error dialog.
                    int docMask = ((Document)item.getWcmObject()).getAccessMask();

                    // check if the user can update the ACL.
                    boolean bWriteACL = (docMask & 0x40000) != 0;

                    // Example: a mask of `0x40001` has bit `0x40000` set, so `bWriteACL` is true,
                    // while a mask of `0x1` gives false. The flag is handed to the helper together
                    // with the object being edited.
                    m_securityHelper = new WcmDlgSecurityHelper((ReadableSecurityObject)item.getWcmObject(), 
                                                                bWriteACL);
                    // Both conditions must hold. The panel receives the negation as its read-only
                    // argument, so a cleared mask bit alone makes the panel read-only.
                    m_bSecurityModifiable = bWriteACL && m_securityHelper.isEditable();
                    m_securityPanel = new WcmSecurityPanel(m_parent, 
                                            WcmDlgItemImpl.getSession(),
                                            m_securityHelper.getObjectPermissions(),
                                            m_securityHelper.getTemplatePermissions(), objType,
                                            !m_bSecurityModifiable);
                    m_securityPanel.setSitePrefs(WcmDlgItemImpl.getSitePreferences());

                    break;

                case 2:
                    m_securityHelper = new WcmDlgSecurityHelper( cd );
                    m_securityPanel = new WcmSecurityPanel(m_parent, 
                                            WcmDlgItemImpl.getSession(),
                                            m_securityHelper.getObjectPermissions(),
                                            m_securityHelper.getTemplatePermissions(), 
                                            objType, !m_securityHelper.isEditable(), 
                                            item.getUserDisplayName());
                    m_securityPanel.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
                    break;
            }


            // Placed at grid row 3, below rows 0 to 2 used by `initLayout`, spanning both columns.
            // Weights of 1.0 with `BOTH` let it take all extra space. For type 1 row 2 is empty,
            // so the panel sits right under the class row.
            add( m_securityPanel, new GridBagConstraints(0, 3, 2, 2, 1.0, 1.0,
                              GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(
                                                                                           0, 0, 5, 0), 0, 0));
        }
        catch (Exception ex)
        {
            // The message goes to stdout and to an error dialog titled with the parent's title. If
            // the failure happens before the security panel is created, it stays null and the next
            // call tries again.
            System.out.println(" WcmDlgDocPermissionsPanel.refresh() exception " +ex.getMessage());
            WcmErrorUtil.showErrorMessage(m_parent, ex.getMessage(), m_parent
                    .getTitle());
        }
    }
  
    /**
     * Returns null until a `refresh` call has created the panel.
     */
    public WcmSecurityPanel getSecurityPanel()
    {
        return m_securityPanel;
    }

    /**
     * Reflects the last computed value. It is meaningful for wizard type 1 only after `refresh`
     * has run.
     */
    public boolean isSecurityModifiable()
    {
        return m_bSecurityModifiable;
    }

    private void initLayout(Dialog parent)
    {
        try
        {
            setLayout( new GridBagLayout());

            // The id comparison ignores case. A matching class, or a hidden one, gets an empty
            // placeholder label in row 0 instead of the file name row.
            if ( ( m_classItem.getIsHidden() == true ) ||
                    ( m_classItem.getId().equalsIgnoreCase("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}")) )
            {
                add( new JLabel(""), new GridBagConstraints(
                            0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0), 0, 0));
            }
            else
            {
                // doc label
                add( new JLabel( WcmResourceString.s_fileNameColon), new GridBagConstraints(
                         0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                         GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0), 0, 0));

                m_docNameLabel.setText( m_docName);
                m_docNameLabel.setForeground( Color.black);
                add( m_docNameLabel, new GridBagConstraints( 1,  0, 1, 1, 1.0, 0.0,
                            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0), 0, 0));
            }


            // 
            // Folder label
            //
            int y = 1;
            // `y` counts grid rows. Types 0 and 2 put the folder row at 1 and the class row at 2,
            // while type 1 puts the class row at 1.
            if ( ( m_wizardType == 0 ) || 
                 ( m_wizardType == 2 ) )
            {
                // Type 0 uses the folder caption and type 2 uses the create-in caption, while both
                // show the same `m_folderName` label.
                if ( m_wizardType == 0 )
                    m_folderLabel = new JLabel( WcmResourceString.s_folderColon);
                else
                    m_folderLabel = new JLabel( WcmResourceString.s_createIn);
                add( m_folderLabel, new GridBagConstraints( 
                            0, y, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0), 0, 0));

                // 
                // Create in text
                //
                m_folderName.setForeground( Color.black);
                add (m_folderName, new GridBagConstraints (
                                        1, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                        GridBagConstraints.HORIZONTAL, new Insets(
                                                5, 10, 0, 0), 0, 0));
                y++;
            }                

            // 
            // Class label
            //
            add( new JLabel( WcmResourceString.s_classColon), new GridBagConstraints( 
                        0, y, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(
                                5, 0, 0, 0), 0, 0));

            // 
            // Class name text
            //
            m_classLabel = new JLabel( m_className );
            m_classLabel.setForeground( Color.black);
            add( m_classLabel, new GridBagConstraints(
                        1, y, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0));
        }
        catch( Exception ex)
        {
            // Components added before the failure stay in place, and the message is shown over the
            // parent `Dialog`.
            WcmErrorUtil.showErrorMessage( parent, ex.getMessage(), parent.getTitle());
        }
    }
}
