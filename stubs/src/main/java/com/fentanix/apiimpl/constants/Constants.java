// Part of the stand-in for the content repository server's client API: ids of system classes.
package com.fentanix.apiimpl.constants;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.Metadata;

public final class Constants {

    public static final Id Class_Marking = Metadata.classId("Marking");
    public static final Id Class_ActiveMarking = Metadata.classId("ActiveMarking");

    private Constants() {
    }
}
