package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.AccessPermissionDescription;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.PermissionDescriptions;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.SecurityTemplate;
import com.fentanix.wcm.api.util.Name;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * The client side representation of the CE SecurityTemplate object.
 *
 */
public final class SecurityTemplateImpl implements SecurityTemplate, Serializable, DirtiableObject
{
    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        // Falls back to the raw class id when Name has no readable name for it.
        String classIdThing = Name.classGuidAsName( this.classId );
        if( classIdThing == null )
        {
            classIdThing = this.classId;
        }
        return "SecurityTemplateImpl (isEnabled=" + this.isEnabled + ") applyStateId=" + this.applyStateId + " class=" + classIdThing ;
    }
    
    /**
     * Gets the display name of this SecurityTemplate.
     */
    public String getDisplayName()
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug("[getter] getDisplayName value:<" + this.displayName + ">");
        }
        else
        {
            logger.info("[getter] getDisplayName");
        }
       
        return this.displayName;
    }    
    
    /**
     * Gets the value whether this SecurityTemplate is enabled.
     *
     * @return The value whether this SecurityTemplate is enabled.
     */
    public boolean getIsEnabled()
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug("[getter] getIsEnabled value:<" + this.isEnabled + ">");
        }
        else
        {
            logger.info("[getter] getIsEnabled");
        }
       
        return this.isEnabled;
    }    
    /**
     * Gets the string representing the SecurityTemplate applied to an item.
     *
     * @return The string representing the SecurityTemplate applied to an item.
     */
    public String getApplyStateId()
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug("[getter] getApplyStateId value:<" + this.applyStateId + ">");
        }
        else
        {
            logger.info("[getter] getApplyStateId");
        }
       
        return this.applyStateId;
    }    
    /**
     * Sets the display name of this SecurityTemplate.
     */
    public void setDisplayName(java.lang.String displayName)
    {
        // Every setter except setTemplatePermissionDescriptions, setPermsVector and
        // setTemplatePermissionDescriptionsAsVector marks the template dirty before it stores the
        // value.
        isDirty = true;

        if( logger.isDebugEnabled() )
        {
            logger.debug("[setter] setDisplayName value:<" + displayName + ">");
        }
        else
        {
            logger.info("[setter] setDisplayName");
        }

        this.displayName = displayName;
    }    

    public void setIsEnabled(boolean isEnabled)
    {
        isDirty = true;

        if( logger.isDebugEnabled() )
        {
            logger.debug("[setter] setIsEnabled value:<" + isEnabled + ">");
        }
        else
        {
            logger.info("[setter] setIsEnabled");
        }

        this.isEnabled = isEnabled;
    }    

    public void setApplyStateId(String applyStateId)
    {
        isDirty = true;

        if( logger.isDebugEnabled() )
        {
            logger.debug("[setter] setApplyStateId value:<" + applyStateId + ">");
        }
        else
        {
            logger.info("[setter] setApplyStateId");
        }

        this.applyStateId = applyStateId;
    }    

    /**
     * Gets the permissions of the "Permissions" collection.
     */
    public Permissions getPermissions()
    {
        logger.info("[getter] getPermissions");
        return getPermissions( "Permissions" );
    }


    /**
     * Gets the permissions of the given collection type; only "Permissions" is accepted.
     */
    public Permissions getPermissions( String collectionType )
    {
        logger.info("[getter] getPermissions");
        // A null collectionType throws NullPointerException. Any name other than exactly
        // "Permissions", compared case sensitively, throws IllegalArgumentException.
        if(collectionType.compareTo("Permissions") == 0)       
            return this.permissions;
        else
        {
            Locale locale = java.util.Locale.getDefault();
            throw (IllegalArgumentException) ExceptionUtil.logMe(
                new IllegalArgumentException( WcmString.localize(
                    locale, "api.SecurityTemplateImpl.getPermissions", "The specified permissions collection type is invalid.")));
        }
    }

    /**
     * Sets the permissions of the "Permissions" collection.
     */
    public void setPermissions( Permissions permissions )
    {

        if( logger.isDebugEnabled() )
        {
            logger.debug("[setter] setPermissions value:<" + permissions + ">");
        }
        else
        {
            logger.info("[setter] setPermissions");
        }

        setPermissions( permissions, "Permissions" );
    }

    /**
     * Sets the permissions of the given collection type; only "Permissions" is accepted.
     */
    public void setPermissions( Permissions permissions, String collectionType )
    {
        isDirty = true;
        if( logger.isDebugEnabled() )
        {
            logger.debug("[setter] setPermissions permissions:<" + permissions + ">" +
                " collectionType:<" +collectionType + ">" );
        }
        else
        {
            logger.info("[setter] setPermissions");
        }

        // The object is marked dirty before the type check, so an invalid type still leaves it
        // dirty.
        if(collectionType.compareTo("Permissions") == 0)
            this.permissions = permissions;
        else
        {
            Locale locale = java.util.Locale.getDefault();
            throw (IllegalArgumentException) ExceptionUtil.logMe(
                new IllegalArgumentException( WcmString.localize(
                    locale, "api.SecurityTemplateImpl.setPermissions", "The specified permissions collection type is invalid.")));
        }
    }


   // get/set of the permissions as a Vector are used by marshalling
   public Vector getPermsVector()
   {
   	// Returns null when no permissions are set. Otherwise it copies the elements into a new Vector
   	// in iteration order.
   	return permissions2Vector(permissions);
   }
	
   public void setPermsVector( Vector permissions )
   {
   	// Unmarshalling drops every permission whose grantee type is 0 and does not change the dirty
   	// flag.
   	this.permissions = vector2Permissions(permissions);
   }
   //

   // get/set of the permission descriptions as a Vector are used by marshalling
   public Vector getTemplatePermissionDescriptionsAsVector()
   {
   	return permissionDescriptions2Vector(templatePermissionDescriptions);
   }
	
   public void setTemplatePermissionDescriptionsAsVector( Vector permissions )
   {
   	// Unmarshalling replaces the descriptions without marking the object dirty.
   	this.templatePermissionDescriptions = vector2PermissionDescriptions(permissions);
   }

    /**
     * Gets the object-type ID of the SecurityTemplate object that this
     * SecurityTemplate is used to copy.
     *
     * @return the object-type ID of the SecurityTemplate object that this
     *         SecurityTemplate is used to copy.
     */
    public String getClassId()
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug("[getter] getClassId value:<" + this.classId + ">");
        }
        else
        {
            logger.info("[getter] getClassId");
        }
       
        return this.classId;
    }    
    /**
     * Sets the object-type ID of the SecurityTemplate object that this
     * SecurityTemplate is used to copy.
     *
     * @param idClass the object-type ID of the SecurityTemplate object that
     * this SecurityTemplate is used to copy.
     */
    public void setClassId(String idClass)
    {
        isDirty = true;

        if( logger.isDebugEnabled() )
        {
            logger.debug("[setter] setClassId value:<" + idClass + ">");
        }
        else
        {
            logger.info("[setter] setClassId");
        }

        this.classId = idClass;
    }    

    /**
     * Sets the value of whether this SecurityTemplateImpl is dirty. The
     * value is true if this object's contents have changed (ie. a set
     * method has been called).
     *
     * @param isDirty The value whether this SecurityTemplateImpl is dirty.
     */
    public void setIsDirty(boolean isDirty)
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug("[setter] setIsDirty value:<" + isDirty + ">");
        }
        else
        {
            logger.info("[setter] setIsDirty");
        }

        this.isDirty = isDirty;
    }

    /**
     * Gets the value whether this SecurityTemplate is dirty. The value is true
     * if this object's contents have changed (ie. a set method has been
     * called).
     *
     * @return The value whether this SecurityTemplate is dirty.
     */
    public boolean isDirty()
    {
        logger.info("[enter] isDirty");
        return isDirty;
    }


    /**
     * Sets the value containing the permission descriptions available to
     * this security template.
     *
     * @param templatePermissionDescriptions the value containing the
     * permission descriptions available to this template.
     *
     * @see SecurityTemplateImpl
     */
	public void setTemplatePermissionDescriptions( PermissionDescriptions templatePermissionDescriptions )
	{
	  if (logger.isDebugEnabled())
	  {
		 logger.debug(
					"[setter] setTemplatePermissionDescriptions value:<" +
					templatePermissionDescriptions + ">");

	  }
	  else
	  {
		 logger.info("[setter] setTemplatePermissionDescriptions");
	  }

	  this.templatePermissionDescriptions = templatePermissionDescriptions;
	}

    /**
     * Gets the value containing the permission descriptions available to
     * this security template.
     *
     *
     * @see PermissionDescriptions
     * @see SecurityTemplate
     * @return the value containing the permission descriptions available
     *          to this template.
     */
    public PermissionDescriptions getTemplatePermissionDescriptions()
	{
	  if (logger.isDebugEnabled())
	  {
		 logger.debug(
					"[getter] getTemplatePermissionDescriptions value:<" +
					this.templatePermissionDescriptions + ">");

	  }
	  else
	  {
		 logger.info("[getter] getTemplatePermissionDescriptions");
	  }

	  return this.templatePermissionDescriptions;
	}

    /**
     * Determines the dirty state.
     */
    private boolean isDirty = false;

    /*
     * Instance Variables. All variables are private
     */
      private String     displayName;
      private boolean     isEnabled = true;
      private String     applyStateId;
      private Permissions permissions;
      private String      classId;
      private PermissionDescriptions templatePermissionDescriptions;

	// serialized field names
	
	private static final long serialVersionUID = -4846791583317622779L;
	
	private static final String DISPLAY_NAME = "displayName";
	private static final String ID_CLASS = "idClass";
	private static final String IS_ENABLED = "isEnabled";
	private static final String APPLY_STATE_ID = "applyStateId";
	private static final String PERMISSIONS = "permissions";
   private static final String IS_DIRTY = "isDirty";
   private static final String TEMPLATE_PERMISSION_DESCRIPTIONS = "templatePermissionDescriptions";
	private static final String IBMAP = "ibmap";
	/**
	 * Only the two booleans and one HashMap are stream fields. All object-valued state travels
	 * inside the map, so the stream layout does not depend on the declared instance fields.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
		{ new ObjectStreamField(IS_ENABLED, boolean.class),
          new ObjectStreamField(IS_DIRTY, boolean.class),
		  new ObjectStreamField(IBMAP, HashMap.class) };	
	
	protected Object readResolve() throws ObjectStreamException
	{
		
		// Deserialization hands back a template built by the factory, not the instance that was
		// read. The setters below all mark it dirty, so the dirty flag must be restored last to
		// keep the state that was serialized.
		SecurityTemplate st = ObjectFactory.getSecurityTemplate(classId, applyStateId );
		st.setDisplayName( displayName);
		st.setIsEnabled(isEnabled);
		st.setPermissions(permissions, "Permissions");
		
      ((SecurityTemplateImpl)st).setTemplatePermissionDescriptions(templatePermissionDescriptions);
      ((SecurityTemplateImpl)st).setIsDirty(isDirty);
      

		return st;
	}



	private void writeObject(ObjectOutputStream s) 
		throws IOException
	{
		ObjectOutputStream.PutField pf = s.putFields();
		HashMap ibmap = new HashMap();
			
		ibmap.put(DISPLAY_NAME, displayName);
		ibmap.put(ID_CLASS, classId);
		ibmap.put(APPLY_STATE_ID, applyStateId);
		ibmap.put(PERMISSIONS, permissions);
      ibmap.put(TEMPLATE_PERMISSION_DESCRIPTIONS, templatePermissionDescriptions);
	
		// Primitives are written as fields because the map holds objects only.
		pf.put(IS_ENABLED, isEnabled );
      pf.put(IS_DIRTY, isDirty );
		pf.put(IBMAP, ibmap);
	
		s.writeFields();
	}

	private void readObject(ObjectInputStream s)
		 throws IOException, ClassNotFoundException
	{
		ObjectInputStream.GetField gf = s.readFields();
		// A stream that lacks the map makes the reads below throw NullPointerException.
		HashMap ibmap = (HashMap)gf.get(IBMAP, null);
	
		// object values are read from the ibmap
		this.displayName = (String)ibmap.get(DISPLAY_NAME);
		this.classId = (String)ibmap.get(ID_CLASS);
		this.applyStateId = (String)ibmap.get(APPLY_STATE_ID);
		this.templatePermissionDescriptions =(PermissionDescriptions)ibmap.get(TEMPLATE_PERMISSION_DESCRIPTIONS);
		this.permissions = (Permissions)ibmap.get(PERMISSIONS);
		
		// primitive types are stored as serialized fields, not in the ibmap
		this.isEnabled = gf.get(IS_ENABLED, false);
      this.isDirty = gf.get(IS_DIRTY,false);
	}

	/**
	 * Create a PropertyDescriptor for indirect/conduit serialization
	 */
	protected final static PropertyDescriptor[] pds = initPds();
	/**
	 * tell beaninfo introspection which of our methods are serialization getters & setters.
	 */
	private static PropertyDescriptor[] initPds()
	{
		try {
			// Each PropertyDescriptor checks its accessors when built; renaming or removing one
			// throws IntrospectionException, and that failure happens during class initialization.
			return new PropertyDescriptor[] {
				new PropertyDescriptor( "displayName", SecurityTemplateImpl.class),
				new PropertyDescriptor( "applyStateId", SecurityTemplateImpl.class),
				new PropertyDescriptor( "isEnabled", SecurityTemplateImpl.class),
				new PropertyDescriptor( "permissions", SecurityTemplateImpl.class, "getPermsVector", "setPermsVector" ),
				new PropertyDescriptor( "classId", SecurityTemplateImpl.class, "getClassId", "setClassId" ),
            new PropertyDescriptor( "templatePermissionDescriptions", SecurityTemplateImpl.class, null, "setTemplatePermissionDescriptionsAsVector" )
			};
		}
		catch (IntrospectionException e)
		{
			ExceptionUtil.logCatch(e);
			Locale locale = java.util.Locale.getDefault();
			throw ExceptionUtil.reflectionDisaster(SecurityTemplateImpl.class.getName(), "initPds " + e.getLocalizedMessage(), locale);
		}
	}

   // help marshall permissions
	private static Vector permissions2Vector( Permissions perms )
	{
		if( perms == null )
		{
			return null;
		}
		else
		{
			Vector vPerms = new Vector();
			Iterator iter = perms.iterator();
			while ( iter.hasNext() )
			{
				Permission p = (Permission)iter.next();
				vPerms.add(p);
			}
			return vPerms;
		}
	}

	private static Permissions vector2Permissions( Vector vPerms )
	{
		if( vPerms == null )
		{
			return null;
		}
		Permissions newPerms = ObjectFactory.getPermissions();

		Iterator iter = vPerms.iterator();
		while ( iter.hasNext() )
		{
			Permission p = (Permission)iter.next();
			// skip permissions whose grantee type is 0
			if( p.getGranteeType() != 0 )
			{
			    newPerms.add(p);
			}
		}
		return newPerms;
	}
   //
	private static Vector permissionDescriptions2Vector( PermissionDescriptions permissionDescriptions )
	{
		if( permissionDescriptions == null )
		{
			return null;
		}
		else
		{
			Vector vPerms = new Vector();
			Iterator iter = permissionDescriptions.iterator();
			while ( iter.hasNext() )
			{
				AccessPermissionDescription p = (AccessPermissionDescription)iter.next();
				vPerms.add(p);
			}
			return vPerms;
		}
	}

	private static PermissionDescriptions vector2PermissionDescriptions( Vector vPermissionDescriptions )
	{
		PermissionDescriptions newPerms = new PermissionDescriptionsImpl();

		Iterator iter = vPermissionDescriptions.iterator();
		while ( iter.hasNext() )
		{
			AccessPermissionDescription p = (AccessPermissionDescription)iter.next();
			newPerms.add(p);
		}
		return newPerms;
	}

   /** The logger local to the class. */
   private static final Logger logger = Logger.getLogger( SecurityTemplateImpl.class );   
}
