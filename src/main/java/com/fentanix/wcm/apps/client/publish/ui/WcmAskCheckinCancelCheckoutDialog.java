/*
 * Asks the user, in a dialog, whether to check in the checked-out publish template or cancel its
 * checkout, or to dismiss the question. The constructor stores the modified flag before init
 * builds the layout, because init picks the first label's wording from that flag. Pressing OK or
 * Cancel stores a code in retStatus and hides the dialog, and the caller then reads the choice
 * through getRetStatus.
 */
package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;

import filenet.vw.apps.designer.images.VWImageLoader;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WcmAskCheckinCancelCheckoutDialog extends VWModalDialog
		implements ActionListener
{
	/**
	 * Result codes returned by getRetStatus; CANCEL_DLG is also the starting value of retStatus,
	 * so it is what a caller sees when no button was pressed.
	 */
	public static int CANCEL_DLG = 0;
	public static int CHECKIN = 1;
	public static int CANCEL_CHECKOUT = 2;

	private JRadioButton cancelCheckoutOpt;
	private JRadioButton checkinOpt;
	private ButtonGroup optGrp;
	private JButton okBtn;
	private JButton cancelBtn;

	private JLabel label1;
	private JLabel label2;

	private int retStatus = CANCEL_DLG;

	private boolean m_isModified = false;

	public WcmAskCheckinCancelCheckoutDialog()
	{
		// No owner frame, an empty title and the wording for an unmodified template.
		this( null, "", false );
	}

	public WcmAskCheckinCancelCheckoutDialog( Frame frame, String title,
			boolean isModified )
	{
		super( frame );
		setTitle( title );
		m_isModified = isModified;
		// A failure while building the content is printed and swallowed, so the dialog can still
		// be shown with missing parts, and the size is set only if init completes.
		try
		{
			init();
			setSize( new Dimension( 350, 150 ) );

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void init()
	{
		Container contentPanel = getContentPane();
		okBtn = new JButton( WcmResource.s_OK );
		cancelBtn = new JButton( WcmResource.s_Cancel );

		okBtn.addActionListener( this );
		cancelBtn.addActionListener( this );

		// Putting both options in one ButtonGroup makes them mutually exclusive.
		optGrp = new ButtonGroup();
		cancelCheckoutOpt = new JRadioButton( WcmResource.s_CancelCheckout );
		checkinOpt = new JRadioButton( WcmResource.s_Checkin );
		optGrp.add( cancelCheckoutOpt );
		optGrp.add( checkinOpt );

		ImageIcon questionIcon = VWImageLoader.createImageIcon( "question.gif" );
		JLabel questionLabel = new JLabel( questionIcon );

		if (m_isModified)
		{
			label1 = new JLabel(
					PublishAuthResource.s_askCheckInOutModified );
		}
		else
		{
			label1 = new JLabel(
					PublishAuthResource.s_askCheckInOutNotModified );
		}
		label2 = new JLabel( WcmResource.s_DoYouWantTo );

		contentPanel.setLayout( new GridBagLayout() );
		GridBagConstraints gbc = new GridBagConstraints();

		// Grid used below: the icon spans rows 0 and 1 of column 0, the two labels and the two
		// options fill rows 0 to 3 of column 1, and the button row spans both columns at row 4.
		int gridy = 0;

		gbc.gridx = 0;
		gbc.gridy = gridy;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.insets = new Insets( 5, 5, 2, 10 );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		contentPanel.add( questionLabel, gbc );

		gbc.gridx = 1;
		gbc.gridy = gridy;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets( 5, 0, 2, 0 );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add( label1, gbc );

		gridy++;

		gbc.gridx = 1;
		gbc.gridy = gridy;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets( 0, 0, 2, 0 );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add( label2, gbc );

		gridy++;

		gbc.gridx = 1;
		gbc.gridy = gridy;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets( 0, 0, 2, 0 );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add( checkinOpt, gbc );

		gridy++;

		gbc.gridx = 1;
		gbc.gridy = gridy;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets( 0, 0, 2, 0 );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add( cancelCheckoutOpt, gbc );

		gridy++;

		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout( new FlowLayout( FlowLayout.CENTER, 40, 5 ) );
		buttonPanel.add( okBtn );
		buttonPanel.add( cancelBtn );

		gbc.gridx = 0;
		gbc.gridy = gridy;
		gbc.weightx = 1;
		gbc.weighty = 0;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.insets = new Insets( 0, 0, 0, 0 );
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		contentPanel.add( buttonPanel, gbc );

		// Preselecting check in means one option is selected from the start, so pressing OK yields
		// either CHECKIN or CANCEL_CHECKOUT.
		checkinOpt.setSelected( true );

	}

	public void actionPerformed( ActionEvent e )
	{
		if (e.getSource() == okBtn)
		{
			if (checkinOpt.isSelected())
			{
				retStatus = CHECKIN;
			}

			if (cancelCheckoutOpt.isSelected())
			{
				retStatus = CANCEL_CHECKOUT;
			}
			setVisible( false );
		}
		else if (e.getSource() == cancelBtn)
		{
			retStatus = CANCEL_DLG;
			setVisible( false );
		}
	}

	/**
	 * Meaningful once a button has hidden the dialog; until then it holds CANCEL_DLG.
	 */
	public int getRetStatus()
	{
		return retStatus;
	}

}
