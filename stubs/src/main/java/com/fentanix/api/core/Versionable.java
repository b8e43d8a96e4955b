// Stands in for the content repository server's client API: an object with versions (a document).
package com.fentanix.api.core;

import com.fentanix.api.collection.VersionableSet;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;

public interface Versionable extends Containable {

    default VersionSeries get_VersionSeries() {
        return (VersionSeries) getProperties().getEngineObjectValue("VersionSeries");
    }

    default Versionable get_CurrentVersion() {
        return (Versionable) getProperties().getEngineObjectValue("CurrentVersion");
    }

    default Versionable get_ReleasedVersion() {
        return (Versionable) getProperties().getEngineObjectValue("ReleasedVersion");
    }

    default IndependentObject get_Reservation() {
        return (IndependentObject) getProperties().getEngineObjectValue("Reservation");
    }

    default VersionableSet get_Versions() {
        return (VersionableSet) getProperties().getIndependentObjectSetValue("Versions");
    }

    default Boolean get_IsCurrentVersion() {
        return getProperties().getBooleanValue("IsCurrentVersion");
    }

    default Boolean get_IsReserved() {
        return getProperties().getBooleanValue("IsReserved");
    }

    default Boolean get_IsVersioningEnabled() {
        return getProperties().getBooleanValue("IsVersioningEnabled");
    }

    default Integer get_MajorVersionNumber() {
        return getProperties().getInteger32Value("MajorVersionNumber");
    }

    default Integer get_MinorVersionNumber() {
        return getProperties().getInteger32Value("MinorVersionNumber");
    }

    default VersionStatus get_VersionStatus() {
        Integer v = getProperties().getInteger32Value("VersionStatus");
        return v == null ? null : VersionStatus.getInstanceFromInt(v.intValue());
    }

    default String get_MimeType() {
        return getProperties().getStringValue("MimeType");
    }

    /** Makes a reservation (a new in-process version) when saved. */
    void checkout(ReservationType type, Id reservationId, String reservationClass, Properties reservationProperties);

    /** Turns the reservation into a major or minor version when saved. */
    void checkin(AutoClassify autoClassify, CheckinType checkinType);

    /** Deletes the reservation; the returned reservation is deleted when saved. */
    Versionable cancelCheckout();

    void promoteVersion();

    void demoteVersion();
}
