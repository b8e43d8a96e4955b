/*
 * Shows a localized month name and year between two arrow buttons and steps the shown month back
 * or forward on a press. It keeps the calendar handed to setDate and changes it in place when an
 * arrow is pressed, then relabels and notifies registered date listeners. As a listener itself, it
 * also relabels when another control reports a date change. setDate must run before an arrow is
 * pressed, because the arrows work on that stored calendar.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Panel showing the month and year, with arrow buttons to move
 * to the previous or next month.
 */
class DatePanel
	extends JPanel
	implements WcmDateTimeChangeListener {
	protected BasicArrowButton rightButton;
	protected BasicArrowButton leftButton;
	protected JLabel date;
	protected int thisMonth;
	protected int thisYear;

	/**
	 * The same object the caller passed to setDate, not a copy, so arrow presses also change the
	 * caller's calendar.
	 */
	private GregorianCalendar thisCalendar;
	private boolean clear;

	public DatePanel() {
		createControl();
	}

	public DatePanel(Container parent) {
		if (parent != null)
			setComponentOrientation(parent.getComponentOrientation());
		createControl();
	}

	public void setDate(GregorianCalendar gc) {
		thisCalendar = gc;
		thisMonth = gc.get(Calendar.MONTH);
		thisYear = gc.get(Calendar.YEAR);
		String monthString = getMonth(thisMonth);
		String temp = monthString + " ";
		temp += Integer.toString(thisYear);
		date.setText(temp);
	}

	public void clear() {
		clear = true;
	}

	/**
	 * The fixed year and day only serve to build a date in the given month; the MMMM pattern gives
	 * the full month name in the default locale.
	 */
	private String getMonth(int month) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
		GregorianCalendar gc =
			new GregorianCalendar(2001, Calendar.JANUARY + month, 3);
		Date dt = gc.getTime();
		String monthstring = sdf.format(dt);
		return monthstring;
	}

	private void createControl() {
		ComponentOrientation o = getComponentOrientation();
		setLayout(new BorderLayout());

		// In right-to-left layouts the arrows swap direction; because LINE_START and LINE_END
		// follow the orientation read here, the backward arrow sits at the line start and points
		// outward.
		leftButton =
			new BasicArrowButton(o.isLeftToRight() ? SwingConstants.WEST : SwingConstants.EAST);
		rightButton =
			new BasicArrowButton(o.isLeftToRight() ? SwingConstants.EAST : SwingConstants.WEST);
		// Placeholder text, replaced by the first setDate.
		date = new JLabel("Center-aligned", JLabel.CENTER);
		add(rightButton, BorderLayout.LINE_END);
		add(date, BorderLayout.CENTER);
		add(leftButton, BorderLayout.LINE_START);

		// Add a listener for the buttons
		rightButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				incrCalendar();
			}
		});

		leftButton.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				decrCalendar();
			}
		});
	}

	public void dateTimeChanged(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		setDate(gc);
	}

	public void dateChanged(Date date) {
		dateTimeChanged(date);
	}
	public void timeChanged(Date date) {}

	/**
	 * The month and year counters are overwritten again by setDate from the calendar. Calendar.add
	 * keeps the day within the new month, so January 31 advances to February 28 or 29.
	 */
	private void incrCalendar() {
		thisMonth++;
		if (thisMonth > 11) {
			thisMonth = 0;
			thisYear++;
		}
		thisCalendar.add(Calendar.MONTH, 1);
		setDate(thisCalendar);
		fireDateChanged(thisCalendar.getTime());
	}

	private void decrCalendar() {
		thisMonth--;
		if (thisMonth < 0) {
			thisMonth = 11;
			thisYear--;
		}
		thisCalendar.add(Calendar.MONTH, -1);
		setDate(thisCalendar);
		fireDateChanged(thisCalendar.getTime());
	}

	/**
	 * listenerList is the list inherited from JComponent.
	 */
	public void addDateTimeChangeListener(WcmDateTimeChangeListener dateTimeListener) {
		listenerList.add(WcmDateTimeChangeListener.class, dateTimeListener);
	}

	public void removeDateTimeChangeListener(WcmDateTimeChangeListener dateTimeListener) {
		listenerList.remove(WcmDateTimeChangeListener.class, dateTimeListener);
	}

	/**
	 * Calls dateChanged on listeners, last registered first, stepping over the class and listener
	 * pairs of the array.
	 */
	private void fireDateChanged(Date date) {
		if (date == null)
			return;
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == WcmDateTimeChangeListener.class) {
				((WcmDateTimeChangeListener) listeners[i + 1]).dateChanged(date);
			}
		}
	}
}
