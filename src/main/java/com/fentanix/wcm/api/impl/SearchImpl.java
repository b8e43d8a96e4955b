/*
 * Sends search requests and metadata lookups for class descriptions, property descriptions and
 * choice lists to the server as named remote commands on the "Search" object. Each metadata method
 * takes one of two branches. Given object stores, it validates them with checkParams, creates a
 * temporary Search from the session, stores the collection on it and calls itself there with null.
 * Given null, it reads this object's search object stores and builds, fills and executes a remote
 * command. Array inputs such as class or property infos are flattened into parallel name arrays
 * before sending.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.SearchClassInfo;
import com.fentanix.wcm.api.SearchPropInfo;
import com.fentanix.wcm.api.SearchPropertyDescriptions;

import java.util.Locale;

/**
 * Tie-together of searching 
 */
public class SearchImpl extends BaseObjectImpl implements Search, SessionAware
{
    /**
     * Protected; SearchPropertyDescriptionImpl.getChoices creates one directly and sets its
     * session before using it.
     */
    protected SearchImpl()
    {
        logger.info("[enter] SearchImpl");
        
        // This object is not attached to an object store, so it is given
        // its serialization object type explicitly.
        setSerializationObjectType("Search");
    }

    public String executeXML(String searchRequestXML)
    {
        // At debug level the whole request string is logged; otherwise only the entry is noted at
        // info level.
        if(logger.isDebugEnabled())
        	logger.debug("[enter] executeXML searchRequestXML:<"+searchRequestXML+">");	
        else
			logger.info("[enter] executeXML");

		// The command is addressed by object type "Search" and method "ExecuteXML"; the request
		// string is sent unchanged as "searchStatement" and the server's reply is returned as XML
		// text.
		RemoteCommand rCmd = getRemoteCommandObject("Search", "ExecuteXML");
		
		rCmd.addParameter( "searchStatement", String.class, searchRequestXML);
		
		// The exit line is written before the remote call runs, so a failure inside
		// executeExpectingXML appears in the log after it.
		if(logger.isDebugEnabled())
			logger.debug("[exit] executeXML");	
        else
			logger.info("[exit] executeXML");

		return rCmd.executeExpectingXML();
    }

    public String singleObjectTypeExecuteXML(String searchRequestXML, int objectType)
    {
        if(logger.isDebugEnabled())
        	logger.debug("[enter] singleObjectTypeExecuteXML searchRequestXML:<"+searchRequestXML+">"+" objectType:<"+objectType+">");
        else
			logger.info("[enter] singleObjectTypeExecuteXML");

		RemoteCommand rCmd = getRemoteCommandObject("Search", "SingleObjectTypeExecuteXML");
		
		rCmd.addParameter( "searchStatement", String.class, searchRequestXML);
		
		// The object type is boxed so it can be sent with Integer.class as its declared type; for
		// example 3 is sent as Integer 3.
		Integer IntObjType  = new Integer( objectType );
		rCmd.addParameter("objType",Integer.class, IntObjType);

		if(logger.isDebugEnabled())
			logger.debug("[exit] singleObjectTypeExecuteXML");	
        else
			logger.info("[exit] singleObjectTypeExecuteXML");

		return rCmd.executeExpectingXML();
    }
    
    public BaseObjects singleObjectTypeExecute(String searchRequestXML, int objectType)
    {
        if(logger.isDebugEnabled())
        	logger.debug("[enter] singleObjectTypeExecute searchRequestXML:<"+searchRequestXML+">"+" objectType:<"+objectType+">");
        else
			logger.info("[enter] singleObjectTypeExecute");

		// Same request as singleObjectTypeExecuteXML, but the reply is turned into base objects
		// parented to this Search rather than returned as text.
		RemoteCommand rCmd = getRemoteCommandObject("Search", "SingleObjectTypeExecute");
		
		rCmd.addParameter( "searchStatement", String.class, searchRequestXML);
		
		Integer IntObjType  = new Integer( objectType );
		rCmd.addParameter("objType",Integer.class, IntObjType);

		if(logger.isDebugEnabled())
			logger.debug("[exit] singleObjectTypeExecute");
        else
			logger.info("[exit] singleObjectTypeExecute");

		return rCmd.executeExpectingBOs( this, BaseObject.class, false);
    }

    public ClassDescriptions getClassDescriptions(ObjectStores objectStores, String mergeOption)
	{
		// Delegates with an empty objectTypes array, so this form sends no type restriction.
		return getClassDescriptions(objectStores,mergeOption, new int[0] /*objectTypes*/ );
	}

    public ClassDescriptions getClassDescriptions(ObjectStores objectStores, String mergeOption, 
		int[] objectTypes)
    {
        if(logger.isDebugEnabled())
        	logger.debug("[getter] getClassDescriptions"+" objectStores:<"+objectStores+">"+
					" mergeOption:<"+mergeOption+">"+
					" objectTypes:<"+Util.intArrayAsString(objectTypes)+">");
        else
			logger.info("[getter] getClassDescriptions");

		// A null collection selects the remote branch, which works from the stores already set on
		// this object; a non-null collection goes through a temporary Search, which re-enters this
		// method with null.
		if ( objectStores == null )
		{	 
			objectStores = getSearchObjectStores();
			
			// Sets this object's object store from the first element, throwing if it is not an
			// ObjectStore, before the emptiness and merge-option checks run.
			checkAndSetObjectStore( objectStores );
			checkParams( objectStores, mergeOption);

			RemoteCommand rCmd=getRemoteCommandObject("Search", "GetClassDescriptions");		

			// A null objectTypes is replaced by an empty array so the "objTypes" parameter is
			// always an array.
			if (objectTypes == null)
				objectTypes = new int[0];

			rCmd.addParameter( "objectStores", (BaseObjectsImpl)objectStores );
			rCmd.addParameter( "mergeOption", mergeOption);
			rCmd.addParameter( "objTypes", objectTypes);
			
			// The result elements are built as ClassDescription objects under this Search and then
			// cast to the collection type.
			return (ClassDescriptions) rCmd.executeExpectingBOs( this, ClassDescription.class, false);
		}
		else
		{
			// Validating first means a bad collection fails before any temporary Search is
			// created.
			checkParams( objectStores, mergeOption);
			
			// This is the ordinary application programmer path, using a temporary Search object,
			// rooted in the Session.
			SearchImpl thatSearch = (SearchImpl)ObjectFactory.getSearch( getSession() );
			
			// Set the searchObjectStores on the temporary Search object.
			 thatSearch.setSearchObjectStores( objectStores );
		
			// Passing null forces the temporary Search into its remote branch, where
			// getSearchObjectStores returns the collection just set on it.
			return thatSearch.getClassDescriptions(null /*null ObjectStores*/, mergeOption,
						objectTypes);
		}
	}

    /**
    * Get Property Descriptions
	**/
	public SearchPropertyDescriptions getPropertyDescriptions(ObjectStores objectStores, String mergeOption)
	{
		// Delegates with an empty objectTypes array, so no type restriction is sent.
		return getPropertyDescriptions(objectStores, mergeOption,
					new int[0] /* objectTypes */);
	}
			
	public SearchPropertyDescriptions getPropertyDescriptions(ObjectStores objectStores, String mergeOption,
			 int[] objectTypes)
	{
        if(logger.isDebugEnabled())
        	logger.debug("[getter] getPropertyDescriptions"+
					" objectStores:<"+objectStores+">"+
					" mergeOption:<"+mergeOption+">"+
					" objectTypes:<"+Util.intArrayAsString(objectTypes)+">");
        else
			logger.info("[getter] getPropertyDescriptions");

		if ( objectStores == null )
		{	 
			objectStores = getSearchObjectStores();
			
			// Same order as getClassDescriptions: the first element must be an ObjectStore, then
			// checkParams runs.
			checkAndSetObjectStore( objectStores );
			checkParams( objectStores, mergeOption);

			RemoteCommand rCmd=getRemoteCommandObject("Search", "GetPropertyDescriptions");		

			if (objectTypes == null)
				objectTypes = new int[0];

			rCmd.addParameter( "objectStores", (BaseObjectsImpl)objectStores );
			rCmd.addParameter( "mergeOption", mergeOption);
			rCmd.addParameter( "objTypes", objectTypes);

			// The stores and merge option are handed to executeExpectingSPDs along with this
			// Search; SearchPropertyDescriptionImpl's constructor takes the same pair.
			return rCmd.executeExpectingSPDs( this, objectStores, mergeOption);
		}
		else
		{
			checkParams( objectStores, mergeOption);
	
			// This is the ordinary application programmer path, using a temporary Search object,
			// rooted in the Session.
			SearchImpl thatSearch = (SearchImpl)ObjectFactory.getSearch(getSession() /* session*/);
	
			// Set the searchObjectStores on the temporary Search object.
			thatSearch.setSearchObjectStores( objectStores );
			
			return thatSearch.getPropertyDescriptions(null /*null ObjectStores*/, 
				mergeOption, objectTypes);
        }
    }

	// check and set an object store from a collection of object stores. Throw an exception
	// if the collection does not contain a valid object store object.
	private void checkAndSetObjectStore(ObjectStores objectStores)
	{
		// Only element 0 is examined; later elements are not checked here. The error message key
		// and default text are localized for the session's locale.
		if (objectStores.get(0) instanceof ObjectStore)
			this.setObjectStore((ObjectStore)objectStores.get(0));
		else
		{
			Locale locale = ((SessionImpl)getSession()).getLocale();
			
			throw new RemoteServerException(
				WcmString.localize(locale, "api.SearchImpl.chksetos1", 
				"ObjectStores collection does not contain valid ObjectStore objects."
				)
			);
		}		
	}
	
	public SearchPropertyDescriptions getPropertyDescriptions(ObjectStores objectStores, 
		String mergeOption, SearchClassInfo[] classInfo)
	{
        if(logger.isDebugEnabled())
        	logger.debug("[getter] getPropertyDescriptions"+
					" objectStores:<"+objectStores+">"+
					" mergeOption:<"+mergeOption+">"+
					" classInfo:<"+classInfo+">");
        else
			logger.info("[getter] getPropertyDescriptions");

		if ( objectStores == null )
		{
			// Unlike the objectTypes overloads, this branch does not call checkAndSetObjectStore,
			// so this object's object store is left as it was.
			objectStores = getSearchObjectStores();
	
			checkParams( objectStores, mergeOption);
	
			RemoteCommand rCmd=getRemoteCommandObject("Search", "GetPropertyDescriptions");		
		
			rCmd.addParameter("objectStores", (BaseObjectsImpl)objectStores);
			rCmd.addParameter("mergeOption", mergeOption );
		
			String[] classNames;
			boolean[] includeSubclasses;
		
			// Null and empty classInfo are treated alike: both send two empty arrays.
			if ( classInfo == null || classInfo.length == 0 )
			{
				// Leave arrays empty
				classNames = new String[0];		
				includeSubclasses = new boolean[0];		
			}
			else
			{
				int classCount = classInfo.length;
		
				classNames = new String[classCount];		
				includeSubclasses = new boolean[classCount];		
		
				// The arrays are parallel, so index ii pairs a class name with its
				// include-subclasses flag; two infos give two arrays of length 2.
				for (int ii = 0; ii < classCount; ii++)
				{
					classNames[ii] = classInfo[ii].getClassName();
					includeSubclasses[ii] = classInfo[ii].getIncludeSubclasses();
				}	
			}
		
			rCmd.addParameter("classNames", classNames);
			rCmd.addParameter("includeSubclasses", includeSubclasses);
		
			return rCmd.executeExpectingSPDs( this, objectStores, mergeOption);
		}
		else
		{
			checkParams( objectStores, mergeOption);
	
			// This is the ordinary application programmer path, using a temporary Search object,
			// rooted in the Session.
			SearchImpl thatSearch = (SearchImpl)ObjectFactory.getSearch(getSession() /* session*/);
	
			// Set the searchObjectStores on the temporary Search object.
			thatSearch.setSearchObjectStores( objectStores );
			
			// Re-enters with null stores so the temporary Search takes the remote branch above.
			return  thatSearch.getPropertyDescriptions( null /* OS */, mergeOption, 
				classInfo );
		}
	}


	public SearchPropertyDescriptions getPropertyDescriptions(ObjectStores objectStores, 
				String mergeOption, SearchPropInfo[] propInfo)
    {
        if(logger.isDebugEnabled())
        	logger.debug("[getter] getPropertyDescriptions"+
					" objectStores:<"+objectStores+">"+
					" mergeOption:<"+mergeOption+">"+
					" propInfo:<"+propInfo+">");
        else
			logger.info("[getter] getPropertyDescriptions");

		if ( objectStores == null )
		{
			objectStores = getSearchObjectStores();
		
			// This overload also skips checkAndSetObjectStore.
			checkParams( objectStores, mergeOption);
		
			RemoteCommand rCmd=getRemoteCommandObject("Search", "GetPropertyDescriptions");
		
			rCmd.addParameter("objectStores", (BaseObjectsImpl)objectStores );
			rCmd.addParameter("mergeOption", mergeOption );
		
			String[] classNames;
			String[] propNames;
		
			if ( propInfo == null || propInfo.length == 0 )
			{
				// Leave arrays empty
				classNames = new String[0];		
				propNames = new String[0];		
			}
			else
			{
				int count = propInfo.length;
		
				classNames = new String[count];		
				propNames = new String[count];		
		
				// classNames[ii] and propNames[ii] together name one property of one class.
				for (int ii = 0; ii < count; ii++)
				{
					classNames[ii] = propInfo[ii].getClassName();
					propNames[ii] = propInfo[ii].getPropName();
				}	
			}
		
			rCmd.addParameter("classNames", classNames);
			// Same remote method as the class-info overload, but the second array is sent as
			// "propertyNames" instead of "includeSubclasses".
			rCmd.addParameter("propertyNames", propNames);
		
			return rCmd.executeExpectingSPDs( this, objectStores,
						mergeOption);
		}
		else
		{
			checkParams( objectStores, mergeOption);
	
			// This is the ordinary application programmer path, using a temporary Search object,
			// rooted in the Session.
			SearchImpl thatSearch = (SearchImpl)ObjectFactory.getSearch( getSession() );
	
			// Set the searchObjectStores on the temporary Search object.
			thatSearch.setSearchObjectStores( objectStores );
			
			return  thatSearch.getPropertyDescriptions( null /*null ObjectStores*/, 
								mergeOption, propInfo );
		}
	}
 
    public SearchPropertyDescriptions getPropertyDescriptions(ObjectStores objectStores, 
				String mergeOption, int objectType, SearchClassInfo[] classInfo)
    {
        if(logger.isDebugEnabled())
        	logger.debug("[getter] getPropertyDescriptions"+
					" objectStores:<"+objectStores+">"+
					" mergeOption:<"+mergeOption+">"+
					" objectType:<"+objectType+">"+
					" classInfo:<"+classInfo+">");
        else
			logger.info("[getter] getPropertyDescriptions");

		if ( objectStores == null )
		{
			objectStores = getSearchObjectStores();
	
			checkAndSetObjectStore( objectStores );
			checkParams( objectStores, mergeOption );
		
			// A separate remote method is used when an object type is given.
			RemoteCommand rCmd=getRemoteCommandObject("Search", "GetPropertyDescriptionsByObjType");
		
			rCmd.addParameter( "objectStores", (BaseObjectsImpl)objectStores );
			rCmd.addParameter( "mergeOption", mergeOption);
			// Unlike the execute methods, the object type is sent as a decimal string; for example
			// 5 becomes "5".
			rCmd.addParameter( "objType", Integer.toString(objectType));
		
			String[] classNames;
			boolean[] includeSubclasses;
		
			if ( classInfo == null || classInfo.length == 0 )
			{
				// Leave arrays empty
				classNames = new String[0];		
				includeSubclasses = new boolean[0];		
			}
			else
			{
				int classCount = classInfo.length;
		
				classNames = new String[classCount];		
				includeSubclasses = new boolean[classCount];		
		
				for (int ii = 0; ii < classCount; ii++)
				{
					classNames[ii] = classInfo[ii].getClassName();
					includeSubclasses[ii] = classInfo[ii].getIncludeSubclasses();
				}	
			}
		
			rCmd.addParameter("classNames", classNames);
			rCmd.addParameter("includeSubclasses", includeSubclasses);

			return rCmd.executeExpectingSPDs( this, objectStores, 
				mergeOption);
		}
		else
		{
			checkParams( objectStores, mergeOption);
	
			// This is the ordinary application programmer path, using a temporary Search object,
			// rooted in the Session.
			SearchImpl thatSearch = (SearchImpl)ObjectFactory.getSearch(getSession() /* session*/);
	
			// Set the searchObjectStores on the temporary Search object.
			thatSearch.setSearchObjectStores( objectStores );
			
			return  thatSearch.getPropertyDescriptions( null /*null ObjectStores*/, mergeOption, 
							objectType, classInfo );
		}
    }

    public ChoiceLists getChoiceLists(ObjectStores objectStores, 
                String mergeOption, SearchPropInfo[] propInfo)
    {
    	// justOne false keeps the whole collection, so the Object result can be cast to
    	// ChoiceLists.
    	return (ChoiceLists) getChoiceLists(objectStores, mergeOption, propInfo, 
    			false /*justOne*/);
    }

	/**
	 * Returns a ChoiceLists collection, or with justOne a single ChoiceList; the return type is
	 * Object to cover both.
	 */
	protected Object getChoiceLists(ObjectStores objectStores, String mergeOption,
		 SearchPropInfo[] propInfo, boolean justOne)
	{
		// The branch test is written the other way round from the description methods, but the
		// routing is the same.
		if ( objectStores != null )
		{
			checkParams( objectStores, mergeOption);
			
			// This is the ordinary application programmer path, using a temporary Search object,
			// rooted in the Session.
			SearchImpl thatSearch = (SearchImpl)ObjectFactory.getSearch( getSession() );
					
			// Set the searchObjectStores on the temporary Search object.
			thatSearch.setSearchObjectStores( objectStores );
		
			return thatSearch.getChoiceLists(null /*null ObjectStores*/, mergeOption, propInfo,
						justOne);
		}
		else
		{		
			// The command is held for the session and must be released; the finally block gives it
			// back on every exit, including exceptions.
			RemoteCommand rCmd=getRemoteCommandObjectAndHoldIt("Search", "GetPropertyCVLValues", getSession());
			try
			{
		        
			// Reads the stores from this object, not the parameter, which is null on this branch;
			// checkParams is not called here.
			rCmd.addParameter("objectStores", (BaseObjectsImpl)getSearchObjectStores() );
			rCmd.addParameter("mergeOption", mergeOption );
		 
			String[] classNames;
			String[] propNames;
		 
			if ( propInfo == null || propInfo.length == 0 )
			{
				// Leave arrays empty
				classNames = new String[0];
				propNames = new String[0];
			}
			else
			{
				int count = propInfo.length;
		 
				classNames = new String[count];
				propNames = new String[count];
		 
				for (int ii = 0; ii < count; ii++)
				{
					classNames[ii] = propInfo[ii].getClassName();
					propNames[ii] = propInfo[ii].getPropName();
				}
			}
		 
			rCmd.addParameter("classNames", classNames);
			rCmd.addParameter("propertyNames", propNames);
		
			Object cl = rCmd.executeExpectingBOs( this, ChoiceList.class, false);
		
			// With justOne, the element at index 0 of the returned collection replaces it, which
			// is how getChoices gets a single ChoiceList.
			if ( justOne )
			{
				// Reduce the result to its first choice list.
				cl = rCmd.postProcessResults(null, PostProcessor.nthOfBOs, 
					new Object[] {(BaseObjects)cl, PostProcessor.integerZero} , false);
			}
			
			return cl;
			}
			finally
			{
				rCmd.giveBackRemoteCommand();
			}
		}
	}

    /**
     * private helpers
     */

    private void checkParams(ObjectStores objectStores, String mergeOption)
    {
        // An empty collection is rejected first, with a message localized for the session's
        // locale.
        if(objectStores.isEmpty())
		{
			Locale locale = ((SessionImpl)getSession()).getLocale();
			
            throw new BaseRuntimeException(
					WcmString.localize(locale, "api.SearchImpl.checkParams1", 
					"Method requires at least one object store.")
			);
		}

		// An unknown merge option is treated as "none".
		if (!(mergeOption.equals("none") || mergeOption.equals("union") ||
			mergeOption.equals("intersection")))
		{
			// Only this local copy changes; callers still send their own string. The fallback
			// matters for the next check: "bogus" with two stores throws, with one store passes.
			mergeOption = "none";
		}

		// For example, two stores with "none" throw, two with "union" or "intersection" pass, and
		// one store passes with any option.
		if ((mergeOption.equals("none")) && (objectStores.size() > (long)1))
		{
			Locale locale = ((SessionImpl)getSession()).getLocale();
			
            throw new BaseRuntimeException(
					WcmString.localize(locale, "api.SearchImpl.checkParams", 
					"Merge type must be Intersection or Union")
			);
		}
    }

    /**
     * Shared by all instances for the enter, exit and getter tracing above.
     */
    private static final Logger logger = Logger.getLogger(SearchImpl.class);
}
