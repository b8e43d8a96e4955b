package com.fentanix.wcm.apps.server.util.compounddocument;

import com.fentanix.api.constants.ComponentCascadeDeleteAction;
import com.fentanix.api.constants.ComponentPreventDeleteAction;
import com.fentanix.api.constants.ComponentRelationshipType;
import com.fentanix.api.constants.VersionBindType;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Document;
import com.fentanix.api.property.Properties;

/**
 * This is a container class for a Compound Relationship object, it contains IDs and 
 * references to the component objects, as well as other information about the Component
 * Relationship.
 * 
 */
public class ComponentRelationshipRef implements Cloneable
{
    /**
     * State codes for a relationship. update() only moves UNCHANGED to MODIFIED, so NEW, INSERTED
     * and REMOVED stay as set and keep being handled as such.
     */
    public static final int UNCHANGED = 0;
    public static final int MODIFIED  = 1;
    public static final int NEW       = 2;
    public static final int INSERTED  = 3;
    public static final int REMOVED   = 4;
    
    private String            id                        = null;
    private String            name                      = null;
    private Document          childComponent            = null;
    private Document          parentComponent           = null;
    private String            URIValue                  = null;
    /**
     * -1 means no sort order. update() sends null to the relationship for any value below 0.
     */
    private int               componentSortOrder        = -1;
    private int               componentRelationshipType;
    private int               versionBindType;
    private boolean           copyToReservation;
    private int               cascadeDelete;
    private int               preventDelete;
    private String            bindingLabel;
    private String            classId;
    private String            propertiesXML             = null;
    private ComponentRelationship cr                    = null;
    private int               state;
    private boolean           refreshed;
    
    public ComponentRelationshipRef()
    {
    }
    
    /**
     * Constructs a ComponentRelationshipRef object.
     * 
     * @param cr is the ComponentRelationship object
     */
    public ComponentRelationshipRef(ComponentRelationship cr)
    {
        // cr must not be null. Only the id, the sort order and cr are taken from it. Type, bind
        // type, delete actions and the label keep their Java defaults (0, false, null) until their
        // setters are called.
        this.id = cr.getObjectReference().getObjectIdentity();
        // a missing sort order is kept as -1
        Integer sortOrder = cr.get_ComponentSortOrder();
        this.componentSortOrder = sortOrder != null ? sortOrder.intValue() : -1;
        this.cr = cr;
    }
    /**
     * Sets the Component Relationship ID.
     * 
     * @param value is the Component Relationship ID
     */
    public void setId(String value)
    {
        this.id = value;
    }
    /**
     * Gets the Component Relationship ID.
     * 
     * @return the id
     */
    public String getId()
    {
        return this.id;
    }
    /**
     * Sets the Component Relationship name.
     * 
     * @param value is the Component Relationship name
     */
    public void setName(String value)
    {
        this.name = value;
    }
    /**
     * Gets the Component Relationship name.
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }
    
    /**
     * SetClass ID
     * 
     * @param id
     */
    public void setClassId(String id)
    {
        this.classId = id;
    }
    /**
     * Gets the Class ID.
     * 
     * @return the class ID
     */
    public String getClassId()
    {
        return this.classId;
    }
    
    /**
     * Sets the Component Relationship Type
     * 
     * @param type is an enum representing the Component Relationship Type
     */
    public void setComponentRelationshipType(int type)
    {
        this.componentRelationshipType = type;
    }
    /**
     * Gets the Component Relationship Type.
     * 
     * @return the Component Relationship Type
     */
    public int getComponentRelationshipType()
    {
        return this.componentRelationshipType;
    }
    /**
     * Sets whether the component bind to the current, release or a specific version.
     * 
     * @param type
     */
    public void setVersionBindType(int type)
    {
        this.versionBindType = type;
    }
    
    /**
     * Gets whether the component binds to the current, release or a specific version.
     * 
     * @return the type
     */
    public int getVersionBindType()
    {
        return this.versionBindType;
    }
    
    /**
     * sets the URI value.
     * 
     * @param value is the URI value
     */
    public void setURIValue(String value)
    {
        this.URIValue = value;
    }
    
    /**
     * Gets the URI Value
     * 
     * @return the URI value
     */
    public String getURIValue()
    {
        // Returns "" in place of null so callers can use the value directly. update() reads the
        // field, not this getter, so a null URI is still sent as null.
        if ( this.URIValue == null )
        {
            return "";
        }
        return this.URIValue;
    }

    /**
     * Sets the binding label.
     * 
     * @param value is the binding label
     */
    public void setBindingLabel( String value )
    {
        this.bindingLabel = value;
    }

    /**
     * Gets the binding label.
     * 
     * @return the binding label
     */
    public String getBindingLabel()
    {
        return this.bindingLabel;
    }

    /**
     * Reads from the wrapped relationship. This throws NullPointerException after the no-arg
     * constructor unless setComponentRelationship was called first.
     */
    public Properties getProperties()
    {
        return this.cr.getProperties();
    }
    
    /**
     * Sets the Sort Order
     * 
     * @param sortOrder is the sort order
     */
    public void setSortOrder(int sortOrder)
    {
        this.componentSortOrder = sortOrder;
    }
    
    /**
     * Gets the Sort Order
     * 
     * @return the sort order
     */
    public int getSortOrder()
    {
        return this.componentSortOrder;
    }
    
    /**
     * Sets the Parent Component Document
     * 
     * @param parentDocument is the parent component document
     */
    public void setParentComponent(Document parentDocument)
    {
        this.parentComponent = parentDocument;
    }
    
    /**
     * Gets the Parent Component Document
     * 
     * @return the parent component document
     */
    public Document getParentComponent()
    {
        return this.parentComponent;
    }
    
    /**
     * Sets the child component document
     * 
     * @param childDocument is the child component document
     */
    public void setChildComponent(Document childDocument)
    {
        this.childComponent = childDocument;
    }
    
    /**
     * Gets the child component document
     * 
     * @return the child component document
     */
    public Document getChildComponent()
    {
        return this.childComponent;
    }
    
    /**
     * Sets copy to reservation value.
     * 
     * @param value indicates whether this component should copied to the reservation when checking out
     *        the parent compound document.
     */
    public void setCopyToReservation(boolean value)
    {
        this.copyToReservation = value;
    }
    
    /**
     * Gets copy to reservation value.
     * 
     */
    public boolean getCopyToReservation()
    {
        return this.copyToReservation;
    }
    
    /**
     * Sets Cascade Delete Action
     * 
     * @param value is the Cascade Delete Action
     */
    public void setCascadeDelete(int value)
    {
        this.cascadeDelete = value;
    }
    
    /**
     * Gets the Cascade Delete Action.
     * 
     * @return the Cascade Delete Action.
     */
    public int getCascadeDelete()
    {
        return this.cascadeDelete;
    }
    
    /**
     * Sets Prevent Delete Action
     * 
     * @param value is the Prevent Delete Action
     */
    public void setPreventDelete(int value)
    {
        this.preventDelete = value;
    }
    
    /**
     * Gets the Prevent Delete Action.
     * 
     * @return the Prevent Delete Action.
     */
    public int getPreventDelete()
    {
        return this.preventDelete;
    }
   
    /**
     * Stores the properties for the Component relationship
     * object.
     * 
     * @param xml are the properties for the Component relationship
     */
    public void setPropertiesXML(String xml)
    {
        this.propertiesXML = xml;
    }
    
    /**
     * Gets the properties for the Component relationship
     * object.
     * 
     * @return the properties for the Component relationship
     */
    public String getPropertiesXML()
    {
        return this.propertiesXML;
    }
    
    /**
     * Stores a reference to the original Component Relationship object.
     * 
     * @param cr is the Component Relationship object
     */
    public void setComponentRelationship(ComponentRelationship cr)
    {
        this.cr = cr;
    }
    
    /**
     * Gets the Component Relationship object.
     * 
     * @return the Component Relationship object
     */
    public ComponentRelationship getComponentRelationship()
    {
        return this.cr;
    }
    
    /**
     * Refresh the internal component relationship properties
     */
    public void refreshComponentRelationshipProperties()
    {
        // Refreshes at most once per instance. The flag is never reset, so after
        // setComponentRelationship swaps in another object, later calls do nothing.
        if(refreshed == false)
        {
            this.cr.refresh();
            refreshed = true;
        }
    }

    public void setState(int value)
    {
        this.state = value;
    }
    
    public int getState()
    {
        return this.state;
    }

    /**
     * Updates the Component Relationship Object
     */
    public void update()
    {
        // Update the Component Relationship Properties
        cr.set_ComponentRelationshipType(ComponentRelationshipType.getInstanceFromInt(componentRelationshipType));
        // type 3 refers to a URI instead of a child document
        if ( componentRelationshipType == 3 )
        {
            cr.set_URIValue(this.URIValue);
            // A URI relationship must not also point at a child document, so the child is cleared.
            cr.set_ChildComponent(null);
        }
        else
        {
            // A null child leaves the relationship's existing child as it is instead of clearing
            // it.
            if ( this.childComponent != null )
            {
                cr.set_ChildComponent(this.childComponent);
            }
            // Non-URI types drop any URI left over from an earlier type 3 setting.
            cr.set_URIValue(null);
        }
        cr.set_VersionBindType(VersionBindType.getInstanceFromInt(this.versionBindType));
        // 0 is a valid order and is written. For example, 0 becomes Integer 0, while -1 becomes
        // null.
        if ( this.componentSortOrder > -1 )
        {
            cr.set_ComponentSortOrder(new Integer(this.componentSortOrder));
        }
        else
        {
            cr.set_ComponentSortOrder(null);
        }
        cr.set_CopyToReservation(this.copyToReservation);
        cr.set_ComponentCascadeDelete(ComponentCascadeDeleteAction.getInstanceFromInt(this.cascadeDelete));
        cr.set_ComponentPreventDelete(ComponentPreventDeleteAction.getInstanceFromInt(this.preventDelete));
        cr.set_LabelBindValue(this.bindingLabel);
        // Only untouched entries are marked as modified. Entries already NEW, INSERTED or REMOVED
        // keep that state, so they are not downgraded.
        if (this.state == UNCHANGED)
        {
            this.state = MODIFIED;
        }
    }
    
    /**
     * Shallow copy. The clone shares cr and both Document objects with this instance and copies
     * the refreshed flag, so refreshing either one affects the shared relationship.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
