package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Permission;

/**
 * Security common utilities.
 *
 */
public class WcmSecurityUtil extends WcmSecurityAccessUtil
{  
	private final static int CREATE_SUBFOLDER = 131585;
	private final static int MODIFY_PROPERTIES = 134599;
	
    /** not changed */
    public static final String UNCHANGED = "0";

    /** modified */
    public static final String MODIFIED = "1";

    /** removed */
    public static final String REMOVED = "2";

    /** the security xml namespace URI */
    private static final String XPATH_DEFAULT_SECURITY_NAMESPACE_URI = "http://fentanix.com/namespaces/wcm/apps/security/1.0";

    /** the security information XML node */
    private static final String SECURITY_INFO_XML_ACLS_NODE = "acls";
    private static final String SECURITY_INFO_XML_ACL_NODE = "acl";
    private static final String SECURITY_INFO_XML_NAME_NODE = "name";
    private static final String SECURITY_INFO_XML_ACCESS_NODE = "access";
    private static final String SECURITY_INFO_XML_EXPLICIT_VALUE_NODE = "explicitvalue";
    private static final String SECURITY_INFO_XML_INHERITED_VALUE_NODE = "inheritedvalue";
    private static final String SECURITY_INFO_XML_SYSNOTE_NODE = "sysnote";

    private static final String INHERITABLE_DEPTH_ONE_LEVEL = String.valueOf(1);
    private static final String INHERITABLE_DEPTH_UNLIMITED = String.valueOf(-1);

    private static final String INHERITABLE_DEPTH_ONE_LEVEL_ONLY = "-3";

    private static final String INHERITABLE_DEPTH_UNLIMITED_ONLY = "-2";

    

    /** permission XML document */
    private Document permissionXML;

    /** permissions node */
    private Node permissionsNode;

    private String granteeName = "";
    private String granteeId = "";
    private String displayName;
    private String granteeType;
    private String inheritDepth = "";
    private String permissionSource = "";

    /** default value */
    private boolean modified;

    /** the apply state id */
    private String applyStateId;

    /*
     * The permission sources that count as set on the object itself.
     */
    public static String[] directSources =
    {
            String.valueOf(0),
            String.valueOf(1),
            "255", };


    /* the collator for sorting */
    private static final Collator collator;

    static
    {
        // Collator.getInstance() uses the JVM default locale, not the locale passed to the
        // methods.
        collator = Collator.getInstance();
    }

    
    // Sort by name and depth or source
    /**
     * Permission item.
     */
    private static class PermissionItem implements Comparable
    {
        /** permission node */
        public Node permissionNode;
        private String sortKey;

        /**
         * Constructor.
         * @param key String key
         * @param permissionNode Node
         */
        public PermissionItem(String key, Node permissionNode)
        {
            this.permissionNode = permissionNode;
            this.sortKey = key;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o)
        {
            PermissionItem e = (PermissionItem) o;

            // A null sort key sorts before any non-null key, and two null keys compare equal.
            if (this.sortKey == null && e.sortKey != null)
                return -1;
            else if (this.sortKey == null && e.sortKey == null)
                return 0;
            else if (this.sortKey != null && e.sortKey == null)
                return 1;
            else if (this.sortKey != null && e.sortKey != null)
                return collator.compare(this.sortKey, e.sortKey);

            return 0;
        }
    }

    /**
     * Constructor.
     * @param objectXml Document
     * @param locale Locale
     * @throws Exception Exceptions.
     */
    public WcmSecurityUtil(Document objectXml, Locale locale) throws Exception
    {
        this(objectXml, null, locale);
    }

    /**
     * Constructor.
     * @param xmlDocument Document
     * @param applyStateId apply state id
     * @param locale Locale
     * @throws Exception Exceptions.
     */
    public WcmSecurityUtil(Document xmlDocument, String applyStateId,
            Locale locale) throws Exception
    {
        if (xmlDocument == null)
        {
            throw new WcmException(locale,
                    "server.WcmSecurityUtil.invalidXml",
                    "Invalid Object permission XML.");
        }

        this.permissionXML = xmlDocument;

        // With a null apply state id, the object's own permissions are edited. With a non-null
        // one, a security policy template is edited instead: an empty id selects the default
        // template permissions, and any other id selects that apply state's permissions.
        if (applyStateId == null)
        {
            // find the assignment node and then create a permission node
            this.permissionsNode = permissionXML.getElementsByTagName(
                    "permissions").item(0);
            
            
            // if there is no permission node.
            if (this.permissionsNode == null)
            {
            	// XPath contains() is a substring test on the list, so any child of wcm:objectset
            	// whose name occurs inside that string is matched, not only whole words.
            	String xPath = "wcm:objectset/child::*[contains('document storedsearch publishtemplate customobject folder securitypolicy link', name())]";
                Node objectNode = XPathUtil.selectSingleNode(permissionXML
                        .getDocumentElement(), xPath, XPathUtil.WCM_NS);
                // When no object element is found either, permissionsNode stays null.
                if (objectNode != null)
                {
                    // The new element uses the apps namespace, the same one createPermission uses
                    // for its children.
                    permissionsNode = permissionXML.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "permissions");
                    objectNode.appendChild(permissionsNode);
                }
            }
        }
        else
        {
            // find the template permission node in the security policy
            WcmXMLSecurityPolicy securityPolicyXML = WcmXMLSecurityPolicy
                    .getXMLSecurityPolicy(permissionXML);
            if (applyStateId.length() > 0)
                this.permissionsNode = securityPolicyXML
                        .getTemplatePermissions(applyStateId);
            else
                this.permissionsNode = securityPolicyXML
                        .getTemplatePermissions();
        }

        this.applyStateId = applyStateId;
    }

    /**
     * Get the permission node.
     * @return Node
     * @throws Exception Exceptions
     */
    public Node getPermissionsNode() throws Exception
    {
        return permissionsNode;
    }

    /**
     * Get the security settings for the grantee.
     * @param locale Locale
     * @param granteeName String
     * @param granteeId String
     * @param displayName String
     * @param granteeType String
     * @param inheritDepth String
     * @param permissionSource String
     * @return Document
     * @throws Exception Exceptions
     */
    public Document getSecurity(Locale locale, String granteeName,
            String granteeId, String displayName, String granteeType,
            String inheritDepth, String permissionSource) throws Exception
    {
        Document doc = WcmXMLUtil.getNewDocument();
        Element root = (Element) createNode(doc, null, 
        		SECURITY_INFO_XML_ACLS_NODE, null, XPATH_DEFAULT_SECURITY_NAMESPACE_URI);

        // This writes the default namespace declaration as a plain attribute on the root,
        // alongside the namespace already given to createElementNS.
        root.setAttribute("xmlns", XPATH_DEFAULT_SECURITY_NAMESPACE_URI);

        // This loads allow, deny, policy and inherited masks into the inherited fields, which
        // computeExplicitAccessRight and computeInheritedAccessRight then read for each level.
        getGranteePermissions(locale, granteeId, inheritDepth, permissionSource);

        // create each security node
        for (int i = 0; i < accessLevels.length; i++)
        {
            String systemNotes = "";

            int accessMask = accessLevels[i];
            String accessName = mapAccessLevelToName(locale, accessMask, false);

            int explicitRight = computeExplicitAccessRight(locale, accessMask);
            int inheritedRight = computeInheritedAccessRight(locale, accessMask);

            // if it denied, show the deny note if any
            if (explicitRight == 9)
            {
                systemNotes = getSystemNotes(locale, explicitRight);
            }

            // otherwise show the note of the inherited right
            else if ((explicitRight == 0)
                    || ((explicitRight != 0) && (inheritedRight != 0)))
            {
                systemNotes = getSystemNotes(locale, inheritedRight);
            }

            root.appendChild(createSecurityNode(doc, accessName, accessMask, explicitRight, inheritedRight, systemNotes));
        }

        // reset the information default to the destination user name
        this.granteeName = granteeName;
        // These fields are set only after getGranteePermissions has run, because that method
        // compares them with the new arguments to decide whether to reload. Setting them earlier
        // would make every call look like a repeat, and the masks would never be read.
        this.granteeId = granteeId;
        this.displayName = displayName;
        this.granteeType = granteeType;
        this.inheritDepth = inheritDepth;
        this.permissionSource = permissionSource;

        // append the acls node to the document
        doc.appendChild(root);

        return doc;
    }

    /*
     * sample xml <acls> <acl> <name>Create document</name> <access>134237</access>
     * <explicitvalue>3</explicitvalue> <inheritedvalue>3</inheritedvalue>
     * <sysnote></sysnote> </acl> </acls>
     */

    /**
     * Check the access value from the acl list.
     * @param locale Locale
     * @param allow NodeList of access
     * @param deny NodeList of access
     * @param accessLevel int
     * @param objectType int
     * @return boolean
     * @throws Exception Exceptions
     */
    public static boolean isAccessLevelGranted(Locale locale, NodeList allow, NodeList deny, int accessLevel, int objectType) throws Exception
    {
        // All matching nodes are ORed. For example, allow texts "3" and "4" give 7 before the
        // check, with no policy or inherited bits.
        int allowBits = getAccessValues(allow, true);
        int denyBits = getAccessValues(deny, true);

        return isGranted(locale, allowBits, denyBits, 0, 0, 0, 0, accessLevel, objectType);
    }

    /**
     * Check whether can modify marking
     * @param markingValues NodeList
     * @param markingAccessmasks NodeList
     * @param propertyValues NodeList
     * @return boolean value
     */
    public static boolean canEditMarking(
        NodeList markingValues, 
        NodeList markingAccessmasks, 
        NodeList propertyValues)
    {
        int numValues;
        if (propertyValues != null)
            numValues = propertyValues.getLength();
        else
            numValues = 0;
        
        // markings and accessmasks are parallel arrays: the access mask at index i belongs to the
        // marking value at index i.
        String[] markings = WcmXMLUtil.convertNodeListOfElementsToStringArray(markingValues);
        String[] accessmasks = WcmXMLUtil.convertNodeListOfElementsToStringArray(markingAccessmasks);
        
        // Returns true as soon as one current value's marking can be removed. With no current
        // values, only the add check below decides.
        for (int i=0; i < numValues; i++)
        {
            String value = WcmXMLUtil.getElementText((Element) propertyValues.item(i));
            // The value is matched case-insensitively against the marking values.
            int index = getIndex(markings, value);
            boolean canEdit = index >= 0 && canRemoveMarking(Integer.parseInt(accessmasks[index]));
            if (canEdit)
                return true;
        }
        
        return canAddAMarking(markingAccessmasks);
    }

    /**
     * Can edit marking
     * @param markingValues NodeList
     * @param markingAccessmasks NodeList
     * @param propertyValue String
     * @return boolean value
     */
    public static boolean canEditMarking(
        NodeList markingValues, 
        NodeList markingAccessmasks, 
        String propertyValue)
    {
        // A null or empty value means nothing is set yet, so only the ability to add a marking
        // matters.
        if (propertyValue == null || propertyValue.equalsIgnoreCase(""))
            return canAddAMarking(markingAccessmasks);
            
        String[] markings = WcmXMLUtil.convertNodeListOfElementsToStringArray(markingValues);
        String[] accessmasks = WcmXMLUtil.convertNodeListOfElementsToStringArray(markingAccessmasks);
        
        int index = getIndex(markings, propertyValue);
        
        boolean canEdit = index >= 0 && canRemoveMarking(Integer.parseInt(accessmasks[index]));
        
        if (canEdit)        
            return true;
       
        return canAddAMarking(markingAccessmasks);
    }
    
    /**
     * Returns the first case-insensitive match, or -1 when the value is absent.
     */
    private static int getIndex(String[] array, String value)
    {
        for (int i=0; i < array.length; i++)
        {
            if (array[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Update security.
     * @throws Exception Exceptions
     */
    public void updateSecurity() throws Exception
    {
        // update depend on the security depth
        modified |= updateAccess(allow, Permission.TYPE_ALLOW, granteeName, granteeId, granteeType, inheritDepth);
        modified |= updateAccess(deny, Permission.TYPE_DENY, granteeName, granteeId, granteeType, inheritDepth);

        // if it is modified
        if (modified)
        {
            // mark as removed when nothing is left or it was removed before
            if (((allow != 0) || (deny != 0)) && !isRemoved(granteeId, inheritDepth))
                setState(granteeId, inheritDepth, MODIFIED);
            else
                setState(granteeId, inheritDepth, REMOVED);
        }
    }

    /**
     * Remove security.
     * @throws Exception Exceptions
     */
    public void removeSecurity() throws Exception
    {
        // change the status to be remove
        setState(granteeId, inheritDepth, REMOVED);

        // reset the allow and deny
        resetSecurity();

        // set the modification state
        modified = true;
    }

    /**
     * Remove security.
     * @param granteeId String
     * @param inheritDepth String
     * @throws Exception Exceptions
     */
    public void removeSecurity(String granteeId, String inheritDepth) throws Exception
    {
    	// The state is changed only on the grantee's direct nodes at that depth; no mask or
    	// in-memory field is touched.
    	setState(granteeId, inheritDepth, REMOVED);
    	modified = true;
    }
    
    /**
     * Restore security.
     * @param granteeId String
     * @param inheritDepth String
     * @throws Exception Exceptions
     */
    public void restoreSecurity(String granteeId, String inheritDepth) throws Exception
    {
    	setState(granteeId, inheritDepth, MODIFIED);
    	modified = true;
    }
    

    /**
     * Check if deny set by current user.
     * @return boolean value
     * @throws Exception Exceptions
     */
    public boolean isExplicitDenySetByCurrentUser() throws Exception
    {
        // After resetSecurity the id is "", and this check returns false without querying.
        if (granteeId.length() > 0)
        {
            int currentDeny = getAccessValues(getPermissionsList(permissionsNode, granteeId, 
            		String.valueOf(2), new String[] { inheritDepth }, directSources, true), true);
            // True only when the stored direct deny mask for this grantee and depth is 0 while the
            // in-memory deny is nonzero, that is, a deny exists only in unsaved edits.
            if ((currentDeny == 0) && (currentDeny != deny))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if marked as modified.
     * @return boolean value
     */
    public boolean isModified()
    {
        return modified;
    }

    /**
     * Check if removed
     * @param sid String
     * @param inheritDepth String
     * @return boolean value
     * @throws Exception Exceptions
     */
    public boolean isRemoved(String sid, String inheritDepth) throws Exception
    {
        return getState(sid, inheritDepth).equalsIgnoreCase(REMOVED);
    }

    /**
     * Reset security.
     */
    public void resetSecurity()
    {
        // granteeType and the modified flag are left as they are.
        this.allow = 0;
        this.deny = 0;
        this.securityPolicyDeny = 0;
        this.securityPolicyAllow = 0;
        this.inheritedAllow = 0;
        this.inheritedDeny = 0;
        this.granteeName = "";
        this.granteeId = "";
        this.displayName = null;
        this.inheritDepth = "";
        this.permissionSource = "";
    }

    /**
     * Get the access levels xml.
     * @param locale Locale
     * @return NodeList of access levels
     * @throws Exception Exceptions
     */
    public NodeList getAccessLevels(Locale locale) throws Exception
    {
        int objectType = getObjectTypeFromXml();
        return getAccessLevels(locale, objectType);
    }

    /**
     * Get the access levels xml.
     * @param locale Locale
     * @param objectType int
     * @return NodeList of access levels
     * @throws Exception Exceptions
     */
    public NodeList getAccessLevels(Locale locale, int objectType) throws Exception
    {   
        // set the access level depend on the object type
        setAccessLevels(locale, objectType);
        
        WcmXSLUtil.NodeSet securityAccessLevels = new WcmXSLUtil.NodeSet();
        for (int i = 0, count = accessLevels.length; i < count; i++)
        {
            String accessMask = Integer.toString(accessLevels[i]);
            // The text nodes are created by permissionXML but never inserted into it; they only
            // fill the returned set.
            Node newNode = this.permissionXML.createTextNode(accessMask);
            securityAccessLevels.addNode(newNode);
        }
        return securityAccessLevels;
    }

    /**
     * Set access levels.
     * @param locale Locale
     * @param objType int
     * @throws Exception Exceptions
     */
    protected void setAccessLevels(Locale locale, int objType) throws Exception
    {
        // Object type 2 gets five fixed levels in this order; every other type takes the levels
        // chosen by the superclass.
        if (objType == BaseObject.TYPE_FOLDER)
        {
            accessLevels = new int[5];
            accessLevels[0] = 987127;
            accessLevels[1] = MODIFY_PROPERTIES;
            accessLevels[2] = CREATE_SUBFOLDER;
            accessLevels[3] = 131121;
            accessLevels[4] = 131073;
            
            // objType is recorded here because getDenyMask reads the field, not a parameter.
            this.objType = objType;
        }
        else
            super.setAccessLevels(locale, objType);
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil#computeExplicitAccessRights(java.util.Locale, int)
     */
    protected int computeExplicitAccessRight(Locale locale, int accessLevel) throws Exception
    {
        return computeExplicitAccessRight(locale, accessLevel, this.objType);
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil#computeInheritedAccessRight(java.util.Locale, int)
     */
    protected int computeInheritedAccessRight(Locale locale, int accessLevel) throws Exception
    {
        return computeInheritedAccessRight(locale, accessLevel, this.objType);
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil#getDeltaMask(java.util.Locale, int, int)
     */
    protected int getDeltaMask(Locale locale, int accessLevel, int objectType)
            throws Exception
    {
        // For type 2, only MODIFY_PROPERTIES and CREATE_SUBFOLDER get their own delta masks; other
        // levels use the superclass values.
        if (objectType == BaseObject.TYPE_FOLDER)
        {
            if (accessLevel == MODIFY_PROPERTIES)
            {
                return 0xDC6;
            }
            else if (accessLevel == CREATE_SUBFOLDER)
            {
                return 0x200;
            }
            else
                return super.getDeltaMask(locale, accessLevel, objectType);
        }
        else
        {
            return super.getDeltaMask(locale, accessLevel, objectType);
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.util.security.WcmSecurityAccessUtil#getDenyMask(java.util.Locale, int)
     */
    protected int getDenyMask(Locale locale, int accessLevel) throws Exception
    {
        // This uses the stored objType, so setAccessLevels must have run first for the type 2
        // masks to apply. Each mask here is 0xD0000 ORed with the level's bits; for example,
        // 0xD0DC6 = 0xD0000 | 0xDC6.
        if (objType == BaseObject.TYPE_FOLDER)
        {
            if (accessLevel == MODIFY_PROPERTIES)
            {
                return 0xD0DC6;
            }
            else if (accessLevel == CREATE_SUBFOLDER)
            {
                return 0xD0200;
            }
            else if (accessLevel == 131121)
            {
                return 0xD0030;
            }
            else
                return super.getDenyMask(locale, accessLevel);
        }
        else
            return super.getDenyMask(locale, accessLevel);
    }

    /**
     * Return the object type.
     * @return int
     */
    public int getObjectType()
    {
        return this.objType;
    }

    /**
     * Return the apply state id.
     * @return String
     */
    public String getApplyStateId()
    {
        return applyStateId;
    }

    /**
     * Return the default realm ID, or an empty string if there is none.
     * @param realmXML Document
     * @return String
     * @throws Exception Exceptions
     */
    public static String getDefaultRealmId(Document realmXML) throws Exception
    {
        NodeList defaultRealmNodeList = realmXML.getElementsByTagName("default");
        String realmId = null;
        // When several realms are marked default ("1", compared case-insensitively), the last one
        // in document order wins.
        for (int i = 0; i < defaultRealmNodeList.getLength(); i++)
        {
            Node defaultRealmNode = defaultRealmNodeList.item(i);
            String value = XMLNodeUtil.getNodeText(defaultRealmNode);
            if (value != null && value.equalsIgnoreCase("1"))
            {
                realmId = XMLNodeUtil.getChildNodeText(defaultRealmNode.getParentNode(), "id");
            }
        }
        // No default realm gives "", never null.
        if (realmId == null)
        {
            return "";
        }
        return realmId;
    }

    /**
     * Create realm map.
     * @param realmXML Document
     * @return Map
     * @throws Exception Exceptions
     */
    public static Map getRealmMap(Document realmXML) throws Exception
    {
        NodeList realmNodeList = realmXML.getElementsByTagName("realm");
        int size = realmNodeList.getLength();
        // Hashtable accepts no null key or value, so every realm must yield both an id and a name.
        // A repeated id keeps the last name.
        Map realmMap = new Hashtable(size);
        for (int i = 0; i < size; i++)
        {
            Node realmNode = realmNodeList.item(i);
            String realmId = XMLNodeUtil.getChildNodeText(realmNode, "id");
            String realmName = XMLNodeUtil.getChildNodeText(realmNode, SECURITY_INFO_XML_NAME_NODE);
            realmMap.put(realmId, realmName);
        }
        return realmMap;
    }

    /**
     * Merge the inherited permissions.
     * @param parentPermissionXML Document
     * @throws Exception Exceptions
     */
    public void mergeInheritedPermissions(Document parentPermissionXML) throws Exception
    {
        // Only the first "permissions" element of the parent document is read.
        NodeList permissionsNodeList = parentPermissionXML.getElementsByTagName("permissions");

        if (permissionsNodeList != null)
        {
            // look for the "permission" nodes with any inheritable depth
            String[] inheritedDepth = new String[]
            { INHERITABLE_DEPTH_UNLIMITED, INHERITABLE_DEPTH_ONE_LEVEL,
                    INHERITABLE_DEPTH_ONE_LEVEL_ONLY, INHERITABLE_DEPTH_UNLIMITED_ONLY };

            // Get inheritable permissions disregarding whether they are allow or deny
            List permissionList = getPermissionsList(
                    permissionsNodeList.item(0), 
                    null, 
                    null, 
                    inheritedDepth, null, true);

            if (permissionList != null)
            {
                // loop through the list that is returned
                for (int i = 0, count = permissionList.size(); i < count; i++)
                {
                    Node permissionNode = (Node) permissionList.get(i);

                    if (permissionNode instanceof Element)
                    {
                        // create the new node
                        Node inheritedNode = permissionXML.importNode(permissionNode, true);

                        // Nodes are appended after the existing ones. Calling this twice
                        // duplicates them, although getPermissionItems shows one item per grantee
                        // and source.
                        permissionsNode.appendChild(inheritedNode);

                        // get the child nodes of the newly added nodes and look for the permission source,
                        // without assuming its position.
                        NodeList childNodeList = inheritedNode.getChildNodes();

                        // now we may need to change the permission source
                        for (int j = 0, childrenCount = childNodeList.getLength(); j < childrenCount; j++)
                        {
                            Node childNode = childNodeList.item(j);
                            if (childNode instanceof Element)
                            {
                                Element childElement = (Element) childNode;

                                // check which element we are looking at
                                String nodeName = childElement.getTagName();

                                // this will not have a namespace
                                if ( nodeName.equalsIgnoreCase("permissionsource"))
                                {
                                    // This assumes the permissionsource element has a text child.
                                    String permissionSource = childNode.getFirstChild().getNodeValue();

                                    // Every merged node is marked as coming from the parent
                                    // (source 3), which removeInheritedPermissions later uses to
                                    // find and remove them.
                                    if (!permissionSource.equalsIgnoreCase(Integer.toString(3)))
                                        WcmXMLUtil.setElementText((Element)childNode, Integer.toString(3));

                                    // the permission source is found, stop looking
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove the inherited permissions.
     * @throws Exception Exceptions
     */
    public void removeInheritedPermissions() throws Exception
    {
        // The matches are collected into a List first, so removing children does not disturb the
        // iteration the way a live NodeList would.
        List permissionList = getPermissionsList(
                permissionsNode, 
                null, 
                null, null, 
                new String[] { String.valueOf(3) }, true);

        for (int i = 0; i < permissionList.size(); i++)
        {
            Node permissionNode = (Node) permissionList.get(i);
            permissionsNode.removeChild(permissionNode);
        }
    }

    /**
     * Merge the security policy permissions.
     * @param templatePermissions NodeList
     * @return boolean
     * @throws Exception Exceptions
     */
    public boolean mergeSecurityPolicyPermissions(NodeList templatePermissions) throws Exception
    {
        boolean merged = false;
        if (templatePermissions != null && templatePermissions.getLength() > 0)
        {
            // loop through the list that is returned
            for (int i = 0, count = templatePermissions.getLength(); i < count; i++)
            {
                Node permissionNode = templatePermissions.item(i);

                if (permissionNode instanceof Element)
                {
                    // create the new node
                    Node inheritedNode = permissionXML.importNode(permissionNode, true);

                    // get the child nodes of the newly added nodes and look for the permission source,
                    // without assuming its position.
                    NodeList childNodeList = inheritedNode.getChildNodes();

                    // now we may need to change the permission source
                    for (int j = 0, childrenCount = childNodeList.getLength(); j < childrenCount; j++)
                    {
                        Node childNode = childNodeList.item(j);
                        if (childNode instanceof Element)
                        {
                            Element childElement = (Element) childNode;

                            // check which element we are looking at
                            String nodeName = childElement.getTagName();

                            // this will not have a namespace
                            if ( nodeName.equalsIgnoreCase("permissionsource"))
                            {
                                // Template nodes become source 2 at depth 0, so they apply to this
                                // object only and removeSecurityPolicyPermissions can find them.
                                WcmXMLUtil.setElementText(childElement, Integer.toString(2));
                            }
                            else if ( nodeName.equalsIgnoreCase("inheritdepth"))
                            {
                                // the depth is going to be this object only
                                WcmXMLUtil.setElementText(childElement, Integer.toString(0));
                            }
                        }
                    }

                    // now append the inherited permission node disregarding whether it is allow or deny
                    permissionsNode.appendChild(inheritedNode);

                    // now set to true
                    merged = true;
                }
            }
        }

        // True only when at least one element node was appended; a null or empty list returns
        // false.
        return merged;
    }

    /**
     * Remove the security policy permissions.
     * @throws Exception Exceptions
     */
    public void removeSecurityPolicyPermissions() throws Exception
    {
        // This removes every node with source 2, for all grantees and depths.
        List permissionList = getPermissionsList(
                permissionsNode, 
                null, 
                null, 
                null, 
                new String[] { String.valueOf(2)}, true);

        for (int i = 0; i < permissionList.size(); i++)
        {
            Node permissionNode = (Node) permissionList.get(i);
            permissionsNode.removeChild(permissionNode);
        }
    }

    /**
     * Set the creator owner name.
     * @param distinguishedName String
     * @param shortName String
     * @param displayName String
     * @param sid String
     * @throws Exception Exceptions
     */
    public void setCreatorOwnerName(String distinguishedName, String shortName, String displayName, String sid) throws Exception
    {
        // The grantee id "S-1-3-0" is matched case-insensitively; every node of that grantee is
        // rewritten, whatever its type, depth or source.
        List creatorOwnerPermissionNodeList = getPermissionsList(
                permissionsNode, 
                "S-1-3-0", 
                null, null, null, true);

        for (int i = 0, count = creatorOwnerPermissionNodeList.size(); i < count; i++)
        {
            Node permissionNode = (Node) creatorOwnerPermissionNodeList.get(i);
            NodeList childNodeList = permissionNode.getChildNodes();
            for (int j = 0, childrenCount = childNodeList.getLength(); j < childrenCount; j++)
            {
                Node childNode = childNodeList.item(j);
                if (childNode instanceof Element)
                {
                    // check which element we are looking at
                    String nodeName = ((Element) childNode).getTagName();

                    // this will not have a namespace
                    if ( nodeName.equalsIgnoreCase("granteename"))
                    {
                        // These assignments assume granteename, granteetype and granteeid already
                        // have a text child. Only dispname is allowed to be empty.
                        childNode.getFirstChild().setNodeValue(distinguishedName);
                    }
                    else if ( nodeName.equalsIgnoreCase("granteetype"))
                    {
                        childNode.getFirstChild().setNodeValue(
                                Integer.toString(BaseObject.TYPE_USER));
                    }
                    else if ( nodeName.equalsIgnoreCase("dispname"))
                    {
                        if (childNode.hasChildNodes())
                        {
                            childNode.getFirstChild().setNodeValue(displayName);
                        }
                        // no node exist yet, since this is new information, just
                        // create a text node
                        else
                        {
                            Node dispNameNode = permissionXML.createTextNode(displayName);
                            childNode.appendChild(dispNameNode);
                        }
                    }
                    else if ( nodeName.equalsIgnoreCase("granteeid"))
                    {
                        childNode.getFirstChild().setNodeValue(sid);
                    }
                }
            }
            // just set the state as modified
            createNode(permissionXML, permissionNode, "state", MODIFIED, "http://fentanix.com/namespaces/wcm/apps/1.0");
        }
    }

    /**
     * Get the direct permission node list.
     * @return List
     * @throws Exception Exceptions
     */
    public List getDirectPermissionNodeList() throws Exception
    {
        List permissionNodeList = new ArrayList();
        List permissionList = getPermissionsList(permissionsNode, null, null, null, directSources, true);
        // currentState is reset to UNCHANGED after every node, so a node without a state element
        // is never dropped because of the previous node's state.
        String currentState = UNCHANGED;
        for (int i = 0; i < permissionList.size(); i++)
        {
            Node permissionNode = (Node) permissionList.get(i);
            Node state = XMLNodeUtil.getChildNode(permissionNode, "state");
            if (state != null)
                currentState = XMLNodeUtil.getNodeText(state);
            if (!currentState.equalsIgnoreCase(REMOVED))
                permissionNodeList.add(permissionNode);
            // reset the state variable after that
            currentState = UNCHANGED;
        }
        return permissionNodeList;
    }

    /**
     * Return the access name of a given security access level.
     *
     * @param locale Locale
     * @param accessLevel int
     * @return String
     * @throws Exception Exceptions.
     */
    public static String mapAccessLevelToName(Locale locale, int accessLevel) throws Exception
    {
        // These four levels all share the "Modify Props" name; any level not listed falls back to
        // the superclass name.
        if (accessLevel == 132499 || accessLevel == 135159 ||
                accessLevel == 131347 || accessLevel == 131331)
            return WcmString.localize(locale, "server.WcmSecurityUtil.access_level_modify_propeties", "Modify Props");
        else if (accessLevel == CREATE_SUBFOLDER)
            return WcmString.localize(locale, "server.WcmSecurityUtil.access_level_create_subfoler", "Create Subfolder");
        else if (accessLevel == 131121)
            return WcmString.localize(locale, "server.WcmSecurityUtil.access_level_file_in_foler", "File In Folder");
        else if (accessLevel == 131073) 
			return WcmString.localize(locale, "server.WcmSecurityUtil.access_level_view_propeties","View Props");
        return WcmSecurityAccessUtil.mapAccessLevelToName(locale, accessLevel);        
    }
    
    /**
     * Get the permission items as a node list.
     * @return NodeList
     * @throws Exception Exceptions
     */
    public NodeList getPermissionItems() throws Exception
    {
        WcmXSLUtil.NodeSet permissionItems = new WcmXSLUtil.NodeSet();

        // need to remove any duplicate
        Set keySet = new HashSet();

        List sortedList = new ArrayList();

        List permissionNodeList = XMLNodeUtil.getChildList(permissionsNode,
                "permission");

        String inheritDepth = "", displayName = null, name = "", granteeId = "", permissionSrc = "";

        if (permissionNodeList != null)
        {
            for (int i = 0, count = permissionNodeList.size(); i < count; i++)
            {
                NodeList childNodeList = ((Node) permissionNodeList.get(i)).getChildNodes();
                for (int j = 0, childCount = childNodeList.getLength(); j < childCount; j++)
                {
                    Node childNode = childNodeList.item(j);
                    if (childNode instanceof Element)
                    {
                        // check which element we are looking at
                        Element childElement = (Element) childNode;
                        String nodeName = childElement.getTagName();

                        // this will not have a namespace
                        if ( nodeName.equalsIgnoreCase("inheritdepth"))
                            inheritDepth = childNode.getFirstChild().getNodeValue();
                        else if ( nodeName.equalsIgnoreCase("granteename"))
                            name = childNode.getFirstChild().getNodeValue();
                        else if ( nodeName.equalsIgnoreCase("dispname"))
                        {
                            Node displayNode = childNode.getFirstChild();
                            // may exist but have no value
                            if (displayNode != null)
                                displayName = displayNode.getNodeValue();
                            // there is no value defined
                            else
                                displayName = null;
                        }
                        else if ( nodeName.equalsIgnoreCase("granteeid"))
                            granteeId = childNode.getFirstChild().getNodeValue();
                        else if ( nodeName.equalsIgnoreCase("permissionsource"))
                            permissionSrc = childNode.getFirstChild().getNodeValue();
                    }
                }

                // A dispname element with no text, or none at all, falls back to the grantee name,
                // so the sort key always has a name part.
                if (displayName == null)
                    displayName = name;
                String key, sortKey;
                // permissionsource must parse as an integer, otherwise NumberFormatException stops
                // the whole listing.
                int source = Integer.parseInt(permissionSrc);
                // For parent (3) and security policy (2) entries, the key uses the source instead
                // of the depth. All inherited entries of one grantee from the same source
                // therefore collapse into a single item, whatever their depths.
                if ((source == 3) || (source == 2))
                {
                    // The dedupe key is built from the grantee id, but the sort key is built from
                    // the display name followed by the grantee name. Items are unique per id, yet
                    // ordered by what the user sees.
                    key = getKey(granteeId, permissionSrc);
                    sortKey = getKey(displayName + name, permissionSrc);
                }
                else
                {
                    key = getKey(granteeId, inheritDepth);
                    sortKey = getKey(displayName + name, inheritDepth);
                }

                // if the node is added to the list to be sorted
                if (!keySet.contains(key))
                {
                    // get the current permission node
                    Node permissionNode = (Node) permissionNodeList.get(i);
                    // add the entry to the key set so we will not add
                    // duplicates.
                    keySet.add(key);
                    // we need to create a new object to hold the permission
                    // node
                    PermissionItem oSortedItem = new PermissionItem(sortKey, permissionNode);
                    // now add the permission item.
                    sortedList.add(oSortedItem);
                }

                // reset the values before reading the next permission node
                inheritDepth = "";
                displayName = null;
                name = "";
                granteeId = "";
                permissionSrc = "";
            }

            // PermissionItem.compareTo sorts by sortKey with the shared collator, so the order
            // follows the default locale's collation rules, not plain string order.
            Collections.sort(sortedList);

            for (int i = 0; i < sortedList.size(); i++)
            {
                // get the permission node.
                Node permissionNode = ((PermissionItem) sortedList.get(i)).permissionNode;
                permissionItems.addNode(permissionNode);
            }
        }

        return permissionItems;
    }

    /**
     * Maps a depth or source value to a rank digit, so that entries for the same name sort in the
     * order 0, 1, -1, 2, -3, -2, then anything else. For example, ("abc", "-1") gives "abc - 2",
     * and ("abc", "3") falls through to "abc - 6".
     */
    private String getKey(String displayName, String value)
    {
        // map the depth or source to its sort position
        if (value.equals("0"))
            return displayName + " - " + "0";
        if (value.equals("1"))
            return displayName + " - " + "1";
        if (value.equals("-1"))
            return displayName + " - " + "2";
        if (value.equals("2"))
            return displayName + " - " + "3";
        if (value.equals("-3"))
            return displayName + " - " + "4";
        if (value.equals("-2"))
            return displayName + " - " + "5";
        // any other value sorts last
        return displayName + " - " + "6";
    }

    /**
     * Get the access level in either the short form or the long equivalent.
     * 
     * @param locale Locale
     * @param accessLevel int
     * @param shortName boolean
     * @return String
     * @throws Exception Exceptions
     */
    public static String mapAccessLevelToName(Locale locale, int accessLevel, boolean shortName) throws Exception
    {
        // map modify properties to the level used for its name
        if (accessLevel == MODIFY_PROPERTIES)
            accessLevel = 135159;

        // the long form is used unless short is asked for or the level is create subfolder or file in folder
        if (!shortName && (accessLevel != CREATE_SUBFOLDER) && (accessLevel != 131121))
            return WcmSecurityAccessUtil.mapAccessLevelToName(locale, accessLevel);
        return mapAccessLevelToName(locale, accessLevel);
    }

    /**
     * Check Properties Xml to see if markings is set
     * @param propDescsXML Document
     * @param propertiesXML Document
     * @return boolean value
     * @throws Exception Exceptions
     */
    public static boolean isMarkingsSet(Document propDescsXML, Document propertiesXML) throws Exception
    {
        WcmXMLPropDescs xmlPropDesc = new WcmXMLPropDescs(propDescsXML);
        WcmXMLProperties xmlProperties = new WcmXMLProperties(propertiesXML);

        String objectPropDescPath =
            "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:markings]";

        NodeList markingNodeList = xmlPropDesc.getNodeList(objectPropDescPath);
        for (int i = 0; i < markingNodeList.getLength(); i++) {
            Node propdescNode = markingNodeList.item(i);

            String symName = XMLNodeUtil.getChildNodeText(propdescNode, "symname");

            String cardinality = XMLNodeUtil.getChildNodeText(propdescNode, "cardinality");

            String markingValue;
            // A cardinality of "0" is read as a single value; any other cardinality reads the
            // /wcm:values list.
            if (cardinality.equalsIgnoreCase("0"))
                markingValue = xmlProperties.getPropertyValueByName(symName);
            else
                markingValue = xmlProperties.getPropertyValueByName(symName, "/wcm:values");

            // The first marking property with a non-empty value is enough.
            if (markingValue != null && markingValue.length() > 0)
                return true;
        }

        return false;
    }

    /**
     * Get security proxy data from properties Xml
     * @param propDescsXML Document
     * @param propertiesXML Document
     * @return String[] values
     * @throws Exception Exceptions
     */
    public static String[] getSecurityProxyData(Document propDescsXML, Document propertiesXML) throws Exception
    {
        WcmXMLPropDescs xmlPropDesc = new WcmXMLPropDescs(propDescsXML);
        WcmXMLProperties xmlProperties = new WcmXMLProperties(propertiesXML);
        
        String objectPropDescPath = 
            "/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:issecurityproxy = 1]";
        
        NodeList securityProxyNodeList= xmlPropDesc.getNodeList(objectPropDescPath);
        String[] proxyData = null;
        for (int i = 0; i < securityProxyNodeList.getLength(); i++) {
            Node propdescNode = securityProxyNodeList.item(i);

            String symName = XMLNodeUtil.getChildNodeText(propdescNode, "symname");
            
            Node propNode = xmlProperties.getPropertyByName(symName);
            if (propNode != null) {
                Element valueElement = xmlProperties.getPropertyByName(symName, "/wcm:value");
                if (valueElement != null) {
                    String id = XMLNodeUtil.getChildNodeText(valueElement,
                            "id");
                    if (id != null) {
                        // The array holds the object store id, the object id and the property's
                        // object type, in that order.
                        proxyData = new String[3];
                        Node objectStoreNode = XMLNodeUtil
                                .getChildNode(
                                        valueElement, 
                                        "objectstore");
                        proxyData[0] = XMLNodeUtil.getChildNodeText(objectStoreNode, "id");
                        proxyData[1] = id;

                        proxyData[2] = XMLNodeUtil.getChildNodeText(propNode, "objecttype");
                        return proxyData;
                    }
                }
            }
        }
        // null when no security proxy property has a value with an id.
        return proxyData;
    }
    
    /**
     * Add a new grantee to the existing list.
     * @param locale Locale
     * @param granteeName String
     * @param granteeId String
     * @param displayName String
     * @param granteeType String
     * @param inheritDepth String
     * @return true if it is a new grantee, false if it is existing grantee.
     * @throws Exception Exceptions
     */
    public boolean addNewGrantee(Locale locale, String granteeName, String granteeId, String displayName, String granteeType, String inheritDepth)
            throws Exception
    {
        //
        // if the grantee was earlier removed, keep the removed state
        //
        boolean newGrantee = false;
        String state = MODIFIED;
        // A grantee that was removed earlier and is added again at the same depth keeps the
        // REMOVED state on its new nodes.
        if (isRemoved(granteeId, inheritDepth))
            state = REMOVED;

        // This is set unconditionally, so the method always returns true, even for a grantee that
        // already has nodes.
        newGrantee = true;

        // The default masks replace whatever allow and deny values were in memory. A grantee added
        // twice therefore gets a second pair of permission nodes, not merged masks.
        allow = getDefaultAllowMask(locale);
        deny = getDefaultDenyMask(locale);

        String source = Integer.toString(0);
        // The allow node is always appended, even when the default allow mask is 0. The deny node
        // below is appended only for a nonzero mask.
        Node permissionNode = createPermission(Integer.toString(allow), Integer.toString(1), granteeName, 
        		granteeId, displayName, granteeType, source, inheritDepth, state);
        permissionsNode.appendChild(permissionNode);

        // there is a default deny mask, so create the second permission.
        if (deny != 0)
        {
            permissionNode = createPermission(Integer.toString(deny), Integer.toString(2), granteeName, 
            		granteeId, displayName, granteeType, source, inheritDepth, state);
            permissionsNode.appendChild(permissionNode);
        }

        // we will allow the customer to add this as many times, as possible,
        // so we must set modified to true always.
        modified = true;

        // reset the information default to the destination user name
        this.granteeName = granteeName;
        // Storing the new grantee here with source "0" means a following getSecurity call for the
        // same id, depth and source "0" hits the cache in getGranteePermissions. It then shows the
        // default masks just written rather than rereading the XML.
        this.granteeId = granteeId;
        this.displayName = displayName;
        this.granteeType = granteeType;
        this.inheritDepth = inheritDepth;
        this.permissionSource = source;

        return newGrantee;
    }

    /**
     * Create the security node.
     * @param doc Document 
     * @param accessName String
     * @param accessMask int
     * @param explicitRight int
     * @param inheritedRight int
     * @param systemNotes String 
     * @return Node 
     */
    private Node createSecurityNode(Document doc, String accessName, int accessMask, int explicitRight, int inheritedRight, String systemNotes)
    {
        Node n = createNode(doc, null, SECURITY_INFO_XML_ACL_NODE, null, XPATH_DEFAULT_SECURITY_NAMESPACE_URI);
        createNode(doc, n, SECURITY_INFO_XML_NAME_NODE, accessName, XPATH_DEFAULT_SECURITY_NAMESPACE_URI);
        createNode(doc, n, SECURITY_INFO_XML_ACCESS_NODE, String.valueOf(accessMask), XPATH_DEFAULT_SECURITY_NAMESPACE_URI);
        createNode(doc, n, SECURITY_INFO_XML_EXPLICIT_VALUE_NODE, String.valueOf(explicitRight), XPATH_DEFAULT_SECURITY_NAMESPACE_URI);
        createNode(doc, n, SECURITY_INFO_XML_INHERITED_VALUE_NODE, String.valueOf(inheritedRight), XPATH_DEFAULT_SECURITY_NAMESPACE_URI);
        createNode(doc, n, SECURITY_INFO_XML_SYSNOTE_NODE, systemNotes, XPATH_DEFAULT_SECURITY_NAMESPACE_URI);

        return n;
    }

    /**
     * Create a new node.
     * @param doc Document
     * @param parent Node
     * @param nodeTag String
     * @param nodeValue String
     * @param namespace String
     * @return Node
     */
    private static Node createNode(Document doc, Node parent, String nodeTag, String nodeValue, String namespace)
    {
        // A null value creates an empty element, and a null parent leaves the new element detached
        // for the caller to attach.
        Node n = doc.createElementNS(namespace, nodeTag);
        if (nodeValue != null)
            n.appendChild(doc.createTextNode(nodeValue));
        if (parent != null)
            parent.appendChild(n);
        return n;
    }

    /**
     * Create a permission node.
     * 
     * @param access String
     * @param accessType String
     * @param granteeName String
     * @param granteeId String
     * @param displayName String
     * @param granteeType String
     * @param permissionSource String
     * @param inheritDepth String
     * @param state String
     * @return Node
     */
    private Node createPermission(String access, 
                                  String accessType, 
                                  String granteeName, 
                                  String granteeId, 
                                  String displayName, 
                                  String granteeType, 
                                  String permissionSource, 
                                  String inheritDepth, 
                                  String state)
    {
        Node n = createNode(permissionXML, 
                null, 
                "permission", 
                null,
                "http://fentanix.com/namespaces/wcm/apps/1.0");
        
        createNode(permissionXML, n, "accessmask", access, "http://fentanix.com/namespaces/wcm/apps/1.0");
        createNode(permissionXML, n, "accesstype", accessType, "http://fentanix.com/namespaces/wcm/apps/1.0");
        createNode(permissionXML, n, "granteename", granteeName, "http://fentanix.com/namespaces/wcm/apps/1.0");
        createNode(permissionXML, n, "granteeid", granteeId, "http://fentanix.com/namespaces/wcm/apps/1.0");
        createNode(permissionXML, n, "dispname", displayName, "http://fentanix.com/namespaces/wcm/apps/1.0");
        createNode(permissionXML, n, "granteetype", granteeType, "http://fentanix.com/namespaces/wcm/apps/1.0");
        createNode(permissionXML, n, "permissionsource", permissionSource, "http://fentanix.com/namespaces/wcm/apps/1.0");
        createNode(permissionXML, n, "inheritdepth", inheritDepth, "http://fentanix.com/namespaces/wcm/apps/1.0");
        // Without a state element, getState reports the node as UNCHANGED.
        if (state != null)
            createNode(permissionXML, n, "state", state, "http://fentanix.com/namespaces/wcm/apps/1.0");
        return n;
    }

    /**
     * Get the access values.
     * @param access NodeList
     * @param all boolean
     * @return int
     * @throws Exception Exceptions
     */
    private static int getAccessValues(NodeList access, boolean all) throws Exception
    {
        int value = 0;

        if (access != null)
        {
            for (int i = 0, count = access.getLength(); i < count; i++)
            {
                // Each node must have a first child. An empty value is skipped, but a non-numeric
                // one throws NumberFormatException.
                String accessValue = access.item(i).getFirstChild().getNodeValue();
                if (accessValue != null && accessValue.length() > 0)
                    value |= Integer.parseInt(accessValue);
                // With all false, only the first node contributes.
                if (!all)
                    return value;
            }
        }

        return value;
    }

    /**
     * Get the object type from the XML document.
     * 
     * @return int
     * @throws Exception Exceptions
     */
    private int getObjectTypeFromXml() throws Exception
    {
        int objectType = -1;
        
        // The object element is the first child of wcm:objectset that is not named "count".
        Node objectNode = XPathUtil.selectSingleNode(permissionXML,
                "wcm:response/wcm:objectset/*[name() != 'count']", XPathUtil.WCM_NS);
        if (objectNode != null)
        {
            // get the node name
            String nodeName = objectNode.getNodeName();
            objectType = WcmParameter.getObjectTypeInt(nodeName);
            // if it is an unknow object type, set it to -1.
            if (objectType == 0)
                objectType = -1;
        }
        
        return objectType;
    }

    /**
     * Get the grantee permission.
     * @param locale Locale
     * @param granteeId String
     * @param inheritDepth String
     * @param permissionSource String
     * @throws Exception Exceptions
     */
    private void getGranteePermissions(Locale locale, String granteeId, String inheritDepth, String permissionSource)
            throws Exception
    {
        // The six grantee fields act as a cache key. When the same grantee id, depth and source
        // are asked for again, the masks already held in memory are kept and nothing is reread
        // from the XML. This is why getSecurity and addNewGrantee assign those fields only after
        // the masks are loaded.
        if (this.granteeId.equals(granteeId) && this.inheritDepth.equals(inheritDepth)
                && this.permissionSource.equals(permissionSource))
            return;

        // if it is self depth, retrieve parent permission and security policy
        // permission
        if (Integer.parseInt(inheritDepth) == 0)
        {
            // the permission source
            int source = Integer.parseInt(permissionSource);
            // look for parent permissionsource
            String parentSource[] = new String[]
            { String.valueOf(3) };
            // look for security policy permissionsource
            String templateSource[] = new String[]
            { String.valueOf(2) };

            // if the permission source is defined as the parent?
            if (source == 3)
            {
                // just get parent permission
                inheritedAllow = getAccessValues(getPermissionsList(
                        permissionsNode, 
                        granteeId, 
                        String.valueOf(1), 
                        null, 
                        parentSource, true), true);
                        
                inheritedDeny = getAccessValues(getPermissionsList(
                        permissionsNode, 
                        granteeId, 
                        String.valueOf(2), 
                        null, 
                        parentSource, true), true);
                
                // reset the value
                securityPolicyAllow = 0;
                securityPolicyDeny = 0;
            }
            else if (source == 2)
            {
                // get the security policy permission
                securityPolicyAllow = getAccessValues(getPermissionsList(
                        permissionsNode, 
                        granteeId, 
                        String.valueOf(1), 
                        null, templateSource, true), true);
                        
                securityPolicyDeny = getAccessValues(getPermissionsList(
                        permissionsNode, 
                        granteeId, 
                        String.valueOf(2), 
                        null, templateSource, true), true);
                
                // reset the parent permission
                inheritedAllow = 0;
                inheritedDeny = 0;
            }
            else
            {
                // get security policy permission.
                securityPolicyAllow = getAccessValues(getPermissionsList(
                        permissionsNode, 
                        granteeId, 
                        String.valueOf(1), 
                        null, templateSource, true), true);
                        
                securityPolicyDeny = getAccessValues(getPermissionsList(
                        permissionsNode, 
                        granteeId, 
                        String.valueOf(2), 
                        null, templateSource, true), true);
                        
                // now get parent security 
                inheritedAllow = getAccessValues(getPermissionsList(
                        permissionsNode, 
                        granteeId, 
                        String.valueOf(1), 
                        null, parentSource, true), true);
                        
                inheritedDeny = getAccessValues(getPermissionsList(
                        permissionsNode, 
                        granteeId, 
                        String.valueOf(2), 
                        null, parentSource, true), true);
            }
        }

        // get accessible permission
        allow = getAccessValues(getPermissionsList(
                permissionsNode, 
                granteeId, 
                String.valueOf(1), new String[] { inheritDepth }, directSources, true), true);
        deny = getAccessValues(getPermissionsList(
                permissionsNode, 
                granteeId, 
                String.valueOf(2), 
                new String[] { inheritDepth }, directSources, true), true);

        // if there is no allow and deny, then use the default mask
        // for this grantee type
        if ((allow == 0) && (deny == 0) && (securityPolicyAllow == 0) && (securityPolicyDeny == 0) && (inheritedAllow == 0) && (inheritedDeny == 0)
                && !isRemoved(granteeId, inheritDepth))
        {
            allow = getDefaultAllowMask(locale);
            deny = getDefaultDenyMask(locale);
        }
    }

    /**
     * Get a permission list that is filtered using parameters.
     * @param permissionsNode Node
     * @param sid String
     * @param type String
     * @param depth String[]
     * @param source String[]
     * @param findAll boolean value
     * @return List
     * @throws Exception Exceptions
     */
    private List getPermissionsList(Node permissionsNode, String sid, String type, String[] depth, String[] source,
            boolean findAll) throws Exception
    {
        ArrayList permissionItems = new ArrayList();

        // Each field is reset to "" after every permission node, so a node missing one of these
        // children is compared as if the value were empty, not with the previous node's value.
        String granteeId = "", accessType = "", inheritDepth = "", permissionSource = "";

        boolean matched = false;

        // Only direct "permission" children of the given node are examined.
        List permissionNodeList = XMLNodeUtil.getChildList(permissionsNode,
                "permission");

        // if the permission list is found,
        if (permissionNodeList != null)
        {
            boolean add = true;
            // loop through each permission and check if it is within the depth
            for (int i = 0, count = permissionNodeList.size(); i < count; i++)
            {
                NodeList childNodeList = ((Node) permissionNodeList.get(i)).getChildNodes();
                for (int j = 0, childCount = childNodeList.getLength(); j < childCount; j++)
                {
                    Node childNode = childNodeList.item(j);
                    if (childNode instanceof Element)
                    {
                        // check which element we are looking at
                        Element childElement = (Element) childNode;
                        String nodeName = childElement.getTagName();

                        // this will not have a namespace
                        if ( nodeName.equalsIgnoreCase("granteeid"))
                            // alwasy set the relavent information
                            granteeId = childNode.getFirstChild().getNodeValue();
                        // the permission type of the node
                        else if ( nodeName.equalsIgnoreCase("accesstype"))
                            // alwasy set the relavent information
                            accessType = childNode.getFirstChild().getNodeValue();
                        else if ( nodeName.equalsIgnoreCase("inheritdepth"))
                            // alwasy set the relavent information
                            inheritDepth = childNode.getFirstChild().getNodeValue();
                        else if ( nodeName.equalsIgnoreCase("permissionsource"))
                            // alwasy set the relavent information
                            permissionSource = childNode.getFirstChild().getNodeValue();
                    }
                }

                // if the grantee id is defined and does not match
                if (sid != null)
                {
                    if (!sid.equalsIgnoreCase(granteeId))
                        add = false;
                }
                // if the type is defined and does not match the type
                if (type != null)
                {
                    if (!type.equals(accessType))
                        add = false;
                }
                // if depth is defined and does not match the node
                // inherit depth
                if (depth != null)
                {
                    // Depth and source are each matched against a list of accepted values; one
                    // equal entry is enough.
                    for (int k = 0; k < depth.length; k++)
                    {
                        if ( depth[k].equals(inheritDepth))
                        {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched)
                        add = false;
                }

                if (source != null)
                {
                    // matched is cleared here so a depth match cannot satisfy the source check.
                    matched = false;
                    for (int k = 0; k < source.length; k++)
                    {
                        if ( source[k].equals(permissionSource))
                        {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched)
                        add = false;
                }

                // if add is true, and it match the depth
                if (add)
                {
                    // add to the list
                    permissionItems.add(permissionNodeList.get(i));
                    // we can get the first one return it
                    if (!findAll)
                        return permissionItems;
                }

                // reset and look for the right one
                granteeId = "";
                accessType = "";
                inheritDepth = "";
                permissionSource = "";
                // set to true again for the add
                add = true;
                // reset the match flag for the next permission
                matched = false;
            }
        }

        return permissionItems;
    }

    /**
     * Get the access value & set that to the int variable.
     * @param nodes List of nodes.
     * @param all boolean
     * @return access value int.
     * @throws Exception Exceptions
     */
    private static int getAccessValues(List nodes, boolean all) throws Exception
    {
        int value = 0;

        if (nodes != null)
        {
            for (int i = 0, count = nodes.size(); i < count; i++)
            {
                Node permissionNode = (Node) nodes.get(i);
                // The same OR rule applies as above, reading each node's accessmask child; an
                // empty or missing mask adds nothing.
                String accessValue = XMLNodeUtil.getChildNodeText(permissionNode,
                        "accessmask");
                if (accessValue != null && accessValue.length() > 0)
                    value |= Integer.parseInt(accessValue);
                // if all is not set, return the first value
                if (!all)
                    return value;
            }
        }
        return value;
    }

    /**
     * Update the allow and deny value if the UI has modified it.
     * @param access int
     * @param accessType int
     * @param granteeName String
     * @param granteeId String
     * @param granteeType String
     * @param inheritDepth String
     * @return boolean value
     * @throws Exception Exceptions
     */
    private boolean updateAccess(int access, int accessType, String granteeName, 
                                 String granteeId, String granteeType, String inheritDepth) throws Exception
    {
        boolean changed = false;

        // get the permission that we need to change.
        List nodeList = getPermissionsList(
                permissionsNode, 
                granteeId, 
                String.valueOf(accessType), new String[]
                { inheritDepth }, directSources, true);

        if ((nodeList != null) && (nodeList.size() > 0))
        {
            // get the size of a node list and the access value.
            int nodeCount = nodeList.size();
            // The old masks of all matching nodes are ORed together before comparing. For example,
            // nodes holding 3 and 4 give 7, so writing access 7 to both reports no change even
            // though each node's text changes.
            int accessValue = getAccessValues(nodeList, true);

            for (int i = 0; i < nodeCount; i++)
            {
                Node accessNode = XMLNodeUtil.getChildNode((Node) nodeList.get(i), "accessmask");
                // Every matching node receives the full new mask, not only the bits it held
                // before.
                XMLNodeUtil.setNodeText(accessNode, Integer.toString(access));
                changed |= (accessValue != access);
            }
        }
        else
        {
            // we are going to add a new node if the node was not present
            if (access != 0)
            {
                // displayName comes from the instance field, not a parameter, so it is whatever
                // the last getSecurity, addNewGrantee or resetSecurity left there.
                Node permissionNode = createPermission(Integer.toString(access), Integer.toString(accessType), granteeName, granteeId, displayName,
                        granteeType, Integer.toString(0), inheritDepth, null);
                permissionsNode.appendChild(permissionNode);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Get the state.
     * @param sid String
     * @param inheritDepth String
     * @return String
     * @throws Exception Exceptions
     */
    private String getState(String sid, String inheritDepth) throws Exception
    {
        // geting directly set permission
        List permissionList = getPermissionsList(
                permissionsNode, 
                sid, 
                null, 
                new String[]
                { inheritDepth }, directSources, false);

        // The state is read from the first matching direct node only. No match, or no state child,
        // counts as UNCHANGED.
        if (permissionList.size() > 0)
        {
            Node permissionNode = (Node) permissionList.get(0);
            Node state = XMLNodeUtil.getChildNode(permissionNode, "state");
            if (state != null)
                return XMLNodeUtil.getNodeText(state);
        }
        return UNCHANGED;
    }

    /**
     * Set the state.
     * @param granteeId String
     * @param inheritDepth String
     * @param value String
     * @throws Exception Exceptions
     */
    private void setState(String granteeId, String inheritDepth, String value) throws Exception
    {
        // Only directly set nodes (sources 0, 1 and 255) at the exact depth are affected, for both
        // allow and deny.
        List permissionList = getPermissionsList(
                permissionsNode, 
                granteeId,
                null, 
                new String[] { inheritDepth }, directSources, true);

        if (permissionList.size() > 0)
        {
            // One state element is built, then each permission gets its own copy from importNode,
            // so no node is shared between two parents.
            Node state = createNode(permissionXML, null, "state", value, "http://fentanix.com/namespaces/wcm/apps/1.0");

            // change all of them
            for (int i = 0, count = permissionList.size(); i < count; i++)
            {
                Node permissionNode = (Node) permissionList.get(i);
                // we need to replace the last node
                Node currentStateNode = permissionNode.getLastChild();
                // if there is previously a state node, we need to replace that.
                if (currentStateNode.getNodeName().equals("state"))
                {
                    permissionNode.replaceChild(permissionXML.importNode(state, true), currentStateNode);
                }
                else
                {
                    permissionNode.appendChild(permissionXML.importNode(state, true));
                }
            }
        }
    }

    /**
     * Return the permission document.
     * @return Document
     */
    public Document getDocument()
    {
        return permissionXML;
    }
}
