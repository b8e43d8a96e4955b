/*
 * Holds one grantee's access entry: an access type, an access bit mask, the grantee's type and
 * name, a numeric source and an inheritable depth. Each property has a public setter that first
 * refuses changes when the source marks the entry as inherited. It also has a beanSet variant
 * without that check, which the constructor and the bean property descriptors use. Serialization
 * writes a fixed set of named fields and carries the grantee name inside a map. readResolve then
 * swaps the read object for one built through the constructor. The grantee name is stored as given
 * and loses one leading backslash only when read through getGranteeName.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.SecurityGrantee;
import com.fentanix.wcm.api.SecurityInheritanceException;
import com.fentanix.wcm.api.User;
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
 *  A collection of privileges and deprivileges for one principle.  How these privileges are
 *  interpreted and a set of Permission objects interpreted are outside the scope of this class.
 **/
public final class PermissionImpl
      implements Permission,  Serializable {

//================================================================================================
//  Class and Instance Members
//================================================================================================

	private static final long serialVersionUID = -4846791583317622779L;

    /**
     * These names serve both as bean property names in initPds and as serialized field names in
     * serialPersistentFields, writeObject and readObject, so renaming one changes both the bean
     * view and the stream format; GRANTEE_NAME is only a bean property, because the stream carries
     * the name inside the IBMAP map.
     */
    private final static String 
		GRANTEE_NAME    = "granteeName",
		GRANTEE_TYPE    = "granteeType",
		ACCESS_TYPE     = "accessType",
		ACCESS          = "access",
		PERMISSION_SOURCE = "permissionSource",
		INHERITABLE_DEPTH = "inheritableDepth",
	    IBMAP           = "ibmap";

//================================================================================================
// toString
// TBD: print out permissionSource and inheritableDepth
//================================================================================================

	public java.lang.String toString()  {

		// Prints the stored grantee name as is, without the backslash stripping of getGranteeName,
		// and prints the access mask both in hex and as names joined with a bar; for example
		// access 255 appears as [0xff: followed by its names. The Inherited marker shows only for
		// source 3.
		return

			    "PermissionImpl"
			  + (isInherited() ?
			    	" (Inherited)" : "")
			  + " for ["
			  + granteeType + ":" + Name.objectTypeAsName(granteeType)
			  + " " + granteeName  + "]"
			  + " "
			  + accessType + ":" + Name.accessTypeAsName(getAccessType())
			  + " [0x"
			  + Integer.toHexString(access) + ":" + Name.accessAsNameOrNames("|", getAccess())
			  + "]"

		;

	}

//================================================================================================
//  Constructors and Constructor-alike methods
//================================================================================================

	protected PermissionImpl (

		int  accessType,
		int  access,
		int  granteeType,
		String  granteeName,
		int  permissionSource,
		int  inheritableDepth

	) {

		// The no-argument constructor only logs entry, so every field is assigned below.
		this();

		if (logger.isDebugEnabled())
			logger.debug("[enter] "+"PermissionImpl"
			+	" accessType:<" + accessType + ">"
			+	" access:<" + access + ">"
			+	" granteeType:<" + granteeType + ">"
			+	" granteeName:<" + granteeName + ">"
			+	" permissionSource:<" + permissionSource + ">"
			+	" inheritableDepth:<" + inheritableDepth + ">"
		);
		else logger.info("[enter] "+"PermissionImpl");

		// Each field goes through its beanSet variant, which only logs and assigns, never calling
		// checkInherited.
		beanSetAccessType (accessType);
		beanSetAccess (access);
		beanSetGranteeType (granteeType);
		beanSetGranteeName (granteeName);

		// The source is assigned before the depth, so a public setInheritableDepth on the next
		// line would throw for sources 2 and 3; the beanSet variant lets such entries be built.
		beanSetPermissionSource (permissionSource);
		beanSetInheritableDepth (inheritableDepth);

		logger.info("[exit] "+"PermissionImpl");

	}

	/**
	 * Leaves the int fields at 0 and granteeName null; with source 0 the public setters are
	 * allowed.
	 */
	public PermissionImpl () {

		logger.info("[enter] "+"PermissionImpl");

	}

	/**
	 * Builds a new two-element array on each call, so a caller that changes it does not affect
	 * later calls.
	 */
	public String[] getSpecialPrincipalIds () {

		return new String[] { "S-1-3-0", "S-1-5-11" };

    }

//================================================================================================
//  accessType
//================================================================================================

	public void setAccessType (int accessType) {

		logger.info("[setter] "+"setAccessType");

		// Throws before anything changes when the source is 2 or 3; beanSetAccessType is the
		// unchecked path used by the constructor and the bean descriptors.
		checkInherited();

		beanSetAccessType (accessType);

	}

	public void beanSetAccessType (int accessType) {

		if (logger.isDebugEnabled())
			logger.debug("[setter] "+"beanSetAccessType"
			+	" value:<" + accessType + ">"
		);
		else logger.info("[setter] "+"beanSetAccessType");

		this.accessType = accessType;

	}


	public int getAccessType (){

		if (logger.isDebugEnabled())
			logger.debug("[getter] "+"getAccessType"
			+	" value:<" + accessType + ">"
		);
		else logger.info("[getter] "+"getAccessType");

		return accessType;
		
	}
	/**
	 * Compared with Permission.TYPE_DENY when PermissionsImpl combines masks; any other value
	 * counts as an allow there.
	 */
	private int accessType;

//================================================================================================
//  access
//================================================================================================

	public void setAccess (int access) {

		logger.info("[setter] "+"setAccess");

		checkInherited();

		beanSetAccess (access);

	}


	public void beanSetAccess (int access) {

		if (logger.isDebugEnabled())
			logger.debug("[setter] "+"beanSetAccess"
			+	" value:<" + access + ">"
		);
		else logger.info("[setter] "+"beanSetAccess");

		this.access =  access ;

	}


	public int getAccess() {

		if (logger.isDebugEnabled())
			logger.debug("[getter] "+"getAccess"
			+	" value:<" + access + ">"
		);
		else logger.info("[getter] "+"getAccess");

		return  access ;

	}
	/**
	 * Bit mask of rights; PermissionsImpl ORs these masks together per source and per allow or
	 * deny.
	 */
	private int access;
	
//================================================================================================
//  granteeType
//================================================================================================

	public int getGranteeType (){

		if (logger.isDebugEnabled())
			logger.debug("[getter] "+"getGranteeType"
			+	" value:<" + granteeType + ">"
		);
		else logger.info("[getter] "+"getGranteeType");

		return granteeType;

	}


	/**
	 * Removes at most one leading backslash: a value starting with one backslash loses it, a value
	 * starting with two keeps the second, and any other value comes back unchanged. The input must
	 * be non-null, since startsWith is called on it.
	 */
	private String deslash (String in) {
		
		String out = in;
		
		if (in.startsWith("\\"))
			out = in.substring(1);
		
		return out;
		
	}
	
//================================================================================================
//  granteeName
//================================================================================================

	public String getGranteeName (){

		logger.info("[getter] "+"getGranteeName");

		// beanSetGranteeName stores the name as given, so one leading backslash is stripped here.
		return deslash(granteeName);

	}

//================================================================================================
//  granteeType
//================================================================================================
	
	public void setGranteeType (int granteeType) {

		logger.info("[setter] "+"setGranteeType");

		checkInherited();

		beanSetGranteeType (granteeType);

	}

	public void beanSetGranteeType (int granteeType) {

		if (logger.isDebugEnabled())
			logger.debug("[setter] "+"beanSetGranteeType"
			+	" value:<" + granteeType + ">"
		);
		else logger.info("[setter] "+"beanSetGranteeType");

		this.granteeType = granteeType;

	}

//==============================================================================================
//  granteeName
//==============================================================================================

	public void setGranteeName (String granteeName) {
		
		logger.info("[setter] "+"setGranteeName");

		checkInherited();

		beanSetGranteeName (granteeName);

	}

	public void beanSetGranteeName (String granteeName) {

		if (logger.isDebugEnabled())
			logger.debug("[setter] "+"beanSetGranteeName"
			+	" value:<" + granteeName + ">"
		);
		else logger.info("[setter] "+"beanSetGranteeName");

		this.granteeName = granteeName;

	}

//================================================================================================
//  grantee
//================================================================================================

	public void setGrantee (SecurityGrantee grantee) {

		if (logger.isDebugEnabled())
			logger.debug("[setter] "+"setGrantee"
			+	" value:<" + grantee + ">"
		);
		else logger.info("[setter] "+"setGrantee");

		// The instanceof tests below look at the object returned here, not at the argument as
		// passed.
		grantee = (SecurityGrantee) Util.thisBaseObject(grantee);

		// Runs before either field changes, so an inherited entry keeps its old grantee when this
		// throws.
		checkInherited();

		if (grantee instanceof User) {

			User user = (User) grantee;
			// Name and type are assigned directly rather than through the beanSet setters, so
			// those setters' logging does not happen for this change.
			granteeName = user.getName();
			granteeType =
				BaseObject.TYPE_USER;

        } else if (grantee instanceof Group) {

			Group group = (Group) grantee;
			granteeName = group.getName();
			granteeType =
				BaseObject.TYPE_GROUP;

		} else {

			// Any other grantee is rejected, including a null result from the call above, since
			// instanceof is false for null.
			throw (IllegalArgumentException)
				ExceptionUtil.logMe(new IllegalArgumentException());

		}

	}

//================================================================================================
//  inherited
//================================================================================================


	public boolean isInherited() {

		logger.info("[enter] "+"isInherited");

		// Only source 3 counts here, while checkInherited also blocks source 2, so an entry with
		// source 2 reports false yet still refuses the public setters.
		return (permissionSource == 3);
    	
	}

//================================================================================================
//  permissionSource
//================================================================================================

	public int getPermissionSource () {

		if (logger.isDebugEnabled())
			logger.debug("[getter] "+"getPermissionSource"
			+	" value:<" + permissionSource + ">"
		);
		else logger.info("[getter] "+"getPermissionSource");

		return permissionSource;

	}

	/**
	 * No public setter exists for the source, so this unchecked one is the only way to change it
	 * after construction.
	 */
	public void beanSetPermissionSource (int permissionSource) {

		if (logger.isDebugEnabled())
			logger.debug("[setter] "+"beanSetPermissionSource"
			+	" value:<" + permissionSource + ">"
		);
		else logger.info("[setter] "+"beanSetPermissionSource");

		this.permissionSource = permissionSource;

	}


//================================================================================================
//  inheritableDepth
//================================================================================================

	public int getInheritableDepth () {

		if (logger.isDebugEnabled())
			logger.debug("[getter] "+"getInheritableDepth"
			+	" value:<" + inheritableDepth + ">"
		);
		else logger.info("[getter] "+"getInheritableDepth");

		return inheritableDepth;

	}

//================================================================================================
//  inheritableDepth
//================================================================================================

	public void setInheritableDepth (int inheritableDepth) {

		logger.info("[setter] "+"setInheritableDepth");

		checkInherited();

		beanSetInheritableDepth (inheritableDepth);

	}

//================================================================================================
//  inheritableDepth
//================================================================================================

	public void beanSetInheritableDepth (int inheritableDepth) {

		if (logger.isDebugEnabled())
			logger.debug("[setter] "+"beanSetInheritableDepth"
			+	" value:<" + inheritableDepth + ">"
		);
		else logger.info("[setter] "+"beanSetInheritableDepth");

		this.inheritableDepth = inheritableDepth;

	}

//================================================================================================
//  Serialization
//================================================================================================

	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[] {
		new ObjectStreamField (GRANTEE_TYPE,         Integer.TYPE),
		new ObjectStreamField (ACCESS_TYPE,          Integer.TYPE),
		new ObjectStreamField (ACCESS ,              Integer.TYPE),
		new ObjectStreamField (PERMISSION_SOURCE,    Integer.TYPE),
		new ObjectStreamField (INHERITABLE_DEPTH,    Integer.TYPE),
		new ObjectStreamField (IBMAP,                HashMap.class)
	};

	/**
	 * Not listed in serialPersistentFields; writeObject carries it inside the ibmap map under the
	 * key granteeName.
	 */
	private String granteeName;
	private int granteeType;
	/**
	 * Codes read in this class: 2 and 3 block the public setters and 3 alone makes isInherited
	 * true; PermissionsImpl also gives 255 its own handling.
	 */
	private int permissionSource;
	private int inheritableDepth;

	/**	Reconstitutes an object based on its serialized data.
	 *
	 *	@return a newly instantiated copy of the serialized object
	 */


	private java.lang.Object	
	readResolve () throws
		java.io.ObjectStreamException {
		
		// Replaces the deserialized instance with one built through the constructor; the
		// grantee name is stored as read.
		return new PermissionImpl(

			accessType,
			access,
			granteeType,
			granteeName,
			permissionSource,
			inheritableDepth

		);

	};
	
	/**
	 * Because serialPersistentFields is declared, the stream holds exactly those six named fields;
	 * a declared field not put before writeFields would be written with its default value.
	 */
	private void writeObject (java.io.ObjectOutputStream s)
		throws java.io.IOException {
		
		Logger sl = Util.serializableLogger;
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject "+this);
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject s.putFields");
		ObjectOutputStream.PutField pf = s.putFields();
		
		// The grantee name travels in a HashMap under the key granteeName, matching the IBMAP
		// entry declared as HashMap.class; a null name is stored as a null value.
		HashMap ibmap = new HashMap();
		ibmap.put("granteeName", granteeName);
		if (sl.isDebugEnabled())
			sl.debug("writeObject pf.put ibmap "+ibmap);
		pf.put(IBMAP, ibmap);
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject pf.put granteeType "+granteeType);
		pf.put(GRANTEE_TYPE, granteeType);
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject pf.put accessType "+accessType);
		pf.put(ACCESS_TYPE, accessType);
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject pf.put access "+access);
		pf.put(ACCESS, access);
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject pf.put permissionSource "+permissionSource);
		pf.put(PERMISSION_SOURCE, permissionSource);
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject pf.put inheritableDepth "+inheritableDepth);
		pf.put(INHERITABLE_DEPTH, inheritableDepth);
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject s.writeFields");
		// Writes all the put values in one step; nothing reaches the stream before this call.
		s.writeFields();
		
		if (sl.isDebugEnabled())
			sl.debug("writeObject done PermissionImpl");
	}
	
	/**
	 * Runs before readResolve and fills this instance's fields so that readResolve can pass them
	 * to the constructor.
	 */
	private void readObject (java.io.ObjectInputStream s)
		throws java.io.IOException, ClassNotFoundException {
		
		
		Logger sl = Util.serializableLogger;
		
		if (sl.isDebugEnabled())
			sl.debug("readObject "+this);
		
		if (sl.isDebugEnabled())
			sl.debug("readObject s.readFields");
		ObjectInputStream.GetField gf = s.readFields();
		
		if (sl.isDebugEnabled())
			sl.debug("readObject gf.get ibmap");
		// A stream without the ibmap field yields null here, and the get on the next line then
		// throws NullPointerException.
		HashMap ibmap =(HashMap) gf.get(IBMAP, null);
		if (sl.isDebugEnabled())
			sl.debug("readObject ibmap "+ibmap);
		
		granteeName = (String) ibmap.get("granteeName"); 
		// Missing int fields default to 0, which as a source makes the entry direct and
		// modifiable.
		granteeType         = gf.get(GRANTEE_TYPE, 0);
		accessType          = gf.get(ACCESS_TYPE, 0);
		access              = gf.get(ACCESS, 0);
		permissionSource    = gf.get(PERMISSION_SOURCE, 0);
		inheritableDepth    = gf.get(INHERITABLE_DEPTH, 0);
		
		if (sl.isDebugEnabled())
			sl.debug("readObject done PermissionImpl");
		
	}
	
    private static void main (String[] args)
		throws Exception {

    testSerialization();

	}

	/**
	 * Round-trips a full-control allow permission for a user through an in-memory object stream
	 * and prints the hashCode and toString before and after, so the two lines can be compared.
	 */
	private static void testSerialization ()
		throws Exception {

// Create a permission object
	
		Permission po = ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_FOLDER, Permission.TYPE_ALLOW, "iAmTheWalrus", BaseObject.TYPE_USER);

		System.out.println(""+po.hashCode()+" "+po);

// Serialize the object
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream    oo   = new ObjectOutputStream(bout);
		
		oo.writeObject(po);
		oo.close();

// De-serialize the object

		ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
		ObjectInputStream    oi  = new ObjectInputStream(bin);
		
		// The object returned is the one readResolve built, not the instance that readObject
		// filled.
		Permission pi = (Permission) oi.readObject();
		oi.close();
		
		System.out.println(""+pi.hashCode()+" "+pi);
		
	}

//================================================================================================
//  Private Class and Instance Members
//================================================================================================

//------------------------------------------------------------------------------------------------
//  Private Members
//------------------------------------------------------------------------------------------------

// Logger...
	@SuppressWarnings("deprecation")
	private final static Logger logger = Logger.getLogger(PermissionImpl.class);

	// Property descriptors...
	protected final static PropertyDescriptor[] pds = initPds();
	/**
	 * Binds each property to its getter and to the unchecked beanSet setter, so bean-based
	 * population skips checkInherited; the grantee name reads back through getGranteeName with one
	 * leading backslash removed, but is set as given.
	 */
	private static PropertyDescriptor[] initPds() {
	
		try {
			
			return new PropertyDescriptor[] {
	
				new PropertyDescriptor (ACCESS, 			PermissionImpl.class, "getAccess",  	   "beanSetAccess"),
				new PropertyDescriptor (ACCESS_TYPE, 		PermissionImpl.class, "getAccessType",       "beanSetAccessType"),
				new PropertyDescriptor (GRANTEE_NAME, 		PermissionImpl.class, "getGranteeName",       "beanSetGranteeName"),
				new PropertyDescriptor (GRANTEE_TYPE, 		PermissionImpl.class, "getGranteeType",       "beanSetGranteeType"),
				new PropertyDescriptor (PERMISSION_SOURCE, 	PermissionImpl.class, "getPermissionSource",  "beanSetPermissionSource"),
				new PropertyDescriptor (INHERITABLE_DEPTH, 	PermissionImpl.class, "getInheritableDepth",  "beanSetInheritableDepth")
			};
	
		} catch (IntrospectionException b) {
			
			Locale locale = Locale.getDefault();
			
			ExceptionUtil.logCatch(b);
			
			// This runs while the static pds field initializes, so the throw fails initialization
			// of PermissionImpl itself.
			throw ExceptionUtil.reflectionDisaster(PermissionImpl.class.getName(), "initPds"+" "+b.getLocalizedMessage(), locale);
			
		}
	
	}

	// Permissions inherited from a template (2) or through folders (3) may not be modified.
	private void checkInherited () {

		// Any other source value, including 0 from the no-argument constructor, lets the change go
		// ahead.
		if (permissionSource != 2 && permissionSource != 3)
			return;

		Locale locale = Locale.getDefault();

		// The message key is localized for the default locale, and logMe's result is cast and
		// thrown.
		throw (SecurityInheritanceException) ExceptionUtil.logMe(new SecurityInheritanceException(
				WcmString.localize(locale, "api.PermissionImpl.checkInherited", "The permission element is inherited and cannot be modified.")));

	}

}
