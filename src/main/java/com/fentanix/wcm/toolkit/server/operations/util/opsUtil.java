package com.fentanix.wcm.toolkit.server.operations.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWAttachment;

import java.security.AccessController;
import java.security.Principal;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * This class contains a set of helper methods that convert between Content Engine
 * and VW data types. There is a set of methods that convert from VW to CE and a
 * set that convert from CE to VW.
 */
public class opsUtil {
    
    /**
     * Returns the Content Engine Session held by the CEPrincipal in the private
     * credentials of the current Subject
     * @return A Session for the currently logged in user
     * @throws WcmException if no CEPrincipal is found
     */
    public Session getSession() throws WcmException {
        Subject sub = Subject.getSubject(AccessController.getContext());
        Set creds = null;
        try {
            // A failure to load the CEPrincipal class is swallowed. creds then stays null and the
            // principalNotFound exception below is thrown instead.
            creds = sub.getPrivateCredentials(Class.forName("com.fentanix.wcm.toolkit.server.operations.util.CEPrincipal"));
        }
        catch (Exception e) {
            // if something goes wrong here, we do not want an exception thrown
        }
        if (creds == null) {
            throw new WcmException("operations.opsUtil.principalNotFound", "Failed to find principal used for authentication with the content engine");
        }
        Iterator iter = creds.iterator();
        if (iter == null || !iter.hasNext()) {
              throw new WcmException("operations.opsUtil.principalNotFound", "Failed to find principal used for authentication with the content engine");
        }
        // Only the first credential of the set is used.
        Principal p = (Principal) iter.next();
        if (! (p instanceof CEPrincipal)) {
          throw new WcmException("operations.opsUtil.principalNotFound", "Failed to find principal used for authentication with the content engine");
        }
        return ((CEPrincipal) p).getSession();
    }

   /**
    * Returns the Content Engine object referenced by the passed in vAttach.
    * The CE object type is derived from the attachment type.
    * If vAttach or sess is null, this method returns null.
    *
    * @param vAttach VWAttachment container for the CE attachment
    * @param sess active Session to the CE
    * @return GettableObject CE Object (Document, CustomObject, etc.) Null if no match
    * @throws WcmException
    */
    public GettableObject getAttachment(VWAttachment vAttach,Session sess)
        throws WcmException { 

       if (vAttach == null || sess == null)
       {
          return null;
       } 
       // Unmapped attachment types throw here before any Content Engine lookup is made.
       int bsType = getBaseObjectType(vAttach.getType(), vAttach.getAttachmentName());
       return getAttachment(vAttach,sess,bsType);
    }

   /**
    * Returns the Content Engine object referenced by the passed in vAttach.
    * If vAttach or sess is null, this method returns null.
    *
    * @param vAttach VWAttachment container for the CE attachment
    * @param sess active Session to the CE
    * @param bsType Symbolic ID of the CE object for the attachment
    * @return GettableObject CE Object (Document, CustomObject, etc.) Null if no match
    * @throws WcmException
    */
    public GettableObject getAttachment(VWAttachment vAttach,Session sess, int bsType)
        throws WcmException {

          if (vAttach == null || sess == null)
          {
             return null;
          }
          String version = vAttach.getVersion();
          String id      = vAttach.getId();
          ObjectStore os = ObjectFactory.getObjectStore(vAttach.getLibraryName(),sess);

          //Objects of types other than document, stored search and publish template are fetched
          //by id when one is given. Otherwise a specific version is fetched when given; version "-1" means the
          //released version and no version means the current version.
          if (bsType != BaseObject.TYPE_DOCUMENT &&
              bsType != BaseObject.TYPE_STORED_SEARCH &&
              bsType != BaseObject.TYPE_PUBLISH_TEMPLATE &&
              id != null)
          {
             // Other types with an id are fetched directly by that id,
             // whatever the version.
             return os.getObject(bsType,id);
         }
         else
         {
             boolean getReleased = false;
             if (version != null)
             {
                // Only the string "-1", in any case, asks for the released version. Any other
                // non-null version string is passed to getObject as the object id.
                getReleased = version.equalsIgnoreCase("-1");
                if (getReleased == false)
                {
                   return os.getObject(bsType,version);
                }
             }
             // no specific version was given, so fetch the VersionSeries object...
             VersionSeries vs = (VersionSeries) os.getObject(BaseObject.TYPE_VERSIONSERIES,id);
             // Reached with getReleased false only when version was null, so a missing version
             // yields the current version.
             if (getReleased)
             {
                return vs.getReleasedVersion();
             }
             else
             {
                return vs.getCurrentVersion();
             }
         }
    }

   /**
    * Returns the CE GettableObject Symbolic ID corresponding to a specific PE VWAttachment Type
    * @return int 
    * @throws WcmException if the attachment type has no CE object
    */
    protected int getBaseObjectType(int attachType, String attachmentName)
    throws WcmException
    {
        // The initial 0 is never returned, because every unmapped type throws.
        int basObjectType=0;
        switch (attachType) {
            // Attachment types 1, 2, 3, 4 and 6 map to object store, folder, document, stored
            // search and custom object. Types 3 and 4 map to the types that getAttachment
            // resolves through the version logic.
            case 1:
                basObjectType = BaseObject.TYPE_OBJECT_STORE;
                break;
            case 2:
                basObjectType = BaseObject.TYPE_FOLDER;
                break;
            case 3:
                basObjectType = BaseObject.TYPE_DOCUMENT;
                break;
            case 4:
                basObjectType = BaseObject.TYPE_STORED_SEARCH;
                break;
            case 6:
                basObjectType = BaseObject.TYPE_CUSTOMOBJECT;
                break;
            default:
            throw new WcmException("operations.request.noBSTypeForAttachment",
                                   "There is no Content Engine object for the attachment {0}",
                                   attachmentName);
        }
       return basObjectType;
    }

   /**
    * Returns null values based on the Content Engine Type as PE data types.
    *
    * @param propType Property Types Symbolic ID
    * @param isArray boolean value indicating if the Property references an Array
    * @return Object null value based on the propType
    */
    protected Object getNullValue(final int propType, boolean isArray) {
        Object singleVal;
        // CE data type codes: 2 boolean, 3 date, 4 float, 6 integer, 8 string
        switch (propType) {
            case Property.TYPE_BOOLEAN:
                // A null boolean is reported as false.
                singleVal = new Boolean(false);
                break;
            case Property.TYPE_DATE:
                singleVal = PE_BLANK_DATE_VALUE;
                break;
            case Property.TYPE_DOUBLE:
                singleVal = new Double((double) 0);
                break;
            case Property.TYPE_INTEGER:
                singleVal = new Integer(0);
                break;
            case Property.TYPE_STRING:
                singleVal = "";
                break;
            default:
                // Unlisted types return null for arrays and single values alike.
                return null;
        }
        if (isArray) {
            // A null multi-value property becomes a one-element array holding the placeholder, not
            // an empty array.
            Object[] arr = new Object[1];
            arr[0]= singleVal;
            return arr;
        }
        else {
            return singleVal;
        }
    }

    /**
     * Returns the a PE object based on the passed in value.
     * The type of PE object depends on the content engine type of the
     * passed in value.
     * @param propName Symbolic Name of the CE Property the value is associated with
     * @param val The CE representation of the PE value
     * @return A PE Object representation of the passed in content engine value
     * @throws WcmException
     */
    public Object getVWValue(final String propName, final Value val)
    throws WcmException {
        boolean isArray = (val.getValue() instanceof Values);
        // Null is checked before the array test, so a null multi-value property gets the
        // placeholder array from getNullValue.
        if (val.hasNullValue()) {
            return getNullValue(val.getType(), isArray);
        }
        if (isArray) {
            return getMultiValueVWValue(propName, val);
        }
        if (val.getType() == Property.TYPE_STRING) {
            return val.getStringValue();
        }
        if (val.getType() == Property.TYPE_BOOLEAN) {
            return new Boolean(val.getBooleanValue());
        }
        if (val.getType() == Property.TYPE_INTEGER) {
            return new Integer(val.getIntValue());
        }
        if (val.getType() == Property.TYPE_DOUBLE) {
            return new Double(val.getDoubleValue());
        }
        if (val.getType() == Property.TYPE_DATE) {
            return val.getDateValue();
        }
        //Throw an invalid Data Type Exception
        throw new WcmException("operations.opsUtil.incompatibleDataTypes", "The type for Property {0} is not valid for this method", 
                               propName);
    }

   /**
    * Returns an array of PE values for the passed in CE value
    * if it holds multiple values, otherwise a one element array of its PE value
    * @param propName Symbolic Name of the CE Property the value is associated with
    * @param vals CE Value Object
    * @return an array of PE values for the passed in CE value
    * @throws WcmException
    */ 
    public Object getMultiValueVWValue(final String propName, final Value vals)
    throws WcmException {
        Object val = vals.getValue();
        Object[] propVals = null;
        if (val instanceof Values){
            Values nVals = (Values) val;
            propVals = new Object[nVals.size()];
            for (int lp = 0; lp < nVals.size(); lp++) {
                // Each element goes through getVWValue, so a null element becomes its type's
                // placeholder rather than null.
                propVals[lp] = getVWValue(propName, (Value) nVals.get(lp));
            }
        }
        else{
            // A single value is still returned as a one-element array.
            propVals = new Object[1];
            propVals[0] = getVWValue(propName, vals);
        }
        return propVals;
    }

    //Place holder for "no date" value:
    private static final Date PE_BLANK_DATE_VALUE =new Date(-2000000000000L);
    /**
     * Sentinels that handleNullPEValue maps to null. Any other string or integer, including the ""
     * and 0 placeholders from getNullValue, passes through unchanged.
     */
    private static final String PE_NULL_STRING_VALUE = "<<null>>";
    private static final int PE_NULL_INT_VALUE = -1543210987; 

   /**
    * Returns a CE Property holding the passed in PE value. Arrays are
    * converted to multi value Properties.
    * @param propName Symbolic Name of the CE Property the value is associated with
    * @param val PE value
    * @return a CE Property holding the passed in value
    * @throws WcmException if the value type is not supported
    */
    public Property getProperty(final String propName, final Object val)
    throws WcmException {
        // Only Object[] counts as an array. Primitive arrays such as int[] reach the
        // unsupported-type exception.
        boolean isArray = (val instanceof Object[]);
        if(isArray) {
            return getMVProperty(propName, val);
        }
        else {
            Property prop = ObjectFactory.getProperty(propName);
            // A null value yields a property with no value set.
            if(val == null) {
                return prop;
            }
            if (val instanceof String) {
                 prop.setValue((String) val);
                 return prop;
            }
            if (val instanceof Boolean) {
                 prop.setValue((Boolean) val);
                return prop;
            }
            if (val instanceof Integer) {
                 prop.setValue((Integer) val);
                 return prop;
            }
            if (val instanceof Double) {
                Double f = (Double) val;
                prop.setValue(f);
                return prop;
            }
            if (val instanceof Date) {
                Date dateVal = (Date) val;
                // The blank date placeholder from getNullValue is turned back into a null date
                // here, so a date that getNullValue produced clears the property instead of
                // storing the placeholder date.
                if(dateVal.equals(PE_BLANK_DATE_VALUE)) {
                    dateVal = null;
                }
                prop.setValue(dateVal);
                return prop;
            }    
            throw new WcmException("operations.opsUtil.setIncompatibleDataTypes", "The Property {0} type is not supported", 
                                       propName); 
        }
    }

    public Object handleNullPEValue(Object val) {
        // compareTo is an exact, case-sensitive match on the sentinel string.
        if ((val instanceof String && ((String) val).compareTo(PE_NULL_STRING_VALUE) == 0) || 
            (val instanceof Integer && ((Integer) val).intValue() == PE_NULL_INT_VALUE)) {
            val = null;
        }
        return val;
    }

    /**
    * Returns an Array Style Property representation of a Property that has an array of values
    * @param propName Symbolic Name of the CE Property the value is associated with
    * @param pval Property Object
    * @return an Array Style Property representation of a Property that has an array of values
    * @throws WcmException
    */
    protected Property getMVProperty(final String propName, final Object pval)
    throws WcmException {
        Property prop = ObjectFactory.getProperty(propName);
        Values vals = ObjectFactory.getValues();
        // pval must be an Object[]. getProperty only calls this after checking that.
        Object[] objs = (Object[]) pval;

        // An empty array yields a property holding an empty Values list.
        for (int lp = 0; lp < objs.length; lp++) {
            Value val = ObjectFactory.getValue();

            // A null element matches no branch and throws the unsupported-type exception.
            if (objs[lp] instanceof String) {
            val.setValue((String) objs[lp]);
            vals.add(val);
            }

            else if (objs[lp] instanceof Boolean) {
                val.setValue((Boolean) objs[lp]);
                vals.add(val);
            }
            
            else if (objs[lp] instanceof Integer) {
                val.setValue((Integer) objs[lp]);
                vals.add(val);
            }

            else if (objs[lp] instanceof Double) { 
                Double f = (Double) objs[lp];
                val.setValue(f);
                vals.add(val);
            }

            else if (objs[lp] instanceof Date) {
                // Unlike getProperty, the blank date placeholder is stored here as an ordinary
                // date.
                val.setValue((Date) objs[lp]);
                vals.add(val);
            }
            else {
                throw new WcmException("operations.opsUtil.setIncompatibleDataTypes",
                                   "The Property {0} type is not supported", propName);
            }
        }
        // The property gets its values only after every element converted. Any unsupported element
        // throws before this point.
        prop.setValue(vals);
        return prop;
   }
}
