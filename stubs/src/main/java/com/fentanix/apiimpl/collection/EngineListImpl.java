// Part of the stand-in for the content repository server's client API: every list-valued property
// value (scalar lists and dependent-object lists) is one of these.
package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.AuditDefinitionList;
import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.ChoiceList;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DocumentStateList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.PermissionDescriptionList;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.collection.SecurityTemplateList;
import com.fentanix.api.collection.StringList;
import java.util.ArrayList;
import java.util.Collection;

public class EngineListImpl extends ArrayList implements AccessPermissionList, AuditDefinitionList, ChoiceList, ContentElementList,
        DocumentStateList, PermissionDescriptionList, PropertyDescriptionList, SecurityTemplateList, BinaryList, BooleanList,
        DateTimeList, Float64List, IdList, Integer32List, StringList {

    public EngineListImpl() {
    }

    public EngineListImpl(Collection c) {
        super(c);
    }
}
