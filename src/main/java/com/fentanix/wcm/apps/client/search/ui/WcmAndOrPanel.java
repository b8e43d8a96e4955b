package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A panel which keeps track of where the logical operators are in the query.
 */
public class WcmAndOrPanel 
extends JPanel 
implements TableModelListener
{

	/**
	 * Each nesting level gets a 14 pixel column. Bars are drawn HALF_AND (13) wide, which leaves a
	 * 1 pixel gap between columns. HALF_AND and HALF_OR are subtracted from a span's vertical
	 * midpoint to center its icon.
	 */
	private static final int OPERATOR_WIDTH = 14;
	private static final int HALF_AND = 13;
	private static final int HALF_OR = 9;
	
	private static final int DEFAULT_WIDTH = 40;
	private static final int DEFAULT_HEIGHT = 50;

	/**
	 * This Map keeps track of where the and/or operators are after each change
	 * in the row selections of the search criteria table.
	 */
	private WcmAndOrTree m_andOrMap;


	/** The height of one row in the criteria table. */
	private int m_rowHeight;

	/** Track the current number of rows. */
	private int m_numOfRows;


	/** Flag indicating if the default logical operator is an AND */
	private boolean m_isDefaultToAnd;

	/** Flag used to see if we need to paint this object or not. */
	private boolean m_isPaintEnabled;


	/** The current width and height of this panel to adjust when scrolling. */
	private Dimension m_currentDim;
	
	private Image m_andIcon;
	private Image m_orIcon;
	
	
	private Color m_andColor;
	private Color m_orColor;
	


	/**
	 * Class Constructor.
	 */
	public WcmAndOrPanel() 
	{
		// Null layout with double buffering.
		super(null, true);
		
		// Initialize these variables.
		m_rowHeight = 0;
		m_numOfRows = 0;
		m_isDefaultToAnd = true;
		m_isPaintEnabled = false;
		m_currentDim = null;
		
		m_andIcon = WcmImageLoader.createImageIcon( "state/And.gif" ).getImage();
		m_orIcon = WcmImageLoader.createImageIcon( "state/Or.gif" ).getImage();

	       m_andColor = new Color(0,0,128);
	       m_orColor = new Color(0,128,128);

		// Set the Panel dimension - width & height
		m_currentDim = new Dimension( DEFAULT_WIDTH, DEFAULT_HEIGHT );
		setPreferredSize( m_currentDim );

		m_andOrMap = new WcmAndOrTree();
	}
	
  /**
   * Must match the criteria table's row height, because every span is drawn as rows times this
   * value.
   */
  public void setRowHeight(int height)
  {
    m_rowHeight = height;
  }


	/**
	 * Overrides the paintComponent method in JComponent to handle drawing a box
	 * and puting an AND or OR in the box.
	 * 
	 * @param g - The Java Graphics Current State object used when painting.
	 */
	public void paintComponent(Graphics g) 
	{
		try
		{
            // Erase the last panel before drawing the new boxes.
        	super.paintComponent(g);

			// Now use the current map to draw the new boxes and AND/OR icons
			int nLevels = m_andOrMap.getNumberOfLevels();
			
			boolean isLTR = this.getComponentOrientation() == 
				ComponentOrientation.LEFT_TO_RIGHT;
			
			// If there are no nested levels, draw a single box in the color
			// of the default logical operator.
			if ( nLevels == 0 )
			{
				if ( m_isDefaultToAnd )
				{
					g.setColor(m_andColor);
				}
				else
				{
					g.setColor(m_orColor);
				}
				
				// In right-to-left orientation the column hugs the right edge. With the default
				// width 40, x = 40 - 14 = 26.
				int x = isLTR ? 0 : m_currentDim.width - OPERATOR_WIDTH;
				int width = OPERATOR_WIDTH;
				// The minus 1 leaves a one pixel gap before the next row.
				int height = m_rowHeight-1;
				
				g.fillRect(x, 0, width, height);
			}
			else
			{
				// Width grows with depth but never drops below 40. Two levels give 28, which
				// becomes 40; four levels give 56.
				int newWidth = nLevels * OPERATOR_WIDTH;
				
				if ( newWidth < DEFAULT_WIDTH )
				{
					newWidth = DEFAULT_WIDTH;
				}
				
				m_currentDim.width = newWidth;
				setPreferredSize( m_currentDim );				

		    	//we must always build from 0 to nLevels-1
		    	//so that the relative location of all the and/or icons is correct.
		    	for(int ii=0; ii<nLevels; ii++)
		    	{
		    		// Right-to-left mirrors the columns, so level 0 sits at newWidth - 14.
		    		int x = isLTR ? ii*OPERATOR_WIDTH : 
		    			newWidth - (ii + 1) * OPERATOR_WIDTH;

		    		for(int jj=0; jj<m_andOrMap.getNumberOfOperators(ii); jj++)
		    		{
		    			int rowBegin = m_andOrMap.getRowBeginInfo(ii, jj);
		    			int rowEnd = m_andOrMap.getRowEndInfo(ii, jj);

		    			int op = m_andOrMap.getOperatorInfo(ii, jj);
		    			
		    			// operator 0 is unknown, 1 is AND, 2 is OR
		    			if(rowBegin >= 0 && rowEnd >=0 && op != 0)
		    			{
		    				if(op == 1)
		    				{
			                  g.setColor(m_andColor);
		    				}
		    				else if(op == 2)
		    				{
			    		       g.setColor(m_orColor);
		    				}
		    				
		    				// rowEnd is exclusive. Rows 2 to 5 with a row height of 20 give y = 40
		    				// and h = 59.
		    				int y = rowBegin * m_rowHeight;
		    				int w = HALF_AND;
		    				int h = (rowEnd - rowBegin) * m_rowHeight - 1;
		    				g.fillRect(x, y, w, h);
		    				
		    				// Icons are drawn only on spans of two or more rows. An AND icon is
		    				// centered only from three rows on and otherwise sits at the top; an
		    				// OR icon is always centered. With three rows of 20, y moves down 29 -
		    				// 13 = 16.
		    				if( h >= 2 * m_rowHeight - 1 )
		    				{
		    				    if ( op == 1 )
		    				    {
		    				    	if( h >= 3*m_rowHeight - 1 )
		    				    		y += (h / 2) - HALF_AND;
		    				    	
									g.drawImage(m_andIcon, x, y, this);
		    				    }
		    				    else if ( op == 2 )
		    				    {
	    				    		y += (h / 2) - HALF_OR;

		    				    	g.drawImage(m_orIcon, x, y, this);
		    				    }
		    				}
		    			}
		    		}
		    	} 
			}
		}
		catch ( Exception e )
		{
			// Exceptions are swallowed so a bad map never stops the rest of the UI painting.
			System.out.println( "Caught an exception in paintComponent(): " +
					e.getMessage() );
		}
	}


	/**
	 * Method which listens for changes in the search.  We need to pull out
	 * the number of AND/OR operators so we know how many things we need to
	 * render and what to display in each of them.
	 * 
	 * @param event
	 */
	public void tableChanged(TableModelEvent event) 
	{
		// If someone in the table causes an event, we don't really know what it
		// is so just update the panel no matter what.

		switch(event.getType())
		{
			case TableModelEvent.DELETE:
			case TableModelEvent.INSERT:
			case TableModelEvent.UPDATE:
			{
				// The event source must be a WcmSearchModel, or the cast throws.
				WcmSearchModel source = 
					(WcmSearchModel) event.getSource();

				// Read before rebuilding, because init() picks the root operator from this flag.
				m_isDefaultToAnd = source.getDefaultLogicalOperator();

				updateAndOrDisplay( source.getTree() );

				break;
			}
		}
	}


	/**
	 * Allows painting to be turned on or off.
	 */
	public void setPaintEnabled( boolean enablePainting )
	{
		m_isPaintEnabled = enablePainting;
	}
	
	/**
	 * Main workhorse method used to update the GUI for changes in the
	 * AND/OR panel.
	 * 
	 */
	private void updateAndOrDisplay(WcmQTree tree)
	{
		try {
	
			// Clear out the old Map object.
			m_andOrMap.setDefaultLogicalOperator(m_isDefaultToAnd);
			// The map is cleared before the empty check. An empty tree therefore leaves zero
			// levels, and paint draws the single default box.
			m_andOrMap.init();

			// If there are no rows in the modifier column, just leave.
			if( tree.getRoot().getChildCount() == 0 )
			{
				return;
			}

			m_andOrMap.buildFromTree(tree);

			if ( m_isPaintEnabled )
			{
				// Call the paintComponent method so we show the top and bottom
				// level changes for the first level nodes.  If we don't explicitly
				// call paintComponent we won't see the top and bottom level changes
				// for the first level nodes.
				Graphics g = getGraphics();
				try
				{
					paintComponent( g );
				}
				finally
				{
					if ( g != null )
					{
						g.dispose();
					}
				}
			}
            
        }
		catch (Exception e)
		{	
			System.out.println("Error was caught in updateAndOrDisplay(): " +
				e.getMessage());
		}
				
	}		

	

}
