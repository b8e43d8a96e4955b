package com.fentanix.wcm.apps.client.search.ui;

/**
 * WcmSearchLibrary:
 * An object store named in a saved search, as read from its objectstores element.
 */
public class WcmSearchLibrary {

	protected String m_id = new String("");
	protected String m_name = new String("");

	/**
	 * Public constructor
	 */
	public WcmSearchLibrary() {
	}

	/**
	 * Method to get the object store id
	 */
	public String getId() {
		return m_id;
	}

	/**
	 * Method to set the object store id
	 * @param id the object store id
	 */
	public void setId(String id) {
		m_id = id;
	}

	/**
	 * Method to get the object store name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Method to set the object store name
	 * @param name the object store name
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * The id and the name, separated by a semicolon.
	 */
	public String toString() {
		return m_id + ";" + m_name;
	}
}
