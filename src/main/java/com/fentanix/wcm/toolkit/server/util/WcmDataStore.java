package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A collection of key value pairs designed to be stored like any Java
 * session data to enable multi-user interaction with the Storefront
 * server-side Java APIs from a Java Web application through the Java
 * Servlets API. The <code>WcmDataStore</code> implements the
 * <code>HttpSessionBindingListener</code> interface so when the session
 * is invalidated, the valueUnbound function will be called automatically.
 * <br><br>
 * <h3>Note:</h3>
 * The Toolkit server classes use the WcmDataStore to temporarily save the
 * WcmServerCredentials object. This is to avoid always passing the object
 * through the client method parameter.
 */
public class WcmDataStore implements HttpSessionBindingListener, Serializable
{
   /** The String representation of the key used to identify this object */
   private static final String DATA_STORE_NAME_KEY = "_WcmDataStoreInternalName";

   /** The Key value that is used to retrieve the base url for this Web app. */
   public static final String BASE_URL_KEY = "global.baseUrl";

   /** The Key value that is used to retrieve the port in use for this server */
   public static final String URL_PORT_KEY = "global.urlPort";

   /** The Key value that is used to retrieve the root for this Web app. */
   public static final String URL_ROOT_KEY = "global.urlRoot";

   /** The Key value that is used to retrieve the hostname for this server */
   public static final String URL_HOST_KEY = "global.urlHostName";

   /** The Key value that is used to retrieve the path for this Web app on the local systems. */
   public static final String BASE_LOCALPATH_KEY = "global.baseLocalPath";

   /** The Key value that is used to retrieve the user's credentials. */
   public static final String USER_CREDENTIALS_KEY = "global.userCredentials";

   /** The Key value that is used to retrieve the user's browser-supplied locale */
   private static final String CLIENT_LOCALE_KEY = "global.clientLocale";

   /** Constant indicating no validation is to be done when setValue is called */
   public static final int NO_VALIDATION = 0;
   /** Constant indicating basic validation is to be done when setValue is called */
   public static final int BASIC_VALIDATION = 1;
   /** Constant indicating thorough validation is to be done when setValue is called */
   public static final int THOROUGH_VALIDATION = 2;
   /** Indicates how validation will be done when setValue is called */
   protected static int validateMode = NO_VALIDATION;

   /**
    * The hashmap containing the data store data.
    */
   protected transient Map datastoreTable = new Hashtable();

   /** Stores whether the Datastore is already initialized via init() */
   protected boolean initialized = false;

   /**
    * Ensures that the given path always ends with the File.separator character.
    * @param path The file path String.
    * @return Returns the file path String with the trailing File.separator character.
    */
   private String addFileSeparator(String path)
   {
      if (path == null)
      {
         return "";
      }
      // For example, "/srv/app" becomes "/srv/app/" where the separator is "/". A path that
      // already ends with the separator is returned unchanged.
      if (!path.endsWith(File.separator))
      {
         path = new StringBuffer().append(path).append(File.separator).toString();
      }
      return path;
   }

   /**
    * Initializes the data store with global data such as the useful URLs,
    * the local path of the Web app and the client locale.
    */
   public void init(ServletContext application, HttpServletRequest request)
   {

      StringBuffer url = new StringBuffer();
      String scheme = request.getScheme();
      String sPort = "";
      String sContextPath = request.getContextPath();
      int port = request.getServerPort();

      url.append(scheme);
      url.append("://");
      url.append(request.getServerName());
      if (scheme.equals("http") && port != 80 || scheme.equals("https") && port != 443)
      {
         sPort = String.valueOf(port);
         url.append(':');
         url.append(sPort);
      }
      url.append(sContextPath);

      // getRealPath may return null when the Web app is not available as a local directory.
      // addFileSeparator turns that into "".
      String baseLocalPath = addFileSeparator(application.getRealPath("/"));
      if (baseLocalPath == null)
      {
         baseLocalPath = "";
      }

      datastoreTable.put(BASE_LOCALPATH_KEY,baseLocalPath);
      datastoreTable.put(BASE_URL_KEY,url.toString());
      // The leading slash is dropped, so "/app" gives "app". The root context "" is stored as "/".
      datastoreTable.put(URL_ROOT_KEY,sContextPath.length() > 1? sContextPath.substring(1):"/");
      datastoreTable.put(URL_PORT_KEY,sPort);
      datastoreTable.put(URL_HOST_KEY,request.getServerName());
      datastoreTable.put(CLIENT_LOCALE_KEY,WcmStringResources.getClientLocale(request));

      initialized = true;
   }

   /***********************************************************************
    ****** Static factory methods
    ***********************************************************************/

   /**
    * Return the WcmDataStore instance for this user session.
    * This method should never return null.
    *
    * @param application The ServletContext object for this Web app instance, retrieved from the servlet class.
    * @param request The HttpServletRequest object for this Web app instance, retrieved from the servlet class.
    */
   static public WcmDataStore get(ServletContext application, HttpServletRequest request)
   {
      return get(application,request,false);
   }

   /**
    * Return the WcmDataStore instance for this user session. This method
    * should never return null.
    *
    * @param application The ServletContext object for this Web app instance, retrieved from the servlet class.
    * @param request The HttpServletRequest object for this Web app instance, retrieved from the servlet class.
    * @param forceInit If true, the WcmDataStore object is initialized regardless whether it has been initialized earlier.
    *
    */
   static public WcmDataStore get(ServletContext application, HttpServletRequest request, boolean forceInit)
   {
      WcmDataStore ds = get(request);
      // init only overwrites the global keys from the current request. Other entries are kept even
      // when forceInit is true.
      if(!ds.initialized || forceInit)
      {
         ds.init(application,request);
      }
      return ds;
   }

   /**
    * Return the WcmDataStore instance for this user session without
    * initializing it with global data such as URLs and client locale.
    *
    * @param request The HttpServletRequest object for this Web app instance, retrieved from the servlet class.
    */
   static public WcmDataStore get(HttpServletRequest request)
   {
      // Use the HttpSession object to hold user specific state.
      HttpSession session = request.getSession();
      // getSession() creates a session if none exists, so this lookup never starts from a null
      // session.
      WcmDataStore ds = (WcmDataStore) session.getAttribute(DATA_STORE_NAME_KEY);
      if (null == ds)
      {
         ds = new WcmDataStore();
         session.setAttribute(DATA_STORE_NAME_KEY, ds);
      }
      // The table is transient, so it is missing after deserialization.
      if (null != ds && null == ds.datastoreTable)
      {
         // The table is transient, so after the session is deserialized every stored value,
         // including the credentials, is gone. The initialized flag is serialized and would still
         // read true. It is reset so that get(application, request) fills in the global keys
         // again.
         ds.datastoreTable = new Hashtable();
         ds.initialized = false;
      }
      return ds;
   }

   /***********************************************************************
    ****** Other methods
    ***********************************************************************/

   /**
    * Removes the WcmDataStore instance from the session.
    */
   static public void clear(HttpServletRequest request)
   {
      HttpSession session = request.getSession();
      // Removing the attribute makes the container call valueUnbound on this store, which unbinds
      // and clears every stored value.
      session.removeAttribute(DATA_STORE_NAME_KEY);
   }

   /**
    * Get the value identified by the specified key from the data store.
    * Returns null if there is no value for the key or if a cached value
    * has been garbage collected.
    *
    * @param key The lookup key for this data store.
    */
   public Object getValue(String key)
   {
      Object o = datastoreTable.get(key);
      if (o instanceof SoftReference)
      {
         SoftReference sr = (SoftReference)o;
         Object value = sr.get();
         // A collected entry stays in the table, and containsKey keeps reporting it, until a read
         // like this one removes it.
         if (value == null)
         {
            // Remove expired references
            datastoreTable.remove(key);
         }
         return value;
      }
      return o; 
   }
   
   /**
    * Get the value identified by the specified key from the data store, with
    * the specified default value if it does not exist. This method should
    * never return null as long as the default value is non-null.
    *
    * @param key The lookup key for this data store.
    * @param defaultValue The value returned if no value exists for the key.
    */
   public Object getValue(String key, Object defaultValue)
   {
      Object oRetVal = getValue(key);
      if (oRetVal == null)
      {
         oRetVal = defaultValue;
      }
      return oRetVal;
   }

   /**
    * Add a key value pair to the data store for all programs in the
    * application to access.
    *
    * @param key The lookup key identifier.
    * @param value The object instance to be stored.
    * @return the previous value stored under the key, or null.
    * @exception WcmException if the key or value is null or the value
    * fails the current validation mode
    */
   public Object setValue(String key, Object value) throws WcmException
   {
      return setValue(key, value, false);
   }
   
   /**
    * Add a key value pair to the data store for all programs in the
    * application to access. If bForCache is true, the object identified
    * by the key is stored in a soft reference and the previously cached
    * value is returned, or null if there was none or it has been garbage
    * collected.
    *
    * @param key The lookup key identifier.
    * @param value The object instance to be stored.
    * @exception WcmException if the key or value is null, the value fails
    * the current validation mode, or the value is to be cached and
    * implements WcmDataStoreBindingListener
    */
   public Object setValue(String key, Object value, boolean bForCache) throws WcmException
   {
      validateSetValueParameters(key, value, bForCache);
      
      if(bForCache){
         SoftReference sr = new SoftReference(value);
         // Caching fires no bind or unbind callbacks. A plain value that was stored under the key
         // is replaced silently and null is returned. Only an earlier cached entry yields its
         // referent.
         Object o = datastoreTable.put(key, sr);
         if(o instanceof SoftReference)
         {
            sr = (SoftReference) o;
            return sr.get();
         }
         return null;
      }
      
      // If this overwrites a cached entry, the returned object is the SoftReference wrapper, not
      // its referent.
      Object o = datastoreTable.put(key, value);
      // Putting the same instance again under the same key fires no callbacks. Otherwise the old
      // value is unbound before the new one is bound.
      if (o != value)
      {

         WcmDataStoreBindingListener ref;
         if (o instanceof WcmDataStoreBindingListener)
         {
            ref = (WcmDataStoreBindingListener)o;
            ref.valueUnbound(this, key);
         }

         if (value instanceof WcmDataStoreBindingListener)
         {
            ref = (WcmDataStoreBindingListener)value;
            ref.valueBound(this, key);
         }
      }
      return o;
   }
   
   private void validateSetValueParameters(String key, Object value, boolean bForCache) throws WcmException
   {
      if(key == null ||value == null)
      {
         String msg = "WcmDataStore: setValue() method called with null pointers.";
         throw new WcmException("server.WcmDataStore.setValueError", msg);
      }
            
      // Cached entries never receive callbacks and may be collected without notice. A listener
      // stored this way would never learn it was dropped.
      if (bForCache && value instanceof WcmDataStoreBindingListener)
      {
         final String msg = "WcmDataStore: setValue() for cache is not supported for WcmDataStoreBindingListener";
         throw new WcmException("server.WcmDataStore.setValueNotSupported", msg);
      }
      
      // test if the object is Serializable
      switch (validateMode)
      {
      case NO_VALIDATION:
         break;

      case BASIC_VALIDATION:
         {
            if (!(value instanceof Serializable))
            {
               final String msg = "The object key: {0}, value class: {1} does not implement Serializable";
               throw new WcmException("toolkit.WcmDataStore.objectNotSerializable", msg, key, value.getClass().getName());
            }
            break;
         }

      case THOROUGH_VALIDATION:
         {
            if (value instanceof Serializable)
            {
               try
               {
                  // The whole object graph is written to a stream that discards the bytes. A
                  // non-serializable nested field fails here even though the top object implements
                  // Serializable.
                  ObjectOutputStream oos =
                     new ObjectOutputStream(new DummyOutputStream());
                  oos.writeObject(value);
                  oos.close();
               }
               catch (Throwable t)
               {
                  final String msg = "The object key: {0}, value class: {1} could not be serialized.";
                  WcmException wcmExc = new WcmException("toolkit.WcmDataStore.serializationTestFailed", msg, key, value.getClass().getName());
                  wcmExc.setTargetException(t);
                  throw wcmExc;
               }
            } 
            else
            {
               final String msg = "The object key: {0}, value class: {1} does not implement Serializable";
               throw new WcmException("toolkit.WcmDataStore.objectNotSerializable", msg, key, value.getClass().getName());
            }
            break;
         }
      // Mode values other than the three constants behave like NO_VALIDATION.
      default:
         break;
      } 
   }

   /**
    * Set the validation mode for the setValue() method. By default the Toolkit
    * does not validate. DO NOT CALL THIS METHOD during call of a method of the
    * Toolkit API.
    * 
    * This method is not part of the API. 
    * 
    * @param mode
    */
   public static void setValidateMode(int mode)
   {
      // The mode is static, so it applies to every data store loaded by this class loader, not to
      // one session.
      validateMode = mode;
   }

   /**
    * Remove this object from the data store. If the value implements the
    * WcmDataStoreBindingListener except for WcmServerCredentials, the
    * valueUnbound function of this interface is called on the value object.
    * Use this function instead of setting the value to null, as the data
    * store cannot know that this object is no longer needed unless all the
    * references to it are cleared.
    *
    * @return the object if the key was valid or null if it was not.
    */
   public Object remove(String key)
   {
      // Unlike valueUnbound, this never notifies WcmServerCredentials, so removing the credentials
      // leaves that object unaware.
      Object o = datastoreTable.remove(key);

      if (o != null && o instanceof WcmDataStoreBindingListener)
      {
         if(!(o instanceof WcmServerCredentials))
         {
            WcmDataStoreBindingListener ref = (WcmDataStoreBindingListener) o;
            ref.valueUnbound(this, key);
         }
      }
      return o;
   }

   /**
    * Indicates whether the data store contains data for the given key.
    *
    * @param key The lookup key for this data store.
    * @return returns true if the key maps to a value in this data store,
    *         false otherwise.
    */
   public boolean containsKey(String key)
   {
      return datastoreTable.containsKey(key);
   }

   /* (non-javadoc)
    * @see javax.servlet.http.HttpSessionBindingListener#valueBound(HttpSessionBindingEvent)
    */
   public void valueBound(HttpSessionBindingEvent event)
   {
   }

   /* (non-javadoc)
    * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(HttpSessionBindingEvent)
    */
   public void valueUnbound(HttpSessionBindingEvent event)
   {
      //Calls the valueUnbound method of each value that implements the
      //WcmDataStoreBindingListener interface.

      if(datastoreTable != null)
      {
         String scKey = null;
         WcmServerCredentials sc = null;
         // Keys are copied to an array first because a listener's valueUnbound may call remove or
         // setValue on this store. Iterating the Hashtable key set directly would then fail fast.
         String[] keys = (String[]) datastoreTable.keySet().toArray(new String[0]);
         for(int i = 0; i < keys.length; i++)
         {
            Object value = datastoreTable.get(keys[i]);
            if(value != null && value instanceof WcmDataStoreBindingListener)
            {
               WcmDataStoreBindingListener listener = (WcmDataStoreBindingListener) value;
               // The credentials are held back rather than unbound here, so that every other
               // listener runs while the credentials still exist. Only one credentials object is
               // remembered: the last one met in key order.
               if(listener instanceof WcmServerCredentials)
               {
                  scKey = keys[i];
                  sc = (WcmServerCredentials) listener;
               }
               else
               {
                  listener.valueUnbound(this, keys[i]);
               }
            }
         }
         // The table is emptied before the credentials are told. The credentials listener
         // therefore sees an empty store.
         datastoreTable.clear();

         // Execute the WcmServerCredentials listener last.
         if(sc != null)
         {
            sc.valueUnbound(this, scKey);
         }
      }
   }

   /**
    * Get the set of keys representing the values contained in the map.
    *
    * @return the key set for this map, should never be null. 
    */
   public Set getKeys()
   {
      // This is the live key view of the table. Removing through it drops entries without any
      // unbind callbacks.
      return datastoreTable.keySet();
   }

   /**
    * Utility method to get the users credentials from the datastore
    *
    * @return Returns the users credentials from the datastore with the
    * client locale set, or null if none are stored.
    */
   public WcmServerCredentials getServerCredentials()
   {
      // The credentials are read directly from the table, not through getValue.
      WcmServerCredentials serverCredentials =
             (WcmServerCredentials)datastoreTable.get(USER_CREDENTIALS_KEY);
      if(serverCredentials != null)
      {
         // The locale is set on every call, so the credentials carry the locale from the latest
         // init. Before any init, this sets null.
         serverCredentials.setLocale(getClientLocale());
      }
      return serverCredentials;
   }

   /**
    * Returns a list of all the keys in the data store that start with
    * the given prefix string. If bReturnUniqueParts is true, the prefix
    * is cut off from each key. Never returns null.
    */
   public synchronized List getKeysStartingWith(String sStartsWith, boolean bReturnUniqueParts)
   {
      // A null prefix throws NullPointerException. An empty prefix matches every key and returns
      // the keys whole.
      int len = sStartsWith.length();
      List lst = new ArrayList();
      for (Iterator iter = new ArrayList(datastoreTable.keySet()).iterator(); iter.hasNext(); ) {
         // Every key is a String because setValue and init only store String keys.
         String s = (String)iter.next();
         if (s.startsWith(sStartsWith))
         {
            if (bReturnUniqueParts)
            {
               lst.add(s.substring(len));
            }
            else
            {
               lst.add(s);
            }
         }
      }
      return lst;
   }

   /**
    * Utility method to get the client locale from the datastore
    *
    * @return Returns the client locale stored by init(), or null if
    * none is stored.
    */
   public Locale getClientLocale()
   {
      return (Locale)datastoreTable.get(CLIENT_LOCALE_KEY);
   }

   /**
    * inner class used for testing serialization
    */
   protected static class DummyOutputStream extends OutputStream
   {
      public void close() throws IOException
      {
         super.close();
      }

      public void flush() throws IOException
      {
         super.flush();
      }

      public DummyOutputStream()
      {
      }

      /**
       * The write methods discard all bytes. Only whether serialization succeeds matters.
       */
      public void write(byte[] b) throws IOException
      {
      }

      public void write(byte[] bytes, int offset, int length) throws IOException
      {
      }

      public void write(int b) throws IOException
      {
      }
   }

}
