/*
 * A Swing panel that stacks caption and value labels for document name, folder and class on a
 * GridBagLayout, then puts a security panel beneath them. The constructor builds the label rows
 * once through initLayout, and the wizard type decides whether a folder row appears and which
 * caption it uses. refresh must be called after construction. Each call updates the label texts,
 * but a security panel is created and added only while none exists, and the wizard type decides
 * where its permissions come from. Both layout and refresh report failures as message dialogs over
 * the parent instead of throwing them.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Permission;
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

/**
 * Document information panel class.
 * Shows the document name, folder and class and the security settings.
 */
class WcmDlgDocPermissionsPanel 
	extends JPanel 
{
	/**
	 * Created eagerly because refresh always sets its text, even when initLayout did not add it
	 * for a hidden class.
	 */
	private JLabel m_docNameLabel = new JLabel();
	/**
	 * Assigned only for the add wizard and wizard type 2, and stays null otherwise.
	 */
	private JLabel m_folderLabel; 
	/**
	 * Created eagerly so that refresh can set the folder text even in the check-in wizard, where
	 * this label is never added to the panel.
	 */
	private JLabel m_folderName = new JLabel();
	/**
	 * Created in initLayout, which the constructor runs before any refresh can dereference it.
	 */
	private JLabel m_classLabel;
	private String m_docName;
	private String m_className;
	
	// security panel
	private WcmSecurityPanel m_securityPanel;
	
	private Dialog m_parent;
	private int m_objType;
	private int m_wizardType=WcmDlgAddWizard.TYPE_ADDWIZARD;
	
	private WcmDlgClassDescItem m_classItem;
    
	// for showing or managing security properties of document
	private WcmDlgSecurityHelper m_securityHelper;
	
	private boolean m_bSecurityReadOnly;
	/**
	 * Stays true unless the check-in path in refresh works it out from the write-ACL right and the
	 * helper's editability.
	 */
	private boolean m_bSecurityModifiable = true; //Default: has access
	private WcmSitePrefs m_sitePref = null;

	/**
	 * Constructor for dialog information panel class.
	 * @param parent     Parent dialog
	 * @param docName    The document name
	 * @param classItem  Class description item for this document
	 * @param objType    Object type
	 * @param wizardType Wizard type
	 */
	public WcmDlgDocPermissionsPanel(Dialog parent, String docName, WcmDlgClassDescItem classItem, int objType, int wizardType) {
        m_parent = parent;
        m_docName = docName;
        m_classItem = classItem;
        // classItem is dereferenced here, so a null item fails the constructor itself rather than
        // reaching the error dialog in initLayout.
        m_className = classItem.getClassName();
		m_objType = objType;
        m_wizardType = wizardType;
	    
		// Runs last because initLayout reads the class item, document name, class name and wizard
		// type assigned above.
		initLayout(parent);
	}
    /**
     * Set the site preferences.
     **/
    public void SetSitePrefs(WcmSitePrefs sitePref) {
        m_sitePref = sitePref;
    }
	/**
	 * Refresh the folder, document name and class labels. Create the security panel 
	 * and add it to the dialog if not already created.
	 * @param item The dialog item
	 * @param folderPath The folder path
	 * @param docName The document name
	 * @param selDocClassName The selected document class name
	 * @param cd The class description of the selected class
	 */
	public void refresh(WcmDlgItemImpl item, String folderPath, String docName, String selDocClassName, ClassDescription cd) {
        try {
            System.out.println(" Entering WcmDlgDocPermissionsPanel.refresh(); folderPath: " + folderPath);
            System.out.println(" Entering WcmDlgDocPermissionsPanel.refresh(); docName: " + docName);
            System.out.println(" Entering WcmDlgDocPermissionsPanel.refresh(); selDocClassName: " + selDocClassName);
            // A null argument becomes a WcmException, which the catch below shows as a dialog, so
            // the caller gets no exception and no label changes.
            if ((item == null)) {
                System.out.println(" WcmDlgDocPermissionsPanel.refresh() WcmDlgItemImpl item is null");
                throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException", "Invalid null input parameters");
            }
            if ((cd==null)){
                System.out.println(" WcmDlgDocPermissionsPanel.refresh() ClassDescription cd is null");
                throw new WcmException("client.WcmDlgAddWizard.IllegalNullArgumentException", "Invalid null input parameters");
            }
            m_folderName.setText(folderPath);
            m_docName = docName;
            m_docNameLabel.setText(m_docName);
            m_className = selDocClassName;
            m_classLabel.setText(m_className);
            // The labels refresh on every call, but this return keeps later calls from building
            // and adding a second security panel.
            if(m_securityPanel != null)
                return;

            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            int objType = m_objType;
            switch (m_wizardType){
                case WcmDlgAddWizard.TYPE_ADDWIZARD: 
                    System.out.println(" WcmDlgAddWizard.TYPE_ADDWIZARD");
                    // The add wizard takes its permissions from the class description, and the
                    // panel is read-only when the helper reports that they are not editable.
                    m_securityHelper = new WcmDlgSecurityHelper(cd);
                    System.out.println(" Before creating a new WcmSecurityPanel");
                    m_securityPanel = new WcmSecurityPanel(m_parent, WcmDlgItemImpl.getSession(), 
                            m_securityHelper.getObjectPermissions(), m_securityHelper.getTemplatePermissions(),
                            objType, !m_securityHelper.isEditable(), item.getUserDisplayName());
                    System.out.println(" After creating a new WcmSecurityPanel");
                    m_securityPanel.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
                    break;
                case WcmDlgAddWizard.TYPE_CHECKINWIZARD:
                    System.out.println(" WcmDlgAddWizard.TYPE_CHECKINWIZARD");
                    // The check-in wizard needs the item's object to be a Document and a
                    // ReadableSecurityObject. A failed cast throws ClassCastException, which is
                    // caught and shown as an error.
                    int docMask = ((Document)item.getWcmObject()).getAccessMask();
                    // write ACL access right
                    boolean bWriteACL = ((docMask & Permission.RIGHT_WRITE_ACL) != 0);
                    // Example: if the access mask has the write-ACL bit set, the AND gives a
                    // nonzero value and bWriteACL is true.
                    m_securityHelper = new WcmDlgSecurityHelper((ReadableSecurityObject)item.getWcmObject(), bWriteACL);
                    // Both conditions must hold. With the write-ACL right but a helper that is not
                    // editable, this becomes false and the panel is made read-only.
                    m_bSecurityModifiable = bWriteACL && m_securityHelper.isEditable();
                    System.out.println(" Before creating a new WcmSecurityPanel");
                    // Unlike the other two branches, this constructor call passes no user display
                    // name.
                    m_securityPanel = new WcmSecurityPanel(m_parent, WcmDlgItemImpl.getSession(), 
                            m_securityHelper.getObjectPermissions(), m_securityHelper.getTemplatePermissions(),
                            objType, !m_bSecurityModifiable);
                    System.out.println(" After creating a new WcmSecurityPanel");
                    m_securityPanel.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
                    break;
                // Wizard type 2 uses the same class-description path as the add wizard. It cannot
                // equal either named constant, since duplicate case labels would not compile.
                case 2: 
                    m_securityHelper = new WcmDlgSecurityHelper(cd);
                    m_securityPanel = new WcmSecurityPanel(m_parent, WcmDlgItemImpl.getSession(), 
                            m_securityHelper.getObjectPermissions(), m_securityHelper.getTemplatePermissions(), 
                            objType, !m_securityHelper.isEditable(), item.getUserDisplayName());                    
                    m_securityPanel.setSitePrefs(WcmDlgItemImpl.getSitePreferences());
                    break;
                    
            }
            
            
            // The panel goes in row 3, spanning two columns and two rows. Weights of 1.0 make it
            // take all spare space. Rows 0 to 2 hold name, folder and class. In check-in the class
            // row sits at 1, and GridBagLayout collapses the empty row 2.
            add(m_securityPanel, new GridBagConstraints(
                0, 3, 2, 2, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START, 
                GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
            // Reapplied after the add so the new security panel follows the parent's orientation,
            // for example right-to-left.
            applyComponentOrientation(m_parent.getComponentOrientation());
        } catch (Exception ex) {
            System.out.println(" WcmDlgDocPermissionsPanel.refresh() exception message: " + ex.getMessage());
            // The parent's title serves as the dialog title, so m_parent must be non-null here.
            WcmErrorUtil.showErrorMessage(m_parent, ex.getMessage(), m_parent.getTitle());
        }
	}

	/**
	 * Returns the file permissions panel
	 * @return toolkit permissions panel object
	 */
	public WcmSecurityPanel getSecurityPanel() {
		return m_securityPanel;
	}
    
    /**
     * Meaningful only after refresh, because only the check-in path changes it from its default of
     * true.
     */
    public boolean isSecurityModifiable() {
		return m_bSecurityModifiable;
	}
    
	/**
	 * Initialize panel layout
	 */
	private void initLayout(Dialog parent) {
		try {
			this.setLayout(new GridBagLayout());
            int y = 0;
            // For a hidden class, or one whose id matches this fixed identifier ignoring case, an
            // empty placeholder label takes the place of the file-name row. y still increments, so
            // the rows below keep their positions.
            if (m_classItem.getIsHidden() || m_classItem.getId().equalsIgnoreCase("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}")) {
                this.add(new JLabel(""), 
                        new GridBagConstraints(
                        0, y, 1, 1, 0.0, 0.0,
                                GridBagConstraints.FIRST_LINE_START,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(5, 0, 0, 0), 0, 0));
            } else {
                this.add(new JLabel(WcmResourceString.s_fileNameColon),
                        new GridBagConstraints(
                                0, y, 1, 1, 0.0, 0.0,
                                GridBagConstraints.FIRST_LINE_START,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(5, 0, 0, 0), 0, 0));
        
                // The name comes from the constructor here, and refresh later overwrites it.
                m_docNameLabel.setText(m_docName);
                m_docNameLabel.setForeground(Color.black);
                this.add(m_docNameLabel, new GridBagConstraints(
                           1, y, 1, 1, 1.0, 0.0,
                           GridBagConstraints.FIRST_LINE_START,
                           GridBagConstraints.HORIZONTAL,
                           new Insets(5, 10, 0, 0), 0,0));
            }
            y++;
            // Only the add wizard and type 2 get a folder row. They differ in caption only, and
            // the folder value is filled in by refresh.
            if ((m_wizardType == WcmDlgAddWizard.TYPE_ADDWIZARD) || (m_wizardType == 2)){
                if (m_wizardType == WcmDlgAddWizard.TYPE_ADDWIZARD){
                    m_folderLabel = new JLabel(WcmResourceString.s_folderColon);
                } else {
                    m_folderLabel = new JLabel(WcmResourceString.s_createIn);
                }
                // static folder label
                this.add(m_folderLabel,
                        new GridBagConstraints(
                        0, y, 1, 1, 0.0, 0.0, GridBagConstraints.FIRST_LINE_START, 
                        GridBagConstraints.HORIZONTAL, 
                        new Insets(5, 0, 0, 0), 0, 0));
                m_folderName.setForeground(Color.black);
                this.add(m_folderName, new GridBagConstraints(
                           1, y, 1, 1, 1.0, 0.0,
                           GridBagConstraints.FIRST_LINE_START,
                           GridBagConstraints.HORIZONTAL,
                           new Insets(5, 10, 0, 0), 0,0));
                // Advances only when a folder row was added, so in the check-in wizard the class
                // row lands at y=1.
                y++;
            }
            this.add(new JLabel(WcmResourceString.s_classColon),
                    new GridBagConstraints(
                    0, y, 1, 1, 0.0, 0.0,
                            GridBagConstraints.FIRST_LINE_START,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(5, 0, 0, 0), 0, 0));
            // Built with the constructor's class name, and refresh later replaces it with the
            // selected class name.
            m_classLabel = new JLabel(m_className);
            m_classLabel.setForeground(Color.black);
            this.add(m_classLabel, new GridBagConstraints(
                       1, y, 1, 1, 1.0, 0.0,
                       GridBagConstraints.FIRST_LINE_START,
                       GridBagConstraints.HORIZONTAL,
                       new Insets(5, 10, 0, 0), 0,0));
		} catch (Exception ex) {
			// Any layout failure leaves the panel partly built and shows the message titled with
			// the parent dialog's title.
			WcmErrorUtil.showErrorMessage(parent, ex.getMessage(), parent.getTitle());
		}
	}
}
