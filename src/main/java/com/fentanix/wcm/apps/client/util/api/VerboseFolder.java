package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.ReadableMetadataObject;

import java.util.Iterator;

/**
 * Verbose Class Layer Folder.
 * This class is a wrapper around the API "Folder" class
 * that simplifies working with FileNet Folders.
 */
public class VerboseFolder
{   
    private String name;
    private String id;
    private VerboseFolder parent;
    private Folder folder; 
    
    /**
     * Constructor - Create a Verbose Folder from a FileNet Folder.
     * @param folder API Folder to construct this Verbose Folder from.
     * @throws BaseException Error initializing object.
     */
    public VerboseFolder(com.fentanix.wcm.api.Folder folder)
     throws BaseException
    {           
        this.initialize(folder);
    }
    
    public void initialize(com.fentanix.wcm.api.Folder folder)
     throws BaseException
    {   
        this.clear();

        this.folder = folder;
        
        // Can throw RuntimeException when no id can be found by either route.
        this.loadProps();  
    }
    
    /**
     * Get the Folder Name of the Verbose Folder.
     * @return Folder Name of the Verbose Folder.
     */
    public String getName()
    {   
        return this.name;
    }
    
    /**
     * Get the Folder ID of the Verbose Folder.
     * @return Folder ID of the Verbose Folder.
     */
    public String getId()
    {   
        return this.id;
    }
    
    /**
     * Access the Folder associated with this Verbose Folder.
     * @return com.fentanix.wcm.api.Folder represented by this Verbose Folder.
     */
    public com.fentanix.wcm.api.Folder getFolder()
    {   
       return this.folder;
    }  
       
    /**
     * Access the Verbose Folder Parent of this Verbose Folder.
     * @return Verbose Folder Parent of this Verbose Folder (null if none exists).
     */
    public VerboseFolder getParent()
     throws BaseException
    {   
        // The parent is cached once found. When the folder has no parent, nothing is cached and
        // every call asks the folder again, returning null each time.
        if (this.parent == null)
        {   
            com.fentanix.wcm.api.Folder apiParent;
            apiParent = this.folder.getParentFolder();
            
            if (apiParent != null)
            {
                this.parent = new VerboseFolder(apiParent);
            }
        }
        
        return this.parent;
    }      
    
    /**
     * Refresh this Verbose Folder with properties from its associated FileNet folder.
     * @param refreshFolder If true then the folder that this verbose folder represents will also be refreshed.
     * @throws BaseException Error refreshing folder.
     */
    public void refresh(boolean refreshFolder)
     throws BaseException
    {    
        // Clearing drops the cached parent as well, so it is resolved again on the next getParent
        // call.
        this.clear();
        
        // Optionally refresh the underlying folder before its properties are reloaded.
        if (refreshFolder)
        {
            try
            {
                ((ReadableMetadataObject)this.folder).refresh();
            }
            catch (ClassCastException c){} // In case the buzz-folder is not a ReadableMetadataObject
        }        
        this.loadProps();
    }
    
    /**
     * Clear Folder properties.
     */
    private void clear()
    {
        this.name = null;
        this.id = null;       
        
        this.parent = null;
    }
    
    /**
     * Load Folder properties.
     */
    private void loadProps()
     throws BaseException
    {
        Properties propList = null; 
     
        /*** Get the Folder Name and Id Properties ***/                             
        propList = this.folder.getProperties(new String[] {"FolderName", "Id"});              
               
        // OK... now go through each property returned for this Folder.
        Iterator it = propList.iterator();
        Property tempProp;
        while (it.hasNext())
        {
           tempProp = (Property)it.next();
           
           if (tempProp.getName().compareToIgnoreCase("FolderName") == 0)
           {       
              this.name = (String)tempProp.getValue();
           }
           
           else if (tempProp.getName().compareToIgnoreCase("Id") == 0)
           {       
              this.id = (String)tempProp.getValue();
           }           
       }
        // Falls back to the folder's own id when the property fetch returned no Id.
        if(this.id == null)
        {
            System.out.println("ID not contained as property, getting ID from buzz Folder");
            this.id = this.folder.getId();
        }
 
        // Ensure that we have the required properties from the folder, if any are missing throw a runtime error.
        if (this.id == null)
            throw new RuntimeException("ID property not returned!");

        // An empty or missing name is accepted for every folder except the one whose id is
        // "RootFolder".
        if (this.name == null || this.name.length() == 0)
        {
            // A missing name is only treated as an error for the folder whose ID is "RootFolder".
            if (this.id != null && this.id.compareToIgnoreCase("RootFolder") == 0)
                throw new RuntimeException("Name property not returned!");
        }
    }
}
