/*
 * Text field that edits a single string-like property value and notifies editing-stopped listeners
 * when the user presses Enter, since it registers itself as its own action listener. getValue
 * normalises GUID text, validateValue checks it by property data type, and setValue shows an
 * incoming value and records it as the baseline for isModified. An optional folder flag adds a
 * folder-name check to string validation.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.ae.util.bidi.BiDiOrientation;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.PropertyUtil;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

/**
 * This class is a JTextField with fireEditingStopped capability
 **/
class WcmStringTextField extends JTextField implements WcmUIComponent, ActionListener
{
	protected VerbosePropertyDescription data;
	private EventListenerList listenerList = new EventListenerList();
	private String curValue = new String("");
	private boolean isFolderObj;

	public WcmStringTextField(VerbosePropertyDescription propertyDescr){
		data = propertyDescr;
		addActionListener(this);
	}

	public WcmStringTextField(VerbosePropertyDescription propertyDescr, boolean isFldrObj){
		data = propertyDescr;
		isFolderObj = isFldrObj;
		addActionListener(this);
	}

	public Object getValue(){
		// Data type 5 is a GUID: trim spaces and wrap a bare 36-char GUID in braces
		if (data.getDataType() == Property.TYPE_GUID) {
			String strVal = getText();
			if ((strVal != null) && (strVal.length() > 0)) {
				StringBuffer strBuf = new StringBuffer(strVal);
				// Only space characters are trimmed, not tabs: the first loop counts leading
				// spaces and deletes them, the second counts trailing ones and truncates; two
				// leading and one trailing space around 36 characters leave exactly 36, which then
				// gain braces to make 38.
				int cnt = 0, len, i;
				for (i = 0, len = strBuf.length(); ((i <= len-1) && 
				                                    (strBuf.charAt(i) == ' ')); i++) cnt++;
				if ((cnt > 0) && (len > 0)) strBuf.delete(0, cnt);
				for (cnt = 0, len = strBuf.length(), i = len-1; ((i >= 0) && 
				                                                 (strBuf.charAt(i) == ' ')); i--) cnt++;
				if ((cnt > 0) && (len > 0)) strBuf.setLength(len - cnt);
				if (strBuf.length() == 36) {
					strBuf.insert(0, '{');
					strBuf.append('}');
					return strBuf.toString();
				}
			}
		}
		// Text that is empty or not 36 characters after trimming is returned exactly as typed,
		// spaces included.
		return getText().toString();
	}
	
	// Strings (type 8) on folder objects also get a folder name check
	public WcmException validateValue() {
		// Validation runs on the normalised getValue text, so a bare GUID is checked in its braced
		// form.
		String value = getValue().toString();

		if (data.getDataType() == Property.TYPE_STRING) 
		{
			WcmException err = null;
			if (isFolderObj) 
			    err = WcmCtrlFactoryUtil.checkFolderName(data, value);
			
			// The length check runs only when the folder-name check passed, so at most one error
			// is returned.
			if (err == null) 
			    err = WcmCtrlFactoryUtil.checkStringLength(data, value);
			
			return err;
		} else if (data.getDataType() == Property.TYPE_GUID) {
			return WcmCtrlFactoryUtil.checkGUIDFormat(data, value);
		} else {
			return null;
		} 
	}

	/**
	 * A Value's content is cast to String directly; other objects are converted by
	 * PropertyUtil.getStringValue. A null argument changes neither the text nor the baseline.
	 */
	public void setValue(Object objValue) throws WcmException{
		if (objValue != null){
			if (objValue instanceof Value){
				Value value = (Value)objValue;
				String txt = (String)value.getValue();
				setText(txt);
			}
			else{
					String txt =  PropertyUtil.getStringValue(objValue, false);

					// Format the path with BiDiOrientation if the symbolic name is "PathName".
					if( data.getSymbolicName().equals("PathName") )
						txt = BiDiOrientation.formatPath(txt);
					setText(txt);
			}
			// The baseline is the displayed text, including any path formatting, so isModified is
			// false right after this call.
			curValue = getText();
		}
	}

	public boolean isMultiLine(){
		return false;
	}

	public boolean isModified(){
		String value = getText();
		return !value.equals(curValue);
	}

	public String toString() {
		return WcmCtrlFactoryUtil.toString(getClass().getName(), data);
	}

	public void addEditingStoppedListener(WcmCtrlfActionListener listener){
		listenerList.add(WcmCtrlfActionListener.class, listener);
	}

	public void removeEditingStoppedListener(WcmCtrlfActionListener listener){
		listenerList.remove(WcmCtrlfActionListener.class, listener);
	}

	public void actionPerformed (ActionEvent evt) {
		WcmCtrlFactoryUtil.fireEditingStopped(listenerList, this, evt);
	}
}
