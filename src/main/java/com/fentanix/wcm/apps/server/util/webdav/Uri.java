package com.fentanix.wcm.apps.server.util.webdav;

import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.util.StringTokenizer;

import javax.servlet.ServletContext;

/**
 * Utility class to handle URI
 * 
 */
public class Uri {

	/** Uri */
	private String uriAsString;

	/** root */
	private String root;

	/** Name of the object store */
	private String objectStoreName;

	/** Parent path */
	private String parentPath;

	/** Associated object name */
	private String objectName;

	/** The controller */
	private WebDAVController controller;

	/** Whether the uri targets the Entire Network level */
	private Boolean isEntireNetwork = null;

	/** Whether the uri targets an object store */
	private Boolean isObjectStore = null;

	/** The path of Entire network */
	private String entireNetworkPath;

	/**
	 * @param url
	 * @param thecontroller
	 * @param decodeUTF8URL
	 */
	public Uri(String url, WebDAVController thecontroller, boolean decodeUTF8URL) {

		controller = thecontroller;

		if (url != null) {

			if (decodeUTF8URL) {
				// Decoded once, so a literal percent sequence in a name is kept as it is.
				String theUri = WcmEncodingUtil.decodeUTF8URL(url);
				uriAsString = theUri;
			} else
				uriAsString = url;

			// Backslashes become slashes so the slash-based splitting below works for either
			// separator.
			uriAsString = uriAsString.replace('\\', '/');

			// Doubled slashes are collapsed so splitting below does not produce empty names.
			if (uriAsString.indexOf("//") >= 0)
				uriAsString = uriAsString.replaceAll("//", "/");

			// Remove the trailing slash
			if (uriAsString.endsWith("/")) {
				// Only one trailing slash is removed: "/ctx/dav/OS1/" becomes "/ctx/dav/OS1".
				uriAsString = uriAsString.substring(0, uriAsString.length() - 1);
			}

			if (controller.getServletContext().getAttribute("contextPath") != null) {
				entireNetworkPath = (String) controller.getServletContext().getAttribute("contextPath");
			}

			root = (String) controller.getServletContext().getAttribute("root");

			// Prefix for the Entire Network level, e.g. contextPath "/ctx" and root "dav" give
			// "/ctx/dav".
			entireNetworkPath = entireNetworkPath + "/" + root;

			// What remains is "", "/OS1" or "/OS1/a/b.doc" for "/ctx/dav/OS1/a/b.doc".
			String uriWithoutEntireNetwork = uriAsString.replaceFirst(entireNetworkPath, "");

			// Entire network level
			if (uriWithoutEntireNetwork.equals("")) {
				objectStoreName = "";
				parentPath = "";
				objectName = "";
				isObjectStore = false;
				isEntireNetwork = true;
			}

			else {

				// Drops the slash left over after the prefix was removed.
				uriWithoutEntireNetwork = uriWithoutEntireNetwork.substring(1);

				// A single remaining segment names an object store.
				if (uriWithoutEntireNetwork.indexOf("/") == -1) {
					objectStoreName = uriWithoutEntireNetwork;
					parentPath = "";
					objectName = "";
					isObjectStore = true;
					isEntireNetwork = false;
				} else {
					int indexOfFirstSlash = uriWithoutEntireNetwork.indexOf("/");

					int lastIndexOfSlash = uriWithoutEntireNetwork.lastIndexOf("/");

					// For "OS1/a/b.doc": store "OS1", parentPath "OS1/a" (the store name included,
					// no leading slash), objectName "b.doc".
					objectStoreName = uriWithoutEntireNetwork.substring(0, indexOfFirstSlash);
					parentPath = uriWithoutEntireNetwork.substring(0, lastIndexOfSlash);
					objectName = uriAsString.substring(uriAsString.lastIndexOf("/") + 1);
					isObjectStore = false;
					isEntireNetwork = false;
				}
			}
		}
	}

	/**
	 * @return controller to use in the Uri
	 */
	protected WebDAVController getController() {
		return controller;
	}

	/**
	 * 
	 * @return Unencoded string representing the uri
	 */
	public String getAsUnencodedString() {
		return WcmEncodingUtil.decodeUTF8URL(toString());
	}

	/**
	 * 
	 * @return The String representing the Uri
	 */
	public String toString() {
		return uriAsString;
	}

	/**
	 * @return Name of the object store in the URI
	 */
	public String getObjectStoreName() {
		return objectStoreName;
	}

	/**
	 * 
	 * @return The parent path of the object
	 */
	public String getParentPath() {
		return parentPath;
	}

	/**
	 * @return The object name
	 */
	public String getObjectName() {
		return objectName;

	}

	/**
	 * 
	 * @return True if the Entire Network level is targeted
	 */
	public boolean isEntireNetwork() {
		return isEntireNetwork;
	}

	/**
	 * 
	 * @return The entire network string
	 */
	public String getEntireNetwork() {
		return entireNetworkPath;
	}

	/**
	 * 
	 * @return The string without the Entire Network level
	 */
	public String toStringWithoutEntireNetwork() {
		// The +1 skips the slash after the prefix, so this needs a URI longer than the prefix
		// itself.
		return uriAsString.substring(entireNetworkPath.length() + 1);
	}

	/**
	 * 
	 * @return Whether the current uri refers to an object store
	 */
	public boolean isObjectStore() {
		return isObjectStore;
	}

	/**
	 * Return the unencoded String for the File or folder name to use for a full Path
	 * 
	 * @return String for the File or folder
	 */
	public String getAsFullPathUnencoded() {

		ServletContext servletContext = controller.getServletContext();

		String scheme = (String) servletContext.getAttribute("scheme");
		Integer portObject = (Integer) servletContext.getAttribute("port");
		// The "port" attribute must be set as an Integer, or this throws.
		String port = portObject.toString();

		String server = (String) servletContext.getAttribute("server");

		if (this.isEntireNetwork()) {
			return scheme + "://" + server + ":" + port + entireNetworkPath + "/";
		} else if (this.isObjectStore()) {
			return scheme + "://" + server + ":" + port + entireNetworkPath + "/" + objectStoreName + "/";
		} else {
			return scheme + "://" + server + ":" + port + entireNetworkPath + "/" + this.getParentPath() + "/" + objectName;
		}
	}

	/**
	 * 
	 * @return The encoded string for path to object
	 */
	public String getAsFullPath() {

		ServletContext servletContext = controller.getServletContext();

		String scheme = (String) servletContext.getAttribute("scheme");
		Integer portObject = (Integer) servletContext.getAttribute("port");
		String port = portObject.toString();

		String server = (String) servletContext.getAttribute("server");

		// Check if it's the root level
		if (this.isEntireNetwork()) {
			// Collections end in "/".
			return scheme + "://" + server + ":" + port + entireNetworkPath + "/";
		}

		// Checks if it's the Object Store level
		if (this.isObjectStore()) {
			return scheme + "://" + server + ":" + port + entireNetworkPath + "/" + WcmEncodingUtil.encodeUTF8URL(this.getObjectStoreName())
					+ "/";
		}

		// Each segment is encoded on its own so the separating slashes stay literal. parentPath
		// already starts with the store name, so it is not added separately.
		StringTokenizer parentPathStringTokenizer = new StringTokenizer(parentPath, "/");

		String parentPathEncoded = "";
		while (parentPathStringTokenizer.hasMoreTokens()) {
			String pathToken = parentPathStringTokenizer.nextToken();
			parentPathEncoded = parentPathEncoded + "/" + WcmEncodingUtil.encodeUTF8URL(pathToken);
		}

		return scheme + "://" + server + ":" + port + entireNetworkPath + parentPathEncoded + "/" + WcmEncodingUtil.encodeUTF8URL(objectName);

	}

	/**
	 * 
	 * @return the encoded String with a slash to indicate this is a folder
	 */
	public String getAsFullPathFolder() {
		String fullPath = this.getAsFullPath();
		return fullPath.endsWith("/") ? fullPath : fullPath + "/";
	}
}
