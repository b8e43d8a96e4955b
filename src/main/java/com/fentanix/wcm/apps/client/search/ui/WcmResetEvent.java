/*
 * An EventObject subclass that adds no data; listeners receive only its source.
 */
package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventObject;

public class WcmResetEvent extends EventObject {
	
	public WcmResetEvent( Object source ) {
		super( source );
	}

}
