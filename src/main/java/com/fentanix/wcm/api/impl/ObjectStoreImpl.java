package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.ContainableObject;
import com.fentanix.wcm.api.CreatableObject;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Documents;
import com.fentanix.wcm.api.EventAction;
import com.fentanix.wcm.api.EventActions;
import com.fentanix.wcm.api.FeatureAddOn;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.PublishRequest;
import com.fentanix.wcm.api.PublishRequestFilter;
import com.fentanix.wcm.api.PublishRequests;
import com.fentanix.wcm.api.SecurityPolicies;
import com.fentanix.wcm.api.SecurityPolicy;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.StoredSearch;
import com.fentanix.wcm.api.StoredSearches;
import com.fentanix.wcm.api.StyleTemplate;
import com.fentanix.wcm.api.StyleTemplates;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.WorkflowDefinition;
import com.fentanix.wcm.api.WorkflowDefinitions;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Implementation of interface ObjectStore
 *
 * @exclude
 */
public class ObjectStoreImpl
    extends BaseObjectImpl
    implements ObjectStore, SessionAware
{
    /**************************
     * constructor
     * Creates an ObjectStoreImpl from the given BaseObjectImpl.
     *
     * @param boi The BaseObjectImpl.
     **************************/
    protected ObjectStoreImpl( BaseObjectImpl boi )
    {
        super(boi);
        // Arguments are logged only at debug level. Otherwise just the entry is logged at info, so
        // argument toString calls are skipped.
        if (logger.isDebugEnabled())
            logger.debug("[enter] " +"ObjectStoreImpl" +" BaseObjectImpl:<" + boi + ">");
        else logger.info("[enter] " +"ObjectStoreImpl" );

        // the base class default serialization type does not fit an object store
        setSerializationObjectType( "Library" );
        // An object store is its own store; this must follow super(boi), which runs first in any
        // case.
        setObjectStore(this);

        logger.info("[exit] " +"ObjectStoreImpl" );
    }

    /**************************
     * Returns the object store with the null GUID.
     * @param 	s the session
     * @return 	ObjectStore
     **************************/
    public static ObjectStore getNullGuidObjectStore( Session s )
    {
        // The id passed is the all-zero GUID in braces; the session decides which store it
        // resolves to.
        return ObjectFactory.getObjectStore( "{00000000-0000-0000-0000-000000000000}", s );
    }

    /**************************
     * @return ID of this class, as a string
     **************************/
    @Override
    public String getClassId()
    {
        logger.info("[getter] " +"getClassId" );
        // Constant class id, returned the same for every instance.
        return "{01A3A8A9-7AEC-11D1-A31B-0020AF9FBB1C}";
    }


    /*
     * Fetches the CVLs; when justOne is set, only the first one is returned.
     */
    protected Object getChoiceLists(Vector cvlids, int depth, boolean justOne)
    {
        // The command is held, not released, after execution, because postProcessResults below
        // needs it. giveBackRemoteCommand must stay after any post-processing.
        RemoteCommand rCmd = getRemoteCommandObjectAndHoldIt( "Library", "GetCVLValues", getSession() );
        try
        {
            // If argument 'cvlids' is null, the returned CVLs will contain all the
            // CVLs in the object store.
            if (cvlids != null)
                rCmd.addParameter( "cvlids", cvlids );
            rCmd.addParameter( "depth", Integer.class, new Integer(depth) );
            // The result is typed as Object because it is either the whole ChoiceLists collection or,
            // when justOne is set, the single element at index zero picked out below.
            Object cl = rCmd.executeExpectingBOs(this, ChoiceList.class, false);
            if (justOne)
            {
                // Picks the element at index zero (PostProcessor.integerZero) from the collection just
                // returned. Which list that is depends on the server's order.
                cl = rCmd.postProcessResults(null, PostProcessor.nthOfBOs, new Object[]{(BaseObjects)cl, PostProcessor.integerZero}, false);
            }
            return cl;
        }
        finally
        {
            rCmd.giveBackRemoteCommand();
        }
    }

    /**
     * Retrieves an object containing all or some of the CVLs in the object store
     * from the server. If <code>cvlids</code> is <code>null</code>, all the CVLs will be
     * retrieved from the server.
     *
     * @param cvlids vector containing the IDs/names of the CVLs to be retrieved
     * @param depth an integer indicating the depth to retrieve
     * @return the object containing the CVLs
     */
    public ChoiceLists getChoiceLists( Vector cvlids, int depth )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getChoiceLists" + " cvlids:<" + cvlids + ">" + " depth:<" + depth + ">" );
        else logger.info("[getter] " +"getChoiceLists" );
        return (ChoiceLists)getChoiceLists( cvlids, depth, false );
    }

    /**
     * Retrieves an XML string containing all or some of the CVLs in the object store
     * from the server. If <code>cvlids</code> is <code>null</code>, all the CVLs will be
     * retrieved from the server.
     *
     * @param cvlids vector containing the IDs/names of the CVLs to be retrieved
     * @param depth an integer indicating the depth to retrieve
     * @return an XML string representing the CVLs
     */
    public String getChoiceListsXML( Vector cvlids, int depth )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getChoiceListsXML" + " cvlids:<" + cvlids + ">" + " depth:<" + depth + ">" );
        else logger.info("[getter] " +"getChoiceListsXML" );
        // A plain command is used here because nothing follows execution. Only
        // getChoiceLists(Vector, int, boolean) needs to hold one.
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetCVLValuesXML" );
        // If argument 'cvlids' is null, the returned CVLs will contain all the
        // CVLs in the object store.
        if (cvlids != null)
            rCmd.addParameter( "cvlids", Vector.class, cvlids );
        rCmd.addParameter( "depth", Integer.class, new Integer(depth) );
        return rCmd.executeExpectingXML();
    }

    /**
     * Retrieves all of the property descriptions in the type tree of
     * the given class descriptions from the server in XML format.
     *
     * @param classDescs ClassDescriptions collection of type descriptions
     * @return String containing all the retrieved property descriptions in XML format
     */
    public String getPropertyDescriptionsXML( ClassDescriptions classDescs )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPropertyDescriptionsXML" + " value:<" + classDescs + ">" );
        else logger.info("[getter] " +"getPropertyDescriptionsXML" );
        return getPropertyDescriptionsXML(classDescs, true);
    }

    /**
     * Retrieves property descriptions in the type tree of
     * the given class descriptions from the server in XML format.
     *
     * @param classDescs ClassDescriptions collection of type descriptions
     * @param getAll boolean to indicate whether to recursively get descriptions for all types.
     * When this argument is <code>false</code>, only the given class descriptions
     * should be defined.
     * @return String containing the retrieved property descriptions in XML format
     */
    public String getPropertyDescriptionsXML( ClassDescriptions classDescs, boolean getAll )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPropertyDescriptionsXML" + " classDescs:<" + classDescs + ">" + " getAll:<" + getAll + ">" );
        else logger.info("[getter] " +"getPropertyDescriptionsXML" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetPropertyDescriptionsXML" );
        Vector vt = new Vector();
        // classDescs must be non-null; it is iterated with no null check.
        for (Iterator it = classDescs.iterator(); it.hasNext();)
        {
            ClassDescription cd = (ClassDescription)it.next();
            vt.add( cd.getId() );
        }
        rCmd.addParameter( "classDescriptions", Vector.class, vt );
        rCmd.addParameter( "getAll", getAll );
        return rCmd.executeExpectingXML();
    }

    /**
     * Retrieves an object storing all of the property descriptions in the type tree of
     * the given array.
     *
     * @param objTypes array of integers specifying the types of information to be returned
     * @return String object containing the retrieved property description objects in XML format
     */
    public String getPropertyDescriptionsXML( int[] objTypes )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPropertyDescriptionsXML" + " value:<" + Util.intArrayAsString(objTypes) + ">" );
        else logger.info("[getter] " +"getPropertyDescriptionsXML" );
        return getPropertyDescriptionsXML(objTypes, true);
    }

    /**
     * Retrieves an object storing the propery descriptions in the type tree of
     * the given array.
     *
     * @param objTypes array of integers specifying the types of information to be returned.
     * @param getAll boolean to indicate whether to recursively get descriptions for all types.
     * When this argument is <b>false</b>, only the given class descriptions
     * should be defined.
     * @return String object containing the retrieved property description objects in XML format
     */
    public String getPropertyDescriptionsXML( int[] objTypes, boolean getAll )

    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPropertyDescriptionsXML" + " objTypes:<" + Util.intArrayAsString(objTypes) + ">" + " getAll:<" + getAll + ">" );
        else logger.info("[getter] " +"getPropertyDescriptionsXML" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetPropertyDescriptionsXML" );
        // getPropDescTypes changes objTypes in place, so the caller's array holds the translated
        // codes after this call.
        rCmd.addParameter("objTypesReturned", getPropDescTypes(objTypes));
        rCmd.addParameter( "getAll", getAll );
        return rCmd.executeExpectingXML();
    }

    /**
     * Retrieves an object containing all of the type descriptions accessible to the user.
     *
     * @return a ClassDescriptions collection object containing all retrieved class descriptions.
     */
    public ClassDescriptions getClassDescriptions()
    {
        logger.info("[getter] " +"getClassDescriptions" );
        // Delegates with the collection from ObjectFactory.getClassDescriptions() and getAll true.
        return getClassDescriptions( ObjectFactory.getClassDescriptions() );
    }


    /**
     * Retrieves an object containing all of the type descriptions accessible to the user.
     *
     * @param getAll boolean to indicate whether to recursively get descriptions for all types.
     * @return a ClassDescriptions collection object containing all retrieved class descriptions.
     */
    public ClassDescriptions getClassDescriptions( boolean getAll )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptions" + " value:<" + getAll + ">" );
        else logger.info("[getter] " +"getClassDescriptions" );
        // An empty type array is passed, not null, so "objTypesReturned" is always sent.
        return getClassDescriptions(new int[]{}, getAll);
    }

    /**
     * Retrieves an object storing all of the property descriptions in the type tree of
     * the given array of types.
     *
     * @param objTypes int array of of the types to retrieve property descriptions for.
     * @return A PropertyDescriptions collection containing all of the retrieved property description objects.
     */
    public PropertyDescriptions getPropertyDescriptions( int[] objTypes )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPropertyDescriptions" + " value:<" + Util.intArrayAsString(objTypes) + ">" );
        else logger.info("[getter] " +"getPropertyDescriptions" );
        return getPropertyDescriptions(objTypes, true);
    }

    /**
     * Retrieves an object storing the property descriptions in the type tree of
     * the given array of types from the server.
     *
     * @param objTypes int array of of the types to retrieve property descriptions for.
     * @param getAll boolean to indicate whether to recursively get descriptions for all types.
     * When this argument is <b>false</b>, only the given class descriptions
     * should be defined.
     * @return A PropertyDescriptions collection containing the retrieved property description objects.
     */
    public PropertyDescriptions getPropertyDescriptions( int[] objTypes, boolean getAll )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPropertyDescriptions" + " objTypes:<" + Util.intArrayAsString(objTypes) + ">" + " getAll:<" + getAll + ">" );
        else logger.info("[getter] " +"getPropertyDescriptions" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetPropertyDescriptions" );
        // getPropDescTypes changes objTypes in place, so the caller's array holds the translated
        // codes after this call.
        rCmd.addParameter("objTypesReturned", getPropDescTypes(objTypes));
        rCmd.addParameter( "getAll", getAll );

        return (PropertyDescriptions)rCmd.executeExpectingBOs(this, PropertyDescription.class, false);
    }

    /**
     * Retrieves an object storing the property descriptions in the type tree of
     * the given ClassDescriptions Collection from the server.
     *
     * @param classDescs ClassDescription Collection of of the types to retrieve property descriptions for.
     * @return A PropertyDescriptions collection containing the retrieved property description objects.
     */
    public PropertyDescriptions getPropertyDescriptions( ClassDescriptions classDescs )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPropertyDescriptions" + " value:<" + classDescs + ">" );
        else logger.info("[getter] " +"getPropertyDescriptions" );
        return getPropertyDescriptions(classDescs, true);
    }

    /**
     * Retrieves an object storing the property descriptions in the type tree of
     * the given ClassDescriptions collection
     *
     * @param classDescs ClassDescriptions collection of the types to retrieve property descriptons for.
     * @param getAll boolean to indicate whether to recursively get descriptions for all types.
     * When this argument is <b>false</b>, only the given class descriptions
     * should be defined.
     * @return A PropertyDescriptions collection containing all of the retrieved property description objects.
     */
    public PropertyDescriptions getPropertyDescriptions( ClassDescriptions classDescs, boolean getAll )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPropertyDescriptions" + " classDescs:<" + classDescs + ">" + " getAll:<" + getAll + ">" );
        else logger.info("[getter] " +"getPropertyDescriptions" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetPropertyDescriptions" );

        Vector vt = new Vector();
        // classDescs must be non-null; it is iterated with no null check.
        for (Iterator it = classDescs.iterator(); it.hasNext();)
        {
            ClassDescription cd = (ClassDescription)it.next();
            vt.add( cd.getId() );
        }
        rCmd.addParameter( "classDescriptions", Vector.class, vt );
        rCmd.addParameter( "getAll", getAll );

        return (PropertyDescriptions)rCmd.executeExpectingBOs(this, PropertyDescription.class, false);
    }


    /**
     * Retrieves an object containing all of the type descriptionsin the type tree of
     * the given array of types.
     *
     * @param objTypes int array of of the types to retrieve class descriptions for.
     * @return A ClassDescriptions collection containing all of the retrieved class description objects.
     */
    public ClassDescriptions getClassDescriptions( int[] objTypes )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptions" + " value:<" + Util.intArrayAsString(objTypes) + ">" );
        else logger.info("[getter] " +"getClassDescriptions" );
        return getClassDescriptions(objTypes, true);
    }

    /**
     * Retrieves an object containing the type description in the type tree of
     * the given array of types from the server.
     *
     * @param objTypes int array of of the types to retrieve class descriptions for.
     * @param getAll boolean to indicate whether to it to recursively get descriptions for all types.
     * When this argument is <b>false</b>, only the given class descriptions
     * should be defined.
     * @return A ClassDescriptions collection containing all of the retrieved class description objects.
     */
    public ClassDescriptions getClassDescriptions( int[] objTypes, boolean getAll )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptions" + " objTypes:<" + Util.intArrayAsString(objTypes) + ">" + " getAll:<" + getAll + ">" );
        else logger.info("[getter] " +"getClassDescriptions" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetClassDescriptions" );
        // Class descriptions send objTypes untranslated; only the property description methods
        // pass them through getPropDescTypes.
        rCmd.addParameter("objTypesReturned", objTypes);
        rCmd.addParameter( "getAll", getAll );
        return (ClassDescriptions)rCmd.executeExpectingBOs(this, ClassDescription.class, false);
    }


    /**
     * Retrieves an object containing the type descriptions in the type tree of
     * the given ClassDescriptions collection from the server.
     *
     * @param classDescs ClassDescriptions Collection of of the types to retrieve property descriptions for.
     * @return A ClassDescriptions collection containing the retrieved class description objects.
     */
    public ClassDescriptions getClassDescriptions( ClassDescriptions classDescs )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptions" + " value:<" + classDescs + ">" );
        else logger.info("[getter] " +"getClassDescriptions" );
        return getClassDescriptions(classDescs, true);
    }

    /**
     * Retrieves an object containing the property descriptions in the type tree of
     * the given ClassDescriptions collection from the server.
     *
     * @param classDescs ClassDescriptions Collection of of the types to retrieve property descriptions for.
     * @param getAll boolean to indicate whether to recursively get descriptions for all types.
     * When this argument is <b>false</b>, only the given class descriptions
     * should be defined.
     * @return A ClassDescriptions collection containing the retrieved class description objects.
     */
    public ClassDescriptions getClassDescriptions( ClassDescriptions classDescs, boolean getAll )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptions" + " classDescs:<" + classDescs + ">" + " getAll:<" + getAll + ">" );
        else logger.info("[getter] " +"getClassDescriptions" );
        return getClassDescriptions( classDescs, getAll, null );
    }

    /**
     * Retrieves an object containing the type descriptions in the type tree of
     * the given ClassDescriptions collection from the server.
     *
     * @param classDescs ClassDescriptions Collection of classes to fetch descriptions for
     * @param getAll boolean dictating the depth
     * @param propNames List of property names to return
     * @return A ClassDescriptions object containing classDescriptions
     */
    public ClassDescriptions getClassDescriptions( ClassDescriptions classDescs, boolean getAll, String[] propNames )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptions" + " classDescs:<" + classDescs + ">" + " getAll:<" + getAll + ">" + " propNames:<" + Util.arrayAsString(propNames) + ">" );
        else logger.info("[getter] " +"getClassDescriptions" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetClassDescriptions" );
        Vector v = new Vector();
        // Unlike the other ClassDescriptions overloads, this one accepts null and then sends an
        // empty vector of ids.
        if (classDescs != null)
        {
            Iterator iter = classDescs.iterator();
            ClassDescription pd = null;
            while (iter.hasNext())
            {
                pd = (ClassDescription)iter.next();
                v.add(pd.getId());
            }
        }
        rCmd.addParameter("classDescriptions", v);
        rCmd.addParameter( "getAll", getAll );
        // propNames is passed as given, including null, when called from the two-argument
        // overload.
        rCmd.addReturnProperties(propNames);
        return (ClassDescriptions)rCmd.executeExpectingBOs(this, ClassDescription.class, false);
    }

    /**
     * Retrieves an object containing the type description in the type tree of
     * the given ClassDescriptions collection from the server in XML format..
     *
     * @param classDescs ClassDescriptions Collection of of the types to retrieve property descriptions for.
     * @return A String object containing the retrieved class descriptions object in XML format.
     */
    public String getClassDescriptionsXML( ClassDescriptions classDescs )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptionsXML" + " value:<" + classDescs + ">" );
        else logger.info("[getter] " +"getClassDescriptionsXML" );
        return getClassDescriptionsXML(classDescs, true);
    }

    /**
     * Retrieves an object containing the type description in the type tree of
     * the given ClassDescriptions collection from the server in XML format.
     *
     * @param classDescs ClassDescriptions Collection of of the types to retrieve property descriptions for.
     * @param getAll boolean to indicate whether to recursively get descriptions for all types.
     * When this argument is <b>false</b>, only the given class descriptions
     * should be defined.
     * @return A String object containing the retrieved class descriptions object in XML format.
     */
    public String getClassDescriptionsXML( ClassDescriptions classDescs, boolean getAll )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptionsXML" + " classDescs:<" + classDescs + ">" + " getAll:<" + getAll + ">" );
        else logger.info("[getter] " +"getClassDescriptionsXML" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetClassDescriptionsXML" );
        Vector vt = new Vector();
        // classDescs must be non-null. Ids are sent as strings here, while the non-XML overloads
        // add getId() results as they are.
        for (Iterator it = classDescs.iterator(); it.hasNext();)
        {
            ClassDescription cd = (ClassDescription)it.next();
            vt.add( cd.getId().toString() );
        }
        rCmd.addParameter( "classDescriptions", Vector.class, vt );
        rCmd.addParameter( "getAll", getAll );
        return rCmd.executeExpectingXML();
    }

    /**
     * Retrieves an object storing the type descriptions in the type tree of
     * the given array in XML format.
     *
     * @param objTypes array of integers specifying the type(s) to fetch descriptions for.
     * @return XML String containing the class descriptions
     */
    public String getClassDescriptionsXML( int[] objTypes )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptionsXML" + " value:<" + Util.intArrayAsString(objTypes) + ">" );
        else logger.info("[getter] " +"getClassDescriptionsXML" );
        return getClassDescriptionsXML(objTypes, true);
    }

    /**
     * Retrieves an object containing the type descriptions in the type tree of
     * the given array in XML format.
     *
     * @param objTypes array of integers specifying the type(s) to fetch descriptions for.
     * @param getAll boolean to indicate whether to recursively get descriptions for all types.
     * When this argument is <b>false</b>, only the given class descriptions
     * should be defined.
     * @return String object containing the retrieved type description objects in XML format.
     */
    public String getClassDescriptionsXML( int[] objTypes, boolean getAll )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassDescriptionsXML" + " objTypes:<" + Util.intArrayAsString(objTypes) + ">" + " getAll:<" + getAll + ">" );
        else logger.info("[getter] " +"getClassDescriptionsXML" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetClassDescriptionsXML" );
        // As with getClassDescriptions, objTypes are sent here without getPropDescTypes
        // translation.
        rCmd.addParameter("objTypesReturned", objTypes);
        rCmd.addParameter( "getAll", getAll );
        return rCmd.executeExpectingXML();
    }

    /**
     * Retrieves the values of the properties
     * for the checked-out documents from the server.
     *
     * @param propNames array of strings specifying the properties
     * to be retrieved
     * @return String object containing the checked-out documents' property values in XML format
     */
    public String getCheckoutListXML( String[] propNames )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getCheckoutListXML" + " value:<" + Util.arrayAsString(propNames) + ">" );
        else logger.info("[getter] " +"getCheckoutListXML" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetCheckoutListXML" );
        rCmd.addReturnProperties( propNames );
        return rCmd.executeExpectingXML();
    }

    /**
     * Retrieves an object containing a list of the checked-out documents from
     * the server.
     *
     * @return Documents collection
     */
    public Documents getCheckoutList()
    {
        logger.info("[getter] " +"getCheckoutList" );
        // An empty property array is passed rather than null.
        return getCheckoutList(new String[]{});
    }



    /**
     * Retrieves an object containing a list of the checked-out documents from
     * the server.
     *
     * @param propNames Array of properties to return.
     * @return Documents collection of checked-out documents.
     */
    public Documents getCheckoutList(String[] propNames)
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getCheckoutList" + " value:<" + Util.arrayAsString(propNames) + ">" );
        else logger.info("[getter] " +"getCheckoutList" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetCheckoutList" );
        rCmd.addReturnProperties(propNames);
        return (Documents)rCmd.executeExpectingBOs(this, Document.class, false);

    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.ObjectStore#createObject(java.lang.String, com.fentanix.wcm.api.Properties, com.fentanix.wcm.api.Permissions)
     */
    public CreatableObject createObject( String classId, Properties props, Permissions acls )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[enter] " +"createObject" + " classId:<" + classId + ">" + " props:<" + props + ">" + " acls:<" + acls + ">" );
        else logger.info("[enter] " +"createObject" );
        logger.info("[exit] " +"createObject" );
        return (CreatableObject)callCreateObject( classId, props, acls, null, null );
    }

    /**
     * Creates an object with the given GUID.
     *
     * @param classId Class ID of the object being created.
     * @param props Properties for the object being created.
     * @param acls Permissions for the object being created.
     * @param GUID GUID for the object being created
     * @return CreatableObject object
     */
    public CreatableObject createObject( String classId, Properties props, Permissions acls, String GUID )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[enter] " +"createObject" + " classId:<" + classId + ">" + " props:<" + props + ">" + " acls:<" + acls + ">" );
        else logger.info("[enter] " +"createObject" );
        logger.info("[exit] " +"createObject" );
        return (CreatableObject)callCreateObject( classId, props, acls, null, GUID );
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.ObjectStore#createAndFileObject(java.lang.String, com.fentanix.wcm.api.Properties, com.fentanix.wcm.api.Permissions, com.fentanix.wcm.api.Folder)
     */
    public ContainableObject createAndFileObject( String classId, Properties props, Permissions acls, Folder folder )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[enter] " +"createAndFileObject" + " classId:<" + classId + ">" + " props:<" + props + ">" + " acls:<" + acls + ">" + " folder:<" + folder + ">" );
        else logger.info("[enter] " +"createAndFileObject" );
        // The folder is passed through Util.thisBaseObject first, and the non-null requirement
        // applies to that result.
        folder = (Folder)Util.thisBaseObject(folder);
        if (folder == null)
        {
            Locale locale = ((SessionImpl) getSession()).getLocale();
            throw (IllegalArgumentException) ExceptionUtil.logMe( new IllegalArgumentException(
                WcmString.localize(locale, "api.ObjectStoreImpl.createAndFileObject", "You must specify a non-null folder." )) );
        }
        logger.info("[exit] " +"createAndFileObjectl" );
        return (ContainableObject)callCreateObject( classId, props, acls, folder, null );
    }

    /**
     * Calls the server-side method to create an object.
     *
     * @param classId class Identification
     * @param props Properties collection
     * @param acls Permissions collection
     * @param folder Folder where the object will be filed
     * @param GUID GUID for the new object, or null
     * @return BaseObject
     */
    private BaseObject callCreateObject( String classId, Properties props, Permissions acls, Folder folder, String GUID )
    {
        // classId is checked before a command is built, so a null classId never reaches the
        // server. Its message is localized for the session's locale.
        if (classId == null)
        {
            Locale locale = ((SessionImpl) getSession()).getLocale();
            throw (IllegalArgumentException) ExceptionUtil.logMe( new IllegalArgumentException(
                WcmString.localize(locale, "api.ObjectStoreImpl.createObject", "You must specify a non-null classId." )) );
        }
        // The same server method serves all three create variants; they differ only in whether
        // "folder" and "GUID" are added.
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "CreateDocument" );
        rCmd.addParameter("classid", String.class, classId);
        rCmd.addParameterProperties( props );
        addPermissionsParameter( rCmd, acls, "Permissions" );
        // Only a non-null folder is sent. createObject always passes null here, and
        // createAndFileObject has already rejected null.
        if (folder != null)
            rCmd.addParameter( "folder", folder );
        // Only a non-null GUID is sent. The three-argument createObject passes null, so no GUID is
        // sent for it.
        if (GUID != null)
            rCmd.addParameter( "GUID", String.class, GUID );
        return rCmd.executeExpectingBO(this);
    }

    /**
     * Returns an array of supported mime types which are used for classifying
     * documents.
     *
     * @return String[] MIME types supported for classifying content
     */
    public String[] getClassifierMimeTypes()
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getClassifierMimeTypes" );
        else logger.info("[getter] " +"getClassifierMimeTypes" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetClassifierMimeTypes" );
        return rCmd.executeExpectingStringArray();
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.ObjectStore#getObject(int, java.lang.String)
     */
    public GettableObject getObject( int objectType, String id )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getObject" + " objectType:<" + objectType + ">" + " id:<" + id + ">" );
        else logger.info("[getter] " +"getObject" );

        // Type 0 treats id as an object path and fetches the object from the server straight away.
        // Any other type builds the object locally from id and type, and this branch issues no
        // remote command itself.
        if (objectType == 0)
        {
            RemoteCommand rCmd = getRemoteCommandObject( "Library", "FetchObject" );
            rCmd.addParameter( "objectPath", id );
            return (GettableObject)rCmd.executeExpectingBO(this);
        }
        else
        {
            String sParentClass = null;
            if (objectType == BaseObject.TYPE_PROPERTYDESCRIPTION)
                // the object may be of any subclass here
                sParentClass = "##ANYCLASSID##";

            // The parent class is null unless the type is 24, in which case it is the any-class
            // marker set above.
            BaseObjectImpl boi = new BaseObjectImpl(id, "", objectType, this, sParentClass, null);
            return (GettableObject)boi.asSpecificJavaType(getSession());
        }
    }

    /**
     * @param propNames Array of properties to return.
     * @return The XML for the top level folders in the Object Store
     */
    public String getTopFoldersXML( String[] propNames )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getTopFoldersXML" + " value:<" + Util.arrayAsString(propNames) + ">" );
        else logger.info("[getter] " +"getTopFoldersXML" );

        // The type filter uses the same code that getRootFolder passes to getObject. It lists the
        // root folder's containees, not every folder in the store.
        return getRootFolder().getContaineesXML(new int[]{2}, propNames);
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.ObjectStore#getRootFolder()
     */
    public Folder getRootFolder()
    {
        logger.info( "[exit] " +"getRootFolder" );
        // ROOT_FOLDER is "/", and type 2 is not 0, so it goes through the local-construction
        // branch of getObject as an id rather than as a fetched path. The cast to Folder relies on
        // asSpecificJavaType returning a Folder for this type.
        return (Folder) getObject( BaseObject.TYPE_FOLDER, ROOT_FOLDER );
    }

    /**
     * Retrieves all publish requests from the server.
     *
     * @param filter PublishRequestFilter for the PublishRequests to be retrieved,
     * whether active, queued, or both (default).
     * @return PublishRequests collection of PublishRequest objects
     */
    public PublishRequests getPublishRequests( PublishRequestFilter filter )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPublishRequests" + " value:<" + filter + ">" );
        else logger.info("[getter] " +"getPublishRequests" );
        return getPublishRequests(filter,null, 0);
    }

    /**
     * Retrieves the publish requests from the server with specified provider and request max.
     *
     * @param filter PublishRequestFilter for the PublishRequests to be retrieved,
     * whether active, queued, or both (default).
     * @param providerId Only return publish requests of the specified content provider.
     * @param maxResults The maximum number of results; not sent unless greater than 0.
     * @return PublishRequests collection of PublishRequest objects
     */
    public PublishRequests getPublishRequests( PublishRequestFilter filter, String providerId, int maxResults )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getPublishRequests" + " filter:<" + filter + ">" + " providerId:<" + providerId + ">" + " maxResults:<" + maxResults + ">" );
        else logger.info("[getter] " +"getPublishRequests" );
        // A null filter means returnAll, so the "filter" parameter is always sent.
        if (filter == null)
            filter = PublishRequestFilter.returnAll;
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetPublishRequests" );
        rCmd.addParameter("filter", new Integer(filter.asInt()));
        // Null and empty provider ids are both left out, so no provider restriction is sent.
        if (providerId != null && providerId.length() > 0)
            rCmd.addParameter("providerId", providerId);
        // Zero or negative means no limit is sent. The one-argument overload passes 0 for this
        // reason.
        if (maxResults > 0)
            rCmd.addParameter("maxResults", Integer.class, new Integer(maxResults));
        return (PublishRequests)rCmd.executeExpectingBOs(this, PublishRequest.class, false);
    }

    /**
     * Get the style templates in the Object Store.
     *
     * @return An object that contains the style templates
     */
    public StyleTemplates getStyleTemplates()
    {
        logger.info("[exit] " +"getStyleTemplates" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetStyleTemplates" );
        return (StyleTemplates)rCmd.executeExpectingBOs(this, StyleTemplate.class, false);
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.ObjectStore#getStoredSearches(int[], java.lang.String[])
     */
    public StoredSearches getStoredSearches( int[] objTypes, String[] propNames )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getStoredSearches" + " objTypes:<" + Util.intArrayAsString(objTypes) + ">" + " propNames:<" + Util.arrayAsString(propNames) + ">" );
        else logger.info("[getter] " +"getStoredSearches" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetStoredSearches" );
        rCmd.addReturnProperties( propNames );

        // A null objTypes is replaced by an empty array so the "objTypesReturned" parameter is
        // always present.
        if (objTypes == null)
            objTypes = new int[0];
        rCmd.addParameter("objTypesReturned", objTypes);

        return (StoredSearches)rCmd.executeExpectingBOs(this, StoredSearch.class, false);
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.ObjectStore#getStoredSearchesXML(int[], java.lang.String[])
     */
    public String getStoredSearchesXML( int[] objTypes, String[] propNames )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getStoredSearchesXML" + " objTypes:<" + Util.intArrayAsString(objTypes) + ">" + " propNames:<" + Util.arrayAsString(propNames) + ">" );
        else logger.info("[getter] " +"getStoredSearchesXML" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetStoredSearchesXML" );
        rCmd.addReturnProperties( propNames );

        // A null objTypes is replaced by an empty array so the "objTypesReturned" parameter is
        // always present.
        if (objTypes == null)
            objTypes = new int[0];
        rCmd.addParameter("objTypesReturned", objTypes);

        return rCmd.executeExpectingXML();
    }

    /**
     * Get the workflow actions defined for the Object Store.
     *
     * @return EventActions collection of EventAction objects
     */
    public EventActions getEventActions()
    {
        logger.info("[getter] " +"getEventActions" );
        // An empty property array is passed rather than null.
        return getEventActions(new String[]{});
    }


    /**
     * Get the workflow actions defined for the Object Store.
     *
     * @param propNames Array of properties to return.
     * @return EventActions collection of EventAction objects
     */
    public EventActions getEventActions( String[] propNames )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getEventActions" + " value:<" + Util.arrayAsString(propNames) + ">" );
        else logger.info("[getter] " +"getEventActions" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetWorkflowActions" );
        rCmd.addReturnProperties( propNames );
        return (EventActions)rCmd.executeExpectingBOs(this, EventAction.class, false);
    }

    /**
     * Get the workflows defined for the Object Store.
     *
     * @return WorkflowDefinitions collection of WorkflowDefinition objects
     */
    public WorkflowDefinitions getWorkflowDefinitions()
    {
        logger.info("[getter] " +"getWorkflowDefinitions" );
        // An empty property array is passed rather than null.
        return getWorkflowDefinitions(new String[]{});
    }


    /**
     * Get the workflows defined for the Object Store.
     *
     * @param propNames Array of properties to return.
     * @return WorkflowDefinitions collection of WorkflowDefinition objects
     */
    public WorkflowDefinitions getWorkflowDefinitions( String[] propNames )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getWorkflowDefinitions" + " value:<" + Util.arrayAsString(propNames) + ">" );
        else logger.info("[getter] " +"getWorkflowDefinitions" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "GetWorkflowDefinitions" );
        rCmd.addReturnProperties( propNames );
        return (WorkflowDefinitions)rCmd.executeExpectingBOs(this, WorkflowDefinition.class, false);
    }


    /**
     * Check to see if the Object Store supports the indicated capability.
     *
     * @param value  positive constant indicating the capability to check
     * @return boolean defining whether this ObjectStore supports the indicated capability
     */
    public boolean supports( int value )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[enter] " +"supports" + " value:<" + value + ">" );
        else logger.info("[enter] " +"supports" );
        // Zero and negative values are rejected before any remote command is built. The
        // IllegalArgumentException carries no message.
        if (value <= 0)
            throw (IllegalArgumentException) ExceptionUtil.logMe( new IllegalArgumentException() );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "Supports" );
        rCmd.addParameter("objStoreSupports", new Integer(value));
        logger.info("[exit] " +"supports" );
        return rCmd.executeExpectingBoolean();
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.ObjectStore#getSecurityPolicies()
     */
    public SecurityPolicies getSecurityPolicies()
    {
        logger.info("[getter] " +"getSecurityPolicies" );
        return getSecurityPolicies( null, true );
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.ObjectStore#getSecurityPolicies(com.fentanix.wcm.api.ClassDescription, boolean)
     */
    public SecurityPolicies getSecurityPolicies( ClassDescription cd, boolean includeSubclasses )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getSecurityPolicies" + " ClassDescription:<" + cd + ">" + " includeSubclasses:<" + includeSubclasses + ">" );
        else logger.info("[getter] " +"getSecurityPolicies" );
        // The null test below applies to the result of Util.thisBaseObject, not to the argument as
        // passed.
        cd = (ClassDescription)Util.thisBaseObject(cd);

        RemoteCommand rCmd = getRemoteCommandObject("Library", "GetSecurityPolicies");
        // includeSubclasses is only sent along with a class description. With a null cd, including
        // the no-argument overload's (null, true), the flag has no effect.
        if (cd != null)
        {
            rCmd.addParameter("classDescription", cd);
            rCmd.addParameter( "includeSubclasses", includeSubclasses );
        }
        return (SecurityPolicies)rCmd.executeExpectingBOs(this, SecurityPolicy.class, false);
    }

    /**
     * Get an XML representation of all the security policies in the Object Store.
     *
     * @return XML string of the security policies in the entire Object Store
     */
    public String getSecurityPoliciesXML()
    {
        logger.info("[getter] " +"getSecurityPoliciesXML" );
        return getSecurityPoliciesXML( null, true );
    }

    /**
     * Get an XML representation of the security policies in the Object Store for a class.
     *
     * @param cd security policy class
     * @param includeSubclasses boolean indicating whether to include subclasses
     * @return XML string of the security policies associated with the class and any subclasses
     */
    public String getSecurityPoliciesXML( ClassDescription cd, boolean includeSubclasses )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"getSecurityPoliciesXML" + " ClassDescription:<" + cd + ">" + " includeSubclasses:<" + includeSubclasses + ">" );
        else logger.info("[getter] " +"getSecurityPoliciesXML" );
        cd = (ClassDescription)Util.thisBaseObject(cd);
        RemoteCommand rCmd = getRemoteCommandObject("Library", "GetSecurityPoliciesXML");
        // As in getSecurityPolicies, includeSubclasses is sent only when cd is non-null after
        // unwrapping.
        if (cd != null)
        {
            rCmd.addParameter("classDescription", cd);
            rCmd.addParameter( "includeSubclasses", includeSubclasses );
        }
        return rCmd.executeExpectingXML();
    }


    /*************************************
     * Translates the description object types in place for the
     * GetPropertyDescriptions method: -100 and -101 become 1,
     * -102 and -103 become 15.
     * @param ra_return the array to tweak
     * @return the resulting array
     *************************************/
    private int[] getPropDescTypes( int[] ra_return )
    {
        // The array is rewritten in place and the same reference is returned, so callers' int[]
        // arguments hold the translated codes afterwards. For example, {-100, 5, -103} becomes {1,
        // 5, 15}. Codes not listed stay unchanged. A null array throws NullPointerException.
        for (int i = 0; i < ra_return.length; i++)
        {
            if (ra_return[i] == -100 || ra_return[i] == -101)
                ra_return[i] = 1;
            else if (ra_return[i] == -102 || ra_return[i] == -103)
                ra_return[i] = 15;
        }
        return ra_return;
    }

    /**
     * Exports the specified objects.
     *
     * @param exportFilter the filter selecting the objects to export, or <code>null</code>
     * @param flags an index ORing the ExportFlags values together
     * @return The manifest in XML form
     */
    public String exportObjects( String exportFilter, int flags )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"exportObjects" + " exportFilter:<" + exportFilter + ">" );
        else logger.info("[getter] " +"exportObjects" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "ExportObjects" );
        // A null filter is left out; flags are always sent.
        if (exportFilter != null)
            rCmd.addParameter( "filter", String.class, exportFilter );
        rCmd.addParameter( "flags", new Integer(flags) );
        return rCmd.executeExpectingXML();
    }

    /**
     * Imports an object into the Content Engine.
     *
     * @param objType the type of the object to import
     * @param importXML XML to import for the specified objType
     * @param flags import flags
     * @return BaseObject
     */
    public BaseObject importBaseObject( int objType, String importXML, int flags )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"importObject" + " importXML:<" + importXML + ">" + " flags:<" + flags + ">" );
        else logger.info("[getter] " +"importObject" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "ImportBaseObject" );
        // A null importXML is left out; objType and flags are always sent.
        if (importXML != null)
            rCmd.addParameter( "importXML", String.class, importXML );
        rCmd.addParameter( "objType", new Integer(objType) );
        rCmd.addParameter( "flags", new Integer(flags) );
        return rCmd.executeExpectingBO(this);
    }

    /**
     * Imports manifest of objects into the Content Engine.
     *
     * @param importXML the manifest to be imported, or <code>null</code>
     * @param flags an index ORing the Export Set Action Type values together
     * @return an XML export manifest of imported objects
     */
    public String importObjects( String importXML, int flags )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"importObjects" + " XMLManifest:<" + importXML + ">" );
        else logger.info("[getter] " +"importObjects" );
        RemoteCommand rCmd = getRemoteCommandObject( "Library", "ImportObjects" );
        // A null importXML is left out; flags are always sent.
        if (importXML != null)
            rCmd.addParameter( "importXML", String.class, importXML );
        rCmd.addParameter( "flags", new Integer(flags) );
        return rCmd.executeExpectingXML();
    }

    /**
     * Installs a feature add on object.
     *
     * @param addOnObj FeatureAddOn object to install
     * @return import report in xml format
     */
    public String installFeatureAddOn( FeatureAddOn addOnObj )
    {
        if (logger.isDebugEnabled())
            logger.debug( "[getter] " +"installFeatureAddOn" + " featureAddOnObj:<" + addOnObj + ">" );
        else logger.info("[getter] " +"installFeatureAddOn" );
        // The null test below applies to the unwrapped object. A null add-on still runs the
        // command, only without "featureAddOnObj".
        addOnObj = (FeatureAddOn)Util.thisBaseObject(addOnObj);

        RemoteCommand rCmd = getRemoteCommandObject("Library", "InstallFeatureAddOn");
        if (addOnObj != null)
            rCmd.addParameter("featureAddOnObj", addOnObj);
        return rCmd.executeExpectingXML();
    }

    /**
     * Get a particular string lookup list, outside of any active batch.
     *
     * @param objId ID of the list to retrieve
     * @return A String array containing one array for the string name
     * and another array for the internal id. They are of equal length.
     */
    public String[][] getStringLookupLists(String objId)
    {
        // Inside a batch the fetch would be queued rather than run, so the batch is suspended to
        // get the values now. The finally block resumes the same batch object whether the lookup
        // returns or throws.
        if (isInBatch())
        {
            Object batch = getSession().suspendBatch();
            try
            {
                // The return value is computed before the finally block runs, so the batch is
                // resumed after the lookup has finished.
                return getStringLookupListsEx(objId);
            }
            finally
            {
                getSession().resumeBatch(batch);
            }
        }
        return getStringLookupListsEx(objId);
    }

    /**
     * Get a particular string lookup list. Multiple entries are stored in
     * order in "LookupIDList" and "LookupList" arrays properties.
     * @param objId ID of list to retrieve
     * @return An array of two string arrays, containing LookupList and
     * LookupIDList contents respectively
     */
    private String[][] getStringLookupListsEx(String objId)
    {
        // The type code here and the cast to CustomObject belong together: the object must come
        // back as a CustomObject, or a ClassCastException is thrown before any property is read.
        CustomObject custObj = (CustomObject)getObject(BaseObject.TYPE_CUSTOMOBJECT, objId);

        Values nameVals = null;
        Values idVals = null;
        // strPropName always holds the name of the step in progress, so the "not found" message
        // names the property that failed. It starts as both names because the first call fetches
        // them together.
        String strPropName = "";
        try
        {
            strPropName = "LookupIDList,LookupList";
            custObj.getProperties(new String[] {"LookupList","LookupIDList"} );
            strPropName = "LookupList";
            nameVals = custObj.getPropertyValuesValue(strPropName);
            strPropName = "LookupIDList";
            idVals = custObj.getPropertyValuesValue(strPropName);
        }
        catch (PropertyNotFoundException pnfe)
        {
            ExceptionUtil.logCatch(pnfe);
            Locale locale = ((SessionImpl) getSession()).getLocale();
            WcmString ws = new WcmString(locale,
                "api.ObjectStoreImpl.getStringLookupLists1",
                "{0} property/properties not found", strPropName);
            BaseRuntimeException bre = new BaseRuntimeException
                (ws.toString());
            throw bre;
        }
        int nSize = 0;
        // Both lists must have the same length, because entry j of one pairs with entry j of the
        // other. nSize is taken from LookupList in the same test, and the array below is sized
        // from it.
        if ((nSize = nameVals.size()) != idVals.size())
        {
            Locale locale = ((SessionImpl) getSession()).getLocale();
            WcmString ws = new WcmString(locale,
                "api.ObjectStoreImpl.getStringLookupLists2",
                "LookupList and LookupIDList property lists have different lengths");
            BaseRuntimeException r = new BaseRuntimeException(ws.toString());
            throw r;
        }
        // Row 0 holds the LookupList names and row 1 the LookupIDList ids, by position. For
        // example, LookupList {"a","b"} with LookupIDList {"1","2"} gives {{"a","b"},{"1","2"}}.
        // Two empty lists give a 2 by 0 array.
        String[][] strArray = new String[2][nSize];
        for (int j = 0; j < nSize; j++)
        {
            Value nameVal = (Value)nameVals.get(j);
            Value idVal = (Value)idVals.get(j);


            // A null entry in either list stops the whole lookup with a BaseRuntimeException, so
            // no partly filled array is ever returned.
            if (nameVal.hasNullValue())
            {
                Locale locale = ((SessionImpl) getSession()).getLocale();
                WcmString ws = new WcmString(locale,
                    "api.ObjectStoreImpl.getStringLookupLists3",
                    "Null value found in LookupList property");
                BaseRuntimeException r = new BaseRuntimeException(ws.toString());
                throw r;
            }
            if (idVal.hasNullValue())
            {
                Locale locale = ((SessionImpl) getSession()).getLocale();
                WcmString ws = new WcmString(locale,
                    "api.ObjectStoreImpl.getStringLookupLists4",
                    "Null value found in LookupIDList property");
                BaseRuntimeException r = new BaseRuntimeException(ws.toString());
                throw r;
            }
            strArray[0][j] = nameVal.getStringValue();
            strArray[1][j] = idVal.getStringValue();
        }
        return strArray;
    }


    /**
     * Shared by all instances; used for both the debug and the info entry logging.
     */
    private static final Logger logger = Logger.getLogger(ObjectStoreImpl.class);
    /**
     * Passed as an id to getObject with a non-zero type, not as a FetchObject path.
     */
    private static final String ROOT_FOLDER = "/";
}
