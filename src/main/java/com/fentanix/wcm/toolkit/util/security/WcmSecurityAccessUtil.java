/*
 * Models an object's security as integer bit masks and turns them into per-level verdicts, display
 * names and explanatory notes for a fixed ladder of cumulative access levels per object type. Each
 * level mask contains the mask of the level below it. getDeltaAccessMask gives the bits a level
 * adds, and the compute*AccessRight methods subtract that delta step by step down to the bottom
 * level. They then fold each step's result back up through computeExplicitRight for the allow and
 * deny pair, or through computeInheritedRight for the security-policy and inherited pairs.
 * Instances hold the six masks and objType; setAccessLevels must run first, because getDenyMask,
 * the default-mask getters, denyAccess, revokeAccess and the instance wrappers all read objType.
 * Static overloads take every mask as an argument, and many operations come in pairs that differ
 * only in whether a Locale is passed on to WcmException and WcmString.
 */
package com.fentanix.wcm.toolkit.util.security;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.BaseObject;

/**
 * Used to encapsulate the security access level masks used in Content client.
 */
public class WcmSecurityAccessUtil
{
	/* Constants for access names */
	public static final WcmString NAME_OWNERCTRL = new WcmString("toolkit.WcmSecurityAccessUtil.access_level_owner_control", "Owner Control");
	/**
	 * The NAME_ constants are the display names returned by mapAccessLevelToName; each pairs a
	 * message key with an English fallback, and several level masks of different object types
	 * share one name.
	 */
	public static final WcmString NAME_MODIFYCONTENT = new WcmString("toolkit.WcmSecurityAccessUtil.access_level_modify_content", "Modify Content");
	public static final WcmString NAME_MODIFYPROPS = new WcmString("toolkit.WcmSecurityAccessUtil.access_level_modify_propeties", "Modify Properties");
	public static final WcmString NAME_VIEWCONTENT = new WcmString("toolkit.WcmSecurityAccessUtil.access_level_view_content", "View Content");
	public static final WcmString NAME_VIEWPROPS = new WcmString("toolkit.WcmSecurityAccessUtil.access_level_view_properties", "View Properties");
	public static final WcmString NAME_ADDTOFOLDER = new WcmString("toolkit.WcmSecurityAccessUtil.access_level_add_to_folder", "Add To Folder");
	public static final WcmString NAME_PROMOTEVERSION = new WcmString("toolkit.WcmSecurityAccessUtil.access_level_promote_version", "Promote Version");
	public static final WcmString NAME_PUBLISH = new WcmString("toolkit.WcmSecurityAccessUtil.access_level_publish", "Publish");

	/* Constants for access types */
	public static final int REVOKE = 0;
	/**
	 * GRANT and DENY serve both as verdicts returned by computeExplicitRight and as the type
	 * selector of revokeAccess; 0 (REVOKE) is also the "no right" result of both compute chains,
	 * which getSystemNotes shows as an implicit deny and which revokeAccess rejects.
	 */
	public static final int GRANT = 1;
	public static final int DENY = 2;
	/* Constants for access rights */
	public static final int SECURITY_POLICY_GRANT = 3;
	/**
	 * Codes 3 to 8 and 10 are the verdicts of computeInheritedRight, and ADVANCE_SETTINGS (9)
	 * comes from computeExplicitRight; they share one number space with GRANT and DENY, so
	 * getSystemNotes can switch over either chain's result.
	 */
	public static final int SECURITY_POLICY_DENY = 4;
	public static final int INHERITED_GRANT = 5;
	public static final int INHERITED_DENY = 6;
	public static final int ADVANCE_GRANT = 7;
	public static final int ADVANCE_DENY = 8;
	public static final int ADVANCE_SETTINGS = 9;
	public static final int INHERITED_ADVANCE_SETTINGS = 10;
	/* FileNet constants for access levels */
	protected static final int VIEW_PROPERTIES = 0x00020001;
	/**
	 * Each level mask contains the mask of the level below it in its type's ladder, so subtracting
	 * the delta from getDeltaAccessMask yields that lower level: VIEW_CONTENT 0x00020081 minus
	 * 0x80 gives VIEW_PROPERTIES 0x00020001.
	 */
	protected static final int VIEW_CONTENT = 0x00020081;
	protected static final int ADD_TO_FOLDER = 0x00020031;
	protected static final int FOLDER_MODIFY_PROPERTIES = 0x00020FF7;
	protected static final int CUSTOMOBJECT_MODIFY_PROPERTIES = 0x00020113;
	protected static final int DEFAULT_MODIFY_PROPERTIES = 0x00020103;
	protected static final int DOCUMENT_MODIFY_PROPERTIES = 0x00020593;
	/**
	 * Has the same value as DOCUMENT_MODIFY_PROPERTIES, as SEARCH_MODIFY_CONTENT has with
	 * DOCUMENT_MODIFY_CONTENT, so neither pair can appear as two case labels of one switch; each
	 * branch of getDeltaAccessMask and getDenyMask names only one of them.
	 */
	protected static final int SEARCH_MODIFY_PROPERTIES = 0x00020593;
	protected static final int DOCUMENT_MODIFY_CONTENT = 0x000205D3;
	protected static final int SEARCH_MODIFY_CONTENT = 0x000205D3;
	/**
	 * Each owner-control mask is 0x000D0000 above the union of its type's other levels: folder
	 * 0x00020FF7 | 0x000D0000 = 0x000F0FF7, and document 0x000205D7 | 0x00020D93 = 0x00020DD7 plus
	 * 0x000D0000 gives 0x000F0DD7. The ladder walks never subtract below an owner-control level.
	 */
	protected static final int FOLDER_OWNER_CONTROL = 0x000F0FF7;
	protected static final int CUSTOMOBJECT_OWNER_CONTROL = 0x000F0113;
	protected static final int DEFAULT_OWNER_CONTROL = 0x000F0103;
	protected static final int DOCUMENT_OWNER_CONTROL = 0x000F0DD7;
	protected static final int SEARCH_OWNER_CONTROL = 0x000F05D7;
	/**
	 * PROMOTE_VERSION is modify content plus 0x04 (0x000205D3 + 0x04) for documents and searches,
	 * while PUBLISH is modify properties plus 0x800 (0x00020593 + 0x800) and is a valid level only
	 * for documents and security templates.
	 */
	protected static final int PROMOTE_VERSION = 0x000205D7;
	protected static final int PUBLISH = 0x00020D93;
	
	/**
	 * Default allow masks returned by getDefaultAllowMask: documents, security templates, stored
	 * searches and publish templates start at VIEW_CONTENT, and every other accepted type starts
	 * at VIEW_PROPERTIES.
	 */
	protected static final int DEFAULT_DOCUMENT_ALLOW_ACCESS = VIEW_CONTENT;
	protected static final int DEFAULT_FOLDER_ALLOW_ACCESS = VIEW_PROPERTIES;
	protected static final int DEFAULT_SEARCH_ALLOW_ACCESS = VIEW_CONTENT;
	protected static final int DEFAULT_CUSTOMOBJECT_ALLOW_ACCESS = VIEW_PROPERTIES;
	protected static final int DEFAULT_LINK_ALLOW_ACCESS = VIEW_PROPERTIES;
    protected static final int DEFAULT_WORKFLOW_SUBSCRIPTION_ALLOW_ACCESS = VIEW_PROPERTIES;
    protected static final int DEFAULT_WORKFLOW_SECURITY_POLICY_ALLOW_ACCESS = VIEW_PROPERTIES;

	/* Array storing the possible access levels for this object type */
	protected int[] accessLevels;

	/* Explicit access rights */
	protected int allow;
	/**
	 * allow and deny hold raw level bits; grantAccess and denyAccess each clear from the other
	 * mask the bits they set, and computeExplicitRight tests deny before allow, so a bit present
	 * in both counts as denied.
	 */
	protected int deny;

	/* Security policy access rights */
	protected int securityPolicyAllow;
	/**
	 * These policy and inherited masks are read by computeInheritedRight and isGranted; the
	 * security-policy bits of a delta are checked before any inherited bit, so a policy bit on a
	 * delta settles that step before inheritance is looked at.
	 */
	protected int securityPolicyDeny;

	/* Parent container inherited security access rights */
	protected int inheritedAllow;
	protected int inheritedDeny;

	/* The object type, -1 while not set */
	protected int objType = -1;

	/**
	 * @param access
	 * @return boolean flag to indicate "CanAddMarking" security right	
	 */
	public static boolean canAddMarking(int access)
	{
		// A nonzero access passes only when bit 0x02000000 is set; an access of 0 fails before any
		// bit test, as getSecurityRight shows.
		return getSecurityRight(access, 0x02000000);
	}

    /**
     * Determines if the user has the right to add any of the specified
     * security markings
     * 
     * @param markingsList elements whose text is the user's access to a marking
     * @return boolean flag to indicate if the user has the right to add any of 
     *         the specified security markings
     */
    public static boolean canAddAMarking(NodeList markingsList)
    {
        // Starts false, so an empty NodeList returns false without parsing anything.
        boolean canAdd = false;
        for(int i=0; i < markingsList.getLength(); i++)
        {
            // Each node must be an Element, or the cast throws ClassCastException, and its text
            // must be a decimal int, or Integer.parseInt throws NumberFormatException; either
            // exception stops the scan.
            int markingRight = Integer.parseInt(WcmXMLUtil.getElementText((Element)markingsList.item(i)));
            // Uses the same 0x02000000 bit test as canAddMarking, so one element whose value
            // carries that bit is enough.
            canAdd = getSecurityRight(markingRight, 0x02000000);
            if(canAdd)
            {
                // Stopping at the first match matters: a later non-matching element would
                // otherwise overwrite canAdd with false.
                break;
            }
        }
        return canAdd;          
    }
    
	/**
	 * @param access
	 * @return boolean flag to indicate "CanRemoveMarking" security right	 
	 */
	public static boolean canRemoveMarking(int access)
	{
		// Tests bit 0x04000000, one position above the bit canAddMarking tests, so an access of
		// 0x06000000 passes both checks.
		return getSecurityRight(access, 0x04000000);
	}

	/**
	 * @param access
	 * @param right
	 * @return boolean flag to indicate the specified security right 
	 */
	public static boolean getSecurityRight(int access, int right)
    {
        // An access of 0 is false for every right, including right 0; any nonzero access with
        // right 0 returns true, because the mask test below then compares 0 with 0.
        if (access == 0)
            return false;

        // True only when every bit of right is set in access: for access 0x06000000 and right
        // 0x02000000, the AND gives 0x02000000, which equals right.
        return (access & right) == right ? true : false;
    }
    
    
	/**
	 * Uses the JVM default locale for the error text; it throws when objType is still -1 or holds
	 * a type outside the switch below.
	 */
	public int getDefaultAllowMask() throws Exception
	{
		/* call the overloaded function with locale */
		return getDefaultAllowMask(Locale.getDefault());
	}



	/**
	 * The type groups here match those accepted by setAccessLevels, so a type stored by a
	 * successful setAccessLevels call returns a mask rather than throwing.
	 */
	public int getDefaultAllowMask(Locale loc) throws Exception
	{
    	switch (objType)
    	{
    	// Publish templates share the stored-search default, VIEW_CONTENT.
    	case BaseObject.TYPE_PUBLISH_TEMPLATE:
		case BaseObject.TYPE_STORED_SEARCH:
			return DEFAULT_SEARCH_ALLOW_ACCESS;

		case BaseObject.TYPE_DOCUMENT:
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			return DEFAULT_DOCUMENT_ALLOW_ACCESS;
			
		case BaseObject.TYPE_FOLDER:
			return DEFAULT_FOLDER_ALLOW_ACCESS;

		// Links and both subscription kinds reuse the custom-object constant; all of these
		// defaults equal VIEW_PROPERTIES.
		case BaseObject.TYPE_CUSTOMOBJECT:
		case BaseObject.TYPE_LINK:
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			return DEFAULT_CUSTOMOBJECT_ALLOW_ACCESS;
		      
		case BaseObject.TYPE_SECURITY_POLICY:
		    return DEFAULT_WORKFLOW_SECURITY_POLICY_ALLOW_ACCESS;
	    
    	// Reached for objType -1, which is how an unset type shows, and for any type without a
    	// case; the message calls both "not set".
    	default:
        	throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.objectTypeNotSet", "Object type not set!");
    	}
	}

	/**
	 * An explicit deny never starts with any bits; the check only makes a call before
	 * setAccessLevels fail the same way getDefaultAllowMask does.
	 */
	public int getDefaultDenyMask(Locale loc) throws Exception
	{
		if(objType == -1)
    		throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.objectTypeNotSet", "Object type not set!");
			
		return 0;
	}


	/**
	 * Same rule as the Locale overload, with the WcmException built without a locale.
	 */
	public int getDefaultDenyMask() throws Exception
	{
		if(objType == -1)
    		throw new WcmException("toolkit.WcmSecurityAccessUtil.objectTypeNotSet", "Object type not set!");
			
		return 0;
	}


	/* Map the access level to its display name */
	public static String mapAccessLevelToName(Locale loc, int accessLevel) throws Exception
	{
		// The tests below compare for exact equality, not bit coverage, so a mask such as
		// 0x00020083 that is no defined level throws. Owner control is tested first, and the owner
		// masks of all types map to the one NAME_OWNERCTRL name.
		if (accessLevel == WcmSecurityAccessUtil.DOCUMENT_OWNER_CONTROL
			|| accessLevel == WcmSecurityAccessUtil.FOLDER_OWNER_CONTROL
			|| accessLevel == WcmSecurityAccessUtil.SEARCH_OWNER_CONTROL
			|| accessLevel == WcmSecurityAccessUtil.CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == WcmSecurityAccessUtil.DEFAULT_OWNER_CONTROL)
		{
			return WcmSecurityAccessUtil.NAME_OWNERCTRL.toString(loc);
		}
		else if (accessLevel == WcmSecurityAccessUtil.PROMOTE_VERSION)
		{
			return WcmSecurityAccessUtil.NAME_PROMOTEVERSION.toString(loc);
		}
		else if (accessLevel == WcmSecurityAccessUtil.DOCUMENT_MODIFY_CONTENT
				 || accessLevel == WcmSecurityAccessUtil.SEARCH_MODIFY_CONTENT)
		{
			return WcmSecurityAccessUtil.NAME_MODIFYCONTENT.toString(loc);
		}
		else if (accessLevel == WcmSecurityAccessUtil.DOCUMENT_MODIFY_PROPERTIES
				 || accessLevel == WcmSecurityAccessUtil.SEARCH_MODIFY_PROPERTIES
                 || accessLevel == WcmSecurityAccessUtil.FOLDER_MODIFY_PROPERTIES
				 || accessLevel == WcmSecurityAccessUtil.DEFAULT_MODIFY_PROPERTIES
				 || accessLevel == WcmSecurityAccessUtil.CUSTOMOBJECT_MODIFY_PROPERTIES)
		{
			return WcmSecurityAccessUtil.NAME_MODIFYPROPS.toString(loc);
		}
		else if (accessLevel == WcmSecurityAccessUtil.VIEW_CONTENT)
		{
			return WcmSecurityAccessUtil.NAME_VIEWCONTENT.toString(loc);
		}
		else if (accessLevel == WcmSecurityAccessUtil.ADD_TO_FOLDER)
		{
			return WcmSecurityAccessUtil.NAME_ADDTOFOLDER.toString(loc);
		}
		else if (accessLevel == WcmSecurityAccessUtil.VIEW_PROPERTIES)
		{
			return WcmSecurityAccessUtil.NAME_VIEWPROPS.toString(loc);
		}    
    	else if ( accessLevel == WcmSecurityAccessUtil.PUBLISH )
        {
            return WcmSecurityAccessUtil.NAME_PUBLISH.toString(loc);
        }
		else {
			// Any mask outside the lists above, including 0, ends here; computeAccessRight does
			// not catch this exception.
			throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
		}
	}

	/* Map the access level to its display name */
	public static String mapAccessLevelToName(int accessLevel) throws Exception
	{
		// Same sequence of exact comparisons as the Locale overload; names come from
		// WcmString.toString() with no locale argument.
		if (accessLevel == WcmSecurityAccessUtil.DOCUMENT_OWNER_CONTROL
			|| accessLevel == WcmSecurityAccessUtil.FOLDER_OWNER_CONTROL
			|| accessLevel == WcmSecurityAccessUtil.SEARCH_OWNER_CONTROL
			|| accessLevel == WcmSecurityAccessUtil.CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == WcmSecurityAccessUtil.DEFAULT_OWNER_CONTROL)
		{
			return WcmSecurityAccessUtil.NAME_OWNERCTRL.toString();
		}
		else if (accessLevel == WcmSecurityAccessUtil.PROMOTE_VERSION)
		{
			return WcmSecurityAccessUtil.NAME_PROMOTEVERSION.toString();
		}
		else if (accessLevel == WcmSecurityAccessUtil.DOCUMENT_MODIFY_CONTENT
				 || accessLevel == WcmSecurityAccessUtil.SEARCH_MODIFY_CONTENT)
		{
			return WcmSecurityAccessUtil.NAME_MODIFYCONTENT.toString();
		}
		else if (accessLevel == WcmSecurityAccessUtil.DOCUMENT_MODIFY_PROPERTIES
				 || accessLevel == WcmSecurityAccessUtil.SEARCH_MODIFY_PROPERTIES
                 || accessLevel == WcmSecurityAccessUtil.FOLDER_MODIFY_PROPERTIES
				 || accessLevel == WcmSecurityAccessUtil.DEFAULT_MODIFY_PROPERTIES
				 || accessLevel == WcmSecurityAccessUtil.CUSTOMOBJECT_MODIFY_PROPERTIES)
		{
			return WcmSecurityAccessUtil.NAME_MODIFYPROPS.toString();
		}
		else if (accessLevel == WcmSecurityAccessUtil.VIEW_CONTENT)
		{
			return WcmSecurityAccessUtil.NAME_VIEWCONTENT.toString();
		}
		else if (accessLevel == WcmSecurityAccessUtil.ADD_TO_FOLDER)
		{
			return WcmSecurityAccessUtil.NAME_ADDTOFOLDER.toString();
		}
		else if (accessLevel == WcmSecurityAccessUtil.VIEW_PROPERTIES)
		{
			return WcmSecurityAccessUtil.NAME_VIEWPROPS.toString();
		}
    	else if ( accessLevel == WcmSecurityAccessUtil.PUBLISH )
        {
            return WcmSecurityAccessUtil.NAME_PUBLISH.toString();
        }
		else {
			throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
		}
	}


	/**
	 * This method can be used as static to compute explicit, inherited and system defined access
	 * rights for a given access level on an object.
	 */
	public static WcmSecurityAccess computeAccessRight(Locale loc,
												int allow,
												int deny,
												int securityPolicyAllow,
												int securityPolicyDeny,
												int inheritedAllow,
												int inheritedDeny,
												int accessLevel,
												int objType)
		throws Exception
	{
		// Stays empty unless a branch below picks a note, which happens when the explicit verdict
		// is GRANT or DENY and the system verdict is 0.
		String systemNote = "";

		// Both walks throw WcmException when accessLevel is not a level of objType's ladder, so no
		// WcmSecurityAccess is built for such a level.
		int explicitRight = computeExplicitAccessRight(loc, allow, deny, accessLevel, objType);
		int systemRight = computeInheritedAccessRight(loc, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
		
		// An explicit ADVANCE_SETTINGS takes the note over any system verdict. Otherwise the
		// system note is shown when there is no explicit verdict or when a system verdict exists,
		// so explicit 0 with system 0 gives the implicit-deny text.
		if (explicitRight == ADVANCE_SETTINGS) {
			systemNote = getSystemNotes(loc, explicitRight);
		} else if (explicitRight == 0 || systemRight != 0) {
			systemNote = getSystemNotes(loc, systemRight);
		}
		
		WcmSecurityAccess securityAccess = new WcmSecurityAccess();		
		securityAccess.accessLevel = accessLevel;		
		// The name is looked up after the other fields are known; its exception for a level that
		// has no name still aborts the whole call.
		securityAccess.accessName = WcmSecurityAccessUtil.mapAccessLevelToName(loc, accessLevel);
		securityAccess.explicitRight = explicitRight;
		securityAccess.systemRight = systemRight;
		securityAccess.systemNote = systemNote;
		
		return securityAccess;
	}

	/**
	 * This method can be used as static to compute explicit, inherited and system defined access
	 * rights for a given access level on an object.
	 */
	public static WcmSecurityAccess computeAccessRight(int allow,
												int deny,
												int securityPolicyAllow,
												int securityPolicyDeny,
												int inheritedAllow,
												int inheritedDeny,
												int accessLevel,
												int objType)
		throws Exception
	{
		String systemNote = "";

		int explicitRight = computeExplicitAccessRight(allow, deny, accessLevel, objType);
		int systemRight = computeInheritedAccessRight(securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
		
		// Same note rule as the Locale overload; the note and name texts come from the locale-less
		// WcmString calls.
		if (explicitRight == ADVANCE_SETTINGS) {
			systemNote = getSystemNotes(explicitRight);
		} else if (explicitRight == 0 || systemRight != 0) {
			systemNote = getSystemNotes(systemRight);
		}
		
		WcmSecurityAccess securityAccess = new WcmSecurityAccess();		
		securityAccess.accessLevel = accessLevel;		
		securityAccess.accessName = WcmSecurityAccessUtil.mapAccessLevelToName(accessLevel);
		securityAccess.explicitRight = explicitRight;
		securityAccess.systemRight = systemRight;
		securityAccess.systemNote = systemNote;
		
		return securityAccess;
	}

	
	/**
	 * @param accessLevel
	 * @param objType
	 * @return int explicit grant or deny access rights
	 * @throws Exception
	 */
	public int computeExplicitAccessRight(Locale loc, int accessLevel, int objType) throws Exception
	{
		// getDeltaMask is a protected hook that delegates to getDeltaAccessMask; only these
		// instance walks use it, so a subclass override changes them but not the static overloads.
		int deltaMask = getDeltaMask(loc, accessLevel, objType);
		// The next lower level of the ladder; it is 0 for VIEW_PROPERTIES, whose delta is its
		// whole mask.
		int diff = accessLevel - deltaMask;

		int prevRight;
		
		// Owner control ends the walk at once with GRANT as the seed, so its verdict rests only on
		// its own 0x000D0000 delta bits. Any other level recurses until diff reaches 0. Trace for
		// a document with allow 0x00020081 and deny 0 at DOCUMENT_MODIFY_PROPERTIES:
		// VIEW_PROPERTIES gives GRANT, VIEW_CONTENT (delta 0x80 allowed) gives GRANT, and delta
		// 0x512 has no allow bits, so the result is 0.
		if(accessLevel == DOCUMENT_OWNER_CONTROL
			|| accessLevel == FOLDER_OWNER_CONTROL
			|| accessLevel == SEARCH_OWNER_CONTROL
			|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == DEFAULT_OWNER_CONTROL
			|| diff <= 0)
		{
			prevRight = GRANT;
		}
		else
			prevRight = computeExplicitAccessRight(loc, diff, objType);
		
		// Judges this step with the instance allow and deny fields; the objType argument only
		// selects the delta table.
		return computeExplicitRight(allow, deny, prevRight, deltaMask);

	}


	/**
     * @param accessLevel
     * @param objType
     * @return int explicit grant or deny access rights
     * @throws Exception
     */
	public int computeExplicitAccessRight(int accessLevel, int objType) throws Exception
	{
		// Same walk as the Locale overload; an invalid level throws from getDeltaMask before any
		// recursion.
		int deltaMask = getDeltaMask(accessLevel, objType);
		int diff = accessLevel - deltaMask;

		int prevRight;
		
		if(accessLevel == DOCUMENT_OWNER_CONTROL
			|| accessLevel == FOLDER_OWNER_CONTROL
			|| accessLevel == SEARCH_OWNER_CONTROL
			|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == DEFAULT_OWNER_CONTROL
			|| diff <= 0)
		{
			prevRight = GRANT;
		}
		else
			prevRight = computeExplicitAccessRight(diff, objType);
		
		return computeExplicitRight(allow, deny, prevRight, deltaMask);	

	}

    
    /**
     * @param accessLevel
     * @param objType
     * @return int explicit grant or deny access rights
     * @throws Exception
     */
    public static int computeExplicitAccessRight(Locale loc, int allowMask, int denyMask, int accessLevel, int objType) throws Exception
    {
        // The static form takes the masks as arguments, looks up deltas in the private table
        // directly, and serves computeAccessRight and the protected one-argument wrappers.
        int deltaMask = getDeltaAccessMask(loc, accessLevel, objType);
		int diff = accessLevel - deltaMask;

		int prevRight;
		
		if(accessLevel == DOCUMENT_OWNER_CONTROL
			|| accessLevel == FOLDER_OWNER_CONTROL
			|| accessLevel == SEARCH_OWNER_CONTROL
			|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == DEFAULT_OWNER_CONTROL
			|| diff <= 0)
		{
			prevRight = GRANT;
		}
		else
			prevRight = computeExplicitAccessRight(loc, allowMask, denyMask, diff, objType);
		
		// Both masks are compared only against this step's delta, never against the whole level.
		return computeExplicitRight(allowMask, denyMask, prevRight, deltaMask);
    }

    
    /**
     * @param accessLevel
     * @param objType
     * @return int explicit grant or deny access rights
     * @throws Exception
     */
    public static int computeExplicitAccessRight(int allowMask, int denyMask, int accessLevel, int objType) throws Exception
    {
        // Same walk as the Locale overload, with exceptions built without a locale.
        int deltaMask = getDeltaAccessMask(accessLevel, objType);
		int diff = accessLevel - deltaMask;

		int prevRight;
		
		if(accessLevel == DOCUMENT_OWNER_CONTROL
			|| accessLevel == FOLDER_OWNER_CONTROL
			|| accessLevel == SEARCH_OWNER_CONTROL
			|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == DEFAULT_OWNER_CONTROL
			|| diff <= 0)
		{
			prevRight = GRANT;
		}
		else
			prevRight = computeExplicitAccessRight(allowMask, denyMask, diff, objType);
		
		// The verdict of the lowest step moves upward one step at a time, and each step can keep
		// it, replace it or mark it mixed.
		return computeExplicitRight(allowMask, denyMask, prevRight, deltaMask);
    }
    

    /**
     * Compute presently granted or denied access right based on previous grant / deny access rights
     * 
     * @param allowMask
     * @param denyMask
     * @param prevRight
     * @param deltaMask
     * @return the explicit access right
     */
    private static int computeExplicitRight(int allowMask, int denyMask, int prevRight, int deltaMask)
    {
        //denyMask.deltaMask.prevRight
        if ((denyMask & deltaMask) == deltaMask)
        {
            // Every delta bit denied gives DENY whatever the lower steps said, because deny is
            // tested before allow.
            return DENY;
        }
        //denyMask.deltaMask.prevRight'
        else if ((denyMask & deltaMask) > 0)
        {
            // Some but not all delta bits denied is a mixed setting, reported as ADVANCE_SETTINGS.
            return ADVANCE_SETTINGS;
        }
        //allow.deltaMask.prevRight + deny.deltaMask.prevRight'
        else if ((allowMask & deltaMask) == deltaMask)
        {
            // A fully allowed delta keeps the lower verdict: GRANT stays GRANT, ADVANCE_SETTINGS
            // stays ADVANCE_SETTINGS, and 0 stays 0, so allowing only 0x80 without the
            // view-properties bits still gives 0 for VIEW_CONTENT. Only a lower DENY turns into
            // ADVANCE_SETTINGS.
            return (prevRight == DENY)? ADVANCE_SETTINGS: prevRight;
        }
        //allowMask.deltaMask.prevRight'
        else if ((allowMask & deltaMask) > 0)
        {
            // Partly allowed delta bits with no deny bits are likewise a mixed setting.
            return ADVANCE_SETTINGS;
        }
        else
        {
            // With no bits of this delta in either mask, a lower ADVANCE_SETTINGS is carried
            // upward, while a lower GRANT, DENY or 0 yields 0 because this step itself is not
            // held.
            return (prevRight == ADVANCE_SETTINGS)? prevRight: 0;
        }
    }

    
    /**   
	 * @param loc
     * @param accessLevel
     * @param objType
     * @return int inherited access rights
     * @throws Exception
     */
	public int computeInheritedAccessRight(Locale loc, int accessLevel, int objType) throws Exception
	{
		// Same walk as computeExplicitAccessRight, but seeded with SECURITY_POLICY_GRANT, so the
		// bottom step counts as a granted predecessor in computeInheritedRight's switches.
		int deltaMask = getDeltaMask(loc, accessLevel, objType);
		int diff = accessLevel - deltaMask;

		int prevRight;
		
		if(accessLevel == DOCUMENT_OWNER_CONTROL
			|| accessLevel == FOLDER_OWNER_CONTROL
			|| accessLevel == SEARCH_OWNER_CONTROL
			|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == DEFAULT_OWNER_CONTROL
			|| diff <= 0)
		{
			prevRight = SECURITY_POLICY_GRANT;
		}
		else
			prevRight = computeInheritedAccessRight(loc, diff, objType);
		
		// Passes this instance's four policy and inherited fields; the explicit masks play no part
		// here except through isGranted's zeroed arguments.
		return computeInheritedRight(loc,
									  securityPolicyAllow,
									  securityPolicyDeny,
									  inheritedAllow,
									  inheritedDeny,
									  accessLevel,
									  prevRight,
									  deltaMask,
									  objType);

	}
	

	/**
     * @param accessLevel
     * @param objType
     * @return int inherited access rights
     * @throws Exception
     */
	public int computeInheritedAccessRight(int accessLevel, int objType) throws Exception
	{
		// Same walk as the Locale overload, using the overridable getDeltaMask hook.
		int deltaMask = getDeltaMask(accessLevel, objType);
		int diff = accessLevel - deltaMask;

		int prevRight;
		
		if(accessLevel == DOCUMENT_OWNER_CONTROL
			|| accessLevel == FOLDER_OWNER_CONTROL
			|| accessLevel == SEARCH_OWNER_CONTROL
			|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == DEFAULT_OWNER_CONTROL
			|| diff <= 0)
		{
			prevRight = SECURITY_POLICY_GRANT;
		}
		else
			prevRight = computeInheritedAccessRight(diff, objType);
		
		return computeInheritedRight(securityPolicyAllow,
									  securityPolicyDeny,
									  inheritedAllow,
									  inheritedDeny,
									  accessLevel,
									  prevRight,
									  deltaMask,
									  objType);

	}
	

	/**
     * @param accessLevel
     * @param objType
     * @return int inherited access rights
     * @throws Exception
     */
    public static int computeInheritedAccessRight(Locale loc,
												int securityPolicyAllow,
												int securityPolicyDeny,
												int inheritedAllow,
												int inheritedDeny,
												int accessLevel,
												int objType) throws Exception
    {
        // Recurses with the same four masks at every step; only accessLevel shrinks, so the masks
        // are compared against a different delta each time.
        int deltaMask = getDeltaAccessMask(loc, accessLevel, objType);
		int diff = accessLevel - deltaMask;

		int prevRight;
		
		if(accessLevel == DOCUMENT_OWNER_CONTROL
			|| accessLevel == FOLDER_OWNER_CONTROL
			|| accessLevel == SEARCH_OWNER_CONTROL
			|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == DEFAULT_OWNER_CONTROL
			|| diff <= 0)
		{
			prevRight = SECURITY_POLICY_GRANT;
		}
		else
			prevRight = computeInheritedAccessRight(loc,
										securityPolicyAllow,
										securityPolicyDeny,
										inheritedAllow,
										inheritedDeny,
										diff,
										objType);
		
		// The system verdict for the requested level is the one computed at the top step.
		return computeInheritedRight(loc,
									securityPolicyAllow,
									securityPolicyDeny,
									inheritedAllow,
									inheritedDeny,
									accessLevel,
									prevRight,
									deltaMask,
									objType);
    }

    
    /**
     * @param accessLevel
     * @param objType
     * @return int inherited access rights
     * @throws Exception
     */
    public static int computeInheritedAccessRight(int securityPolicyAllow,
												int securityPolicyDeny,
												int inheritedAllow,
												int inheritedDeny,
												int accessLevel,
												int objType) throws Exception
    {
        // Same walk as the Locale overload, with exceptions built without a locale.
        int deltaMask = getDeltaAccessMask(accessLevel, objType);
		int diff = accessLevel - deltaMask;

		int prevRight;
		
		if(accessLevel == DOCUMENT_OWNER_CONTROL
			|| accessLevel == FOLDER_OWNER_CONTROL
			|| accessLevel == SEARCH_OWNER_CONTROL
			|| accessLevel == CUSTOMOBJECT_OWNER_CONTROL
			|| accessLevel == DEFAULT_OWNER_CONTROL
			|| diff <= 0)
		{
			prevRight = SECURITY_POLICY_GRANT;
		}
		else
			prevRight = computeInheritedAccessRight(
										securityPolicyAllow,
										securityPolicyDeny,
										inheritedAllow,
										inheritedDeny,
										diff,
										objType);
		
		return computeInheritedRight(securityPolicyAllow,
									securityPolicyDeny,
									inheritedAllow,
									inheritedDeny,
									accessLevel,
									prevRight,
									deltaMask,
									objType);
    }

    
    /**
     * Compute presently granted or denied inherited access right based on previous grant / deny access rights
     * 
     * @param securityPolicyAllow
     * @param securityPolicyDeny
     * @param inheritedAllow
     * @param inheritedDeny
     * @param accessLevel
     * @param prevRight
     * @param deltaMask
     * @param objType
     * @return the inherited access right
     */
    private static int computeInheritedRight(Locale loc, 
    									int securityPolicyAllow,
										int securityPolicyDeny,
										int inheritedAllow,
										int inheritedDeny,
										int accessLevel,
										int prevRight,
										int deltaMask,
										int objType) throws Exception
    {
        //securityPolicyDeny.deltaMask.prevRight
        if ((securityPolicyDeny & deltaMask) == deltaMask)
        {
            // A security-policy deny of the whole delta wins over every other source and ignores
            // prevRight.
            return SECURITY_POLICY_DENY;
        }
        //securityPolicyDeny.deltaMask.prevRight'
        else if ((securityPolicyDeny & deltaMask) > 0)
        {
            // A partial policy deny becomes ADVANCE_DENY when the policy-deny bits, together with
            // the bits set in exactly one of policy allow and inherited deny, cover the delta. For
            // delta 0x512 with policy deny 0x02 and policy allow 0x510, this gives 0x512, so
            // ADVANCE_DENY; with policy allow 0x500 the 0x10 bit is missing, so
            // INHERITED_ADVANCE_SETTINGS.
            return (((securityPolicyDeny | (securityPolicyAllow ^ inheritedDeny)) & deltaMask) == deltaMask)? ADVANCE_DENY: INHERITED_ADVANCE_SETTINGS;
        }
        //securityPolicyAllow.deltaMask.prevRight + securityPolicyDeny.deltaMask.prevRight'
        else if ((securityPolicyAllow & deltaMask) == deltaMask)
        {
            // A full policy allow keeps a grant only when the step below returned one of the three
            // grant codes; a lower deny, mixed or 0 verdict makes this step
            // INHERITED_ADVANCE_SETTINGS.
            switch(prevRight)
            {
            case SECURITY_POLICY_GRANT:
            case INHERITED_GRANT:
            case ADVANCE_GRANT:
                return SECURITY_POLICY_GRANT;
            default:                	
                return INHERITED_ADVANCE_SETTINGS;
            }
        }
        //securityPolicyAllow.deltaMask.prevRight'
        else if ((securityPolicyAllow & deltaMask) > 0)
        {      	
            // A partial policy allow asks isGranted, with the explicit masks set to 0, whether the
            // policy and inherited grants left after all policy and inherited denies cover the
            // whole accessLevel, not just this delta; for owner-control levels isGranted checks
            // only the delta.
            return isGranted(loc, 0, 0, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType)? ADVANCE_GRANT: INHERITED_ADVANCE_SETTINGS;
        }
        //inheritedDeny.deltaMask.prevRight
        else if ((inheritedDeny & deltaMask) == deltaMask)
        {
            // Inherited deny is read only after both policy tests found no policy bits on the
            // delta, so any policy bit on a delta outranks inheritance.
            return INHERITED_DENY;
        }
        //inheritedAllow.deltaMask.prevRight + inheritedDeny.deltaMask.prevRight'
        else if ((inheritedAllow & deltaMask) == deltaMask)
        {
            // Same prevRight rule as the full policy allow case, but the kept grant is reported as
            // INHERITED_GRANT.
            switch(prevRight)
            {
            case SECURITY_POLICY_GRANT:
            case INHERITED_GRANT:
            case ADVANCE_GRANT:
                return INHERITED_GRANT;
            default:
                return INHERITED_ADVANCE_SETTINGS;
            }
        }
        //inheritedAllow.deltaMask.prevRight'
        else if (((inheritedAllow & deltaMask) > 0) || ((inheritedDeny & deltaMask) > 0))
        {
            // Some but not all delta bits are set in inherited allow or inherited deny, a mixed
            // inherited state.
            return INHERITED_ADVANCE_SETTINGS;
        }
        else
        {
            // No source touches this delta; unlike computeExplicitRight, a mixed verdict below is
            // not carried upward, so the result is 0 whatever prevRight holds.
            return 0;
        }
    }


    /**
     * Compute presently granted or denied inherited access right based on previous grant / deny access rights
     * 
     * @param securityPolicyAllow
     * @param securityPolicyDeny
     * @param inheritedAllow
     * @param inheritedDeny
     * @param accessLevel
     * @param prevRight
     * @param deltaMask
     * @param objType
     * @return the inherited access right
     */
    private static int computeInheritedRight(int securityPolicyAllow,
										int securityPolicyDeny,
										int inheritedAllow,
										int inheritedDeny,
										int accessLevel,
										int prevRight,
										int deltaMask,
										int objType) throws Exception
    {
        //securityPolicyDeny.deltaMask.prevRight
        if ((securityPolicyDeny & deltaMask) == deltaMask)
        {
            return SECURITY_POLICY_DENY;
        }
        //securityPolicyDeny.deltaMask.prevRight'
        else if ((securityPolicyDeny & deltaMask) > 0)
        {
            return (((securityPolicyDeny | (securityPolicyAllow ^ inheritedDeny)) & deltaMask) == deltaMask)? ADVANCE_DENY: INHERITED_ADVANCE_SETTINGS;
        }
        //securityPolicyAllow.deltaMask.prevRight + securityPolicyDeny.deltaMask.prevRight'
        else if ((securityPolicyAllow & deltaMask) == deltaMask)
        {
            switch(prevRight)
            {
            case SECURITY_POLICY_GRANT:
            case INHERITED_GRANT:
            case ADVANCE_GRANT:
                return SECURITY_POLICY_GRANT;
            default:
                return INHERITED_ADVANCE_SETTINGS;
            }
        }
        //securityPolicyAllow.deltaMask.prevRight'
        else if ((securityPolicyAllow & deltaMask) > 0)
        {
            // Same decision table as the Locale overload, using the isGranted overload that builds
            // its exceptions without a locale.
            return isGranted(0, 0, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType)? ADVANCE_GRANT: INHERITED_ADVANCE_SETTINGS;
        }
        //inheritedDeny.deltaMask.prevRight
        else if ((inheritedDeny & deltaMask) == deltaMask)
        {
            return INHERITED_DENY;
        }
        //inheritedAllow.deltaMask.prevRight + inheritedDeny.deltaMask.prevRight'
        else if ((inheritedAllow & deltaMask) == deltaMask)
        {
            switch(prevRight)
            {
            case SECURITY_POLICY_GRANT:
            case INHERITED_GRANT:
            case ADVANCE_GRANT:
                return INHERITED_GRANT;
            default:
                return INHERITED_ADVANCE_SETTINGS;
            }
        }
        //inheritedAllow.deltaMask.prevRight'
        else if (((inheritedAllow & deltaMask) > 0) || ((inheritedDeny & deltaMask) > 0))
        {
            return INHERITED_ADVANCE_SETTINGS;
        }
        else
        {
            return 0;
        }
    }

 	/**
 	 * @param accessLevel
 	 * @return boolean flag to indecate of the specified access level is granted.
 	 * @throws Exception
 	 */
	public boolean isGranted(Locale loc, int accessLevel) throws Exception
 	{
		// Feeds all six instance masks and objType to the static check, so explicit denies also
		// remove policy and inherited grants.
		return isGranted(loc, allow, deny, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
	}
	
 	/**
 	 * @param accessLevel
 	 * @return boolean flag to indecate of the specified access level is granted.
 	 * @throws Exception
 	 */
	public boolean isGranted(int accessLevel) throws Exception
 	{
		// Locale-less form of the instance check above.
		return isGranted(allow, deny, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
	}
 	
 	
 	/**
 	 * @param accessLevel
 	 * @return boolean flag to indecate of the specified access level is granted.
 	 * @throws Exception
 	 */
	public static boolean isGranted(Locale loc,
									int allow,
									int deny,
									int securityPolicyAllow,
									int securityPolicyDeny,
									int inheritedAllow,
									int inheritedDeny,
									int accessLevel,
									int objType) throws Exception
 	{
 		
 		//explicit right left after explicit deny
	 	int grantUser = allow ^ (deny & allow);
	 	
	 	//Security Policy right left after explicit and security policy deny
	 	int grantSecurityPolicy = securityPolicyAllow ^ ((deny | securityPolicyDeny) & securityPolicyAllow);
	 	
	 	//Inherited right left after all denies
	 	int grantInherited = inheritedAllow ^ ((deny | securityPolicyDeny | inheritedDeny) & inheritedAllow);
	 	
		//total granted right
		int totalGrant = grantUser | grantSecurityPolicy | grantInherited;
		
		// Each x ^ (y & x) above is x with y's bits cleared: an explicit deny removes bits from
		// all three grant sources, a policy deny from the policy and inherited grants, and an
		// inherited deny from inherited grants only. For allow 0x00020081 with deny 0x80,
		// grantUser is 0x00020001.
		int deltaMask;
		
		// Owner-control levels are tested only on their 0x000D0000 delta, not on their full mask;
		// every other level needs all of its bits in totalGrant.
		switch(accessLevel)
		{
 			case DOCUMENT_OWNER_CONTROL:
 			case SEARCH_OWNER_CONTROL:
 			case FOLDER_OWNER_CONTROL:
 			case CUSTOMOBJECT_OWNER_CONTROL:
			case DEFAULT_OWNER_CONTROL:
				// getDeltaAccessMask throws when the owner mask does not belong to objType, for
				// example FOLDER_OWNER_CONTROL on a document.
				deltaMask = getDeltaAccessMask(loc, accessLevel, objType);
			break;
			
			default:
				// Non-owner levels are not checked against objType, so any mask is tested bit for
				// bit. With totalGrant 0x00020001, VIEW_PROPERTIES passes, while VIEW_CONTENT
				// fails because 0x00020081 & 0x00020001 is not 0x00020081.
				deltaMask = accessLevel;
		}

		//examine whether the totalgrant right is equals to access level
		return (deltaMask & totalGrant) == deltaMask ? true : false;	 	
 	}
 	
 	
 	/**
 	 * @param accessLevel
 	 * @return boolean flag to indecate of the specified access level is granted.
 	 * @throws Exception
 	 */
	public static boolean isGranted(int allow,
									int deny,
									int securityPolicyAllow,
									int securityPolicyDeny,
									int inheritedAllow,
									int inheritedDeny,
									int accessLevel,
									int objType) throws Exception
 	{
 		
 		//explicit right left after explicit deny
	 	int grantUser = allow ^ (deny & allow);
	 	
	 	//Security Policy right left after explicit and security policy deny
	 	int grantSecurityPolicy = securityPolicyAllow ^ ((deny | securityPolicyDeny) & securityPolicyAllow);
	 	
	 	//Inherited right left after all denies
	 	int grantInherited = inheritedAllow ^ ((deny | securityPolicyDeny | inheritedDeny) & inheritedAllow);
	 	
		//total granted right
		int totalGrant = grantUser | grantSecurityPolicy | grantInherited;
		
		int deltaMask;
		
		// Same owner-only delta rule as the Locale overload.
		switch(accessLevel)
		{
 			case DOCUMENT_OWNER_CONTROL:
 			case SEARCH_OWNER_CONTROL:
 			case FOLDER_OWNER_CONTROL:
 			case CUSTOMOBJECT_OWNER_CONTROL:
			case DEFAULT_OWNER_CONTROL:
				deltaMask = getDeltaAccessMask(accessLevel, objType);
			break;
			
			default:
				deltaMask = accessLevel;
		}

		//examine whether the totalgrant right is equals to access level
		return (deltaMask & totalGrant) == deltaMask ? true : false;	 	
 	}
 	
 	
	/* Get the system note string based on the given access rights */
	public static String getSystemNotes(Locale loc, int accessRight)
	{
		// Unknown codes, including GRANT (1) and DENY (2), reach the default branch and return
		// this empty string.
		String systemNote = "";
 
		switch(accessRight)
		{
 			case SECURITY_POLICY_GRANT:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.SecurityPolicyAllow", "Allow due to security policy").toString();
 				break;

 			case SECURITY_POLICY_DENY:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.SecurityPolicyDeny", "Deny due to security policy").toString();
 				break;

 			case INHERITED_GRANT:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.InheritedAllow", "Allow due to inherited security").toString();
 				break;

 			case INHERITED_DENY:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.InheritedDeny", "Deny  due to inherited security").toString();
 				break;

 			case ADVANCE_GRANT:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.AdvancedAllow", "Allow due to Advanced System Defined Settings").toString();
 				break;

 			case ADVANCE_DENY:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.AdvancedDeny", "Deny due to Advanced System Defined Settings").toString();
 				break;

 			case ADVANCE_SETTINGS:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.AdvancedSettings", "Advanced System Defined Settings").toString();
 				break;

 			// Has the same English fallback as ADVANCE_SETTINGS but is looked up under its own
 			// message key.
 			case INHERITED_ADVANCE_SETTINGS:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.InheritedAdvancedSettings", "Advanced System Defined Settings").toString();
 				break;

 			// 0 is the "no right" result of both compute chains and is shown as an implicit deny.
 			case 0:
 				systemNote = new WcmString(loc, "toolkit.WcmSecurityAccessUtil.ImplicitDeny", "Implicit Deny").toString();
 				break;
			
			default:
				break;
		}
 
		return systemNote;
	}
 
 	/* Get the system note string based on the given access rights */
	public static String getSystemNotes(int accessRight)
	{
		// Same mapping as the Locale overload, with WcmString built without a locale.
		String systemNote = "";
 
		switch(accessRight)
		{
 			case SECURITY_POLICY_GRANT:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.SecurityPolicyAllow", "Allow due to security policy").toString();
 				break;

 			case SECURITY_POLICY_DENY:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.SecurityPolicyDeny", "Deny due to security policy").toString();
 				break;

 			case INHERITED_GRANT:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.InheritedAllow", "Allow due to inherited security").toString();
 				break;

 			case INHERITED_DENY:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.InheritedDeny", "Deny  due to inherited security").toString();
 				break;

 			case ADVANCE_GRANT:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.AdvancedAllow", "Allow due to Advanced System Defined Settings").toString();
 				break;

 			case ADVANCE_DENY:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.AdvancedDeny", "Deny due to Advanced System Defined Settings").toString();
 				break;

 			case ADVANCE_SETTINGS:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.AdvancedSettings", "Advanced System Defined Settings").toString();
 				break;

 			case INHERITED_ADVANCE_SETTINGS:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.InheritedAdvancedSettings", "Advanced System Defined Settings").toString();
 				break;

 			case 0:
 				systemNote = new WcmString("toolkit.WcmSecurityAccessUtil.ImplicitDeny", "Implicit Deny").toString();
 				break;
				
			default:
				break;
		}
 
		return systemNote;
	}
 	
	/**
	 * @param accessLevel	 
	 * @throws Exception
	 */
	public final void grantAccess(int accessLevel) throws Exception
	{
		// Sets exactly the bits of accessLevel, so granting DOCUMENT_MODIFY_CONTENT also sets
		// every bit of the lower levels it contains but no higher level's bits. Those bits are
		// then cleared from deny, since computeExplicitRight tests deny first and would otherwise
		// still report DENY; no objType lookup happens here.
		allow |= accessLevel;

		//check whether the access is in deny
		if((deny & accessLevel) > 0)
			deny = deny ^ (deny & accessLevel);
	}

	/**
	 * @param loc
	 * @param accessLevel
	 * @throws Exception
	 */
	public final void denyAccess(Locale loc, int accessLevel) throws Exception
	{
       	// The deny mask covers the level's own delta, every level built on it, and the owner bits,
       	// but not the lower levels. For a document, denying VIEW_CONTENT from allow 0x000205D3
       	// leaves allow 0x00020001 and sets deny to 0x000D0DD6. An invalid level throws here,
       	// before either field changes.
       	int denyMask = getDenyMask(loc, accessLevel);
		
		//revoke in allow if it is in allow
		allow = allow ^ (denyMask & allow);
		
		//grant deny
		deny |= denyMask;
	}

    /**
     * @param accessLevel
     * @throws Exception
     */
    public final void denyAccess(int accessLevel) throws Exception
    {
        // Same update as the Locale overload, with the mask lookup's exception built without a
        // locale.
        int denyMask = getDenyMask(accessLevel);
        
        //revoke in allow if it is in allow
        allow = allow ^ (denyMask & allow);
        
        //grant deny
        deny |= denyMask;
    }
    
    
	/**
	 * @param loc
	 * @param accessLevel
	 * @param type - way of access (grant / deny)
	 * @throws Exception
	 */
	public void revokeAccess(Locale loc, int accessLevel, int type) throws Exception
	{
		// Revoking uses the same cascading mask, so revoking a lower level also clears the bits of
		// the levels above it. The lookup can throw before the type is checked, and the default
		// branch throws without changing anything either way.
		int denyMask = getDenyMask(loc, accessLevel);
		switch (type)
		{
		case GRANT:
			allow = allow ^ (denyMask & allow);
			break;
		case DENY:
			deny = deny ^ (denyMask & deny);
			break;
		default:
			// REVOKE (0) and any value other than GRANT or DENY are rejected.
			throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccessType", "Invalid access type!");
		}
	}

    /**
     * @param accessLevel
     * @param type - way of access (grant / deny)
     * @throws Exception
     */
    public void revokeAccess(int accessLevel, int type) throws Exception
    {
        // Same behaviour as the Locale overload, with exceptions built without a locale.
        int denyMask = getDenyMask(accessLevel);
        switch (type)
        {
        case GRANT:
            allow = allow ^ (denyMask & allow);
            break;
        case DENY:
            deny = deny ^ (denyMask & deny);
            break;
        default:
            throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccessType", "Invalid access type!");
        }
    }
    
	
	/**
	 * @throws Exception
	 */
	protected void setAccessLevels(Locale loc, int objType) throws Exception
	{
		// objType is stored before the switch and reset to -1 in the default branch, so a rejected
		// type leaves the instance reading as unset for getDefaultAllowMask and
		// getDefaultDenyMask.
		this.objType = objType;
    
    	switch (objType)
    	{
        // Publish templates and stored searches receive identical ladders.
        case BaseObject.TYPE_PUBLISH_TEMPLATE:
            setPublishAccessLevels();
			break;

		case BaseObject.TYPE_STORED_SEARCH:
    		setSearchAccessLevels();
    		break;
    
		case BaseObject.TYPE_DOCUMENT:
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			setDocumentAccessLevels();
			break;

		case BaseObject.TYPE_FOLDER:
			setFolderAccessLevels();
			break;
    		
        case BaseObject.TYPE_CUSTOMOBJECT:
            setCustomObjectAccessLevels();
			break;

		case BaseObject.TYPE_LINK:
			setLinkAccessLevels();
			break;		

        case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			setWorkflowSubscriptionAccessLevels();
			break;
			
		// Security policies use the default ladder, which getDeltaAccessMask and getDenyMask reach
		// through their default branches.
		case BaseObject.TYPE_SECURITY_POLICY:
			setSecurityPolicyAccessLevels();
			break;
				            	
    	default:
    		this.objType = -1;
        	throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidObjectType", "Invalid object type!");
    	}	
	}

	
	/**
	 * @throws Exception
	 */
	protected void setAccessLevels(int objType) throws Exception
	{
		// Same dispatch as the Locale overload; the exception is built without a locale.
		this.objType = objType;
   	
   	switch (objType)
   	{
       case BaseObject.TYPE_PUBLISH_TEMPLATE:
           setPublishAccessLevels();
		break;

		case BaseObject.TYPE_STORED_SEARCH:
    		setSearchAccessLevels();
    		break;
   
		case BaseObject.TYPE_DOCUMENT:
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			setDocumentAccessLevels();
			break;

		case BaseObject.TYPE_FOLDER:
			setFolderAccessLevels();
			break;
    		
        case BaseObject.TYPE_CUSTOMOBJECT:
            setCustomObjectAccessLevels();
			break;

		case BaseObject.TYPE_LINK:
			setLinkAccessLevels();
			break;		

        case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			setWorkflowSubscriptionAccessLevels();
			break;
			
		case BaseObject.TYPE_SECURITY_POLICY:
			setSecurityPolicyAccessLevels();
			break;
     	
    	default:
    		this.objType = -1;
        	throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidObjectType", "Invalid object type!");
    	}	
	}

	 
	/**
	 * @param loc
     * @param accessLevel
     * @return WcmSecurityAccess
     * @throws Exception
	 */	 
	protected WcmSecurityAccess computeAccessRight(Locale loc, int accessLevel) throws Exception
	{
		// Runs the static computation with this instance's six masks and objType; with objType -1
		// the default delta table is used.
		return computeAccessRight(loc, allow, deny, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
	}

	 
	/**
     * @param accessLevel
     * @return WcmSecurityAccess
     * @throws Exception
	 */	 
	protected WcmSecurityAccess computeAccessRight(int accessLevel) throws Exception
	{
		// Locale-less counterpart of the wrapper above.
		return computeAccessRight(allow, deny, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
	}

	
	/**
	 * @param loc 
	 * @param accessLevel 
	 * @throws Exception 
	 */
	protected int computeExplicitAccessRight(Locale loc, int accessLevel) throws Exception
	{
		// Unlike the public instance overloads that take objType, these protected wrappers run the
		// static walk and so bypass any getDeltaMask override.
		return computeExplicitAccessRight(loc, allow, deny, accessLevel, objType);
	}
 
		
	/**
	 * @param accessLevel 
	 * @throws Exception 
	 */
	protected int computeExplicitAccessRight(int accessLevel) throws Exception
	{
		// Static walk over this instance's allow, deny and objType.
		return computeExplicitAccessRight(allow, deny, accessLevel, objType);
	}
 
		
	/**
	 * @param loc 
	 * @param accessLevel 
	 * @throws Exception 
	 */
	protected int computeInheritedAccessRight(Locale loc, int accessLevel) throws Exception
	{
		// Static inherited walk over this instance's policy and inherited masks.
		return computeInheritedAccessRight(loc, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
	}
 
		
	/**
	 * @param accessLevel 
	 * @throws Exception 
	 */
	protected int computeInheritedAccessRight(int accessLevel) throws Exception
	{
		// Locale-less counterpart of the inherited wrapper above.
		return computeInheritedAccessRight(securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
	}

	
    /**
     * @param loc
     * @param accessLevel
     * @param objType
     * @return the bits the access level adds to the next lower access level
     * @throws Exception
     */
    protected int getDeltaMask(Locale loc, int accessLevel, int objType) throws Exception
    {
    	// Overridable hook; within this class only the instance ladder walks call it.
    	return getDeltaAccessMask(loc, accessLevel, objType);
    }

	

    /**
     * @param accessLevel
     * @param objType
     * @return the bits the access level adds to the next lower access level
     * @throws Exception
     */
    protected int getDeltaMask(int accessLevel, int objType) throws Exception
    {
    	// Locale-less hook used by the locale-less instance walks.
    	return getDeltaAccessMask(accessLevel, objType);
    }

	

    /**
     * @param loc 
     * @param accessLevel
     * @param objType
     * @return the bits the access level adds to the next lower access level
     * @throws Exception
     */
    private static int getDeltaAccessMask(Locale loc, int accessLevel, int objType) throws Exception
    {
        // Returns the bits a level adds over the next lower level of objType's ladder.
        // VIEW_PROPERTIES returns its whole mask, so the difference is 0 and the walk stops there.
        int deltaMask;
        
		switch(objType)
		{
		case BaseObject.TYPE_PUBLISH_TEMPLATE:
		case BaseObject.TYPE_STORED_SEARCH:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case VIEW_CONTENT:
					// 0x00020081 - 0x80 = 0x00020001, VIEW_PROPERTIES.
					deltaMask = 0x80;
				break;

				case SEARCH_MODIFY_PROPERTIES:
					// 0x400 | 0x100 | 0x10 | 0x02 = 0x512, and 0x00020593 - 0x512 = 0x00020081,
					// VIEW_CONTENT.
					deltaMask = 0x400 | 0x100 | 0x10 | 0x02;
				break;
				
				case SEARCH_MODIFY_CONTENT:
					// 0x000205D3 - 0x40 = 0x00020593, the modify-properties level.
					deltaMask = 0x40;
				break;

				case PROMOTE_VERSION:
					deltaMask = 0x04;
				break;

				case SEARCH_OWNER_CONTROL:
					// Owner control is never subtracted from; this delta is what the walks and
					// isGranted test for it.
					deltaMask = 0x000D0000;
				break;
				
				default:
		    		throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;

		case BaseObject.TYPE_DOCUMENT:
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case VIEW_CONTENT:
					deltaMask = 0x80;
				break;

				case DOCUMENT_MODIFY_PROPERTIES:
					deltaMask = 0x400 | 0x100 | 0x10 | 0x02;
				break;
				
				case DOCUMENT_MODIFY_CONTENT:
					deltaMask = 0x40;
				break;

				case PROMOTE_VERSION:
					deltaMask = 0x04;
				break;

				case PUBLISH:
					// 0x00020D93 - 0x800 = 0x00020593, so PUBLISH sits directly on modify
					// properties, beside modify content.
					deltaMask = 0x800;
				break;

				case DOCUMENT_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;
				
				default:
		    		throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;

		case BaseObject.TYPE_FOLDER:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case ADD_TO_FOLDER:
					// 0x00020031 - 0x30 = 0x00020001, VIEW_PROPERTIES.
					deltaMask = 0x10 | 0x20;
				break;
				
				case FOLDER_MODIFY_PROPERTIES:
					// 0x00020FF7 - 0xFC6 = 0x00020031, ADD_TO_FOLDER.
					deltaMask = 0x00000FC6;
				break ;
				
				case FOLDER_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;
				
				default:
		    		throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;

		case BaseObject.TYPE_CUSTOMOBJECT:
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case CUSTOMOBJECT_MODIFY_PROPERTIES:
					// 0x00020113 - 0x112 = 0x00020001, VIEW_PROPERTIES.
					deltaMask = 0x100 | 0x10 | 0x02;
				break;

				case CUSTOMOBJECT_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;

				default:
		    		throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;

		case BaseObject.TYPE_LINK:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case DEFAULT_MODIFY_PROPERTIES:
					// 0x00020103 - 0x102 = 0x00020001, VIEW_PROPERTIES.
					deltaMask = 0x100 | 0x02;
				break;

				case DEFAULT_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;

				default:
		    		throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
			
		// Reached for security policies, for objType -1 and for any type without its own branch.
		default:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case DEFAULT_MODIFY_PROPERTIES:
					deltaMask = 0x100 | 0x02;
				break;

				case DEFAULT_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;

				default:
		    		throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
		}

		return deltaMask;
    }
	
    
    /**
     * @param accessLevel
     * @param objType
     * @return the bits the access level adds to the next lower access level
     * @throws Exception
     */
    private static int getDeltaAccessMask(int accessLevel, int objType) throws Exception
    {
        // Holds the same tables as the Locale overload, so a change to one table must be made in
        // the other as well.
        int deltaMask;
        
		switch(objType)
		{
		case BaseObject.TYPE_PUBLISH_TEMPLATE:
		case BaseObject.TYPE_STORED_SEARCH:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case VIEW_CONTENT:
					deltaMask = 0x80;
				break;

				case SEARCH_MODIFY_PROPERTIES:
					deltaMask = 0x400 | 0x100 | 0x10 | 0x02;
				break;
				
				case SEARCH_MODIFY_CONTENT:
					deltaMask = 0x40;
				break;

				case PROMOTE_VERSION:
					deltaMask = 0x04;
				break;

				case SEARCH_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;
						
				default:
		    		throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;

		case BaseObject.TYPE_DOCUMENT:
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case VIEW_CONTENT:
					deltaMask = 0x80;
				break;

				case DOCUMENT_MODIFY_PROPERTIES:
					deltaMask = 0x400 | 0x100 | 0x10 | 0x02;
				break;
				
				case DOCUMENT_MODIFY_CONTENT:
					deltaMask = 0x40;
				break;

				case PROMOTE_VERSION:
					deltaMask = 0x04;
				break;

				case PUBLISH:
					deltaMask = 0x800;
				break;

				case DOCUMENT_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;
						
				default:
		    		throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
			
		case BaseObject.TYPE_FOLDER:
			
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case ADD_TO_FOLDER:
					deltaMask = 0x10 | 0x20;
				break;
				
				case FOLDER_MODIFY_PROPERTIES:
					deltaMask = 0x00000FC6;
				break ;
				
				case FOLDER_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;
				
			    default:
	    			throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;

		case BaseObject.TYPE_CUSTOMOBJECT:
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case CUSTOMOBJECT_MODIFY_PROPERTIES:
					deltaMask = 0x100 | 0x10 | 0x02;
				break;

				case CUSTOMOBJECT_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;

				default:
    				throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
			
		case BaseObject.TYPE_LINK:
			
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case DEFAULT_MODIFY_PROPERTIES:
					deltaMask = 0x100 | 0x02;
				break;

				case DEFAULT_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;

				default:
	    			throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
			
		default:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					deltaMask = VIEW_PROPERTIES;
				break;
				
				case DEFAULT_MODIFY_PROPERTIES:
					deltaMask = 0x100 | 0x02;
				break;

				case DEFAULT_OWNER_CONTROL:
					deltaMask = 0x000D0000;
				break;

				default:
    				throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
		}

		return deltaMask;
    }

    /**
     * @param loc 
     * @param accessLevel
     * @return the bits to deny for the access level on the current object type
     * @throws Exception
     */
    protected int getDenyMask(Locale loc, int accessLevel) throws Exception
    {
    	// Reads the instance objType rather than a parameter. Each deny mask is the union of the
    	// deltas of the level and of every level whose ladder passes through it, plus the owner
    	// bits 0x000D0000.
    	int denyMask = 0;
    	
		switch(objType)
		{
		case BaseObject.TYPE_PUBLISH_TEMPLATE:
		case BaseObject.TYPE_STORED_SEARCH:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					// Equals SEARCH_OWNER_CONTROL, so denying the bottom level denies every bit,
					// including the 0x00020001 bits that all levels share.
					denyMask = 0x000F05D7;
				break;
				
				case VIEW_CONTENT:
					// 0x80 + 0x512 + 0x40 + 0x04 + 0x000D0000; unlike the VIEW_PROPERTIES mask, it
					// leaves 0x00020001 allowed.
					denyMask = 0x000D05D6;
				break;
				
				case SEARCH_MODIFY_PROPERTIES:
					denyMask = 0x000D0556;
				break;
				
				case SEARCH_MODIFY_CONTENT:
					// Covers the modify-content and promote deltas plus the owner bits, so modify
					// properties stays allowed.
					denyMask = 0x000D0044;
				break;
				
				case PROMOTE_VERSION:
					denyMask = 0x000D0004;
				break;
				
				case SEARCH_OWNER_CONTROL:
					denyMask = 0x000D0000;
				break;
				
				default:
			    	throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			
			break;

		case BaseObject.TYPE_DOCUMENT:
		case BaseObject.TYPE_SECURITY_TEMPLATE:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					denyMask = 0x000F0DD7;
				break;
				
				case VIEW_CONTENT:
					// The document form adds PUBLISH's 0x800: 0x80 + 0x512 + 0x40 + 0x04 + 0x800 +
					// 0x000D0000 = 0x000D0DD6.
					denyMask = 0x000D0DD6;
				break;
				
				case DOCUMENT_MODIFY_PROPERTIES:
					denyMask = 0x000D0D56;
				break;
				
				case DOCUMENT_MODIFY_CONTENT:
					// Leaves out 0x800 because PUBLISH is built on modify properties, not on
					// modify content.
					denyMask = 0x000D0044;
				break;
				
				case PROMOTE_VERSION:
					denyMask = 0x000D0004;
				break;
				
				case PUBLISH:
					// PUBLISH heads its own branch, so only its delta and the owner bits are
					// denied.
					denyMask = 0x000D0800;
				break;
				
				case DOCUMENT_OWNER_CONTROL:
					denyMask = 0x000D0000;
				break;
				
				default:
			    	throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			
			break;
			
		case BaseObject.TYPE_FOLDER:

			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					denyMask = 0x000F0FF7;
				break;
				
				case ADD_TO_FOLDER:
					// 0x30 + 0xFC6 + 0x000D0000 = 0x000D0FF6.
					denyMask = 0x000D0FF6;
				break;
				
				case FOLDER_MODIFY_PROPERTIES:
					denyMask = 0x000D0FC6;
				break;
				
				case FOLDER_OWNER_CONTROL:
					denyMask = 0x000D0000;
				break;
				
				default:
			    	throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;

		case BaseObject.TYPE_CUSTOMOBJECT:
		case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
		case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					// Equals CUSTOMOBJECT_OWNER_CONTROL, denying every bit of the ladder.
					denyMask =0x000F0113;
				break;
				
				case CUSTOMOBJECT_MODIFY_PROPERTIES:
					// 0x112 + 0x000D0000.
					denyMask =0x000D0112;
				break;
				
				case CUSTOMOBJECT_OWNER_CONTROL:
					denyMask =0x000D0000;
				break;
				
				default:
			    	throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
			
		case BaseObject.TYPE_LINK:

			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					// Equals DEFAULT_OWNER_CONTROL, denying every bit of the default ladder.
					denyMask =0x000F0103;
				break;
				
				case DEFAULT_MODIFY_PROPERTIES:
					denyMask =0x000D0102;
				break;
				
				case DEFAULT_OWNER_CONTROL:
					denyMask =0x000D0000;
				break;
				
				default:
			    	throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
			
		// Security policies, objType -1 and any type without a branch land here.
		default:
			switch(accessLevel)
			{
				case VIEW_PROPERTIES:
					denyMask =0x000F0103;
				break;
				case DEFAULT_MODIFY_PROPERTIES:
					denyMask =0x000D0102;
				break;
				
				case DEFAULT_OWNER_CONTROL:
					denyMask =0x000D0000;
				break;

				default:
			    	throw new WcmException(loc,"toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
			}
			break;
		}

		return denyMask;
    }
    
    
    /**
     * @param accessLevel
     * @return the bits to deny for the access level on the current object type
     * @throws Exception
     */
    protected int getDenyMask(int accessLevel) throws Exception
    {
        // Holds the same tables as the Locale overload, with exceptions built without a locale.
        int denyMask = 0;
        
        switch(objType)
        {
        case BaseObject.TYPE_PUBLISH_TEMPLATE:
        case BaseObject.TYPE_STORED_SEARCH:
            switch(accessLevel)
            {
                case VIEW_PROPERTIES:
                    denyMask = 0x000F05D7;
                break;
                
                case VIEW_CONTENT:
                    denyMask = 0x000D05D6;
                break;
                
                case SEARCH_MODIFY_PROPERTIES:
                    denyMask = 0x000D0556;
                break;
                
                case SEARCH_MODIFY_CONTENT:
                    denyMask = 0x000D0044;
                break;
                
                case PROMOTE_VERSION:
                    denyMask = 0x000D0004;
                break;
                
                case SEARCH_OWNER_CONTROL:
                    denyMask = 0x000D0000;
                break;
                
                default:
                    throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
            }
            
            break;

        case BaseObject.TYPE_DOCUMENT:
        case BaseObject.TYPE_SECURITY_TEMPLATE:
            switch(accessLevel)
            {
                case VIEW_PROPERTIES:
                    denyMask = 0x000F0DD7;
                break;
                
                case VIEW_CONTENT:
                    denyMask = 0x000D0DD6;
                break;
                
                case DOCUMENT_MODIFY_PROPERTIES:
                    denyMask = 0x000D0D56;
                break;
                
                case DOCUMENT_MODIFY_CONTENT:
                    denyMask = 0x000D0044;
                break;
                
                case PROMOTE_VERSION:
                    denyMask = 0x000D0004;
                break;
                
                case PUBLISH:
                	denyMask = 0x000D0800;
                break;
                
                case DOCUMENT_OWNER_CONTROL:
                    denyMask = 0x000D0000;
                break;
                
                default:
                    throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
            }
            
            break;
            
        case BaseObject.TYPE_FOLDER:

            switch(accessLevel)
            {
                case VIEW_PROPERTIES:
                    denyMask = 0x000F0FF7;
                break;
                
                case ADD_TO_FOLDER:
                    denyMask = 0x000D0FF6;
                break;
                
                case FOLDER_MODIFY_PROPERTIES:
                    denyMask = 0x000D0FC6;
                break;
                
                case FOLDER_OWNER_CONTROL:
                    denyMask = 0x000D0000;
                break;
                
                default:
                    throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
            }
            break;

        case BaseObject.TYPE_CUSTOMOBJECT:
        case BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION:
        case BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
            switch(accessLevel)
            {
                case VIEW_PROPERTIES:
                    denyMask =0x000F0113;
                break;
                
                case CUSTOMOBJECT_MODIFY_PROPERTIES:
                    denyMask =0x000D0112;
                break;
                
                case CUSTOMOBJECT_OWNER_CONTROL:
                    denyMask =0x000D0000;
                break;
                
                default:
                    throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
            }
            break;
            
        case BaseObject.TYPE_LINK:

            switch(accessLevel)
            {
                case VIEW_PROPERTIES:
                    denyMask =0x000F0103;
                break;
                
                case DEFAULT_MODIFY_PROPERTIES:
                    denyMask =0x000D0102;
                break;
                
                case DEFAULT_OWNER_CONTROL:
                    denyMask =0x000D0000;
                break;
                
                default:
                    throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
            }
            break;
            
        default:
            switch(accessLevel)
            {
                case VIEW_PROPERTIES:
                    denyMask =0x000F0103;
                break;
                case DEFAULT_MODIFY_PROPERTIES:
                    denyMask =0x000D0102;
                break;
                
                case DEFAULT_OWNER_CONTROL:
                    denyMask =0x000D0000;
                break;

                default:
                    throw new WcmException("toolkit.WcmSecurityAccessUtil.invalidAccess", "Invalid Security Access Definition.");
            }
            break;
        }

        return denyMask;
    }

    
	/**
	 * define the access levels for document type
	 */
	private void setDocumentAccessLevels()
	{
		// Ordered from owner control down to view properties, with PUBLISH placed after
		// VIEW_PROPERTIES at the end.
		accessLevels = new int[7];
		accessLevels[0] = DOCUMENT_OWNER_CONTROL;		
		accessLevels[1] = PROMOTE_VERSION;
		accessLevels[2] = DOCUMENT_MODIFY_CONTENT;
		accessLevels[3] = DOCUMENT_MODIFY_PROPERTIES;
		accessLevels[4] = VIEW_CONTENT;
		accessLevels[5] = VIEW_PROPERTIES;
		accessLevels[6] = PUBLISH;		
	}

	
	/**
	 * define the access levels for folder type
	 */
	private void setFolderAccessLevels()
	{
		// Folder ladder, top level first: owner, modify properties, add to folder, view
		// properties.
		accessLevels = new int[4];
		accessLevels[0] = FOLDER_OWNER_CONTROL;	
		accessLevels[1] = FOLDER_MODIFY_PROPERTIES;
		accessLevels[2] = ADD_TO_FOLDER;
		accessLevels[3] = VIEW_PROPERTIES;
		
	}
	
	
	/**
	 * Search access rights.<p>
	 */
	private void setSearchAccessLevels()
	{
		// Top level first, matching the search branches of the delta and deny tables.
		accessLevels = new int[6];
		accessLevels[0] = SEARCH_OWNER_CONTROL;		
		accessLevels[1] = PROMOTE_VERSION;
		accessLevels[2] = SEARCH_MODIFY_CONTENT;
		accessLevels[3] = SEARCH_MODIFY_PROPERTIES;
		accessLevels[4] = VIEW_CONTENT;
		accessLevels[5] = VIEW_PROPERTIES;
	}	

	
	/**
	 * Set publish target access rights.<p>
	 */
	private void setPublishAccessLevels()
	{
		// Same ladder as stored searches, as setAccessLevels requests for publish templates.
		accessLevels = new int[6];
		accessLevels[0] = SEARCH_OWNER_CONTROL;		
		accessLevels[1] = PROMOTE_VERSION;
		accessLevels[2] = SEARCH_MODIFY_CONTENT;
		accessLevels[3] = SEARCH_MODIFY_PROPERTIES;
		accessLevels[4] = VIEW_CONTENT;
		accessLevels[5] = VIEW_PROPERTIES;
	}

	/**
	 * Define custom object access rights.<p>
	 */
	private void setCustomObjectAccessLevels()
	{
		// Top level first: owner, modify properties, view properties.
		accessLevels = new int[3];
		accessLevels[0] = CUSTOMOBJECT_OWNER_CONTROL;		
		accessLevels[1] = CUSTOMOBJECT_MODIFY_PROPERTIES;
		accessLevels[2] = VIEW_PROPERTIES;
		
	}
	
	private void setWorkflowSubscriptionAccessLevels()
	{
		// Subscriptions share the custom-object levels, as the delta and deny tables do.
		accessLevels = new int[3];
		accessLevels[0] = CUSTOMOBJECT_OWNER_CONTROL;		
		accessLevels[1] = CUSTOMOBJECT_MODIFY_PROPERTIES;
		accessLevels[2] = VIEW_PROPERTIES;
	}
	
	private void setSecurityPolicyAccessLevels()
	{
		// Security policies use the default levels, which the default branches of the tables
		// cover.
		accessLevels = new int[3];
		accessLevels[0] = DEFAULT_OWNER_CONTROL;		
		accessLevels[1] = DEFAULT_MODIFY_PROPERTIES;
		accessLevels[2] = VIEW_PROPERTIES;
	}
	
	private void setLinkAccessLevels()
	{
		// Links use the same default levels as security policies.
		accessLevels = new int[3];
		accessLevels[0] = DEFAULT_OWNER_CONTROL;		
		accessLevels[1] = DEFAULT_MODIFY_PROPERTIES;
		accessLevels[2] = VIEW_PROPERTIES;
	}
}
