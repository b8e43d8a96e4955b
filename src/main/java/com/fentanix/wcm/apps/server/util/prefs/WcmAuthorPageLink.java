package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * This class represents any link to be added as a menu item in Menu/Toolbar
 * configuration.
 * 
 */
public class WcmAuthorPageLink extends WcmPrefsObject {

	// label of the menu item
	private PrefsLabel label;

	// type of the link
	private String type;

	// icon to be used in Menu or Toolbar
	private String icon;

	// description of the menu item
	private PrefsLabel description;

	// url to be used for this menu item
	private String url;

	// for a custom view
	private String view;
	// to decide whether a auth token need to be acquired for this custom
	// component
	private boolean useToken;

	// array of roles for menu item accessibility on the basis of roles.
	private String[] roles;

	// to decide whether page will be opened in popup or not
	private boolean popup;

	// to decide whether menu item will be required in Banner toolbar or not.
	private boolean showOnBanner;

	// default values of height and width of popup window.
	private int popupWidth = 800;

	/**
	 * These defaults remain unless the configuration gives popupHeight or popupWidth.
	 */
	private int popupHeight = 600;

	/**
	 * Populates the member variables by parsing the properties
	 */
	protected void initialize() {
		Object value = remove("label");

		// The label and description go through convertToPrefsLabel rather than a direct cast.
		label = convertToPrefsLabel(value);
		value = remove("description");
		description = convertToPrefsLabel(value);

		type = (String) remove("type");
		icon = (String) remove("icon");
		url = (String) remove("url");
		view = (String) remove("view");
		// The roles array is kept as parsed and may be null when no roles were given.
		roles = (String[]) remove("roles");
		useToken = convertToBoolean(remove("useToken"));
		// The configuration key is "isPopup", not the field name. persist writes it back under the
		// same key.
		popup = convertToBoolean(remove("isPopup"));
		showOnBanner = convertToBoolean(remove("showOnBanner"));
		final String height = (String) remove("popupHeight");
		// The size is read as a String and converted. It replaces the default only when present.
		if (height != null) {
			popupHeight = convertToInt(height);
		}
		final String width = (String) remove("popupWidth");
		if (width != null) {
			popupWidth = convertToInt(width);
		}
	}

	/**
	 * This function sets the member variable values to the configuration
	 * properties
	 */
	protected void persist() {
		// Every key written here must match the key read in initialize, or the value will not
		// survive a save and reload.
		put("label", label);
		put("type", type);
		put("icon", icon);
		put("description", description);
		put("url", url);
		put("view", view);
		put("roles", roles);
		put("useToken", useToken);
		put("isPopup", popup);
		put("showOnBanner", showOnBanner);
		put("popupHeight", popupHeight);
		put("popupWidth", popupWidth);
	}

	/**
	 * Gets the description for menu item.
	 * 
	 * @return a PrefsLabel representing description of menu item.
	 */
	public PrefsLabel getDescription() {
		return description;
	}

	/**
	 * Sets the description for menu item.
	 * 
	 * @param description
	 *            a PrefsLabel representing description of menu item.
	 */
	public void setDescription(PrefsLabel description) {
		this.description = description;
	}

	/**
	 * Gets the Icon information of Menu Item.
	 * 
	 * @return String Icon of menu item.
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Sets the Icon associated with Menu Item.
	 * 
	 * @param icon
	 *            Name of the icon.
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Gets the action information of Menu Item.
	 * 
	 * @return a String representing action information of Menu item.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Sets the action information of Menu Item.
	 * 
	 * @param url
	 *            action information of Menu Item.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Sets the address of the custom component to be invoked in
	 * case of a custom type menu item
	 * 
	 * @param view
	 *            (String) address of the custom component
	 */
	public void setView(String view) {
		this.view = view;
	}

	/**
	 * Returns the address of the custom component to be invoked in case of a
	 * custom type menu item
	 * 
	 * @return (String) address of the custom component to be invoked in case of
	 *         a custom type menu item.
	 */
	public String getView() {
		return view;
	}

	/**
	 * Return if the this menu item requires authentication token
	 * 
	 * @return true or false
	 */
	public boolean getUseToken() {
		return this.useToken;
	}

	/**
	 * Set if the this menu item requires authentication token
	 * 
	 * @param useToken
	 *            (boolean) true or false
	 */
	public void setUseToken(boolean useToken) {
		this.useToken = useToken;
	}

	/**
	 * Set the popup boolean flag.
	 * 
	 * @param value
	 */
	public void setPopup(boolean value) {
		this.popup = value;
	}

	/**
	 * Get the popup boolean flag.
	 * 
	 * @return boolean value
	 */
	public boolean isPopup() {
		return popup;
	}

	/**
	 * set the showOnBanner flag
	 * 
	 * @param value
	 */
	public void setShowOnBanner(boolean value) {
		this.showOnBanner = value;
	}

	/**
	 * get the showOnBanner flag
	 * 
	 * @return boolean value
	 */
	public boolean getShowOnBanner() {
		return showOnBanner;
	}

	/**
	 * Array of Roles in which the menu item is visible in menu
	 * 
	 * @return array of Menu Item roles
	 */
	public String[] getRoles() {
		// Returns the array itself, so changes by the caller alter this menu item.
		return this.roles;
	}

	/**
	 * Set the array of roles in which the menu item is visible in the menu
	 * 
	 * @param roles
	 *            of string type representing roles in which menu item is
	 *            displaying.
	 */
	public void setRoles(String[] roles) {
		// Stores the caller's array without copying it.
		this.roles = roles;
	}

	/**
	 * Returns the type of the link.
	 * 
	 * @return Type of the Menu Item
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Sets the type of menu item.
	 * 
	 * @param type
	 *            Type of Menu Item.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the Width of the pop up if the menu item is to be opened as pop up
	 * in browser.
	 * 
	 * @return the pop up width
	 */
	public int getPopupWidth() {
		return popupWidth;
	}

	/**
	 * Sets the width of the pop up to be opened when link is opened as a pop up
	 * in a browser.
	 * 
	 * @param popupWidth
	 *            Width of the pop up menu item to be opened in browser.
	 */
	public void setPopupWidth(int popupWidth) {
		this.popupWidth = popupWidth;
	}

	/**
	 * Gets the Height of the pop up if the menu item is to be opened as pop up
	 * in browser.
	 * 
	 * @return the pop up height
	 */
	public int getPopupHeight() {
		return popupHeight;
	}

	/**
	 * Sets the height of the pop up to be opened when link is opened as a pop up
	 * in a browser.
	 * 
	 * @param popupHeight
	 *            Height of the pop up menu item to be opened in browser.
	 */
	public void setPopupHeight(int popupHeight) {
		this.popupHeight = popupHeight;
	}

	/**
	 * @return the label of this link, used to show this link in Banner
	 *         customizations and menu/toolbar
	 */
	public PrefsLabel getLabel() {
		return label;
	}

	/**
	 * Set the label of a link.
	 * 
	 * @param label
	 *            the label to be set.
	 */
	public void setLabel(PrefsLabel label) {
		this.label = label;
	}

	public Object clone() throws CloneNotSupportedException {
		// The labels are copied too, so an edit of the clone leaves this link as it is.
		WcmAuthorPageLink link = (WcmAuthorPageLink) super.clone();
		if (label != null)
			link.label = (PrefsLabel) label.clone();
		if (description != null)
			link.description = (PrefsLabel) description.clone();
		return link;
	}

}
