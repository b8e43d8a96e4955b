// Part of the stand-in for the content repository server's client API: a document version, with its
// content, versioning (checkout, checkin, cancel, promote, demote), lifecycle and publishing.
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PublishingStatus;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.publishing.PublishTemplate;
import com.fentanix.api.util.Id;
import java.util.List;

public class DocumentImpl extends ContainableImpl implements Document {

    public void checkout(ReservationType type, Id reservationId, String reservationClass, Properties reservationProperties) {
        actions.add(new Action("checkout", reservationId, reservationClass));
    }

    public void checkin(AutoClassify autoClassify, CheckinType checkinType) {
        actions.add(new Action("checkin", checkinType, null));
    }

    /** The reservation (this one, or the one of this version's series), marked for deletion when it is saved. */
    public Versionable cancelCheckout() {
        if (!isNew) {
            resolve();
            ObjectRecord reservation = (ObjectRecord) rec.get("Reservation");
            if (reservation == null) {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_RESERVED, new Object[] { rec.getId() });
            }
            if (reservation != rec) {
                EngineObjectImpl h = engine().handle(reservation, false);
                h.delete();
                return (Versionable) h;
            }
        }
        delete();
        return this;
    }

    public void promoteVersion() {
        actions.add(new Action("promote", null, null));
    }

    public void demoteVersion() {
        actions.add(new Action("demote", null, null));
    }

    public void changeState(LifecycleChangeFlags flags) {
        actions.add(new Action("changeState", flags, null));
    }

    public void takeFederatedOwnership() {
        actions.add(new Action("takeOwnership", null, null));
    }

    /** The status of the newest publish request made from this document, or null when there is none. */
    public PublishingStatus getPublicationStatus() {
        resolve();
        List requests = rec.store.select("PublishRequest", "InputDocument", rec);
        ObjectRecord newest = null;
        for (int i = 0; i < requests.size(); i++) {
            ObjectRecord r = (ObjectRecord) requests.get(i);
            if (newest == null || ((java.util.Date) r.get("DateCreated")).after((java.util.Date) newest.get("DateCreated"))) {
                newest = r;
            }
        }
        Integer status = newest == null ? null : (Integer) newest.get("PublishingStatus");
        return status == null ? null : PublishingStatus.getInstanceFromInt(status.intValue());
    }

    public PublishRequest publish(PublishTemplate template, String publishOptions) {
        return newPublishRequest(template, null, publishOptions);
    }

    public PublishRequest republish(Document publication, String publishOptions) {
        return newPublishRequest(null, publication, publishOptions);
    }

    /** A new publish request for this document; it is stored when the caller saves it. */
    private PublishRequest newPublishRequest(PublishTemplate template, Document publication, String options) {
        resolve();
        PublishRequest pr = (PublishRequest) engine().create(getObjectStore(), "PublishRequest", null, "PublishRequest");
        pr.getProperties().putValue("InputDocument", this);
        pr.getProperties().putValue("PublishTemplate", template);
        pr.getProperties().putValue("OutputDocument", publication);
        pr.getProperties().putValue("PublishOptions", options);
        pr.getProperties().putValue("PublishingStatus", Integer.valueOf(PublishingStatus.IN_PROGRESS.getValue()));
        pr.getProperties().putValue("RetryCount", Integer.valueOf(0));
        return pr;
    }
}
