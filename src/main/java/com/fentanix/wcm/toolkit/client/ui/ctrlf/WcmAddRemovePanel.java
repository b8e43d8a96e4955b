/*
 * Swing panel that moves items between an "available" list and a "selected" list, laid out as
 * available list, a column of four arrow buttons, and selected list. Selecting in one list
 * silently clears the other, so only one side has highlighted items at a time. The add and remove
 * buttons follow that selection, while add-all and remove-all follow list size and the panel's
 * enabled state. Every move takes the highlighted items out of the source list, calls an
 * overridable hook, then appends them to the target list and highlights them there.
 * initializeLists fills both lists, leaving out of the available list any item whose text matches
 * a selected one.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  Panel with an "available" list and a "selected" list and buttons
 *  to move items between them.
 */
public class WcmAddRemovePanel extends JPanel implements ListSelectionListener, ActionListener, WcmMouseActionListener  {
/**************************************************************
 *
 *  Instance attributes
 */

     JLabel availableLabel;
     JLabel selectedLabel;
     /**
      * Every model this class installs is a DefaultListModel, and the casts in the action,
      * button-state and list methods depend on that.
      */
     JList availableList;
     JList selectedList;
     JButton addAllButton;
     JButton addButton;
     JButton removeAllButton;
     JButton removeButton;

/**************************************************************
 *
 *  Constructor
 */

  public WcmAddRemovePanel(Container parent) {
     // The orientation is copied before addControls runs because createAddRemoveButtonPanel picks
     // its arrow icons from this panel's orientation; setting it later would leave left-to-right
     // icons in a right-to-left layout.
     if (parent != null) {
       setComponentOrientation(parent.getComponentOrientation());
     }

     try {
          setLayout(new GridBagLayout());
          addControls();

     } catch(Exception ex) {
     }
  }

/**************************************************************
 *
 *  UI controls methods
 */

  protected void addControls() {
     GridBagConstraints gbCons = null; // grid bag constraints

     try {
       gbCons = new GridBagConstraints();
       // Grid: column 0 holds the available label (row 0) and list (row 1), column 1 the button
       // stack (row 1), column 2 the selected label and list; the 0.5 weightx on both list columns
       // splits extra width evenly between them.
       gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
       gbCons.fill = GridBagConstraints.HORIZONTAL;
       gbCons.gridx = 0;
       gbCons.gridy = 0;
       gbCons.gridwidth = 1;
       gbCons.gridheight = 1;
       gbCons.weightx = 0.5;
       gbCons.weighty = 0.0;
       gbCons.insets = new Insets(3, 3, 3, 3);
      
       availableLabel = new JLabel();
       availableLabel.setText(WcmUIComponentResource.AVAILABLE_CHOICE);
       add(availableLabel, gbCons);

       gbCons.fill = GridBagConstraints.BOTH;
       gbCons.gridy++;
       // Only the list rows get weighty 1.0, so extra height goes to the lists while the label row
       // keeps its natural height.
       gbCons.weighty = 1.0;
       availableList = new JList(new DefaultListModel());
       availableList.addListSelectionListener(this);
       availableList.addMouseListener(new WcmMouseAdapter(this));
       add(new JScrollPane(availableList), gbCons);

       // gridy is still 1 here, so the button stack sits beside the lists; weightx 0 keeps that
       // column from taking any extra width.
       gbCons.fill = GridBagConstraints.VERTICAL;
       gbCons.gridx++;
       gbCons.weightx = 0.0;
       add(createAddRemoveButtonPanel(), gbCons);
       
       gbCons.fill = GridBagConstraints.HORIZONTAL;
       gbCons.gridx++;
       // gridy goes back to 0 so the third column starts at the top, level with the available
       // label.
       gbCons.gridy = 0;
       gbCons.weightx = 0.5;
       gbCons.weighty = 0.0;
       selectedLabel = new JLabel();
       selectedLabel.setText(WcmUIComponentResource.SELECTED_CHOICES);
       add(selectedLabel, gbCons);

       gbCons.fill = GridBagConstraints.BOTH;
       gbCons.gridy++;
       gbCons.weighty = 1.0;
       selectedList = new JList(new DefaultListModel());
       selectedList.addListSelectionListener(this);
       selectedList.addMouseListener(new WcmMouseAdapter(this));
       add(new JScrollPane(selectedList), gbCons);

       
    } catch(Exception ex) {

    }
  }

//-------------------------------------------------------------

  protected JPanel createAddRemoveButtonPanel() {
    JPanel panel = null;
    GridBagConstraints gbCons = null;
    ComponentOrientation orientation = null;
 
    try {
      panel = new JPanel(new GridBagLayout());
      gbCons = new GridBagConstraints();
      gbCons.anchor = GridBagConstraints.CENTER;
      gbCons.fill = GridBagConstraints.NONE;
      gbCons.gridx = 0;
      // A gridy of -1 is GridBagConstraints.RELATIVE, so each button lands below the previous one,
      // stacking add all, add, remove and remove all top to bottom.
      gbCons.gridy = -1;
      gbCons.gridwidth = 1;
      gbCons.gridheight = 1;
      gbCons.weightx = 0.0;
      gbCons.weighty = 0.0;
      gbCons.insets = new Insets(1, 1, 1, 0);

      // GridBagLayout mirrors the columns for right-to-left orientation, putting the available
      // list on the right, so the _RTL icon variants are used in that case.
      orientation= this.getComponentOrientation();
      addAllButton = new JButton(WcmImageLoader.createImageIcon(
        orientation.isLeftToRight() ? "action/ArrowRR.gif" : "action/ArrowRR_RTL.gif"));
      addAllButton.setToolTipText(WcmUIComponentResource.ADD_ALL);
      addAllButton.setMargin(new Insets(1, 1, 1, 1));
      addAllButton.addActionListener(this);
      panel.add(addAllButton, gbCons);

      addButton = new JButton(WcmImageLoader.createImageIcon(
        orientation.isLeftToRight() ? "action/ArrowR.gif" : "action/ArrowR_RTL.gif"));
      addButton.setToolTipText(WcmUIComponentResource.ADD);
      addButton.setMargin(new Insets(1, 1, 1, 1));
      addButton.addActionListener(this);
      panel.add(addButton, gbCons);

      removeButton = new JButton(WcmImageLoader.createImageIcon(
        orientation.isLeftToRight() ? "action/ArrowL.gif" : "action/ArrowL_RTL.gif"));
      removeButton.setToolTipText(WcmUIComponentResource.REMOVE);
      removeButton.setMargin(new Insets(1, 1, 1, 1));
      removeButton.addActionListener(this);
      panel.add(removeButton, gbCons);

      removeAllButton = new JButton(WcmImageLoader.createImageIcon(
        orientation.isLeftToRight() ? "action/ArrowLL.gif" : "action/ArrowLL_RTL.gif"));
      removeAllButton.setToolTipText(WcmUIComponentResource.REMOVE_ALL);
      removeAllButton.setMargin(new Insets(1, 1, 1, 1));
      removeAllButton.addActionListener(this);
      panel.add(removeAllButton, gbCons);
    } catch(Exception ex) {
    }
    return panel;
  }

 //-------------------------------------------------------------
 //  ListSelectionListener implementation
 
  public void valueChanged(ListSelectionEvent event) {
    // The other list's listener is removed while it is cleared; otherwise clearing it would call
    // valueChanged for that list, which would in turn clear the list the user just clicked.
    if (event.getSource() == availableList) {
      selectedList.removeListSelectionListener(this);
      selectedList.clearSelection();
      selectedList.addListSelectionListener(this);
      updateMainButtonsState();
    } else if (event.getSource() == selectedList) {
      availableList.removeListSelectionListener(this);
      availableList.clearSelection();
      availableList.addListSelectionListener(this);
      updateMainButtonsState();
    }    
  }

 //-------------------------------------------------------------
 //  ActionListener implementation

  public void actionPerformed(ActionEvent event){
    Object object = event.getSource();
    DefaultListModel listModel = null;

    // Add all silently highlights the whole available list, then reuses the single-add path; the
    // listener is detached so valueChanged does not run while the selection is being set.
    if (object == addAllButton && addAllButton.isEnabled()) {
      listModel = (DefaultListModel) availableList.getModel();
      availableList.removeListSelectionListener(this);
      availableList.setSelectionInterval(0, listModel.getSize() - 1);
      availableList.addListSelectionListener(this);  
      addSelectedItems();
    } else if (object == addButton && addButton.isEnabled()) {
        addSelectedItems();
    } else if (object == removeButton && removeButton.isEnabled()) {
        removeSelectedItems();
    } else if (object == removeAllButton && removeAllButton.isEnabled()) {
      listModel = (DefaultListModel) selectedList.getModel();
      selectedList.removeListSelectionListener(this);
      selectedList.setSelectionInterval(0, listModel.getSize() - 1);
      selectedList.addListSelectionListener(this);  
      removeSelectedItems();
    }
  }

//-------------------------------------------------------------
 // Mouse Event implementation

  public void doubleClickedItem(MouseEvent event){
    Object object = event.getSource();
    
    // A double-click moves items only when the matching button is enabled, so it does nothing
    // while the panel is disabled.
    if (object == availableList && addButton.isEnabled()) {
      addSelectedItems();
    } else if (object == selectedList && removeButton.isEnabled()) {
      removeSelectedItems();
    }
  }

 //-------------------------------------------------------------
 // Button state methods

  protected void updateMainButtonsState() {
    int[] selectedIndices = null;

    selectedIndices = availableList.getSelectedIndices();
    // Add is on exactly when the available list has a highlighted item; remove follows the
    // selected list the same way.
    addButton.setEnabled(selectedIndices.length > 0);
    
    selectedIndices = selectedList.getSelectedIndices();
    removeButton.setEnabled(selectedIndices.length > 0);
  }

  protected void updateAllButtonsState() {
    DefaultListModel listModel = null;
    
    listModel = (DefaultListModel) availableList.getModel();
    // The all-buttons need both an enabled panel and a non-empty list; for example, moving the
    // last available item turns add all off.
    addAllButton.setEnabled(isEnabled() && listModel.getSize() > 0);

    listModel = (DefaultListModel) selectedList.getModel();
    removeAllButton.setEnabled(isEnabled() && listModel.getSize() > 0);    
  }

/*************************************************************
 *
 *  List methods
 */

  protected void addSelectedItems() {
    Object [] items = null;

    // A null result means nothing was highlighted, so neither the hook nor the target list is
    // touched.
    items = removeSelectedItems(availableList);
    if (items == null) { return; }
    onAddItemsAction(items);
    // Highlighting the appended items fires valueChanged for the selected list, which clears the
    // available list's selection and enables remove, so moved items can be sent straight back.
    addSelectedItems(items, selectedList);

    // The highlighted available items were just removed, so add is switched off by hand; the
    // listener round-trip above reports the selected list, not this one.
    addButton.setEnabled(false);
    updateAllButtonsState();     
  }
  
  protected void addSelectedItems(Object[] items, JList list) {
    DefaultListModel listModel = null;
    int[] indices = null;

    try {
      if(items.length == 0) return;

      listModel = (DefaultListModel) list.getModel();
      // Each moved item's new position is recorded so exactly those items are highlighted
      // afterwards; for example, two items appended to a list of three get indices {3, 4}.
      indices = new int[items.length];
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
            listModel.addElement(items[i]);    
            indices[i] = listModel.getSize() - 1;
        }
      }
      list.setSelectedIndices(indices);
    } catch(Exception ex) {
    }
  }

//-------------------------------------------------------------

  protected void removeSelectedItems() {
    Object [] items = null;

    // Mirror of addSelectedItems: null means no selection, and appending to the available list
    // highlights the returned items there, which enables add through valueChanged.
    items = removeSelectedItems(selectedList);
    if (items == null) { return; }
    onRemoveItemsAction(items);
    addSelectedItems(items, availableList);

    removeButton.setEnabled(false);
    updateAllButtonsState();
  }

  protected Object[] removeSelectedItems(JList list) {
    int[] indices = null;
    Object[] items = null;
    DefaultListModel listModel = null;

    try{
        indices = list.getSelectedIndices();
        // Returns null, not an empty array, when nothing is highlighted; the callers test for
        // null.
        if (indices.length == 0) return items;
        items = new Object[indices.length];
        listModel = (DefaultListModel) list.getModel();
        // Indices come back in ascending order, and removal runs from the highest down so earlier
        // positions don't shift. For example, highlighted {1, 3} in [a, b, c, d] removes d and
        // then b, and items keeps list order as [b, d].
        for(int i = indices.length - 1; i >= 0; i--) {
          items[i] = listModel.getElementAt(indices[i]);
          listModel.removeElementAt(indices[i]);
        }
    } catch(Exception ex) {
    }

    return(items);
  }

//-------------------------------------------------------------

  protected void onAddItemsAction(Object[] items) {
  }   // called before items are transfered between lists

  /**
   * Both hooks are empty extension points; when they run, the items are already out of the source
   * list but not yet in the target.
   */
  protected void onRemoveItemsAction(Object[] items) {
  } // called before items are transfered between lists

  /**
   * Returns the whole content of the selected list in display order, not its highlighted rows; an
   * empty list gives a zero-length array.
   */
  public Object[] getSelectedItems() {
    ListModel listModel = null;
    Object[] items = null;

    try {
      listModel = selectedList.getModel();
      items = new Object[listModel.getSize()];
      for (int i = 0; i < listModel.getSize(); i++) {
        items[i] = listModel.getElementAt(i);
      }
    } catch(Exception ex) {
    }
    return items;
  }

//-------------------------------------------------------------

  public String [] getSelectedStringItems() {
    ListModel listModel = null;
    String[] items = null;
    
    try {
      listModel = selectedList.getModel();
      int size = listModel.getSize();
      // Unlike getSelectedItems, an empty list yields null here, and each element is turned into
      // text with toString.
      if(size > 0) {
        items = new String[size];
        for (int i = 0; i < size; i++) {
          items[i] = listModel.getElementAt(i).toString();
        }
      }
    } catch(Exception ex) {
    }
    return items;
  }

//-------------------------------------------------------------

  public void initializeLists(Object[] availableItems, Object[] selectedItems) {
    try {
      // The selected list is filled first, and the same array then filters the available list; for
      // example, available [A, B, C] with selected [B] shows [A, C] on the left.
      setSelectedItems(selectedItems);
      setAvailableItems(availableItems, selectedItems);

    } catch(Exception ex) {
    }
  }

  public void setSelectedItems(Object[] items) {
    DefaultListModel listModel = null;
    
    try {
      // A fresh model replaces the old one, dropping previous contents and any highlight; a null
      // array gives an empty list.
      listModel = new DefaultListModel();
      if (items != null) {
        for (int i = 0; i < items.length; i++) {
            listModel.addElement(items[i]);
        }
      }
      selectedList.setModel(listModel);
      updateAllButtonsState();

    } catch(Exception ex) {
    }
  }

//-------------------------------------------------------------

  public void setListCellRenderer(ListCellRenderer listCellRenderer) {
    // A null renderer is ignored, and one renderer instance is shared by both lists.
    if (listCellRenderer == null) return;
    
    if (availableList != null) {
        availableList.setCellRenderer(listCellRenderer);
    }
    if (selectedList != null) {
        selectedList.setCellRenderer(listCellRenderer);
    }
  }

//-------------------------------------------------------------

  public void setEnabled(boolean enable) {
     super.setEnabled(enable);
     try {
       availableList.setEnabled(enable);
       selectedList.setEnabled(enable);
       // Enabling turns add and remove on whatever the selection; a click with nothing highlighted
       // finds no selection and returns without changing either list.
       addButton.setEnabled(enable);
       removeButton.setEnabled(enable);
       
       if (enable) {
        updateAllButtonsState(); 
       } else {
        // super.setEnabled has already run, so isEnabled() is false here and the all-buttons are
        // simply forced off.
        addAllButton.setEnabled(false); 
        removeAllButton.setEnabled(false); 
       }
     } catch(Exception ex) {
     }
  }

  private void setAvailableItems(Object[] availableItems, Object[] selectedItems) {
    DefaultListModel listModel = null;
    
    try {
      // The new model discards any highlight, so add and remove start off until the user selects
      // again.
      addButton.setEnabled(false);
      removeButton.setEnabled(false);
      
      listModel = new DefaultListModel();
      if (availableItems != null) {
        if (selectedItems == null) {
          for (int i = 0; i < availableItems.length; i++) {
            listModel.addElement(availableItems[i]);
          }
        } else {
          for (int i = 0; i < availableItems.length; i++) {
            // Each available item is checked against every selected item, so cost grows with the
            // product of the two array lengths.
            if (!isInArray(availableItems[i], selectedItems)) {
              listModel.addElement(availableItems[i]);
            }
          }
        }
      }
      availableList.setModel(listModel);
      updateAllButtonsState();        
    } catch(Exception ex) {
    }
  }

  private boolean isInArray(Object item, Object[] items) {
    String itemName = null;

    if (item == null || items == null) return false;
    // Matching is on toString text through WcmString.compareIgnoreCase, so distinct objects with
    // the same text count as present.
    itemName = item.toString();
    for (int i = 0; i < items.length; i++){
        if (items[i] != null) {
            if (WcmString.compareIgnoreCase(itemName, items[i].toString()) == 0) 
                return true;
        }
    }
 
    return false;
    }

  public void updateItem(Object oldItem, Object newItem) {
    try {
      DefaultListModel availableListModel = (DefaultListModel) availableList.getModel();
      DefaultListModel selectedListModel = (DefaultListModel) selectedList.getModel();
      int availableListLen = availableListModel.getSize();
      int selectedListLen = selectedListModel.getSize();
      // Only the first element equal to oldItem is replaced in each list, and it keeps its
      // position; equals is called on the stored element.
      for (int i = 0; i < availableListLen; i++) {
        Object obj = availableListModel.getElementAt(i);
        if (obj.equals(oldItem)) {
          availableListModel.setElementAt(newItem, i);
          break;
        }
      }
      for (int i = 0; i < selectedListLen; i++) {
        Object obj = selectedListModel.getElementAt(i);
        if (obj.equals(oldItem)) {
          selectedListModel.setElementAt(newItem, i);
          break;
        }
      }
    } catch(Exception ex) {
    }
  }
} // end of WcmAddRemovePanel class
