package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.toolkit.util.security.WcmSecurityAccess;

//==========================================================
//
// AccessRight
// Class representing a named access right with its mask.
public class AccessRight {
    public String accessName;
    public int accessMask;
    public WcmSecurityAccess secAccess;
    // Constructor
    public AccessRight(String name, int mask, WcmSecurityAccess secAccess) {
        accessName = name;
        // The mask is stored as given, with no check against secAccess or for a zero value.
        accessMask = mask;
        this.secAccess = secAccess;
    }
   
}   
//   end AccessRight
//==========================================================
