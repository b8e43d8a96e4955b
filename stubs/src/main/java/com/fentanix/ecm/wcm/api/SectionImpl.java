// Part of the web content API stand-in: a section, that is a repository document of the site's
// object store with its web content data (layout and reference values) kept in the server's memory.
// Checking out gives a section for the reservation with a copy of the data.
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.collection.ReferenceValues;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.DocumentImpl;

class SectionImpl extends DocumentImpl implements Section
{
    Site site;
    ContentData data;

    SectionImpl(Site site, ContentData data)
    {
        super(new BaseObjectImpl(data.id, "", 1, site.getCeObjectStore(), null, null));
        this.site = site;
        this.data = data;
    }

    public int getObjectType()
    {
        return data.objectType;
    }

    public String getName()
    {
        try
        {
            return getPropertyStringValue("DocumentTitle");
        }
        catch (PropertyNotFoundException e)
        {
            return getId();
        }
    }

    public Document checkout()
    {
        Document reservation = super.checkout();
        ContentData copy = data.copy(reservation.getId());
        WcmRegistry.putContent(copy);
        return site.wrap(copy);
    }

    public void cancelCheckout()
    {
        Document reservation = getReservation();
        super.cancelCheckout();
        if (reservation != null)
            WcmRegistry.removeContent(data.objectStoreId, reservation.getId());
    }

    public void delete(boolean allVersions)
    {
        super.delete(allVersions);
        WcmRegistry.removeContent(data.objectStoreId, data.id);
    }

    public Layout getLayout()
    {
        return ContentSupport.getLayout(site, data);
    }

    public void setLayout(Layout layout)
    {
        ContentSupport.setLayout(data, layout);
    }

    public ReferenceValue getReferenceValueById(String referenceDefinitionId)
    {
        return ContentSupport.getReferenceValue(site, data, referenceDefinitionId, null);
    }

    public ReferenceValue getReferenceValueByName(String referenceDefinitionName)
    {
        return ContentSupport.getReferenceValue(site, data, null, referenceDefinitionName);
    }

    public ReferenceValues getReferenceValues()
    {
        return ContentSupport.getReferenceValues(site, data);
    }

    public void setReferenceValues(ReferenceValues values)
    {
        ContentSupport.setReferenceValues(data, values);
    }

    public String getReferenceValuesXML()
    {
        return ContentSupport.getReferenceValuesXML(site, data);
    }
}
