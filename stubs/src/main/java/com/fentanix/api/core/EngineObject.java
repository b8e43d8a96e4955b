// Stands in for the content repository server's client API: any object of the repository, independent or dependent.
package com.fentanix.api.core;

import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;

public interface EngineObject {

    String getClassName();

    /** The class and its superclasses, nearest first. */
    String[] getSuperClasses();

    Connection getConnection();

    Properties getProperties();

    default ClassDescription get_ClassDescription() {
        return (ClassDescription) getProperties().getEngineObjectValue("ClassDescription");
    }
}
