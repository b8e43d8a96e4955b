package com.fentanix.wcm.toolkit.client.ui;

import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmBuildStamp;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class WcmAboutBox extends JDialog implements ActionListener
{
	private Container m_contentPane;

	private Frame m_parentFrame;

	private JTextPane m_text = new JTextPane();

	private JPanel m_mainPanel = new JPanel(new GridBagLayout());
	/**
	 * Six rows match the six labels that init adds by index, two of which are empty spacers.
	 */
	private JPanel m_msgPanel = new JPanel(new GridLayout(6, 1));

	/**
	 * Stays null until setFont stores a font or init creates one; init keeps any font set earlier.
	 */
	private Font m_copyrightFont = null;

	private JButton m_OKButton = new JButton(WcmResourceString.ok_wouthkey);

	public WcmAboutBox(Frame parent)
	{
		super(parent, true);
		m_parentFrame = parent;
	}

	public void init(String title, String applicationName, ImageIcon icon)
	{
		m_contentPane = getContentPane();
		m_contentPane.setLayout(new BorderLayout(10, 10));

		setTitle(title);

		// Falls back to 475x350 when stringToDimension returns null for the resource string.
		Dimension dim = WcmStringUtil.stringToDimension(WcmResourceString.s_aboutDlgDim);
		if(dim == null)
			dim = new Dimension(475, 350);
		setSize(dim);

		setVisible(false);

		// The icon sits in column 0 and the messages in column 1 of row 1; the text area is in
		// column 1 of row 2 with fill BOTH and a vertical weight, so it takes up the spare height.
		GridBagConstraints standard = new GridBagConstraints();
		standard.gridx = 1;
		standard.gridy = 1;
		standard.anchor = GridBagConstraints.LINE_START;
		standard.insets = new Insets(10, 10, 0, 0);
		standard.weightx = .7;

		GridBagConstraints iconValues = new GridBagConstraints();
		iconValues.gridx = 0;
		iconValues.gridy = 1;
		iconValues.anchor = GridBagConstraints.LINE_START;
		iconValues.insets = new Insets(0, 20, 0, 0);
		iconValues.weightx = .1;

		GridBagConstraints textWin = new GridBagConstraints();
		textWin.gridx = 1;
		textWin.gridy = 2;
		textWin.anchor = GridBagConstraints.LINE_START;
		textWin.fill = GridBagConstraints.BOTH;
		textWin.insets = new Insets(0, 50, 0, 0);
		textWin.weightx = .7;
		textWin.weighty = .3;

		JLabel iconLabel = new JLabel(icon);
		m_mainPanel.add(iconLabel, iconValues);

		JLabel companyLabel = new JLabel("Sample Vendor Inc.");
		JLabel appletLabel = new JLabel(applicationName + "  " + "1.1.5");
		JLabel versionLabel = new JLabel("[orion115.237" + " - " + WcmBuildStamp.buildDate.toString() + "]");
		JLabel copyrightLabel = new JLabel(WcmBuildStamp.companyCopyrightString.toString());

		companyLabel.setForeground(Color.black);
		appletLabel.setForeground(Color.black);
		versionLabel.setForeground(Color.black);
		copyrightLabel.setForeground(Color.black);

		m_msgPanel.add(companyLabel, 0);
		m_msgPanel.add(new JLabel(), 1);
		m_msgPanel.add(appletLabel, 2);
		m_msgPanel.add(versionLabel, 3);
		m_msgPanel.add(new JLabel(), 4);
		m_msgPanel.add(copyrightLabel, 5);

		m_mainPanel.add(m_msgPanel, standard);
		// "First", "Last", "Before" and "After" are BorderLayout's orientation-relative positions,
		// so the side panels swap places under a right-to-left orientation.
		m_contentPane.add("First", m_mainPanel);

		JPanel m_scrollPanel = new JPanel(new GridBagLayout());
		//scrollpane, used to hold copyright panel.
		m_text.setText(WcmStringUtil.getAllCopyrightStrings());
		// Moving the caret to 0 makes the scroll pane open at the start of the text.
		m_text.setCaretPosition(0);

		//Set the copyright font from the resource settings, unless one was already set
		try
		{
			// A font size that is not a number throws here, and the catch below leaves the text
			// pane's own font in place.
			if(m_copyrightFont == null)
				m_copyrightFont = createFont(WcmResourceString.s_aboutDlgFont, new Integer(
						WcmResourceString.s_aboutDlgFontSize).intValue());
			m_text.setFont(m_copyrightFont);
		}
		catch(Exception e)
		{
			// Set font failed.
		}

		m_text.setEditable(false);

		JScrollPane scroller = new JScrollPane(m_text);
		scroller.setMaximumSize(new Dimension(200, 160));
		m_scrollPanel.add(scroller, textWin);

		m_contentPane.add("Center", m_scrollPanel);

		// The empty panels act as side margins.
		m_contentPane.add("After", new JPanel());
		m_contentPane.add("Before", new JPanel());

		JPanel buttonPanel = new JPanel();
		m_OKButton.setSelected(true);
		m_OKButton.setMnemonic(WcmResourceString.okMonic.charAt(0));
		buttonPanel.add(m_OKButton);
		// Making OK the default button lets Enter close the dialog.
		getRootPane().setDefaultButton(m_OKButton);
		m_contentPane.add("Last", buttonPanel);
		m_OKButton.addActionListener(this);

		// center the dialog over the parent frame
		setLocationRelativeTo(m_parentFrame);
		applyComponentOrientation(m_parentFrame.getComponentOrientation());
	}

	/**
	 * Overrides the component's setFont, so the dialog's own font is never changed here; a null
	 * argument is ignored.
	 */
	public void setFont(Font newFont)
	{
		if(newFont != null)
		{
			m_copyrightFont = newFont;
		}
	}

	public void windowClosing(WindowEvent event)
	{
		setVisible(false);
	}

	public void actionPerformed(ActionEvent event)
	{
		if(event.getSource() == m_OKButton)
		{
			setVisible(false);
		}
	}

	private Font createFont(
			String name,
			int size) throws WcmException
	{
		try
		{
			// An empty name or a size of 0 or less falls back to the text pane's current font
			// family at size 10; for example, ("", 12) gives that family at 10.
			if(name.length() > 0 && size > 0)
			{
				Font newFont = new Font(name, Font.PLAIN, size);
				if(newFont != null)
					return newFont;
			}
			Font newFont = new Font(m_text.getFont().getName(), Font.PLAIN, 10);
			return newFont;
		}
		catch(Exception e)
		{
			System.out.println("Error occurred creating copyright font: " + e.getMessage());
			// Any failure is rethrown as a WcmException that carries the requested name and size.
			throw new WcmException("client.WcmAboutBox.invalidFont",
					"An error occurred creating the font: {0}, {1}", name, new Integer(size).toString());
		}
	}

}
