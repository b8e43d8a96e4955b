/*
 * Shows a WcmSummarySecModel in a single-selection table and keeps a WcmSecurityUpdatePanel in
 * step with the selected row. Selecting a row passes a clone of its map to the update panel and
 * enables its buttons. No selection, a read-only panel or a missing row disables them. Column
 * headers are pre-split into word lines for HeaderRenderer; the grantee column uses
 * GranteeRenderer and the right columns use CheckRenderer. setCommand must be called before any
 * selection change or setEnabled call, since both use the update panel without a null check. Tab
 * and Shift-Tab move the selection through the rows and wrap at either end.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

class WcmSummarySecPanel extends JPanel implements ListSelectionListener
{
	private WcmTable table;
	private WcmSummarySecModel tblModel;
	/**
	 * Last selected row: set to 0 when the selection clears, and to the target row by
	 * moveToNewRow.
	 */
	private int prevSelRow;
	private WcmSecurityUpdatePanel updatePanel;
	private WcmSecurityAddPanel addPanel = null;
	private boolean isReadOnly;



	public WcmSummarySecPanel(Session session, Permissions objPerms,
							  Permissions templatePerms, int objType,
							  boolean isReadOnly, String userName) throws Exception
	{
		try
		{
			tblModel = new WcmSummarySecModel(session, objPerms, templatePerms, objType, userName);

			this.isReadOnly = isReadOnly;
		}

		catch(Exception e)
		{
			throw e;
		}

		table = new WcmTable(tblModel);
		table.addKeyListener(new TabKeyListener());

		ListSelectionModel lsm = table.getSelectionModel();
		// Runs alongside valueChanged, added below; it only records the selected row.
		lsm.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent evt)
			{
				prevSelRow = table.getSelectedRow();
				if(prevSelRow == -1)
					prevSelRow = 0;
			}
		});


		// hide vertical/ horizontal table lines
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);

		// Header lines must exist first, because initColumnAttributes installs multiLineHeader[i]
		// as each column's header value.
		initMultiLineHeader();
		initColumnAttributes();
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);

		// if in the read only mode, do not allow
		// row selection operations.
		table.setRowSelectionAllowed(!isReadOnly);
		if(isReadOnly == true)
		{
			// make table background gray
			table.setBackground(new Color(this.getBackground().getRGB()));
		}


		JScrollPane sp = new JScrollPane(table);
		this.setLayout(new BorderLayout());
		this.add(sp, BorderLayout.CENTER);
	}


	public boolean isModified() { return tblModel.isModified(); }
	public void clearModified() { tblModel.clearModified(); }


	public Permissions getPermissions()
	{
		return tblModel.getPermissions();
	}


	public JTable getTable()
	{ return table; }


	public void setCommand(WcmSecurityUpdatePanel updatePanel)
	{
		this.updatePanel = updatePanel;
	}


	/**
	 * Waits until adjustment ends so the update panel refreshes once per change; with single
	 * selection the minimum index is the selected row.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		ListSelectionModel lsm = (ListSelectionModel)e.getSource();

		if(!e.getValueIsAdjusting())
		{
			boolean canEnab = canEnableUpdateButtons(lsm);

			if(canEnab)
			{
				int minIndex = lsm.getMinSelectionIndex();
				SecurityMap secMap = tblModel.getRowData(minIndex);
				updatePanel.setMap(secMap);

				updatePanel.enableButtons();
			}

			else
			{
				updatePanel.disableButtons();
			}
		}
	}

	/**
	 * The panel's own enabled state changes first when enabling and last when disabling. The
	 * buttons turn on only when enabling with a valid, editable row selected.
	 */
	public void setEnabled(boolean enabled)
	{
		if(enabled)
			super.setEnabled(enabled);
			
		table.setEnabled(enabled);

		boolean canEnab = enabled;
		if(canEnab)
			canEnab = canEnableUpdateButtons(table.getSelectionModel());

		if(canEnab)
			updatePanel.enableButtons();
		else
			updatePanel.disableButtons();
		
		if(!enabled)
			super.setEnabled(enabled);
	}


	public void setSecurityAddPanel(WcmSecurityAddPanel secAddPanel)
	{
		addPanel = secAddPanel;
	}


	/**
	 * True only for a non-empty selection in an editable panel whose first selected row exists in
	 * the model.
	 */
	private boolean canEnableUpdateButtons(ListSelectionModel lsm)
	{
		boolean canEnab = true;
		int minIndex = lsm.getMinSelectionIndex();
		int maxIndex = lsm.getMaxSelectionIndex();

		if(minIndex == -1 || maxIndex == -1)
			canEnab = false;

		else	// there is a selection
		// only enable if it is allowed to modify the grantee, and
		// the selected row is a valid entry.
		{
			if(!isReadOnly)
			{
				SecurityMap secMap = tblModel.getRowData(minIndex);

				if(secMap == null)
					canEnab = false;
			}

			else
				canEnab = false;
		}

		return canEnab;
	}


	/**
	 * One array of header lines per column, five slots each, with unused slots left null.
	 */
	private Object multiLineHeader[][];

	/**
	 * Splits each column name on whitespace. A two-word name, say "View Content", becomes {"View",
	 * "Content", null, null, null}. The array is sized from the column count only on the first
	 * call.
	 */
	private void initMultiLineHeader()
	{
		if(table != null)
		{
			int count = tblModel.getColumnCount();
			final int maxLine = 5;

			if(multiLineHeader == null)
				multiLineHeader = new Object[count][maxLine];

			String addStr = WcmSecurityAccessUtil.NAME_ADDTOFOLDER.toString().substring(0, 2);

			for(int i = 0; i < count; i++)
			{
				String colName = tblModel.getColumnName(i);

				int j = 0;
				StringTokenizer st = new StringTokenizer(colName);

				while(j < maxLine && st.hasMoreTokens())
				{
					String token = st.nextToken();
					// The joined pair fills one line slot, and a matching token that is the last
					// word stays alone.
					if( token.startsWith(addStr) && st.hasMoreTokens())
						//special case for Add to Folder
						token += " " + st.nextToken();

					multiLineHeader[i][j++] = token;
				}
			}
		}
	}


	/**
	 * getColumn(i) takes a view index; with reordering disabled it stays equal to the model index
	 * used for colAttributes and multiLineHeader.
	 */
	private void initColumnAttributes()
	{
		if(table != null)
		{
			table.getTableHeader().setReorderingAllowed(false);
			int count = tblModel.getColumnCount();

			for(int i = 0; i < count; i++)
			{
				TableColumn tblColumn = table.getColumnModel().getColumn(i);
				
				if(tblColumn != null)
				{
					tblColumn.setHeaderRenderer(new HeaderRenderer());
					tblColumn.setHeaderValue(multiLineHeader[i]);
					
					table.sizeColumnWidthToFit(tblColumn);
					
					// grantee column
					if( WcmString.compare(WcmSecurityResource.NAME_GRANTEE, tblModel.getColumnName(i)) == 0)
						tblColumn.setCellRenderer(new GranteeRenderer());
					else
						tblColumn.setCellRenderer(new CheckRenderer());

					// The model's width is set after sizeColumnWidthToFit, so it is the preferred
					// width the column ends with.
					int width = tblModel.colAttributes[i].colWidth;
					tblColumn.setPreferredWidth(width);
				}
			}
		}

	}



	//===========================================
	static class HeaderRenderer extends JPanel implements TableCellRenderer
	{
		/**
		 * Null means the table header's color is taken at render time.
		 */
		protected Color foreground;
		protected Color background;
		protected Border headerBorder =
			UIManager.getBorder("TableHeader.cellBorder");
		protected Font font = UIManager.getFont("TableHeader.font");

		public HeaderRenderer()
		{
			super();
			setBorder(headerBorder);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			setOpaque(true);
			// The overridden setBackground records any color applied while the superclass is
			// constructed; clearing it lets the header's background apply.
			background = null;
		}

		public void setForeground(Color c)
		{
			foreground = c;
			super.setForeground(foreground);
		}

		public void setBackground(Color c)
		{
			background = c;
			super.setBackground(background);
		}

		// Need this because setFont is called in JComponent constructor
		public void setFont(Font f)
		{
			font = f;
		}
		/**
		* The subcomponents will take up the entire component area,
		* and they will share that area equally in a vertical collection.
		*/
		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{

			// The renderer is reused on every paint, so the previous lines are removed before this
			// column's lines are added.
			removeAll();
			invalidate();

			if (value == null) return this;

			if (table != null)
			{
				JTableHeader header = table.getTableHeader();

				if (header != null)
				{
					if (foreground == null)
						super.setForeground(header.getForeground());
					if (background == null)
						super.setBackground(header.getBackground());
				}
			}

			Object[] values;

			// A non-array value is shown as a single line.
			if (value instanceof Object[])
				values = (Object[]) value;
			else
			{
				values = new Object[1];
				values[0] = value;
			}

			for (int i = 0; i < values.length; i++)
			{
				Object rowObj = values[i];

				// Components are added as given; other values, null included, become centered
				// labels. Each header built by initMultiLineHeader therefore stacks five labels,
				// blank ones included.
				if (rowObj instanceof JComponent)
				{
					add((JComponent)rowObj);
				}
				else
				{
					JLabel label = new JLabel();
					setValue(label, rowObj, i);
					add(label);
				}

			}

			return this;
		}

		protected void setValue(JLabel label, Object value, int lineNumber)
		{

			if (value != null && (value instanceof Icon))
				label.setIcon((Icon)value);
			else
				label.setText((value == null) ? "" : value.toString());

			label.setHorizontalAlignment(SwingConstants.CENTER);
			// BoxLayout uses alignmentX, so 0.5 centers each label across the header width.
			label.setAlignmentX(0.5F);
			label.setOpaque(false);
			label.setForeground(foreground);
			label.setFont(font);
		}
	}

	//--------------------------------
	// class CheckRenderer
	//--------------------------------
	static class CheckRenderer extends DefaultTableCellRenderer
	{
		private ImageIcon check;
		private ImageIcon blank;



		/**
		 * Icons are loaded once per renderer, and each right column gets its own renderer.
		 */
		public CheckRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);

			check = WcmImageLoader.createImageIcon("type/Check32.gif");
			blank = WcmImageLoader.createImageIcon("type/Blank32.gif");
		}

		/**
		 * Boolean cells show the check icon for true and the blank icon for false, with selection
		 * colors. Other values, such as null for a missing right, fall back to default text
		 * rendering with the icon cleared. Any exception is swallowed and the component is
		 * returned as it stands.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value,
													   boolean isSelected, boolean hasFocus,
													   int row, int col)
		{
			try
			{
				if (value instanceof Boolean)
				{
					Boolean b = (Boolean)value;

					setIcon(b.booleanValue() ? check : blank);
					setBackground((isSelected) ?
								  table.getSelectionBackground() :
								  table.getBackground());
					setForeground((isSelected) ?
								  table.getSelectionForeground() :
								  table.getForeground());
				}

				else
				{
					setIcon(null);
					super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
				}
			}

			catch (Exception e)
			{
			}

			return this;
		}
	}

	//--------------------------------
	// class GranteeRenderer
	//--------------------------------
	class GranteeRenderer extends DefaultTableCellRenderer
	{
		/**
		 * GranteeUI values show their icon and name; anything else renders as a plain value.
		 */
		public void setValue(Object value)
		{
			if(value instanceof SecurityMap.GranteeUI)
			{
				SecurityMap.GranteeUI val = (SecurityMap.GranteeUI)value;
				setIcon(val.getIcon());
				setText(val.name);
			}

			else
				super.setValue(value);
		}

		/**
		 * The tooltip shows the row's grantee name only while the table has focus, and getRowData
		 * clones the row each time.
		 */
		public Component getTableCellRendererComponent(JTable table,
				 Object value, boolean isSelected, boolean hasFocus,
				 int row, int column)
		{
			if(! table.hasFocus())
				setToolTipText(null);

			else
			{
				String szDisnName = getDistinguishName(table, row);
				if(row > -1 && szDisnName != null && szDisnName.length() > 0)
					setToolTipText(szDisnName);
				else
					setToolTipText(null);
			}

			Component renderer = super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);

			renderer.applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));

			return renderer;
		}
		
		/**
		 * Returns "" for an out-of-range row, which the caller turns into no tooltip.
		 */
		private String getDistinguishName(JTable table, int row)
		{
			String retString = "";
			WcmSummarySecModel secModel = (WcmSummarySecModel)table.getModel();

			if(secModel != null)
			{
				SecurityMap secMap = secModel.getRowData(row);

				if(secMap != null)
					retString = secMap.granteeInfo.name;
			}

			return retString;
		
		}
	}
	
	
	//----------------------------------
	// The key listener for the tab key
	//----------------------------------
	private class TabKeyListener extends KeyAdapter
	{
		public void keyPressed ( KeyEvent evt )
		{
			int keyCode = evt.getKeyCode();

			if ( keyCode == KeyEvent.VK_TAB )
			{
				if ( evt.isShiftDown() )
					moveToNewRow(false);
				else
					moveToNewRow(true);

				// Consuming the Tab keeps focus inside the table instead of moving it to the next
				// component.
				evt.consume();
			}
		}
	}//TabKeyListener


	/**
	 * Example: with three rows, forward from row 2 reaches 3, equal to the count, and wraps to 0;
	 * backward from row 0 wraps to row 2. With nothing selected the row is -1, so forward lands on
	 * 0 and backward on the last row. The column defaults to 0 when none is selected.
	 */
	private void moveToNewRow(boolean forward)
	{
		int row = table.getSelectedRow();
		int column = table.getSelectedColumn();
		if(column == -1)
			column = 0;

		if(forward)	// forward(right)
		{
			row++;
			if(row == table.getRowCount())
				row = 0;
		}

		else
			if(--row < 0)
				row = table.getRowCount() -1;

		prevSelRow = row;
		// highlight the active editor, if any
		JCheckBox editor = (JCheckBox)table.getEditorComponent();
		if (editor != null)
			editor.setBackground(table.getSelectionBackground());

		ListSelectionModel rowSelection = table.getSelectionModel();
		ListSelectionModel colSelection = table.getColumnModel().getSelectionModel();
		// Setting the row interval fires valueChanged, which refreshes the update panel for the
		// new row.
		rowSelection.setSelectionInterval(row, row);
		colSelection.setSelectionInterval(column, column);

	}





}
