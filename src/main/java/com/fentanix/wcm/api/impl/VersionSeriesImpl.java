/*
 * Represents a version series as a BaseDocumentImpl built from a BaseObjectImpl and tagged for
 * serialization as "VersionSeries", with its name taken from its id.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.VersionSeries;

public class VersionSeriesImpl extends BaseDocumentImpl implements VersionSeries
{

    protected VersionSeriesImpl(BaseObjectImpl boi)
    {
        super(boi);
        String msg = "[enter] VersionSeriesImpl";
        if (logger.isDebugEnabled()) {
            logger.debug(msg + " BaseObjectImpl:<" + boi + ">");
        }
        else {
            logger.info(msg);
        }
        setSerializationObjectType("VersionSeries");
        logger.info("[exit] VersionSeriesImpl");
    }

    /**
     * No separate name is stored, so getName simply returns getId().
     */
    public String getName()
    {
        logger.info("[getter] getName");
        // name is the same as id for a version series
        return getId();
    }
    
    private static final Logger logger = Logger.getLogger(VersionSeriesImpl.class);
}
