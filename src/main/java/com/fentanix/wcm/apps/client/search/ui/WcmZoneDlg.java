/*
 * Modal dialog that asks for a zone name and reports whether the user confirmed it. The
 * constructor only stores the parent frame. init() must be called before the dialog is shown,
 * because it builds the layout, registers the button and key listeners, and reads the parent's
 * orientation. Typing updates the OK button through keyReleased, and the buttons set m_status and
 * hide the dialog. After that the caller reads getStatus() and getText().
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog used to prompt for a zone name
 */
public class WcmZoneDlg extends VWModalDialog implements ActionListener, KeyListener
{

    /**
     * Values returned by getStatus(); anything other than pressing OK leaves CANCEL.
     */
    public static final int OK = 1;
    public static final int CANCEL = 2;

    /**
     * Starts as CANCEL so that closing the window through windowClosing, which never touches this
     * field, reads as a cancel.
     */
    protected int m_status = CANCEL;
    private Container m_contentPane;
    private JButton m_OKButton = new JButton(WcmResourceString.s_ok);
    private JButton m_cancelButton = new JButton(WcmResourceString.s_cancel);

    private JTextField m_zoneInput = new JTextField(20);

    /**
     * Must be non-null by the time init() runs, since init copies its component orientation.
     */
    private Frame m_parentFrame = null;

    /**
     * Main constructor.
     *
     *  @param parentFrame parentFrame
     */
    public WcmZoneDlg(Frame parentFrame)
    {
        super(parentFrame);
        
        m_parentFrame = parentFrame;
    }

    /**
     * initialize dialog
     */
    public void init()
    {
        m_contentPane = getContentPane();
        
        m_contentPane.setLayout(new BorderLayout(10, 10));

        setTitle(WcmResource.s_searchAuthStr);
        // Size comes from a resource string; when it cannot be turned into a Dimension, 300 by 100
        // is used instead.
        Dimension dim = WcmStringUtil.stringToDimension(WcmResource.s_zoneDlgDim);
        if (dim == null)
        {
            //  use default size.
            dim = new Dimension(300, 100);
        }

        setSize(dim);
        setVisible(false);

        // One constraints object is reused for both components. With gridx fixed at 0 and gridy
        // left relative, the field is placed below the label in the same column, both left-aligned
        // with a 15-pixel left inset.
        GridBagConstraints inset = new GridBagConstraints();

        inset.gridx = 0;
        inset.anchor = GridBagConstraints.LINE_START;
        inset.fill = GridBagConstraints.NONE;
        inset.insets = new Insets(0, 15, 0, 0);

        JPanel inputPanel = new JPanel(new GridBagLayout());
        JLabel zoneInstr = new JLabel(WcmResource.s_enterZoneName);

        inputPanel.add(zoneInstr, inset);

        inputPanel.add(m_zoneInput, inset);

        m_contentPane.add("Center", inputPanel);

        JPanel buttonPanel = new JPanel();

        // setSelected has no effect on a plain JButton's appearance; only the default-button
        // setting below ties Enter to OK.
        m_OKButton.setSelected(true);
        m_OKButton.setMnemonic(WcmResourceString.okMonic.charAt(0));
        m_cancelButton.setMnemonic(WcmResourceString.cancelMonic.charAt(0));
        buttonPanel.add(m_OKButton);
        buttonPanel.add(m_cancelButton);

        // Pressing Enter fires OK, but only while OK is enabled, so an empty zone name cannot be
        // confirmed from the keyboard either.
        getRootPane().setDefaultButton(m_OKButton);
        // "Last" is the BorderLayout name for the bottom edge, so the buttons sit below the input
        // panel.
        m_contentPane.add("Last", buttonPanel);

        m_OKButton.addActionListener(this);
        m_cancelButton.addActionListener(this);
        m_zoneInput.addKeyListener(this);

        // OK stays disabled until keyReleased sees text in the field.
        m_OKButton.setEnabled(false);

        // Resets the status so that a repeated init() does not carry over an earlier OK.
        m_status = CANCEL;
        //  set the component orientation to mirror Frame for BIDI.
        applyComponentOrientation(m_parentFrame.getComponentOrientation());
    }

    /**
     * returns user's input.
     *  @return user's input.
     */
    public String getText()
    {
        return m_zoneInput.getText();
    }

    /**
     * overrides windowClosing event.
     *  @param event window event.
     */
    public void windowClosing(WindowEvent event)
    {
        setVisible(false);
    }

    /**
     * Return user's action
     *
     *  @return user's action - either OK or CANCEL
     */
    public int getStatus()
    {
        return m_status;
    }

    /**
     * implements actionPerformed method defined in ActionListener
     * interface.
     *
     *  @param event action event.
     */
    public void actionPerformed(ActionEvent event)
    {
        // Identifies the source by reference comparison, because both buttons send their events to
        // this one listener.
        if (event.getSource() == m_OKButton)
        {
            m_status = OK;
            setVisible(false);
        }
        else if (event.getSource() == m_cancelButton)
        {
            setVisible(false);
            m_status = CANCEL;
        }
    }

    /**
     * Handles key typed event.
     *
     *  @param e key event.
     */
    public void keyTyped(KeyEvent e)
    {
    }

    /**
     * Handles key pressed event.
     *
     *  @param e key event.
     */
    public void keyPressed(KeyEvent e)
    {
    }

    /**
     * Handle key released event.
     *
     *  @param e key event
     */
    public void keyReleased(KeyEvent e)
    {
        // Runs after every key release, so typing "a" enables OK and deleting it disables OK
        // again; whitespace counts as text.
        if (m_zoneInput.getText().length() > 0)
        {
            m_OKButton.setEnabled(true);
        }
        else
        {
            m_OKButton.setEnabled(false);
        }

    }



}
