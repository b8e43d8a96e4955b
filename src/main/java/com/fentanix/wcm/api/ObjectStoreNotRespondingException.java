/*
 * Exception type whose two constructors pass nothing or a message on to BaseRuntimeException.
 */
package com.fentanix.wcm.api;

public class ObjectStoreNotRespondingException extends BaseRuntimeException {

	public ObjectStoreNotRespondingException() {
		super();
	}
	
	public ObjectStoreNotRespondingException(String s) {
		super(s);
	}
	
}
