// Stand-in for the web content API's DateUtil: checks the release and expiration dates of web
// content against the minimum lifetime of the web content configuration (see WcmSession).
package com.fentanix.ecm.wcm.api.util;

import com.fentanix.ecm.wcm.api.WcmSession;

import java.util.Date;

public class DateUtil
{
    /** The release date that means "when approved" (1900-01-01T00:00:00Z). */
    public static final Date ON_APPROVAL = new Date(-2208988800000L);

    /** The minimum lifetime in minutes. */
    public static int getMinimumLifetime()
    {
        return WcmSession.getMinimumLifetime();
    }

    /**
     * 0 when the dates are valid; -2 a release date in the past, -3 an expiration date in the past,
     * -1 an expiration date before the release date, -4 a lifetime shorter than the minimum. A null
     * date is not checked; the ON_APPROVAL release date is not checked against the time.
     */
    public static int validate(Date releaseDate, Date expirationDate)
    {
        Date now = new Date();
        boolean onApproval = ON_APPROVAL.equals(releaseDate);
        if (releaseDate != null && !onApproval && releaseDate.before(now))
            return -2;
        if (expirationDate != null && expirationDate.before(now))
            return -3;
        if (releaseDate != null && !onApproval && expirationDate != null)
        {
            if (expirationDate.before(releaseDate))
                return -1;
            if ((expirationDate.getTime() - releaseDate.getTime()) / 60000 < getMinimumLifetime())
                return -4;
        }
        return 0;
    }
}
