package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import filenet.vw.toolkit.utils.VWAddRemovePanel;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This class provides an OSChooser dialog for the WcmSearch application.
 */
public class WcmOSChooserDialog extends VWModalDialog implements
        ActionListener {
    public final static int OK = 1;

    public final static int CANCEL = 2;

    /**
     * Starts as CANCEL so a dialog dismissed without a button press reports CANCEL.
     */
    protected int m_status = 2;

    private Container m_contentPane = null;

    private JPanel m_instrPanel = null;

    private VWAddRemovePanel m_addRemovePanel = null;

    private Object m_selection[] = null;

    private Vector m_availLibs = null;

    private JButton m_OKButton = new JButton(WcmResourceString.s_ok);

    private JButton m_cancelButton = new JButton(WcmResourceString.s_cancel);

    /**
     * Constructs a <code>WcmOSChooserDialog</code> given the parent frame.
     * 
     * @param parent
     *            the parent <code>Frame</code>.
     */
    public WcmOSChooserDialog(Frame parent) {
        super(parent);
    }

    /**
     * Initializes this dialog.
     * 
     * @param libs
     *            The libraries to be shown.
     */
    public void init(Vector libs) {
        m_contentPane = getContentPane();
        m_contentPane.setLayout(new BorderLayout(10, 0));
        setTitle(WcmResource.s_invalidLib);

        // The list is cloned so that reset() can restore the original choices even if the caller's
        // vector changes later.
        m_availLibs = (Vector) libs.clone();

        Dimension dim = WcmStringUtil
                .stringToDimension(WcmResource.s_invalidOSDialogDim);
        // Falls back to a fixed size when the resource string yields no dimension.
        if (dim == null)
            dim = new Dimension(550, 300);
        setSize(dim);
        setVisible(false);

        m_addRemovePanel = new VWAddRemovePanel(10);
        m_addRemovePanel.setAvailableItemName(WcmResource.s_availLibsStr);
        m_addRemovePanel.setSelectedItemName(WcmResource.s_selectedLibsStr);

        // Every library starts in the available list and none start selected.
        m_addRemovePanel.initializeLists(libs.toArray(), null);
        m_contentPane.add(BorderLayout.CENTER, m_addRemovePanel);

        JPanel buttonPanel = new JPanel();
        m_OKButton.setSelected(true);
        buttonPanel.add(m_OKButton);
        buttonPanel.add(m_cancelButton);
        getRootPane().setDefaultButton(m_OKButton);
        m_contentPane.add(BorderLayout.SOUTH, buttonPanel);

        m_OKButton.addActionListener(this);
        m_cancelButton.addActionListener(this);

        m_status = CANCEL;
    }

    /**
     * Resets the contents of the dialog.
     */
    public void reset() {
        // Requires init() to have run, since the panel and the saved list are created there.
        m_addRemovePanel.initializeLists(m_availLibs.toArray(), null);
    }

    /**
     * Sets instructional text telling the user that the specified object store
     * no longer exists.
     * 
     * @param badOSName
     *            the name of the bad object store.
     */
    public void setBadOSName(String badOSName) {
        // Removes the previous instruction panel so repeated calls leave only one in the NORTH
        // area. This needs init() to have run first, since m_contentPane is set there.
        if (m_instrPanel != null)
            m_contentPane.remove(m_instrPanel);
        m_instrPanel = new JPanel(new GridBagLayout());
        String iStr = new String(WcmResource.s_libDoesntExist.toString(badOSName) + "  "
                + WcmResource.s_OSChooserMsg);
        WcmInstrTextArea instrText = new WcmInstrTextArea(iStr);
        instrText.setBackground(getBackground());
        m_instrPanel.add(instrText, new GridBagConstraints(0, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 10, 10), 0, 0));
        m_contentPane.add(BorderLayout.NORTH, m_instrPanel);
    }

    /**
     * Called when user closes the window.
     * 
     * @param event
     *            the <code>WindowEvent</code> fired.
     */
    public void windowClosing(WindowEvent event) {
        // Closing the window is treated like Cancel: status becomes CANCEL and the selection is
        // cleared before the dialog is hidden.
        m_status = CANCEL;
        m_selection = null;
        setVisible(false);
    }

    /**
     * Returns the status code for this dialog. This can be OK or CANCEL.
     * 
     * @return the status code of this dialog.
     */
    public int getStatus() {
        return m_status;
    }

    /**
     * Returns the current selection list.
     * 
     * @return the selection list.
     */
    public Object[] getSelection() {
        // Null until OK is pressed, and reset to null on Cancel.
        return m_selection;
    }

    /**
     * Called when user clicks the OK or Cancel buttons.
     * 
     * @param event
     *            the ActionEvent fired.
     */
    public void actionPerformed(ActionEvent event) {
        // Status and selection are set before the dialog is hidden, so a caller that reads
        // getStatus() and getSelection() once the dialog goes away sees the values for this
        // button.
        if (event.getSource() == m_OKButton) {
            m_status = OK;
            m_selection = m_addRemovePanel.getSelectedItems();
            setVisible(false);
        } else if (event.getSource() == m_cancelButton) {
            m_status = CANCEL;
            m_selection = null;
            setVisible(false);
        }
    }
}
