/*
 * Holds a marking's class id, id, value, two integer masks and a Permissions set as a bean, and
 * controls both its Java serialization and its bean introspection. The custom writeObject and
 * readObject pack the four object values into one HashMap and write the masks as separate int
 * fields, matching serialPersistentFields. readResolve then swaps in a fresh instance filled
 * through the setters. The static pds array describes the bean properties for MarkingImplBeanInfo
 * and exposes permissions as a Vector through getPermsVector and setPermsVector, which convert to
 * and from Permissions.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.util.Name;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * A <code>Marking</code> implementation class. This implementation makes the
 * <code>Marking</code> objects 'beanable' and serializable. See the
 * {@link Marking Marking} interface class for detailed descriptions of every
 * declared method in this class.
 * 
 */
public final class MarkingImpl implements Marking, Serializable {

	@Override
	public String toString() {
		// Shows the name that Name.classGuidAsName derives from the class id, or the raw class id
		// when that call yields null.
		String className = Name.classGuidAsName(classId);
		if (className == null) { className = classId; }
		
		return "MarkingImpl"
			+" class="+className
			+" id="+id
			+" markingValue="+markingValue;
	}
	/**
	 * Returns the stored object itself; the permissions bean property goes through getPermsVector
	 * instead.
	 */
	public Permissions getPermissions() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getPermissions value:<" + permissions + ">");
		} else {
			logger.info("[getter] getPermissions");
		}
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setPermissions value:<" + permissions + ">");
		} else {
			logger.info("[setter] setPermissions");
		}
		this.permissions = permissions;
	}
	public String getClassId() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getClassId value:<" + classId + ">");
		} else {
			logger.info("[getter] getClassId");
		}
		return classId;
	}

	public void setClassId(String classId) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setClassId value:<" + classId + ">");
		} else {
			logger.info("[setter] setClassId");
		}
		this.classId = classId;
	}

	public String getId() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getId value:<" + id + ">");
		} else {
			logger.info("[getter] getId");
		}
		return id;
	}

	public void setId(String id) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setId value:<" + id + ">");
		} else {
			logger.info("[setter] setId");
		}
		this.id = id;
	}

	public String getMarkingValue() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getMarkingValue value:<" + markingValue + ">");
		} else {
			logger.info("[getter] getMarkingValue");
		}
		return markingValue;
	}
	public void setMarkingValue(String markingValue) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setMarkingValue value:<" + markingValue + ">");
		} else {
			logger.info("[setter] setMarkingValue");
		}
		this.markingValue = markingValue;
	}
	public int getConstraintMask() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getConstraintMask value:<" + constraintMask + ">");
		} else {
			logger.info("[getter] getConstraintMask");
		}
		return constraintMask;
	}
	
	public void setConstraintMask(int constraintMask) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setConstraintMask value:<" + constraintMask + ">");
		} else {
			logger.info("[setter] setConstraintMask");
		}
		this.constraintMask = constraintMask;
	}
	
	public int getAccessMask() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getAccessMask value:<" + accessMask + ">");
		} else {
			logger.info("[getter] getAccessMask");
		}
		return accessMask;
	}
	
	public void setAccessMask(int accessMask) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setAccessMask value:<" + accessMask + ">");
		} else {
			logger.info("[setter] setAccessMask");
		}
		this.accessMask = accessMask;
	}

	private static final Logger logger = Logger.getLogger(MarkingImpl.class);

	/**
	 * Only permissions, classId, id and markingValue travel inside the ibmap during serialization,
	 * while the two masks are written as fields of their own.
	 */
	private Permissions permissions;
	private String classId;
	private String id;
	private String markingValue;
	private int constraintMask;
	private int accessMask;

	/**
	 * Runtime ID for serialization.
	 */
	private static final long serialVersionUID = -4846791583317622778L;

	/**
	 * These serve as map keys and serial field names: a stream written with one spelling can only
	 * be read back with the same one, since readObject looks values up by these exact strings and
	 * a missing map key comes back null.
	 */
	private static final String ID_CLASS = "idClass";
	private static final String PERMISSIONS = "permissions";
	private static final String ID = "id";
	private static final String MARKING_VALUE = "markingValue";
	private static final String CONSTRAINT_MASK = "constraintMask";
	private static final String ACCESS_MASK = "accessMask"; 
	private static final String IBMAP = "ibmap";

	/**
	 * Replaces default field serialization: the stream carries only these three named fields, so
	 * every PutField.put and GetField.get must use one of these names with the matching type.
	 */
	private static final ObjectStreamField [] serialPersistentFields = {
		new ObjectStreamField(IBMAP, java.util.HashMap.class),
		new ObjectStreamField(CONSTRAINT_MASK, Integer.TYPE),
		new ObjectStreamField(ACCESS_MASK, Integer.TYPE)
	};

  /**
   * Runs after readObject and hands the stream a new instance built from the deserialized fields,
   * so every value passes through the same public setters as in normal use.
   */
  protected Object readResolve() throws ObjectStreamException {
      MarkingImpl mrki = new MarkingImpl();
      mrki.setPermissions(permissions);
      mrki.setId(id);
      mrki.setClassId(classId);
      mrki.setMarkingValue(markingValue);
      mrki.setConstraintMask(constraintMask);
      mrki.setAccessMask(accessMask);
	  return mrki;
  }

	/** write the data to the stream
	 */
	private void writeObject(java.io.ObjectOutputStream s)
			throws java.io.IOException {
		Logger sl = Util.serializableLogger;
		if (sl.isDebugEnabled()) { sl.debug("writeObject "+this); }
    	ObjectOutputStream.PutField pf = null;

    	if (sl.isDebugEnabled()) { sl.debug("writeObject s.putFields"); }
    	pf = s.putFields();
	  
    	// Collects the four object-valued fields in one map; a null field is stored as a null
    	// value, which HashMap allows.
    	HashMap ibmap = new HashMap();
    	ibmap.put(ID_CLASS, classId);
    	// The Permissions object itself goes into the map, not its Vector form,
    	// so that reading and writing stay symmetric.
    	ibmap.put(PERMISSIONS, permissions);  
    	ibmap.put(ID, id);
    	ibmap.put(MARKING_VALUE, markingValue);
    	
  		if (sl.isDebugEnabled()) { sl.debug("writeObject pf.put constraintMask "+constraintMask); }
  		pf.put(CONSTRAINT_MASK,constraintMask);
  		if (sl.isDebugEnabled()) { sl.debug("writeObject pf.put accessMask "+accessMask); }
  		pf.put(ACCESS_MASK,accessMask);
  		if (sl.isDebugEnabled()) { sl.debug("writeObject pf.put ibmap "+ibmap); }
    	pf.put(IBMAP,ibmap);
	
		if (sl.isDebugEnabled()) { sl.debug("writeObject s.writeFields"); }
		// Nothing put into pf reaches the stream until this call writes all three fields at once.
		s.writeFields();
		if (sl.isDebugEnabled()) { sl.debug("writeObject done MarkingImpl"); }
	}
	
	/** read the data from the stream
	 */
	private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
		Logger sl = Util.serializableLogger;
		if (sl.isDebugEnabled()) { sl.debug("readObject "+this); }
		ObjectInputStream.GetField gf = null;
  
		if (sl.isDebugEnabled()) { sl.debug("readObject s.readFields"); }
		// Must come before any gf.get; it reads all persistent fields of this class in one step.
		gf = s.readFields();
		if (sl.isDebugEnabled()) { sl.debug("readObject gf.get ibmap"); }
		HashMap ibmap = (HashMap)gf.get(IBMAP, null);
		if (sl.isDebugEnabled()) { sl.debug("readObject ibmap "+ibmap); }
    	classId = (String)ibmap.get(ID_CLASS);
    	id = (String)ibmap.get(ID);
    	permissions = (Permissions)ibmap.get(PERMISSIONS);
    	markingValue = (String)ibmap.get(MARKING_VALUE);
    	// A stream without a mask field yields 0 through the default argument.
    	constraintMask = gf.get(CONSTRAINT_MASK,0);
    	accessMask = gf.get(ACCESS_MASK,0);
		if (sl.isDebugEnabled()) { sl.debug("readObject done MarkingImpl"); }
    }
	
    /**
     * Built once when the class is initialized and returned unchanged by MarkingImplBeanInfo, so
     * every introspection shares this array.
     */
    protected static final PropertyDescriptor [] pds = initPds();

    private static PropertyDescriptor [] initPds() {
        try {
            // Each descriptor needs matching get and set methods on this class; the permissions
            // entry names getPermsVector and setPermsVector, so bean tools read and write it as a
            // Vector. A missing or mistyped accessor raises IntrospectionException here, which is
            // turned into the exception from reflectionDisaster.
            return new PropertyDescriptor[] {
                    new PropertyDescriptor("classId",		     	MarkingImpl.class),
                    new PropertyDescriptor("id",		     		MarkingImpl.class),
                    new PropertyDescriptor("markingValue",			MarkingImpl.class),
                    new PropertyDescriptor("constraintMask",   		MarkingImpl.class),
                    new PropertyDescriptor("accessMask",   			MarkingImpl.class),
                    new PropertyDescriptor("permissions",	    	MarkingImpl.class, "getPermsVector", "setPermsVector"),
            };
        } catch (IntrospectionException b) {
            // There is no instance or session during static initialization, so the JVM default
            // locale is used for the message.
            Locale locale = Locale.getDefault();
            ExceptionUtil.logCatch(b);
            throw ExceptionUtil.reflectionDisaster(MarkingImpl.class.getName(),
                    "initPds "+b.getLocalizedMessage(), locale);
        }
    }

	/**
	 * Produces a new Vector on each call, so changes to it reach the stored Permissions only once
	 * passed back to setPermsVector.
	 */
	public Vector getPermsVector() {
		return permissions2Vector(this.permissions);
	}

    public void setPermsVector(Vector permissions) {
	    this.permissions = vector2Permissions(permissions);
	}

	/**
	 * Copies every entry in iteration order without filtering, so, unlike vector2Permissions, it
	 * keeps grantee type 0 entries; a Vector holding types 1 and 0 from here comes back through
	 * setPermsVector with one entry.
	 */
	private static Vector permissions2Vector(Permissions perms) {
		if (perms == null) { return null; }
		Vector vPerms = new Vector();
		for (Iterator iter = perms.iterator(); iter.hasNext(); ) {
			Permission p = (Permission)iter.next();
			vPerms.add(p);
		}
		return vPerms;
	}

	private static Permissions vector2Permissions(Vector vPerms) {
		// A null Vector maps back to a null Permissions. Otherwise builds a new Permissions, so
		// the bean setter replaces the previous object. For
		// example, a Vector of three entries with one of grantee type 0 yields a Permissions of
		// two.
		if (vPerms == null) { return null; }
		Permissions newPerms = ObjectFactory.getPermissions();
		for (Iterator iter = vPerms.iterator(); iter.hasNext(); ) {
			Permission p = (Permission)iter.next();
			// permissions with grantee type 0 are dropped
			if (p.getGranteeType() == 0) { continue; }
			newPerms.add(p);
		}
		return newPerms;
	}

}
