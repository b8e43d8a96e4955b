/*
 * Proxy for a dynamic referential containment relationship that adds only a VersionSeries accessor
 * to the behaviour inherited from BaseObjectImpl.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.DynamicReferentialContainmentRelationship;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.VersionSeries;

import java.util.Locale;

public class DynamicReferentialContainmentRelationshipImpl extends BaseObjectImpl implements DynamicReferentialContainmentRelationship
{
    /**
     * Protected constructor.
     */
    protected DynamicReferentialContainmentRelationshipImpl(BaseObjectImpl boi)
    {
        super(boi);
        if(logger.isDebugEnabled())
            logger.debug("[enter] DynamicReferentialContainmentRelationshipImpl BaseObjectImpl:<" + boi + ">");
        else
            logger.info("[enter] DynamicReferentialContainmentRelationshipImpl");
        
        setSerializationObjectType("DynamicReferentialContainmentRelationship");
        logger.info("[exit] DynamicReferentialContainmentRelationship Impl");
    }
    
    /**
     * Returns the parent version series of this object.
     *
     * @return the parent version series
     */
    public VersionSeries getVersionSeries()
    {
        if(logger.isDebugEnabled())
            logger.debug("[getter] getVersionSeries");
        else
            logger.info("[getter] getVersionSeries");
        
        // A PropertyNotFoundException from getPropertyValue is logged and replaced by the
        // exception from ExceptionUtil.propertyDisaster, built with the session locale, so callers
        // never see the checked exception.
        try
        {
            // The cast assumes the VersionSeries property holds a VersionSeries, and any other
            // value type raises ClassCastException.
            return (VersionSeries) getPropertyValue("VersionSeries");
        }catch(PropertyNotFoundException e){
            // The locale comes from casting getSession() to SessionImpl, so this error path needs
            // the session to be that implementation.
            Locale locale = ((SessionImpl)getSession()).getLocale();
            ExceptionUtil.logCatch(e);
            throw ExceptionUtil.propertyDisaster("DynamicReferentialContainmentRelationship", "VersionSeries", locale);
        }
    }
    
    private static final Logger logger = 
        Logger.getLogger(DynamicReferentialContainmentRelationshipImpl.class);
    
}
