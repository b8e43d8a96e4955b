package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.PropertyNotFoundException;

import java.util.Locale;

/**
 * This class represents a Folder Object.
 * 
 * The FolderImpl PrivateCache container (pC) object tracks the subfolders of
 * the folder; it is marked stale whenever a subfolder is added or moved into
 * this folder.
 * 
 */
public class FolderImpl extends BaseObjectImpl implements Folder {

	/**
	 * Constructor.
	 * 
	 * @param boi
	 *            BaseObjectImpl object used to construct the folder.
	 */
	protected FolderImpl(BaseObjectImpl boi) {
		// Copies the state of an already-built base object; this constructor makes no server call
		// of its own.
		super(boi);
		// Debug output includes the arguments; otherwise only a fixed line is logged at info
		// level. This pattern is repeated throughout the class.
		if (logger.isDebugEnabled()) {
			logger.debug("[enter] FolderImpl BaseObjectImpl:<" + boi + ">");
		} else {
			logger.info("[enter] FolderImpl");
		}

		// Tags the serialized form of this object as a Folder.
		setSerializationObjectType("Folder");
		logger.info("[exit] FolderImpl");
	}

	/**
	 * Get the Folder's Containees.
	 * 
	 * @param typesReturned
	 *            Array of types to return. Non-containable types ignored.
	 * @param propNames
	 *            Array of property name Strings to return.
	 * 
	 * @return BaseObjects
	 *             On success.
	 * @throws IllegalArgumentException
	 *             If typesReturned is null or not a recognized type.
	 * @throws PropertyNotFoundException
	 *             If unable to retrieve specified property's value.
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public BaseObjects getContainees(int[] typesReturned, String[] propNames) {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getContainees typesReturned:<"
					+ Util.intArrayAsString(typesReturned) + ">" + " propNames:<"
					+ Util.arrayAsString(propNames) + ">");
		} else {
			logger.info("[getter] getContainees");
		}
		// Hidden containees are excluded unless a caller asks for them.
		return getContainees(typesReturned, propNames, false);
	}

	/**
	 * Get the Folder's Containees.
	 * 
	 * @param typesReturned
	 *            Array of types to return. Non-containable types are ignored.
	 * @param propNames
	 *            Array of Strings representing property names to return.
	 * @param includeHidden
	 *            Determines if hidden items will be included
	 * 
	 * @return BaseObjects Containee objects of this Folder.
	 * 
	 * @throws IllegalArgumentException
	 *             If typesReturned is null or is not a recognized type.
	 * @throws PropertyNotFoundException
	 *             If unable to retrieve specified property's value.
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public BaseObjects getContainees(int[] typesReturned, String[] propNames,
			boolean includeHidden) {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getContainees typesReturned:<"
					+ Util.intArrayAsString(typesReturned) + ">" + " propNames:<"
					+ Util.arrayAsString(propNames) + ">" + " includeHidden:<" + includeHidden
					+ ">");
		} else {
			logger.info("[getter] getContainees");
		}
		RemoteCommand rCmd = null;
		// The command is built fresh for each call, so nothing is cached between calls.
		rCmd = getRemoteCommandObject("Folder", "Containees");
		// The types array is passed as given; per the method doc, a null array is rejected as an
		// IllegalArgumentException.
		rCmd.addParameter("objTypesReturned", typesReturned);
		rCmd.addReturnProperties(propNames);
		rCmd.addParameter("includeHidden", includeHidden);
		// This folder is passed along with the call, and the results are typed as BaseObject
		// because a folder can hold mixed containee types.
		return rCmd.executeExpectingBOs(this, BaseObject.class, false);
	}

	/**
	 * Get the Folder's Containees, returning all properties of the
	 * Containees.
	 * 
	 * @param typesReturned
	 *            Array of integers representing types to return. Non-containable
	 *            types are ignored.
	 * 
	 * @return BaseObjects Containee objects of this Folder.
	 * 
	 * @throws IllegalArgumentException
	 *             If typesReturned is null or is not a recognized type.
	 * @throws PropertyNotFoundException
	 *             If unable to retrieve specified property's value.
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public BaseObjects getContainees(int[] typesReturned) {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getContainees typesReturned:<"
					+ Util.intArrayAsString(typesReturned) + ">");
		} else {
			logger.info("[getter] getContainees");
		}
		// An empty property list is sent rather than null; per the method doc, this returns all
		// properties of each containee.
		return getContainees(typesReturned, new String[0], false);
	}

	/**
	 * Get the Folder's Containees.
	 * 
	 * @param typesReturned
	 *            Array of integers representing types to return. Non-containable
	 *            types are ignored.
	 * @param includeHidden
	 *            Determines if hidden items will be included
	 * 
	 * @return BaseObjects Containee objects of this Folder.
	 * 
	 * @throws IllegalArgumentException
	 *             If typesReturned is null or is not a recognized type.
	 * @throws PropertyNotFoundException
	 *             If unable to retrieve specified property's value.
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public BaseObjects getContainees(int[] typesReturned, boolean includeHidden) {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getContainees typesReturned:<"
					+ Util.intArrayAsString(typesReturned) + ">" + " includeHidden:<" + includeHidden
					+ ">");
		} else {
			logger.info("[getter] getContainees");
		}
		// As above, an empty property list stands for all properties.
		return getContainees(typesReturned, new String[0], includeHidden);
	}

	/**
	 * Get the Folder's Containees.
	 * 
	 * @return BaseObjects Containee objects of this Folder.
	 * 
	 * @throws PropertyNotFoundException
	 *             If unable to retrieve specified property's value.
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public BaseObjects getContainees() {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getContainees");
		} else {
			logger.info("[getter] getContainees");
		}
		// An empty type array is passed rather than null, since the typed overloads document null
		// as illegal.
		return getContainees(new int[0], false);
	}

	/**
	 * Get the Folder's Containees.
	 * 
	 * @param includeHidden
	 *            Determines if hidden items will be included
	 * 
	 * @return BaseObjects Containee objects of this Folder.
	 * 
	 * @throws PropertyNotFoundException
	 *             If unable to retrieve specified property's value.
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public BaseObjects getContainees(boolean includeHidden) {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getContainees value:<" + includeHidden + ">");
		} else {
			logger.info("[getter] getContainees");
		}
		return getContainees(new int[0], includeHidden);
	}

	/**
	 * Move this Folder to a new parent Folder.
	 * 
	 * After this operation, this Folder will be refreshed using
	 * the following properties:
	 * {Containers, Parent, PathName, DateLastModified, LastModifier}.
	 * 
	 * @param destinationParent
	 *            Destination parent Folder.
	 * 
	 * @throws IllegalArgumentException
	 *             If a null destinationParent is specified.
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public void move(Folder destinationParent) {
		if (logger.isDebugEnabled()) {
			logger.debug("[enter] move");
		} else {
			logger.info("[enter] move");
		}
		// Rejected before any remote command is built, so nothing is sent to the server.
		if (destinationParent == null) {
			// The message is localized to the session's locale rather than the JVM default.
			Locale locale = ((SessionImpl) getSession()).getLocale();
			throw (IllegalArgumentException) ExceptionUtil
					.logMe(new IllegalArgumentException(WcmString.localize(locale,
							"api.FolderImpl.move1", "You must specify a non-null parent folder.")));
		}

		// The server performs the move first; the refresh below would read stale values if it ran
		// before this call completed.
		RemoteCommand rCmd = getRemoteCommandObject("Folder", "Move");
		rCmd.addParameter("folder", destinationParent);
		rCmd.executeExpectingVoid();

		//
		// Refresh the properties changed by the move: Containers, Parent,
		// PathName, DateLastModified and LastModifier.
		//
		refresh(new String[] { "Containers", "Parent", "PathName", "DateLastModified",
				"LastModifier" });

		//
		// We should tell the destinationParent Folder that we added a subFolder
		//
		if (destinationParent instanceof FolderImpl) {
			FolderImpl fi = (FolderImpl) destinationParent;
			fi.pC.stalerSubFolder();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[exit] move");
		} else {
			logger.info("[exit] move");
		}
	}

	/**
	 * Get the Parent Folder of this Folder.
	 * 
	 * @return Folder containing this Folder.
	 * 
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public Folder getParentFolder() {
		if (logger.isInfoEnabled()) {
			logger.info("[getter] getParentFolder");
		}
		try {
			// The Parent value is read through the property machinery, so it may come from this
			// object's cached properties.
			return (Folder) getPropertyValue("Parent");
		} catch (PropertyNotFoundException pnfe) {
			Locale locale = ((SessionImpl) getSession()).getLocale();
			// The checked lookup failure is logged, then rethrown as the unchecked
			// property-failure exception.
			ExceptionUtil.logCatch(pnfe);
			throw ExceptionUtil.propertyDisaster("Folder", "Parent", locale);
		}
	}

	/**
	 * Add a new SubFolder to the Folder with specified Permissions and
	 * Properties.
	 * 
	 * @param folderName
	 *            Name of new SubFolder.
	 * @param folderProps
	 *            Properties the new SubFolder will have, or <code>null</code>.
	 * @param folderACLs
	 *            Permissions the new SubFolder will have, or
	 *            <code>null</code>.
	 * 
	 * @return Folder new SubFolder.
	 * 
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public Folder addSubFolder(String folderName, Properties folderProps,
			Permissions folderACLs) {
		if (logger.isDebugEnabled()) {
			logger.debug("[enter] addSubFolder" + " folderName:<" + folderName + ">"
					+ " folderProps:<" + folderProps + ">" + " folderACLs:<" + folderACLs + ">");
		} else {
			logger.info("[enter] addSubFolder");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("[exit] addSubFolder");
		} else {
			logger.info("[exit] addSubFolder");
		}
		// A null class id means no classid parameter is sent, and the server chooses the folder
		// class.
		return addSubFolder(folderName, null, folderProps, folderACLs);
	}

	/**
	 * Add a new SubFolder to the Folder with specified Permissions and
	 * Properties.
	 * 
	 * @param folderName
	 *            Name of new SubFolder.
	 * @param folderClass
	 *            The desired class (id) of the new folder. Can be null or
	 *            empty, in which case no class id is sent.
	 * @param folderProps
	 *            Properties the new SubFolder will have, or <code>null</code>.
	 * @param folderACLs
	 *            Permissions the new SubFolder will have, or
	 *            <code>null</code>.
	 * 
	 * @return Folder new SubFolder.
	 * 
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public Folder addSubFolder(String folderName, String folderClass,
			Properties folderProps, Permissions folderACLs) {
		if (logger.isDebugEnabled()) {
			logger.debug("[enter] addSubFolder" + " folderName:<" + folderName + ">"
					+ " folderClass:<" + folderClass + ">" + " folderProps:<" + folderProps + ">"
					+ " folderACLs:<" + folderACLs + ">");
		} else {
			logger.info("[enter] addSubFolder");
		}
		// Only an empty BaseObjectsImpl is rejected. A null folderACLs passes this check and is
		// allowed by the method doc.
		if (((folderACLs instanceof BaseObjectsImpl) && folderACLs.isEmpty())) {
			Locale locale = ((SessionImpl) getSession()).getLocale();
			throw ExceptionUtil.emptyPermissions(locale);
		}

		RemoteCommand rCmd = getRemoteCommandObject("Folder", "CreateSubfolder");
		rCmd.addParameter("Name", String.class, folderName);
		// Both null and "" skip the classid parameter.
		if (folderClass != null && folderClass.length() > 0) {
			rCmd.addParameter("classid", String.class, folderClass);
		}
		// Properties and permissions are attached after the name, so all arguments travel in one
		// request.
		rCmd.addParameterProperties(folderProps);
		addPermissionsParameter(rCmd, folderACLs, "Permissions");
		// The subfolder cache is marked stale only after the server call returns. If the call
		// throws, the cache is left untouched.
		Folder reply = (Folder) rCmd.executeExpectingBO(this);
		// tell our pc we added a subFolder....
		pC.stalerSubFolder();
		if (logger.isDebugEnabled()) {
			logger.debug("[exit] addSubFolder return:<" + reply + ">");
		} else {
			logger.info("[exit] addSubFolder");
		}
		return reply;
	}

	/**
	 * Get the Containees, as an XML String, with the specified properties.
	 * 
	 * @param typesReturned
	 *            Array of integers representing types to return. Non-containable
	 *            types are ignored.
	 * @param propNames
	 *            Array of Strings representing property names to return.
	 * 
	 * @return String Containee objects of this Folder, as XML.
	 * 
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public String getContaineesXML(int[] typesReturned, String[] propNames) {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getContaineesXML typesReturned:<"
					+ Util.intArrayAsString(typesReturned) + ">" + " propNames:<"
					+ Util.arrayAsString(propNames) + ">");
		} else {
			logger.info("[getter] getContaineesXML");
		}
		return getContaineesXML(typesReturned, propNames, false);
	}

	/**
	 * Get the Containees, as an XML String, with the specified properties.
	 * 
	 * @param typesReturned
	 *            Array of integers representing types to return. Non-containable
	 *            types are ignored.
	 * @param propNames
	 *            Array of Strings representing property names to return.
	 * @param includeHidden
	 *            Determines if hidden items will be included
	 * 
	 * @return String Containee objects of this Folder, as XML.
	 * 
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public String getContaineesXML(int[] typesReturned, String[] propNames, boolean includeHidden) {
		if (logger.isDebugEnabled()) {
			logger.debug("[getter] getContaineesXML typesReturned:<"
					+ Util.intArrayAsString(typesReturned) + ">" + " propNames:<"
					+ Util.arrayAsString(propNames) + ">" + " includeHidden:<" + includeHidden
					+ ">");
		} else {
			logger.info("[getter] getContaineesXML");
		}

		// Takes the same parameters as getContainees, but the reply is returned as raw XML and no
		// objects are built.
		RemoteCommand rCmd = getRemoteCommandObject("Folder", "ContaineesXML");
		rCmd.addParameter("objTypesReturned", typesReturned);
		rCmd.addReturnProperties(propNames);
		rCmd.addParameter("includeHidden", includeHidden);
		return rCmd.executeExpectingXML();
	}

	/**
	 * Get the ParentFolder, as an XML String.
	 * 
	 * @return String Parent Folder of this Folder, as XML.
	 * 
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public String getParentFolderXML() {
		// No arguments are sent; the server resolves the parent from this folder's identity.
		RemoteCommand rCmd = getRemoteCommandObject("Folder", "GetParentFolderXML");
		if (logger.isInfoEnabled()) {
			logger.info("[getter] getParentFolderXML");
		}

		return rCmd.executeExpectingXML();
	}

	/**
	 * Static, so it is initialized at class load, before any constructor above can use it.
	 */
	private static final Logger logger = Logger.getLogger(FolderImpl.class);
} // end FolderImpl class
