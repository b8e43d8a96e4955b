package com.fentanix.wcm.apps.server.util.annotations;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.util.logger.ClbLog;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmXMLEncode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class WcmAnnotXSLModule
 * Description:  This is the XSL Module used for the basic annotation XSL operations
 */
public class WcmAnnotXSLModule 
{
	// Local constants
	private static final String DOCID="DocID";
    private static final String PROPDESC="PropDesc";
	private static final String TYPE="type";
	private static final String NONE="none";
	private static final String REMOVE="remove";
	private static final String CHANGE="change";
	private static final String ADD="add";
	private static final String BASE64="base64";
	private static final String ENCODING="Encoding";
	private static final String FNANNO="FnAnno";
	private static final String FNPAGEANNOLIST="FnPageAnnoList";
	private static final String FNDOCANNOLIST="FnDocAnnoList";
	private static final String PAGE = "Page";
	private static final String LIBNAME="LibName";
	private static final String SYSTEM_TYPE="SystemType";
	private static final String NAME="name";
	private static final String ID="id";
	private static final String PERMISSION="permission";
	private static final String CLIENTPERMISSION="clientpermission";
	private static final String READ="read";
	private static final String WRITE="write";
	private static final String APPEND="append";
	private static final String ADMIN="admin";
	private static final String USER="user";
	private static final String GROUP="group";
	private static final String LEVEL="level";
	private static final String SECURITY="security";
	private static final String SECURITYOBJECT="securityobject";
	private static final String LIBRARYID="libraryid";
	private static final String F_ID = "F_ID";
	private static final String F_ANNOTATEDID = "F_ANNOTATEDID";
	private static final String F_TEXT="F_TEXT";
		
	private static final String PAGE_NUMBER_ATTR = "F_PAGENUMBER";
	private static final String STATE_ATTR = "STATE";

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
	private static final String XSD_NAMESP = "http://www.w3.org/2001/XMLSchema";
	private static final String XMLNS_XSD = "xmlns:xsd";
	private static final String XSI_NAMESP= "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XMLNS_XSI= "xmlns:xsi";
	// the "0" stands for System Annotation
	private static final String SYS_TYPE = "0";

	private static final String FIRST_PAGE = "1";



	private Document document;

	private List annotationList;

	private java.util.List imageServiceUsersGroup;
	private String currentISuser;
	private String currentCEUser;

	private String currentDistinguishedUser;

	private java.util.HashMap imageServiceAllGroups;

	private java.util.Locale locale;

	private java.lang.String pathToXSL;

	/**
	 * Sets the current locale
	 * @param locale       - current locale
	 */
	public void setLocale(java.util.Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * Sets the annotations and rebuilds the XML document from them
	 * @param annotations  - input annotations
	 */
	public void setAnnotations(java.util.List annotations) throws WcmException
	{
		try
		{
			this.annotationList=annotations;

			this.setAnnotsIntoXMLDoc(); 	
		}
		catch(Exception e)
		{
			e.printStackTrace();

			WcmException we = new WcmException("server.WcmAnnotXSLModule.setAnnotationsFromCE", "Set annotations error");
			we.setTargetException(e);
			throw we;
		}
	}

	/**
	 * API for getting the Annotation's ini
	 * @param isISServer - is the catch being published from IS sereer or not
	 * @return string - string inner XML 
	 */
	public String getAnnotationINI(boolean isISServer, ServletContext context)
	{
		try
		{
			/* Remove the users that are not to see annotations */
			if(isISServer)this.removeISUsersFromXML(document);

			WcmXSLUtil xslTrans = new WcmXSLUtil(this.locale);

			xslTrans.setXML(document);
			if (pathToXSL == null)
			{
				pathToXSL = new StringBuffer().append(File.separator).append("WEB-INF").append(File.separator).append("xsl").append(File.separator).append("Annot.xsl").toString();
			}
			xslTrans.setXSLRelative(pathToXSL);
			return xslTrans.transformToString();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("Error in WcmAnnotXSLModule::getAnnotationINI(): ").append(e.getMessage()).toString());
			return "";
		}
	}


	/**
	 * Sets the annotations from the supplied XML content
	 * @param locale      - current locale
	 * @param xmlData     - input inner XML
	 * @param isISServer - is the catch being published from IS sereer or not
	 */
	public void setAnnotations(java.util.Locale locale, org.w3c.dom.Document xmlData, boolean isISServer) throws WcmException
	{ 
		try
		{
			/* If there are no annotations, there could be a null document returned.
			 * Use an empty annotation list instead.
			 */
			if(xmlData == null)
			{
				String emptyXML="<FnDocAnnoList></FnDocAnnoList>";

				xmlData = com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil.getDocumentFromString(emptyXML);
			}

			this.document=xmlData;
			this.annotationList=new java.util.ArrayList();
			
			NodeList annotationElements =this.document.getElementsByTagName(FNANNO);
			int length=annotationElements.getLength();
			WcmAnnotation annotObj;
			Element annotationElement;
			for (int i=0;i<length;i++)
			{
				annotationElement=(Element)annotationElements.item(i); 
				// Send in the annotationElement to the WcmAnnotation business object
				annotObj=new WcmAnnotation(annotationElement, isISServer); 
				// Add it to the list
				this.annotationList.add(annotObj);
			}

			/* Rebuild the document from the annotation list */
			this.setAnnotsIntoXMLDoc();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			WcmException we = new WcmException(locale, "server.WcmAnnotXSLModule.setAnnotations", "Set annotations error");
			we.setTargetException(e);
			throw we;
		}
	}



	/**
	 * API for getting the Annotation's inner XM from Document & Library id's
	 * @param locale     - current locale
	 * @param xmlData    - string inner XML 
	 * @param libName    - library name
	 * @param docID     - document id
	 * @return string - string inner XML 
	 */
	public String getAnnotationsWithLibAndDocID(java.util.Locale locale, String xmlData, String libName, String docID)
	{ 
		try
		{
			this.document=com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil.getDocumentFromString(xmlData);

			Node annoListNode=this.document.getDocumentElement();

			this.modifyNodeAttribute(annoListNode, LIBNAME, libName);
			this.modifyNodeAttribute(annoListNode, DOCID, docID);

			// Decode all the annotation text now

			// Dig down to get the annotation data
			// New node to work with.
			Node annoNode;

			NodeList annoList = annoListNode.getChildNodes();

			for( int j = 0; j < annoList.getLength(); j++ )
			{
				annoNode = annoList.item(j); 

				if( FNPAGEANNOLIST.compareTo(annoNode.getNodeName()) == 0 )
				{
					NodeList fnPageNodeList = annoNode.getChildNodes();

					Node itemNode;

					for( int i = 0; i < fnPageNodeList.getLength(); i++ )
					{
						itemNode = fnPageNodeList.item(i);

						if( (itemNode.getNodeType() == Node.ELEMENT_NODE) && (WcmString.compareIgnoreCase(itemNode.getNodeName(), FNANNO) == 0) )
						{
							Node propDescNode=getNodeNamed(itemNode.getChildNodes(), PROPDESC);
							Node textNode=getNodeNamed(propDescNode.getChildNodes(), F_TEXT);

							if(textNode != null)
							{
								String newVal=this.convertText(this.getLiteral(locale, textNode)); 

								this.deleteNodeAttribute(textNode, ENCODING);

								this.setLiteral(textNode, newVal);     
							}

							Node securityNode = getNodeNamed(itemNode.getChildNodes(), SECURITY);
							Node securityObj = getNodeNamed(securityNode.getChildNodes(), SECURITYOBJECT);
							this.modifyNodeAttribute(securityObj, LIBRARYID, libName);
						}
					}
				}
			}

			java.io.StringWriter xmlStringWriter = new java.io.StringWriter();
			xmlStringWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil.writeXML(xmlStringWriter, this.document);
			return xmlStringWriter.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * API for saving the annotation list to the CE
	 * @param doc - CE document the annotations belong to
	 * @param lib - CE library
	 * @return properties - new annotation IDs keyed by their original Daeja IDs
	 */
	public Properties saveAnnotationListToCE(com.fentanix.wcm.api.Document doc, com.fentanix.wcm.api.ObjectStore lib) throws Exception { 
		List newAnnotList = new ArrayList();
		List modAnnotList = new ArrayList();
		List delAnnotList = new ArrayList();

		java.util.Iterator it = this.annotationList.iterator();
		while (it.hasNext())
		{
			com.fentanix.wcm.apps.server.util.annotations.WcmAnnotation annotation = (com.fentanix.wcm.apps.server.util.annotations.WcmAnnotation)it.next();
			String mode = annotation.getState();
			String id = annotation.getID();
			boolean validId = !(id==null || id.length()==0);
			
			if (mode.equals(ADD))
                newAnnotList.add(annotation);
			else if (mode.equals(CHANGE)) {
				if (validId)
					modAnnotList.add(annotation);
			}
			else if (mode.equals(REMOVE)) {
				if (validId)
					delAnnotList.add(annotation);
			}
		}

		Properties newAnnotations = addNewAnnotsToCE(newAnnotList, doc, lib);
		deleteAnnotsToCE(delAnnotList, lib);
		modifyAnnotsToCE(modAnnotList, lib, doc);
		return newAnnotations;
	}
	
	/**
	 * This is an API for setting the client IS user
	 * 
	 * @param String - the individual user name
	 * @param List - the groups this IS user belongs too
	 * @param HashMap - The list of all groups this IS server knows about
	 */
	public void setISUser(String user, java.util.List groups, java.util.HashMap allGroups)
	{
		this.currentISuser=user;
		this.imageServiceUsersGroup=groups;
		this.imageServiceAllGroups=allGroups;
	}

	/**
	 * This is an API for setting the client CE user
	 * @param String - the CE user name
	 */
	public void setCEUser(String user)
	{
		this.currentCEUser=user;
	}


	/**
	 * This is an API for setting the client CE user
	 * @param String - the CE user's distinguished name
	 */
	public void setUserDistinguishedName(String user)
	{
		this.currentDistinguishedUser=user;
	}


	/**
	 * Convert a string of 4-digit hex character codes to the plain text
	 * @param origVal Original value to convert
	 */
	private static String convertText(String origVal)
	{
		if (origVal==null)
			return null;
		try {
			char cTemp;
			String sTemp;

			int originalLength=origVal.length();

			char [] caUniBE = new char[originalLength/4];

			for(int i = 0,count=0; i < originalLength; i+=4,count++)
			{
				sTemp = origVal.substring(i,i+4);

				cTemp = (char)Integer.parseInt(sTemp,16);

				caUniBE[count] = cTemp;
			}

			String sUniBE = new String(caUniBE);
			return sUniBE;
		}
		catch(Exception e) {
			System.out.println(new StringBuffer().append("WcmAnnotXSLModule::convertText(): ").append(e.getMessage()).toString());
			return null;
		}
	}


	/**
	 * API used to set the annotations into the xml document
	 */
	private void setAnnotsIntoXMLDoc() throws WcmException
	{
		try
		{
			this.document=WcmXMLUtil.getNewDocument();
			Node parentNode=this.createXMLHeader(); 
			
			java.util.Iterator it = this.annotationList.iterator();
			while (it.hasNext())
			{
				WcmAnnotation annot = (WcmAnnotation)it.next();
				Element annotNode = annot.getDomContentCopy();
				if (annotNode != null) {
					Node othernode=this.document.importNode(annotNode, true);
					parentNode.appendChild(othernode);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

			WcmException we = new WcmException("server.WcmAnnotXSLModule.setAnnotsIntoXMLDoc", "Set annotation to XML doc error");
			we.setTargetException(e);
			throw we;
		}
	}

	/**
	 * API used to add the CE's annotations by using the Annotation XML for the CE
	 * add annotation to CE
	 * @param list    - list of new annotations to add to CE
	 * @param doc     - CE document master
	 * @param lib     - CE library
	 * @return properties - properties list of new IDs with their original Daeja IDs 
	 */
	private Properties addNewAnnotsToCE(List list, com.fentanix.wcm.api.Document doc, com.fentanix.wcm.api.ObjectStore lib) throws Exception
	{
		Properties newAnnotationIDs = new Properties();
		int sequenceNumber;
		int[] seqNumbers = doc.getContentElementSequenceNumbers();
		for (int i=0; i < list.size(); i++)
		{
           	WcmAnnotation wcmNote = (WcmAnnotation)list.get(i);
			com.fentanix.wcm.api.Properties props = com.fentanix.wcm.api.ObjectFactory.getProperties();
			Property prop = com.fentanix.wcm.api.ObjectFactory.getProperty("AnnotatedObject");
			prop.setValue(doc);
			props.add(prop);

			Document noteDoc = wcmNote.getXMLDoc();
			Element root = noteDoc.getDocumentElement();
			Element propDesc = WcmXMLUtil.getChildElement(root, PROPDESC);
			String pageNumberAttribute = propDesc.getAttribute(PAGE_NUMBER_ATTR);

			if (pageNumberAttribute != null && pageNumberAttribute.length() != 0)
			{
				int pageNumber = Integer.parseInt(pageNumberAttribute);

				// map the 1-based page number to the content element sequence number;
				// pages beyond the element count belong to the last (multi-page) element
				sequenceNumber = seqNumbers[Math.min(pageNumber, seqNumbers.length)-1];

				prop = com.fentanix.wcm.api.ObjectFactory.getProperty("AnnotatedContentElement");
				prop.setValue(sequenceNumber);
				props.add(prop);
			}

			com.fentanix.wcm.api.Permissions perms = wcmNote.getPermissions();
			// if no permissions are defined, use the default annotation permissions
			if (perms == null || perms.size() == 0)
			{
				perms = com.fentanix.wcm.apps.server.servlet.SecurityServlet.getDefaultAnnotationPermissions(this.currentCEUser, doc);
				// drop the last default permission entry
				if (perms.size() > 1)
                    perms.remove(perms.size()-1);
			}

			Permissions newPerms = ObjectFactory.getPermissions();
			java.util.Iterator permIT = perms.iterator();
			while (permIT.hasNext()) {
				com.fentanix.wcm.api.Permission item = (com.fentanix.wcm.api.Permission) permIT.next();
				com.fentanix.wcm.api.Permission newItem = ObjectFactory.getPermission(item.getAccess(),
					item.getAccessType(), item.getGranteeName(), item.getGranteeType());
				newPerms.add(newItem);
			}

			com.fentanix.wcm.api.Annotation apiNote = (com.fentanix.wcm.api.Annotation)lib.createObject("{D54A3E9C-0704-11D3-8A0E-00104B6CB1DA}", props, perms);
			String daejaId = propDesc.getAttribute(F_ID);
			if (daejaId == null || daejaId.length() == 0) {
				daejaId = "not_found";
			}
			String newGUID = apiNote.getId();
			newAnnotationIDs.put(daejaId, newGUID);
			
			// update the daeja key too with the GUID
			propDesc.setAttribute(F_ANNOTATEDID, newGUID);
			propDesc.setAttribute(F_ID, newGUID);
			root.removeAttribute(STATE_ATTR);
			this.saveAnnotationContent(wcmNote, apiNote);
		}
		return newAnnotationIDs;
	}

	/**
	* Store the annotation XML as the content of the CE annotation (annotation.xml)
	*/
	private static void saveAnnotationContent(com.fentanix.wcm.apps.server.util.annotations.WcmAnnotation wcmNote, com.fentanix.wcm.api.Annotation apiNote)throws Exception {
		// saving into the contentElement
		// convert the String to UTF-8
		String content = wcmNote.getContent();
		byte[] bytes = content.getBytes("UTF-8");
		ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
		TransportInputStream tStream = new TransportInputStream(inStream);
		tStream.setFilename("annotation.xml");
		apiNote.setContent(tStream);
	}

	public String toString()
	{
		try
		{
			StringWriter xmlStringWriter = new StringWriter();
			xmlStringWriter.write(XML_HEADER);
			WcmXMLUtil.writeXML(xmlStringWriter, this.document);
			return xmlStringWriter.toString();
		}
		catch (Exception e) {
		    return null;
		 }
	}

	/**
	 * API used to delete or add or modify the CE's annotations
	 * delete annotation from CE
	 * @param list    - list of annotations to delete to CE
	 * @param lib     - CE library
	 */
	private void deleteAnnotsToCE(List list, com.fentanix.wcm.api.ObjectStore lib) throws WcmException
	{
		try
		{
			java.util.Iterator it = list.iterator();
			while (it.hasNext())
			{
				com.fentanix.wcm.apps.server.util.annotations.WcmAnnotation wcmNote = 
					(com.fentanix.wcm.apps.server.util.annotations.WcmAnnotation)it.next();
				String id = wcmNote.getID();
				if (id != null && id.length() > 0)
				{
					com.fentanix.wcm.api.Annotation note = 
						(com.fentanix.wcm.api.Annotation)lib.getObject(BaseObject.TYPE_ANNOTATION, id);
					note.delete();
				} else
					System.out.println("Invalid annotation ID when deleting annotations - null or empty ID found");
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();

			WcmException we = new WcmException(locale, "server.WcmAnnotXSLModule.deleteAnnotsFromCE", "Delete annotation from CE error");
			we.setTargetException(e);
			throw we;
		}
	}



	/**
	 * API used to delete or add or modify the CE's annotations
	 * modify annotation to CE
	 * @param list    - list of annotations to modify to CE
	 * @param lib     - CE library
	 * @param doc     - CE document
	 */
	private void modifyAnnotsToCE(List list, com.fentanix.wcm.api.ObjectStore lib, com.fentanix.wcm.api.Document doc) throws WcmException
	{
		try
		{
			java.util.Iterator it = list.iterator();
			while (it.hasNext())
			{
              	WcmAnnotation wcmNote = (com.fentanix.wcm.apps.server.util.annotations.WcmAnnotation)it.next();
				String id = wcmNote.getID();
				if (id != null && id.length() != 0)
				{
					com.fentanix.wcm.api.Annotation note = 
						(com.fentanix.wcm.api.Annotation)lib.getObject(BaseObject.TYPE_ANNOTATION, id);

					Document noteDoc = wcmNote.getXMLDoc();
					Element root = noteDoc.getDocumentElement();
					root.removeAttribute(STATE_ATTR);
									
					Element propDesc = WcmXMLUtil.getChildElement(root, PROPDESC);
					propDesc.setAttribute(F_ANNOTATEDID, id);
					propDesc.setAttribute(F_ID, id);
					this.saveAnnotationContent(wcmNote, note);
					
					com.fentanix.wcm.api.Permissions perms = wcmNote.getPermissions();
					if (perms != null && perms.size()!=0)
					{
						Permissions newPerms = ObjectFactory.getPermissions();
						java.util.Iterator permIT = perms.iterator();
						while (permIT.hasNext()) {
							com.fentanix.wcm.api.Permission item = (com.fentanix.wcm.api.Permission)permIT.next();
						  com.fentanix.wcm.api.Permission newItem = ObjectFactory.getPermission(item.getAccess(), item.getAccessType(), item.getGranteeName(), item.getGranteeType());
						  newPerms.add(newItem);
						}
						note.setPermissions(newPerms);
					}
				} else
					System.out.println("Invalid ID in modifyAnnotsToCE function");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			String Message = e.getMessage() == null ? "" : e.getMessage();
			if (Message.indexOf("Document not found") >= 0)
			{
				WcmException we = new WcmException(locale, "server.WcmAnnotXSLModule.AnnotationDoesNotExis", "An Annotation does not exist or was removed.");
				we.setTargetException(e);
				throw we;
			}
			else if (Message.indexOf("E_READ_ONLY") >= 0)
			{
				WcmException we = new WcmException(locale, "server.WcmAnnotXSLModule.modifyAnnotsToCE", "Read only");
				we.setTargetException(e);
				throw we;
			}
			else
			{
				WcmException we = new WcmException(locale, "server.WcmAnnotXSLModule.modifyAnnotsToCE", "Modify annotation error");
				we.setTargetException(e);
				throw we;
			}
		}
	}


	/*******************************************/
	/*      P r i v a t e    L o c a l  s      */
	/******************************************/
	/**
	 * Get the literal value from the node
	 *  literal the literal
	 */
	private String getLiteral(java.util.Locale locale, Node sourceNode)
	{
		if( sourceNode != null)
		{
			Node firstChild=sourceNode.getFirstChild();

			if(firstChild != null)
			{
				String encoding = getAttributeNamed(sourceNode, ENCODING);
				String val = firstChild.getNodeValue();				
				if ( WcmString.compareIgnoreCase(encoding, BASE64) == 0)
				{
					try
					{
						String newVal=WcmXMLEncode.decodeBase64(locale, val);
						return newVal;       
					}
					catch(Exception e)
					{
						//It should not matter if the value cannot be base64 decoded,
						//because some of the tags that are named base64 decoded are not actually encoded
						return val;
					}
				}
				else
				{
					return val;
				}
			}
		}
		return null;
	}

	private static void setLiteral(Node sourceNode, String val)
	{
		if( sourceNode != null)
		{
			Node firstChild=sourceNode.getFirstChild();

			if(firstChild != null && val != null)
			{
				try
				{
					firstChild.setNodeValue(val);	
				}
				catch(Exception e)
				{
					ClbLog.error(e.getMessage());
				}
			}
		}
	}

	/**  Create the Header (/FnDocAnnoList/) and return inner node (FnDocAnnoList/FnPageAnnoList)
	 *  @return the new node created
	 */
	private Node createXMLHeader()
	{
		try
		{   Node rootNode;
			Node secondNode;

			rootNode=this.document.getDocumentElement(); 

			if(rootNode != null)
			{
				this.document.removeChild(rootNode);
			}
			
			rootNode=this.document.createElement(FNDOCANNOLIST);
			this.document.appendChild(rootNode);
			
			this.setNodeAttribute(rootNode, XMLNS_XSD, XSD_NAMESP);
			this.setNodeAttribute(rootNode, XMLNS_XSI, XSI_NAMESP);
			this.setNodeAttribute(rootNode, LIBNAME, "");
			this.setNodeAttribute(rootNode, DOCID, "");
			this.setNodeAttribute(rootNode, SYSTEM_TYPE, SYS_TYPE);
			rootNode.appendChild(this.document.createTextNode("\n"));

			// Create the new FnPageAnnoList to contain the FnAnno(s)
			secondNode =this.createNodeNamed(rootNode, FNPAGEANNOLIST);
			this.setNodeAttribute(secondNode, PAGE, FIRST_PAGE);

			return secondNode;
		}
		 catch(Exception e)
			{
				System.out.println(new StringBuffer().append("Error in WcmAnnotXSLModule::createXMLHeader(): ").append(e.getMessage()).toString());
			
				return null;
			}
	}


	/**
	 * This is a helper function to remove the annotations from the IS servers for users.
	 * The <xsl:template match="FnAnno"> XSL tag only is able to stip out the entire tag, not just
	 * it's valid contents.
	 * 
	 * @param  myDoc       - The document for this annotation
	 */
	private void removeISUsersFromXML(Document myDoc)
	{
		try
		{   
			Node rootNode = myDoc.getDocumentElement();

			NodeList nodeList = rootNode.getChildNodes();

			// Dig down to get the annotation data
			Node itemNode = getNodeNamed(nodeList, FNPAGEANNOLIST);

			Node annoList = itemNode;

			NodeList fnPageNodeList = annoList.getChildNodes();

			for( int i = 0; i < fnPageNodeList.getLength(); i++ )
			{
				itemNode = fnPageNodeList.item(i);

				if( (itemNode.getNodeType() == Node.ELEMENT_NODE) && (WcmString.compareIgnoreCase(itemNode.getNodeName(), FNANNO) == 0) )
				{
					Node secNode = getNodeNamed(itemNode.getChildNodes(), SECURITY);
	
					Node secObjNode = getNodeNamed(secNode.getChildNodes(), SECURITYOBJECT);

					ISPermObj readLevel = new ISPermObj();
					ISPermObj writeLevel = new ISPermObj();
					ISPermObj appendLevel = new ISPermObj();

					NodeList permObjs = secObjNode.getChildNodes();
					for( int k = 0; k < permObjs.getLength(); k++ )
					{
						itemNode = permObjs.item(k);
						if( (itemNode.getNodeType() == Node.ELEMENT_NODE) && (WcmString.compareIgnoreCase(itemNode.getNodeName(), PERMISSION) == 0) )
						{
							String level = getAttributeNamed(itemNode, LEVEL);		
							if(WcmString.compareIgnoreCase(level, READ) == 0)
							{
								readLevel.id = getAttributeNamed(itemNode, ID);
								readLevel.level = level;
									readLevel.name = getAttributeNamed(itemNode, NAME);
								readLevel.type = getAttributeNamed(itemNode, TYPE);
							}
							else if(WcmString.compareIgnoreCase(level, WRITE) == 0)
							{
								writeLevel.id = getAttributeNamed(itemNode, ID);
								writeLevel.level = level;
								writeLevel.name = getAttributeNamed(itemNode, NAME);
								writeLevel.type = getAttributeNamed(itemNode, TYPE);
							}
							else if(WcmString.compareIgnoreCase(level, APPEND) == 0)
							{
								appendLevel.id = getAttributeNamed(itemNode, ID);
								appendLevel.level = level;
								appendLevel.name = getAttributeNamed(itemNode, NAME);
								appendLevel.type = getAttributeNamed(itemNode, TYPE);
							
							}
						}
					}// END for       
						
					if( (WcmString.compareIgnoreCase(appendLevel.type, USER) == 0) && isCurrentISUser(appendLevel.name))
					{
						ClbLog.debug(new StringBuffer().append("Admin level for user: ").append(this.currentISuser).toString());
						this.modifyNodeAttribute(secObjNode, CLIENTPERMISSION, ADMIN);
					}
					else if((WcmString.compareIgnoreCase(appendLevel.type, GROUP) == 0) && (isUserMemberOf(this.currentISuser, appendLevel.name)))
					{
						ClbLog.debug(new StringBuffer().append("Admin level for group: ").append(appendLevel.name).toString());
							this.modifyNodeAttribute(secObjNode, CLIENTPERMISSION, ADMIN);
					}
					else if((WcmString.compareIgnoreCase(writeLevel.type, USER) == 0) && isCurrentISUser(writeLevel.name))
					{
						ClbLog.debug(new StringBuffer().append("Change level for user: ").append(this.currentISuser).toString());
						this.modifyNodeAttribute(secObjNode, CLIENTPERMISSION, CHANGE);	 
					}
					else if((WcmString.compareIgnoreCase(writeLevel.type, GROUP) == 0) && (isUserMemberOf(this.currentISuser, writeLevel.name)))
					{
						ClbLog.debug(new StringBuffer().append("Change level for group: ").append(writeLevel.name).toString());
						this.modifyNodeAttribute(secObjNode, CLIENTPERMISSION, CHANGE);
					}
					else if((WcmString.compareIgnoreCase(readLevel.type, USER) == 0) && isCurrentISUser(readLevel.name))
					{
						ClbLog.debug(new StringBuffer().append("View level for user: ").append(this.currentISuser).toString());
						this.modifyNodeAttribute(secObjNode, CLIENTPERMISSION, NONE);
					}
					else if((WcmString.compareIgnoreCase(readLevel.type, GROUP) == 0) && (isUserMemberOf(this.currentISuser, readLevel.name)))
					{
						ClbLog.debug(new StringBuffer().append("Change level for group: ").append(readLevel.name).toString());
						this.modifyNodeAttribute(secObjNode, CLIENTPERMISSION, NONE);
					}
				}//END if ELEMENT_NODE
			}//END for       
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }


	/**
	 * Checks whether the named permission user is the current IS user
	 */
	private boolean isCurrentISUser(String name)
	{
		if (this.currentISuser == null || this.currentISuser.length() == 0 || name == null)
			return false;
		if (WcmString.compareIgnoreCase(this.currentISuser, name) == 0)
			return true;
		return name.startsWith(this.currentISuser) && !Character.isLetterOrDigit(name.charAt(this.currentISuser.length()));
	}

	/**
	 * Checks whether the current IS user belongs to the named group
	 * 
	 * @param userName   - The user Name
	 * @param groupName  - The Group Name
	 * @return boolean     - true is user is member of that group
	 *                     - false is user is NOT a member of that group
	 */
	private boolean isUserMemberOf( String userName, String groupName )
	{
		ClbLog.debug(new StringBuffer().append("See if user: ").append(userName).append(" is a member of: ").append(groupName).toString());

		java.util.Iterator it = this.imageServiceUsersGroup.iterator();

		while (it.hasNext())
		{
			String item = (String)it.next();

			Long groupID = new Long(item);

			String hashGroupName = (String)this.imageServiceAllGroups.get(groupID);

			if(WcmString.compareIgnoreCase( groupName, hashGroupName ) == 0)
			{
				return true;
			}
		}
		return false;
	}


	/**Get the node with the supplied parm name from the list
	 * 
	 *  @param name    - Node name
	 *  @return the node found, or null
	 */
	private static Node getNodeNamed(NodeList nodeList, String name)
	 {   
		  Node node = null;

		  if (nodeList != null){
			for( int i = 0; i < nodeList.getLength(); i++ )
				{
					node = nodeList.item( i );
	   
					if( name.compareTo(node.getNodeName()) == 0 )
					{
						return node;
					}
				}
		 }
			return null;
	 }

	/** Set a named attribute on a node
	 * @param  node - node
	 * @param  name - attribute name
	 * @param  value - attribute value
	 */
   private void setNodeAttribute( Node node, String attrName, String attrValue)
    {   
        Node attrNode;
        NamedNodeMap attributes;
  
        attributes = node.getAttributes();
        if (attributes != null)
        {   attrNode = this.document.createAttribute(attrName);
            attrNode.setNodeValue(attrValue);    
            attributes.setNamedItem(attrNode);
        }
    }


    private void modifyNodeAttribute( Node node, String attrName, String attrValue)
    {   
        Node attrNode;
        NamedNodeMap attributes;
  
        attributes = node.getAttributes();
        if (attributes != null)
        {   attrNode = attributes.getNamedItem(attrName);

			if (attrNode == null)
			{
				attrNode = this.document.createAttribute(attrName);
			}
			else
			{
				// Take care of the case that the attirbute does exist already
				attributes.removeNamedItem( attrName );
			} 
			       
				attrNode.setNodeValue(attrValue);    
				attributes.setNamedItem(attrNode);
        }
    }

    /** Delete the named attribute from the node
     *  @param node - node
     *  @param name - attribute name
     */
     static private void deleteNodeAttribute( Node node, String attrName)
    {   NamedNodeMap attributes;
  
        attributes = node.getAttributes();
        try{
			 if (attributes != null)
			   attributes.removeNamedItem( attrName );	
		   }catch(Exception e){}
    }
    			

    
    /**  Gets the value  of the attribute with supplied parm name from the supplied node
	* 
	* @param item 			Node name
	* @param attributeName	The name of the attribute to return the value for
	* @returns 				The value of the attribute with the supplied parm name
	*/
			
	private static String getAttributeNamed( Node item, String attributeName )
	{
		if (item instanceof Element ) 
		{	
			Element e = (Element)item;
			String result = e.getAttribute(attributeName);
			return result;
		}
		else {
			return "";
		}
	 }



    /**Create a named sub node
    *  @param parentNode   - the parent node
    *  @param name         - the name
    *  @return the new node created
    */
    private Node createNodeNamed(Node parentNode, String name )
    {  
        Node newNode;

        newNode = this.document.createElement(name );

        // Named Node must be added to the document, before you can modify its contents.
        parentNode.appendChild(newNode);
		
		//use this to keep it readable...
		parentNode.appendChild(this.document.createTextNode("\n"));

        return newNode;
    }


	/**
	 * Inner class to store the IS permission object.
	 */
	public static class ISPermObj
	{
		public String id;
		public String level;
		public String name;
		public String type;
	}	

}
