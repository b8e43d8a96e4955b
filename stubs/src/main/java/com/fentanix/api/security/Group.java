// Stands in for the content repository server's client API: a group of users.
package com.fentanix.api.security;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.UserSet;

public interface Group extends SecurityPrincipal {

    default UserSet get_Users() {
        return (UserSet) getProperties().getIndependentObjectSetValue("Users");
    }

    default GroupSet get_Groups() {
        return (GroupSet) getProperties().getIndependentObjectSetValue("Groups");
    }
}
