// Stands in for the content repository server's client API: the apply-state ids of the version states, used by versioning security templates.
package com.fentanix.api.constants;

import com.fentanix.api.util.Id;

public final class VersionStatusId {

    public static final Id RELEASED = new Id("{95AD7AED-DFA0-4459-AE95-2CA2FC041602}");
    public static final Id IN_PROCESS = new Id("{E76E4F72-545C-4180-97C1-8449883B83CF}");
    public static final Id RESERVATION = new Id("{F9ED916D-CCB7-4D7E-8CC1-563F1692C67C}");
    public static final Id SUPERSEDED = new Id("{A0A5A26E-D19F-4415-8451-6795386AD1BB}");

    private VersionStatusId() {
    }

    /** The apply-state id of a VersionStatus value. */
    public static Id forStatus(int versionStatus) {
        switch (versionStatus) {
            case 1: return RELEASED;
            case 2: return IN_PROCESS;
            case 3: return RESERVATION;
            default: return SUPERSEDED;
        }
    }
}
