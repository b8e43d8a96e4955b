/*
 * Scrollable, word-wrapping text area that edits a multi-valued string property as one line per
 * value. setValue lays a Values list out with newline separators and records the resulting text as
 * the baseline for isModified, while getValue and validateValue work on the whole text as one
 * string.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.apps.client.util.WcmCtrlfActionListener;
import com.fentanix.wcm.apps.client.util.api.VerbosePropertyDescription;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.EventListenerList;

/**
 * Control for editing string MV property.
 */
public class WcmTextAreaPanel extends JPanel implements WcmUIComponent, ActionListener {
	protected VerbosePropertyDescription data;
	private JTextArea textArea;
	private Object value;
	private String curValue = new String("");
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Constructor.
	 */
	public WcmTextAreaPanel(VerbosePropertyDescription theData) {
		data = theData;
		setLayout(new BorderLayout());
		textArea = new JTextArea(3, 15);

		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
	
		add(new JScrollPane(textArea), BorderLayout.CENTER);
	}

	/**
	 * Get the value in JTextAreaCtrl.
	 */
	public Object getValue() {
		return textArea.getText();
	}

	/**
	 * Null input leaves the area untouched; a type other than String or Values clears the area and
	 * sets the baseline to empty text.
	 */
	public void setValue(Object objValue) throws WcmException {
		if (objValue != null){
			textArea.setText("");
			if(objValue instanceof String)
				textArea.append(objValue.toString());
			else if(objValue instanceof Values){
				Values values = (Values)objValue;
				// A newline goes before every value but the first, so values A, B and C become A,
				// newline, B, newline, C with no trailing newline.
				for (int i = 0; i < values.size(); i++) {
					if (i > 0) textArea.append("\n");
					textArea.append(values.get(i).toString());
				}
			}
			curValue = textArea.getText();
		}
	}

	public WcmException validateValue() {
		String value = textArea.getText();
		String strValue = value.toString();
		// The length limit is applied to the whole text, newlines included, not to each line.
		return WcmCtrlFactoryUtil.checkStringLength(data, strValue);
	}

	/**
	 * Returns true for multi-value property controls.
	 */
	public boolean isMultiLine() {
		return true;
	}	

	public boolean isModified(){
		String value = textArea.getText();
		return !value.equals(curValue);
	}

	public String toString() {
		return WcmCtrlFactoryUtil.toString(getClass().getName(), data);
	}	

	/**
	 * Disabling makes the area read-only with the panel's current background colour; enabling
	 * restores the look-and-feel text area background and editing.
	 */
	public void setEnabled(boolean enabled) {
		if ( enabled ) {
			super.setEnabled(true);
			textArea.setBackground(javax.swing.UIManager.getColor("TextArea.background"));
			textArea.setEditable(true);
		}
		else {
			textArea.setBackground(new Color(getBackground().getRGB()));
			textArea.setEditable(false);
		}
	}

	public void addEditingStoppedListener(WcmCtrlfActionListener listener) {
		listenerList.add(WcmCtrlfActionListener.class, listener);
	}
	
	public void removeEditingStoppedListener(WcmCtrlfActionListener listener) {
		listenerList.remove(WcmCtrlfActionListener.class, listener);
	}

	public void actionPerformed (ActionEvent evt) {
		WcmCtrlFactoryUtil.fireEditingStopped(listenerList, textArea, evt);
	}
}
