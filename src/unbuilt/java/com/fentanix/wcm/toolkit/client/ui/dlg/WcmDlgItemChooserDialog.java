package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.toolkit.client.ui.WcmDlg;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWSessionInfo;
import filenet.vw.toolkit.utils.VWWindowAdapter;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;

/**
 * Modal chooser window around one WcmDlgSelectionPanel, which is built with a reference to this
 * dialog.
 */
public class WcmDlgItemChooserDialog extends VWModalDialog implements WcmDlg, IVWFrameInterface
{

  // main argument list
  private String m_onlyThisObjectStore;               // site labelled objects only

  // send/open mode and button appearance
  private int    m_browseMode = 1;                   // browse mode (open/send/custom)
  private String m_approveButtonText;                // button label (optional)
  private String m_approveButtonMnemonic;            // button mnemonic (optional)
  private String m_approveButtonTooltipText;         // button tooltip (optional)

  // components
  private WcmDlgSelectionPanel m_selectionPanel;
  private int[] m_filterTypes;
  private ObjectStores m_visibleObjStores; // only show these object stores if provided
  private boolean m_rootFolderSelectable;
  private boolean m_showVersionChoice; // default is to suppress version choice
  private String m_filterClass;
  private VWSessionInfo m_sessionInfo;

  /** Constructor with parent Frame  */
  public WcmDlgItemChooserDialog(Frame parent, WcmDlgItem initialDirectory, 
  		String buttonText, String buttonMnemonic, String buttonTooltipText, int[] types, int browseMode, String onlyThisObjectStore, ObjectStores visibleObjStores, boolean showVersionChoice)
  {
  	// Delegates with a null session info.
  	this(parent, initialDirectory, buttonText, buttonMnemonic, buttonTooltipText, types, browseMode, onlyThisObjectStore, visibleObjStores, showVersionChoice, null);
  }
  
    /** Constructor with parent Frame  */
    public WcmDlgItemChooserDialog(Frame parent, WcmDlgItem initialDirectory, 
    		String buttonText, String buttonMnemonic, String buttonTooltipText, int[] types, int browseMode, String onlyThisObjectStore, ObjectStores visibleObjStores, boolean showVersionChoice, VWSessionInfo sessionInfo)
    {
      super(parent);

      m_approveButtonText = buttonText;
     
      // User can override these in FileChooser Class
      m_approveButtonMnemonic = buttonMnemonic;
      m_approveButtonTooltipText = buttonTooltipText;
      
      // Override the types to remove the custom object
      m_filterTypes = filterCustomObjectType((WcmDlgItemImpl)initialDirectory, types);
      m_browseMode = browseMode;
      m_onlyThisObjectStore = onlyThisObjectStore;
      m_visibleObjStores = visibleObjStores;
      m_showVersionChoice = showVersionChoice;
      m_sessionInfo = sessionInfo;
      // Every field is assigned before initLayout because the panel created there is handed this
      // dialog while it is being constructed.
      initLayout((WcmDlgItemImpl)initialDirectory);
    }

    /** Constructor with parent Dialog  */
    public WcmDlgItemChooserDialog(Dialog parent, WcmDlgItem initialDirectory, 
    		String buttonText, String buttonMnemonic, String buttonTooltipText, int[] types, int browseMode, String onlyThisObjectStore, ObjectStores visibleObjStores, boolean showVersionChoice)
    {
    	this(parent, initialDirectory, buttonText, buttonMnemonic, buttonTooltipText, types, browseMode, onlyThisObjectStore, visibleObjStores, showVersionChoice, null);
    	
    }

    /** Constructor with parent Dialog  */
    public WcmDlgItemChooserDialog(Dialog parent, WcmDlgItem initialDirectory, 
    		String buttonText, String buttonMnemonic, String buttonTooltipText, int[] types, int browseMode, String onlyThisObjectStore, ObjectStores visibleObjStores, boolean showVersionChoice, VWSessionInfo sessionInfo)
    {
      // Mirrors the Frame constructor field for field; keep the two in step.
      super(parent);

      m_approveButtonText = buttonText;

      // User can override these in FileChooser Class
      m_approveButtonMnemonic = buttonMnemonic;
      m_approveButtonTooltipText = buttonTooltipText;
      
      // Override the types to remove the custom object 
      m_filterTypes = filterCustomObjectType((WcmDlgItemImpl)initialDirectory, types);
      m_browseMode = browseMode;
      m_onlyThisObjectStore = onlyThisObjectStore;
      m_visibleObjStores = visibleObjStores;
      m_showVersionChoice = showVersionChoice;
      m_sessionInfo = sessionInfo;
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
	    // Mnemonic and tooltip default to null, so getApproveButtonMnemonic returns 0 and the
	    // tooltip getter returns null.
	    this(parent,
						 initialDirectory,
						 buttonText, 
						 null,      // Mnemonic text
						 null,      // Tooltip text
						 types,
						 browseMode,
						 onlyThisObjectStore,
						 visibleObjStores, showVersionChoice);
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
	    this(parent,
						 initialDirectory,
						 buttonText, 
						 null,       // Mnemonic text
						 null,       // Tooltip text
						 types,
						 browseMode,
						 onlyThisObjectStore,
						 visibleObjStores, showVersionChoice);
    }

   /**
   * methods to customize the dialog
   */
  /**
   * Return the text label for the select button.
   *
   * @return   The text label or null if not set.
   */
  public String getApproveButtonText()
  {
      return m_approveButtonText;
  }

  /**
   * Return the text label for the select button tooltip.
   *
   * @return   The text label or null if not set.
   */
  public String getApproveButtonToolTipText()
  {
      return m_approveButtonTooltipText;
  }

  /**
   * Return the mnnemonic or zero if none;
   *
   * Converts the mnemonic string into the character that can be passed
   * off to setMnemonic().
   *
   * @return   int of the mnemonic or zero if not set.
   */
  public int getApproveButtonMnemonic()
  {
      // A null mnemonic maps to 0 without calling stringToMnemonic.
      if (m_approveButtonMnemonic != null) {
          return WcmStringUtil.stringToMnemonic(m_approveButtonMnemonic);
      }

      return 0;
  }

  /**
  * Return the tooltip text for the "others" choice button.
  *
  * @return   The tooltip text from the resource strings.
  */
  public String getOthersButtonToolTipText()
  {
     return WcmResourceString.s_othersToolTip;
  }

    /**
   * return true if the browsemode is open
   */
  public boolean isBrowseToOpen()
  {
      return (m_browseMode == 2);
  }

    /**
   * return true if the browsemode is others
   */
  public boolean isBrowseOthers()
  {
      return (m_browseMode == 5);
  }


  public boolean isDirectorySelectionEnabled()
  {
      boolean isDirectorySelectionEnabled =false;

      // Requires non-null filter types. An empty array yields false.
      for (int i =0;i < m_filterTypes.length; i++){
        if (m_filterTypes[i] == 2){
          isDirectorySelectionEnabled=true;
          break;
        }
      }

      return isDirectorySelectionEnabled;
  }

  /** return true if the filter contains no types other than 2 and 4 */
  public boolean isDirectorySelectionOnly()
  {
      boolean isDirectorySelectionOnly =true;

      // An empty array yields true, since no entry breaks the rule.
      for (int i =0;i < m_filterTypes.length; i++){
        if ((m_filterTypes[i] != 4) && (m_filterTypes[i] != 2) ) {
          isDirectorySelectionOnly=false;
          break;
        }
      }

      return isDirectorySelectionOnly;
  }
  /**
   *  Restore original cursor on demand from activated dialog panels
   */
  public void restoreCursor()
  {
    setCursor(Cursor.getDefaultCursor());
  }

  /**
   *  Set wait cursor on demand from activated dialog panels
   */
  public void setWaitCursor()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  /** obtain cabinet label for configuration filtering */
  public String showOnlyThisObjStore()
  {
    return m_onlyThisObjectStore;
  }

  /**
   * Gets the selected Mode for the dialog.
   * @return  The mode of the selection panel, otherwise -1
    */
  public int getSelectedMode()
  {
    // -1 when initLayout failed before the panel was created.
    if (m_selectionPanel!= null) {
      return (int)m_selectionPanel.getMode();
    }
    return -1;
  }

  /**
   * Gets the selected item for the dialog.
   * @return   The selected item otherwise null
   */
  public WcmDlgItem getSelectedItem()
  {
    if (m_selectionPanel!= null) {
      return m_selectionPanel.getSelectedItem();
    }
    return null;
  }


  /**
   * Set the text label for the select button.
   * @param buttonText  The text of the button.
   */
  public void setButtonText(String buttonText)
  {
    m_approveButtonText = buttonText;
  }

  /**
   * Set the Mnemonic text for the select button.
   * @param MnemoicText   Mnemonic Text
   */
  public void setButtonMnemonic(String MnemoicText)
  {
    m_approveButtonMnemonic = MnemoicText;
  }

  /**
   * Set the tooltip text for the select button.
   * @param tooltipText  The tooltip text
   */
  public void setButtonTooltip(String tooltipText)
  {
    m_approveButtonTooltipText = tooltipText;
  }

  /**
   * Set the browse mode.
   * @param browseMode  The browse mode.
   */
  public void setBrowseMode(int browseMode)
  {
    m_browseMode = browseMode;
  }

  /**
   * Get the browse mode.
   * @return  The browse mode
   */
  public int getBrowseMode()
  {
    return m_browseMode;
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
   * Get the name of an interface that is used to filter items displayed in the dialog.
   *
   * @return  The fully qualified name of the filter class
   */
  public String getFilterClass()
  {
   return m_filterClass;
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
   */
  public void setVisibleObjectStores(ObjectStores objStores)
  {
    m_visibleObjStores = objStores;
  }

  /**
   * Get the object stores that are visible
   *
   * @return objStores The list of object stores that are visible
   */
  public ObjectStores getVisibleObjectStores()
  {
    return m_visibleObjStores;
  }

 /**
  * Show the dialog.
  * @param parent The component to parent the dialog to.
  * @throws WcmException if showDialog fails
  */
  public int showDialog(Container parent) throws WcmException
  {
    // The exit result is read only after show() returns, and is -1 if no panel exists.
    show();

    int nResult;
    if (m_selectionPanel!= null) {
      nResult = (int)m_selectionPanel.getExitResult();
    }
    else {
        nResult = -1;
    }
    return nResult;
  }

  /** handle dialog close event */
  public void windowClosing(WindowEvent e)
  {
    // Closing only hides the dialog, so the panel and its selection stay readable afterwards.
    setVisible(false);
  }
  ///////////////// private implementation /////////////////////
  /** build the dialog layout and the selection panel */
  private void initLayout(WcmDlgItemImpl initialDirectory)
  {
    // Exceptions are printed and shown, not rethrown. If one occurs before m_selectionPanel is set, getSelectedItem
    // returns null, getSelectedMode and showDialog return -1, and setPreSelectedItem does nothing.
    try
    {
      setVisible(false);

      Dimension dim = null;
      if (dim == null) {
        dim = new Dimension(600,400);
      }
      // Fixed starting size of 600 x 400.
      setSize(dim);
      setTitle(WcmResourceString.s_defaultTitle);
      // 10-pixel horizontal and vertical gaps between regions.
      getContentPane().setLayout(new BorderLayout(10, 10));
      m_selectionPanel = new WcmDlgSelectionPanel(this, initialDirectory);

      getContentPane().add(m_selectionPanel, BorderLayout.CENTER);
      // Enter triggers the panel's default button.
      getRootPane().setDefaultButton(m_selectionPanel.getDefaultButton());
      addWindowListener(new VWWindowAdapter(this));
    }
    catch(Exception ex)
    {
    	ex.printStackTrace();
    	WcmErrorUtil.showErrorMessage(this, ex.getMessage(), getTitle());
    }
  }

  public int[] getFilterTypes() {
	 return m_filterTypes;
  }

  /**
   * Set the name of a file that is to be preselected
   * @param  filename 	The name of the file
   */
   public void setFilename(String filename)
   {
   	// Do nothing in this version of the dialog
   }
   
   public void setPreSelectedItem(WcmDlgItemImpl dir) throws WcmException
   {
   	// No-op when the panel was not created.
   	if (m_selectionPanel != null)
   		m_selectionPanel.setPreSelectedItem(dir);
   }

   public void setRootFolderSelectable(boolean selectable)
   {
     	m_rootFolderSelectable = selectable;
   }

   public boolean isRootFolderSelectable()
   {
     return m_rootFolderSelectable;
   }

   public boolean isShowVersionChoice(){
	 	return m_showVersionChoice;
   }
   
   /**
    * Removes every type 15 entry unless site preferences show custom objects, e.g. {2, 15, 4, 15}
    * becomes {2, 4}. When custom objects are shown, the caller's array itself is kept.
    */
   private int[] filterCustomObjectType(WcmDlgItemImpl item, int[] types)
   {
     	if (WcmDlgItemImpl.getSitePreferences().getShowCustomObjects()){
		  return types;
   	}
     	
     	// Construct the new int array of types with the custom object removed
     	int[] oldTypes = types;
     	// The first pass counts the remaining entries so the result can be sized exactly, and the
     	// second copies them in order. The input must not be null.
     	int size = 0;
     	for (int i=0; i< oldTypes.length; i++){
     		if (oldTypes[i] == 15)
     			continue;
     		size++;
     	}
     	
     	int[] newTypes = new int[size];
     	int j = 0;
     	for (int i=0; i< oldTypes.length; i++){
     		if (oldTypes[i] == 15)
     			continue;
     		newTypes[j++] = oldTypes[i];
     	}
     	return newTypes;
   }

   // set the VWSessionInfo
   public void setVWSessionInfo(VWSessionInfo sessionInfo) {
  	m_sessionInfo = sessionInfo;
   }
   
   public VWSessionInfo getVWSessionInfo() {
  	return m_sessionInfo;
   }
}
