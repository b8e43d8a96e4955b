/*
 * Holds a permission's display name, descriptive text, integer access mask and integer type as a
 * plain mutable value object, with accessors that log each read and write. Java serialization uses
 * a custom stream layout. writeObject packs the two strings into one HashMap under the ibmap field
 * and writes the two ints as separate fields, and readObject unpacks that same layout. readResolve
 * then swaps the deserialized instance for a new one filled through the setters. The field names
 * in serialPersistentFields, writeObject and readObject must stay in step.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.AccessPermissionDescription;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashMap;

public class AccessPermissionDescriptionImpl implements
		AccessPermissionDescription, Serializable {

	
	/**
	 * Renders the mask in hex without padding, so a mask of 255 shows as accessMask=0xff and a
	 * mask of -1 as accessMask=0xffffffff.
	 */
	@Override
	public String toString() {
		return "AccessPermissionDescriptionImpl for [" + displayName
				+ ": " + descriptiveText + "] accessMask=0x"
				+ Integer.toHexString(accessMask) + " type="
				+ permissionType;
	}

	private String displayName, descriptiveText;
	private int accessMask, permissionType;

	/**
	 * Each accessor logs the value only when debug is enabled; otherwise it logs just the accessor
	 * name at info level, on every call.
	 */
	public String getDisplayName() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getDisplayName value:<" + displayName + ">");
		} else {
			logger.info("[getter] getDisplayName");
		}
		return displayName;
	}

	public String getDescriptiveText() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getDescriptiveText value:<" + descriptiveText + ">");
		} else {
			logger.info("[getter] getDescriptiveText");
		}
		return descriptiveText;
	}

	public int getAccessMask() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getAccessMask value:<" + accessMask + ">");
		} else {
			logger.info("[getter] getAccessMask");
		}
		return accessMask;
	}

	public int getPermissionType() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getPermissionType value:<" + permissionType + ">");
		} else {
			logger.info("[getter] getPermissionType");
		}
		return permissionType;
	}

	public void setDisplayName(String displayName) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setDisplayName value:<" + displayName + ">");
		} else {
			logger.info("[setter] setDisplayName");
		}
		this.displayName = displayName;
	}

	public void setDescriptiveText(String descriptiveText) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setDescriptiveText value:<" + descriptiveText + ">");
		} else {
			logger.info("[setter] setDescriptiveText");
		}
		this.descriptiveText = descriptiveText;
	}

	public void setAccessMask(int accessMask) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setAccessMask value:<" + accessMask + ">");
		} else {
			logger.info("[setter] setAccessMask");
		}
		this.accessMask = accessMask;
	}

	public void setPermissionType(int permissionType) {
		if (logger.isDebugEnabled()) {
			logger.debug("[setter] setPermissionType value:<" + permissionType + ">");
		} else {
			logger.info("[setter] setPermissionType");
		}
		this.permissionType = permissionType;
	}

	/**
	 * Serialization.
	 */

	private static final long serialVersionUID = -4846791583317622779L;
	private static final String DISPLAY_NAME = "displayName";
	private static final String DESCRIPTIVE_TEXT = "descriptiveText";
	private static final String ACCESS_MASK = "accessMask";
	private static final String PERMISSION_TYPE = "permissionType";
	private static final String IBMAP = "ibmap";
	/**
	 * Declares the stream form in place of the instance fields: only these three fields are
	 * written, so the two strings travel only inside the ibmap map; each name here must match the
	 * names used with PutField and GetField below, which reject unknown names with
	 * IllegalArgumentException.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[] {
			new ObjectStreamField(IBMAP, HashMap.class),
			new ObjectStreamField(ACCESS_MASK, int.class),
			new ObjectStreamField(PERMISSION_TYPE, int.class), };

	/**
	 * Replaces the object built by readObject with a new instance copied field by field through
	 * the setters, so deserialization also produces the setter log lines.
	 */
	protected Object readResolve() throws ObjectStreamException {

		AccessPermissionDescriptionImpl apd = new AccessPermissionDescriptionImpl();
		apd.setDisplayName(this.displayName);
		apd.setDescriptiveText(this.descriptiveText);
		apd.setAccessMask(this.accessMask);
		apd.setPermissionType(this.permissionType);
		return apd;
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

		// The text fields are written together in one map under IBMAP
		HashMap ibmap = new HashMap();
		// The map keys are the plain field names, and readObject reads the strings back by the
		// same keys; a null string is stored as a null map value.
		ibmap.put(DISPLAY_NAME, this.displayName);
		ibmap.put(DESCRIPTIVE_TEXT, this.descriptiveText);

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject pf.put ibmap " + ibmap);
		}
		pf.put(IBMAP, ibmap);
		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject pf.put accessMask " + this.accessMask);
		}
		pf.put(ACCESS_MASK, this.accessMask);
		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject pf.put permissionType " + this.permissionType);
		}
		pf.put(PERMISSION_TYPE, this.permissionType);

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject s.writeFields");
		}
		// Nothing reaches the stream until writeFields, so it must follow every pf.put call.
		s.writeFields();
		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("writeObject done AccessPermissionDescriptionImpl");
		}
	}

	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		Logger serialLogger = Util.serializableLogger;
		// Logged before any field is read, so toString here shows null text and accessMask=0x0.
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
		// The stream must carry a non-null ibmap: if it is absent the default null is returned and
		// the ibmap.get calls below throw NullPointerException.
		HashMap ibmap = (HashMap) gf.get(IBMAP, null);

		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("readObject ibmap " + ibmap);
		}

		this.displayName = (String) ibmap.get(DISPLAY_NAME);
		this.descriptiveText = (String) ibmap.get(DESCRIPTIVE_TEXT);

		// An int field missing from the stream reads as the given default of 0.
		this.accessMask = gf.get(ACCESS_MASK, 0);
		this.permissionType = gf.get(PERMISSION_TYPE, 0);
		if (serialLogger.isDebugEnabled()) {
			serialLogger.debug("readObject done AccessPermissionDescriptionImpl");
		}
	}

	private static final Logger logger = Logger.getLogger(AccessPermissionDescriptionImpl.class);
}
