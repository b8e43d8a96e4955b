/*
 * Static entry point that hands out API objects. Nearly every method passes its arguments straight
 * to WcmObjectFactoryProxy and returns the result, so the class holds no state. Only the array
 * form of getPropertyDescriptions has logic, and it composes two other factory calls. The session
 * overloads all end in one four-argument call, and the network, object store, search and grantee
 * methods take a Session, which getSession here returns.
 */
package com.fentanix.wcm.api;

import com.fentanix.wcm.api.impl.WcmObjectFactoryProxy;

/**
 @synopsis A static factory for constructing most objects in this API.
 
 @description The ObjectFactory is used to allocate objects via static methods.   
 It provides a more explicit means of allocating objects via public 
 interfaces.   */
public class ObjectFactory {
   
   /**
    * Private so no code outside the class can create an instance; every member is static.
    */
   private ObjectFactory() {
       // all methods are static
   }
   
   // ********************************************
   //
   // The following methods are for object allocation
   //
   // ********************************************
   
    public static com.fentanix.wcm.api.EntireNetwork getEntireNetwork(
            Session sess) {
        // No argument checks happen here; sess is passed on exactly as given.
        return WcmObjectFactoryProxy.getEntireNetwork(sess);
    }
 
   public static Property getProperty(String propName) {
      return WcmObjectFactoryProxy.getProperty(propName);
   }

   public static Properties getProperties() {
      return WcmObjectFactoryProxy.getProperties();
   }
   
   public static ClassDescriptions getClassDescriptions() {
      return WcmObjectFactoryProxy.getClassDescriptions();
   }
   
    public static com.fentanix.wcm.api.ObjectStore getObjectStore(
            String objectStoreId, Session sess) {
        return WcmObjectFactoryProxy.getObjectStore(objectStoreId, sess);
    }
   
   public static ObjectStores getObjectStores() {
      return WcmObjectFactoryProxy.getObjectStores();
   }
   

   public static PropertyDescription getPropertyDescription(String propName) {
      return WcmObjectFactoryProxy.getPropertyDescription(propName);
   }
   
   /**
    * Starts from the empty collection the no-argument overload returns, then adds one description
    * per name in array order. For {"a","b"} that is two getPropertyDescription calls and two adds.
    * An empty array returns the collection with nothing added, duplicate names are each added, and
    * a null array throws NullPointerException when length is read.
    */
   public static PropertyDescriptions getPropertyDescriptions(String[] propNames) {
      PropertyDescriptions pds = getPropertyDescriptions();
      int i = 0;
      // i is advanced inside the index expression, so each pass reads one name and the loop stops
      // after propNames.length adds.
      while (i < propNames.length) {
         pds.add(getPropertyDescription(propNames[i++]));
      }
      return pds;
   }
   
   public static Permissions getPermissions() {
      return WcmObjectFactoryProxy.getPermissions();
   }
   
   /**
    * There are two ways to give a grantee: this form takes a SecurityGrantee object, and the next
    * takes a name and a numeric grantee type. Both pass access and accessType on unchanged.
    */
   public static Permission getPermission(int access,
                                                int accessType,
                                                SecurityGrantee grantee) {
      return WcmObjectFactoryProxy.getPermission(access,
                                        accessType,
                                        grantee);
   }
   
   public static Permission getPermission(int access,
                                                int accessType,
                                                String granteeName,
                                                int granteeType) {
      return WcmObjectFactoryProxy.getPermission(access,
                                        accessType,
                                        granteeName,
                                        granteeType);
   }
   
   public static PropertyDescriptions getPropertyDescriptions() {
      return WcmObjectFactoryProxy.getPropertyDescriptions();
   }
   
   public static Value getValue() {
      return WcmObjectFactoryProxy.getValue();
   }
   
   public static Values getValues() {
      return WcmObjectFactoryProxy.getValues();
   }
   
    public static com.fentanix.wcm.api.Search getSearch(
            Session sess) {
      return WcmObjectFactoryProxy.getSearch(sess);
   }

   /**
    * The shorter overloads fill the missing credentialTag, userName and password with null and
    * chain to the four-argument form. So getSession("app") is the same call as getSession("app",
    * null, null, null).
    */
   public static Session getSession(String applicationName) {
      return getSession(applicationName, null, null, null);
   }
   
   public static Session getSession(String applicationName,
                                           String credentialTag) {
      return getSession(applicationName, credentialTag, null, null);
   }
   
   public static Session getSession(String applicationName,
                                           String credentialTag,
                                           String userName,
                                           String password) {
      return WcmObjectFactoryProxy.getSession(applicationName,
                                           credentialTag,
                                           userName,
                                           password);
   }

   public static SecurityTemplate getSecurityTemplate(String classId,
                                                              String symbolicId) {
      return WcmObjectFactoryProxy.getSecurityTemplate(classId, symbolicId);
   }
   
   public static SecurityTemplate getSecurityTemplate() {
      return WcmObjectFactoryProxy.getSecurityTemplate();
   }

    public static com.fentanix.wcm.api.SecurityGrantee getGrantee(
            String granteeName,
                                        int granteeType, Session sess) {
      return WcmObjectFactoryProxy.getGrantee(granteeName,
                                                          granteeType, sess);
   }

   /**
    * Takes a Class object, not an instance, and whatever class is passed, the declared result is
    * BaseObjects.
    */
   public static BaseObjects getCollection(Class metadataCollectionClassType) {
      return WcmObjectFactoryProxy.getCollection(metadataCollectionClassType);
   }
   
    public static com.fentanix.wcm.api.SubscribedEvent getSubscribedEvent(
            String className) {
      return WcmObjectFactoryProxy.getSubscribedEvent(className);
   }

}
