package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Browse mode panel that provides the way to select docuemnts, folders, or
 * other things.
 */
class WcmDlgBrowsePanel extends JPanel implements ActionListener,
        TableModelListener {

    /**
     * size of horizontal strut to separate combo box from Up button
     */
    private final static Dimension HSTRUT5 = new Dimension(5, 1);

    /**
     * size of horizontal strut
     */
    private final static Dimension HSTRUT10 = new Dimension(10, 1);

    /**
     * size of horizontal strut to separate Up button from view buttons
     */
    private final static Dimension HSTRUT25 = new Dimension(25, 1);

    private final static Insets INSETS0 = new Insets(0, 0, 0, 0);

    /**
     * combobox with identifying the current folder
     */
    private JComboBox m_directoryComboBox;

    /**
     * model of combo box keeps track of contents
     */
    private WcmDlgDirectoryComboBoxModel m_directoryComboBoxModel;

    /**
     * button to navigate to parent directory
     */
    private JButton m_upButton;

    /**
     * button to navigate to home
     */
    private JButton m_homeButton;

    /**
     * button to change the contents view to versions view
     */
    private JToggleButton m_versionListButton;

    /**
     * Toggle button to view the directory in list view
     */
    private JToggleButton m_listViewButton;

    /**
     * Toggle button to view the directory in detail view
     */
    private JToggleButton m_detailViewButton;

    /**
     * button to add new folder
     */
    private JButton m_newFolderButton;

    /**
     * button to delete selected item
     */
    private JButton m_deleteButton;

    /**
     * button to show properties for selected item
     */
    private JButton m_propertiesButton;

    /**
     * button to refresh contents
     */
    private JButton m_refreshButton;

    /**
     * contents panel
     */
    private WcmDlgContentsPanel m_contentsPane;

    /**
     * button to launch another fielchooser if allowed
     */
    private JButton m_othersButton;

    /**
     * button to open a file
     */
    private JButton m_openButton;

    /**
     * button to cancel the operation
     */
    private JButton m_cancelButton;

    /**
     * radio button to indicate check out is desired
     */
    private JRadioButton m_checkoutRadioButton;

    /**
     * radio button to indicate copy is desired
     */
    private JRadioButton m_copyRadioButton;

    /**
     * button to allow selection of folder
     */
    private JButton m_selectButton;

    /**
     * radio button to indicate released version is desired
     */
    private JRadioButton m_releasedRadioButton;

    /**
     * radio button to indicate current version is desired
     */
    private JRadioButton m_currentRadioButton;

    /**
     * display for available versions
     */
    private JPanel m_versionChoice;

    /**
     * panel containing this file chooser
     */
    private WcmDlgSelectionPanel m_selectionPanel;

    /**
     * panel used to show contents or message indicating too many items
     */
    private JPanel m_showContentsPanel;

    /**
     * text area used to show too many items to display message
     */
    private JTextArea m_jtxOverMax;

    /**
     * Constructor.
     * 
     * @param selectionPanel
     *            panel in which to display contents
     */
    public WcmDlgBrowsePanel(final WcmDlgSelectionPanel selectionPanel) {
        // Remember the caller
        this.m_selectionPanel = selectionPanel;

        // Layout the widgets
        this.initLayout();

        // Trap the opened event
        this.m_selectionPanel.getItemChooserDialog().addWindowListener(
                new WindowHandler());
    }

    /**
     * returns current mode
     * 
     * @return current mode
     */
    public int getMode() {
        // selecting a directory?
        if (this.m_selectionPanel.getItemChooserDialog()
                .isDirectorySelectionOnly()) {
            // Directory-only dialogs report 0 whatever the radio buttons say.
            return 0;
        }
        // No open mode panel
        else if ((this.m_checkoutRadioButton != null)
                && this.m_checkoutRadioButton.isSelected()) {
            // 1 only when the check-out radio exists and is selected. Everything else, including
            // dialogs without an open-as panel, falls through to 2.
            return 1;
        }
        // default is open for reference
        return 2;
    }

    /**
     * returns current version choice
     * 
     * @return current version choice
     */
    public int getVersionChoice() {

        // No version choice panel
        if (this.m_releasedRadioButton == null) {
            // 0 when there is no version choice panel.
            return 0;
        }
        // RELEASED?
        else if (this.m_releasedRadioButton.isSelected()) {
            return 1;
        }
        // CURRENT?
        else if (this.m_currentRadioButton.isSelected()) {
            return 2;
        }
        // Neither chosen
        else {
            // 0 also when neither is selected, as happens after a non-type 4 selection clears
            // both.
            return 0;
        }
    }

    /**
     * Set the contents to the specified folder.
     * 
     * @param currentDirectory
     *            directory to set current
     */
    public void setCurrentDirectory(final WcmDlgItemImpl currentDirectory)
            throws WcmException {
        // Always turn off version mode.
        this.turnOffVersionsMode();
        this.m_versionListButton.setSelected(false);

        // Show that directory's contents
        if (this.m_contentsPane != null) {
            this.m_contentsPane.displayContents(currentDirectory);
        }

        // Add this directory to combo box
        if ((currentDirectory != null) && (this.m_directoryComboBoxModel != null)) {
            this.m_directoryComboBoxModel.addItem(currentDirectory);
        }

        // Get last track row selected
        final int selectedRow = currentDirectory.getLastSelectedRow();
        // The row comes from the directory's own memory; -1 means none.
        this.m_contentsPane.setRowSelection(selectedRow);

        // Disable open button when no item selected
        if (selectedRow < 0) {
            // A negative row disables Open. A row of 0 or more leaves Open as it was.
            this.m_openButton.setEnabled(false);
        }

        // Change new folder status
        m_newFolderButton.setEnabled(this.canContainFolder(currentDirectory));
    }

    /**
     * Set the current selected item
     * 
     * @param selectedItem
     *            selected item passed in.
     */
    public void setSelectedItem(final WcmDlgItemImpl selectedItem) {
        // Check parameters
        if (selectedItem == null) {
            // A null selection leaves every button in its previous state.
            return;
        }

        // Update the delete button status
        this.m_deleteButton.setEnabled(this.isDeletableItem(selectedItem));

        // Update the properties button status
        this.m_propertiesButton
                .setEnabled(canViewProperties(selectedItem));

        // Update the open button status
        this.m_openButton.setEnabled(this.isApprovableItem(selectedItem));

        // Switch stuff on item type
        if (selectedItem.getItemType() == 4) {
            // The row is captured before any redisplay so it can be put back afterwards. It is
            // also stored on the parent, so that directory reopens with this row selected.
            final int curRowSelection = this.m_contentsPane.getRowSelection();

            // The parent is redisplayed only when refreshVersionState returns true.
            if (selectedItem.refreshVersionState()) {
                // refresh the selection state as well
                try {
                    this.m_contentsPane.displayContents(selectedItem
                            .getParent());
                    this.m_contentsPane
                            .setRowSelection(curRowSelection);
                }
                catch (final Exception ex) {
                    // A failure here is printed and shown; the button updates below still run.
                    System.out.println("[Internal Error] failed to update version state " + ex.getMessage());
                    final WcmDlgItemChooserDialog itemDialog = this.m_selectionPanel.getItemChooserDialog();
                    WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(), itemDialog.getTitle());
                }
            }

            // setCurrentDirectory and redisplayCurrentContents read this value back through
            // getLastSelectedRow.
            selectedItem.getParent().setLastSelectedRow(curRowSelection);

            // Something selected.
            this.m_versionListButton.setEnabled(true);

            // Clear any prior choice
            if ((this.m_checkoutRadioButton != null)
                    && (this.m_copyRadioButton != null)) {

                // Handle open mode choice
                if (selectedItem.canCheckout()) {
                    // Prime for check out
                    this.m_checkoutRadioButton.setEnabled(true);
                    this.m_checkoutRadioButton.setSelected(true);
                    this.m_copyRadioButton.setSelected(false);
                } else {
                    // Prime for a copy action
                    this.m_checkoutRadioButton.setEnabled(false);
                    this.m_checkoutRadioButton.setSelected(false);
                    this.m_copyRadioButton.setSelected(true);
                }
                // Always enable the copy button
                this.m_copyRadioButton.setEnabled(true);
            }

            // Handle version selection
            if (!selectedItem.isVersionItem()
                    && (this.m_versionChoice != null)) {

                // The version choice panel is shown only for type 4 items that are not version
                // items themselves.
                this.m_versionChoice.setVisible(true);
                // The open-mode block above must run first. isReleasedChoiceAvailable reads the
                // check-out radio, so when check out was primed Released is disabled and Current
                // is selected. When copy was primed, Released is enabled and selected.
                this.m_releasedRadioButton
                        .setEnabled(this.isReleasedChoiceAvailable());
                this.m_releasedRadioButton
                        .setSelected(this.isReleasedChoiceAvailable());
                this.m_currentRadioButton
                        .setSelected(!this.isReleasedChoiceAvailable());
                this.m_currentRadioButton.setEnabled(true);

            }
        } else {
            // Handle select folder dialog
            if (this.isSelectFolderDialog()) {
                // Select is enabled for type 3 items, and for type 2 items only when the dialog
                // allows the root folder.
                this.m_selectButton
                        .setEnabled((selectedItem.getItemType() == 3)
                                || ((this.isRootFolderSelectable()) && (selectedItem
                                        .getItemType() == 2)));
            }

            // Always turn off version mode.
            this.m_versionListButton.setSelected(false);
            this.m_versionListButton.setEnabled(false);
            // Nothing selected.
            if (this.m_checkoutRadioButton != null) {
                this.m_checkoutRadioButton.setSelected(false);
                this.m_checkoutRadioButton.setEnabled(false);
            }

            if (this.m_copyRadioButton != null) {
                this.m_copyRadioButton.setSelected(false);
                this.m_copyRadioButton.setEnabled(false);
            }

            // Clear any prior choice
            if (this.m_versionChoice != null) {

                this.m_versionChoice.setVisible(false);
                this.m_releasedRadioButton.setSelected(false);
                this.m_releasedRadioButton.setEnabled(false);
                this.m_currentRadioButton.setSelected(false);
                this.m_currentRadioButton.setEnabled(false);
            }
        }
    }

    /**
     * handles branching based on button presses listen for action events.
     * 
     * @param event
     *            ActionEvent
     */
    public void actionPerformed(final ActionEvent event) {
        final WcmDlgItemChooserDialog itemDialog = this.m_selectionPanel
                .getItemChooserDialog();

        if (event.getSource() == this.m_directoryComboBox) {
            // we must do this here when processing action events
            this.m_directoryComboBox.hidePopup();

            /*
             * new container has been selected in the directory combo box - get
             * the selected item from the combo box
             */
            final WcmDlgItemImpl item = (WcmDlgItemImpl) this.m_directoryComboBox
                    .getSelectedItem();

            // Combo box choices go through the selection panel rather than straight to
            // setCurrentDirectory here.
            this.m_selectionPanel.setCurrentDirectory(item);
        } else if (event.getSource() == this.m_upButton) {
            // change to parent of current directory
            this.m_selectionPanel.changeToParentDirectory();
        } else if (event.getSource() == this.m_homeButton) {
            // change to home directory
            this.m_selectionPanel.setCurrentDirectory(null);
        } else if (event.getSource() == this.m_versionListButton) {
            this.performVersionList(itemDialog);
        } else if (event.getSource() == this.m_listViewButton) {
            if (this.m_contentsPane != null) {
                this.m_contentsPane.switchToListView();
            }
        } else if (event.getSource() == this.m_detailViewButton) {
            if (this.m_contentsPane != null) {
                // switch to the detail view
                this.m_contentsPane.switchToDetailView();
            }
            // Only the detail view triggers a redisplay of the current directory; the list view
            // switch does not.
            this.redisplayCurrentContents(itemDialog);
        } else if (event.getSource() == this.m_newFolderButton) {
            if (this.m_selectionPanel != null) {
                this.m_selectionPanel.addNewFolder();
            }
        } else if (event.getSource() == this.m_deleteButton) {
            if ((this.m_selectionPanel != null)
                    && this.m_selectionPanel.deleteItem()) {
                // The selection-dependent buttons are turned off only when deleteItem reports
                // success.
                this.m_deleteButton.setEnabled(false);
                this.m_propertiesButton.setEnabled(false);
                this.m_versionListButton.setEnabled(false);
            }
        } else if (event.getSource() == this.m_propertiesButton) {
            if (this.m_selectionPanel != null) {
                this.m_selectionPanel.showProperties();
            }
        } else if (event.getSource() == this.m_refreshButton) {
            this.refreshContents(itemDialog, true);
        } else if (event.getSource() == this.m_othersButton) {
            if (this.m_selectionPanel != null) {
                this.m_selectionPanel.onOthers();
            }
        } else if (event.getSource() == this.m_checkoutRadioButton) {
            // Ensure consistency of version choice
            if (this.m_versionChoice != null) {
                // With check out chosen, Released is disabled and Current is selected, because
                // isReleasedChoiceAvailable now returns false.
                this.m_releasedRadioButton
                        .setEnabled(this.isReleasedChoiceAvailable());
                this.m_currentRadioButton
                        .setSelected(!this.isReleasedChoiceAvailable());
            }
        } else if (event.getSource() == this.m_copyRadioButton) {
            // Ensure consistency of version choice
            if (this.m_versionChoice != null) {
                // With copy chosen, Released becomes enabled and is selected again.
                this.m_releasedRadioButton
                        .setEnabled(this.isReleasedChoiceAvailable());
                this.m_releasedRadioButton
                        .setSelected(this.isReleasedChoiceAvailable());
            }
        }

        else if (event.getSource() == this.m_openButton) {
            final WcmDlgItemImpl selectedItem = this.m_selectionPanel
                    .getSelectedItem();

            this.m_selectionPanel.getCurrentDirectory();

            // A selected directory is entered instead of approved. The return skips clearing the
            // selection below.
            if (selectedItem != null) {
                if (selectedItem.isDirectory()) {
                    // Now change current directory
                    this.m_selectionPanel.setCurrentDirectory(selectedItem);
                } else {
                    this.m_selectionPanel.onApprove();
                }
                return;
            }

            // Nothing selected
            this.m_selectionPanel.setSelectedItem(null);
        } else if (event.getSource() == this.m_selectButton) {
            this.m_selectionPanel.onApprove();
        } else if (event.getSource() == this.m_cancelButton) {
            this.m_selectionPanel.onCancel();
        }
    }

    public int getViewMode() {
        return this.m_contentsPane.getViewMode();
    }

    /**
     * Get default button for browse mode
     * 
     * @return default button
     */
    public JButton getDefaultButton() {
        // Folder selection dialogs use Select as default button; all others use Open.
        return this.isSelectFolderDialog() ? this.m_selectButton
                : this.m_openButton;
    }

    /**
     * Initialize the panel to default layout.
     * 
     */
    private void initLayout() {
        // Any exception while building is swallowed, so a failure part way leaves the later fields
        // unset.
        try {
            // Get our layout manager setup
            this.setLayout(new BorderLayout(10, 10));

            // Layout toolbar components
            this.add(this.getToolBarPanel(), BorderLayout.NORTH);

            // panel used to show contents or warning text
            this.m_showContentsPanel = new JPanel(new BorderLayout());

            // Computed first because the over-max message embeds it.
            final String strItemTypes = this
                    .getItemTypesString(this.m_selectionPanel
                            .getItemChooserDialog().getFilterTypes());
            // text area used to notify user that too many items are in this
            // dir.
            this.m_jtxOverMax = new JTextArea(WcmResourceString.s_itemOverMax.toString(strItemTypes)) {
                /**
                 * make sure this text area isn't focus traversable
                 */
                public boolean isFocusTraversable() {
                    // The message text area never takes focus.
                    return false;
                }
            };

            this.m_jtxOverMax.setLineWrap(true);
            this.m_jtxOverMax.setWrapStyleWord(true);
            this.m_jtxOverMax.setEditable(false);
            this.m_jtxOverMax.setVisible(false);
            // The text area takes the panel's background so the message reads like a label.
            this.m_jtxOverMax.setBackground(this.getBackground());

            this.m_showContentsPanel.add(this.m_jtxOverMax, BorderLayout.NORTH);

            this.m_contentsPane = new WcmDlgContentsPanel(this.m_selectionPanel);

            // show text message if too many items to display
            this.m_contentsPane.getDlgDirectoryModel().addTableModelListener(
                    this);

            // show contents
            this.m_showContentsPanel.add(this.m_contentsPane,
                    BorderLayout.CENTER);

            // Layout the content panel
            this.add(this.m_showContentsPanel, BorderLayout.CENTER);

            // Layout the button panel
            this.add(this.getButtonPanel(), BorderLayout.EAST);

            // Selects the last entry of the directory model; with three entries that is index 2.
            // The combo box reports this as an action event to this panel, which makes that entry
            // the current directory, so the contents pane and button panel must already be built
            // by this point.
            this.m_directoryComboBox
                    .setSelectedIndex(this.m_directoryComboBoxModel.getSize() - 1);

        } catch (final Exception ex) {
            // nothing to do ...
        }
    }

    /**
     * Builds the item-type wording for the over-max message. A null array gives s_document. Codes
     * -100, -101 and 1160 add s_search, s_publishTemplate and s_processDefinition, joined by
     * s_and; other codes are ignored. For example, {-100, 1160} gives s_search + s_and +
     * s_processDefinition, {7} gives s_document, and a repeated code repeats its word.
     */
    private String getItemTypesString(final int[] nTypes) {

        String strTypes = WcmResourceString.s_document;
        if (nTypes == null) {
            return strTypes;
        }
        String strTempTypes = "";
        for (int i = 0; i < nTypes.length; i++) {
            if (nTypes[i] == -100) {
                if (strTempTypes.length() > 0) {
                    strTempTypes += WcmResourceString.s_and;
                }
                strTempTypes += WcmResourceString.s_search;
            } else if (nTypes[i] == -101) {
                if (strTempTypes.length() > 0) {
                    strTempTypes += WcmResourceString.s_and;
                }
                strTempTypes += WcmResourceString.s_publishTemplate;
            } else if (nTypes[i] == 1160) {
                if (strTempTypes.length() > 0) {
                    strTempTypes += WcmResourceString.s_and;
                }
                strTempTypes += WcmResourceString.s_processDefinition;
            }
        }
        // Falls back to s_document when no code matched, including for an empty array.
        if (strTempTypes.length() > 0) {
            strTypes = strTempTypes;
        }
        return strTypes;
    }

    /**
     * Lay out all the toolbar components.
     * 
     * @return JPanel with directory combobox and toolbar
     */
    private JPanel getToolBarPanel() {
        JPanel panel = null;
        JLabel label = null;

        try {
            // Init and Set up the panel
            panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            // Identify "look in" combo box
            label = new JLabel(WcmResourceString.s_lookin);

            label.setDisplayedMnemonic(WcmStringUtil
                    .stringToMnemonic(WcmResourceString.s_lookinNMonic));
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            label.setAlignmentY(Component.CENTER_ALIGNMENT);

            panel.add(Box.createRigidArea(HSTRUT10));
            panel.add(label);
            panel.add(Box.createRigidArea(HSTRUT10));

            // directory path combo box
            this.m_directoryComboBox = new JComboBox();

            // Enable keyboard navigation, this allow the combo box selection
            // with the arrow key on the keyboard.
            this.m_directoryComboBox.putClientProperty(
                    "JComboBox.lightweightKeyboardNavigation", "Lightweight");

            label.setLabelFor(this.m_directoryComboBox);

            this.m_directoryComboBoxModel = new WcmDlgDirectoryComboBoxModel(
                    this.m_selectionPanel.getCurrentDirectory());

            this.m_directoryComboBox.setModel(this.m_directoryComboBoxModel);
            // Selection is cleared before this panel starts listening, so building the combo box
            // fires nothing into actionPerformed; the real selection is made at the end of
            // initLayout, once the contents pane exists.
            this.m_directoryComboBox.setSelectedIndex(-1);
            this.m_directoryComboBox.addActionListener(this);
            this.m_directoryComboBox
                    .setRenderer(new WcmDlgDirectoryComboBoxRenderer());
            this.m_directoryComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_directoryComboBox.setAlignmentY(Component.CENTER_ALIGNMENT);

            panel.add(this.m_directoryComboBox);
            panel.add(Box.createRigidArea(HSTRUT10));

            // Up one level navigation button
            this.m_upButton = WcmImageLoader.createIconButton(
                    "action/button/UpOneLevel16.gif",
                    WcmResourceString.s_upOneLevelToolTip);

            this.m_upButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_upButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_upButton.setMargin(INSETS0);
            this.m_upButton.addActionListener(this);

            panel.add(this.m_upButton);

            // Home directory navigation button
            this.m_homeButton = WcmImageLoader.createIconButton(
                    "action/button/Home16.gif",
                    WcmResourceString.s_homeToolTip);

            this.m_homeButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_homeButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_homeButton.setMargin(INSETS0);
            this.m_homeButton.addActionListener(this);

            panel.add(this.m_homeButton);
            panel.add(Box.createRigidArea(HSTRUT5));

            // Version action button
            this.m_versionListButton = WcmImageLoader
                    .createIconToggleButton(
                            "action/button/VersionList16.gif",
                            WcmResourceString.s_versionListToolTip);

            this.m_versionListButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_versionListButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_versionListButton.setMargin(INSETS0);
            // The version list button stays disabled until a type 4 item is selected.
            this.m_versionListButton.setEnabled(false);
            this.m_versionListButton.setSelected(false);
            this.m_versionListButton.addActionListener(this);

            panel.add(this.m_versionListButton);
            panel.add(Box.createRigidArea(HSTRUT5));

            // List view button
            this.m_listViewButton = new JToggleButton(WcmImageLoader.createImageIcon("action/button/ViewList16.gif")) {
                /**
                 * this view button is only focus traversable while not
                 * selected
                 */
                public boolean isFocusTraversable() {
                    // The selected view button is skipped in focus traversal; only the other one
                    // can take focus.
                    return !WcmDlgBrowsePanel.this.m_listViewButton.isSelected();
                }
            };

            this.m_listViewButton.setMargin(new Insets(0, 0, 0, 0));
            this.m_listViewButton.setToolTipText(WcmResourceString.s_listToolTip);
            this.m_listViewButton.setActionCommand(WcmResourceString.s_listToolTip);
            this.m_listViewButton.setEnabled(true);
            // List view is the starting choice, so leaving versions mode before any view change
            // restores the list view.
            this.m_listViewButton.setSelected(true);
            this.m_listViewButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_listViewButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_listViewButton.setMargin(INSETS0);
            this.m_listViewButton.addActionListener(this);
            panel.add(this.m_listViewButton);

            // Detail view button
            this.m_detailViewButton = new JToggleButton(WcmImageLoader.createImageIcon("action/button/ViewDetails16.gif")) {
                /**
                 * this view button is only focus traversable while not
                 * selected
                 */
                public boolean isFocusTraversable() {
                    return !WcmDlgBrowsePanel.this.m_detailViewButton.isSelected();
                }
            };

            this.m_detailViewButton.setMargin(new Insets(0, 0, 0, 0));
            this.m_detailViewButton
                    .setToolTipText(WcmResourceString.s_detailsToolTip);
            this.m_detailViewButton.setActionCommand(WcmResourceString.s_detailsToolTip);
            this.m_detailViewButton.setSelected(false);
            this.m_detailViewButton.setEnabled(true);
            this.m_detailViewButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_detailViewButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_detailViewButton.setMargin(INSETS0);
            this.m_detailViewButton.addActionListener(this);

            panel.add(this.m_detailViewButton);
            panel.add(Box.createRigidArea(HSTRUT5));

            // Make it look like a radio button
            final ButtonGroup bg = new ButtonGroup();
            // The group makes list and detail mutually exclusive. turnOffVersionsMode relies on
            // exactly one of them being selected.
            bg.add(this.m_listViewButton);
            bg.add(this.m_detailViewButton);

            // New Folder action button
            this.m_newFolderButton = WcmImageLoader.createIconButton(
                    "action/button/NewFolder16.gif", WcmResourceString.s_addNewFolder);
            // New folder stays disabled until setCurrentDirectory finds a type 2 or type 3
            // directory.
            this.m_newFolderButton.setEnabled(false);

            this.m_newFolderButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_newFolderButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_newFolderButton.setMargin(INSETS0);
            this.m_newFolderButton.addActionListener(this);

            panel.add(this.m_newFolderButton);

            // Delete action button
            this.m_deleteButton = WcmImageLoader.createIconButton(
                    "action/Delete16.gif", WcmResourceString.s_delete);
            this.m_deleteButton.setEnabled(false);
            this.m_deleteButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_deleteButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_deleteButton.setMargin(INSETS0);
            this.m_deleteButton.addActionListener(this);

            panel.add(this.m_deleteButton);

            // Properties view button
            this.m_propertiesButton = WcmImageLoader.createIconButton(
                    "action/Properties16.gif", WcmResourceString.s_properties);
            this.m_propertiesButton.setEnabled(false);
            this.m_propertiesButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_propertiesButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_propertiesButton.setMargin(INSETS0);
            this.m_propertiesButton.addActionListener(this);

            panel.add(this.m_propertiesButton);

            // Refresh view button
            this.m_refreshButton = WcmImageLoader.createIconButton(
                    "action/button/Refresh16.gif", WcmResourceString.s_refreshToolTip);
            this.m_refreshButton.setEnabled(true);
            this.m_refreshButton.setAlignmentX(Component.LEFT_ALIGNMENT);
            this.m_refreshButton.setAlignmentY(Component.CENTER_ALIGNMENT);
            this.m_refreshButton.setMargin(INSETS0);
            this.m_refreshButton.addActionListener(this);

            panel.add(this.m_refreshButton);
        } catch (final Exception ex) {
            // Don't care
        }

        // Return the completed panel
        return panel;
    }

    /**
     * create the panel for the buttons and front panel stuff
     * 
     * @return button panel
     */
    private JPanel getButtonPanel() {
        JPanel mainPanel = null;
        JPanel upPanel = null;
        JPanel downPanel = null;
        WcmDlgItemChooserDialog itemChooserDialog = null;

        // Make the layout of infra structure simple
        final GridBagConstraints gbConst = new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1,
                0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(
                        5, 0,
                        5, 0), 0, 0);

        try {
            // Spacer panel above the buttons
            upPanel = new JPanel();
            // The upper panel sits in the center and takes any extra height, which pushes the
            // buttons to the bottom.
            upPanel.add(Box.createVerticalBox());

            downPanel = new JPanel();
            // The shared constraints have a relative row, so every component added with them
            // stacks below the previous one in column 0, with 5 pixels above and below.
            downPanel.setLayout(new GridBagLayout());

            itemChooserDialog = this.m_selectionPanel.getItemChooserDialog();

            // Others button
            if (itemChooserDialog.isBrowseOthers()) {
                // Others button text
                this.m_othersButton = new JButton(WcmResourceString.s_others);

                this.m_othersButton
                        .setMnemonic(this.getOthersButtonMnemonic(itemChooserDialog));
                this.m_othersButton.addActionListener(this);

                // set the tooltip
                this.m_othersButton
                        .setToolTipText(this
                                .getOthersButtonToolTipText(itemChooserDialog));

                downPanel.add(this.m_othersButton, gbConst);
            }

            // Open mode choice panel
            if (itemChooserDialog.isBrowseToOpen()) {
                // panel describing how to open the file
                final JPanel openAs = new JPanel();
                // If the resource string gives no dimension, 100 by 80 is used.
                Dimension dim = WcmStringUtil.stringToDimension(WcmResourceString.s_openAsPanelDim);
                if (dim == null){
                    dim = new Dimension(100, 80);
                }
                openAs.setPreferredSize(dim);
                openAs.setLayout(new BoxLayout(openAs, BoxLayout.Y_AXIS));
                openAs.setBorder(new TitledBorder(WcmResourceString.s_openAs));

                // indicate desire to check out
                this.m_checkoutRadioButton = new JRadioButton(WcmResourceString.s_checkOut);
                this.m_checkoutRadioButton.addActionListener(this);
                // Both open-mode radios stay disabled until setSelectedItem sees a type 4 item.
                this.m_checkoutRadioButton.setEnabled(false);
                openAs.add(this.m_checkoutRadioButton);

                // indicate desire to copy the current document
                this.m_copyRadioButton = new JRadioButton(WcmResourceString.s_copy);
                this.m_copyRadioButton.addActionListener(this);
                this.m_copyRadioButton.setEnabled(false);
                openAs.add(this.m_copyRadioButton);

                // Make it look like a radio button
                final ButtonGroup bg = new ButtonGroup();
                bg.add(this.m_checkoutRadioButton);
                bg.add(this.m_copyRadioButton);

                // Lay it out
                downPanel.add(openAs, gbConst);
            }

            // Display release choice panel if instructed
            if (itemChooserDialog.isShowVersionChoice()) {
                this.m_versionChoice = new JPanel();
                this.m_versionChoice.setLayout(new BoxLayout(
                        this.m_versionChoice, BoxLayout.Y_AXIS));
                this.m_versionChoice.setBorder(new TitledBorder(
                        WcmResourceString.s_versionChoice));

                // Released version please
                this.m_releasedRadioButton = new JRadioButton(WcmResourceString.s_released);
                this.m_releasedRadioButton.setEnabled(false);
                this.m_versionChoice.add(this.m_releasedRadioButton);

                // Current version please
                this.m_currentRadioButton = new JRadioButton(WcmResourceString.s_current);
                this.m_currentRadioButton.setEnabled(false);
                // At this point the check-out radio, if it exists, is still unselected, so
                // isReleasedChoiceAvailable returns true and Current starts out unselected. This
                // line must come after the open-as panel is built, because the result depends on
                // whether m_checkoutRadioButton exists.
                this.m_currentRadioButton.setSelected(!this
                        .isReleasedChoiceAvailable());
                this.m_versionChoice.add(this.m_currentRadioButton);

                // Make it look like a radio button
                final ButtonGroup bg = new ButtonGroup();
                bg.add(this.m_releasedRadioButton);
                bg.add(this.m_currentRadioButton);

                // Lay it out
                downPanel.add(this.m_versionChoice, gbConst);

                // Initially hidden until a selection is made
                this.m_versionChoice.setVisible(false);
            }

            // Open button text
            if (this.isSelectFolderDialog()) {
                this.m_openButton = new JButton(WcmResourceString.s_open,WcmImageLoader
                        .createImageIcon("action/OpenFolder16.gif"));

                this.m_openButton
                        .setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.s_openNMonic));

                // set the tooltip
                this.m_openButton
                        .setToolTipText(WcmResourceString.s_openDirectoryToolTip);
            } else {
                this.m_openButton = new JButton(this
                        .getApproveButtonText(itemChooserDialog));

                this.m_openButton
                        .setMnemonic(this.getApproveButtonMnemonic(itemChooserDialog));

                // set the tooltip
                this.m_openButton
                        .setToolTipText(this
                                .getApproveButtonToolTipText(itemChooserDialog));
            }

            this.m_openButton.addActionListener(this);
            // Open starts disabled and is enabled once an item is selected.
            this.m_openButton.setEnabled(false);

            downPanel.add(this.m_openButton, gbConst);

            // Select button text
            if (this.isSelectFolderDialog()) {
                this.m_selectButton = new JButton(WcmResourceString.s_select);

                this.m_selectButton
                        .setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.s_selectNMonic));

                this.m_selectButton.addActionListener(this);

                // set the tooltip
                this.m_selectButton
                        .setToolTipText(WcmResourceString.s_acceptItemToolTip);
                // Select starts disabled and is enabled only for a qualifying folder.
                this.m_selectButton.setEnabled(false);

                downPanel.add(this.m_selectButton, gbConst);
            }

            // Cancel button text
            this.m_cancelButton = new JButton(WcmResourceString.s_cancel);

            this.m_cancelButton
                    .setMnemonic(WcmStringUtil.stringToMnemonic(WcmResourceString.s_cancelNMonic));

            // set the tooltip
            if (itemChooserDialog.getBrowseMode() == 3) {
                this.m_cancelButton
                        .setToolTipText(WcmResourceString.s_abortFolderChooserDialog);
            } else {
                this.m_cancelButton
                        .setToolTipText(WcmResourceString.s_cancelButtonToolTip);
            }

            this.m_cancelButton.addActionListener(this);

            downPanel.add(this.m_cancelButton, gbConst);

            // Init the main panel and stack the up and down panel now
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());

            mainPanel.add(upPanel, BorderLayout.CENTER);
            mainPanel.add(downPanel, BorderLayout.SOUTH);
        } catch (final Exception ex) {
            // Nothing to do
        }

        // Returned panel
        return mainPanel;
    }

    /**
     * Gets the text on the approve button.
     * 
     * @param itemChooserDialog
     *            item chooser dialog
     */
    private String getApproveButtonText(final WcmDlgItemChooserDialog itemChooserDialog) {
        // Check for override
        final String buttonText = itemChooserDialog.getApproveButtonText();
        // Only null means no override, so an empty string is used as the label. The tooltip, by
        // contrast, also rejects empty text.
        if (buttonText != null) {
            return buttonText;
        }

        // Nope, expected label based on dialog type
        switch (itemChooserDialog.getBrowseMode()) {
        case 1:
            return WcmResourceString.s_select;

        case 2:
        case 5:
            return WcmResourceString.s_open;

        case 3:
            return WcmResourceString.s_open;

        default:
            // Browse modes other than 1, 2, 3 and 5 get the literal "???" as label.
            return "???";
        }
    }

    /**
     * Get the mnemonic for the approve button.
     * 
     * @param itemChooserDialog
     *            item chooser dialg
     * @return approve button mmemonic character
     */
    private int getApproveButtonMnemonic(
            final WcmDlgItemChooserDialog itemChooserDialog) {
        // See if caller has specified an override
        final int nMnemonic = itemChooserDialog.getApproveButtonMnemonic();
        // Both -1 and 0 count as no override.
        if ((nMnemonic == -1) || (nMnemonic == 0)) {
            // Determine based on mode
            switch (itemChooserDialog.getBrowseMode()) {
            case 1:
                return WcmStringUtil.stringToMnemonic(WcmResourceString.s_selectNMonic);

            case 2:
            case 5:
                return WcmStringUtil.stringToMnemonic(WcmResourceString.s_openNMonic);

            case 3:
                return WcmStringUtil.stringToMnemonic(WcmResourceString.s_openNMonic);

            default:
                // -1 is returned for browse modes without a default mnemonic.
                return -1;
            }
        }
        return nMnemonic;
    }

    /**
     * Get the mnemonic for the "others" button.
     * 
     * @param itemChooserDialog
     *            item chooser dialoog
     * @return "others" button mmemonic character
     */
    private int getOthersButtonMnemonic(
            final WcmDlgItemChooserDialog itemChooserDialog) {
        return WcmStringUtil.stringToMnemonic(WcmResourceString.s_othersNMonic);
    }

    /**
     * Gets the tooltip text on the approve button.
     * 
     * @param itemChooserDialog
     *            item chooser dialog
     */
    private String getApproveButtonToolTipText(
            final WcmDlgItemChooserDialog itemChooserDialog) {
        // Check for override
        final String tooltipText = itemChooserDialog.getApproveButtonToolTipText();
        if ((tooltipText != null) && (tooltipText.length() > 0)) {
            return tooltipText;
        }

        // Nope, expected label based on dialog type
        switch (itemChooserDialog.getBrowseMode()) {
        case 1:
            return WcmResourceString.s_openItemToolTip;

        case 2:
            return WcmResourceString.s_openItemToolTip;

        case 3:
            return WcmResourceString.s_openDirectoryToolTip;

        default:
            // Mode 5 has no case here, so it gets no tooltip even though its label is s_open.
            return null;
        }
    }

    /**
     * Gets the tooltip text on the "others" button.
     * 
     * @param itemChooserDialog
     *            item chooser dialog
     */
    private String getOthersButtonToolTipText(
            final WcmDlgItemChooserDialog itemChooserDialog) {
        // Check for override
        final String tooltipText = itemChooserDialog.getOthersButtonToolTipText();
        if (tooltipText != null) {
            return tooltipText;
        }

        // No default tooltip
        return null;
    }

    /**
     * Check if the selected curSelection item can open.
     * 
     * @param selectedItem
     *            selected item
     * @return true if the item can be opened or selected
     */
    private boolean isApprovableItem(final WcmDlgItemImpl selectedItem) {
        // Filter valid item types (no fake items)
        if ((selectedItem == null)
                || (selectedItem.getItemType() == 1)) {
            // Null and type 1 items cannot be approved; every other type can.
            return false;
        }

        // valid item
        return true;
    }

    /**
     * Check if the selected curSelection item can view properties.
     * 
     * @param selectedItem
     *            selected item
     * @return true if the item can view properties
     */
    private boolean canViewProperties(final WcmDlgItemImpl selectedItem) {
        // Filter valid item types
        if (selectedItem == null) {
            // Properties are available only for types 3, 4 and 5.
            return false;
        } else if ((selectedItem.getItemType() != 4)
                && (selectedItem.getItemType() != 5)
                && (selectedItem.getItemType() != 3)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if the specified folder can contain other folders.
     * 
     * @param dir
     *            directory item
     * @return true if new folder allowed
     */
    private boolean canContainFolder(final WcmDlgItemImpl dir) {
        // No directory
        if (dir == null) {
            // New folders are allowed only inside type 2 or type 3 items.
            return false;
        }
        // Can not contain folders
        else if ((dir.getItemType() != 2)
                && (dir.getItemType() != 3)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * If the contents is changed, check if too many items to display or not.
     * 
     * @param tmEvent
     *            table model event
     */
    public void tableChanged(final TableModelEvent tmEvent) {

        // Only events from the directory model switch the over-max message, which is shown exactly
        // while isItemsOverMax is true.
        if (tmEvent.getSource() == this.m_contentsPane.getDlgDirectoryModel()) {
            if (this.m_contentsPane.getDlgDirectoryModel().isItemsOverMax()) {
                this.m_jtxOverMax.setVisible(true);
            }

            else {
                this.m_jtxOverMax.setVisible(false);
            }
        }
    }

    /**
     * Delete is a bit restrited; cannot delete a document version Can delete
     * folder, or the current version of a document (will delete entire document
     * and history).
     */
    public boolean isDeletableItem(final WcmDlgItemImpl selectedItem) {
        // A type 4 item is deletable only when its parent is not type 4 as well, that is, when it
        // is not listed inside a version list. Types 3 and 5 are always deletable, and every other
        // type is not.
        boolean bDeletable = false;
        if (selectedItem == null) {
            return false;
        }
        if (selectedItem.getItemType() == 4) {
            final WcmDlgItemImpl parent = selectedItem.getParent();
            // For type 4 the parent is dereferenced without a null check.
            if (parent.getItemType() != 4) {
                // current version
                bDeletable = true;
            }
        } else if (selectedItem.getItemType() == 3) {
            bDeletable = true;
        } else if (selectedItem.getItemType() == 5) {
            bDeletable = true;
        }
        return bDeletable;
    }

    /**
     * refresh the current directory.
     * 
     * @param itemDialog
     *            item chooser dialog
     * @param bClearSelection -
     * 			  if true set row selection to -1
     */
    public void refreshContents(final WcmDlgItemChooserDialog itemDialog,
            boolean bClearSelection) {
        final WcmDlgItemImpl dir = this.m_selectionPanel.getCurrentDirectory();

        // In versions mode the row remembered on the current directory picks the item whose
        // version list is reloaded, instead of reloading the directory itself.
        if (this.m_versionListButton.isSelected()) {
            // get the version history
            final int idx = dir.getLastSelectedRow();
            final WcmDlgItemImpl docItem = dir.getContents()[idx];

            docItem.clearContents();

            if (docItem.getItemType() == 4) {
                try {
                    if (this.m_contentsPane != null) {
                        this.m_contentsPane.displayContents(docItem);
                    }
                    if (bClearSelection) {
                    	// -1 means no row is selected, so the buttons that need a selection are
                    	// turned off to match.
                    	docItem.setLastSelectedRow(-1);
                    	disableSelectionContextButtons();
                    }
                }
                catch (final Exception ex) {
                    WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(), itemDialog.getTitle());
                    // A failure while reloading the version list cancels the whole dialog, not
                    // just the refresh.
                    this.m_selectionPanel.onCancel();
                }
            } else {
                System.out.println(" No version list on this item " + docItem.getLabel());
            }
        } else {
            dir.clearContents();
            try {
            	if (bClearSelection) {
            		// This must be reset before setCurrentDirectory, which reads the remembered
            		// row and disables Open when it is negative.
            		dir.setLastSelectedRow(-1);
            		disableSelectionContextButtons();
            	}	
                // Besides showing the contents, this leaves versions mode and adds the directory
                // to the combo model again.
                this.setCurrentDirectory(dir);
            } catch (final WcmException ex) {
                WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(), itemDialog.getTitle());
            }
        }
    }

    /**
     * Disable the buttons that depend on a selection
     */
	private void disableSelectionContextButtons() {
        if (this.m_checkoutRadioButton != null) {
            this.m_checkoutRadioButton.setEnabled(false);
            this.m_checkoutRadioButton.setSelected(false);
        }

        if (this.m_copyRadioButton != null) {
            this.m_copyRadioButton.setEnabled(false);
            this.m_copyRadioButton.setSelected(false);
        }

        this.m_deleteButton.setEnabled(false);

        this.m_openButton.setEnabled(false);

        // clear properties
        this.m_propertiesButton.setEnabled(false);
	}

    /**
     * Can it select a folder
     * 
     * @return true if it's a select folder dialog
     */
    private boolean isSelectFolderDialog() {
        // Can we select folder
        return ((this.m_selectionPanel.getItemChooserDialog().getBrowseMode() == 3) |

        ((this.m_selectionPanel.getItemChooserDialog().getBrowseMode() == 1)
                && this.m_selectionPanel.getItemChooserDialog()
                        .isDirectorySelectionEnabled()) |

        ((this.m_selectionPanel.getItemChooserDialog().getBrowseMode() == 5)
                && this.m_selectionPanel.getItemChooserDialog()
                        .isDirectorySelectionEnabled()));

    }

    /**
     * toggle to version mode for this item
     * 
     * @param itemDialog
     *            item chooser dialog
     */
    private void performVersionList(final WcmDlgItemChooserDialog itemDialog) {
        // The toggle has already changed state when its action fires, so isSelected is the new
        // state.
        if (this.m_versionListButton.isSelected()) {
            // Turn on versions mode
            this.turnOnVersionsMode();

            // Get the item selected
            final WcmDlgItemImpl item = this.m_selectionPanel.getSelectedItem();

            // Only type 4 items have a version list. For any other type, versions mode is turned
            // off again straight away.
            if (item.getItemType() == 4) {
                try {
                    if (this.m_contentsPane != null) {
                        this.m_contentsPane.displayContents(item);
                    }

                    // Select the last version
                    this.m_contentsPane.setRowSelection(item.getContaineeCount() - 1);
                }
                catch (final Exception ex) {
                    // On failure the list or detail view is restored and the dialog is cancelled.
                    WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(), itemDialog.getTitle());

                    // Also turn off versions mode
                    this.turnOffVersionsMode();
                    this.m_selectionPanel.onCancel();
                }
            } else {
                // Turn off versions mode, this isn't a document
                this.turnOffVersionsMode();

                System.out.println(" No version list on this item " + item.getLabel());
            }

            // Must be toggling off
        } else {
            // Turn off versions mode
            this.turnOffVersionsMode();

            // redisplay the current contents
            this.redisplayCurrentContents(itemDialog);
        }
    }

    // ============================================================================

    /**
     * Window event handler for file chooser
     */
    class WindowHandler extends WindowAdapter {
        /**
         * After opening the dialog, set focus to the directory combo box.
         * 
         * @param e
         *            unused window event
         */
        public void windowOpened(final WindowEvent e) {
            // put focus here
            WcmDlgBrowsePanel.this.m_directoryComboBox.requestFocus();
        }
    }

    /**
     * is the root folder selectable
     * 
     * @return true if the root folder may be selected
     */
    private boolean isRootFolderSelectable() {
        // Get the item chooser dialog
        final WcmDlgItemChooserDialog itemDialog = this.m_selectionPanel.getItemChooserDialog();

        // return the results
        return itemDialog.isRootFolderSelectable();
    }

    /**
     * turn on versions mode
     */
    private void turnOnVersionsMode() {

        // Disbable list and detail view while in versions mode
        this.m_listViewButton.setEnabled(false);
        // List and detail are disabled while versions are shown, and the version choice is cleared
        // and hidden.
        this.m_detailViewButton.setEnabled(false);

        // hide the version choice panel
        if (this.m_versionChoice != null) {
            this.m_versionChoice.setVisible(false);

            this.m_releasedRadioButton.setSelected(false);
            this.m_releasedRadioButton.setEnabled(false);
            this.m_currentRadioButton.setSelected(false);
            this.m_currentRadioButton.setEnabled(false);
        }

        this.m_contentsPane.switchToVersionsView();
    }

    /**
     * turn off versions mode
     */
    private void turnOffVersionsMode() {
        // Enable list and detail view no longer in version mode
        this.m_listViewButton.setEnabled(true);
        this.m_detailViewButton.setEnabled(true);

        // Now give them the most recently selected view again
        if (this.m_listViewButton.isSelected()) {
            // The ButtonGroup keeps exactly one of list and detail selected, so if list is not
            // selected the previous view was detail.
            this.m_contentsPane.switchToListView();
        } else {
            this.m_contentsPane.switchToDetailView();
        }
    }

    /**
     * redisplay list of items in current location
     * 
     * @param itemDialog
     *            item chooser dialog
     */
    private void redisplayCurrentContents(final WcmDlgItemChooserDialog itemDialog) {
        // Capture selected directory
        final WcmDlgItemImpl dirItem = (WcmDlgItemImpl) this.m_directoryComboBox
                .getSelectedItem();

        // redisplay the current contents
        try {
            if (this.m_contentsPane != null) {
                this.m_contentsPane.displayContents(dirItem);
            }
            // Restores the row last remembered for the directory shown in the combo box.
            this.m_contentsPane.setRowSelection(dirItem.getLastSelectedRow());
        }
        catch (final WcmException ex) {
            WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(), itemDialog.getTitle());
        }
    }

    /**
     * Whether the released version may be chosen; not available when opening
     * for check out.
     */
    private boolean isReleasedChoiceAvailable() {
        // No open mode choice
        if (this.m_checkoutRadioButton == null) {
            // Without an open-as panel, nothing rules out the released version.
            return true;
        }

        // The according to open mode
        else if (this.m_checkoutRadioButton.isSelected()) {
            // Check out mode can only get the current version
            return false;
        }

        // Free to select what version they want
        return true;
    }
}
