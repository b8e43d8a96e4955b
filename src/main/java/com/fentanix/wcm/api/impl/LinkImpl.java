package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Link;

/**
 * This class represents a Link Object.
 * 
 */
public class LinkImpl extends BaseObjectImpl implements Link {

	/**
	 * The constructor for the <code>LinkImpl</code> class.
	 * 
	 * @param boi
	 *            The <code>BaseObjectImpl</code> that this Link is built on.
	 */
	protected LinkImpl(BaseObjectImpl boi) {
		super(boi);
		// Tags the serialized form of this object as a Link.
		setSerializationObjectType("Link");
	}

} // end class LinkImpl
