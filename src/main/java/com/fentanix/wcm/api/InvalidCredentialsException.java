package com.fentanix.wcm.api;

/**
The InvalidCredentialsException is thrown in the event methods are used without the proper credentials
*/
public class InvalidCredentialsException extends BaseRuntimeException{
	public InvalidCredentialsException(){
	}
	
	/**
	 * Passes msg up unchanged; the empty constructor gives no message.
	 */
	public InvalidCredentialsException(String msg){
		super(msg);
	}
}
