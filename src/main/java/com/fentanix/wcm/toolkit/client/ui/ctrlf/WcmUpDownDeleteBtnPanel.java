package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Column of list-editing buttons for a JList whose model must be a DefaultListModel, because the
 * move and remove code casts to it. The delete button exists only when addDelBtn is true;
 * otherwise btnDeleteItems stays null.
 */
class WcmUpDownDeleteBtnPanel extends JPanel {

  //Members variables
  public static final int UP = 1;
  public static final int DOWN = -1;
  private JList list;
  private boolean addDelBtn;
  
  private AbstractButton btnMoveItemsUp;
  private AbstractButton btnMoveItemsDown;
  private AbstractButton btnDeleteItems;

	/**
	 * Creates and layouts sub-components
	 */
	WcmUpDownDeleteBtnPanel(JList list, boolean addDelBtn)
	{
		super();
		this.list = list;
		
		this.addDelBtn = addDelBtn;

		createComponents();
		layoutComponents();
		setupListeners();
		
		// All buttons start disabled; the owner turns them on through enableButtons.
		enableButtons(false);
	}

	/**
	 * Create sub-components
	 */
	private void createComponents()
	{
		this.btnMoveItemsUp = WcmImageLoader.createToolBarButton("action/button/Up24.gif", WcmUIComponentResource.moveItemUp, false);
		this.btnMoveItemsUp.setFocusPainted(true);
		this.btnMoveItemsDown = WcmImageLoader.createToolBarButton("action/button/Down24.gif", WcmUIComponentResource.moveItemDown, false);
		this.btnMoveItemsDown.setFocusPainted(true);

		if(this.addDelBtn)
		{
			this.btnDeleteItems = WcmImageLoader.createToolBarButton("action/button/DeleteRow24.gif", WcmUIComponentResource.deleteItem, false);		
			this.btnDeleteItems.setFocusPainted(true);
		}
	}
	
	private void layoutComponents()
	{
		setLayout(new GridBagLayout());

		GridBagConstraints gbCons = new GridBagConstraints();
		gbCons.anchor = GridBagConstraints.CENTER;
		gbCons.fill = GridBagConstraints.NONE;
		gbCons.gridx = 0;
		// RELATIVE puts each added button under the previous one in column 0, so the add order
		// below is the top-to-bottom order.
		gbCons.gridy = GridBagConstraints.RELATIVE;
		gbCons.gridwidth = 1;
		gbCons.gridheight = 1;
		gbCons.weightx = 0.0;
		gbCons.weighty = 0.0;
		gbCons.insets = new Insets(3, 0, 3, 0);

		if (this.addDelBtn)
		{
			add(btnDeleteItems, gbCons);		
		}

		add(btnMoveItemsUp, gbCons);
		add(btnMoveItemsDown, gbCons);
	}
	
	
	/**
	 * Setup action listeners
	 */
	private void setupListeners()
	{
		if(this.addDelBtn)
		{
			this.btnDeleteItems.addActionListener(new RemoveActionListener());
		}
		
		this.btnMoveItemsUp.addActionListener(new MoveItemsListener());
		this.btnMoveItemsDown.addActionListener(new MoveItemsListener());
	}
	
	class RemoveActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			removeSelectedItems();
		}
	}
	
	class  MoveItemsListener implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			if (evt.getSource() == btnMoveItemsUp)
			{
				moveItemsUp();
			}
			else if (evt.getSource() == btnMoveItemsDown)
			{
				moveItemsDown();
			}
		}
	}

	private void moveItemsUp()
	{
		int[] indices = list.getSelectedIndices();
		DefaultListModel listModel = (DefaultListModel) list.getModel();

		try
		{
			if(indices.length > 0 && listModel.getSize() > 1)
			{
				int iItem;
				int iTop = 0;

				// Ascending order, so each swap only touches slots already handled. Selected items
				// already at the top stay put; e.g. selection {0,3} moves only item 3, to index 2.
				for(int i = 0; i < indices.length; i++)
				{
					iItem = indices[i];
					if( iItem != iTop)
					{
						Object prevItem = listModel.getElementAt(iItem - 1);				
						listModel.setElementAt(listModel.getElementAt(iItem), iItem - 1);
						listModel.setElementAt(prevItem, iItem);

						// setSelectedIndex replaces the whole selection, so afterwards only the
						// last moved item is selected.
						list.setSelectedIndex(iItem - 1);
					}
					else
					{
						iTop++;
					}
				}
			}
		}
		catch(Exception e)
		{}
	}

	private void moveItemsDown()
	{
		int[] indices = list.getSelectedIndices();
		DefaultListModel listModel = (DefaultListModel) list.getModel();

		try
		{
			if(indices.length > 0 && listModel.getSize() > 1)
			{
				int iItem;
				int iBottom = listModel.getSize() - 1;
				// Descending order mirrors moveItemsUp; selected items already at the bottom stay put.
				for(int i = indices.length - 1; 0 <= i; i--)
				{
					iItem = indices[i];
					if(iItem != iBottom )
					{
						Object nextItem = listModel.getElementAt(iItem+1);
						listModel.setElementAt(listModel.getElementAt(iItem), (iItem + 1) );
						listModel.setElementAt(nextItem, iItem);
					
						list.setSelectedIndex(iItem + 1);
					}
					else
					{
						iBottom--;
					}
				}
			}
		}
		catch(Exception e)
		{}
	}

	protected void removeSelectedItems()
	{
		int[] indices = null;
		DefaultListModel listModel = null;
		
		try
		{
			indices = list.getSelectedIndices();
			if (indices.length > 0)
			{
				listModel = (DefaultListModel) list.getModel();
				
				// The index to select is the highest index of all the
				// selected items, plus one, minus the total number that was
				// selected (the minus shifts the index to account for the
				// deletions).
				int nextItemToSel = indices[indices.length - 1] + 1;
				
				// Removing from the highest index down keeps the lower indices valid. Example: 6
				// items, selection {1,3}: nextItemToSel goes from 4 to 2, and index 2 of the 4
				// remaining items is the one that followed item 3. With selection {4,5} it ends at
				// 4, which equals the new size, so item 0 is selected.
				for (int i = (indices.length - 1); i >= 0; i--)
				{
					listModel.removeElementAt(indices[i]);
					nextItemToSel--;
				}
				
				int listSize = listModel.getSize();
				if (listSize > 0)
				{
					// Fall back to the first item if the computed index is
					// past the end of the list.
					int selIdx = (nextItemToSel < listSize)?nextItemToSel:0; 
					list.setSelectedIndex(selIdx);
				}
			}
			
			// Enable the buttons only if the list is not empty
			enableButtons(listModel.getSize() > 0);
		}
		catch(Exception ex)
		{}
	}

	public void enableButtons(boolean bEnable)
	{
		// Null when the panel was built without a delete button.
		if (this.btnDeleteItems != null)
		{
			this.btnDeleteItems.setEnabled(bEnable);
		}
		this.btnMoveItemsUp.setEnabled(bEnable);
		this.btnMoveItemsDown.setEnabled(bEnable);	
	}
}
