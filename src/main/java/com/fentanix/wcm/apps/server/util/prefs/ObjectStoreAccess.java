/*
 * Access settings for an object store, a list of roles and an allow flag: initialize takes both
 * entries out of the preferences into fields, and persist puts the current field values back.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

public class ObjectStoreAccess extends WcmPrefsObject {

  private String[] accessRoles;

  private boolean allowAccess;

  protected void initialize() {

    accessRoles = (String[]) remove("accessRoles");
    // The allow flag is read from its stored value through convertToBoolean.
    allowAccess = convertToBoolean(remove("allowAccess"));
  }

  protected void persist() {

    put("accessRoles", accessRoles);
    put("allowAccess", allowAccess);
  }

  public String[] getAccessRoles() {
    return accessRoles;
  }

  public void setAccessRoles(String[] accessRoles) {
    this.accessRoles = accessRoles;
  }

  public void setAllowAccess(boolean allowAccess) {
    this.allowAccess = allowAccess;
  }

  public boolean getAllowAccess() {
    return allowAccess;
  }
}
