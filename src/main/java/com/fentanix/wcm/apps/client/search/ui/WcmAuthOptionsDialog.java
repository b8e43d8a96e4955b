package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmHelp;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * This dialog allows a user to set search options for the Authoring Search
 * Client.
 *      
 */
public class WcmAuthOptionsDialog extends VWModalDialog implements ActionListener {
    /** S_OK to indicate that the user pressed the Ok button */
    public static final int OK = 1;

    /** S_CANCEL to indicate that the user pressed the CacelButton */
    public static final int CANCEL = 2;

    /** Status indicating if the user pressed Ok or Cancel */
    protected int m_status = CANCEL;

    /** Record containing the current search attributes **/
    private WcmSearchOptionsRec m_optionsRec = new WcmSearchOptionsRec();

    /** Record containing the search attributes before this dialog is used **/
    private WcmSearchOptionsRec m_oldOptions = null;

    private Container m_contentPane;

    // Maximum Number of Return Items
    private JCheckBox m_showMaxReturnedBox = new JCheckBox(WcmResource.s_showMaxReturnedStr,
            m_optionsRec.m_showMaxReturned);

     // Full Operator List
    private JCheckBox m_showOperatorsBox = new JCheckBox(WcmResource.s_showOperatorsStr,
            m_optionsRec.m_showOperators);
    
    // Logical AND & OR Operations
    private JCheckBox m_showLogicalOperatorsBox = new JCheckBox(WcmResource.s_showLogicalOperatorsStr,
            m_optionsRec.m_showLogicalOperators);
         
    // Select version range
    private JCheckBox m_enableVersionsBox = new JCheckBox(WcmResource.s_enableVersionsStr);

    private ButtonGroup m_searchVersionsGroup = new ButtonGroup();
    private JRadioButton m_currentVerBtn = new JRadioButton(WcmResource.s_currentVerStr);
    private JRadioButton m_releasedVerBtn = new JRadioButton(WcmResource.s_releasedVersionStr);
    private JRadioButton m_allVersionsBtn = new JRadioButton(WcmResource.s_allVersionsStr);
        
    private JCheckBox m_rankContentBox = new JCheckBox(WcmResource.s_rankContentStr, m_optionsRec.m_rankContent);     
    private JCheckBox m_docSummaryBox = new JCheckBox(WcmResource.s_docSummaryStr, m_optionsRec.m_docSummary);

    // Option specific to criteria tab
    // And & Or options for criteria in the single expression criteria grid
    private JLabel m_intraGridLabel = new JLabel(WcmResource.s_intraGridStr);
    private ButtonGroup m_intraGridGroup = new ButtonGroup();
    private JRadioButton m_intraAndBtn = new JRadioButton(WcmResource.s_andStr,
            m_optionsRec.m_intraGridAnd);
    private JRadioButton m_intraOrBtn = new JRadioButton(WcmResource.s_orStr, !(m_optionsRec.m_intraGridAnd));

    // Intersection & Union options for merging the properties of all the expressions
    private JLabel m_mergePropsLabel = new JLabel(WcmResource.s_mergePropsStr);
    private ButtonGroup m_mergePropsGroup = new ButtonGroup();
    private JRadioButton m_intersectionBtn = new JRadioButton(WcmResource.s_intersectionStr,
            !m_optionsRec.m_union);
    private JRadioButton m_unionBtn = new JRadioButton(WcmResource.s_unionStr, m_optionsRec.m_union);

    // Buttons in the Dialog
    private JButton m_OKButton = new JButton(WcmResourceString.s_ok);
    private JButton m_cancelButton = new JButton(WcmResourceString.s_cancel);
    private JButton m_helpButton = new JButton(WcmResource.s_help);
    
    // Tabbed Pane
    private JTabbedPane m_tabbedPane = new JTabbedPane();
    private JPanel m_genericPanel = new JPanel();
    private JPanel m_criteriaPanel = new JPanel();
    private JPanel m_templatePanel = new JPanel();
    
    private boolean m_hasSubFolders = false;
    private boolean m_hasMergeTypeChanged = false;
    
    private boolean m_OSHasBeenSelected = false;

    private Frame m_parentFrame = null;
    private WcmSearchAuthCore m_parent = null;

    /**
     * Create the dialog to display current search options and allow the user to change
     * them. Initially the dialog is not visible.
     *
     * @param parentFrame
     *            parent Frame
     * @param parent
     *            search authoring component that owns this dialog
     */
    public WcmAuthOptionsDialog(Frame parentFrame, WcmSearchAuthCore parent) {
        super(parentFrame);
        m_parentFrame = parentFrame;
        m_parent = parent;
    }

    /**
     * Initialize the dialog. Must be called before the dialog can be used.
     *
     * Called by user of dialog after creating dialog
     */
    public void init() {
        // init() builds every control and layout, so calling it twice would add the panels, tabs
        // and listeners a second time.
        m_contentPane = getContentPane();
        m_contentPane.setLayout(new BorderLayout(10, 10));

        setTitle(WcmResource.s_searchAuthOptionsStr);

        // If the resource yields no size (null), the dialog falls back to 505 by 340.
        Dimension dim = WcmStringUtil.stringToDimension(WcmResource.s_toolsOptionsDlgDim);
        if (dim == null)
            dim = new Dimension(505, 340);
        setSize(dim);

        // The dialog stays hidden until its caller shows it.
        setVisible(false);

        // Group the Radio buttons
        m_mergePropsGroup.add(m_intersectionBtn);
        m_mergePropsGroup.add(m_unionBtn);

        m_intraGridGroup.add(m_intraAndBtn);
        m_intraGridGroup.add(m_intraOrBtn);

        // None of the version buttons starts selected; one is chosen only when setVersionSelection
        // gets a value from 1 to 3.
        m_searchVersionsGroup.add(m_currentVerBtn);
        m_searchVersionsGroup.add(m_releasedVerBtn);
        m_searchVersionsGroup.add(m_allVersionsBtn);

        //Set Layout for each Tab Panel
        GridBagConstraints standard = new GridBagConstraints();
        standard.gridx = 0;
        standard.gridy = 1;
        standard.anchor = GridBagConstraints.LINE_START;
        standard.fill = GridBagConstraints.NONE;
        standard.insets = new Insets(0, 20, 0, 0);

        // gridy is left at its default RELATIVE, so each component added with these constraints
        // goes in the row below the one added just before it.
        GridBagConstraints inset = new GridBagConstraints();
        inset.gridx = 0;
        inset.anchor = GridBagConstraints.LINE_START;
        inset.fill = GridBagConstraints.NONE;
        inset.insets = new Insets(0, 40, 0, 0);

        // A layout that isn't left-to-right aligns the tab contents to the right.
        int align = FlowLayout.LEFT;
        if (m_parent.getComponentOrientation() != ComponentOrientation.LEFT_TO_RIGHT)
        	align = FlowLayout.RIGHT;
        
        // Panel for Generic Search Options
        JPanel genericSubPanel = new JPanel(new GridBagLayout());        
        genericSubPanel.add(m_mergePropsLabel, standard);
        genericSubPanel.add(m_intersectionBtn, inset);
        genericSubPanel.add(m_unionBtn, inset);
        // General tab rows: label 1, Intersection 2, Union 3, then rank 4, summary 5, versions box
        // 6, and the three version buttons 7, 8 and 9.
        standard.gridy = 4; genericSubPanel.add(m_rankContentBox, standard);
        standard.gridy = 5; genericSubPanel.add(m_docSummaryBox, standard);
        standard.gridy = 6; genericSubPanel.add(m_enableVersionsBox, standard);
        genericSubPanel.add(m_currentVerBtn, inset);
        genericSubPanel.add(m_releasedVerBtn, inset);
        genericSubPanel.add(m_allVersionsBtn, inset);

        m_genericPanel.setLayout(new FlowLayout(align, 10, 20));
        m_genericPanel.add(genericSubPanel);
        
        // Panel for Criteria Template Options
        JPanel criteriaSubPanel = new JPanel(new GridBagLayout());        
        // standard.gridy is still 6 here. Rows with nothing in them take no height, so the label
        // still shows at the top of this panel.
        criteriaSubPanel.add(m_intraGridLabel, standard);
        criteriaSubPanel.add(m_intraAndBtn, inset);
        criteriaSubPanel.add(m_intraOrBtn, inset);
        
        m_criteriaPanel.setLayout(new FlowLayout(align, 10, 20));
        m_criteriaPanel.add(criteriaSubPanel);

        // Panel for Search Template Options
        JPanel templateSubPanel = new JPanel(new GridBagLayout());        
        templateSubPanel.add(m_showMaxReturnedBox, standard);
        standard.gridy=2;
        templateSubPanel.add(m_showOperatorsBox, standard);
        standard.gridy=3;
        templateSubPanel.add(m_showLogicalOperatorsBox, standard);
        
        m_templatePanel.setLayout(new FlowLayout(align, 10, 20));
        m_templatePanel.add(templateSubPanel);
        
        // Only the General tab scrolls; it holds the most rows, nine.
        JScrollPane scrollableGenericPanel = new JScrollPane(m_genericPanel, 
        		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The empty border keeps the scroll pane from drawing a frame inside the tab.
        scrollableGenericPanel.setBorder(BorderFactory.createEmptyBorder());
        
        m_tabbedPane.add(WcmResource.s_generalOptionsStr, scrollableGenericPanel);
        m_tabbedPane.add(WcmResource.s_criteriaOptionsStr, m_criteriaPanel);
        m_tabbedPane.add(WcmResource.s_templateOptionsStr, m_templatePanel);
        m_contentPane.add(BorderLayout.CENTER, m_tabbedPane);        
        
        //Layout for OK Cancel and Help Buttons
        JPanel buttonPanel = new JPanel();
        
        // Only select Ok button
        m_OKButton.setSelected(true); 
        // Each mnemonic is the first character of its resource string, so an empty string there
        // would throw StringIndexOutOfBoundsException.
        m_OKButton.setMnemonic(WcmResourceString.okMonic.charAt(0)); 
        m_cancelButton.setMnemonic(WcmResourceString.cancelMonic.charAt(0)); 
        m_helpButton.setMnemonic(WcmResourceString.s_menuHelpNMonic.charAt(0));

        buttonPanel.add(m_OKButton);
        buttonPanel.add(m_cancelButton);
        buttonPanel.add(m_helpButton);
        
        // Enter presses OK, which still goes through updateAttributes and its prompt.
        getRootPane().setDefaultButton(m_OKButton);
                     
        m_contentPane.add(BorderLayout.PAGE_END, buttonPanel);

        // Listen to user actions for all buttons
        m_OKButton.addActionListener(this);
        m_cancelButton.addActionListener(this);
        m_helpButton.addActionListener(this);
        
        // Only these two version controls are listened to, because only they can bring up the
        // subfolder message. Current and Released need no handling.
        m_enableVersionsBox.addActionListener(this);
        m_allVersionsBtn.addActionListener(this);
        
        // The merge buttons only mark the change here. Any confirmation and clearing of properties
        // waits until OK.
        m_intersectionBtn.addActionListener(this);
        m_unionBtn.addActionListener(this);
        
        // m_status becomes OK only when updateAttributes succeeds.
        m_status = CANCEL;
    }

    /**
     * Set to enable or disable the Rank Content option.<br>
     * true to enable the rank content option, false to disable the option.
     *
     * Called by user of dialog before displaying dialog
     */
    public void enableRankContent(boolean enable) {
        m_rankContentBox.setEnabled(enable);
    }
    
    /**
     * Set whether searching for versions should be enabled.
     *
     * @param enable Set to true to enable the version options, false to disable.
     */
    public void enableVersionSelection(boolean enable) {
        // Enabling re-enables the version buttons only while the box is checked. Disabling always
        // turns them off. The box's checked state is never changed here.
        m_enableVersionsBox.setEnabled(enable);
        if (enable && m_enableVersionsBox.isSelected()) {
            m_currentVerBtn.setEnabled(enable);
            m_releasedVerBtn.setEnabled(enable);
            m_allVersionsBtn.setEnabled(enable);
        }
        else if (!enable) {
            m_currentVerBtn.setEnabled(enable);
            m_releasedVerBtn.setEnabled(enable);
            m_allVersionsBtn.setEnabled(enable);
        }
    }

    /**
     * Set the initial setting for the search options.<br>
     * Must be called before the dialog is displayed.
     * @param values new options
     */
    public void setValues(WcmSearchOptionsRec values) {
        // The record is kept by reference, so OK writes the chosen options into this same object.
        m_optionsRec = values;
        resetUItoMatchAttributes();
    }

    /**
     * To retrieve current values of the WcmSearchOptionsRec
     * @return the WcmSearchOptionsRec   
     */
    public WcmSearchOptionsRec getValues() {
        // This returns the live record, not a copy.
        return m_optionsRec;
    }
    
    /**
     * Use to set the current selection Version 
     * @param value Version Selection to be set
     * @throws WcmException
     */
    public void setVersionSelection(int value) throws WcmException {
        // 0 turns versions off, 1 selects Current, 2 Released and 3 All. Only the controls change;
        // the record takes the value when OK is pressed.
        if ((value < 0) || (value > 3))
            throw new WcmException("client.WcmAuthOptionsDialog.invalidVersionSel",
                    "Invalid Version Selection value: {0}", new Integer(value));

        // Set version field contents based on mode
        if (value == 0) {
            // Turning versions off leaves whichever version button was chosen selected, so
            // re-checking the box brings it back.
            m_enableVersionsBox.setSelected(false);
            m_currentVerBtn.setEnabled(false);
            m_releasedVerBtn.setEnabled(false);
            m_allVersionsBtn.setEnabled(false);
        }
        else if (value == 1) {
            m_enableVersionsBox.setSelected(true);
            m_currentVerBtn.setSelected(true);
            m_currentVerBtn.setEnabled(true);
            m_releasedVerBtn.setEnabled(true);
            m_allVersionsBtn.setEnabled(true);
        }
        else if (value == 2) {
            m_enableVersionsBox.setSelected(true);
            m_releasedVerBtn.setSelected(true);
            m_currentVerBtn.setEnabled(true);
            m_releasedVerBtn.setEnabled(true);
            m_allVersionsBtn.setEnabled(true);
        }
        else if (value == 3) {
            m_enableVersionsBox.setSelected(true);
            m_allVersionsBtn.setSelected(true);
            m_currentVerBtn.setEnabled(true);
            m_releasedVerBtn.setEnabled(true);
            m_allVersionsBtn.setEnabled(true);
        }
    }

    /**
     * Use to retrieve the current version selection
     * @return   The version selection (0-3)
     */
    public int getVersionSelection() {
       // This reads the record, so it shows the last accepted or set value, not what the controls
       // show now.
       return m_optionsRec.m_versionSelection;
    }

    /**
     * Use to set AND/OR mode for all the tabs/rows in the criteria construction pane 
     * @param value 'true' for AND mode, 'false' for OR mode
     */
    public void setIntraGridAnd(boolean value) {
       // This setter and the ones below write only the record. The controls follow them only after
       // setValues or a Cancel.
       m_optionsRec.m_intraGridAnd = value;
    }

    /**
     * Use to retrieve mode for all the tabs/rows in the criteria construction pane
     * @return  true Corresponds to AND mode and false Corresponds to OR mode
     */
    public boolean getIntraGridAnd() {
       return m_optionsRec.m_intraGridAnd;
    }
    
    /**
     * User to specify whether 'Maximum Number of Items to be returned' box
     * should be shown in Template tab
     * @param value
     */    
    public void setShowMaxReturned(boolean value) {
        m_optionsRec.m_showMaxReturned = value;
    }

    /**
     * Use to retrieve whether max# box is visible
     * @return  If 'true' it should be visible
     */    
    public boolean getShowMaxReturned() {
        return m_optionsRec.m_showMaxReturned;
    }

    /**
     * User to specify whether all comparison operators are shown in Criteria Tab or not
     * @param value
     */    
    public void setShowOperators(boolean value) {
        m_optionsRec.m_showOperators = value;        
    }

    /**
     * Use to retrieve whether operators field has all operators
     * @return  If 'true' it has all the operators
     */    
    public boolean getShowOperators() {
        return m_optionsRec.m_showOperators;
    }

    /**
     * User to specify whether logical operators tab/button box(s) 
     * should be shown in Criteria tab
     * @param value
     */    
    public void setShowLogicalOperators(boolean value) {
        m_optionsRec.m_showLogicalOperators = value;
    }

    /**
     * Use to retrieve whether logical operators fields are visible
     * @return  If 'true' they are visible
     */    
    public boolean getShowLogicalOperators() {
        return m_optionsRec.m_showLogicalOperators;
    }
    
    /**
     * Use to set whether searched folder(s) has (have) sub folder(s) 
     * @param hasSubFolders
     */
    public void setHasSubFolders(boolean hasSubFolders) {
        m_hasSubFolders = hasSubFolders;
    }

    /**
     * user clicked on the close box of the window
     * 
     * @param evt
     *            window event
     */
    public void windowClosing(WindowEvent evt) {
        // This leaves m_status and the controls as they are, unlike Cancel.
        setVisible(false);
    }

    /**
     * Use to retrieve how the dialog was closed
     * 
     * @return status of dialog after it was closed
     */
    public int getStatus() {
        return m_status;
    }

    /**
     * Action performed when an option button is clicked
     * 
     * @param event
     *            - Button click action to lookup
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == m_OKButton) {
            // If the user declines the property prompt, the dialog stays open and m_status is not
            // changed.
            if (updateAttributes() == false) {
                return;
            }

            m_status = OK;
            setVisible(false);

        } 
        else if (event.getSource() == m_cancelButton) {
            // The controls are reloaded from the record, so the next showing starts from the last
            // accepted options.
            setVisible(false); 
            m_status = CANCEL; 
            m_hasMergeTypeChanged = false;
            resetUItoMatchAttributes();

        } 
        else if (event.getSource() == m_helpButton) {
            WcmHelp.displayPage(WcmResourceString.s_helpSearchOptions);

        } 
        else if (event.getSource() == m_enableVersionsBox) {
            if (m_enableVersionsBox.isSelected()) {
                m_currentVerBtn.setEnabled(true);
                m_releasedVerBtn.setEnabled(true);
                m_allVersionsBtn.setEnabled(true);
            } else {
                m_currentVerBtn.setEnabled(false);
                m_releasedVerBtn.setEnabled(false);
                m_allVersionsBtn.setEnabled(false);
            }
            // Checking the box can bring up the message at once if All Versions was already
            // selected.
            displaySubFolderAndAllVersionsMsg();
        } 
        else if (event.getSource() == m_allVersionsBtn) {
            displaySubFolderAndAllVersionsMsg();          
        }
        else if (event.getSource() == m_intersectionBtn || event.getSource() == m_unionBtn) {
        	// Any click on either button counts as a change, even a click on the one already
        	// selected.
        	m_hasMergeTypeChanged = true;
        }
    }
    
    /**
     * Use to set whether an object store has been selected
     * @param hasBeenSelected true if an object store has been selected
     */
    public void setOSHasBeenSelected(boolean hasBeenSelected) {
    	m_OSHasBeenSelected = hasBeenSelected;
    }
    
    /**
     * @return true if the Intersection/Union merge type was changed by the user
     */
    public boolean hasMergeTypeChanged() {
    	return m_hasMergeTypeChanged;
    }

    private void displaySubFolderAndAllVersionsMsg() {
        // The message appears only when subfolders are searched, versions are enabled and All
        // Versions is chosen together.
        if (m_hasSubFolders && 
                m_enableVersionsBox.isSelected() &&
                    m_allVersionsBtn.isSelected())
        {
            // Versioning and search subfolders limitation brief message -  
            // Document versions inside subfolders of searched folders cannot be searched
            JOptionPane.showMessageDialog(m_parentFrame, WcmResource.s_allversionsWithFolders);
        }
    }
    
    private boolean checkIntersectionAction() {
    	
		// If the parent returns false, no properties are cleared and OK is aborted.
		if (!m_parent.askUserToSavePropertiesOrCancel(true))
			return false;
        // The wait cursor covers the clear and the list refresh.
        m_parent.setWaitCursor(); 		
		m_parent.performClearProperties(false);
		m_parent.updatePropertyList();
		m_parent.setDefaultCursor();
		// The flag is cleared only after a confirmed clear, so a later OK without another merge
		// click does not prompt again.
		m_hasMergeTypeChanged = false;
    	return true;
    }

    private boolean updateAttributes() {
        // STore the current attribute record, in case it changed
        m_oldOptions = new WcmSearchOptionsRec(m_optionsRec);
        
        /* Set version selection value */
        if (m_enableVersionsBox.isSelected()) {
            // If versions are enabled but no button is selected, m_versionSelection keeps its
            // previous value.
            if (m_currentVerBtn.isSelected()) {
                m_optionsRec.m_versionSelection = 1;
            } else if (m_releasedVerBtn.isSelected()) {
                m_optionsRec.m_versionSelection = 2;
            } else if (m_allVersionsBtn.isSelected()) {
                m_optionsRec.m_versionSelection = 3;
            }
        } else {
            m_optionsRec.m_versionSelection = 0;
        }
          
        m_optionsRec.m_intraGridAnd = m_intraAndBtn.isSelected();
        m_optionsRec.m_union = m_unionBtn.isSelected();
        m_optionsRec.m_showMaxReturned = m_showMaxReturnedBox.isSelected();
        m_optionsRec.m_showOperators = m_showOperatorsBox.isSelected();        
        m_optionsRec.m_showLogicalOperators = m_showLogicalOperatorsBox.isSelected();
        m_optionsRec.m_rankContent = m_rankContentBox.isSelected();
        m_optionsRec.m_docSummary = m_docSummaryBox.isSelected();
        
        // Warn the user that property opertors linking are about to change
		// by changing the logical 'Union and Intersection' button
        if (m_hasMergeTypeChanged && m_OSHasBeenSelected)
        {
        	if (!checkIntersectionAction())
        	{
        		// User cancelled, restore the previous options
        		// The values are copied back into the same object passed to setValues.
        		m_optionsRec.m_versionSelection = m_oldOptions.m_versionSelection;
        		m_optionsRec.m_intraGridAnd = m_oldOptions.m_intraGridAnd;
        		m_optionsRec.m_union = m_oldOptions.m_union;
        		m_optionsRec.m_showMaxReturned = m_oldOptions.m_showMaxReturned;
        		m_optionsRec.m_showOperators = m_oldOptions.m_showOperators;
        		m_optionsRec.m_showLogicalOperators = m_oldOptions.m_showLogicalOperators;
        		m_optionsRec.m_rankContent = m_oldOptions.m_rankContent;
        		m_optionsRec.m_docSummary = m_oldOptions.m_docSummary;
        		return false;
        	}
        }

        return true;

    }

    private void resetUItoMatchAttributes() {
        // This pushes every record field into the controls. Setting both buttons of a group leaves
        // only the true one selected.
        m_intraAndBtn.setSelected(m_optionsRec.m_intraGridAnd);
        m_intraOrBtn.setSelected(!(m_optionsRec.m_intraGridAnd));
        m_intersectionBtn.setSelected(!m_optionsRec.m_union);
        m_unionBtn.setSelected(m_optionsRec.m_union);
        m_showMaxReturnedBox.setSelected(m_optionsRec.m_showMaxReturned);
        m_showOperatorsBox.setSelected(m_optionsRec.m_showOperators);
        m_showLogicalOperatorsBox.setSelected(m_optionsRec.m_showLogicalOperators);
        m_rankContentBox.setSelected(m_optionsRec.m_rankContent);
        m_docSummaryBox.setSelected(m_optionsRec.m_docSummary);

        try {
            // An out-of-range value throws. The message is printed and the version controls keep
            // their current state.
            setVersionSelection(m_optionsRec.m_versionSelection);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
