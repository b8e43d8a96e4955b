package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.AuditDefinition;
import com.fentanix.wcm.api.AuditDefinitions;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;

import java.util.Vector;

/**
 * The ClassDescImpl class is an implementation of
 * <code>com.fentanix.wcm.api.ClassDescription</code>.
 * A ClassDescription gives
 * properties that relate to a class that can be a property of an object.
 *
 * @see com.fentanix.wcm.api.ClassDescription
 */
class ClassDescImpl extends BaseObjectImpl
        implements ClassDescription
{
	// methods

	/**
	 * Constructor for a ClassDescription object
	 *
	 * @param boi base object
	 */
	protected ClassDescImpl(BaseObjectImpl boi)
	{
		// super(boi) must be the first statement, so logging can only come after it.
		super(boi);

		if(logger.isDebugEnabled())
		{
			logger.debug("[enter] ClassDescImpl BaseObjectImpl:<"+boi+">");
		}
		else
		{
			logger.info("[enter] ClassDescImpl");
		}

		// Tags the object as a ClassDescription for serialization.
		setSerializationObjectType("ClassDescription");
	
		logger.info("[exit] ClassDescImpl");
	}

	/**
	 * This method returns all the PropertyDescriptions for the ClassDescription.
	 *
	 * @return PropertyDescriptions
	 */
    
	public PropertyDescriptions
    getPropertyDescriptions()
	{

		logger.info("[getter] getPropertyDescriptions");

		// The no-argument form always asks for the full list.
		return getPropertyDescriptions(true);
	}

	/**
	 * This method returns all the PropertyDescriptions for the 
	 * ClassDescription and only the property attributes listed in the passed array.
	 * 
	 * @return collection (PropertyDescriptions) of PropertyDescription items
	 * @param propNames only the attributes listed are returned (if 
	 * attribute exists, else not). For example,
	 * getPropertyDescriptions(new String[] {"Id", "IsReadOnly"}).
	 */
	public PropertyDescriptions
    getPropertyDescriptions(String[] propNames)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("[getter] getPropertyDescriptions value:<"
					                + Util.arrayAsString(propNames) + ">");
		}
		else
		{
			logger.info("[getter] getPropertyDescriptions");
		}

		// Always true here; in this form only propNames narrows the result.
		boolean getAll = true;

		// Unlike the other calls in this class, this one goes through the Library command and
		// names this class explicitly by its id, in a one-element Vector under
		// "classDescriptions".
		RemoteCommand rCmd = getRemoteCommandObject("Library",
                                                   "GetPropertyDescriptions");

		Vector vt = new Vector();
		vt.add(this.getId());

		rCmd.addParameter("classDescriptions",
		                  Vector.class, 
		                  vt);

		// Only the listed attributes come back, and names the server does not have are left out.
		rCmd.addReturnProperties(propNames);

		rCmd.addParameter("getAll", getAll);

		// The cast holds only if executeExpectingBOs returns a PropertyDescriptions for the
		// PropertyDescription element class.
		return (PropertyDescriptions)rCmd.executeExpectingBOs(this,
                                                                PropertyDescription.class,false);                                                              
	}


	/**
	 * This method returns all the PropertyDescriptions for the ClassDescription.
	 *
	 * @param getAll flag to determine if the collection will contain all
	 * properties or a shortened list.
	 *
	 * @return PropertyDescriptions
	 */
	public PropertyDescriptions
    getPropertyDescriptions(boolean getAll)
	{

		if(logger.isDebugEnabled())
		{
			logger.debug("[getter] getPropertyDescriptions value:<"
					                      + getAll + ">");
		}
		else
		{
			logger.info("[getter] getPropertyDescriptions");
		}
		// Goes through the object store instead of a RemoteCommand, with a collection that holds
		// only this description.
		BaseObjectsImpl classDescriptions = new BaseObjectsImpl();
		classDescriptions.add(this);
        
        ObjectStore objLib = this.getObjectStore();
		return objLib.getPropertyDescriptions(classDescriptions, getAll);
	}

	/**
	 * getPropertyDescriptionsXML - This method returns an XML document 
	 * containing PropertyDescriptions for the ClassDescription.
	 * @return String representing a list of PropertyDescriptions' XML
	 * @param propNames the property attributes to return.
	 */
	public String
    getPropertyDescriptionsXML(String[] propNames)
       {

        if(logger.isDebugEnabled())
        {
            logger.debug("[getter] getPropertyDescriptionsXML value:<"
                     + Util.arrayAsString(propNames) + ">");
        }
        else
        {
            logger.info("[getter] getPropertyDescriptionsXML");
        }

        // The XML form defaults getAll to true, like the non-XML form.
        return getPropertyDescriptionsXML(propNames, true);    
    }


	/**
	 * getPropertyDescriptionsXML - This method returns an XML String of all 
	 * PropertyDescriptions for the ClassDescription and only the property attributes 
	 * listed in the passed array.
	 * @param propNames the property attributes to return.
	 * @param getAll flag to determine if the collection will contain all
	 * properties or a shortened list.
	 * @return String representing a list of PropertyDescriptions' XML
	 */
	public String
    getPropertyDescriptionsXML(String[] propNames, boolean getAll)
       {

        if(logger.isDebugEnabled())
        {
            logger.debug("[getter] getPropertyDescriptionsXML"
                   + " propNames:<" + Util.arrayAsString(propNames) + ">"
                   + " getAll:<" + getAll + ">");

        }
        else
        {
            logger.info("[getter] getPropertyDescriptionsXML");
        }
		RemoteCommand rCmd = getRemoteCommandObject("ClassDescription",
                                                   "GetPropertyDescriptionsXML");

		rCmd.addReturnProperties(propNames);

		rCmd.addParameter("getAll", getAll);

		return rCmd.executeExpectingXML();
    }
    


	/**
	 * This method returns the default Permissions on this ClassDescription,
	 * using the collection type "Permissions".
	 *
	 * @return Permissions
	 */
	public Permissions
    getDefaultPermissions()
	{
		logger.info("[getter] getDefaultPermissions");

		// Defaults the collection type to "Permissions".
		return getDefaultPermissions("Permissions");
	}

	/**
	 * This method returns the default Permissions on this ClassDescription.
	 *
	 * @param collectionType collection type of the returned Permissions
	 * @return Permissions
	 */
	public Permissions
    getDefaultPermissions(String collectionType)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("[getter] getDefaultPermissions value:<"
					                      + collectionType + ">");
		}
		else
		{
			logger.info("[getter] getDefaultPermissions");
		}
    
		RemoteCommand rCmd = getRemoteCommandObject("ClassDescription",
                                                  "GetDefaultPermissions");

		rCmd.addParameter("CollectionType",
		                   String.class,
		                   collectionType);
	    
	    return rCmd.executeExpectingPermissions();
	}

	/**
	 * This method returns an XML document containing the default 
	 * Permissions on this Class Description.
	 * <p>
	 * @return Permissions XML
	 */
	public String
	getDefaultPermissionsXML()
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("[getter] getDefaultPermissionsXML");
		}
		else
		{
			logger.info("[getter] getDefaultPermissionsXML");
		}
		RemoteCommand rCmd = getRemoteCommandObject("ClassDescription",
				                                   "GetDefaultPermissionsXML");

		return rCmd.executeExpectingXML();

	}

	/**
	 * determines if the class description is a subclass of the class
	 * identified by the input parameter.
	 *
	 * @param className name of the class to test for
	 *
	 * @return true if it is a subclass
	 */
	public boolean isSubclassOf(String className)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("[enter] isSubclassOf className:<"
					+ className + ">");
		}
		else
		{
			logger.info("[enter] isSubclassOf");
		}
        
		RemoteCommand rCmd = getRemoteCommandObject("ClassDescription",
                                                   "IsSubclassOf");

		rCmd.addParameter("classid",
                           String.class,
                           className);

		// Written before the remote call runs, so it shows up even when the call throws.
		logger.info("[exit] isSubclassOf");
        
		return rCmd.executeExpectingBoolean();
	}

	/**
	 * determines if the class description can be instantiated by the user
	 * directly.
	 *
	 * @return true if it can be instantiated by the user
	 */
	public boolean isInstantiableByUser()
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("[enter] isInstantiableByUser");
		}
		else
		{
			logger.info("[enter] isInstantiableByUser");
		}

		RemoteCommand rCmd = getRemoteCommandObject("ClassDescription",
				                                   "IsInstantiableByUser");


		// Logged before execution; the command needs no parameters beyond this object.
		logger.info("[exit] isInstantiableByUser");

		return rCmd.executeExpectingBoolean();
	}

	/**
	 * This method retrieves the auditing definitions on this ClassDescription.  
	 * @param incInherited if true, inherited auditing definitions are returned.
	 * If false, the definitions that were set on this class are returned.<p>
	 *
	 * @return AuditDefinitions
	 *
	 */
	public AuditDefinitions
	getAuditDefinitions(boolean incInherited)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("[enter] getAuditDefinitions incInherited:<"
					+ incInherited + ">");
		}
		else
		{
			logger.info("[enter] getAuditDefinitions");
		}

		RemoteCommand rCmd = getRemoteCommandObject("ClassDescription",
		"GetAuditDefinitions");

		// true adds inherited definitions to those set on this class.
		rCmd.addParameter("includeInherited", incInherited);

		return (AuditDefinitions)rCmd.executeExpectingBOs(this,
		AuditDefinition.class,false);
	}

	/**
	 * getRegisteredEventsXML - This method returns an XML document 
	 * containing the registered events for the ClassDescription.
	 * @return String representing a list of RegisteredEvents' XML
	 */
	public String
	getRegisteredEventsXML()
	{

		if(logger.isDebugEnabled())
		{
			logger.debug("[getter] getRegisteredEventsXML");
		}
		else
		{
			logger.info("[getter] getRegisteredEventsXML");
		}

		RemoteCommand rCmd = getRemoteCommandObject("ClassDescription",
				"GetRegisteredEventsXML");

		return rCmd.executeExpectingXML();
	}

	private static final Logger logger
		= Logger.getLogger(ClassDescImpl.class);
}
