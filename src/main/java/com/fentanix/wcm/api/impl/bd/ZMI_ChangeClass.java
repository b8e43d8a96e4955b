package com.fentanix.wcm.api.impl.bd;

import com.fentanix.wcm.api.impl.Logger;

/**
 * ChangeClass
 * 
 * Changes the class of the current wrapped object; handled by the
 * SetProperties implementation.
 */
public class ZMI_ChangeClass extends ZMI_SetProperties {
	public ZMI_ChangeClass(Logger logger) {
		super(logger);
	}
}
