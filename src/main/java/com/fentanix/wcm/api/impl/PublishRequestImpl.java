/*
 * Wraps a publish request object and marks it transient when its Status property reads complete. A
 * transient request answers property and XML reads from the cached properties, and delete and
 * retry throw BadReferenceException for it. Serialization writes the isTransient flag and, for
 * transient requests only, the cached properties inside a HashMap. readObject holds those
 * properties in a field until readResolve copies the flag onto the resolved object and pushes the
 * properties back into the cache.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.PublishRequest;
import com.fentanix.wcm.api.PublishRequestStatus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;

public class PublishRequestImpl
    extends CustomObjImpl
    implements PublishRequest, Serializable
{
    
    /**
     * Built from a base object; the transient decision is made once, here, from the Status
     * property.
     */
    PublishRequestImpl(BaseObjectImpl boi)
    {
        super(boi);
        setSerializationObjectType("PublishRequest");   
        this.isTransient = false;
        Property status = null;
        
        try
        {
            // A missing Status property is ignored and leaves the request non-transient.
            status = this.getSingleProperty("Status", true);
        }
        catch (PropertyNotFoundException pnfe)
        {
         // no status
        }
        
        // a completed request is kept only as a transient copy
        if (status != null)
        {
            int statusPropValue = status.getIntValue();
            PublishRequestStatus prStatus =
                PublishRequestStatus.fromInt(statusPropValue);
                    
            // Only the complete status turns the request transient; any other status keeps normal
            // server-backed behaviour.
            if (prStatus == PublishRequestStatus.complete)
            {
                isTransient = true;
            }
        }
    }
    
    public Properties getProperties(String[] propNames)
        throws PropertyNotFoundException
    {
        // Transient requests read from the cache instead of the inherited lookup.
        if (!isTransient)
            return super.getProperties(propNames);
        else
            return this.getPropsCachedAsCollection(propNames,true);
    }

    /////////////////////////////////
    // PublishRequest object methods
    /////////////////////////////////

    public void delete()
    {
        if (isTransient)
        {
            // A completed transient request has nothing to delete, so the call is refused.
            throw new BadReferenceException();
        }
        else
        {
            super.delete();
        }
    }

    /**
     * @see com.fentanix.wcm.api.CustomObj#getPropertiesXML(java.lang.String[])
     */
    public String getPropertiesXML(String[] propNames)
    {
        if (!isTransient)
            return super.getPropertiesXML(propNames);
        else
        {
            try
            {
                // Builds the XML from the cached properties; a missing property gives null instead
                // of an exception.
                return PropertiesConverter.toWXML(
                    getPropsCachedAsCollection(propNames, false), this)
                    .toString();
            }
            catch (PropertyNotFoundException e)
            {
                return null;
            }
        }
            
    }

    /**
     * retries the publish request in case of failure 
     * 
     */
    public void retry ()
    {
        // Retrying a completed request is refused in the same way as delete.
        if (isTransient)
         throw new BadReferenceException();        
        RemoteCommand rCmd =
            getRemoteCommandObject("PublishRequest", "Retry");
    
        rCmd.executeExpectingVoid();
        
        // Refreshes after the remote call so that cached properties such as Status match the
        // server again.
        this.refresh();

    }
        
 
    private boolean isTransient;
  
    /**
     * Set only between readObject and readResolve; it is cleared once the properties are handed to
     * the cache.
     */
    private Properties properties = null;
    
    //Declare the version with which we are serializing.
    private static final long serialVersionUID = -4846791583317622779L;

    private static final String IS_TRANSIENT= "isTransient";
    
    private static final String PROPERTIES= "properties";    
    
    private static final String IBMAP= "ibmap";
    
    private static final ObjectStreamField[] serialPersistentFields =
        {
            new ObjectStreamField(IS_TRANSIENT, boolean.class),
            new ObjectStreamField(IBMAP, HashMap.class)
       };
    
    /**
     * @see com.fentanix.wcm.api.impl.CustomObjImpl#readResolve()
     */
    protected Object readResolve() throws ObjectStreamException
    {
        // The superclass chooses the object that replaces this one, so the flag read from the
        // stream has to be copied onto it.
        PublishRequestImpl pri = (PublishRequestImpl)super.readResolve();
        pri.isTransient = this.isTransient;
        
        if (isTransient)
            pC.replacePropsInCache(properties);

        // the deserialized properties are no longer needed
        properties = null;
        return pri;
    } 
    
    private void writeObject(ObjectOutputStream s) throws IOException{
        // use the actual fields.
        ObjectOutputStream.PutField pf = s.putFields();

        HashMap ibmap = new HashMap();
        // Non-transient requests write an empty map, because their properties come back from the
        // server.
        if (isTransient)
        {        
            try
            {
                ibmap.put(PROPERTIES, pC.getPropsCachedAsCollection(null, false));
            }
            catch (PropertyNotFoundException pnfe)
            {
                // If cached properties cannot be read, the map is written without them and the
                // request is deserialized with no properties to restore.
                ExceptionUtil.logIgnore(pnfe);
            }
        } 
        pf.put(IBMAP, ibmap);
        pf.put(IS_TRANSIENT, isTransient);
        s.writeFields();
        
    }
    
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField gf = s.readFields();
        HashMap ibmap = (HashMap)gf.get(IBMAP, null);
        
        this.isTransient = gf.get(IS_TRANSIENT, false);
        // Stays null when the map holds no properties entry, as for non-transient requests.
        properties = (Properties) ibmap.get(PROPERTIES);
    }
}
