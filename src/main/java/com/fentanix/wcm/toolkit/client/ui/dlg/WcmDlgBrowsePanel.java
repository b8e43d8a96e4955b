/*
 * Builds and drives the browsing area of an item chooser dialog. It has a toolbar with a directory
 * combo box and navigation, view, folder, delete, properties and refresh controls, a contents
 * table with an over-limit notice, and a side column of option panels with approve and cancel
 * buttons. The buttons, the combo box and the open-as radio buttons all report to actionPerformed,
 * which either updates this panel directly or hands the request to the shared
 * WcmDlgSelectionPanel. Button enablement is recomputed from the selected item's type number each
 * time setSelectedItem runs, and each directory item remembers its last selected row so later
 * redisplays can restore it. A version-list mode swaps the directory view for one item's version
 * list and locks the list and detail toggles until it is turned off. Several optional components
 * stay null unless the dialog's flags ask for them, so most code that touches them first checks
 * for null or for the matching dialog flag.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.apps.client.search.ui.BidiComboBox;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Container;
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
 * Listens for actions from its own controls and for table model changes on the contents panel's
 * directory model. The model listener is how the over-maximum notice tracks the contents. All
 * components are created once, by the constructor through initLayout.
 */
class WcmDlgBrowsePanel extends JPanel
                            implements ActionListener, TableModelListener
{
    /**
     * Horizontal spacer sizes, 5, 10 and 25 pixels wide and 1 high, used for rigid areas between
     * toolbar items.
     */
    private static final Dimension HSTRUT5  = new Dimension(5, 1);
    private static final Dimension HSTRUT10 = new Dimension(10, 1);
    private static final Dimension HSTRUT25 = new Dimension(25, 1);
    /**
     * Zero insets, so the icon buttons carry no extra margin around their images.
     */
    private static final Insets INSETS0    = new Insets(0, 0, 0, 0);

	//
	// Components
	//
	private JComboBox                     m_directoryComboBox;
	/**
	 * Model behind the directory combo box. It is created with the selection panel's current
	 * directory, and setCurrentDirectory passes each displayed directory to it.
	 */
	private WcmDlgDirectoryComboBoxModel  m_directoryComboBoxModel;
	private JButton                       m_upButton;
	private JButton                       m_homeButton;
	/**
	 * Toggles version-list mode. It is enabled only while an item of type 4 is selected.
	 */
	private JToggleButton                 m_versionListButton;
	private JToggleButton                 m_listViewButton;
	private JToggleButton                 m_detailViewButton;
    private JButton                       m_newFolderButton;
	private JButton                       m_deleteButton;
	private JButton                       m_propertiesButton;
	private JButton                       m_refreshButton;
	/**
	 * Table showing the current directory's contents, or a version list while version-list mode is
	 * on.
	 */
	private WcmDlgContentsPanel           m_contentsPane;
    /**
     * Null unless the dialog allows browsing others.
     */
    private JButton                       m_othersButton;
	private JButton                       m_openButton;
	private JButton                       m_cancelButton;
	/**
	 * The checkout and copy pair exists only in browse-to-open dialogs. Otherwise both stay null
	 * and getMode never returns 1.
	 */
	private JRadioButton                  m_checkoutRadioButton;
	private JRadioButton                  m_copyRadioButton;
    /**
     * Created only when isSelectFolderDialog is true at build time, and null otherwise.
     */
    private JButton                       m_selectButton;
    private JRadioButton                  m_releasedRadioButton;
    private JRadioButton                  m_currentRadioButton;
    /**
     * Panel holding the released and current radio buttons. The panel and both buttons are null
     * unless the dialog shows a version choice.
     */
    private JPanel                        m_versionChoice;
    private WcmDlgSelectionPanel          m_selectionPanel;
    private JPanel                        m_showContentsPanel;
    /**
     * Read-only wrapped text shown above the contents whenever the directory model reports more
     * items than its maximum.
     */
    private JTextArea                     m_jtxOverMax;

    /**
     * Constructor.
     *
     * @param selectionPanel The selectionPanel that contains
     *  the selection function and dialog components
     */
    public WcmDlgBrowsePanel(WcmDlgSelectionPanel selectionPanel)
    {
    	//
        // Set selection panel
        //
    	m_selectionPanel = selectionPanel;

        //
        // Initialize components
        //
        initLayout();

        //
        // Focus the directory combo box when the window opens
        //
        m_selectionPanel.getItemChooserDialog().addWindowListener(
                new WindowHandler());
    }

    /**
     * Returns the selected operating mode.
     *
     * @return Returns 0 (browse mode) if only directories can be selected,
     * 1 (checkout mode) if the checkout option is selected,
     * otherwise 2 (copy mode).
     */
    public int getMode()
    {
    	// Directory-only dialogs report mode 0 whatever the radio buttons show. Mode 1 needs the
    	// checkout button to exist and be selected. Every other case falls to 2, including a
    	// dialog with no open-as panel.
    	if ( m_selectionPanel.getItemChooserDialog().isDirectorySelectionOnly() ) {
    		return 0;
    	}
        else if (       (m_checkoutRadioButton != null)
                    &&  m_checkoutRadioButton.isSelected() )
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }

    /**
     * Returns the selected version choice.
     *
     * @return Returns 1 if the released version is chosen,
     * 2 if the current version is chosen, otherwise 0.
     */
    public int getVersionChoice()
    {
        // A null released button means the version-choice panel was never built, so there is no
        // choice to report.
        if( m_releasedRadioButton == null )
        {
            return 0;
        }
        // For example, after selecting a type 4 item that allows checkout, released is disabled
        // and current is selected, so this returns 2. If neither button is selected, as after a
        // selection of another type, it returns 0.
        if( m_releasedRadioButton.isSelected() )
        {
            return 1;
        }
        else if( m_currentRadioButton.isSelected() )
        {
            return 2;
        }
        else
        {
            return 0;
        }

    }

    /**
     * Sets the current directory.
     * @param currentDirectory The directory displayed in this dialog
     */
    public void setCurrentDirectory(WcmDlgItemImpl currentDirectory)
    	throws WcmException
    {
        // Leaving version-list mode comes first. It re-enables the list and detail toggles and
        // restores the view they show, so the new directory is displayed as a directory and not as
        // a version list. The toggle is then cleared to match.
        turnOffVersionsMode();
        m_versionListButton.setSelected(false);

        if (m_contentsPane != null)
        {
            // If this throws, the exception propagates and the combo box, row selection and New
            // Folder button below are not updated.
            m_contentsPane.displayContents(currentDirectory);
        }

        //
        // Add folder to combo box
        //
        if ( (currentDirectory != null) && (m_directoryComboBoxModel != null) )
        {
            m_directoryComboBoxModel.addItem(currentDirectory);
        }

        //
        // Select row if any was selected
        // previously in this directory.
        //
        int selectedRow = currentDirectory.getLastSelectedRow();
        // Restores the row that setSelectedItem stored on this directory. The value is -1 if
        // refreshContents cleared it or nothing was chosen there.
        m_contentsPane.setRowSelection(selectedRow);

        //
        // If no row is selected, disabled "Open" button.
        //
        if (selectedRow < 0)
        {
            // Open is only disabled here. It is enabled again in setSelectedItem once an item is
            // chosen.
            m_openButton.setEnabled(false);
        }

        //
        // Disable New Folder button if not applicable
        //
        m_newFolderButton.setEnabled(canContainFolder(currentDirectory));

    }

    /**
     * Set selected item in the content panel.
     *
     * @param selectedItem item has been selected.
     */
    public void setSelectedItem(WcmDlgItemImpl selectedItem)
    {
       // A null selection changes nothing, so every button keeps the state left by the previous
       // selection.
       if (selectedItem == null)
       {
            return;
       }

        //
        // Check selected conditions
        //
        m_deleteButton.setEnabled(isDeletableItem(selectedItem));

        // Properties are allowed only for types 3, 4 and 5. Open or approve is allowed for any
        // type except 1.
        m_propertiesButton.setEnabled(canViewProperties(selectedItem));

        m_openButton.setEnabled(isApprovableItem(selectedItem));


        // Document item
        if (selectedItem.getItemType() == 4)
        {
            // The row is read before any refresh. That lets it be reapplied after the parent's
            // contents are reloaded, and stored on the parent further down.
            int curRowSelection = m_contentsPane.getRowSelection();
            // When refreshVersionState returns true, the whole parent directory is reloaded so the
            // table reflects the item's new state.
            if (selectedItem.refreshVersionState())
            {
                try
                    {
                        // Full refresh of the parent, keeping the row selection
                        m_contentsPane.displayContents(
                            selectedItem.getParent());
                        m_contentsPane.setRowSelection(curRowSelection);
                    }
                catch (Exception ex)
                {
                    // A failed reload is written to the console and shown in an error box.
                    // Selection handling then continues, and the row read above is still stored on
                    // the parent.
                    System.out.println(
                        "[Internal Error] failed to update version state " +
                        ex.getMessage());
                    WcmDlgItemChooserDialog itemDialog =
                        m_selectionPanel.getItemChooserDialog();
                    WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(),
                        itemDialog.getTitle());
                }
            }

            // Remembering the row on the parent lets setCurrentDirectory, redisplayCurrentContents
            // and refreshContents select this item again later.
            selectedItem.getParent().setLastSelectedRow(curRowSelection);

            //
            // Can perform version list
            //
            m_versionListButton.setEnabled(true);

            if( (m_checkoutRadioButton != null) &&
                    (m_copyRadioButton != null)  )
            {
                // Checkout is preselected when the item allows it, and otherwise copy is forced.
                // Copy stays enabled in both cases, so the user can always switch to it.
                if (selectedItem.canCheckout())
                {
                    m_checkoutRadioButton.setEnabled(true);
                    m_checkoutRadioButton.setSelected(true);
                    m_copyRadioButton.setSelected(false);
                }
                else
                {
                    m_checkoutRadioButton.setEnabled(false);
                    m_checkoutRadioButton.setSelected(false);
                    m_copyRadioButton.setSelected(true);
                }

                m_copyRadioButton.setEnabled(true);
            }


            // Show Version Choice Buttons ONLY if item selected
            // is a document, and is NOT a version item.
            if( (selectedItem.isVersionItem() == false) &&
                (m_versionChoice != null)               )
            {
                m_versionChoice.setVisible(true);
                // These calls depend on the checkout state set just above. With checkout selected,
                // isReleasedChoiceAvailable is false, so released is disabled and unselected and
                // current is selected. With copy selected, released is enabled and selected
                // instead.
                m_releasedRadioButton.setEnabled(isReleasedChoiceAvailable());
                m_releasedRadioButton.setSelected(isReleasedChoiceAvailable());
                m_currentRadioButton.setSelected(isReleasedChoiceAvailable()==false);
                m_currentRadioButton.setEnabled(true);
            }

        }
        else
        {
            // For example, type 3 enables Select, and type 2 enables it only if the dialog allows
            // root folder selection. Any other type disables it. m_selectButton is created under
            // the same isSelectFolderDialog test.
            if (isSelectFolderDialog())
            {
                // Item type 3 is always selectable, item type 2 only
                // when root folder selection is enabled.
                m_selectButton.setEnabled(selectedItem.getItemType() == 3 ||
                		(isRootFolderSelectable() && selectedItem.getItemType() == 2));
            }

            // Disable version list if not a document item
            m_versionListButton.setSelected(false);
            // Only type 4 items get a version list, so the toggle is cleared and disabled for
            // every other type.
            m_versionListButton.setEnabled(false);

            // Open-as choices apply only to type 4 items, so both radio buttons are cleared and
            // disabled here.
            if (m_checkoutRadioButton != null)
            {
              m_checkoutRadioButton.setSelected(false);
              m_checkoutRadioButton.setEnabled(false);
            }

            if( (m_copyRadioButton != null) )
            {
              m_copyRadioButton.setSelected(false);
              m_copyRadioButton.setEnabled(false);
            }

            // Hide Version Choice Buttons if not a document item
            if(m_versionChoice != null)
            {
                // Hiding the panel and resetting both buttons makes getVersionChoice return 0
                // until a suitable type 4 item is selected again.
                m_versionChoice.setVisible(false);
                m_releasedRadioButton.setSelected(false);
                m_releasedRadioButton.setEnabled(false);
                m_currentRadioButton.setSelected(false);
                m_currentRadioButton.setEnabled(false);
            }
        }
    }

    /**
     * A callback routine that handles action events from the
     * buttons and the directory combo box.
     */
    public void actionPerformed(ActionEvent event)
    {
    	// Fetched once, up front, for the handlers that report errors through the dialog.
    	WcmDlgItemChooserDialog itemDialog = 
    		m_selectionPanel.getItemChooserDialog();

        //
        // Check directory combo box - change directory
        //
        if (event.getSource() == m_directoryComboBox)
        {
        	// Closes the drop-down before the directory change is handed off.
        	m_directoryComboBox.hidePopup();
            WcmDlgItemImpl item = (WcmDlgItemImpl)
                                    m_directoryComboBox.getSelectedItem();

            // Directory changes are routed through the selection panel, which owns the current
            // directory that refreshContents and the Open handler read back.
            m_selectionPanel.setCurrentDirectory(item);
        }

        else if (event.getSource() == m_upButton)
        {
        	m_selectionPanel.changeToParentDirectory();
        }

        else if (event.getSource() == m_homeButton)
        {
        	// Home passes null, and the selection panel decides which directory that stands for.
        	m_selectionPanel.setCurrentDirectory(null);
        }

        // Version List
        // If version list button toggled
        else if (event.getSource() == m_versionListButton)
        {
            // The toggle has already flipped, so its new selected state decides whether
            // version-list mode is entered or left.
            performVersionList(itemDialog);
        }

        else if (event.getSource() == m_listViewButton)
        {
            if (m_contentsPane != null)
            {
              // Switching to list view needs no reload. Switching to detail view, below, also
              // redisplays the combo box's directory.
              m_contentsPane.switchToListView();
            }
        }

        else if (event.getSource() == m_detailViewButton)
        {
            if (m_contentsPane != null)
            {
              m_contentsPane.switchToDetailView();
            }
            // Reloads the directory selected in the combo box and restores its last selected row
            // after the switch.
            redisplayCurrentContents(itemDialog);
        }

        // New Folder
        else if (event.getSource() == m_newFolderButton)
        {
            if (m_selectionPanel != null)
            {
            	m_selectionPanel.addNewFolder();
            }
        }

        // Delete
        else if (event.getSource() == m_deleteButton)
        {
            // Only when deleteItem reports success are delete, properties and version list
            // disabled, since no item remains selected to act on.
            if ((m_selectionPanel != null) &&
                (m_selectionPanel.deleteItem() == true))
            {
                m_deleteButton.setEnabled(false);
                m_propertiesButton.setEnabled(false);
                m_versionListButton.setEnabled(false);
            }
        }

        // Properties
        else if (event.getSource() == m_propertiesButton)
        {
            if (m_selectionPanel != null)
            {
            	m_selectionPanel.showProperties();
            }
        }

        // Refresh
        else if (event.getSource() == m_refreshButton)
        {
            // Passing true clears the remembered selection and the selection-dependent buttons as
            // part of the refresh.
            refreshContents(itemDialog, true);
        }
        else if (event.getSource() == m_othersButton)
        {
            if (m_selectionPanel != null)
            {
        	    m_selectionPanel.onOthers();
            }
        }
        else if (event.getSource() == m_checkoutRadioButton)
        {
            // Update the version choice for the checkout option
            if( m_versionChoice != null )
            {
                // Choosing checkout makes released unavailable: released is disabled and current
                // is selected. The button group then deselects released.
                m_releasedRadioButton.setEnabled(isReleasedChoiceAvailable());
                m_currentRadioButton.setSelected(isReleasedChoiceAvailable()==false);
            }
        }
        else if (event.getSource() == m_copyRadioButton)
        {
            // Update the version choice for the copy option
            if( m_versionChoice != null )
            {
                // Choosing copy enables released and selects it, and the button group deselects
                // current.
                m_releasedRadioButton.setEnabled(isReleasedChoiceAvailable());
                m_releasedRadioButton.setSelected(isReleasedChoiceAvailable());
            }
        }

        // Open
        else if( event.getSource() == m_openButton )
        {
            //
            // Get the selected item
            //
            WcmDlgItemImpl selectedItem = m_selectionPanel.getSelectedItem();
            m_selectionPanel.getCurrentDirectory();

            //
            // If there is an item selected, then open item.
            //
            if ( selectedItem != null ) {

                //
                // If item is a directory or a folder, switch to the directory.
                //
                if (selectedItem.isDirectory())
                {
                    // Directories are entered, not approved, and the return skips the approval
                    // step.
                    m_selectionPanel.setCurrentDirectory(selectedItem);
                    return;
                }

                //
                // If there is a selectedItem in the listBox, then go open it.
                //
                m_selectionPanel.onApprove();

            } else {
                // With nothing selected, the selection panel is told to clear its selection.
                m_selectionPanel.setSelectedItem(null);
            }
        }

        // Select
        else if (event.getSource() == m_selectButton)
        {
            // Select approves the current selection directly, unlike Open, which may first
            // navigate into a directory.
            m_selectionPanel.onApprove();
        }

        // Cancel
        else if (event.getSource() == m_cancelButton)
        {
        	m_selectionPanel.onCancel();
        }

    }

    /**
     * Delegates to the contents panel, where the view mode values are defined.
     */
    public int getViewMode()
    {
        return m_contentsPane.getViewMode();
    }

    /**
     * Picks the button the dialog should treat as default. That is Select in folder-selection
     * dialogs and Open otherwise, matching which buttons getButtonPanel creates.
     */
    public JButton getDefaultButton()
    {
    	if (this.isSelectFolderDialog()==true)
    		return m_selectButton;
    	else
    		return m_openButton;    		
    }
    
    /**
     * An alignment of 0.0 lines toolbar items up at the left edge. 1.0 is used when the parent
     * container has right-to-left orientation. A null parent keeps 0.0.
     */
    private float getPanelAlignment()
    {
        float panelAlignment  = 0.0f;

        // Align to the right for right-to-left orientation
        Container parentContainer = m_selectionPanel.getParentContainer();
        if ((parentContainer != null) &&
             !parentContainer.getComponentOrientation().isLeftToRight())
        {
            panelAlignment  = 1.0f;
        }
        return panelAlignment;
    }

    //
    // Helper methods
    //

    private void initLayout()
    {
        // The parts are built in a fixed order. The toolbar creates the combo box and its model,
        // then the contents panel and side buttons are created, and only after that is the combo
        // box selection set. Any exception is caught and discarded, so the constructor still
        // completes.
        try
        {
            setLayout(new BorderLayout(10, 10));
            add(getToolBarPanel(), BorderLayout.PAGE_START);

            //
            // Warning over the max item count
            //
            m_showContentsPanel = new JPanel(new BorderLayout());
            // The notice text names the filter types the dialog was opened with, as worked out by
            // getItemTypesString.
            String strItemTypes = getItemTypesString(m_selectionPanel.
            	getItemChooserDialog().getFilterTypes());
            m_jtxOverMax = new JTextArea(
            		WcmResourceString.s_itemOverMax.toString(strItemTypes))
            {
                // Keeps the notice out of keyboard focus traversal, since it is informational text
                // and not an input.
                public boolean isFocusTraversable()
                {
                    return false;
                }
            };
            m_jtxOverMax.setLineWrap(true);
            m_jtxOverMax.setWrapStyleWord(true);
            m_jtxOverMax.setEditable(false);
            // Stays hidden until tableChanged sees the model over its maximum.
            m_jtxOverMax.setVisible(false);
            // Takes this panel's background so the notice reads as part of the panel and not as an
            // editable field.
            m_jtxOverMax.setBackground(this.getBackground());

            m_showContentsPanel.add(m_jtxOverMax, BorderLayout.PAGE_START);
            m_contentsPane = new WcmDlgContentsPanel(m_selectionPanel);
            // This registration is what routes directory model changes to tableChanged.
            m_contentsPane.getDlgDirectoryModel().addTableModelListener(this);

            m_showContentsPanel.add(m_contentsPane, BorderLayout.CENTER);
            add(m_showContentsPanel, BorderLayout.CENTER);
            add(getButtonPanel(), BorderLayout.LINE_END);
            // Selects the last entry of the model. This panel is already an action listener on the
            // combo box, so the change reaches actionPerformed. With an empty model the index is
            // -1, which simply clears the selection.
            m_directoryComboBox.setSelectedIndex(
            		m_directoryComboBoxModel.getSize()-1);

        }
        catch (Exception e)
        {
            // ignore
        }
    }
    
    /**
     * For example, {-100, 1160} gives s_search + s_and + s_processDefinition. {5} or an empty
     * array matches nothing and returns the default s_document, as null does. Unrecognized codes
     * are skipped, and s_and is inserted only between recognized names.
     */
    private String getItemTypesString(int[] nTypes)
    {
    	String strTypes = WcmResourceString.s_document;
    	if(nTypes==null)
    		return strTypes;
    	String strTempTypes = "";
    	for(int i=0;i<nTypes.length;i++)
    	{
    		// Search type
    		if(nTypes[i] == -100)
    		{
    			if(strTempTypes.length() > 0)
    				strTempTypes += WcmResourceString.s_and; 
    			strTempTypes += WcmResourceString.s_search; 
    		}
    		// Publish template type
    		else if(nTypes[i] == -101)
    		{
    			if(strTempTypes.length() > 0)
    				strTempTypes += WcmResourceString.s_and; 
    			strTempTypes += WcmResourceString.s_publishTemplate; 
    		}
    		// Process definition type
    		else if(nTypes[i] == 1160)
    		{
    			if(strTempTypes.length() > 0)
    				strTempTypes += WcmResourceString.s_and; 
    			strTempTypes += WcmResourceString.s_processDefinition;
    		}
    	}
    	if(strTempTypes.length() > 0)
    		strTypes = strTempTypes;
    	return strTypes;
    }

    /**
     * Lays the toolbar out along one line: the label, the combo box, then the navigation, view and
     * edit buttons separated by rigid spacers. An exception after the panel is created ends
     * construction early, but the partly filled panel is still returned.
     */
    private JPanel getToolBarPanel()
    {
        JPanel    panel      = null;
        JLabel    label      = null;

        try
        {
            panel = new JPanel();

            panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

            //
            // Direction combo box
            //
            label = new JLabel(WcmResourceString.s_lookin);
        	// stringToMnemonic turns the resource string into the label's mnemonic key.
        	// setLabelFor, below, sends that key to the combo box.
        	label.setDisplayedMnemonic(WcmStringUtil.
        		stringToMnemonic(WcmResourceString.s_lookinNMonic));

            float panelAlignment = getPanelAlignment();
            label.setAlignmentX(panelAlignment);
            label.setAlignmentY(0.5f);

            panel.add(Box.createRigidArea(HSTRUT10));
            panel.add(label);
            panel.add(Box.createRigidArea(HSTRUT10));

            m_directoryComboBox = new BidiComboBox(
            		m_selectionPanel.getComponentOrientation()) ;
            m_directoryComboBox.putClientProperty(
            		"JComboBox.lightweightKeyboardNavigation", "Lightweight");

            label.setLabelFor(m_directoryComboBox);
            m_directoryComboBoxModel =
                    new WcmDlgDirectoryComboBoxModel(
                                m_selectionPanel.getCurrentDirectory());

            m_directoryComboBox.setModel(m_directoryComboBoxModel);
            // The combo box starts with no selection, set before this panel registers as its
            // listener, so this call sends no action to the panel. initLayout selects an entry
            // later.
            m_directoryComboBox.setSelectedIndex(-1);
            m_directoryComboBox.addActionListener(this);
            m_directoryComboBox.setRenderer(new WcmDlgDirectoryComboBoxRenderer());
            m_directoryComboBox.setAlignmentX(panelAlignment);
            m_directoryComboBox.setAlignmentY(0.5f);
            panel.add(m_directoryComboBox);

            panel.add(Box.createRigidArea(HSTRUT10));

            //
            // Toolbar buttons panel
            //

            // "Up One Level"
            m_upButton = WcmImageLoader.createIconButton(
            		"action/button/UpOneLevel16.gif",
            		WcmResourceString.s_upOneLevelToolTip);
            m_upButton.setAlignmentX(panelAlignment);
            m_upButton.setAlignmentY(0.5f);
            m_upButton.setMargin(INSETS0);
            m_upButton.addActionListener(this);
            panel.add(m_upButton);

            // Home
            m_homeButton = WcmImageLoader.createIconButton(
            		"action/button/Home16.gif", WcmResourceString.s_homeToolTip);
            m_homeButton.setAlignmentX(panelAlignment);
            m_homeButton.setAlignmentY(0.5f);
            m_homeButton.setMargin(INSETS0);
            m_homeButton.addActionListener(this);
            panel.add(m_homeButton);

            panel.add(Box.createRigidArea(HSTRUT5));

            // Version List
            m_versionListButton = WcmImageLoader.createIconToggleButton(
            		"action/button/VersionList16.gif",
            		WcmResourceString.s_versionListToolTip);
            m_versionListButton.setAlignmentX(panelAlignment);
            m_versionListButton.setAlignmentY(0.5f);
            m_versionListButton.setMargin(INSETS0);
            // Disabled until setSelectedItem sees a type 4 item.
            m_versionListButton.setEnabled(false);
            m_versionListButton.setSelected(false);
            m_versionListButton.addActionListener(this);
            panel.add(m_versionListButton);

            panel.add(Box.createRigidArea(HSTRUT5));

            // List
            m_listViewButton = new JToggleButton(
            		WcmImageLoader.createImageIcon("action/button/ViewList16.gif"))
            {
                // The view toggle that is already selected is left out of focus traversal. The
                // field is read at call time, after the assignment has completed.
                public boolean isFocusTraversable()
                {
                    return !m_listViewButton.isSelected();
                }
            };
            m_listViewButton.setMargin(new Insets(0, 0, 0, 0));
            m_listViewButton.setToolTipText(WcmResourceString.s_listToolTip);
            m_listViewButton.setActionCommand(WcmResourceString.s_listToolTip);
            m_listViewButton.setEnabled(true);
            // List view is the starting view. The button group below keeps only one of list and
            // detail selected.
            m_listViewButton.setSelected(true);
            m_listViewButton.setAlignmentX(panelAlignment);
            m_listViewButton.setAlignmentY(0.5f);
            m_listViewButton.setMargin(INSETS0);
            m_listViewButton.addActionListener(this);
            panel.add(m_listViewButton);

            // Details
            m_detailViewButton = new JToggleButton(
            		WcmImageLoader.createImageIcon("action/button/ViewDetails16.gif"))
            {
                public boolean isFocusTraversable()
                {
                    return !m_detailViewButton.isSelected();
                }
            };
            m_detailViewButton.setMargin(new Insets(0, 0, 0, 0));
            m_detailViewButton.setToolTipText(WcmResourceString.s_detailsToolTip);
            m_detailViewButton.setActionCommand(
            		WcmResourceString.s_detailsToolTip);
            m_detailViewButton.setSelected(false);
            m_detailViewButton.setEnabled(true);
            m_detailViewButton.setAlignmentX(panelAlignment);
            m_detailViewButton.setAlignmentY(0.5f);
            m_detailViewButton.setMargin(INSETS0);
            m_detailViewButton.addActionListener(this);
            panel.add(m_detailViewButton);

            panel.add(Box.createRigidArea(HSTRUT5));

            // Grouping List View and Detail View Buttons
            ButtonGroup bg = new ButtonGroup();
            // Grouping list and detail makes them mutually exclusive, which turnOffVersionsMode
            // relies on to choose a view.
            bg.add(m_listViewButton);
            bg.add(m_detailViewButton);

            // New Folder
            m_newFolderButton = WcmImageLoader.createIconButton(
            		"action/button/NewFolder16.gif",
            		WcmResourceString.s_addNewFolder);
            // New Folder, Delete and Properties start disabled. setCurrentDirectory and
            // setSelectedItem enable them according to the directory or item type.
            m_newFolderButton.setEnabled(false);
            m_newFolderButton.setAlignmentX(panelAlignment);
            m_newFolderButton.setAlignmentY(0.5f);
            m_newFolderButton.setMargin(INSETS0);
            m_newFolderButton.addActionListener(this);
            panel.add(m_newFolderButton);

            // Delete
            m_deleteButton = WcmImageLoader.createIconButton(
            		"action/Delete16.gif", WcmResourceString.s_delete);
        	m_deleteButton.setEnabled(false);
            m_deleteButton.setAlignmentX(panelAlignment);
            m_deleteButton.setAlignmentY(0.5f);
            m_deleteButton.setMargin(INSETS0);
            m_deleteButton.addActionListener(this);
            panel.add(m_deleteButton);

            // Properties
            m_propertiesButton = WcmImageLoader.createIconButton(
            		"action/Properties16.gif", WcmResourceString.s_properties);
            m_propertiesButton.setEnabled(false);
            m_propertiesButton.setAlignmentX(panelAlignment);
            m_propertiesButton.setAlignmentY(0.5f);
            m_propertiesButton.setMargin(INSETS0);
            m_propertiesButton.addActionListener(this);
            panel.add(m_propertiesButton);

            //refresh
            m_refreshButton = WcmImageLoader.createIconButton(
            		"action/button/Refresh16.gif",
            		WcmResourceString.s_refreshToolTip);
        	m_refreshButton.setEnabled(true);
            m_refreshButton.setAlignmentX(panelAlignment);
            m_refreshButton.setAlignmentY(0.5f);
            m_refreshButton.setMargin(INSETS0);
            m_refreshButton.addActionListener(this);
            panel.add(m_refreshButton);

        }
        catch (Exception e)
        {
            // Ignore
        }

        return panel;
    }

    /**
     * Stacks the optional panels and the Open, Select and Cancel buttons in one GridBag column.
     * downPanel sits at the bottom of mainPanel, and the empty upPanel fills the space above it.
     * Any exception leaves mainPanel null, and that null is returned.
     */
    private JPanel getButtonPanel()
    {
        JPanel mainPanel = null;
        JPanel upPanel   = null;
        JPanel downPanel = null;

    	WcmDlgItemChooserDialog itemChooserDialog = null;

        // Initialize layout constraints for the other widgets
        GridBagConstraints gbConst = new GridBagConstraints(0,   // x
                                               GridBagConstraints.RELATIVE,           // y
                                               1,               // width
                                               1,               // height
                                               0.0,             // weight x
                                               0.0,             // weight y
                                               GridBagConstraints.FIRST_LINE_START, // anchor
                                               GridBagConstraints.HORIZONTAL, // fill
                                               new Insets(5, 0, 5, 0),        // inset
                                               0,               // pad x
                                               0 );             // pad y

        try
        {
            upPanel = new JPanel();
            upPanel.add(Box.createVerticalBox());

            downPanel = new JPanel();
            downPanel.setLayout(new GridBagLayout());

            //
            // Others button
            //

       		itemChooserDialog = m_selectionPanel.getItemChooserDialog();

        	//
        	// Add Others button only when permitted
        	//
       		if (itemChooserDialog.isBrowseOthers())
            {
        		m_othersButton = new JButton(WcmResourceString.s_others);
    	        m_othersButton.setMnemonic(getOthersButtonMnemonic(itemChooserDialog));
                m_othersButton.addActionListener(this);
                m_othersButton.setToolTipText(getOthersButtonToolTipText(
                    itemChooserDialog));

                // One constraints object serves every add. With gridy RELATIVE, each component
                // lands below the previous one in column 0, filled horizontally with 5 pixels
                // above and below. GridBagLayout copies the constraints on each add, so reusing
                // the object is fine.
                downPanel.add(m_othersButton, gbConst);
            }

            //
            // Add Open As Panel when permitted
            //
            if (itemChooserDialog.isBrowseToOpen())
            {
                JPanel openAs = new JPanel();
                Dimension dim =
                    WcmStringUtil.stringToDimension(WcmResourceString.s_openAsPanelDim);
                // When stringToDimension cannot turn the resource string into a size it yields
                // null, and 100 by 80 is used instead.
                if (dim == null)
                {
                    dim = new Dimension(100, 80);
                }
                openAs.setPreferredSize(dim);
                openAs.setLayout(new BoxLayout(openAs, BoxLayout.PAGE_AXIS));
                openAs.setBorder(new TitledBorder(WcmResourceString.s_openAs));

                // "Check out document" radio button
                m_checkoutRadioButton = new JRadioButton(WcmResourceString.s_checkOut);
                m_checkoutRadioButton.addActionListener(this);
                m_checkoutRadioButton.setEnabled(false);
                openAs.add(m_checkoutRadioButton);

                // "Copy document" radio button
                m_copyRadioButton = new JRadioButton(WcmResourceString.s_copy);
                m_copyRadioButton.addActionListener(this);
                m_copyRadioButton.setEnabled(false);
                openAs.add(m_copyRadioButton);

                // Group "Check out" and "Copy" radio buttons
                ButtonGroup bg = new ButtonGroup();
                bg.add(m_checkoutRadioButton);
                bg.add(m_copyRadioButton);

                downPanel.add(openAs, gbConst);

            }

            //
            // Add Version Choice Panel when permitted
            //
            if (itemChooserDialog.isShowVersionChoice())
            {
                m_versionChoice = new JPanel();
                m_versionChoice.setLayout(new BoxLayout(m_versionChoice, BoxLayout.PAGE_AXIS));
                m_versionChoice.setBorder(new TitledBorder(WcmResourceString.s_versionChoice));

                // "Version choice released" radio button
                m_releasedRadioButton = new JRadioButton(WcmResourceString.s_released);
                m_releasedRadioButton.setEnabled(false);
                m_versionChoice.add(m_releasedRadioButton);

                // "Version choice current" radio button
                m_currentRadioButton = new JRadioButton(WcmResourceString.s_current);
                m_currentRadioButton.setEnabled(false);
                // Here the checkout button is either absent or freshly created and unselected, so
                // isReleasedChoiceAvailable returns true and current starts unselected.
                m_currentRadioButton.setSelected(isReleasedChoiceAvailable()==false);
                m_versionChoice.add(m_currentRadioButton);

                // Group "Released" and "Current" radio buttons
                ButtonGroup bg = new ButtonGroup();
                bg.add(m_releasedRadioButton);
                bg.add(m_currentRadioButton);

                downPanel.add(m_versionChoice, gbConst);
                // Added to the layout but hidden until setSelectedItem picks a type 4 item that is
                // not a version item.
                m_versionChoice.setVisible(false);
            }

            //
            // "Open" Button
            //
            if (isSelectFolderDialog())
            {
                // Folder dialogs get a fixed Open label and folder icon. Other dialogs take the
                // application-supplied or per-mode approve text, mnemonic and tooltip.
                m_openButton = new JButton(WcmResourceString.s_open,
                                        WcmImageLoader.
                                        createImageIcon("action/OpenFolder16.gif"));
	        	m_openButton.setMnemonic(WcmStringUtil.
		        		stringToMnemonic(WcmResourceString.s_openNMonic));
                m_openButton.setToolTipText(WcmResourceString.s_openDirectoryToolTip);

            }
        	else
        	{
	            m_openButton = new JButton(getApproveButtonText(itemChooserDialog));
	            m_openButton.setMnemonic(getApproveButtonMnemonic(itemChooserDialog));
	            m_openButton.setToolTipText(getApproveButtonToolTipText(
	                itemChooserDialog));
        	}
            m_openButton.addActionListener(this);
            // Starts disabled. setSelectedItem enables it for any selected item that is not of
            // type 1.
            m_openButton.setEnabled(false);
            downPanel.add(m_openButton, gbConst);

            //
            // "Select" Button
            //
            if (isSelectFolderDialog())
            {
                m_selectButton = new JButton(WcmResourceString.s_select);
                m_selectButton.setMnemonic(WcmStringUtil.
		        		stringToMnemonic(WcmResourceString.s_selectNMonic));
                m_selectButton.addActionListener(this);
                m_selectButton.setToolTipText(
                    WcmResourceString.s_acceptItemToolTip);

                m_selectButton.setEnabled(false);
                downPanel.add(m_selectButton, gbConst);
            }

            // "Cancel" Button
            m_cancelButton = new JButton(WcmResourceString.s_cancel);
            m_cancelButton.setMnemonic(WcmStringUtil.
	        		stringToMnemonic(WcmResourceString.s_cancelNMonic));
            // Browse mode 3 gets the folder-chooser cancel tooltip, and every other mode gets the
            // general one.
            if (itemChooserDialog.
                     getBrowseMode() == 3)
            {
                m_cancelButton.setToolTipText(
                    WcmResourceString.s_abortFolderChooserDialog);
            }
            else
            {
                m_cancelButton.setToolTipText(
                    WcmResourceString.s_cancelButtonToolTip);
            }

            m_cancelButton.addActionListener(this);
            downPanel.add(m_cancelButton, gbConst);

            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());

            mainPanel.add(upPanel, BorderLayout.CENTER);
            mainPanel.add(downPanel, BorderLayout.PAGE_END);
        }
        catch (Exception e)
        {
            // Ignore
        }

        return mainPanel;
    }

    /**
     * Returns the text for the approve button for this dialog.
     *
     * @return Returns the text for the approve button.
     */
    private String getApproveButtonText(WcmDlgItemChooserDialog itemChooserDialog)
    {
        // Any non-null application text is used as is. Otherwise mode 1 gives s_select, modes 2, 3
        // and 5 give s_open, and any other mode falls to the literal ??? text.
        String buttonText = itemChooserDialog.getApproveButtonText();

        //
        // if App supplied text exists, then return it.
        //
        if ( buttonText != null )
        {
            return buttonText;
        }

        //
        // Apply default text per browse mode
        //
       switch (itemChooserDialog.getBrowseMode())
       {
            case 1 :
                return WcmResourceString.s_select;

            case 2 :
                return WcmResourceString.s_open;

            case 3 :
                return WcmResourceString.s_open;
            case 5 :
                return WcmResourceString.s_open;

        }

        return "???";
    }


    /**
     * Returns the mnemonic for the approve button of this dialog.
     *
     * @return Returns the mnemonic for the approve button.
     */
    private int getApproveButtonMnemonic(WcmDlgItemChooserDialog itemChooserDialog)
    {
        // Both -1 and 0 count as no application mnemonic. For example, 0 with mode 2 returns the
        // key from s_openNMonic, while an unlisted mode returns -1.
        int  nMnemonic = itemChooserDialog.getApproveButtonMnemonic();

        //
        // if App supplied mnemonic exists, then return it.
        //
        if (     (nMnemonic != -1)
             &&  (nMnemonic != 0) )
        {
            return nMnemonic;
        }

        //
        // Apply default mnemonic per browse mode
        //
       switch (itemChooserDialog.getBrowseMode())
       {
            case 1 :
                return WcmStringUtil.
	        		stringToMnemonic(WcmResourceString.s_selectNMonic);

            case 2 :
            	return WcmStringUtil.
	        		stringToMnemonic(WcmResourceString.s_openNMonic);

            case 3 :
            	return WcmStringUtil.
	        		stringToMnemonic(WcmResourceString.s_openNMonic);
            case 5 :
            	return WcmStringUtil.
	        		stringToMnemonic(WcmResourceString.s_openNMonic);

        }

        return -1;
    }

    private int getOthersButtonMnemonic(WcmDlgItemChooserDialog itemChooserDialog)
    {
    	return WcmStringUtil.stringToMnemonic(WcmResourceString.s_othersNMonic);
    }

    /**
     * Returns the tool tip text for the open/select button for this dialog.
     *
     * @return Returns the text for the approve button tool tip.
     */
    private String getApproveButtonToolTipText(WcmDlgItemChooserDialog itemChooserDialog)
    {
        // Unlike the button text, an empty application tooltip is ignored here. By default, modes
        // 1 and 2 use the item tooltip and mode 3 uses the directory tooltip. Other modes,
        // including 5, return null, which leaves the button without a tooltip.
        String tooltipText = itemChooserDialog.getApproveButtonToolTipText();

        //
        // if App supplied text exists, then return it.
        //
        if (   (tooltipText != null)
            && (tooltipText.length() > 0) )
        {
            return tooltipText;
        }

        //
        // Apply default text per browse mode
        //
        switch (itemChooserDialog.getBrowseMode())
        {
            case 1 :
                return WcmResourceString.s_openItemToolTip;

            case 2 :
                return WcmResourceString.s_openItemToolTip;

            case 3 :
                return WcmResourceString.s_openDirectoryToolTip;
        }

        return null;
    }

    /**
     * Returns the tool tip text for the Others button of this dialog.
     *
     * @return Returns the text for the Others button tool tip.
     */
    private String getOthersButtonToolTipText(WcmDlgItemChooserDialog itemChooserDialog)
    {
        // The application's tooltip is passed through, and null leaves the Others button without a
        // tooltip.
        String tooltipText = itemChooserDialog.getOthersButtonToolTipText();

        //
        // if App supplied text exists, then return it.
        //
        if (tooltipText != null)
        {
            return tooltipText;
        }

        return null;
    }

    /**
     * Only type 1 is refused, and a null item is refused too.
     */
    private boolean isApprovableItem(WcmDlgItemImpl selectedItem)
    {
        if(selectedItem == null)
        {
            return false;
        }

        // Conditions that are to be disabled
        if( selectedItem.getItemType() == 1 )
        {
            return false;
        }

        // Enable the button
        return true;
    }

    /**
     * Properties are offered only for types 3, 4 and 5, and a null item gets none.
     */
    private boolean canViewProperties(WcmDlgItemImpl selectedItem)
    {
        if(selectedItem == null)
        {
            return false;
        }

        // Conditions that are to be disabled
        if( (selectedItem.getItemType() != 4) &&
            (selectedItem.getItemType() != 5)  &&
            (selectedItem.getItemType() != 3)    )
        {
            return false;
        }

        // Enable the button
        return true;
    }

    /**
     * New folders can be created only in directories of type 2 or 3. A null directory returns
     * false.
     */
    private boolean canContainFolder(WcmDlgItemImpl dir)
    {
        if(dir == null)
        {
            return false;
        }

        // Conditions that are to be disabled
        if( (dir.getItemType() != 2) &&
            (dir.getItemType() != 3)    )
        {
            return false;
        }

        // Enable the button
        return true;
    }
    /**
     * Events from any other model are ignored. The notice's visibility mirrors isItemsOverMax
     * after each change to the directory model.
     */
    public void tableChanged(TableModelEvent tmEvent)
    {
        if (tmEvent.getSource() ==
            m_contentsPane.getDlgDirectoryModel())
        {
            if( m_contentsPane.getDlgDirectoryModel().isItemsOverMax() ) {
                m_jtxOverMax.setVisible(true);
            } else {
                m_jtxOverMax.setVisible(false);
            }

        }
    }

    /**
     * Check whether the selected item can delete or not
     *
     * @return the selected item can delete or not
     */
    public boolean isDeletableItem(WcmDlgItemImpl selectedItem)
    {
        // Types 3 and 5 are always deletable. A type 4 item is deletable only when its parent is
        // not also type 4, so getParent must be non-null for it. Every other type returns false.
        if(selectedItem == null)
            return false;

        // Check whether the current item is deletable
        if(
           (selectedItem.getItemType() == 4
            && selectedItem.getParent().getItemType() != 4)

           || selectedItem.getItemType() == 3

           || selectedItem.getItemType() == 5
           )
        {
            return true;
        }
        else
        {
            return false;
        }

    }


    /**
     * refresh contents
     *
     * @param itemDialog
     * @param bClearSelection - true if selection should be cleared
     */
    public void refreshContents(WcmDlgItemChooserDialog itemDialog,
    	boolean bClearSelection)
    {
    	// In version-list mode the table shows the contents of the item at the directory's
    	// remembered row, so that item is cleared and reloaded. Otherwise the directory itself is
    	// cleared and redisplayed through setCurrentDirectory.
    	WcmDlgItemImpl dir = m_selectionPanel.getCurrentDirectory();
        if (m_versionListButton.isSelected()) {
            int idx = dir.getLastSelectedRow();
            WcmDlgItemImpl docItem = dir.getContents()[idx];
            docItem.clearContents();

            if (docItem.getItemType() == 4) {

                try
                {
                    if (m_contentsPane != null)
                    {
                        m_contentsPane.displayContents(docItem);
                    }
                    if (bClearSelection)
                    {
                    	// Setting -1 drops the remembered row, so nothing is selected again after
                    	// the reload.
                    	docItem.setLastSelectedRow(-1);
                    	disableSelectionContextButtons();
                    }
                }
                catch (Exception ex)
                {
                    // A failed reload of the version list is reported and then cancels the whole
                    // dialog through the selection panel.
                    WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(),
                        itemDialog.getTitle());
                    m_selectionPanel.onCancel();
                }
            }
            else {
                System.out.println(" No version list on this item " +
                                    docItem.getLabel());
            }
        }
        else
        {
        	dir.clearContents();			
        	try
        	{ 
        		//refresh contents
        		if (bClearSelection)
        		{
        			dir.setLastSelectedRow(-1);
        			//refresh buttons
                    disableSelectionContextButtons();
        		}
    			// setCurrentDirectory reloads the directory and selects its remembered row again.
    			// That row is -1 when bClearSelection was true.
    			setCurrentDirectory(dir);
        	}
        	catch (WcmException ex)
        	{
        		WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(),
    				itemDialog.getTitle());
        	}
        }
    }

    /**
     * Resets the controls that only apply with a selected item. The version-list toggle, the
     * Select button and the version choice are not touched here.
     */
    private void disableSelectionContextButtons()
    {
        // Reset the values
        if(m_checkoutRadioButton != null)
        {
            m_checkoutRadioButton.setEnabled(false);
            m_checkoutRadioButton.setSelected(false);
        }
        if(m_copyRadioButton != null)
        {
            m_copyRadioButton.setEnabled(false);
            m_copyRadioButton.setSelected(false);
        }

        m_deleteButton.setEnabled(false);
        m_openButton.setEnabled(false);
        m_propertiesButton.setEnabled(false);
    }

    /**
     * The non-short-circuit | evaluates all three tests before combining them. For example, mode 5
     * with directory selection enabled gives true, mode 1 with it disabled gives false, and mode 2
     * gives false whatever the flag.
     */
    private boolean isSelectFolderDialog()
    {
        // Browse mode 3 always selects folders; modes 1 and 5
        // only when directory selection is enabled.

        if((m_selectionPanel.getItemChooserDialog().
                getBrowseMode() == 3) |

                (m_selectionPanel.getItemChooserDialog().getBrowseMode() 
                		== 1 &&
                   m_selectionPanel.getItemChooserDialog().
                      isDirectorySelectionEnabled()) |

                (m_selectionPanel.getItemChooserDialog().getBrowseMode() ==
                		5 &&
                   m_selectionPanel.getItemChooserDialog().
                      isDirectorySelectionEnabled())
                                       )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /*
     * perform version list mode
     */
    private void performVersionList(WcmDlgItemChooserDialog itemDialog)
    {
        // The toggle has already changed state when this runs, so selected means version mode is
        // being entered.
        if( m_versionListButton.isSelected() )
        {
            // Version mode is switched on before the item is checked, so each fallback path below
            // can undo it with turnOffVersionsMode.
            turnOnVersionsMode();
            WcmDlgItemImpl item = m_selectionPanel.getSelectedItem();

            // Only documents have a version list
            if (item.getItemType() == 4) {

                try
                {
                    if (m_contentsPane != null)
                    {
                        m_contentsPane.displayContents(item);
                    }
                    // Selects the last entry of the version list at index count - 1. With five
                    // versions, that is row 4.
                    m_contentsPane.setRowSelection(item.getContaineeCount()-1);
                }
                catch (Exception ex)
                {
                    WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(),
                        itemDialog.getTitle());
                    // On a load failure the normal view is restored first, and then the dialog is
                    // cancelled.
                    turnOffVersionsMode();
                    m_selectionPanel.onCancel();
                }
            }
            else {
                turnOffVersionsMode();
                System.out.println(" No version list on this item " +
                                    item.getLabel());
            }
        }
        else
        {
            turnOffVersionsMode();
            // Leaving version mode returns to the combo box's directory and its remembered row.
            redisplayCurrentContents(itemDialog);
        }

    }

    /*
     * dialog window event listener,
     * we set focus on the directory combo box.
     */
    class WindowHandler extends WindowAdapter
    {
        public void windowOpened(WindowEvent e)
        {
            // Gives keyboard focus to the combo box once the dialog window has opened.
            m_directoryComboBox.requestFocus();
        }
    }

    private boolean isRootFolderSelectable()
    {
        //
        // Root folder selection flag
        //
        WcmDlgItemChooserDialog itemDialog =
             m_selectionPanel.getItemChooserDialog();
        return itemDialog.isRootFolderSelectable();
    }

    /**
     * Locks the list and detail toggles and clears the version choice while the version list is
     * shown. setCurrentDirectory and performVersionList undo this through turnOffVersionsMode.
     */
    private void turnOnVersionsMode()
    {
            m_listViewButton.setEnabled(false);
            m_detailViewButton.setEnabled(false);
            if( m_versionChoice != null)
            {
                m_versionChoice.setVisible(false);
                m_releasedRadioButton.setSelected(false);
                m_releasedRadioButton.setEnabled(false);
                m_currentRadioButton.setSelected(false);
                m_currentRadioButton.setEnabled(false);
            }
            m_contentsPane.switchToVersionsView();
    }

    private void turnOffVersionsMode()
    {
        m_listViewButton.setEnabled(true);
        m_detailViewButton.setEnabled(true);

        // The button group keeps the list and detail toggles exclusive, so an unselected list
        // toggle means detail view.
        if (m_listViewButton.isSelected())
        {
            m_contentsPane.switchToListView();
        }
        else
        {
            m_contentsPane.switchToDetailView();
        }
    }

    private void redisplayCurrentContents(WcmDlgItemChooserDialog itemDialog)
    {
        // The combo box selection, not the selection panel, decides which directory is redisplayed
        // here.
        WcmDlgItemImpl dirItem = (WcmDlgItemImpl)
                                         m_directoryComboBox.getSelectedItem();

        try
        {
            if (m_contentsPane != null)
            {
                m_contentsPane.displayContents(dirItem);
            }
            // Restores the row that setSelectedItem stored on this directory.
            m_contentsPane.setRowSelection(dirItem.getLastSelectedRow());
        }
        catch (WcmException ex)
        {
            WcmErrorUtil.showErrorMessage(itemDialog, ex.getMessage(),
                itemDialog.getTitle());
        }
    }
    private boolean isReleasedChoiceAvailable()
    {
        // Without an open-as panel, released is always available. With one, it is available
        // exactly when checkout is not selected, for example when copy is selected or neither is.
        if( m_checkoutRadioButton == null )
        {
            return true;
        }

        if( m_checkoutRadioButton.isSelected() )
            return false;
        else
            return true;
    }
}
