// Stands in for the content repository server's client API: the directory of users and groups.
package com.fentanix.api.security;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.PropertyFilter;

public interface Realm extends IndependentObject {

    default String get_Id() {
        return getProperties().getStringValue("Id");
    }

    default String get_Name() {
        return getProperties().getStringValue("Name");
    }

    UserSet findUsers(String pattern, PrincipalSearchType type, PrincipalSearchAttribute attribute, PrincipalSearchSortType sort, Integer pageSize, PropertyFilter filter);

    GroupSet findGroups(String pattern, PrincipalSearchType type, PrincipalSearchAttribute attribute, PrincipalSearchSortType sort, Integer pageSize, PropertyFilter filter);
}
