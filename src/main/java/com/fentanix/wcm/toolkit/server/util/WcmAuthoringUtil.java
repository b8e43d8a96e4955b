package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.SecurityGrantee;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>
 * com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil
 * </code> provides a series
 * of methods to manipulate the XML documents used by WcmAuthoringDataProvider.
 * 
 */
public class WcmAuthoringUtil extends WcmModule {

	private static final String sName = "WcmAuthoringUtil";

	public WcmAuthoringUtil() throws Exception {
		super();
		setName(sName);
	}

	public static NodeList getPropertiesNodeList(Document properties) throws Exception {

		if (properties == null) {
			throw new WcmException("toolkit.WcmAuthoringUtil.InvalidParameterList", "Invalid parameter list.");
		}

		// Select all property nodes
		// <property>
		// <richtext/>
		// <ishidden/>
		// <id>{9D7819DE-8561-4E61-94F3-E88BAC906BEC}</id>
		// <order/>
		// <name>Alternate Display Name</name>
		// <readonly/>
		// <hidden/>
		// <length>0</length>
		// <symname>F_DisplayName</symname>
		// <type>0</type>
		// <value>My Document 1</value>
		// </property>
		Node docNode = properties.getDocumentElement();
		String sXPathExpression = "wcm:objectset//wcm:properties/wcm:property";
		return XPathUtil.createNodeList(XPathUtil.selectNodes(docNode, sXPathExpression, XPathUtil.WCM_NS));
	}

	public static NodeList getPermissionsNodeList(Document permissions) throws Exception {
		if (permissions == null) {
			throw new WcmException("toolkit.WcmAuthoringUtil.InvalidParameterList", "Invalid parameter list.");
		}

		WcmDocumentImpl docImpl = new WcmDocumentImpl(permissions);
		String sXPathExpression = "/wcm:response/wcm:objectset//wcm:permission[not(wcm:state='2') and (wcm:permissionsource=0 or wcm:permissionsource=1)]";
		NodeList list = docImpl.getNodeList(sXPathExpression);

		return list;
	}

	public static Node getUsersNode(Document permissions) throws Exception {
		if (permissions == null) {
			throw new WcmException("toolkit.WcmAuthoringUtil.InvalidParameterList", "Invalid parameter list.");
		}

		Node docNode = permissions.getDocumentElement();
		String sXPathExpression = "wcm:objectset//wcm:users";
		return XPathUtil.selectSingleNode(docNode, sXPathExpression, XPathUtil.WCM_NS);
	}

	public static Node getGroupsNode(Document permissions) throws Exception {
		if (permissions == null) {
			throw new WcmException("toolkit.WcmAuthoringUtil.InvalidParameterList", "Invalid parameter list.");
		}

		Node docNode = permissions.getDocumentElement();
		String sXPathExpression = "wcm:objectset//wcm:groups";
		return XPathUtil.selectSingleNode(docNode, sXPathExpression, XPathUtil.WCM_NS);
	}

	public static void removeBuildinGroupFromGroupList(Document doc) throws Exception {
		if (doc != null) {
			Node docNode = doc.getDocumentElement();
			String sXPathExpression = "wcm:objectset//wcm:groups/wcm:group[contains(wcm:id, 'S-1-5-32')]";
			XPathUtil.removeNodes(docNode, sXPathExpression, XPathUtil.WCM_NS);
		}
	}

	public static Document addGroupToGroupList(Document doc, String name, String displayName, String shortName,
			String id) throws Exception {
		Element elemGroup, elemRoot, elemName, elemDispName, elemShortName, elemId;
		Node nodeEveryone, nodeValue, elemGroups;
		String sXPathExpression;

		if (doc == null) {
			return doc;
		}

		// Select the "WcmAuthoringUtil" group
		sXPathExpression = "wcm:objectset//wcm:groups[wcm:group='WcmAuthoringUtil']";
		elemRoot = doc.getDocumentElement();
		nodeEveryone = XPathUtil.selectSingleNode(elemRoot, sXPathExpression, XPathUtil.WCM_NS);

		if (nodeEveryone == null) { // "WcmAuthoringUtil" does not exist
			// Select the "wcm:objectset//wcm:groups" node
			sXPathExpression = "wcm:objectset//wcm:groups";
			elemGroups = XPathUtil.selectSingleNode(elemRoot, sXPathExpression, XPathUtil.WCM_NS);

			if (elemGroups == null) { // no <groups> node yet

				// Create elemgroups and append it to <realm>
				Node realmNode = doc.getElementsByTagName("realm").item(0);
				elemGroups = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "groups");
				realmNode.appendChild(elemGroups);
			}

			// <group>
			elemGroup = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "group");

			// <name>
			elemName = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "name");
			nodeValue = doc.createTextNode(name);
			elemName.appendChild(nodeValue);
			elemGroup.appendChild(elemName);

			// <dispname>
			elemDispName = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "dispname");
			nodeValue = doc.createTextNode(displayName);
			elemDispName.appendChild(nodeValue);
			elemGroup.appendChild(elemDispName);

			// <shortname>
			elemShortName = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "shortname");
			nodeValue = doc.createTextNode(shortName);
			elemShortName.appendChild(nodeValue);
			elemGroup.appendChild(elemShortName);

			// <id>
			elemId = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "id");
			nodeValue = doc.createTextNode(id);
			elemId.appendChild(nodeValue);
			elemGroup.appendChild(elemId);

			// Append group to groups
			elemGroups.appendChild(elemGroup);
		}

		return doc;
	}

	public static Document addUserToUserList(Document doc, String name, String displayName, String shortName, String id)
			throws Exception {
		Element elemUser, elemRoot, elemName, elemDispName, elemShortName, elemId;
		Node nodeEveryone, nodeValue, elemUsers;
		String sXPathExpression;

		if (doc == null) {
			return doc;
		}

		// Select the "WcmAuthoringUtil" user
		sXPathExpression = "wcm:objectset//wcm:users[wcm:user='WcmAuthoringUtil']";
		elemRoot = doc.getDocumentElement();
		nodeEveryone = XPathUtil.selectSingleNode(elemRoot, sXPathExpression, XPathUtil.WCM_NS);

		if (nodeEveryone == null) { // "WcmAuthoringUtil" does not exist
			// Select the "wcm:objectset//wcm:users" node
			sXPathExpression = "wcm:objectset//wcm:users";
			elemUsers = XPathUtil.selectSingleNode(elemRoot, sXPathExpression, XPathUtil.WCM_NS);

			if (elemUsers == null) { // no <users> node yet
				// Create elemUsers and append it to <realm>
				Node realmNode = doc.getElementsByTagName("realm").item(0);
				elemUsers = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "users");
				realmNode.appendChild(elemUsers);
			}

			// <user>
			elemUser = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "user");

			// <name>
			elemName = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "name");
			nodeValue = doc.createTextNode(name);
			elemName.appendChild(nodeValue);
			elemUser.appendChild(elemName);

			// <dispname>
			elemDispName = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "dispname");
			nodeValue = doc.createTextNode(displayName);
			elemDispName.appendChild(nodeValue);
			elemUser.appendChild(elemDispName);

			// <shortname>
			elemShortName = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "shortname");
			nodeValue = doc.createTextNode(shortName);
			elemShortName.appendChild(nodeValue);
			elemUser.appendChild(elemShortName);

			// <id>
			elemId = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "id");
			nodeValue = doc.createTextNode(id);
			elemId.appendChild(nodeValue);
			elemUser.appendChild(elemId);

			// Append user to users
			elemUsers.appendChild(elemUser);
		}

		return doc;
	}

	public static Document removeReservationObjectFromList(Document doc) throws Exception {

		Element reservation;
		String sXPathExpressionReservation;

		if (doc == null) {
			return doc;
		}

		WcmXMLProperties myProperties = new WcmXMLProperties(doc);		
		sXPathExpressionReservation = "/wcm:response/wcm:objectset/wcm:document[wcm:verstatus='3']";
		reservation = myProperties.getElement(sXPathExpressionReservation);

		if (reservation != null) {
			
			//Get object set node
			Element objectSet = myProperties.getElement("/wcm:response/wcm:objectset");
			if(objectSet != null)
				objectSet.removeChild(reservation);
		}
		return myProperties.getThis();		
	}

	public static Document createRealmsXML() throws Exception {
		Document newDoc = WcmXMLUtil.getNewDocument();

		//Create response node
		Element oResponse = newDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "response");
		oResponse.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");
		newDoc.appendChild(oResponse);

		WcmDocumentImpl docImpl = new WcmDocumentImpl(newDoc);

		//Create objectSet
		Element objectSet = docImpl.createChildElement(oResponse, "objectset");
		
		//Create count
		docImpl.createChildElement(objectSet, "count", "1");
		
		//Create realms
		docImpl.createChildElement(objectSet, "realms");
		
		return docImpl.getThis();
	}
	
	public static boolean containRealm(Document doc, String realmId) throws Exception {

		WcmDocumentImpl realmXML = new WcmDocumentImpl(doc);
		String sXPathExpression = new StringBuffer().append("/wcm:response/wcm:objectset//wcm:realm[id ='").append(realmId).append("']").toString();
		Element realm = realmXML.getElement(sXPathExpression);	
		return (realm != null);
	}

	public static Document addRealmToList(Document doc, String id, String name, boolean bDefault)
			throws Exception {

		//<wcm:response xmlns:wcm="http://fentanix.com/namespaces/wcm/apps/1.0">
		//	<wcm:objectset>
		//		<wcm:realms>
		//			<wcm:realm>
		//				<wcm:id>{A7AE9678-9D9A-4BA2-8009-41A00D77E31F}</wcm:id>
		//				<wcm:name><![CDATA[Builtin]]></wcm:name>
		//				<wcm:default>1</wcm:default>
		//			</wcm:realm>
		//		</wcm:realms>
		//	</wcm:objectset>
		//</wcm:response>
		
		Element oldRealm;
		WcmDocumentImpl realmsXML = new WcmDocumentImpl(doc);

		
		//Select the realm to determine whether it exists
		String sXPathExpression = new StringBuffer().append("/wcm:response/wcm:objectset//wcm:realm[id ='").append(id).append("']").toString();
		oldRealm = realmsXML.getElement(sXPathExpression);
		if (oldRealm == null) {
			
			//Select the /wcm:response/wcm:objectset/wcm:realms
			sXPathExpression = "/wcm:response/wcm:objectset/wcm:realms";			
			Element realms = realmsXML.getElement(sXPathExpression);
			
			if(realms != null) {
				//Create the new realm
				Element elemRealm = realmsXML.createChildElement(realms, "realm");
				
				//Create the id
				realmsXML.createChildElement(elemRealm, "id", id);
				
				//Create the name
				realmsXML.createChildElement(elemRealm, "name", name);
				
				//Create the default element
				if(bDefault) {
					realmsXML.createChildElement(elemRealm, "default", "1");
				}				
			}
		}

		return realmsXML.getThis();
	}

	public static Document createObjectStoresXML() throws Exception {
		Document newDoc = WcmXMLUtil.getNewDocument();

		//Create response node
		Element oResponse = newDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "response");
		oResponse.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");
		newDoc.appendChild(oResponse);

		WcmDocumentImpl docImpl = new WcmDocumentImpl(newDoc);

		//Create objectSet
		Element objectSet = docImpl.createChildElement(oResponse, "objectset");
		
		//Create count
		docImpl.createChildElement(objectSet, "count", "1");
		
		return docImpl.getThis();
	}

	//Create a response with one document holding an empty permissions element.
	public static Document createEmptyDocumentPermissionXML() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">" +
						"<objectset>" +
						  "<count>1</count>" +
						  "<document>" +
						  	"<permissions></permissions>" +
						  "</document>" +
						"</objectset>" +
					"</response>";
		
		return WcmXMLUtil.getDocumentFromString(xml);
	}

	public static Document addObjectStoreToList(Document doc, String id, String name)
			throws Exception {

		WcmDocumentImpl objectStoresXML = new WcmDocumentImpl(doc);

		//Select the /wcm:response/wcm:objectset
		Element objectSet = objectStoresXML.getElement("/wcm:response/wcm:objectset");
		
		//Create the new objectStore
		Element objectStore = objectStoresXML.createChildElement(objectSet, "objectstore");
		
		//Create the id
		objectStoresXML.createChildElement(objectStore, "id", id);
		
		//Create the name
		objectStoresXML.createChildElement(objectStore, "name", name);
		
		//Create properties and the display name property
		Element propSet = objectStoresXML.createChildElement(objectStore, "properties");
		Element prop = objectStoresXML.createChildElement(propSet, "property");
		objectStoresXML.createChildElement(prop, "name", "Display Name");
		objectStoresXML.createChildElement(prop, "symname", "DisplayName");
		objectStoresXML.createChildElement(prop, "value", name);
		objectStoresXML.createChildElement(prop, "datatype", "8");

		return objectStoresXML.getThis();
	}
	
	/**
	 * Hides Class Descriptions
	 * @param 	doc
	 * 			Document containing Class Descriptions
	 * @param 	hiddenClasses
	 * 			Set containing Symbolic names of classes which need to be hidden 
	 * @return 	doc
	 * 			Document after changing the isHidden attribute of class descriptions
	 * @throws 	Exception
	 */
	 
	public static Document hideClassesFromClassDescriptions(Document doc, Set hiddenClasses) throws Exception {
		if(doc != null && hiddenClasses != null && hiddenClasses.size() > 0){
			String classDescsPath = "objectset/objectstore/classdescs";
			Node classDescsNode = XMLNodeUtil.getSelectNode(doc.getDocumentElement() , classDescsPath);
			hideClassesFromClassDescriptions(classDescsNode, hiddenClasses);
		}
		return doc;
	}
	
	/**
	 * Hides class descriptions
	 * @param 	classDescsNode
	 * 			Node containing class descriptions
	 * @param 	hiddenClasses
	 * 			Set containing Symbolic names of classes which need to be hidden   
	 * @throws 	Exception
	 */
	
	private static void hideClassesFromClassDescriptions(Node classDescsNode, Set hiddenClasses) throws Exception {
		if(classDescsNode != null) {
			List classDescNodeList = XMLNodeUtil.getSelectNodeList(classDescsNode, "classdesc");
			for (int i = 0; i < classDescNodeList.size(); i++) {
				Node classDescNode = (Node)classDescNodeList.get(i);
				String symName = XMLNodeUtil.getChildNodeText(classDescNode, "symname");
				if(hiddenClasses.contains(symName)) {
					Node isHiddenNode = XMLNodeUtil.getChildNode(classDescNode, "ishidden");
					XMLNodeUtil.setNodeText(isHiddenNode, "1");
				}
				hideClassesFromClassDescriptions(XMLNodeUtil.getChildNode(classDescNode, "classdescs"), hiddenClasses);
			}
		}
	}
	
	
	/**
	 * Get Normalized Permissions. If no permissions remain after the update, the class permissions are returned.
	 * @param adp WcmAuthoringDataProvider
	 * @param entryTemplate WcmEntryTemplate
	 * @return Document
	 * @throws Exception
	 */
	public static Document getPermissionsNormalized(WcmAuthoringDataProvider adp, WcmEntryTemplate entryTemplate) throws Exception
    {
        Document permissionXML = entryTemplate.getPermissionsNormalized();
        boolean isUpdated = updatePermissionXML(adp.getDataStore(), permissionXML);
        if(isUpdated && permissionXML.getElementsByTagName("permission").getLength() == 0)
            permissionXML = adp.getClassPermissions(entryTemplate.getObjectStoreName(), entryTemplate.getClassDescId(), false);        
        return permissionXML;
    }

	
	/**
	 * Fetches each grantee's Name and DisplayName in a batch and writes them into the permission XML;
	 * permissions whose grantee could not be fetched are removed.
	 * @param dataStore WcmDataStore
	 * @param permissionXML Document
	 * @return boolean indicate if the permission xml is updated.
	 * @throws Exception
	 */
    public static boolean updatePermissionXML(WcmDataStore dataStore, Document permissionXML) throws Exception
    {
    	boolean isUpdated = false;
        NodeList permissions = permissionXML.getElementsByTagName("permission");
        int length = permissions.getLength();
        if(length > 0) {
        	Map granteeMap = new TreeMap();
        	Session session = dataStore.getServerCredentials().getSession();
        	BatchResultItems batchResultItems = null;
        	int batchItemCount = 0;
            
        	try
            {
            	session.startBatch(false, false, false);
        
            	//prepare the batch
	            for(int i = 0; i < length; i++) {
	            	Node permissionNode = permissions.item(i);
	            	String granteeId  = XMLNodeUtil.getChildNodeText(permissionNode, "granteeid");
	            	
	            	if(!granteeMap.containsKey(granteeId)) {
		            	String granteeType = XMLNodeUtil.getChildNodeText(permissionNode, "granteetype");
		            	
		            	GranteeRef granteeRef = new GranteeRef();
		            	granteeRef.Id = granteeId;
		            	granteeRef.Type = Integer.parseInt(granteeType);
		            	
		            	//creator-owner ("S-1-3-0") and self ("S-1-5-11") are not looked up
		            	if(!granteeId.equals(WcmConstantsDefinition.CREATOR_OWNER_SID) &&
		            				!granteeId.equals("S-1-5-11")) {
		            		Object batchHandle = session.suspendBatch();
		            		SecurityGrantee securityGrantee = ObjectFactory.getGrantee(granteeRef.Id, granteeRef.Type, session);
		            		session.resumeBatch(batchHandle);
		            		
		            		if(granteeRef.Type == BaseObject.TYPE_GROUP) {
		            			((Group)securityGrantee).getProperties(new String[]{"Name", "DisplayName"});
		            		}
		            		else {
		            			((User)securityGrantee).getProperties(new String[]{"Name", "DisplayName"});
		            		}
		            		
		            		session.setBatchItemLabel(granteeRef.Id);
		            	}
		            	
		            	granteeMap.put(granteeId, granteeRef);
	            	}
	             }  
	            batchItemCount = session.getBatchItemCount();
	            batchResultItems = session.executeBatch();
            }
            catch(Exception e) {
            	if(session.isInBatch()){
            		Object bh = session.suspendBatch();
            		bh = null;
            	}
            }
           
            //Populate batch results
            if(batchItemCount > 0) {
            	Iterator it = batchResultItems.iterator();
            	while(it.hasNext()) {
            		BatchResultItem resultItem = (BatchResultItem)it.next();
            		if(!resultItem.isException()) {
            			Properties properties = (Properties)resultItem.getResult();
            			GranteeRef granteeRef = (GranteeRef)granteeMap.get(resultItem.getLabel());
            			granteeRef.Name = ((Property)properties.get(0)).getStringValue();
            			granteeRef.DisplayName = ((Property)properties.get(1)).getStringValue();
            		}
            		else {
            			//The grantee could not be fetched; its permission is removed below
            			granteeMap.remove(resultItem.getLabel());
            		}
            	}
            	
            	//Update the permission XML
            	Node permissionsNode = permissions.item(0).getParentNode();
            	for(int i = length - 1; i >= 0; i--){
            		Node permissionNode = permissions.item(i);
                	String granteeId  = XMLNodeUtil.getChildNodeText(permissionNode, "granteeid");
                	//creator-owner and self are left unchanged
                	if(!granteeId.equals(WcmConstantsDefinition.CREATOR_OWNER_SID) &&
                				!granteeId.equals("S-1-5-11")) {
	            		if(granteeMap.containsKey(granteeId)) {
	            			GranteeRef granteeRef = (GranteeRef)granteeMap.get(granteeId);
	            			
	            			Node childNode = XMLNodeUtil.getChildNode(permissionNode, "granteename");
	            			XMLNodeUtil.setNodeText(childNode, granteeRef.Name);
	            			
	            			childNode = XMLNodeUtil.getChildNode(permissionNode, "dispname");
	            			XMLNodeUtil.setNodeText(childNode, granteeRef.DisplayName);
	            		}
	            		else {
	            			permissionsNode.removeChild(permissionNode);
	            		}
                	}
            	}
            }
            
            isUpdated = true;
         } 

        return isUpdated;
    }        
}
