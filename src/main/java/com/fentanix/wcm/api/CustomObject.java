/*
 * Contract for an object that combines containment, creation, workflow, writable security,
 * retrieval and locking. On top of these it adds deletion, access queries, class change, security
 * templates, links, subscriptions and event raising.
 */
package com.fentanix.wcm.api;

public interface CustomObject extends BaseObject, ContainableObject, CreatableObject, WorkflowTarget, WriteableSecurityObject, GettableObject, LockableObject {
    public void delete();
    public com.fentanix.wcm.api.Permissions getUserAccess();
    /**
     * Access can be asked for with no arguments, with a proxy user name, or with a proxy user name
     * plus a proxy group name.
     */
    public com.fentanix.wcm.api.Permissions getUserAccess(String proxyUserName);
    public com.fentanix.wcm.api.Permissions getUserAccess(String proxyUserName,
            String proxyGroupName);
    public String getPermissionsXML();
    public void changeClass(String className,
            com.fentanix.wcm.api.Properties properties,
            com.fentanix.wcm.api.Permissions permissions);
    /**
     * Link getters take the property names to fetch, and the XML forms at the end take the same
     * array but return a string.
     */
    public com.fentanix.wcm.api.Links getHeadLinks(String[] propertyNames);
    public com.fentanix.wcm.api.Links getTailLinks(String[] propertyNames);
    public void applySecurityTemplate(String securityTemplateId);
    public com.fentanix.wcm.api.Subscriptions getSubscriptions(
            String[] propertyNames);
    public Event raiseEvent(String eventClassId, Properties eventProperties);
    public String getHeadLinksXML(String[] propertyNames);
    public String getTailLinksXML(String[] propertyNames);

}
