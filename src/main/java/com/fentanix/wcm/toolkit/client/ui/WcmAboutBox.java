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

/**
 * Class WcmAboutBox
 *
 * This dialog class displays copyright string information.
 */

public class WcmAboutBox extends JDialog
implements ActionListener {

    private Container m_contentPane = null;

    //
    // Each dialog has a pointer to it's parent frame (if it has one).
    //
    private Frame m_parentFrame = null;

    //
    // Member variables for the various Dialog components.
    //
    private JTextPane m_text        = new JTextPane();

    private JButton m_OKButton      = null;
    private JPanel m_mainPanel      = new JPanel(new GridBagLayout());
    private JPanel m_msgPanel       = new JPanel(new GridLayout(6,1));

    private Font m_copyrightFont = null;

    /**
     * WcmAboutBox constructor; the dialog is modal to the given parent Frame.
     */
    public WcmAboutBox(Frame parent)
    {
        // Modal to the parent, so setVisible(true) blocks the caller until OK or close hides the
        // dialog.
        super(parent,true);
        m_parentFrame = parent;

        // The OK label is read from resources when the dialog is constructed. init() only places
        // the button and wires it.
        m_OKButton = new JButton(WcmResourceString.ok_wouthkey);
    }

    /**
     * Initializes the dialog. This has been separated from the constructor
     * so that the calling client can set properties on the about box after
     * it has been constructed and before it is visible.
     *
     * @param           title           the title of the about box
     * @param           applicationName the name of the application
     * @param           icon            the application icon for the about box
     */
    public void init(String title, String applicationName, ImageIcon icon)
    {
        //
        // Determine the layout of the content pane
        //
        m_contentPane = getContentPane();
        m_contentPane.setLayout( new BorderLayout(10,10) );

        //
        // Determine the title
        //
        setTitle(title);

        //
        // Determine the size
        //
        Dimension dim = WcmStringUtil.stringToDimension(WcmResourceString.s_aboutDlgDim);
        // If the size resource can't be parsed into a Dimension, the dialog uses 475 x 350.
        if (dim == null)
            dim = new Dimension(475, 350);

        setSize(dim);

        
        //
        // always start out the about box hidden.
        //
        setVisible(false);


        //
        // Set up the layout manager for the components.
        //
        GridBagConstraints standard = new GridBagConstraints();
        // The message labels go in column 1 of row 1, to the right of the icon. The weight gives
        // this column most of the spare width.
        standard.gridx = 1;
        standard.gridy = 1;
        standard.anchor = GridBagConstraints.WEST;
        standard.insets = new Insets(10,10,0,0);
        standard.weightx = .7;

        // The icon sits in column 0 of the same row, left of the message panel. Its small weight
        // keeps that column narrow.
        GridBagConstraints iconValues = new GridBagConstraints();
        iconValues.gridx = 0;
        iconValues.gridy = 1;
        iconValues.anchor = GridBagConstraints.WEST;
        iconValues.insets = new Insets(0,20,0,0);
        iconValues.weightx = .1;
        
        // Because the fill is BOTH and the weights are non-zero, the scroll pane grows with its
        // panel when the dialog is resized.
        GridBagConstraints textWin = new GridBagConstraints();
        textWin.gridx = 1;
        textWin.gridy = 2;
        textWin.anchor = GridBagConstraints.WEST;
        textWin.fill = GridBagConstraints.BOTH;
        textWin.insets = new Insets(0,50,0,0);
        textWin.weightx = .7;
        textWin.weighty = .3;


        //
        // The labels of the Dialog we want to display.
        //
        JLabel iconLabel= new JLabel(icon);

        // Let the layout manager take care of this
        m_mainPanel.add(iconLabel, iconValues);

        JLabel companyLabel = new JLabel("IBM Corporation");
        JLabel appletLabel = new JLabel(applicationName + "  " + "4.0.2");
        JLabel versionLabel = new JLabel("[per450.268 - " + WcmBuildStamp.buildDate.toString() + "]");
        JLabel copyrightLabel = new JLabel(WcmBuildStamp.companyCopyrightString.toString());

        companyLabel.setForeground(Color.black);
        appletLabel.setForeground(Color.black);
        versionLabel.setForeground(Color.black);
        copyrightLabel.setForeground(Color.black);
        
        // Set up the panel for the centered text labels
        m_msgPanel.add(companyLabel,0);
        // The blank labels in slots 1 and 4 are spacer rows. GridLayout(6,1) gives every slot the
        // same height, so exactly six components fill it.
        m_msgPanel.add( new JLabel(), 1);
        m_msgPanel.add(appletLabel, 2);
        m_msgPanel.add(versionLabel, 3);
        m_msgPanel.add( new JLabel(), 4);
        m_msgPanel.add(copyrightLabel, 5);

        m_mainPanel.add(m_msgPanel, standard);
        m_contentPane.add("North", m_mainPanel);


        //
        // Set up the panel for the scrolling text area.
        //
        JPanel m_scrollPanel = new JPanel(new GridBagLayout());

        //
        // Retrieve the copyright strings.
        //
        m_text.setText(WcmStringUtil.getAllCopyrightStrings());
        // Put the caret back at the start so the scroll pane shows the top of the text rather than
        // the end that setText leaves it at.
        m_text.setCaretPosition(0);


        // A non-numeric font size resource throws NumberFormatException, and createFont can throw
        // WcmException. Either way the text pane keeps its current font.
        try
        {
            //
            // Create the copyright field to use the font specified in the
            // resource strings.
            //
            if (m_copyrightFont == null)
            {
                m_copyrightFont = createFont(WcmResourceString.s_aboutDlgFont,
                        new Integer(WcmResourceString.s_aboutDlgFontSize).intValue());
            }

            m_text.setFont(m_copyrightFont);
        }
        catch(Exception e)
        {
            // do nothing, default is used
        }

        m_text.setEditable(false);

        // place the text area in the panel
        JScrollPane scroller = new JScrollPane(m_text);
        m_scrollPanel.add(scroller, textWin);
        // place the panel in the content pane
        m_contentPane.add("Center", m_scrollPanel);

        // Buffer the borders
        JPanel eastPanel = new JPanel();
        m_contentPane.add("East", eastPanel);
        JPanel westPanel = new JPanel();
        m_contentPane.add("West", westPanel);

        JPanel buttonPanel = new JPanel();
        m_OKButton.setSelected(true);
        // Uses the first character of okMonic, so that resource must not be empty.
        m_OKButton.setMnemonic(WcmResourceString.okMonic.charAt(0));
        buttonPanel.add(m_OKButton);
        // Enter triggers OK while the dialog has focus.
        getRootPane().setDefaultButton(m_OKButton);

        m_contentPane.add("South", buttonPanel);

        //
        // The OK button closes the dialog.
        //
        m_OKButton.addActionListener(this);

        // This runs last so the size set above is used. A null parent centres the dialog on the
        // screen.
        setLocationRelativeTo( m_parentFrame );
    }

    public void setFont(Font newFont)
    {
        if (newFont != null)
            m_copyrightFont = newFont;
    }
    
    /**
     * Hides the dialog when the window is closing.
     */
    public void windowClosing(WindowEvent event)
    {
        setVisible(false);
    }

    //--------------------------------------------------------------------
    public void actionPerformed(ActionEvent event)
    {
        // Only the OK button registers this listener, and OK only hides the dialog, so it can be
        // shown again.
        if (event.getSource() == m_OKButton)
        {
            setVisible(false);
        }
    }

    //--------------------------------------------------------------------
    private Font createFont(String name, int size) throws WcmException
    {
        Font newFont = null;

        try
        {
          // An empty name or a size of zero or less falls through to the text pane's font name at
          // size 10. A null name throws, and that is reported as WcmException below.
          if ((name.length() > 0) && (size > 0))
          {
              newFont = new Font(name, Font.PLAIN, size);
              if (newFont != null)
                  return newFont;
          }

          // If the font name or size is missing, the text pane's
          // font name is used at size 10.
          newFont = new Font(m_text.getFont().getName(), Font.PLAIN, 10 );
          return newFont;
        }
        catch (Exception e)
        {
            // The error is printed to standard output and then rethrown with the name and size as
            // message arguments.
            System.out.println("Error occurred creating copyright font: " + e.getMessage());

            throw new WcmException("client.WcmAboutBox.invalidFont", "An error occurred creating the font: {0}, {1}",
                    name, new Integer(size).toString());
        }
    }
}
