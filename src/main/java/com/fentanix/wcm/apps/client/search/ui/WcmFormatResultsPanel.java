/*
 * Swing panel for editing the result columns of a search, one table row per column header holding
 * property, alignment, order and sort level, with the table's last row kept as an empty
 * placeholder. Toolbar buttons and clipboard copy, cut and paste insert, delete and reorder rows,
 * while getSelectClause reads the rows back out in table order. setSelectedProps refills the table
 * from the filter conditions unless the user has already edited it, and fileOpened reloads a saved
 * select clause. m_hasModelChanged records user edits through tableChanged, and
 * m_isAutoFillingState keeps programmatic refills from counting as edits.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.SearchPropertyDescriptions;
import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.datatransfer.VWTransferable;
import filenet.vw.toolkit.utils.table.VWTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.w3c.dom.Node;

/**
 * Acts as its own button, selection, table-model and clipboard listener, so each handler below
 * branches on the source or the current table state.
 */
public class WcmFormatResultsPanel extends WcmGenericTablePanel implements
		ActionListener, ListSelectionListener, ClipboardOwner {
	private static final String SELECTPROPALL = "selectpropall";
	/**
	 * Preferred widths, in pixels, for the property, alignment, order and level columns.
	 */
	private static final int PROPERTY_COL_SIZE = 170;

	private static final int ALIGNMENT_COL_SIZE = 80;

	private static final int ORDER_COL_SIZE = 70;

	private static final int LEVEL_COL_SIZE = 60;

	private JPanel m_tablePanel = new JPanel();

	private JScrollPane m_tableScrollPane = null;

	private WcmFormatResultsModel m_model;

	// Button Panel
	private JPanel m_helperBtnPanel = new JPanel();

	private AbstractButton m_addButton = null;

	private AbstractButton m_removeButton = null;

	private AbstractButton m_upButton = null;

	private AbstractButton m_downButton = null;

	private AbstractButton m_resetButton = null;

	/**
	 * Listeners are told of a reset in the order they were added; the same listener added twice is
	 * called twice.
	 */
	private Vector m_resetEventListeners = new Vector();

	/**
	 * Wrapped property descriptors from the last successful setPropertyDescList; stays null until
	 * then, which leaves the property drop-down empty.
	 */
	private Vector m_sPropDescs = null;

	/**
	 * Sticky flag: once set by a user edit it stays true until clear, doReset, setHasModelChanged
	 * or fileOpened resets it.
	 */
	private boolean m_hasModelChanged = false;

	/**
	 * True only while setSelectedProps is refilling the table, so tableChanged does not count
	 * those row changes as user edits.
	 */
	private boolean m_isAutoFillingState;

	/**
	 * Constructor for the WcmFormatResultsPanel class.
	 */
	public WcmFormatResultsPanel(WcmSearchAuthCore parent) {
		// Edge strings "First", "Before", "After" and "Last" are BorderLayout's
		// orientation-relative positions; the three empty panels act as margins around the table.
		super();
		m_parent = parent;
		setLayout(new BorderLayout());
		// Set the caption for the Format Results panel
		setInstrText(WcmResource.s_resultsInstrStr);

		// Put the instruction text in the north of panel
		add("First", m_instrPanel);
		add("Before", new JPanel());
		add("After", new JPanel());
		add("Last", new JPanel());

		// Helper buttons panel
		m_helperBtnPanel.setLayout(new FlowLayout(
				m_parent.getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT ? FlowLayout.RIGHT
						: FlowLayout.LEFT));
		// Every helper button is routed back to actionPerformed because this panel is passed as
		// the listener.
		m_addButton = m_parent.createPanelButton(m_helperBtnPanel,
				"action/button/InsertRow24.gif", WcmResource.s_insertRow,
				false, this);
		m_removeButton = m_parent.createPanelButton(m_helperBtnPanel,
				"action/button/DeleteRow24.gif", WcmResource.s_deleteRow,
				false, this);
		m_upButton = m_parent.createPanelButton(m_helperBtnPanel,
				"action/button/Up24.gif", WcmResource.s_upTooltip, false, this);
		m_downButton = m_parent.createPanelButton(m_helperBtnPanel,
				"action/button/Down24.gif", WcmResource.s_downTooltip, false,
				this);
		m_resetButton = m_parent.createPanelButton(m_helperBtnPanel,
				"action/button/ResetCriteria24.gif", WcmResource.s_resetTooltip,
				false, this);

		// Add, remove, up and down stay disabled until valueChanged sees a selected row; reset is
		// left enabled.
		m_addButton.setEnabled(false);
		m_removeButton.setEnabled(false);
		m_upButton.setEnabled(false);
		m_downButton.setEnabled(false);

		m_tablePanel.setLayout(new BorderLayout());
		m_tablePanel.add("First", m_helperBtnPanel);

		m_model = new WcmFormatResultsModel(this);
		m_table = new VWTable(m_model);
		m_tableScrollPane = new JScrollPane(m_table);
		m_tablePanel.add("Center", m_tableScrollPane);
		m_table.getSelectionModel().addListSelectionListener(this);

		m_table.setGridColor(Color.gray);
		m_table.setShowGrid(true);
		m_table.setRowHeight(m_table.getRowHeight() + 2);

		// Column 1 edits alignment and column 2 edits order through fixed drop-downs, and column 3
		// edits the level as free text.
		TableColumn tcCol = m_table.getColumnModel().getColumn(1);
		if (tcCol != null) {
			tcCol.setCellEditor(new DefaultCellEditor(getAlignmentComboBox()));
			tcCol.setPreferredWidth(ALIGNMENT_COL_SIZE);
		}
		tcCol = m_table.getColumnModel().getColumn(2);
		if (tcCol != null) {
			tcCol.setCellEditor(new DefaultCellEditor(getOrderComboBox()));
			tcCol.setPreferredWidth(ORDER_COL_SIZE);
		}

		tcCol = m_table.getColumnModel().getColumn(3);
		if (tcCol != null) {
			JTextField jtf = new JTextField();
			tcCol.setCellEditor(new DefaultCellEditor(jtf));
			jtf.addKeyListener(this);
			tcCol.setPreferredWidth(LEVEL_COL_SIZE);
		}

		// The property column gets its editor here, and again after each setPropertyDescList so
		// its drop-down lists the current properties.
		updatePropertyColumn();

		add("Center", m_tablePanel);
		m_table.addKeyListener(this);
		// Registered last, so table events raised while the columns are set up never reach
		// tableChanged.
		m_model.addTableModelListener(this);
	}

	/**
	 * 
	 * @param docList -
	 *            document property desc list
	 * @param folderList -
	 *            folder property desc list
	 * @param customObjList -
	 *            custom object property desc list
	 * @param objType -
	 *            object types to include
	 */
	public void setPropertyDescList(SearchPropertyDescriptions docList,
			SearchPropertyDescriptions folderList,
			SearchPropertyDescriptions customObjList, boolean[] objType) {
		// The three lists are merged into one map filtered by objType; the model and the cached
		// descriptor list both come from that map. On any exception the message is printed and the
		// previous list and editor stay in place.
		try {
			WcmPropMap propertyMap = new WcmPropMap();
			propertyMap.createUnionList(docList, folderList, customObjList,
					objType, false, true, true, true);
			m_model.setPropertyDescList(propertyMap);
			m_sPropDescs = propertyMap.getSearchPropertyDescriptions();
			updatePropertyColumn();
		} catch (Exception e) {
			System.out.println("Caught an error in setPropertyDescList(): "
					+ e.getMessage());
		}
	}

	public void updatePropertyColumn() {
		// Ends any open edit in the property column before its editor is swapped, so the value
		// being typed is committed through the old editor.
		TableColumn tcCol = m_table.getColumnModel().getColumn(0);
		if (tcCol != null) {
			TableCellEditor ceditor = tcCol.getCellEditor();
			if (ceditor != null) {
				ceditor.stopCellEditing();
			}
			WcmPropertyCellRenderer pCellRenderer = new WcmPropertyCellRenderer();
			pCellRenderer.setVerticalAlignment(JLabel.TOP);
			pCellRenderer.setBackground(new Color(255, 255, 255));
			pCellRenderer.setOpaque(true);

			pCellRenderer
					.applyComponentOrientation(m_parent.getComponentOrientation());
			tcCol.setCellRenderer(pCellRenderer);
			tcCol.setCellEditor(new DefaultCellEditor(getPropertyComboBox()));
			tcCol.setPreferredWidth(PROPERTY_COL_SIZE);
		}
	}

	// Creates promptable Property fields as drop-down list
	public JComboBox getPropertyComboBox() {
		// The combo lists every cached descriptor in list order and is empty when none are cached;
		// if construction fails the method prints the error and may return null.
		JComboBox pComboBox = null;
		try {
			pComboBox = new JComboBox();
			TableColumn col = m_table.getColumnModel().getColumn(
					0);
			WcmPropertyRenderer pRender = new WcmPropertyRenderer(col);
			pRender.setVerticalTextPosition(JLabel.TOP);
			pRender.setBackground(new Color(255, 255, 255));
			pRender.setOpaque(true);
			pComboBox.setRenderer(pRender);
			pComboBox.applyComponentOrientation(m_parent
					.getComponentOrientation());
			// Add all properties to the drop-down list
			if (m_sPropDescs != null && m_sPropDescs.size() > 0) {
				WcmWrappedPD sProp;
				Iterator it = m_sPropDescs.iterator();
				while (it.hasNext()) {
					sProp = ((WcmWrappedPD) it.next());
					pComboBox.addItem(sProp);
				}
			}
		} catch (Exception ex) {
			System.out.println("Failed to get the Property Combobox: "
					+ ex.getMessage());
		}
		return pComboBox;
	}

	public JComboBox getAlignmentComboBox() {
		// The alignment and order strings here are the same resource strings setSelectedProps uses
		// as defaults, so defaulted rows match an entry in these lists.
		JComboBox pComboBox = null;
		try {
			pComboBox = new BidiComboBox(m_parent.getComponentOrientation());
			pComboBox.addItem(WcmResource.s_leftStr);
			pComboBox.addItem(WcmResource.s_centerStr);
			pComboBox.addItem(WcmResource.s_rightStr);
		} catch (Exception ex) {
			System.out.println("Failed to get the Alignment combobox: "
					+ ex.getMessage());
		}
		return pComboBox;
	}

	public JComboBox getOrderComboBox() {
		JComboBox pComboBox = null;
		try {
			pComboBox = new BidiComboBox(m_parent.getComponentOrientation());
			pComboBox.addItem(WcmResource.s_noneStr);
			pComboBox.addItem(WcmResource.s_ascendingStr);
			pComboBox.addItem(WcmResource.s_descendingStr);
		} catch (Exception ex) {
			System.out.println("Failed to get the Order combobox: "
					+ ex.getMessage());
		}
		return pComboBox;
	}

	/**
	 * Extracts the Select clause form the objects in the model
	 * 
	 * @return Select Clause (vector of (property, alignment, order, level)
	 *         tuples
	 */
	public Vector getSelectClause() {
		// Reads every row except the last, the placeholder; with 4 rows the loop runs for i = 1..3
		// and returns items 0, 1 and 2. An empty table instead yields one header labelled with the
		// select-all marker.
		Vector selectList = new Vector();
		try {
			if (m_model.getRowCount() > 0) {
				for (int i = 1; i < m_model.getRowCount(); i++) {
					// Add property descriptions to select list.
					selectList.addElement(m_model.getItemAt(i - 1));
				}
			} else {
				WcmColumnHeader selectAll = new WcmColumnHeader();
				selectAll.setPropertyLabel(SELECTPROPALL);
				selectList.addElement(selectAll);
			}
		} catch (Exception e) {
			System.out
					.println("Caught error in getSelectClause(): "
							+ e.getMessage());
		}
		return selectList;
	}

	/**
	 * Loads all the selected properties to the table. This is to synchronized
	 * the selected properties in the filter panel with the properties in this
	 * panel.
	 * 
	 * @param selectedProps
	 *            - selected conditions
	 */
	public void setSelectedProps(Vector selectedProps) {
		// The finally block always clears m_isAutoFillingState, even when a condition throws, so
		// later user edits are counted again.
		try {
			// Replace the selection list with the new one
			// Items with the same value will be replaced.
			m_isAutoFillingState = true;
			if (selectedProps != null) {
				int propertyIndex = 0;
				WcmWrappedPD vProp = null;
				WcmColumnHeader colHeader = null;
				Vector colHeaderList = new Vector();
				WcmCondition item = null;
				for (Iterator it = selectedProps.iterator(); it.hasNext();) {
					item = ((WcmCondition) it.next());
					// Null conditions and conditions with an empty property name are skipped.
					// Without a property description only the name is set; with one, the header
					// also gets its ID and defaults of left alignment, no order and sort priority
					// 0.
					if (item != null) {
						String propName = item.getProperty();
						if (propName.length() > 0) {
							vProp = item.getPropDesc();
							if (vProp == null) {
								colHeader = new WcmColumnHeader();
								colHeader.setPropertyName(propName);
							} else {
								colHeader = new WcmColumnHeader(vProp);
								colHeader.setPropertyName(propName);
								colHeader.initializePropertyID();
								colHeader.setViewAlignment(WcmResource.s_leftStr);
								colHeader.setViewOrder(WcmResource.s_noneStr);
								colHeader.setSortPriority(0);
							}
							colHeaderList.addElement(colHeader);
						}
					}
				}

				// The table is replaced only when the built list differs from the current rows and
				// the user has not edited them, so synchronising with the filter never overwrites
				// manual changes.
				Vector origList = getSelectClause();
				if (origList == null) {
					setSelectClause(colHeaderList);
				} else if (!origList.equals(colHeaderList)
						&& !m_hasModelChanged) {
					setSelectClause(colHeaderList);
				}
			}
		} catch (Exception e) {
			System.out.println("Error occurred in setSelectedProps(): "
					+ e.getMessage());
		} finally {
			m_isAutoFillingState = false;
		}

	}

	public void removeBlankRows() {
		m_model.removeBlankRows();
	}

	/**
	 * Add IWcmResetEventListener to the listeners list
	 * 
	 * @param listener
	 *            IWcmResetEventListener
	 */
	public void addResetEventListener(IWcmResetEventListener listener) {
		m_resetEventListeners.addElement(listener);
	}

	public void removeResetEventListener(IWcmResetEventListener listener) {
		m_resetEventListeners.removeElement(listener);
	}

	public void fireResetEvent() {
		WcmResetEvent event = new WcmResetEvent(this);
		for (int i = 0; i < m_resetEventListeners.size(); ++i)
			((IWcmResetEventListener) m_resetEventListeners.elementAt(i))
					.formatResultsReset(event);
	}

	/**
	 * The changed flag is reset last, after clearModel, so any table events from the clear that
	 * tableChanged records are undone.
	 */
	public void clear() {
		stopEditing();
		m_model.clearModel();
		enableActions(false);
		m_hasModelChanged = false;
	}

	/**
	 * Merges newList into origList: an item is appended only when no existing header has the same
	 * property name, compared with Vector.contains and so case-sensitively. The merged list then
	 * reloads the table through setSelectClause.
	 */
	private void insertNewElements(Vector origList, Vector newList) {
		try {
			if (origList == null || newList == null)
				return;
			Iterator it = null;
			WcmColumnHeader item = null;
			Vector selNames = new Vector();
			for (it = origList.iterator(); it.hasNext();) {
				item = (WcmColumnHeader) (it.next());
				if (item != null) {
					selNames.addElement(item.getPropertyName());
				}
			}
			for (it = newList.iterator(); it.hasNext();) {
				item = (WcmColumnHeader) (it.next());
				if (!selNames.contains(item.getPropertyName())) {
					origList.addElement(item);
				}
			}

			setSelectClause(origList);

		} catch (Exception e) {
			System.out.println("Error occurred in insertNewElement(): "
					+ e.getMessage());
		}
	}

	/**
	 * Loads the table model based on the select clause passed.
	 * 
	 * @param selectClause
	 *            Select Clause (vector of (property, alignment, order, level)
	 *            tuples
	 */
	private void setSelectClause(Vector selectClause) throws WcmException {
		// Clears the table and re-adds the items in order, skipping nulls, items the model reports
		// unavailable, and names already present; rowIndex advances only on an insert, so skipped
		// items leave no gaps. A WcmException is rethrown to the caller and any other exception is
		// printed.
		try {
			if (selectClause != null) {
				Iterator it = null;
				int rowIndex = 0;
				WcmColumnHeader item = null;

				m_model.clearModel();

				for (it = selectClause.iterator(); it.hasNext();) {
					item = (WcmColumnHeader) (it.next());
					if (item != null && m_model.isItemAvailable(item)) {
						if (!isPropertyDuplicated(item)) {
							m_model.insertRow(rowIndex);
							m_model.setItemAt(item, rowIndex++);
						}
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof WcmException)
				throw ((WcmException) e);
			else
				System.out
						.println("Error occurred in setSelectClause(): "
								+ e.getMessage());
		}
	}

	/**
	 * Loads the table model based on the select clause passed.
	 * 
	 * @param selectClause
	 *            Select Clause (vector of (property, alignment, order, level)
	 *            tuples
	 */
	private void openSelectClause(Vector selectClause) throws WcmException {
		// Same reload as setSelectClause, except that an item is kept only when checkItemValidity
		// does not return -1.
		try {
			// Only accept item if the item property is defined in the
			// attribute cache
			if (selectClause != null) {
				Iterator it = null;
				int rowIndex = 0;
				WcmColumnHeader item = null;

				m_model.clearModel();

				for (it = selectClause.iterator(); it.hasNext();) {
					item = (WcmColumnHeader) (it.next());
					if (item != null) {
						if (!isPropertyDuplicated(item)
								&& m_model.checkItemValidity(item) != -1) {
							m_model.insertRow(rowIndex);
							m_model.setItemAt(item, rowIndex++);
						}
					}
				}
			}
		} catch (Exception e) {
			if (e instanceof WcmException)
				throw ((WcmException) e);
			else
				System.out
						.println("Error occurred in setSelectClause(): "
								+ e.getMessage());
		}
	}

	/**
	 * Checks if the property exists in the model.
	 * 
	 * @param item -
	 *            column header info
	 * @return Returns true if property is found
	 */
	private boolean isPropertyDuplicated(WcmColumnHeader item) {
		// Compares names case-insensitively over every row except the placeholder and stops at the
		// first empty row. Any exception yields false, which lets the caller insert the item.
		try {
			WcmColumnHeader wch = null;
			int nRowCnt = m_model.getRowCount() - 1; // last row is placeholder
			for (int i = 0; i < nRowCnt; i++) {
				wch = m_model.getItemAt(i);
				if (wch == null)
					break;
				String propName = wch.getPropertyName();
				if (item.getPropertyName().compareToIgnoreCase(propName) == 0) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			System.out
					.println("An error occurred in isPropertyExist(): "
							+ e.getMessage());
			return false;
		}
	}

	/**
	 * Inserts a blank row at the selected index and reselects it, so repeated inserts stack above
	 * the same item. Without a valid selection nothing is inserted; the actions are disabled and
	 * the panel is marked changed.
	 */
	public void doInsert() {
		try {
			m_parent.stopEditing(m_table);
			int nRowIndex = m_table.getSelectedRow();
			m_table.clearSelection();

			if (nRowIndex >= 0 && nRowIndex < m_table.getRowCount()) {
				m_model.insertRow(nRowIndex);
				m_table.setRowSelectionInterval(nRowIndex, nRowIndex);
			} else {
				enableActions(false);
				m_hasModelChanged = true;
			}
		} catch (Exception e) {
			System.out.println("Caught error: " + e.getMessage());
		}
	}

	/**
	 * Appends the selected rows, serialized as XML, to the given buffer.
	 */
	private void copySelection(StringBuffer xmlStream) {
		try {
			// The selected row indices are mapped to their headers in selection order and
			// serialised in one call; with no selection nothing is appended.
			int[] sz = m_table.getSelectedRows();
			if (sz.length > 0) {
				Object[] objSet = new Object[sz.length];
				for (int i = 0; i < sz.length; ++i) {
					objSet[i] = m_model.getItemAt(sz[i]);
				}
				WcmPasteUtil pasteUtil = new WcmPasteUtil();
				String xmlString = pasteUtil.makeString(objSet);
				xmlStream.append(xmlString);
			}

		} catch (Exception e) {
			System.out.println("Caught error in copySelection(): "
					+ e.getMessage());
		}
	}

	@Override
	public void performCopy(boolean bDelete) {
		StringBuffer xmlStream = null;
		try {
			xmlStream = new StringBuffer();

			// The copy is taken before doDelete so the serialised rows are the ones that were
			// selected; doDelete changes both the rows and the selection.
			copySelection(xmlStream);
			if (bDelete) {
				doDelete();
			}
			if (xmlStream != null) {
				VWTransferable transferData = new VWTransferable(xmlStream
						.toString());
				if (transferData != null) {
					Clipboard cb = Toolkit.getDefaultToolkit()
							.getSystemClipboard();
					cb.setContents(transferData, this);
				}
			}

			// Paste is enabled after every copy attempt, using the same 4 that enableActions
			// passes to the parent.
			m_parent.enablePaste(true, 4);
		} catch (Exception e) {
			System.out.println("Error occurred in performCopy(): "
					+ e.getMessage());
		}
	}

	@Override
	public void performPaste() {
		Transferable transferData = null;
		try {
			m_parent.stopEditing(m_table);
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Object contents = cb.getContents(this);
			if (contents != null && contents instanceof Transferable) {
				transferData = (Transferable) contents;
			}
			if (transferData == null) {
				return;
			}

			// Only string clipboard content is read, and it is pasted only when the first parsed
			// object is a column header.
			String xmlString = (String) transferData
					.getTransferData(DataFlavor.stringFlavor);
			WcmPasteUtil pasteUtil = new WcmPasteUtil();
			Object[] newItems = pasteUtil.parseString(xmlString);
			if (newItems != null && newItems.length > 0
					&& newItems[0] instanceof WcmColumnHeader) {
				int[] rows = m_table.getSelectedRows();
				int sel = m_table.getSelectedRow();

				// Delete the old selected rows from the table
				for (int i = rows.length - 1; i >= 0; --i) {
					m_model.deleteItem(rows[i]);
				}

				if (sel >= 0 && sel < m_table.getRowCount())
					m_table.setRowSelectionInterval(sel, sel);

				// Insert and paste in the new items
				for (int i = 0; i < newItems.length; i++) {
					int index = m_table.getSelectedRow();
					m_model.insertRow(index);
					WcmColumnHeader newItem = ((WcmColumnHeader) newItems[i]);

					m_model.setItemAt(newItem, index);
					redrawPropertyComboBox(newItem);
					m_table.setRowSelectionInterval(index + 1, index + 1);
				}
			}
		} catch (Exception e) {
			System.out.println("Error occurred in performPaste(): "
					+ e.getMessage());
		}
	}

	private void redrawPropertyComboBox(WcmColumnHeader item) {
		// Assumes the property column's editor is the DefaultCellEditor over a JComboBox installed
		// by updatePropertyColumn; it points that combo at the pasted item's property description.
		TableColumn tcCol = m_table.getColumnModel().getColumn(0);
		if (tcCol != null) {
			DefaultCellEditor ceditor = (DefaultCellEditor) tcCol
					.getCellEditor();
			if (ceditor != null) {
				JComboBox comp = (JComboBox) (ceditor.getComponent());
				comp.getModel().setSelectedItem(item.getPropertyDescription());
			}
		}
	}

	/**
	 * Removes the selected rows.
	 */
	public void doDelete() {
		try {
			m_parent.stopEditing(m_table);

			// Deleting from the highest index down keeps the lower indices valid; selection {1, 3}
			// deletes row 3, then row 1.
			int[] rows = m_table.getSelectedRows();
			int sel = m_table.getSelectedRow();
			for (int i = rows.length - 1; i >= 0; --i) {
				m_model.deleteItem(rows[i]);

				// Cancel editing on the placeholder row
				if (rows[i] == m_model.getRowCount() - 1)
					cancelRowEditing(rows[i]);

			}

			// If this was the last selected row, move the cursor one step up
			if (sel == m_table.getRowCount() - 1)
				sel--;

			// The first selected row is reselected if it still exists; otherwise the actions are
			// disabled and the panel is marked changed.
			if (sel >= 0 && sel < m_table.getRowCount())
				m_table.setRowSelectionInterval(sel, sel);
			else {
				enableActions(false);
				m_hasModelChanged = true;
			}
		} catch (Exception e) {
			System.out.println("Caught error: " + e.getMessage());
		}
	}

	/**
	 * Works only when the first selected row is above row 0. Rows move in ascending order so a
	 * block shifts as one unit: selection {2, 3} runs moveUp(2), then moveUp(3), and ends with
	 * rows 1 and 2 selected.
	 */
	public void doUp() {
		try {
			m_parent.stopEditing(m_table);

			int[] rows = m_table.getSelectedRows();
			if (rows[0] > 0) {
				// Remove selected rows before moving up
				m_table.removeRowSelectionInterval(rows[0],
						rows[rows.length - 1]);

				// Multi-selection moves up
				for (int i = 0; i < rows.length; ++i) // forward
				{
					m_model.moveUp(rows[i]);

					m_table.addRowSelectionInterval(rows[i] - 1, rows[i] - 1);
				}
			}

		} catch (Exception e) {
			System.out.println("Caught error: " + e.getMessage());
		}
	}

	/**
	 * A move is allowed only if the last selected row is above the last real row, so the
	 * placeholder stays at the bottom. With 5 rows, index 4 is the placeholder; row 2 may move
	 * down and row 3 may not. Rows move in descending order so a block does not overrun itself.
	 */
	public void doDown() {
		try {
			m_parent.stopEditing(m_table);

			int[] rows = m_table.getSelectedRows();
			// Keep the placeholder row at the bottom
			if (rows[rows.length - 1] < m_table.getRowCount() - 2) {
				// Remove selected rows before moving down
				m_table.removeRowSelectionInterval(rows[0],
						rows[rows.length - 1]);

				// Multi-selection moves down
				for (int i = rows.length - 1; i >= 0; --i) {
					m_model.moveDown(rows[i]);

					// move down the index of selected cell
					m_table.addRowSelectionInterval(rows[i] + 1, rows[i] + 1);
				}
			}
		} catch (Exception e) {
			System.out.println("Caught error: " + e.getMessage());
		}
	}

	/**
	 * Clears the changed flag before notifying the listeners, so whatever they load through
	 * setSelectedProps can replace the table.
	 */
	public void doReset() {
		try {
			m_hasModelChanged = false;
			fireResetEvent();
			enableActions(false);
		} catch (Exception e) {
			System.out.println("Error occurred in doReset(): " + e.getMessage());
		}
	}

	public void fileOpened(WcmFileOpenEvent event) {
		try {
			// The saved select clause is loaded through openSelectClause, so headers that fail the
			// model's validity check are dropped.
			Vector selectClause = event.getFile().getSelectClause();
			openSelectClause(selectClause);

			Node whereClause = null;

			// create the search criteria lists
			Vector searchCriteriaClause = null;
			// whereClause stays null here, so the criteria list stays null too and
			// checkPropertiesDiff reports a difference exactly when the file's select clause is
			// non-empty.
			if (whereClause != null) {
				WcmQTree propertyTree = new WcmQTree(whereClause);
				searchCriteriaClause = propertyTree.getAllLeaves();
			}

			// check the difference between selection clause and search criteria
			// clause
			boolean arePropertiesDiff = checkPropertiesDiff(selectClause,
					searchCriteriaClause);
			if (!arePropertiesDiff) {
				setHasModelChanged(false);
			} else {
				setHasModelChanged(true);
			}
		} catch (Exception e) {
			System.out.println("Caught error in fileOpened: " + e.getMessage());
			// On any failure the error is printed and the parent is asked to perform its new-item
			// action.
			m_parent.performNewItemAction(false, true);
		}
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_addButton)
			doInsert();
		else if (event.getSource() == m_removeButton)
			doDelete();
		else if (event.getSource() == m_resetButton)
			doReset();
		else if (event.getSource() == m_upButton)
			doUp();
		else if (event.getSource() == m_downButton)
			doDown();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Set only by a change made outside an auto-fill, and never cleared here, so one user edit
		// marks the panel changed until it is reset.
		if (!m_hasModelChanged) {
			m_hasModelChanged = !m_isAutoFillingState;
		}
		super.tableChanged(e);
	}

	/**
	 * Null and empty lists count as the same. Otherwise the sizes must match and every select
	 * property must match some criteria property case-insensitively: {A, B} against {a, b} gives
	 * false, and {A, A} against {A, B} also gives false because only the select side is checked.
	 */
	private boolean checkPropertiesDiff(Vector selectClause,
			Vector criteriaClause) {
		if (selectClause == null && criteriaClause == null) {
			return false;
		}
		if (selectClause == null && criteriaClause != null) {
			if (criteriaClause.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}
		if (selectClause != null && criteriaClause == null) {
			if (selectClause.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}
		if (selectClause.size() != criteriaClause.size())
			return true;
		for (Iterator it = selectClause.iterator(); it.hasNext();) {
			WcmColumnHeader item = (WcmColumnHeader) (it.next());
			String propName = item.getPropertyName();
			boolean bMatched = false;
			for (Iterator criteriaIt = criteriaClause.iterator(); criteriaIt
					.hasNext();) {
				WcmCondition itemCondition = (WcmCondition) (criteriaIt.next());
				if (propName.compareToIgnoreCase(itemCondition.getProperty()) == 0) {
					bMatched = true;
				}
			}
			if (!bMatched) {
				return true;
			}
		}
		return false;
	}

	/** ********************ListSelectionListener implementations* */
	/**
	 * Invoked when the value of the selection changes.
	 */
	public void valueChanged(ListSelectionEvent event) {
		// Events raised while the selection is still adjusting are ignored, so the buttons update
		// once when it settles.
		if (event.getValueIsAdjusting())
			return;

		enableActions(rowSelected());
	}

	// if rowIdx is the last row in table, the place-holder
	// stays in edit mode (for paste) and need to cancel it.
	private void cancelRowEditing(int rowIdx) {
		// Cancels, rather than commits, the editor of every editable cell in the row so no pending
		// value is written back.
		for (int column = 0; column < m_table.getColumnCount(); column++) {
			// If we have a valid entry
			if (m_table.isCellEditable(rowIdx, column)) {
				// See if we can get to the editor
				TableCellEditor cellEditor = m_table.getCellEditor(rowIdx,
						column);
				if (cellEditor != null) {
					// Discard the pending edit
					cellEditor.cancelCellEditing();
				}
			}
		}
	}

	/**
	 * Add, remove and the parent's cut, copy and paste follow the flag directly. realLast is the
	 * last non-placeholder row; with 5 rows and row 0 selected, up stays off and down turns on.
	 * When enabling with no selected rows, up and down keep their previous state.
	 */
	private void enableActions(boolean enable) {
		m_addButton.setEnabled(enable);
		m_removeButton.setEnabled(enable);
		m_parent.enableCutCopyPaste(enable, 4);

		if (enable) {
			int[] rows = m_table.getSelectedRows();
			int realLast = m_table.getRowCount() - 2;
			if (rows.length > 0) {
				m_upButton.setEnabled((rows[0] > 0) & rows[0] <= (realLast));
			    m_downButton.setEnabled(rows[rows.length - 1] < realLast);
			}
		} else {
			m_upButton.setEnabled(false);
			m_downButton.setEnabled(false);
		}

	}

	/** ********************ClipboardOwner implementations* */
	public void lostOwnership(Clipboard clipboard, Transferable content) {
	}

	/**
	 * Reports whether any row, placeholder included, is selected; it drives enableActions from
	 * valueChanged.
	 */
	public boolean rowSelected() {
		return (m_table.getSelectedRow() >= 0);
	}

	public int validatePriorityLevel() {
		return m_model.validatePriorityLevel();
	}

	public boolean isModelChanged() {
		return m_hasModelChanged;
	}

	/**
	 * @param bVal the m_hasModelChanged to set
	 */
	public void setHasModelChanged(boolean bVal) {
		// Lets callers, such as fileOpened, set the changed flag directly without any table event.
		m_hasModelChanged = bVal;
	}
}
