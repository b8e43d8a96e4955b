package com.fentanix.wcm.toolkit.server.util.webcontent.base;

import com.fentanix.ecm.wcm.api.Section;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.api.VersionableObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Provides the client data provider a base ServerObject that represents a WCM content item.
 * This base acts as facade for Document and Section.
 *   Extends ServerObject and ComponentReferenceContainer.
 */
public abstract class ContentItem extends ComponentReferenceContainer
{
    protected Document propdescsXML;
    protected String[] propdescsProperties;
    protected Section reservationObject;

    protected abstract void clearCache(String objectId, Object containers);
    protected abstract void reInitializeServerObject(String objectId, boolean refresh);
    protected ContentItem(Locale locale, Section item, ClassDescription classDescription, String siteID)
    {
        super(locale, item, siteID);
        propdescsProperties = null;
        reservationObject = null;
        wcmClassDesc = classDescription;
    }

    protected ContentItem(Locale locale, ClassDescription classDescription) throws Exception
    {
        super(locale, classDescription);
        propdescsProperties = null;
        reservationObject = null;
        // An item built from a class description alone has no stored object yet and is flagged as
        // new.
        newItem = true;
    }

    /**
     * Checks if the contained object has a pending new item protocol
     * 
     * @return true if pending new item protocol, false otherwise
     */
    protected boolean isNewItem()
    {
        return newItem;
    }

    public String getReservationID()
        throws Exception
    {
        String returnValue = null;

        // This never returns null. It throws when there is no section or the section has no
        // reservation.
        Section section = getSection();
        VersionableObject vo = null;
        if (section != null)
        {
            vo = section.getReservation();
        }
        if (vo != null)
        {
            returnValue = vo.getId();
        }
        else
        {
            throw new WcmException("toolkit.ContentItem.reservationUnavailable", "A reservation object for {0} is not avialable", wcmObjectID);
        }
        return returnValue;
    }

    private Section getReservation()
    {
        Section returnValue = null;
        if (isReservation())
        {
            returnValue = reservationObject;
        }
        return returnValue;
    }

    public String doCheckout()
    {
        String reservationId = null;
        // Checkout happens only when this is not already a reservation. Cache entries for the
        // original object's containers are cleared before this object is re-initialized on the
        // reservation.
        if (!isReservation())
        {
            Section section = getSection();
            if (section != null)
            {
                reservationObject = (Section) section.checkout();
                clearCache(wcmObjectID, section.getContainers());
            }
        }
        if (reservationObject != null)
        {
            initializeServerObject(reservationObject, getSiteID());
            // Returns null when there was no section to check out.
            reservationId = reservationObject.getId();
        }
        return reservationId;
    }

    public void doCheckin(boolean minorVersion)
        throws WcmException
    {
        Section section = getReservation();
        if (section != null)
        {
            // The cache is cleared for the current version before check-in. The series is
            // refreshed afterwards so getCurrentVersion returns the newly checked-in version,
            // which this object is then re-initialized on.
            VersionSeries versionSeries = section.getVersionSeries();
            com.fentanix.wcm.api.Document item = versionSeries.getCurrentVersion();
            clearCache(item.getId(), item.getContainers());
            section.checkin(false, minorVersion);
            versionSeries.refresh();
            reInitializeServerObject(versionSeries.getCurrentVersion().getId(), true);
        }
        else
        {
            // This throws, so in that case the reservation is not cleared below.
            throwNotCheckedOut();
        }
        reservationObject = null;
    }

    public void doCancelCheckout()
        throws WcmException
    {
        Section section = getReservation();
        if (section != null)
        {
            // After cancelling, this object is re-initialized on the version that was current
            // before, without a refresh.
            com.fentanix.wcm.api.Document item = section.getVersionSeries().getCurrentVersion();
            clearCache(item.getId(), item.getContainers());
            section.cancelCheckout();
            reInitializeServerObject(item.getId(), false);
        }
        else
        {
            throwNotCheckedOut();
        }
        reservationObject = null;
    }

    public void doDelete(boolean allVersions)
    {
        Section section = getSection();
        // Cache entries are cleared before delete, while the section's containers can still be
        // read.
        clearCache(wcmObjectID, section.getContainers());
        section.delete(allVersions);
    }

    /**
     * Throws a WcmException object indicating the the requested object is not availble for edit(checked out).
     */
    private void throwNotCheckedOut()
        throws WcmException
    {
        throw new WcmException(locale, "toolkit.ContentItem.notCheckedOut", "Object {0} is not a reservation.", wcmObjectID);
    }

    /**
     * Checks if the contained object is a document reservation (checked out). This method attempts to cache a
     * reservation object.
     * 
     * @return true if reservation object, false otherwise
     */
    public boolean isReservation()
    {
        // A cached reservation answers at once. Otherwise the section is inspected, and it is
        // cached only if it proves to be a reservation.
        boolean isReservation = reservationObject != null;
        if (!isReservation)
        {
            Section section = getSection();
            if (section != null)
            {
                try
                {
                    // A missing VersionStatus property counts as not a reservation rather than as
                    // an error.
                    int versionStatus = section.getPropertyIntValue("VersionStatus");
                    // version status 3 marks a reservation
                    isReservation = (versionStatus == 3);
                    if (isReservation)
                    {
                        // Now set the reservation object.
                        reservationObject = section;
                    }
                }
                catch (PropertyNotFoundException pnfe)
                {
                    // not a reservation
                }
            }
        }
        return isReservation;
    }

    /**
     * Gets the propertydescriptions xml.
     * @return Property Descriptions xml.
     */

    public Document getPropdescsXML()
        throws IOException, SAXException, ParserConfigurationException
    {
        // Reusing the last requested property names keeps the cached document.
        return getPropdescsXML(this.propdescsProperties);
    }

    /**
     * Gets the propertydescriptions xml.
     * @param properties names of specific properties to return
     * @return Property Descriptions xml.
     */

    public Document getPropdescsXML(String[] properties)
        throws IOException, SAXException, ParserConfigurationException
    {

        // If the input properties array is not the same, clear out the cache first.
        if (this.propdescsProperties != properties)
        {
            // The comparison is by reference, so a different array holding the same names still
            // discards the cache. The cache is discarded only when a class description exists.
            this.propdescsProperties = properties;
            if (wcmClassDesc != null)
            {
                this.propdescsXML = null;
            }
        }
        // Get the property descriptions if an internal object reference
        // exists but no cache has been set.
        if (this.propdescsXML == null && wcmClassDesc != null)
        {
            // The descriptions are loaded for the stored property names, and only when a class
            // description is available.
            this.propdescsXML = WcmXMLUtil.getDocumentFromString(wcmClassDesc.getPropertyDescriptionsXML(this.propdescsProperties,
                    true));
        }
        return this.propdescsXML;
    }
}
