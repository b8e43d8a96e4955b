/*
 * Security grantee that lists its subgroups and its users.
 */
package com.fentanix.wcm.api;

public interface  Group extends BaseObject, SecurityGrantee, ReadableMetadataObject{
    public com.fentanix.wcm.api.Groups getSubGroups();
    public com.fentanix.wcm.api.Users getUsers();
}
