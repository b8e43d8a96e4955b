package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.api.Users;

/**
 * Implementation of a <code>Group</code>.
 * 
 */
public class GroupImpl extends BaseObjectImpl implements Group, SessionAware {
	/**
	 * GroupImpl constructor.
	 * 
	 */
	protected GroupImpl(BaseObjectImpl boi) {
		// Copies an existing base object's state; no server call is made here.
		super(boi);
		if (logger.isDebugEnabled()) {
			logger.debug("[enter] GroupImpl BaseObjectImpl:<" + boi + ">");
		} else {
			logger.info("[enter] GroupImpl");
		}
		// Tags the serialized form of this object as a Group.
		setSerializationObjectType("Group");
		logger.info("[exit] GroupImpl");
	}

	/**
	 * Returns the Users (in the security realm) in this <code>Group</code>.
	 * 
	 * @return A Users (in the security realm) representing this
	 *         <code>Group</code>'s users.
	 *
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public Users getUsers() {
		logger.info("[getter] getUsers");
		RemoteCommand rCmd = getRemoteCommandObject("Group", "GetUsers");
		// The element class passed here must agree with the cast on the result; here, User with
		// Users.
		return (Users) rCmd.executeExpectingBOs(this, User.class, false);
	}

	/**
	 * Returns the Groups (in the security realm) in this <code>Group</code>.
	 * 
	 * @return the subgroups in this Group.
	 *
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public Groups getSubGroups() {
		logger.info("[getter] getSubGroups");
		RemoteCommand rCmd = getRemoteCommandObject("Group", "GetGroups");
		// Returns direct member groups as reported by the server, typed as Group to match the
		// Groups cast.
		return (Groups) rCmd.executeExpectingBOs(this, Group.class, false);
	}

	/**
	 * Returns the immediate parent Groups of the current <code>Group</code>.
	 * 
	 * @return the parent Groups of the current <code>Group</code>.
	 *
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public Groups getParentGroups() {
		// false limits the result to immediate parents.
		return getParentGroups(false);
	}

	/**
	 * Returns the ancestor groups of this <code>Group</code>: either all of
	 * them up the chain, or just the immediate parent <code>Group</code>s.
	 *
	 * @param getAll
	 *            Indicates whether all ancestor groups should be returned.
	 * 
	 * @return the parent, or ancestor, Groups of the current <code>Group</code>.
	 *
	 * @throws DisconnectedException
	 *             If the Session is locked or the client connection to the
	 *             server is closed.
	 */
	public Groups getParentGroups(boolean getAll) {

		logger.info("[getter] getParentGroups");
		RemoteCommand rCmd = getRemoteCommandObject("Group", "MemberOfGroups");
		// true asks the server for the whole ancestor chain, not just the first level.
		rCmd.addParameter("getAll", getAll);
		return (Groups) rCmd.executeExpectingBOs(this, Group.class, false);
	}

	private static final Logger logger = Logger.getLogger(GroupImpl.class);
}
