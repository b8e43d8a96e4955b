// Stands in for the content repository server's client API: the directory of users and groups.
package com.fentanix.api.security;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.property.PropertyFilter;

// A realm is no independent object: clients know it by its name.
public interface Realm extends EngineObject {

    default String get_Id() {
        return getProperties().getStringValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    UserSet findUsers(String pattern, PrincipalSearchType type, PrincipalSearchAttribute attribute, PrincipalSearchSortType sort, Integer pageSize, PropertyFilter filter);

    void refresh(PropertyFilter filter);

    GroupSet findGroups(String pattern, PrincipalSearchType type, PrincipalSearchAttribute attribute, PrincipalSearchSortType sort, Integer pageSize, PropertyFilter filter);
}
