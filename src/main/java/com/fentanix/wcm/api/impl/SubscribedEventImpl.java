/*
 * Holds one event class id string behind a logged getter and setter, and controls its serialized
 * form. writeObject stores the id in a HashMap under a fixed key and writes that map as the only
 * persistent field. readObject reads the id back out of the map, and readResolve then swaps in a
 * new instance filled through the setter. A static PropertyDescriptor array, built once when the
 * class loads, describes the one bean property.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.SubscribedEvent;
import com.fentanix.wcm.api.util.Name;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implementation of SubscribedEvent
 *
 */
public final class SubscribedEventImpl implements SubscribedEvent, Serializable
{
    private String eventClassId;
    
    /**
     * @see Object#toString()
     */
    public String toString() {
        // Name.classGuidAsName may give null, and then the raw id is shown as the event class too.
        String className = Name.classGuidAsName(eventClassId);
        if (className == null)
            className = eventClassId;
        return "SubscribedEventImpl "
        +"eventClass="+className
        +" id="+eventClassId;
    }
    
   public String getEventClassId(){
    	// At debug level the value is logged; otherwise only the call is logged, at info level.
    	if(logger.isDebugEnabled())
    	    logger.debug("[getter] getEventClassId "+"value:<"+eventClassId+">");
    	else
            logger.info("[getter] getEventClassId");
    	return this.eventClassId;
    }

	public void setEventClassId(java.lang.String eventClassId){
		if(logger.isDebugEnabled())
		    logger.debug("[setter] setEventClassId "+"value:<"+eventClassId+">");
		else
		    logger.info("[setter] setClassId");
		this.eventClassId=eventClassId;
	}
	
    private static final Logger logger = Logger.getLogger(SubscribedEventImpl.class);
    
    private static final long serialVersionUID = -4846791583317622779L;

    private static final String ID_EVENT_CLASS = "idEventClass";
    private static final String IBMAP = "ibmap";
    
    /**
     * Only the map is declared persistent, so eventClassId is never written directly; writeObject
     * and readObject must use the same IBMAP and ID_EVENT_CLASS keys.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
        new ObjectStreamField(IBMAP, HashMap.class)   
        };
    /**
     * The replacement is filled through the setter, so its logging runs on each deserialization.
     */
    protected Object readResolve() throws ObjectStreamException {
        SubscribedEventImpl sube = new SubscribedEventImpl();
        sube.setEventClassId(eventClassId);
        return sube;
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        ObjectOutputStream.PutField pf = s.putFields();
        HashMap ibmap = new HashMap();
        ibmap.put(ID_EVENT_CLASS, eventClassId);
        pf.put(IBMAP, ibmap);
        s.writeFields();
    }
    
    private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField gf = s.readFields();
        // The default of null is returned when the stream carries no ibmap field.
        HashMap ibmap = (HashMap)gf.get(IBMAP, null);
        this.eventClassId = (String)ibmap.get(ID_EVENT_CLASS);
    }   
	
    private static void main(String [] args) throws Exception {
        testSerialization();
    }
    private static void testSerialization() throws Exception {
        // Round trip through a byte array, printing the hash code and string before and after; the
        // id stays null because none is set.
        SubscribedEvent mo = new SubscribedEventImpl();
        System.out.println(mo.hashCode()+" "+mo);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oo = new ObjectOutputStream(bout);
        oo.writeObject(mo);
        oo.close();
        ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
        ObjectInputStream oi = new ObjectInputStream(bin);
        SubscribedEvent mi = (SubscribedEvent)oi.readObject();
        oi.close();
        System.out.println(mi.hashCode()+" "+mi);
    }
    protected static final PropertyDescriptor[] pds = initPds();
    /**
     * The descriptor finds getEventClassId and setEventClassId by bean naming rules. An
     * IntrospectionException is logged and replaced by what reflectionDisaster builds, so class
     * initialization fails.
     */
    private static PropertyDescriptor[] initPds() {
        try {
            return new PropertyDescriptor[] {
                    new PropertyDescriptor("eventClassId", SubscribedEventImpl.class),
            };
            
        }catch (IntrospectionException e) {
            Locale locale = Locale.getDefault();
            ExceptionUtil.logCatch(e);
            throw ExceptionUtil.reflectionDisaster(
                    SubscribedEventImpl.class.getName(), "initPds "+e.getLocalizedMessage(), locale);
        }
    }
    
}
