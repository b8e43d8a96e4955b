package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text field for entering a time (format 0) or a date (format 1). The value is shown in the
 * default locale's medium style, and typed text is read in any of the locale's styles. A valid
 * entry is passed to the WcmDateTimeChangeListeners, a time as timeChanged and a date as
 * dateChanged, and after every change the WcmButtonStateListeners learn whether the editor holds
 * a value.
 */
public class WcmDateTimeEditor extends JTextField implements WcmDateTimeChangeListener {

	private static final int TIME_FORMAT = 0;
	private static final int DATE_FORMAT = 1;

	private int format = DATE_FORMAT;
	private Date date = null;
	/**
	 * While false the editor shows no value and getDate returns null; typing a valid value sets
	 * it again.
	 */
	private boolean initialized = true;
	/**
	 * Set while the text is written from the value, so that this is not read back as typing.
	 */
	private boolean updating = false;

	public WcmDateTimeEditor() {
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}
			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/**
	 * @param format 0 to edit a time, 1 to edit a date
	 */
	public void setDateTimeFormat(int format) {
		this.format = format;
		showDate();
	}

	public void initEditor(boolean initialized) {
		this.initialized = initialized;
		showDate();
	}

	public boolean isEditorInitialized() {
		return initialized;
	}

	/**
	 * Sets the value; it is shown only while the editor is initialized.
	 */
	public void initDate(Date date) {
		this.date = date;
		showDate();
	}

	/**
	 * @return the value shown, or null when the field is empty, not initialized or its text is
	 *         not a valid time or date
	 */
	public Date getDate() {
		return initialized ? date : null;
	}

	public void clear() {
		date = null;
		showDate();
	}

	public void addDateTimeChangeListener(WcmDateTimeChangeListener dateTimeListener) {
		listenerList.add(WcmDateTimeChangeListener.class, dateTimeListener);
	}

	public void addButtonStateListener(WcmButtonStateListener buttonStateListener) {
		listenerList.add(WcmButtonStateListener.class, buttonStateListener);
	}

	public void dateTimeChanged(Date date) {
		initDate(date);
	}

	/**
	 * A date picked elsewhere reaches only the date editor.
	 */
	public void dateChanged(Date date) {
		if (format == DATE_FORMAT)
			initDate(date);
	}

	public void timeChanged(Date date) {
		if (format == TIME_FORMAT)
			initDate(date);
	}

	private DateFormat getFormat(int style) {
		return (format == TIME_FORMAT) ? DateFormat.getTimeInstance(style) : DateFormat.getDateInstance(style);
	}

	private void showDate() {
		updating = true;
		setText((initialized && date != null) ? getFormat(DateFormat.MEDIUM).format(date) : "");
		updating = false;
		fireButtonStateChanged();
	}

	private void textChanged() {
		if (updating)
			return;
		String text = getText().trim();
		date = (text.length() > 0) ? parse(text) : null;
		if (date != null) {
			initialized = true;
			fireDateTimeChanged(date);
		}
		fireButtonStateChanged();
	}

	/**
	 * Tries the short, medium, long and full styles in turn; the whole text has to match one.
	 */
	private Date parse(String text) {
		int[] styles = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
		for (int i = 0; i < styles.length; i++) {
			DateFormat fmt = getFormat(styles[i]);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date parsed = fmt.parse(text, pos);
			if (parsed != null && pos.getIndex() == text.length())
				return parsed;
		}
		return null;
	}

	private void fireDateTimeChanged(Date date) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == WcmDateTimeChangeListener.class) {
				if (format == TIME_FORMAT)
					((WcmDateTimeChangeListener) listeners[i + 1]).timeChanged(date);
				else
					((WcmDateTimeChangeListener) listeners[i + 1]).dateChanged(date);
			}
		}
	}

	private void fireButtonStateChanged() {
		boolean hasValue = (getDate() != null);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == WcmButtonStateListener.class)
				((WcmButtonStateListener) listeners[i + 1]).buttonStateChanged(hasValue);
		}
	}
}
