/*
 * Builds the list of permissions on a target object that apply to one user: the user named by the
 * userId parameter, or else the current user. execute refreshes the object's permission list and
 * owner, then fetches the user and their group memberships. Entries whose grantee type reads as
 * 2000 match on the user's name; others match the #AUTHENTICATED-USERS grantee or any group the
 * user belongs to. Matching entries of grantee type 2000 or 2001 become Permission objects. For an
 * owner, the owner's allow entry gains the 0x20000 and 0x40000 bits, or a new allow entry with
 * them is appended.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.User;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.PermissionImpl;

import java.util.Iterator;

/**
 * ZMI_GetUserAccess is a "back door" method that gets the permissions
 * applied to a user for a particular item.
 */
public class ZMI_GetUserAccess extends MethodImplementation
{
    /**
     * Constructor
     * @param logger
     */
    public ZMI_GetUserAccess(Logger logger)      //constructor
    {
         super(logger);
    }
    
    //----  Query Methods   ----
    //===  Abstract implementations
    /** @see MethodImplementation#conversionAuthor() */
    protected String conversionAuthor()
    {
        return "jl";
    }
    
    /** @see MethodImplementation#tripsPerCall() */
    protected int tripsPerCall()
    {
        return 1;
    }

    /** @see MethodImplementation#tripsPerCallComment() */
    protected String tripsPerCallComment()
    {
        return "";
    }

    /** @see MethodImplementation#tripsPerResultItem() */
    protected int tripsPerResultItem()
    {
        return 0;
    }

    /** @see MethodImplementation#tripsPerResultItemComment() */
    protected String tripsPerResultItemComment()
    {
        return null;
    }

    /** @see MethodImplementation#prefersRemoteVenue() */
    protected boolean prefersRemoteVenue()
    {
        return false;
    }

    /** @see MethodImplementation#stronglyPrefersRemoteVenue() */
    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }
    
    /**
     * c implement ZMI_GetUserAccess
     */
    protected void execute(MiContext mctx) 
    {    
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null) {
            throw ExceptionUtil.invalidParameter(
                mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        // CollectionType is optional. When it is a String, it must equal permissions, ignoring
        // case, or the call fails with a bad collection type error. A non-String value is ignored.
        Object objArg = mctx.rctx.getNamedParameter("CollectionType");
        String sColl = null;
        if (objArg instanceof String)
        {
            sColl = (String)objArg;
            if (sColl.compareToIgnoreCase("permissions") != 0)
            {
                throw ExceptionUtil.badCollectionType(
                    mctx.rctx.getSessionForCredentials().getLocale());
            }
        }
        
        // A missing or non-String userId leaves sUserId null, which later selects the current
        // user.
        objArg = mctx.rctx.getNamedParameter("userId");
        String sUserId = null;
        if (objArg instanceof String)
        {
            sUserId = (String)objArg;
        }
        
        IndependentObject indObj = null;
        indObj = (IndependentObject)
            BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);

        // Loads the permission list with the per-entry fields read in the loop, plus the Owner
        // string used for the owner check.
        String[] sPropNames = {"Permissions", "GranteeName", "GranteeType", 
            "AccessMask", "AccessType", "InheritableDepth", "Owner", "PermissionSource" };
        indObj.refresh(sPropNames); 
        
        Properties propsList = indObj.getProperties();
                
        AccessPermissionList daphnePerms = (AccessPermissionList)
            propsList.getObjectValue("Permissions");
        
        User user = null;
        // A given id is fetched through the domain's connection; otherwise the context's current
        // user is used. Either way, the name is read next with no null check.
        if (sUserId != null)
        {
            user = Factory.User.fetchInstance(
                mctx.getDomain().getConnection(), sUserId, null);
        }
        else
        {
            user = BdUtil.getCurrentUser(mctx);
        }
        String strUserName = user.get_Name();
        
        // Retrieve the groups the user is a member of.
        GroupSet groupMemberships = user.get_MemberOfGroups();
        
        // Check whether the user is the owner; the owner permission may
        // not be on the object's list.
        String sOwner = propsList.getStringValue("Owner");
        boolean bNameIsOwner = false;
        // Ownership is a case-insensitive comparison of Owner with the user's name. A null Owner
        // leaves the user treated as a non-owner.
        if (sOwner != null) {
            bNameIsOwner = (sOwner.compareToIgnoreCase(strUserName) == 0);
        }
        // Set once the loop meets the owner's own allow entry. It suppresses the appended owner
        // permission at the end.
        boolean bFoundOwner = false;
        
        Permissions buzzPerms = ObjectFactory.getPermissions();

        for (Iterator it = daphnePerms.iterator(); it.hasNext(); )
        {
            // Both flags are reset for each entry, so a widening decision never carries over to
            // the next permission.
            boolean bAdd = false;
            boolean bAddReadWriteToBuzzPerm = false;
            AccessPermission daphnePerm = (AccessPermission)it.next();
            // Entries of grantee type 2000 are matched against the user's name, ignoring case; all
            // other entries go through the group checks below.
            if (BdUtil.getGranteeType(daphnePerm) == 2000)
            {
                if (strUserName.compareToIgnoreCase(
                    daphnePerm.get_GranteeName()) == 0)
                {
                    bAdd = true;
                    
                    // We found it and it's allowed so
                    // signal that this obj does have
                    // the owner permission.
                    if (bNameIsOwner && daphnePerm.get_AccessType() == AccessType.ALLOW)
                    {
                        bFoundOwner = true;
                        // Make sure the owner's permission includes the
                        // 0x20000 and 0x40000 access bits.
                        int iAccess = daphnePerm.get_AccessMask();
                        // OR-ing in both bits changes the mask unless both are already set. A mask
                        // of 0x20000 becomes 0x60000, which differs, so the flag is raised; a mask
                        // of 0x60000 stays equal and is left alone.
                        if ((iAccess | 
                             0x20000 | 
                             0x40000) != 
                            iAccess)
                        {
                            bAddReadWriteToBuzzPerm = true;
                        }
                    }
                    
                }
            }
            else
            {
                String strGranteeName = daphnePerm.get_GranteeName();
                // The #AUTHENTICATED-USERS grantee applies to any user without a membership check.
                if (strGranteeName.compareToIgnoreCase(
                    "#AUTHENTICATED-USERS") == 0)
                {
                    // Every authenticated user belongs to this grantee.
                    bAdd = true;
                }
                else
                {
                    // Scans the user's groups, comparing names while ignoring case, and stops at
                    // the first match because one is enough.
                    for (Iterator itGroups = groupMemberships.iterator(); itGroups.hasNext(); )
                    {
                        Group grp = (Group)itGroups.next();
                        if (strGranteeName.compareToIgnoreCase(grp.get_Name()) == 0)
                        {
                            bAdd = true;
                            break;
                        }
                    }
                }
            }
            
            if (bAdd == true)
            {
                int granteeType = daphnePerm.get_GranteeType().getValue();
                // Only grantee types 2000 and 2001 are converted; a matched entry of any other
                // type is left out of the result.
                if ((granteeType == 2000) || (granteeType == 2001))
                {
                	int access = daphnePerm.get_AccessMask();
                	if (bAddReadWriteToBuzzPerm)
                	{
                		// Widens only the owner entry flagged above, so the returned permission
                		// shows both bits even when the stored mask lacked them.
                		access |= 0x20000 | 0x40000;
                	}
	                Permission buzzPerm = ObjectFactory.getPermission(access,
	                    daphnePerm.get_AccessType().getValue(),
	                    daphnePerm.get_GranteeName(),
	                    granteeType);
	                // Inheritable depth and permission source are copied from the engine entry.
	                // Setting the source relies on ObjectFactory returning a PermissionImpl,
	                // because of the cast.
	                buzzPerm.setInheritableDepth(daphnePerm.get_InheritableDepth());
	                ((PermissionImpl)buzzPerm).beanSetPermissionSource(daphnePerm.get_PermissionSource().getValue());
	                
	                buzzPerms.add(buzzPerm);
                }
            }
        }

        // If we should add in an owner permission, now's the time to do so.
        if (bNameIsOwner && (bFoundOwner == false)) {
            // An owner with no allow entry of their own gets one appended. 393216 equals 0x60000,
            // the same two bits OR-ed in above.
            Permission buzzPerm = ObjectFactory.getPermission(
                393216,
                Permission.TYPE_ALLOW,
                strUserName, 
                BaseObject.TYPE_USER);
            buzzPerms.add(buzzPerm);
        }
                
        // The collection keeps the order of the object's permission list, with any appended owner
        // entry last.
        mctx.setResponse(buzzPerms);
    }
}
