package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWWindowAdapter;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/**
 * Dialog to display items from the Object Stores.
 *
 */
public class WcmDlgItemChooserDialog extends VWModalDialog implements WcmDlg, IVWFrameInterface
{
    /**
     * Null means the object store is not fixed; see showOnlyThisObjStore.
     */
    private String m_onlyThisObjectStore;

    // Default browse mode unless set otherwise.
    private int m_browseMode = BROWSE_TO_CHOOSE;

    private String m_approveButtonText;
    private String m_approveButtonMnemonic;
    private String m_approveButtonTooltipText;

    private WcmDlgSelectionPanel m_selectionPanel;

    private int[] m_filterTypes;

    private ObjectStores m_visibleObjStores;

    // whether the root folder can be selected
    private boolean m_rootFolderSelectable;

    // show version choice if document supports multiple version.
    // defaults to false and left to the clients to set it.
    private boolean m_showVersionChoice;

    // filter class set by the caller
    private String m_filterClass;

    // Parent component of this Dialog
    private Container m_parent;

    // create an item chooser with a Frame as its parent
    public WcmDlgItemChooserDialog(Frame parent,
                                   WcmDlgItem initialDirectory,
                                   String buttonText,
                                   String buttonMnemonic,
                                   String buttonTooltipText,
                                   int[] types,
                                   int browseMode,
                                   String onlyThisObjectStore,
                                   ObjectStores visibleObjStores,
                                   boolean showVersionChoice)
    {
        // Every field is assigned before initLayout, which builds the selection panel with this
        // dialog as its argument.
        super(parent);
        m_approveButtonText = buttonText;
        m_approveButtonMnemonic = buttonMnemonic;
        m_approveButtonTooltipText = buttonTooltipText;
        // types must be non-null when custom objects are filtered out, since its length is read.
        m_filterTypes = filterCustomObjectType((WcmDlgItemImpl)initialDirectory,types);
        m_browseMode = browseMode;
        m_onlyThisObjectStore = onlyThisObjectStore;
        m_visibleObjStores = visibleObjStores;
        m_showVersionChoice = showVersionChoice;
        // initLayout reads this parent's component orientation.
        m_parent = parent;

        initLayout((WcmDlgItemImpl)initialDirectory);
    }

    // create an item chooser with a Dialog as its parent
    public WcmDlgItemChooserDialog(Dialog parent,
                                WcmDlgItem initialDirectory,
                                String buttonText,
                                String buttonMnemonic,
                                String buttonTooltipText,
                                int[] types,
                                int browseMode,
                                String onlyThisObjectStore,
                                ObjectStores visibleObjStores,
                                boolean showVersionChoice)
    {
        super(parent);
        m_approveButtonText = buttonText;
        m_approveButtonMnemonic = buttonMnemonic;
        m_approveButtonTooltipText = buttonTooltipText;
        m_filterTypes = filterCustomObjectType((WcmDlgItemImpl)initialDirectory,types);
        m_browseMode = browseMode;
        m_onlyThisObjectStore = onlyThisObjectStore;
        m_visibleObjStores = visibleObjStores;
        m_showVersionChoice = showVersionChoice;
        m_parent = parent;

        initLayout((WcmDlgItemImpl)initialDirectory);
    }

    public WcmDlgItemChooserDialog(Frame parent,
                                   WcmDlgItem initialDirectory,
                                   String buttonText,
                                   int[] types,
                                   int browseMode,
                                   String onlyThisObjectStore,
                                   ObjectStores visibleObjStores,
                                   boolean showVersionChoice)
    {
        // Shorter form with no mnemonic and no tooltip text.
        this(parent, initialDirectory, buttonText, null, null, types, browseMode, onlyThisObjectStore, visibleObjStores, showVersionChoice);
    }

    public WcmDlgItemChooserDialog(Dialog parent,
                                WcmDlgItem initialDirectory,
                                String buttonText,
                                int[] types,
                                int browseMode,
                                String onlyThisObjectStore,
                                ObjectStores visibleObjStores,
                                boolean showVersionChoice)
    {
        this(parent, initialDirectory, buttonText, null, null, types, browseMode, onlyThisObjectStore, visibleObjStores, showVersionChoice);
    }

    // get the parent container for this dialog.
    public Container getParentContainer()
    {
        return m_parent;
    }

    public String getApproveButtonText()
    {
        return m_approveButtonText;
    }

    public String getApproveButtonToolTipText()
    {
        return m_approveButtonTooltipText;
    }

    public int getApproveButtonMnemonic()
    {
        // A null mnemonic yields 0.
        return (m_approveButtonMnemonic != null) ? WcmStringUtil.stringToMnemonic(m_approveButtonMnemonic) : 0;
    }

    public String getOthersButtonToolTipText()
    {
        return WcmResourceString.s_othersToolTip;
    }

    public boolean isBrowseToOpen()
    {
        // Only mode 2 makes this true; a mode other than 2 or 5 makes both checks false.
        return (m_browseMode == BROWSE_TO_OPEN);
    }

    public boolean isBrowseOthers()
    {
        return (m_browseMode == BROWSE_WITH_OTHERS);
    }

    public boolean isDirectorySelectionEnabled()
    {
        // True if any filter type is 2.
        for (int i = 0; i < m_filterTypes.length; i++)
            if (m_filterTypes[i] == BaseObject.TYPE_FOLDER)
                return true;
        return false;
    }

    public boolean isDirectorySelectionOnly()
    {
        // True only when every type is 4 or 2. An empty array also gives true.
        for (int i = 0; i < m_filterTypes.length; i++)
            if ((m_filterTypes[i] != BaseObject.TYPE_OBJECT_STORE)
                && (m_filterTypes[i] != BaseObject.TYPE_FOLDER))
                return false;
        return true;
    }

    public void restoreCursor()
    {
        setCursor(Cursor.getDefaultCursor());
    }

    public void setWaitCursor()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * In the case of a combo file browser, we pick up this
     * member to decide whether to display the combo box
     * menu or single fixed os name.
     * @return String - default object store name or null.
     */
    public String showOnlyThisObjStore()
    {
        return m_onlyThisObjectStore;
    }

    /**
     * Gets the file mode chosen by the end user.
     * @return file mode
     */
    public int getSelectedMode()
    {
        // Falls back to CLOSED_OPTION when initLayout did not build the panel.
        if(m_selectionPanel != null)
            return m_selectionPanel.getMode();
        return JOptionPane.CLOSED_OPTION;
    }

    public WcmDlgItem getSelectedItem()
    {
        if(m_selectionPanel != null)
            return m_selectionPanel.getSelectedItem();
        return null;
    }


    public void setButtonText(String buttonText)
    {
        m_approveButtonText = buttonText;
    }

    public void setButtonMnemonic(String MnemoicText)
    {
        m_approveButtonMnemonic = MnemoicText;
    }

    public void setButtonTooltip(String tooltipText)
    {
        m_approveButtonTooltipText = tooltipText;
    }

    public void setBrowseMode(int mode)
    {
        m_browseMode = mode;
    }

    /**
     * Gets the browser mode
     * @return browse mode
     */
    public int getBrowseMode()
    {
        return m_browseMode;
    }

    public void setFilterClass(String filterClass)
    {
        m_filterClass = filterClass;
    }

    public String getFilterClass()
    {
        return m_filterClass;
    }

    public void setMimeType(String mimeType) {}

    /**
     * Set the visible ObjectStores in DocumentBrowser dialog 's ObjectStore Combo box
     * @param objStores
     */
    public void setVisibleObjectStores(ObjectStores objStores)
    {
       m_visibleObjStores = objStores;
    }

    /**
     * Get the visible Object Stores in DocumentBrowser dialog.
     */
    public ObjectStores getVisibleObjectStores()
    {
        return m_visibleObjStores;
    }
    /**
     * Displays the ItemChooser dialog and returns its exit result. If the call
     * returns success, the caller can extract the selected item using the
     * getSelectedItem method.
     *
     * This is NOT a setter method.
     */
    public int showDialog(Container parent) throws WcmException
    {
        // The exit result is read from the panel after show returns.
        this.show();
        if(m_selectionPanel != null)
        {
             return m_selectionPanel.getExitResult();
        }
        return JOptionPane.CLOSED_OPTION;
    }

    /**
     * Implements the IVWFrameInterface windowClosing() interface method.
     * Closes this Dialog when the windowClosing event occurs.
     */
    public void windowClosing(WindowEvent event)
    {
        setVisible(false);
    }

    private void initLayout(WcmDlgItemImpl initialDirectory)
    {
        try
        {
            // temporarily hide to keep from flickering as it's being sized
            setVisible(false);
            Dimension dim = null;
            if (dim == null)
            {
                dim = new Dimension(600, 400);
            }
            setSize(dim);

            setTitle(WcmResourceString.s_defaultTitle);

            // Content uses 10-pixel horizontal and vertical gaps.
            getContentPane().setLayout(new BorderLayout(10, 10));

            m_selectionPanel = new WcmDlgSelectionPanel(this, initialDirectory);
            getContentPane().add(m_selectionPanel, BorderLayout.CENTER);
            // The panel's default button becomes the root pane's default, so Enter activates it.
            getRootPane().setDefaultButton(m_selectionPanel.getDefaultButton());

            // This dialog is passed to the adapter as its IVWFrameInterface.
            addWindowListener(new VWWindowAdapter(this));

            // set the orientation of this dialog according to the 
            // orientation of the parent
    		this.applyComponentOrientation(m_parent.getComponentOrientation());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            WcmErrorUtil.showErrorMessage(this, ex.getMessage(), getTitle());
        }
    }

    public int[] getFilterTypes()
    {
        return m_filterTypes;
    }

    public void setFilename(String filename) {}

    public void setPreSelectedItem(WcmDlgItemImpl dir) throws WcmException
    {
        // Does nothing when the panel was not built.
        if(m_selectionPanel != null)
        {
            m_selectionPanel.setPreSelectedItem(dir);
        }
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
     * Whether root folder is selectable
      * @return boolean
     */
    public boolean isRootFolderSelectable()
    {
        return m_rootFolderSelectable;
    }

    /**
     * Whether show version choice panel. Default is to not show.
      * @return boolean
     */
    public boolean isShowVersionChoice()
    {
        return m_showVersionChoice;
    }

    /**
     * Returns types itself when site preferences show custom objects. Otherwise it returns a new
     * array without any 15, keeping order; for example {2, 15, 4, 15} gives {2, 4}.
     */
    private int[] filterCustomObjectType(WcmDlgItemImpl item, int[] types)
    {
        // keep custom objects when the site preferences ask to show them
        if (WcmDlgItemImpl.getSitePreferences() != null &&
            WcmDlgItemImpl.getSitePreferences().getShowCustomObjects())
        {
            return types;
        }
        else
        {
            // The first pass counts the kept entries so the second pass can fill an array of exact
            // length.
            int oldSize = types.length;
            int[] oldTypes = types;
            int size = 0;
            for (int i=0; i < oldSize; i++)
            {
                if (oldTypes[i] != BaseObject.TYPE_CUSTOMOBJECT)
                {
                    size++;
                }
            }
            int[] newTypes = new int[size];
            int j = 0;
            for (int i=0; i < oldSize; i++)
            {
                if (oldTypes[i] != BaseObject.TYPE_CUSTOMOBJECT)
                {
                    newTypes[j++] = oldTypes[i];
                }
            }
            return newTypes;
        }
    }
}
