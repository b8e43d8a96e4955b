package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowGenerator;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class representation of an instruction sheet.
 * 
 * @see WcmInstructionSheet
 * 
 */
public class WcmEntryTemplate extends BaseTemplate
{

    /**
     * Key of the entry template element.
     */
    public static final String KEY = "_entryTemplate";

    /**
     * Instruction sheet definition for Document. By default this is the value
     * of the KEY->"_entryTemplate" element XML.
     * 
     * @see #KEY
     */
    public static final String TYPE_DOCUMENT = "document";

    /**
     * Instruction sheet definition for Folder. By default this is the value of
     * the KEY->"_entryTemplate" element XML.
     * 
     * @see #KEY
     */
    public static final String TYPE_FOLDER = "folder";

    /**
     * Instruction sheet definition for a CustomObject. By default this is the
     * value of the KEY->"_entryTemplate" element XML
     * 
     * @see #KEY
     */
    public static final String TYPE_CUSTOM_OBJECT = "customobject";

    /**
     * Instruction for selecting a folder.
     */
    public static final String INST_FOLDER = "selectfolder";

    /**
     * Instruction for setting properties.
     */
    public static final String INST_PROPERTIES = "setproperties";

    /**
     * Instruction for setting the security template.
     */
    public static final String INST_SECURITY = "setsecurity";

    /**
     * Instruction for selecting a file.
     */
    public static final String INST_FILE = "selectfile";

    /**
     * Instruction for setting the Use for CheckIn Area
     */
    public static final String INST_USEFORCHECKIN = "useforcheckin";

    /**
     * Instruction for showing the Run Workflow Area
     */
    public static final String INST_WORKFLOW = "runworkflow";

    /**
     * Instruction for auto-classifying the document.
     */
    public static final String INST_AUTO_CLASSIFY = "autoclassify";

    /**
     * Instruction for prompting for the workflow.
     */
    public static final String INST_PROMPT_WORKFLOW = "promptworkflow";

    /**
     * The instruction to select participant.
     */
    public static final String INST_PARTICIPANT = "selectparticipant";

    /**
     * The instruction to constrain folder
     */
    public static final String INST_CONSTRAIN_FOLDER = "constrainfolder";

    /**
     * The instruction to get record manage template
     */
    public static final String INST_RECORDSTEMPLATE = "recordstemplate";

    /**
     * The instruction to classify a record
     */
    public static final String INST_CLASSIFYRECORD = "classifyrecord";

    /**
     * Instruction sheet XML root/_template element value.
     * 
     * @see WcmInstructionSheet#getXML
     */
    public static final String TEMPLATE_TYPE = "EntryTemplate";

    /**
     * Instruction sheet MIME Type.
     * 
     * @see WcmInstructionSheet#getMIMEType
     */
    public static final String MIME_TYPE = "application/x-filenet-entrytemplate";

    public static final String MIME_TYPE_DOCUMENT = "application/x-filenet-documententrytemplate";

    public static final String MIME_TYPE_FOLDER = "application/x-filenet-folderentrytemplate";

    public static final String MIME_TYPE_CUSTOMOBJECT = "application/x-filenet-customobjectentrytemplate";

    public static final String MIME_TYPE_FORMDATA = "application/x-filenet-formdataentrytemplate";

    /**
     * Instruction Sheet CLASS_ID
     */
    public static final String CLASS_ID = "{0D6EE258-EC6A-4366-9DB5-257584686044}";

    /**
     * Instruction sheet UI friendly name
     */
    public static final WcmString CLASS_NAME = new WcmString(
            "toolkit.WcmEntryTemplate.class", "Entry Template");

    // XPath Queries
    protected final static String XPATH_PERMISSIONS = "/wcm:entrytemplate/wcm:permissions";

    protected final static String XPATH_RECORD = "/wcm:entrytemplate/wcm:record";

    protected final static String XPATH_SECURITYPOLICY = "/wcm:entrytemplate/wcm:securitypolicy";

    protected final static String XPATH_WEB = "/wcm:entrytemplate/wcm:web";

    protected final static String XPATH_WORKFLOW = "/wcm:entrytemplate/wcm:workflow";

    protected final static String XPATH_STOREDSEARCH = "/wcm:entrytemplate/wcm:storedsearch";

    protected final static String ELEM_BEHAVIOR = "behavior";

    protected final static String ELEM_CONVERT = "convert";

    protected final static String ELEM_RECORD = "record";

    protected final static String ELEM_WEB = "web";

    protected final static String ELEM_WORKFLOW = "workflow";

    /**
     * Stays null until setEProcessDataProvider is called. Every workflow method checks it before
     * use.
     */
    protected WcmEProcessDataProvider edp = null;

    @Override
    protected String getTemplateName()
    {
        return TEMPLATE_TYPE;
    }

    /**
     * Sets the EProcessDataProvider to allow launching a workflow
     * 
     * @param dp
     */
    public void setEProcessDataProvider(WcmEProcessDataProvider dp)
    {
        edp = dp;
    }

    /**
     * Gets the Object Store Name.
     * 
     * @return the Object Store Name.
     */
    public String getRecordsTemplateObjectStoreName() throws Exception
    {
        if (doc == null) return null;
        return doc.getElementText("/wcm:entrytemplate/wcm:record/wcm:objectstore/wcm:name");
    }

    /**
     * Gets the Record Template Id.
     * 
     * @return the Record Template Id
     */
    public String getRecordsTemplateId() throws Exception
    {
        if (doc == null) return null;
        return doc.getElementText("/wcm:entrytemplate/wcm:record/wcm:id");
    }

    /**
     * Gets the Record Template Name.
     * 
     * @return the Record Template Name
     */
    public String getRecordsTemplateName() throws Exception
    {
        if (doc == null) return null;
        return doc.getElementText("/wcm:entrytemplate/wcm:record/wcm:name");
    }

    /**
     * Sets the Object Store name, Record Template Id and name.
     * 
     * @param templateId Record Manage Template Id
     * @param label Record Manage Template Label
     * @param objectStoreName Object Store name.
     */
    public void setRecordsManageData(String templateId, String label, String objectStoreName)
            throws Exception
    {
        Element root = getEntryTemplate();
        Element nRecords = doc.getElement(XPATH_RECORD);
        if (nRecords == null)
        {
            nRecords = doc.createChildElement(root, ELEM_RECORD);
        }
        // The objectstore name is created only together with a new objectstore element.
        Element objStore = WcmXMLUtil.getChildElement(nRecords, "objectstore");
        if (objStore == null)
        {
            objStore = doc.createChildElement(nRecords, "objectstore");
            doc.createChildElement(objStore, "name", objectStoreName);
        }
        else
        {
            // An existing objectstore with no name child is left without one, because replaceValue
            // only updates elements that already exist.
            replaceValue(XPATH_RECORD + "/wcm:objectstore/wcm:name",
                    objectStoreName);
        }
        Element id = WcmXMLUtil.getChildElement(nRecords, "id");
        if (id == null)
        {
            doc.createChildElement(nRecords, "id", templateId);
        }
        else
        {
            replaceValue(XPATH_RECORD + "/wcm:id", templateId);
        }
        Element name = WcmXMLUtil.getChildElement(nRecords, "name");
        if (name == null)
        {
            doc.createChildElement(nRecords, "name", label);
        }
        else
        {
            replaceValue(XPATH_RECORD + "/wcm:name", label);
        }
    }

    /**
     * Get the permission elements
     */
    public NodeList getPermissions() throws Exception
    {
        if (doc == null) return null;
        return doc.getNodeList(XPATH_PERMISSIONS
                + "/wcm:permission");
    }

    public Document getPermissionsNormalized()
            throws Exception
    {

        // A template without a type name is rejected here, before the normalized document is
        // built.
        String typeName = getTypeName();

        if (typeName == null)
        {
            throw new WcmException("toolkit.WcmEntryTemplate.TypeNameMissing",
                    "Type name missing");
        }

        return getPermissionsNormalized(typeName);
    }

    /**
     * Gets the permissions of the template normalized and formated for Authoring
     * attributes, properties, rules, etc.
     * 
     * @see WcmAuthoringUtil
     */
    protected Document getPermissionsNormalized(String typeName)
            throws Exception
    {

        // A fresh normalized DOM is built on every call. Permissions are deep-imported, so edits
        // to the result do not touch the template.
        WcmDocumentImpl docImpl = new WcmDocumentImpl(getNormalizedDOM());
        Element root = docImpl.getElement("/wcm:response/wcm:objectset");
        Element type;

        if (typeName == null)
        {
            throw new WcmException("toolkit.WcmEntryTemplate.TypeNameMissing",
                    "Type name missing");
        }

        // The type element is created even when there is no document or no permissions, so callers
        // always get the objectset and type structure.
        type = docImpl.createChildElement(root, typeName);
        if (doc != null)
        {
            // Normalize the permissions just like objects.
            Element nPermissions = doc
                    .getElement(XPATH_PERMISSIONS);
            if (nPermissions != null)
            {
                Node nNewPermissions = docImpl.getThis().importNode(
                        nPermissions, true);
                type.appendChild(nNewPermissions);
            }
        }
        return docImpl.getThis();
    }

    /**
     * Replaces all permissions with the given list.
     * 
     * @param permissions the permission Nodes.
     */
    public void setPermissions(NodeList permissions) throws Exception
    {
        checkParam(permissions);

        Element root = getEntryTemplate();

        // All current permissions are dropped first. An empty list therefore leaves the template
        // with no permissions element at all. Duplicates within the new list are merged by
        // setPermission's own matching.
        Element nPermissions = doc.getElement(XPATH_PERMISSIONS);
        if (nPermissions != null)
        {
            root.removeChild(nPermissions);
        }

        for (int i = 0; i < permissions.getLength(); i++)
        {
            setPermission(permissions.item(i));
        }
    }

    /**
     * Gets the Permission for a specific grantee.
     * 
     * @see #setPermission
     */
    public Node getPermission(String granteeName) throws Exception
    {
        if (doc == null) return null;

        return doc.getElement(XPATH_PERMISSIONS + "/wcm:permission[wcm:granteename=" + xpathLiteral(granteeName) + "]");
    }

    /**
     * Sets a Permission.
     * 
     * @param permission
     *            Permission Node.
     */
    public void setPermission(Node permission) throws Exception
    {
        checkParam(permission);

        Element root = getEntryTemplate();
        Element nPermissions = doc.getElement(XPATH_PERMISSIONS);

        if (nPermissions == null)
        {
            nPermissions = doc.createChildElement(root,
                    "permissions");
        }

        Element nPerm = null;
        Node nNewPerm = null;
        String strGrantee = WcmXMLUtil.getChildElementText((Element) permission,
                "granteename");

        // A permission without granteename is ignored. The permissions element created above is
        // still left in place, even if it is empty.
        if (strGrantee == null) return;

        String strDepth = WcmXMLUtil.getChildElementText((Element) permission,
                "inheritdepth");

        // An existing permission is matched on both grantee name and inherit depth. The same
        // grantee at a different depth is always appended as a separate entry.
        nPerm = doc.getElement(XPATH_PERMISSIONS
                + "/wcm:permission[wcm:granteename=" + xpathLiteral(strGrantee) + "][wcm:inheritdepth=\""
                + strDepth + "\"]");

        // The incoming node is deep-imported, so the caller's node and its document are left
        // unchanged.
        if (nPerm == null)
            nPermissions.appendChild(doc.getThis().importNode(permission, true));
        else
        {
            // Two conditions must be met before the permission node will
            // get replaced:
            // 1. The access types must match
            // 2. The inherit depth values must match

            nNewPerm = permission;

            String strExistingAccessType = WcmXMLUtil
                    .getChildElementText(nPerm,
                            "accesstype");
            String strNewAccessType = WcmXMLUtil
                    .getChildElementText((Element) nNewPerm,
                            "accesstype");

            // If these two values are not equal, then just add the perm
            if (strExistingAccessType == null || strNewAccessType == null
                    || !strExistingAccessType.equalsIgnoreCase(strNewAccessType))
            {
                nPermissions.appendChild(doc.getThis().importNode(permission,
                        true));
            }
            else
            {
                nPermissions.replaceChild(doc.getThis().importNode(permission,
                        true), nPerm);
            }
        }
    }

    /**
     * Checks whether any of the permissions is still in the old format, that
     * is, whether it has an inheritancetype element.
     */
    public boolean isPermissionUpgradeNeeded() throws Exception
    {

        if (doc == null) return false;

        NodeList nlOldPermissions = doc
                .getNodeList(XPATH_PERMISSIONS
                        + "/wcm:permission[wcm:inheritancetype]");

        // The old format is detected by any permission having an inheritancetype child. The
        // upgrade methods remove that child.
        if (nlOldPermissions.getLength() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Upgrades the permissions to the new format and repairs the user
     * and group names.
     * This should be called only if isPermissionUpgradeNeeded()
     * returns true.
     * 
     * @param docGroups
     * @param docUsers
     */
    public void upgradePermissions(
            Document docGroups, Document docUsers) throws Exception
    {

        // These locals are declared outside the permission loop. A permission that lacks one of
        // the elements keeps the value read from the previous permission. Each value read here
        // must also have a text child, or getFirstChild returns null.
        String strType = this.getTypeName();
        NodeList nlPermissions = this.getPermissions();
        int iCount = 0;
        String strGrantee = null;
        String strGranteeId = null;
        String strDisplayName = null;
        String strAccessMask = null;
        String strAccessType = null;
        String strInherited = null;
        Document docGrantees = null;
        Node nGranteeType = null;

        if (nlPermissions != null)
        {

            iCount = nlPermissions.getLength();

        }

        // Iterate permissions
        for (int i = 0; i < iCount; i++)
        {

            Node nPerm = nlPermissions.item(i);

            NodeList nlPermSubNodes = nPerm.getChildNodes();
            int iSubCount = nlPermSubNodes.getLength();

            // Iterate elements within each permission
            for (int j = iSubCount; j >= 0; j--)
            {

                Node nPermItem = nlPermSubNodes.item(j);

                if (nPermItem instanceof Element)
                {

                    Element elem = (Element) nPermItem;
                    String nodeName = elem.getTagName();

                    if (nodeName.equalsIgnoreCase("granteename"))
                    {

                        // Remove node and save it for later
                        strGrantee = nPermItem.getFirstChild().getNodeValue();
                        nPerm.removeChild(nPermItem);

                    }
                    else if (nodeName.equalsIgnoreCase("granteetype"))
                    {

                        // Save it for later use, but we don't remove the node
                        // at this point
                        String iGranteeTypeValue = nPermItem.getFirstChild().getNodeValue();

                        // Use the same docGrantees that contains the grantee
                        // in
                        // future processing
                        if (Integer.parseInt(iGranteeTypeValue) == BaseObject.TYPE_USER)
                        { // Grantee
                            // = user
                            docGrantees = docUsers;
                        }
                        else
                            // Grantee = group
                        {
                            docGrantees = docGroups;
                        }

                        nGranteeType = nPermItem;

                    }
                    else if (nodeName.equalsIgnoreCase("inheritancetype"))
                    {

                        // Remove this node
                        nPerm.removeChild(nPermItem);

                    }
                    else if (nodeName.equalsIgnoreCase("isinherited"))
                    {

                        // Get the value to determine if it should be removed
                        strInherited = nPermItem.getFirstChild().getNodeValue();
                        nPerm.removeChild(nPermItem);

                    }
                    else if (nodeName.equalsIgnoreCase("accesstype"))
                    {

                        // Save AccessType (but now we don't remove it)
                        strAccessType = nPermItem.getFirstChild().getNodeValue();

                    }
                    else if (nodeName.equalsIgnoreCase("access"))
                    {

                        // Save and remove the node, as the accessmask is now
                        // used instead
                        strAccessMask = nPermItem.getFirstChild().getNodeValue();
                        nPerm.removeChild(nPermItem);
                    }
                }
            }

            // AFTER ALL SUBNODES OF THE PERMISSION HAVE ITERATED THROUGH:

            // Inherited permissions are removed; all others get a corrected
            // grantee or are removed if the grantee is not found.
            if (strInherited.equalsIgnoreCase("1"))
            {
                // If inherited, then remove
                Node nParent = nPerm.getParentNode();
                nParent.removeChild(nPerm);
            }
            else
            {
                // If not inherited, then correct grantee and add back to
                // nPermission
                strGrantee = getGranteeName(docGrantees, strGrantee);
                if (strGrantee != null)
                {
                    // The creator-owner grantee is forced to the user type so that the id and
                    // display name lookups below search the user list.
                    if (strGrantee.equalsIgnoreCase("#CREATOR-OWNER"))
                    {
                        // Correct the GranteeType value to the user type
                        WcmXMLUtil.setElementText((Element) nGranteeType,
                                Integer.toString(BaseObject.TYPE_USER));

                        // This should only exist with users, so set the
                        // docGrantees to docUsers
                        docGrantees = docUsers;
                    }

                    Element e = (Element) nPerm;

                    // Create all of the child nodes of nPermission
                    if (strType.equalsIgnoreCase("folder"))
                    {

                        // When upgrading, correct the folder access mask.
                        int iAccessMask = Integer.parseInt(strAccessMask);
                        // These three masks are kept unchanged. 135155 gains the 4 bit and becomes
                        // 135159. Any other positive mask is adjusted only when the access type is
                        // 2.
                        switch (iAccessMask)
                        {
                        case Permission.LEVEL_READ:
                        case Permission.LEVEL_LINK_FOLDER:
                        case 987127:
                            break;
                        case 135155:
                            strAccessMask = String.valueOf(Permission.LEVEL_WRITE_FOLDER);
                            break;
                        default:
                            // For access type 2, set or clear bit 4 depending
                            // on the folder rights
                            if (iAccessMask > 0 && Integer.parseInt(strAccessType) == Permission.TYPE_DENY)
                            {
                                int folderRights = 4034;

                                // Worked numbers: 4034 and 4038 both contain every bit of 4034 and
                                // end up as 4038. A mask of 2 lacks those bits, so XOR with 4
                                // gives 6. A mask of 6 also lacks them, and XOR gives 2.
                                if ((iAccessMask & folderRights) == folderRights)
                                {
                                    strAccessMask = String.valueOf(iAccessMask | 4);
                                }
                                else
                                {
                                    strAccessMask = String.valueOf(iAccessMask ^ 4);
                                }
                            }
                            break;
                        }
                    }

                    // The new children are appended after whatever children remain, once
                    // granteename, inheritancetype, isinherited and access have been removed.
                    doc.createChildElement(e, "accessmask",
                            strAccessMask);
                    doc.createChildElement(e,
                            "granteename",
                            strGrantee);

                    // Returns an empty string when no entry matches, so the granteeid element is
                    // still created, just empty.
                    strGranteeId = getGranteeId(docGrantees, strGrantee);
                    doc.createChildElement(e, "granteeid",
                            strGranteeId);

                    strDisplayName = getDisplayName(docGrantees, strGrantee);
                    doc.createChildElement(e, "dispname",
                            strDisplayName);

                    // Create PermissionSource element with a value of one
                    // (1)
                    doc.createChildElement(e,
                            "permissionsource",
                            Integer.toString(1));
                    // Set InheritDepth to a value of zero
                    // (0)
                    doc.createChildElement(e,
                            "inheritdepth", Integer
                                    .toString(0));
                }
                else
                {
                    Node nParent = nPerm.getParentNode();
                    // Remove the node
                    nParent.removeChild(nPerm);
                }
            }
        }

    }

    /**
     * Upgrades the permissions to the new format and repairs the ACE
     * corresponding to user and group names.
     * This should be called only if
     * isPermissionUpgradeNeeded() returns true.
     */
    public void upgradePermissions() throws Exception
    {
        String strType = this.getTypeName();
        NodeList nlPermissions = this.getPermissions();
        // As in the other overload, these values carry over between permissions when an element is
        // missing.
        int iCount = 0;
        String strGrantee = null;
        String strAccessMask = null;
        String strAccessType = null;
        String strInherited = null;
        String strGranteeType = null;

        Node nGranteeType = null;
        GranteeRef acePrincipal = null;

        if (nlPermissions != null)
        {
            iCount = nlPermissions.getLength();
        }

        if (iCount > 0)
        {

            // Iterate permissions
            for (int i = 0; i < iCount; i++)
            {

                Node nPerm = nlPermissions.item(i);
                NodeList nlPermSubNodes = nPerm.getChildNodes();
                int iSubCount = nlPermSubNodes.getLength();

                // Iterate elements within each permission
                for (int j = iSubCount; j >= 0; j--)
                {

                    Node nPermItem = nlPermSubNodes.item(j);
                    if (nPermItem instanceof Element)
                    {
                        Element elem = (Element) nPermItem;

                        String nodeName = elem.getTagName();
                        if (nodeName.equalsIgnoreCase("granteename"))
                        {

                            // Remove node and save it for later
                            strGrantee = nPermItem.getFirstChild()
                                    .getNodeValue();
                            nPerm.removeChild(nPermItem);
                        }
                        else if (nodeName.equalsIgnoreCase("granteetype"))
                        {

                            // Save it for later use, but we don't remove the
                            // node at this point
                            strGranteeType = nPermItem.getFirstChild()
                                    .getNodeValue();
                            nGranteeType = nPermItem;
                        }
                        else if (nodeName.equalsIgnoreCase("inheritancetype"))
                        {
                            // Remove this node
                            nPerm.removeChild(nPermItem);
                        }
                        else if (nodeName.equalsIgnoreCase("isinherited"))
                        {
                            // Get the value to determine if it should be
                            // removed
                            strInherited = nPermItem.getFirstChild()
                                    .getNodeValue();
                            nPerm.removeChild(nPermItem);
                        }
                        else if (nodeName.equalsIgnoreCase("accesstype"))
                        {
                            // Save AccessType (but now we don't remove it)
                            strAccessType = nPermItem.getFirstChild()
                                    .getNodeValue();
                        }
                        else if (nodeName.equalsIgnoreCase("access"))
                        {
                            // Save and remove the node, as the accessmask is
                            // now used instead
                            strAccessMask = nPermItem.getFirstChild()
                                    .getNodeValue();
                            nPerm.removeChild(nPermItem);
                        }
                    }
                }

                if (strInherited.equalsIgnoreCase("1"))
                {
                    // If inherited, then remove
                    Node nParent = nPerm.getParentNode();
                    nParent.removeChild(nPerm);
                }
                else
                {
                    // Give the grantee name and the type
                    acePrincipal = getGranteeRef(strGrantee, Integer
                            .parseInt(strGranteeType));

                    if (acePrincipal != null)
                    {

                        // The grantee type is corrected to the user type only in the XML.
                        // acePrincipal already holds the fixed name and id.
                        if (acePrincipal.Name.equalsIgnoreCase("#CREATOR-OWNER"))
                        {
                            // Correct the GranteeType value to the user type
                            WcmXMLUtil.setElementText((Element) nGranteeType,
                                    Integer.toString(BaseObject.TYPE_USER));
                        }

                        Element e = (Element) nPerm;
                        // Create all of the child nodes of nPermission
                        if (strType.equalsIgnoreCase("folder"))
                        {
                            // When upgrading, correct the folder access mask.
                            int iAccessMask = Integer.parseInt(strAccessMask);

                            // Same folder mask correction as the two-document overload, with the
                            // same kept values and the same 135155 to 135159 mapping.
                            switch (iAccessMask)
                            {
                            case Permission.LEVEL_READ:
                            case Permission.LEVEL_LINK_FOLDER:
                            case 987127:
                                break;
                            case 135155:
                                strAccessMask = String.valueOf(Permission.LEVEL_WRITE_FOLDER);
                                break;
                            default:
                                // For access type 2, set or clear bit 4
                                // depending on the folder rights
                                if (iAccessMask > 0 && Integer.parseInt(strAccessType) == Permission.TYPE_DENY)
                                {
                                    int folderRights = 4034;

                                    if ((iAccessMask & folderRights) == folderRights)
                                    {
                                        strAccessMask = String.valueOf(iAccessMask | 4);
                                    }
                                    else
                                    {
                                        strAccessMask = String.valueOf(iAccessMask ^ 4);
                                    }
                                }
                                break;
                            }
                        }
                        doc.createChildElement(e, "accessmask",
                                strAccessMask);
                        doc.createChildElement(e,
                                "granteename",
                                acePrincipal.Name);
                        doc.createChildElement(e, "granteeid",
                                acePrincipal.Id);
                        doc.createChildElement(e, "dispname",
                                acePrincipal.DisplayName);
                        // Create PermissionSource element with a value of one
                        // (1)
                        doc.createChildElement(e,
                                "permissionsource",
                                Integer.toString(1));
                        // Set InheritDepth to a value of zero
                        // (0)
                        doc.createChildElement(e,
                                "inheritdepth", Integer
                                        .toString(0));
                    }
                    else
                    {
                        Node nParent = nPerm.getParentNode();
                        // Remove the node
                        nParent.removeChild(nPerm);
                    }
                }
            }
        }
    }

    /**
     * 
     * Gets the security policy Node.
     * 
     * @return the SecurityPolicy Node.
     */
    public Node getSecurityPolicy() throws Exception
    {
        if (doc == null) return null;
        return doc.getElement(XPATH_SECURITYPOLICY);
    }

    public String getSecurityPolicyId() throws Exception
    {
        if (doc == null) return null;
        // Uses an unprefixed path relative to the document element, while the name getter uses the
        // wcm-prefixed absolute XPath.
        Node nId = XMLNodeUtil.getSelectNode(doc.getThis().getDocumentElement(), "securitypolicy/id");
        return XMLNodeUtil.getNodeText(nId);
    }

    /**
     * 
     * Gets the security policy name.
     * 
     * @return the SecurityPolicyName.
     */
    public String getSecurityPolicyName() throws Exception
    {
        if (doc == null) return null;
        return doc.getElementText(XPATH_SECURITYPOLICY + "/wcm:name");
    }

    /**
     * Sets the SecurityPolicy Id and name
     */
    public void setSecurityPolicyData(String id, String name) throws Exception
    {
        Element root = getEntryTemplate();
        Element nSecurityPolicy = doc.getElement(XPATH_SECURITYPOLICY);
        // Id and name are created only with a new securitypolicy element. On an existing element,
        // a missing id or name child stays missing.
        if (nSecurityPolicy == null)
        {
            nSecurityPolicy = doc.createChildElement(root, "securitypolicy");
            doc.createChildElement(nSecurityPolicy, "id", id);
            doc.createChildElement(nSecurityPolicy, "name", name);
        }
        else
        {
            replaceValue(XPATH_SECURITYPOLICY
                    + "/wcm:id", id);
            replaceValue(XPATH_SECURITYPOLICY + "/wcm:name", name);
        }
    }

    /**
     * Sets the security policy.
     * 
     * @param securityPolicy
     * @return void
     */
    public void setSecurityPolicy(Node securityPolicy) throws Exception
    {
        checkParam(securityPolicy);
        Element root = getEntryTemplate();
        Element nSecurityPolicy = doc.getElement(XPATH_SECURITYPOLICY);
        Node nNewSecurityPolicy = null;
        // A new node is appended to the document element. An existing one is replaced in place
        // under root, which keeps its position.
        if (nSecurityPolicy == null)
        {
            nNewSecurityPolicy = doc.getThis().importNode(securityPolicy, true);
            Node nDocument = doc.getThis().getDocumentElement();
            nDocument.appendChild(nNewSecurityPolicy);
        }
        else
        {
            nNewSecurityPolicy = doc.getThis().importNode(securityPolicy, true);
            root.replaceChild(nNewSecurityPolicy, nSecurityPolicy);
        }
    }

    /**
     * Gets the stored search.
     * 
     * @return search.
     */
    public Node getStoredSearch() throws Exception
    {
        if (doc == null) return null;
        Node nStoredSearch = doc.getElement(XPATH_STOREDSEARCH);
        return nStoredSearch;
    }

    /**
     * Sets the stored search.
     * 
     * @param storedSearch
     * @return void
     */
    public void setStoredSearch(Node storedSearch) throws Exception
    {
        checkParam(storedSearch);
        Element root = getEntryTemplate();
        Element nStoredSearch = doc.getElement(XPATH_STOREDSEARCH);
        Node nNewStoredSearch = null;
        // The stored search is deep-imported, so later changes to the caller's node are not
        // reflected.
        if (nStoredSearch == null)
        {
            nNewStoredSearch = doc.getThis().importNode(storedSearch, true);
            Node nDocument = doc.getThis().getDocumentElement();
            nDocument.appendChild(nNewStoredSearch);
        }
        else
        {
            nNewStoredSearch = doc.getThis().importNode(storedSearch, true);
            root.replaceChild(nNewStoredSearch, nStoredSearch);
        }
    }

    /**
     * Gets the version element Node.
     * 
     * @return the version Node.
     */
    public Node getVersion() throws Exception
    {
        if (doc == null) return null;
        Node nVersion = doc.getElement("/wcm:entrytemplate/wcm:version");

        // This getter writes to the document: a missing version element is created with value "1",
        // not read-only and not hidden.
        if (nVersion == null)
        {
            // Create a default version element if it is missing.
            setVersionData("1", false,false);
            nVersion = doc.getElement("/wcm:entrytemplate/wcm:version");
        }
        return nVersion;
    }

    /**
     * Gets the Version Value.
     * 
     * @return the Version value.
     */
    public String getVersionValue() throws Exception
    {
        if (doc == null) return null;
        Node nValue = XMLNodeUtil.getSelectNode(doc.getThis().getDocumentElement(), "version/value");
        return XMLNodeUtil.getNodeText(nValue);
    }

    /**
     * Gets the readonly value.
     * 
     * @return the readonly flag
     */
    public boolean getVersionReadOnly() throws Exception
    {
        if (doc == null) return false;

        String strisReadOnly = doc.getElementText("/wcm:entrytemplate/wcm:version/wcm:isreadonly");

        // Only the exact text "1" counts as true. A missing element, or "true", reads as false.
        if (strisReadOnly != null && strisReadOnly.equals("1")) return true;
        return false;
    }

    /**
     * Gets the hidden value.
     * 
     * @return the hidden flag
     */
    public boolean getVersionHidden() throws Exception
    {
        if (doc == null) return false;
        String strisHidden = doc.getElementText("/wcm:entrytemplate/wcm:version/wcm:ishidden");
        if (strisHidden != null && strisHidden.equals("1")) return true;
        return false;
    }

    /**
     * Sets the version Node.
     * 
     * @param version
     *            Node to set.
     * @return void
     */
    public void setVersion(Node version) throws Exception
    {
        checkParam(version);
        Element root = getEntryTemplate();
        Element nVersion = doc.getElement("/wcm:entrytemplate/wcm:version");
        Node nNewVersion = null;
        if (nVersion == null)
        {
            nNewVersion = doc.getThis().importNode(version, true);
            Node nDocument = doc.getThis().getDocumentElement();
            nDocument.appendChild(nNewVersion);
        }
        else
        {
            nNewVersion = doc.getThis().importNode(version, true);
            root.replaceChild(nNewVersion, nVersion);
        }
    }

    /**
     * Sets the version VersionValue.
     * 
     * @param version
     *            value to set.
     * @param isReadOnly
     * @param isHidden
     * @return void
     */
    public void setVersionData(String version, boolean isReadOnly, boolean isHidden) throws Exception
    {
        checkParam(version);
        Element root = getEntryTemplate();
        Element nVersion = doc.getElement("/wcm:entrytemplate/wcm:version");

        // Read-only and hidden are stored as "1" or "0", the only forms the getters treat as set
        // and cleared.
        if (nVersion == null)
        {
            nVersion = doc.createChildElement(root, "version");
            doc.createChildElement(nVersion, "value", version);
            doc.createChildElement(nVersion, "isreadonly", isReadOnly ? "1" : "0");
            doc.createChildElement(nVersion, "ishidden", isHidden ? "1" : "0");
        }
        else
        {
            replaceValue("/wcm:entrytemplate/wcm:version/wcm:value", version);
            replaceValue("/wcm:entrytemplate/wcm:version/wcm:isreadonly", (isReadOnly ? "1" : "0"));
            replaceValue("/wcm:entrytemplate/wcm:version/wcm:ishidden", (isHidden ? "1" : "0"));
        }
    }

    /**
     * Gets the Web defined Node.
     * 
     * @return the Web Node.
     */
    public Node getWeb() throws Exception
    {
        if (doc == null) return null;
        Node nWeb = doc.getElement(XPATH_WEB);
        // This getter writes to the document: a missing web element is created with defined "0",
        // not read-only and not hidden.
        if (nWeb == null)
        {
            // Create a default web element if it is missing.
            setWebData("0", false, false);
            nWeb = doc.getElement(XPATH_WEB);
        }
        return nWeb;
    }

    /**
     * Gets the web defined Value.
     * 
     * @return the web defined value.
     */
    public String getWebDefined() throws Exception
    {
        if (doc == null) return null;
        return doc.getElementText(XPATH_WEB + "/wcm:defined");
    }

    /**
     * Gets the web convert Value.
     * 
     * @return the web convert value.
     */
    public String getWebConvert() throws Exception
    {
        if (doc == null) return null;
        return doc.getElementText(XPATH_WEB + "/wcm:convert");
    }

    /**
     * Gets the web behavior Value.
     * 
     * @return the web behavior value.
     */
    public String getWebBehavior() throws Exception
    {
        if (doc == null) return null;
        return doc.getElementText(XPATH_WEB + "/wcm:behavior");
    }

    /**
     * Gets the readonly value.
     * 
     * @return the readonly flag
     */
    public boolean getWebReadOnly() throws Exception
    {
        if (doc == null) return false;
        String strisReadOnly = doc.getElementText(XPATH_WEB + "/wcm:isreadonly");
        if (strisReadOnly != null && strisReadOnly.equals("1")) return true;
        return false;
    }

    /**
     * Gets the hidden value.
     * 
     * @return the hidden flag
     */
    public boolean getWebHidden() throws Exception
    {
        if (doc == null) return false;
        String strisHidden = doc.getElementText(XPATH_WEB + "/wcm:ishidden");
        if (strisHidden != null && strisHidden.equals("1")) return true;
        return false;
    }

    /**
     * Sets the web element; removes it if web is null.
     * 
     * @param web
     * @return void
     */
    public void setWeb(Node web) throws Exception
    {
        Element root = getEntryTemplate();
        Element nWeb = doc.getElement(XPATH_WEB);
        Node nNewWeb = null;
        // Save the node if set
        if (web == null)
        {
            // A null node removes the web element instead of being rejected. This is the only
            // setter here that accepts null.
            if (nWeb != null)
            {
                root.removeChild(nWeb);
            }
        }
        else
        {
            if (nWeb == null)
            {
                nNewWeb = doc.getThis().importNode(web, true);
                Node nDocument = doc.getThis().getDocumentElement();
                nDocument.appendChild(nNewWeb);
            }
            else
            {
                nNewWeb = doc.getThis().importNode(web, true);
                root.replaceChild(nNewWeb, nWeb);
            }
        }
    }

    /**
     * Sets the web defined value.
     * 
     * @param defined
     * @param isReadOnly
     * @param isHidden
     * @return void
     */
    public void setWebData(String defined, boolean isReadOnly, boolean isHidden) throws Exception
    {
        checkParam(defined);
        Element root = getEntryTemplate();
        Element nWeb = doc.getElement(XPATH_WEB);

        if (nWeb == null)
        {
            nWeb = doc.createChildElement(root, ELEM_WEB);
        }

        // Each child is added only if it is missing, so this also completes a partial web element
        // that was created elsewhere.
        Element nDefined = WcmXMLUtil.getChildElement(nWeb, "defined");

        if (nDefined == null)
        {
            doc.createChildElement(nWeb, "defined", defined);
        }
        else
        {
            replaceValue(XPATH_WEB + "/wcm:defined", defined);
        }

        Element nReadOnly = WcmXMLUtil.getChildElement(nWeb, "isreadonly");

        if (nReadOnly == null)
        {
            doc.createChildElement(nWeb, "isreadonly", isReadOnly ? "1" : "0");
        }
        else
        {
            replaceValue(XPATH_WEB + "/wcm:isreadonly", (isReadOnly ? "1" : "0"));
        }

        Element nHidden = WcmXMLUtil.getChildElement(nWeb, "ishidden");

        if (nHidden == null)
        {
            doc.createChildElement(nWeb, "ishidden", isHidden ? "1" : "0");
        }
        else
        {
            replaceValue(XPATH_WEB + "/wcm:ishidden", (isHidden ? "1" : "0"));
        }
    }

    /**
     * Sets the web defined value.
     * 
     * @param defined
     * @param convert
     * @param behavior
     * @param isReadOnly
     * @param isHidden
     * @return void
     */
    public void setWebData(String defined, String convert, String behavior, boolean isReadOnly,
            boolean isHidden) throws Exception
    {
        // defined is written by both overloads. Read-only and hidden are set first, then convert
        // and behavior are added or updated.
        setWebData(defined, isReadOnly, isHidden);
        setWebData(defined, convert, behavior);
    }

    public void setWebData(String defined, String convert, String behavior) throws Exception
    {
        checkParam(defined);
        checkParam(convert);
        checkParam(behavior);
        Element root = getEntryTemplate();
        Element nWeb = doc.getElement(XPATH_WEB);

        if (nWeb == null)
        {
            nWeb = doc.createChildElement(root, ELEM_WEB);
        }

        Element nDefined = WcmXMLUtil.getChildElement(nWeb, "defined");

        if (nDefined == null)
        {
            doc.createChildElement(nWeb, "defined", defined);
        }
        else
        {
            replaceValue(XPATH_WEB + "/wcm:defined", defined);
        }

        Element nConvert = WcmXMLUtil.getChildElement(nWeb, ELEM_CONVERT);

        if (nConvert == null)
        {
            doc.createChildElement(nWeb, ELEM_CONVERT, convert);
        }
        else
        {
            replaceValue(XPATH_WEB + "/wcm:convert", convert);
        }

        Element nBehavior = WcmXMLUtil.getChildElement(nWeb, ELEM_BEHAVIOR);

        if (nBehavior == null)
        {
            doc.createChildElement(nWeb, ELEM_BEHAVIOR, behavior);
        }
        else
        {
            replaceValue(XPATH_WEB + "/wcm:behavior", behavior);
        }
    }

    /**
     * Gets the workflow definition Element.
     * 
     * @return the workflow definition Element.
     */
    public Node getWorkflow() throws Exception
    {
        if (doc == null) return null;

        return doc.getElement(XPATH_WORKFLOW);
    }

    /**
     * Sets the workflow definition Element.
     * 
     * @param workflow
     *            defintion node.
     */
    public void setWorkflow(Node workflow) throws Exception
    {
        checkParam(workflow);
        Element root = getEntryTemplate();
        Element nWorkflow = doc.getElement(XPATH_WORKFLOW);
        Node nNewWorkflow = null;

        if (nWorkflow == null)
        {
            // Add Node to the Document
            nNewWorkflow = doc.getThis().importNode(workflow, true);
            Node nDocument = doc.getThis().getDocumentElement();
            nDocument.appendChild(nNewWorkflow);
        }
        else
        {
            nNewWorkflow = doc.getThis().importNode(workflow, true);
            // Replace the Node in the Document
            root.replaceChild(nNewWorkflow, nWorkflow);
        }
    }

    /**
     * Sets the workflow data
     */
    public void setWorkflowData(String osId, String osName, String id,
            String vsId, String name, String style) throws Exception
    {

        // Decode the object store label
        osName = WcmEncodingUtil.decodeLabel(osName);

        Element root = getEntryTemplate();
        Element nWorkflow = doc.getElement(XPATH_WORKFLOW);

        if (nWorkflow == null)
        {
            nWorkflow = doc.createChildElement(root, ELEM_WORKFLOW);

            // For a new element, null arguments are skipped. The objectstore element is always
            // created, even when both of its values are null.
            if (style != null)
            {
                doc.createChildElement(nWorkflow, "style", style);
            }
            if (name != null)
            {
                // Names are stored XML-encoded. getWorkflowName decodes them on read.
                doc.createChildElement(nWorkflow, "name", WcmXMLUtil.encodeForXML(name));
            }
            if (id != null)
            {
                doc.createChildElement(nWorkflow, "id", id);
            }
            if (vsId != null)
            {
                doc.createChildElement(nWorkflow,
                        "verserid", vsId);
            }

            Element objstore = doc.createChildElement(nWorkflow,
                    "objectstore");

            if (osId != null)
            {
                doc.createChildElement(objstore, "id", osId);
            }
            if (osName != null)
            {
                doc.createChildElement(objstore, "name", osName);
            }
        }
        else
        {
            // On an existing element, only children that already exist are updated. Missing
            // children are not created, and null values are passed through to replaceValue.
            replaceValue(XPATH_WORKFLOW + "/wcm:style", style);
            replaceValue(XPATH_WORKFLOW + "/wcm:name", WcmXMLUtil.encodeForXML(name));
            replaceValue(XPATH_WORKFLOW + "/wcm:id", id);
            replaceValue(XPATH_WORKFLOW + "/wcm:verserid", vsId);
            replaceValue(XPATH_WORKFLOW
                    + "/wcm:objectstore/wcm:name", osName);
            replaceValue(XPATH_WORKFLOW
                    + "/wcm:objectstore/wcm:id", osId);
        }
    }

    /**
     * @return Returns the workflow style.
     */
    public String getWorkflowStyle() throws Exception
    {
        // These workflow getters have no null check on doc, so a document must already be loaded.
        return doc.getElementText(XPATH_WORKFLOW + "/wcm:style");
    }

    /**
     * @return Returns the workflow name.
     */
    public String getWorkflowName() throws Exception
    {
        return WcmXMLUtil.decodeFromXML(doc.getElementText(XPATH_WORKFLOW + "/wcm:name"));
    }

    /**
     * Gets the workflow object store name.
     * 
     * @return the workflow object store name.
     */
    public String getWorkflowObjectStoreName() throws Exception
    {
        return doc.getElementText(XPATH_WORKFLOW
                + "/wcm:objectstore/wcm:name");
    }

    /**
     * @return Returns the workflow id.
     */
    public String getWorkflowId() throws Exception
    {
        return doc.getElementText(XPATH_WORKFLOW + "/wcm:id");
    }

    /**
     * @return Returns the workflow version series id.
     */
    public String getWorkflowVersionSeriesId() throws Exception
    {
        return doc.getElementText(XPATH_WORKFLOW
                + "/wcm:verserid");
    }

    /**
     * Makes a call to the content engine to add document to document manager.
     * 
     * @param tis
     * @return String docId
     */
    public String addObject(TransportInputStream tis)
            throws Exception
    {
        checkParam(doc);
        checkParam(adp);

        String strOS = getObjectStoreName();
        String strFolderId = getFolderId();
        String strClassId = getClassDescId();
        String strSPId = getSecurityPolicyId();
        Document docNormalizedProperties = getPropertiesNormalized(true);
        Document docClassPermissions;

        // set -OutputXML- windowproperty - in case inouts are used -
        // they're done on set in another context
        adp.setWindowProperty("OutputXML", docNormalizedProperties, true);

        // Permissions are prepared by default. With a security policy, the policy's
        // preserved-direct-permissions value decides, and only "1" keeps this step.
        String strInheritPermissions = "1";
        if (strSPId != null && strSPId.length() > 0)
        {
            String strSPName = getSecurityPolicyName();

            if (docNormalizedProperties != null)
            {
                WcmXMLProperties props = WcmXMLProperties
                        .getXMLProperties(docNormalizedProperties);
                // The policy is written into the normalized properties as an object-valued
                // SecurityPolicy property, which is how the add call receives it.
                props.setObjectElement(
                        "SecurityPolicy",
                        strSPId,
                        strSPName, BaseObject.TYPE_SECURITY_POLICY);
            }

            Document docSecurityTemplateXML = adp.getSecurityTemplateXML(strOS,
                    strSPId, true);
            WcmXMLSecurityPolicy xmlSP = WcmXMLSecurityPolicy
                    .getXMLSecurityPolicy(docSecurityTemplateXML);
            strInheritPermissions = xmlSP.getPolicyPreservedDirectPermissions();
        }

        if (strInheritPermissions
                .equalsIgnoreCase("1"))
        {
            docClassPermissions = null;
            NodeList nlPermissions = getPermissions();
            // Precedence: the template's own permissions come first. With a policy and no template
            // permissions, an empty permission set is used. With neither, the class defaults are
            // used.
            if (nlPermissions != null && nlPermissions.getLength() > 0)
            {
                docClassPermissions = WcmAuthoringUtil.getPermissionsNormalized(adp,
                        this);
            }
            else
            {
                if (strSPId != null && strSPId.length() > 0)
                {
                    docClassPermissions = WcmAuthoringUtil.createEmptyDocumentPermissionXML();
                }
                else
                {
                    // Get permissions from class description
                    docClassPermissions = adp.getClassPermissions(strOS,
                            strClassId, false);
                }
            }

            // The key joins the store and class id, for example "objPermsOS1{C}", so each store
            // and class pair has its own permissions entry.
            adp.setWindowProperty("objPerms" + strOS + strClassId,
                    docClassPermissions, true);
        }

        // <OutputXML> will contain lookup values after this call
        if (tis == null)
        {
            // This overload always passes false for the version flag. The overload that takes a
            // MIME type derives the flag from the version value.
            return adp.addDocument(strOS, strFolderId, strClassId, null,
                    false);
        }
        else
        {
            String strAutoClassify = getInstructionValue(WcmEntryTemplate.INST_AUTO_CLASSIFY);
            boolean bAutoClassify = false;

            // Auto-classify applies only when content is supplied and the instruction value is
            // "1", ignoring case.
            if (strAutoClassify != null
                    && strAutoClassify.equalsIgnoreCase("1"))
                bAutoClassify = true;

            // The MIME type is passed as an empty string in this overload.
            return adp.addDocument(strOS, strFolderId, strClassId, tis, "",
                    bAutoClassify, false);
        }
    }

    /**
     * Create a document using the specified mime type
     * 
     * @param tis
     * @param mimeType
     * @return String docId
     */
    public String addObject(TransportInputStream tis, String mimeType)
            throws Exception
    {
        checkParam(doc);
        checkParam(adp);

        // Required for Document
        String strOS = getObjectStoreName();
        String strFolderId = getFolderId();
        String strClassId = getClassDescId();
        String strSPId = getSecurityPolicyId();
        String strVersion = getVersionValue();
        Document docNormalizedProperties = getPropertiesNormalized(true);
        Document docClassPermissions;

        // set outputxml windowproperty - in case inouts are used - they're done
        // on set
        // in another context
        adp.setWindowProperty("OutputXML", docNormalizedProperties, true);

        String strInheritPermissions = "1";
        if (strSPId != null && strSPId.length() > 0)
        {
            String strSPName = getSecurityPolicyName();

            if (docNormalizedProperties != null)
            {
                WcmXMLProperties props = WcmXMLProperties
                        .getXMLProperties(docNormalizedProperties);
                props.setObjectElement(
                        "SecurityPolicy",
                        strSPId,
                        strSPName, BaseObject.TYPE_SECURITY_POLICY);
            }

            Document docSecurityTemplateXML = adp.getSecurityTemplateXML(strOS,
                    strSPId, true);
            WcmXMLSecurityPolicy xmlSP = WcmXMLSecurityPolicy
                    .getXMLSecurityPolicy(docSecurityTemplateXML);
            strInheritPermissions = xmlSP.getPolicyPreservedDirectPermissions();
        }

        if (strInheritPermissions
                .equalsIgnoreCase("1"))
        {
            docClassPermissions = null;
            NodeList nlPermissions = getPermissions();
            if (nlPermissions != null && nlPermissions.getLength() > 0)
            {
                docClassPermissions = WcmAuthoringUtil.getPermissionsNormalized(adp,
                        this);
            }
            else
            {
                if (strSPId != null && strSPId.length() > 0)
                {
                    docClassPermissions = WcmAuthoringUtil.createEmptyDocumentPermissionXML();
                }
                else
                {
                    // Get permissions from class description
                    docClassPermissions = adp.getClassPermissions(strOS,
                            strClassId, false);
                }
            }

            // Create the permissions docs, so that we have an object on hand.
            adp.setWindowProperty("objPerms" + strOS + strClassId,
                    docClassPermissions, true);
        }

        boolean bVersion = false;
        // Only a version value of exactly "1" sets the flag. A missing version element leaves it
        // false.
        if ("1".equals(strVersion))
        {
            bVersion = true;
        }

        // <OutputXML> will contain lookup values after this call
        if (tis == null)
        {
            return adp.addDocument(strOS, strFolderId, strClassId, null,
                    bVersion);
        }
        else
        {
            String strAutoClassify = getInstructionValue(WcmEntryTemplate.INST_AUTO_CLASSIFY);
            boolean bAutoClassify = false;

            if (strAutoClassify != null
                    && strAutoClassify.equalsIgnoreCase("1"))
                bAutoClassify = true;

            return adp.addDocument(strOS, strFolderId, strClassId, tis, mimeType,
                    bAutoClassify, bVersion);
        }
    }

    /**
     * Launches a workflow.
     * 
     * @param osName
     * @param name
     * @param id
     * @param type
     */
    public void doLaunchWorkflow(String osName, String name, String id, int type)
            throws Exception
    {
        checkParam(edp);
        checkParam(adp);
        checkParam(osName);
        checkParam(id);

        String strAttachmentId = getWorkflowAttachmentId(osName, id, name, type);
        // createWorkflow throws when the workflow has no VWVersion. A null return skips dispatch,
        // numbering and state reset entirely.
        Document docWorkflow = createWorkflow(name, strAttachmentId);

        if (docWorkflow != null)
        {
            // Set Step Element Parameters 
            edp.setStepElementParameters("allTypes");
            // The order matters here. Parameters are set and dispatched first, then the workflow
            // number is stored on the object, and step element state is cleared last.
            edp.doStepElementDispatch();

            WcmWorkflowUtil wfUtil = new WcmWorkflowUtil();
            wfUtil.setEProcessDataProvider(edp);
            wfUtil.setAuthoringDataProvider(adp);
            wfUtil.setObjectWorkflowNumber(osName, id, type, strAttachmentId);

            // Reset Step Element State
            edp.clearStepElementState();
        }
    }

    /**
     * Updates and launches a workflow.
     * 
     * @param osName
     * @param name
     * @param id
     * @param type
     * @param workflow
     */
    public void doUpdateAndLaunchWorkflow(String osName, String name, String id,
            int type, WcmWorkflowTemplate workflow)
            throws Exception
    {
        checkParam(edp);
        checkParam(adp);
        checkParam(osName);
        checkParam(id);

        String strAttachmentId = getWorkflowAttachmentId(osName, id, name, type);
        Document docWorkflow = createWorkflow(name, strAttachmentId);

        if (docWorkflow != null)
        {
            WcmWorkflowGenerator workflowGen = new WcmWorkflowGenerator();
            workflowGen.setEProcessDataProvider(edp);
            workflowGen.setAuthoringDataProvider(adp);

            // Updating happens before dispatch, so the launched workflow uses the updated
            // definition.
            workflowGen.updateWorkflow(workflow);

            // Set Step Element Parameters
            edp.setStepElementParameters("allTypes");
            edp.doStepElementDispatch();

            WcmWorkflowUtil wfUtil = new WcmWorkflowUtil();
            wfUtil.setEProcessDataProvider(edp);
            wfUtil.setAuthoringDataProvider(adp);
            wfUtil.setObjectWorkflowNumber(osName, id, type, strAttachmentId);

            // Reset Step Element State
            edp.clearStepElementState();
        }
    }

    /**
     * Updates an workflow.
     * 
     * @param osName
     * @param name
     * @param id
     * @param type
     * @param workflow
     */
    public void doUpdateWorkflow(String osName, String name, String id, int type,
            WcmWorkflowTemplate workflow)
            throws Exception
    {
        checkParam(edp);
        checkParam(adp);
        checkParam(osName);
        checkParam(id);

        String strAttachmentId = getWorkflowAttachmentId(osName, id, name, type);
        Document docWorkflow = createWorkflow(name, strAttachmentId);

        if (docWorkflow != null)
        {
            WcmWorkflowGenerator workflowGen = new WcmWorkflowGenerator();
            workflowGen.setEProcessDataProvider(edp);
            workflowGen.setAuthoringDataProvider(adp);

            // Only updates the workflow definition. Nothing is dispatched and no step element
            // state is cleared.
            workflowGen.updateWorkflow(workflow);
        }
    }

    /**
     * Updates an workflow object.
     * 
     * @param osName
     * @param name
     * @param id
     * @param type
     */
    public void doUpdateWorkflowObject(String osName, String name, String id,
            int type)
            throws Exception
    {
        checkParam(edp);
        checkParam(adp);
        checkParam(osName);
        checkParam(id);

        String strAttachmentId = getWorkflowAttachmentId(osName, id, name, type);
        WcmWorkflowUtil wfUtil = new WcmWorkflowUtil();
        wfUtil.setEProcessDataProvider(edp);
        wfUtil.setAuthoringDataProvider(adp);
        // This records the workflow number without creating or dispatching a workflow, then clears
        // whatever step element state edp holds.
        wfUtil.setObjectWorkflowNumber(osName, id, type, strAttachmentId);

        // Reset Step Element State
        edp.clearStepElementState();
    }

    /**
     * Creates a workflow.
     * 
     * @param attachmentName
     * @param attachmentId
     * @return the Workflow Document
     */
    public Document createWorkflow(String attachmentName, String attachmentId)
            throws Exception
    {
        checkParam(adp);
        checkParam(edp);

        Locale locale = adp.getController().getClientLocale();
        String osName = getWorkflowObjectStoreName();
        String wfName = getWorkflowName();
        String wfId = getWorkflowVersionSeriesId();
        String wfVersionStamp = getWorkflowId();

        // An empty stamp and "release" both resolve to the current major version. "current"
        // resolves to the latest version. Any other value is used as a document id directly.
        if (wfVersionStamp == null || wfVersionStamp.length() == 0)
        {
            // Use Major Version
            wfVersionStamp = adp.getCurrentMajorVersionDocID(osName, wfId);
        }
        else if (wfVersionStamp.equals("release"))
        {
            wfVersionStamp = adp.getCurrentMajorVersionDocID(osName, wfId);
        }
        else if (wfVersionStamp.equals("current"))
        {
            wfVersionStamp = adp.getCurrentVersionDocID(osName, wfId);
        }

        // The workflow must have a VWVersion property. An empty or missing value throws
        // InvalidWorkflow instead of returning null.
        String wfVersion = getPropertyValue(osName, wfVersionStamp, 1,
                "VWVersion");

        if (wfVersion != null && wfVersion.length() != 0)
        {
            WcmString wsFor = new WcmString(locale, "toolkit.WcmEntryTemplate.For", "for");
            // The workflow title is the workflow name, the localized word for "for", and the
            // attachment name. Example: "Review for Report".
            Document docWorkflow = (Document) edp.doCreateWorkflow(
                    wfVersion, wfName + " " + wsFor.toString() + " " + attachmentName, attachmentId);

            return docWorkflow;
        }
        else
        {
            throw new WcmException(locale, "toolkit.WcmEntryTemplate.InvalidWorkflow",
                    "Workflow has not been transfered.");
        }
    }

    public String getWorkflowAttachmentId(String osName, String id, String name, int type)
            throws Exception
    {
        checkParam(adp);

        String strAttachmentId;
        // Worked example: type 2, name "Report", store "OS1", id "{A}" gives
        // "Report||2|3|OS1|{A}". Type 15 uses the "||6|3|" segment instead. Every other type is
        // treated as a document.
        if (type == 2)
        {
            // Folder attachment
            strAttachmentId = name + "||2|3|"
                         + osName + "|" + id;
        }
        else if (type == 15)
        {
            // Custom object attachment
            strAttachmentId = name + "||6|3|"
                         + osName + "|" + id;
        }
        else
        {
            // Documents are referenced by version series id, not by the id passed in. This costs a
            // data provider call that folders and custom objects do not make.
            String vsId = adp.getVersionSeriesIDFromDocID(osName, id);

            // Document attachment, referenced by version series
            strAttachmentId = name + "||3|3|"
                         + osName + "|" + vsId;
        }
        return strAttachmentId;
    }

    /**
     * If any of the instruction sheet values return true, then UI will be
     * displayed.
     */
    public boolean isUIRequired() throws Exception
    {
        String strSelectFolder = getInstructionValue(INST_FOLDER);
        String strSelectProperties = getInstructionValue(INST_PROPERTIES);
        String strSetSecurityPolicy = getInstructionValue(INST_SECURITY);
        // Each of the three instruction values must be present. UI is skipped only when all three
        // are "0", ignoring case.
        if (strSelectFolder.equalsIgnoreCase("0")
                && strSelectProperties.equalsIgnoreCase("0")
                && strSetSecurityPolicy.equalsIgnoreCase("0"))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Helper method to replace the text of the element found via XPath.
     * 
     * @param xPath
     * @param value
     * @return true if the element was found
     * @throws Exception
     */
    protected boolean replaceValue(String xPath, String value)
            throws Exception
    {
        checkParam(doc);
        Element nelem = doc.getElement(xPath);
        // A missing element leaves the document unchanged and returns false. Callers that ignore
        // the result do not add the element.
        if (nelem != null)
        {
            WcmXMLUtil.setElementText(nelem, value);
            return true;
        }
        else
            return false;
    }

    protected void checkInvalidChars(String filename) throws Exception
    {
        // The first invalid character found throws. An empty filename passes, and a null filename
        // throws NullPointerException.
        char[] invalidChars = {'/', ':', '*', '?', '"', '<', '>', '\\', '|'};
        int len = invalidChars.length;

        for (int i = 0; i < len; i++)
        {
            for (int j = 0; j < filename.length(); j++)
            {
                if (filename.charAt(j) == invalidChars[i])
                {
                    throw new WcmException("toolkit.WcmEntryTempalte.InvalidChars",
                            "A filename[{0}] can not contains any of following characters\n \\/:*?\"<>|",
                            filename);
                }
            }
        }
    }

    /**
     * Return GranteeRef of the corresponding grantee name and grantee type. If it is not
     * found, then return null.
     * 
     * @param granteeName
     * @param granteeType
     * 
     * @return GranteeRef
     */
    private GranteeRef getGranteeRef(String granteeName, int granteeType)
            throws Exception
    {
        GranteeRef granteeRef = null;

        // Two well-known names map to fixed names and ids with an empty display name, and need no
        // directory lookup.
        if (granteeName.equalsIgnoreCase("CREATOR OWNER"))
        {
            granteeRef = new GranteeRef();
            granteeRef.Name = "#CREATOR-OWNER";
            granteeRef.Id = "S-1-3-0";
            granteeRef.DisplayName = "";
        }
        else if (granteeName.equalsIgnoreCase("Everyone"))
        {
            granteeRef = new GranteeRef();
            granteeRef.Name = "#AUTHENTICATED-USERS";
            granteeRef.Id = "S-1-5-11";
            granteeRef.DisplayName = "";
        }
        else
        {
            // Only DOMAIN\name forms are looked up. Any other name that is neither "CREATOR OWNER"
            // nor "Everyone" returns null, and the caller then removes the permission.
            int index = granteeName.indexOf("\\"); // Domain
            if (index > -1)
            {
                WcmServerCredentials cred = adp.getDataStore().getServerCredentials();
                String realmId = cred.getUserRealm().getId();
                String userName = granteeName.substring(index + 1,
                        granteeName.length());
                String domainName = granteeName.substring(0, index);
                // Only the last dot-separated part is stripped. "SALES.LOCAL" becomes "SALES" and
                // "A.B.C" becomes "A.B". A leading dot at index 0 is kept.
                index = domainName.lastIndexOf("."); // Strip the domain
                                                     // suffix
                if (index > 0)
                {
                    domainName = domainName.substring(0, index);
                }
                Document granteeXML;

                // Find all users matching the userName attribute in the given
                // realm
                if (granteeType == BaseObject.TYPE_USER)
                {
                    // The numeric arguments are passed as they are. User or group is chosen by
                    // grantee type 2000, the same test used by the upgrade methods.
                    granteeXML = adp.findRealmUsers(realmId, userName,
                            5,
                            2, 0, 0, false);
                }
                else
                { // Find all groups matching the userName attribute in the
                  // given realm
                    granteeXML = adp.findRealmGroups(realmId, userName,
                            5,
                            2, 0, 0, false);
                }

                NodeList nlNames = granteeXML.getElementsByTagName("name");

                int count = nlNames.getLength();
                String uid = "";
                String o = "";
                // uid and o are declared outside the loop. An entry that fits neither the LDAP
                // prefixes nor the "@" form keeps the values of the previous entry.
                for (int i = 0; i < count; i++)
                {
                    // Get the whole grantee name
                    String cn = WcmXMLUtil.getElementText((Element) nlNames.item(i));

                    // Use the credential to check on LDAP or AD
                    if (cred.isUsingLDAP())
                    {
                        if (cn.startsWith("uid"))
                            uid = WcmDistinguishedNameString.getUID(cn);
                        else if (cn.startsWith("cn"))
                            uid = WcmDistinguishedNameString.getCN(cn);

                        o = WcmDistinguishedNameString.getO(cn);
                    }
                    else
                    {
                        // Name in user@domain form
                        index = cn.lastIndexOf("@");
                        if (index > -1)
                        {
                            uid = cn.substring(0, index);
                            o = cn.substring(index + 1, cn.length());
                        }
                    }

                    // A user can have the same username in different domains.
                    // So, we need to compare both AcctName and domain (o) for
                    // matching.
                    if (userName.equalsIgnoreCase(uid)
                            && o.regionMatches(true, 0, domainName, 0,
                                    domainName.length()))
                    {
                        // There is no break, so when several entries match, the last one wins.
                        // Each matching entry must have dispname, shortname and id text, or the
                        // getNodeValue call fails.
                        granteeRef = new GranteeRef();
                        Node nParent = nlNames.item(i).getParentNode();

                        granteeRef.Name = cn;
                        granteeRef.DisplayName = XPathUtil.selectSingleNode(nParent,
                                "wcm:dispname/text()", XPathUtil.WCM_NS).getNodeValue();
                        granteeRef.ShortName = XPathUtil.selectSingleNode(nParent,
                                "wcm:shortname/text()", XPathUtil.WCM_NS).getNodeValue();
                        granteeRef.Id = XPathUtil.selectSingleNode(nParent,
                                "wcm:id/text()", XPathUtil.WCM_NS).getNodeValue();
                    }
                }
            }
        }

        return granteeRef;
    }

    /**
     * Return grantee's name. If it is not found, then return null.
     * 
     * @param granteeName
     * 
     * @return the grantee's name.
     */
    private String getGranteeName(Document docGrantees, String granteeName)
            throws Exception
    {
        String granteeRef = null;
        // Maps the same two well-known names as getGranteeRef, returning only the name.
        if (granteeName.equalsIgnoreCase("CREATOR OWNER"))
        {
            granteeRef = "#CREATOR-OWNER";
        }
        else if (granteeName.equalsIgnoreCase("Everyone"))
        {
            granteeRef = "#AUTHENTICATED-USERS";
        }
        else
        {
            // Same domain parsing and matching as getGranteeRef, but the lookup runs against the
            // supplied document instead of querying the directory.
            int index = granteeName.indexOf("\\"); // Domain
            if (index > -1)
            {
                String userName = granteeName.substring(index + 1,
                        granteeName.length());
                String domainName = granteeName.substring(0, index);
                index = domainName.lastIndexOf("."); // Strip the domain
                                                     // suffix
                if (index > 0)
                {
                    domainName = domainName.substring(0, index);
                }
                WcmServerCredentials cred = adp.getDataStore().getServerCredentials();

                NodeList nlNames = docGrantees.getElementsByTagName("name");

                int count = nlNames.getLength();
                String uid = "";
                String o = "";
                for (int i = 0; i < count; i++)
                {
                    // Get the whole grantee name
                    String cn = WcmXMLUtil.getElementText((Element) nlNames.item(i));

                    // Use the credential to check on LDAP or AD
                    if (cred.isUsingLDAP())
                    {
                        if (cn.startsWith("uid"))
                            uid = WcmDistinguishedNameString.getUID(cn);
                        else if (cn.startsWith("cn"))
                            uid = WcmDistinguishedNameString.getCN(cn);

                        o = WcmDistinguishedNameString.getO(cn);
                    }
                    else
                    {
                        // Name in user@domain form
                        index = cn.lastIndexOf("@");
                        if (index > -1)
                        {
                            uid = cn.substring(0, index);
                            o = cn.substring(index + 1, cn.length());
                        }
                    }

                    // A user can have the same username in different domains.
                    // So, we need to compare both AcctName and domain (o) for
                    // matching.
                    if (userName.equalsIgnoreCase(uid)
                            && o.regionMatches(true, 0, domainName, 0,
                                    domainName.length()))
                    {
                        granteeRef = new String(cn);
                        // Unlike getGranteeRef, the first matching entry wins here.
                        break;
                    }
                }
            }
        }
        return granteeRef;
    }

    /**
     * Return GranteeId of the corresponding grantee name. If it is not
     * found, then return an empty string.
     * 
     * @param granteeName
     * 
     * @return the GranteeId.
     */
    private String getGranteeId(Document docGrantees, String granteeName)
            throws Exception
    {
        // The predicate selects elements whose own name is a substring of "groups users". That
        // covers "groups", "users", and also shorter names such as "user" or "group". The grantee
        // name is placed in the query as an XPath string literal.
        String xPath = "wcm:objectset//child::*[contains('groups users', name())]/*[wcm:name=" + xpathLiteral(granteeName)
                + "]/wcm:id/text()"; // name of the group or user
        Node nName = XPathUtil.selectSingleNode(docGrantees.getDocumentElement(),
                xPath, XPathUtil.WCM_NS);
        if (nName != null)
            return nName.getNodeValue();
        else
            return "";
    }

    /**
     * Return GranteeDisplayName of the corresponding grantee name. If it
     * is not found, then return the grantee name.
     * 
     * @param granteeName
     * 
     * @return the GranteeDisplayName.
     */
    private String getDisplayName(Document docGrantees, String granteeName)
            throws Exception
    {
        String xPath = "wcm:objectset//child::*[contains('groups users', name())]/*[wcm:name=" + xpathLiteral(granteeName)
                + "]/wcm:dispname/text()"; // name of the group or user
        Node nName = XPathUtil.selectSingleNode(docGrantees.getDocumentElement(),
                xPath, XPathUtil.WCM_NS);
        // When nothing matches, the grantee name itself becomes the display name, so dispname is
        // never empty for a known name.
        if (nName != null)
            return nName.getNodeValue();
        else
            return granteeName;
    }

    /**
     * Returns the value as an XPath string literal.
     */
    private static String xpathLiteral(String value)
    {
        if (value.indexOf('\'') < 0) return "'" + value + "'";
        if (value.indexOf('"') < 0) return "\"" + value + "\"";
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }
}
