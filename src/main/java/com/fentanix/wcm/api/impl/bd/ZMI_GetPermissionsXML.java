/*
 * Answers GetPermissionsXML with the target's access control list written as XML. Like
 * ZMI_GetPermissions, it converts the target with no properties and reads Permissions and the
 * entry fields in one refresh. Instead of converting the list, it writes each entry through
 * XmlHelper. The entries sit in a permissions collection inside a collection named after the
 * target's object type.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;

import java.util.Iterator;

/**
 * Implementation of the method GetPermissionsXML: the access control list of the target object
 * as a permissions collection of the response's object set.
 * <p>
 * public String GetPermissionsXML()
 */
public class ZMI_GetPermissionsXML extends MethodImplementation
{
    public ZMI_GetPermissionsXML(Logger logger)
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

        IndependentObject indObj = (IndependentObject) BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        // The entry fields are requested along with the list so that this one refresh fills the
        // entries the loop writes.
        String[] sPropNames = { "Permissions", "GranteeName", "GranteeType",
            "AccessMask", "AccessType", "InheritableDepth", "PermissionSource" };
        indObj.refresh(sPropNames);
        AccessPermissionList daphnePerms = (AccessPermissionList) indObj.getProperties().getObjectValue("Permissions");

        XmlHelper xml = new XmlHelper(mctx);
        // the collection sits in the object's node (folder, document, ...), which tells readers its type
        String objectNode = WcmParameter.getObjectTypeString(objRef.getObjectType());
        xml.startCollection(objectNode, objectNode.length() == 0);
        xml.startCollection(XmlHelper.PERMISSIONS);
        // Entries are written in the list's order. An empty list still gives an empty permissions
        // collection.
        for (Iterator it = daphnePerms.iterator(); it.hasNext(); ) {
            AccessPermission perm = (AccessPermission) it.next();
            // Grantees that do not exist (type 0) are left out.
            if (BdUtil.getGranteeType(perm) != 0)
                xml.addPermission(perm, XmlHelper.PERMISSION);
        }
        // Collections are ended in the reverse of the order they were started, permissions first,
        // so the elements nest properly.
        xml.endCollection(XmlHelper.PERMISSIONS);
        xml.endCollection(objectNode, objectNode.length() != 0);
        mctx.setResponse(xml.getXMLResponse().toString());
    }
}
