/*
 * Models one named, labelled property whose value is held in a ValueImpl that is created on first
 * use by internalValue(), with an optional explicit typeId that overrides the value's own type.
 * The typed getters and the setValue overloads forward to that ValueImpl, and each setter logs the
 * incoming value at debug level or only a marker at info level. A set of static Method handles is
 * resolved by reflection when the class is initialized, and each points at a static helper that
 * reads the first Property of a Properties collection. The dirty state combines the property's own
 * flag with the value's flag. Custom serialization packs name, label and value into one HashMap
 * and writes isDirty and the type as separate stream fields.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.ValueObject;
import com.fentanix.wcm.api.Values;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements both Property and Value, so the object can itself be used as a value; every Value
 * method is answered by the internal ValueImpl.
 */
public final class PropertyImpl implements Property, Value, DirtiableObject, Serializable
{
	/** Contains number of instances of this class created. Should NOT be used for any internal functionality. */
	public static int instanceCounter = 0;
	
	public int getTypeId()
	{
	    // Same result as getType(); the explicit typeId wins over the value's type.
	    return getType();
	}

	public int getType()
	{
		// A non-zero typeId is an explicit override; for example, a property built with typeId -5
		// has 5 stored and returns 5 whatever the value holds.
		if (typeId != 0)
		{
			return typeId;
		}
		else
		{
			// With no override (typeId 0, as after the no-argument constructor) the value decides,
			// and calling internalValue() here creates an empty ValueImpl if none exists yet.
			return internalValue().getType();
		}

	}
	
	/**
	 * Create a new property with no type set
	 */
    public PropertyImpl()
    {
    	super();
    	typeId = 0;
    	// The increment is guarded by the class lock so that concurrent constructions do not lose
    	// counts; the counter is never decremented, and deserialized instances do not pass through
    	// a constructor, so they are not counted.
    	synchronized (PropertyImpl.class) {
    		instanceCounter++;
    	}
    }

    
    /******************************************************************************
     * Create a new property with a typeId.
     * A negative typeId is stored as its positive counterpart.
     ******************************************************************************/
    public PropertyImpl(String Name, String Label, Object Value, int typeId)
    {
    	super();
    	synchronized (PropertyImpl.class) {
    		instanceCounter++;
    	}
    	
    	// At debug level the arguments are logged with their values; otherwise only an entry
    	// marker is sent at info level, and the logger decides whether that is emitted.
    	if (logger.isDebugEnabled())
		{
			logger.debug("[enter] PropertyImpl Name:<" + Name + ">" + " Label:<"
					+ Label + ">" + " Value:<" + Value + ">" + " typeId:<"
					+ typeId + ">");
		} else
		{
			logger.info("[enter] PropertyImpl");
		}
		this.name = Name;
		this.label = Label;
		
		// The sign is flipped so that, for example, -7 is stored as 7; Integer.MIN_VALUE stays
		// negative because its negation overflows back to itself.
		if (typeId < 0)
		{
			typeId = -typeId;
		}
		this.typeId = typeId;
		
        // The normalized typeId goes to the ValueImpl together with the value, so the value and
        // the override start out agreeing.
        internalValue().setTypeAndValue(typeId, Value);

		logger.info("[exit] PropertyImpl");
    }
    

    public String toString()
    {
        // toString can be used in the POST-GET mechanism before the value
        // is assigned. Must handle null gracefully
        String desc = "PropertyImpl ";
        if (this.getName() != null) desc += " name:" + this.getName();
        if (this.getLabel() != null) desc += " label:" + this.getLabel();
        // Reads the field directly instead of calling internalValue(), so printing a fresh
        // property neither creates a ValueImpl nor fails, and it shows "[value==null]".
        if (this.value != null)
            desc += " [" + this.value.toString() + "]";
        else
            desc += " [value==null]";
        return desc;
    }

    public void setTypeId(int typeId)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setTypeId value:<" + typeId + ">");
        }
        else
        {
            logger.info("[setter] setTypeId");
        }

        // Stored exactly as given, with no sign flip as in the constructor; passing 0 removes the
        // override, so getType() falls back to the value's type.
        this.typeId = typeId;
    }

    public String getName()
    {
        // Like every accessor here, it logs the field at debug level and only a marker at info
        // level otherwise, and then returns the field unchanged.
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getName value:<" + name + ">");
        }
        else
        {
            logger.info("[getter] getName");
        }

        return name;
    }

    public void setName(String Name)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setName value:<" + Name + ">");
        }
        else
        {
            logger.info("[setter] setName");
        }

        // The name is not checked; a property left without a name is reported by logNoNameProperty
        // when it is serialized or deserialized.
        this.name = Name;
    }

    public String getLabel()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getLabel value:<" + label + ">");
        }
        else
        {
            logger.info("[getter] getLabel");
        }

        return label;
    }

    public void setLabel(String Label)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setLabel value:<" + Label + ">");
        }
        else
        {
            logger.info("[setter] setLabel");
        }

        this.label = Label;
    }

    public Value getValueObject()
    {
        // Returns the internal ValueImpl itself rather than a copy, so changes made through it
        // change this property; it is created if still absent.
        return internalValue();
    }

    /**
     * Finds a method declared on this class with the given name and a single Properties parameter;
     * getDeclaredMethod also sees the protected static helpers, and the no-argument instance
     * getters do not match that parameter list.
     */
    private static Method getVariousValue_find(String name)
    {
        try
        {
            return PropertyImpl.class.getDeclaredMethod(name, new Class[] { Properties.class });
        }
        catch (NoSuchMethodException nsme)
        {
            Locale locale = Locale.getDefault();
            ExceptionUtil.logCatch(nsme);
            // This method runs from the static field initializers below, so a missing helper makes
            // the initialization of the whole class fail, not just one call.
            throw ExceptionUtil.reflectionDisaster(PropertyImpl.class.getName(), name, locale);
        }
    }

    private static final String getValue_name = "getValue";

    /**
     * Resolved once at class initialization; the name constant above is a compile-time constant,
     * so it is available when this initializer runs.
     */
    protected static final Method getValue = PropertyImpl.getVariousValue_find(PropertyImpl.getValue_name);

    protected static Object getValue(Properties ps)
    {
        // Only the first element is read, cast to Property, and asked for its value; any further
        // elements are ignored.
        return ((Property)ps.get(0)).getValue();
    }

    /**
     * Returns the value of this property.
     * 
     * @return Object
     */
    public Object getValue()
    {
        // The ValueImpl converts and returns its stored value; the typeId override does not take
        // part here.
        return internalValue().getValue();
    }
    
    /**
     * @see com.fentanix.wcm.api.Value#hasNullValue()
     */
    public boolean hasNullValue()
    {
        return internalValue().hasNullValue();
    }

    private static final String getBinaryValue_name = "getBinaryValue";

    protected static final Method getBinaryValue = PropertyImpl.getVariousValue_find(PropertyImpl.getBinaryValue_name);

    protected static byte[] getBinaryValue(Properties ps)
    {
        return ((Property)ps.get(0)).getBinaryValue();
    }

    public byte[] getBinaryValue()
    {
        return internalValue().getBinaryValue();
    }

    private static final String getBooleanValue_name = "getBooleanValue";

    protected static final Method getBooleanValue = PropertyImpl.getVariousValue_find(PropertyImpl.getBooleanValue_name);

    protected static boolean getBooleanValue(Properties ps)
    {
        return ((Property)ps.get(0)).getBooleanValue();
    }

    public boolean getBooleanValue()
    {
        return internalValue().getBooleanValue();
    }

    private static final String getDateValue_name = "getDateValue";

    protected static final Method getDateValue = PropertyImpl.getVariousValue_find(PropertyImpl.getDateValue_name);

    protected static Date getDateValue(Properties ps)
    {
        return ((Property)ps.get(0)).getDateValue();
    }

    public Date getDateValue()
    {
        return internalValue().getDateValue();
    }

    private static final String getDoubleValue_name = "getDoubleValue";

    protected static final Method getDoubleValue = PropertyImpl.getVariousValue_find(PropertyImpl.getDoubleValue_name);

    protected static double getDoubleValue(Properties ps)
    {
        return ((Property)ps.get(0)).getDoubleValue();
    }

    public double getDoubleValue()
    {
        return internalValue().getDoubleValue();
    }

    private static final String getIntValue_name = "getIntValue";

    protected static final Method getIntValue = PropertyImpl.getVariousValue_find(PropertyImpl.getIntValue_name);

    protected static int getIntValue(Properties ps)
    {
        return ((Property)ps.get(0)).getIntValue();
    }

    public int getIntValue()
    {
        return internalValue().getIntValue();
    }

    private static final String getStringValue_name = "getStringValue";

    protected static final Method getStringValue = PropertyImpl.getVariousValue_find(PropertyImpl.getStringValue_name);

    protected static String getStringValue(Properties ps)
    {
        return ((Property)ps.get(0)).getStringValue();
    }

    public String getStringValue()
    {
        return internalValue().getStringValue();
    }

    private static final String getValuesValue_name = "getValuesValue";

    protected static final Method getValuesValue = PropertyImpl.getVariousValue_find(PropertyImpl.getValuesValue_name);

    protected static Values getValuesValue(Properties ps)
    {
        return ((Property)ps.get(0)).getValuesValue();
    }

    public Values getValuesValue()
    {
        return internalValue().getValuesValue();
    }

    /*********************************************************************************************
     * Make the value of this property the given value.
     ********************************************************************************************/
    public void setValue(byte[] byteArrayValue)
    {
        if (logger.isDebugEnabled())
        {
            // Concatenating a byte array prints the array's identity, not its contents, so the
            // debug line does not show the bytes.
            logger.debug("[setter] setValue value:<" + byteArrayValue + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        // Only the value changes; an explicit typeId set earlier stays, so getType() can go on
        // reporting the override after a value of another kind is set.
        internalValue().setValue(byteArrayValue);
    }

    public void setValue(Boolean boolValue)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + boolValue + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        internalValue().setValue(boolValue);
    }

    public void setValue(boolean boolValue)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + boolValue + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        internalValue().setValue(boolValue);
    }

    public void setValue(int intValue)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + intValue + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        internalValue().setValue(intValue);
    }

    public void setValue(Integer intValue)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + intValue + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        internalValue().setValue(intValue);
    }

    public void setValue(String stringValue)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + stringValue + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        internalValue().setValue(stringValue);
    }

    public void setValue(double float64Value)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + float64Value + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        internalValue().setValue(float64Value);
    }

    public void setValue(Double float64Value)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + float64Value + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        internalValue().setValue(float64Value);
    }

    /**
     * @see com.fentanix.wcm.api.Value#setValue(com.fentanix.wcm.api.ValueObject)
     */
    public void setValue(ValueObject objectValue)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + objectValue + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        // Same pattern as the other overloads: log, then hand the object to the matching ValueImpl
        // setter.
        internalValue().setValue(objectValue);
    }

    public void setValue(Date dateTimeValue)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setValue value:<" + dateTimeValue + ">");
        }
        else
        {
            logger.info("[setter] setValue");
        }

        internalValue().setValue(dateTimeValue);
    }

    
    private String name;

    private String label;

    /**
     * Stays null until internalValue() first runs or until deserialization restores a value, which
     * may itself be null.
     */
    private ValueImpl value; // init to null


    // 0 means no type is set; the type is then taken from the value
    private int typeId = 0;

    /**
     * Synchronized on this property so that two threads cannot each create their own ValueImpl and
     * lose one of them; toString and writeObject read the field directly and bypass this.
     */
    protected synchronized ValueImpl internalValue()
    {
        if (value == null)
           value = new ValueImpl();
           
        return value;
    }
    
    // the Property's cache; may be null
    private PropertyCache pC = null;
    
    /**
     * Sets the Property's cache.
     */
    protected void setPropertyCache(PropertyCache pC)
    {
        // The cache is only read back by getPropertyCache and by logNoNameProperty, which uses it
        // to describe the owning object.
        this.pC = pC;
    }
    
    protected PropertyCache getPropertyCache()
    {
        return pC;
    }
    
    // set only through setIsDirty
    private boolean isDirty = false;
    
    public void setIsDirty(boolean isDirty)
    {
        // Clearing with false also clears the value's flag, so isDirty() then returns false;
        // setting true marks both.
        this.isDirty = isDirty;
        // the value's dirty flag must be set too
        internalValue().setIsDirty(isDirty);
    }
    
    /**
     * isDirty means that the property is dirty. If the value is dirty it is dirty.
     * @return true if the property is dirty.
     */
    public boolean isDirty()
    {
        // True if either flag is set; for example, a property whose own flag is false but whose
        // value was changed through a setter reports dirty, and this call creates a ValueImpl if
        // none exists.
        return isDirty||internalValue().isDirty();
    }

    private static final long serialVersionUID = -4846791583317622776L;

    private static final String IS_DIRTY= "isDirty";

    private static final String NAME= "name";

    private static final String LABEL= "label";

    private static final String VALUE= "value";

    private static final String TYPE= "type";
    
    private static final String IBMAP= "ibmap";
    
    /**
     * Fixes the stream layout to exactly three fields; name, label and value are not separate
     * fields but entries of the ibmap HashMap, keyed by the NAME, LABEL and VALUE constants.
     */
    private static final ObjectStreamField[] serialPersistentFields =
        {
            new ObjectStreamField(IS_DIRTY, boolean.class),
            new ObjectStreamField(TYPE, int.class),
            new ObjectStreamField(IBMAP, HashMap.class)
       };
    
    // handle the writing of the class.
    private void writeObject(ObjectOutputStream s) throws IOException
    {
        Logger sl = Util.serializableLogger;
        if (sl.isDebugEnabled())
            sl.debug("writeObject " + this);    
                
        // use the actual fields.
        ObjectOutputStream.PutField pf = s.putFields();

        // The raw value field goes into the map, so a property that never had a ValueImpl is
        // written with a null value and read back the same way.
        HashMap ibmap = new HashMap();
        ibmap.put(PropertyImpl.NAME, name);
        ibmap.put(PropertyImpl.LABEL, label);
        ibmap.put(PropertyImpl.VALUE, value);

        
        pf.put(PropertyImpl.IBMAP, ibmap);
        pf.put(PropertyImpl.IS_DIRTY, this.isDirty);

        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject pf.put" 
                    + " " + PropertyImpl.IBMAP + " " + ibmap + "; "
                    + PropertyImpl.IS_DIRTY + " " + this.isDirty + "; "
                    + PropertyImpl.TYPE + " " + this.typeId
                    );        
        }
        
        // A nameless property is written anyway; it is only reported in the log.
        if (name == null)
            this.logNoNameProperty(sl);
            
        // The order of put calls does not matter, but every field must be put before writeFields()
        // sends them together.
        pf.put(PropertyImpl.TYPE, typeId);
        
        // write out the new serializedFields
        s.writeFields();       

    }
  
    // handle the reading of the class.
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        Logger sl = Util.serializableLogger;
        
        ObjectInputStream.GetField gf = s.readFields();
        // The name, label and value are expected inside this map, mirroring what writeObject
        // stored in it.
        HashMap ibmap = (HashMap)gf.get(PropertyImpl.IBMAP, null);
        if (sl.isDebugEnabled())
            sl.debug("readObject ibmap " + ibmap);
        
        name = (String) ibmap.get(PropertyImpl.NAME);
        label = (String) ibmap.get(PropertyImpl.LABEL);
        value = (ValueImpl) ibmap.get(PropertyImpl.VALUE);
        
        // Defaults of false and 0 apply when the stream lacks these fields; a type of 0 means no
        // override.
        isDirty = gf.get(PropertyImpl.IS_DIRTY, false);
        typeId = gf.get(PropertyImpl.TYPE, 0);
        if (sl.isDebugEnabled())
            sl.debug("readObject " + this);
        // pC is not part of the stream and is not restored here, so a nameless property logged at
        // this point is described as an unknown object.
        if (name == null)
            this.logNoNameProperty(sl);
        
    }

    /**
     * Describes the owning object through the cache when a cache and its base object exist, and
     * falls back to a fixed placeholder otherwise.
     */
    private void logNoNameProperty(Logger sl)
    {
        String boiString = "[[unknown object]]";
        if (pC != null)
        {
            BaseObjectImpl boi = pC.getBOI();
            if (boi != null)
            {
                boiString = boi.toStringSuitableForFraming();
            }
        }
        sl.info("NoName property !!!! " + boiString);
    }
    
    private static final Logger logger = Logger.getLogger(PropertyImpl.class);

}
