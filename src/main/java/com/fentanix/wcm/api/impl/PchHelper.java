/*
 * Records how long RPC calls took, grouped by object, then method, then success or failure, in one
 * shared listener created when the class loads.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.pch.Accumulator;
import com.fentanix.pch.Container;
import com.fentanix.pch.Event;
import com.fentanix.pch.Listener;
import com.fentanix.pch.PCHeventClass;

public class PchHelper {
	
	static private Listener l = null;
	static {
		// If creating the listener throws anything, l stays null and every logRpcDuration call
		// returns at once.
		try {
			l = new Listener (Util.getBuzzName(), Util.getBuzzVersion());
		}
		catch (Throwable t) {
		}
	}
	
	
	static void logRpcDuration (String object, String method, long durationMs, boolean success) {
		
		if (l==null) return;
		
		Container c = l.lookupContainer (object);
		
		Event e =  c.lookupEvent (PCHeventClass.RPC, method);
		
		String whatHappened = success ? "success" : "failure";
		
		Event sorf = e.lookupEvent(whatHappened, true);
		
		Accumulator duration  = sorf.lookupAccumulator("duration");
		// Scales milliseconds by 1,000,000 to nanoseconds, so 5 ms is recorded as 5,000,000.
		duration.recordValue (durationMs * 1000000, true);
	}

}
