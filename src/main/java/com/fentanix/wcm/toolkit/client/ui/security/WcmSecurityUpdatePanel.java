package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * It implements security panel with add, modify , and remove buttons.
 */
public class WcmSecurityUpdatePanel extends JPanel implements ActionListener
{

	private JButton addnewButton;

	private JButton removeButton;

	private JButton modifyButton;

	private WcmDetailSecDialog detailSecDialog;

	private Window parent;

	private boolean isReadOnly;

	private WcmSitePrefs m_sitePrefs = null;

	private WcmSelectUserGroupDialog m_selUserGrpDialog;

	private WcmSummarySecModel secModel;

	private SecurityMap secMap;

	private Session m_session;

	private boolean m_showCreatorOwner=false;

	private ImageIcon addnewIcon = WcmImageLoader
			.createImageIcon("state/Removed16.gif");

	private ImageIcon removeIcon = WcmImageLoader
			.createImageIcon("state/Removed16.gif");

	private ImageIcon modifyIcon = WcmImageLoader
			.createImageIcon("state/Modified16.gif");


	/**
	 * Class constructor.
	 * 
	 * @param parent
	 *            the parent frame
	 * @param session
	 *            the Content Engine Session
	 * @param isReadOnly
	 *            if true, the access permission will be read-only
	 * @param secModel
	 *            the default security model
	 */
	public WcmSecurityUpdatePanel(Window parent, Session session,
			boolean isReadOnly, WcmSummarySecModel secModel)
	{
		super();
		this.parent = parent;
		this.isReadOnly = isReadOnly;
		this.secModel = secModel;
		m_session = session;
		// createComponents must run before layoutComponents and before the listeners are added,
		// because both use the button fields it assigns.
		createComponents();
		layoutComponents();
		addnewButton.addActionListener(this);
		removeButton.addActionListener(this);
		modifyButton.addActionListener(this);
	}


	/**
	 * Shows the row that has been selected by the user
	 * 
	 * @param secMap
	 *            SecurityMap of the selected row
	 */
	public void setMap(SecurityMap secMap)
	{
		this.secMap = secMap;
	}


	/**
	 * Set the site preference values for the panel
	 * 
	 * @param sitePrefs
	 *            site preference values
	 */
	public void SetSitePrefs(WcmSitePrefs sitePrefs)
	{
		this.m_sitePrefs = sitePrefs;
	}


	/**
	 * Enable the remove and modify button if selected value changes
	 */
	public void enableButtons()
	{
		AccessMask accessMask = null;
		if ( secMap != null )
			accessMask = secMap.accessMask;
		if ( accessMask != null )
		{
			// A map whose allow and deny masks are both zero has nothing to remove, so Remove
			// stays disabled for it. A selected row with no access mask leaves Remove enabled.
			if ( accessMask.allow == 0 && accessMask.deny == 0 )
				removeButton.setEnabled(false);
			else
				removeButton.setEnabled(true);
		}
		else
		{
			if (!removeButton.isEnabled())
            	removeButton.setEnabled(true);
		}
		// Modify is enabled for any selection, even when secMap is null. The Modify handler then
		// shows an information message instead of opening a dialog.
		if ( !modifyButton.isEnabled() )
			modifyButton.setEnabled(true);
	}


	/**
	 * Disable the remove and modify button depends on the items(rows) are
	 * selected
	 */
	public void disableButtons()
	{
		if ( removeButton.isEnabled() )
			removeButton.setEnabled(false);
		if ( modifyButton.isEnabled() )
			modifyButton.setEnabled(false);
	}


	/**
	 * Disable and enable the add button
	 * 
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled)
	{
		// Add follows the enabled flag unless the panel is read-only, where it stays disabled
		// whatever is passed. Remove and Modify are left alone here; they follow row selection
		// through enableButtons and disableButtons.
		super.setEnabled(enabled);
		if ( isReadOnly == true )
			addnewButton.setEnabled(false);
		else
			addnewButton.setEnabled(enabled);

	}


	/**
	 * Set the show creator owner to the filter user panel
	 * 
	 * @param showFlag
	 *            if true, set show creator owner to the property
	 */
	public void setShowCreatorOwner(boolean showFlag)
	{
		m_showCreatorOwner= showFlag;
	}


	/**
	 * Handles the Add New button, Remove button, and Modify button event
	 */
	public void actionPerformed(ActionEvent e)
	{
		// All three buttons share this listener and are told apart by the event source.
		if ( e.getSource().equals(addnewButton) )
		{
			try
			{
				// Show users and group panel
				if ( parent instanceof Dialog )
					m_selUserGrpDialog = new WcmSelectUserGroupDialog(
							(Dialog) parent, m_session, m_sitePrefs);
				else if ( parent instanceof Frame )
					m_selUserGrpDialog = new WcmSelectUserGroupDialog(
							(Frame) parent, m_session, m_sitePrefs);
				else
				{
					// A parent that is neither a Dialog nor a Frame, including null, gets a dialog
					// with no owner.
					m_selUserGrpDialog = new WcmSelectUserGroupDialog(
							(Frame) null, m_session, m_sitePrefs);
				}
				
				// The creator-owner flag is pushed each time Add opens a new dialog, so a call to
				// setShowCreatorOwner takes effect from the next Add.
				m_selUserGrpDialog.filterUserGroupPanel.m_itemFilterPanel.setShowCreatorOwner(m_showCreatorOwner);				
								
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return;
			}
			m_selUserGrpDialog.setVisible(true);
			// JOptionPane.OK_OPTION is 0, which matches the status the dialog's OK button sets.
			if ( m_selUserGrpDialog.getStatus() == JOptionPane.OK_OPTION )
			{
				// User clicks Ok button
				WcmUserGroupItem[] selItems = m_selUserGrpDialog
						.getSelectItems();
				if ( selItems != null )
				{
					for ( int idx = 0; idx < selItems.length; idx++ )
					{
						WcmUserGroupItem selItem = selItems[idx];
						String name = selItem.getLongName();
						int itemType;
						// Item type 1 maps to grantee type 2001, all others to 2000
						if ( selItem.getType() == 1 )
							itemType = BaseObject.TYPE_GROUP;
						else
							itemType = BaseObject.TYPE_USER;
						// Is the item already in the model?
						if ( name != null && secModel.getRowData(name) == null )
						{
							// No, so add it to the model
							secMap = secModel.getDefaultSecMap(name, selItem
									.getName(), selItem.getDistinguishedName(),
									itemType);
							// Only items with a long name that is not already in the model are
							// added, so choosing an existing grantee again is skipped. After the
							// loop, secMap refers to the last row added.
							secModel.addRow(secMap);
							secModel.fireTableDataChanged();
						}
					}
				}
			}
		}
		else if ( e.getSource().equals(modifyButton) )
		{
			if ( secMap == null )
			{
				JOptionPane.showMessageDialog(null,
						WcmSecurityResource.nullsecmap, "InformationMessage",
						JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				// Keep a copy of the current security map so it can be
				// restored if the user cancels the dialog
				SecurityMap cloneSecMap = (SecurityMap) secMap.clone();
				// The clone is made before the dialog is built, so it holds the map as it was
				// before any edit made through the dialog.
				try
				{
					if ( parent instanceof Dialog )
						detailSecDialog = new WcmDetailSecDialog((Dialog) parent,
								isReadOnly, false, secMap, secModel);
					else if ( parent instanceof Frame )
					{
						detailSecDialog = new WcmDetailSecDialog((Frame) parent,
								isReadOnly, false, secMap, secModel);
					}
					else
					{ 
						detailSecDialog = new WcmDetailSecDialog((Frame) null,
								isReadOnly, false, secMap, secModel);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					return;
				}
				detailSecDialog.setVisible(true);
				if ( detailSecDialog.getStatus() == JOptionPane.OK_OPTION )
				{
					// User clicks Ok button, so update the row in the model
					secModel.updateRow(secMap);
					secModel.fireTableDataChanged();
					// After making a modification, the row remains selected
					// so we must force the user to select a new row
					disableButtons();
				}
				else
				{
					// User clicks Cancel button, so reset the value of the
					// security map
					secMap = cloneSecMap;
				}
			}
			// Transfer focus back to the parent after one of its children is
			// closed
			if ( parent != null )
				parent.requestFocus();
		}
		else if ( e.getSource().equals(removeButton) )
		{
			// Remove a row from both the table and the model
			if ( secMap != null )
			{
				secModel.removeRow(secMap.granteeInfo.name);
				secModel.fireTableDataChanged();
			}
			// Transfer focus back to the parent after one of its children is
			// closed
			if ( parent != null )
				parent.requestFocus();
		}
	}


	/**
	 * Define the components and their attributes.
	 */
	private void createComponents()
	{
		addnewButton = new JButton(WcmResourceString.s_addnew);
		addnewButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmSecurityResource.addMonic));
		// Add starts enabled only on an editable panel. Remove and Modify start disabled until
		// enableButtons runs for a selected row.
		addnewButton.setEnabled(!isReadOnly);
		removeButton = new JButton(WcmResourceString.s_remove);
		removeButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmSecurityResource.removeMonic));
		removeButton.setEnabled(false);
		modifyButton = new JButton(WcmResourceString.s_modify);
		modifyButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmSecurityResource.modifyMonic));
		modifyButton.setEnabled(false);

	}


	/**
	 * Layout the components of this panel.
	 */
	private void layoutComponents()
	{
		JPanel p = new JPanel(new GridBagLayout());
		// The empty label is the only component with a nonzero x weight, so it takes all spare
		// width and the buttons sit together at one end of the row.
		p.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				this.getComponentOrientation().isLeftToRight() ?
							 GridBagConstraints.LINE_END : GridBagConstraints.LINE_START, GridBagConstraints.NONE, 
				 new Insets(6, 6, 6, 6), 0, 0));
		// Add spans columns 1 and 2, which is why Remove starts at column 3.
		p.add(addnewButton, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0,
				this.getComponentOrientation().isLeftToRight() ?
						 GridBagConstraints.LINE_END : GridBagConstraints.LINE_START, GridBagConstraints.NONE, 
				 new Insets(6, 6, 6, 6), 0, 0));
		p.add(removeButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(6,
						6, 6, 6), 0, 0));
		p.add(modifyButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(6,
						6, 6, 6), 0, 0));

		setLayout(new BorderLayout());
		add(p);
	}

}
