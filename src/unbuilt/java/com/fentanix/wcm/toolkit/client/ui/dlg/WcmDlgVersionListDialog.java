package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.toolkit.client.ui.WcmItemProperty;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Modal dialog listing the versions of one document, with a Properties button for the picked
 * version. Construction throws if the document fails the access check.
 */
public class WcmDlgVersionListDialog extends JDialog implements ActionListener 
{
	/**
	 * These are the data members for the Dialog class
	 */
	protected JLabel	m_itemName;
	protected JLabel	m_className;
	protected JButton	m_closeButton;
	protected JButton   m_propertiesButton;
	protected WcmDlgVersionContentsPanel  m_contentsPane;
	protected int		m_retStatus;

	protected WcmDlgItemImpl	m_dlgItem;
	protected Document			m_dlgDoc;

	// Cached class data.
	protected ClassDescription	m_docClassObj;
	protected String			m_docClassName;


	/** 
 	 * WcmDlgVersionListDialog constructor.  Specifies the frame that is the parent of this
 	 * dialog.
 	 * @param parent The parent frame.
 	 * @param doc  The document whose versions are listed.
 	 **/
	public WcmDlgVersionListDialog( Frame parent, Document doc ) throws WcmException {

		// Because the dialog is modal, showDialog blocks until it is hidden.
		super( parent, true ); // MODAL

		m_itemName		= new JLabel();
		m_className		= new JLabel();
	    m_closeButton	= new JButton( WcmResourceString.s_close );
	    m_dlgDoc = doc;
	    m_dlgItem = new WcmDlgItemImpl( doc, 4 );
			
		// The access check runs before layout, so a document without the right throws before the
		// contents model lists anything.
		checkPermissions();
		initLayout( parent);

	}

	/** 
 	 * WcmDlgVersionListDialog constructor.  Specifies the dialog that is the parent of this
 	 * dialog.
 	 * @param parent The parent dialog.
 	 * @param doc  The document whose versions are listed.
 	 **/
	public WcmDlgVersionListDialog( Dialog parent, Document doc ) throws WcmException {

		super( parent, true );

		m_itemName		= new JLabel();
		m_className		= new JLabel();
	    m_closeButton	= new JButton( WcmResourceString.s_close );
	    m_dlgDoc = doc;

	    m_dlgItem = new WcmDlgItemImpl( doc, 4 );
 
		checkPermissions();
		initLayout( parent );
	}

	/**
	 ** Check some access rights.
	 ** Document only.
	 ** Need VIEW access rights to view properties.
	 **/
	private void checkPermissions() throws WcmException
	{
		int asMask = 0;
		
		asMask = m_dlgDoc.getAccessMask();
		// The lowest bit of the document's access mask must be set. showProperties applies the
		// same test to the picked version.
		if( (asMask & 1) == 0 )
			throw new WcmException( "client.WcmDlgVersionListDialog.InsufficientAccessRight", "Insufficient Access Right." );
	}
	
/**
 ** Method to initialize the dialog and components.
 ** Set the default properties.  Determine if the component were initialized properly and notify
 ** the returnStatus flag.
 **/
	private void initLayout(Container parent ) throws WcmException
	{		
		try
		{
			setTitle( WcmResourceString.s_versionList );
			Dimension dim = WcmStringUtil.stringToDimension( WcmResourceString.s_propertiesDialogDim );
			// Falls back to 600x400 when the resource string does not parse as a dimension.
			if (dim == null)
				dim = new Dimension( 600, 400 );
			setSize( dim.width, dim.height );
			setVisible( false );

			getContentPane().setLayout( new GridBagLayout() );
			// The toolbar is built before the contents panel, because that panel calls back
			// enablePropertiesButton and setNameText, which need m_propertiesButton and
			// m_itemName.
			getContentPane().add( getToolBarPanel(), new GridBagConstraints( 0, 0, 2, 1, 0.0, 0.0, 
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5,10,5,20), 0,0 ) );

			m_contentsPane = new WcmDlgVersionContentsPanel( this, m_dlgItem );
			// Grid rows 1 and 2 stay empty. Only the contents panel has weight, so it takes all
			// extra space on resize.
			getContentPane().add( m_contentsPane, new GridBagConstraints( 0, 3, 2, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,	new Insets(5,10,0,10), 0, 0 ) );

			getContentPane().add( getButtonPanel(), new GridBagConstraints( 0, 4, 2, 1, 0.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5,10,0,10), 0,0 ) );
		} 
		catch (Exception ex)
		{
			System.out.println( "WcmDlgVersionListDialog Exception " + ex.getMessage() );
			if (m_dlgItem == null)
			{
				System.out.println( " No selected dialog item." );
			}
			// Any failure during layout, including one from building the contents panel, is
			// rethrown as a WcmException carrying the original message.
			throw new WcmException( "client.WcmDlgVersionListDialog.FailedInitDialog", "Failed to initialize dialog. Exception {0}.", ex.getMessage() );

	    }
	}

	/**
	 * Return a JPanel that contains the item name and the properties button on top of the dialog.
	 */
	private JPanel getToolBarPanel()
	{
		JPanel topPanel = new JPanel();
		topPanel.setLayout( new BorderLayout() );

		JPanel toolButtonPanel = new JPanel();
		toolButtonPanel.setLayout( new BorderLayout(10, 10) );
		m_propertiesButton = WcmImageLoader.createIconButton( "action/Properties16.gif", WcmResourceString.s_properties );
		// Stays disabled until a row is selected or double clicked, because showProperties reads
		// the picked item.
		m_propertiesButton.setEnabled( false );
		m_propertiesButton.setAlignmentX( 0.0f );
		m_propertiesButton.setAlignmentY( 0.5f );
		m_propertiesButton.addActionListener( this );
		toolButtonPanel.add( m_propertiesButton, BorderLayout.CENTER );

		// Set default name
		JPanel topLeftPanel = new JPanel();
		topLeftPanel.setLayout( new GridBagLayout() );
		topLeftPanel.add( new JLabel( WcmResourceString.s_nameColon ), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
										   GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					                    new Insets(5,10,0,5), 0, 0) );

		String str = "";
		if (m_dlgItem == null)
		{
			m_itemName.setText("No Item Provided");
		} else {
			str = m_dlgItem.getLabel();
			m_itemName.setText(str);
		}
		m_itemName.setForeground(Color.black);
		topLeftPanel.add(m_itemName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
										   GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					                    new Insets(5,5,0,10), 0, 0) );
		
		topPanel.add( topLeftPanel, BorderLayout.CENTER );
		topPanel.add( toolButtonPanel, BorderLayout.EAST );
			
		return topPanel;
	}
	

/**
 ** 
 **init button panel that holds the close button.
 **
 **/
	
	private JPanel getButtonPanel()
	{
		JPanel buttonPanel = new JPanel();

		// Replaces the button made in the constructor. Only this one has the listener and is
		// shown.
		m_closeButton = new JButton( WcmResourceString.s_close );
	    m_closeButton.setMnemonic( WcmStringUtil.stringToMnemonic( WcmResourceString.cancelMonic ) );
	    m_closeButton.addActionListener( this );
	    // Pressing Enter in the dialog triggers Close.
	    getRootPane().setDefaultButton( m_closeButton );
	    buttonPanel.add( m_closeButton );
		
		return buttonPanel;
	}

/** 
 * ActionPerformed method used to process the button action events.  Determines which component
 * was clicked and handles it.
 * @param evt The ActionEvent
 **/
	public void actionPerformed( ActionEvent evt )
	{
		Object obj = evt.getSource();
		
		// Every button action resets the status, and only Close sets it to 1. Closing without any
		// button action leaves the initial 0.
		m_retStatus = -1;

		if ( obj == m_propertiesButton )
			showProperties();
		else if ( obj == m_closeButton ) {
			try
			{
				m_retStatus = 1;
				setVisible(false);
			}
			catch (Exception ex)
			{
			}
		}
	}
/**
 ** Return the dialog status value.
 */
	public int getStatus()
	{
		return m_retStatus;
	}

/**
 ** Retrieve the class data from the class description object.
 **/
	protected void setupClassInfo() throws WcmException
	{

		// Cache the class description and its display name
		m_docClassObj = m_dlgItem.getClassDescription();
	
		try {
			if (m_docClassObj == null)
				m_docClassName = "No Class found!";
			else
				m_docClassName = WcmItemProperty.getClassDescDisplayName(m_docClassObj);
		}
		catch (Exception ex) {
			System.out.println("setupClassInfo got Exception " + ex.getMessage());
		}
	}
	
/**
 ** Show this dialog and return its status.
 **/  

	public int showDialog(Container parent ) throws WcmException { 	

		// Returns only after the modal dialog is hidden, so the UI tree refresh runs after
		// closing.
		this.show();
    	SwingUtilities.updateComponentTreeUI(this);
		return( m_retStatus );
	}

	/**
	 ** Present the properties dialog for this subfolder/document.
	 **/
	public void showProperties() 
	{
		int returnVal = -1;
		WcmDlgItemImpl item;
		ReadableMetadataObject wcmObject;
		int docMask = 0;
		
		// Relies on the Properties button being enabled only after an item was picked.
		item = m_contentsPane.getSelectedItem();

		wcmObject = item.getWcmObject();
		if (wcmObject instanceof Document) 
		{
			docMask = ((Document)wcmObject).getAccessMask();
		}
		else if (wcmObject instanceof Folder)
		{
			docMask = ((Folder)wcmObject).getAccessMask();
		}
		else 
		{
			System.out.println("Internal Error.  Show Properties allowed on Document/Folder only!");
			return;
		}
			
		// Without the lowest access bit on the picked version, an error message is shown and no
		// properties dialog opens.
		if( (docMask & 1) == 0 )
		{
			WcmErrorUtil.showErrorMessage( this, 
				WcmResourceString.s_actionDeniedOnAccessRight.toString(item.getUserName()) + WcmResourceString.s_viewProperties + " " + WcmResourceString.s_privilegeRequired, getTitle() );			
			return;
		}
			
		setWaitCursor();
		returnVal = -1;
		WcmDlgPropertiesDialog props = null;

		try 
		{	
			props = new WcmDlgPropertiesDialog( this, item );
			// The wait cursor covers only building the properties dialog. It is restored before
			// showDialog blocks.
			restoreCursor();
			returnVal = props.showDialog(this);
			if((returnVal == 0) && (props.isModified()))
			{
			}
		}
		catch (WcmException ex)
		{
			restoreCursor();
			System.out.println( "WcmDlgVersionListDialog got exception " + ex.getMessage() );
			WcmErrorUtil.showErrorMessage( this, ex.getMessage(), getTitle() );
		}
	}

	public void restoreCursor() {
		Cursor defaultCursor = Cursor.getDefaultCursor();
		setCursor( defaultCursor );
	}
	public void setWaitCursor() {
		Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		setCursor(waitCursor);
	}
	
	public void enablePropertiesButton()
	{
		m_propertiesButton.setEnabled(true);
	}

	public void setNameText(String nameText)
	{
		m_itemName.setText(nameText);
	}
	
}
