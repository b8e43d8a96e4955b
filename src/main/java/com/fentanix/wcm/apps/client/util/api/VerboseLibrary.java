package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Verbose Class Layer ObjectStore.
 * This class is a wrapper around the API "ObjectStore" class
 * that simplifies working with FileNet ObjectStores.
 */
public class VerboseLibrary
{
    // Properties requested for the document class descriptions.
    private final static String[] LIBRARY_PROPS =
       {"Id", "ObjectType", "SymbolicName", "DisplayName",
        "Name", "IsHidden"};

    private ObjectStore m_library;
    /**
     * Replaced by the store's name in initialize. After that it changes only through setName, and
     * getId still reads from the store.
     */
    private String      m_name  = new String("");

    private VerboseList m_vdocClassDescs;
    private HashMap m_docClassDescsMapByName;
    private HashMap m_docClassDescsMapById;    
    
    /**
     * Independent of isValid. It changes only through setOSAvailable and starts as true.
     */
    private boolean m_osAvail = true;
    private boolean m_hasBeenValidated = false;
    private boolean m_isValid = false;
    
    /**
     * Constructor - Create a Verbose ObjectStore.
     * @param lib com.fentanix.wcm.api.ObjectStore to represent as a Verbose ObjectStore.
     * @throws Exception Error initializing object.
     */
    public VerboseLibrary(ObjectStore lib)
     throws Exception
    {
        this.initialize(lib);
    }

    public void initialize(ObjectStore lib)
     throws Exception
    {
        Properties propList = null;
        
        // Update the data members to reference the new item.
        this.m_library = lib;
        
        // Collect the name of the ObjectStore.
        this.m_name   = lib.getName();
        
        // Validation is deferred until isValid() is called.
        this.m_hasBeenValidated = false;
        // Resetting both flags makes the next isValid call probe the newly bound store.
        this.m_isValid  =  false;
        // Document class descriptions are reloaded from the newly bound store on next access.
        this.m_vdocClassDescs = null;
        this.m_docClassDescsMapByName = null;
        this.m_docClassDescsMapById = null;
    }
     
    public String toString()
    {
        return this.getName();
    }
    
    public void setName(String name)
    {
        this.m_name = name;
    }

    public String getName()
    {
        return this.m_name;
    }
    
    public String getId()
    {
        return this.m_library.getId();
    }

    /**
     * Access the ObjectStore represented by this Verbose ObjectStore.
     * @return com.fentanix.wcm.api.ObjectStore represented by this Verbose ObjectStore.
     */
    public ObjectStore getLibrary()
    {
        return this.m_library;
    }
    
    /**
     * Probed once and then cached. Any exception counts as invalid, and a store that becomes
     * reachable later still reports false until initialize is called again.
     */
    public boolean isValid()
    {
        if (!this.m_hasBeenValidated)
        {
            try
            { 
                // The store is valid if the root folder's access mask can be read.
                this.m_library.getRootFolder().getAccessMask();
                this.m_isValid = true;
            }
            catch (Exception bex)
            {
                this.m_isValid = false;
            }
            this.m_hasBeenValidated = true;
        }
        
        return this.m_isValid;
    }
    
    public boolean supportsContentSearching()
    {
        // Capability flag 8 denotes content searching.
        return this.m_library.supports(8);
    }

    /**
     * Returns true if this library is an Oracle library (versus a SQL library).
     * @return true if library is Oracle, false otherwise.
     */
    public boolean isOracle()
    {
        try
        {
            // A null DatabaseType or any lookup error yields false. Every non-null value other
            // than the SQL type name yields true.
            String dbType = this.m_library.getPropertyStringValue("DatabaseType");
            
            if (dbType == null)
            {
                return false;
            }
            
            // Any database type other than the SQL one is treated as Oracle.
            if (WcmString.compareIgnoreCase(dbType, WcmResourceString.s_sqlDbTypeName) != 0)
            {
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            System.out.println("Error in VerboseLibrary::isOracle(): " + e.getMessage());
            return false;
        }
    }

    public VerboseList getDocumentClassDescriptions()
     throws BaseException
    {
        // Load document class descriptions if needed
        if (this.m_vdocClassDescs == null)
        {
            this.loadDocClassDescs();
        }

        return this.m_vdocClassDescs;
    }
    
    /**
     * Get the Document Class Description for the given document class name.
     * @param docClassName Symbolic Name of the document class desired.
     * @return Document Class Descriptor (for versioning, content, etc.) for the Class Name provided.
     */
    public VerboseClassDescription getDocumentClassDescriptionFromName(String docClassName)
     throws BaseException
    { 
        if (this.m_vdocClassDescs == null)
        {   
            this.loadDocClassDescs(); 
        }       
        // The value is the position in m_vdocClassDescs. It is valid because the list and both
        // maps are replaced together in loadDocClassDescs.
        Object numFromMap = this.m_docClassDescsMapByName.get(docClassName);
 
        if (numFromMap == null)
        {
            return null;            
        }
        return (VerboseClassDescription)this.m_vdocClassDescs.get((Integer)numFromMap);
    }
    
    /**
     * Get the Document Class Description for the given document class id.
     * @param docClassId Id of the document class desired.
     * @return Document Class Descriptor (for versioning, content, etc.) for the Class Id provided.
     */
    public VerboseClassDescription getDocumentClassDescriptionFromId(String docClassId)
     throws BaseException
    {    
        if (this.m_vdocClassDescs == null)
        {   
            this.loadDocClassDescs(); 
        }
       
        Object numFromMap = this.m_docClassDescsMapById.get(docClassId);
    
        if (numFromMap == null)
        {
            return null;            
        }
        return (VerboseClassDescription)this.m_vdocClassDescs.get((Integer)numFromMap);
    } 
    
    /**
     * Returns true if Object Store is available (was not offline during initial loading).
     * @return true if Object Store is available, false otherwise.
     */    
    public boolean getIsOSAvailable()
    {       
         return this.m_osAvail;
    }
    
    /**
     * Mark this ObjectStore as Unavailable or Available (it was not online initially).
     * @param avail If true ObjectStore is available, otherwise false.
     */
    public void setOSAvailable(boolean avail)
    {       
         this.m_osAvail = avail;
    }
    
    private void loadDocClassDescs()
     throws BaseException
    {
        if (this.m_vdocClassDescs == null)
        {  
            /* Get the ClassDescription for Document (object type 25) and then
             * retrieve all its subclasses recursively as part of a single
             * ClassDescriptions collection object.
             */
            ClassDescription cd = (ClassDescription)m_library.getObject(BaseObject.TYPE_CLASSDESCRIPTION, "Document");

            ClassDescriptions classDescs = ObjectFactory.getClassDescriptions();
            classDescs.add(cd);

            // LIBRARY_PROPS includes SymbolicName and DisplayName, which each
            // VerboseClassDescription reads in its constructor. A description without a
            // SymbolicName makes that constructor throw.
            ClassDescriptions docClassDescs = m_library.getClassDescriptions(classDescs, true, VerboseLibrary.LIBRARY_PROPS);
            
            VerboseListImpl listImpl = new VerboseListImpl();
            // Sized so that every class description fits without a rehash, because the load factor
            // is 1.
            HashMap docClassDescsMapByName  = new HashMap(docClassDescs.size() + 1, 1);
            HashMap docClassDescsMapById  = new HashMap(docClassDescs.size() + 1, 1);            
            VerboseClassDescription vclassDesc;

            for (int i=0; i < docClassDescs.size(); i++)
            {
                // A RuntimeException from any single description aborts the whole load. The
                // members stay null, so the next call retries from the start.
                vclassDesc = new VerboseClassDescription((ClassDescription)docClassDescs.get(i));
                listImpl.add(vclassDesc);
                
                // getName returns the symbolic name, so this map is keyed the same way
                // getDocumentClassDescriptionFromName looks it up. A duplicate name keeps the last
                // index.
                docClassDescsMapByName.put(vclassDesc.getName(), new Integer(i));
                docClassDescsMapById.put(vclassDesc.getId(), new Integer(i));
            }
            
            /* If we were successful loading the Document Class Description
             * information, then set the VerboseLibrary data members.
             */
            this.m_vdocClassDescs = listImpl;
            this.m_docClassDescsMapByName = docClassDescsMapByName;
            this.m_docClassDescsMapById = docClassDescsMapById;
        }
    }

    // Test the VerboseLibrary functionality.
    public static void main(String[] argv)
    {
        try
        {
            Session sess = null;
            
            sess.verify();
            
            ObjectFactory.getEntireNetwork(sess);
            ObjectStores libs = null; 
            ObjectStore lib;

            // VerboseLibrary Test
            VerboseLibrary vLib = null;
            Vector testVector = null;
            Iterator it = libs.iterator();
            while (it.hasNext())
            {   
                try
                {   
                    lib = (ObjectStore)it.next();
                    
                    vLib = new VerboseLibrary(lib);
                    
                    System.out.println("ObjectStore name = " + vLib.getName());
                    System.out.println("ObjectStore = " + vLib.getLibrary());
                }
                catch (Exception e)
                {
                }  
            }  
        
        }
        catch (Exception ex)
        {
            System.out.println("Error occurred testing VerboseLibrary: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
