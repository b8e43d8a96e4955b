package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.ValueObject;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.util.Name;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

/**
 * This class contains an implementation of com.fentanix.wcm.api.Value and associated internal methods.
 * 
 * <p>Also see the public interface documentation for this class.
 *
 */
public class ValueImpl
implements Value, DirtiableObject, Serializable
{
	/**
	 * Counts constructions of this class and its subclasses across the JVM; it is only ever
	 * incremented.
	 */
	public static int instanceCounter = 0;
     
	// The Object member variable is a container for any type of value. 
	public ValueImpl()
	{
		synchronized (ValueImpl.class) {
			instanceCounter++;
		}
		// Type 0 means unset; getType() then infers a type from the value, except for ChoiceImpl.
		type = 0; // not valid
		isDirty = false;
	}
	    
     public Object getValue()
     {
		String msg = "[getter] getValue";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + value + ">");
		}
		else {
			logger.info(msg);
		}
        return value;
     }
    
     /**
	  * Returns true if the value object is non-existant or of type <code>null</code>.
	  * For string properties, this returns true if the value is a zero-length string,
	  * unless the type is 8, in which case a string value is never considered
	  * <code>null</code>.
	 */
	 public boolean hasNullValue()
	 {
	 	// Checks the stored type field, not getType(), so an empty string on an instance whose
	 	// type is still 0 counts as null even though getType() would report 8.
	 	boolean rval = false;
	 	if (value == null) {
	 		rval = true;
	 	}
	 	else if (value instanceof String) {
	 		if (type == 8) {
	 			// any string of this type is not considered null
	 		}
	 		else {
				// for other datatype values that refer to strings, if it's length zero
				// it's consider null (for the purpose of this method only)
				String tmp = (String) value;
				if (tmp.length() == 0) {
					rval = true;
				}
			}
	 	}
	 	return rval;
	 }
    
     // data type getter methods
     // if someone calls the getXXXValue method for the wrong datatype, we boldly go ahead
     // and do the conversion (resulting in a cast exception).
    
     public byte[] getBinaryValue()
     {
        if (value == null) {
        	return null;
        } else if (value instanceof String) {
        	String v = (String) value;
        	try {
				// UTF-16 little-endian with no byte-order mark: "AB" gives the bytes 41 00 42 00.
				// The platform default charset is used only if the JVM lacks this one.
				return v.getBytes("UnicodeLittleUnmarked");
		} catch (UnsupportedEncodingException x) {
			ExceptionUtil.logCatch(x);
			return v.getBytes();
		}
        } else
        	return (byte[]) value;
    }

    public boolean getBooleanValue()
    {
    	boolean bVal;
        if (hasNullValue()) {
            return false;
        }
		else if (value instanceof String) {
			String s = (String) value;
			// Reachable only for type 8, where hasNullValue lets an empty string through.
			if (s.length() == 0)
				return false;
			else {
				// Any text other than "true" (case ignored) gives false rather than an error.
				Boolean tmpb = new Boolean(s);
				bVal = tmpb.booleanValue();
			}
		} else {
			Boolean b = (Boolean) value;
			bVal = b.booleanValue();
		}
		return bVal;
    }

    public java.util.Date getDateValue()
    {
        if (hasNullValue()) {
        	return null;  // not the most correct, but useful
        }
    	return (java.util.Date) value;
    }

	public double getDoubleValue()
	{
		double dVal;
		if (hasNullValue()) {
			// Matches setValue(Double), which stores NaN as null, so a NaN that was set reads back
			// as NaN.
			return Double.NaN;  // not the most correct, but useful
		}
		else if (value instanceof String) {
			String s = (String) value;
			// Throws NumberFormatException if the string is not a number.
			Double d = new Double(s);
			dVal = d.doubleValue();
		} else {
			Double d = (Double) value;
			dVal = d.doubleValue();
		}
		return dVal;
	}


    public int getIntValue()
    {
		int iVal;
		if (hasNullValue()) {
			// A stored Integer.MIN_VALUE reads back the same as a null value.
			return Integer.MIN_VALUE;  // not the most correct, but useful
		}
		else if (value instanceof String) {
			String s = (String) value;
			// Throws NumberFormatException for non-numeric or out-of-range text.
			Integer i = new Integer(s);
			iVal = i.intValue();
		} else {
			Integer i = (Integer) value;
			iVal = i.intValue();
		}
		return iVal;
    }

    public String getStringValue()
    {
        // Unlike the other getters, an empty string is returned as is and not treated as null.
        if (value == null) {
        	return null;  // not the most correct, but useful
        }
        return value.toString();
    }

    public Values getValuesValue()
    {
        if (hasNullValue()) {
        	return null;  // not the most correct, but useful
        }
        return (Values) value;
    }
    
    public String toString()
    {
    	String desc = this instanceof ChoiceImpl ? "ChoiceImpl":"ValueImpl";
    	int t = -1;
    	// A failure in getType() is logged, and the description then shows type -1.
    	try {
    		t = getType();
    	}
    	catch (Exception x) {
    		ExceptionUtil.logIgnore(x);
    	}
    	String typeName = this instanceof ChoiceImpl ? Name.choiceTypeAsName(t) : Name.propertyTypeAsName(t);
    	desc += (" ["+t+":"+typeName);
    	// For type 7 the concrete class is shown, since that code covers both BaseObject and
    	// ValuesImpl values.
    	if (t == 7 && value != null)
    		desc += (" ("+(value.getClass())+")");
    	desc += "] ";
    	if (value != null)
    		desc += value.toString();
    	else
    		desc += "<null value>";
    	return desc;
    }
    

    protected void setType(int datatype)  // used for other data types (not string, bool, float64, ...), like a choice or values
	{
		type = datatype;
	}
    
    public int getType()
    {
    	// if we're a choice then there's no type (or the type is implied by the contents of the value container)
    	int t = type;
    	if (t == Property.TYPE_UNSPECIFIED && !(this instanceof ChoiceImpl)) {
			t = guessTypeFromValue(value);
		}
    	return t;
    }

    public static int guessTypeFromValue(Object v) {
		int t = 0;
		if (v == null) {
		}
		else {
			// These are exact class matches, so a subclass such as java.sql.Timestamp falls
			// through and yields 0.
			Class vClass = v.getClass();

			if (vClass == String.class) {  // do a stricter type check here, otherwise the value gets downtyped all the time
				if (Util.looksLikeAGuid((String) v))
					t = 5;
				else
					t = 8;
			}
			else if (vClass == Integer.class) {
				t = 6;
			}
			else if (vClass == Double.class) {
				t = 4;
			}
			else if (vClass == Boolean.class) {
				t = 2;
			}
			else if (vClass == Date.class) {
				t = 3;
			}
			else if (vClass == byte[].class) {
				t = 1;
			}
			else if (v instanceof BaseObject || vClass == ValuesImpl.class) {
				t = 7;
			}
		}
		return t;
	}
	    
	/**
	 * Does not set the dirty flag, unlike the setValue methods.
	 */
	public void setTypeAndValue(int t, Object v)
	{
		setType(t);
		value = v;
	}
		
	// value setting methods
    
	public void setValue(byte[] byteArrayValue)
	{
		this.isDirty = true;
		this.value = (Object) byteArrayValue;
		setType(1);
	}

	public void setValue(int intValue)
	{
		setValue(new Integer(intValue));
	}

	public void setValue(Integer intValue)
	{
		String msg = "[setter] setValue";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + intValue + ">");
		}
		else {
			logger.info(msg);
		}
		this.isDirty = true;
		this.value = (Object) intValue;
		setType(6);
	}

	public void setValue(boolean boolValue)
	{
		setValue(new Boolean(boolValue));
	}

	public void setValue(Boolean boolValue)
	{
		String msg = "[setter] setValue";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + boolValue + ">");
		}
		else {
			logger.info(msg);
		}
		this.isDirty = true;
		this.value = (Object) boolValue;
		setType(2);
	}

	// the type is left unchanged, so it may be guessed from the value later
	public void setValue(String stringValue)
	{
		String msg = "[setter] setValue";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + stringValue + ">");
		}
		else {
			logger.info(msg);
		}
		this.isDirty = true;
		this.value = (Object) stringValue;
	}

	public void setValue(double float64Value)
	{
		setValue(new Double(float64Value));
	}

	private static final Double dblPosInf = new Double(Double.POSITIVE_INFINITY);	
	private static final Double dblNegInf = new Double(Double.NEGATIVE_INFINITY);

	/**
	 * float64Value must not be null, because isNaN is called on it first. Example: 1.0/0 is stored
	 * as Double.MAX_VALUE and is typed 4.
	 */
	public void setValue(Double float64Value)
	{
		String msg = "[setter] setValue";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + float64Value + ">");
		}
		else {
			logger.info(msg);
		}
		this.isDirty = true;

		// NaN is stored as null, infinities are clamped to the largest finite values
		if (float64Value.isNaN()) {
			value = null;
		}
		else if (float64Value.compareTo(dblPosInf) == 0) { // same as infinity
			Double dblMax = new Double(Double.MAX_VALUE);
			value = dblMax;
		}
		else if (float64Value.compareTo(dblNegInf) == 0) { // same as -infinity
			Double dblNMax = new Double(-Double.MAX_VALUE);
			value = dblNMax;
		}
		else
			value = float64Value;
		setType(4);
	}

	public void setValue(ValueObject objectValue)  // eg. ValuesImpl, DocumentImpl
	{
		String msg = "[setter] setValue";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + objectValue + ">");
		}
		else {
			logger.info(msg);
		}
		this.isDirty = true;
		this.value = (Object) objectValue;
		setType(7);
	}

	public void setValue(java.util.Date dateTimeValue)
	{
		String msg = "[setter] setValue";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + dateTimeValue + ">");
		}
		else {
			logger.info(msg);
		}
		this.isDirty = true;
		this.value = (Object) dateTimeValue;
		setType(3);
	}

	public void setIsDirty(boolean isDirty)
	{
		String msg = "[setter] setIsDirty";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " value:<" + isDirty + ">");
		}
		else {
			logger.info(msg);
		}
		this.isDirty = isDirty;

		// push the state down to the contained value
		if (value instanceof DirtiableObject) {
			DirtiableObject di = (DirtiableObject) value;
			di.setIsDirty(isDirty);
		}
	}

	public boolean isDirty()
	{
		// A contained value that is itself dirty makes this value dirty even if its own flag is
		// clear.
		if (isDirty) {
			return true;
		}
		if (value instanceof DirtiableObject) {
			DirtiableObject di = (DirtiableObject) value;
			if (di.isDirty()) {
				return true;
			}
		}
		return false;
	}

	public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Value)) return false;

        final Value other = (Value) o;

        // Equality uses the value and getType(), which are the same inputs that hashCode uses.
        final Object vThis = getValue();
        final Object vOther = other.getValue();
        if (vThis == vOther) return this.getType() == other.getType();
        if (vThis == null && vOther != null) return false;
        if (vThis != null && vOther == null) return false;
        if (this.getType() != other.getType()) return false;
        return vThis.equals(vOther);
    }

    public int hashCode() {
        int result;
        result = 17;
        Object v = getValue();
        // Example: type 6 with Integer 5 gives 37*17+6 = 635, then 37*635+5 = 23500.
        result = 37 * result + getType();
        result = 37 * result + (v != null ? v.hashCode() : 0);
        return result;        
    }

	// actual data container(s)
	private Object value;

	// NOTE this is the enum int value.
	protected int type;

	private boolean isDirty;
    
	private static final long serialVersionUID = -4846791583317622778L;

	private static final String IS_DIRTY = "isDirty";
	private static final String VALUE = "value";
	private static final String TYPE = "type";
	private static final String IBMAP = "ibmap";

	/**
	 * Only these fields are written; the value travels inside a HashMap under the key "value".
	 * Renaming a field or key, or changing serialVersionUID, breaks the reading of existing
	 * streams.
	 */
	private static final ObjectStreamField[] serialPersistentFields = {
	    new ObjectStreamField(IS_DIRTY, Boolean.TYPE),
		new ObjectStreamField(TYPE, Integer.TYPE),
		new ObjectStreamField(IBMAP, HashMap.class)
	};

	private void writeObject(ObjectOutputStream s)
		throws IOException
	{
		Logger sl = Util.serializableLogger;
		if (sl.isDebugEnabled())
			sl.debug("writeObject " + this);

		ObjectOutputStream.PutField pf = s.putFields();
		HashMap ibmap = new HashMap();
		ibmap.put(VALUE, value);
		pf.put(IBMAP, ibmap);
	    pf.put(IS_DIRTY, isDirty);
		pf.put(TYPE, type);
		if (sl.isDebugEnabled()) sl.debug("writeObject pf.put ibmap " + ibmap + "; " + IS_DIRTY + " " + isDirty + "; " + TYPE + " " + type);
		s.writeFields();
	}

	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		Logger sl = Util.serializableLogger;
		ObjectInputStream.GetField gf = s.readFields();
		HashMap ibmap = (HashMap) gf.get(IBMAP, null);
		if (sl.isDebugEnabled()) sl.debug("readObject ibmap " + ibmap);
		value = ibmap.get(VALUE);
	    // GetField defaults apply when a stream lacks the field: false for the flag and 0 (unset)
	    // for the type.
	    isDirty = gf.get(IS_DIRTY, false);
		type = gf.get(TYPE, 0);
		if (sl.isDebugEnabled()) sl.debug("readObject " + this);
	}
	
	private static final Logger logger = Logger.getLogger(ValueImpl.class);
}
