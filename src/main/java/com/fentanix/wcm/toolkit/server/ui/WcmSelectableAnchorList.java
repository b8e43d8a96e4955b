package com.fentanix.wcm.toolkit.server.ui;

/**
 * A list of clickable Anchors specic to a selected item.
 */
public abstract class WcmSelectableAnchorList extends WcmAnchorList
{
   /**
    * Default selection (none selected).
    */
   private static final Integer DEFAULT_SELECTION = new Integer(-1);

   /**
    * The index of the currently selected item; -1 indicates none selected.
    */
   protected int selection = -1;

   /**
    * Method for doing one-time init of data. 
    */
   public void initialize() throws Exception
   {
       // Restore selection if already set
       Integer i = (Integer)getModuleProperty ("selection", DEFAULT_SELECTION);
       // Falls back to -1, meaning none selected, when no selection is stored.
       selection = i.intValue ();
   }

   /**
    * Set the selected item, returning the previous one.
    */
   public int setSelection(int newSelection)
   throws Exception
   {
      int previousSelection = selection;
      selection = newSelection;
      // Stored so that initialize restores the selection on the next request.
      setModuleProperty ("selection", new Integer (selection));
      return previousSelection;
   }

   /**
    * Get the currently selected item.
    */
   public int getSelection()
   {
      return selection;
   }

   /**
    * Unselect the the currently selected item.
    */
   public int clearSelection()
   throws Exception
   {
      // -1 means none selected. The previous selection is returned.
      return setSelection(-1);
   }
}
