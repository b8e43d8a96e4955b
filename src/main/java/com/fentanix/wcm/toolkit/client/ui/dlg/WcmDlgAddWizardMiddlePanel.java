/*
 * Drives a multi-page wizard body that stacks its page panels in a CardLayout and moves between
 * them by a page index. The constructor used sets the wizard type. Type 0 builds folder,
 * properties and permissions cards. Types 1 and 2 build only properties and permissions cards,
 * with the target item or folder fixed up front. nextPage validates the visible card, copies its
 * results (folder, name, class) into fields and into the next card, then shows that card;
 * previousPage only steps back. The getters expose what was gathered, and a window listener sets
 * the first focus according to the wizard type.
 */
package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.toolkit.client.ui.WcmDlgItem;
import com.fentanix.wcm.toolkit.client.ui.WcmItemProperty;
import com.fentanix.wcm.toolkit.client.ui.security.WcmSecurityPanel;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * Card positions in m_middlePanels depend on m_wizardType: in type 0 the properties card is index
 * 1 and permissions is index 2, otherwise properties is index 0 and permissions is index 1. Every
 * accessor below casts by those indexes, so a change to the card order must be made everywhere.
 */
class WcmDlgAddWizardMiddlePanel extends JPanel {
    /**
     * These three names register the cards with the CardLayout and select them in nextPage and
     * previousPage, so the add and show calls must use the same constants.
     */
    private final String FOLDER_PANEL = "Folder";
    private final String PROPERTIES_PANEL = "Properties";
    private final String PERMISSIONS_PANEL = "Permissions";

    private JPanel m_middlePanels[];
    private CardLayout m_cardLayout;
    private ClassDescription m_docClass;
    private WcmDlgClassDescItem m_classItem;
    /**
     * Set by discoverObjectType in the add and checkin wizards and fixed to 2 in the import
     * wizard; it is passed to both the properties and permissions cards.
     */
    private int m_objType;      // object type of the class being added
    private String m_title;
    private WcmDlgItemImpl m_folder;
    private String m_docName;
    /**
     * Starts at 0 and changes only when a card validates in nextPage or in previousPage. Its range
     * is 0 to 2 for type 0 and 0 to 1 for the other types.
     */
    private int m_pageIndex;         // current page index
    private int m_wizardType = 0;    // 0 = add, 1 = checkin, 2 = import
    private WcmDlgItemImpl m_checkinItem;   // for checkin wizard only
    private Properties m_props;   // properties sent in by the caller
    /**
     * Filled only by createCheckinShowProperties, which is called only from the checkin
     * constructor.
     */
    private Properties m_showProps; // the properties that the wizard will show; combination of the 
                                 // properties the caller specified, plus the document's current properties.
    private Dialog m_parent;
    private String m_newFolderName;//in case of adding document to a new folder
    private boolean m_securityModifiable;

    /** 
    * For AddDocument Wizard.
    */
    public WcmDlgAddWizardMiddlePanel(Dialog parent, 
                                      WcmDlgItem scopeItem,
                                      WcmDlgItem contextItem,
                                      WcmDlgClassDescItem classItem,
                                      Properties props ) throws Exception {      
        // The scope item goes to the folder card in initLayout, so a null one is rejected before
        // any field or card is set up.
        if ( scopeItem == null ) {
            System.out.println( "WcmDlgAddWizardMiddlePanel constructor has null scopeItem parameter" );
            throw new WcmException( "client.WcmDlgAddWizard.IllegalNullArgumentException", "Invalid null input parameters" );  //$NON-NLS-1$
        }
        m_classItem = classItem;
        // discoverObjectType reads m_classItem, so m_classItem must be assigned on the line
        // before.
        m_objType = discoverObjectType();
        m_props = props;
        m_parent = parent;

        // m_docName is still null when initLayout hands it to the properties and permissions
        // cards; the real name comes from the folder card on the first successful nextPage.
        initLayout( parent, scopeItem, contextItem, props );
        // The listener is added only after the cards exist, because windowOpened casts entries of
        // m_middlePanels.
        m_parent.addWindowListener( new WindowHandler() );
    }  
         	
    /**
    * For CheckIn Wizard.
    */             	
    public WcmDlgAddWizardMiddlePanel( Dialog parent, 
                                      WcmDlgClassDescItem classItem,
                                      WcmDlgItemImpl checkinItem,
                                      Properties props,  //props sent in by caller, eg Content-Type 
                                      String filename) 
                         throws Exception {

        if ( classItem == null || checkinItem == null ) {
            throw new WcmException( "client.WcmDlgAddWizardMiddlePanel.IllegalNullArgumentException", "Invalid null input parameters" );  //$NON-NLS-1$
        }

        m_wizardType = 1;   // checkin
        m_classItem = classItem;
        // As in the add constructor, m_classItem has to be set first because discoverObjectType
        // reads it.
        m_objType = discoverObjectType();
        m_checkinItem = checkinItem;
        m_parent = parent;
        m_props = props;   //props sent in as input
        // A null input is replaced by an empty collection, so createCheckinShowProperties can call
        // addAll and iterate without a null check.
        if ( m_props == null ) {
            m_props = ObjectFactory.getProperties();
        }

        //set the properties to show to be the combination of (the ones sent in + the ones
        //we get from the document)
        createCheckinShowProperties();//build m_showProps from m_props

        // A null filename becomes an empty string, so getDocFileName returns a non-null name for
        // checkin unless setDocFileName changes it.
        if ( filename != null ) {
            m_docName = new String( filename );
            //we will pass this filename to the WcmDlgDocPropertiesPanel constructor below
        }
        else {
            m_docName = new String( "" );
        }
        // The properties card gets the merged m_showProps rather than m_props; getProperties later
        // merges m_props in again by name.
        initCheckinLayout( parent, m_showProps ); //pass in only the ones to show in the wizard        
        m_parent.addWindowListener( new WindowHandler() );
    }

    
    /**
    * For ImportDocument and ImportBlob Wizard.
    */
    public WcmDlgAddWizardMiddlePanel( Dialog parent, 
                                      WcmDlgItemImpl directoryItem,
                                      WcmDlgClassDescItem classItem,
                                      Properties props ) throws Exception {

        if ( directoryItem == null ) {
            throw new WcmException( "client.WcmDlgAddWizardMiddlePanel.IllegalNullArgumentException", "Invalid null input parameters" );  //$NON-NLS-1$
        }
        
        m_wizardType = 2;   // import
        m_classItem = classItem;
        // The value 2 matches what discoverObjectType returns when only its fourth class id check
        // succeeds.
        m_objType = 2;   //fixed object type for the import wizards
        m_folder = directoryItem;
        m_parent = parent;
        m_props = props;   //props sent in as input
        // A null input becomes an empty collection here too, so getProperties always has a
        // collection to merge.
        if ( m_props == null ) {
            m_props = ObjectFactory.getProperties();
        }
        
        m_docName = new String( "" );
        //like checkin wizard, set the current folder and don't show the choose folder panel.
        initCheckinLayout( parent, m_showProps );//m_showProps is not set for import        
        m_parent.addWindowListener( new WindowHandler() );
    }  

    /**
     * Reads the edited set from the properties card (index 1 for the add wizard, index 0
     * otherwise), then appends each caller property whose name, ignoring case, is not already
     * there, so values from the card win. Example: the card returns Title and the caller sent
     * title and Content-Type, so only Content-Type is appended.
     */
    public Properties getProperties () throws WcmException {
        Properties props;
        if ( m_wizardType == 0 ) {
	        props = ((WcmDlgDocPropertiesPanel)m_middlePanels[1]).getProperties();
		}
		else {
	        props = ((WcmDlgDocPropertiesPanel)m_middlePanels[0]).getProperties();
		}
		//If we have any incoming properties then we have to add to the list.
		if(m_props != null){
  			//we want to add to the list of properties, however we do not want to overwrite values that have been changed
    		Iterator it = m_props.iterator();
    		while (it.hasNext()) {
      	    	Property prop = (Property)it.next();
      	    	// Matching is by name only, ignoring case, through foundPropInProps; the property
      	    	// values are not compared.
      	    	if(!foundPropInProps(prop, props)){
               		props.add(prop);
      	    	}
    		}
		}
        return props;
    }

    public ClassDescription getDocClass () {
        return m_docClass; 
    }

    /**
     * m_docClass is assigned only in nextPage after the properties card validates, so this needs a
     * prior successful step off that card.
     */
    public String getDocClassId () {
        return m_docClass.getId();
    }

    public ClassDescription getDocClassObject () {
        return m_docClass;
    }
    
    public String getDocFileName () {
        return m_docName;
    }
    
    /**
     * The name goes into whichever card is first: the folder card for the add wizard and the
     * properties card otherwise.
     */
    public void setDocFileName (String filename) {
        m_docName = new String( filename );
        if ( m_wizardType == 0 ) {
          ((WcmDlgDocFolderPanel)m_middlePanels[0]).setDocName(new String(m_docName));
        }
        else {
          ((WcmDlgDocPropertiesPanel)m_middlePanels[0]).setDocName(new String(m_docName));
        }
    }

    /**
     * The permissions card is at index 2 in the add layout and at index 1 in the two-card layout.
     */
    public WcmSecurityPanel getSecurityPanel () { 
        if (m_wizardType == 0) {
            return((WcmDlgDocPermissionsPanel)m_middlePanels[2]).getSecurityPanel();
        }
        else {
            return((WcmDlgDocPermissionsPanel)m_middlePanels[1]).getSecurityPanel();
        }
    }

    /**
     * Only the checkin wizard asks its permissions card; the add and import wizards always report
     * true.
     */
    public boolean isSecurityModifiable() {
        if ( m_wizardType == 1 ) {
            return (((WcmDlgDocPermissionsPanel)m_middlePanels[1]).isSecurityModifiable());
        }
        else {
            return true; //for the other wizards, return true
        }
    }

    /**
     * In checkin, a permissions card with no security panel counts as unmodified. The other
     * wizards always report true.
     */
    public boolean isSecurityModified() {
        if ( m_wizardType == 1 ) {
            WcmSecurityPanel secPanel = ((WcmDlgDocPermissionsPanel)m_middlePanels[1]).getSecurityPanel();
            if (secPanel == null) {
                return false;
            }
            else {
                return (secPanel.isModified());
            }
        }
        else {
            return true; //for the other wizards, return true
        }
    }

    public WcmDlgItemImpl getFolder() {
        return m_folder;
    }
    
    /**
     * Shows a wait cursor and validates the card at m_pageIndex. Only on success does it copy data
     * forward, show the next card and increment the index. On failed validation it returns false
     * and stays on the page. An index with no case, such as the last page, returns true without
     * moving.
     */
    public boolean nextPage () throws Exception {
        boolean result = true;

        m_parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            if ( m_wizardType == 0 ) {
                switch ( m_pageIndex ) {
                  case 0: 
                    // Folder and name are read only after validation, and are pushed into the
                    // properties card before it is shown.
                    if (((WcmDlgDocFolderPanel)m_middlePanels[0]).validateProps()) {
                      m_folder = ((WcmDlgDocFolderPanel)m_middlePanels[0]).getFolder();
                      m_docName = ((WcmDlgDocFolderPanel)m_middlePanels[0]).getDocName();
                      ((WcmDlgDocPropertiesPanel)m_middlePanels[1]).setFolder(m_folder,
                                                                            new String(m_folder.getPathname()));
                      ((WcmDlgDocPropertiesPanel)m_middlePanels[1]).setDocName(new String(m_docName));
                      m_cardLayout.show(this,PROPERTIES_PANEL);
                      m_pageIndex++;
                    }
                    else {
                      result = false;
                    }
                    break;
                  case 1: {
                    if (((WcmDlgDocPropertiesPanel)m_middlePanels[1]).validateProps()) {
                      m_cardLayout.show(this,PERMISSIONS_PANEL);
                      m_pageIndex++;

                      // The class comes from the properties card rather than m_classItem, and its
                      // display name and object are passed into the permissions card's refresh.
                      m_docClass = ((WcmDlgDocPropertiesPanel)m_middlePanels[1]).getClassObject();
                      String docClassName = WcmItemProperty.getClassDescDisplayName( m_docClass );
                      ((WcmDlgDocPermissionsPanel)m_middlePanels[2]).refresh(m_folder,
                                                                         m_folder.getPathname(),
                                                                         m_docName, docClassName, m_docClass);
                    }
                    else {
                      result = false;
                    }
                  }
                    break;
                }
            }
            else if ( m_wizardType == 1 ) {
                switch ( m_pageIndex ) {
                  case 0: 
                    if (((WcmDlgDocPropertiesPanel)m_middlePanels[0]).validateProps()) {
                      m_cardLayout.show(this,PERMISSIONS_PANEL);
                      m_pageIndex++;

                      // Checkin has no folder, so the permissions card is refreshed with the
                      // checkin item and a literal "no folder" path.
                      m_docClass = ((WcmDlgDocPropertiesPanel)m_middlePanels[0]).getClassObject();
                      String docClassName = WcmItemProperty.getClassDescDisplayName( m_docClass );
                      ((WcmDlgDocPermissionsPanel)m_middlePanels[1]).refresh(m_checkinItem,
                                                                         "no folder",
                                                                         m_docName, docClassName, m_docClass);
                    }
                    else {
                      result = false;
                    }
                    break;
                }
            }
            else {
                switch ( m_pageIndex ) {
                  case 0: {
                    if (((WcmDlgDocPropertiesPanel)m_middlePanels[0]).validateProps()) {
                      // The new folder name is recorded only here, so getNewFolderName returns
                      // null until the import properties card has validated.
                      m_newFolderName =  ((WcmDlgDocPropertiesPanel) m_middlePanels[0]).getNewFolderName();
                      m_cardLayout.show(this,PERMISSIONS_PANEL);
                      m_pageIndex++;

                      m_docClass = ((WcmDlgDocPropertiesPanel)m_middlePanels[0]).getClassObject();
                      String docClassName = WcmItemProperty.getClassDescDisplayName( m_docClass );
                      ((WcmDlgDocPermissionsPanel)m_middlePanels[1]).refresh(m_folder,
                                                                         m_folder.getPathname(),
                                                                         m_docName, docClassName, m_docClass);
                    }
                    else {
                      result = false;
                    }
                  }
                    break;
                }
            }
        }
        catch(Exception e) {
          // The cursor is restored before rethrowing, so a failure does not leave the dialog
          // showing the wait cursor.
          m_parent.setCursor(Cursor.getDefaultCursor());
          throw e;
        }

        m_parent.setCursor(Cursor.getDefaultCursor());
        return result;
    }
    
    /**
     * Steps back without validation. At index 0 no case matches, so nothing changes.
     */
    public void previousPage () {
        if ( m_wizardType == 0 ) {
            switch ( m_pageIndex ) {
            case 1:
              m_cardLayout.show(this, FOLDER_PANEL);
              m_pageIndex--;
              break;
            case 2:
              m_cardLayout.show(this, PROPERTIES_PANEL);
              m_pageIndex--;
              break;
            }
        }
        else {
            switch ( m_pageIndex ) {
            case 1:
              m_cardLayout.show(this, PROPERTIES_PANEL);
              m_pageIndex--;
              break;
            }
        }
    }
    
    /**
     * Resets only the first card: the folder card in the add wizard, a reload of the properties
     * card in checkin, and the fixed folder put back into the properties card in import.
     */
    public void resetValue () throws WcmException {
        if ( m_wizardType == 0 ) {
            ((WcmDlgDocFolderPanel)m_middlePanels[0]).resetValue();
        }
        else if ( m_wizardType == 1 ) { //checkin wizard
            ((WcmDlgDocPropertiesPanel)m_middlePanels[0]).loadProperties();
        }
        else { //import doc or import blob wizard
            ((WcmDlgDocPropertiesPanel)m_middlePanels[0]).setFolder(m_folder, m_folder.getPathname());
        }
    }

    public String getNewFolderName(){
      return m_newFolderName;
    }

    /**
     * Reads the class id held by the card at index 0, which is the properties card only in the
     * checkin and import layouts; in the add layout index 0 is the folder card.
     */
    public String getNewCheckinClassId() {
        return ((WcmDlgDocPropertiesPanel)m_middlePanels[0]).getClassId();
    }

    private void initLayout (Dialog parent, 
                             WcmDlgItem scopeItem,
                             WcmDlgItem contextItem,
                             Properties props) throws WcmException {
        // Three cards in page order: folder, properties, permissions; their indexes must match the
        // casts in the accessors.
        m_middlePanels = new JPanel[3];
        m_middlePanels[0] = new WcmDlgDocFolderPanel(parent, scopeItem, contextItem, m_classItem);
        try {
            m_middlePanels[1] = new WcmDlgDocPropertiesPanel( parent,
                                                              m_docName,
                                                              m_classItem,
                                                              m_objType,
                                                              props,
                                                              m_wizardType );
                                                              //checkinItem isn't set
        }
        catch ( WcmException ex ) {
            // The failure is logged and then rethrown, so the constructor fails instead of
            // building a wizard without a properties card.
            System.out.println( "initLayout exception on creating the WcmDlgDocPropertiesPanel" + ex.getMessage() );  //$NON-NLS-1$
            ex.printStackTrace();
            throw ex;
        }
        m_middlePanels[2] = new WcmDlgDocPermissionsPanel(parent, m_docName, m_classItem, m_objType, m_wizardType);

        m_cardLayout = new CardLayout();
        setLayout(m_cardLayout);
        add(m_middlePanels[0], FOLDER_PANEL);
        add(m_middlePanels[1], PROPERTIES_PANEL);
        add(m_middlePanels[2], PERMISSIONS_PANEL);
        // Showing the first card matches m_pageIndex starting at 0.
        m_cardLayout.first(this);
    }

    
    private void initCheckinLayout (Dialog parent, Properties props ) throws WcmException {
        // Two cards only. The properties card also gets m_checkinItem, which the import
        // constructor never sets, so it stays null there.
        m_middlePanels = new JPanel[2];

        // pass the wizard type and the checkin item so the property panel
        // knows which wizard it belongs to.
        m_middlePanels[0] = new WcmDlgDocPropertiesPanel( parent,
                                                          m_docName,
                                                          m_classItem, 
                                                          m_objType,
                                                          props,
                                                          m_wizardType,
                                                          m_checkinItem);
        m_middlePanels[1] = new WcmDlgDocPermissionsPanel(parent, m_docName, m_classItem, m_objType, m_wizardType);

        m_cardLayout = new CardLayout();
        setLayout(m_cardLayout);
        add(m_middlePanels[0], PROPERTIES_PANEL);
        add(m_middlePanels[1], PERMISSIONS_PANEL);
        m_cardLayout.first(this);

    }

    //combine the item's existing properties with the values sent in.
    private void createCheckinShowProperties() {
        // A fresh collection gets the incoming properties first. The document's own properties are
        // then added only when no name matches, ignoring case. Example: caller Content-Type plus
        // document content-type and Title gives the caller's Content-Type and the document's
        // Title.
        m_showProps = ObjectFactory.getProperties();
        m_showProps.addAll( m_props );    //add the incoming props FIRST so they take precedence

        Properties existingProps = null;
        try {
            try {
                // The object is refreshed so the values read reflect its current state. A
                // ClassCastException from the refresh is swallowed so the property read below
                // still runs.
                m_checkinItem.getWcmObject().refresh();
            }
            catch (ClassCastException c) {}
            existingProps = ((Document)m_checkinItem.getWcmObject()).getProperties(); 
        }
        catch ( Exception ex ) {
            // Any failure here leaves existingProps null, so m_showProps holds only the incoming
            // properties.
            System.out.println( "WcmDlgAddWizardMiddlePanel has exception " + ex.getMessage() );
        }

        if( existingProps != null ) {
            //now loop thru the props the document has, adding the ones
            //that are not already in our list.
            Iterator it = existingProps.iterator();
            while ( it.hasNext() ) {
                Property existingProp = ( Property )it.next();
                if ( !foundPropInProps(existingProp, m_showProps) ){
                    m_showProps.add( existingProp );
                }
            }
        }		
    }

    /**
     * Linear scan that returns on the first name match, ignoring case; an empty collection gives
     * false. Each call walks the whole list in the worst case.
     */
    private boolean foundPropInProps(Property prop, Properties props){
        //true if props holds a property with the same name, ignoring case
        Iterator it = props.iterator();
        while (it.hasNext()) {
            Property curProp = (Property )it.next();
            if (curProp.getName().equalsIgnoreCase(prop.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the class against a fixed sequence of class ids and returns the code of the first one
     * it is a subclass of, or 0 when none matches. Earlier checks win when several would match.
     */
    private int discoverObjectType() {
        int objType = 0;
        ClassDescription cd = m_classItem.getClassDescription();
        // map the class to an object type by its base class id
        try {
          if (cd.isSubclassOf("{D508E302-7E74-42F4-A7D7-B985DD333509}")) {
              objType = -100;
          }
          else if (cd.isSubclassOf("{FBA25CE9-A06A-4F79-8A23-E09AE54DD7CD}")) {
              objType = -101;
          }
          else if (cd.isSubclassOf("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}")) {
              objType = 1;
          }
          else if (cd.isSubclassOf("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}")) {
              objType = 2;
          }
          else if (cd.isSubclassOf("{D32E4F58-AFB2-11D2-8BD6-00E0290F729A}")) {
              objType = 15;
          }
        }
        catch ( Exception ex ) {
          // If any check throws, only the two checks that give 1 and 2 are retried. An exception
          // thrown during this retry is not caught here and reaches the constructor.
          System.out.println( "WcmDlgAddWizardMiddlePanel has exception in discoverObjectType(), will re-try TYPE_DOCUMENT" );  //$NON-NLS-1$
          if (cd.isSubclassOf("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}")) {
              objType = 1;
          }
          else if (cd.isSubclassOf("{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}")) {
              objType = 2;
          }
        }

        return objType;
    }



    // listen to the parent window and set the default focus when it opened
    class WindowHandler extends WindowAdapter {
      @Override
      public void windowOpened(WindowEvent e) {
        // The focus target depends on the wizard type. For checkin the parent dialog is cast to
        // WcmDlgAddWizard, so that wizard needs that kind of parent.
        if ( m_wizardType == 0 ) {
            ((WcmDlgDocFolderPanel)m_middlePanels[0]).setRequestFocus();
        }
        else if ( m_wizardType == 1 ) { //checkin wizard
            //give the focus to the wizard's Next button
            ((WcmDlgAddWizard)m_parent).setRequestFocusNext();
        }
        else { //import doc or import blob wizard
            ((WcmDlgDocPropertiesPanel)m_middlePanels[0]).setRequestFocus();
        }
        
      }
    }
}
