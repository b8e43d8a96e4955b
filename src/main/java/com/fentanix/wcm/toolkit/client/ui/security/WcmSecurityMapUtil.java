package com.fentanix.wcm.toolkit.client.ui.security;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.security.WcmSecurityAccess;
import com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The SecurityMapUtil class maintains rights & permission utilities and helper methods
 * for use with WcmSecurityPanel-like components. 
 */
public class WcmSecurityMapUtil extends WcmSecurityAccessUtil {

    /* Constructor */

    /**
     * Constructor takes object type value determining permissions in use.
     *
     * @param objType object type int value
     *
     * @exception Exception unhandled exception
     */
    public WcmSecurityMapUtil(int objType) throws Exception {
        super();
        try {
            // getAccessRights and getAccessKey throw while accessLevels is empty, so the levels
            // for objType must be in place before any map is built.
            setAccessLevels(objType);
        } catch (Exception e) {
            throw e;
        }
    }


    /* Class Operations */

    /**
     * The initSecurityMap function combines the object permissions and
     * template permissions and initializes the security maps.
     * It produces a list (SecurityMaps) used to initialize the summary
     * permission panel and summary permission table.
     *
     * @param session open FileNet session object
     * @param secMaps security maps
     * @param objPerms object security permissions to combine
     * @param templatePerms object security template permissions to combine
     * @param userName when neither null nor empty, temporarily replaces the #CREATOR-OWNER grantee
     *
     * @return SecurityMaps object
     *
     * @exception Exception unhandled exception
     */
    public SecurityMaps initSecurityMap(
            Session session, SecurityMaps secMaps, Permissions objPerms, Permissions templatePerms,
            String userName
    ) throws Exception {

        String prevGrantee = null;
        String curGrantee = null;
        int userType = 0; int prevUserType = 0; int permissionSource = 1;
        int inheritanceDepth = 0;
        Permission creatorOwnerPermission = null;
        int creatorOwnerUserType = 0;

        // add template permissions to object permissions
        if (objPerms != null && templatePerms != null) {
            // This adds the template entries into the caller's objPerms collection itself, and
            // they stay in it after return.
            objPerms.addAll(templatePerms);
        } else if (objPerms == null && templatePerms != null) {
            // With no object permissions the template collection is used directly, so the sort
            // below reorders the caller's template list.
            objPerms = templatePerms;
        }

        // validate
        if (secMaps == null || objPerms == null || objPerms.size() == 0) {
            // Both inputs null, or a merged set with no entries, ends here.
            throw new WcmException("client.SecurityMaps.IllegalArgementException", "Parameters not initialized");
        }

        // temporarily replace Creator Owner with current user
        Iterator j = objPerms.iterator();
        // Only the first #CREATOR-OWNER entry is replaced, matched by exact name. A null or empty
        // userName leaves it unchanged.
        if (userName != null && userName.length() > 0) {
            while (j.hasNext()) {
                Permission permission = (Permission)j.next();
                if (permission.getGranteeName().compareTo("#CREATOR-OWNER") == 0) {
                    creatorOwnerPermission = permission;
                    creatorOwnerUserType = permission.getGranteeType();
                    permission.setGranteeName(userName);
                    // treat the replaced grantee as a user
                    permission.setGranteeType(BaseObject.TYPE_USER);
                    break;
                }
            }
        }

        // sort object permissions
        SorterUtil.sort(objPerms);

        // get list of permissions for each grantee
        setAccessMask(0, 0, 0, 0, 0, 0);
        j = objPerms.iterator();
        while (j.hasNext()) {
            Permission permission = (Permission)j.next();
            curGrantee = permission.getGranteeName();
            userType = permission.getGranteeType();
            // The flush happens before permissionSource and inheritanceDepth are read from the
            // current entry, so the previous grantee is stored with the values of its own last
            // entry.
            if (prevGrantee != null && WcmString.compare(curGrantee, prevGrantee) != 0) {
                secMaps = addToMap(session, secMaps, prevGrantee, prevUserType, permissionSource, inheritanceDepth);
                setAccessMask(0, 0, 0, 0, 0, 0);
            }
            prevGrantee = curGrantee;
            prevUserType = userType;
            int accessType = permission.getAccessType();
            int access = permission.getAccess();
            permissionSource = permission.getPermissionSource();
            inheritanceDepth = permission.getInheritableDepth();

            // Template entries always count as security policy, whatever their inheritance flag.
            // Masks are combined, so entries of the same grantee and kind add their rights
            // together. Any accessType other than 1 counts as deny.
            if (templatePerms != null && templatePerms.size() > 0 && templatePerms.contains(permission)) {
                if (accessType == Permission.TYPE_ALLOW) {
                    securityPolicyAllow |= access;
                } else {
                    securityPolicyDeny |= access;
                }
            } else {
                if (permission.isInherited()) {
                    if (accessType == Permission.TYPE_ALLOW) {
                        inheritedAllow |= access;
                    } else {
                        inheritedDeny  |= access;
                    }
                } else {
                    // Direct entries with permission source 2 are also filed as security policy
                    // rather than as plain allow or deny.
                    if (permissionSource == 2) {
                        if (accessType == Permission.TYPE_ALLOW) {
                            securityPolicyAllow |= access;
                        } else {
                            securityPolicyDeny |= access;
                        }
                    } else {
                        if (accessType == Permission.TYPE_ALLOW) {
                            allow |= access;
                        } else {
                            deny  |= access;
                        }
                    }
                }
            }
        }

        // add entry for the last grantee to SecurityMaps
        if (prevGrantee != null) {
            // The loop only flushes on a name change, so the last grantee needs this extra call.
            secMaps = addToMap(session, secMaps, prevGrantee, prevUserType, permissionSource, inheritanceDepth);
            setAccessMask(0, 0, 0, 0, 0, 0);
        }

        // restore permission
        if (creatorOwnerPermission != null) {
            // The same Permission object was renamed in place. Restoring it gives the caller's
            // collection back its original grantee name and type.
            creatorOwnerPermission.setGranteeName("#CREATOR-OWNER");
            creatorOwnerPermission.setGranteeType(creatorOwnerUserType);
        }
        return secMaps;
    }


    /**
     * Adds new values to SecurityMaps object, wrapped with an AccessMask object
     *     corresponding to a SecurityMap for a grantee name and object access rights.
     *
     * @param session open FileNet session object
     * @param secMaps security maps object to add to
     * @param prevGrantee the grantee / key grantee info name
     * @param userType 2000 for a user, 2001 for a group
     *
     * @return SecurityMaps object
     */
    public SecurityMaps addToMap(
            Session session, SecurityMaps secMaps, String prevGrantee, int userType,
            int permissionSource, int inheritanceDepth
    ) {
        HashMap secRights = new HashMap();
        AccessMask accessPerm = null;
        String displayName = prevGrantee;
        String distinguishedName = prevGrantee;
        User user;
        Group grp;

        // Only 2000 and 2001 are looked up. Any other type keeps the grantee name as both display
        // and distinguished name.
        if (userType == BaseObject.TYPE_USER) {
            user = (User)ObjectFactory.getGrantee(prevGrantee, userType, session);
            if (user != null) {
                try {
                    // Each property falls back to the grantee name on its own, so one can resolve
                    // while the other does not.
                    displayName = user.getPropertyStringValue("DisplayName");
                } catch(Exception ex) {
                    displayName = prevGrantee;
                }
                try {
                    distinguishedName = user.getPropertyStringValue("DistinguishedName");
                } catch(Exception ex) {
                    distinguishedName = prevGrantee;
                }
            }
        } else if (userType == BaseObject.TYPE_GROUP) {
            grp = (Group)ObjectFactory.getGrantee(prevGrantee, userType, session);
            if (grp != null) {
                try {
                    displayName = grp.getPropertyStringValue("DisplayName");
                } catch(Exception ex) {
                    displayName = prevGrantee;
                }
                try {
                    distinguishedName = grp.getPropertyStringValue("DistinguishedName");
                } catch(Exception ex) {
                    distinguishedName = prevGrantee;
                }
            }
        }

        // This uses the masks currently set on this object, so callers set them first. If building
        // the rights fails, the error is printed, nothing is added for this grantee, and secMaps
        // is returned unchanged.
        try {
            secRights = getAccessRights();
            accessPerm = new AccessMask(allow, deny, inheritedAllow, inheritedDeny, securityPolicyAllow, securityPolicyDeny);
            secMaps.add(new SecurityMap(prevGrantee, displayName, distinguishedName, userType, secRights, accessPerm, permissionSource, inheritanceDepth));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return secMaps;
    }


    /**
     * Converts rights access masks to access labels.
     *
     * @return object access rights
     *
     * @exception Exception unhandled exception
     */
    public HashMap getAccessRights() throws Exception {
        if (accessLevels.length == 0) {
           throw new RuntimeException("Object access levels not set!");
        }

        HashMap accessRights = new HashMap();
        for (int i = 0; i < accessLevels.length; i++) {
            int accessLevel = accessLevels[i];
            // Several levels share one label, and every unlisted level maps to NAME_UNKNOWN. In
            // the HashMap, a later level with the same key replaces the earlier entry.
            String key = getAccessKey(accessLevel);
            String accessName = mapAccessLevelToName(accessLevel);
            // The argument order here is allow, deny, policy, inherited, unlike the order of the
            // AccessMask constructor.
            WcmSecurityAccess secAccess = computeAccessRight(allow, deny, securityPolicyAllow, securityPolicyDeny, inheritedAllow, inheritedDeny, accessLevel, objType);
            accessRights.put(key, new AccessRight(accessName, accessLevel, secAccess));
        }

        return accessRights;
    }

    
    /**
     * Get AccessMask object.
     *
     * @return AccessMask object
     *
     * @exception Exception unhandled exception
     */
    public AccessMask getAccessMask() throws Exception {
        // This takes a snapshot of the int masks; later setAccessMask calls do not change it.
        return new AccessMask(allow, deny, inheritedAllow, inheritedDeny, securityPolicyAllow, securityPolicyDeny);
    }
    

    /**
     * Set access mask values.
     *
     * @param allowMask allow
     * @param denyMask deny
     * @param sysAllowMask inherited allow
     * @param sysDenyMask inherited deny
     * @param secPolicyAllowMask security policy allow
     * @param secPolicyDenyMask security policy deny
     */
    public void setAccessMask(
            int allowMask, int denyMask, int sysAllowMask, int sysDenyMask, int secPolicyAllowMask, int secPolicyDenyMask
    ) {
        allow = allowMask;
        deny  = denyMask;
        // The sys* parameters set the inherited fields.
        inheritedAllow = sysAllowMask;
        inheritedDeny  = sysDenyMask;
        securityPolicyAllow = secPolicyAllowMask;
        securityPolicyDeny = secPolicyDenyMask;
    }
    
    
    /**
     * Find items in the SecurityMap table by name (Grantee Name).
     *
     * @param maps security maps to search
     * @param name search name
     *
     * @return index of found item in table, -1 if name is not found
     */
    public int findItemByName(SecurityMaps maps, String name) {
        SecurityMap secMap;

        // A null name or null maps returns -1. With duplicate names, the first index wins.
        if (name != null && maps != null) {
            for (int i=0; i < maps.size(); i++) {
                secMap = (SecurityMap)maps.get(i);
                if (WcmString.compare(secMap.granteeInfo.name, name) == 0) {
                    return i;
                }
            }
        }
        return -1;
    }


    /* Helper Functions */

    /**
     * Returns access label corresponding to the access level.
     *
     * @param accessLevel 'access level' to convert
     *
     * @return corresponding access label
     */
    private String getAccessKey(int accessLevel) {
        // This fails the same way as getAccessRights when no levels are set, even though the
        // mapping below never reads them.
        if (accessLevels.length == 0) {
            throw new RuntimeException("Object access levels not set!");
        }    
        
        String accessKey = null;
        if (accessLevel == 986583 ||
            accessLevel == 987127 ||
            accessLevel == 984535 ||
            accessLevel == 983315) {
            accessKey = "Full Control";
        }
        else if (accessLevel == 132567) {
            accessKey = "Promote Version";
        }
        else if (accessLevel == 132563 ||
                 accessLevel == 132563) {
            accessKey = "Modify Content";        
        }
        else if (accessLevel == 132499 ||
                 accessLevel == 135159 ||
                 accessLevel == 132499 ||
                 accessLevel == 131347) {
            accessKey = "Modify Properties";        
        }
        else if (accessLevel == 131201) {
            accessKey = "View Content";        
        }
        else if (accessLevel == 131073) {
            accessKey = "View Properties";        
        }
        else if (accessLevel == 131121) {
            accessKey = "Add to Folder";        
        }
        else if (accessLevel == 134547) {
            accessKey = "Publish";        
        }
        else {
            accessKey = WcmSecurityResource.NAME_UNKNOWN;
        }
        return accessKey;
    }

}
