/*
 * Holds a class id, a property display name and a Marking as a mutable value object whose
 * accessors log each read and write. Its serialized form is a single HashMap field, ibmap, that
 * carries all three values. writeObject builds the map, readObject unpacks it by the same keys,
 * and readResolve then returns a new instance filled through the setters. toString shows the class
 * by a name looked up from its id when one is found.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.ActiveMarking;
import com.fentanix.wcm.api.Marking;
import com.fentanix.wcm.api.util.Name;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;

public final class ActiveMarkingImpl implements ActiveMarking, Serializable {

	/**
	 * Falls back to the raw classId when Name.classGuidAsName returns null, so an id with no
	 * looked-up name still appears as it is.
	 */
	@Override
	public String toString() {
        String className = Name.classGuidAsName(this.classId);
        if (className == null) {
        	className = this.classId;
        }
        return "ActiveMarkingImpl class=" + className;
	}
	
	private String classId, propertyDisplayName;
	private Marking marking;

	/**
	 * Accessors log the value when debug is enabled, otherwise only the method name at info level.
	 */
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

	public String getPropertyDisplayName() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getPropertyDisplayName value:<" + propertyDisplayName + ">");
		} else {
			logger.info("[getter] getPropertyDisplayName");
		}
		return propertyDisplayName;
	}

	public void setPropertyDisplayName(String propertyDisplayName) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setPropertyDisplayName value:<" + propertyDisplayName + ">");
		} else {
			logger.info("[setter] setPropertyDisplayName");
		}
		this.propertyDisplayName = propertyDisplayName;
	}

	public Marking getMarking() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getMarking value:<" + marking + ">");
		} else {
			logger.info("[getter] getMarking");
		}
		return marking;
	}

	public void setMarking(Marking marking) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setMarking value:<" + marking + ">");
		} else {
			logger.info("[setter] setMarking");
		}
		this.marking = marking;
	}

	private static final Logger logger = Logger.getLogger(ActiveMarkingImpl.class);
	
	private static final long serialVersionUID = -4846791583317622779L;
	private static final String PROPERTY_DISPLAY_NAME = "propertyDisplayName";
	private static final String ID_CLASS = "idClass";
	private static final String MARKING = "marking";
	private static final String IBMAP = "ibmap";
	/**
	 * Only ibmap is written; the three instance fields are not stream fields themselves, and IBMAP
	 * must match the name used with PutField and GetField below.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[] {
		new ObjectStreamField(IBMAP, HashMap.class), };

	/**
	 * Replaces the deserialized object with a fresh instance copied through the setters, so
	 * reading also produces the setter log lines.
	 */
	protected Object readResolve() throws ObjectStreamException {

		ActiveMarkingImpl mrki = new ActiveMarkingImpl();
		mrki.setPropertyDisplayName(this.propertyDisplayName);
		mrki.setClassId(this.classId);
		mrki.setMarking(this.marking);
		return mrki;
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		Logger serialLogger = Util.serializableLogger;
		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject " + this);
		}

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject s.putFields");
		}
		ObjectOutputStream.PutField pf = s.putFields();

		// All state is written together in one map under IBMAP
		HashMap ibmap = new HashMap();
		ibmap.put(PROPERTY_DISPLAY_NAME, this.propertyDisplayName);
		// The class id is stored under the key idClass rather than its field name, and readObject
		// must read it back by ID_CLASS.
		ibmap.put(ID_CLASS, this.classId);
		// The Marking goes into the map as a value, so its runtime class must be serializable or
		// writeFields fails with NotSerializableException.
		ibmap.put(MARKING, this.marking);

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject pf.put ibmap " + ibmap);
		}
		pf.put(IBMAP, ibmap);

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject s.writeFields");
		}
		s.writeFields();
		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject done ActiveMarkingImpl");
		}
	}

	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		Logger serialLogger = Util.serializableLogger;
		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("readObject " + this);
		}

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("readObject s.readFields");
		}
		ObjectInputStream.GetField gf = s.readFields();

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("readObject gf.get ibmap");
		}
		// A stream without ibmap yields null here, and the reads below then throw
		// NullPointerException; a key missing from the map gives a null field.
		HashMap ibmap = (HashMap) gf.get(IBMAP, null);

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("readObject ibmap " + ibmap);
		}

		this.propertyDisplayName = (String) ibmap.get(PROPERTY_DISPLAY_NAME);
		this.classId = (String) ibmap.get(ID_CLASS);
		// The cast relies on the value written under MARKING; a value of another type fails with
		// ClassCastException.
		this.marking = (Marking) ibmap.get(MARKING);
		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("readObject done ActiveMarkingImpl");
		}
	}

}
