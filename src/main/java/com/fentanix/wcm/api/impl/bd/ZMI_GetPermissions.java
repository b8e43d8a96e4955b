/*
 * Answers GetPermissions with the target object's access control list as a Permissions object
 * rather than XML. The target is converted with no properties. One refresh then reads the
 * Permissions list together with the fields of each entry, and BdConverter turns that list into
 * the response. CollectionType is only checked; its value is used nowhere else.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * Implementation of the method GetPermissions: the access control list of the target object.
 * <p>
 * public Permissions GetPermissions(String collectionType)
 */
public class ZMI_GetPermissions extends MethodImplementation
{
    public ZMI_GetPermissions(Logger logger)
    {
        super(logger);
    }

    protected String conversionAuthor()
    {
        return "jl";
    }

    protected int tripsPerCall()
    {
        return 1;
    }

    protected String tripsPerCallComment()
    {
        return "";
    }

    protected int tripsPerResultItem()
    {
        return 0;
    }

    protected String tripsPerResultItemComment()
    {
        return null;
    }

    protected boolean prefersRemoteVenue()
    {
        return false;
    }

    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }

    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null) {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        // CollectionType is optional; when given it must be "permissions", ignoring case.
        Object objArg = mctx.rctx.getNamedParameter("CollectionType");
        // An absent or non-String value is let through. "Permissions" passes in any letter case,
        // while any other string, even an empty one, throws.
        if (objArg instanceof String && ((String) objArg).compareToIgnoreCase("permissions") != 0) {
            throw ExceptionUtil.badCollectionType(mctx.rctx.getSessionForCredentials().getLocale());
        }

        IndependentObject indObj = (IndependentObject) BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        // The entry fields are named beside Permissions so that the single refresh also fills each
        // access permission in the list.
        String[] sPropNames = { "Permissions", "GranteeName", "GranteeType",
            "AccessMask", "AccessType", "InheritableDepth", "PermissionSource" };
        indObj.refresh(sPropNames);
        AccessPermissionList daphnePerms = (AccessPermissionList) indObj.getProperties().getObjectValue("Permissions");

        // Only user (2000) and group (2001) grantees are converted.
        Permissions buzzPerms = BdConverter.daphne2buzzPermissions(daphnePerms);
        mctx.setResponse(buzzPerms);
    }
}
