package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Verbose Class Layer Class Description.
 * This class is a wrapper around the API "ClassDescription" class
 * that simplifies working with FileNet ClassDescriptions.
 */
public class VerboseClassDescription
{   
    private ClassDescription classDesc; 
    private String symbolicName;
    private String displayName; 
    private VerboseList vpropDescs;     
              
    private HashMap propDescsMapByName;
    private HashMap propDescsMapById; 
    
    /**
     * Constructor - Create a Verbose Class Description.
     * @param classDesc ClassDescription represented by this Verbose Class Description.
     * @throws BaseException Error initializing object.
     */
    public VerboseClassDescription(com.fentanix.wcm.api.ClassDescription classDesc)
     throws BaseException
    {           
        this.initialize(classDesc);
    }
    
    /**
     * Resets every cached value before binding the new description, so the property descriptions
     * of a previous description are never served. Only the symbolic and display names load eagerly
     * here. The property descriptions load on first access. Throws RuntimeException when no
     * SymbolicName comes back.
     */
    public void initialize(com.fentanix.wcm.api.ClassDescription classDesc)
     throws BaseException
    {   
        this.clear();

        this.classDesc = classDesc;
        
        this.loadProps();  
    }
    
    /**
     * Access the Class Description represented by this Verbose Class Description.
     * @return com.fentanix.wcm.api.ClassDescription represented by this Verbose Class Description:
     */
    public com.fentanix.wcm.api.ClassDescription getClassDescription()
    {   
        return this.classDesc;
    }  
    
    /**
     * Get the Name of the Class Description represented by this Verbose Class Description.
     * @return Name of the Class Description represented by this Verbose Class Description.
     */
    public String getName()
    {   
        return this.getSymbolicName();
    }
    
    /**
     * Get the Symbolic Name representing the Class Description represented by this Verbose Class Description.
     * @return Symbolic Name representing the Class Description represented by this Verbose Class Description.
     */
    public String getSymbolicName()
    {   
        return this.symbolicName;
    }

    /**
     * Get the Label of the Class Description represented by this Verbose Class Description.
     * @return Label of the Class Description represented by this Verbose Class Description.
     */
    public String getLabel()
    {   
        return this.getDisplayName();
    }
    
    /**
     * Get the Display Name of the Class Description represented by this Verbose Class Description.
     * @return Display Name of the Class Description represented by this Verbose Class Description.
     */
    public String getDisplayName()
    {   
        return this.displayName;
    } 
    
    /**
     * Get the Id of the Class Description represented by this Verbose Class Description.
     * @return Id of the Class Description represented by this Verbose Class Description.
     */
    public String getId()
    {   
        // Read from the wrapped description on every call rather than cached, so clear() does not
        // affect it.
        return this.classDesc.getId();
    } 

    /**
     * Representation of this Verbose Class Description as a String.
     * @return Display Name of the Class Description represented by this Verbose Class Description.
     */
    public String toString()
    {   
        return this.getDisplayName();
    } 

    /**
     * Get the Property Descriptions associated with the Class Description represented by this Verbose Class Description.
     * @return Property Descriptions associated with the Class Description represented by this Verbose Class Description.
     */
    public VerboseList getPropertyDescriptions()
     throws BaseException,Exception
    {   
        // The first call loads lazily and can throw. Later calls return the same cached list.
        if (this.vpropDescs == null)
        {   
            this.loadPropDescs(); 
        }
        
        return this.vpropDescs;
    }    

    /**
     * Get a specific Verbose Property Description based on the name of the Property Description.
     * @param propDescName Symbolic Name of the Verbose Property Description to retrieve.
     * @return Verbose Property Description with the given Name (null if not found).
     */    
    public VerbosePropertyDescription getPropertyDescriptionFromName(String propDescName)
     throws BaseException,Exception
    { 
        if (this.vpropDescs == null)
        {   
            this.loadPropDescs(); 
        }       
        Object numFromMap = this.propDescsMapByName.get(propDescName);
 
        if (numFromMap == null)
        {
            return null;            
        }
        // The map stores the position in vpropDescs, not the description itself. This holds only
        // because the list and both maps are filled in the same loop and swapped in together.
        return (VerbosePropertyDescription)this.vpropDescs.get((Integer)numFromMap);
    }   

    /**
     * Get a specific Verbose Property Description based on the ID of the Verbose Property Description.
     * @param propDescId ID of the Verbose Property Description to retrieve.
     * @return Verbose Property Description with the given ID (null if not found).
     */      
    public VerbosePropertyDescription getPropertyDescriptionFromId(String propDescId)
     throws BaseException,Exception
    {    
        if (this.vpropDescs == null)
        {   
            this.loadPropDescs(); 
        }        
        Object numFromMap = this.propDescsMapById.get(propDescId);
    
        if (numFromMap == null)
        {
            return null;            
        }
        return (VerbosePropertyDescription)this.vpropDescs.get((Integer)numFromMap);
    }  
      
    /**
     * Load the Property Descriptions associated with the Class Description represented by this Verbose Class Description.
     */
    private void loadPropDescs()
     throws BaseException,Exception
    { 
        // Everything is built in locals and assigned only after the loop. If the factory throws
        // partway through, vpropDescs stays null and the next call retries the whole load.
        if (this.vpropDescs == null)
        {    
            PropertyDescriptions propDescs = this.classDesc.getPropertyDescriptions(false);  
            VerboseListImpl listImpl = new VerboseListImpl();
            // Capacity size + 1 with load factor 1 fits every entry without a resize. For example,
            // 10 descriptions give a requested capacity of 11, which HashMap rounds to 16 with a
            // threshold of 16.
            HashMap propDescsMapByName = new HashMap(propDescs.size() + 1, 1);
            HashMap propDescsMapById = new HashMap(propDescs.size() + 1, 1);            
            VerbosePropertyDescription vpropDesc;
            int i=0;

            for (i=0; i < propDescs.size(); i++)
            {
                vpropDesc = VerbosePropertyDescriptionFactory.createVerbosePropertyDescription((PropertyDescription)propDescs.get(i)); 
                listImpl.add(vpropDesc);
                
                // Duplicate symbolic names overwrite the earlier index, so the lookup returns the
                // last description with that name. Duplicate ids behave the same in the id map.
                propDescsMapByName.put(vpropDesc.getSymbolicName(), new Integer(i));   
                propDescsMapById.put(vpropDesc.getId(), new Integer(i));
            }
            
            /* If we were successful loading the Property Description information,
             * then set the VerboseClassDescription data members.
             */
            this.vpropDescs = listImpl;
            this.propDescsMapByName = propDescsMapByName;
            this.propDescsMapById = propDescsMapById;
        }
    }
        
    /**
     * Clear Class Description properties.
     */
    private void clear()
    {
        this.symbolicName = null;
        this.displayName = null;
        
        // Nulling the list is what makes the getters reload from the newly bound description.
        this.vpropDescs = null;
        this.propDescsMapByName = null;
        this.propDescsMapById = null;
    }
    
    /**
     * Load Class Description properties.
     */
    private void loadProps()
     throws BaseException
    {
        Properties propList = null; 
     
        /*** Get the Symbolic Name and Display Name Properties ***/                             
        propList = this.classDesc.getProperties(new String[] {"SymbolicName", "DisplayName"});              
               
        // OK... now go through each property returned for this Class Description
        Iterator it = propList.iterator();
        Property tempProp;
        while (it.hasNext())
        {
           tempProp = (Property)it.next();
           
           // Names match case-insensitively. Any other property returned is ignored.
           if (tempProp.getName().compareToIgnoreCase("SymbolicName") == 0)
           {       
              this.symbolicName = (String)tempProp.getValue();
           }
           
           else if (tempProp.getName().compareToIgnoreCase("DisplayName") == 0)
           {       
              this.displayName = (String)tempProp.getValue();
           }           
       }
        
        // Ensure that we have the required properties from the classdesc, if any are missing throw a runtime error.
        if (this.symbolicName == null)
            throw new RuntimeException("Symbolic Name property not returned!");      
    }
}
