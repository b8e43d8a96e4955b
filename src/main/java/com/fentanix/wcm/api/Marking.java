/*
 * Serializable value exposing a class id, an id, a marking value, permissions and two integer
 * masks, through getters only.
 */
package com.fentanix.wcm.api;

import java.io.Serializable;

public interface Marking extends ValueObject, Serializable {
   public String getClassId();
   public String getId();
   public String getMarkingValue();
   public Permissions getPermissions();
   public int getConstraintMask();
   public int getAccessMask();
}
