/*
 * Keeps an ordered list of permissions and folds them into one effective access mask. asMask sorts
 * each entry by its numeric source into direct, template, inherited or security-proxy buckets,
 * kept separately for allows and denies. It then merges the buckets so that nearer sources
 * override farther ones. Serialization relies on ArrayList's own element handling, with no fields
 * of its own.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *  A list of Permission objects, which can be combined into a single effective access mask.
 **/

public class PermissionsImpl
      extends  ArrayList
      implements
      	Permissions,
      	Serializable {

//================================================================================================
//  Class and Instance Members
//================================================================================================

	private static final long serialVersionUID = -4846791583317622779L;

//================================================================================================
//  Constructor(s)
//================================================================================================

    protected PermissionsImpl () {
		
		super();
		
	}

//================================================================================================
//  asMask
//================================================================================================

// Direct permissions take precedence over template ones, which take precedence over inherited ones;
// security proxy grants are always added.
public int asMask() {

	int

		directAllow     = 0,
		directDeny      = 0,
		indirectAllow   = 0,
		indirectDeny    = 0,
		templateAllow   = 0,
		templateDeny    = 0,
		securityProxy   = 0;

	// An empty list leaves every bucket at 0, so the result is 0; each element must be a
	// Permission or the cast throws ClassCastException.
	for (Iterator it=this.iterator(); it.hasNext(); ) {

		Permission p = (Permission) it.next();
		// Only TYPE_DENY counts as a deny; any other access type is treated as an allow.
		int type = p.getAccessType();
		int accessBits = p.getAccess();

		// Source 3 goes to the inherited buckets, 2 to the template ones, 255 to the
		// security-proxy mask, and every other value, 0 included, to the direct ones. For 255 a
		// deny clears only bits that earlier 255 entries granted, and a later 255 allow sets them
		// again, so list order matters for that source alone.
		if (p.getPermissionSource() == 3)
			if (type == Permission.TYPE_DENY)
				indirectDeny |= accessBits;
			else
				indirectAllow |= accessBits;
		else if (p.getPermissionSource() == 2)
			if (type == Permission.TYPE_DENY)
				templateDeny |= accessBits;
			else
				templateAllow |= accessBits;
		else if (p.getPermissionSource() == 255)
			if (type == Permission.TYPE_DENY)
				securityProxy &= ~accessBits;
			else
				securityProxy |= accessBits;
		else
			if (type == Permission.TYPE_DENY)
				directDeny |= accessBits;
			else
				directAllow |= accessBits;

	}

	// Within a source a deny beats an allow. A bit covered by any direct entry ignores template
	// and inherited ones, and template entries decide only where no direct entry speaks. Inherited
	// entries decide only where both are silent, and the proxy mask is ORed in regardless.
	// Example: direct allow 0011 with deny 0001 gives 0010, template allow 0101 adds 0100, and
	// inherited allow 1000 adds 1000, for 1110 in binary.
	return
		securityProxy

		  | (directAllow & ~(directDeny))

		  | (~(directAllow | directDeny) & templateAllow & ~(templateDeny))

		  | (~(directAllow | directDeny) & ~(templateAllow | templateDeny) & indirectAllow & ~indirectDeny);

}



//================================================================================================
//  Serialization
//================================================================================================

	private void writeObject (java.io.ObjectOutputStream s) throws java.io.IOException {
	
		// The elements themselves are written by ArrayList's own serialization; this class adds no
		// fields to the stream.
		s.defaultWriteObject();

	}
 	
	private void readObject (java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
	
		s.defaultReadObject();	
	
	}    

    private static void main (String[] args)
		throws Exception {

    testSerialization();

	}

	/**
	 * Builds five permissions that differ only in grantee name and round-trips the list through an
	 * in-memory stream. It prints the list's hashCode and contents before and after, for
	 * comparison.
	 */
	private static void testSerialization ()
		throws Exception {

// Create a permission object
	
		Permission po1 = ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_FOLDER, Permission.TYPE_ALLOW, "iAmTheWalrus1", BaseObject.TYPE_USER);
		Permission po2 = ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_FOLDER, Permission.TYPE_ALLOW, "iAmTheWalrus2", BaseObject.TYPE_USER);
		Permission po3 = ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_FOLDER, Permission.TYPE_ALLOW, "iAmTheWalrus3", BaseObject.TYPE_USER);
		Permission po4 = ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_FOLDER, Permission.TYPE_ALLOW, "iAmTheWalrus4", BaseObject.TYPE_USER);
		Permission po5 = ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_FOLDER, Permission.TYPE_ALLOW, "iAmTheWalrus5", BaseObject.TYPE_USER);
		
		Permissions pso = ObjectFactory.getPermissions();
		
		pso.add(po1);
		pso.add(po2);
		pso.add(po3);
		pso.add(po4);
		pso.add(po5);

		System.out.println(""+pso.hashCode()+" "+pso);

// Serialize the object
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream    oo   = new ObjectOutputStream(bout);
		
		oo.writeObject(pso);
		oo.close();

// De-serialize the object

		ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
		ObjectInputStream    oi  = new ObjectInputStream(bin);
		
		Permissions psi = (Permissions) oi.readObject();
		oi.close();
		
		System.out.println(""+psi.hashCode()+" "+psi);

	}

}
