/*
 * Wraps one annotation's XML as a DOM document and derives its ID, its access rights and the
 * readable form of its text. The first constructor works on the caller's document in place: it
 * reads the ID, appends a security element giving the user one level computed from a rights mask,
 * then decodes hex-encoded text. The second constructor, for non-IS servers, first turns the
 * root's permissions list into Permission objects and removes it, then serializes the root and
 * parses it into a fresh document, so later edits do not touch the passed element. Both need a
 * PropDesc child under the root, which the ID lookup reads.
 */
package com.fentanix.wcm.apps.server.util.annotations;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.apps.server.util.logger.ClbLog;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmAnnotation {
    private static final String ANNOTATION = "annotation";
    private static final String CE = "ce";
    private static final String CHANGE = "change";
    private static final String CLIENTPERMISSION = "clientpermission";
    private static final String DELETE = "delete";
    private static final String EDIT = "edit";
    private static final String ENCODING = "Encoding";
    private static final String F_ANNOTATEDID = "F_ANNOTATEDID";
    private static final String F_ID = "F_ID";
    private static final String F_TEXT = "F_TEXT";
    private static final String ID = "id";
    private static final String LEVEL = "level";
    private static final String MOD_CONTENT = "mod_content";
    private static final String MOD_PROPS = "mod_props";
    private static final String NAME = "name";
    private static final String NONE = "none";
    private static final String OBJECTID = "objectid";
    private static final String OBJECTTYPE = "objecttype";
    private static final String ONE = "one";
    private static final String OWNER_CTRL = "owner_ctrl";
    private static final String PERMISSION = "permission";
    private static final String PERMISSIONS = "permissions";
    private static final String PROMOTE_VER = "promote_ver";
    private static final String PROPDESC = "PropDesc";
    private static final String SECURITY = "security";
    private static final String SECURITYOBJECT = "securityobject";
    private static final String STATE = "STATE";
    private static final String SYSTEMTYPE = "systemtype";
    private static final String TYPE = "type";
    private static final String UNICODE = "unicode";
    private static final String USER = "user";
    private static final String VIEW = "view";
    private static final String VIEW_CONTENT = "view_content";
    private static final String VIEW_PROPS = "view_props";
    private static final String ALLOW = "allow";
    private static final String DENY = "deny";
    private static final String ACCESS_TYPE = "accesstype";
    
    /**
     * Filled only by extrapolatePermissions, as is state, so both stay null after the first
     * constructor and for IS servers.
     */
    private Permissions perms;
    /**
     * A 38-character F_ID value, otherwise whatever F_ANNOTATEDID holds.
     */
    private String id;
    private String state;
    private Document xmlContent;
    private Element rootElement;
    
    private static int DENY_OWNER_CONTROL = 0xD0000;
    private static int DENY_MODIFY_CONTENT = 0xD0102;
    private static int CFS_DELETE = 0x70083;
    /**
     * Set only by the first constructor; it decides whether the CFS rule in createCESecurityXML
     * can apply.
     */
    private boolean CFSdocument = false;
    private static int LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER = 0x70083;
    
    /**
     * Keeps a reference to xmlData rather than a copy, so the security element added here becomes
     * part of the caller's document; any failure, including a missing PropDesc, is printed and
     * rethrown unchecked.
     */
    public WcmAnnotation(Document xmlData, int mask, User userObject, boolean isCFSDocument) {
        try{
            CFSdocument = isCFSDocument;
            xmlContent = xmlData;
            rootElement = xmlContent.getDocumentElement();
            initID();
            ClbLog.debug("WcmAnnotation(Annotation):: read ID: " + id);
            createCESecurityXML(mask, userObject);
            fixTextEncoding();
        } catch (Exception e) {
            System.out.println("Error in WcmAnnotation constructor: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Permissions are read before the copy is made because extrapolatePermissions removes the
     * permissions element from root, so the copy lacks it and root itself stays modified; text is
     * decoded only for IS servers.
     */
    public WcmAnnotation (Element root, boolean isISServer) {
        try {
            ClbLog.debug("=====> WcmAnnotation(Node, boolean) constructor");
            // do annotation permissions stuff only for CE
            if (!isISServer)
            {
                extrapolatePermissions(root);
            }
            StringWriter xmlStringWriter = new StringWriter();
            WcmXMLUtil.writeXML(xmlStringWriter, root);
            xmlContent = WcmXMLUtil.getDocumentFromString(xmlStringWriter.toString());
            rootElement = xmlContent.getDocumentElement();
            initID();
            if(isISServer) {
                fixTextEncoding();
            }
        }
        catch (Exception e) {
            System.out.println("Error in WcmAnnotation constructor: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public String getState() {
        return state;
    }
    
    private void extrapolatePermissions(Element xmlContent) {
        try {
            perms = ObjectFactory.getPermissions();
            state = xmlContent.getAttribute(STATE);
            // getElementsByTagName searches all depths, so the first permissions element anywhere
            // below the root is used; with none, the method returns with perms empty but state
            // already read.
            Element permissionsElement = (Element)xmlContent.getElementsByTagName(PERMISSIONS).item(0);
            if (permissionsElement == null) {
                return;
            }
            // Permission elements nested at any depth below the permissions element are included.
            NodeList permisionNodes = permissionsElement.getElementsByTagName(PERMISSION);
            for (int i = 0; i < permisionNodes.getLength(); i++) {
            	int access = 0;
                Element permissionElement = (Element) permisionNodes.item(i);
                // A missing or non-numeric type or accesstype throws here. The catch then rethrows,
                // so setup fails rather than using the permissions added so far.
                int permType = (Integer.parseInt(WcmXMLUtil.getChildElementText(permissionElement, TYPE)));
                String permName = WcmXMLUtil.getChildElementText(permissionElement, NAME);
				// Missing flags default to none, which matches neither allow nor deny in the rules
				// below.
				String ownerCtrl = WcmXMLUtil.getChildElementText(permissionElement, OWNER_CTRL);
                if (ownerCtrl == null) {
					ownerCtrl = NONE;
				}
				String modContent = WcmXMLUtil.getChildElementText(permissionElement, MOD_CONTENT);
				if (modContent == null) {
					modContent = NONE;
				}
				String viewContent = WcmXMLUtil.getChildElementText(permissionElement, VIEW_CONTENT);
				if (viewContent == null) {
					viewContent = NONE;
				}

				int accessType = (Integer.parseInt(WcmXMLUtil.getChildElementText(permissionElement, ACCESS_TYPE)));

				// Allow rules are tried in order and the first match wins, e.g. owner_ctrl none,
				// mod_content allow and view_content allow skips both owner tests and gets
				// 0x205D3.
				if (accessType != Permission.TYPE_DENY) {
					if (ownerCtrl.equals(ALLOW) && modContent.equals(NONE) && viewContent.equals(ALLOW)) {
						access = LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER;
					} else if (ownerCtrl.equals(ALLOW)) {
						access = 0xF3DD7;
					} else if (modContent.equals(ALLOW)) {
						access = 0x205D3;
					} else if (viewContent.equals(ALLOW)) {
						access = 0x20081;
					}
				} else if (accessType == Permission.TYPE_DENY) {
					// Deny rules, again first match wins, e.g. owner_ctrl none, mod_content deny
					// and view_content allow fails the three owner tests and gets
					// DENY_MODIFY_CONTENT; view_content deny alone reaches the last test and gets
					// 0xF3DD7.
					if (ownerCtrl.equals(DENY) && modContent.equals(DENY) && viewContent.equals(DENY)) {
						access = 0xF3DD7;
					} else if (ownerCtrl.equals(DENY) && modContent.equals(DENY) && !viewContent.equals(DENY)) {
						access = DENY_MODIFY_CONTENT;
					} else if (ownerCtrl.equals(DENY) && !modContent.equals(DENY) && !viewContent.equals(DENY)) {
						access = DENY_OWNER_CONTROL;
					} else if (modContent.equals(DENY) && !viewContent.equals(DENY)) {
						access = DENY_MODIFY_CONTENT;
					} else if (viewContent.equals(DENY)) {
						access = 0xF3DD7;
					}
				}

				// 2 means deny, anything else is treated as allow (1)
				if (accessType == Permission.TYPE_DENY) {
					accessType = Permission.TYPE_DENY;
				} else {
					accessType = Permission.TYPE_ALLOW;
				}

				// An entry matching no rule keeps access 0 and is dropped, e.g. an allow entry
				// whose three flags are all none.
				if (access != 0) {
					Permission permObj = ObjectFactory.getPermission(access, accessType, permName, permType);
					perms.add(permObj);
				}
            }  // for loop ends.
            
                // Remove the permissions node.
                Node permParent = permissionsElement.getParentNode();
                // Removal happens only after the whole loop, so a parse failure leaves the
                // permissions element in place.
                permParent.removeChild(permissionsElement);
        }
        catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Serializes the first direct child of the root named security; if the input already had one,
     * that earlier element is returned instead of the one createCESecurityXML appends.
     */
    public String getISPermissions() {
		NodeList annoList = rootElement.getChildNodes();
		Node fnSecurityNode = getNodeNamed(annoList, SECURITY);
		StringWriter xmlStringWriter = new StringWriter();
        WcmXMLUtil.writeXML(xmlStringWriter, fnSecurityNode);
        return xmlStringWriter.toString();
	}
    
    public Permissions getPermissions() {
        return perms;
    }
    
    public String getContent() {
        return WcmXMLUtil.saveToString(xmlContent);
    }
    
    public String getID() {
        return id;
    }
    
    public Document getXMLDoc() {
        return xmlContent;
    }
    
    /**
     * A deep clone, so callers can change it without altering this annotation's document.
     */
    public Element getDomContentCopy() throws Exception {
        if (rootElement != null) {
            return (Element)rootElement.cloneNode(true);
        }
        else {
            return null;
        }
    }
    
    public String toString() {
        StringWriter xmlStringWriter = new StringWriter();
        WcmXMLUtil.writeXML(xmlStringWriter, xmlContent);
        return xmlStringWriter.toString();
    }

    /**
     * Decodes F_TEXT under PropDesc when its Encoding attribute says unicode, replacing the hex
     * digits with the characters they encode.
     */
    private void fixTextEncoding() {
        try {
            NodeList annoList = rootElement.getChildNodes();
            Node pDescNode = getNodeNamed(annoList, PROPDESC);
            NodeList descList = pDescNode.getChildNodes();
            Node textNode = getNodeNamed(descList, F_TEXT);
            if (textNode != null) {
                String encoding = getAttributeNamed(textNode, ENCODING);
                Node firstChild = textNode.getFirstChild();
                if (firstChild != null) {
                    // Encoding is compared case-insensitively; any other value leaves the text
                    // untouched.
                    if ((encoding != null) && (encoding.length() > 0)) {
                        if (WcmString.compareIgnoreCase(encoding, UNICODE) == 0) {
                            String sHexEncUniBE = firstChild.getNodeValue();
                            // Each four hex digits become one UTF-16 char, so "00410042" yields
                            // "AB". A length not divisible by four makes substring throw on the
                            // last group, and since the text and attribute change only after the
                            // loop, both then stay as they were.
                            char[] caUniBE = new char[sHexEncUniBE.length() / 4];
                            int count = 0;
                            for (int i = 0; i < sHexEncUniBE.length(); i += 4) {
                                String sTemp = sHexEncUniBE.substring(i, i + 4);
                                char cTemp = (char) Integer.parseInt(sTemp, 16);
                                caUniBE[count++] = cTemp;
                            }
                            String sUniBE = new String(caUniBE);
                            NamedNodeMap al = textNode.getAttributes();
                            if (al != null) {
                                // With Encoding gone, getAttributeNamed returns an empty string,
                                // so a later call will not decode the text twice.
                                al.removeNamedItem(ENCODING);
                            }
                            firstChild.setNodeValue(sUniBE);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Any failure is only printed, so construction carries on with the text as it was.
            System.out.println("WcmAnnotation::fixTextEncoding error: " + e);
        }
    }
    
    /**
     * Under DOM, getAttribute yields an empty string for a missing attribute, so the length test
     * also covers absence. A missing PropDesc child throws NullPointerException, which both
     * constructors rethrow.
     */
    private void initID() {
        NodeList children = rootElement.getChildNodes();
        Element pDescNode = (Element) getNodeNamed(children, PROPDESC);
        id = pDescNode.getAttribute(F_ID);
        if (id == null || id.length() != 38)
        {
            id = pDescNode.getAttribute(F_ANNOTATEDID);
        }
    }

    /**
     * Appends security, then securityobject, then permission under the root, and picks one level
     * for the user from mask, tested in the order delete, CFS rule, edit, view, none.
     */
    private void createCESecurityXML(int mask, User userObject) {
        Element secNode = createNodeNamed (rootElement, SECURITY);
        Element secObjNode = createNodeNamed (secNode, SECURITYOBJECT);
        secObjNode.setAttribute (SYSTEMTYPE, CE);
        secObjNode.setAttribute (OBJECTID, ONE);
        secObjNode.setAttribute (OBJECTTYPE, ANNOTATION);
        secObjNode.setAttribute (CLIENTPERMISSION, CHANGE);
        Element perm1 = createNodeNamed (secObjNode, PERMISSION);
        String userName = userObject.getName();
        perm1.setAttribute (ID, "1");
        perm1.setAttribute (NAME, userName);
        perm1.setAttribute (TYPE, USER);
        
        // Each test needs every bit of its constant set in mask. E.g. mask 0x20081 ANDed with
        // 0xF0183, 0x70083, 0x205D3 and 0x20183 gives 0x20081 each time, matching none of them, so
        // only canView holds and the level is view.
        boolean canDelete = (mask & 0xF0183) == 0xF0183;
        boolean canEdit = (mask & 0x205D3) == 0x205D3;
        boolean canModifyContent = (mask & 0x20183) == 0x20183;
        boolean canView = (mask & 0x20081) == 0x20081;
        boolean canCFSDelete = (mask & LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER) == LEVEL_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER;
        if (canDelete){
            perm1.setAttribute (LEVEL, DELETE);
        }
        else if (canCFSDelete && CFSdocument) {
            perm1.setAttribute (LEVEL, VIEW);
        }
        else if (canEdit || canModifyContent) {
            perm1.setAttribute (LEVEL, EDIT);
        }
        else if (canView) {
            perm1.setAttribute (LEVEL, VIEW);
        }
        else {
            perm1.setAttribute (LEVEL, NONE);
        }
    }
    
    // append a new element followed by a line break text node
    private static Element createNodeNamed (Node parentNode, String name) {
        Document ownerDocument = parentNode.getOwnerDocument();
        Element newNode = ownerDocument.createElement (name);
        parentNode.appendChild (newNode);
        parentNode.appendChild (ownerDocument.createTextNode ("\n"));
        return newNode;
    }

    // return the first child node with nodename
    private static Node getNodeNamed (NodeList nodeList, String name) {
        // Matching is case-sensitive and covers only the given list, not deeper descendants; no
        // match or a null list returns null.
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item (i);
                if (name.compareTo (node.getNodeName()) == 0) {
                    return node;
                }
            }
        }
        return null;
    }
    
    /**
     * Attribute names match case-insensitively and the last match wins; a null node, a non-element
     * or a missing attribute gives an empty string, not null.
     */
    private static String getAttributeNamed(Node item, String name) {
        String result = "";
        if (item != null && item.getNodeType() == item.ELEMENT_NODE) {
            NamedNodeMap al = item.getAttributes();
                for (int i = 0; i < al.getLength(); i++) {
                    if (WcmString.compareIgnoreCase(al.item(i).getNodeName(), name) == 0) {
                        result = al.item(i).getNodeValue();
                    }
                }
        }
        return result;
    }
}
