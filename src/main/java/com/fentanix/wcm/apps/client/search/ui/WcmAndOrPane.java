/*
 * Shows one table of search conditions inside a scroll pane, with a WcmAndOrPanel beside it that
 * listens to the same table model for changes. The pane runs in one of two layouts, chosen by the
 * name it is given. A pane named "property" gets combo box editors for the property, operator and
 * value columns. Any other name gets a free-text word column and a modifiers combo box. Row
 * commands (insert, delete, and, or) and copy, cut and paste act on the selected rows; the
 * clipboard carries conditions as XML built by WcmPasteUtil. Call setPropertyDescList, then
 * setObjectTypes, before the property column is built, or its combo box stays empty.
 */
package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.apps.client.search.base.WcmCondition;
import com.fentanix.wcm.apps.client.search.base.WcmWrappedPD;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.CBRSearchType;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.datatransfer.IVWCBData;
import filenet.vw.toolkit.utils.datatransfer.VWTransferable;
import filenet.vw.toolkit.utils.table.VWTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

public class WcmAndOrPane extends JScrollPane 
                           implements ListSelectionListener, 
                                      java.awt.event.KeyListener,
                                      MouseMotionListener, ClipboardOwner
{
    /**
     * Column indices into the table's column model. In the non-property layout, PROPERTY_COL holds
     * the search words and OPERATOR_COL holds the modifiers.
     */
    private final int VIEW_COL = 0;
    private final int PROPERTY_COL = 1;
    private final int OPERATOR_COL = 2;
    private final int VALUE_COL = 3;
    /**
     * Preferred widths in pixels for the columns set up in initColumns. The view column uses
     * VIEW_COL_SIZE only when the width from WcmResource is not positive.
     */
    private final int VIEW_COL_SIZE = 60;
    private final int PROPERTY_COL_SIZE = 120;
    private final int OPERATOR_COL_SIZE = 120;
    private final int VALUE_COL_SIZE = 120;
    private final int WORD_COL_SIZE = 310;
    private final int MODIFIERS_COL_SIZE = 60;
    /**
     * Added to the font height in setRowHeight, so a 15-pixel font gives 17-pixel rows.
     */
    private final int ROW_HEIGHT_OFFSET = 2;
    private JPanel m_mainPanel;
    private WcmAndOrPanel m_andOrPanel;
    private VWTable m_table;
    private WcmSearchModel m_model;
    private String m_name;
    private boolean m_bHasFocus = false;
    private WcmSearchCriteriaPanel m_parent;
    private WcmSearchAuthCore m_grandParent;
    private Vector m_commonPropDescs = null;
    private Vector m_docPropDescs = null;
    private Vector m_folderPropDescs = null;
    private Vector m_customObjPropDescs = null;
    /**
     * Filled in order by setObjectTypes and read at m_currentView by getPropertyComboBox. For
     * example, with document and folder selected it holds [common, document, folder, null].
     */
    private Object[] m_propDescIndex = new Object[4];
    /**
     * Index into m_propDescIndex that picks which property list fills the property combo box; set
     * by setModel.
     */
    private int m_currentView = 0;
    
	/**
	 * Builds the table before the layout because setRowHeight needs the editors' font, and the
	 * and/or panel copies the table's row height so their rows line up. initColumns runs here
	 * before any property lists are set, so at this point the property combo box is empty. In the
	 * GridBag layout the table at gridx 0 takes all extra width, and the and/or panel at gridx 1
	 * keeps its preferred width while stretching vertically.
	 */
	public WcmAndOrPane(WcmSearchModel dm, String name, 
                        WcmSearchCriteriaPanel parent,
                        WcmSearchAuthCore grandParent)
	{
        m_parent = parent;
        m_grandParent = grandParent;
		m_table = new VWTable(dm);
        // The name picks the layout: "property" in initColumns, and "property" or "content" when
        // checking whether a paste fits this pane.
        m_name = new String(name);
        m_model = dm;
		m_table.setRowSelectionAllowed( true );
		m_table.getSelectionModel().setSelectionMode(
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		m_table.getSelectionModel().addListSelectionListener( this );
        m_table.getTableHeader().addMouseMotionListener(this);
        m_table.setGridColor( Color.gray );
        m_table.setShowGrid( true );
		initColumns();

        setRowHeight();
        
		m_mainPanel = new JPanel( new GridBagLayout() );
        m_andOrPanel = new WcmAndOrPanel();
		
		GridBagConstraints table = new GridBagConstraints();
		table.gridwidth = 1;
		table.gridx = 0;
		table.gridy = 0;
		table.fill = GridBagConstraints.BOTH;
		table.weightx = 1.0;
		table.weighty = 1.0;

		GridBagConstraints andOrPanel = new GridBagConstraints();
		andOrPanel.gridwidth = 1;
		andOrPanel.gridx = 1;
		andOrPanel.gridy = 0;
		andOrPanel.fill = GridBagConstraints.BOTH;
		andOrPanel.weightx = 0.0;
		andOrPanel.weighty = 1.0;

		m_mainPanel.add( m_table, table );
		m_mainPanel.add( m_andOrPanel, andOrPanel );
        m_andOrPanel.setRowHeight( m_table.getRowHeight() );
        // For a left-to-right parent, the upper-right header corner is filled with a blank button;
        // otherwise the upper-left corner is.
        String cornerKey = ( ( m_parent.getComponentOrientation() == ComponentOrientation.LEFT_TO_RIGHT ) ? 
                            JScrollPane.UPPER_RIGHT_CORNER : JScrollPane.UPPER_LEFT_CORNER );
        setPreferredSize( new Dimension(460, 60) );
		setViewportView( m_mainPanel );
		setColumnHeaderView( m_table.getTableHeader() );
        setCorner( cornerKey, new JButton() );
		setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		
        // Removing first keeps the pane from being registered twice as a key listener, so each key
        // press is handled once.
        m_table.removeKeyListener(this);
        m_table.addKeyListener(this);

        // Add the and/or panel as a listener on the table model
        m_model.addTableModelListener(m_andOrPanel);
         
	}
    
    /**
     * Registers the and/or panel on the new model so it keeps receiving change events. The view is
     * stored before initColumns because getPropertyComboBox reads m_currentView when it rebuilds
     * the property editor.
     */
    public void setModel(WcmSearchModel dm, int view)
    {
        m_table.setModel(dm);
        m_model = dm;

        // Re-add the and/or panel as a listener to the table model
        m_model.addTableModelListener(m_andOrPanel);

        // Set the current view and re-initialize the columns
        m_currentView = view;
        initColumns();
    }

    /**
     * Installs new editors and renderers on every call, so it is rerun after the model, the
     * property lists or the view change. In the property layout, each of the property, operator
     * and value columns gets a white, top-aligned renderer and a dedicated editor. In the other
     * layout, the word column gets a text field editor and the modifiers column gets a combo box.
     * Both layouts register this pane as a key listener on their text editors, so Ctrl+C, Ctrl+X
     * and Ctrl+V typed while editing still reach keyPressed.
     */
    public void initColumns() 
	{
        TableColumn tcCol = m_table.getColumnModel().getColumn(VIEW_COL);
        if (tcCol != null)
        {
            tcCol.setCellEditor( new DefaultCellEditor( getViewComboBox() ));
            // A resource width of zero or less falls back to VIEW_COL_SIZE, 60 pixels.
            Integer width = new Integer( WcmResource.s_viewColWidth );
            if ( width.intValue() > 0 )
                tcCol.setPreferredWidth(width);
            else
                tcCol.setPreferredWidth(VIEW_COL_SIZE); 
        }
        // Exact, case-sensitive match; any other name, including "content", takes the
        // word/modifiers layout.
        if ( m_name.equals("property") )
        {
            WcmValueRenderer pvr = new WcmValueRenderer();
            pvr.setVerticalAlignment(JLabel.TOP);
            pvr.setBackground( new Color(255, 255, 255));
            pvr.setOpaque(true);
            TableCellRenderer valueRender = pvr;

            WcmOperatorRenderer por = new WcmOperatorRenderer();
            por.setVerticalAlignment( JLabel.TOP );
            por.setBackground( new Color(255, 255, 255));
            por.setOpaque(true);
            TableCellRenderer operatorRender = por;           

            updatePropertyColumn();
           
            tcCol = m_table.getColumnModel().getColumn( OPERATOR_COL );
            if ( tcCol != null )
            {
                tcCol.setCellRenderer( operatorRender );
                tcCol.setCellEditor( new WcmOperatorEditor() );
                tcCol.setPreferredWidth( OPERATOR_COL_SIZE );
            }
            tcCol = m_table.getColumnModel().getColumn( VALUE_COL );
            if ( tcCol != null )
            {
                tcCol.setCellRenderer( valueRender );
                WcmValueEditor ved = new WcmValueEditor();
                tcCol.setCellEditor( ved );
                // Lets copy, cut and paste shortcuts pressed inside the value editor reach
                // keyPressed.
                ved.addKeyListener(this);
                tcCol.setPreferredWidth( VALUE_COL_SIZE );
            }
        }		
		else
		{
		    // Using the property column for this non-property case.  We shifted the
		    // edit ability and type of the column but not the index
            tcCol = m_table.getColumnModel().getColumn( PROPERTY_COL );
            if (tcCol != null)
            {
                JTextField jtf = new JTextField();
                tcCol.setCellEditor( new DefaultCellEditor(jtf) );
                jtf.addKeyListener(this);
                tcCol.setPreferredWidth( WORD_COL_SIZE ); 
            }
            populateModifiersColumn();

            // Scans the table's key listeners for this pane and adds it only if missing, so
            // repeated calls do not stack duplicate listeners.
            boolean bKLAdded = false;
            KeyListener [] klList = m_table.getListeners(KeyListener.class);
            if (klList != null)
            {
                for (int j=0; j< klList.length; j++)
                {
                    if (klList[j] == this)
                    {
                        bKLAdded = true;
                    }
                }
            }
            if (!bKLAdded)
                m_table.addKeyListener(this);
                
            // Wraps whatever renderer is currently registered for String cells, so content rows
            // with errors are tinted while the wrapped renderer still draws the text.
            m_table.setDefaultRenderer(String.class, 
                    new ContentTableCellRenderer(m_table.getDefaultRenderer(String.class)));

		}

	}
    
	/**
	 * Replaces the modifiers editor with a fresh combo box. Its items depend on the search type
	 * read at the moment of the call, so calling this again after the type changes refreshes the
	 * choices.
	 */
	public void populateModifiersColumn()
	{
		TableColumn tableCol = m_table.getColumnModel().getColumn(OPERATOR_COL);
		if ( tableCol != null )
		    tableCol.setCellEditor( new DefaultCellEditor( getModifiersComboBox() ) );   
	}
    
    /**
    * Flag enabling the andOr panel to repaint.
    */
    public void setPaintEnabled(boolean enablePainting)
    {
        m_andOrPanel.setPaintEnabled(enablePainting);
    }

    /**
    * Sets the property description lists for the common, document,
    * folder and custom object types.
    */
    public void setPropertyDescList(Vector commonList, Vector docList,
                                    Vector folderList, Vector customObjList)
    {
        m_commonPropDescs = commonList;
        m_docPropDescs = docList;
        m_folderPropDescs = folderList;
        m_customObjPropDescs = customObjList;
    }

    /**
    * Set the list of property descriptions that correspond to one of
    * the current object types that are selected.  Any common props
    * are added if more than one object type is selected.
    * 
    * @param objTypes   flags for the selected document, folder and custom object types
    */
    public void setObjectTypes(boolean [] objTypes)
    {
        // objTypes needs at least three entries: document, folder and custom object. The common
        // list goes first only when two or more types are set. For example, {true, false, true}
        // counts 2 and gives [common, doc, custom, null]. With a single type, that type's list
        // lands in slot 0. The property column is not rebuilt here; updatePropertyColumn or
        // initColumns must run afterward.
        m_propDescIndex = new Object[4];
        int curPDIndex = 0;
        int objTypeCount = 0;
        for (int i=0; i < 3; i++)
        {
            if (objTypes[i])
                objTypeCount++;
        }
        if (objTypeCount > 1)
            m_propDescIndex[curPDIndex++] = m_commonPropDescs;
        if (objTypes[0])
            m_propDescIndex[curPDIndex++] = m_docPropDescs;
        if (objTypes[1])
            m_propDescIndex[curPDIndex++] = m_folderPropDescs;
        if (objTypes[2])
            m_propDescIndex[curPDIndex++] = m_customObjPropDescs;
    }
    
    /**
    * Set up the property column combo box
    */
    public void updatePropertyColumn()
	{
        TableColumn tcCol = null;
		
        // Only the property layout has a property combo box; for other panes this method does
        // nothing.
        if ( m_name.equals("property") )
        {
            tcCol = m_table.getColumnModel().getColumn( PROPERTY_COL );

    		WcmPropertyCellRenderer pCellRenderer;
            if ( tcCol != null )
            {   
            	// We need to explicitly stop the current editing
            	// Otherwise the value chosen will be ignored
                TableCellEditor ceditor = tcCol.getCellEditor();
                if (ceditor != null)
                {
                    ceditor.stopCellEditing();
                }
        		pCellRenderer = new WcmPropertyCellRenderer();           
        		pCellRenderer.setVerticalAlignment( JLabel.TOP );
        		pCellRenderer.setBackground( new Color(255, 255, 255));
        		pCellRenderer.setOpaque( true );
                tcCol.setCellRenderer( pCellRenderer );
                // A new combo box is built on each call, so it reflects the list at
                // m_propDescIndex[m_currentView] as it is now.
                tcCol.setCellEditor( new DefaultCellEditor( getPropertyComboBox() ) ); 
                tcCol.setPreferredWidth( PROPERTY_COL_SIZE );
            }
        }
	}

    /**
    * Called when creating a combo box for the view column.
    */
    public JComboBox getViewComboBox() 
	{
		// Items are added in a fixed order: required, editable, read-only, hidden.
		// redrawViewComboBox selects among them by the condition's view string. If an exception
		// occurs, the message is printed and the combo box is returned as far as it was built, or
		// null if construction itself failed.
		JComboBox pComboBox=null;
		try
		{
			pComboBox= new BidiComboBox(m_parent.getComponentOrientation());
            pComboBox.addItem( WcmResource.s_requiredStr );
			pComboBox.addItem( WcmResource.s_editableStr );
			pComboBox.addItem( WcmResource.s_readOnlyStr );
			pComboBox.addItem( WcmResource.s_hiddenStr );
		}catch (Exception ex)
		{
			System.out.println("Failed to setup the View combobox: " + ex.getMessage());
		}
		return pComboBox;
	}

    /**
    * Called when creating a new combo box in the property column.
    */
    public JComboBox getPropertyComboBox()
	{
		// Fills the combo box with the WcmWrappedPD entries of the list chosen by m_currentView,
		// rendered through a WcmPropertyRenderer tied to the property column. A null or empty slot
		// leaves the combo box empty. An index outside the four slots, or an entry that is not a
		// WcmWrappedPD, is caught and printed, and the combo box is returned as far as it was
		// filled.
		JComboBox pComboBox=null;
        Vector sPropDescs = null;

		try
		{
		    pComboBox= new JComboBox();
		    
		    TableColumn col = m_table.getColumnModel().getColumn(PROPERTY_COL);
    		WcmPropertyRenderer pRender = new WcmPropertyRenderer(col);

    		pRender.setVerticalTextPosition( JLabel.TOP );
    		pRender.setBackground( new Color(255, 255, 255));
    		pRender.setOpaque( true );
            pComboBox.setRenderer( pRender );
            pComboBox.applyComponentOrientation(m_parent.getComponentOrientation());

            sPropDescs = (Vector) m_propDescIndex[m_currentView];
            
            if (sPropDescs != null && sPropDescs.size() > 0)
            {
                WcmWrappedPD sProp;
                Iterator it = sPropDescs.iterator();
                while(it.hasNext())
                {
                    sProp = (WcmWrappedPD) it.next();
                    pComboBox.addItem(sProp);
                }
            }
		}
		catch (Exception ex)
		{
			System.out.println("Failed to get the Property Combobox: " + ex.getMessage());
		}
		return pComboBox;
	}

    /**
    * Called when creating a new combo box for the modifiers column.
    */
     public JComboBox getModifiersComboBox()
	{
		JComboBox pComboBox=null;
		
        // Read outside the try block, so a failure in getting the search type reaches the caller
        // instead of being printed.
        CBRSearchType pType = m_grandParent.getCBRSearchType();
        // Verity gets eight choices: none, all, any, in-zone, near, paragraph, sentence and VQL.
        // Every other search type gets four: none, all, any and near.
        boolean isVerity = ( pType == CBRSearchType.VERITY );
        
	    try
		{
			pComboBox= new BidiComboBox(m_parent.getComponentOrientation());
            pComboBox.addItem(WcmResource.s_verityNoneStr);
			pComboBox.addItem(WcmResource.s_allStr);
            pComboBox.addItem(WcmResource.s_anyStr);
            if (isVerity)
                pComboBox.addItem(WcmResource.s_inZoneStr);
			pComboBox.addItem(WcmResource.s_nearStr);
			if (isVerity)
            {
     			pComboBox.addItem(WcmResource.s_paragraphStr);
    			pComboBox.addItem(WcmResource.s_sentenceStr);
    			pComboBox.addItem(WcmResource.s_vqlStr);
            }
		}
		catch ( Exception ex )
		{
			System.out.println("Failed to setup the Modifiers combobox: " + ex.getMessage());
		}
		return pComboBox;
	}

	/**
	 * Returns the flag kept by setHasFocus, not the component's actual keyboard focus state.
	 */
	public boolean hasFocus() 
	{
		return m_bHasFocus;
	}
	
	public void setHasFocus( boolean focus ) 
	{
		m_bHasFocus = focus;
	}
	
	public void setTree( WcmQTree tree ) throws WcmException
	{
		m_model.setTree( tree );
	}
    
    public WcmQTree getTree()
    {
        return m_model.getTree();
    }

	public void clear()
	{
		// Rebuilds the editors after emptying the model so the columns match the cleared table.
		m_model.clearModel();
        initColumns();
	}

	/**
	 * getSelectedRows lists indices in ascending order, so the first and last entries bound the
	 * span. With several separate intervals, the rows in between are included too: rows 1 and 4
	 * selected gives setAnd(1, 4). With no selection, rows[0] throws, and the error is only
	 * printed. With a single row selected, nothing happens.
	 */
	public void doAnd() 
	{
		try
		{
			int nRowBegin = 0;
			int nRowEnd = 0;
			int rows[] = m_table.getSelectedRows();
			nRowBegin = rows[0];
			nRowEnd = rows[rows.length-1];
			
			if ( m_table.getSelectedRowCount() >= 2 )
			{		
				m_model.setAnd( nRowBegin, nRowEnd );
			}
		}catch (Exception e )
		{
			System.out.println("Caught error: " + e.getMessage() );  
		}
	}

	/**
	 * Same span rule as doAnd: with rows 2 and 3 selected, setOr(2, 3) is called; with fewer than
	 * two rows, nothing changes.
	 */
	public void doOr() 
	{
		int nRowBegin = 0;
		int nRowEnd = 0;
		try
		{
			int rows[] = m_table.getSelectedRows();
			nRowBegin = rows[0];
			nRowEnd = rows[rows.length-1];
			
			if ( m_table.getSelectedRowCount() >= 2 )
			{
				m_model.setOr( nRowBegin, nRowEnd );
			}
		}catch (Exception e )
		{
			System.out.println("Caught error: " + e.getMessage() );  
		}

		
	}
	
	public void doInsert()
	{
		try
		{
	        // Stop any current editing
	        m_grandParent.stopEditing( m_table );
			// Captured before clearSelection because clearing resets the selected row to -1.
			int nRowIndex = m_table.getSelectedRow();
			m_table.clearSelection();
	        // With no row selected (index -1), nothing is inserted and the parent's actions are
	        // disabled.
	        if ( nRowIndex >= 0 && nRowIndex < m_table.getRowCount() )
	        {
				m_model.insertRow( nRowIndex, true ); 
		        m_table.setRowSelectionInterval( nRowIndex, nRowIndex );
	        } else
	        {
	            m_parent.enableActions( false );
	        }
		}catch (Exception e )
		{
			System.out.println("Caught error: " + e.getMessage() );  
		}
	}

	/**
	 * Deletes only the selected rows whose view cell is editable, then selects a nearby row, or
	 * disables the parent's actions if none is left to select.
	 */
	public void doDelete()
    {
		try
		{
            // Stop editing in case any item is currently in edit mode 
            // and make sure old value can be restored
            m_grandParent.stopEditing( m_table );
            
            // Find all the editable rows in the selected rows and 
            //  delete them.
            int rows[] = m_table.getSelectedRows();
            // getSelectedRow gives the lowest selected index; after the deletions it is used to
            // place the new selection.
            int sel = m_table.getSelectedRow();
            for ( int i=0; i < rows.length; i++ ) 
            {
                if ( m_model.isCellEditable(rows[i],VIEW_COL) )
                {
                    m_model.deleteItem( rows[i] );
    				
                    // Once the model is updated all the rows below the 
                    //  selected row have changed.  We need to decrement
                    //  the index value of those rows after the selected
                    //  row in the list of rows we're iterating through.
                    for ( int j=i+1; j < rows.length; j++ )
                    {
                        // For example, with rows [2, 5] selected, deleting row 2 turns 5 into 4,
                        // so the second delete hits the same item.
                        if ( rows[j] > rows[i] )
                        {
                            --rows[j];
                        }
                        if (rows[j] < 0)
                        {
                            rows[j] = 0;
                        }
                    }
                }
            }

            // Put a selection here in case we can't get one later
            if ( sel == (m_table.getRowCount()-1) )
            {
                --sel;
            }
            if ( sel >= 0 && sel < m_table.getRowCount() )
	        {
                m_table.setRowSelectionInterval( sel, sel );
	        } else
	        {
	            m_parent.enableActions( false );
	        }
		}catch (Exception e )
		{
			System.out.println("Caught error: " + e.getMessage() );  
		}
	}
    
    /**
     * Uses a temporary view combo box's font height plus ROW_HEIGHT_OFFSET so combo editors fit in
     * a row. Any failure is ignored, leaving the table's current row height.
     */
    private void setRowHeight()
    {
        try
        {
		    JComboBox viewBox = getViewComboBox();
		    int fontHeight = viewBox.getFontMetrics(viewBox.getFont()).getHeight();
            if ( fontHeight > 0 )
            {
                m_table.setRowHeight( fontHeight + ROW_HEIGHT_OFFSET );
            }
        }catch (Exception e) { }
    }
    
	/**
	 * copySelection()
	 * Perform the necessary steps to copy the selection 
	 * to an XML stream that will be used by 
	 * the Clipboard when the paste command is invoked. 
	 */
	private void copySelection( StringBuffer xmlStream )
	{
		// Leaves the buffer untouched when no row is selected.
		try
		{
			int sz[] = m_table.getSelectedRows();
			if ( sz.length > 0 )
			{
			    Object objSet [] = new Object[sz.length];
                for ( int i=0; i < sz.length; i++ )
                {
                    objSet[i] = m_model.getItemAt(sz[i]);
                    // In every pane not named "property" (case-insensitive), condition items are
                    // flagged as non-property before they are serialized. performPaste uses that
                    // flag to accept them only in the "content" pane. Null entries and
                    // non-condition entries are passed to makeString as they are.
                    if (objSet[i] == null || !(objSet[i] instanceof WcmCondition) ||
                        m_name.compareToIgnoreCase("property") == 0)
                        continue;
                    ((WcmCondition)objSet[i]).setIsPropertyCondition(false);
                }
                WcmPasteUtil pasteUtil = new WcmPasteUtil();
                String xmlString = pasteUtil.makeString(objSet);
                xmlStream.append( xmlString );
			}
		}
		catch ( Exception e )
		{
		    System.out.println( "Caught error in copySelection(): "+e.getMessage() );
		    e.printStackTrace();
		}
	}
		
	/**
	 * performCopy()
	 * Accomplishes the Copy and Cut commands.  
	 */
	public void performCopy(boolean bDelete) 
	{
		StringBuffer xmlStream = null;
		try
		{
			xmlStream = new StringBuffer();
			// Serialization runs before doDelete, because cutting changes the model and the
			// selection that copySelection reads.
			copySelection(xmlStream);
            if (bDelete)
            {
                doDelete();
            }

			// xmlStream is never null here, so the clipboard is always replaced, even with an
			// empty string when nothing was selected.
			if ( xmlStream != null )
			{
			    // Put the String into a Transferable object
			    VWTransferable transferData = new VWTransferable( xmlStream.toString() );
				if ( transferData != null )
				{
					// Set the contents of the system clipboard
					Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
	          		// Registers this pane as the clipboard owner; lostOwnership does nothing.
	          		cb.setContents( transferData, this ); 
				}
			}
		}
		catch (Exception e)
		{
		    System.out.println("Error occurred in performCopy(): " + e.getMessage());
		}
	}
	
	/**
	 * performPaste()
	 * Method used to accomplish the Paste command
	 */
	public void performPaste()
	{
		Transferable transferData = null;
		try
		{
            // Stop editing in case an item is currently in edit mode
            // and make sure original value can be restored
            m_grandParent.stopEditing( m_table );

			// Access the system clipboard to get the stored string
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable contents = cb.getContents(this);
			if ( contents!=null && contents instanceof Transferable )
				transferData = contents;
			
			if ( transferData == null ) return;
            // Reads the clipboard as plain text. A clipboard without a string flavor throws, and
            // the error is only printed.
            String xmlString = (String) transferData.getTransferData(DataFlavor.stringFlavor);
            WcmPasteUtil pasteUtil = new WcmPasteUtil();
            Object [] newItems = pasteUtil.parseString(xmlString);

            // need to verify WcmCondition type for property/content searches
            if (newItems == null || newItems.length <= 0)
                return;
            // Only the first item decides where the paste may go. A property condition is accepted
            // only in the "property" pane, and any other condition only in the "content" pane.
            // Otherwise the paste is dropped before any row is touched.
            if (!(newItems[0] instanceof WcmCondition))
                return;
            WcmCondition itemOne = (WcmCondition) newItems[0];
            if ((itemOne.getIsPropertyCondition() && m_name.compareToIgnoreCase("property") != 0) ||
                (!itemOne.getIsPropertyCondition() && m_name.compareToIgnoreCase("content") != 0))
                return;
            
			// Find all the rows selected 
			// and delete ALWAYS 
			int rows[] = m_table.getSelectedRows();
			int sel = m_table.getSelectedRow();
			for ( int i=0; i < rows.length; i++ ) 
			{
				// Unlike doDelete, every selected row is deleted here, with no check on whether it
				// is editable.
				m_model.deleteItem( rows[i] );
				
				// Once the model is updated all the rows below the 
				//  selected row have changed.  We need to decrement
				//  the index value of those rows after the selected
				//  row in the list of rows we're iterating through.
				for ( int j=i+1; j < rows.length; j++ )
				{
					if ( rows[j] > rows[i] )
					{
						--rows[j];
					}
					if ( rows[j] < 0 )
					{
						rows[j] = 0;
					}
				}
			}

			// Put a selection here in case we can't get one later
			if ( sel >= 0 && sel < m_table.getRowCount() )
	        {
                m_table.setRowSelectionInterval( sel, sel ); 
	        }
			
			// Each item is inserted at the selected row, and the selection then moves down one.
			// For example, two items pasted at row 3 land at rows 3 and 4, in clipboard order. If
			// no row is selected, the items are skipped. A later item that is not a WcmCondition
			// throws on the cast, leaving the earlier items in place.
			for ( int i = 0; i < newItems.length; i++ )
			{
	 			int index = m_table.getSelectedRow();
				if (index >= 0)
				{
					m_model.insertRow( index, true );
					WcmCondition newItem = (WcmCondition) newItems[i];
					m_model.addRecord(newItem, index);
                    if (newItem.getIsPropertyCondition())
                    {
                        // Only property conditions pass the earlier check in a "property" pane,
                        // where column 1's editor is a combo box; that is why the cast in
                        // redrawPropertyComboBox holds.
                        redrawPropertyComboBox(newItem);
                    }
                    redrawViewComboBox(newItem);
    				m_table.setRowSelectionInterval( index+1, index+1 );
				}
			}
		}
		catch (Exception e)
		{
		    System.out.println("Error occurred in performPaste(): " + e.getMessage());
		}
	}

    /**
     * Sets the property editor combo box's selection to the pasted condition's property
     * description, so the editor shows that value. Assumes the editor is a DefaultCellEditor
     * around a JComboBox, as updatePropertyColumn installs it.
     */
    private void redrawPropertyComboBox(WcmCondition item)
    {
        TableColumn tcCol = m_table.getColumnModel().getColumn( PROPERTY_COL );
        if (tcCol != null)
        {
            DefaultCellEditor ceditor = (DefaultCellEditor) tcCol.getCellEditor();  
			if ( ceditor != null ) 
			{
                JComboBox comp = (JComboBox) ceditor.getComponent();
                comp.getModel().setSelectedItem(item.getPropDesc());
            }
        }
    }
    
    /**
     * The view column gets a combo box editor from initColumns in both layouts. This sets it to
     * the pasted condition's view string.
     */
    private void redrawViewComboBox(WcmCondition item)
    {
        TableColumn tcCol = m_table.getColumnModel().getColumn( VIEW_COL );
        if (tcCol != null)
        {
            DefaultCellEditor ceditor = (DefaultCellEditor) tcCol.getCellEditor();  
			if ( ceditor != null ) 
			{
                JComboBox comp = (JComboBox) ceditor.getComponent();
                comp.getModel().setSelectedItem(item.getViewStr());
            }
        }
    }
    
    public void setDefaultLogicalOperator(boolean isAnd)
    {
        m_model.setDefaultLogicalOperator(isAnd);
    }

	public void clearSelection()
  	{
		m_table.clearSelection();
	}
  
	/**
	* This is called to get the name of this table, which
	* can be either the property or content table.
	*/
	public String getName()
	{
		return m_name;
	}

	/**
	 * valueChanged
	 */
    public void valueChanged( ListSelectionEvent event ) 
	{
		// Intermediate events of a drag selection are skipped, so the parent hears about each
		// finished selection once. The listener is removed during the callback so selection
		// changes the parent makes on this table do not re-enter here. Actions are only enabled
		// here, never disabled.
		if ( !event.getValueIsAdjusting() )
		{
			m_table.getSelectionModel().removeListSelectionListener( this );
			m_parent.onListSelectionChanged( this, event );
			m_table.getSelectionModel().addListSelectionListener( this );
			if ( m_table.getSelectedRow() >= 0 )
			{
				m_parent.enableActions( true );
			}
		}
	}

    public boolean rowSelected()
    {
        return ((m_table.getSelectedRow() >= 0));
    }
    
    public boolean stopEditing()
    {
        // A pane with no table counts as having nothing to stop, so it reports success.
        if ( m_table == null ) 
        {
            return true;
        }
        return m_grandParent.stopEditing(m_table);
    }
	
	/**
	 * KeyEvent Handler
	 */	
	public void keyReleased(KeyEvent e) { }
	public void keyPressed(KeyEvent e) 
	{
        try
        {
		    // Modifiers must equal CTRL_MASK exactly, so combinations such as Ctrl+Shift+V fall
		    // through to the last branch.
		    if ( e.getModifiers() == java.awt.event.KeyEvent.CTRL_MASK && 
		         e.getKeyCode() == KeyEvent.VK_V )
		    {
                Object obj = e.getSource();

                Transferable transferData = null;
			    // Access the system clipboard to get the stored string
			    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			    Transferable contents = cb.getContents(this);
			    if ( contents!=null && contents instanceof Transferable )
				    transferData = contents;
			    if ( transferData != null )
			    {
				    // Succeeds only if the clipboard offers the WcmPasteXML flavor; if not, the
				    // exception is printed and the event is not consumed, so a text editor can
				    // still paste normally.
				    String xmlString = ((IVWCBData)transferData.getTransferData(
					    WcmPasteXML.PASTEXML_DATAFLAVOR)).getContent();
                    if (xmlString != null && xmlString.length() > 0)
                    {
                        // Make sure the source was the table itself
                        if (obj instanceof VWTable)
                        {
                            performPaste();
                        }
                        // Consumed whenever XML content is present, even when the source is an
                        // editor rather than the table. In that case nothing is pasted.
                        e.consume();
                    }
                }
		    }
		    else if ( e.getModifiers() == java.awt.event.KeyEvent.CTRL_MASK && 
			          e.getKeyCode() == KeyEvent.VK_C )
		    {
                Object obj = e.getSource();
                if (obj instanceof javax.swing.text.JTextComponent)
                {
                    JTextComponent jtf = (JTextComponent) obj;
                    String selText = jtf.getSelectedText(); 
                    // When the editor has text selected, the event is left alone so the editor
                    // copies that text; otherwise whole rows are copied.
                    if (selText == null)
                    {
            			performCopy(false);
                        e.consume();
                    }
                } else if (obj instanceof VWTable)
                {
            		performCopy(false);
                    e.consume();
                }
		    }
		    else if ( e.getModifiers() == java.awt.event.KeyEvent.CTRL_MASK && 
					  e.getKeyCode() == KeyEvent.VK_X )
		    {
                Object obj = e.getSource();
                if (obj instanceof javax.swing.text.JTextComponent)
                {
                    JTextComponent jtf = (JTextComponent) obj;
                    String selText = jtf.getSelectedText(); 
                    // Same rule as copy: selected text is left for the editor to cut; with no text
                    // selected, the selected rows are copied and then deleted.
                    if (selText == null)
                    {
            			performCopy(true);
                        e.consume();
                    }
                } else if (obj instanceof VWTable)
                {
            		performCopy(true); 
                    e.consume();
                }
            }
            else
            {
                // When a combo box cell is being edited, other keys are sent to it and consumed,
                // so typing drives the combo box instead of the table.
                Component comp = m_table.getEditorComponent();
                if (comp instanceof JComboBox)
                {
                    JComboBox boxComp = (JComboBox) comp;
                    boxComp.requestFocus();
                    boxComp.processKeyEvent(e);
                    e.consume();
                }
            }	
        } catch(Exception ex)
        {
            System.out.println("Error in WcmAndOrPane::keyPressed(): " + ex.getMessage());
        }
	}
	public void keyTyped(KeyEvent e) { }

    /**
     * Registered on the table header, so it fires while a header is dragged. It writes the
     * selected cell's value back to itself through setValueAt, then calls checkCompleteness. With
     * no selection, row and column are -1 and are passed to the model as they are.
     */
    public void mouseDragged(MouseEvent e)
    {
        m_table.getScrollableTracksViewportWidth();
        final int col = m_table.getSelectedColumn();
        final int row = m_table.getSelectedRow();

        m_model.setValueAt(m_model.getValueAt(row, col), row, col);
        m_model.checkCompleteness();
    }

    public void mouseMoved(MouseEvent e) {}

    public void lostOwnership( Clipboard clipboard, Transferable content ) { }

	// Cell renderer for the content table.
    // The cell background is highlighted where there are errors
    public static class ContentTableCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Light red background for rows whose condition reports an error.
         */
        private static final Color ERROR_COLOR = new Color(255, 204, 204);
        private TableCellRenderer cellRenderer;
        
        public ContentTableCellRenderer(TableCellRenderer cellRenderer)
        {
            this.cellRenderer = cellRenderer;
        }
        
        /**
         * Lets the wrapped renderer build the component, then sets only its background. Selected
         * cells take the look-and-feel selection color. Other cells are tinted when the row's
         * condition has an error, and otherwise painted white. The table model is cast to
         * WcmContentsModel, and the view row is used directly as the model index. A failure to
         * read the condition leaves the cell white.
         */
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component component = cellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (isSelected)
            {
                String selectionColorName = "Table.selectionBackground";
                component.setBackground(UIManager.getLookAndFeelDefaults().getColor(selectionColorName));
            }
            else
            {
                WcmContentsModel model = (WcmContentsModel) table.getModel();
                WcmCondition condition;
                
                try
                {
                    condition = model.getItemAt(row);
                    component.setBackground(condition != null && condition.hasError() ? ERROR_COLOR : Color.WHITE);
                }
                catch (WcmException e)
                {
                    component.setBackground(Color.WHITE);
                    System.out.println("Failed to get condition: " + e.getMessage());
                }
            }
            return component;
        }
    }
}
