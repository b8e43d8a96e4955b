package com.fentanix.wcm.apps.server.util.webdav;

import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class to help us with parsing URL
 */
public class Url {

	/** URL as string */
	private String _url;

	/** Root */
	private String root;

	/** Boolean to check if we are at the root level */
	private boolean isRoot = false;

	/** Name of the object store */
	private String objectStoreName;

	/** Path */
	private String pathToObject;

	/** The controller used */
	private WebDAVController controller;

	/**
	 * @param req
	 * @param url
	 * @param theController
	 */
	public Url(HttpServletRequest req, String url, WebDAVController theController) {
		// Decoded once. The port check below still searches the raw url.
		_url = WcmEncodingUtil.decodeUTF8URL(url);
		controller = theController;

		// Rebuilt from the request so its length can be cut off the front of the decoded url.
		root = req.getScheme() + "://" + req.getServerName();

		if ((req.getScheme().equals("http") && req.getServerPort() != 80)
			|| url.startsWith(":", root.length())) {
			root = root + ":" + req.getServerPort();
		}
		root = root + req.getContextPath() + req.getServletPath();

		// Assumes the decoded url starts with root. An empty remainder names the root level.
		String parse = _url.substring(root.length());

		if (parse.startsWith("/")) {
			parse = parse.substring(1);
		}
		isRoot = parse.length() == 0;

		// "OS1/a/b.doc" gives store "OS1" and path "a/b.doc"; "OS1" alone gives store "OS1" and an
		// empty path. At the root level both fields stay null.
		if (parse.indexOf("/") > -1) {

			int index = parse.indexOf("/");

			this.objectStoreName = parse.substring(0, index);

			this.pathToObject = parse.substring(index + 1);

			if (this.pathToObject.endsWith("/")) {
				this.pathToObject = this.pathToObject.substring(0, this.pathToObject.length() - 1);
			}
		} else if (!isRoot) {
			this.objectStoreName = parse;
			this.pathToObject = "";
		}
	}

	/**
	 * @param url
	 */
	public Url(Url url) {

		_url = url.toString();
		controller = url.getController();
		root = url.getRoot();
		isRoot = url.isRoot();
		// A url equal to root carries no store or path, so both stay null.
		if (_url.indexOf("/") >= 0 && !_url.equals(root)) {
			String parse = stripRoot();
			if (parse.startsWith("/")) {
				parse = parse.substring(1);
			}
			if (parse.indexOf("/") > -1) {
				int index = parse.indexOf("/");
				this.objectStoreName = parse.substring(0, index);
				this.pathToObject = parse.substring(index + 1);

				if (this.pathToObject.endsWith("/")) {
					this.pathToObject = this.pathToObject.substring(0, this.pathToObject.length() - 1);
				}
			} else if (parse.length() > 0) {
				this.objectStoreName = parse;
				this.pathToObject = "";
			}
		}
	}

	/**
	 * 
	 * @param url
	 * @param child
	 */
	public Url(Url url, String child) {

		// A null or blank child leaves the url unchanged.
		if (child != null && !child.trim().equals("")) {
			_url = url.toString() + "/" + child;
		} else {
			_url = url.toString();
		}
		controller = url.getController();
		root = url.getRoot();
		if (_url.indexOf("/") >= 0 && !_url.equals(root)) {
			String parse = stripRoot();
			if (parse.startsWith("/")) {
				parse = parse.substring(1);
			}
			if (parse.indexOf("/") > -1) {
				int index = parse.indexOf("/");
				this.objectStoreName = parse.substring(0, index);
				this.pathToObject = parse.substring(index + 1);

				if (this.pathToObject.endsWith("/")) {
					this.pathToObject = this.pathToObject.substring(0, this.pathToObject.length() - 1);
				}
			}
		}
	}

	/**
	 * @return controller to use in the URL
	 */
	protected WebDAVController getController() {
		return controller;
	}

	/**
	 * @return the root to use in the URL
	 */
	protected String getRoot() {
		return root;
	}

	/**
	 * 
	 * @return Unencoded string representing the url
	 */
	public String getAsUnencodedString() {
		return this.toString();
	}

	/**
	 * 
	 * @return The String representing the URL
	 */
	public String toString() {
		return _url;
	}

	/**
	 * @return Name of the object store in the URL
	 */
	public String getObjectStoreName() {
		return objectStoreName;
	}

	/**
	 * 
	 * @return The parent path of the object
	 */
	public String getParentPath() {

		// "a/b.doc" gives "OS1/a"; a single name "b.doc" gives just "OS1".
		String parentPath = this.objectStoreName;

		if (!this.pathToObject.equals("")) {
			if (this.pathToObject.indexOf("/") == -1) {
				return parentPath;
			} else {
				int index = this.pathToObject.lastIndexOf("/");

				parentPath = parentPath + "/" + this.pathToObject.substring(0, index);
			}
		}

		return parentPath;
	}

	/**
	 * @return The object name
	 */
	public String getObjectName() {

		// An empty path means the url names the store itself.
		if (this.pathToObject.equals("")) {
			return this.objectStoreName;
		} else if (this.pathToObject.indexOf("/") == -1) {
			return this.pathToObject;
		} else {
			int index = this.pathToObject.lastIndexOf("/");
			// Pre-increment skips the slash: "a/b.doc" gives "b.doc".
			return this.pathToObject.substring(++index);
		}
	}

	/**
	 * 
	 * @return True if the URI is the root level
	 */
	public boolean isRoot() {
		return isRoot;
	}

	/**
	 * 
	 * @return the string without the root
	 */
	public String stripRoot() {
		// The +1 drops the slash after root.
		return _url.substring(root.length() + 1);
	}
}
