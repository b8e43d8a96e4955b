package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A utility class for WCM Entry Templates. This class also provides support for WCM Entry
 * Template components. For each component defined in the WCM Entry Template, placeholder
 * <b>referencedefinition</b> xml nodes are stored in the WCM Entry Template.
 */
public class WebContentEntryTemplate extends WcmEntryTemplate
{
    public static final String WEB_CONTENT_ENTRY_TEMPLATE_KEY = "_webContentEntryTemplateKey";

    /**
     * These MIME_TYPE_ constants hold the same strings as the _MIME_TYPE constants further down.
     * Both sets are public, so a change to one must also be made to the other.
     */
    public static final String MIME_TYPE_PAGE                     = "application/x-filenet-pageentrytemplate";
    public static final String MIME_TYPE_SECTION                  = "application/x-filenet-sectionentrytemplate";
    public static final String MIME_TYPE_LOCAL_SECTION            = "application/x-filenet-localsectionentrytemplate";
    public static final String MIME_TYPE_CFW_PAGE                 = "application/x-filenet-cfwpageentrytemplate";
    public static final String MIME_TYPE_CFW_SECTION              = "application/x-filenet-cfwsectionentrytemplate";
    public static final String MIME_TYPE_CFW_TEXT                 = "application/x-filenet-cfwtextentrytemplate";
    public static final String MIME_TYPE_WCM_PAGE                 = "application/x-filenet-sp-page";
    public static final String MIME_TYPE_WCM_SECTION              = "application/x-filenet-sp-section";

    public static final String CLASS_ID = "{61f6f570-6f6b-4b39-a2f2-d3b9e33ad949}";
    public static final String REQUIRED = "0";
    public static final String EDITABLE = "1";
    public static final String READONLY = "2";
    public static final String HIDDEN   = "3";

    public static final WcmString CLASS_NAME = new WcmString("server.WebContentEntryTemplate.class", "Site Publisher Entry Template");

    private static final String REFERENCE_DEF_PATH = "referencedefinitions/referencedefinition";
    private static final String VALID_WCM_TYPE_PATH = "validwcmtypes/validwcmtype";

    protected static final String ELEM_SITE           = "site";
    protected static final String ELEM_LAYOUT         = "layout";
    protected static final String ELEM_IS_TEMPLATE_VALUE = "istemplatevalue";

    // ----- constants used for parsing xml ------
    /**
     * Value to use when an object reference is stored for a component reference.
     * This value should be used with setReferenceValue()
     * @see #setReferenceValue(String, String, String, String, String, String, int, boolean)
     */
    public static final String REFERENCE_VALUE_DATATYPE_OBJECT = String.valueOf(7);
    /**
     * Value to use when a string reference is stored for a component reference.
     * This value should be used with setReferenceValue()
     * @see #setReferenceValue(String, String, boolean)
     */
    public static final String REFERENCE_VALUE_DATATYPE_STRING = String.valueOf(8);
    /** type of WCM entry template **/
    public static final String TYPE_PAGE             = "page";
    /** type of WCM entry template **/
    public static final String TYPE_SECTION          = "section";
    /** type of WCM entry template **/
    public static final String TYPE_LOCAL_SECTION    = "localsection";
    /** type of WCM entry template **/
    public static final String TYPE_CFW_PAGE         = "convertforwebpage";
    /** type of WCM entry template **/
    public static final String TYPE_CFW_SECTION      = "convertforwebsection";
    /** type of WCM entry template **/
    public static final String TYPE_CFW_TEXT         = "convertforwebtext";
    public static final String ELEM_ROLES             = "roles";
    public static final String ELEM_ROLE              = "role";
    public static final String ELEM_ISREQUIRED        = "isrequired";
    public static final String SETTING_SELECT_ENABLE  = "selectenable";
    public static final String SETTING_STARTING_FOLDER= "startingfolder";
    public static final String SETTING_CREATE_ENABLE  = "createenable";
    public static final String SETTING_ENTRY_TEMPLATE = "entrytemplate";
    public static final String SETTING_EDIT_ENABLE    = "editenable";
    public static final String SETTING_EDIT_MODE      = "editmode";
    public static final String SETTING_REFERENCE_VALUE      = "referencevalue";
    /**
     * Flags written by this class use these strings rather than true or false.
     */
    public static final String VALUE_TRUE              = "1";
    public static final String VALUE_FALSE             = "0";
    /**
     * These are the results of getReferenceDefinitionType, not the raw validwcmtype values it
     * reads.
     */
    public static final int WCM_TYPE_IMAGE   = 1;
    public static final int WCM_TYPE_TEXT    = 2;
    public static final int WCM_TYPE_SECTION = 3;
    public static final int WCM_TYPE_DOCUMENT= 4;
    public static final int WCM_TYPE_FOLDER  = 5;
    public static final int WCM_TYPE_PAGE    = 6;

    //These mime types are supported by this utility class
    public static final String PAGE_MIME_TYPE               = "application/x-filenet-pageentrytemplate";
    public static final String SECTION_MIME_TYPE            = "application/x-filenet-sectionentrytemplate";
    public static final String LOCAL_SECTION_MIME_TYPE      = "application/x-filenet-localsectionentrytemplate";
    public static final String CFW_PAGE_MIME_TYPE           = "application/x-filenet-cfwpageentrytemplate";
    public static final String CFW_SECTION_MIME_TYPE        = "application/x-filenet-cfwsectionentrytemplate";
    public static final String CFW_TEXT_MIME_TYPE           = "application/x-filenet-cfwtextentrytemplate";
    public static final String WCM_PAGE_MIME_TYPE           = "application/x-filenet-sp-page";
    public static final String WCM_SECTION_MIME_TYPE        = "application/x-filenet-sp-section";

    /**
     * Initializes the set of Web Content Entry Template components defined in the XML
     * file specified. If refresh is true, this method also updates the settings for
     * the components in this WCM Entry Template to be the same as those defined in the
     * component definition XML file.
     * @param refDefsXML the Document containing the set of component definitions
     * @param refValuesXML the Document containing the DEFAULT component values for each of the
     * component definitions.
     * @param editMode the edit mode for text components
     * @param refresh <code>true</code> if component definition nodes for this WCM Entry Template should
     * be replaced with those defined in the specified component definition xml file.
     * <code>false</code> if the component definition nodes currently existing in this WCM Entry
     * Template should be left alone. If no component definitions node exists yet, the
     * definitions are added as if <code>true</code> had been passed.
     *
     */
    public void initializeComponentReferences(Document refDefsXML, Document refValuesXML, String editMode, boolean refresh) throws Exception
    {
        // This call may itself create an empty referencedefinitions element under the entry
        // template. In that case root is non-null, and definitions are added below only when
        // refresh was passed as true.
        Node root = getReferenceDefinitionsNode();

        if(root == null)
        {
            Element template = getEntryTemplate();
            root = doc.createChildElement(template, "referencedefinitions");
            // Forcing refresh makes a newly created referencedefinitions element receive the
            // definitions below.
            refresh = true;
        }
        else if(refresh)
        {
            //remove all the existing reference definitions for this component
            List refDefList = getReferenceDefinitions();

            // getReferenceDefinitions returns a List rather than a live NodeList, so removing
            // nodes from the DOM does not shift the remaining indices.
            for(int i = 0; i<refDefList.size(); i++)
            {
                root.removeChild((Node)refDefList.get(i));
            }
        }

        if(refresh == true)
        {
            Map   refValueMap     = ReferenceUtil.getReferenceValueNodeMap(refValuesXML, false);
            // getElementsByTagName matches referencedefinition elements at any depth in
            // refDefsXML, in document order, so the appended definitions keep that order.
            NodeList refDefsNodeList = refDefsXML.getElementsByTagName("referencedefinition");

            for(int i = 0; i < refDefsNodeList.getLength(); i++)
            {
                // The definition belongs to refDefsXML and must be imported into this template's
                // document before it can be appended. refDefsXML itself is left unchanged.
                Node newNode = doc.getThis().importNode(refDefsNodeList.item(i).cloneNode(true), true);
                //replace the reference value with the one found in the reference value map
                importComponentReferencesValue(newNode, refValueMap, false);
                root.appendChild(newNode);
                // Runs after the append, on the imported node. It reads validwcmtypes and
                // ischoicelist from the definition to decide which settings to create.
                addDefaultReferenceSettings( (Element)newNode, editMode);
            }
        }
    }

    /**
     * Sets up the the values referenced by the component definitions currently
     * present in this WCM Entry Template. This method imports the referenced values found in the
     * specified document.
     *
     * @param refValuesXML the Document containg the reference values.
     *
     */
    public void importComponentReferencesValue(Document refValuesXML) throws Exception
    {
        List refDefList        = getReferenceDefinitions();
        Map  refValueMap       = ReferenceUtil.getReferenceValueNodeMap(refValuesXML, false);

        for(int i=0; i<refDefList.size(); i++)
        {
            importComponentReferencesValue((Node)refDefList.get(i), refValueMap, false);
        }
    }

    /**
     * Replaces the reference value of a component with the matching value from the specified Map,
     * looked up either by version series ID or by reference definition ID.
     **/
    private void importComponentReferencesValue(Node refDefNode, Map refValueMap, boolean lookUpByVsId) throws Exception
    {
        Node newRefValueNode;

        // With lookUpByVsId the key is the text of referencevalue/verserid inside the definition.
        // Otherwise the key is the definition's id child. Both callers shown pass false.
        if(lookUpByVsId)
        {
            Node refValueVsIDNode      = XMLNodeUtil.getSelectNode(refDefNode, "referencevalue/verserid");
            String refValueVsId        = XMLNodeUtil.getNodeText(refValueVsIDNode);
            newRefValueNode            = (Node)refValueMap.get(refValueVsId);
        }
        else
        {
            String refDefId            = XMLNodeUtil.getChildNodeText(refDefNode, "id");
            newRefValueNode            = (Node)refValueMap.get(refDefId);
        }

        //if a matching reference value was found, replace the existing one with it
        if(newRefValueNode != null)
        {
            //delete any existing reference value
            Node refValueNode          = XMLNodeUtil.getChildNode(refDefNode, SETTING_REFERENCE_VALUE);

            if(refValueNode != null)
            {
                refDefNode.removeChild(refValueNode);
            }

            // When the map has no entry for the key, the existing referencevalue stays as it is. A
            // match is imported as a deep copy, so the map's node stays in its own document. The
            // new referencevalue is appended after the other children rather than at the old
            // position.
            refValueNode = getDocumentElement().importNode(newRefValueNode, true);
            refDefNode.appendChild(refValueNode);
        }
    }

    /**
     * Returns all the Web Content Component References defined in this WCM Entry Template. Each
     * reference definition element represents a Web Content component
     * @return a list containing XML DOM node representing each component
     */
    public List getReferenceDefinitions() throws Exception
    {
        Node refDefsNode = getReferenceDefinitionsNode();
        return XMLNodeUtil.getSelectNodeList(refDefsNode, "referencedefinition");
    }

    /**
     * Adds a component defined in the specified reference definitions node to this WCM Entry template.
     * @param refDefsNode the reference definitions node which contains the component
     * @throws Exception
     */
    public void copyComponentReferences(Node refDefsNode) throws Exception
    {
        Element entryTemplate = getEntryTemplate();
        // The given node is appended whole under the entry template and is not merged into an
        // existing referencedefinitions element. getReferenceDefinitionsNode returns the first
        // such element in document order, so the copied definitions are reached through it only
        // when no earlier one exists.
        Node importedNode = doc.getThis().importNode(refDefsNode.cloneNode(true), true);
        entryTemplate.appendChild(importedNode);
    }

    /**
     * Sets the value for a particular setting associated with the specified component
     * @param refDefId the ID of the associated component.
     * @param settingName what component setting to set. It should be one of the SETTING_
     * static values.
     * @param settingValue the string value to use for the specified setting.
     * @throws Exception
     */
    public void setReferenceSetting(String refDefId, String settingName, String settingValue) throws Exception
    {
        Node refDefNode = getReferenceDefinition(refDefId);

        // Does nothing when no definition has this id. The setting element is not created here.
        // addDefaultReferenceSettings creates selectenable and startingfolder for every
        // definition, editenable and editmode for text ones, and createenable and entrytemplate
        // for the rest.
        if(refDefNode!= null)
        {
            Node settingNode= XMLNodeUtil.getChildNode(refDefNode, settingName);

            XMLNodeUtil.setNodeText(settingNode, settingValue);
        }
    }
    /**
     * Returns a list of the roles and each role's settings for the specified component.
     * @param refDefId the ID of the associated component.
     * @throws Exception
     */
    public List getReferenceDefinitionRoles(String refDefId) throws Exception
    {
        return XMLNodeUtil.getSelectNodeList(getReferenceDefinition(refDefId),
                                                 ELEM_ROLES+"/"+ELEM_ROLE);
    }

    /**
     * For WCM Entry Templates that will be used to create documents, this method sets the properties
     * of specified role.
     * @param refDefId the ID of the associated component.
     * @param roleId the ID of the role's settings to set.
     * @param roleName an optional name of the role
     * @param isRequired <code>true</code> if this role is required of user. <code>false</code> otherwise.
     * @param isReadonly <code>true</code> if this role is readonly for user. <code>false</code> otherwise.
     * @param isHidden <code>true</code> if this role is hidden for user. <code>false</code> otherwise.
     * @throws Exception
     */
    public void setReferenceDefinitionAccessRole(String refDefId,
                                                 String roleId,
                                                 String roleName,
                                                 boolean isRequired,
                                                 boolean isReadonly,
                                                 boolean isHidden) throws Exception
    {
        Node refDefNode = getReferenceDefinition(refDefId);
        Node rolesNode  = XMLNodeUtil.getSelectNode(refDefNode, ELEM_ROLES);

        Node roleNode=null;

        // A missing roles element is created. No existing role can then match, so a new role is
        // added below.
        if(rolesNode == null)
        {
            rolesNode = doc.createChildElement((Element)refDefNode, ELEM_ROLES);
        }
        else
        {
            ArrayList roleNodeList =  XMLNodeUtil.getChildList(rolesNode, ELEM_ROLE);
            roleNode               =  XMLNodeUtil.getChildNodeWithValue(roleNodeList, "id", roleId);
        }

        if(roleNode == null)
        {
            Element roleElement = doc.createChildElement((Element)rolesNode, ELEM_ROLE);
            doc.createChildElement(roleElement, "id", roleId);
            // A null roleName is stored as an empty name when the role is created. On update, a
            // null roleName leaves the stored name untouched.
            doc.createChildElement(roleElement, "name", roleName==null?"":roleName);
            // Role flags are stored as VALUE_TRUE "1" or VALUE_FALSE "0".
            doc.createChildElement(roleElement, ELEM_ISREQUIRED, isRequired?VALUE_TRUE:VALUE_FALSE);
            doc.createChildElement(roleElement, "isreadonly", isReadonly?VALUE_TRUE:VALUE_FALSE);
            doc.createChildElement(roleElement, "ishidden", isHidden?VALUE_TRUE:VALUE_FALSE);
        }
        else
        {
            Node valueNode = XMLNodeUtil.getChildNode(roleNode, "id");
            XMLNodeUtil.setNodeText(valueNode, roleId);

            if(roleName != null)
            {
                valueNode = XMLNodeUtil.getChildNode(roleNode, "name");
                XMLNodeUtil.setNodeText(valueNode, roleName);
            }

            valueNode = XMLNodeUtil.getChildNode(roleNode, ELEM_ISREQUIRED);
            XMLNodeUtil.setNodeText(valueNode, isRequired? VALUE_TRUE:VALUE_FALSE);

            valueNode = XMLNodeUtil.getChildNode(roleNode, "isreadonly");
            XMLNodeUtil.setNodeText(valueNode, isReadonly? VALUE_TRUE:VALUE_FALSE);

            valueNode = XMLNodeUtil.getChildNode(roleNode, "ishidden");
            XMLNodeUtil.setNodeText(valueNode, isHidden? VALUE_TRUE:VALUE_FALSE);
        }
    }


    /**
     * For WCM Entry Templates that will be used to create documents, this method
     * removes the settings for the role specified
     * @param refDefId the ID of the associated component.
     * @param roleIds the IDs of the roles to remove
     * @throws Exception
     */
    public void removeReferenceDefinitionAccessRoles(String refDefId, String[] roleIds) throws Exception
    {
        Node refDefNode = getReferenceDefinition(refDefId);
        Node rolesNode  = XMLNodeUtil.getSelectNode(refDefNode, ELEM_ROLES);

        if(rolesNode != null)
        {
            // The child list is taken once, before any removal. Ids that match no role are
            // ignored.
            ArrayList roleNodeList    =  XMLNodeUtil.getChildList(rolesNode, ELEM_ROLE);
            for(int i=0; i<roleIds.length; i++)
            {
                Node roleNode             =  XMLNodeUtil.getChildNodeWithValue(roleNodeList, "id", roleIds[i]);

                if(roleNode != null)
                {
                    rolesNode.removeChild(roleNode);
                }
            }
        }
    }

    /**
     * Gets the value for a particular setting associated with the specified reference definition
     * @param refDefId the ID of the associated reference definition.
     * @param settingName what component setting to get. It should be one of the SETTING_
     * static values.
     * @return the string value of the setting.
     * @throws Exception
     */
    public String getReferenceSetting(String refDefId, String settingName) throws Exception
    {
        String value=null;
        Node refDefNode = getReferenceDefinition(refDefId);

        if(refDefNode!= null)
        {
            Node settingNode= XMLNodeUtil.getChildNode(refDefNode, settingName);
            value = XMLNodeUtil.getNodeText(settingNode);
        }

        return value;
    }

    /**
     * Clears the value for a particular setting associated with the specified component
     * @param refDefId the ID of the associated component.
     * @param settingName the setting to clear
     * @throws Exception
     */
    public void clearReferenceSetting(String refDefId, String settingName) throws Exception
    {
        Node settingNode = getReferenceSettingNode(refDefId, settingName);

        // Does nothing when the definition or the setting is missing.
        if(settingNode != null) {
            // Replace the setting with an empty copy of itself.
            Node refDefNode = settingNode.getParentNode();
            // A shallow clone keeps the element name and attributes but drops all children, so
            // nested id, name or verserid elements go too. The empty copy is appended, so it ends
            // up after the other settings.
            Node newSettingNode = settingNode.cloneNode(false);

            refDefNode.removeChild(settingNode);
            refDefNode.appendChild(newSettingNode);
        }
    }
    /**
     * Gets an XML DOM node representing a reference definition setting.
     * @param refDefId the ID of the associated component.
     * @param settingName what setting to get.
     * @return the DOM node of the setting, or null if the reference definition is not found
     * @throws Exception
     */
    public Node getReferenceSettingNode(String refDefId, String settingName) throws Exception
    {
          Node settingNode= null;
          Node refDefNode = getReferenceDefinition(refDefId);

          if(refDefNode!= null)
          {
            settingNode= XMLNodeUtil.getChildNode(refDefNode, settingName);
          }

          return settingNode;
    }
    /**
     * Set the value for a particular reference definition setting
     * @param refDefId the ID of the associated component.
     * @param settingName what setting to set
     * @param refDefSettingNode the node containing the DOM node representation of a reference
     * definition setting.
     * @throws Exception
     */
    public void setReferenceSettingNode(String refDefId, String settingName, Node refDefSettingNode) throws Exception
    {
        // Both the definition and the setting must already exist, because nothing here creates
        // either. refDefSettingNode must belong to this template's document, so import it first or
        // the DOM append throws. The new node goes at the end rather than at the old position. Its
        // element name is not checked against settingName.
        Node settingNode= getReferenceSettingNode(refDefId, settingName);
        Node refDefNode = settingNode.getParentNode();

        refDefNode.removeChild(settingNode);
        refDefNode.appendChild(refDefSettingNode);
    }
    /**
     * Get the value for the id of a particular reference definition setting
     * @param refDefId the ID of the associated component definition.
     * @param settingName what setting to get
     * @return the id of the setting. This is useful for obtaining the id of the starting folder
     * and/or entry template.
     * @throws Exception
     */
    public String getReferenceSettingId(String refDefId, String settingName) throws Exception
    {
          String id = null;
          Node settingNode= getReferenceSettingNode(refDefId, settingName);

          if(settingNode != null)
          {
            id = XMLNodeUtil.getChildNodeText(settingNode, "id");
          }

          return id;
    }
    /**
     * Get the value for the name of a particular reference definition setting
     * @param refDefId the ID of the associated component.
     * @param settingName what setting to get
     * @return the name of the setting. This is useful for obtaining the name of the starting folder
     * and/or entry template.
     * @throws Exception
     */
    public String getReferenceSettingName(String refDefId, String settingName) throws Exception
    {
          String name = null;
          Node settingNode= getReferenceSettingNode(refDefId, settingName);

          if(settingNode != null)
          {
            name = XMLNodeUtil.getChildNodeText(settingNode, "name");
          }

          return name;
    }
    /**
     * Retrieves the data type of the default reference value.
     * The value returned should be used to interpret the
     * results returned from {@link #getReferenceValueTextValue(String)} and
     * {@link #getReferenceValueValueNode(String)}
     *
     * @param refDefId the ID of the associated component
     * @return the default reference value's data type.
     * Depending on the data type, other APIs may need to be used to retrieve the value.
     * @see #getReferenceValueTextValue(String)
     * @see #getReferenceValueValueNode(String)
     * @see #REFERENCE_VALUE_DATATYPE_OBJECT
     * @see #REFERENCE_VALUE_DATATYPE_STRING
     */
    public String getReferenceValueDataType(String refDefId) throws Exception
    {
          Node refDefinitionNode = getReferenceDefinition(refDefId);
          Node referenceValueNode= XMLNodeUtil.getSelectNode(refDefinitionNode,
                                                            "referencevalue");

          // Compare the result with REFERENCE_VALUE_DATATYPE_OBJECT ("7") or
          // REFERENCE_VALUE_DATATYPE_STRING ("8"). clearReferenceValue sets it to "0".
          return XMLNodeUtil.getChildNodeText(referenceValueNode, "datatype");
    }
    /**
     * Returns a list of valid MIME types defined for the specified component.
     * @param refDefId the id of the associated component.
     * @return a List of nodes holding the valid MIME types for this component.
     * @throws Exception
     */
    public List getValidWcmMimeTypes(String refDefId) throws Exception
    {
          Node refDefinitionNode = getReferenceDefinition(refDefId);

          // This path differs from VALID_WCM_TYPE_PATH, which getReferenceDefinitionType reads.
          return XMLNodeUtil.getSelectNodeList(refDefinitionNode, "validmimetypes/validmimetype");
    }
    /**
     * Get the value for reference definition. This method should be used to retrieve
     * referenceValue values that have a string data type. To determine the data type
     * of the value of a reference definition, use {@link #getReferenceValueDataType(String)}.
     * For inspecting other types of values, {@link #getReferenceValueValueNode(String) }
     * can be used.
     *
     * @param refDefId the ID of the associated component
     * @return the String value of this reference definition, or null if it has no value node.
     * @see #getReferenceValueDataType(String)
     * @see #getReferenceValueValueNode(String)
     * @throws Exception
     */
    public String getReferenceValueTextValue(String refDefId) throws Exception
    {
        String value     = null;
        String path      = "referencevalue/value";
        Node refDefinitionNode = getReferenceDefinition(refDefId);

        // After the text setReferenceValue was given null or an empty string there is no value
        // element, and this returns null.
        Node valueNode = XMLNodeUtil.getSelectNode(refDefinitionNode, path);

        if(valueNode != null)
        {
          value     = XMLNodeUtil.getNodeText(valueNode);
        }

        return value;
    }
    /**
     * Get the value node for a reference definition. This method should be used to retrieve
     * a reference value that doesn't have a string value type. To determine what data type
     * the value should be, use {@link #getReferenceValueDataType(String)}.
     *
     * @param refDefId the ID of the associated component
     * @return the node representing the reference definition's value
     * @see #getReferenceValueDataType(String)
     * @throws Exception
     */
    public Node getReferenceValueValueNode(String refDefId) throws Exception
    {
        String path      = "referencevalue/value";
        Node refDefinitionNode = getReferenceDefinition(refDefId);

        return XMLNodeUtil.getSelectNode(refDefinitionNode, path);
    }
    /**
     * Sets the object store identifier and value for a particular component setting.
     * This API should be used for specifying the starting folder or entry template
     * @param refDefId the ID of the associated component definition.
     * @param settingName what setting to set. It should be one of the SETTING_
     * static values.
     * @param objectStoreName the name of the object store that contains the object being associated
     * with this component
     * @param objectId the ID of the object.
     * @param objectName the name of the object.
     * @param objectVsId the ID of a specific version.
     * @throws Exception
     */
    public void setReferenceSetting(String refDefId, String settingName, String objectStoreName, String objectId, String objectName, String objectVsId) throws Exception
    {
        // A missing setting element is created under the definition, so any settingName is
        // accepted.
        Element settingElem = (Element)getReferenceSettingNode(refDefId, settingName);

        if(settingElem == null)
        {
            Element refDefElement = (Element)getReferenceDefinition(refDefId);
            settingElem = doc.createChildElement(refDefElement, settingName);
        }

        // A null store name leaves any existing objectstore element as it is. An existing
        // objectstore without a name child is also left unchanged.
        if(objectStoreName != null)
        {
            Element osElem = WcmXMLUtil.getChildElement(settingElem, "objectstore");

            if(osElem != null)
            {
                Node osName = XMLNodeUtil.getChildNode(osElem, "name");

                if(osName != null)
                {
                    XMLNodeUtil.setNodeText(osName, objectStoreName);
                }
            }
            else
            {
                Element objectStore = doc.createChildElement(settingElem, "objectstore");
                doc.createChildElement(objectStore, "name", objectStoreName);
            }
        }

        // id and name are written on every call. verserid is written only when non-null, so a null
        // objectVsId keeps a previous verserid.
        Element idElem = WcmXMLUtil.getChildElement(settingElem, "id");

        if(idElem != null)
        {
            WcmXMLUtil.setElementText(idElem, objectId);
        }
        else
        {
            doc.createChildElement(settingElem, "id", objectId);
        }

        Element nameElem = WcmXMLUtil.getChildElement(settingElem, "name");

        if(nameElem != null)
        {
            WcmXMLUtil.setElementText(nameElem, objectName);
        }
        else
        {
            doc.createChildElement(settingElem, "name", objectName);
        }

        if (objectVsId != null)
        {
          Element vsIdElem = WcmXMLUtil.getChildElement(settingElem, "verserid");
          if (vsIdElem != null)
          {
             WcmXMLUtil.setElementText(vsIdElem, objectVsId);
          }
          else
          {
             doc.createChildElement(settingElem, "verserid", objectVsId);
          }

        }
    }

    /**
     * Same as the full version, without an object store name.
     * @param refDefId the ID of the associated component.
     * @param settingName what component setting to set. It should be one of the SETTING_
     * static values.
     * @param objectId the ID of the object.
     * @param objectName the name of the object.
     * @param objectVsId the ID of a specific version.
     * @throws Exception
     */
    public void setReferenceSetting(String refDefId, String settingName, String objectId, String objectName, String objectVsId) throws Exception
    {
        // Passing null here keeps any objectstore element from an earlier call.
        setReferenceSetting(refDefId, settingName, null, objectId, objectName, objectVsId);
    }
    /**
     * Sets up a new component element with default values.
     */
    public void addDefaultReferenceSettings(Element refDefElement, String editMode) throws Exception
    {
        // Default settings are appended without checking for existing ones, so calling this twice
        // on the same element duplicates them.
        doc.createChildElement(refDefElement, SETTING_SELECT_ENABLE, VALUE_TRUE);
        // startingfolder starts empty. setReferenceSetting later fills it with id and name
        // children.
        doc.createChildElement(refDefElement, SETTING_STARTING_FOLDER);
        int type = getReferenceDefinitionType(refDefElement);
        if(type == WCM_TYPE_TEXT)
        {
            doc.createChildElement(refDefElement, SETTING_EDIT_ENABLE, VALUE_TRUE);
            doc.createChildElement(refDefElement, SETTING_EDIT_MODE, editMode);
        }
        else
        {
            String value = VALUE_TRUE;
            String isChoiceList = XMLNodeUtil.getChildNodeText(refDefElement, "ischoicelist");

            // Page and section components, and choice lists (ischoicelist "1"), start with
            // createenable "0". All other non-text components start with "1".
            if(type == WCM_TYPE_PAGE || type == WCM_TYPE_SECTION || isChoiceList.equals(VALUE_TRUE))
        {
            value = VALUE_FALSE;
        }

            doc.createChildElement(refDefElement, SETTING_CREATE_ENABLE, value);
            doc.createChildElement(refDefElement, SETTING_ENTRY_TEMPLATE);
        }
    }

    public Node getReferenceDefinition(String refDefId) throws Exception
    {
        // The path is relative to the document element. The definition returned is the one whose
        // id child text equals refDefId.
        ArrayList refDefList= XMLNodeUtil.getSelectNodeList(doc.getThis().getDocumentElement(), REFERENCE_DEF_PATH);
        return XMLNodeUtil.getChildNodeWithValue(refDefList, "id", refDefId);
    }
    /**
     * Maps a definition's validwcmtype values to one of the WCM_TYPE_ constants. Values are
     * compared as exact strings built with String.valueOf, so " 3004" or "03004" would not match.
     * The checks run in a fixed order and the first matching branch wins. For example, {"1",
     * "3004"} gives WCM_TYPE_TEXT (2) and {"1", "3007"} gives WCM_TYPE_DOCUMENT (4). {"3006",
     * "3007"} gives WCM_TYPE_SECTION (3) because 3006 is tested before 3007, and {"3007"} alone
     * gives WCM_TYPE_PAGE (6). An empty list, or one that matches no branch, falls back to
     * WCM_TYPE_IMAGE.
     */
    public static int getReferenceDefinitionType(Node refDefNode) throws Exception
    {
        List wcmValidTypeNodeList = XMLNodeUtil.getSelectNodeList(refDefNode, VALID_WCM_TYPE_PATH);
        List typeList = new ArrayList(wcmValidTypeNodeList.size());

        for(int i=0; i< wcmValidTypeNodeList.size(); i++)
        {
            Node wcmValidTypeNode = (Node)wcmValidTypeNodeList.get(i);
            String wcmValidType   = XMLNodeUtil.getNodeText(wcmValidTypeNode);

            typeList.add(wcmValidType);
        }

        int type = WCM_TYPE_IMAGE;

        // When "1" is present none of the later branches are consulted, so a list holding "1" and
        // "3005" stays WCM_TYPE_IMAGE.
        if(typeList.contains(String.valueOf(WCM_TYPE_IMAGE)))
        {
           //an image component may also accept other object classes
           if(typeList.contains(String.valueOf(3004)))
           {
               type = WCM_TYPE_TEXT;
           }
           else if( typeList.contains( String.valueOf(3006)) ||
                    typeList.contains( String.valueOf(3007))
                   )
           {
               type = WCM_TYPE_DOCUMENT;
           }
        }
        else if(typeList.contains( String.valueOf(3006)))
        {
            type = WCM_TYPE_SECTION;
        }
        else if(typeList.contains( String.valueOf(3005)))
        {
            type = WCM_TYPE_SECTION;
        }
        else if(    typeList.contains( String.valueOf(3050)) ||
                    typeList.contains( String.valueOf(3053)) ||
                    typeList.contains( String.valueOf(3051)) ||
                    typeList.contains( String.valueOf(3054)) ||
                    typeList.contains( String.valueOf(3052))
                  )
        {
            type = WCM_TYPE_FOLDER;
        }
        else if(typeList.contains( String.valueOf(3007)))
        {
            type = WCM_TYPE_PAGE;
        }

        return type;
    }

    /**
     * Returns the top-level referencedefinitions node, creating it if necessary.
     * @return the referencedefinitions node, or null if there is no document or entry template
     */
    public Node getReferenceDefinitionsNode() throws Exception
    {
        // This getter can add to the document. When no referencedefinitions element exists but an
        // entry template does, an empty one is created under the entry template. It returns null
        // only when there is no document or no entry template. The search covers the whole
        // document at any depth, and if several elements exist the first in document order is
        // used.
        if (doc == null) return null;

        NodeList refdefsNodeList = doc.getThis().getElementsByTagName("referencedefinitions");
        Node refDefsNode = null;

        if(refdefsNodeList == null || refdefsNodeList.getLength() == 0)
        {
            // Add node if necessary.
            Element root = getEntryTemplate();
            if (root != null)
                refDefsNode = doc.createChildElement(root, "referencedefinitions");
        }
        else
        {
            refDefsNode = refdefsNodeList.item(0);
        }

        return refDefsNode;
    }

    public void setLayout(String layoutId, String layoutName, String vsId) throws Exception
   {
       // A null layoutId with an existing layout removes the layout and also the first
       // referencedefinitions element, so all component definitions go with it. That element is
       // removed from the layout's parent, so it must be a sibling of the layout or removeChild
       // throws a DOMException. A null layoutId with no layout does nothing.
       Node layoutNode = getLayout();

       if(layoutNode != null)
       {
          if (layoutId == null)
          {
            Node parentNode = layoutNode.getParentNode();
            parentNode.removeChild(layoutNode);

            NodeList refDefsNodeList = doc.getThis().getElementsByTagName("referencedefinitions");
            if (refDefsNodeList != null && refDefsNodeList.getLength() > 0)
               parentNode.removeChild(refDefsNodeList.item(0));
          }
          else
          {
              // All three children are overwritten from the arguments.
              Node workingNode = XMLNodeUtil.getChildNode(layoutNode, "id");
              XMLNodeUtil.setNodeText(workingNode, layoutId);
              workingNode = XMLNodeUtil.getChildNode(layoutNode, "name");
              XMLNodeUtil.setNodeText(workingNode, layoutName);
              workingNode = XMLNodeUtil.getChildNode(layoutNode, "verserid");
              XMLNodeUtil.setNodeText(workingNode, vsId);
          }
       }
       else if (layoutId != null)
       {
           // A new layout is created under the entry template, with children in the order id,
           // name, verserid.
           Element layoutElement = doc.createChildElement(getEntryTemplate(), ELEM_LAYOUT);
           doc.createChildElement(layoutElement, "id", layoutId);
           doc.createChildElement(layoutElement, "name", layoutName);
           doc.createChildElement(layoutElement, "verserid", vsId);
       }
   }

    /**
     * Set the site name and ID of this content element
     * @param siteId
     * @param siteName
     * @throws Exception
     */
   public void setSite(String siteId, String siteName) throws Exception
    {
        Node siteNode = getSite();

        if(siteNode == null)
        {
            Element siteElement = doc.createChildElement(getEntryTemplate(), ELEM_SITE);
            doc.createChildElement(siteElement, "name", siteName);
            doc.createChildElement(siteElement, "id", siteId);
        }
        else
        {
            Node idNode = XMLNodeUtil.getChildNode(siteNode, "id");
            XMLNodeUtil.setNodeText(idNode, siteId);

            Node nameNode = XMLNodeUtil.getChildNode(siteNode, "name");
            XMLNodeUtil.setNodeText(nameNode, siteName);
        }
    }

    public String getSiteName() throws Exception
    {
        Node siteNode = getSite();

        if(siteNode != null)
        {
            return XMLNodeUtil.getChildNodeText(siteNode, "name");
        }
        return null;
    }
    public String getSiteId() throws Exception
    {
        Node siteNode = getSite();

        if(siteNode != null)
        {
            return XMLNodeUtil.getChildNodeText(siteNode, "id");
        }
        return null;
    }

   public Node getLayout() throws Exception
   {
       Node layoutNode       = null;
       // Searches the whole document at any depth. item(0) on an empty NodeList returns null, so a
       // document without a layout element yields null.
       NodeList layoutNodeList  = doc.getThis().getElementsByTagName(ELEM_LAYOUT);

       if(layoutNodeList != null)
       {
           layoutNode       = layoutNodeList.item(0);
       }

       return layoutNode;
   }

   public String getLayoutId() throws Exception
   {
       Node layoutNode = getLayout();
       if(layoutNode != null)
       {
          return XMLNodeUtil.getChildNodeText(layoutNode, "id");
       }

       return null;
   }

    public String getLayoutVsId() throws Exception
    {
        Node layoutNode = getLayout();
        if(layoutNode != null)
        {
          return XMLNodeUtil.getChildNodeText(layoutNode, "verserid");
        }

        return null;
    }

   public String getLayoutName() throws Exception
    {
        Node layoutNode = getLayout();
        if(layoutNode != null)
        {
           return XMLNodeUtil.getChildNodeText(layoutNode, "name");
        }

        return null;
    }

    /**
     * Sets the object value to be inserted for the component placeholder.
     * <p>
     * If there is an existing value node under the reference value, it will be
     * deleted and replaced by the new value.
     *
     * @param refDefId the ID of the associated component definition.
     * @param refDataType a value found in the REFERENCE_VALUE_DATATYPE_ static values
     * @param objectStoreName optional name to specify the object store the ID references
     * @param objectId an ID value to use of the reference value
     * @param vsId an optional version series ID to use
     * @param objectName an optional human readable name of the value.
     * @param objectType The type of object this reference value references
     * @param isTemplateValue States whether this reference value is a template value
     * @throws Exception
     *
     */
    public void setReferenceValue(  String refDefId, String refDataType,
                                    String objectStoreName, String objectId, String vsId, String objectName, int objectType,
                                    boolean isTemplateValue
                                  ) throws Exception
    {
        // Use the existing elements if they are there.
        Element refDefElement = (Element)getReferenceDefinition(refDefId);
        // The definition must already hold a referencevalue child. This method adds type, datatype
        // and value under it but never creates it.
        Element refValueElement = WcmXMLUtil.getChildElement(refDefElement, "referencevalue");

        Element refValType = WcmXMLUtil.getChildElement(refValueElement, "type");
        int refDefType = getReferenceDefinitionType(refDefElement);
        // The stored type comes from the definition's validwcmtypes, not from objectType.
        // objectType is written separately as the objecttype child.
        String refValueType = getReferenceValueType(refDefType);

        if (refValType == null)
          doc.createChildElement(refValueElement, "type", refValueType);
        else
          WcmXMLUtil.setElementText(refValType, refValueType);

        Element refValDatatype = WcmXMLUtil.getChildElement(refValueElement, "datatype");
        if (refValDatatype == null)
          doc.createChildElement(refValueElement, "datatype", refDataType);
        else
          WcmXMLUtil.setElementText(refValDatatype, refDataType);

        // Replace any existing value.
        Element refValValue = WcmXMLUtil.getChildElement(refValueElement, "value");
        // The old value is dropped whole, so a previous objectstore or verserid does not survive.
        // The new value is appended after the other children.
        if (refValValue != null)
          refValueElement.removeChild(refValValue);

        refValValue = doc.createChildElement(refValueElement, "value");

        if (objectStoreName != null) {
          Element objectStore = doc.createChildElement(refValValue, "objectstore");
          doc.createChildElement(objectStore, "name", objectStoreName);
        }
        doc.createChildElement(refValValue, "id", objectId);
        doc.createChildElement(refValValue, "objecttype", String.valueOf(objectType));
        if(objectName != null)
        {
           doc.createChildElement(refValValue, "name", objectName);
        }

        if(vsId != null)
        {
            doc.createChildElement(refValValue, "verserid", vsId);
        }

        //clear the layout value and CR value flags
        Node isLayoutValueNode = XMLNodeUtil.getChildNode(refValueElement,"islayoutvalue");
        XMLNodeUtil.setNodeText(isLayoutValueNode, VALUE_FALSE);

        Node isCRValueNode = XMLNodeUtil.getChildNode(refValueElement,"iscrvalue");
        XMLNodeUtil.setNodeText(isCRValueNode, VALUE_FALSE);
        //is template value
        {
            // isTemplateValue is the only flag created when missing. islayoutvalue and iscrvalue
            // are not created here.
            Node isTemplateValueNode = XMLNodeUtil.getChildNode(refValueElement,ELEM_IS_TEMPLATE_VALUE);

            if(isTemplateValueNode == null)
            {
                doc.createChildElement(refValueElement, ELEM_IS_TEMPLATE_VALUE, isTemplateValue?VALUE_TRUE:VALUE_FALSE);
            }
            else
            {
                XMLNodeUtil.setNodeText(isTemplateValueNode, isTemplateValue?VALUE_TRUE:VALUE_FALSE);
            }
        }
    }

   /* Sets the value to be inserted for the text class component placeholder.
    * If the text is null or empty, no value node is added, which clears an existing value.
    *
    * @param refDefId the ID of the associated component definition.
    * @param textValue an String value to use for this reference value
    * @param isTemplateValue States whether this reference value is a template value
    * @throws Exception
    *
    */
   public void setReferenceValue(String refDefId, String textValue, boolean isTemplateValue) throws Exception
   {
        // Use the existing elements if they are there.
        Element refDefElement = (Element)getReferenceDefinition(refDefId);
        Element refValueElement = WcmXMLUtil.getChildElement(refDefElement, "referencevalue");

        Element refValType = WcmXMLUtil.getChildElement(refValueElement, "type");
        if (refValType == null)
          doc.createChildElement(refValueElement, "type", Integer.toString(3));
        else
          WcmXMLUtil.setElementText(refValType, Integer.toString(3));

        Element refValDatatype = WcmXMLUtil.getChildElement(refValueElement, "datatype");
        if (refValDatatype == null)
          doc.createChildElement(refValueElement, "datatype", REFERENCE_VALUE_DATATYPE_STRING);
        else
          WcmXMLUtil.setElementText(refValDatatype, REFERENCE_VALUE_DATATYPE_STRING);

        // Replace any existing value.
        Element refValValue = WcmXMLUtil.getChildElement(refValueElement, "value");
        if (refValValue != null)
          refValueElement.removeChild(refValValue);
        // Null or empty text leaves no value element at all, so getReferenceValueTextValue returns
        // null afterwards, not an empty string.
        if (textValue != null && textValue.length() > 0)
          doc.createCDATAChildElement(refValueElement, "value", textValue);

        //clear the layout value and CR value flags
        Node isLayoutValueNode = XMLNodeUtil.getChildNode(refValueElement,"islayoutvalue");
        XMLNodeUtil.setNodeText(isLayoutValueNode, VALUE_FALSE);

        Node isCRValueNode = XMLNodeUtil.getChildNode(refValueElement,"iscrvalue");
        XMLNodeUtil.setNodeText(isCRValueNode, VALUE_FALSE);

        //is template value
        {
            Node isTemplateValueNode = XMLNodeUtil.getChildNode(refValueElement,ELEM_IS_TEMPLATE_VALUE);

            if(isTemplateValueNode == null)
            {
                doc.createChildElement(refValueElement, ELEM_IS_TEMPLATE_VALUE, isTemplateValue?VALUE_TRUE:VALUE_FALSE);
            }
            else
            {
                XMLNodeUtil.setNodeText(isTemplateValueNode, isTemplateValue?VALUE_TRUE:VALUE_FALSE);
            }
        }
   }

    public void clearReferenceValue(String refDefId) throws Exception
    {
        Node refDefNode = getReferenceDefinition(refDefId);
        Node refValueNode = XMLNodeUtil.getChildNode(refDefNode, "referencevalue");
        Node dataTypeNode = XMLNodeUtil.getChildNode(refValueNode, "datatype");
        Node typeNode = XMLNodeUtil.getChildNode(refValueNode, "type");
        Node isLayoutValueNode = XMLNodeUtil.getChildNode(refValueNode, "islayoutvalue");
        Node isCRValueNode = XMLNodeUtil.getChildNode(refValueNode, "iscrvalue");
        Node isTemplateValueNode = XMLNodeUtil.getChildNode(refValueNode, ELEM_IS_TEMPLATE_VALUE);

        Node valueNode = XMLNodeUtil.getChildNode(refValueNode, "value");

        // The empty shallow copy is appended before the old value is removed. The referencevalue
        // therefore keeps a value element, now empty and last among its children. This differs
        // from the text setReferenceValue, which leaves no value element for empty text.
        if (valueNode != null) {
          // Replace the existing value with an empty one
          refValueNode.appendChild(valueNode.cloneNode(false));
          refValueNode.removeChild(valueNode);
        }

        // After this, getReferenceValueDataType returns "0", which matches neither
        // REFERENCE_VALUE_DATATYPE_ constant.
        XMLNodeUtil.setNodeText(dataTypeNode, "0");
        XMLNodeUtil.setNodeText(typeNode, "0");
        XMLNodeUtil.setNodeText(isLayoutValueNode, "0");
        XMLNodeUtil.setNodeText(isCRValueNode, "0");
        XMLNodeUtil.setNodeText(isTemplateValueNode, "0");
    }

    /**
     * Turns a WCM_TYPE_ value into the referencevalue type string. Document and image give "2",
     * page and section give "1", and folder gives "4". Text, and any value not listed, gives "3".
     * The text overload of setReferenceValue writes "3" directly, which agrees with the text case
     * here.
     */
    private String getReferenceValueType(int refDefType) throws Exception
    {
        String retVal = String.valueOf(3);

        switch (refDefType)
        {
           case WCM_TYPE_DOCUMENT:
           case WCM_TYPE_IMAGE:
              retVal = String.valueOf(2);
              break;
           case WCM_TYPE_PAGE:
           case WCM_TYPE_SECTION:
              retVal = String.valueOf(1);
              break;
           case WCM_TYPE_FOLDER:
              retVal = String.valueOf(4);
              break;
           case WCM_TYPE_TEXT:
              break;  // Already set.
        }

        return retVal;
    }

    /*
     * Gets the MIME type for this WCM Entry Template.
     * This method only supports WCM Entry Templates
     *<ul>
     *<li>page</li>
     *<li>section</li>
     *<li>localsection</li>
     *<li>convertforwebpage</li>
     *<li>convertforwebsection</li>
     *<li>convertforwebtext</li>
     *</ul>
     *<ul> These mime types are supported by this utility class.
     *<li>{@link #PAGE_MIME_TYPE}</li>
     *<br><li>{@link #SECTION_MIME_TYPE}</li>
     *<br><li>{@link #LOCAL_SECTION_MIME_TYPE}</li>
     *<br><li>{@link #CFW_PAGE_MIME_TYPE}</li>
     *<br><li>{@link #CFW_SECTION_MIME_TYPE}</li>
     *<br><li>{@link #CFW_TEXT_MIME_TYPE}</li>
     *</ul>
     */
    public String getMimeType() throws Exception
    {
        // Type names are compared case-insensitively, and getTypeName must not return null here.
        // Any other type name gets the generic entry template MIME type. This method never returns
        // WCM_PAGE_MIME_TYPE or WCM_SECTION_MIME_TYPE.
        String typeName = getTypeName();
        String mimeType = null;

           if(typeName.equalsIgnoreCase(TYPE_PAGE))
           {
               mimeType  = PAGE_MIME_TYPE;
           }
           else if(typeName.equalsIgnoreCase( TYPE_SECTION))
           {
               mimeType = SECTION_MIME_TYPE;
           }
           else if(typeName.equalsIgnoreCase(TYPE_LOCAL_SECTION))
           {
               mimeType = LOCAL_SECTION_MIME_TYPE;
           }
           else if(typeName.equalsIgnoreCase(TYPE_CFW_PAGE))
           {
               mimeType =  CFW_PAGE_MIME_TYPE;
           }
           else if(typeName.equalsIgnoreCase(TYPE_CFW_SECTION))
           {
               mimeType =  CFW_SECTION_MIME_TYPE;
           }
           else if(typeName.equalsIgnoreCase(TYPE_CFW_TEXT))
           {
               mimeType =  CFW_TEXT_MIME_TYPE;
           }
           else
           {
               mimeType = "application/x-filenet-entrytemplate";
           }

        return mimeType;
    }

    /**
     * Gets the Document permissions for this WCM Entry Template. This is the same as calling getPermissionsNormalized("document"),
     * @return Permissions xml for a Document object type.
     * @throws Exception
     * @see {@link WcmEntryTemplate#getPermissionsNormalized(String)}
     */
    public Document getPermissionsNormalized() throws Exception
    {
        return getPermissionsNormalized("document");
    }

   /**
    * Returns the properties retrieved by calling {@link com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate#getPropertiesNormalized(List, Document, boolean)}
    * and removes the value of the categories property if the value doesn't contain any folders.
    *
    * @param propDescsList
    * @param propertiesXML
    * @param condensed
    * @return the properties of object to be set.
    * @throws Exception
    */
    public Document getPropertiesNormalized(List propDescsList, Document propertiesXML, boolean condensed) throws Exception
    {
        if(propertiesXML != null)
        {
            ArrayList propertyNodeList  = XMLNodeUtil.getSelectNodeList(propertiesXML, "response/objectset/document/properties/property");

            if(propertyNodeList.size() > 0)
            {
                // Finds the property by its symname. If the value text contains no "<folder>"
                // element, the value child is removed. This edits propertiesXML itself before the
                // base class reads it. A null value text leaves the value in place, while an empty
                // one is removed.
                Node categoriesNode  = XMLNodeUtil.getChildNodeWithValue(propertyNodeList, "symname", "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");


                if(categoriesNode != null)
                {
                    Node value    = XMLNodeUtil.getChildNode(categoriesNode, "value");
                    String valueText  = XMLNodeUtil.getCDATANodeText(value);

                    //value holds no folder, remove it
                    if(valueText != null && valueText.indexOf("<folder>") < 0)
                    {
                       categoriesNode.removeChild(value);
                    }
                }

            }
        }

        return super.getPropertiesNormalized(propDescsList, propertiesXML, condensed);
    }


    /**
     * Gets the xml describing all the properties for this object's class and default properties, using the specified type name.
     * CFW Entry Templates and WCM Entry Templates will have special properties pertaining to them.
     * @param wcdp
     * @return an XML document containing the information for all properties of this object type.
     * @throws Exception
     */
    public Document getPropDescsXML(WebContentDataProvider wcdp, String objectStoreName, String classId, String type) throws Exception
    {
        return getPropDescsXML(wcdp.getController().getClientLocale(), wcdp, objectStoreName, classId, type);
    }

    /**
     * Gets the xml describing all the properties for this object's class and default properties, using the specified type name.
     * CFW Entry Templates and WCM Entry Templates will have special properties pertaining to them.
     * @param wcdp
     * @return an XML document containing the information for all properties of this object type.
     * @throws Exception
     */
    public Document getPropDescsXML(Locale locale, WebContentDataProvider wcdp, String objectStoreName, String classId, String type) throws Exception
    {
        Document docPropDescs;
        List specialPropDescs = null;

        // Local sections use a fixed property description document from SpecialProperties, so adp,
        // objectStoreName and classId are not consulted for them. type is compared
        // case-insensitively and must not be null.
        if(type.equalsIgnoreCase(TYPE_LOCAL_SECTION))
        {
            docPropDescs = SpecialProperties.getLocalSectionPropdescsXML(locale);
        }
        else
        {
          docPropDescs = adp.getClassProperties(objectStoreName, classId, true);

          if(type.equalsIgnoreCase(TYPE_PAGE))
          {
              specialPropDescs = SpecialProperties.getPagePropdescsNodes(locale);
          }
          else if(type.equalsIgnoreCase(TYPE_SECTION))
          {
              specialPropDescs = SpecialProperties.getSectionPropdescsNodes(locale);
          }
          else if(type.equalsIgnoreCase(TYPE_CFW_PAGE))
          {
              specialPropDescs = SpecialProperties.getCFWPagePropdescsNodes(locale, wcdp, objectStoreName, false);
          }
          else if(type.equalsIgnoreCase(TYPE_CFW_SECTION))
          {
              specialPropDescs = SpecialProperties.getCFWSectionPropdescsNodes(locale, wcdp, objectStoreName, false);
          }
          else if(type.equalsIgnoreCase(TYPE_CFW_TEXT))
          {
              specialPropDescs = SpecialProperties.getCFWTextPropdescsNodes(locale, wcdp, objectStoreName, false);
          }

          // Type names other than the five listed add no special properties, and the class
          // document is returned without cloning.
          if(specialPropDescs != null)
          {
             // Cloning first leaves the document returned by getClassProperties unchanged, and the
             // special properties go into the copy only.
             docPropDescs = (Document)docPropDescs.cloneNode(true);

             Node propDescs =  XMLNodeUtil.getSelectNode(docPropDescs.getDocumentElement(), "objectset/objectstore/classdesc/propdescs");

             // When the propdescs path is missing, the special properties are dropped but the
             // clone is still returned.
             if(propDescs != null)
             {
                 for(int i=0; i<specialPropDescs.size(); i++)
                 {
                     Node propDescNode = (Node)specialPropDescs.get(i);

                     String id = XMLNodeUtil.getChildNodeText(propDescNode, "id");

                     //for this property, clear the propdef value
                     if(id.equals("{59b5cb00-4d57-11d9-9669-0800200c9a66}"))
                     {
                         Node propDefNode = XMLNodeUtil.getChildNode(propDescNode, "propdef");
                         // The propdef is set on the node from specialPropDescs before import, so
                         // that source node changes too.
                         XMLNodeUtil.setNodeText(propDefNode, "0");

                     }

                     Node newNode  = docPropDescs.importNode(propDescNode, true);
                     propDescs.appendChild(newNode);
                 }

                 //make the expiration and release date properties visible for pages
                 if(type.equalsIgnoreCase(TYPE_PAGE) || type.equalsIgnoreCase(TYPE_CFW_PAGE))
                 {
                    // Runs after the special properties were appended, so the lookup sees them as
                    // well as the class properties.
                    ArrayList propNodeList  = XMLNodeUtil.getSelectNodeList(propDescs, "propdesc");
                    Node propNode  = XMLNodeUtil.getChildNodeWithValue(propNodeList, "symname", "WcmExpirationDate");
                    Node isHiddenNode = XMLNodeUtil.getChildNode(propNode, "ishidden");
                    XMLNodeUtil.setNodeText(isHiddenNode, "0");

                    propNode  = XMLNodeUtil.getChildNodeWithValue(propNodeList, "symname", "WcmReleaseDate");
                    isHiddenNode = XMLNodeUtil.getChildNode(propNode, "ishidden");
                    XMLNodeUtil.setNodeText(isHiddenNode, "0");
                 }


             }
          }
        }

        return docPropDescs;
    }
    /**
     * Gets the xml describing all the properties for this object's class and default properties, using the type name of this entrytemplate.
     * CFW Entry Templates and WCM Entry Templates will have special properties pertaining to them.
     * @param wcdp
     * @return an XML document containing the information for all properties of this object type.
     * @throws Exception
     */
    public Document getPropDescsXML(WebContentDataProvider wcdp, String objectStoreName, String classId) throws Exception
    {
        return getPropDescsXML(wcdp.getController().getClientLocale(), wcdp, objectStoreName, classId, getTypeName());
     }

    public Document getPropDescsXML(Locale locale, WebContentDataProvider wcdp, String objectStoreName, String classId) throws Exception
    {
        return getPropDescsXML(locale, wcdp, objectStoreName, classId, getTypeName());
     }


    /**
     * getPermissionsNormalized() above passes the same "document" name.
     */
    protected String getObjectTypeName() throws Exception
    {
         return "document";
    }

   /**
    * Sets the DocumentElement for how this entrytemplate is represented in its exported format.
    * @param newDocumentXML
    */
    public void setDocumentElement(Document newDocumentXML)
    {
        // All later lookups work on the new document. Nodes fetched earlier still belong to the
        // old one and must be imported before being inserted here.
        doc = new WcmDocumentImpl(newDocumentXML);
    }

    private Node getSite() throws Exception
    {
      Node siteNode = null;
      // Takes the first site element anywhere in the document. item(0) gives null when there is
      // none.
      NodeList siteNodeList = doc.getThis().getElementsByTagName(ELEM_SITE);

      if (siteNodeList != null)
      {
         siteNode = siteNodeList.item(0);
      }

      return siteNode;
    }

}
