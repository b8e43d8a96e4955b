/*
 * Static factory methods build the API's objects without a session-bound lookup. Most create an
 * implementation object directly and set one or two fields on it. Objects that need a
 * type-specific class (network, object store, user, group) start as a generic BaseObjectImpl
 * holding an id, a class id string and a type code, and asSpecificJavaType(sess) turns it into the
 * concrete type. All collection getters share getCollection, which hands out a plain
 * BaseObjectsImpl. The class keeps no state, so calls may come in any order.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.SecurityGrantee;
import com.fentanix.wcm.api.SecurityTemplate;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.SubscribedEvent;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.util.GUID;

import java.util.Locale;

public class WcmObjectFactoryProxy 
{
    public static EntireNetwork getEntireNetwork(Session sess)
    {
        // Id and class id are null here; only the type code and the session passed below decide
        // what asSpecificJavaType returns.
        BaseObjectImpl boi = new BaseObjectImpl(null, null, 2004,
                                                null, null, null);
        
        // The cast assumes the conversion yields an EntireNetworkImpl for this type code; any
        // other result throws ClassCastException.
        EntireNetworkImpl eni = (EntireNetworkImpl) boi.asSpecificJavaType(sess);
        
        // The session goes both into the conversion and directly onto the result.
        eni.setSession(sess);
        
        return eni;        
    }
    
    /**
     * Creates an empty ClassDescriptions collection. It is not associated with a session.
     */
    public static ClassDescriptions getClassDescriptions()
    {
        // If BaseObjectsImpl does not implement ClassDescriptions, getCollection throws
        // IllegalArgumentException instead of returning.
        return (ClassDescriptions)getCollection(ClassDescriptions.class);
    }
    
    public static Properties getProperties()
    {
        return new PropertiesImpl();
    }
    
    public static Property getProperty(String propertyName)
    {
        // Only the name is set; a null name is stored as given.
        PropertyImpl prop = new PropertyImpl();
        
        prop.setName(propertyName);
        
        return prop;
    }
    
    public static PropertyDescription getPropertyDescription(String propName) 
    {
        PropertyDescriptionImpl pdi = new PropertyDescriptionImpl(propName);
        
        return pdi;
    }
    
    public static PropertyDescriptions getPropertyDescriptions()
    {
        return (PropertyDescriptions) getCollection(PropertyDescriptions.class);
    }
    
    public static ObjectStore getObjectStore(String objectStoreId, Session sess)
    {
        // The caller's id is combined with a fixed class id string and type code; the cast below
        // assumes the conversion yields an ObjectStoreImpl.
        BaseObjectImpl boi = new BaseObjectImpl(objectStoreId, 
                                                "{01A3A8A9-7AEC-11D1-A31B-0020AF9FBB1C}", 
                                                4,
                                                null, 
                                                null, 
                                                null);
        
        ObjectStoreImpl os = (ObjectStoreImpl) boi.asSpecificJavaType(sess);

        return os;
    }
    
    /**
     * Creates an empty ObjectStores collection.
     * It is not associated with a session.
     */
    public static ObjectStores getObjectStores()
    {
        return (ObjectStores) getCollection(ObjectStores.class);
    }
    
    public static Permissions getPermissions()
    {
        Permissions perms = new PermissionsImpl();
        
        return perms;
    }
    
    public static Permission getPermission(int access, int accessType, 
                                           SecurityGrantee gou)
    {
        // The grantee's runtime type picks the grantee type code; Group is tested first, so an
        // object implementing both is treated as a group.
        if (gou instanceof Group)
        {
            Group group = (Group)gou;
            // PermissionImpl receives accessType before access, the reverse of this method's
            // parameter order, and the last two arguments are 0.
            PermissionImpl perm = new PermissionImpl(accessType, access, 
                                                     BaseObject.TYPE_GROUP, 
                                                     group.getName(), 0, 0);
           return perm;

        }
        else if (gou instanceof User)
        {
            User user = (User)gou;
            PermissionImpl perm = new PermissionImpl(accessType, access, 
                                                     BaseObject.TYPE_USER, 
                                                     user.getName(), 0, 0);
           return perm;            
        }
        else
        {
            // A null grantee fails both instanceof tests and ends up here too; logMe returns the
            // exception it is given, which is cast back and thrown.
            throw (IllegalArgumentException) ExceptionUtil.logMe(new IllegalArgumentException("SecurityGrantee"));                    
        }
    }
    
    public static Permission getPermission(int access, int accessType, 
                                           String objName, int objType)
    {
        // Only BaseObject.TYPE_USER and TYPE_GROUP pass; for example, objType 5 throws with "5"
        // and objName filled into the message's {0} and {1}.
        if(objType != BaseObject.TYPE_USER && objType != BaseObject.TYPE_GROUP)
        {
            throw (BaseRuntimeException) ExceptionUtil.logMe(
                new BaseRuntimeException(WcmString.localize(Locale.getDefault(),"api.WcmObjectFactoryProxy.getPermission", 
                  "Invalid GranteeType value {0} passed to getPermission for {1}, expected 2000 (BaseObject.TYPE_USER) or 2001 (BaseObject.TYPE_GROUP).", 
                  new Integer(objType).toString(), objName)));
        }

        // Unlike the grantee overload, objName is used as given, so no lookup of the user or group
        // takes place.
        PermissionImpl perm = new PermissionImpl(accessType, access, 
                                                 objType, objName, 0, 0);
        return perm;
    }
    
    public static Value getValue()
    {
        Value val = new ValueImpl();
        return val;
    }
    
    public static Values getValues()
    {
        Values values = new ValuesImpl();
        return values;
    }
    
    public static Search getSearch(Session sess)
    {
        SearchImpl srch = new SearchImpl();
        // The session is stored on the search.
        srch.setSession(sess);
        return srch;
    }
    
    public static Session getSession(String appId, String credTag, 
                                     String userId, String password)
    {
        return new SessionImpl(  appId,  credTag,userId, password);
    }
    
    public static SecurityTemplate getSecurityTemplate(String classId, 
                                                       String applyStateId)
    {
        SecurityTemplateImpl secTemplate = new SecurityTemplateImpl();
        
        secTemplate.setClassId(classId);
        secTemplate.setApplyStateId(applyStateId);
        
        return secTemplate;
    }
    
    public static SecurityTemplate getSecurityTemplate()
    {
        // A fresh GUID each call gives every default template a distinct apply state id, paired
        // with a fixed class id.
        GUID guid = GUID.createGUID();
        
        return getSecurityTemplate("{5CE0407C-AAC6-48B9-9CE3-DEC3A2D4DF1F}", guid.toString());
    }
    
    public static SecurityGrantee getGrantee(String granteeName, 
                                             int granteeType, 
                                             Session sess)
    {
        // The type code is checked against user, then group; each branch builds a BaseObjectImpl
        // with an empty class id and relies on asSpecificJavaType to return the matching impl
        // class.
        if (granteeType == BaseObject.TYPE_USER)
        {
            BaseObjectImpl boi = new BaseObjectImpl(granteeName, "", BaseObject.TYPE_USER,
                                                    null, null, null);
            UserImpl oUser = (UserImpl) boi.asSpecificJavaType(sess);
            return oUser;
        }
        else if (granteeType == BaseObject.TYPE_GROUP)
        {
            BaseObjectImpl boi = new BaseObjectImpl(granteeName, "", BaseObject.TYPE_GROUP,
                                                    null, null, null);
            GroupImpl oGroup = (GroupImpl) boi.asSpecificJavaType(sess);
            return oGroup;
        }
        else
        {
            // Any other type code throws, with the code and grantee name formatted into the
            // message.
            throw (BaseRuntimeException) ExceptionUtil.logMe(new BaseRuntimeException(WcmString.localize(Locale.getDefault(),
                "api.WcmObjectFactoryProxy.getGrantee", 
                "Invalid GranteeType parameter value {0} passed to getGrantee for {1}, expected 2000 (BaseObject.TYPE_USER) or 2001 (BaseObject.TYPE_GROUP).", 
                new Integer(granteeType).toString(), granteeName)));
        }
    }

    /**
     * Return a container for a collection of objects.
     * 
     * @param cls the specific collection type.
     * @return a container for the specified objects.
     */
    public static BaseObjects getCollection(Class cls) 
    {
        // Rejects null and classes outside the BaseObjects hierarchy before anything is created.
        if(cls == null || !BaseObjects.class.isAssignableFrom(cls)) 
        {
            throw new IllegalArgumentException();
            
        }
        
        // One implementation class backs every collection type; the isInstance check then accepts
        // the request only if BaseObjectsImpl actually implements cls.
        BaseObjectsImpl bos = new BaseObjectsImpl();
        
        if(!cls.isInstance(bos)) 
        {
            throw new IllegalArgumentException();
        }
        
        return bos;
        
    }

    /**
     * Return a SubscribedEvent object for the given event class.
     * @param clsId the event class id.
     * @return a SubscribedEvent.
     */
    public static SubscribedEvent getSubscribedEvent(String clsId) 
    {
        // Null is rejected, but an empty string is accepted and stored.
        if(clsId == null) 
        {
            throw new IllegalArgumentException();
        }
        
        SubscribedEventImpl subEvent = new SubscribedEventImpl();
        subEvent.setEventClassId(clsId);
        
        return subEvent;
    }
}
