/*
 * Common contract for property editor controls: reading and writing the value, validating it into
 * a WcmException, reporting multi-line and modified state, and managing editing-stopped listeners.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.toolkit.util.WcmException;

/**
 * Interface methods that controls for property pages must implement.
 */
public interface WcmUIComponent {

	public Object getValue();

	public void setValue(Object objValue) throws WcmException;
	
	public WcmException validateValue();
	
	public boolean isMultiLine();

	public boolean isModified();

	public void addEditingStoppedListener(WcmCtrlfActionListener listener);

	public void removeEditingStoppedListener(WcmCtrlfActionListener listener);
}
