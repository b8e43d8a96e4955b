/*
 * Static helpers that turn objects from the com.fentanix.api engine API (variables named daphne)
 * into com.fentanix.wcm.api objects (named buzz). The largest path is
 * makeBuzzSearchPropertyDescription. It copies a property description through BdConverter, adds
 * computed HasChoices, Name and QueryOperatorDescriptions entries, and picks an operator set from
 * the id tables declared at the top. Other helpers merge permission lists, convert choice lists
 * recursively, classify objects by class name or superclass chain, and wrap reflection calls.
 * DB2_LONG_STRING_MPD is set once from a system property when the class loads, and the two
 * property filters are also built once in a static block.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.ChoiceType;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Batch;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ChoiceImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.InternalClassMap;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;
import com.fentanix.wcm.api.impl.PropertyImpl;
import com.fentanix.wcm.api.impl.SearchPropertyDescriptionImpl;
import com.fentanix.wcm.api.impl.Util;
import com.fentanix.wcm.api.impl.WcmString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class BdUtil {

    /**
     * Private, so the class is used only through its static members.
     */
    private BdUtil() {
    }

    public static final String CLASSNAME_PUBSTYLETEMPLATE = "PublishStyleTemplate";
    public static final String CLASSNAME_PUBLISHREQUEST = "PublishRequest";
    public static final String CLASSNAME_STOREDSEARCH = "StoredSearch";
    public static final String CLASSNAME_PUBLISHTEMPLATE = "PublishTemplate";

    /**
     * Name and label of the Boolean property added to a search property description when a
     * ChoiceList property is present or more than one object store is searched.
     */
    public static final String PROP_NAME_HAS_CHOICES = "HasChoices";
    public static final String PROP_LABEL_HAS_CHOICES = "Has Choices";

    /**
     * Name and label of the property that holds the list of supported-operator flags built at the
     * end of makeBuzzSearchPropertyDescription.
     */
    public static final String PROP_NAME_QUERY_OPERATOR_DESCRIPTIONS = "QueryOperatorDescriptions";
    public static final String PROP_LABEL_QUERY_OPERATOR_DESCRIPTIONS = "Query Operator Descriptions";

    /**
     * Each operator has a name, a label and an id, and the id is the position of its name in
     * QueryOperatorNames and of its label in QueryOperatorLabels.
     */
    public static final String QUERY_OP_NAME_SUPPORTS_IN = "SupportsIn";
    public static final String QUERY_OP_NAME_SUPPORTS_NOT_EQUAL = "SupportsNotEqual";
    public static final String QUERY_OP_NAME_SUPPORTS_EQUAL = "SupportsEqual";
    public static final String QUERY_OP_NAME_SUPPORTS_IS_NULL = "SupportsIsNull";
    public static final String QUERY_OP_NAME_SUPPORTS_LESS_THAN_OR_EQUAL = "SupportsLessThanOrEqual";
    public static final String QUERY_OP_NAME_SUPPORTS_LESS_THAN = "SupportsLessThan";
    public static final String QUERY_OP_NAME_SUPPORTS_GREATER_THAN = "SupportsGreaterThan";
    public static final String QUERY_OP_NAME_SUPPORTS_GREATER_THAN_OR_EQUAL = "SupportsGreaterThanOrEqual";
    public static final String QUERY_OP_NAME_SUPPORTS_IN_SUBFOLDER = "SupportsInSubfolder";
    public static final String QUERY_OP_NAME_SUPPORTS_IN_FOLDER = "SupportsInFolder";
    public static final String QUERY_OP_NAME_SUPPORTS_LIKE = "SupportsLike";
    public static final String QUERY_OP_NAME_SUPPORTS_CONTAINS = "SupportsContains";
    public static final String QUERY_OP_NAME_SUPPORTS_FREETEXT = "SupportsFreeText";

    public static final String QUERY_OP_LABEL_SUPPORTS_IN = "Supports In";
    public static final String QUERY_OP_LABEL_SUPPORTS_NOT_EQUAL = "Supports Not Equal";
    public static final String QUERY_OP_LABEL_SUPPORTS_EQUAL = "Supports Equal";
    public static final String QUERY_OP_LABEL_SUPPORTS_IS_NULL = "Supports Is Null";
    public static final String QUERY_OP_LABEL_SUPPORTS_LESS_THAN_OR_EQUAL = "Supports Less Than Or Equal";
    public static final String QUERY_OP_LABEL_SUPPORTS_LESS_THAN = "Supports Less Than";
    public static final String QUERY_OP_LABEL_SUPPORTS_GREATER_THAN = "Supports Greater Than";
    public static final String QUERY_OP_LABEL_SUPPORTS_GREATER_THAN_OR_EQUAL = "Supports Greater Than Or Equal";
    public static final String QUERY_OP_LABEL_SUPPORTS_IN_SUBFOLDER = "Supports InSubfolder";
    public static final String QUERY_OP_LABEL_SUPPORTS_IN_FOLDER = "Supports InFolder";
    public static final String QUERY_OP_LABEL_SUPPORTS_LIKE = "Supports Like";
    public static final String QUERY_OP_LABEL_SUPPORTS_CONTAINS = "Supports Contains";
    public static final String QUERY_OP_LABEL_SUPPORTS_FREETEXT = "Supports Free Text";

    /**
     * These ids index both lookup arrays directly, so each id must equal the position of its
     * entry; a new operator means appending to both arrays and taking the next id, 13.
     */
    public static final int QUERY_OP_ID_SUPPORTS_IN = 0;
    public static final int QUERY_OP_ID_SUPPORTS_NOT_EQUAL = 1;
    public static final int QUERY_OP_ID_SUPPORTS_EQUAL = 2;
    public static final int QUERY_OP_ID_SUPPORTS_IS_NULL = 3;
    public static final int QUERY_OP_ID_SUPPORTS_LESS_THAN_OR_EQUAL = 4;
    public static final int QUERY_OP_ID_SUPPORTS_LESS_THAN = 5;
    public static final int QUERY_OP_ID_SUPPORTS_GREATER_THAN = 6;
    public static final int QUERY_OP_ID_SUPPORTS_GREATER_THAN_OR_EQUAL = 7;
    public static final int QUERY_OP_ID_SUPPORTS_IN_SUBFOLDER = 8;
    public static final int QUERY_OP_ID_SUPPORTS_IN_FOLDER = 9;
    public static final int QUERY_OP_ID_SUPPORTS_LIKE = 10;
    public static final int QUERY_OP_ID_SUPPORTS_CONTAINS = 11;
    public static final int QUERY_OP_ID_SUPPORTS_FREETEXT = 12;

    public static final String[] QueryOperatorNames = {
            QUERY_OP_NAME_SUPPORTS_IN,                  // [0]
            QUERY_OP_NAME_SUPPORTS_NOT_EQUAL,           // [1]
            QUERY_OP_NAME_SUPPORTS_EQUAL,               // [2]
            QUERY_OP_NAME_SUPPORTS_IS_NULL,             // [3]
            QUERY_OP_NAME_SUPPORTS_LESS_THAN_OR_EQUAL,  // [4]
            QUERY_OP_NAME_SUPPORTS_LESS_THAN,           // [5]
            QUERY_OP_NAME_SUPPORTS_GREATER_THAN,        // [6]
            QUERY_OP_NAME_SUPPORTS_GREATER_THAN_OR_EQUAL,// [7]
            QUERY_OP_NAME_SUPPORTS_IN_SUBFOLDER,        // [8]
            QUERY_OP_NAME_SUPPORTS_IN_FOLDER,           // [9]
            QUERY_OP_NAME_SUPPORTS_LIKE,                // [10]
            QUERY_OP_NAME_SUPPORTS_CONTAINS,            // [11]
            QUERY_OP_NAME_SUPPORTS_FREETEXT             // [12]
    };

    /**
     * Must keep the same length and order as QueryOperatorNames, because both arrays are read with
     * the same id.
     */
    public static final String[] QueryOperatorLabels = {
            QUERY_OP_LABEL_SUPPORTS_IN,                  // [0]
            QUERY_OP_LABEL_SUPPORTS_NOT_EQUAL,           // [1]
            QUERY_OP_LABEL_SUPPORTS_EQUAL,               // [2]
            QUERY_OP_LABEL_SUPPORTS_IS_NULL,             // [3]
            QUERY_OP_LABEL_SUPPORTS_LESS_THAN_OR_EQUAL,  // [4]
            QUERY_OP_LABEL_SUPPORTS_LESS_THAN,           // [5]
            QUERY_OP_LABEL_SUPPORTS_GREATER_THAN,        // [6]
            QUERY_OP_LABEL_SUPPORTS_GREATER_THAN_OR_EQUAL,// [7]
            QUERY_OP_LABEL_SUPPORTS_IN_SUBFOLDER,        // [8]
            QUERY_OP_LABEL_SUPPORTS_IN_FOLDER,           // [9]
            QUERY_OP_LABEL_SUPPORTS_LIKE,                // [10]
            QUERY_OP_LABEL_SUPPORTS_CONTAINS,            // [11]
            QUERY_OP_LABEL_SUPPORTS_FREETEXT             // [12]
    };

    /**
     * Operator sets, each a list of ids into the two arrays above;
     * makeBuzzSearchPropertyDescription picks one set from the property's cardinality value and
     * data type value, and the order here is the order in which the flag properties are added.
     */
    public static final int[] QUERY_OPERATORS_LIST = {
            QUERY_OP_ID_SUPPORTS_IN
    };

    /**
     * Chosen at cardinality value 2 when the data type value is 8; every other type at that
     * cardinality gets QUERY_OPERATORS_LIST.
     */
    public static final int[] QUERY_OPERATORS_STRING_LIST = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_LIKE
    };

    /**
     * For data type value 8 at other cardinalities, the UsesLongColumn and IsCBREnabled flags pick
     * among the string sets, and the two long sets have MPD variants that are used when
     * DB2_LONG_STRING_MPD is true.
     */
    public static final int[] QUERY_OPERATORS_STRING = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_LESS_THAN, QUERY_OP_ID_SUPPORTS_LIKE,
            QUERY_OP_ID_SUPPORTS_LESS_THAN_OR_EQUAL, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_NOT_EQUAL, QUERY_OP_ID_SUPPORTS_IS_NULL,
            QUERY_OP_ID_SUPPORTS_GREATER_THAN, QUERY_OP_ID_SUPPORTS_GREATER_THAN_OR_EQUAL
    };
    /**
     * QUERY_OPERATORS_STRING plus CONTAINS and FREETEXT, used when IsCBREnabled is true and
     * UsesLongColumn is false.
     */
    public static final int[] QUERY_OPERATORS_STRING_CBR = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_LESS_THAN, QUERY_OP_ID_SUPPORTS_LIKE,
            QUERY_OP_ID_SUPPORTS_LESS_THAN_OR_EQUAL, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_NOT_EQUAL, QUERY_OP_ID_SUPPORTS_IS_NULL,
            QUERY_OP_ID_SUPPORTS_GREATER_THAN, QUERY_OP_ID_SUPPORTS_GREATER_THAN_OR_EQUAL,
            QUERY_OP_ID_SUPPORTS_CONTAINS, QUERY_OP_ID_SUPPORTS_FREETEXT
    };
    /**
     * Used for a long column without IsCBREnabled while DB2_LONG_STRING_MPD is false, so only LIKE
     * and IS_NULL are offered.
     */
    public static final int[] QUERY_OPERATORS_STRING_LONG = {
            QUERY_OP_ID_SUPPORTS_LIKE, QUERY_OP_ID_SUPPORTS_IS_NULL
    };
    /**
     * Same contents as QUERY_OPERATORS_STRING; takes the place of QUERY_OPERATORS_STRING_LONG when
     * DB2_LONG_STRING_MPD is true.
     */
    public static final int[] QUERY_OPERATORS_STRING_LONG_MPD = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_LESS_THAN, QUERY_OP_ID_SUPPORTS_LIKE,
            QUERY_OP_ID_SUPPORTS_LESS_THAN_OR_EQUAL, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_NOT_EQUAL, QUERY_OP_ID_SUPPORTS_IS_NULL,
            QUERY_OP_ID_SUPPORTS_GREATER_THAN, QUERY_OP_ID_SUPPORTS_GREATER_THAN_OR_EQUAL
    };
    /**
     * QUERY_OPERATORS_STRING_LONG plus CONTAINS and FREETEXT, for a long column with IsCBREnabled.
     */
    public static final int[] QUERY_OPERATORS_STRING_LONG_CBR = {
            QUERY_OP_ID_SUPPORTS_LIKE, QUERY_OP_ID_SUPPORTS_IS_NULL,
            QUERY_OP_ID_SUPPORTS_CONTAINS, QUERY_OP_ID_SUPPORTS_FREETEXT
    };
    /**
     * Same contents as QUERY_OPERATORS_STRING_CBR; takes the place of
     * QUERY_OPERATORS_STRING_LONG_CBR when DB2_LONG_STRING_MPD is true.
     */
    public static final int[] QUERY_OPERATORS_STRING_LONG_CBR_MPD = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_LESS_THAN, QUERY_OP_ID_SUPPORTS_LIKE,
            QUERY_OP_ID_SUPPORTS_LESS_THAN_OR_EQUAL, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_NOT_EQUAL, QUERY_OP_ID_SUPPORTS_IS_NULL,
            QUERY_OP_ID_SUPPORTS_GREATER_THAN, QUERY_OP_ID_SUPPORTS_GREATER_THAN_OR_EQUAL,
            QUERY_OP_ID_SUPPORTS_CONTAINS, QUERY_OP_ID_SUPPORTS_FREETEXT
    };

    /**
     * This set and the ones below are picked one per data type value, by the switch in
     * makeBuzzSearchPropertyDescription.
     */
    public static final int[] QUERY_OPERATORS_BOOLEAN = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_EQUAL, QUERY_OP_ID_SUPPORTS_NOT_EQUAL,
            QUERY_OP_ID_SUPPORTS_IS_NULL
    };

    public static final int[] QUERY_OPERATORS_DATE = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_LESS_THAN,
            QUERY_OP_ID_SUPPORTS_LESS_THAN_OR_EQUAL, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_NOT_EQUAL, QUERY_OP_ID_SUPPORTS_IS_NULL,
            QUERY_OP_ID_SUPPORTS_GREATER_THAN, QUERY_OP_ID_SUPPORTS_GREATER_THAN_OR_EQUAL
    };

    public static final int[] QUERY_OPERATORS_DOUBLE = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_LESS_THAN,
            QUERY_OP_ID_SUPPORTS_LESS_THAN_OR_EQUAL, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_NOT_EQUAL, QUERY_OP_ID_SUPPORTS_IS_NULL,
            QUERY_OP_ID_SUPPORTS_GREATER_THAN, QUERY_OP_ID_SUPPORTS_GREATER_THAN_OR_EQUAL
    };
    public static final int[] QUERY_OPERATORS_GUID = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_EQUAL, QUERY_OP_ID_SUPPORTS_NOT_EQUAL,
            QUERY_OP_ID_SUPPORTS_IS_NULL
    };
    public static final int[] QUERY_OPERATORS_INT = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_LESS_THAN,
            QUERY_OP_ID_SUPPORTS_LESS_THAN_OR_EQUAL, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_NOT_EQUAL, QUERY_OP_ID_SUPPORTS_IS_NULL,
            QUERY_OP_ID_SUPPORTS_GREATER_THAN, QUERY_OP_ID_SUPPORTS_GREATER_THAN_OR_EQUAL
    };
    public static final int[] QUERY_OPERATORS_OBJECT = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_IS_NULL
    };

    /**
     * Takes the place of QUERY_OPERATORS_OBJECT, adding IN_SUBFOLDER and IN_FOLDER, when the
     * property's RequiredClass reports itself as of class Containable.
     */
    public static final int[] QUERY_OPERATORS_CONTAINABLE_OBJECT = {
            QUERY_OP_ID_SUPPORTS_IN, QUERY_OP_ID_SUPPORTS_EQUAL,
            QUERY_OP_ID_SUPPORTS_IS_NULL, QUERY_OP_ID_SUPPORTS_IN_SUBFOLDER,
            QUERY_OP_ID_SUPPORTS_IN_FOLDER
    };

    /**
     * The single operator offered for data type value 1.
     */
    public static final int[] QUERY_OPERATORS_BINARY = {
            QUERY_OP_ID_SUPPORTS_IS_NULL
    };
    /**
     * Read once when the class loads. Only a case-insensitive "true" turns DB2_LONG_STRING_MPD on;
     * a missing property gives null, and that or any other value leaves it false.
     */
    public static final String DB2_LONG_STRING_MPD_PROPERTY = "com.fentanix.db.lsmpd";
    public static boolean DB2_LONG_STRING_MPD;
    static {
        PrivilegedAction pa = new PrivilegedAction() {
            public Object run() {
                return System.getProperty(DB2_LONG_STRING_MPD_PROPERTY);
                }
        };
        String mpd = (String)pa.run();
        if (mpd != null && mpd.equalsIgnoreCase("true"))
            DB2_LONG_STRING_MPD = true;
        else
            DB2_LONG_STRING_MPD = false;
    }
    /**
     * Stamps the context's application id onto a repository object whose class defines the
     * application id property. Nothing happens when the context has no application id property
     * name, when the object is not a RepositoryObject, or when the description lookup in the
     * object's class on its store returns null. The value is only put into the object's property
     * cache; this method does not save the object.
     */
    public static void dealWithAppIdProperty(MiContext mctx, IndependentObject obj)
    {
        String appIdPropName = mctx.getAppIdPropertyName();
        // Detect if running in application context.
        if ( (appIdPropName != null)
                && (obj instanceof RepositoryObject)
                ) {
                RepositoryObject ro = (RepositoryObject) obj;
                String className = obj.getClassName();
                ObjectStore os = ro.getObjectStore();
                PropertyDescription pd = MC.locatePdInThisCd(
                        className,
                        appIdPropName,
                        os,
                        false);
                if (pd != null) {
                    // The object's class has the application id property.
                    obj.getProperties().putValue(
                            appIdPropName,
                            mctx.rctx.getAppId());
                }
            }
    }

    /**
     * Rebuilds the direct entries of an engine permission list from wcm Permission objects.
     * Entries from parent, template, marking and proxy sources are kept, every other existing
     * entry is removed, and then the selected wcm entries are appended as new AccessPermissions.
     * __daphnePerms is changed in place; __buzzPerms is only read.
     */
    public static void setPermissions(AccessPermissionList __daphnePerms,
                    Vector       __buzzPerms)
    {
        // Remove all but the inherited, template, marking and proxy permissions
        for (int i=(__daphnePerms.size() - 1); i >= 0; i--) {
            // The loop runs from the last index down, so remove(i) only shifts entries already
            // checked. With entries A, B, C and B direct, removing index 1 moves C to index 1,
            // which was visited before B.
            AccessPermission perm = (AccessPermission)__daphnePerms.get(i);
            if ( (perm.get_PermissionSource() != PermissionSource.SOURCE_PARENT) &&
                 (perm.get_PermissionSource() != PermissionSource.SOURCE_TEMPLATE) &&
                 (perm.get_PermissionSource() != PermissionSource.MARKING) &&
                 (perm.get_PermissionSource() != PermissionSource.PROXY) ) {
                // Assume all other permissions are direct and set
                // against this instance
                __daphnePerms.remove(i);
            }
        }

        // Add the entries whose permission source is neither 3 nor 2
        Iterator it = __buzzPerms.iterator();
        while (it.hasNext()) {
            // Each new entry copies the mask, access type, grantee name and inheritable depth from
            // the wcm entry; no permission source is set on it here.
            Permission buzzPerm = (Permission)it.next();
            if ( (buzzPerm.getPermissionSource() != 3) &&
                 (buzzPerm.getPermissionSource() != 2) ) {
                AccessPermission daphnePerm = Factory.AccessPermission.createInstance();
                daphnePerm.set_AccessMask(new Integer(buzzPerm.getAccess()));
                daphnePerm.set_AccessType(AccessType.getInstanceFromInt(buzzPerm.getAccessType()));
                daphnePerm.set_GranteeName(buzzPerm.getGranteeName());
                daphnePerm.set_InheritableDepth(new Integer(buzzPerm.getInheritableDepth()));
                __daphnePerms.add(daphnePerm);
            }
        }
    }
    public static User getCurrentUser(MiContext mctx) {
        // Fetches the current user through the connection of the context's domain, with a null
        // property filter. Each call fetches again, since nothing is cached here.
        Domain domain = mctx.getDomain();
        Connection conn = domain.getConnection();

        User daphneUser = Factory.User.fetchCurrent(conn, null);
        return daphneUser;
    }

    // Determines if the class name of the specified object matches the
    // specified class name, or if the specified class name is one of its
    // superclasses. Only the names already known to the object are checked;
    // the server is not called.
    public static boolean isOfClass(EngineObject engObj, String sClassName) {
        // First do a quick check on the object, to see if its class name
        // already matches that specified.
        boolean isOfClass = false;
        // The comparison ignores case, so "document" matches an object of class "Document"; a null
        // sClassName throws NullPointerException.
        if (sClassName.compareToIgnoreCase(engObj.getClassName()) == 0)
        {
            isOfClass = true;
        }
        else
        {
            // Test if the specified class is one of its super classes.
            String[] sSuperClasses = engObj.getSuperClasses();
            // A null superclass array is treated as having no superclasses, so the result stays
            // false.
            if (null != sSuperClasses) {
                for (int i = 0; i < sSuperClasses.length; i++) {
                    if (sClassName.compareToIgnoreCase(sSuperClasses[i]) == 0) {
                        isOfClass = true;
                        break;
                    }
                }
            }
        }
        return isOfClass;
    }

    /** Gets the method for the specified class type.
    *
    * @param src the source class
    * @param sMethodName the method to be retrieved
    * @param params a list of params to match up with overloaded methods
    * @return the method handle
    * @throws IllegalStateException if the method cannot be found or accessed
    */
    public static Method getMethod(Class src, String sMethodName, Class[] params) {
        Method meth = null;

        try {
            // Class.getMethod finds public methods only, inherited ones included; params must
            // match the declared parameter types exactly, and a null array means no parameters.
            meth = src.getMethod(sMethodName, params);
        } catch (SecurityException ex) {
           // Both checked failures become an IllegalStateException with a localized message and
           // the original exception attached as cause, so callers need no throws clause.
           IllegalStateException ise = new IllegalStateException(WcmString.localize(Locale.getDefault(), "api.BdUtil.getMethod1", "Security exception finding method " + sMethodName));
           ExceptionUtil.initCause(ise, ex);
           throw ise;
        } catch (NoSuchMethodException ex) {
           IllegalStateException ise = new IllegalStateException(WcmString.localize(Locale.getDefault(), "api.BdUtil.getMethod2", "Couldn't find method " + sMethodName));
           ExceptionUtil.initCause(ise, ex);
           throw ise;
        }
        return meth;
    }

    /** Calls the specified method.
    *
    * @param meth the method to call
    * @param target the instance on which the method will be invoked
    * @param params a list of params to pass to the method
    */
    public static Object invokeMethod(Method meth, Object target, Object[] params) {
        Object objRet = null;
        try {
            // target may be null for a static method. An IllegalArgumentException from a wrong
            // argument list is not caught and reaches the caller unchanged.
            objRet = meth.invoke(target, params);
        } catch (IllegalAccessException ex) {
           WcmString ws = new WcmString(Locale.getDefault(), "api.BdUtil.invokeMethod1", "Access exception calling method " + meth.getName());
           IllegalStateException ise = new IllegalStateException(ws.toString());
           ExceptionUtil.initCause(ise, ex);
           throw ise;
        } catch (InvocationTargetException ex) {
           // The cause attached is the InvocationTargetException itself, so the exception thrown
           // by the called method sits at getCause().getCause().
           IllegalStateException ise = new IllegalStateException(WcmString.localize(Locale.getDefault(), "api.BdUtil.invokeMethod2", "Target exception calling method " + meth.getName()));
           ExceptionUtil.initCause(ise, ex);
           throw ise;
        }
        return objRet;
    }

    /**
     * Same as skipProperty(daphneProp, false), where only the This property is skipped.
     */
    public static boolean skipProperty(Property daphneProp)
    {
        return skipProperty(daphneProp, false);
    }

    /**
     * Decides which engine properties a caller leaves out. This is skipped in every mode, matched
     * without regard to case. With getallprops true, PropertyDescriptions and every
     * dependent-object-list or independent-object-set property are skipped as well. For example
     * "this" returns true either way, while an object-set property returns true only when
     * getallprops is true.
     */
    public static boolean skipProperty(Property daphneProp, boolean getallprops)
    {
        String propName = daphneProp.getPropertyName();
        if (propName.compareToIgnoreCase("This") == 0)
        {
                return true;
        }
        if (getallprops)
        {
            // skip this property for getAllProperties.
            if (propName.compareToIgnoreCase("PropertyDescriptions") == 0)
            {
                return true;
            }
            // skip object list and set properties for getAllProperties.
            if (daphneProp instanceof PropertyDependentObjectList ||
                daphneProp instanceof PropertyIndependentObjectSet)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the grantee type straight from the cached property; unlike the overload below it has
     * no fallback, so every engine exception, the not-in-cache one included, reaches the caller.
     */
    public static int getGranteeType(AccessPermission perm) {
        return perm.get_GranteeType().getValue();
    }

    /*
     * Get the grantee type of a permission. If the grantee type is not in
     * the cache and a context is given, the grantee is looked up as a
     * security principal instead; if that does not tell the type, 0 is
     * returned.
     *
     * @param AccessPermission perm - the permission to get the grantee type of.
     * @param MiContext mctx - the context used to look up the grantee, may be null.
     *
     * @return integer value as defined in Group and User.
     */
    public static int getGranteeType(AccessPermission perm, MiContext mctx)
    {
        try
        {
            return perm.get_GranteeType().getValue();
        }
        catch (EngineRuntimeException ere)
        {
            // Only the not-in-cache code is handled here. Any other engine error is rethrown as a
            // server exception carrying the localized message, with the original as its cause.
            if (ere.getExceptionCode() != ExceptionCode.API_PROPERTY_NOT_IN_CACHE)
            {
                RuntimeException wae = ExceptionUtil.contentEngineServerException(Locale.getDefault(), ere.getLocalizedMessage());
                ExceptionUtil.initCause(wae, ere);
                throw wae;
            }
            // Without a context the lookup is skipped and 0 is returned.
            if (mctx != null)
            {
                // Attempt to determine it another way
                Domain dapDomain = mctx.getDomain();
                // This extra fetch goes to the server by grantee name. A null result, or a
                // principal that is neither User nor Group, falls through to 0.
                SecurityPrincipal sp = Factory.SecurityPrincipal.fetchInstance(dapDomain.getConnection(), perm.get_GranteeName(), null);
                if (sp != null)
                {
                    if (sp instanceof User)
                        return 2000;
                    if (sp instanceof Group)
                        return 2001;
                }
            }
            return 0;
        }
    }

    /*
     * Make a SearchPropertyDescription object for buzz based on the
     * passed-in daphne prop object.
     */
    public static SearchPropertyDescription makeBuzzSearchPropertyDescription(MiContext mctx, PropertyDescription dapProp, com.fentanix.wcm.api.ObjectStore buzzOS, String sParentClassId, ObjectStores searchObjStores, String sMergeOption) {
        // Builds the wcm search property description in four steps. It converts every property
        // except ChoiceList through BdConverter, rebinds the result to buzzOS and searchObjStores,
        // and adds HasChoices, Name and QueryOperatorDescriptions to the cache. The
        // SearchPropertyDescriptionImpl made by Util is what is returned.
        SearchPropertyDescription buzzProp = null;

        int propcount = dapProp.getProperties().size();
        int ind = 0;
        // We can't directly convert, because of the choice list, which goes back
        // to the server, so get list of props, not converting choicelist
        String[] propsList = new String[propcount];
        String symbolicName = null;
        // Example: with properties Id, SymbolicName, ChoiceList and DataType, propsList becomes
        // Id, SymbolicName, DataType, null, and symbolicName takes the SymbolicName value.
        Iterator it = dapProp.getProperties().iterator();
        while (it.hasNext()) {
            Property prop = (Property)it.next();
            String propName = prop.getPropertyName();
            if (propName.compareToIgnoreCase("ChoiceList") != 0)
                propsList[ind++] = propName;
            // We need the symbolic name; we can't add the choice list, as that would go
            // to the server to fetch the choice list and its choices.
            if (propName.compareToIgnoreCase("SymbolicName") == 0)
                symbolicName = prop.getStringValue();
        }
        // Entries left over by skipped properties stay null; the array
        // is not closed up.
        if (ind < propcount)
            for (int i = ind; i < propcount; i++)
                propsList[i] = null;

        // The name list limits which properties are converted; sParentClassId is passed through as
        // the parent class id.
        BaseObjectImpl boiTemp = BdConverter.daphne2buzz(mctx, dapProp, propsList, sParentClassId);
        // The new BaseObjectImpl copies the id, class id, object type and parent class id of the
        // converted object but is bound to buzzOS and searchObjStores. The converted object is
        // still used afterwards as the source of its property cache.
        BaseObjectImpl boi = new BaseObjectImpl(boiTemp.getIdLocally(), boiTemp.getClassIdLocally(), boiTemp.getObjectType(), buzzOS, boiTemp.getParentClassId(), searchObjStores);
        // Now make SearchPropertyDescriptionImpl.
        SearchPropertyDescriptionImpl srchPDI = Util.makeSearchPropertyDescriptionImpl(boi, searchObjStores, sMergeOption);
        // Need a non-linked BaseObject
        try {
            // Replace what was put in the srchPDI (which was a linked
            // object that wouldn't just fetch from the engine on a
            // refresh) with non-link.  Otherwise, we can't get a
            // o/s-level SearchPropertyDescription back from an o/s-level
            // search class-level SearchPropertyDescription.
            srchPDI.replacePropsInCache(boiTemp.getPropsCachedAsCollection(null, true));
        } catch (Exception e) {}

        // Set HasChoices from the ChoiceList.
        if (dapProp.getProperties().isPropertyPresent("ChoiceList")) {
            // A ChoiceList property that is present but null gives HasChoices FALSE. With a single
            // store and no ChoiceList property, no HasChoices entry is added at all.
            ChoiceList cl = dapProp.get_ChoiceList();
            // hasChoices
            Boolean haschoices = (cl != null) ? Boolean.TRUE : Boolean.FALSE;
            PropertyImpl pi = new PropertyImpl(PROP_NAME_HAS_CHOICES, PROP_LABEL_HAS_CHOICES, haschoices, 2);
            srchPDI.addPropToCache(pi);
        }
        else if (searchObjStores.size()>1 ){ 
            // When there are multiple object stores then there is a need to have this property set else there is a problem in 
            // calculating the propertydescription.
        	// We set as False as we cannot arrive at a list of all choices as each objectstore can have different choices        	
        	PropertyImpl pi = new PropertyImpl(PROP_NAME_HAS_CHOICES, PROP_LABEL_HAS_CHOICES, Boolean.FALSE, 2);
            srchPDI.addPropToCache(pi);
        	
        }        	

        // Also expose the symbolic name as Name.
         if (symbolicName != null) {
            PropertyImpl pi = new PropertyImpl("Name", "Name", symbolicName, 8);
            srchPDI.addPropToCache(pi);
        }

        // QueryOperatorDescriptions
        // Establish legal operators based on data type and cardinality.
        int[] queryOps = null;
        // When the property is not searchable, queryOps stays null and QueryOperatorDescriptions
        // is still added, with no operator entries.
        Boolean searchable = dapProp.get_IsSearchable();
        if (searchable) {
            TypeID type = dapProp.get_DataType();
            Cardinality card = dapProp.get_Cardinality();
            // At cardinality value 2 only data type value 8 changes the result, and the string
            // flags read further down are not consulted.
            if (card.getValue() == 2)
            {
                // lists always get the same set.
                switch (type.getValue())
                {
                    case 8:
                        queryOps = QUERY_OPERATORS_STRING_LIST;
                        break;
                    default:
                        queryOps = QUERY_OPERATORS_LIST;
                        break;
                }
            }
            else
            {
                // Data type values outside 1 to 8 match no case and leave queryOps null.
                switch (type.getValue())
                {
                    case 1:
                        queryOps = QUERY_OPERATORS_BINARY;
                        break;
                    case 2:
                        queryOps = QUERY_OPERATORS_BOOLEAN;
                        break;
                    case 3:
                        queryOps = QUERY_OPERATORS_DATE;
                        break;
                    case 4:
                        queryOps = QUERY_OPERATORS_DOUBLE;
                        break;
                    case 5:
                        queryOps = QUERY_OPERATORS_GUID;
                        break;
                    case 6:
                        queryOps = QUERY_OPERATORS_INT;
                        break;
                    case 7:
                        queryOps = QUERY_OPERATORS_OBJECT;
                        // there are two additional operators if this is a Containable
                        Properties dPs = dapProp.getProperties();
                        // Without a RequiredClass property the plain object set stays selected.
                        boolean hasRequiredClassProperty = dPs.isPropertyPresent("RequiredClass");
                        
                        if(hasRequiredClassProperty){
                        ClassDescription cd = (ClassDescription) dPs.getObjectValue("RequiredClass"); 

                        // Only a TRUE answer switches to the containable set.
                        Boolean iscont = cd.describedIsOfClass("Containable");
                        if (iscont)
                            queryOps = QUERY_OPERATORS_CONTAINABLE_OBJECT;
                        }
                        
                        break;
                    case 8:
                        {
                        // Both flags come from the description's properties, and their four
                        // combinations pick the string set. For example, UsesLongColumn true,
                        // IsCBREnabled false and DB2_LONG_STRING_MPD false give
                        // QUERY_OPERATORS_STRING_LONG, offering only LIKE and IS_NULL.
                        boolean islong = dapProp.getProperties().getBooleanValue("UsesLongColumn");
                        boolean cbr = dapProp.getProperties().getBooleanValue("IsCBREnabled");
                        if (islong)
                        {
                            if (cbr)
                            {
                                queryOps = DB2_LONG_STRING_MPD ? QUERY_OPERATORS_STRING_LONG_CBR_MPD : QUERY_OPERATORS_STRING_LONG_CBR;
                            }
                            else
                            {
                                queryOps = DB2_LONG_STRING_MPD ? QUERY_OPERATORS_STRING_LONG_MPD : QUERY_OPERATORS_STRING_LONG;
                            }
                        }
                        else
                        {
                            if (cbr)
                                queryOps = QUERY_OPERATORS_STRING_CBR;
                            else
                                queryOps = QUERY_OPERATORS_STRING;
                        }
                        }
                        break;
               }
            }
        }

        // Process the query op array.
        Values vals = ObjectFactory.getValues();
        // Each chosen id indexes both tables, so id 10 adds a Boolean TRUE property named
        // SupportsLike, labelled Supports Like. Operators outside the set get no entry at all
        // rather than a FALSE one.
        if (queryOps != null) {
            for (int i=0; i<queryOps.length; i++) {
                PropertyImpl propSupportsIn = new PropertyImpl(QueryOperatorNames[queryOps[i]], QueryOperatorLabels[queryOps[i]], Boolean.TRUE, 2);
                vals.add(propSupportsIn);
            }
        }
        // The operator list is wrapped as a single property of the description and is added even
        // when it is empty.
        PropertyImpl propQueryOps = new PropertyImpl(PROP_NAME_QUERY_OPERATOR_DESCRIPTIONS, PROP_LABEL_QUERY_OPERATOR_DESCRIPTIONS, vals, 7);
        srchPDI.addPropToCache(propQueryOps);

        buzzProp = srchPDI;

        return buzzProp;
    }

    /*
     * WARNING:  If iDepth = -1, there is no way to hit a cycle and recursion
     * will continue until the server throws an exception.
     */
    public static com.fentanix.wcm.api.ChoiceList daphne2buzzChoiceList(Object daphneCL, MiContext mctx, int iDepth) {
        // Converts an engine ChoiceList, or a mid-node Choice, into a wcm ChoiceList of ChoiceImpl
        // entries. iDepth counts how many more levels of nested lists are converted: 0 converts
        // none. Example: with iDepth 1, a top-level mid-node choice gets a sublist built at depth
        // 0, and the mid-node choices in that sublist get no list.
        com.fentanix.wcm.api.ChoiceList buzzCL = null;

        com.fentanix.api.collection.ChoiceList clVals = null;
        // The two makeBuzzChoiceList overloads differ: a ChoiceList is converted by its Id through
        // BdConverter, while a Choice is wrapped in a new object named after it.
        if (daphneCL instanceof ChoiceList) {
            ChoiceList adminList = (ChoiceList)daphneCL;
            buzzCL = makeBuzzChoiceList(adminList, mctx);
            clVals = adminList.get_ChoiceValues();
        }
        else if (daphneCL instanceof Choice) {
            Choice choiceList = (Choice)daphneCL;
            buzzCL = makeBuzzChoiceList(choiceList, mctx);
            clVals = choiceList.get_ChoiceValues();
        }

        // Create a vector of choices in the list object
        Vector vInternalChoices = new Vector();

        Iterator iVals = clVals.iterator();
        while (iVals.hasNext()) {
            Choice ch = (Choice)iVals.next();

            String chName = ch.get_Name();
            String chLabel = ch.get_DisplayName();

            ChoiceType chType = ch.get_ChoiceType();
            Object chVal = null;
            // Choice type value 0 reads the integer value and 1 reads the string value; any other
            // type, mid-nodes included, keeps a null value.
            if (chType.getValue() == 0)
                    chVal = ch.get_ChoiceIntegerValue();
            else if (chType.getValue() == 1)
                    chVal = ch.get_ChoiceStringValue();

            com.fentanix.wcm.api.Choice buzzChoice = new ChoiceImpl(chName, chLabel, chType.getValue(), chVal);
            // Nested lists are built before the choice is added, so the vector holds choices in
            // engine order with their sublists already attached.
            if (((ch.get_ChoiceType() == ChoiceType.MIDNODE_INTEGER) ||
                (ch.get_ChoiceType() == ChoiceType.MIDNODE_STRING)) && (iDepth != 0))
            {
                // Add the choice list to the current choice!
                com.fentanix.wcm.api.ChoiceList buzzSubList = daphne2buzzChoiceList(ch, mctx, iDepth-1);
                ((ChoiceImpl)buzzChoice).setChoiceList(buzzSubList);
            }
            vInternalChoices.add(buzzChoice);
        }
        ((com.fentanix.wcm.api.impl.ChoiceListImpl)buzzCL).internalSetChoices(vInternalChoices);

        return buzzCL;
    }

    /*
     * Convert a Choice object to a Buzz ChoiceList.
     */
    private static com.fentanix.wcm.api.ChoiceList makeBuzzChoiceList(Choice daphneCL, MiContext mctx) {
        // The wcm store is converted with BdConverter.PROPS_CONVENIENT only when the choice
        // reports an object store; otherwise the list gets a null store.
        com.fentanix.wcm.api.ObjectStore buzzOS = null;
        ObjectStore dapOS = daphneCL.getObjectStore();
        if (dapOS != null) {
            BaseObjectImpl boiTemp = BdConverter.daphne2buzz(mctx, dapOS, BdConverter.PROPS_CONVENIENT, null);
            buzzOS = (ObjectStoreImpl)boiTemp;
        }

        // The choice's Name becomes the id of the new object, with class name ChoiceList and
        // object type 1026. asSpecificJavaType then returns the typed object that the cast to the
        // wcm ChoiceList relies on.
        BaseObjectImpl boi = new BaseObjectImpl(daphneCL.get_Name(), "ChoiceList", 1026, buzzOS, null, null);
        boi = (BaseObjectImpl)boi.asSpecificJavaType(null);
        com.fentanix.wcm.api.ChoiceList buzzCL = (com.fentanix.wcm.api.ChoiceList) boi;

        return buzzCL;
    }
    /*
     * Convert a ChoiceList object to a Buzz ChoiceList.
     */
    private static com.fentanix.wcm.api.ChoiceList makeBuzzChoiceList(ChoiceList daphneCL, MiContext mctx) {
        // Only Id is converted. If BdConverter returns something other than a wcm ChoiceList, null
        // is returned.
        String[] strPropsToConvert = {"Id"};
        BaseObjectImpl boiCL = BdConverter.daphne2buzz(mctx, daphneCL, strPropsToConvert, null);
        com.fentanix.wcm.api.ChoiceList buzzCL = null;
        if (boiCL instanceof com.fentanix.wcm.api.ChoiceList)
            buzzCL = (com.fentanix.wcm.api.ChoiceList)boiCL;

        return buzzCL;
    }

    /**
     * This method checks the results of a completed batch for exceptions.
     */
    protected static final void checkBatchExceptions(Batch __batch)
    {
        // Walks the item handles in the order the batch returns them and throws the first stored
        // exception as it is, so later item failures are not reported. A batch whose items all
        // succeeded returns normally.
        EngineRuntimeException ere;
        Iterator bihIter = __batch.getBatchItemHandles(null).iterator();
        while (bihIter.hasNext())
        {
            BatchItemHandle bih = (BatchItemHandle)bihIter.next();
            if ((ere = bih.getException()) != null)
                throw ere;
        }
    }

    /**
     * Used by fetch operations to determine buzz object type for an enginge object based on its classname.  If the object cannot
     * be converted to a buzz object, returns -1.
     */
    public static int getBuzzObjectType(EngineObject obj)
    {
        String className = obj.getClassName();
        int objectType = InternalClassMap.getObjectTypeForClassname(className);
        // Superclasses are tried in the order getSuperClasses returns them, and the first one with
        // a mapping wins; a null array leaves -1.
        if (objectType == -1) {
            // if they classname doesn't work, try the superclasses (for instance, WcmStoredSearch is a SearchDef)
            String[] sSuperClasses = obj.getSuperClasses();
            if (sSuperClasses != null) {
                for (int i = 0; i < sSuperClasses.length; i++) {
                    objectType = InternalClassMap.getObjectTypeForClassname(sSuperClasses[i]);
                    if (objectType != -1)
                        break;
                }
            }
        }
        return objectType;
    }
    /**
     * Built once and shared by every getSubscriptionType call. Each filter fetches one property
     * when it is missing from the cache: the class description of an object, or the superclass
     * description of a class description.
     */
    private static final PropertyFilter IO_PF1;
    private static final PropertyFilter IO_PF2;
    static
    {
        // set up property filters for fetching the class description and its superclasses
        IO_PF1 = new PropertyFilter();
        IO_PF1.addIncludeProperty(1, null, null, "ClassDescription Id", null);

        IO_PF2 = new PropertyFilter();
        IO_PF2.addIncludeProperty(10, null, null, "SuperclassDescription Id", null);
    }
    /**
     * Finds which of four subscription class ids the object's class is, or derives from, by
     * walking up the superclass chain starting at its class description. It returns the matching
     * id as produced by the class, or null when the chain ends without a match. Each level
     * refreshes its SuperclassDescription only when it is not cached, so a chain of n uncached
     * levels costs up to n fetches.
     */
    public static String getSubscriptionType(IndependentObject sub)
    {
        String subscrclassId=null;
        if (!sub.getProperties().isPropertyPresent("ClassDescription"))
            sub.refresh(IO_PF1);
        ClassDescription cd=sub.get_ClassDescription();
        boolean bfound=false;
        while (!bfound)
        {
            if (cd==null)
                break;
            //ContentSubscription or VersionSubItem
            String classid=cd.get_Id().toString();
            // Ids are compared without regard to case, and the returned string keeps the case of
            // get_Id().toString().
            if (classid.compareToIgnoreCase("{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}")==0 ||
                classid.compareToIgnoreCase("{C4984168-0059-4FDD-9826-979D44C7E3D2}")==0)
            {
                subscrclassId = classid;
                break;
            }
            //FolderSubscription or CustomObjectSubscription
            else if (classid.compareToIgnoreCase("{8A782BAB-E5EE-4914-94C7-B4481A54E385}")==0 ||
                     classid.compareToIgnoreCase("{B504B8D1-BD9D-44BD-BF53-D6221EFF203C}")==0)
            {
                subscrclassId = classid;
                break;
            }
            if (!cd.getProperties().isPropertyPresent("SuperclassDescription"))
               cd.refresh(IO_PF2);
            // A null superclass stops the loop at the next check, leaving the result null.
            cd = cd.get_SuperclassDescription();
        }
        return subscrclassId;
    }

    public static String getISODate(Date d)
    {
        // Formats in GMT with a literal Z and drops milliseconds; for example, the epoch instant
        // gives 1970-01-01T00:00:00Z. A new formatter is built on each call, so no formatter
        // instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dstr = sdf.format(d);
        return dstr;
    }
	// Validate a list of properties that may not be selectable
    public static String[] validateSelectableProps(String[] propsList, String classname, ObjectStore os) {
    	// Keeps only the names whose check returns TRUE, in input order; a null, FALSE or
    	// exception result drops the name. Example: Id, Content, Title with Content not selectable
    	// gives Id, Title. An empty input gives an empty array.
    	Vector<String> props = new Vector<String>();
    	for (int i=0; i<propsList.length; i++) {
    		try {
    			Boolean isselectable = MC.getPropertyIsSelectable(os, classname, propsList[i]);
    			if (isselectable != null && isselectable.booleanValue())
    				props.add(propsList[i]);
    		}
    		catch (Exception e) {}
    	}
    	// Copies the vector into an array of exactly the kept size, so no null slots are left,
    	// unlike propsList in makeBuzzSearchPropertyDescription.
    	String[] newprops = new String[props.size()];
    	int ind = 0;
    	Iterator it = props.iterator();
    	while (it.hasNext()) {
    		String propname = (String)it.next();
    		newprops[ind++] = propname;
    	}
    	return newprops;
    }
}
