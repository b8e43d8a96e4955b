/*
 * Checks and merges the reference definitions held in a WebContentEntryTemplate. The validate
 * methods walk the template's referencedefinition children and collect WcmException objects,
 * rather than throwing them, for required definitions without a value, deciding requiredness with
 * isRequired and presence with isValueSet. The four-argument form also compares the number of
 * distinct referenced object ids with an assigned-objects result. validateComponentReferences and
 * validateReferenceValues instead rewrite the template's DOM from a reference-definitions document
 * and a reference-values document. They keep the template's own settings through
 * copyReferenceDefinitionSettings, replace values through importComponentReferencesValue, and
 * return the ids they added or changed.
 */
package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *Validates Reference Definition and Values.
 */
public class ReferenceDefinitionValidator
{
	/**
	 * Message for a required definition with no value; {0} receives the text of the definition's
	 * name child.
	 */
	private static WcmString wsValueNotSet=
		new WcmString("server.ReferenceDefinitionValidator.valueNotSet",
		"Reference definition [{0}] is required to have a value.");
	/**
	 * Message for the access check in the four-argument validator; it has no placeholder, so
	 * toString is called with the locale only.
	 */
	private static WcmString wsCannotAccessValue=
		new WcmString("server.ReferenceDefinitionValidator.cannotAccessValue",
		"You do not have access to one or more referenced value(s).");
    /**
     * Evaluated from the document element of a reference-definitions document, so that element is
     * expected to be the parent of objectset.
     */
    private static String REFERENCE_DEFINITION_PATH="objectset/objectstore/site/referencedefinitions/referencedefinition";

    /**
	 * Perform validation on all reference definitions in the entry template.
	 * @param entryTemplate Entry template.
     * @return List of Exceptions
	 */
	public static List validateReferenceDefinitionValue(WebContentEntryTemplate entryTemplate) throws Exception
	{
        // Uses the JVM default locale for message text; unlike the role-based overloads,
        // requiredness here also depends on the select, edit and create flags.
        return validateReferenceDefinitionValue(Locale.getDefault(), entryTemplate);
	}
	
	/**
	 * Perform validation on all reference definitions in the entry template based on the roles.
	 * @param entryTemplate Entry template.
	 * @param accessRoles Set of roles for the current user to check IsRequired.
	 * @return List of Exceptions
	 */
	public static List validateReferenceDefinitionValue(WebContentEntryTemplate entryTemplate, Set accessRoles) throws Exception
	{
		// Passes no assigned-objects document, so only the required-value check runs and the
		// access count check is skipped.
		return validateReferenceDefinitionValue(Locale.getDefault(), entryTemplate, accessRoles, null);
	}

    /**
     * Perform validation on all reference definitions in the entry template
     * @param locale
     * @param entryTemplate Entry template.
     * @return List of Exceptions
     */
    public static List validateReferenceDefinitionValue(Locale locale, WebContentEntryTemplate entryTemplate) throws Exception
    {
        // Errors are collected and returned, not thrown, so an empty list means every definition
        // passed.
        List errorList = new ArrayList();

        Node refDefsNode = entryTemplate.getReferenceDefinitionsNode();
        List refDefNodeList = XMLNodeUtil.getChildList(refDefsNode, "referencedefinition");

        // The flags start at "0" so a flag that is not read for a definition counts as disabled.
        String selectEnable = "0";
        String editEnable = "0";
        String createEnable = "0";

        boolean required = false;
        for(int i=0; i<refDefNodeList.size(); i++)
        {
            Node refDefNode = (Node) refDefNodeList.get(i);
            // Type 2 definitions are read for editenable and every other type for createenable, so
            // only one of the two flags is read per definition.
            int refDefType = WebContentEntryTemplate.getReferenceDefinitionType(refDefNode);
            selectEnable = XMLNodeUtil.getChildNodeText(refDefNode, "selectenable");
            if(refDefType == 2)
            {
                editEnable = XMLNodeUtil.getChildNodeText(refDefNode, "editenable");
            }
            else
            {
                createEnable = XMLNodeUtil.getChildNodeText(refDefNode, "createenable");
            }

            // A definition is only checked when the user can neither select, edit nor create a
            // value; passing null roles makes isRequired depend on allownullvalue alone.
            if(selectEnable.equals("0") && editEnable.equals("0") && createEnable.equals("0"))
            {
                required = isRequired(refDefNode, null);
            }

            if(required && !isValueSet(refDefNode))
            {
                String refDefName = XMLNodeUtil.getChildNodeText(refDefNode, "name");
                errorList.add(new WcmException("server.ReferenceDefinitionValidator.valueNotSetError",
                        "{0}", wsValueNotSet.toString(locale, refDefName)));
            }

            // Resetting is needed because only one of editEnable and createEnable is read per
            // definition: if definition A of type 2 had editenable "1" and definition B of type 1
            // had createenable "0" and selectenable "0", B would still see editEnable "1" without
            // the reset and skip its required check.
            editEnable = "0";
            createEnable = "0";
            required = false;
        }

        return errorList;

    }

	/**
	 * Perform validation on all reference definitions in the entry template based on the roles.
	 * @param locale
	 * @param entryTemplate Entry template.
	 * @param accessRoles Set of roles for the current user to check IsRequired.
	 * @return List of Exceptions
	 */
	public static List validateReferenceDefinitionValue(Locale locale, WebContentEntryTemplate entryTemplate, Set accessRoles) throws Exception
	{
		// Delegates without an assigned-objects document, so no access check runs.
		return validateReferenceDefinitionValue(locale, entryTemplate, accessRoles, null);
	}

    /**
     * Runs the role-based required check on every definition and, when assignedObjectXML is given,
     * checks that the user could read every referenced object by comparing the number of distinct
     * object ids held in non-string values with the objectset count in assignedObjectXML.
     */
    public static List validateReferenceDefinitionValue(Locale locale, WebContentEntryTemplate entryTemplate, Set accessRoles, Document assignedObjectXML) throws Exception
    {
        List errorList = new ArrayList();
	
	    Node currentRefDefsNode = entryTemplate.getReferenceDefinitionsNode();
        List refDefNodeList = XMLNodeUtil.getChildList(currentRefDefsNode, "referencedefinition");

        // A set, so definitions pointing at the same object count it once: values X, X and Y give
        // two ids.
        Set assignedObjectSet = new HashSet();

		int size = refDefNodeList.size();
    	for(int i=0; i<size; i++)
    	{
    		Node refDefNode = (Node)refDefNodeList.get(i);

            // Unlike the two-argument form, the select, edit and create flags are not consulted
            // here; requiredness comes from allownullvalue and the roles alone.
            if(isRequired(refDefNode, accessRoles) && !isValueSet(refDefNode))
            {
                String refDefName = XMLNodeUtil.getChildNodeText(refDefNode, "name");
    			errorList.add(new WcmException("server.ReferenceDefinitionValidator.valueNotSetError",
    					"{0}", wsValueNotSet.toString(locale, refDefName)));
            }

            if(assignedObjectXML != null)
            {
                Node refValueNode = XMLNodeUtil.getChildNode(refDefNode, "referencevalue");
                Node valueNode = XMLNodeUtil.getChildNode(refValueNode, "value");
                if(valueNode != null)
                {
                    Node dataTypeNode = XMLNodeUtil.getSelectNode(refDefNode, "referencevalue/datatype");
                    String dataType = XMLNodeUtil.getNodeText(dataTypeNode);
                    String value = null;
                    // String-typed values hold literal text rather than an object id, so value
                    // stays null and nothing is added to the set.
                    if(!dataType.equals(WebContentEntryTemplate.REFERENCE_VALUE_DATATYPE_STRING))
                    {
                        value = XMLNodeUtil.getChildNodeText(valueNode, "id");
                    }

                    if((value != null) && (value.length() > 0))
                        assignedObjectSet.add(value);
                }
            }
    	}

        int objectCount = assignedObjectSet.size();
        // The set can only be non-empty when assignedObjectXML was given, so the dereference below
        // is reached only with a document.
        if(objectCount > 0)
        {
            Node countNode = XMLNodeUtil.getSelectNode(assignedObjectXML.getDocumentElement(), "objectset/count");
            if(countNode != null)
            {
                // Integer.parseInt throws NumberFormatException if the count text is not a whole
                // number. Example: ids X and Y give objectCount 2; a count of 1 means one object
                // was not returned, so the access error is added.
                int count = Integer.parseInt(XMLNodeUtil.getNodeText(countNode));
                if(count != objectCount)
                {
                    // Inserted at index 0 so the access error comes before any missing-value
                    // errors.
                    errorList.add(0,
                                  new WcmException("server.ReferenceDefinitionValidator.permissionError",
                                  "{0}", wsCannotAccessValue.toString(locale)));
                }
            }
        }

        return errorList;
    }	

	/**
	 * Check if the reference definition is required based on the roles.
	 * @param refDefNode Reference definition node.
	 * @param accessRoles Set of roles for the current user.
	 * @return True if the reference definition is required for the current user.
	 */
	private static boolean isRequired(Node refDefNode, Set accessRoles) throws Exception
	{
		// A definition that disallows null values is required for every user, before any role is
		// examined.
		String allowNullValue = XMLNodeUtil.getChildNodeText(refDefNode, "allownullvalue");
		if(allowNullValue.equals("0"))
            return true;

		// With null roles and nulls allowed the result is false; otherwise the definition is
		// required when any role marked isrequired "1" has an id contained in accessRoles, and
		// roles with other isrequired values are ignored.
		if(accessRoles != null)
		{
			List roleNodeList = XMLNodeUtil.getSelectNodeList(refDefNode, "roles/role");
			for(int i=0; i<roleNodeList.size(); i++)
			{
				String isRequired = XMLNodeUtil.getChildNodeText((Node)roleNodeList.get(i), "isrequired");
				if(isRequired.equals("1"))
				{
					String roleId = XMLNodeUtil.getChildNodeText((Node)roleNodeList.get(i), "id");
					if(accessRoles.contains(roleId)) return true;
				}
			}
		}
        return false;
	}

    // A value counts as set when it comes from the layout, from the CR, or is a non-empty value.
    private static boolean isValueSet(Node refDefNode) throws Exception
    {
        // Layout-supplied and CR-supplied values are accepted without looking at the value node
        // itself.
        Node refValueNode = XMLNodeUtil.getChildNode(refDefNode, "referencevalue");
        String isLayoutValue = XMLNodeUtil.getChildNodeText(refValueNode, "islayoutvalue");
        if(isLayoutValue.equals("1"))
            return true;

        String isCRValue = XMLNodeUtil.getChildNodeText(refValueNode, "iscrvalue");
        if(isCRValue.equals("1"))
            return true;

        Node valueNode = XMLNodeUtil.getChildNode(refValueNode, "value");
        if(valueNode != null)
        {
            String value;
            Node dataTypeNode = XMLNodeUtil.getSelectNode(refDefNode, "referencevalue/datatype");
            String dataType = XMLNodeUtil.getNodeText(dataTypeNode);
            // String values are judged by the text of the value node and other types by the text
            // of its id child, so a value node with an empty id counts as unset.
            if(dataType.equals(WebContentEntryTemplate.REFERENCE_VALUE_DATATYPE_STRING))
                value = XMLNodeUtil.getNodeText(valueNode);
            else
                value = XMLNodeUtil.getChildNodeText(valueNode, "id");
            if((value != null) && (value.length() > 0))
                return true;
            return false;
        }
        return false;
    }

	/**
	 * This function is called when a component is dropped into a section. 
	 * It validates the new references and updates the entry template as necessary.
     * @param entryTemplate The entry template to update.
	 * 
	 * @throws Exception.
	 * @return A list of referencedefinition ID's that are new or changed.
	 */    
    public static List validateComponentReferences(WebContentEntryTemplate entryTemplate, Document refDefsXML, Document refValuesXML, String editMode) throws Exception 
    {
    	// getDocumentElement here returns the template's owner Document, used to import nodes from
    	// refDefsXML so they can be appended into the template.
    	Document entryTemplateDocument = entryTemplate.getDocumentElement();
        Node currentRefDefsNode = entryTemplate.getReferenceDefinitionsNode();
    	
    	Set refDefSet = new HashSet();
        List newItemsList = new ArrayList();
    	
    	// Taken before the merge so the cleanup loop below sees the template's original
    	// definitions.
    	List refDefNodeList = XMLNodeUtil.getChildList(currentRefDefsNode, "referencedefinition");
    	List newRefDefNodeList=XMLNodeUtil.getSelectNodeList(refDefsXML.getDocumentElement(), REFERENCE_DEFINITION_PATH);
    	// Maps definition id to its referencevalue node from refValuesXML, which supplies the
    	// value attached to each imported definition.
    	Map newRefValueMap = ReferenceUtil.getReferenceValueNodeMap(refValuesXML, false);
    	
    	int count = newRefDefNodeList.size();
    	for(int i=0; i<count; i++)
    	{
    		Node newRefDefNode = (Node)newRefDefNodeList.get(i);
    		String refDefId = XMLNodeUtil.getChildNodeText(newRefDefNode, "id");

    		Node refDefNode = entryTemplate.getReferenceDefinition(refDefId);
    		
    		// A definition the template lacks is imported as new, given its value and the default
    		// reference settings for editMode, and reported in the result.
    		if(refDefNode == null) 
    		{
                Node importedNode = entryTemplateDocument.importNode(newRefDefNode.cloneNode(true), true);
                importComponentReferencesValue(importedNode, (Node)newRefValueMap.get(refDefId));
                currentRefDefsNode.appendChild(importedNode);

                entryTemplate.addDefaultReferenceSettings((Element)importedNode, editMode);
                newItemsList.add(refDefId);
            }
    		else 
    		{
    			String dateLastModified = XMLNodeUtil.getChildNodeText(refDefNode, "datelastmodified");
                String newDateLastModified = XMLNodeUtil.getChildNodeText(newRefDefNode, "datelastmodified");
                // An existing definition is reported only when its datelastmodified text changed,
                // but it is replaced either way, so the template ends up holding the incoming
                // copy.
                if(!newDateLastModified.equals(dateLastModified))
    			    newItemsList.add(refDefId);
    			    
    			Node importedNode = entryTemplateDocument.importNode(newRefDefNode.cloneNode(true), true);
                // The template's own settings are copied onto the imported node before the value
                // is attached; the old node is then removed and the new one appended after the
                // other definitions.
                copyReferenceDefinitionSettings(refDefNode, importedNode);
                importComponentReferencesValue(importedNode, (Node)newRefValueMap.get(refDefId));
    			currentRefDefsNode.removeChild(refDefNode);
    			currentRefDefsNode.appendChild(importedNode);
    		}
			// Records every incoming id, new or existing, so the cleanup below keeps it.
			refDefSet.add(refDefId);
    	}
    	
    	for(int i=0; i<refDefNodeList.size(); i++)
    	{
    		Node refDefNode = (Node)refDefNodeList.get(i);
    		String refDefId = XMLNodeUtil.getChildNodeText(refDefNode, "id");
    		// Definitions absent from refDefsXML are dropped; replaced ones were already removed
    		// above and their ids are in refDefSet, so removeChild is not called twice on the same
    		// node.
    		if(!refDefSet.contains(refDefId))
    			currentRefDefsNode.removeChild(refDefNode);
    	}
    	return newItemsList;
    }

    /**
     * This function copies the settings from currentRefDefNode to the newRefDefNode.
     * @param currentRefDefNode Source node
     * @param newRefDefNode Destination node
     */

    private static void copyReferenceDefinitionSettings(Node currentRefDefNode, Node newRefDefNode) throws Exception
    {
        // importNode copies each setting into the destination's document and leaves the source
        // node in place; each copy is appended after the destination's existing children.
        Document doc = newRefDefNode.getOwnerDocument();
        Node settingNode;
        // selectenable is imported without a null check, while the remaining settings are copied
        // only when present.
        settingNode = XMLNodeUtil.getChildNode(currentRefDefNode, "selectenable");
        settingNode = doc.importNode(settingNode, true);
        newRefDefNode.appendChild(settingNode);

        settingNode = XMLNodeUtil.getChildNode(currentRefDefNode, "startingfolder");
        if(settingNode != null)
        {
            settingNode = doc.importNode(settingNode, true);
            newRefDefNode.appendChild(settingNode);
        }

        settingNode = XMLNodeUtil.getChildNode(currentRefDefNode, "editenable");
        if(settingNode != null)
        {
            settingNode = doc.importNode(settingNode, true);
            newRefDefNode.appendChild(settingNode);
        }

        settingNode = XMLNodeUtil.getChildNode(currentRefDefNode, "createenable");
        if(settingNode != null)
        {
            settingNode = doc.importNode(settingNode, true);
            newRefDefNode.appendChild(settingNode);
        }
        
        settingNode = XMLNodeUtil.getChildNode(currentRefDefNode, "entrytemplate");
        if(settingNode != null)
        {
            settingNode = doc.importNode(settingNode, true);
            newRefDefNode.appendChild(settingNode);
        }

        settingNode = XMLNodeUtil.getChildNode(currentRefDefNode, "roles");
        if(settingNode != null)
        {
            settingNode = doc.importNode(settingNode, true);
            newRefDefNode.appendChild(settingNode);
        }
        settingNode = XMLNodeUtil.getChildNode(currentRefDefNode, "editmode");
        if(settingNode != null)
        {
            settingNode = doc.importNode(settingNode, true);
            newRefDefNode.appendChild(settingNode);
        }
    }

    private static void importComponentReferencesValue(Node refDefNode, Node refValueNode) throws Exception
    {
        // Any referencevalue already in the definition is removed first, so the definition ends up
        // with only the one from refValuesXML.
        Node currentRefValueNode = XMLNodeUtil.getChildNode(refDefNode, "referencevalue");
        if(currentRefValueNode != null)
            refDefNode.removeChild(currentRefValueNode);

        currentRefValueNode = refDefNode.getOwnerDocument().importNode(refValueNode, true);
        refDefNode.appendChild(currentRefValueNode);
    }

    /**
     * If any part of the reference definitions have changed, 
     * the reference definition node in the entry template is replaced by the new one in refDefsXML.  This includes the reference value and these are 
     * taken from the refValuesXML.
     * @param entryTemplate The entry template to update.
     * @param refDefsXML Reference definition document.
     * @return A list of reference definition ID's that were changed.
     */    
    public static List validateReferenceValues(WebContentEntryTemplate entryTemplate, Document refDefsXML, Document refValuesXML) throws Exception 
    {
    	// Only definitions already in the template are handled; none are added or removed.
    	Node refDefsNode = entryTemplate.getReferenceDefinitionsNode();
    	List modifiedItemsList = new ArrayList();

    	Map newRefValueMap=ReferenceUtil.getReferenceValueNodeMap(refValuesXML, false);
    	List newRefDefNodeList = XMLNodeUtil.getSelectNodeList(refDefsXML.getDocumentElement(), REFERENCE_DEFINITION_PATH);

    	int count = newRefDefNodeList.size();
    	for(int i=0; i<count; i++)
    	{
    		Node newRefDefNode = (Node)newRefDefNodeList.get(i);
    		String refDefId = XMLNodeUtil.getChildNodeText(newRefDefNode, "id");

    		Node refDefNode = entryTemplate.getReferenceDefinition(refDefId);
    		
    		String dateLastModified = XMLNodeUtil.getChildNodeText(refDefNode, "datelastmodified");
    		String newDateLastModified = XMLNodeUtil.getChildNodeText(newRefDefNode, "datelastmodified");
    		// An unchanged datelastmodified leaves the template node untouched, including its
    		// value.
    		if(!dateLastModified.equals(newDateLastModified))
    		{
                Node newRefValueNode=(Node)newRefValueMap.get(refDefId);
                newRefDefNode=entryTemplate.getDocumentElement().importNode(newRefDefNode.cloneNode(true), true);

                copyReferenceDefinitionSettings(refDefNode, newRefDefNode);
                importComponentReferencesValue(newRefDefNode, newRefValueNode);

    			// insertBefore followed by removeChild puts the replacement at the old node's
    			// position, unlike validateComponentReferences, which appends at the end.
    			refDefsNode.insertBefore(newRefDefNode, refDefNode);
    			refDefsNode.removeChild(refDefNode);
                modifiedItemsList.add(refDefId);
    		}	
    	}
        // Ids are listed in the order their definitions appear in refDefsXML.
        return modifiedItemsList;
    } 
}
