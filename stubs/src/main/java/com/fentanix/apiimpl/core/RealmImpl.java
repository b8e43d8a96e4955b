// Part of the stand-in for the content repository server's client API: the directory of the users
// and groups of the settings file.
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Realm;

public class RealmImpl extends EngineObjectImpl implements Realm {

    public UserSet findUsers(String pattern, PrincipalSearchType type, PrincipalSearchAttribute attribute,
            PrincipalSearchSortType sort, Integer pageSize, PropertyFilter filter) {
        return (UserSet) engine().findPrincipals("User", pattern, type, attribute, sort, pageSize);
    }

    public GroupSet findGroups(String pattern, PrincipalSearchType type, PrincipalSearchAttribute attribute,
            PrincipalSearchSortType sort, Integer pageSize, PropertyFilter filter) {
        return (GroupSet) engine().findPrincipals("Group", pattern, type, attribute, sort, pageSize);
    }
}
