/*
 * Sorts a Permissions list in place by grantee name, comparing the names with WcmString.compare.
 */
package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Collections;
import java.util.Comparator;

//==========================================================
//
// SorterUtil
// Class to manage sorting grantees.
public class SorterUtil {

   static public void sort(Permissions perms) {
      CompareGrantees comparer = new CompareGrantees();
      Collections.sort(perms, (Comparator)comparer);
   }

   static public class CompareGrantees implements Comparator {

      public boolean equals(Object obj) {
         if (obj != null && obj instanceof Permission)
            return true;
         return false;
      }

      public int compare(Object obj1, Object obj2) {

         if (obj1 != null && obj2 != null
             && obj1 instanceof Permission && obj2 instanceof Permission) {
            Permission userObj1 = (Permission)obj1;
            Permission userObj2 = (Permission)obj2;
            return (WcmString.compare(userObj1.getGranteeName(), userObj2.getGranteeName()));
         }
         // When either argument is null or not a Permission, the first argument is ordered after
         // the second.
         return 1;
      }
   }
}   
//   end SorterUtil
//==========================================================
