/*
 * Caches one work item's step element, as a VWStepElement and as a DOM document, along with its
 * work object number, workflow version, attachment id and subject. It also holds a map of
 * attachment lists and a table of arbitrary values, so modules can share them instead of
 * requesting them again. The static getInstance and getGlobalInstance look an instance up under a
 * key in a module's class properties or window properties, and store a new empty one on first use.
 * The key is itself a controller window property and defaults to "_stepElementState". When the
 * state is unbound from a data store, any VWStepElement it holds is aborted.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.base.WcmModule;

import filenet.vw.api.VWException;
import filenet.vw.api.VWStepElement;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

/** This class holds step element state that is shared between modules
*   to avoid duplicate requests.
*/
public class WcmStepElementState implements com.fentanix.wcm.toolkit.server.util.WcmDataStoreBindingListener
{
    /**
     * Serves both as the default lookup key and as the name of the window property that holds a
     * custom key.
     */
    private static final String KEY = "_stepElementState";

    private VWStepElement vwStepElement;
    private Document      domStepElement;
    private String        wobNum;
    private String        workflowVersion;
    private String        attachmentId;
    private String        subject;
    /**
     * Keyed by attachment name; each value is stored and returned exactly as given to
     * setAttachmentList.
     */
    private Map           mapAttachments;
    /**
     * Backs setValue and getValue; a Hashtable accepts no null keys or values.
     */
    private Hashtable     ht;

    public WcmStepElementState()
    {
        vwStepElement   = null;
        domStepElement  = null;
        wobNum          = null;
        workflowVersion = null;
        attachmentId    = null;
        subject         = null;
        ht              = new Hashtable(5);
        mapAttachments  = new HashMap();
    }

    /**
     * Empties the existing collections rather than replacing them, so a map obtained from
     * getAttachmentsMap is emptied too.
     */
    public void clearData()
    {
        vwStepElement   = null;
        domStepElement  = null;
        wobNum          = null;
        workflowVersion = null;
        attachmentId    = null;
        subject         = null;

        ht.clear();
        mapAttachments.clear();
    }

    public void setVWStepElement( VWStepElement vwStepElement )
    {
        this.vwStepElement = vwStepElement;
    }

    public VWStepElement getVWStepElement()
    {
        return vwStepElement;
    }

    public void setStepElementXML( Document domStepElement )
    {
        this.domStepElement = domStepElement;
    }

    public Document getStepElementXML()
    {
        return domStepElement;
    }

    public void setWorkObjectNumber( String wobNum )
    {
        this.wobNum = wobNum;
    }

    public String getWorkObjectNumber()
    {
        return wobNum;
    }

    public void setWorkflowVersion( String workflowVersion )
    {
        this.workflowVersion = workflowVersion;
    }

    public String getWorkflowVersion()
    {
        return workflowVersion;
    }

    public void setAttachmentId( String attachmentId )
    {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentId()
    {
        return attachmentId;
    }

    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    public String getSubject()
    {
        return subject;
    }

    public Object getAttachmentList( String attachmentName )
        throws Exception
    {
        return mapAttachments.get( attachmentName );
    }

    public Iterator getAttachments()
        throws Exception
    {
        return mapAttachments.keySet().iterator();
    }

    public Map getAttachmentsMap()
    throws Exception
    {
        // Returns the live map, so changes made by the caller change this state.
        return mapAttachments;
    }

    public void setAttachmentList( String attachmentName, Object itemList )
        throws Exception
    {
        mapAttachments.put( attachmentName, itemList );
    }

    public static WcmStepElementState getInstance (WcmDpModule dp)
            throws Exception
    {
        return getInstance( dp, getKey(dp) );
    }

    public static WcmStepElementState getInstance (WcmDpModule dp, String key)
            throws Exception
    {
        WcmStepElementState stepElementState;

        // A ClassCastException results if something of another type is already stored under this
        // key.
        stepElementState = (WcmStepElementState) dp.getClassProperty(key);


        if (stepElementState == null)
        {
            stepElementState = new WcmStepElementState();

            // Storing the new instance makes later calls with the same key share it.
            dp.setClassProperty(key, stepElementState);
        }

        return stepElementState;
    }

    public static void setInstance (WcmDpModule dp, WcmStepElementState state)
            throws Exception
    {
        dp.setClassProperty( getKey(dp), state );
    }

    public static WcmStepElementState getGlobalInstance (WcmDpModule dp)
            throws Exception
    {
        return getGlobalInstance( dp, getKey(dp) );
    }

    public static WcmStepElementState getGlobalInstance (WcmDpModule dp, String key)
            throws Exception
    {
        WcmStepElementState stepElementState;


        // Same lookup-or-create pattern as getInstance, but kept in window properties so it is
        // shared beyond a single module's class properties.
        stepElementState = (WcmStepElementState) dp.getWindowProperty(key);

        if (stepElementState == null)
        {
            stepElementState = new WcmStepElementState();

            dp.setWindowProperty(key, stepElementState, false);
        }

        return stepElementState;
    }

    public static void setGlobalInstance (WcmDpModule dp, WcmStepElementState state)
            throws Exception
    {
        dp.setWindowProperty( getKey(dp), state, false);
    }

    public static void setGlobalInstance (WcmDpModule dp, WcmStepElementState state, String key)
            throws Exception
    {
        dp.setWindowProperty( key, state, false);
    }

    /**
     * Changes the key that getKey returns for every later keyless lookup through this controller;
     * instances stored under the old key stay where they are.
     */
    public static void setKey( String key, WcmModule module )
        throws Exception
    {
        module.getController().setWindowProperty( KEY, key );
    }

    public static String getKey( WcmModule module )
        throws Exception
    {
        String key = (String)module.getController().getWindowProperty( KEY );

        // With no custom key set, lookups fall back to "_stepElementState".
        if ( key == null ) key = KEY;

        return key;
    }

    public void setValue (String key, Object obj)
    {
        // A null value removes the entry, since a Hashtable cannot hold null; a null key throws
        // NullPointerException.
        if (obj == null)
        {
            ht.remove(key);
        }
        else
        {
            ht.put(key, obj);
        }
    }

    public Object getValue (String key)
    {
        return ht.get(key);
    }

    // ***************************************************************
    // From WcmDataStoreBindingListener
    // ***************************************************************
    public void valueBound(WcmDataStore ds, String key)
    {
    }

    public void valueUnbound(WcmDataStore ds, String key)
    {
        try
        {
            // Exceptions from the abort are discarded, so unbinding does not fail because of them.
            if ( vwStepElement != null ) vwStepElement.doAbort();
        }
        catch ( VWException vwe )
        {
        }
        catch ( Exception e )
        {
        }
    }
}
