/*
 * Lets the user choose where the security for a newly published document comes from: the
 * destination folder, the source document, the default, or explicit settings made of a security
 * policy, a permission list, or both. setData reads the stored choice from the template content
 * converter, drops the cached library, policy and security editor when they no longer match,
 * rebuilds what is missing and selects the matching radio button. dataChanged repeats the library
 * and class-description part when another panel changes the shared PublishAuthData. applyChanges
 * writes the choice back, converting grantee names to SIDs after writing permissions, while
 * setData converts stored SIDs back to names before the editor is built. The security editor and a
 * placeholder panel are swapped in and out of the same grid cell, row 8.
 */
package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.SecurityGrantee;
import com.fentanix.wcm.api.SecurityPolicies;
import com.fentanix.wcm.api.SecurityPolicy;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.apps.client.publish.PublishTemplateContentConverter;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerboseClassDescription;
import com.fentanix.wcm.apps.client.util.api.VerboseLibrary;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSecurityPanel;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Acts as ActionListener for its own radio buttons, check boxes and policy combo box, and as
 * PublishAuthDataListener so it can follow changes made to the shared data by other panels.
 */
public class SecurityToApplyPanel extends PublishAuthPanel implements ActionListener, PublishAuthDataListener {

	/**
	 * Constructor for the panel.
	 * @param controller The controller (creator) of this panel.
	 */
	SecurityToApplyPanel(PublishAuthController controller) {
		super();
		this.controller = controller;
		// Builds every widget once; later methods assume the buttons, check boxes, combo box and
		// placeholder already exist.
		initComponents();
	}
	
	// private so that only "normal" constructor is used
	private SecurityToApplyPanel() {
		super();
	}

	/**
	 * Called to set the data to be displayed in the panel.
	 */
	void setData(PublishAuthData data) {
		tempTrace("SecurityToApply.setData() called");
		PublishTemplateContentConverter converter = data.getContentConverter();
		// get any library specific data needed to initialize cached data
		if (data.getLibrary() != null) {
			// Library ids are compared ignoring case. A different library, or a null library in
			// the data, clears the cached policy, the combo contents and the security editor
			// through invalidateCurrentLibrary.
			if (currentLibrary != null && currentLibrary.getId().compareToIgnoreCase(data.getLibrary().getId()) != 0) {
				invalidateCurrentLibrary();
			}
		}
		else {
			invalidateCurrentLibrary();
		}
        // The returned NameOrId carries the template's policy key and a flag that says whether the
        // key is a name or an id.
        PublishTemplateContentConverter.NameOrId secPolicyFromTempl = converter.getSecurityPolicyClassKey(null);
		// The cached policy is kept only when the template still holds a key and that key matches,
		// ignoring case; otherwise it is dropped and its check box is cleared.
		if (secPolicyFromTempl.key != null && currentSecPolicy != null) {
			String currentKey = null;
			// A true flag compares the key with the policy's name, a false flag compares it with
			// the policy's id.
			if (secPolicyFromTempl.isNameOrId) {
				currentKey = currentSecPolicy.getName();
			}
			else {
				currentKey = currentSecPolicy.getId();
			}
			if (currentKey != null && currentKey.compareToIgnoreCase(secPolicyFromTempl.key) != 0) {
				invalidateSecurityPolicy();
			}
		}
		else { // security policy is being removed or set (either way invalidate the current)
			invalidateSecurityPolicy();
		}
		// Mode 0 always rebuilds the editor so that it is refilled from the permissions stored in
		// the template. In other modes an unmodified editor is rebuilt only when the data's class
		// description id differs from the id of the one the editor was built from.
		if (converter.getNewPublishApplySecurityFrom() == 0) { // custom
			removeSecurityPanel();
		}
		else if (data.getApplyPropsClassDesc() != null && securityPanel != null && !securityPanel.isModified() && defaultSecurityClassDesc != null) {
			if (defaultSecurityClassDesc.getId().compareToIgnoreCase(data.getApplyPropsClassDesc().getId()) != 0) {
				// the class description of the data differs from the default one, so the panel must be rebuilt
				removeSecurityPanel();
			}
		}
		
		// now lets get down to business by adjusting the user interface
		try {
			// A library is adopted only when none is cached, so a cached library that still
			// matches survives.
			if (currentLibrary == null && data.getLibrary() != null) {
				currentLibrary = data.getLibrary();
			}
			if (currentSecPolicy == null && secPolicyFromTempl.key != null) { // old one was nuked? let's look at the new one
				String keyFromTemplate = secPolicyFromTempl.key; 
				// The template key is passed to the library lookup unchanged, whether it holds a
				// name or an id.
				currentSecPolicy = (SecurityPolicy)currentLibrary.getLibrary().getObject(BaseObject.TYPE_SECURITY_POLICY, keyFromTemplate);
			}
			// The editor is built only when there is a library and no editor yet. perms stays null
			// unless custom mode has stored permissions, and a null value makes loadSecurityPanel
			// start from the default permissions of defaultSecurityClassDesc.
			if (currentLibrary != null && securityPanel == null)	{
				Permissions perms = null;
				if (converter.getNewPublishApplySecurityFrom() == 0
					&& converter.getApplySecurityPermissionCount() > 0) {
					
					// translate the stored SIDs to grantee names for the security panel
					SIDAndNameConverter(converter, SID_TO_NAME_CONVERT);
					perms = ObjectFactory.getPermissions();
					int permCount = converter.getApplySecurityPermissionCount();
				
					boolean convertedCreatorOwner = false;
					boolean convertedAuthUsers = false;
					
					// Each stored entry becomes a Permission with the same access, access type,
					// grantee name and grantee type.
					for (int i = 0; i < permCount; i++) {
						String granteeName = converter.getApplySecurityPermissionGranteeName(i);
						int granteeType = converter.getApplySecurityPermissionGranteeType(i);
						int access = converter.getApplySecurityPermissionAccess(i);
						int accessType = converter.getApplySecurityPermissionAccessType(i);
						
						if (granteeName != null && granteeName.length() > 0) {
							Permission perm = ObjectFactory.getPermission(access, accessType, granteeName, granteeType);
							tempTrace("Adding permission: access=" + access + "; type=" + accessType + "; name=" + granteeName + "; type=" + granteeType);
							perms.add(perm);
						}
					}
				}
				else { // get the default permissions for the current class
					// A class description supplied by the data wins; otherwise one is fetched from
					// the library by a fixed id.
					if (data.getApplyPropsClassDesc() != null) {
						defaultSecurityClassDesc = data.getApplyPropsClassDesc();
					}
					else {
						defaultSecurityClassDesc = data.getLibrary().getDocumentClassDescriptionFromId("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}");
					}
				}
				loadSecurityPanel(perms);
			}
		}
		catch (Exception ex) {
            // If the failure happens before loadSecurityPanel assigns the new editor,
            // securityPanel stays null, so the placeholder is shown below and the specify option
            // cannot be chosen.
            WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
			ex.printStackTrace();
		}
		// The parent check keeps the placeholder from being added twice.
		if (securityPanel == null && securityPlaceHolderComponent.getParent() != this) {
			loadSecurityPlaceHolderComponent();
		}
		// Mode numbers match applyChanges: 2 is destination folder, 1 is source document, 4 is
		// default, and any other value falls into the specify branch.
		if (converter.getNewPublishApplySecurityFrom() == 2) { // destination folder
			setButtonSelectedDisarmModifiedFire(optionUseDestFolderBtn, true);
		}
		else if (converter.getNewPublishApplySecurityFrom() == 1) { // source document
			setButtonSelectedDisarmModifiedFire(optionUseSourceDocBtn, true);
		}
		else if (converter.getNewPublishApplySecurityFrom() == 4) { // default
			setButtonSelectedDisarmModifiedFire(optionUseDefaultBtn, true);
		}
		else {
			// one or both of the check boxes should be selected
			specifySecurityButtonModel.setSelectedDirect(true);
			// The permissions box is ticked only when an editor exists and the template stores at
			// least one permission.
			if (securityPanel != null && converter.getApplySecurityPermissionCount() > 0) {
				securityPermissionsChk.setSelected(true);
			}
			if (currentSecPolicy != null) {
				securityPolicyChk.setSelected(true);
			}
			// With neither an editor nor a policy there is nothing to specify, so the choice falls
			// back to the destination folder.
			if (securityPanel == null && currentSecPolicy == null) {
				setButtonSelectedDisarmModifiedFire(optionUseDestFolderBtn, true);
			}
		}
		// The listener is removed from the old data before it is added to the new, so passing the
		// same data object again does not register this panel twice.
		if (this.data != null) {
			this.data.removePublishAuthDataListener(this);
		}
		data.addPublishAuthDataListener(this);
		this.data = data;
		// Brings the enabled states and the combo contents in line with the selections just made.
		configureComponents();
	}

	/**
	 * Override to determine if the data has been modified but not yet applied.
	 * @return True if data has been modified but not applied.
	 */
	boolean calculateModified() {
		// Only edits in the security editor count here, and only while specify is chosen. Changes
		// to the radio buttons and check boxes are reported through fireModified in
		// actionPerformed instead.
		boolean calculatedModified = false;
		if (optionSpecifySecurityBtn.isSelected() && securityPanel.isModified()) {
			calculatedModified = true;
		}
		return calculatedModified;
	}
	
	/**
	 * Apply the changes in the panel to the data. Any errors should be displayed
	 * to the user.
	 * @return True if the apply succeeds.
	 */
	public boolean applyChanges() {
		tempTrace("SecurityToApply.applyChanges() called.");
		boolean successful = true;
		PublishTemplateContentConverter converter = data.getContentConverter();
		
		// The mode is written first. A later failure in the specify branch returns false, but mode
		// 0 has already been stored by then.
		if (optionUseDestFolderBtn.isSelected()) {
			converter.setNewPublishApplySecurityFrom((short) 2);
		}
		else if (optionUseSourceDocBtn.isSelected()) {
			converter.setNewPublishApplySecurityFrom((short) 1);
		}
		else if (optionUseDefaultBtn.isSelected()) {
			converter.setNewPublishApplySecurityFrom((short) 4);
		}
		else {
			// the "Specify security" option was selected; if the user has not selected any options we need to let them know by displaying a message
			if (!securityPermissionsChk.isSelected() && !securityPolicyChk.isSelected()) {
				JOptionPane.showMessageDialog(controller.getParentFrame(), PublishAuthResource.s_errorSecuritySelected, PublishAuthResource.s_publishAuthTitle, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			converter.setNewPublishApplySecurityFrom((short) 0);
			// Permissions are touched only after the policy step succeeds. Unticking permissions
			// clears the stored list so that entries from an earlier apply do not remain.
			successful = updateSecurityPolicy(converter);
			if (successful) {
				if (securityPermissionsChk.isSelected()) {
					writeSecurityPermissions(converter);
				}
				else {
					converter.clearApplySecurityPermissions();
				}
			}
		}
		
		return successful;
	}
	
	/**
	 * Stores the chosen policy by its id, or clears the key when the box is unticked. With the box
	 * ticked but no policy chosen, it shows an error, writes nothing and returns false.
	 */
	private boolean updateSecurityPolicy(PublishTemplateContentConverter converter) {
		boolean successful = true;
		
		if (securityPolicyChk.isSelected()) {
			if (currentSecPolicy == null) {
				JOptionPane.showMessageDialog(controller.getParentFrame(), PublishAuthResource.s_errorNoSecurityPolicySelected, PublishAuthResource.s_publishAuthTitle, JOptionPane.ERROR_MESSAGE);
				successful = false;
			}
			else {
				converter.setSecurityPolicyClassKey(currentSecPolicy.getId(), false);
			}
		}
		else { // clear it
			converter.setSecurityPolicyClassKey(null, false);
		}
		return successful;
	}
	
	/**
	 * Rebuilds the converter's permission list from scratch. It uses the editor's permissions when
	 * the editor was modified, otherwise the permissions the editor was built with.
	 */
	private void writeSecurityPermissions(PublishTemplateContentConverter converter) {
        converter.clearApplySecurityPermissions();
        Permissions perms;
        if (securityPanel.isModified()) {
            perms = securityPanel.getPermissions();
        }
        else {
            perms = initialPermissions;
        }
        Iterator it = perms.iterator();
        boolean convertedCreatorOwner = false;
        boolean convertedAuthUsers = false;

        while (it.hasNext()) {
            Permission perm = (Permission)it.next();
            // Entries with access 0 are not stored, so they disappear from the template on the
            // next load.
            if (perm.getAccess() == 0) { // don't write out clear privileges
                continue;
            }
            
            String granteeName = perm.getGranteeName();

            // The grantee type and access type are narrowed to short for the converter; access is
            // passed as an int.
            converter.addApplySecurityPermission(granteeName, (short)perm.getGranteeType(), perm.getAccess(), (short)perm.getAccessType());
        }
		// The conversion runs after every entry has been added, because it walks the converter's
		// list by index and fills in the SID of each entry.
		SIDAndNameConverter(converter,NAME_TO_SID_CONVERT); 
	}
	
	/**
	 * Converts every stored permission in place, by index, in the direction set by the flag. The
	 * two special grantees map to fixed SIDs only when the grantee type also matches: user for
	 * creator-owner, group for authenticated users. All others are resolved through
	 * ObjectFactory.getGrantee with the controller's session. For example, a group named
	 * #AUTHENTICATED-USERS becomes S-1-5-11, and S-1-5-11 of type group turns back into
	 * #AUTHENTICATED-USERS.
	 */
	private void SIDAndNameConverter(PublishTemplateContentConverter converter, int nConvertFlag)
	{
		// special handling for CREATOR-OWNER and AUTHENTICATED-USERS permission,
		// these have well-known fixed SIDs
		int nPermCount = converter.getApplySecurityPermissionCount();
		String strGranteeName=null, strSID=null;
		
		if (nPermCount > 0)
		{
			for (int i=0; i<nPermCount; i++)
			{
				int nGranteeType = converter.getApplySecurityPermissionGranteeType(i);
				
				if (nConvertFlag == NAME_TO_SID_CONVERT)
				{
					strGranteeName = converter.getApplySecurityPermissionGranteeName(i);
					
					SecurityGrantee sg=null;
					// The SID is reset on each pass, so a grantee that is neither a user nor a
					// group is written with the empty string.
					strSID = "";
					
					if (strGranteeName.compareTo("#CREATOR-OWNER") == 0 && nGranteeType == BaseObject.TYPE_USER)
					{
						converter.setApplySecurityPermissionSID("S-1-3-0", i);
					}
					else if (strGranteeName.compareTo("#AUTHENTICATED-USERS") == 0 && nGranteeType == BaseObject.TYPE_GROUP)
					{
						converter.setApplySecurityPermissionSID("S-1-5-11", i);
					}
					else
					{
						try {
							// Any exception during the lookup is caught and leaves an empty SID
							// for that entry instead of stopping the loop.
							sg = ObjectFactory.getGrantee(strGranteeName, nGranteeType, controller.getSession());
							if (sg != null)
							{
								if (nGranteeType == BaseObject.TYPE_USER)
								{
									User user = (User)sg;
									// The SID is taken from the grantee's Id property.
									strSID = user.getPropertyStringValue("Id");
								}
								else if (nGranteeType == BaseObject.TYPE_GROUP)
								{
									Group grp = (Group)sg;
									strSID = grp.getPropertyStringValue("Id");
								}
								converter.setApplySecurityPermissionSID(strSID, i);
							}
							else
							{
								converter.setApplySecurityPermissionSID("", i);
							}
						}
						catch (Exception e) {
							converter.setApplySecurityPermissionSID("", i);
						}
					}
				}
				else if (nConvertFlag == SID_TO_NAME_CONVERT)
				{
					// In this direction the lookup is keyed by the stored SID rather than by the
					// name.
					strSID = converter.getApplySecurityPermissionSID(i);
					
					if (strSID.compareTo("S-1-3-0") == 0 && nGranteeType == BaseObject.TYPE_USER)
					{
						converter.setApplySecurityPermissionGranteeName("#CREATOR-OWNER", i);
					}
					else if (strSID.compareTo("S-1-5-11") == 0 && nGranteeType == BaseObject.TYPE_GROUP)
					{
						converter.setApplySecurityPermissionGranteeName("#AUTHENTICATED-USERS", i);
					}
					else
					{
						SecurityGrantee sg=null;
						try {
							// A grantee that is not found, or a failing lookup, leaves an empty
							// name. setData later skips entries with an empty name.
							sg = ObjectFactory.getGrantee(strSID, nGranteeType, controller.getSession());
							if (sg != null)
							{
								converter.setApplySecurityPermissionGranteeName(sg.getName(), i);
							}
							else
							{
								converter.setApplySecurityPermissionGranteeName("", i);
							}
						}
						catch (Exception e) {
							converter.setApplySecurityPermissionGranteeName("", i);
						}
					}
				}
			}
		}
	}
	/**
	 * Give the implementing panel a chance to make sure the library object store
	 * can be "moved" to and do any initialization. If false is returned
	 * a message of the reason will be displayed to the user.
	 * @param vlib The library being changed to.
	 * @return True if the move is successful or not neccessary.
	 */
	boolean validateObjectStoreChangingTo(VerboseLibrary vlib) {
		// The target library counts as valid when fetching the fixed class description from it
		// does not throw; the fetched value is discarded. An error dialog appears only when the
		// exception has a non-empty message, but false is returned either way.
		boolean valid = true;
		try {
			vlib.getDocumentClassDescriptionFromId("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}");
		}
		catch (Exception ex) {
			ex.printStackTrace();
			String msg = ex.getLocalizedMessage();
			if (msg != null && msg.length() > 0) {
				WcmErrorUtil.showErrorMessage(controller.getParentFrame(), msg, PublishAuthResource.s_publishAuthTitle);
			}
			valid = false;
		}
		return valid;
	}

	
	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent event) {
		Object evtSrc = event.getSource();
		// Any change to the mode or a check box marks the panel modified and resets the enabled
		// states. Toggling either check box also checks for a conflict between the policy and
		// explicit permissions.
		if (evtSrc == optionUseDestFolderBtn || evtSrc == optionUseSourceDocBtn || evtSrc == optionUseDefaultBtn 
				|| evtSrc == optionSpecifySecurityBtn || evtSrc == securityPolicyChk || evtSrc == securityPermissionsChk) {
			fireModified();
			configureComponents();
			if (evtSrc == securityPermissionsChk || evtSrc == securityPolicyChk) {
				checkPreserveDirectPerms();
			}
		}
		else if (evtSrc == securityPolicyComboBox) {
			// The model field is null after the library is invalidated and until
			// loadSecurityPolicy assigns it, so combo events in that window are ignored.
			if (securityPolicyModel != null) {
				if (securityPolicyModel.getSelectedItem() != null) {
					currentSecPolicy = (SecurityPolicy)securityPolicyModel.getSelectedItem();
					checkPreserveDirectPerms();
				}
			}
		}
	}

	/**
	 * Called by the data when the data has been modified in another panel (typically setData was called).
	 * @param e Data about the change.
	 */
	public void dataChanged(PublishAuthDataEvent e) {
		// Events from any data object other than the current one are ignored.
		if (e.getSource() == data) {
			tempTrace("SecurityToApplyPanel.dataChanged() called for data");
			int changeType = e.getType();
			
			// Type 0 only resets the editor's modified flag; nothing is rebuilt.
			if (changeType == 0) {
				if (securityPanel != null) {
					securityPanel.clearModified();
				}
			}
			else {
				if ((changeType & 0x10) != 0) { // object store changed
					if (data.getLibrary() != null) {
						if (currentLibrary != null && currentLibrary.getId().compareToIgnoreCase(data.getLibrary().getId()) != 0) {
							invalidateCurrentLibrary();
						}
					}
					else {
						invalidateCurrentLibrary();
					}
					if (currentLibrary == null) { // no current lib, put back on the dest folder option
						setButtonSelectedDisarmModifiedFire(optionUseDestFolderBtn, true);
					}
				}
				// Bit 4 applies the same rebuild rule setData uses for an unmodified editor whose
				// class description changed.
				if ((changeType & 4) != 0 && data.getApplyPropsClassDesc() != null
					&& securityPanel != null && !securityPanel.isModified() && defaultSecurityClassDesc != null) {
					if (defaultSecurityClassDesc.getId().compareToIgnoreCase(data.getApplyPropsClassDesc().getId()) != 0) {
						// the class description of the data differs from the default one, so the panel must be rebuilt
						removeSecurityPanel();
					}
				}
				// now lets get down to business by adjusting the user interface
				try {
					// A new library is adopted only when the store-changed bit is set.
					if ((changeType & 0x10) != 0 && currentLibrary == null && data.getLibrary() != null) {
						currentLibrary = data.getLibrary();
					}
					// Unlike setData, this rebuild passes null, so the editor starts from the
					// class's default permissions rather than from the stored template
					// permissions.
					if (currentLibrary != null && securityPanel == null)	{
						if (data.getApplyPropsClassDesc() != null) {
							defaultSecurityClassDesc = data.getApplyPropsClassDesc();
						}
						else {
							defaultSecurityClassDesc = currentLibrary.getDocumentClassDescriptionFromId("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}");
						}
						loadSecurityPanel(null);
					}
				}
				catch (Exception ex) {
		            WcmErrorUtil.showErrorMessage(controller.getParentFrame(), ex.getLocalizedMessage(), PublishAuthResource.s_publishAuthTitle);
					ex.printStackTrace();
				}
				if (securityPanel == null) {
					if (securityPlaceHolderComponent.getParent() != this) {
						loadSecurityPlaceHolderComponent();
					}
					if (optionSpecifySecurityBtn.isSelected()) { // this should never be true but just in case
						setButtonSelectedDisarmModifiedFire(optionUseDestFolderBtn, true);
					}
				}
				configureComponents();
			}
		}
	}
	
	/**
	 * Return the underlying data.
	 */
	protected PublishAuthData getData() {
		return data;
	}
	
	/**
	 * Implemented to return true if the user is allowed to switch away from this panel.
	 */
	boolean canSwitchFrom() {
		// Leaving is refused while specify is chosen unless the policy box is ticked with a combo
		// selection, or the permissions box is ticked. For example, a ticked policy box with an
		// empty combo and an unticked permissions box blocks the switch.
		boolean successful = true;
		if (optionSpecifySecurityBtn.isSelected()) {
			successful = (securityPolicyChk.isSelected() && securityPolicyComboBox.getSelectedItem() != null);
			if (!successful) {
				successful = securityPermissionsChk.isSelected();
			}
			if (!successful) {
	            WcmErrorUtil.showErrorMessage(controller.getParentFrame(), PublishAuthResource.s_errorSecuritySelected, PublishAuthResource.s_publishAuthTitle);
	            // give the focus back to the parent frame after the dialog
	            Frame parentFrame = controller.getParentFrame();
	            if (parentFrame != null) {
	            	parentFrame.requestFocus();
	            }
			}
		}
		
		return successful;
	}
	
	/**
	 * Implemented to return true if the user is allowed to switch to this panel.
	 */
	boolean canSwitchTo() {
		return true;
	}
	
	
	/**
	 * Refuses to turn the specify option on while no security editor exists; turning it off, or
	 * selecting it when it is already selected, goes through.
	 */
	private class SpecifySecurityButtonModel extends JToggleButton.ToggleButtonModel {
		public void setSelected(boolean selected) {
			boolean canSelect = true;
			if (selected) {
				if (!isSelected()) {
					if (securityPanel == null) { // we have a security panel problem prevent the selection
						canSelect = false;
					}
				}
			}
			if (canSelect) {
				super.setSelected(selected);
			}
		}
		
		/**
		 * Bypasses the veto above and keeps this programmatic change from firing modified.
		 */
		public void setSelectedDirect(boolean selected) {
			tempTrace("SpecifySecurityButtonModel.setSelectedDirect() called");
			disarmModifiedFire();
			super.setSelected(selected);
			armModifiedFire();
			tempTrace("setSelectedDirect() exit");
		}
	}
	
	/**
	 * Shows each policy by its name; any other value keeps the text set by the superclass.
	 */
	private class SecurityPolicyComboBoxRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass call sets the colors, font and default text before the text is
			// replaced.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (value != null && value instanceof SecurityPolicy) {
				SecurityPolicy secPolicy = (SecurityPolicy)value;
				setText(secPolicy.getName());
			}
			return this;
		}
	}
	
	
	// initialize the ui for the panel
	private void initComponents() {
		
		// All controls stack in one column, rows 0 to 8. Only row 8 has weighty 1.0, so the
		// security editor or placeholder there takes any extra height.
		setLayout(new GridBagLayout());
        JComponent directionsFld = PublishAuthUtil.createInstructionsText(WcmStringUtil.concatenateStrings(PublishAuthResource.s_securityToApplyTabDirectionsLabel));
		directionsFld.setBackground(getBackground());
	
		applySecurityOptionsBtnGroup = new ButtonGroup();
		optionUseDestFolderBtn = new JRadioButton();
		optionUseDestFolderBtn.setText(PublishAuthResource.s_applySecurityUsingDestFolderLabel);
		optionUseDestFolderBtn.addActionListener(this);
		Insets margin = optionUseDestFolderBtn.getMargin();
		// Keeps the default side margins but shrinks the top and bottom margins to 1 pixel, so the
		// options sit close together.
		optionUseDestFolderBtn.setMargin(new Insets(1, margin.left, 1, margin.right));
		applySecurityOptionsBtnGroup.add(optionUseDestFolderBtn);


		optionUseSourceDocBtn = new JRadioButton();
		optionUseSourceDocBtn.setText(PublishAuthResource.s_applySecurityUsingSourceDocLabel);
		optionUseSourceDocBtn.addActionListener(this);
		margin = optionUseSourceDocBtn.getMargin();
		optionUseSourceDocBtn.setMargin(new Insets(1, margin.left, 1, margin.right));
		applySecurityOptionsBtnGroup.add(optionUseSourceDocBtn);

		optionUseDefaultBtn = new JRadioButton();
		optionUseDefaultBtn.setText(PublishAuthResource.s_applySecurityUsingDefaultLabel);
		optionUseDefaultBtn.addActionListener(this);
		margin = optionUseDefaultBtn.getMargin();
		optionUseDefaultBtn.setMargin(new Insets(1, margin.left, 1, margin.right));
		applySecurityOptionsBtnGroup.add(optionUseDefaultBtn);

		// The specify button gets the vetoing model before it joins the group, so the group's
		// selection also goes through that model's checks.
		specifySecurityButtonModel = new SpecifySecurityButtonModel();
		optionSpecifySecurityBtn = new JRadioButton();
		optionSpecifySecurityBtn.setModel(specifySecurityButtonModel);
		optionSpecifySecurityBtn.setText(PublishAuthResource.s_applySecurityAsSpecifiedLabel);
		optionSpecifySecurityBtn.addActionListener(this);
		margin = optionSpecifySecurityBtn.getMargin();
		optionSpecifySecurityBtn.setMargin(new Insets(1, margin.left, 1, margin.right));
		// The four radio buttons share one group, so selecting one deselects the others.
		applySecurityOptionsBtnGroup.add(optionSpecifySecurityBtn);

		securityPolicyChk = new JCheckBox();
		securityPolicyChk.setText(PublishAuthResource.s_applySecurityUsingSecurityPolicyLabel);
		Color tmpColor = new Color(102, 102, 153);
		securityPolicyChk.setForeground(tmpColor);
		securityPolicyChk.addActionListener(this);
		
		securityPermissionsChk = new JCheckBox();
		securityPermissionsChk.setForeground(tmpColor);
		securityPermissionsChk.setText(PublishAuthResource.s_applySecurityUsingSecurityPermsLabel);
		securityPermissionsChk.addActionListener(this);
		
		
		securityPolicyComboBox = new JComboBox();
		securityPolicyComboBox.setRenderer(new SecurityPolicyComboBoxRenderer());
        
        // lightweight keyboard navigation turns on the auto select in this combo box
        securityPolicyComboBox.putClientProperty( "JComboBox.lightweightKeyboardNavigation", "Lightweight" );
        
		securityPolicyComboBox.setEditable(false);
		securityPolicyComboBox.addActionListener(this);
		
		JLabel secPlaceholderLbl = new JLabel();
		secPlaceholderLbl.setBackground(java.awt.Color.lightGray);
		secPlaceholderLbl.setOpaque(true);
		secPlaceholderLbl.setHorizontalAlignment(SwingConstants.CENTER);
		secPlaceholderLbl.setText("Error initializing the security UI");
		
		securityPlaceHolderComponent = new JPanel();
		securityPlaceHolderComponent.setLayout(new BorderLayout());
		securityPlaceHolderComponent.add(secPlaceholderLbl, BorderLayout.CENTER);
		
		
		add(directionsFld, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST
				, GridBagConstraints.HORIZONTAL
				, new java.awt.Insets(4, 4, 0, 16), 0, 0));
		add(optionUseDestFolderBtn, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST
				, GridBagConstraints.HORIZONTAL
				, new java.awt.Insets(12, 16, 0, 16), 0, 0));
		add(optionUseSourceDocBtn, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST
				, GridBagConstraints.HORIZONTAL
				, new java.awt.Insets(0, 16, 0, 16), 0, 0));
		add(optionUseDefaultBtn, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST
				, GridBagConstraints.HORIZONTAL
				, new java.awt.Insets(0, 16, 0, 16), 0, 0));
		add(optionSpecifySecurityBtn, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST
				, GridBagConstraints.HORIZONTAL
				, new java.awt.Insets(0, 16, 0, 16), 0, 0));
		add(securityPolicyChk, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST
				, GridBagConstraints.HORIZONTAL
				, new java.awt.Insets(0, 40, 0, 16), 0, 0));
		add(securityPolicyComboBox, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST
				, GridBagConstraints.HORIZONTAL
				, new java.awt.Insets(0, 80, 0, 16), 0, 0));
		add(securityPermissionsChk, new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST
				, GridBagConstraints.HORIZONTAL
				, new java.awt.Insets(0, 40, 0, 16), 0, 0));
		// The placeholder is added with the same constraints that loadSecurityPanel and
		// loadSecurityPlaceHolderComponent use, so either component fills the same cell.
		add(securityPlaceHolderComponent, new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER
				, GridBagConstraints.BOTH
				, new java.awt.Insets(0, 40, 16, 16), 0, 0));
	}
	
	/**
	 * The check boxes are enabled only while specify is chosen, and the combo and editor follow
	 * their own check boxes. With the policy box ticked, the combo is filled if needed and its
	 * selection is re-synced with currentSecPolicy on every call.
	 */
	private void configureComponents() {
		boolean selected = optionSpecifySecurityBtn.isSelected();
		
		securityPolicyChk.setEnabled(selected);
		securityPermissionsChk.setEnabled(selected);
		if (selected) {
			securityPolicyComboBox.setEnabled(securityPolicyChk.isSelected());
			if (securityPanel != null) {
				securityPanel.setEnabled(securityPermissionsChk.isSelected());
			}
			if (securityPolicyChk.isSelected()) {
				loadSecurityPolicy();
			}
		}
		else {
			securityPolicyComboBox.setEnabled(selected);
			if (securityPanel != null) {
				securityPanel.setEnabled(selected);
			}
		}
	}
	
	private void checkPreserveDirectPerms() {
		// Warns only when both boxes are ticked and the selected policy's
		// PreserveDirectPermissions property is false. A missing property, a failed lookup or no
		// selection shows nothing.
		if (securityPolicyChk.isSelected() && securityPermissionsChk.isSelected()) {
			// both are selected we need to check the preserve direct permissions flag of the
			// security policy and inform the user that there could be conflicting permisions
			SecurityPolicy secPolicy = (SecurityPolicy)securityPolicyModel.getSelectedItem();
			if (secPolicy != null) {
				try {
					Properties props = secPolicy.getProperties(new String[] {"PreserveDirectPermissions"});
					// Only the single requested property is expected back; any other count is
					// ignored.
					if (props.size() == 1) {
						Property prop = (Property)props.get(0);
						if (prop.getBooleanValue() == false) {
							JOptionPane.showMessageDialog(controller.getParentFrame(), PublishAuthResource.s_errorSecurityMismatched, PublishAuthResource.s_publishAuthTitle, JOptionPane.PLAIN_MESSAGE);
						}
					}
				}
				catch (Exception ex) {
					System.out.println("SecurityToApplyPanel:checkPreserveDirectPerms" + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Drops everything tied to the old library: the policy, the combo items and model, so
	 * loadSecurityPolicy refills it, and the security editor.
	 */
	private void invalidateCurrentLibrary() {
		currentLibrary = null;
		currentSecPolicy = null;
		securityPolicyComboBox.removeAllItems();
		securityPolicyModel = null;
		removeSecurityPanel();
	}
	
	private void invalidateSecurityPolicy() {
		currentSecPolicy = null;
		// Unticking the box keeps the UI from offering a policy that no longer exists.
		securityPolicyChk.setSelected(false);
	}
	
	/**
	 * The permissions box is unticked and defaultSecurityClassDesc is cleared even when no editor
	 * exists, so the next build chooses its class description again.
	 */
	private void removeSecurityPanel() {
		if (securityPanel != null) {
			remove(securityPanel);
			securityPanel = null;
			initialPermissions = null;
			initialReservationPerms = null;
		}
		defaultSecurityClassDesc = null;
		securityPermissionsChk.setSelected(false);
	}
	
	private void loadSecurityPanel(Permissions perms) throws Exception {
		
		if (perms == null) {
			// With a null argument, defaultSecurityClassDesc must already be set; each call in
			// this panel that passes null sets it first.
			perms = defaultSecurityClassDesc.getClassDescription().getDefaultPermissions();
		}
		List customGroupList = null;
		
		WcmSecurityPanel tempSecurityPanel = new WcmSecurityPanel(controller.getParentFrame(), controller.getSession(),
				perms, customGroupList, 1, false);
		tempSecurityPanel.setSitePrefs(controller.getSitePreferences());
		tempSecurityPanel.showCreatorOwner();
		// The placeholder is removed only if it is present, then the editor takes its cell.
		if (securityPlaceHolderComponent.getParent() == this) {
			remove(securityPlaceHolderComponent);
		}
		add(tempSecurityPanel, new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER
				, GridBagConstraints.BOTH
				, new java.awt.Insets(0, 40, 16, 16), 0, 0));
		// The fields are assigned only after the editor is built and added, so an exception from
		// its constructor leaves securityPanel null.
		securityPanel = tempSecurityPanel;
		// writeSecurityPermissions writes these starting permissions back when the editor is
		// unmodified.
		initialPermissions = perms;
		creatorOwnerFromGroups = "#CREATOR-OWNER";
	}
	
	private void loadSecurityPlaceHolderComponent() {
		add(securityPlaceHolderComponent, new GridBagConstraints(0, 8, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER
				, GridBagConstraints.BOTH
				, new java.awt.Insets(0, 40, 16, 16), 0, 0));						
	}
	
	private void loadSecurityPolicy() {
		
		// The model is built once per library and reused until invalidateCurrentLibrary sets it to
		// null. A sort failure is logged and the unsorted order is kept.
		if (securityPolicyModel == null) {
			DefaultComboBoxModel tempModel = new DefaultComboBoxModel();
			SecurityPolicies secPolicies = currentLibrary.getLibrary().getSecurityPolicies();
			try {
				PropertyUtil.sort(secPolicies);
			}
			catch (Exception ex) {
				System.out.println("SecurityToApplyPanel:loadSecurityPolicy" + ex.getMessage());
				ex.printStackTrace();
			}
			SecurityPolicy secPolicy = null;
			for (int i = 0; i < secPolicies.size(); i++) {
				secPolicy = (SecurityPolicy)secPolicies.get(i);
				tempModel.addElement(secPolicy);
			}
			securityPolicyComboBox.setModel(tempModel);
			// The field is assigned after setModel, so combo events fired while the model is
			// installed are ignored by actionPerformed.
			securityPolicyModel = tempModel;
		}
		if (securityPolicyModel != null) {
			SecurityPolicy modelInfo = null;
			if (currentSecPolicy != null) {
				int tolItems = securityPolicyModel.getSize();
                SecurityPolicy secPolicy = null;
				// Matches by id ignoring case, because currentSecPolicy may be a separate object
				// from the one held in the model.
				for (int i = 0; i < tolItems; i++) {
                    secPolicy = (SecurityPolicy)securityPolicyModel.getElementAt(i);
					if (WcmString.compareIgnoreCase(secPolicy.getId(), currentSecPolicy.getId()) == 0) {
						modelInfo = secPolicy;
						break;
					}
				}
			}	
			// Selects the matching entry, or clears the selection when there is no policy or no
			// match.
			securityPolicyModel.setSelectedItem(modelInfo);
		}
	}
	
	// private members
	private PublishAuthController controller;
	/**
	 * The shared data this panel listens to; setData replaces it and moves the listener.
	 */
	private PublishAuthData data;
	/**
	 * The library the combo model and editor were built for; null until setData or dataChanged
	 * adopts one.
	 */
	private VerboseLibrary currentLibrary;
	/**
	 * The chosen policy; applyChanges stores it by its id.
	 */
	private SecurityPolicy currentSecPolicy;
	/**
	 * The class description whose default permissions seeded the editor; its id is compared with
	 * the data's to decide on a rebuild.
	 */
	private VerboseClassDescription defaultSecurityClassDesc;
	
	// the ui components
    private javax.swing.JRadioButton optionUseDestFolderBtn;
    private javax.swing.JRadioButton optionUseSourceDocBtn;
    private javax.swing.JRadioButton optionUseDefaultBtn;
    private SpecifySecurityButtonModel specifySecurityButtonModel;
    private javax.swing.JRadioButton optionSpecifySecurityBtn;
    private javax.swing.ButtonGroup applySecurityOptionsBtnGroup;
    private javax.swing.JCheckBox securityPolicyChk;
    private javax.swing.JCheckBox securityPermissionsChk;
    private javax.swing.JComboBox securityPolicyComboBox;
	/**
	 * A null value tells loadSecurityPolicy to rebuild the combo contents from the current
	 * library.
	 */
	private javax.swing.DefaultComboBoxModel securityPolicyModel;
	private javax.swing.JPanel securityPlaceHolderComponent;
	/**
	 * Null when no editor has been built or building failed, which makes
	 * SpecifySecurityButtonModel refuse the specify option.
	 */
	private WcmSecurityPanel securityPanel;
	private Permissions initialPermissions;				// initial permissions in use
	private Permissions initialReservationPerms;		// initial permissions in use for the reservation type
	
	private String creatorOwnerFromGroups;
	
	private static final String creatorOwnerStr = "CREATOR OWNER";
	private static final String AuthenticatedUsersStr = "AUTHENTICATED USERS";
	
    // SID converter flag
    private final int SID_TO_NAME_CONVERT = 1;
    private final int NAME_TO_SID_CONVERT = 2;

    
}
