/*
 * Builds the client-side object for a referential containment relationship by handing the base
 * object to the superclass. It then tags the object with the serialization type
 * "ReferentialContainmentRelationship" and logs entry and exit.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.ReferentialContainmentRelationship;

/**The ReferentialContainmentRelationship implementation. */

public class ReferentialContainmentRelationshipImpl extends BaseObjectImpl implements ReferentialContainmentRelationship {

        /** The logger. */
    private static final Logger logger = Logger.getLogger(ReferentialContainmentRelationshipImpl.class);

        /**
         * Low-level constructor. Call the machinery context (finish creation).
         */
    protected ReferentialContainmentRelationshipImpl (BaseObjectImpl boi) {
        super(boi);
        if (logger.isDebugEnabled()) logger.debug("[enter] ReferentialContainmentRelationshipImpl BaseObjectImpl:<" + boi + ">");
        else logger.info("[enter] ReferentialContainmentRelationshipImpl");
        // Unlike RealmImpl, no properties are added to the cache here; only the serialization type
        // is set.
        setSerializationObjectType("ReferentialContainmentRelationship");
        logger.info("[exit] ReferentialContainmentRelationship Impl");
    }

}
