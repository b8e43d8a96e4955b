/*
 * Serializes a Properties collection into WCM XML text held in a StringBuffer. If no object
 * context resolves, the output is a bare properties block with one property element per entry.
 * With a context, the same block is wrapped in response and objectset elements under a tag named
 * after the object's serialization type, preceded by its id, class and object store. Values are
 * written recursively: multi-values nest, object references become object store plus id, byte
 * arrays become hex, and dates become GMT timestamps through one shared formatter locked on each
 * use.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Class handles conversion of a Properties object to WCM XML. The (optional)
 * boi parameter can be used to convert props in the context of some object.
 */
public class PropertiesConverter
    {

    public static StringBuffer toWXML(Properties ps)
        {
    	return toWXML(ps, null);
        }

    
    public static StringBuffer toWXML(Properties ps, BaseObject bo)
        {
        // The resolved object is cast to BaseObjectImpl, so a non-null result of another type
        // throws ClassCastException here.
        BaseObjectImpl boi = (BaseObjectImpl)Util.thisBaseObject(bo);
        StringBuffer b = new StringBuffer();
        if (boi != null)
        	doObject(b, ps, boi);
        else
            doProperties(b, ps);
        return b;
        }


    
    private static void doProperties(StringBuffer b, Properties ps)
    	{
        b.append("<properties>").append('\n');
        // Property elements come out in the iteration order of the collection.
        Iterator it = ps.iterator();
        while (it.hasNext())
            {
            Property p = (Property)it.next();
            doProperty(b, p);
            }
        b.append("</properties>").append('\n');
    	}


    
    private static void doProperty(StringBuffer b, Property p)
    	{
        b.append("<property>").append('\n');
        String label = p.getLabel();
        // Children are written in the order label, value, symname, datatype; a null label or name
        // omits its element, and type 0 omits the datatype.
        if (label != null)
            b.append("<name>").append(escapeXml(label)).append("</name>").append('\n');
        Object value = p.getValue(); // danger,value can be a string.
        doValue(b, value);
        String name = p.getName();
        if (name != null)
            b.append("<symname>").append(escapeXml(name)).append("</symname>").append('\n');
        int type = p.getType();
        if (type != 0)
            b.append("<datatype>").append(type).append("</datatype>").append('\n');
        b.append("</property>").append('\n');
    	}


    
    private static void doValue(StringBuffer b, Object value)
    	{
        // A null value writes nothing, leaving the property element without a value child.
        if (value == null)
        	return;
        // Each member recurses through doValue, so every member gets its own value element and
        // null members are skipped.
        if (value instanceof com.fentanix.wcm.api.Values)
        	{
            b.append("<values>").append('\n');
            Values values = (Values)value;
            Iterator it = values.iterator();
            while (it.hasNext())
            	{
                Value v = (Value)it.next();
                doValue(b, v.getValue());
            	}
            b.append("</values>").append('\n');
        	}
        else if (value instanceof com.fentanix.wcm.api.impl.BaseObjectImpl)
        	{
            b.append("<value>").append('\n');
            doOVP(b, (BaseObjectImpl)value);
            b.append("</value>").append('\n');
        	}
        else if (value instanceof byte[])
        	{
            byte[] bytes = (byte[])value;
            StringBuffer hex = new StringBuffer(bytes.length*2);
            for (int i=0; i<bytes.length; i++)
            	{
               	// Masking turns the signed byte into 0..255, and values below 16 get a leading
               	// zero so every byte takes two digits: byte -1 gives 255 and "ff", byte 10 gives
               	// "0a".
               	int byteValue = bytes[i] & 0xff;
               	if (byteValue<0x10)
               		hex.append('0');
               	hex.append(Integer.toHexString(byteValue));
            	}
            // The hex buffer is neither a Date nor Values, so it lands in the final branch and is
            // written as escaped text.
            doValue(b, hex);
        	}
        else if (value instanceof java.util.Date)
        	{
            String fdate = null;
            // SimpleDateFormat keeps mutable state, so the shared static instance is locked while
            // it formats.
            synchronized (sdf)
            	{
                fdate = sdf.format((Date)value);
            	}
            doValue(b, fdate);
        	}
        else
        	{
            // All other types, such as numbers and strings, are written through toString with XML
            // escaping.
            b.append("<value>").append(escapeXml(value.toString())).append("</value>").append('\n');
        	}
    	}


    
    private static void doOVP(StringBuffer b, BaseObjectImpl boi)
    	{
        doObjectObjectStore(b, boi);
        doObjectIdentity(b, boi);
    	}


    
    private static void doObject(StringBuffer b, Properties ps, BaseObjectImpl boi)
    	{
   		b.append("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">").append('\n');
		b.append("<objectset>").append('\n');
		// The opening and closing object tags are not followed by a newline, unlike the
		// surrounding elements.
		String boiTag = boi.getSerializationObjectType().toLowerCase();
		b.append('<').append(boiTag).append('>');
		doObjectIdentity(b, boi);
		doObjectClass(b, boi);
		doObjectObjectStore(b, boi);
   		// doTopProperties appends nothing, so the properties block directly follows the object
   		// store element.
   		doTopProperties(b, ps, boi);
   		doProperties(b, ps);
   		b.append("</").append(boiTag).append('>');
        b.append("</objectset>").append('\n');
        b.append("</response>").append('\n');
    	}


    
	private static void doObjectObjectStore(StringBuffer b, BaseObjectImpl boi)
		{
		//
		// Get the field name right. If it looks like a GUID, it goes in <id> </id>,
		// otherwise it goes in <name> </name>.
		//
	    String identityThing = boi.getObjectStoreIdLocally();
        String identityTag = "name";
        if (Util.looksLikeAGuid(identityThing))
        	identityTag = "id";
   		b.append("<objectstore><").append(identityTag).append('>');
		b.append(identityThing);
   		b.append("</").append(identityTag).append("></objectstore>");
   		b.append('\n');
		}


	
	private static void doObjectClass(StringBuffer b, BaseObjectImpl boi)
		{
		//
		// Get the field name right. If it looks like a GUID, it goes in <id> </id>,
		// otherwise it goes in <name> </name>.
		//
	    String identityThing = boi.getClassIdLocally();
        String identityTag = "name";
        if (Util.looksLikeAGuid(identityThing))
        	identityTag = "id";
   		b.append("<classdesc><").append(identityTag).append('>');
		b.append(identityThing);
   		b.append("</").append(identityTag).append("></classdesc>");
   		b.append('\n');
		}


	
	private static void doObjectIdentity(StringBuffer b, BaseObjectImpl boi)
		{
	    // Unlike the class and object store, the object's id is always written as <id> with no
	    // GUID check.
	    String identityThing = boi.getIdLocally();
        String identityTag = "id";
   		b.append("<").append(identityTag).append('>');
		b.append(identityThing);
   		b.append("</").append(identityTag).append(">");
   		b.append('\n');
		}
	

	
	private static void doTopProperties(StringBuffer b, Properties ps, BaseObjectImpl boi)
		{
		// No top-level properties are written.
    	}


    /**
     * Only ampersand and the angle brackets are replaced, which covers text inside elements; a
     * null input is returned as null.
     */
    private static String escapeXml(String s)
    	{
        if (s == null)
        	return s;
        StringBuffer r = new StringBuffer(s.length());
        for (int i=0; i<s.length(); i++)
        	{
            char c = s.charAt(i);
            if (c == '&')
            	r.append("&amp;");
            else if (c == '<')
            	r.append("&lt;");
            else if (c == '>')
            	r.append("&gt;");
            else
            	r.append(c);
        	}
        return r.toString();
    	}


    
    /**
     * The pattern writes a literal Z after the milliseconds, which matches only because the static
     * block below sets the zone to GMT.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static
    	{
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    	}
    
    	
	}
