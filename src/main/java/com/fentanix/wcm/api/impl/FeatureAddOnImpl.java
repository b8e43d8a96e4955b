/*
 * Builds a FeatureAddOn from an existing BaseObjectImpl through the superclass constructor and
 * sets its serialization object type to FeatureAddOn.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.FeatureAddOn;

public class FeatureAddOnImpl extends BaseObjectImpl implements FeatureAddOn, SessionAware {

	protected FeatureAddOnImpl(BaseObjectImpl boi) {
		super(boi);
		// The text of boi is built only when debug logging is on; otherwise a shorter entry line
		// is logged at info level.
		if (logger.isDebugEnabled()) {
			logger.debug("[enter] FeatureAddOnImpl BaseObjectImpl:<" + boi
					+ ">");

		} else {
			logger.info("[enter] FeatureAddOnImpl");
		}

		setSerializationObjectType("FeatureAddOn");

		logger.info("[exit] FeatureAddOn Impl");
	}

	/**
	 * Set up logging
	 */
	private static final Logger logger = Logger
			.getLogger(FeatureAddOnImpl.class);

}
