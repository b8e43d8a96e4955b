/*
 * Read-only event view that exposes the source object's properties, either all of them or only the
 * named ones, as objects or XML. It also exposes the source object's permissions.
 */
package com.fentanix.wcm.api;

public interface Event extends  ReadableSecurityObject, GettableObject {
    
   public Properties getSourceObjectProperties()
         throws PropertyNotFoundException;
    public Properties getSourceObjectProperties(String[] propertyNames)
         throws PropertyNotFoundException;
    public String getSourceObjectPropertiesXML(String[] propertyNames);
   public Permissions getSourceObjectPermissions();
}
