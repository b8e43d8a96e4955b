package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.BaseException;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PublishTemplate;
import com.fentanix.wcm.api.ReadableMetadataObject;

import java.util.Iterator;

/**
 * Store the properties of a publish template in an object for easy access.
 * These are those properties that are commonly needed by clients.
 */
public class VerbosePublishTemplate
{
    /**
     * Cached copies of template properties. Only getId and getPublishTemplate read the wrapped
     * template directly.
     */
    private String name;
    private String description;
    private boolean isReserved;
    private boolean isReservation;
    private boolean isCurrentVersion;
    private PublishTemplate pubTempl;
    private VerbosePublishTemplate reservation;

    /**
     * Construct a verbose publish template from a plain old publish template, gathering all of 
     * the properties we might need into the verbose publish template instance.
     */
    public VerbosePublishTemplate( 
        PublishTemplate pubTempl)
        throws BaseException
    {
        initialize( pubTempl);
    }

    /**
     * Initialize a verbose publish template instance.
     */
    public void initialize(
        PublishTemplate pubTempl)
        throws BaseException
    {
        // clear drops any cached reservation, so getReservation fetches it again for the new
        // template.
        clear();
        this.pubTempl = pubTempl;
        loadProps();
    }

    /**
     * Retrieve the name of this publish template.
     */
    public String getName()
    {
        return name;
    }


    public String getId()
    {
        return pubTempl.getId();
    }

    public PublishTemplate getPublishTemplate()
    {
        return pubTempl;
    }

    /**
     * Did they check this thing out, or did they just forget to uncheck it?
     */
    public boolean getIsReserved()
    {
        return isReserved;
    }

    /**
     * Is this a reservation of another publish template?
     */
    public boolean getIsReservation()
    {
        return isReservation;
    }

    /**
     * Retrieve the value of the IsCurrentVersion setting.
     */
    public boolean getIsCurrentVersion()
    {
        return isCurrentVersion;
    }

    /**
     * Return the description given for this publish template.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * If this is a reservation publish template, return this. If there is a reservation
     * version of this publish template, return a verbose publish template for that version.
     * If there is no reservation version of this publish template then return null.
     */
    public VerbosePublishTemplate getReservation()
        throws BaseException
    {
        // A template that is itself a reservation is returned as its own reservation.
        if( isReservation  )
        {
            return this;
        }

        // The reservation is fetched once and cached until the next clear. When the template is
        // neither reserved nor a reservation, null is returned.
        if( isReserved  
            && reservation == null )
        {
            PublishTemplate apiRes = (PublishTemplate)pubTempl.getReservation();
            reservation = new VerbosePublishTemplate(apiRes);
        }
        return reservation;
    }

    /**
     * Update this verbose publish template with the least amount of pain possible.  If the passed-in
     * bool is true, we include a refresh of the publish template itself.
     */
    public void refresh( 
        boolean refreshPubTempl)
        throws BaseException
    {
        // Clearing first discards the cached reservation, so it is looked up again after the
        // reload.
        this.clear();
        if( refreshPubTempl )
        {
            // Only a ReadableMetadataObject can refresh. Any other template type skips that step
            // and reloads from the object as it stands.
            try
            {
                ((ReadableMetadataObject)pubTempl).refresh();
            }
            catch( ClassCastException c)
            {
                // Don't need to do anything here, really.
            }
        }
        loadProps();
    }

    // Reset the variables to undefined.

    private void clear()
    {
        name = null;
        description = null;
        isReserved = false;
        isReservation = false;
        isCurrentVersion = false;
        reservation = null;
    }

    // Update ourselves from a fresh view of the typed object.

    private void loadProps()
        throws BaseException
    {
        Properties propList = null;

        // Only these five names are requested. Below they are matched case-insensitively, since
        // compareToIgnoreCase returns 0 on a match.
        propList = pubTempl.getProperties( new String[]{ "DocumentTitle", 
            "Description", 
            "IsReserved", 
            "VersionStatus",
            "IsCurrentVersion" });

        Iterator it = propList.iterator();
        Boolean isReservedBool = null;
        Boolean isReservationBool = null;
        Boolean isCurrentVersionBool = null;
        Boolean reservationProp = null;
        while( it.hasNext() )
        {
            Property tempProp = (Property)it.next();
            if( tempProp.getName().compareToIgnoreCase( "DocumentTitle" ) == 0 )
            {
                name = (String)tempProp.getValue();
            }
            else
            if( tempProp.getName().compareToIgnoreCase( "Description" ) == 0 )
            {
                description = (String)tempProp.getValue();
            }
            else
            if( tempProp.getName().compareToIgnoreCase( "IsReserved" ) == 0 )
            {
                isReservedBool = (Boolean)tempProp.getValue();
            }
            else
            if( tempProp.getName().compareToIgnoreCase( "VersionStatus" ) == 0 )
            {
                // Presence is recorded apart from the value, because isReservation stays false
                // from clear unless the status is 3.
                reservationProp = Boolean.TRUE;
                int intValue = tempProp.getIntValue();
                // Version status 3 marks a reservation.
                if( intValue == 3 )
                {
                    isReservation = Boolean.TRUE;
                }
            }
            else
            if( tempProp.getName().compareToIgnoreCase( "IsCurrentVersion" ) == 0 )
            {
                isCurrentVersionBool = (Boolean)tempProp.getValue();
            }
        }

        // Check that the needed properties came back.
        if( isReservedBool != null )
        {
            // IsReserved, VersionStatus and IsCurrentVersion must all come back, or a
            // RuntimeException is thrown after name and description have already been set.
            // DocumentTitle and Description may be missing.
            isReserved = isReservedBool.booleanValue();
        }
        else
        {
            throw new RuntimeException( 
                "IsReserved property not returned!");
        }
        if( reservationProp == null )
        {
            throw new RuntimeException( 
                "IsReservation property not returned!");
        }
        if( isCurrentVersionBool != null )
        {
            isCurrentVersion = isCurrentVersionBool.booleanValue();
        }
        else
        {
            throw new RuntimeException( 
                "IsCurrentVersion property not returned!");
        }
    }
}
