/*
 * Static lookups over cached class metadata, plus a cache of search metadata. Property queries
 * resolve a class description through the default MetadataCache and find a property description in
 * it by case-insensitive symbolic name. They then read one named value from it, optionally
 * searching proper subclasses as well. getCdInstanceType walks up the superclass chain until a
 * class name maps to an internal object type. SMDC caches fetched searchable class descriptions
 * under a key made from the search parameters, but only when every object store can be read.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Scope;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.MetadataCache;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.wcm.api.BadPropertyValueException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.WcmString;

import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class MC
{
	/*
	 * These methods access the MetadataCache, but
	 *  use values from the ClassDescription and the PropertyDescription.
	 *
	 */
	protected static final boolean getPropertyIsValueRequired(
		Scope scope,
		String className,
		String propName)
	{
		// The 5-argument overload throws for an unknown property, so a null here comes only from a
		// found property with no value, and unboxing it would throw.
		Object propertyValue = getPropertyPropertyVal(scope, className, propName, "IsValueRequired", false);
		Boolean booleanValue = (Boolean)propertyValue;
		return booleanValue.booleanValue();
	}
	protected static final String getPropertyDisplayName(
		Scope scope,
		String className,
		String propName)
	{
		// This overload throws for an unknown property; the four-argument form lets the caller get
		// null instead.
		Object propertyValue = getPropertyPropertyVal(scope, className, propName, "DisplayName", false, true);
		return (String)propertyValue;
	}
	protected static final String getPropertyDisplayName(
		Scope scope,
		String className,
		String propName,
		boolean throwIfNotFound)
	{
		Object propertyValue = getPropertyPropertyVal(scope, className, propName, "DisplayName", false, throwIfNotFound);
		return (String)propertyValue;
	}
	protected static final int getPropertyDataType(
		Scope scope,
		String className,
		String propName)
	{
		// The lookup searches subclasses too; a value that is neither TypeID nor Integer
		// (including null) yields 0.
		Object propertyValue = getPropertyPropertyVal(scope, className, propName, "DataType", true);
		int datatype = 0;
		if (propertyValue instanceof TypeID)
		{
			datatype = ((TypeID)propertyValue).getValue();
		}
		else if (propertyValue instanceof Integer)
		{
			datatype = ((Integer)propertyValue).intValue();
		}
		return datatype;
	}
	protected static final ChoiceList getPropertyChoiceList(
		Scope scope,
		String className,
		String propName,
		boolean throwIfNotFound)
	{
		Object propertyValue = getPropertyPropertyVal(scope, className, propName, "ChoiceList", false, throwIfNotFound);
		return (ChoiceList)propertyValue;
	}
	protected static final Boolean getPropertyIsSelectable(
		Scope scope,
		String className,
		String propName)
	{
		// Searches subclasses as well and returns the Boolean unboxed, so null passes through to
		// the caller.
		Object propertyValue = getPropertyPropertyVal(scope, className, propName, "IsSelectable", true);
		return (Boolean)propertyValue;
	}
	private static final Object getPropertyPropertyVal(
		Scope scope,
		String className,
		String propName,
		String propValToGet,
		boolean lookInSubclasses)
	{
		return getPropertyPropertyVal(scope, className, propName, propValToGet, lookInSubclasses, true);
	}

	/**
	 * This static method returns the value of a specified Property in a
	 * specified class, using the cached class description for the scope.
	 *
	 * @param propValToGet
	 *   This is the name of the value to get.  It can be DisplayName,
	 *   IsValueRequired, ChoiceList, or anything else on PropertyDescription
	 *   that can be fetched
	 * @param lookInSubclasses
	 *   If true, we look for the PropertyDescription in the class named first,
	 *   and then in its proper subclasses.
	 * @param throwIfNotFound
	 *   If true, a missing property throws; otherwise null is returned.
	 */
	private static final Object getPropertyPropertyVal(
		Scope scope,
		String className,
		String propName,
		String propValToGet,
		boolean lookInSubclasses,
		boolean throwIfNotFound)
	{
		PropertyDescription pd = null;
		// A null or empty class name skips the lookup, so it is handled the same way as a property
		// that isn't found.
		if (className != null && className.length() > 0)
		{
			pd = locatePdInThisCd(className, propName, scope, lookInSubclasses);
		}

		if (pd == null)
		{
			if (throwIfNotFound)
			{
				Locale locale = UserContext.get().getLocale();
				throw new BadPropertyValueException(
					WcmString.localize(
					locale,
					"api.mc.bogusproperty",
					"There is no property named {0} on CE class {1}.",
					propName,
					className));
			}
			else
			{
				return null;
			}
		}

		// The value is read by name from the property description's own properties, so
		// propValToGet must name one of them.
		Object val = pd.getProperties().getObjectValue(propValToGet);
		return val;
	}

	protected static final Id getCdId(Scope scope, String cdSymNameOrId)
	{
		ClassDescription cd = MC.getCachedCD(scope, cdSymNameOrId);
		return cd.get_Id();
	}

	protected static final int getCdInstanceType(
		Scope scope,
		String cdSymNameOrId)
	{
		// Walk up the superclass chain until a class name is found
		// that maps to a known object type.

		String cdName = cdSymNameOrId;
		{
			// Each pass checks the current name, resolves it (it may be an id) to a symbolic name
			// and checks again, then steps to the superclass. For an unmapped subclass of a mapped
			// class, the second pass returns the parent's type. The search gives up after 500
			// levels.
			for (int index = 0; index < 500; index += 1)
			{
				int instanceType = InternalClassMap.getObjectTypeForClassname(cdName);
				if (instanceType >= 0)
				{
					return instanceType;
				}

	// resolve the name (which may be an id) to its symbolic name
				ClassDescription cd = MC.getCachedCD(scope, cdName);
				cdName = cd.get_SymbolicName();

				instanceType = InternalClassMap.getObjectTypeForClassname(cdName);
				if (instanceType >= 0)
				{
					return instanceType;
				}

	// move on to the superclass
				cd = cd.get_SuperclassDescription();
				cdName = cd.get_SymbolicName();
			}
		}
		throw new IllegalStateException(
			WcmString.localize(
			Locale.getDefault(),
			"api.MC.getCdInstanceType",
			"Apparent infinite loop in getCdInstanceType for {0}",
			cdSymNameOrId));
	}

	private MC()
	{
	}


	protected static final PropertyDescription locatePdInThisCd(String cdName, String pdSymname, Scope scope, boolean lookInSubclasses)
	{
		// The class description comes from getCachedCD, so ObjectStore lookups are moved into the
		// domain scope.
		ClassDescription cd = MC.getCachedCD(scope, cdName);
		return MC.locatePdInThisCd(cd, pdSymname, lookInSubclasses);
	}
	private static final PropertyDescription locatePdInThisCd(ClassDescription cd, String pdSymname, boolean lookInSubclasses)
	{
		PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
		Iterator itp = pdl.iterator();
		while (itp.hasNext())
		{
			PropertyDescription pd = (PropertyDescription)itp.next();
			// Matching is case-insensitive and the first match wins, so the class's own properties
			// take precedence over those defined only in subclasses.
			if (pdSymname.equalsIgnoreCase(pd.get_SymbolicName()))
			{
				return pd;
			}
		}

		if (lookInSubclasses)
		{
			// Only reached when nothing in the class itself matched; proper subclass descriptions
			// are searched in list order.
			pdl = cd.get_ProperSubclassPropertyDescriptions();
			itp = pdl.iterator();
			while (itp.hasNext())
			{
				PropertyDescription pd = (PropertyDescription)itp.next();
				if (pdSymname.equalsIgnoreCase(pd.get_SymbolicName()))
				{
					return pd;
				}
			}
		}

		return null;
	}
	protected static final ClassDescription getCachedCD(ClassDescription dapCD)
	{
		Scope cdScope = dapCD.getScope();
		// Re-fetches by the object's identity within its own scope, so the returned description is
		// the one held by the metadata cache.
		String identity = dapCD.getObjectReference().getObjectIdentity();
		return MC.getCachedCD(cdScope, identity);
	}
	protected static final ClassDescription getCachedCD(Scope cdScope, String identity)
	{
		// the ObjectStore class description is looked up in the domain scope
		if ((identity.equalsIgnoreCase("ObjectStore")
		|| identity.equalsIgnoreCase("{01A3A8A9-7AEC-11D1-A31B-0020AF9FBB1C}"))
		&& cdScope instanceof ObjectStore)
		{
			Connection conn = ((ObjectStore)cdScope).getConnection();
			cdScope = Factory.Domain.getInstance(conn, null);
		}
		MetadataCache metadataCache = Factory.MetadataCache.getDefaultInstance();
		// The cache lookup needs an InstantiatingScope, so any scope passed in must implement it
		// or the cast throws.
		return	metadataCache.getClassDescription((InstantiatingScope)cdScope, identity);
	}
	protected static final ClassDescriptionSet osGetCDs(ObjectStore daphneOS)
	{
		// overwrite the locally held ClassDescriptions value before reading it
		daphneOS.getProperties().putValue("ClassDescriptions", ".fake.");
		ClassDescriptionSet allCDs;

		allCDs = daphneOS.get_ClassDescriptions();
		return allCDs;
	}
	public static final class SMDC
	{
		// SMDC = SearchMetaDataCache
		private static final class Key
		{
			/**
			 * Every key field is set from copies of the caller's arrays, so later changes to those
			 * arrays do not alter a key already in the map.
			 */
			private ObjectStore[] osList;
			private MergeMode mergeMode; // can't be null
			private String[] classList;  // can't be null. can be 0 length.
			private PropertyFilter pf; // can't be null
			private Key(ObjectStore[] osList, MergeMode mergeMode, String[] classList, PropertyFilter pf)
			{
				// can't have null arrays.
				if (osList == null)
				{
					this.osList = new ObjectStore[0];
				}
				else
				{
					this.osList = new ObjectStore[osList.length];
					System.arraycopy(osList, 0, this.osList, 0, osList.length);
				}
				this.mergeMode = mergeMode;
				if (classList == null)
				{
					this.classList = new String[0];
				}
				else
				{
					this.classList = new String[classList.length];
					System.arraycopy(classList, 0, this.classList, 0, classList.length);
				}
				this.pf = pf;
			}
			public boolean equals(Object o)
			{
				if (this == o)
				{
					return true;
				}
				if (!(o instanceof Key))
				{
					return false;
				}
				Key other = (Key)o;
				// Order matters: two keys listing the same classes or stores in different orders
				// are unequal.
				if (!this.mergeMode.equals(other.mergeMode))
				{
					return false;
				}
				if (!this.pf.equals(other.pf))
				{
					return false;
				}
				if (this.classList.length != other.classList.length)
				{
					return false;
				}
				if (this.osList.length != other.osList.length)
				{
					return false;
				}
				for (int ii = 0; ii < this.classList.length; ii += 1)
				{
					String thisClass = this.classList[ii];
					String otherClass = other.classList[ii];
					// Class names compare ignoring case, which caseFreeHash mirrors so equal keys
					// hash alike.
					if (!thisClass.equalsIgnoreCase(otherClass))
					{
						return false;
					}
				}
				for (int ii = 0; ii < this.osList.length; ii += 1)
				{
					ObjectStore thisOS = this.osList[ii];
					ObjectStore otherOS = other.osList[ii];
					if (!thisOS.equals(otherOS))
					{
						return false;
					}
				}
				return true;
			}
			public int hashCode()
			{
				int result = 17;
				result = 37*result + (this.mergeMode != null ? this.mergeMode.hashCode() : 0);
				result = 37*result + (this.pf != null ? this.pf.hashCode() : 0);
				for (int ii = 0; ii < this.classList.length; ii += 1)
				{
					String thisClass = this.classList[ii];
					result = 37*result + (thisClass != null ? caseFreeHash(thisClass) : 0);
				}
				for (int ii = 0; ii < this.osList.length; ii += 1)
				{
					ObjectStore thisOS = this.osList[ii];
					result = 37*result + (thisOS != null ? thisOS.hashCode() : 0);
				}
				return result;
			}
			private static int caseFreeHash(String s)
			{
				// Hash that agrees with equalsIgnoreCase.
				int h = 0;
				for (int i = 0; i < s.length(); )
				{
					int cp = s.codePointAt(i);
					// Each code point goes to upper case and then to lower case, matching
					// equalsIgnoreCase. "Doc" and "DOC" therefore hash alike; "ab" hashes to
					// 31*97+98 = 3105.
					h = 31*h + Character.toLowerCase(Character.toUpperCase(cp));
					i += Character.charCount(cp);
				}
				return h;
			}
		}

		/**
		 * Map used to cache ClassDescriptionSet's, keyed by the search
		 * parameters, so subsequent searches will use the same
		 * ClassDescriptionSet.
		 */
		// WeakHashMap lets entries go away once their keys are garbage collected.
		private static final Map pfMap = Collections.synchronizedMap(new WeakHashMap());

		/**
		 * Enables caching of search metadata.
		 */
		public static final boolean BIG_RED_ON_OFF_SWITCH = true;

		/**
		 * Returns the searchable class descriptions for the given object stores,
		 * cached by the search parameters when all object stores are accessible.
		 */
		protected static final ClassDescriptionSet getSearchMetadata(ObjectStore[] osList, MergeMode mergeMode, String[] classList, PropertyFilter pf, Session buzzSession)
		{
			boolean canAccessAllObjectStores = osAccessCheck(osList);
			// If any store fails the access probe, the result is fetched directly and nothing is
			// cached, so one caller's inaccessible stores never produce a shared entry.
			if (!canAccessAllObjectStores || !BIG_RED_ON_OFF_SWITCH)
			{
				SearchScope ss = new SearchScope(osList, mergeMode);
				return ss.fetchSearchableClassDescriptions(classList, pf);
			}
			Key key = new Key(osList, mergeMode, classList, pf);
			ClassDescriptionSet cds = (ClassDescriptionSet)pfMap.get(key);
			// The get and put are not one atomic step: two callers missing on the same key both
			// fetch, and the later put replaces the earlier entry.
			if (cds == null)
			{
				SearchScope ss = new SearchScope(osList, mergeMode);
				cds = ss.fetchSearchableClassDescriptions(classList, pf);
				pfMap.put(key, cds);
			}
			return cds;
		}
		private static final boolean osAccessCheck(ObjectStore[] osList)
		{
			// An empty array returns true. Each store is probed by fetching the "Link" class
			// description, and any Throwable counts as no access.
			for (int ii = 0; ii < osList.length; ii += 1)
			{
				ObjectStore os = osList[ii];
				MetadataCache metadataCache = Factory.MetadataCache.getDefaultInstance();
				try
				{
					metadataCache.getClassDescription(os, "Link");
				}
				catch (Throwable t)
				{
					return false;
				}
			}
			return true;
		}
	}
}
