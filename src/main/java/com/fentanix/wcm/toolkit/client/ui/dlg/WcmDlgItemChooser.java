package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Dialog invoked from a browse button when the user wants to choose an object
 * system entity from all those available. The only entities of interest to the
 * user of the Browse dialog are Documents, Reference Objects, and Folders
 * 
 * The caller uses the setters to specify how it's invoked, and the getters
 * to determine what entity the user chose.
 */
public class WcmDlgItemChooser implements WcmDlg
{
    // Default browse mode unless set otherwise.
    private int         m_browseMode      = BROWSE_TO_CHOOSE;

    /**
     * Starting folder for the dialog, passed both as its initial directory and as its pre-selected
     * item. setVisibleObjectStores may replace it with its root.
     */
    private WcmDlgItemImpl    m_initialDirectory;

    // buttonText
    private String      m_buttonText;

    // button mnemonic
    private String      m_buttonMnemonic;

    // button tooltip text
    private String      m_buttonTooltipText;

    // dialog title
    private String      m_dialogTitle;

    /**
     * Before showDialog this holds what init chose (the context item's parent) or null. After
     * showDialog it holds whatever the dialog returned.
     */
    private WcmDlgItemImpl    m_selectedItem;

    // Set to FULL_RECORD unless set otherwise.
    private int         m_nFileMode       = 0;


    /**
     * Set only by init. When non-null, showDialog returns CLOSED_OPTION without building a dialog.
     */
    private Exception   m_creationException;

    private int[]       m_filterTypes;

    private String      m_filterClass;

    private ObjectStores m_visibleObjStores;

    // whether the root folder can be selected
    private boolean     m_rootFolderSelectable;

    private boolean     m_showVersionChoice;

    /**
     * Label of the scope item's object store, set only when the scope item is of type 2. Null
     * means no single-store restriction.
     */
    private String      m_onlyThisObjectStore;

    /**
     * Constructor
     */
    public WcmDlgItemChooser(WcmDlgItem scopeItem, WcmDlgItem contextItem, int[] types) throws WcmException
    {
        m_filterTypes = types;
        // refresh the parent item
        if (contextItem != null && contextItem.getParent() != null) {
            // The context item's parent is refreshed before init runs, because init may read that
            // parent as the initial directory.
            contextItem.getParent().setDirty();
            contextItem.getParent().refreshItem();
        }
        // Both items must be WcmDlgItemImpl or null. A ClassCastException here is thrown from the
        // constructor, because it is outside init's try block.
        init((WcmDlgItemImpl)contextItem, (WcmDlgItemImpl)scopeItem);
    }

    /**
     * Gets the item selected.
     * @return com.fentanix.wcm.toolkit.client.ui.WcmDlgItem 
     */
    public WcmDlgItem getSelectedItem()
    {
        return m_selectedItem;
    }

    /**
     * Gets the file mode chosen by the end user.
     * @return file mode
     */
    public int getSelectedMode()
    {
        return m_nFileMode;
    }

    /**
     * Set FileChooser mode
     */
    public void setBrowseMode(int mode)
    {
        m_browseMode = mode;
    }

    /**
     * Set mimeType of the file
     * @param mimeType
     */
    public void setMimeType(String mimeType)
    {
        ;
    }

    /**
     * Set the visible ObjectStores in DocumentBrowser dialog 's ObjectStore Combo box
     * @param objStores
     */
    public void setVisibleObjectStores(ObjectStores objStores) throws WcmException
    {
        // Call this after the initial directory is set. setContextItem called later bypasses this
        // visibility check.
        boolean found = false;
        // fall back to the root if the initial directory's object store is not visible
        if (m_initialDirectory != null && m_initialDirectory.getItemType() != 1)
        {
            // objStores must be non-null whenever the initial directory is not of type 1. Ids are
            // compared case-insensitively.
            for (Iterator iter = objStores.iterator(); iter.hasNext();)
            {
                ObjectStore visibleObjStore = (ObjectStore) iter.next();
                if (m_initialDirectory.getObjectStore().getId().compareToIgnoreCase(visibleObjStore.getId()) == 0)
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                // Selected item is cleared so getSelectedItem returns null until the dialog has
                // been shown.
                m_initialDirectory = m_initialDirectory.getRoot();
                // clear the currently selected item
                m_selectedItem = null;
            }
        }
        m_visibleObjStores = objStores;
    }

    /**
     * Displays the ItemChooser dialog and returns its result. If the call
     * returns success, the caller can extract the selected item using the
     * getSelectedItem method.
     *
     * This is NOT a setter method.
     */
    public int showDialog(Container parent) throws WcmException
    {
        WcmDlgItemChooserDialog itemChooserDialog = null;
        // This is the result returned when init failed and no dialog is created.
        int nResult = JOptionPane.CLOSED_OPTION;

        try
        {
            // skip the dialog creation if the initialization failed
            if(m_creationException != null)
                return nResult;

            // if the parent is a Frame use the Frame constructor; if the parent
            //  is a Dialog, use the Dialog constructor; otherwise the parent is
            //  unknown and we resort to using a null parent

            if(parent instanceof Frame)
            {
                itemChooserDialog = new WcmDlgItemChooserDialog((Frame)parent, m_initialDirectory,
                                                            m_buttonText, m_buttonMnemonic, m_buttonTooltipText,
                                                            m_filterTypes, m_browseMode, m_onlyThisObjectStore,
                                                            m_visibleObjStores, m_showVersionChoice);
            }
            else if(parent instanceof Dialog)
            {
                itemChooserDialog = new WcmDlgItemChooserDialog((Dialog)parent, m_initialDirectory,
                                                            m_buttonText, m_buttonMnemonic, m_buttonTooltipText,
                                                            m_filterTypes, m_browseMode, m_onlyThisObjectStore,
                                                            m_visibleObjStores, m_showVersionChoice);
            }
            else
            {
                // The cast selects the Frame overload; a bare null would be ambiguous between the
                // Frame and Dialog constructors.
                itemChooserDialog = new WcmDlgItemChooserDialog((Frame)null, m_initialDirectory,
                                                            m_buttonText, m_buttonMnemonic, m_buttonTooltipText,
                                                            m_filterTypes, m_browseMode, m_onlyThisObjectStore,
                                                            m_visibleObjStores, m_showVersionChoice);
            }

            if (m_dialogTitle != null)
            {
                itemChooserDialog.setTitle(m_dialogTitle);
            }

            // These settings are applied after construction; setPreSelectedItem needs the
            // selection panel that the constructor builds.
            itemChooserDialog.setFilterClass(m_filterClass);
            itemChooserDialog.setRootFolderSelectable(m_rootFolderSelectable);
            itemChooserDialog.setPreSelectedItem(m_initialDirectory);

            nResult = itemChooserDialog.showDialog(parent);
            // Selection and mode are read only after showDialog returns, replacing any earlier
            // values.
            m_selectedItem = (WcmDlgItemImpl)itemChooserDialog.getSelectedItem();
            m_nFileMode = itemChooserDialog.getSelectedMode();

            itemChooserDialog = null;
            return nResult;
        }
        catch (Exception ex)
        {
            // Any failure, including one inside the dialog, re-enables the parent and is rethrown
            // as a keyed WcmException. The original exception is only printed.
            if (parent != null)
                parent.setEnabled(true);
            System.out.println("WcmDlgItemChooser " + ex.toString());
            throw new WcmException("client.WcmDlgItemChooser.CreateDialogError", "Error creating the dialog.");
        }
    }

    public void setTitle(String title)
    {
        m_dialogTitle = title;
    }

    public void setButtonText(String buttonText)
    {
        m_buttonText = buttonText;
    }

    public void setButtonMnemonic(String MnemoicText)
    {
        m_buttonMnemonic = MnemoicText;
    }

    public void setButtonTooltip(String tooltipText)
    {
        m_buttonTooltipText = tooltipText;
    }

    public void setFilterClass(String filterClass)
    {
        m_filterClass = filterClass;
    }

    /**
     * Set whether root folder is selectable
     * @param selectable
     */
    public void setRootFolderSelectable(boolean selectable)
    {
        m_rootFolderSelectable = selectable;
    }

    /**
     * Set whether show version choice panel. Default is to not show.
     * @param show
     */
    public void setShowVersionChoice(boolean show)
    {
        m_showVersionChoice = show;
    }

    /**
     * Failures are stored in m_creationException rather than thrown, so construction still
     * succeeds.
     */
    private void init(WcmDlgItemImpl contextItem, WcmDlgItemImpl scopeItem)
    {
        try
        {
            // if the user is working from an OS-specific ItemChooser
            //  we will know the OS by the scope item
            if (scopeItem != null && scopeItem.getItemType() == 2)
            {
                m_onlyThisObjectStore = scopeItem.getObjectStoreLabel();
            }

            // if the caller wants us to limit what we show from that OS
            //  then we show the initial directory from that OS only
            if (m_onlyThisObjectStore != null)
            {
                // When restricted to one store, the scope item is used instead of a context item
                // that is null, of type 1, or from another store. Labels are compared
                // case-insensitively, and a null label counts as another store.
                if (contextItem == null || contextItem.getItemType() == 1)
                {
                    contextItem = scopeItem;
                }
                else
                {
                    String initialObjStoreName = contextItem.getObjectStoreLabel();

                    if (initialObjStoreName == null ||
                        !initialObjStoreName.equalsIgnoreCase(m_onlyThisObjectStore))
                    {
                        contextItem = scopeItem;
                    }
                }
            }

            // if the initial directory doesn't exist, then the starting point
            //  is the scope item
            if (contextItem == null)
            {
                // If both items are null, the initial directory stays null.
                contextItem = scopeItem;
                m_initialDirectory = contextItem;
            }
            else if (contextItem.getItemType() == 2)
            {
                m_initialDirectory = contextItem;
            }
            else
            {
                // start from the parent of the current item, and also make
                //  it the starting selected item
                m_initialDirectory = contextItem.getParent();
                // For any type other than 2, the parent becomes the initial directory and also the
                // starting selection.
                m_selectedItem = m_initialDirectory;
            }
        }
        catch (Exception ex)
        {
            m_creationException = ex;
        }
    }

    public void setFilename(String filename) {}

    /**
     * Set the root item for browse operation.
     * @param contextItem
     */
    public void setContextItem(WcmDlgItemImpl contextItem) {m_initialDirectory = contextItem;}
}
