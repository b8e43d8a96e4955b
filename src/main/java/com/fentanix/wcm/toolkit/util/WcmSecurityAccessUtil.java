/*
 * Classifies how access to a WCM object is granted or denied, using bitmask fields in which each
 * named access level is a fixed pattern of permission bits. An instance first gets its object type
 * through setAccessLevels, which fixes the ladder of levels for that type. grantAccess, denyAccess
 * and revokeAccess then edit the allow and deny masks. computeAccessRight walks a level down the
 * ladder: getDeltaMask isolates the bits a level adds over the one below, each step classifies
 * those bits against the direct, policy and inherited masks, and the recursion merges the lower
 * result into the current one. mapAccessLevelToName and getSystemNotes turn levels and results
 * into display text.
 */
package com.fentanix.wcm.toolkit.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Permission;

/**
 * The Security Access utility class.<br>
 * Compute the system defined security access on objects<br>
 * 
 * <ul>
 * <li>{@linkplain #getDefaultAllowMask()}: Get the default allow access level</li>
 * <li>{@linkplain #getDefaultDenyMask()}: Get the default deny access level</li>
 * <li>{@linkplain #mapAccessLevelToName(int)}: Map access level to human readable access level name</li>
 * <li>{@linkplain #computeAccessRight}: Get access right for the given access level</li>
 * <li>{@linkplain #setAccessLevels(int)}: set the access levels for the passed WCM object type</li>
 * </ul>
 * 
 */
public class WcmSecurityAccessUtil {

	/**
	 * Display names for the access levels, each built from a message key and a fallback text
	 * through WcmString once, when the class is initialized; mapAccessLevelToName returns these
	 * shared strings.
	 */
	public static final String NAME_OWNERCTRL = (new WcmString(
	"toolkit.WcmSecurityAccessUtil.access_level_owner_control",
	"Owner Control")).toString();

	public static final String NAME_MODIFYCONTENT = (new WcmString(
	"toolkit.WcmSecurityAccessUtil.access_level_modify_content",
	"Modify Content")).toString();

	public static final String NAME_MODIFYPROPS = (new WcmString(
	"toolkit.WcmSecurityAccessUtil.access_level_modify_propeties",
	"Modify Properties")).toString();

	public static final String NAME_VIEWCONTENT = (new WcmString(
	"toolkit.WcmSecurityAccessUtil.access_level_view_content",
	"View Content")).toString();

	public static final String NAME_VIEWPROPS = (new WcmString(
	"toolkit.WcmSecurityAccessUtil.access_level_view_properties",
	"View Properties")).toString();

	public static final String NAME_ADDTOFOLDER = (new WcmString(
	"toolkit.WcmSecurityAccessUtil.access_level_add_to_folder",
	"Add To Folder")).toString();

	public static final String NAME_PROMOTEVERSION = (new WcmString(
	"toolkit.WcmSecurityAccessUtil.access_level_promote_version",
	"Promote Version")).toString();

	public static final String NAME_PUBLISH = (new WcmString(
	"toolkit.WcmSecurityAccessUtil.access_level_publish", "Publish"))
	.toString();

	// Access right values returned by computeAccessRight

	/**
	 * <code>REVOKE</code>: access is neither allowed nor denied (implicit deny).
	 */
	public static final int REVOKE = 0;

	/**
	 * <code>GRANT</code>: access is explicitly allowed.
	 */
	public static final int GRANT = 1;

	/**
	 * <code>SECURITY_POLICY_GRANT</code>: access is allowed due to a security
	 * policy.
	 */
	public static final int SECURITY_POLICY_GRANT = 2;

	/**
	 * <code>INHERITED_GRANT</code>: access is allowed through inheritance.
	 */
	public static final int INHERITED_GRANT = 3;

	/**
	 * <code>DENY</code>: access is explicitly denied.
	 */
	public static final int DENY = 4;

	/**
	 * <code>SECURITY_POLICY_DENY</code>: access is denied due to a security
	 * policy.
	 */
	public static final int SECURITY_POLICY_DENY = 5;

	/**
	 * <code>INHERITED_DENY</code>: access is denied through inheritance.
	 */
	public static final int INHERITED_DENY = 6;

	/**
	 * <code>ADVANCE_SETTINGS</code>: access results from a mix of advanced
	 * system defined settings.
	 */
	public static final int ADVANCE_SETTINGS = 7;

	// view properities (131073)
	// view content (131201)
	// add to folder (131121)
	// modify properities (135159)
	// owner control (987127)

	// All the compound access levels
	protected static final int VIEW_PROPERTIES = 0x20001; // accessLevel
	// =
	// 131073;
	protected static final int VIEW_CONTENT = 0x20081; // accessLevel =
	// 131201;
	protected static final int ADD_TO_FOLDER = 0x20031; // accessLevel =
	// 131121;
	protected static final int FOLDER_MODIFY_PROPERTIES = 0x20ff7; // accessLevel
	// =
	// 135159;
	protected static final int CUSTOMOBJECT_MODIFY_PROPERTIES = 0x20113; // accessLevel
	// =
	// 131347;
	protected static final int DEFAULT_MODIFY_PROPERTIES = 0x20103; // accessLevel
	// =
	// 131331;
	protected static final int DOCUMENT_MODIFY_PROPERTIES = 0x20593; // accessLevel
	// =
	// 132499;
	protected static final int SEARCH_MODIFY_PROPERTIES = 0x20593; // accessLevel
	// =
	// 132499;
	protected static final int DOCUMENT_MODIFY_CONTENT = 0x205d3; // accessLevel
	// =
	// 132563;
	protected static final int SEARCH_MODIFY_CONTENT = 0x205d3; // accessLevel
	// =
	// 132563;
	protected static final int FOLDER_OWNER_CONTROL = 0xf0ff7; // accessLevel =
	// 987127;
	protected static final int CUSTOMOBJECT_OWNER_CONTROL = 0xf0113; // accessLevel
	// =
	// 983315;
	protected static final int DEFAULT_OWNER_CONTROL = 0xf0103; // accessLevel =
	// 983299;
	protected static final int DOCUMENT_OWNER_CONTROL = 0xf0dd7; // accessLevel =
	// 986583;
	protected static final int SEARCH_OWNER_CONTROL = 0xf05d7; // accessLevel =
	// 984535;
	protected static final int PROMOTE_VERSION = 0x205d7; // accessLevel =
	// 132567;
	protected static final int PUBLISH = 0x20d93; // accessLevel =
	// 134547;

	protected static final int DEFAULT_DOCUMENT_ALLOW_ACCESS = VIEW_CONTENT; // 131201L;
	/**
	 * Starting allow masks per object family, read by getDefaultAllowMask; documents and searches
	 * start at view content, the other families at view properties.
	 */
	protected static final int DEFAULT_FOLDER_ALLOW_ACCESS = VIEW_PROPERTIES; // 131073L;
	protected static final int DEFAULT_SEARCH_ALLOW_ACCESS = VIEW_CONTENT; // 131201L;
	protected static final int DEFAULT_CUSTOMOBJECT_ALLOW_ACCESS = VIEW_PROPERTIES; // 131073L;
	protected static final int DEFAULT_WORKFLOW_SUBSCRIPTION_ALLOW_ACCESS = VIEW_PROPERTIES; // 131073L;

	/**
	 * Levels valid for the current object type, listed from the owner-control level downward,
	 * filled by the set*AccessLevels helpers when setAccessLevels runs.
	 */
	protected int[] accessLevels;

	/**
	 * Explicit allow and deny bits; grantAccess, denyAccess and revokeAccess keep the two disjoint
	 * for the bits each call touches.
	 */
	protected int allow;

	protected int deny;

	/**
	 * Policy and inherited masks are consulted by computeAccessRight only for bits that neither
	 * explicit mask fully covers, and the inherited masks decide between the policy and the
	 * inherited label.
	 */
	protected int securityPolicyAllow;

	protected int securityPolicyDeny;

	protected int inheritedAllow;

	protected int inheritedDeny;

	/**
	 * Set by setAccessLevels; -1 means unset, which makes getDefaultAllowMask and
	 * getDefaultDenyMask throw, while getDenyMask and computeAccessRight fall through to their
	 * default ladder.
	 */
	protected int objType = -1;

	public WcmSecurityAccessUtil() {
	}

	/**
	 * The default branch catches -1 and any type without a case, so the exception signals that no
	 * valid type has been set; security policies get VIEW_PROPERTIES directly.
	 */
	public int getDefaultAllowMask() throws Exception {

		switch (objType) {
		case BaseObject.TYPE_FOLDER: // folder
			return DEFAULT_FOLDER_ALLOW_ACCESS;
		case BaseObject.TYPE_DOCUMENT: // document
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			return DEFAULT_DOCUMENT_ALLOW_ACCESS;
		case BaseObject.TYPE_CUSTOMOBJECT: // custom object
			return DEFAULT_CUSTOMOBJECT_ALLOW_ACCESS;
		case BaseObject.TYPE_STORED_SEARCH: // search
		case BaseObject.TYPE_PUBLISH_TEMPLATE: // publish
			return DEFAULT_SEARCH_ALLOW_ACCESS;
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION: // workflow subscription
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			return DEFAULT_WORKFLOW_SUBSCRIPTION_ALLOW_ACCESS;
		case BaseObject.TYPE_SECURITY_POLICY: // security policy
			return VIEW_PROPERTIES;
		default:
			throw new WcmException(
			"toolkit.WcmSecurityAccessUtil.objectTypeNotSet",
			"Object type not set!");
		}
	}

	/**
	 * Only checks that a type is set; for every set type the default deny mask is empty.
	 */
	public int getDefaultDenyMask() throws Exception {

		if (objType == -1)
			throw new WcmException(
			"toolkit.WcmSecurityAccessUtil.objectTypeNotSet",
			"Object type not set!");

		return 0;
	}

	/**
	 * Maps an access level to its display name.
	 */
	public static String mapAccessLevelToName(int accessLevel) throws Exception {

		// Matching is by value alone, with no object type, so every owner-control variant maps to
		// one name, and the search modify constants are covered because they equal the document
		// ones. Any value that is not exactly one named level, such as 0 or the union
		// PROMOTE_VERSION|PUBLISH (0x20dd7), throws.
		if (accessLevel == DOCUMENT_OWNER_CONTROL
				|| accessLevel == FOLDER_OWNER_CONTROL
				|| accessLevel == SEARCH_OWNER_CONTROL
				|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
				|| accessLevel == DEFAULT_OWNER_CONTROL)
			return NAME_OWNERCTRL;
		else if (accessLevel == PROMOTE_VERSION)
			return NAME_PROMOTEVERSION;
		else if (accessLevel == DOCUMENT_MODIFY_CONTENT
				|| accessLevel == SEARCH_MODIFY_CONTENT)
			return NAME_MODIFYCONTENT;
		else if (accessLevel == DOCUMENT_MODIFY_PROPERTIES
				|| accessLevel == FOLDER_MODIFY_PROPERTIES
				|| accessLevel == CUSTOMOBJECT_MODIFY_PROPERTIES
				|| accessLevel == DEFAULT_MODIFY_PROPERTIES)
			return NAME_MODIFYPROPS;
		else if (accessLevel == VIEW_CONTENT)
			return NAME_VIEWCONTENT;
		else if (accessLevel == ADD_TO_FOLDER)
			return NAME_ADDTOFOLDER;
		else if (accessLevel == VIEW_PROPERTIES)
			return NAME_VIEWPROPS;
		else if (accessLevel == PUBLISH) {
			return NAME_PUBLISH;
		} else {
			throw new WcmException(
			"toolkit.WcmSecurityAccessUtil.invalidAccess",
			"Invalid Security Access Definition.");
		}
	}

	/**
	 * Compute the security access rights based on the combined rights computed
	 * from denies, allows, and inherited allows.
	 */
	public static int computeAccessRight(int allow, int deny,
			int securityPolicyAllow, int securityPolicyDeny,
			int inheritedAllow, int inheritedDeny, int accessLevel,
			int objectType) throws Exception {
		// deltaMask holds the bits this level adds over the level below. Because each lower
		// level's bits are contained in the higher one for these constants, deltaAccessLevel is
		// that lower level itself. Example for a document: VIEW_CONTENT (0x20081) has delta 0x80
		// and lower level 0x20001, which is VIEW_PROPERTIES. VIEW_PROPERTIES has a delta equal to
		// its full value and a lower level of 0, which ends the recursion.
		int deltaMask = getDeltaMask(accessLevel, objectType);
		int deltaAccessLevel = accessLevel - deltaMask;

		// get access right
		int accessRight = GRANT;
		// Owner-control levels skip the recursion and keep the starting GRANT, so their result
		// depends only on their own delta bits. For a document the remainder would be
		// PROMOTE_VERSION|PUBLISH (0x20dd7), which matches no case in getDeltaMask and would throw
		// if passed down.
		if (!(accessLevel == DOCUMENT_OWNER_CONTROL
				|| accessLevel == FOLDER_OWNER_CONTROL
				|| accessLevel == SEARCH_OWNER_CONTROL
				|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
				|| accessLevel == DEFAULT_OWNER_CONTROL)) {

			// advanced permissions can be computed based on individual access
			// levels
			if (deltaAccessLevel > 0) {
				// The lower level's result is merged below with this level's classification; a
				// document PUBLISH recurses through DOCUMENT_MODIFY_PROPERTIES, VIEW_CONTENT and
				// VIEW_PROPERTIES, never through PROMOTE_VERSION.
				accessRight = computeAccessRight(allow, deny,
						securityPolicyAllow, securityPolicyDeny,
						inheritedAllow, inheritedDeny, deltaAccessLevel,
						objectType);
			}
		}

		// deny has precedence over allow
		if ((deny & deltaMask) == deltaMask) {
			// An explicit deny of every delta bit wins whatever the lower levels returned.
			// Example: allow=VIEW_PROPERTIES and deny=0x80 give GRANT for VIEW_PROPERTIES but DENY
			// for a document's VIEW_CONTENT.
			return DENY;
		} else if ((allow & deltaMask) == deltaMask) {
			// With an explicit allow the lower result is passed up unchanged, except that a lower
			// DENY becomes ADVANCE_SETTINGS, so allowing a level does not hide a denial beneath
			// it.
			if (accessRight == DENY) {
				return ADVANCE_SETTINGS;
			} else {
				return accessRight;
			}
		} else {
			// When policy and inherited denies together cover the delta, a lower REVOKE or
			// ADVANCE_SETTINGS is kept. Otherwise the result is SECURITY_POLICY_DENY when
			// inheritedDeny holds none of the delta bits and INHERITED_DENY when it holds any.
			if (((inheritedDeny | securityPolicyDeny) & deltaMask) == deltaMask) {
				if (accessRight == REVOKE || accessRight == ADVANCE_SETTINGS)
					return accessRight;
				else if ((inheritedDeny & deltaMask) == 0) {
					return SECURITY_POLICY_DENY;
				} else
					return INHERITED_DENY;
			} else if (((inheritedAllow | securityPolicyAllow) & deltaMask) == deltaMask) {

				// A GRANT or INHERITED_GRANT from below is replaced by this grant, and a DENY from
				// below gives ADVANCE_SETTINGS; any other lower result is kept. The policy label
				// applies only when inheritedAllow holds none of the new bits.
				if (accessRight == DENY)
					return ADVANCE_SETTINGS;
				else if (accessRight != GRANT
						&& accessRight != INHERITED_GRANT)
					return accessRight;
				else if ((inheritedAllow & deltaMask) == 0) {
					return SECURITY_POLICY_GRANT;
				} else
					return INHERITED_GRANT;
			} else if (!((allow & deltaMask) <= 0
					&& ((inheritedAllow | securityPolicyAllow) & deltaMask) <= 0
					&& (deny & deltaMask) <= 0 && ((inheritedDeny | securityPolicyDeny) & deltaMask) <= 0)) {
				// Reached when some mask holds part of the delta bits but no test above found them
				// all covered. Every delta mask here is positive, so each '<= 0' test means no
				// bits set. Example: allow holding only 0x02 of a document's 0x512
				// modify-properties delta. A lower INHERITED_DENY or REVOKE is kept, and any other
				// lower result becomes ADVANCE_SETTINGS. If no mask holds any delta bit, the final
				// else gives REVOKE unless the lower level already reported ADVANCE_SETTINGS.
				if (accessRight == INHERITED_DENY || accessRight == REVOKE)
					return accessRight;
				else
					return ADVANCE_SETTINGS;

			} else
				return (accessRight == ADVANCE_SETTINGS) ? accessRight : REVOKE;
		}
	}

	/**
	 * GRANT, DENY and any value outside the eight constants have no case and fall through to the
	 * empty string.
	 */
	public static String getSystemNotes(int accessRight) {
		switch (accessRight) {
		case REVOKE:
			return (new WcmString(
			"toolkit.WcmSecurityAccessUtil.ImplicitDeny",
			"Implicit Deny")).toString();
		case INHERITED_DENY:
			return (new WcmString(
			"toolkit.WcmSecurityAccessUtil.InheritedDeny2",
			"Inherited Deny")).toString();
		case INHERITED_GRANT:
			return (new WcmString(
			"toolkit.WcmSecurityAccessUtil.InheritedAllow2",
			"Inherited Allow")).toString();
		case SECURITY_POLICY_GRANT:
			return (new WcmString(
			"toolkit.WcmSecurityAccessUtil.SecurityPolicyAllow",
			"Allow due to security policy")).toString();
		case SECURITY_POLICY_DENY:
			return (new WcmString(
			"toolkit.WcmSecurityAccessUtil.SecurityPolicyDeny",
			"Deny due to security policy")).toString();
		case ADVANCE_SETTINGS:
			return (new WcmString(
			"toolkit.WcmSecurityAccessUtil.AdvancedSettings",
			"Advanced System Defined Settings")).toString();
		}
		return "";
	}

	/**
	 * ORs the whole level, lower levels' bits included, into allow and clears those bits from deny
	 * without consulting objType. Example: deny=0x20081, then granting VIEW_PROPERTIES (0x20001)
	 * leaves deny=0x80.
	 */
	public final void grantAccess(int accessLevel) throws Exception {
		this.allow |= accessLevel;
		if ((this.deny & accessLevel) > 0) {
			// x ^= x & m clears exactly the bits of m that are set in x and leaves all others.
			this.deny ^= this.deny & accessLevel;
		}
	}

	/**
	 * Denies the level and every level above it: getDenyMask returns those bits, which leave allow
	 * and join deny. For a document's VIEW_CONTENT the mask is 0xd0dd6, so allow=0x20081 drops to
	 * 0x20001 while the VIEW_PROPERTIES bits stay allowed.
	 */
	public final void denyAccess(int accessLevel) throws Exception {
		int mask = getDenyMask(accessLevel);
		this.allow ^= mask & this.allow;
		this.deny |= mask;
	}

	// accessType 1 clears allowed bits, 2 clears denied bits
	public void revokeAccess(int accessLevel, int accessType) throws Exception {
		// Uses the deny mask, so revoking a level also clears every higher level from the chosen
		// mask while lower levels keep their bits; an invalid level throws before accessType is
		// checked.
		int mask = getDenyMask(accessLevel);
		switch (accessType) {
		case Permission.TYPE_ALLOW:
			this.allow ^= mask & this.allow;
			break;
		case Permission.TYPE_DENY:
			this.deny ^= mask & this.deny;
			break;
		default:
			throw new WcmException(
			"toolkit.WcmSecurityAccessUtil.invalidAccessType",
			"Invalid access type!");
		}
	}

	/**
	 * objType is stored before dispatching and reset to -1 for an unknown type, leaving
	 * accessLevels as it was. Workflow subscriptions reuse the custom-object levels, and publish
	 * templates reuse the search levels.
	 */
	protected void setAccessLevels(int objType) throws Exception {
		this.objType = objType;
		switch (objType) {
		case BaseObject.TYPE_FOLDER: // folder
			setFolderAccessLevels();
			break;
		case BaseObject.TYPE_DOCUMENT: // document
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			setDocumentAccessLevels();
			break;
		case BaseObject.TYPE_CUSTOMOBJECT: // custom object
			setCustomObjectAccessLevels();
			break;
		case BaseObject.TYPE_STORED_SEARCH: // search
			setSearchAccessLevels();
			break;
		case BaseObject.TYPE_PUBLISH_TEMPLATE: // publish
			setPublishAccessLevels();
			break;
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION: // workflow subscription
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			setWorkflowSubscriptionAccessLevels();
			break;
		case BaseObject.TYPE_SECURITY_POLICY: // security policy
			setSecurityPolicyAccessLevels();
			break;
		default:
			this.objType = -1;
			throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidObjectType",
			"Invalid object type!");
		}
	}

	/**
	 * Evaluates a level against this instance's masks and type; without a prior setAccessLevels
	 * the type is -1 and getDeltaMask uses its default ladder.
	 */
	protected int computeAccessRight(int accessLevel) throws Exception {
		return computeAccessRight(this.allow, this.deny,
				this.securityPolicyAllow, this.securityPolicyDeny,
				this.inheritedAllow, this.inheritedDeny, accessLevel,
				this.objType);
	}

	/**
	 * Returns the bits the given access level adds to the next lower level.
	 */
	private static int getDeltaMask(int accessLevel, int objectType) throws Exception {
		// Each branch accepts only the levels of one family and subtracts the level directly
		// below; for folders the steps above VIEW_PROPERTIES give 0x30, 0xfc6 and 0xd0000. Any
		// level off the family's ladder throws.
		switch (objectType) {
		case BaseObject.TYPE_FOLDER: // folder
			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return VIEW_PROPERTIES;
			}
			case ADD_TO_FOLDER: {
				return ADD_TO_FOLDER - VIEW_PROPERTIES;
			}
			case FOLDER_MODIFY_PROPERTIES: {
				return FOLDER_MODIFY_PROPERTIES - ADD_TO_FOLDER;
			}
			case FOLDER_OWNER_CONTROL: {
				return FOLDER_OWNER_CONTROL - FOLDER_MODIFY_PROPERTIES;
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}
		// Document deltas are 0x80 for view content, 0x512 for modify properties, 0x40 for modify
		// content and 0x04 for promote version. Publish gives 0x800 measured from modify
		// properties, so it forms a second branch beside modify content. Owner control subtracts
		// the union of both branch tops, leaving 0xd0000.
		case BaseObject.TYPE_DOCUMENT: // document
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return VIEW_PROPERTIES;
			}
			case VIEW_CONTENT: {
				return VIEW_CONTENT - VIEW_PROPERTIES;
			}
			case DOCUMENT_MODIFY_PROPERTIES: {
				return DOCUMENT_MODIFY_PROPERTIES - VIEW_CONTENT;
			}
			case DOCUMENT_MODIFY_CONTENT: {
				return DOCUMENT_MODIFY_CONTENT - DOCUMENT_MODIFY_PROPERTIES;
			}
			case PROMOTE_VERSION: {
				return PROMOTE_VERSION - DOCUMENT_MODIFY_CONTENT;
			}
			case PUBLISH: {
				return PUBLISH - DOCUMENT_MODIFY_PROPERTIES;
			}
			case DOCUMENT_OWNER_CONTROL: {
				return DOCUMENT_OWNER_CONTROL - (PROMOTE_VERSION | PUBLISH);
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}
		// Custom objects and both subscription types share a three-step ladder: VIEW_PROPERTIES,
		// then 0x112, then 0xd0000.
		case BaseObject.TYPE_CUSTOMOBJECT: // custom object
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION: // workflow subscription
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return VIEW_PROPERTIES;
			}
			case CUSTOMOBJECT_MODIFY_PROPERTIES: {
				return CUSTOMOBJECT_MODIFY_PROPERTIES - VIEW_PROPERTIES;
			}
			case CUSTOMOBJECT_OWNER_CONTROL: {
				return CUSTOMOBJECT_OWNER_CONTROL
				- CUSTOMOBJECT_MODIFY_PROPERTIES;
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}

		// Searches and publish templates form a single chain with no publish branch: 0x80, 0x512,
		// 0x40, 0x04, then 0xd0000 for owner control.
		case BaseObject.TYPE_STORED_SEARCH: // search
		case BaseObject.TYPE_PUBLISH_TEMPLATE: // publish
			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return VIEW_PROPERTIES;
			}
			case VIEW_CONTENT: {
				return VIEW_CONTENT - VIEW_PROPERTIES;
			}
			case SEARCH_MODIFY_PROPERTIES: {
				return SEARCH_MODIFY_PROPERTIES - VIEW_CONTENT;
			}
			case SEARCH_MODIFY_CONTENT: {
				return SEARCH_MODIFY_CONTENT - SEARCH_MODIFY_PROPERTIES;
			}
			case PROMOTE_VERSION: {
				return PROMOTE_VERSION - SEARCH_MODIFY_CONTENT;
			}
			case SEARCH_OWNER_CONTROL: {
				return SEARCH_OWNER_CONTROL - PROMOTE_VERSION;
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}

		// The fallback also serves TYPE_SECURITY_POLICY and the unset -1: VIEW_PROPERTIES, then
		// 0x102, then 0xd0000.
		default:

			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return VIEW_PROPERTIES;
			}
			case DEFAULT_MODIFY_PROPERTIES: {
				return DEFAULT_MODIFY_PROPERTIES - VIEW_PROPERTIES;
			}
			case DEFAULT_OWNER_CONTROL: {
				return DEFAULT_OWNER_CONTROL - DEFAULT_MODIFY_PROPERTIES;
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}
		}
	}

	/**
	 * Returns the bits to deny for the given access level: its own bits and
	 * those of every higher level.
	 */
	private int getDenyMask(int accessLevel) throws Exception {
		// Subtracts from the family's owner-control level instead of from the next level down, so
		// the result is the level's own delta plus everything above it; VIEW_PROPERTIES yields the
		// full owner-control mask. An unset objType takes the default ladder here instead of
		// throwing.
		switch (objType) {
		case BaseObject.TYPE_FOLDER: // folder
			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return FOLDER_OWNER_CONTROL;
			}
			case ADD_TO_FOLDER: {
				return FOLDER_OWNER_CONTROL - VIEW_PROPERTIES;
			}
			case FOLDER_MODIFY_PROPERTIES: {
				return FOLDER_OWNER_CONTROL - ADD_TO_FOLDER;
			}
			case FOLDER_OWNER_CONTROL: {
				return FOLDER_OWNER_CONTROL - FOLDER_MODIFY_PROPERTIES;
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}

		case BaseObject.TYPE_DOCUMENT: // document
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return DOCUMENT_OWNER_CONTROL;
			}
			case VIEW_CONTENT: {
				return DOCUMENT_OWNER_CONTROL - VIEW_PROPERTIES;
			}
			case DOCUMENT_MODIFY_PROPERTIES: {
				return DOCUMENT_OWNER_CONTROL - VIEW_CONTENT;
			}
			// Only PUBLISH's bits are removed, giving 0xd0044: modify content's 0x40, promote
			// version's 0x04 and owner control, but not publish's 0x800. PROMOTE_VERSION gives
			// 0xd0004 and PUBLISH gives 0xd0800, so denying one branch leaves the other allowed.
			case DOCUMENT_MODIFY_CONTENT: {
				return DOCUMENT_OWNER_CONTROL - PUBLISH;
			}
			case PROMOTE_VERSION: {
				return DOCUMENT_OWNER_CONTROL - (DOCUMENT_MODIFY_CONTENT | PUBLISH);
			}
			case PUBLISH: {
				return DOCUMENT_OWNER_CONTROL - PROMOTE_VERSION;
			}
			case DOCUMENT_OWNER_CONTROL: {
				return DOCUMENT_OWNER_CONTROL - (PROMOTE_VERSION | PUBLISH);
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}

		case BaseObject.TYPE_CUSTOMOBJECT: // custom object
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION: // workflow subscription
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return CUSTOMOBJECT_OWNER_CONTROL;
			}
			case CUSTOMOBJECT_MODIFY_PROPERTIES: {
				return CUSTOMOBJECT_OWNER_CONTROL
				- VIEW_PROPERTIES;
			}
			case CUSTOMOBJECT_OWNER_CONTROL: {
				return CUSTOMOBJECT_OWNER_CONTROL
				- CUSTOMOBJECT_MODIFY_PROPERTIES;
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}

		// Each mask is owner control minus the level directly below, e.g. 0xd0044 for
		// SEARCH_MODIFY_CONTENT.
		case BaseObject.TYPE_STORED_SEARCH: // search
		case BaseObject.TYPE_PUBLISH_TEMPLATE: // publish
			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return SEARCH_OWNER_CONTROL;
			}
			case VIEW_CONTENT: {
				return SEARCH_OWNER_CONTROL - VIEW_PROPERTIES;
			}
			case SEARCH_MODIFY_PROPERTIES: {
				return SEARCH_OWNER_CONTROL - VIEW_CONTENT;
			}
			case SEARCH_MODIFY_CONTENT: {
				return SEARCH_OWNER_CONTROL - SEARCH_MODIFY_PROPERTIES;
			}
			case PROMOTE_VERSION: {
				return SEARCH_OWNER_CONTROL - SEARCH_MODIFY_CONTENT;
			}
			case SEARCH_OWNER_CONTROL: {
				return SEARCH_OWNER_CONTROL - PROMOTE_VERSION;
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}

		default:

			switch (accessLevel) {
			case VIEW_PROPERTIES: {
				return DEFAULT_OWNER_CONTROL;
			}
			case DEFAULT_MODIFY_PROPERTIES: {
				return DEFAULT_OWNER_CONTROL - VIEW_PROPERTIES;
			}
			case DEFAULT_OWNER_CONTROL: {
				return DEFAULT_OWNER_CONTROL - DEFAULT_MODIFY_PROPERTIES;
			}
			default: {
				throw new WcmException(
				"toolkit.WcmSecurityAccessUtil.invalidAccess",
				"Invalid Security Access Definition.");
			}
			}
		}
	}

	/**
	 * PUBLISH sits last, after VIEW_PROPERTIES, rather than between the levels it branches from.
	 */
	private void setDocumentAccessLevels() {
		accessLevels = new int[7];
		this.accessLevels[0] = DOCUMENT_OWNER_CONTROL;
		this.accessLevels[1] = PROMOTE_VERSION;
		this.accessLevels[2] = DOCUMENT_MODIFY_CONTENT;
		this.accessLevels[3] = DOCUMENT_MODIFY_PROPERTIES;
		this.accessLevels[4] = VIEW_CONTENT;
		this.accessLevels[5] = VIEW_PROPERTIES;
		this.accessLevels[6] = PUBLISH;
	}

	private void setFolderAccessLevels() {
		this.accessLevels = new int[4];
		this.accessLevels[0] = FOLDER_OWNER_CONTROL;
		this.accessLevels[1] = FOLDER_MODIFY_PROPERTIES;
		this.accessLevels[2] = ADD_TO_FOLDER;
		this.accessLevels[3] = VIEW_PROPERTIES;
	}

	private void setSearchAccessLevels() {
		this.accessLevels = new int[6];
		this.accessLevels[0] = SEARCH_OWNER_CONTROL;
		this.accessLevels[1] = PROMOTE_VERSION;
		this.accessLevels[2] = SEARCH_MODIFY_CONTENT;
		this.accessLevels[3] = SEARCH_MODIFY_PROPERTIES;
		this.accessLevels[4] = VIEW_CONTENT;
		this.accessLevels[5] = VIEW_PROPERTIES;
	}

	private void setPublishAccessLevels() {
		this.accessLevels = new int[6];
		this.accessLevels[0] = SEARCH_OWNER_CONTROL;
		this.accessLevels[1] = PROMOTE_VERSION;
		this.accessLevels[2] = SEARCH_MODIFY_CONTENT;
		this.accessLevels[3] = SEARCH_MODIFY_PROPERTIES;
		this.accessLevels[4] = VIEW_CONTENT;
		this.accessLevels[5] = VIEW_PROPERTIES;
	}

	private void setCustomObjectAccessLevels() {
		this.accessLevels = new int[3];
		this.accessLevels[0] = CUSTOMOBJECT_OWNER_CONTROL;
		this.accessLevels[1] = CUSTOMOBJECT_MODIFY_PROPERTIES;
		this.accessLevels[2] = VIEW_PROPERTIES;
	}

	private void setWorkflowSubscriptionAccessLevels() {
		this.accessLevels = new int[3];
		this.accessLevels[0] = CUSTOMOBJECT_OWNER_CONTROL;
		this.accessLevels[1] = CUSTOMOBJECT_MODIFY_PROPERTIES;
		this.accessLevels[2] = VIEW_PROPERTIES;
	}

	/**
	 * These are the same default levels that getDeltaMask and getDenyMask accept in their fallback
	 * branches.
	 */
	private void setSecurityPolicyAccessLevels() {
		this.accessLevels = new int[3];
		this.accessLevels[0] = DEFAULT_OWNER_CONTROL;
		this.accessLevels[1] = DEFAULT_MODIFY_PROPERTIES;
		this.accessLevels[2] = VIEW_PROPERTIES;
	}

}
