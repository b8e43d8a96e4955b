/*
 * Annotation object built by wrapping an existing BaseObjectImpl and tagged with the serialization
 * type Annotation, whose content setter passes the stream to the inherited setContent with both
 * extra flags false.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Annotation;
import com.fentanix.wcm.api.TransportInputStream;

public class AnnotationImpl extends BaseDocumentImpl implements Annotation {

	protected AnnotationImpl(BaseObjectImpl boi) {
		super(boi);
		if (logger.isDebugEnabled()) {
			logger.debug("[enter] AnnotationImpl BaseObjectImpl:<" + boi + ">");
		} else {
			logger.info("[enter] AnnotationImpl");
		}
		setSerializationObjectType("Annotation");
		logger.info("[exit] Annotation Impl");
	}

	/**
	 * @see com.fentanix.wcm.api.Annotation#setContent(TransportInputStream)
	 */
	public void setContent(TransportInputStream content) {
		super.setContent(content, false, false);
	}

	private static final Logger logger = Logger.getLogger(AnnotationImpl.class);

}
