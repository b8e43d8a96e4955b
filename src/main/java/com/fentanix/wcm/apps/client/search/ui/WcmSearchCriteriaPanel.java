package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;

import org.w3c.dom.Node;

public class WcmSearchCriteriaPanel extends WcmGenericTablePanel 
	implements ActionListener, FocusListener
{
	private final int PROPERTY_COLS = 4;
	private final int CONTENT_COLS = 3;
	private final int MAX_RESULTS_DEFAULT = 100;
	private final String PROPERTY_TABLE_NAME = "property";
	private final String CONTENT_TABLE_NAME = "content";
	private final int DIVIDER_LOCATION = 130;

	// Helper button panel
	private JPanel m_helperBtnPanel = new JPanel();
	private AbstractButton m_addButton = null;
	private AbstractButton m_removeButton = null;
	private AbstractButton m_andButton = null;
	private AbstractButton m_orButton = null;
	private JComboBox m_currentViewComboBox = null;
	private JLabel m_currentViewLabel = new JLabel(WcmResource.s_currentViewStr);
	private JPanel m_maxResultsPanel = new JPanel();
	private JLabel m_maxResultsLabel = new JLabel(WcmResource.s_maxResultsStr);
	/**
	 * Starts at MAX_RESULTS_DEFAULT, and clear() restores it.
	 */
	private JTextField m_maxResults = new JTextField(new Integer(MAX_RESULTS_DEFAULT).toString(), 5);

	// Table (for and/or queries)
	private JSplitPane m_tableSplitPane = null;

	private WcmPropertyModel m_commonModel = null;	// Model holding the common search criteria
	private WcmPropertyModel m_documentModel = null;
	private WcmPropertyModel m_folderModel = null;
	private WcmPropertyModel m_customObjModel = null;
	private WcmPropertyModel m_currentModel = null;
	/**
	 * Four slots hold Common plus the three object-type views, in combo order.
	 */
	private Object[] m_modelIndex = new Object[4];

	private WcmAndOrPane m_propertyScrollPane = null;

	// for contents grids
	private WcmContentsModel m_contentModel = null;
	private WcmAndOrPane m_contentScrollPane = null;
	private JPanel m_contentPanel = new JPanel();

	// So is this an "and" or an "or" query?
	private Object[] m_andOrStrings = {new String(WcmResource.s_andGridsStr), new String(WcmResource.s_orGridsStr)};
	private DefaultComboBoxModel m_andOrModel = new DefaultComboBoxModel(m_andOrStrings);
	private JComboBox m_andOrBox = null;
	private JPanel m_andOrPanel = null;
	private boolean m_andGrids = true;

	// Cut/copy/paste state
	private WcmAndOrPane m_tableWithFocus = null;
	
	private Vector m_criteriaCompleteListeners = new Vector();

	/**
	* TableModelEvent that is fired when criteria changes.
	*/
	private TableModelEvent m_tableModelEvent;

	// Current mode
	private int m_currentMode;

	private boolean m_contentCapable = false;
	
	private WcmPropMap m_commonMap = null;
	private ObjectStores m_libsList = null;
	
	/**
	 * Zero until validateMaxResults first loads the server maximum.
	 */
	private int m_absoluteMax = 0;
	private String m_absoluteMaxStr = null;

	public WcmSearchCriteriaPanel(WcmSearchAuthCore parent, int initialMode)
	{
		try {
			this.setLayout(new BorderLayout());

			// Keep track of the parent and the initial mode
			m_parent = parent;
			m_currentMode = initialMode;

			// Add in the instructions
			this.setInstrText(WcmResource.s_criteriaInstrStr);
			// These BorderLayout names follow component orientation, so "Before" and "After" swap
			// sides in right-to-left layouts.
			this.add("First", m_instrPanel);
			this.add("Before", new JPanel());
			this.add("After", new JPanel());

			// Set up the table model first
			m_commonModel = new WcmPropertyModel(m_currentMode, 0, this);
			m_commonModel.setFrame(this);
			m_commonModel.setContainer(m_parent.getMainContainer());
			
			m_documentModel = new WcmPropertyModel(m_currentMode, 1, this);
			m_documentModel.setFrame(this);
			m_documentModel.setContainer(m_parent.getMainContainer());
			
			m_folderModel = new WcmPropertyModel(m_currentMode, 2, this);
			m_folderModel.setFrame(this);
			m_folderModel.setContainer(m_parent.getMainContainer());
			
			m_customObjModel = new WcmPropertyModel(m_currentMode, 15, this);
			m_customObjModel.setFrame(this);
			m_customObjModel.setContainer(m_parent.getMainContainer());
			
			// Common is the starting view. m_modelIndex stays all null until setObjectTypes runs,
			// so clear() resets no property model before then.
			m_currentModel = m_commonModel;

			m_contentModel = new WcmContentsModel(m_currentMode, this);

			// Now add the table scrollers
			m_propertyScrollPane = new WcmAndOrPane(m_currentModel, PROPERTY_TABLE_NAME, this, m_parent);
			JPanel propertyPanel = new JPanel(new BorderLayout());
			propertyPanel.add("Center", m_propertyScrollPane);

			// And the Contents tab scroller
			m_contentPanel.setLayout(new BorderLayout());
			m_contentScrollPane = new WcmAndOrPane(m_contentModel, CONTENT_TABLE_NAME, this, m_parent);

			ComponentOrientation componentOrienation = m_parent.getComponentOrientation();
			boolean isLTR = (componentOrienation == ComponentOrientation.LEFT_TO_RIGHT);
			// Add in and/or box
			m_andOrBox = new BidiComboBox(componentOrienation);
			m_andOrBox.setModel(m_andOrModel);
			
			// Flow alignments are mirrored for right-to-left orientation.
			m_andOrPanel = new JPanel(new FlowLayout(isLTR ? FlowLayout.LEFT : FlowLayout.RIGHT));
			m_andOrPanel.add(m_andOrBox);
			
			m_contentPanel.add("First", m_andOrPanel);
			m_contentPanel.add("Center", m_contentScrollPane);
			
			// Put them both in a split pane
			m_tableSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, propertyPanel, m_contentPanel);
			m_tableSplitPane.setDividerLocation(DIVIDER_LOCATION);
			
			// Set up the helper button panel and helper listeners
			JPanel tableParentPanel = new JPanel(new BorderLayout());
			m_helperBtnPanel.setLayout(new FlowLayout(isLTR ? FlowLayout.RIGHT : FlowLayout.LEFT));
			
			m_addButton = m_parent.createPanelButton(m_helperBtnPanel, "action/button/InsertRow24.gif", WcmResource.s_insertRow, false, this);
			m_removeButton = m_parent.createPanelButton(m_helperBtnPanel, "action/button/DeleteRow24.gif", WcmResource.s_deleteRow, false, this);
			m_andButton = m_parent.createPanelButton(m_helperBtnPanel, "action/button/And24.gif", WcmResource.s_andTooltip, false, this);
			m_orButton = m_parent.createPanelButton(m_helperBtnPanel, "action/button/Or24.gif", WcmResource.s_orTooltip, false, this);
			// The row buttons stay disabled until enableActions(true).
			m_addButton.setEnabled(false);
			m_removeButton.setEnabled(false);
			m_andButton.setEnabled(false);
			m_orButton.setEnabled(false);
			JPanel helperParentPanel = new JPanel(new GridLayout(1, 2));
			JPanel curViewPanel = new JPanel(new FlowLayout(isLTR ? FlowLayout.LEFT : FlowLayout.RIGHT));
			curViewPanel.add(m_currentViewLabel);
			m_currentViewComboBox = new BidiComboBox(componentOrienation);
			curViewPanel.add(m_currentViewComboBox);
			helperParentPanel.add(curViewPanel, 0);
			helperParentPanel.add(m_helperBtnPanel, 1);
			tableParentPanel.add("First", helperParentPanel);
			tableParentPanel.add("Center", m_tableSplitPane);
			add("Center", tableParentPanel);

			// Set up the max results at the bottom of the panel
			m_maxResultsPanel.setLayout(new FlowLayout(isLTR ? FlowLayout.RIGHT : FlowLayout.LEFT));
			m_maxResultsPanel.add(m_maxResultsLabel);
			m_maxResultsPanel.add(m_maxResults);
			m_maxResultsPanel.add(new JLabel(""));
			this.add("Last", m_maxResultsPanel);

			// Start the property scrollpane as having the focus
			m_propertyScrollPane.setHasFocus(true);
			m_contentScrollPane.setHasFocus(false);
			m_tableWithFocus = m_propertyScrollPane;

			// Add the listeners
			m_andOrBox.addActionListener(this);
			m_maxResults.addFocusListener(this);
			m_contentModel.addTableModelListener(this);
			m_maxResults.addKeyListener(this);
			m_currentViewComboBox.addActionListener(this);
			m_commonModel.addTableModelListener(this);
			m_documentModel.addTableModelListener(this);
			m_folderModel.addTableModelListener(this);
			m_customObjModel.addTableModelListener(this);

			updateUI();
		}
		catch (Exception e)
		{
			System.out.println("Caught error: " + e.getMessage());
		}
	}
	
	/**
	* Set the default object store on all property models.
	*/
	public void setDefaultOS(String defaultOS)
	{
		m_commonModel.setDefaultOS(defaultOS);
		m_documentModel.setDefaultOS(defaultOS);
		m_folderModel.setDefaultOS(defaultOS);
		m_customObjModel.setDefaultOS(defaultOS);
	}
	
	/**
	* Called if the currently selected object stores
	* support content-based retrieval searches.
	*/
	public void setContentCapable(boolean capable)
	{
		m_contentCapable = capable;
	}

	public void enableContentTable(boolean enable)
	{
		// Acts only on a real change. The divider is set back to 130 pixels each time the content
		// panel reappears.
		if (m_contentPanel.isVisible() != enable)
		{
			m_contentPanel.setVisible(enable);
			if (enable)
			{
				m_tableSplitPane.setDividerLocation(DIVIDER_LOCATION);
			}
		}
	}

	/**
	* Enable or disable painting of both tables.
	*/
	public void setPaintEnabled(boolean enablePainting)
	{
		m_contentScrollPane.setPaintEnabled(enablePainting);
		m_propertyScrollPane.setPaintEnabled(enablePainting);
	}
		
	/**
	* Clear out the criteria table
	* and reset any default settings.
	*/
	public void clear()
	{
		// Pending edits are stopped before the models are emptied. Only the models currently
		// offered in the view combo are cleared.
		stopEditing();
		for (int i=0; i < 4; i++)
		{
			if (m_modelIndex[i] != null)
			{
				WcmPropertyModel item = (WcmPropertyModel) m_modelIndex[i];
				item.clearModel();
			}
		}
		m_propertyScrollPane.clear();
		m_contentScrollPane.clear();
		// The options flag is also set directly, so it reads AND whether or not the combo fires an
		// event.
		m_andOrBox.setSelectedIndex(0);
		m_parent.m_optionsRec.m_interGridAnd = true;
		setMaxResults(MAX_RESULTS_DEFAULT);
		enableActions(false);
	}

	/**
	* Get the currently set Common criteria
	* in WcmQTree form. Return null if nothing set.
	*/
	public WcmQTree getCommonCriteria()
	{
		// Returns null when the Common view has no rows, and the same holds for the other view
		// getters below. Callers must handle null.
		if (m_commonModel.getRowCount() > 0)
		{
			return m_commonModel.getTree();
		}
		return null;
	}

	/**
	* Get the currently set Document criteria
	* in WcmQTree form. Return null if nothing set.
	*/
	public WcmQTree getDocumentCriteria()
	{
		if (m_documentModel.getRowCount() > 0)
		{
			return m_documentModel.getTree();
		}
		return null;
	}

	/**
	* Get the currently set Folder criteria
	* in WcmQTree form. Return null if nothing set.
	*/
	public WcmQTree getFolderCriteria()
	{
		if (m_folderModel.getRowCount() > 0)
		{
			return m_folderModel.getTree();
		}
		return null;
	}

	/**
	* Get the currently set Custom Object criteria
	* in WcmQTree form. Return null if nothing set.
	*/
	public WcmQTree getCustomObjCriteria()
	{
		if (m_customObjModel.getRowCount() > 0)
		{
			return m_customObjModel.getTree();
		}
		return null;
	}
	
	/**
	* Get the currently set contents-based criteria
	* in WcmQTree form.
	*/
	public WcmQTree getContentsCriteria()
	{
		// There is no row-count check here, so the result is whatever the content pane returns.
		return m_contentScrollPane.getTree();
	}

	/**
	* Get the currently set max results.
	* If the entry is invalid, it is reset to either
	* zero or the server max, and that value is returned.
	*/
	public int getMaxResults()
		throws WcmException
	{
		return validateMaxResults();
	}

	/**
	 * Checks the max results text and rewrites the field whenever it is not kept. An empty entry
	 * becomes 0. A non-numeric or negative entry shows a dialog and becomes 0. A value above the
	 * server maximum shows a dialog and becomes that maximum. For example, with a maximum of 500,
	 * an entry of "750" is reset to "500" and 500 is returned. Zero and any value up to the
	 * maximum are returned unchanged.
	 */
	private int validateMaxResults()
		throws WcmException
	{
		String max = m_maxResults.getText();
		Integer maxResults;

		// If the max string hasn't been set up yet,
		// get the maximum from the site preferences.
		if (m_absoluteMaxStr == null)
		{
			// Set up the maximum possible value
			WcmSitePrefs prefs = m_parent.getSitePreferences();
			m_absoluteMax = prefs.getAbsoluteMaxResults();
			m_absoluteMaxStr = new Integer(m_absoluteMax).toString();
		}

		// Check if this is empty.
		if (max.length() == 0)
		{
			m_maxResults.setText(new Integer(0).toString());
			return 0;
		}
		else
		{
			try
			{
				// Check to make sure it's a valid number.
				// If it isn't, make it a zero.
				maxResults = new Integer(max);
				if (maxResults.intValue() < 0)
				{
					JOptionPane.showMessageDialog(m_parent.getParentFrame(),
						WcmResource.s_maxResultsNegative);
					m_maxResults.setText(new Integer(0).toString());
					return 0;
				}
			}
			catch (Exception e)
			{
					JOptionPane.showMessageDialog(m_parent.getParentFrame(),
						WcmResource.s_maxResultsInteger);
					m_maxResults.setText(new Integer(0).toString());
					return 0;
			}

			// At this point, we have a valid value
			// See if it exceeds the absolute max set for the server.
			// If so, we need to reset.
			if ((maxResults.intValue() > m_absoluteMax))
			{
				String msg = WcmResource.s_maxResultsExceeded.toString(m_absoluteMaxStr);
				JOptionPane.showMessageDialog(m_parent.getParentFrame(),
					msg);
				m_maxResults.setText(m_absoluteMaxStr);
				return m_absoluteMax;
			}
			return maxResults.intValue();
		}

	}

	/**
	* Set the max results box
	*/
	public void setMaxResults(int max)
	{
		// The value is not checked here. Checking happens on focus loss and in getMaxResults.
		m_maxResults.setText(new Integer(max).toString());
	}
	
	/**
	* Select AND or OR in the and/or combo box.
	* If true is passed in, set it to AND;
	* if false, set to OR.
	*/
	public void setBothGridsToAnd(boolean and)
	{
		// Index 0 is AND and index 1 is OR, matching the order of m_andOrStrings. The combo's
		// action event then updates m_interGridAnd.
		if (and)
			m_andOrBox.setSelectedIndex(0);
		else
			m_andOrBox.setSelectedIndex(1);
	}
	/**
	* Set the default logical operator among criteria in the property
	* grid and the contents grid.
	* If true, set it to AND; false - to OR.
	*/
	public void setDefaultLogicalOperator(boolean isAnd)
	{
		m_propertyScrollPane.setDefaultLogicalOperator(isAnd);
		m_contentScrollPane.setDefaultLogicalOperator(isAnd);
	}
	
	/**
	* Load the criteria of an opened stored search
	* into the criteria panel.
	*/
	public void fileOpened(WcmFileOpenEvent event)
	{
		try
		{
			Node whereClause;

			if (event != null)
			{
				WcmXMLTransformer file = event.getFile();
				if (file != null)
				{	
					// First, update the Property common descriptions
					m_parent.updatePropertyList();
					// Property descriptions are refreshed before any tree is loaded. A clause
					// missing from the file leaves that model's existing criteria in place,
					// because no model is emptied first.
					setMaxResults(new Integer(file.getMaxResults()));
					whereClause = file.getCommonWhereClause();
					if (whereClause != null)
					{
						m_commonModel.setTree(new WcmQTree(whereClause));
					}

					whereClause = file.getDocumentWhereClause();
					if (whereClause != null)
					{
						m_documentModel.setTree(new WcmQTree(whereClause));
					}
					
					whereClause = file.getFolderWhereClause();
					if (whereClause != null)
					{
						m_folderModel.setTree(new WcmQTree(whereClause));
					}
					
					whereClause = file.getCustomObjWhereClause();
					if (whereClause != null)
					{
						m_customObjModel.setTree(new WcmQTree(whereClause));
					}
					
					// WcmContentsModel Q-tree setup
					Node contentClause = file.getContentClause();
					if (contentClause != null)
					{
						WcmQTree contentsTree = new WcmQTree(contentClause);
						m_contentScrollPane.setTree(contentsTree);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Caught an error while reading a stored search: " + e.getMessage());
			// Any failure while loading falls back to the parent's new-item action.
			m_parent.performNewItemAction(false, true);
		}
	}
	
	/**
	* Perform a copy straight into the cut/copy table.
	*/
	@Override
	public void performCopy(boolean bDelete)
	{
		try
		{
			// Get the table with the focus and execute the command
			WcmAndOrPane focusedTable = getTableWithFocus();
			focusedTable.performCopy(bDelete);
			// The 3 matches the value passed to enableCutCopyPaste in enableActions.
			m_parent.enablePaste(true, 3);	
		}
		catch (Exception e)
		{
			System.out.println("Error occurred in performCopy(): " + e.getMessage());
		}
	}

	/**
	* Perform a paste from the cut/copy table.
	*/
	@Override
	public void performPaste()
	{
		try
		{
			// Get the table with the focus and execute the command
			WcmAndOrPane focusedTable = getTableWithFocus();
			focusedTable.performPaste();
		}
		catch (Exception e)
		{
			System.out.println("Error occurred in performPaste(): " + e.getMessage());
		}
	}

	/**
	* Perform a delete directly from the table.
	*/
	public void performDelete()
	{
		WcmAndOrPane focusedTable = getTableWithFocus();
		focusedTable.doDelete();
	}

	/**
	* Handles any actions fired off by this class.
	*/
	public void actionPerformed(ActionEvent event)
	{
		WcmAndOrPane focusedTable = getTableWithFocus();
		if (event.getSource() == m_addButton)
		{
			focusedTable.doInsert();
		}
		else if (event.getSource() == m_removeButton)
		{
			focusedTable.doDelete();
		}
		else if (event.getSource() == m_andButton)
		{
			focusedTable.doAnd();
		}
		else if (event.getSource() == m_orButton)
		{
			focusedTable.doOr();
		}

		// Catch the combo box events for and/or and for
		// the current view selection
		else if (event.getSource() == m_andOrBox)
		{
			updateAndOrSetting(m_andOrBox.getSelectedIndex());
		}
		else if (event.getSource() == m_currentViewComboBox)
		{
			updateCurrentView(m_currentViewComboBox.getSelectedIndex());
			// Visibility follows only m_contentCapable, whatever view was picked.
			showOrHideContentGrid(m_currentViewComboBox.getSelectedItem());
			// This is an UPDATE event for row 0. It reaches tableChanged, so when Common is the
			// new view its row 0 is mirrored into the other views, and completeness is
			// re-evaluated.
			TableModelEvent ev = new TableModelEvent(m_currentModel, 0, 0);
			m_currentModel.fireTableChanged(ev);
		}
		fireModifyEvent();
	}
	
	/**
	* Handles the selection changed event.  If the property table has
	* a selection, the contents table selection is cleared and the editing
	* is stopped, and vice versa.
	*/
	public void onListSelectionChanged(WcmAndOrPane source, ListSelectionEvent e)
	{
		if (source instanceof WcmAndOrPane)
		{
			m_tableWithFocus = source;
			// Tables are told apart by the names given at construction, compared
			// case-insensitively. Selecting in one table clears the selection in the other and
			// stops its edits.
			if (source.getName().equalsIgnoreCase(PROPERTY_TABLE_NAME))
			{
				// stop edits in other table
				m_contentScrollPane.clearSelection();
				m_contentScrollPane.stopEditing();
			}
			else if (source.getName().equalsIgnoreCase(CONTENT_TABLE_NAME))
			{
				// stop edits in other table
				m_propertyScrollPane.clearSelection();
				m_propertyScrollPane.stopEditing();
			}
		}
	}
	
	/**
	* Set the property descriptions for all views.
	*/
	public void setPropertyDescList(SearchPropertyDescriptions commonList, 
											  SearchPropertyDescriptions docList, SearchPropertyDescriptions folderList, 
											  SearchPropertyDescriptions customObjList, int[] nObjTypes)
	{
		try
		{
			m_commonMap = new WcmPropMap();
			
			WcmPropMap docMap = new WcmPropMap(docList, true, false, false, false, 1);
			WcmPropMap folderMap = new WcmPropMap(folderList, true, false, false, false, 2);
			WcmPropMap customObjMap = new WcmPropMap(customObjList, true, false, false, false, 15);
			
			// Common offers the intersection of the per-type lists. One dialog reports duplicates
			// found in any of the four maps.
			m_commonMap.createIntersectedList(commonList, docList,
			folderList, customObjList, true, false, false, nObjTypes);
			
			if (m_commonMap.foundDuplicates() || docMap.foundDuplicates() || folderMap.foundDuplicates()
				|| customObjMap.foundDuplicates())
			{
				JOptionPane.showMessageDialog(m_parent.getParentFrame(), WcmResourceString.s_dupProperties);
			}
			
			
			m_commonModel.setPropertyDescList(m_commonMap);
			m_documentModel.setPropertyDescList(docMap);
			m_folderModel.setPropertyDescList(folderMap);
			m_customObjModel.setPropertyDescList(customObjMap);
			
			// The pane receives the descriptions after the models, and its property column is
			// rebuilt last.
			m_propertyScrollPane.setPropertyDescList(m_commonMap.getSearchPropertyDescriptions(),
			docMap.getSearchPropertyDescriptions(), folderMap.getSearchPropertyDescriptions(), customObjMap.getSearchPropertyDescriptions());
			m_propertyScrollPane.updatePropertyColumn();
		}
		catch (Exception e)
		{
			System.out.println("Caught an error in setPropertyDescList(): " + e.getMessage());
		}
	}
	
	public WcmPropMap getCommonMap()
	{
		return m_commonMap;
	}

	/**
	* Get whether or not the current view is Common or document, folder, or 
	* custom object properties.
	*/
	public boolean isCurrentViewCommon()
	{
		if (m_currentModel == m_commonModel)
		{
			return true;
		}
		return false;
	}
	
	/**
	* Handles the key pressed events; edits in the
	* max results field count as a modification.
	*/
	@Override
	public void keyPressed(KeyEvent e)
	{
		// Any key in the max results field, including navigation keys, counts as a modification.
		if (e.getSource() == m_maxResults)
		{
			fireModifyEvent();
		}
		super.keyPressed(e);
	}

	/**
	* Determine whether or not the content table
	* should be enabled.
	*/
	private void showOrHideContentGrid(Object selectedItem)
	{
		if (selectedItem instanceof String)
		{
			String selStr = (String) selectedItem;
			if (m_contentCapable)
			{
				enableContentTable(true);
			}
			else
			{
				enableContentTable(false);
			}
		}
	}

	/*
	* Returns the table that last had a selection.
	*/
	private WcmAndOrPane getTableWithFocus()
	{
		return m_tableWithFocus;
	}

	/**
	* Update the AND/OR setting for the criteria
	* based on which is chosen.
	*/
	private void updateAndOrSetting(int selIndex)
	{
		if (selIndex == 0)          // And
		{
			m_parent.m_optionsRec.m_interGridAnd = true;
		}
		else if (selIndex == 1)     // Or
		{
			m_parent.m_optionsRec.m_interGridAnd = false;
		}
	}

	/**
	* Update the current view for the criteria
	* based on which is chosen.
	*/
	private void updateCurrentView(int selIndex)
	{
		// Editing stops before the model is swapped, so a pending edit lands in the view it was
		// made in.
		stopEditing();

		// Combo box indices map to models through m_modelIndex
		m_currentModel = (WcmPropertyModel) m_modelIndex[selIndex];
		m_propertyScrollPane.setModel(m_currentModel, selIndex);
	}
	
	public boolean isCriteriaComplete()
	{
		// Only the current view and the content table are checked, not the hidden views. Listeners
		// get a complete or incomplete event on every call.
		m_currentModel.checkCompleteness();
		m_contentModel.checkCompleteness();
		if (m_currentModel.isComplete() && m_contentModel.isComplete())
		{
			fireCriteriaCompleteEvent();
			return true;
		}
		fireCriteriaIncompleteEvent();
		return false;
	}
		
	/**
	* Remove any blank rows
	*/
	public void removeBlankRows()
	{
		m_contentModel.removeBlankRows();
		m_currentModel.removeBlankRows();
	}

	/**
	* Used to check if the whole panel is valid
	*/
	public boolean isValid(boolean reset)
	{
		// The content table is validated only when the current view passes, because &&
		// short-circuits.
		if ((m_currentModel.isValid(reset) && m_contentModel.validate()))
			return true;
		return false;
	}

	/**
	* Validate the content criteria for use with
	* content-based retrieval object stores
	*/
	public boolean validateCBRCompatibility()
	{
			if (m_contentModel.validate())
			{
				return true;
			}
		return false;
	}
	
	/** 
	* Catch table model events
	*/
	@Override
	public void tableChanged(final TableModelEvent e)
	{
		try
		{
			// The event is exposed through getTableModelEvent only while super.tableChanged runs.
			// It is null before and after.
			m_tableModelEvent = e;
		
			super.tableChanged(e);
		
			m_tableModelEvent = null;
		
			// Any source that is not a WcmSearchModel throws here. The exception is caught and
			// printed, and the completeness check is skipped.
			WcmSearchModel source = (WcmSearchModel)e.getSource();
		
			switch (e.getType())
			{
				case TableModelEvent.UPDATE :
					// An edit on the Common view is mirrored into the Document, Folder and Custom
					// Object views as read-only rows at the same index. Each view gets its own
					// WcmCondition built from the item.
					if (source != null && source == m_commonModel)
					{
						
						int firstRow = e.getFirstRow();
						int lastRow = e.getLastRow();
						// A negative first row returns before isCriteriaComplete, so no complete
						// or incomplete event is fired for it.
						if (firstRow < 0)
						{
							return;
						}
						
						for (int i = firstRow; i<=lastRow; i++)
						{
							WcmCondition item = m_commonModel.getItemAt(i);
	
							if (item != null)
							{	
								m_documentModel.addReadOnlyRecord(new WcmCondition(item), i);
								m_folderModel.addReadOnlyRecord(new WcmCondition(item), i);
								m_customObjModel.addReadOnlyRecord(new WcmCondition(item), i);
							}
						}
					}
					else if (source == m_contentModel)
					{
						int firstRow = e.getFirstRow();
						// For the content table, only rows already flagged with an error are
						// validated again, so the flag can clear once the user corrects them.
						if (firstRow != -1)
						{
							for (int i = firstRow; i<=e.getLastRow(); i++)
							{
								WcmCondition condition = m_contentModel.getItemAt(i);
								if (condition != null && condition.hasError())
								{
									m_contentModel.validateCondition(i);
								}
							}
						}
					}
					break;
				default :
					break;
			}
			
			isCriteriaComplete();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	* Deletes readonly common placeholder conditions
	* from the other search views
	**/
	public void deleteCommonPlaceholderFromOtherViews()
	{
		try
		{
			m_documentModel.deleteCommonPlaceholder();
			m_folderModel.deleteCommonPlaceholder();
			m_customObjModel.deleteCommonPlaceholder();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	* Get the table model event.
	*/
	public TableModelEvent getTableModelEvent()
	{
		return m_tableModelEvent;
	}

	public void focusGained(FocusEvent e)
	{
	}

	/**
	* Handles the focus lost for the max results field
	* by validating its value.
	*/
	public void focusLost(FocusEvent e)
	{
		if (e.getSource() == m_maxResults)
		{
			try
			{
				// Validation may reset the field and show a dialog. The modify event fires even if
				// validation throws.
				validateMaxResults();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			fireModifyEvent();
		}
		return;
	}

	/**
	* Enable or disable all the actions (menu items, toolbar buttons)
	* pertaining to this tab.
	*/
	public void enableActions(boolean enable)
	{
		m_addButton.setEnabled(enable);
		m_removeButton.setEnabled(enable);
		m_andButton.setEnabled(enable);
		m_orButton.setEnabled(enable);
		m_parent.enableCutCopyPaste(enable, 3);	

		// Request focus for the parent to ensure that cut/copy/paste/undo/redo commands get disabled
		if (!enable)
		{
			// Moving focus to the parent makes the cut, copy, paste, undo and redo commands get
			// disabled.
			getParent().requestFocus();
		}
	}
	/**
	* Whether a row is selected in either table.
	*/
	public boolean rowSelected()
	{
		// The non-short-circuit | always queries both panes. The result equals ||.
		return (m_propertyScrollPane.rowSelected()
					| m_contentScrollPane.rowSelected() 
					);
	}

	/**
	* This method stops the editing on the table in focus.
	*/
	@Override
	public boolean stopEditing()
	{
		WcmAndOrPane focusedTable = getTableWithFocus();
		return focusedTable.stopEditing();
	}

	/**
	* Add/remove criteria complete listeners
	*/
	public void addCriteriaCompleteListener(IWcmCriteriaCompleteListener listener)
	{
		// Vector keeps duplicates, so a listener added twice is notified twice. removeElement
		// drops only the first occurrence.
		m_criteriaCompleteListeners.addElement(listener);
	}

	public void removeCriteriaCompleteListener(IWcmCriteriaCompleteListener listener)
	{
		m_criteriaCompleteListeners.removeElement(listener);
	}

	/**
	* Fire a criteria complete event.
	*/
	public void fireCriteriaCompleteEvent()
	{
		WcmCriteriaCompleteEvent event = new WcmCriteriaCompleteEvent(this);
		// Listeners are notified in the order they were added.
		for (int i=0; i< m_criteriaCompleteListeners.size(); i++)
		{
			((IWcmCriteriaCompleteListener) m_criteriaCompleteListeners.elementAt(i)).criteriaComplete(event);
		}
	}

	/**
	* Fire a criteria incomplete event.
	*/
	public void fireCriteriaIncompleteEvent()
	{
		WcmCriteriaCompleteEvent event = new WcmCriteriaCompleteEvent(this);
		for (int i=0; i< m_criteriaCompleteListeners.size(); i++)
		{
			((IWcmCriteriaCompleteListener) m_criteriaCompleteListeners.elementAt(i)).criteriaIncomplete(event);
		}
	}
	
	/**
	* Set the object types that have been checked
	* off on the Search tab's dialog.
	*/
	public void setObjectTypes(boolean[] objTypes)
	{
		m_propertyScrollPane.setObjectTypes(objTypes);
		getViewComboBox(objTypes);
	}

	/**
	* Populate the appropriate entries in the combo box
	*/
	private void getViewComboBox(boolean[] objTypes)
	{
		try
		{
			// The listener is detached while the items are rebuilt, so removeAllItems and addItem
			// cannot trigger updateCurrentView against a half-filled m_modelIndex.
			m_currentViewComboBox.removeActionListener(this);

			// Combo positions map one-to-one onto m_modelIndex slots. For objTypes {true, false,
			// true} the combo shows Common, Document, Custom Object and the slots are [common,
			// document, customObj, null]. With folder alone it shows only Folder, in slot 0. Only
			// the first three entries of objTypes are read, and a shorter array throws, which is
			// caught below.
			m_modelIndex = new Object[4];
			
			int curModelIndex = 0; 
			int objTypeCount = 0;

			for (int i = 0; i < 3; i++)
			{
				if (objTypes[i] == true)
				{
					objTypeCount++;
				}
			}

			m_currentViewComboBox.removeAllItems();

			// If it's more than one object type, then
			// make sure Common is always offered
			if (objTypeCount > 1)
			{
				m_modelIndex[curModelIndex++] = m_commonModel;
				m_currentViewComboBox.addItem(WcmResource.s_commonStr);
			}

			// And if any object types are set to true,
			// make sure they are there
			if (objTypes[0] == true)
			{
				m_modelIndex[curModelIndex++] = m_documentModel;
				m_currentViewComboBox.addItem(WcmResourceString.s_document);
			}
			if (objTypes[1] == true)
			{
				m_modelIndex[curModelIndex++] = m_folderModel;
				m_currentViewComboBox.addItem(WcmResourceString.s_folder);
			}
			if (objTypes[2] == true)
			{
				m_modelIndex[curModelIndex++] = m_customObjModel;
				m_currentViewComboBox.addItem(WcmResourceString.s_customObject);
			}				

			m_currentViewComboBox.addActionListener(this);

			// Selects the first offered view directly, because the listener was detached while
			// items were added.
			updateCurrentView(0);
		}
		catch (Exception ex)
		{
			System.out.println("Failed to setup the CurrentView combobox: " + ex.getMessage());
		}
	}

	/**
	* Set the current mode to be used for validation
	* purposes.
	*/
	public void setCurrentMode(int curMode)
	{
		m_commonModel.setCurrentMode(curMode);
		m_documentModel.setCurrentMode(curMode);
		m_folderModel.setCurrentMode(curMode);
		m_customObjModel.setCurrentMode(curMode);
		m_contentModel.setCurrentMode(curMode);
		isCriteriaComplete();
	}
	
	/**
	* Update the Modifiers column of the content table.
	**/
	public void refreshContentModifiers()
	{
		// The pane is null if the constructor failed before creating it.
		if (m_contentScrollPane != null)
		{
			m_contentScrollPane.populateModifiersColumn();
		}
	}
}
