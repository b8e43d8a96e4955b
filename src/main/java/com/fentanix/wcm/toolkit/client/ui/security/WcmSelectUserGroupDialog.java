package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A dialog to display a list of users and/or user groups which can be
 * selected for the security map.
 */

public class WcmSelectUserGroupDialog extends JDialog
{

	JButton okButton;

	JButton cancelButton;

	JFrame frame;

	WcmFilteredUsersAndGroupsPanel filterUserGroupPanel;

	Session m_session;

	// 0 = OK, 1 = Cancel
	int status = 1;

	WcmSitePrefs m_sitePref = null;

	Window m_parent;


	/**
	 * Class constructor to load the datas and set the visibility of the dialog.
	 * 
	 * @param parent
	 *            The parent frame.
	 * @param session
	 *            The content engine session.
	 * @param sitePrefs
	 *            The application specific site preference.
	 */
	public WcmSelectUserGroupDialog(Frame parent, Session session,
			WcmSitePrefs sitePrefs) throws Exception
	{
		super(parent, true);
		m_session = session;
		m_sitePref = sitePrefs;
		// m_parent must be set before init, because createAndLayoutControls hands it to the filter
		// panel.
		m_parent = (Window) parent;
		init(parent);
	}


	/**
	 * Class constructor to load the datas and set the visibility of the dialog.
	 * 
	 * @param parent
	 *            The parent dialog.
	 * @param session
	 *            The content engine session.
	 * @param sitePrefs
	 *            The application specific site preference.
	 */
	public WcmSelectUserGroupDialog(Dialog parent, Session session,
			WcmSitePrefs sitePrefs) throws Exception
	{
		// The dialog is modal, so setVisible(true) blocks the caller until a button or a window
		// close hides it.
		super(parent, true);
		m_session = session;
		m_sitePref = sitePrefs;
		m_parent = (Window) parent;
		init(parent);
	}


	/**
	 * Add the title, default size, and create the components of the dialog.
	 * 
	 * @param parent
	 *            The parent window
	 */
	public void init(Window parent) throws Exception
	{
	    // When the resource yields no dimension (null), the dialog falls back to 600 by 350
	    // pixels.
	    Dimension dim = WcmStringUtil.stringToDimension(WcmSecurityResource.selectUserGrpDialogDim);          
	
	    if ( dim == null )
			dim = new Dimension(600, 350);
		
		setSize(dim);
		// The size is set first because setLocationRelativeTo positions the dialog using its
		// current size.
		setLocationRelativeTo(parent);
		setTitle(WcmSecurityResource.addUsersGroupsDlgTitle);
		createAndLayoutControls();
		setListeners();

		// Closing through the window frame only hides the dialog and leaves status as it was. On a
		// first showing that is 1, which callers treat as Cancel.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				setVisible(false);
			}
		});
		// The components take the owner's orientation, applied once all controls exist.
		applyComponentOrientation(parent.getComponentOrientation());

	}


	/**
	 * Gets the reply to the dialog, OK or Cancel.
	 * 
	 * @return 0 if OK was chosen, 1 otherwise.
	 */

	public int getStatus()
	{
		return status;
	}


	/**
	 * Gets the item selected of the filter user and group dialog.
	 * 
	 * @return array of selected object in the filter user and group dialog.
	 */
	public WcmUserGroupItem[] getSelectItems()
	{
		// The panel is null only if createAndLayoutControls never got to assign it.
		if ( filterUserGroupPanel == null )
			return null;

		return filterUserGroupPanel.getSelectUserGroupItems();
	}


	/**
	 * Creates and layout the dialog components.
	 * 
	 * @throws Exception
	 */
	private void createAndLayoutControls() throws Exception
	{
		JPanel labelPanel = new JPanel();

		// The filter panel is given this dialog's owner window, not the dialog itself.
		filterUserGroupPanel = new WcmFilteredUsersAndGroupsPanel(m_parent,
				m_session, m_sitePref);

		JPanel buttonPanel = createButtonPanel();

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(labelPanel, BorderLayout.PAGE_START);
		cp.add(buttonPanel, BorderLayout.PAGE_END);
		cp.add(filterUserGroupPanel, BorderLayout.CENTER);
	}


	/**
	 * Defines the OK and Cancel buttons and their arrangement.
	 */
	private JPanel createButtonPanel()
	{
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		okButton = new JButton(WcmResourceString.s_ok);
		okButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmSecurityResource.okMonic));
		p.add(okButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));

		cancelButton = new JButton(WcmResourceString.s_cancel);
		cancelButton.setMnemonic(WcmStringUtil
				.stringToMnemonic(WcmSecurityResource.cancelMonic));
		p.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		return p;
	}


	/**
	 * Define the listners for the OK and Cancel buttons.
	 */
	private void setListeners()
	{
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// 0 equals JOptionPane.OK_OPTION, the value callers compare getStatus against.
				status = 0;
				setVisible(false);
			}
		});

		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				status = 1;
				setVisible(false);
			}
		});
	}
}
