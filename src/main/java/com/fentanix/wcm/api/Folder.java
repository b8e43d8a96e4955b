/*
 * Contract for a container object that can be locked, secured, targeted by workflow and fetched.
 * It lists what it contains, creates and moves folders, reports access, and exposes links and
 * subscriptions, many of them both as objects and as XML strings. Implementations supply the
 * behaviour, so this interface fixes only the signatures that callers rely on.
 */
package com.fentanix.wcm.api;

public interface Folder extends BaseObject,  WorkflowTarget, WriteableSecurityObject, GettableObject, LockableObject {
    /**
     * The six getContainees forms combine three choices: an array of class ids to filter on,
     * property names to fetch, and a recursive flag. getContaineesXML mirrors the two forms that
     * take both arrays.
     */
    public com.fentanix.wcm.api.BaseObjects getContainees(int[] classIds);
    public com.fentanix.wcm.api.BaseObjects getContainees(int[] classIds, boolean recursive);
    public com.fentanix.wcm.api.BaseObjects getContainees(int[] classIds, String[] propertyNames);
    public com.fentanix.wcm.api.BaseObjects getContainees(int[] classIds, String[] propertyNames, boolean recursive);
    public com.fentanix.wcm.api.BaseObjects getContainees();
    public com.fentanix.wcm.api.BaseObjects getContainees(boolean recursive);
    public void move(com.fentanix.wcm.api.Folder destinationFolder);
    public com.fentanix.wcm.api.Folder getParentFolder();
    public com.fentanix.wcm.api.Permissions getUserAccess();
    public com.fentanix.wcm.api.Permissions getUserAccess(String proxyUserName);
    public com.fentanix.wcm.api.Permissions getUserAccess(String proxyUserName, String proxyGroupName);
    /**
     * The two addSubFolder forms differ only in the className argument, and both return a Folder.
     */
    public com.fentanix.wcm.api.Folder addSubFolder(String name, String className, com.fentanix.wcm.api.Properties properties, com.fentanix.wcm.api.Permissions permissions);
    public com.fentanix.wcm.api.Folder addSubFolder(String name, com.fentanix.wcm.api.Properties properties, com.fentanix.wcm.api.Permissions permissions);
    public void delete();
    public String getContaineesXML(int[] classIds, String[] propertyNames);
    public String getContaineesXML(int[] classIds, String[] propertyNames, boolean recursive);
    public String getParentFolderXML();
    public String getPermissionsXML();
    /** changes the class of this folder */
    public void changeClass(String className, com.fentanix.wcm.api.Properties properties, com.fentanix.wcm.api.Permissions permissions);
    public com.fentanix.wcm.api.Links getHeadLinks(String[] propertyNames);
    public com.fentanix.wcm.api.Links getTailLinks(String[] propertyNames);
    public void applySecurityTemplate(String securityTemplateId);
    public com.fentanix.wcm.api.Subscriptions getSubscriptions(String[] propertyNames);
    public com.fentanix.wcm.api.Event raiseEvent(String eventClassId, com.fentanix.wcm.api.Properties eventProperties);
    public String getHeadLinksXML(String[] propertyNames);
    public String getTailLinksXML(String[] propertyNames);

}
