package com.fentanix.wcm.api.impl;

/**
 * Snapshot of the instance counters of several implementation classes.
 */
public class BuzzCounters {
	/** instantiate me with the incumbent values */
	public BuzzCounters() {}
	/** set all counts to zero */
	public static void reset() {
		// Zeroes only the static counters. Snapshots taken earlier keep their values, so
		// differences against them can go negative.
		SessionImpl.instanceCounter = 0;
		ValueImpl.instanceCounter = 0;
		PropertyImpl.instanceCounter = 0;
		BaseObjectImpl.instanceCounter = 0;
	}
	/** show all my counters */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		for (int ii=0; ii < values.length; ii++) {
			if (ii != 0) ret.append(", ");
			ret.append(shortForm(labels[ii]))
				.append("=").append(values[ii]);
		}
		return ret.toString();
	}
	/** show all my differenced counters */
	public String toString(BuzzCounters base) {
		StringBuffer ret = new StringBuffer();
		for (int ii=0; ii < values.length; ii++) {
			if (ii != 0) ret.append(", ");
			ret.append(shortForm(labels[ii]))
				.append("=").append(values[ii]-base.values[ii]);
		}
		return ret.toString();
	}
	/**
	 * get the names of the objects. Use separator of "," if null.
	 * @param separator short separator
	 */
	public static String getLabels(String separator) {
		// A null separator falls back to a comma.
		if (separator == null) separator = ",";
		StringBuffer ret = new StringBuffer();
		for (int ii=0; ii < labels.length; ii++) {
			if (ii != 0) ret.append(separator);
			ret.append(labels[ii]);
		}
		return ret.toString();
	}
	/**
	 * get the short names of the objects. Use separator of "," if null.
	 * @param separator short separator
	 */
	public static String getShortLabels(String separator) {
		if (separator == null) separator = ",";
		StringBuffer ret = new StringBuffer();
		for (int ii=0; ii < labels.length; ii++) {
			if (ii != 0) ret.append(separator);
			ret.append(shortForm(labels[ii]));
		}
		return ret.toString();
	}
	/**
	 * construct a short form of the label. Extract the initial character,
	 * all capitals, and dots or underscores (which will shortform next string).
	 * @param label string to reduce
	 */
	private static String shortForm(String label) {
		// Keeps the first character, every capital, and each dot or underscore plus the character
		// after it: "BaseObjectImpl.instanceCounter" gives "BOI.iC". An empty label gives "".
		boolean noMatterWhat = true;
		StringBuffer ret = new StringBuffer();
		for (int ii=0; ii < label.length(); ii++) {
			char c = label.charAt(ii);
			if (noMatterWhat || Character.isUpperCase(c)) {
				noMatterWhat = false;
				ret.append(c);
			}
			if (c == '.' || c == '_') {
				ret.append(c);
				noMatterWhat = true;
			}
		}
		return ret.toString();
	}
	/**
	 * get current counter values of the objects
	 * @param separator show these between vals
	 */
	public String getValues(String separator) {
		if (separator == null) separator = ",";
		StringBuffer ret = new StringBuffer();
		for (int ii=0; ii < values.length; ii++) {
			if (ii != 0) ret.append(separator);
			ret.append(values[ii]);
		}
		return ret.toString();
	}
	/**
	 * get differenced counter values of the objects
	 * @param separator show these between vals
	 */
	public String getValues(String separator, BuzzCounters base) {
		if (separator == null) separator = ",";
		StringBuffer ret = new StringBuffer();
		for (int ii=0; ii < values.length; ii++) {
			if (ii != 0) ret.append(separator);
			ret.append(values[ii]-base.values[ii]);
		}
		return ret.toString();
	}
	/**
	 * Copied when the instance is built, so later counter changes do not show here. Its order must
	 * match labels.
	 */
	private final int[] values = { 
		BaseObjectImpl.instanceCounter, PropertyImpl.instanceCounter, ValueImpl.instanceCounter, SessionImpl.instanceCounter };
	private static final String[] labels = {
		"BaseObjectImpl.instanceCounter", 
		"PropertyImpl.instanceCounter", 
		"ValueImpl.instanceCounter", 
		"SessionImpl.instanceCounter" };
}
