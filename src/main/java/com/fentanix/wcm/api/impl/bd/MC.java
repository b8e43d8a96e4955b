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

// Static utility methods for looking up cached class and property metadata.

public final class MC
{
	/**
	 * Determine whether the the CE class named cdSymName defines a property named
	 * propName whose "IsValueRequired" property is true.
	 */
	protected static final boolean getPropertyIsValueRequired(Scope cdScope, String cdSymName, String propName) {
		// This uses the throwing overload and searches only the class itself, so a missing
		// property raises BadPropertyValueException rather than returning null.
		Object propval = getPropertyPropertyVal(cdScope, cdSymName, propName, "IsValueRequired", false);
		Boolean isRequired = (Boolean)propval;

		return isRequired.booleanValue();
	}

	/**
	 * Determine for the CE class named cdSymName defines a property named
	 * propName what the property's DisplayName is.
	 */
	protected static final String getPropertyDisplayName(Scope cdScope, String cdSymName, String propName) {
		Object propval = getPropertyPropertyVal(cdScope, cdSymName, propName, "DisplayName", false);

		return (String)propval;
	}

	/**
	 * Determine for the CE class named cdSymName defines a property named
	 * propName what the property's DisplayName is.
	 */
	protected static final String getPropertyDisplayName(Scope cdScope, String cdSymName, String propName, boolean throwIfNotFound) {
		Object propval = getPropertyPropertyVal(cdScope, cdSymName, propName, "DisplayName", false, throwIfNotFound);

		return (String)propval;
	}

	/**
	 * Determine for the CE class named cdSymName defines a property named
	 * propName its DataType property.  The value is returned as an int.
	 */
	protected static final int getPropertyDataType(Scope cdScope, String cdSymName, String propName) {
		// Subclass properties are searched too. The result is 0 when the value is neither a TypeID
		// nor an Integer.
		Object propval = getPropertyPropertyVal(cdScope, cdSymName, propName, "DataType", true);
		int datatype = 0;
		if (propval instanceof TypeID) {
			datatype = ((TypeID)propval).getValue();
		}
		else if (propval instanceof Integer) {
			datatype = ((Integer)propval).intValue();
		}

		return (datatype);
	}

	/**
	 * Determine for the CE class named cdSymName defines a property named
	 * propName its ChoiceList.
	 */
	protected static final ChoiceList getPropertyChoiceList(Scope cdScope, String cdSymName, String propName, boolean throwIfNotFound) {
		Object propval = getPropertyPropertyVal(cdScope, cdSymName, propName, "ChoiceList", false, throwIfNotFound);

		return (ChoiceList)propval;
	}

	protected static final Boolean getPropertyIsSelectable(Scope cdScope, String cdSymName, String propName) {
		// Subclass properties are searched, and a missing property throws.
		Object propval = getPropertyPropertyVal(cdScope, cdSymName, propName, "IsSelectable", true);

		return (Boolean)propval;
	}

	/**
	 * Determine for the CE class named cdSymName defines a property named
	 * propName and get the requested property property.
	 * 
	 * @param propName       the symbolic name of the desired property
	 * @param propValToGet   the name of the property property to get
	 * @param lookInSubclasses a flag indicating whether even subclasses should
	 *            be searched if cdSymName does not contain the desired property
	 */
	private static final Object getPropertyPropertyVal(Scope cdScope, String cdSymName, String propName, String propValToGet, boolean lookInSubclasses) {
		// Missing properties throw by default.
		return getPropertyPropertyVal(cdScope, cdSymName, propName, propValToGet, lookInSubclasses, true);
	}

	/**
	 * Determine for the CE class named cdSymName defines a property named
	 * propName and get the requested property property.
	 * 
	 * @param propName       the symbolic name of the desired property
	 * @param propValToGet   the name of the property property to get
	 * @param lookInSubclasses a flag indicating whether even subclasses should
	 *            be searched if cdSymName does not contain the desired property
	 * @param throwIfNotFound a flag indicating whether or not we should throw
	 *            an exception if the input property name is not found
	 */
	private static final Object getPropertyPropertyVal(Scope cdScope, String cdSymName, String propName, 
			String propValToGet, boolean lookInSubclasses, boolean throwIfNotFound) {
		PropertyDescription pd = null;
		// A null or empty class name skips the lookup entirely, so the result is treated as not
		// found.
		if ((cdSymName != null) && cdSymName.length() > 0) {
			pd = locatePdInThisCd(cdSymName, propName, cdScope, lookInSubclasses);
		}

		if (pd == null) {
			if (throwIfNotFound) {
				Locale locale = UserContext.get().getLocale();
				throw new BadPropertyValueException(WcmString.localize(locale, "api.mc.bogusproperty","There is no property named {0} on CE class {1}.",propName,cdSymName)); // bogus property
			}
			else {
				return null;
			}
		}

		// This returns the named attribute of the description, which may itself be null.
		Object val = pd.getProperties().getObjectValue(propValToGet);
		return val;
	}

	/**
	 * Returns the CD ID from the given CD submitted as symbolic name 
	 * or guid string.
	 */
	protected static final Id getCdId(Scope domain, String symNameOrId) {
		ClassDescription cd = getCachedCD(domain, symNameOrId);
		return cd.get_Id();
	}

	/**
	 * Returns the instance type from the given CE CD symbolic name or id,
	 * walking up the superclass chain until a known class is found.
	 */
	protected static final int getCdInstanceType(Scope cdScope, String cdSymNameOrId) {
		String cdName = cdSymNameOrId;
		// This walks up the superclass chain, and the 500-step cap turns a cyclic or runaway chain
		// into an IllegalStateException. Each step first tries the name as given, then the
		// description's symbolic name, since the input may be an id rather than a name.
		for (int ii = 0; ii < 500; ii++) {
			int instanceType = InternalClassMap.getObjectTypeForClassname(cdName);
			if (instanceType >= 0) {
				return instanceType;
			}

			ClassDescription cd = getCachedCD(cdScope, cdName);
			cdName = cd.get_SymbolicName();

			instanceType = InternalClassMap.getObjectTypeForClassname(cdName);
			if (instanceType >= 0) {
				return instanceType;
			}

			// Moving to the superclass here means the next iteration tests its name first.
			cd = cd.get_SuperclassDescription();
			cdName = cd.get_SymbolicName();
		}

		throw new IllegalStateException(WcmString.localize(Locale.getDefault(),
				"api.MC.getCdInstanceType","Apparent infinite loop in getCdInstanceType for {0}",cdSymNameOrId));
	}	

	private MC() {
		// so no one instantiates us
	}

	/**
	 * Locate a property description for a particular property in the class
	 * description with the given name, fetched from the cache for the given scope.
	 */
	protected static final PropertyDescription locatePdInThisCd(String cdName, String pdSymname, Scope cdScope, boolean lookInSubclasses) {
		ClassDescription cd = getCachedCD(cdScope, cdName);
		return locatePdInThisCd(cd, pdSymname, lookInSubclasses);
	}

	/**
	 * Locate a property description for a particular property, all of whose
	 * attributes were defined in the specified class description.
	 * 
	 * @param pdSymname      the symbolic name of the desired property
	 * @param lookInSubclasses a flag indicating whether even subclasses should
	 *            be searched if cd does not contain the desired property
	 */
	private static final PropertyDescription locatePdInThisCd(ClassDescription cd, String pdSymname, boolean lookInSubclasses) {
		// Names match case-insensitively. The class's own properties are searched first, and
		// proper-subclass properties only when lookInSubclasses is set.
		PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
		Iterator pdIterator = pdl.iterator();
		while (pdIterator.hasNext()) {
			PropertyDescription pd = (PropertyDescription) pdIterator.next();
			if (pdSymname.equalsIgnoreCase(pd.get_SymbolicName())) {
				return pd;
			}
		}

		if (lookInSubclasses) {
			pdl = cd.get_ProperSubclassPropertyDescriptions();
			Iterator subclassIterator = pdl.iterator();
			while (subclassIterator.hasNext()) {
				PropertyDescription pd = (PropertyDescription) subclassIterator.next();
				if (pdSymname.equalsIgnoreCase(pd.get_SymbolicName())) {
					return pd;
				}
			}
		}

		return null;
	}

	/**
	 * Get the cached class description matching the scope and identity of
	 * the given class description.
	 */
	protected static final ClassDescription getCachedCD(ClassDescription dapCD) {
		// Re-fetches by object identity within the description's own scope, so the result comes
		// from the shared metadata cache.
		Scope cdScope = dapCD.getScope();
		String identity = dapCD.getObjectReference().getObjectIdentity();

		return getCachedCD(cdScope, identity);
	}

	/**
	 * Get a cached class description, given its name in the specified scope.
	 *
	 * @param cdScope        the scope to look in; if identity names the
	 *                       ObjectStore class and this is an object store,
	 *                       its domain is used instead
	 */
	protected static final ClassDescription getCachedCD(Scope cdScope, String identity) {
		// The ObjectStore class, named either symbolically or by the fixed id string, is looked up
		// in the owning domain rather than in the store itself.
		if ((identity.equalsIgnoreCase("ObjectStore") || identity.equalsIgnoreCase("{01A3A8A9-7AEC-11D1-A31B-0020AF9FBB1C}"))
			&& cdScope instanceof ObjectStore)
		{
			Connection conn = ((ObjectStore) cdScope).getConnection();
			cdScope = Factory.Domain.getInstance(conn, null);
		}
		MetadataCache metadataCache = Factory.MetadataCache.getDefaultInstance();
		// The scope must implement InstantiatingScope, or this cast throws ClassCastException.
		return metadataCache.getClassDescription((InstantiatingScope) cdScope, identity);
	}

	/**
	 * Fetches the object store's class descriptions after putting a
	 * placeholder value into its ClassDescriptions property.
	 */
	protected static final ClassDescriptionSet osGetCDs(ObjectStore daphneOS) {
		daphneOS.getProperties().putValue("ClassDescriptions", ".fake.");	
		ClassDescriptionSet allCDs = daphneOS.get_ClassDescriptions();
		return allCDs;
	}
	
	/**
	 * A cache of search metadata.
	 */
	public static final class SMDC {
		/**
		 * A java bean specifically for use as a key in our class descriptions/metadata cache.
		 */
		private static final class Key {
			private ObjectStore[] osList;
			private MergeMode mergeMode;
			private String[] classList;
			private PropertyFilter pf;

			/**
			 * Arrays are copied so that later changes to the caller's arrays cannot alter a stored
			 * key's equality or hash. Null arrays become empty, so null and empty compare equal.
			 */
			private Key(ObjectStore[] osList, MergeMode mergeMode, String[] classList, PropertyFilter pf) {
				if (osList == null) {
					this.osList = new ObjectStore[0];
				}
				else {
					this.osList = new ObjectStore[osList.length];
					System.arraycopy(osList, 0, this.osList, 0, osList.length);
				}
				this.mergeMode = mergeMode;

				if (classList == null) {
					this.classList = new String[0];
				}
				else {
					this.classList = new String[classList.length];
					System.arraycopy(classList, 0, this.classList, 0, classList.length);
				}
				this.pf = pf;
			}

			public boolean equals(Object o) {
				if (this == o) {
					return true;
				}
				else if (! (o instanceof Key)) {
					return false;
				}

				Key other = (Key) o;
				if (this.mergeMode == null ? other.mergeMode != null : !this.mergeMode.equals(other.mergeMode)) {
					return false;
				}
				else if (this.pf == null ? other.pf != null : !this.pf.equals(other.pf)) {
					return false;
				}
				else if (this.classList.length != other.classList.length) {
					return false;
				}
				else if (this.osList.length != other.osList.length) {
					return false;
				}

				// Order matters: elements are compared position by position, class names
				// case-insensitively and stores with equals.
				for (int ii = 0; ii < this.classList.length; ii++) {
					String thisClass = this.classList[ii];
					String otherClass = other.classList[ii];
					if (!thisClass.equalsIgnoreCase(otherClass)) {
						return false;
					}
				}

				for (int ii = 0; ii < this.osList.length; ii++) {
					ObjectStore thisOS = this.osList[ii];
					ObjectStore otherOS = other.osList[ii];
					if (!thisOS.equals(otherOS)) {
						return false;
					}
				}

				return true;
			}

			/**
			 * Combines the fields with the usual 17/37 scheme in the same field order that equals
			 * uses.
			 */
			public int hashCode() {
				int result = 17;
				result = 37 * result + (mergeMode != null ? mergeMode.hashCode() : 0);
				result = 37 * result + (pf != null ? pf.hashCode() : 0);

				for (int ii = 0; ii < this.classList.length; ii++) {
					String thisClass = this.classList[ii];
					result = 37 * result + (thisClass != null ? ignoreCaseHash(thisClass) : 0);
				}

				for (int ii = 0; ii < this.osList.length; ii++) {
					ObjectStore thisOS = this.osList[ii];
					result = 37 * result + (thisOS != null ? thisOS.hashCode() : 0);
				}

				return result;
			}

			/**
			 * Hashes a class name so that names equal under equalsIgnoreCase hash alike.
			 */
			private static int ignoreCaseHash(String s) {
				int h = 0;
				for (int jj = 0; jj < s.length(); jj++) {
					h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(jj)));
				}
				return h;
			}
		}

		/**
		 * The synchronized wrapper makes each get or put atomic, but not the get-then-put in
		 * getSearchMetadata. Two threads may both fetch, and the later put wins. Entries are held
		 * only while their Key object stays reachable.
		 */
		private static final Map pfMap = Collections.synchronizedMap(new WeakHashMap());

		/**
		 * Setting this to false stops new entries from being stored, but sets already cached are
		 * still returned.
		 */
		public static boolean BIG_RED_ON_OFF_SWITCH = true; // true caches fetched search metadata

		protected static final ClassDescriptionSet getSearchMetadata(ObjectStore[] osList, MergeMode mergeMode,
				String[] classList, PropertyFilter pf, Session buzzSession)
		{
			ClassDescriptionSet cds;

			// Results are only cached when every object store is accessible.
			if (!osAccessCheck(osList))
			{
				// This fetches fresh on every call and never reads or writes the cache.
				SearchScope searchScope = new SearchScope(osList, mergeMode); 
			    cds = searchScope.fetchSearchableClassDescriptions(classList, pf);
			}
			else
			{			
				Key key = new Key(osList, mergeMode, classList, pf);
				cds = (ClassDescriptionSet) pfMap.get(key);
				if (cds == null) {
					SearchScope searchScope = new SearchScope(osList, mergeMode);
				    cds = searchScope.fetchSearchableClassDescriptions(classList, pf);
				    // The key is stored only when caching is switched on; otherwise every call
				    // repeats the fetch.
				    if (BIG_RED_ON_OFF_SWITCH) {
				        pfMap.put(key, cds);
				    }
				}
			}

			return (cds);
		}

		private static final boolean osAccessCheck(ObjectStore[] osList)
		{
			// An empty list passes. Each store is probed by loading its "Link" class description,
			// and any Throwable counts as inaccessible.
			for (int ii = 0; ii < osList.length; ii++)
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
