/*
 * One grantee's entry in an object's security list: its identity (GranteeInfo), its display name
 * and icon (GranteeUI), its access-rights map and mask, and its permission source and inheritance
 * depth. The shorter constructors all chain into the eight-argument one, using the name as the
 * distinguished name when none is given and defaulting permSrc to 1 and inheritDepth to 0. clone
 * uses Object.clone, so a copy shares the GranteeInfo, GranteeUI, rights map and mask with the
 * original.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.toolkit.client.ui.common.WcmResourceString;
import com.fentanix.wcm.toolkit.images.WcmImageLoader;

import java.util.HashMap;

import javax.swing.ImageIcon;

//==========================================================
//
// SecurityMap
// Class representing the security attribute field of object instance
public class SecurityMap implements Cloneable{
	public GranteeInfo granteeInfo;
	public GranteeUI granteeUI;
	public HashMap accessRights;
	public AccessMask accessMask;
	public int permissionSource;
	public int inheritanceDepth;
	
	/**
	 * On CloneNotSupportedException it prints a message and returns null.
	 */
	public Object clone() {
		SecurityMap obj = null;
		try {
			obj = (SecurityMap) super.clone();
		}catch (CloneNotSupportedException e) {
         System.err.println("SecurityMap can't be clone");
      }   
		return obj;
	}

   public SecurityMap(String name, String dispname, int type, HashMap rights,AccessMask mask) {
      this(name, dispname, name,  type, rights,mask);
   }

   public SecurityMap(String name, String dispName, String distinguishedName, int type, HashMap rights,AccessMask mask) {
      this(name, dispName, distinguishedName,  type, rights,mask, 1, 0);      	
   }

   public SecurityMap(String name, String dispName, String distinguishedName, int type, HashMap rights, AccessMask mask, int permSrc, int inheritDepth) {
      // Rejects input only when rights is empty, mask is null and the type is neither user nor
      // group; a user or group may have empty rights and no mask.
      if(rights.size()==0&&mask==null&&(type!=BaseObject.TYPE_USER&& type!=BaseObject.TYPE_GROUP))
			throw new IllegalArgumentException();
      accessRights = rights;
      accessMask = mask;
      permissionSource = permSrc;
      inheritanceDepth = inheritDepth;
   	String displayName= dispName;
      // The inheritance suffix is added to the display name; e.g. permSrc 0 with depth -1 gets it,
      // while the defaults of permSrc 1 and depth 0 do not.
      if ((permissionSource == 1 || permissionSource == 0)
                 && (inheritanceDepth == 1 || inheritanceDepth == -1))
         displayName = displayName + WcmResourceString.s_ForInheritance;

      granteeInfo = new GranteeInfo(name,distinguishedName, type);
   	// Types other than user or group leave granteeUI null.
   	if(type == BaseObject.TYPE_USER){
   	    granteeUI = new GranteeUI(displayName, new String("type/Users16.gif"));
   	}else if(type == BaseObject.TYPE_GROUP){
   		granteeUI = new GranteeUI(displayName, new String("type/Groups16.gif"));
   	}

  }   
  public SecurityMap(String name, String dispName, int type, HashMap rights,AccessMask mask, int permSrc, int inheritDepth) {
  	this(name, dispName, name, type, rights, mask, permSrc, inheritDepth);
  }
   
   //==========================================================
   //
   // GranteeInfo
   // Class that represents the hidden information that differentiates
   // a grantee within a security attribute field.
   //
   static public class GranteeInfo {
   	public String name;
   	public String distinguishedName;
   	public int type;
   	public GranteeInfo(String name, int type) {
   	    this.name = name;
   	    this.type = type;
   	    this.distinguishedName = name;
   	}   

   	public GranteeInfo(String name, String distinguishedname, int type) {
   	    this.name = name;
   	    this.type = type;
   	    // A null or empty distinguished name falls back to name.
   	    if(distinguishedname!=null&&distinguishedname.length()>0){
         this.distinguishedName = distinguishedname;
   	    }else
   	       this.distinguishedName = name;
   	}   
   }   
   //   end GranteeInfo
   //==========================================================
   
   //==========================================================
   //
   // GranteeUI
   // Class that holds the user interface elements to a grantee
   // within a security attribute field.
   //   
   static public class GranteeUI {
   	public String name = null;
   	private ImageIcon icon = null;
   	private String iconRef = null;
      
   	public GranteeUI(String name, String iconRef) {
   	    this.name = name;
   	    this.iconRef = iconRef;
   	}   
      
   	/**
   	 * Loads the icon on the first call and reuses it afterwards.
   	 */
   	public ImageIcon getIcon() {
   		if (icon == null)
   			icon = WcmImageLoader.createImageIcon(iconRef);
   		return icon;
   	}   
   }   
   //	end GranteeUI
   
}
// end SecurityMap
//==========================================================
