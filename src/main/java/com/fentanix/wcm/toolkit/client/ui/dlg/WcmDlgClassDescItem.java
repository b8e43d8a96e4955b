package com.fentanix.wcm.toolkit.client.ui.dlg;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Domain;
import com.fentanix.wcm.api.Domains;
import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.toolkit.util.WcmException;

/**
* A wrapper class for the text items in the class selection lists.
* It includes attributes and logic to deal with hidden class filter.
*
*/
public class WcmDlgClassDescItem {

    public final static int STATUS_OK    = 0;
    public final static int STATUS_ERROR = 1;

    private ClassDescription m_classDescription;
    private String m_className;
    private String m_id;             // id of the obj that it's wrapped
    private int  m_classStatus = STATUS_OK;
    private boolean m_isHidden;      // whether this class is hidden
    private int     m_objType;      // object type
    
    /**
    * Create an instance of this class with a given ClassDescription object
    * 
    * @exception  WcmException
    */
    public WcmDlgClassDescItem ( ClassDescription cd ) throws WcmException {
        // A missing DisplayName, IsHidden or ObjectType property is turned into a WcmException.
        // Other runtime failures from the description are not caught here.
        try {
            m_classDescription = cd;
            m_className = m_classDescription.getPropertyStringValue("DisplayName");      //$NON-NLS-1$
            m_isHidden = m_classDescription.getPropertyBooleanValue("IsHidden");         //$NON-NLS-1$
            m_id = cd.getId(); 
            m_objType = m_classDescription.getPropertyIntValue("ObjectType");            //$NON-NLS-1$
        }
        catch ( PropertyNotFoundException pnfe ) {
            System.out.println( "constructor exception on creating the WcmDlgClassDescItem" + pnfe.getMessage() );  //$NON-NLS-1$
            pnfe.printStackTrace();
            throw new WcmException ( "client.WcmDlgClassDescItem.PropertyNotFound",  //$NON-NLS-1$
                                     "Property Not Found Exception" );  //$NON-NLS-1$
        }
    }
    
    /**
    * Create an instance of this class with a given ClassDescription id.
    * 
    * @exception  WcmException
    */
    public WcmDlgClassDescItem ( String classId, WcmDlgItemImpl item ) throws WcmException {
        // If contents are not loaded yet, only the object stores of the first domain are loaded.
        // With no domains, oss stays null and is passed on as is.
        if ( item.getItemType() == 1 ) {  //entire network

            //load the object stores of the first domain if not done yet
            if ( !item.hasContents() ) {
                ObjectStores oss = null;
                EntireNetwork network = item.getEntireNetworkObject();
                Domains domains = network.getDomains();
                if (domains.size() > 0) {
                    Domain curDomain = (Domain)domains.get(0);
                    oss = curDomain.getObjectStores();
                }
                try {
                    item.initObjectStores( oss );
                }
                catch ( Exception ex ) {
                    System.out.println( "constructor exception on creating the WcmDlgClassDescItem" + ex.getMessage() );  //$NON-NLS-1$
                    ex.printStackTrace();
                    throw new WcmException ( "client.WcmDlgClassDescItem.UnexpectedException", "Exception - {0}", ex.getMessage() );  //$NON-NLS-1$  //$NON-NLS-2$
                }
            }
            int cnt = item.getContaineeCount();
            WcmDlgItemImpl[] osItems = item.getContents();
            boolean foundGoodOS = false;
            // Object stores are tried from last to first, and stores already marked down are
            // skipped. A store that fails with a general exception is marked down so later lookups
            // skip it too. A PropertyNotFoundException aborts at once instead of trying the next
            // store. Example: with three stores where index 2 is marked down and index 1 throws,
            // index 1 is marked down and index 0 is used.
            while ( cnt > 0 && !foundGoodOS ) {
                //try the object stores from last to first, skipping the ones that are down
                cnt--;
                WcmDlgItemImpl osItem = osItems[cnt];
                if ( osItem.getObjectStoreIsDown() ) {
                    continue;
                }
                try {
                  m_classDescription = (ClassDescription)((ObjectStore)osItem.getWcmObject()).getObject( BaseObject.TYPE_CLASSDESCRIPTION, classId );            
                  m_className = m_classDescription.getPropertyStringValue( "DisplayName" );  //$NON-NLS-1$
                  m_isHidden = m_classDescription.getPropertyBooleanValue( "IsHidden" );     //$NON-NLS-1$
                  m_id = m_classDescription.getId();
                  m_objType = m_classDescription.getPropertyIntValue( "ObjectType" );        //$NON-NLS-1$
                  foundGoodOS = true;
                }
                catch ( PropertyNotFoundException pnfe ) {
                    System.out.println( "constructor exception on creating the WcmDlgClassDescItem" + pnfe.getMessage() );  //$NON-NLS-1$
                    pnfe.printStackTrace();
                    throw new WcmException ( "client.WcmDlgClassDescItem.PropertyNotFound",  //$NON-NLS-1$
                                             "Property Not Found Exception" );  //$NON-NLS-1$
                }
                catch ( Exception ex ) {
                    System.out.println( "constructor exception on creating the WcmDlgClassDescItem (object store is down)" + ex.getMessage() );  //$NON-NLS-1$
                    ex.printStackTrace();
                    osItem.setObjectStoreIsDown();
                }
            }
            // Reached when the item has no object stores, or every one was down or failed.
            if ( !foundGoodOS ) {
                System.out.println( "constructor exception on creating the WcmDlgClassDescItem (failed to find a working object store)" );  //$NON-NLS-1$
                throw new WcmException ( "client.WcmDlgClassDescItem.NoWorkingObjectStores",  //$NON-NLS-1$
                                             "Cannot launch add wizard - failed to find a working object store" );  //$NON-NLS-1$
            }
        }
        else { // folder selected 
            // Only the item's own object store is tried. Every failure ends construction, and no
            // store is marked down.
            try {
                m_classDescription = (ClassDescription)((ObjectStore)item.getObjectStore().getWcmObject()).getObject( BaseObject.TYPE_CLASSDESCRIPTION, classId );
                m_className = m_classDescription.getPropertyStringValue( "DisplayName" );  //$NON-NLS-1$
                m_isHidden = m_classDescription.getPropertyBooleanValue( "IsHidden" );     //$NON-NLS-1$
                m_id = m_classDescription.getId();
                m_objType = m_classDescription.getPropertyIntValue( "ObjectType" );        //$NON-NLS-1$
            }
            catch ( PropertyNotFoundException pnfe ) {
                System.out.println( "constructor exception on creating the WcmDlgClassDescItem " + pnfe.getMessage() );  //$NON-NLS-1$
                pnfe.printStackTrace();
                throw new WcmException ( "client.WcmDlgClassDescItem.PropertyNotFound",  //$NON-NLS-1$
                                         "Property Not Found Exception" );  //$NON-NLS-1$
            }
            catch ( Exception ex ) {
                System.out.println( "constructor exception on creating the WcmDlgClassDescItem " + ex.getMessage() );  //$NON-NLS-1$
                ex.printStackTrace();
                throw new WcmException ( "client.WcmDlgClassDescItem.UnexpectedException", "Exception - {0}", ex.getMessage() );  //$NON-NLS-1$  //$NON-NLS-2$
            }
        }
    }
    
    /**
    * Get the string representation of this WcmDlgClassDescItem object.
    * @return the string representation of this object.
    */
    @Override
    public String toString () {
        // Lists show the class display name.
        return m_className;
    }

    /**
    * Get the ClassDescription object of this WcmDlgClassDescItem.
    * @return the ClassDescription object this object wraps.
    */
    public ClassDescription getClassDescription () {
        return m_classDescription;
    }

    /**
    * Get the class name associated with this WcmDlgClassDescItem object.
    * @return the class name this object wraps.
    */
    public String getClassName() {
        return m_className;
    }

    /**
    * Get the ID associated with this WcmDlgClassDescItem object.
    * @return the ID this object wraps.
    */
    public String getId() { 
        return m_id; 
    }

    /**
    * Set the class status of this WcmDlgClassDescItem object.
    * @param status the new class status of this object.
    */
    public void setClassStatus( int status ) {
        // The value is not checked against STATUS_OK or STATUS_ERROR.
        m_classStatus = status;
    }
    
    /**
    * Get the class status of this WcmDlgClassDescItem object.
    * @return the class status of this object.
    */
    public int getClassStatus() {
        return m_classStatus;
    }    

    /**
    * Get the isHidden property of this WcmDlgClassDescItem object.
    * @return the isHidden property of this object.
    */
    public boolean getIsHidden() {
        return m_isHidden;
    }    

    /**
    * Get the object type of this WcmDlgClassDescItem object.
    * @return the object type of this object.
    */
    public int getObjectType() {
        return m_objType;
    }    
}
