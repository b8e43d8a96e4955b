/*
 * Exposes an audit definition's four settings by reading the properties AuditFailure,
 * AuditSuccess, EventClassId and IncludeSubclassesRequested through the inherited property
 * accessors. Each getter logs its call and reads one property. On PropertyNotFoundException it
 * logs the cause and throws the exception built by ExceptionUtil.propertyDisaster from the
 * serialization type, property name and session locale. The constructor wraps an existing
 * BaseObjectImpl and sets the serialization type to AuditDefinition, which those errors then
 * report.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.AuditDefinition;
import com.fentanix.wcm.api.PropertyNotFoundException;

import java.util.Locale;

public class AuditDefinitionImpl extends BaseObjectImpl implements AuditDefinition {

	protected AuditDefinitionImpl(BaseObjectImpl boi) {
		super(boi);
		if (logger.isDebugEnabled()) {
			logger.debug("[enter] AuditDefinitionImpl BaseObjectImpl:<" + boi + ">");
		} else {
			logger.info("[enter] AuditDefinitionImpl");
		}
		setSerializationObjectType("AuditDefinition");
		logger.info("[exit] AuditDefinitionImpl");
	}

	/**
	 * @see com.fentanix.wcm.api.AuditDefinition#getAuditFailure()
	 */
	public boolean getAuditFailure() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getAuditFailure");
		} else {
			logger.info("[getter] getAuditFailure");
		}
		// The false default is never returned: the property read either assigns it or ends in the
		// throw below, with no fallback value.
		boolean bAuditFailure = false;
		try {
			bAuditFailure = getPropertyBooleanValue("AuditFailure");
		}
		catch (PropertyNotFoundException pnfe) {
			// The session locale is looked up only on failure and passed to propertyDisaster with
			// the object type and property name.
			Locale locale = ((SessionImpl) getSession()).getLocale();
			ExceptionUtil.logCatch(pnfe);
			throw ExceptionUtil.propertyDisaster(getSerializationObjectType(),
					"AuditFailure", locale);
		}
		return bAuditFailure;
	}

	/**
	 * @see com.fentanix.wcm.api.AuditDefinition#getAuditSuccess()
	 */
	public boolean getAuditSuccess() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getAuditSuccess");
		} else {
			logger.info("[getter] getAuditSuccess");
		}
		// Same read-or-throw pattern as getAuditFailure, for the AuditSuccess property.
		boolean bAuditSuccess = false;
		try {
			bAuditSuccess = getPropertyBooleanValue("AuditSuccess");
		}
		catch (PropertyNotFoundException pnfe) {
			Locale locale = ((SessionImpl) getSession()).getLocale();
			ExceptionUtil.logCatch(pnfe);
			throw ExceptionUtil.propertyDisaster(getSerializationObjectType(),
					"AuditSuccess", locale);
		}
		return bAuditSuccess;
	}

	/**
	 * @see com.fentanix.wcm.api.AuditDefinition#getEventClassId()
	 */
	public String getEventClassId() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getEventClassId");
		} else {
			logger.info("[getter] getEventClassId");
		}

		// The string is returned as getPropertyStringValue gives it, with no trimming or null
		// check here.
		String sEventClass = null;
		try {
			sEventClass = getPropertyStringValue("EventClassId");
		}
		catch (PropertyNotFoundException pnfe) {
			Locale locale = ((SessionImpl) getSession()).getLocale();
			ExceptionUtil.logCatch(pnfe);
			throw ExceptionUtil.propertyDisaster(getSerializationObjectType(),
					"EventClassId", locale);
		}
		return sEventClass;
	}

	/**
	 * @see com.fentanix.wcm.api.AuditDefinition#getIncludeSubclassesRequested()
	 */
	public boolean getIncludeSubclassesRequested() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getIncludeSubclassesRequested");
		} else {
			logger.info("[getter] getIncludeSubclassesRequested");
		}
		boolean bIncSubclasses = false;
		try {
			bIncSubclasses = getPropertyBooleanValue("IncludeSubclassesRequested");
		}
		catch (PropertyNotFoundException pnfe) {
			Locale locale = ((SessionImpl) getSession()).getLocale();
			ExceptionUtil.logCatch(pnfe);
			throw ExceptionUtil.propertyDisaster(getSerializationObjectType(),
					"IncludeSubclassesRequested", locale);
		}
		return bIncSubclasses;
	}

	private static final Logger logger = Logger.getLogger(AuditDefinitionImpl.class);

}
