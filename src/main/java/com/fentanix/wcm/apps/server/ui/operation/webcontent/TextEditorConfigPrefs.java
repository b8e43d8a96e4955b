package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * Each text editor config can have the following settings
 * <ul>
 * 	<li>id - required</li>
 * 	<li>filename</li>
 * 	<li>description</li>
 * 	<li>label="LABEL"</li>
 * 	<li>type=[singleline, multiline, htmleditor]</li>
 * 	<li>numberoflines=[NUMBER]</li>
 * 	<li>hide</li>
 * 	<li>default</li>
 * </ul>
 */
public class TextEditorConfigPrefs extends WcmPrefsObject {

	private String id 				= null;
	
	private String fileName			= null;
	private String description 		= null;
	private String label 			= null;
	private String type 			= null;
	private int numberOfLines;
	private boolean hide 			= false;
	private boolean bDefault			= false; 
	
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject#initialize()
	 */
	protected void initialize() {
		id 					= (String)remove("id");
		
		fileName 			= (String)remove("filename");
		description 		= (String)remove("description");
		label 				= (String)remove("label");
		type 				= (String)remove("type");
		String number = (String)remove("numberoflines");
		if (number != null) {
			numberOfLines = convertToInt(number);
		}
		hide = convertToBoolean(remove("hide"));
		String sDefault = (String)remove("default");
		if (sDefault != null) {
			bDefault = convertToBoolean(sDefault);
		} else bDefault = false;
		
	}

	// Getters
	
	/**
	  * @return The id for this text editor config
	  */
	public String getId() {
		return id;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the numberOfLines
	 */
	public int getNumberOfLines() {
		return numberOfLines;
	}
	
	/**
	 * @return The associated text file
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return true if this editor should be hidden, false otherwise
	 */
	public boolean gethide() {
		return hide;
	}
	
	/**
	 * @return true if this is the default editor, false otherwise
	 */
	public boolean getDefault() {
		return bDefault;
	}
	
}
