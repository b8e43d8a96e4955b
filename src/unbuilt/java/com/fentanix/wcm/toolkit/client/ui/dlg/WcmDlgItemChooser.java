package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.VWSessionInfo;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;

/**
 * Collects dialog options and hands them to a WcmDlgItemChooserDialog that is built fresh on each
 * showDialog call; the selected item and mode are copied back from it afterwards.
 */
public class WcmDlgItemChooser implements WcmDlg {
  // parameters from user
  private int m_browseMode;          // file dialog mode
  private WcmDlgItemImpl m_initialDirectory =  null;
  private String m_onlyThisObjectStore;       // site labeled objs only
  private String m_buttonText;       // button label (optional)
  private String m_buttonMnemonic;   // button mnemonic (optional)
  private String m_buttonTooltipText; // button tooltip (optional)
  private String m_dialogTitle;      // Title of the Dialog (optional)

  // call semantics
  private WcmDlgItemImpl m_selectedItem;               // used as return data to caller
  private int m_nFileMode;           // selection mode returned to caller
  private Exception m_creationException;               // set if init failed; showDialog then does nothing
  private int[] m_filterTypes;
  private String m_filterClass;
  private ObjectStores m_visibleObjStores; // only show these object stores if provided
  private boolean m_rootFolderSelectable;
  private boolean m_showVersionChoice; // default is to suppress version choice
  private VWSessionInfo m_sessionInfo;

  public WcmDlgItemChooser( WcmDlgItem scopeItem, WcmDlgItem contextItem, int[] types) throws WcmException
  {
    this(scopeItem, contextItem, types, null);
  }

  public WcmDlgItemChooser( WcmDlgItem scopeItem, WcmDlgItem contextItem, int[] types, VWSessionInfo sessionInfo) throws WcmException
  {
    m_nFileMode = 0;
    m_browseMode = 1;
    m_showVersionChoice = false;
    m_onlyThisObjectStore = null;
    m_filterTypes = types;
    m_sessionInfo = sessionInfo;

    // Refresh the parent so any state
    // changes are reflected in the tree display
    if (contextItem != null && contextItem.getParent() != null) {
      contextItem.getParent().setDirty();
      contextItem.getParent().refreshItem();
    }
    // Both items are cast to WcmDlgItemImpl here, so another WcmDlgItem implementation throws
    // ClassCastException out of the constructor instead of being kept by init.
    init((WcmDlgItemImpl)contextItem, (WcmDlgItemImpl)scopeItem);
  }

  // method to return the selected filename
  public WcmDlgItem getSelectedItem()
  {
      return m_selectedItem;
  }

  // method to return the selection mode
  public int getSelectedMode()
  {
      return m_nFileMode;
  }

  // method to set the browse mode
  public void setBrowseMode(int browseMode)
  {
      m_browseMode = browseMode;
  }

  /**
   * Set the MIME type to be used in searching in object stores
   *
   * @param mimeType  The mime type to be used in the search
   */
  public void setMimeType(String mimeType)
  {
    // Do nothing
  }

  /**
   * Set the object stores that are visible
   *
   * @param objStores The list of object stores that are visible
   * @throws WcmException
   */
   public void setVisibleObjectStores(ObjectStores objStores) throws WcmException
   {
     boolean found = false;

     // A null initial directory, or one of type 1, skips the check. Otherwise its object store id
     // must match one of objStores, ignoring case.
     if (m_initialDirectory != null && m_initialDirectory.getItemType() != 1) {
       Iterator iterator = objStores.iterator();

       while (iterator.hasNext()) {
         ObjectStore visibleObjStore = (ObjectStore) iterator.next();
         if (m_initialDirectory.getObjectStore().getId().compareToIgnoreCase(visibleObjStore.getId()) == 0) {
           found = true;
           break;
         }
       }

       // An empty objStores also lands here. Falling back to the root also clears any
       // pre-selection made by init.
       if (!found) {
         m_initialDirectory = (WcmDlgItemImpl) m_initialDirectory.getRoot();
         m_selectedItem = null;
       }
     }

     // Only the start item present at this call is checked; a later setContextItem is not checked
     // against these stores.
     m_visibleObjStores = objStores;
   }

  /**
   * Show the FileChooser dialog.
   *
   * @param parent The component this dialog is to be parented to.
   * @throws WcmException if the dialog cannot be displayed
   */
  public int showDialog(Container parent) throws WcmException
  {
    WcmDlgItemChooserDialog fileChooserDialog = null;
    int nResult = -1;

    try {
      // init stored an exception, so nothing is shown, -1 is returned and the previous selection
      // stays.
      if (m_creationException!= null)
        return nResult;

      if (parent instanceof Frame) {
        fileChooserDialog = new WcmDlgItemChooserDialog((Frame)parent,
                                                           (WcmDlgItem)m_initialDirectory,
                                                           m_buttonText,
                                                           m_buttonMnemonic,
                                                           m_buttonTooltipText,
                                                           m_filterTypes,
                                                           m_browseMode,
                                                           m_onlyThisObjectStore,
                                                           m_visibleObjStores, m_showVersionChoice, m_sessionInfo);
      }
      else if (parent instanceof Dialog) {
        fileChooserDialog = new WcmDlgItemChooserDialog((Dialog)parent,
                                                           (WcmDlgItem)m_initialDirectory,
                                                           m_buttonText,
                                                           m_buttonMnemonic,
                                                           m_buttonTooltipText,
                                                           m_filterTypes,
                                                           m_browseMode,
                                                           m_onlyThisObjectStore,
                                                           m_visibleObjStores, m_showVersionChoice, m_sessionInfo);
      }
      else {
        // Parents that are neither Frame nor Dialog, including null, get a dialog with no owner.
        fileChooserDialog = new WcmDlgItemChooserDialog((Frame)null,
                                                           (WcmDlgItem)m_initialDirectory,
                                                           m_buttonText,
                                                           m_buttonMnemonic,
                                                           m_buttonTooltipText,
                                                           m_filterTypes,
                                                           m_browseMode,
                                                           m_onlyThisObjectStore,
                                                           m_visibleObjStores, m_showVersionChoice, m_sessionInfo);
      }

      // Without a title the dialog keeps the default title set during its layout.
      if (m_dialogTitle != null) {
        fileChooserDialog.setTitle(m_dialogTitle);
      }
      fileChooserDialog.setFilterClass(m_filterClass);
      fileChooserDialog.setRootFolderSelectable(m_rootFolderSelectable);
      fileChooserDialog.setPreSelectedItem(m_initialDirectory);
      nResult = (int)fileChooserDialog.showDialog(parent);
      // Read only after the dialog's showDialog returns. These overwrite whatever init or
      // setVisibleObjectStores left.
      m_selectedItem = (WcmDlgItemImpl)fileChooserDialog.getSelectedItem();
      m_nFileMode    = fileChooserDialog.getSelectedMode();
      fileChooserDialog = null;

      return nResult;
    }
    catch (Exception e)
    {
      // Any failure, including one from the dialog constructor, re-enables the parent and becomes
      // a single WcmException. The cause is only printed to standard output.
      if (parent != null) {
        parent.setEnabled(true);
      }
      System.out.println("WcmDlgItemChooser " +e.toString());
      throw new WcmException("client.WcmDlgItemChooser.CreateDialogError", "Error creating the dialog.");
    }
  }

  /**
   * Set the title of the dialog.
   * @param title    The title of the dialog
   */
  public void setTitle(String title)
  {
    m_dialogTitle = title;
  }

  /**
   * Set the text label for the select button.
   * @param buttonText  The text of the button.
   */
  public void setButtonText(String buttonText)
  {
    m_buttonText = buttonText;
  }

  /**
   * Set the Mnemonic text for the select button.
   * @param MnemoicText   Mnemonic Text
   */
  public void setButtonMnemonic(String MnemoicText)
  {
    m_buttonMnemonic = MnemoicText;
  }

  /**
   * Set the tooltip text for the select button.
   * @param tooltipText  The tooltip text
   */
  public void setButtonTooltip(String tooltipText)
  {
    m_buttonTooltipText = tooltipText;
  }

  /**
   * Set the name of an interface that is used to filter items displayed in the dialog.
   *
   * @param filterClass  The fully qualified name of the filter class
   */
  public void setFilterClass(String filterClass)
  {
   m_filterClass = filterClass;
  }

  /**
   * Set flag that indicates if user can select the root folder
   *
   * @param selectable If true user can select the root folder of the object stores
   */
  public void setRootFolderSelectable(boolean selectable)
  {
    m_rootFolderSelectable = selectable;
  }

  /**
   * Decide if the version choice window is included in the dialog
   *
   * @param show If true include the version choice dialog otherwise dont
   */
  public void setShowVersionChoice(boolean show)
  {
    m_showVersionChoice = show;
  }

  ////////////////////// private implementation  ///////////////////////////////
  // initialize to the user-provided root directory parameter
  private void init(WcmDlgItemImpl contextItem, WcmDlgItemImpl scopeItem)
  {
    try
    {

      // Only a scope item of type 2 restricts the dialog to its object store label; otherwise
      // m_onlyThisObjectStore stays null from the constructor.
      if (scopeItem != null && scopeItem.getItemType() == 2) {
        m_onlyThisObjectStore = (scopeItem).getObjectStoreLabel();
      }

      // cull out files that are not on the desired object stores
      if ( m_onlyThisObjectStore != null ) {
        // filter out files from other object stores
         if (contextItem != null && contextItem.getItemType() != 1) {
           // Under that restriction the scope item replaces a null context, a context of type 1,
           // or one whose label is missing or differs, ignoring case.
           String initialObjStoreName = ((WcmDlgItemImpl)contextItem).getObjectStoreLabel();
           if (initialObjStoreName == null || !initialObjStoreName.equalsIgnoreCase(m_onlyThisObjectStore)) {
             contextItem = scopeItem;
           }
         }
         else {
           contextItem = scopeItem;
         }
      }

      // when no initial directory parameter, start at the scope item.
      // otherwise, insure that the passed directory is valid
      if (contextItem == null){
        contextItem = scopeItem;
        // If the scope item is also null, the start item ends up null.
        m_initialDirectory = contextItem;
      }
      else if (contextItem.getItemType() == 2) {
        m_initialDirectory = (WcmDlgItemImpl)contextItem;
      }
      else {
        // passed another item, start in its parent directory and select that
        m_initialDirectory = (WcmDlgItemImpl)contextItem.getParent();
        // The recorded selection is the parent directory itself, the same object as
        // m_initialDirectory.
        m_selectedItem = m_initialDirectory;
      }
    }
    catch  (Exception e)
    {
      // Errors are kept rather than thrown, so the constructor succeeds and showDialog later
      // returns -1 without showing anything.
      m_creationException = e;
    }
  }

  /**
   * Set the name of a file that is to be preselected; ignored here
   * @param  filename 	The name of the file
   */
   public void setFilename(String filename)
   {
   }

  public void setContextItem(WcmDlgItemImpl contextItem)
  {
    // Sets the start item directly, bypassing the object store checks in init and
    // setVisibleObjectStores.
    m_initialDirectory = contextItem;
  }
}
