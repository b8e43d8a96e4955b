package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.PublishRequest;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.Value;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * The property cache is a cache of Property objects representing the Properties
 * of an object in the ECM system. The goal of the cache is to hold enough
 * properties to reduce or eliminate the need to make round trips to the server
 * to get property values.
 * 
 * The BaseObjectImpl class is a heavy user of this property cache.
 * getSingleProperty and getPropertiesFromCacheOrRemote are used in generic
 * accessors in that class.
 */
public class PropertyCache
	{
	/**
	 * Keep a reference to the BOI that owns us
	 * 
	 * @param boi
	 *            the owner
	 */
	protected PropertyCache(BaseObjectImpl boi)
		{
		setBOI(boi);
		}

	protected void setBOI( BaseObjectImpl boi )
		{
		this.boi = boi;
		}
	

	protected BaseObjectImpl getBOI()
		{
		return boi;
		}
	

	
					//////////////////////////////////
					//		     GET CALLS			//
					//////////////////////////////////

	/**
	 * Checks if a given list of property names are all cached
	 * 
	 * @param propNames
	 *            the property names
	 * @return true if ALL are cached, false if not
	 */
	public synchronized boolean arePropsCached(String[] propNames)
		{
		// A null list, like an empty one, counts as all cached.
		if (null == propNames)
			return true;
		int i = 0;
		while (i < propNames.length)
			{
			Property p = getPropertyLocally(propNames[i++]);
			if (p == null)
				return false; // this one not cached
			}
		return true;
		}

	
	/**
	 * removes the listed property names from the property cache
	 * 
	 * @param list
	 *            the property names, a null list clears the entire cache
	 */
	protected synchronized void refresh(String[] list)
		{
		if (list == null) // null means ALL props
			{
			replacePropsInCache(null);
			}
		else
			{
			for (int i = 0; i < list.length; i++)
				removePropFromCache(list[i]);
			}
		}

	
	
	/**
	 * replaces all properties in cache with those in the param
	 * 
	 * @param props
	 *            the props that reside after the operation
	 */
	protected synchronized void replacePropsInCache(Properties props)
		{
		// Deferred properties are dropped first, so nameless properties from an earlier load
		// cannot reappear after the replacement.
		discardDeferredProperties();
		normalProperties.clear();
		if (props != null)
			for (int i = 0; i < props.size(); i++)
				{
				PropertyImpl prop = (PropertyImpl) props.get(i);
				// A nameless property is parked and moved into the cache on a later access, once
				// it has a name.
				if (prop.getName() == null)
					{
					// Properties with missing /name/ are treated as deferred
					// and added in again later during a get().
					Logger logger = Logger.getLogger(RemoteCommand.class);
					if (logger.isDebugEnabled())
						{
						logger.debug("!!! BOI: " + boi);
						logger.debug("!!! PROPS: " + props);
						logger.debug("!!! PROP: " + prop);
						}
					addDeferredProperty(prop);
					}
				else
					addPropToCache(prop);
				}
		}


	
	/**
	 * puts the passed property into the cache, uses key Property.getName()
	 * 
	 * @param prop
	 *            the Property. A null name is ignored
	 */
	private synchronized void addPropToCache_d(PropertyImpl prop)
		{
		String name = prop.getName();
		if (name == null)
			return;
		// The cached property is bound to this cache and marked clean.
		prop.setPropertyCache(this);
		prop.setIsDirty(false);
		normalProperties.put(name, prop);
		}
	

	
	/**
	 * puts or replaces the passed property into the cache, uses key
	 * Property.getName()
	 * 
	 * @param prop
	 *            the Property. Must not have a null name
	 */
	protected synchronized void addPropToCache(PropertyImpl prop)
		{
		// Promoting deferred properties first lets this property overwrite a deferred one of the
		// same name, rather than the reverse.
		dealWithDeferredProperties();
		addPropToCache_d(prop);
		}

	
	
	/**
	 * remove a property from the cache
	 * 
	 * @param name
	 *            the name of the prop to remove
	 */
	private synchronized void removePropFromCache(String name)
		{
		// Promoting first ensures that a deferred property of this name is removed too, rather
		// than reappearing later.
		dealWithDeferredProperties();
		normalProperties.remove(name);
		}
	

	
	/**
	 * get Property from cache of props
	 * 
	 * @param pName
	 *            name of the property
	 * @return the Propery of that name or null if not in cache
	 */
	protected synchronized Property getPropertyLocally(String pName)
		{
		// First deferred properties are promoted. Then a missing name may be synthesized, and
		// DescriptiveText and DatabaseType may be rewritten. Synthesized properties are never
		// stored, so they are rebuilt on every call.
		dealWithDeferredProperties();
		Property p = normalProperties.getProperty(pName);
		p = deprecatedPropertyHack(pName, p);
		p = pdDescriptiveTextHack(pName, p);
		p = databaseTypeHack(pName, p);
		return p;
		}

	
	/**
	 * For a PropertyDescription, replaces an empty DescriptiveText value
	 * with an empty string.
	 */
	private Property pdDescriptiveTextHack(String pName, Property p)
		{
		// This applies only when the owner is a PropertyDescription. A null value becomes a new
		// clean property holding "", and the cached one is untouched.
		if (p != null)
			if (pName.equalsIgnoreCase("DescriptiveText"))
				if (boi instanceof com.fentanix.wcm.api.PropertyDescription)
					{
					Value v = p.getValueObject();
					if (v == null || v.getValue() == null)
						{
						Property fakeP = ObjectFactory.getProperty(pName);
						fakeP.setValue("");
						((PropertyImpl)fakeP).setIsDirty(false);
						p = fakeP;
						}
					}
		return p;
		}
	
	
	
	private Property databaseTypeHack(String pName, Property p)
		{
		if (p != null)
			if (pName.equalsIgnoreCase("DatabaseType"))
				{
				Value v = p.getValueObject();
				if (v != null)
					{
					String newValue = null;
					String value = v.getStringValue();
					if (value != null)
						{
						// Values other than "1", "2" and "3" are returned unchanged. The
						// replacement is a new clean property, and the cached one is untouched.
						if (value.equals("1"))
							newValue = "SQLOLEDB";
						else
						if (value.equals("2"))
							newValue = "ORAOLEDB";
						else
						if (value.equals("3"))
							newValue = "DB2OLEDB";
						if (newValue != null)
							{
							Property fakeP = ObjectFactory.getProperty(pName);
							fakeP.setValue(newValue);
							((PropertyImpl)fakeP).setIsDirty(false);
							p = fakeP;
							}
						}
					}
				}
		return p;
		}
	
	
	
	/**
	 * Renaming happens in place on the passed collection, which is also the return value.
	 */
	public static Properties deprecatedPropertiesParameterHack(Properties ps)
		{
		// convert IsolatedRegion to IsolatedRegionNumber
		Iterator it = ps.iterator();
		while (it.hasNext())
		{
			Property p = (Property) it.next();
			if (p.getName().equalsIgnoreCase("IsolatedRegion"))
			{
				PropertyImpl pi = (PropertyImpl) p;
				pi.setName("IsolatedRegionNumber");
			}
		}
		return ps;
		}
	
	
	
	
	/**
	 * Each IsolatedRegion adds IsolatedRegionNumber at the end and keeps the original. For
	 * example, {A, IsolatedRegion, B} becomes {A, IsolatedRegion, B, IsolatedRegionNumber}. A null
	 * list is returned as is.
	 */
	private static String[] deprecatedPropertyListHack(String[] oldList)
	{
		if (oldList == null)
			return oldList;
		String[] newList = new String[oldList.length];
		for (int i = 0; i < oldList.length; i += 1)
		{
			String pName = oldList[i];
			newList[i] = pName;
			if (pName.equalsIgnoreCase("IsolatedRegion"))
			{
				String[] newNewList = new String[newList.length + 1];
				// Only slots 0..i are filled so far; later iterations fill the rest.
				System.arraycopy(newList, 0, newNewList, 0, i + 1);
				newList = newNewList;
				newList[newList.length - 1] = "IsolatedRegionNumber";
			}
		}
		return newList;
	}
	
	/**
	 * This runs only when the cache has nothing for the name. It builds a clean property from
	 * local data, or returns null when nothing can be derived.
	 */
	private Property deprecatedPropertyHack(String pName, Property p)
		{
		if (p != null)
			return p;
		Property fakeP = ObjectFactory.getProperty(pName);

		// A missing Id is taken from the object's own id when that is a GUID.
		if (pName.equalsIgnoreCase("Id"))
		{
			String id = boi.getIdLocally();
			if (Util.looksLikeAGuid(id))
			{
				p = fakeP;
				p.setValue(id);
			}
		}
		else 
		if (pName.equalsIgnoreCase("ObjectType"))
		{
			int ot = boi.getObjectType();
			p = fakeP;
			p.setValue(ot);
		}
		else 
		if (pName.equalsIgnoreCase("InstanceType"))
			{
			if (boi instanceof com.fentanix.wcm.api.ClassDescription)
				{
				try
					{
					// Any failure leaves p null, including the exception thrown when no class
					// matches, so the caller sees a missing property.
					int it = getCdInstanceType((ClassDescImpl)boi);
					p = fakeP;
					p.setValue(it);
					}
				catch (Throwable t)
					{
					}
				}
			}
		else 
		if (pName.equalsIgnoreCase("ObjectStore"))
			{
			String osid = boi.getObjectStoreIdLocally();
			if (osid != null && osid.length() > 0)
				{
				ObjectStore os = ObjectFactory.getObjectStore(osid, boi.getSession());
				p = fakeP;
				p.setValue(os);
				}
			}
		else 
		if (pName.equalsIgnoreCase("ClassDescription"))
			{
			String cid = boi.getClassIdLocally();
			if (cid != null && cid.length() > 0)
				{
				ObjectStore os = boi.getObjectStore();
				if (os != null)
					{
					ClassDescription cd = (ClassDescription) os.getObject(BaseObject.TYPE_CLASSDESCRIPTION, cid);
					p = fakeP;
					p.setValue(cd);
					}
				}
			}
		else 
		if (pName.equalsIgnoreCase("IsolatedRegion"))
		{
			// This resolves through IsolatedRegionNumber. That name is never derived here, so the
			// nested lookup cannot recurse back.
			Property irn = getPropertyLocally("IsolatedRegionNumber");
			if (irn != null)
			{
				p = fakeP;
				p.setValue(irn.getIntValue());
			}
		}
		else 
		if (boi instanceof com.fentanix.wcm.api.PublishRequest)
			{
			// For a PublishRequest, Status mirrors PublishingStatus.
			if (pName.equalsIgnoreCase("Status"))
				{
				Property pStat = getPropertyLocally("PublishingStatus");
				if (pStat != null)
					{
					p = fakeP;
					p.setValue(pStat.getIntValue());
					}
				}
			}
		((PropertyImpl)fakeP).setIsDirty(false);
		return p;
		}
	
	
	/**
	 * Get the internal number instance type from the ClassDescription's symname
	 * or from a parent class symname. Makes extra round trip as needed.
	 * 
	 * @param cd
	 *            must have a session somewhere :)
	 */
	private static final int getCdInstanceType(ClassDescImpl cd) throws PropertyNotFoundException
		{
		final String[] fetchProps = new String[] { "SymbolicName", "SuperclassDescription" };
		//
		// Try the CD first. Look for the local property SYM name to
		// make this fancy trick work.
		//
		String cdName = cd.getIdLocally();
		// A GUID id is swapped for the cached SymbolicName, since the class map is looked up by
		// name. An empty cached name is fetched through the object.
		if (Util.looksLikeAGuid(cdName))
			{
			Property prop = cd.pC.getPropertyLocally("SymbolicName");
			if (prop != null)
				{
				cdName = prop.getStringValue();
				if (cdName == null || cdName.length() < 1)
					cdName = cd.getPropertyStringValue("SymbolicName");
				}
			}
		int instanceType = InternalClassMap.getObjectTypeForClassname(cdName);
		if (instanceType >= 0)
			return instanceType;
		
		//
		// Well, ok, didn't work. Augh.
		// Get a reference to the searched object stores.
		// Walk backwards up the superclass chain.
		//

		ObjectStores oss = cd.getSearchObjectStores();
		// With no search stores, only the class's own object store is tried.
		if (oss == null || oss.size() < 1)
			{
			oss = ObjectFactory.getObjectStores();
			oss.add(cd.getObjectStore());
			}
		int count = oss.size();
		String origName = cdName;
	    ClassDescription cdesc = cd;
		// cdesc starts as the class itself. It is reloaded by name from the i-th store only after
		// an earlier store failed and nulled it.
		for (int i=0; i<count; i++)
			{
			if (cdesc == null)
				{
				ObjectStore os = (ObjectStore)oss.get(i);
				cdesc = (ClassDescription)os.getObject(BaseObject.TYPE_CLASSDESCRIPTION, origName);
				}
			// fetch the props used below; on failure retry from this object store
			try { cdesc.getProperties(fetchProps); }
			catch (PropertyNotFoundException pnfe)
				{
				ObjectStore os = (ObjectStore)oss.get(i);
				cdesc = (ClassDescription)os.getObject(BaseObject.TYPE_CLASSDESCRIPTION, origName);
				try { cdesc.getProperties(fetchProps); }
				catch (Exception e)
					{
					cdesc = null;
					continue;
					}
				}
			//
			// deal with this object's superior. Walk upstream
			// looking for a match in the enum
			//
			for (int j=0; j<500; j++) // cap at 500
				{
				cdName = cdesc.getPropertyStringValue("SymbolicName");
				instanceType = InternalClassMap.getObjectTypeForClassname(cdName);
				if (instanceType >= 0)
					return instanceType; // got it, buh bye
				//
				// Get parent and try it
				//
				cdesc = (ClassDescImpl)cdesc.getPropertyValue("SuperclassDescription");
				if (cdesc == null)
					break; // topped out
				cdesc.getProperties(fetchProps);
				}
			}
		//
		// No match found.
		//
		Locale locale = ((SessionImpl)cd.getSession()).getLocale();
		// This is reached when every store failed or every superclass chain ended without a match.
		throw new RemoteServerException(WcmString.localize(
				locale,
				"api.impl.PropertyCache.getCdInstanceType", 
				"ClassDescription not found in getCdInstanceType for {0}.",
				cdName
				));
		}

	
	/**
	 * Get an entire vector of properties cached locally as a Properties
	 * collection. This does not grab them from server if not present.
	 */
	protected Properties getPropsCachedAsCollection(String[] propNames, boolean throwOnMissingProperty)
		throws PropertyNotFoundException
		{
		return (Properties)getPropsCachedAsCollection(propNames, throwOnMissingProperty, null);
		}

	
	/**
	 * Get an entire vector of properties cached locally as a Properties
	 * collection, or get the representation value of this Properties
	 * collection. This does not grab them from server if not present.
	 */
	protected synchronized Object getPropsCachedAsCollection(String[] propNames, boolean throwOnMissingProperty,
				Method postProcessor)
		throws PropertyNotFoundException
		{
		// A null or empty name list returns every cached property. A missing name either throws or
		// is skipped, depending on the flag.
		dealWithDeferredProperties();
		Properties ps = ObjectFactory.getProperties();
		if (propNames == null || propNames.length == 0)
			ps.addAll(normalProperties.values());
		else
			{
			for (int index = 0; index < propNames.length; index++)
				{
				Object po = getPropertyLocally(propNames[index]);
				if (po == null)
					{
					if (throwOnMissingProperty)
						{
						Locale locale = getLocale();
						throw ExceptionUtil.propsNotFound(propNames[index], locale);
						}
					continue;
					}
				ps.add(po);
				}
			}
		if (postProcessor != null)
			{
			Locale locale = getLocale();
			return RemoteCommand.runPostProcessor(null, postProcessor, new Object[] { ps }, locale);
			}
		else
			return ps;
		}


	
	protected Properties getPropertiesFromCacheOrRemote(String objectName, String[] propNames)
		throws PropertyNotFoundException
		{
		return (Properties)getPropertiesOrPostProcessedValueFromCacheOrRemote(objectName, propNames, null);
		}
	

	
	/**
	 * Get properties from the cache if all are present, otherwise from the server
	 * 
	 * @param objectName
	 *            the object name used for the remote command
	 * @param propNames
	 *            the array of property values desired. Note that if
	 *            postProcessor is not null, this is the list of props that needs
	 *            to be present in Properties collection to run it on
	 * @param postProcessor
	 * 			  A Method that takes a Properties as arg and returns a value computed from it
	 */
	protected synchronized Object getPropertiesOrPostProcessedValueFromCacheOrRemote(String objectName,
			String[] propNames,
			Method postProcessor)
		throws PropertyNotFoundException
		{
		// The cache is used only when a non-empty list is fully cached and the owner is not in a
		// batch. A null or empty list always goes to the server.
		if (propNames != null && propNames.length > 0 && ! boi.isInBatch() && arePropsCached(propNames))
			{
			return getPropsCachedAsCollection(propNames, true, postProcessor);
			}

		//Get from remote.
		return getPropertiesFromServer(objectName, propNames, postProcessor);
		}
	

	
	/**
	 * get a single property, from the cache only if localOnly is set,
	 * otherwise possibly with a round trip to the server.
	 * 
	 * @param pName
	 *            name of the pro to get
	 */
	protected Property getSingleProperty(String pName, boolean localOnly)
	throws PropertyNotFoundException
		{
		Property prop = null;
		Locale locale = getLocale();
		if( localOnly )
			{
			// In local-only mode the server is never contacted.
			prop = getPropertyLocally(pName);
			if( prop == null )
				{
				throw ExceptionUtil.propsNotFound(pName, locale);
				}
			}
		else
			{
			// will fetch missing property from server, if necessary 
			// or throw an exception if property is not found
			Properties props = boi.getProperties(new String[]{pName});
			if( (null == props) || props.isEmpty())
				{
				throw ExceptionUtil.propsNotFound(pName, locale);
				}
			// Only the first returned property is used.
			prop = (Property)props.get(0);
			}
		return prop;
		}
	
	
	private Object getPropertiesFromServer(String objectName, String[] propNames, Method postProcessor)
		throws PropertyNotFoundException
		{
		dealWithDeferredProperties();
		// The owner gets a fresh, empty cache before the call. On a failure the previous
		// cache is put back. On success the old contents, including this instance, are dropped
		// from the owner.
		PropertyCache oldPC = boi.pC;
		boi.pC = new PropertyCache(boi);
		SessionImpl s = (SessionImpl)boi.getSession();
		RemoteCommand rCmd = boi.getRemoteCommandObjectAndHoldIt(objectName, "GetProperties", s);
		// The request asks for the expanded list, but the result is checked against the caller's
		// original names.
		String[] newList = deprecatedPropertyListHack(propNames);
		rCmd.addReturnProperties(newList);
		Object ps;
		try
			{
			ps = rCmd.executeExpectingProperties(boi, propNames);
			}
		catch(PropertyNotFoundException | RuntimeException e)
			{
			boi.pC = oldPC;
			rCmd.giveBackRemoteCommand();
			throw e;
			}
		if (postProcessor != null)
			ps = rCmd.postProcessResults(null, postProcessor, new Object[] { ps }, false);
		rCmd.giveBackRemoteCommand();
		return ps;
		}
	
	
	private Locale getLocale()
	{
		SessionImpl s = (SessionImpl)boi.getSession();
		// Without a session, the JVM default locale is used.
		return (s != null) ? s.getLocale() : Locale.getDefault();
	}
	
	

	
	/**
	 * The staler methods drop the properties that an operation has made
	 * stale from the cache.
	 */
			
	protected void stalerFreeze()
	{
		boi.refresh(new String[] { "IsFrozenVersion", "DateLastModified", "LastModifier" });
	}
	
	protected void stalerCheckinAddendum()
	{
		boi.refresh(new String[] { "CurrentVersion", "IsCurrentVersion", "Versions", "MimeType",
						"MajorVersionNumber", "MinorVersionNumber" });
	}
	
	protected void stalerLockUnlock()
	{
		boi.refresh(new String[] { "LockOwner",
				"LockTimeout",
				"LockToken",
				"DateLastModified",
				"LastModifier"  });
	}
	
	protected void stalerCheckinCheckout()
	{
		boi.refresh(new String[] { "CurrentState",
				"IsInExceptionState",
				"VersionStatus",
				"IsReserved",
				"Reservation",
				"DateLastModified",
				"DateContentLastAccessed",
				"LastModifier" });
	}
	
	protected void stalerFileUnfile(Folder folder)
	{
		boi.refresh(new String[] { "Containers", "FoldersFiledIn", "DateLastModified", "LastModifier", "SecurityParent"  });
		// Filing changes both sides, so the folder's membership properties are dropped as well.
		folder.refresh(new String[] { "ContainedDocuments", "Containees", "DateLastModified", "LastModifier" });
	}
	
	protected void stalerSetContentOrReference()
	{
		boi.refresh(new String[] { "CurrentState",
				"IsInExceptionState",
				"DateLastModified",
				"DateContentLastAccessed",
				"LastModifier",
				"ContentElementsPresent",
				"ContentElements",
	            "ContentSize",
				"MimeType" });
	}
	
	protected void stalerGetContent()
	{
		boi.refresh(new String[] { "DateContentLastAccessed" });
	}
	
	protected void stalerPublishRepublish()
	{
		boi.refresh(new String[] { "CurrentState",
				"IsInExceptionState",
				"DateLastModified",
				"DateContentLastAccessed",
				"LastModifier" });
	}
	
	protected void stalerSubFolder()
	{
		boi.refresh(new String[] { "Containees", "DateLastModified", "LastModifier" });
	}
	
	protected void stalerPromoteDemoteVersion()
	{
		boi.refresh(new String[] { "MajorVersionNumber",
				"MinorVersionNumber",
				"VersionStatus",
				"DateLastModified",
				"LastModifier" });
	}
			

	//////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////  Below this line, private data  //////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	
	// the BOI that uses this propcache
	private BaseObjectImpl boi = null;
	
	/**
	 * the cache of props
	 */
	private PropertyCorral normalProperties = new PropertyCorral();
	

	//
	// Properties received without a name, held until they have one.
	//
	private Vector deferredProperties = null;
	
	/**
	 * Called only from methods that hold this cache's lock.
	 */
	private void discardDeferredProperties()
		{
		deferredProperties = null;
		}
	

	
	private void dealWithDeferredProperties()
		{
		if (deferredProperties == null)
			return;
		// The loop runs backwards, so removing by index does not shift entries not yet visited.
		for (int i=deferredProperties.size(); i>0; i--)
			{
			PropertyImpl p = (PropertyImpl)deferredProperties.get(i-1); 
			if (p.getName() != null)
				{
				deferredProperties.remove(i-1);
				addPropToCache_d(p);
				}
			}
		// An empty list is reset to null, so later calls return at the null check.
		if (deferredProperties.size() == 0)
			deferredProperties = null;
		}
	

	
	private void addDeferredProperty(Property p)
		{
		if (deferredProperties == null)
			deferredProperties = new Vector(); 
		deferredProperties.add(p);
		}
	
	
	
	}
