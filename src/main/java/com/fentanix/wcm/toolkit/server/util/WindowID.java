package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Representation of a browser window_name for attaching popup windows to a calling
 * parent window. The identifier is provided by the client-side window object
 * on a request.
 * 
 * This class is serializable.
 * 
 * A window that does not have an explicit name of the client is assigned the generated id
 * 
 * 			mainWindow
 * 
 * A window with an explicit window name is encoded like this:
 * 
 * 			_curFlags.curWindowName/prevWindowName
 * 
 * The following flag names are defined:
 * 
 * 			popup
 * 			noExpire	//The window should not be explicitly cleared when the user leaves the page
 * 
 * WindowID names that have not explicitly been flagged with _[curFlags]. are 
 * compatibility mode Ids.  Whenever "setFlag" is called on a non-main window,
 * compatibility mode is disabled.
 * 
 * Flag Bits are encoded as follows:
 * 
 *	//value=2^bit
 * 	Bit 0 - popup - if on, then this is a popup window of some type.  if off, then this is the 'default' window type.
 * 		normal hierarchical navigation stack should be used.
 * 	Bit 1 - noExpire - if on, the window should not be removed (cleared) if the user navigates away from the window's page
 * 
 * 	Bits 2-29 reserved for future use
 * 
 * 
**/

public class WindowID implements Serializable {
	public static final String POPUP_FLAG = "popup";
	public static final String NO_EXPIRE_FLAG = "noExpire";
	protected static final long popupFlag = 1;
	protected static final long noExpireFlag = 2;

	protected static long nextFlag = 4;
	protected static long maxFlag = 536870912;		//Max of bit 29

	protected static Hashtable flagMap = new Hashtable();
	static {
		flagMap.put(POPUP_FLAG, new Long(popupFlag));
		flagMap.put(NO_EXPIRE_FLAG, new Long(noExpireFlag));
	}

	/**
	 * A WindowID built from null stays the main window with no flags.
	 */
	protected String windowId = "mainWindow";
	protected String prevId = null;
	protected long flags = 0;
	protected boolean compatibilityMode = false;

	private final static String ENCODE_PREFIX = "_";
	private final static String ID_DELIMITER = ".";
	private final static String PREV_DELIMITER = "/";

	/**
	 * Construct a WindowID
	 * @param value the serialized window id, may be null
	 */
	public WindowID(String value) {
		if( value != null ) 
			deserialize(value);
	}
	
	/**
	 * Create a WindowID, adding the flagged prefix (_0.) if the value does not start with "_"
	 * @param value the window id
	 * @return the new WindowID
	 */
	public static WindowID createFlaggedWindowID(String value) {
		//Flag as an explicit window__id (must start with "_")
	  	if (!value.startsWith(ENCODE_PREFIX)) {
			//Prepend the flagged window id notation
			value = new StringBuffer().append(ENCODE_PREFIX).append("0").append(ID_DELIMITER)
							.append(value).toString();
	  	}
		// "abc" becomes "_0.abc": the explicit form with no flags set, not compatibility mode.
		return new WindowID(value); 
	}
		

	/** Compare the string of this object to another window ID object or String.
	 * As long as the string representation is equal, 
	 * consider the object to be equal. Do not call deserialize, because that would clear a 
	 * previous string match.
	 * @return The boolean result*/
	public boolean equals(Object o) {
		// Equality and hashCode both use the full serialized form, prevId included, so equal ids
		// hash alike. A String argument is compared against that form directly.
		if (o instanceof WindowID)
			o = ((WindowID) o).serialize(false);
		if (serialize(false).equals(o))
			return true;
		else {
			return false;
		}
	}

	private void setCompatibilityId(String id) {
		compatibilityMode = true;
		windowId = id;
		// Any non-main compatibility id is forced to popup; the main window gets no flags.
		flags = (isMainWindow() ? 0 : flags | popupFlag);
	}

	

	protected boolean deserializePrevId(String idPart) {
		int openPos = idPart.indexOf(PREV_DELIMITER);
		// Requiring > 0 means a '/' at index 0 is not a delimiter. Only the first '/' splits, so
		// "w1/w0/x" gives windowId "w1" and prevId "w0/x".
		if( openPos > 0 ) {
			windowId = idPart.substring(0, openPos);
			prevId = idPart.substring(openPos + 1, idPart.length());
			return true;
		}
		return false;
	}

	protected void deserialize(String value) {
		if (value.startsWith(ENCODE_PREFIX)) {
			try {
				value = value.substring(ENCODE_PREFIX.length(), value.length());

				// "_3.popA/main" gives flags 3, windowId "popA" and prevId "main".
				int idPos = value.indexOf(ID_DELIMITER);
				String idPart = value.substring(idPos + 1, value.length());
				// A missing '.' (substring(0, -1)) or non-numeric flags throw into the fallback.
				// The fallback gets the value with its leading "_" already removed, so "_abc"
				// becomes windowId "abc".
				flags = Long.valueOf(value.substring(0, idPos)).longValue();

				if (!deserializePrevId(idPart))
					windowId = idPart;
			} catch (Exception e) {
				//Fall back to a compatibility mode id
				setCompatibilityId(value);
			}
		} else {
			// Compatibility ids keep any '/' inside windowId; no prevId is split out.
			setCompatibilityId(value);
		}
	}

	protected String serialize(boolean rootOnly) {
		String returnValue = windowId;
		// Main and compatibility ids serialize as the bare id, so their flags and prevId do not
		// appear in the string.
		if (!compatibilityMode && !windowId.equals("mainWindow")) {
			StringBuffer buf = new StringBuffer();
			buf.append(ENCODE_PREFIX);
			buf.append(String.valueOf(flags));
			buf.append(ID_DELIMITER);
			buf.append(windowId);
			if (!rootOnly && prevId != null) {
				buf.append(PREV_DELIMITER);
				buf.append(prevId);
			}
			returnValue = buf.toString();
		}
		return returnValue;
	}

	protected Object clone() throws CloneNotSupportedException {
		try {
			// The copy is rebuilt from the serialized string, so anything serialize omits, such as
			// a main window's prevId, is lost.
			return new WindowID(this.serialize(false));
		}
		catch (Exception e) {
			//Bury the original exception
			throw new CloneNotSupportedException(e.getLocalizedMessage());
		}
	}

	public int hashCode() {
		return serialize(false).hashCode();
	}

	/**
	 * Get a full string representation of the window_name id (including previous ids)
	 */
	public String toString() {
		return serialize(false);
	}

	/**
	 * Get a full string representation of the window_name id (including previous ids)
	 * @param rootOnly If true, only get the root window id
	 */
	public String toString(boolean rootOnly) {
		return serialize(rootOnly);
	}

	/**
	 * Determine if this represents the application root (non-popup) window
	 */
	public boolean isMainWindow() {
		return windowId.equals("mainWindow");
	}

	/**
	 * Get the value for a windowID flag
	 */
	private long getFlagValue(String key) throws WcmException {
		Long value = (Long) flagMap.get(key);
		long result = 0;
		if (value != null) result = value.longValue();
		// A missing key and a mapped value of 0 are both reported as undefined.
		if (result == 0)
			throw new WcmException("toolkit.WindowID.flagUndefined", "Flag '{0}' is undefined.", key);
		return result;
	}

	/**
	 * Get the current boolean value of a window flag
	 * @param partKey The part name of the flag (Examples: "popup", "noExpire")
	 */
	public boolean getFlag(String partKey) {
		boolean result = false;
		// Unknown keys read as false rather than throwing.
		if (flagMap.containsKey(partKey)) {
			long flagValue = ((Long) flagMap.get(partKey)).longValue();
			result = (flags & flagValue) > 0;
		}
		return result;
	}

	/**
	 * Set the boolean value of a window flag
	 * @param partKey The part name of the flag (Examples: "popup", "noExpire")
	 * @param value the value to set the flag to
	 */
	public void setFlag(String partKey, boolean value) throws WcmException {
		// Calls on the main window are ignored, so it never carries flags. Otherwise an unknown
		// key throws before anything changes.
		if (!isMainWindow()) {
			long flagValue = getFlagValue(partKey);
			flags = (value) ? flags | flagValue : flags & (~ flagValue);
			// Leaving compatibility mode makes serialize emit the "_flags.id" form from now on.
			compatibilityMode = false;
		}
	}

	/**
	 * Test if the window id part of this object equals the given id.
	 * @param id the window id to compare with
	 * @return true if the ids are equal
	 */
	public boolean idEquals(String id) {
		return (windowId.equals(id)) ? true : false;
	}

	/**
	 * Get the previous windowId value representing the window that contains this one (if any).
	 * For non-popup windows the main window is the default previous window.
	 */
	public String getPrevId() {
		String returnValue = prevId;
		// A popup without an explicit prevId returns null.
		if( returnValue == null ) {
			//Non-popup windows default to the main window
			if( (flags & popupFlag) == 0 )
				returnValue = "mainWindow";
		}
		return returnValue;
	}

	/**
	 * Set the previous id explicitly
	 * @param value the windowId for the previous window in the chain
	 */
	public void setPrevId(String value) {
		prevId = value;
	}

	/**
	 * Return the initial unqualified portion of a window id
	 * @param windowId
	 * @return the id without the flag prefix, or the whole value if it has none
	 */
	public static String getIdPart(String windowId) {
		String idPart = windowId;
		if( windowId.startsWith(ENCODE_PREFIX)) {
			//May be an explicit popup window__id
			try {
			//Check that the flag part is numeric
			int idPos = windowId.indexOf(ID_DELIMITER);
			// The flag text must be numeric for the prefix to be stripped, otherwise the whole
			// value is returned. The remainder still contains any "/prev" part, so "_3.popA/main"
			// gives "popA/main".
			Long.valueOf(windowId.substring(1, idPos));
				idPart = windowId.substring(idPos + 1, windowId.length());
			}
			catch (Exception e) {
				//Not a special popup id -- take as whole
				idPart = windowId;
			}
		}
		return idPart;
	}

}
