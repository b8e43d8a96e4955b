/*
 * Draws a six-week month grid, keeps the picked date, and reports picks to registered listeners.
 * setDate fills the 42 cell dates from the chosen month plus the closing days of the month before
 * and the opening days of the month after, and stores month, year and day. paint derives cell
 * sizes from the panel size, then draws the weekday header, the dates and a frame around the
 * picked cell. A mouse press inside the grid maps back to a cell with the same mirrored column
 * rule used for drawing, then either moves the frame or switches month through setDate, and fires
 * the resulting date. Incoming date change events go to setDate, so the grid follows other
 * controls.
 */
package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * Month calendar grid that shows the dates of a month and lets
 * the user pick a date.
 */


class CalendarPanel
	extends JPanel
	implements WcmDateTimeChangeListener {

	/**
	 * Pixel margins around the grid; TOPGAP leaves room for the weekday header, whose text
	 * baseline is drawn at y = 12.
	 */
	static final int LEFTGAP = 5;
	static final int RIGHTGAP = 5;
	static final int BOTTOMGAP = 5;
	static final int TOPGAP = 15;

	/**
	 * Indexes into calColor, with MAXCOLOR as its length.
	 */
	static final byte BGCOLOR = 0;
	static final byte WKEND_BGCOLOR = 1;
	static final byte NEIGHBOR_MONTH_DATE = 2;
	static final byte HIGHLIGHT = 3;
	static final byte MAXCOLOR = 4;

	/**
	 * Six rows of seven columns are enough for any month: a 31-day month whose first day falls in
	 * the last column needs 6 + 31 = 37 cells.
	 */
	static final int NUMOFCELLS = 42;

	private String weekNames;
	private Color[] calColor = new Color[MAXCOLOR];
	/**
	 * Date for each grid cell in row-major order, with column 0 being the day whose DAY_OF_WEEK is
	 * 1; entries stay null until setDate fills them, and drawDates reads every entry, so setDate
	 * is expected before the first paint.
	 */
	private Date cell[] = new Date[NUMOFCELLS];
	/**
	 * Cell and grid sizes are recomputed on each paint and reused by the mouse handler and
	 * highlightCell between paints.
	 */
	private int cellWidth;
	private int cellHeight;
	private int calWidth;
	private int calHeight;
	/**
	 * Index of the cell framed as the picked date, set by setDate and by clicks inside the shown
	 * month.
	 */
	private byte highlightedCell = -1;
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * Month (0-based, as in Calendar), day and year of the picked date; getValue rebuilds its
	 * result from them.
	 */
	private int thisMo;
	private int thisDate;
	private int thisYr;
	private boolean clear;

	/**
	 * Orientation is copied from the parent before the weekday header is built, because
	 * getDayofWeekChars reverses the header for right-to-left layouts.
	 */
	public CalendarPanel(Container parent) {
		if (parent != null)
			setComponentOrientation(parent.getComponentOrientation());
		weekNames = getDayofWeekChars();
		createControl();
	}

	/**
	 * Turns the event date into a calendar and rebuilds the grid, which also repaints.
	 */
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
	 * Builds the header from the uppercased first letter of each locale weekday name, formatted
	 * from seven consecutive dates and separated by single spaces so paint can split it back into
	 * tokens; if any formatted name is empty, the English letters are used instead.
	 */
	private String getDayofWeekChars() {
		// add a space after each letter,
		// e.g. "S M T W T F S"
		// For right-to-left orientation the order is reversed.
		String DayChars = new String("");
		SimpleDateFormat sdf = new SimpleDateFormat("E");
		boolean bUseEng = false;
		for (int i = 0; i < 7; i++) {
			// In right-to-left mode the days are taken last to first, so header position i shows
			// the day that drawDates places in screen column i after mirroring.
			int day =
				getComponentOrientation().isLeftToRight() ? i : 6 - i;
			GregorianCalendar gc =
				new GregorianCalendar(2001, 11, 2 + day);
			Date dt = gc.getTime();
			String DayNames = sdf.format(dt);
			if (DayNames == null || DayNames.length() <= 0) {
				bUseEng = true;
				break;
			}
			DayChars += DayNames.substring(0, 1).toUpperCase();
			if (i != 6)
				DayChars += " ";
		}
		// if data is not sufficient
		if (bUseEng)
			DayChars = new String("S M T W T F S");
		return DayChars;
	}

	public void clear() {
		clear = true;
	}

	public void addDateTimeChangeListener(WcmDateTimeChangeListener dateTimeListener) {
		listenerList.add(WcmDateTimeChangeListener.class, dateTimeListener);
	}

	public void removeDateTimeChangeListener(WcmDateTimeChangeListener dateTimeListener) {
		listenerList.remove(WcmDateTimeChangeListener.class, dateTimeListener);
	}

	/**
	 * Does nothing for a null date. EventListenerList keeps a flat array of alternating class and
	 * listener entries, so the loop steps by two from the end and calls listeners in reverse order
	 * of registration.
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

	private void createControl() {
		initCalColor();
		initCellData();

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();

				// The index uses cellWidth and cellHeight from the last paint; it is used only
				// after the bounds test below, which keeps it within 0 to 41.
				int cellClicked = getCellNumber(x, y);
				if (x > LEFTGAP
					&& x < calWidth + LEFTGAP
					&& y > TOPGAP
					&& y < calHeight + TOPGAP) {
					Date selectedDate = cell[cellClicked];
					// is this the current month
					if (getDate(selectedDate, Calendar.MONTH) == thisMo
						&& getDate(selectedDate, Calendar.YEAR) == thisYr) {
						// A date of the shown month only moves the frame: the old frame is redrawn
						// in the background colour to erase it, then the new one is drawn in red,
						// without a full repaint.
						thisDate = getDate(selectedDate, Calendar.DATE);
						highlightCell(highlightedCell, calColor[BGCOLOR]);
						highlightedCell = (byte) cellClicked;
						highlightCell(highlightedCell, calColor[HIGHLIGHT]);
					} else {
						// then change the month
						GregorianCalendar gc = new GregorianCalendar();
						// A date from a neighbouring month switches the grid to that month;
						// setDate puts the frame on the clicked day and repaints.
						gc.setTime(selectedDate);
						setDate(gc);
					}
					// Reports the date rebuilt from the stored fields, so it carries the time of
					// day of this call.
					fireDateChanged((Date) getValue());

				}
			}
		});
	}

	private void initCalColor() {
		calColor[BGCOLOR] = new Color(Color.lightGray.getRGB());
		// Weekend background is the same colour as the normal background.
		calColor[WKEND_BGCOLOR] = new Color(calColor[BGCOLOR].getRGB());
		calColor[NEIGHBOR_MONTH_DATE] = new Color(Color.gray.getRGB());
		calColor[HIGHLIGHT] = new Color(Color.red.getRGB());
	}

	private void initCellData() {
		for (int i = 0; i < NUMOFCELLS; i++)
			cell[i] = null;
	}

	/**
	 * Reads month, year and day from the calendar and does not keep the object.
	 */
	public void setDate(GregorianCalendar c) {
		thisMo = c.get(Calendar.MONTH);
		thisYr = c.get(Calendar.YEAR);
		thisDate = c.get(Calendar.DATE);

		GregorianCalendar gc = new GregorianCalendar(thisYr, thisMo, 1);
		int dayoffirst = gc.get(Calendar.DAY_OF_WEEK);
		int iCell = 0;
		// January wraps to December of the previous year.
		int month = thisMo - 1;
		int year = thisYr;
		if (month < 0) {
			month = 11;
			year = thisYr - 1;
		}

		int dayspermonth = getDaysPerMonth(month, year);
		// Example: a 30-day previous month and a first day whose DAY_OF_WEEK is 4 give leading
		// cells 28, 29 and 30 (dayoffirst - 1 = 3 cells); a first day with DAY_OF_WEEK 1 gives
		// none.
		for (int i = dayspermonth - dayoffirst + 2;
			i < dayspermonth + 1;
			i++) {
			cell[iCell] = getTime(year, month, i);
			iCell++;
		}

		dayspermonth = getDaysPerMonth(thisMo, thisYr);
		for (int i = 1; i < dayspermonth + 1; i++) {
			cell[iCell] = getTime(thisYr, thisMo, i);
			// The frame goes to the cell holding the chosen day.
			if (i == thisDate) {
				highlightedCell = (byte) iCell;
			}
			iCell++;
		}

		// December wraps to January of the next year; days 1, 2 and onward fill the remaining
		// cells up to 42.
		year = thisYr;
		month = thisMo + 1;
		if (month > 11) {
			month = 0;
			year = thisYr + 1;
		}
		for (int i = 1; iCell < NUMOFCELLS; i++) {
			cell[iCell] = getTime(year, month, i);
			iCell++;
		}

		repaint();
	}

	private int getDaysPerMonth(int month, int year) {
		// Month is 0-based, so index 1 is February; its 29-day leap-year case is chosen before the
		// table lookup.
		int days = month == 1 && isLeapYear(year) ? 29 : // February
		(
		new int[] {
			31,
			28,
			31,
			30,
			31,
			30,
			31,
			31,
			30,
			31,
			30,
			31}
		)[month];
		return days;
	}

	private boolean isLeapYear(int yr) {
		int tempYear = yr;
		boolean leapYear = false;
		// Gregorian rule: 2000 is a leap year because it divides by 400, while 1900 is not,
		// because it divides by 100 but not by 400.
		if (tempYear % 4 == 0) {
			leapYear = (tempYear % 100 != 0 || tempYear % 400 == 0);
		}
		return leapYear;
	}

	private Date getTime(int year, int month, int date) {
		// A fresh calendar starts at the current instant and set changes only year, month and day,
		// so the result keeps the current time of day.
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(year, month, date);
		return gc.getTime();
	}

	private int getDate(Date date, int myd) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		return gc.get(myd);
	}

	public void paint(Graphics g) {
		super.paint(g);

		Dimension d = getSize();
		// Integer division; for example, a width of 215 gives (215 - 5 - 5) / 7 = 29 per cell and
		// a grid 203 wide, and the leftover pixels stay blank at the right.
		cellWidth = (d.width - LEFTGAP - RIGHTGAP) / 7;
		cellHeight = (d.height - TOPGAP - BOTTOMGAP) / 6;
		calWidth = cellWidth * 7;
		calHeight = cellHeight * 6;

		// draw the week names
		Font fontWeeknames = new Font("Helvetica", Font.PLAIN, 12);
		g.setFont(fontWeeknames);
		FontMetrics fm = g.getFontMetrics();

		// Tokens are drawn in string order from the left, since the string is already reversed for
		// right-to-left layouts.
		StringTokenizer names = new StringTokenizer(weekNames, " ");
		int i = 0;
		while (names.hasMoreTokens()) {
			String buffer = names.nextToken();
			int offset = fm.stringWidth(buffer) / 2;
			// Each letter is drawn in white and again one pixel right and down in a darker shade,
			// giving a shadow effect.
			g.setColor(Color.white);
			g.drawString(
				buffer,
				LEFTGAP + i * cellWidth + cellWidth / 2 - offset,
				12);
			g.setColor(calColor[BGCOLOR].darker());
			g.drawString(
				buffer,
				LEFTGAP + i * cellWidth + cellWidth / 2 + 1 - offset,
				12 + 1);
			++i;
		}

		// draw lines
		g.setColor(calColor[BGCOLOR].darker());
		// Only the top and bottom edges of the grid are ruled.
		i = 0;
		g.drawLine(
			LEFTGAP,
			TOPGAP + i * cellHeight,
			LEFTGAP + calWidth - 1,
			TOPGAP + i * cellHeight);
		i = 6;
		g.drawLine(
			LEFTGAP,
			TOPGAP + i * cellHeight,
			LEFTGAP + calWidth - 1,
			TOPGAP + i * cellHeight);

		// Date digits scale with the cell, at 70 percent of its height.
		Font fontDates =
			new Font("Helvetica", Font.BOLD, (int) (cellHeight * .7));
		g.setFont(fontDates);
		drawDates(g);
		// The frame is drawn after the dates so they do not cover it.
		highlightCell(highlightedCell, calColor[HIGHLIGHT]);
	}

	private void drawDates(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		// Shifts the baseline so the digits sit near the vertical centre of the cell.
		int verticalOffset = fm.getHeight() / 2 - fm.getMaxDescent();
		for (int i = 0; i < NUMOFCELLS; i++) {
			String stringBuf = String.valueOf(getDate(cell[i], Calendar.DATE));
			int horizontalOffset = fm.stringWidth(stringBuf) / 2;
			// is to be a neighbor month's date?
			if (getDate(cell[i], Calendar.MONTH) != thisMo)
				g.setColor(calColor[NEIGHBOR_MONTH_DATE]);
			else
				g.setColor(Color.black);

			// Columns are mirrored for right-to-left layouts; for example, cell 9 is row 1, column
			// 2 from the left, but it is drawn in column 4 from the left in right-to-left mode.
			int x =
				LEFTGAP
					+ (getComponentOrientation().isLeftToRight()
						? i % 7
						: 6 - i % 7)
						* cellWidth
					+ cellWidth / 2
					- horizontalOffset;
			int y = TOPGAP + i / 7 * cellHeight + cellHeight / 2 + verticalOffset;
			g.drawString(stringBuf, x, y);
		}
	}

	/**
	 * Draws a rectangle inset 2 pixels inside the cell through getGraphics, outside of paint, so
	 * it can be erased by drawing it again in the background colour; the next full paint redraws
	 * it from highlightedCell.
	 */
	private void highlightCell(int cell, Color highlight) {
		int row = cell / 7;
		int col = getComponentOrientation().isLeftToRight() ? cell % 7 : 6 - cell % 7;

		int x = col * cellWidth + 2 + LEFTGAP;
		int y = row * cellHeight + 2 + TOPGAP;

		Graphics g = this.getGraphics();
		g.setColor(highlight);
		g.drawLine(x, y, x + cellWidth - 4, y);
		g.drawLine(x + cellWidth - 4, y, x + cellWidth - 4, y + cellHeight - 4);
		g.drawLine(x + cellWidth - 4, y + cellHeight - 4, x, y + cellHeight - 4);
		g.drawLine(x, y + cellHeight - 4, x, y);

		g.dispose();
	}

	/**
	 * Inverse of the drawing layout; for example, with 29-pixel cells and 20-pixel rows, x = 70
	 * and y = 50 give column (70 - 5) / 29 = 2 and row (50 - 15) / 20 = 1, so cell 9; in
	 * right-to-left mode the column becomes 6 - 2 = 4, so cell 11.
	 */
	private byte getCellNumber(int x, int y) {
		int col = (x - LEFTGAP) / cellWidth;
		if (!getComponentOrientation().isLeftToRight())
			col = 6 - col;
		int row = (y - TOPGAP) / cellHeight;
		return (byte) (row * 7 + col);
	}

	/**
	 * Returns a Date, typed as Object, for the picked year, month and day.
	 */
	public Object getValue() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(thisYr, thisMo, thisDate);
		return gc.getTime();
	}
}
