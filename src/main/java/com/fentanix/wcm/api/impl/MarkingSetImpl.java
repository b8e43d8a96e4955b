/*
 * Builds a marking-set object from the state of an existing BaseObjectImpl and tags it with its
 * own serialization type, logging entry and exit around the work.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.MarkingSet;

public class MarkingSetImpl
      extends	BaseObjectImpl
      implements MarkingSet, SessionAware {

//================================================================================================
//  Class Members
//================================================================================================

// Logger...
	@SuppressWarnings("deprecation")
	private final static Logger logger = Logger.getLogger(MarkingSetImpl.class);

//================================================================================================
//  Constructor(s)
//================================================================================================

	/**	Constructs a <CODE>MarkingSetImpl</CODE> from the state of the given
	 *	<CODE>BaseObjectImpl</CODE>.
	 *
	 */


	protected MarkingSetImpl (BaseObjectImpl boi) {

		super(boi);

		// At debug level the source object is logged in full; otherwise only the constructor name
		// goes to the info log.
		if (logger.isDebugEnabled())
			logger.debug("[enter] "+"MarkingSetImpl"+" BaseObjectImpl:<"+boi+">");
		else logger.info("[enter] "+"MarkingSetImpl");

		// Runs after the super call, so this tag is the last type applied to the instance.
		setSerializationObjectType ("MarkingSet");

		logger.info("[exit] "+"MarkingSetImpl");

	}
};
