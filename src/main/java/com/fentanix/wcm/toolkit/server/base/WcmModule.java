/*
 * Base class for modules that sit in a named tree, keep settings in the controller's data store
 * and window map, and find data providers by walking up to their parent. A child's qualified name
 * is its parent's qualified name plus "!" plus its own short name. Properties are stored under
 * keys scoped either by page id and module name or by runtime class name. A module must be named
 * before it is attached. setController copies the data store, window map, locale and debug flag
 * from the controller, and every property call throws until the data store is set.
 */
package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.List;
import java.util.Locale;

/**
 * This class implements the wrapper and utility functions all modules
 * require.
 */

public class WcmModule extends WcmDpContainer
    implements WcmModuleInterface
{
    /**
     * Separator that getName puts between the container and the short name, so setName rejects it;
     * container "a" and name "b" give "a!b".
     */
    public static final String NAME_DELIMITER = "!";
    /**
     * Taken from the controller's client locale in setController.
     */
    protected Locale         locale;
    /**
     * Short name only; getName prepends the container.
     */
    private String           name;
    /**
     * Parent's qualified name, copied at attach time. Empty means top-level and unattached, which
     * is one of the conditions setParent and setPortletParent need before they accept a parent.
     */
    private String           container = "";
    /**
     * Set by setController or lazily by getDataStore; while null, checkForDataStore makes every
     * scoped key build, and so every property call, throw.
     */
    private WcmDataStore     dataStore;
    private WcmController    controller;
    private WcmModuleInterface parent;
    private boolean          debugTrace = false;
    /**
     * One buffer reused by both key builders; each build clears it first and returns a copied
     * String.
     */
    private StringBuffer     keyBuilder = new StringBuffer();
    /**
     * Backing map for module-scoped and window properties, set only in setController.
     */
    private ControllerUtilities.PropertiesMap windowMap;

    /**
     * This method will be called after this module and all child
     * modules have been registered. This method will not be called for
     * panel modules, in that case the panelRegister method will be
     * called.
     */
    public void initialize() throws Exception {}

    /**
     * Save the state of this module.
     */
  public void persist() throws Exception {}
  
  public void cleanup() throws Exception {}

    /**
     * Rejects "!" because getName uses it as the separator, and "." because the scoped keys use
     * it. A null value throws NullPointerException at indexOf.
     */
    public void setName(String value) throws Exception
    {
        if (value.indexOf(NAME_DELIMITER) > -1)
        {
            // Before registration the controller is null, so the exception gets a null locale.
            Locale locale = getController() != null ? getController().getClientLocale() : null;
            throw new WcmException(locale,
                                     "toolkit.WcmModule.nameInvalid",
                                     "Attempted to assign a module that contains invalid characters ( {0} ): {1}",
                                     NAME_DELIMITER, value);
        }
        else if (value.indexOf(".") > -1)
        {
            // Unlike the "!" branch, no client locale is passed here.
            throw new WcmException(
                "toolkit.WcmModule.nameInvalid",
                "Attempted to assign a module that contains invalid characters ( {0} ): {1}",
                ".", value);
        }
        // Renaming after children are attached does not update them, because each child copied
        // this module's qualified name into its own container when attached.
        name = value;
    }

    /**
     * This returns a fully-qualified module name.
     */
    public String getName()
    {
        // Parent "page!list" and name "row" give "page!list!row"; with an empty container only the
        // short name is returned.
        if (!container.equals(""))
            return container + NAME_DELIMITER + name;
        else
            return name;
    }

    /**
     * This overrides the functionality of WcmDpContainer to check parent. Parent
     * may also be a WcmModule, so this will recursively reference parent's
     * queryDataProvider, too.
     */
    public WcmDpModuleInterface queryDataProvider(String type)
    {
        // Checks this module's own providers first, then the parent chain (recursively through
        // WcmModule parents), and asks the controller only when there is no parent. A module with
        // neither a parent nor a controller fails here with a NullPointerException.
        WcmDpModuleInterface dp = super.queryDataProvider(type);
        if (dp == null && parent != null)
        {
            dp = parent.queryDataProvider(type);
        }
        else if (dp == null)
        {
            dp = controller.queryDataProvider(type);
        }
        // A provider found without a cache manager gets this module's data store as its cache
        // manager, but only if the data store is already set.
        if (dp != null && dp instanceof WcmDpModule)
        {
            WcmDpModule dpModule = (WcmDpModule) dp;
            if (dpModule.isCacheManagerNull() && dataStore != null)
            {
                try
                {
                    dpModule.setCacheManager(dataStore);
                }
                catch (Exception exc)
                {
                    // This method declares no checked exception, so the failure is rethrown as a
                    // RuntimeException that carries only the original message.
                    RuntimeException rte = new RuntimeException(
                        exc.getMessage());
                    throw rte;
                }
            }
        }
        return dp;
    }

    public void setModuleProperty(String key, Object value) throws Exception
    {
        setModuleProperty(key, value, false);
    }

    /**
     * Stored in the window map under "pageId.qualifiedName.key"; a null value removes the entry
     * instead. The data store check passes only after setController or getDataStore has set it.
     */
    public void setModuleProperty(String key, Object value,
                                  boolean bForCache) throws Exception
    {
        checkForDataStore();
        checkForNullKey(key);
        if (value == null)
            windowMap.remove(getModuleScopedKey(key));
        else
            windowMap.setValue(getModuleScopedKey(key), value, bForCache);
    }

    public Object getModuleProperty(String key) throws Exception
    {
        return getModuleProperty(key, null, false, false);
    }

    protected List getModulePropertyKeys() throws Exception
    {
        // An empty key yields the bare module prefix, for example "p1.a!b.".
        String startsWith = getModuleScopedKey("");
        return dataStore.getKeysStartingWith(startsWith, true);
    }

    protected List getClassPropertyKeys() throws Exception
    {
        // The prefix is the runtime class name plus ".", so every instance of the same class lists
        // the same keys.
        String startsWith = getClassScopedKey("");
        return dataStore.getKeysStartingWith(startsWith, true);
    }

    public void setClassProperty(String key, Object value) throws Exception
    {
        setClassProperty(key, value, false);
    }

    /**
     * Uses the class-scoped key, but in the window map rather than the data store, so window
     * properties are shared by all instances of this class.
     */
    public void setWindowProperty(String key, Object value,
                                  boolean bForCache) throws Exception
    {
        if (value == null)
            windowMap.remove(getClassScopedKey(key));
        else
            windowMap.setValue(getClassScopedKey(key), value, bForCache);
    }

    /**
     * Class properties live in the data store under "className.key" and are shared by every module
     * of the same runtime class; null removes the entry.
     */
    public void setClassProperty(String key, Object value,
                                 boolean bForCache) throws Exception
    {
        if (value == null)
            dataStore.remove(getClassScopedKey(key));
        else
            dataStore.setValue(getClassScopedKey(key), value, bForCache);
    }

    public Object getWindowProperty(String key) throws Exception
    {
        return getWindowProperty(key, null, false, false);
    }

    public Object getWindowProperty(String key,
                                  Object defaultValue,
                                  boolean setIfNotFound,
                                  boolean constructClass) throws Exception
    {
        // The default, set-if-missing and construct-class behaviour comes entirely from
        // ControllerUtilities.getScopedProperty.
        return ControllerUtilities.getScopedProperty(windowMap,
            getClassScopedKey(key), defaultValue,
            setIfNotFound, constructClass);
    }

    public Object getClassProperty(String key) throws Exception
    {
        return getClassProperty(key, null, false, false);
    }
    
    public Object getClassProperty(String key,
                                  Object defaultValue,
                                  boolean setIfNotFound,
                                  boolean constructClass) throws Exception
    {
        return ControllerUtilities.getScopedProperty(dataStore,
            getClassScopedKey(key), defaultValue,
            setIfNotFound, constructClass);
    }

    public Object getModuleProperty(String key,
                                    Object defaultValue) throws Exception
    {
        return getModuleProperty(key, defaultValue, false, false);
    }

    public Object getModuleProperty(String key,
                                    Object defaultValue,
                                    boolean setIfNotFound) throws Exception
    {
        return getModuleProperty(key, defaultValue, setIfNotFound, false);
    }

    public Object getModuleProperty(String key,
                                    Object defaultValue,
                                    boolean setIfNotFound,
                                    boolean constructClass) throws Exception
    {
        // Because the key includes the controller's page id, the same module name on another page
        // reads a separate value.
        return ControllerUtilities.getScopedProperty(windowMap,
            getModuleScopedKey(key), defaultValue,
            setIfNotFound, constructClass);
    }

    /**
     * Fetches the store from the controller on first use and caches it. Throws if the module has
     * no controller, or if the controller returns no store.
     */
    public final WcmDataStore getDataStore() throws Exception
    {
        if (controller == null)
            throw new WcmException("toolkit.WcmModule.moduleNotRegistered",
                "Module is not registered: {0}", getName());
        if (dataStore == null)
            dataStore = controller.getDataStore();
        if (dataStore == null)
            throw new WcmException(
                "toolkit.WcmModule.dataStoreUndefined",
                "DataStore undefined: {0}", getName());
        return dataStore;
    }

    /**
     * Add a module child. The child module must already have a name set. The
     * default implementation simply calls the setParent method of the child
     * module. This method should be preferred over the setParent method to
     * allow the parent to simplify the connection.
     */
    public final void addChild(WcmModuleInterface m) throws Exception
    {
        // The child takes this module's qualified name as its container and inherits the
        // controller from a WcmModule parent. The parent must therefore already have a controller,
        // or the child's registerModule call fails.
        m.setParent(this);
    }

    /**
     * This resolves the moduleName to the parent's name as well.
     */
    public final void addChild(WcmModuleInterface m, String moduleName)
        throws Exception
    {
        // The name is set before attaching, so the child is registered under its final qualified
        // name.
        m.setName(moduleName);
        m.setParent(this);
    }

    public final WcmModuleInterface addChild(Class moduleClass,
                                             String moduleName)
        throws Exception
    {
        // Needs an accessible no-argument constructor, and a class that implements
        // WcmModuleInterface, or the cast fails.
        WcmModuleInterface child = (WcmModuleInterface) moduleClass.newInstance();
        addChild(child, moduleName);
        return child;
    }

    /**
     * Set this module's parent module. Do not call this method from your code -
     * use addChild.
     */
    public final void setParent(WcmModuleInterface m)
        throws Exception
    {
        // Accepted only while this module has no controller and no container, so a second call
        // throws. The controller is taken only from a WcmModule parent, and it must be non-null
        // when registerModule is called.
        if (controller == null && container.equals(""))
        {
            parent = m;
            container = m.getName();
            if (m instanceof WcmModule)
            {
                WcmModule mModule = (WcmModule) m;
                controller = mModule.getController();
            }
            controller.registerModule(this, true);
        }
        else
        {
            WcmException e = new WcmException("toolkit.WcmModule.setParentAlreadyRegistered",
                                       "Attempted to setParent on a module that is already registered: {0}",
                                       getName());
            throw e;
        }
    }

    /**
     * Special Case to set the parent of a portlet-style module
     * @param m
     * @throws Exception
     */
    protected final void setPortletParent( WcmModuleInterface m )
    throws Exception
  {
    // Same guard as setParent, but it only records the parent and container; no controller is
    // inherited and nothing is registered.
    if (controller == null && container.equals(""))
    {
        parent = m;
        container = m.getName();
    }
    else
    {
        WcmException e = new WcmException("toolkit.WcmModule.moduleAlreadyRegistered",
                                   "Module is already registered: {0}",
                                   getName());
        throw e;
    }
  }
    
    public void debugTrace(Object output)
    {
        // The flag is copied from the controller in setController, so nothing prints before that.
        if (debugTrace)
        {
            System.out.println(output);
        }
    }

    public WcmConfigurationInterface getConfiguration() throws Exception
    {
        return controller.getConfiguration();
    }

    /**
     * This is called by controller after we are passed to it as a parameter.
     * Set this to null on release. There is no way to reassign controller to
     * this class.
     */
    public final void setController(WcmController c) throws Exception
    {
        // A non-null controller is accepted only if it already lists this module as registered.
        // Null is accepted only if a current controller exists and no longer lists it; every other
        // case throws.
        if ((c != null && c.isRegistered(this)) || (c == null && controller != null && !controller.isRegistered(this))) {
            controller = c;
            if (controller == null)
            {
                // Clearing the container and parent makes the module attachable again through
                // setParent. Locale, window map and debug flag keep their old values.
                dataStore  = null;
                container  = "";
                controller = null;
                parent     = null;
            }
            else
            {
                // Per-controller state is copied here, so property calls work only after this
                // branch has run.
                locale = controller.getClientLocale();
                dataStore = controller.getDataStore();
                debugTrace = controller.getDebugTrace();
                windowMap = controller.getWindowMap();
            }
        } else {
            WcmException e;
            if (c!=null){
                e=new WcmException("toolkit.wcmModule.setControllerOnUnregisteredModule",
                                   "Attempt to set controller on un-registered module: {0}",
                                   getName());
            }else{
                e=new WcmException("toolkit.wcmModule.setControllerRegisteredModule",
                        "Attempt to set controller to null on registered module: {0}",
                        getName());         
            }
            throw e;
            
        }
    }

    /**
     * The controller will be null if the module is un-registered/localized
     */
    public final WcmController getController()
    {
        return controller;
    }

    /**
     * Class com.x.Foo with key "size" gives "com.x.Foo.size".
     */
    private String getClassScopedKey(String key) throws Exception
    {
        checkForDataStore();
        checkForNullKey(key);
        keyBuilder.setLength(0);
        keyBuilder.append(getClass().getName());
        keyBuilder.append(".");
        keyBuilder.append(key);
        return keyBuilder.toString();
    }

    /**
     * Page id "p1", qualified name "a!b" and key "k" give "p1.a!b.k"; the controller must be
     * non-null for getPageId.
     */
    private String getModuleScopedKey(String key) throws Exception
    {
        checkForDataStore();
        checkForNullKey(key);
        keyBuilder.setLength(0);
        keyBuilder.append(controller.getPageId());
        keyBuilder.append(".");
        keyBuilder.append(getName());
        keyBuilder.append(".");
        keyBuilder.append(key);
        return keyBuilder.toString();
    }

    private void checkForDataStore() throws WcmException
    {
        if (dataStore == null)
        {
            throw new WcmException(
                "toolkit.WcmModule.dataStoreUndefined",
                "DataStore undefined: {0}", getName());
        }
    }

    private void checkForNullKey(String key) throws WcmException
    {
        if (key == null)
        {
            throw new WcmException(
                "toolkit.WcmModule.modulePropertyNullKey",
                "You cannot use null as a key");
        }
    }

    public WcmModuleInterface getParent()
    {
        return parent;
    }

}
