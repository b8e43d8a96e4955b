/*
 * Declares three callbacks, each given a Date, for date-time, date-only and time-only changes.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import java.util.Date;
import java.util.EventListener;

public interface WcmDateTimeChangeListener extends EventListener{
	
	public void dateTimeChanged(Date date);
	public void dateChanged(Date date);
	public void timeChanged(Date date);
}
