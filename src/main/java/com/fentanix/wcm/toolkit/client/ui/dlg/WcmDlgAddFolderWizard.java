package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSecurityPanel;
import com.fentanix.wcm.toolkit.client.util.WcmErrorUtil;
import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.toolkit.utils.IVWFrameInterface;
import filenet.vw.toolkit.utils.VWWindowAdapter;
import filenet.vw.toolkit.utils.dialog.VWModalDialog;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
  * The Add folder wizard dialog.
 */
public class WcmDlgAddFolderWizard extends VWModalDialog implements ActionListener, IVWFrameInterface
{

    /** horizontal strut dimension of 5 pixels */
    static final private Dimension HSTRUT5  = new Dimension( 5,1 );
    /** horizontal strut dimension of 15 pixels */
    static final private Dimension HSTRUT15 = new Dimension( 15,1 );

    /** content pane */
    private Container m_parentPanel;
    /** center of wizard */
    private WcmDlgAddWizardMiddlePanel m_middlePanel;
    /** bottom buttons */
    private JPanel m_bottomPanel;

    /** back button */
    private JButton     m_backButton;
    /** next button */
    private JButton     m_nextButton;
    /** finish button */
    private JButton     m_finishButton;
    /** cancel button*/
    private JButton     m_cancelButton;

    /** top panel */
    private JPanel      m_topPanel;
    /** intro panel */
    private JPanel      m_introArea;
    /** intro header */
    private JLabel      m_introHeader;
    /** intro body */
    private JTextPane   m_introBody;
    /** bold black text for body text*/
    private SimpleAttributeSet m_boldBlackText ;
    /** plain black text for body text*/
    private SimpleAttributeSet m_plainBlackText;
    /** doc object for body text */
    private Document m_doc;

    /** status: 0 = finished, 1 = canceled, -1 = error */
    private int m_status = 1;

    /** class description object used to add new item */
    private ClassDescription    m_classDesc;
    /** Class description item for the class to create */
    private WcmDlgClassDescItem m_classItem;
    /** wizard step 0=first, 1=second, etc. */
    private int m_middlePanelIndex;
    /** new item created by this dialog */
    private WcmDlgItemImpl m_newDocItem;
    /** new WcmObject object created by this dialog */
    private BaseObject m_newObj;

    /** objectStore for new item */
    private ObjectStore m_objStoreObj;
    /** item selected in the treeBrowser panel */
    private WcmDlgItemImpl m_directoryItem;
    /** new folder */
    private Folder m_createdFolder;
    /** current Session */
    private Session m_sess = null;

    /**
     * Create Add Folder wizard dialog.
     *
     * @param p_dlg parent window
     * @param p_directoryItem objectStore or folder item that contains the new Folder
     * @param p_classItem class description of folder to create
     * @param p_defaultProps a set of default properties to set in the new folder
     * @throws WcmException for an invalid null parent item object
     */
    public WcmDlgAddFolderWizard (Dialog p_dlg,
                                  WcmDlgItemImpl p_directoryItem,
                                  WcmDlgClassDescItem p_classItem,
                                  Properties p_defaultProps) throws WcmException
    {
        super(p_dlg);

        // A null directory item is rejected before layout, because the layout and
        // getCreateInFolder both dereference it. A null class item is not checked here.
        if (p_directoryItem == null)
        {
            throw new WcmException( "client.WcmDlgAddWizard.IllegalNullArgumentException",
                                    "Invalid null input parameters");
        }

        m_directoryItem = p_directoryItem;
        m_classItem     = p_classItem;

        m_sess = WcmDlgItemImpl.getSession();
        // The shared session is preferred. The directory object's own session is used only when
        // that is null, and m_sess stays null if both are missing.
        if (m_sess == null && p_directoryItem.getWcmObject() != null)
        	m_sess = p_directoryItem.getWcmObject().getSession();

        // Layout runs before the window listener is added. Any exception inside it is printed and
        // rethrown unchecked, so the constructor fails for layout problems.
        initLayout(p_directoryItem, p_defaultProps);

        addWindowListener(new VWWindowAdapter(this));
    }

    /**
     * The class id from the Document Class chooser.
     *
     * @return the class id
     */
    public String getDocClassId ()
    {
        return m_middlePanel.getDocClassId();
    }

    /**
     * The file name from the Content Chooser.
     *
     * @return the file name
     */
    public String getDocFileName ()
    {
        return m_middlePanel.getDocFileName();
    }


    /**
     * Resets the value on selector panel.
     *
     * @throws WcmException    wrapped exception
     */
    public void resetValues() throws WcmException
    {
        m_middlePanel.resetValue();
    }


    /**
     * Show dialog.
     * @param  p_parent         parent container
     * @return int              0 when finished, 1 when canceled, -1 on error
     * @throws WcmException             on error
     */
    public int showDialog(java.awt.Container p_parent) throws WcmException   
    {
        // Values are reset on every showing, so a reused dialog starts from fresh selector values.
        // m_status is read once show() returns.
        resetValues();
        show();
        SwingUtilities.updateComponentTreeUI(this);
        return m_status;
    }

    /**
     * Perform action.
     *
     * @param p_e the action event
     */
    public void actionPerformed ( ActionEvent p_e )
    {
        // get the source of the action
        Object source = p_e.getSource();

        // Buttons are matched by identity, so only the four buttons registered in initLayout
        // trigger an action.
        if( source == m_backButton )
        {
            performBackButton();
        }
        else if( source == m_nextButton )
        {
            performNextButton();
        }
        else if( source == m_finishButton )
        {
            performFinishButton();
        }
        else if( source == m_cancelButton )
        {
            performCancelButton();
        }
    }

    /**
     * Hides the dialog when the window is closing.
     *
     * @param p_e  the <code>WindowEvent</code>
     */
    public void windowClosing (WindowEvent p_e)
    {
        // Closing the window only hides it and leaves m_status as it is. With no finish attempted,
        // the default of 1 reports a cancel.
        setVisible(false);
    }

     /**
     * Create the top, middle and bottom panels of the wizard.
     */
    private void initLayout(WcmDlgItemImpl p_item, Properties p_defaultProps)
    {
        String fontName                     = WcmResourceString.s_addFolderBannerFont;
        Integer fontSize                    = null;
        GridBagConstraints gbc;

        try
        {
            // Set the preferred size from the resources
            setVisible(false);

            Dimension dim = WcmStringUtil.stringToDimension( WcmResourceString.s_addWizardDim );
            // If the resource string does not parse, the dialog falls back to 660 x 410 pixels.
            if (dim == null)
                dim = new Dimension( 660, 410 );
            setPreferredSize(dim);

            // create the top panel
            m_parentPanel = getContentPane();

            GridBagLayout layout = new GridBagLayout();
            m_parentPanel.setLayout(layout);

            gbc = new GridBagConstraints();

            m_topPanel = new JPanel();
            m_topPanel.setLayout( new BoxLayout(m_topPanel, BoxLayout.LINE_AXIS));
            m_topPanel.setBackground( Color.white );
            m_topPanel.setBorder( BorderFactory.createLineBorder(Color.black));

            // set the minimum size
            dim = WcmStringUtil.stringToDimension( WcmResourceString.s_introductionPaneDim );
            if (dim == null)
                dim = new Dimension( 410, 56 );
            m_topPanel.setMinimumSize( dim );

        
            m_introBody = new JTextPane();
            // The banner text pane is disabled so the instruction text cannot be edited or
            // focused.
            m_introBody.disable();
            try
            {
                fontSize = new Integer( WcmResourceString.s_addFolderBannerFontSize );
            }
            catch (Exception e)
            {
                // An unparseable banner font size falls back to 12 points. An empty or null font
                // name falls back to 12-point Arial.
                fontSize = new Integer(12); 
            }
            if( fontName==null || fontName.length()==0 || fontSize==null )
                m_introBody.setFont(new Font("Arial", Font.PLAIN, 12));
            else
                m_introBody.setFont(new Font(fontName, Font.PLAIN, fontSize.intValue()));

            m_introBody.setBackground( Color.white );

            // set up first doc attribute for bold black text (header line)
            m_boldBlackText = new SimpleAttributeSet ();
            StyleConstants.setForeground( m_boldBlackText, Color.black );
            StyleConstants.setBold( m_boldBlackText, true );
        
            // set up second doc attribute for regular black text (remainder of text)
            m_plainBlackText = new SimpleAttributeSet ();
            StyleConstants.setForeground( m_plainBlackText, Color.black );
            StyleConstants.setBold( m_plainBlackText, false );

            // The initial text uses the page-0 header and body. setButtonStatus later rewrites the
            // same text whenever the page changes.
            m_doc = m_introBody.getDocument();
            //insert the initial text into the document 
            m_doc.insertString(0, 
                               WcmResourceString.w_propertiesInstrHeader.toString(WcmResourceString.s_folder),
                               m_boldBlackText );

            m_doc.insertString ( m_doc.getLength(), 
                                 WcmResourceString.w_propertiesInstrBody.toString(WcmResourceString.s_folder),
                                 m_plainBlackText);

            // add the intro body
            m_topPanel.add(Box.createRigidArea(HSTRUT5));
            m_topPanel.add(m_introBody);
            JLabel image = new JLabel( WcmImageLoader.createImageIcon("action/button/AddFolder32.gif") );
            m_topPanel.add(image);
            m_topPanel.add(Box.createRigidArea(HSTRUT15));

            // add the topPanel to the parent panel
            m_parentPanel.add( m_topPanel,
                               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                                                      new Insets(5, 10, 5, 10), 0, 0));

            // add the middle panel
            m_middlePanel = new WcmDlgAddWizardMiddlePanel( this, p_item, m_classItem, p_defaultProps );
            m_parentPanel.add( m_middlePanel,
                               new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                                      GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
                                                      new Insets(5, 10, 5, 10), 0, 0));

            // add the bottom panel
            m_bottomPanel = new JPanel();
            m_bottomPanel.setLayout(new GridBagLayout());

            // first, add a horizontal bar to set off the buttons
            m_bottomPanel.add( new JLabel( WcmImageLoader.createImageIcon("misc/Border.gif")),
                               new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
                                                      GridBagConstraints.LINE_END, GridBagConstraints.HORIZONTAL, 
                                                      new Insets(0, 0, 5, 0), 0, 0));

            // second, create the back button and register the listener
            m_backButton = new JButton(WcmResourceString.s_backButtonText);
            m_backButton.setMnemonic( WcmStringUtil.stringToMnemonic(WcmResourceString.s_backNMonic) );
            m_backButton.addActionListener(this);

            // create the next button and register the listener
            m_nextButton = new JButton(WcmResourceString.s_nextButtonText );
            m_nextButton.setMnemonic( WcmStringUtil.stringToMnemonic(WcmResourceString.s_nextNMonic) );
            m_nextButton.addActionListener(this);

            // compute the insets based on orientation
            ComponentOrientation o = m_parent.getComponentOrientation();

            // The left inset pushes Back toward the other buttons: 270 pixels in left-to-right
            // layouts, 300 in right-to-left. applyComponentOrientation below then mirrors the row.
            m_bottomPanel.add(
                m_backButton,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_START, 
                                       GridBagConstraints.NONE, 
                                       new Insets(0, o.isLeftToRight() ? 270 : 300, 5, 0), 
                                       0, 0));

            m_bottomPanel.add(
                m_nextButton,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.LINE_END, 
                                       GridBagConstraints.NONE, 
                                       new Insets(0, 0, 5, 20), 
                                       0, 0));

            // add the finish button
            m_finishButton = new JButton(WcmResourceString.s_finish);
            m_finishButton.setMnemonic( WcmStringUtil.stringToMnemonic(WcmResourceString.s_finishNMonic) );
            m_finishButton.addActionListener(this);

            // Finish sits in grid column 2, between Next (1) and Cancel (3). The border image
            // above spans all four columns.
            m_bottomPanel.add(m_finishButton,
                              new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER, 
                                                     GridBagConstraints.NONE, 
                                                     new Insets(0, 0, 5, 20), 
                                                     0, 0));

            // add the cancel button
            m_cancelButton = new JButton(WcmResourceString.s_cancel);
            m_cancelButton.setMnemonic( WcmStringUtil.stringToMnemonic(WcmResourceString.cancelMonic) );
            m_cancelButton.addActionListener(this);

            m_bottomPanel.add(m_cancelButton,
                              new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.LINE_START, 
                                                     GridBagConstraints.NONE, 
                                                     new Insets(0, 0, 5, 0), 
                                                     0, 0));

            // add the bottom panel to the parent panel
            m_parentPanel.add(m_bottomPanel,
                              new GridBagConstraints(0, 2, 2, 1, 1.0, 0.2,
                                                     GridBagConstraints.PAGE_END, 
                                                     GridBagConstraints.BOTH, 
                                                     new Insets(0, 10, 0, 10), 0, 0));

            // set the status of buttons
            setButtonStatus();

            // Adjust components for right-to left orientation 
            applyComponentOrientation(o);

            // Set wizard size
            pack();
        }
        catch (Exception ex)
        {
            System.out.println("initLayout exception on " + p_item.getLabel() + " " + ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Set the status of back, next, and finish buttons based on the current
     * page index in the wizard.
     */
    private void setButtonStatus ()
    {
        try
        {
            // Only pages 0 and 1 are handled. Back is disabled on page 0 and Next on page 1, so
            // the buttons keep the index in that range. Any other index leaves the buttons and
            // text as they were.
            switch( m_middlePanelIndex )
            {
                case 0:
                    m_backButton.setEnabled ( false );
                    m_nextButton.setEnabled ( true );
                    m_finishButton.setEnabled ( true );
                    m_cancelButton.setEnabled ( true );
                    // The banner text is cleared and rebuilt on each page change: a bold header,
                    // then the plain body appended at the current end of the document.
                    m_doc.remove(0,m_doc.getLength());
                    m_doc.insertString(m_doc.getLength(), 
                        WcmResourceString.w_propertiesInstrHeader.toString(WcmResourceString.s_folder),
                        m_boldBlackText );
                    m_doc.insertString ( m_doc.getLength(),
                        WcmResourceString.w_propertiesInstrBody.toString(WcmResourceString.s_folder), m_plainBlackText);
                    break;

                case 1:
                    m_backButton.setEnabled ( true );
                    m_nextButton.setEnabled ( false );
                    m_finishButton.setEnabled ( true );
                    m_cancelButton.setEnabled ( true );
                    m_doc.remove(0,m_doc.getLength());
                    m_doc.insertString ( m_doc.getLength(), WcmResourceString.s_securityInstrHeader, m_boldBlackText);
                    m_doc.insertString ( m_doc.getLength(), 
                        WcmResourceString.w_securityInstrBody.toString(WcmResourceString.s_folder), 
                        m_plainBlackText);
                    break;
            }
        }
        catch (Exception ex)
        {
            System.out.println("setButtonStatus exception on " + ex.getMessage());
        }
    }

    /**
     * The user is moving back a step in the wizard.
     */
    private void performBackButton ()
    {
        // go back to the previous page
        m_middlePanel.previousPage();
        // This can only run on page 1, because Back is disabled on page 0, so the index never
        // drops below 0.
        m_middlePanelIndex--;

        // set the appearance
        setButtonStatus ();
    }

    /**
     * The user is moving forward a step in the wizard.
     */
    private boolean performNextButton ()
    {
        boolean result = false;
        // go forward to the next page
        try
        {
            result = m_middlePanel.nextPage();
            // The step counter advances only when the middle panel accepts the page. A rejected
            // page leaves both the index and the buttons unchanged.
            if( result )
            {
                // record this step
                m_middlePanelIndex++;

                // set the appearance
                setButtonStatus ();
            }
        }
        catch ( Exception ex )
        {
            // Errors are shown here and reported as false. This is how performFinishButton tells
            // that first-page validation failed.
            WcmErrorUtil.showErrorMessage ( this, ex.getLocalizedMessage(), getTitle() );
        }

        return result;
    }

    /**
     * The user is ready to have the item created.
     */
    private void performFinishButton()
    {
        boolean b_resumeAddFolder = false;

        // Validate if NEXT button has been pressed
        if( m_middlePanelIndex <= 0 )
        {
            // if moving past the first page fails validation,
            // don't finish adding the folder.
            if ( !performNextButton() )
                return;
        }

        // Validate if finish action can be executed
        try
        {
            // get the folder to create the new folder in
            Folder fld = getCreateInFolder();

            // get the class description
            m_classDesc = m_middlePanel.getDocClass();
    
            // get the properties and values
            Properties props = m_middlePanel.getProperties();

            // get the security definition
            Permissions perms = getAddNewPermissions();

            // The new folder goes under the object store's root folder or the selected folder.
            // Success is recorded only after this call returns, so any failure leaves
            // m_createdFolder null and m_status unchanged.
            m_createdFolder = fld.addSubFolder(m_middlePanel.getNewFolderName(), 
                                               m_classDesc.getId(), 
                                               props, 
                                               perms);

            // set the status
            m_status = 0;
        }
        catch (Exception ex)
        {
            System.out.println("performFinishButton exception " + ex.getMessage());
            WcmErrorUtil.showErrorMessage( this,
                                           WcmResourceString.s_failAction.toString( ex.getMessage() ),
                                           getTitle());
            int ret =  JOptionPane.showConfirmDialog( this,
                                                      WcmResourceString.s_abortAddFolder,
                                                      WcmResourceString.s_confirmAbort,
                                                      JOptionPane.YES_NO_OPTION );

            // Only an explicit No resumes the wizard. Yes, or closing the confirm box without an
            // answer, falls through to the error status.
            if( ret == JOptionPane.NO_OPTION )
            {
                b_resumeAddFolder = true;
                return;
            }

            // A status of -1 tells the caller of showDialog that creation was attempted and
            // abandoned. The finally block then disposes the dialog.
            m_status = -1;
            return;
        }
        finally
        {
            // This runs after every return in this method, including those inside the catch block.
            // The flag is set before the early return, so choosing to resume keeps the dialog open
            // for another try. Success or abort hides and disposes it.
            if( !b_resumeAddFolder )
            {
                // Dispose this dialog
                setVisible ( false );
                super.dispose();
            }
        }
    }

    /**
     * They changed their mind - close the panel.
     */
    private void performCancelButton ()
    {
        // Cancel hides the dialog without disposing it, unlike a finished or aborted add.
        setVisible ( false );
        m_status = 1;
    }

    /**
     * Sets the cursor to the wait cursor.
     */
    public void setWaitCursor()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }


    /**
     * Restores the default cursor.
     */
    public void restoreCursor()
    {
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Returns the Folder object the "Add new" dialog should operate on.
     * The Folder represents the ObjectStore root folder or the selected folder.
     * @return Folder
     */
    private Folder getCreateInFolder()
        throws WcmException
    {
        Folder fld = null;
        ReadableMetadataObject obj = m_directoryItem.getWcmObject();

        // An ObjectStore item maps to its root folder, and a Folder item is used directly.
        // Anything else, including a null object, fails the instanceof tests and throws.
        if (obj instanceof ObjectStore)
        {
            fld = ((ObjectStore)obj).getRootFolder();
        }
        else if ( obj instanceof Folder)
        {
            fld = (Folder)obj;
        }
        else
        {
            throw new WcmException("client.WcmDlgAddFolderWizard.invalidType",
                                   "Internal error:Invalid item type");
        }

        return fld;
    }

    /**
     * Get folder created by this dialog
     *
     * @return the created folder, or null if none was created
     */
    public Folder getCreatedFolder()
    {
        return m_createdFolder;
    }

    /**
     * Get the permissions from the security page of the wizard.
     *
     * @return Permissions on the page.
     */
    private Permissions getAddNewPermissions()
                               throws WcmException
    {
        WcmSecurityPanel sp = m_middlePanel.getSecurityPanel();
        // A missing security panel is thrown as an error. In performFinishButton this leads to the
        // failure message and the abort prompt, not to a folder with default security.
        if( sp == null )
            throw new WcmException( "client.WcmDlgAddWizard.InvalidSecurityPanel",
                                    "Internal Error - Invalid Security Panel");

        return sp.getPermissions();
    }
}
