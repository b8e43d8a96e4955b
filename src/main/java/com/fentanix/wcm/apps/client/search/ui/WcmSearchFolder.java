package com.fentanix.wcm.apps.client.search.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.client.search.ui.resources.WcmResource;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.toolkit.utils.datatransfer.IVWCBData;

import java.awt.datatransfer.DataFlavor;

/**
 * WcmSearchFolder:
 * Class to organize data for the Search Criteria Folder selection panel
 */
public class WcmSearchFolder implements IVWCBData {
	/**
	 * The flavor is built from this class, so transfers carry WcmSearchFolder objects;
	 * getDataFlavor always returns this one instance.
	 */
	public static final DataFlavor FOLDER_DATAFLAVOR = 
								new DataFlavor(WcmSearchFolder.class, "Search Folder");

	/**
	 * Only VIEW_EDITABLE and VIEW_HIDDEN can be set through setView; VIEW_UNINITIALIZED is only
	 * the starting value.
	 */
	static public final int VIEW_UNINITIALIZED = 0;
	static public final int VIEW_EDITABLE = 1;
	static public final int VIEW_HIDDEN = 2;

	private static final String VIEW_UNINITIALIZED_STRING = "Uninitialized";
	private static final String VIEW_EDITABLE_STRING = new String(WcmResource.s_editableStr);
	private static final String VIEW_HIDDEN_STRING = new String(WcmResource.s_hiddenStr);

	/**
	 * These tokens are accepted by setView(String), ignoring case, and getInternalViewStr returns
	 * them.
	 */
	private static final String XML_EDITABLE_STRING = "editable";
	private static final String XML_HIDDEN_STRING = "hidden"; 

	protected String m_id = new String("");
	protected int m_itemId = 0;
	protected int m_view = VIEW_UNINITIALIZED;
	protected String m_folder = new String("");
	protected String m_libName = new String("");
	protected boolean m_includeSubfolders = true;
	protected boolean m_crossLibraries = false;
	protected String m_validationError = null;
	private boolean m_isValid = false;

	/**
	 * The counter is shared by all instances. initializeItemID increments it before use, so the
	 * first number it hands out is 1.
	 */
	private static int m_idCounter = 0;

	/**
	 * Public constructor
	 */
	public WcmSearchFolder() {
	}

	/**
	 * Public constructor
	 * @param folderPath a String that represents string to be displayed in the DnD grid
	 * @param inclSubfolders is subfolders included
	 */
	public WcmSearchFolder(String folderPath, boolean inclSubfolders) {

		// Only the first colon splits, so "OS1:\A\B" gives library "OS1" and folder "\A\B".
		// Without a colon idx is -1, the whole path becomes the folder and the library stays
		// unchanged. A null path throws NullPointerException.
		int idx = folderPath.indexOf(":");
		if (idx >= 0) {
			m_libName = folderPath.substring(0, idx);
		}
		m_folder = folderPath.substring(idx + 1);
		m_includeSubfolders = inclSubfolders;
	}

	/**
	 * Method to get the search string associated with this object
	 */
	public String getFolder() {
		return m_folder;
	}

	/**
	 * Method to set the search string associated with this object
	 * @param folder the updated search string to be set
	 */
	public void setFolder(String folder) {
		m_folder = folder;
	}
	
	/**
	 * This method will update the information directly
	 * @param folder - update the server-client folder name
	 * @param libName - update the name of the library
	 */
	public void updateFolder(String folder, String libName) {
		
		// The id is cleared only when old and new values are both non-null and differ. A null on
		// either side leaves the id as it was.
		if ((m_libName != null && libName != null && m_libName.compareTo(libName) != 0) ||
			(m_folder != null && folder != null && m_folder.compareTo(folder) != 0)) {
			// We shall reset the folder id only when library name or
			// folder name are changed.
			setId(new String(""));
		}

		m_libName = libName;
		m_folder = folder;
	}

	/**
	 * Method to get the full path of the folder (including library name)
	 * @return String m_libName + ":" + m_folder
	 */
	public String getFolderPath() {

		// This reverses the constructor split: library and folder are joined by a colon only when
		// a library name is set.
		if ((m_libName != null) && (WcmString.compareIgnoreCase(m_libName, "") != 0)) {
			return (m_libName + ":" + m_folder);
		}
		else {
			return m_folder;
		}
	}

	/**
	 * Method to wether or not this object contains data or not
	 */
	public boolean isEmpty() {

		// Any one non-empty field among id, folder and library makes the object non-empty. A null
		// field counts as empty.
		if (((m_id != null) && (m_id.length() != 0)) ||
			((m_folder != null) && (m_folder.length() != 0)) ||
			((m_libName != null) && (m_libName.length() != 0)))
		{
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Method verifies that the folder content is valid
	 */
	public boolean isValid(Session session) {

		// The flag is cleared first so getError reflects this call. A null session always yields
		// false.
		m_isValid = false;

		if (session == null)
			return m_isValid;

		// Without an id only the folder text is checked, and it is not looked up on the server.
		if (m_id.compareTo("") == 0) {
			if (m_folder.compareTo("") == 0) {
				m_isValid = false;
			} else {
				m_isValid = true;
			}
		} else if (m_id.compareTo("") != 0 && m_libName.compareTo("") != 0) {
			// With an id and a library the folder is fetched, and m_folder is rebuilt from the
			// names on the server.
			try {

	    	    m_isValid = false;
				ObjectStore OS = ObjectFactory.getObjectStore(m_libName, session);
				// 2 is the folder object type
				Folder folder = (Folder)OS.getObject(BaseObject.TYPE_FOLDER, m_id);

	    		Folder parentFolder = null;
				if (folder == null) {
					m_isValid = false ;
				}
				else {
					// Check parents of the folder
					m_folder = folder.getName();
					Folder curFolder = folder;
		    		// The loop walks up the parents, prepending each name and a backslash. A
		    		// parent with an empty name ends the walk with a leading backslash, so folder
		    		// "B" under "A" under such a parent becomes "\A\B".
		    		while ( (parentFolder = curFolder.getParentFolder()) != null) {
						// Check the parent folder name !
						if (parentFolder.getName().compareTo("") == 0) {	// Looks like a parent of root folder !!!
							// This folder is the root
							m_folder = new String("\\" + m_folder);
							break;
						}
						else {
							m_folder = new String(parentFolder.getName() + "\\" + m_folder);
						}
						curFolder = parentFolder;
		    		}
		    		m_isValid = true;
		        }
			}
			catch(Exception e) {
				// The exception text, or the exception itself when it has none, is kept for
				// getError, and the flag stays false.
				m_validationError = (e.getMessage() != null) ? e.getMessage() : e.toString();
				m_isValid = false;
			}
		} else {
			m_isValid = false;
		}

		return m_isValid;
	}

	/**
	 * This method get the validation error message
	 */
	public String getError() {
		// A message is returned only while the last isValid call failed.
		if (!m_isValid) {
			if (m_validationError == null) {
				return new String("");
			}
			return new String(m_validationError);
		}

		return new String("");
	}

	/**
	 *gets whether or not to include subfolders
	 */
	public boolean getIncludeSubfolders() {
		return m_includeSubfolders;
	}

	/**
	 *Method to set whether or not to include subfolders for this object 
	 */
	public void setIncludeSubfolders(boolean inclSubfolders) {
		m_includeSubfolders = inclSubfolders;
	}

	/**
	 * Method to get internal ID of the object
	 */
	public String getId() {
		return m_id;
	}

	/**
	 * Method to set internal ID of the object
	 */
	public void setId(String id) {
		m_id = id;
	}

	/**
	 * Method to set initialize the visible ID number for this search string
	 * This is a special method for CopyPaste definition
	 */
	public void initializeItemID() {
		m_idCounter++ ;
		m_itemId = m_idCounter;
	}

	/**
	 * Method to set initialize the visible ID number for this search string
	 * This is a special method for CopyPaste definition
	 */
	public void setItemID(int id) {
		m_itemId = id;
	}

	/**
	 * Method to get visible ID number associated with this search string
	 */
	public int getItemID() {
		return m_itemId;
	}


	/**
	 * Method to get the view selection
	 */
	public int getView() {
		return m_view;
	}

	/**
	 * Method to set the view selection (int)
	 * @param newView the new view selection to set:
	 *			<br> *static public final int VIEW_EDITABLE = 1;
	 *			<br> *static public final int VIEW_HIDDEN = 2;
	 * @throws WcmException if the selection fits none of previously listed values
	 */
	public void setView(int newView) throws WcmException {
		// Any other number, including VIEW_UNINITIALIZED, is rejected, and m_view keeps its value.
		if (newView == VIEW_EDITABLE || newView == VIEW_HIDDEN) {
			m_view = newView;
		}
		else {
			throw new WcmException("client.WcmSearchFolder.invalidView", "\"{0}\" is not a valid view", new Integer(newView).toString());
		}
	}

	/**
	 * Method to set the view selection (String)
	 * @param newView the new view selection to set
	 * @throws WcmException if the selection is neither an editable nor a hidden view
	 */
	public void setView(String newView) throws WcmException{

		// Both the localized display strings and the XML tokens are accepted, ignoring case.
		if ((WcmString.compareIgnoreCase(newView, VIEW_EDITABLE_STRING) == 0) || (WcmString.compareIgnoreCase(newView, XML_EDITABLE_STRING) == 0)) {
			m_view = VIEW_EDITABLE;
		}
		else if ((WcmString.compareIgnoreCase(newView, VIEW_HIDDEN_STRING) == 0) || (WcmString.compareIgnoreCase(newView, XML_HIDDEN_STRING) == 0)) {
			m_view = VIEW_HIDDEN;
		}
		else {
			throw new WcmException("client.WcmSearchFolder.invalidView", "\"{0}\" is not a valid view", newView);
		}
	}

	/**
	 * Method to get the view selection in a displayable string
	 */
	public String getDisplayableViewStr() {
		// An uninitialized view shows as an empty string here, but as "Uninitialized" in
		// getInternalViewStr.
		switch (m_view) {
			case VIEW_EDITABLE:
				return VIEW_EDITABLE_STRING;
			case VIEW_HIDDEN:
				return VIEW_HIDDEN_STRING;
			default:
				return new String("");
		}
	}

	/**
	 * Method to get the internal string representation of the view selection
	 */
	public String getInternalViewStr() {
		switch (m_view) {
		case VIEW_EDITABLE:
			return XML_EDITABLE_STRING;
		case VIEW_HIDDEN:
			return XML_HIDDEN_STRING;
		default:
			return VIEW_UNINITIALIZED_STRING;
		}
	}

	/**
	 * Method to get the name of the library object associated with this Search folder
	 */
	public String getLibraryName() {
		return m_libName;
	}

	/**
	 * Method to set the library name associated with this Search folder
	 */
	public void setLibraryName(String name) {
		m_libName = name;
	}

	/**
	 * Method to determine if this object belongs to a library that is
	 * not selected as part of the Template HQL definition
	 */
	public boolean isCrossLibraries() {
		return m_crossLibraries;
	}

	/**
	 * Method to set wether or not this object belongs to a library 
	 * that is not selected as part of the Template HQL definition
	 */
	public void setCrossLibraries(boolean isCrossLibraries) {
		m_crossLibraries = isCrossLibraries;
	}

	/**
	 * Method to set the value for all the values associated with this row
	 * @param folder the new folder string for this object
	 * @param inclSubfolders whether subfolders are included
	 */
	public void setValue(String folder, boolean inclSubfolders) {
		m_folder = folder;
		m_includeSubfolders = inclSubfolders;
	}

	/**
	 * Output the object as a string
	 */
	public String toString() {

		// The seven fields come in the order setContent reads them back: item id, view, id,
		// folder, include subfolders, library, cross libraries. No field may hold a semicolon, or
		// the fields shift when parsed.
		String result = (new Integer(m_itemId)).toString() + ";";
		result += getDisplayableViewStr() + ";";
		result += m_id + ";";
		result += m_folder + ";" + m_includeSubfolders + ";" + m_libName + ";" + m_crossLibraries;
		return result;
	}

	/**
	 * Set the contents of this object from a semi-colon delimited string
	 * @param content String that contains the parsed content of an object
	 */
	public void setContent(String content) {

		// Any exception ends parsing. Fields set before it keep their new values, and the rest
		// keep their old ones.
		try {
			if (content.length() == 0) {
				return;
			}

			String itemId = getNextParam(content);
			// The literal "null" as item id assigns a fresh number from the shared counter
			// instead.
			if (WcmString.compareIgnoreCase(itemId, "null") == 0) {
				initializeItemID();		// Copy-Paste to a new table...
			} else {
				m_itemId = (new Integer(itemId)).intValue();
			}
			// Each field is stripped by the length of its own text, so the content must begin with
			// exactly that text followed by a semicolon.
			content = removeParam(content, itemId);

			String view = getNextParam(content);
			// An empty view field, which toString writes for a view never set, keeps the view
			// uninitialized.
			if (view != null && view.length() > 0) {
				setView(view);
			}
			content = removeParam(content, view);

			m_id = getNextParam(content);
			content = removeParam(content, m_id);

			m_folder = getNextParam(content);
			content = removeParam(content, m_folder);

			// Boolean(String) is true only for "true" in any case; any other text gives false.
			Boolean subFolders = new Boolean(getNextParam(content));
			m_includeSubfolders = subFolders.booleanValue();
			// The field is stripped using the normalized "true" or "false", so the stored text
			// must have that same length to keep the offsets right.
			content = removeParam(content, subFolders.toString());

			m_libName = getNextParam(content);
			content = removeParam(content, m_libName);
			// A library written as "null" (exact case) is read back as no library.
			if (WcmString.compare(m_libName, "null") == 0) {
				m_libName = new String("");
			}

			Boolean crossLibs = new Boolean(getNextParam(content));
			m_crossLibraries = crossLibs.booleanValue();

		} catch (Exception e) {
			System.out.println("Caught error in setContent(): " + e.getMessage());
		}
	}

	/**
	 * Return the next semi-colon (';') delimited parameter in a given string
	 * @return if a semicolon is found, the text before it;
	 			otherwise, the whole string
	 */
	private String getNextParam(String buf) {

		int semiColonLoc = 0;

		semiColonLoc = buf.indexOf(';');

		// With no semicolon the rest of the buffer is the last field. A null buffer throws
		// NullPointerException.
		if (semiColonLoc == -1) {
			return (buf);
		}

		return (buf.substring(0, semiColonLoc));
	}

	/**
	 * Return a string with a certain parameter removed
	 * @return the text following the parameter and its semicolon,
	 		or null if the string holds only the parameter
	 */
	private String removeParam(String buf, String param) {
		if (buf == null) {
			return null;
		}

		// This returns null once the buffer holds only this field. The next getNextParam then
		// throws, which ends setContent.
		if (WcmString.compareIgnoreCase(buf, param) == 0) {
			return null;
		}

		int len = param.length();
		if (len == -1) {
			return buf;
		}
		// The field and its semicolon are skipped; for example, removeParam("3;x;y", "3") returns
		// "x;y".
		return buf.substring(len+1, buf.length());
	}

    /**
     * IVWCBData override to get an object for transferring across java Frames
     */
    public String getContent() {
		// This is the same text as toString, so the receiving side can rebuild the object with
		// setContent.
		return toString();
    }

    /**
     * IVWCBData override to identify this object to java as a data flavor
     */
    public DataFlavor getDataFlavor() {
		return FOLDER_DATAFLAVOR;
    }
}
