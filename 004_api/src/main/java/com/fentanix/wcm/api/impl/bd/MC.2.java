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

/**
 * Methods for Metadata-style operations.
 */
public final class MC
{

    // ======================================================================
    //                       ClassDescription support methods
    // ======================================================================
    /** Is a value required for the property ? */
    protected static final boolean getPropertyIsValueRequired(Scope eo,
                                                              String className,
                                                              String propName)
    {
        // Only properties defined on this class are searched, not subclass ones, and an absent
        // property throws.
        Object propval = getPropertyPropertyVal(eo, className, propName,
                                                "IsValueRequired",
                                                false);
        Boolean boo = (Boolean) propval;
        return boo;
    }

    /** Get the display name */
    protected static final String getPropertyDisplayName(Scope eo,
                                                         String className,
                                                         String propName)
    {
        // An absent property throws; use the overload below to get null instead.
        Object propval = getPropertyPropertyVal(eo, className, propName,
                                                "DisplayName",
                                                false, true);
        return (String) propval;
    }

    /** Get the display name, or null if there is no such property and throwIfNotFound is false */
    protected static final String getPropertyDisplayName(Scope eo,
                                                         String className,
                                                         String propName, boolean throwIfNotFound)
    {
        Object propval = getPropertyPropertyVal(eo, className, propName,
                                                "DisplayName",
                                                false, throwIfNotFound);
        return (String) propval;
    }

    /** Get the data type as an int; 0 if it is neither a TypeID nor an Integer */
    protected static final int getPropertyDataType(Scope eo,
                                                   String className,
                                                   String propName)
    {
        // Subclass properties are searched too, so a property defined only on a subclass still
        // yields a type.
        Object propval = getPropertyPropertyVal(eo, className, propName,
                                                "DataType",
                                                true);

        // Stays 0 when the value is null or of any other type.
        int datatype = 0;
        if (propval instanceof com.fentanix.api.constants.TypeID)
        {
            datatype = ((com.fentanix.api.constants.TypeID) propval).getValue();
        }
        else if (propval instanceof Integer)
        {
            datatype = ((Integer) propval).intValue();
        }
        return datatype;
    }

    /** Get the ChoiceList */
    protected static final ChoiceList getPropertyChoiceList(Scope eo,
                                                            String className,
                                                            String propName,
                                                            boolean throwIfNotFound)
    {
        Object propval = getPropertyPropertyVal(eo, className, propName,
                                                "ChoiceList",
                                                false, throwIfNotFound);
        return (ChoiceList) propval;
    }

    /** The is-selectable flag */
    protected static final Boolean getPropertyIsSelectable(Scope eo,
                                                           String className,
                                                           String propName)
    {
        // Subclass properties are searched, and an absent property throws.
        Object propval = getPropertyPropertyVal(eo, className, propName,
                                                "IsSelectable",
                                                true);
        return (Boolean) propval;
    }


    /**
     *  Get the desired property setting for the desired property on the desired
     *  CD. Throws if there is no such property.
     */
    private static final Object
    getPropertyPropertyVal(Scope scope,
                           String className,
                           String propName,
                           String propValToGet,
                           boolean lookInSubclasses)
    {
        return getPropertyPropertyVal(scope, className, propName, propValToGet, lookInSubclasses, true);
    }
    
    /**
     *  Get the desired property setting for the desired property on the desired
     *  CD.
     */
    private static final Object
    getPropertyPropertyVal(Scope scope,
                           String className,
                           String propName,
                           String propValToGet,
                           boolean lookInSubclasses, boolean throwIfNotFound)
    {
        // pd stays null when className is null or empty, so that case is handled exactly like a
        // missing property.
        PropertyDescription pd = null;

        // Find the PropertyDescription on the ClassDescription for className
        if ((className != null) && (className.length() > 0))
        {
            pd = locatePdInThisCd(className, propName, scope, lookInSubclasses);
        }

        // Is there a such a property description ?
        if (pd == null)
        {
        	if(throwIfNotFound) {
	            // The message is localized for the locale of the current user context.
	            Locale locale = UserContext.get().getLocale();
	            throw new BadPropertyValueException(
				            WcmString.localize(locale, 
				                               "api.mc.bogusproperty",
				                               "There is no property named {0} on CE class {1}.",
				                               propName, className));
        	} else {
        		return null;
        	}
        }

        // Get the desired property
        Object val = pd.getProperties().getObjectValue(propValToGet);
        return val;
    }

    /**
     * Get the ID for the CD with the symbolic name or ID passed in.
     */
    protected static final Id getCdId(Scope eo, String cdSymNameOrId)
    {
        // Accepts a symbolic name or an ID and resolves it through the metadata cache.
        ClassDescription cd = getCachedCD(eo, cdSymNameOrId);
        return cd.get_Id();
    }

    /**
     * <p>Get the best-possible InstanceType value for the class desired
     * <i>in the specific case where you want to create instances of 
     * this class for the store specified</i>.
     */
    protected static final int getCdInstanceType(Scope eo, String cdSymNameOrId)
    {
        // Walk up the superclass chain until a known class is found; the walk is
        // bounded so that a cycle can't hang the VM.
        String cdName = cdSymNameOrId;
        final int LIMIT_CHECK = 500;
        for (int ii = 0; ii < LIMIT_CHECK; ii++ )
        {
            // A non-negative value means InternalClassMap knows the name; a negative one means
            // keep climbing.
            int instanceType = InternalClassMap.getObjectTypeForClassname(cdName);
            if (instanceType >= 0)
            {
                return instanceType;
            }
            // Resolving the CD turns an ID into its symbolic name, so the map is checked again
            // with that name before moving up.
            ClassDescription cd = getCachedCD(eo, cdName);
            cdName = cd.get_SymbolicName();
            instanceType = InternalClassMap.getObjectTypeForClassname(cdName);
            if (instanceType >= 0)
            {
                return instanceType;
            }
            // Each pass climbs one superclass; after 500 passes without a known class, the
            // exception below is thrown.
            cd = cd.get_SuperclassDescription();
            cdName = cd.get_SymbolicName();
        }
        throw new IllegalStateException(WcmString.localize(Locale.getDefault(), "api.MC.getCdInstanceType",
                "Apparent infinite loop in getCdInstanceType for {0}", cdSymNameOrId));
    }

    /** Static methods only. */
    private MC()
    {
    }


    // ======================================================================
    //                        MetaData support methods
    // ======================================================================

    /**
     * Returns PD for this symnam (property) on this CD. Null if there is none.
     */
    protected static final PropertyDescription
    locatePdInThisCd(String cdName, String pdSymname, Scope scope, boolean lookInSubclasses)
    {
        ClassDescription cd = getCachedCD(scope, cdName);
        return locatePdInThisCd(cd, pdSymname, lookInSubclasses);
    }
    
    /**
     * Returns PD for this symnam (property) on this CD. Null if there is none.
     */
    private static final PropertyDescription
    locatePdInThisCd(ClassDescription cd, String pdSymname, boolean lookInSubclasses)
    {
        // First check the properties defined in this class.
        PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
        Iterator pdIterator = pdl.iterator();
        while (pdIterator.hasNext())
        {
            PropertyDescription pd = (PropertyDescription) pdIterator.next();
            // Matching ignores case, and the first match wins.
            if (pdSymname.equalsIgnoreCase(pd.get_SymbolicName()))
            {
                return pd;
            }
        }

        // Properties of this class are always checked before subclass ones, so a name found on
        // both returns this class's description.
        if (lookInSubclasses)
        {
            // No luck? okay. Check the subclass properties.
            pdl = cd.get_ProperSubclassPropertyDescriptions();
            Iterator subclassPdIterator = pdl.iterator();
            while (subclassPdIterator.hasNext())
            {
                PropertyDescription pd = (PropertyDescription) subclassPdIterator.next();
                if (pdSymname.equalsIgnoreCase(pd.get_SymbolicName()))
                {
                    return pd;
                }
            }
        }

        return null;
    }


    /**
     * Get the cached CD for the scope and identity of the CD passed in.
     */
    protected static final ClassDescription getCachedCD(ClassDescription dapCD)
    {
        Scope cdScope = dapCD.getScope();
        // The CD is fetched again by its own scope and identity, so the cached instance is
        // returned rather than the one passed in.
        String identity = dapCD.getObjectReference().getObjectIdentity();

        // Fetch the plain old CD
        return getCachedCD(cdScope, identity);
    }

    /**
     * Get the cached CD from the metadata cache. The ObjectStore CD is
     * fetched from the domain rather than from the object store.
     */
    protected static final ClassDescription getCachedCD(Scope cdScope, String identity)
    {
        // Only for an ObjectStore scope is a request for this class, by name or by the ID given,
        // sent to the domain of the store's connection; other scopes are used as they are.
        if ((identity.equalsIgnoreCase("ObjectStore")
                || identity.equalsIgnoreCase("{01A3A8A9-7AEC-11D1-A31B-0020AF9FBB1C}"))
                && (cdScope instanceof ObjectStore))
        {
            Connection conn = ((ObjectStore) cdScope).getConnection();
            cdScope = Factory.Domain.getInstance(conn, null);
        }
        MetadataCache cmc = Factory.MetadataCache.getDefaultInstance();
        // The scope must be an InstantiatingScope, or this cast throws ClassCastException.
        return cmc.getClassDescription((InstantiatingScope) cdScope, identity);
    }


    /** Get the class descriptions set */
    protected static final ClassDescriptionSet osGetCDs(ObjectStore daphneOS)
    {
        daphneOS.getProperties().putValue("ClassDescriptions",
                                          ".fake.");
        ClassDescriptionSet allCDs = daphneOS.get_ClassDescriptions();
        return allCDs;
    }


    /** 
     * Niche code for searching: caches the class description set
     * for distinct search requests so as to avoid trips.
     */
    public static final class SMDC
    {

        /**
         * Cache key for one class description request.
         */
        private static final class Key
        {
            private ObjectStore[] osList;
            private MergeMode mergeMode;
            private String[] classList;
            private PropertyFilter pf;

            /**
             * Both arrays are copied, so a caller changing its arrays afterwards can't alter this
             * key's equality or hash while it sits in the map.
             */
            private Key(ObjectStore[] osList, // make a copy
                    MergeMode mergeMode,
                    String[] classList, // make a copy
                    PropertyFilter pf)
            {
                // A null list becomes an empty array, so null and empty lists give equal keys.
                if (osList == null)
                {
                    this.osList = new ObjectStore[0];
                }
                else
                {
                    this.osList = new ObjectStore[osList.length];
                    System.arraycopy(osList, 0, this.osList,
                            0,
                            osList.length);
                }
                this.mergeMode = mergeMode;
                if (classList == null)
                {
                    this.classList = new String[0];
                }
                else
                {
                    this.classList = new String[classList.length];
                    System.arraycopy(classList, 0, this.classList,
                            0,
                            classList.length);
                }
                this.pf = pf;
            }

            @Override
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
                Key other = (Key) o;

                if (mergeMode == null ? other.mergeMode != null : !mergeMode.equals(other.mergeMode))
                {
                    return false;
                }
                if (pf == null ? other.pf != null : !pf.equals(other.pf))
                {
                    return false;
                }
                // Order matters: lists holding the same entries in a different order are different
                // keys.
                if (classList.length != other.classList.length)
                {
                    return false;
                }
                if (osList.length != other.osList.length)
                {
                    return false;
                }

                for (int ii = 0; ii < classList.length; ii++ )
                {
                    String thisClass = classList[ii];
                    String otherClass = other.classList[ii];
                    // Class names are compared ignoring case; object stores use their own equals.
                    if (!thisClass.equalsIgnoreCase(otherClass))
                    {
                        return false;
                    }
                }

                for (int ii = 0; ii < osList.length; ii++ )
                {
                    ObjectStore thisOS = osList[ii];
                    ObjectStore otherOS = other.osList[ii];
                    if (!thisOS.equals(otherOS))
                    {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public int hashCode()
            {
                // Folds every field in with 17 and 37, in the order equals checks them. With both
                // lists empty and mergeMode and pf null, the result is 17 * 37 * 37 = 23273.
                int result = 17;
                result = 37 * result + (mergeMode != null ? mergeMode.hashCode() : 0);
                result = 37 * result + (pf != null ? pf.hashCode() : 0);
                for (int ii = 0; ii < classList.length; ii++ )
                {
                    String thisClass = classList[ii];
                    result = 37 * result + (thisClass != null ? thisClass.hashCode() : 0);
                }
                for (int ii = 0; ii < osList.length; ii++ )
                {
                    ObjectStore thisOS = osList[ii];
                    result = 37 * result + (thisOS != null ? thisOS.hashCode() : 0);
                }
                return result;
            }
        }

        /** Map of Keys and associated CDsets */
        private static final Map pfMap = Collections.synchronizedMap(new WeakHashMap());

        /** Whether fetched class description sets are cached */
        public static boolean BIG_RED_ON_OFF_SWITCH = true;

        /**
         * Search Metadata Direct Connection: fetches the searchable class
         * descriptions, using the cache when all object stores are accessible.
         */
        protected static final ClassDescriptionSet getSearchMetadata(ObjectStore[] osList,
                                                                     MergeMode mergeMode,
                                                                     String[] classList,
                                                                     PropertyFilter pf, 
                                                                     Session buzzSession)
        {
            // Let's see if we can access all the object stores in the list.

            boolean canAccessAllObjectStores = osAccessCheck(osList);
            // If any store fails the check, the set is fetched directly and is neither read from
            // nor stored in the cache.
            if (!canAccessAllObjectStores)
            {
                // Nope. Fetch without the cache.
                SearchScope ss = new SearchScope(osList, mergeMode);
                return ss.fetchSearchableClassDescriptions(classList, pf);
            }

            Key key = new Key(osList, mergeMode, classList, pf);
            // Keys are held weakly, so an entry can be dropped once nothing else refers to its
            // Key, and a miss simply refetches. Each get and put is atomic on its own, so two
            // callers may both fetch the same set, and the later put wins.
            ClassDescriptionSet cds = (ClassDescriptionSet) pfMap.get(key);
            if (cds == null)
            {
                SearchScope ss = new SearchScope(osList, mergeMode);
                cds = ss.fetchSearchableClassDescriptions(classList, pf);
                // With the switch off, new results are not stored, but entries already cached are
                // still returned.
                if (BIG_RED_ON_OFF_SWITCH)
                {
                    pfMap.put(key, cds);
                }
            }

            return cds;
        }

        /**
         * Tries to fetch metadata for each objectstore passed in,
         * and catches the exceptions if access is not allowed.
         */
        private static final boolean osAccessCheck(ObjectStore[] osList)
        {
            // An empty list passes; the first store that fails ends the check.
            for (int ii = 0; ii < osList.length; ii++ )
            {
                ObjectStore os = osList[ii];
                MetadataCache cmc = Factory.MetadataCache.getDefaultInstance();
                try
                {
                    // Fetching one class description is the probe; any Throwable, not only an
                    // access error, counts as no access.
                    cmc.getClassDescription(os, "Link");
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
