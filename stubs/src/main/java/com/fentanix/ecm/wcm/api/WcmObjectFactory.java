// Stand-in for the web content API's WcmObjectFactory: opens web content sessions and makes empty
// collections.
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.collection.ReconvertRequests;
import com.fentanix.ecm.wcm.api.collection.ReferenceValues;
import com.fentanix.wcm.api.Session;

import java.util.Locale;
import java.util.TimeZone;

public class WcmObjectFactory
{
    /**
     * A session for the user over the user's repository session, which already carries the
     * credentials; password, application id and credential tag are not needed again.
     */
    public static WcmSession getWcmSession(String user, String password, String applicationId, String credentialTag,
            Locale locale, TimeZone timeZone, Session session)
    {
        return new WcmSession(session, user, locale, timeZone);
    }

    public static ReferenceValues getReferenceValues()
    {
        return new ReferenceValues();
    }

    public static ReconvertRequests getReconvertRequests()
    {
        return new ReconvertRequests();
    }
}
