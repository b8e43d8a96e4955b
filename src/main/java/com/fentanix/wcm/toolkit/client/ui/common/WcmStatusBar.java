package com.fentanix.wcm.toolkit.client.ui.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Common status bar showing messages.
 */

public class WcmStatusBar extends JPanel {

	private JTextField m_fileNameTextField;
	private JTextField m_msgTextField;

	public WcmStatusBar() {

		super();
		setLayout(new GridBagLayout());

		// non-focusable textField
		m_fileNameTextField = new JTextField() {

			// Returning false keeps the field out of focus traversal, so Tab skips it.
			public boolean isFocusTraversable() {
				return false;
			}
		};

		m_msgTextField = new JTextField() {

			public boolean isFocusTraversable() {
				return false;
			}
		};

		/// First panel to messages
		JPanel panel = new JPanel(new BorderLayout(0, 0));
		panel.setBorder(BorderFactory.createLoweredBevelBorder());
		m_msgTextField.setEditable(false);
		// Same background as the bar, so the read-only field does not look like an input box.
		m_msgTextField.setBackground(getBackground());

		// The lowered bevel on the enclosing panel is the only visible frame.
		m_msgTextField.setBorder(null);
		// A one-space label leaves a small gap before the text.
		panel.add(new JLabel(" "), BorderLayout.WEST);
		panel.add(m_msgTextField, BorderLayout.CENTER);

		GridBagConstraints gbCons = new GridBagConstraints();
		gbCons.gridx = 0;
		gbCons.gridy = 0;
		// Extra width is split 0.6 to 0.4 with the file panel; e.g. 100 spare pixels give 60 and
		// 40.
		gbCons.weightx = 0.6;
		gbCons.weighty = 0.0;
		gbCons.gridheight = 1;
		gbCons.gridwidth = 1;
		gbCons.insets = new Insets(0, 0, 0, 0);
		gbCons.anchor = GridBagConstraints.WEST;
		gbCons.fill = GridBagConstraints.BOTH;

		add(panel, gbCons);
		//// End of first panel ////

		/// Second panel for file/folder name ////
		JPanel filePanel = new JPanel(new BorderLayout(0, 0));
		filePanel.setBorder(BorderFactory.createLoweredBevelBorder());
		m_fileNameTextField.setEditable(false);
		m_fileNameTextField.setBorder(null);
		m_fileNameTextField.setBackground(getBackground());
		filePanel.add(new JLabel(" "), BorderLayout.WEST);
		filePanel.add(m_fileNameTextField, BorderLayout.CENTER);

		// The same constraints are reused; only the column and the weight change.
		gbCons.gridx++;
		gbCons.weightx = 0.4;
		add(filePanel, gbCons);
		//// End of Second Panel ////
	}

	/**
	 * Set Text to the m_fileNameTextField
	 * @param text New text to be set.
	 */
	public void setFileNameText(String text) {
		m_fileNameTextField.setText(text);
	}

	/**
	 * Get Text from m_fileNameTextField
	 * @return Text from the field.
	 */
	public String getFileNameText() {
		return m_fileNameTextField.getText();
	}

	/**
	 * Set Text to the m_msgTextField
	 * @param text Message to be displayed in the status bar.
	 */
	public void setMsgText(String text) {
		m_msgTextField.setText(text);
	};

	/**
	 * Get Text from m_msgTextField
	 * @return text Message from the status bar.
	 */
	public String getMsgText() {
		return m_msgTextField.getText();
	};

	/**
	 * This is a display only container, can not get focus.	
	 * @return false Always
	 */
	public boolean isFocusTraversable() {
		return false;
	}
}
