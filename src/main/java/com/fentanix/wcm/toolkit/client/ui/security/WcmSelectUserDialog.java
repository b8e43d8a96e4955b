package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.ctrlf.WcmDialogComponent;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*******************************************************************************
 * A dialog that displays a list of filtered user names.
 * 
 * This dialog is used to display a list of filtered user names, along with OK
 * and cancel buttons.
 */

public class WcmSelectUserDialog extends JDialog implements WcmDialogComponent
{
	JButton okButton;

	JButton cancelButton;

	JFrame frame;

	WcmFilteredUsersPanel filterUserPanel;

	Session m_session;

	// 0 = OK, 1 = Cancel
	int status = 1;

	WcmSitePrefs m_sitePref = null;
	
	private ComponentOrientation componentOrientation;

	/**
	 * Class constructor to load the datas and set the visibility of the dialog.
	 * 
	 * @param parent
	 *            The parent frame.
	 * @param session
	 *            The content engine session.
	 * @param sitePref
	 *            The application specific site preference.
	 * @param componentOrientation
	 *            The orientation applied to the dialog components.
	 */
	public WcmSelectUserDialog(Frame parent, Session session,
			WcmSitePrefs sitePref ,ComponentOrientation componentOrientation)
	{
		// The dialog is modal, so showing it blocks the caller until OK, Cancel or a window close
		// hides it.
		super(parent, true);
		m_session = session;
		m_sitePref = sitePref;
		this.componentOrientation = componentOrientation;
		init(parent);
	}


	/**
	 * Class constructor to load the datas and set the visibility of the dialog.
	 * 
	 * @param parent
	 *            The parent dialog.
	 * @param session
	 *            The content engine session.
	 * @param sitePref
	 *            The application specific site preference.
	 * @param componentOrientation
	 *            The orientation applied to the dialog components.
	 */
	public WcmSelectUserDialog(Dialog parent, Session session,
			WcmSitePrefs sitePref ,ComponentOrientation componentOrientation)
	{
		super(parent, true);
		m_session = session;
		m_sitePref = sitePref;
		this.componentOrientation = componentOrientation;
		init(parent);
	}

		
	public void init(Component parent)
	{
		try
		{
			 // When the resource yields no dimension (null), the dialog falls back to 300 by 300
			 // pixels.
			 Dimension dim = WcmStringUtil.stringToDimension(WcmSecurityResource.selectUserDialogDim);          
			
			if ( dim == null )
				dim = new Dimension(300, 300);
			
			setSize(dim);
			// The size is set first because setLocationRelativeTo positions the dialog using its
			// current size.
			setLocationRelativeTo(parent);
			setTitle(WcmSecurityResource.selUsersDlgTitle);
			createAndLayoutControls();
			setListeners();

			// Closing through the window frame only hides the dialog and leaves status unchanged.
			// That is 1 on a first showing, or whatever value the last button press set.
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					setVisible(false);
				}
			});
			// Orientation is applied after all controls exist, so it reaches every component added
			// above.
			applyComponentOrientation(componentOrientation);
		}
		catch (Exception e)
		{
			// Any setup exception is printed and swallowed, so the dialog is still constructed,
			// though some of its controls may not be.
			System.out.println("Initializing the Select User Dialog exception: "
					+ e.getMessage());
			e.printStackTrace();
		}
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
	 * Creates and layout the dialog components.
	 * 
	 * @throws Exception
	 */
	private void createAndLayoutControls() throws Exception
	{
		JLabel labelPanel = new JLabel(WcmSecurityResource.showUsers);
		labelPanel.setBorder(BorderFactory.createEmptyBorder(10, 4, 10, 3));

		filterUserPanel = new WcmFilteredUsersPanel(this, m_session, m_sitePref);

		JPanel buttonPanel = createButtonPanel();

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(labelPanel, BorderLayout.PAGE_START);
		cp.add(buttonPanel, BorderLayout.PAGE_END);
		cp.add(filterUserPanel, BorderLayout.CENTER);
	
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
				// 0 stands for OK, the same value as JOptionPane.OK_OPTION.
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


	/**
	 * Shows the dialog.
	 * 
	 * @return 0 if OK was chosen, 1 otherwise.
	 */
	public int showDialog()
	{
		// For this modal dialog, show() returns only after the dialog is hidden, so status holds
		// the user's answer at this point.
		show();
		return status;
	}

	/**
	 * This method can (and should be) used to return any needed data from the
	 * Dialog to the caller of the Dialog
	 * 
	 * @return value
	 */
	public Object getData()
	{
		// The panel is null only if init failed before createAndLayoutControls assigned it.
		if ( filterUserPanel == null )
			return null;
		return filterUserPanel.getSelectedValue();
	}

}
