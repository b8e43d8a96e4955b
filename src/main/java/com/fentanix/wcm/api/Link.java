/*
 * Contract for a creatable, secured, fetchable object that can be deleted and can report access
 * for the session or for a proxy user and group. It can also return its permissions as XML and
 * change its class.
 */
package com.fentanix.wcm.api;

public interface Link extends BaseObject, CreatableObject, WriteableSecurityObject, GettableObject {
    public void delete();
    public com.fentanix.wcm.api.Permissions getUserAccess();
    public com.fentanix.wcm.api.Permissions getUserAccess(String proxyUserName);
    public com.fentanix.wcm.api.Permissions getUserAccess(String proxyUserName, String proxyGroupName);
    public String getPermissionsXML();
    public void changeClass(String className, com.fentanix.wcm.api.Properties properties, com.fentanix.wcm.api.Permissions permissions);

}
