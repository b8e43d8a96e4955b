/*
 * Shows the text form of a WcmXMLTransformer in a modal dialog. The OK button hides the dialog,
 * and the save button writes the text to a local file the user picks. The constructor only stores
 * the parent frame. init must run before the dialog is shown, because it builds the layout, fills
 * the text pane and creates the file dialog that performFileSave uses.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Displays the XML representation of the WcmXMLTransformer tree.
 */
public class WcmShowXMLDialog extends JDialog implements ActionListener {

    private Container m_contentPane;
    private Frame m_parentFrame;
    private JTextPane m_text = new JTextPane();
    private JButton m_OKButton = new JButton(WcmResourceString.s_ok);
    private JButton m_saveButton = new JButton("Save to local filesystem");
    private FileDialog m_saveDlg = null;

    public WcmShowXMLDialog(Frame parent) {

        super(parent, true);
        m_parentFrame = parent;

    }

    /**
     * The text is read once from xmlObj.toString(), so later changes to xmlObj do not appear. Call
     * this only once, because each call adds the scroller, the button panel and both action
     * listeners again.
     */
    public void init(WcmXMLTransformer xmlObj) {

        m_contentPane = getContentPane();

        m_contentPane.setLayout(new BorderLayout(10, 10));

        setTitle("Display XML before saving...");

        Dimension dim = new Dimension(800, 500);
        setSize(dim);

        // The dialog stays hidden after init; the caller shows it, and because it is modal that
        // call blocks until OK hides it.
        setVisible(false);
        m_text.setText(xmlObj.toString());

        JScrollPane scroller = new JScrollPane(m_text);
        m_contentPane.add("Center", scroller);

        JPanel buttonPanel = new JPanel();
        m_OKButton.setSelected(true);
        buttonPanel.add(m_OKButton);
        buttonPanel.add(m_saveButton);

        // Making OK the default button lets the Enter key close the dialog.
        this.getRootPane().setDefaultButton(m_OKButton);
        m_contentPane.add("South", buttonPanel);
        m_OKButton.addActionListener(this);
        m_saveButton.addActionListener(this);
        m_saveDlg = new FileDialog(m_parentFrame, "Save As...", FileDialog.SAVE);

    }

    public void windowClosing(WindowEvent evt) {

        setVisible(false);
    }

    public void actionPerformed(ActionEvent evt) {

        if (evt.getSource() == m_OKButton) {
            setVisible(false);

        } else if (evt.getSource() == m_saveButton) {
            performFileSave();
        }
    }

    /**
     * Errors are reported in a message box and are not thrown, so actionPerformed never sees an
     * exception from a save.
     */
    private void performFileSave() {
        try {
            // The SAVE-mode file dialog blocks until the user picks a file or cancels; a cancel
            // leaves getFile() null.
            m_saveDlg.show();

            // dialog was cancelled
            if (m_saveDlg.getFile() == null) {
                return;
            }

            // The target path joins the directory and the file name exactly as the file dialog
            // returns them.
            FileOutputStream fs = new FileOutputStream(m_saveDlg.getDirectory()
                    + m_saveDlg.getFile());

            try {
                // The text is written as UTF-16LE bytes, which Java writes without a byte order
                // mark. The finally block closes the stream even when the write fails.
                fs.write(m_text.getText().getBytes("UTF-16LE"));
            } finally {
                fs.close();
            }

            JOptionPane.showMessageDialog(m_parentFrame,
                    "Saved " + m_saveDlg.getFile());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(m_parentFrame,
                    "Failed to save: " + e.getMessage());
        }
    }
}
