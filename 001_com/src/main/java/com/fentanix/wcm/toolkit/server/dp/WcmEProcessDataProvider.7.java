package com.fentanix.wcm.toolkit.server.dp;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.sim.toolkit.console.resources.VWSIMResource;
import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWDataField;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWRoster;
import filenet.vw.api.VWRosterElement;
import filenet.vw.api.VWRosterQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkObject;
import filenet.vw.api.VWWorkObjectNumber;
import filenet.vw.api.VWXMLUtil;
import filenet.vw.apps.designer.resources.VWResource;
import filenet.vw.toolkit.utils.VWStringUtils;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmEProcessDataProvider extends WcmDpModule
{
	/**
	 * Searches every roster for the work object with the given workflow number that the current user
	 * originated and is bound to, and returns its wob number.
	 *
	 * @param workflowNumber String of workflownumber of roster
	 * @return String wobnumber, or null if none is found.
	 * @throws Exception if the roster query fails
	 */
	public String getWobNumber(String workflowNumber) throws Exception
	{
		String wobNum = null;
		VWSession vwSession = getVWSession( );

		VWParticipant vwParticipant = vwSession.fetchCurrentUserInfo().getNamePx();
		String userId = Long.toString(vwParticipant.getUserId());

		String [] rosterNames = vwSession.fetchRosterNames(false);
		Object [] theValues = new Object[3];
		theValues[0] = new VWWorkObjectNumber(workflowNumber);
		// The user id goes through a String so it can be compared with F_BoundUser as text below;
		// an id outside the int range makes Integer.valueOf throw NumberFormatException.
		theValues[1] = Integer.valueOf(userId);
		theValues[2] = new Integer(1);

		for ( int i = 0; i < rosterNames.length; i++)
		{
 			VWRoster theRoster = vwSession.getRoster(rosterNames[i]);

			// The :a, :b and :c placeholders take theValues in array order, so the array and the
			// filter must change together.
			VWRosterQuery rosterQuery = theRoster.createQuery("", null, null, 0,
					"F_WorkFlowNumber = :a and F_Originator = :b and F_TrackerStatus = :c", theValues,
					1  );

			while( rosterQuery.hasNext() )
			{
				VWWorkObject vwWorkObject = (VWWorkObject)rosterQuery.next();
				if( vwWorkObject != null )
				{
					Integer boundUser = (Integer) vwWorkObject.getFieldValue("F_BoundUser");
					// The bound user is not part of the filter, so it is checked on each result;
					// the first match in any roster wins.
					if ( (boundUser != null) && boundUser.toString().equals(userId) )
					{
						wobNum = vwWorkObject.getWorkObjectNumber();
						// get out of the loop now.
						return wobNum;
					}

				}
			}
 		}
		return wobNum;
	}

	/**
	 * This method recieved a wob number representing item expected to be in the roster.
	 * The rosters availableto the user is then searched to find the expected item.
	 *
	 * @param wobNum the wob number to look for in the roster.
	 * @return VWStepElement whose workobjectnumber matches the one passed in.
	 * @throws Exception if the step element cannot be found.
	 */

	private VWStepElement getStepElementInternalFromRoster(String wobNum) throws Exception
	{

		VWSession vwSession = getVWSession();
		String [] rosterNames = vwSession.fetchRosterNames( false );
		VWStepElement vwStepElement = null;
		Object [] values = {wobNum};
		int queryFlags = 98;

		Locale locale = getController().getClientLocale();
		try
		{
			// Look through all the rosters till we find the matching workobjectnumber..
			for ( int i = 0; i < rosterNames.length; i++)
			{
				VWRoster vwRoster = vwSession.getRoster(rosterNames[i]);
				VWRosterQuery vwRosterQuery = vwRoster.createQuery("F_WobNum", values, values, queryFlags, null, null,
                        4);

				// Only the first hit of each roster query is examined; rosters are searched in the
				// order fetchRosterNames returns them.
				if( vwRosterQuery.hasNext() == true )
				{
					VWRosterElement vwRosterElement = (VWRosterElement)vwRosterQuery.next();
					VWWorkObject vwWorkObject  = vwRosterElement.fetchWorkObject(false, false/*no updates*/);
					if( vwWorkObject != null )
					{
						vwStepElement = vwWorkObject.fetchStepElement();
					}
					// A roster hit whose work object or step element is null does not stop the
					// search; later rosters are still tried.
					if (vwStepElement != null)
					{
						break;
					}
				}
        	}
			if (vwStepElement == null)
			{
				// The expected workobjectnumber was not found, so throw an exception.
				WcmException we = new WcmException(locale, "toolkit.WcmEProcessDataProvider.UnableStepElement",
						"The task is no longer available; it might have already been processed, or the user does not have access to this work item.(wob number:{0})", wobNum);
				// The exception carries a return URL that closes the browser window.
				we.setReturnUrl("javascript:window.close()");
				throw we;
			}
			else
			{
				return vwStepElement;
			}

		}
		catch ( Exception e)
		{
			WcmException we = new WcmException(locale, "toolkit.WcmEProcessDataProvider.UnableStepElement",
					"The task is no longer available; it might have already been processed, or the user does not have access to this work item.(wob number:{0})", wobNum);
			we.setReturnUrl("javascript:window.close()");
			throw we;
		}
	}

	/**
	 * Prints the serialized document to standard output; nothing is returned.
	 */
	public void domToString(Document doc) throws Exception
	{
		String esc = WcmXMLUtil.saveToString(doc);
		System.out.println(esc);
	}

	/**
	 * Returns the first matching descendant at any depth in the process engine namespace, not only
	 * a direct child; NodeList.item returns null when there is none.
	 */
	private Element getChildElementNS(Element parent, String name)
	{

		NodeList nl = null;
		nl = parent.getElementsByTagNameNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, name);

		return (Element)nl.item(0);
	}

	private ByteArrayInputStream getWorkflowDefinitionContent( String objectStoreId, String documentId ) throws Exception
	{
		WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		if (authoringDataProvider == null)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoDataProvider", "No data provider", getName());
		}

		ByteArrayInputStream inStream = null;
		try
		{
			TransportInputStream in = authoringDataProvider.doDownloadDocument(objectStoreId, documentId) ;
			long size = in.getContentSize() ;
			// The buffer is sized from the reported content size, and read may return fewer bytes,
			// so the loop keeps reading until the buffer is full. If the stream ends early, the
			// rest of the buffer stays zero-filled.
			byte[] contents = new byte[(int)size] ;

			for(long x = 0; x < size;)
			{
				int r = in.read(contents, (int)x, (int)(size - x)) ;
				if (r == -1)
					break ;
				x += r ;
			}
			if (contents != null)
			{
				inStream = new ByteArrayInputStream(contents);
			}
  		}
		catch (Exception e)
		{

				Locale locale = getController().getClientLocale();
				WcmException wcmexc = new WcmException(locale, "toolkit.WcmEProcessDataProvider.GetWorkflowDefinitionError",
						 "Failed to retrieve the workflow definition content.");
				wcmexc.setTargetException(e);
				throw wcmexc;
		}

		return inStream;
	}

	private NodeList getNodeListNS(Document xmlDoc, String xPath) throws Exception
	{
		// Returns null, not an empty list, when there is no document or no path.
		if ((xmlDoc == null) || (xPath == null) || (xPath.length() == 0))
		{
			return null;
		}
		Node documentNode = xmlDoc.getDocumentElement();
		// The path is evaluated from the document element with the BPM namespace bound.
		return XPathUtil.createNodeList(XPathUtil.selectNodes(documentNode, xPath, WcmEProcessUtil.BPM_NS));
	}

	private Document getXMLDocument(String xml) throws Exception
	{
		return WcmXMLUtil.getDocumentFromString(xml);
	}

	private Document getStepElementXMLDocument(VWStepElement vwStepElement) throws Exception
	{
		String xml = VWXMLUtil.makeXMLBlock(vwStepElement);
		Document xmlDocument = getXMLDocument(xml);
		Element theStepElement = (Element)getStepElementNode(xmlDocument);
		// DOM getAttribute returns an empty string when the attribute is absent, so the length
		// check covers steps with no current queue.
		String queueName = theStepElement.getAttribute("CurrentQueueName");
		if (queueName != null && queueName.length() > 0)
		{
			VWSession vwSession = getVWSession();
			VWQueue theQueue = vwSession.getQueue(queueName);
			String queueType = Integer.toString(theQueue.getQueueType());
			// QueueType is added only when the step has a current queue name; it holds the queue
			// type as a decimal string.
			theStepElement.setAttribute("QueueType", queueType);
		}
		return xmlDocument;
	}

	/**
	 * 	The XML 1.0 standard defines the following valid character set:
	 * 	#x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF].
	 * Within the range of 0x00 - 0xFF, #x9, #xA, and #xD are allowed, but the rest of the first 32 ASCII characters are not.
	 */
	public String removeInvalidXMLCharacters(String inXML)
	{
		// Null and empty input both give an empty string.
		if (inXML == null)
		{
			return "";
		}
		if (inXML.length() == 0)
		{
			return "";
		}

		StringBuffer outXML = new StringBuffer();
		for (int i = 0; i < inXML.length(); i++)
		{
 			char c = inXML.charAt(i);

			if (c==0x9 || c==0xA || c==0xD || (c>=0x20 && c<=0xD7FF) || (c>=0xE000 && c<=0xFFFD) || (c>=0X10000 && c<=0X10FFFF))
			{
				outXML.append(c);
			}
			else
			{
 				outXML.append(" ");
			}
		}
		return outXML.toString();
	}
	
	
	private VWSession getVWSession() throws Exception
	{
		// The session is cached as a class property, so only the first call goes to the stored
		// user credentials.
		VWSession vwSession = (VWSession)getClassProperty("vwSession");

		if ( vwSession == null )
		{
			WcmDataStore ds = getDataStore();
			WcmServerCredentials sc = (WcmServerCredentials)ds.getValue( "global.userCredentials" );
			iaLogger.debug( DebugLevel.HIGH, "Getting VWSession." );
			vwSession = sc.getVWSession();

			// The credentials keep the reason the session could not be made; it becomes the root
			// cause of the thrown exception, whose return URL sends the browser back one page.
			if ( vwSession == null )
			{
				iaLogger.debug(DebugLevel.HIGH, "Getting VWSession failed.  Processing the exceptoin.");
				Exception vwe  = sc.getVWSessionException();

				Locale locale = getController().getClientLocale();
				WcmException we = new WcmException( locale, "toolkit.WcmEProcessDataProvider.vwException",
						"A Process Engine exception occurred.  See root cause exception for details.");
				we.setTargetException(vwe);

				we.setReturnUrl("javascript:window.history.back()");

				throw we;
			}

			iaLogger.debug(DebugLevel.HIGH, "Getting VWSession returned with {0}", vwSession.toString() );
			setClassProperty( "vwSession", vwSession );
		}

		return vwSession;
	}
	private Node createFieldNode(Document doc, String fieldName, String fieldValue, String fieldType)
	{
		Element fieldNode = doc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Field");
		fieldNode.setAttribute("Name", fieldName);
		// The Type attribute is left out when fieldType is null; the field always gets exactly one
		// Value.
		if (fieldType != null)
		{
		fieldNode.setAttribute("Type", fieldType);
		}
		Element valuesNode = doc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Values");
		Element valueNode = doc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Value");
		valueNode.appendChild(doc.createTextNode(fieldValue));
		valuesNode.appendChild(valueNode);
		fieldNode.appendChild(valuesNode);
		return fieldNode;
	}

	/**
	 * Returns null when the id is null or empty.
	 */
	private VWAttachment createAttachment(String attachmentId) throws Exception
	{
		VWAttachment vwAttachment = null;
		
		if (attachmentId != null && attachmentId.length() > 0)
		{
			// The id is "name|description|type|objectStoreType|objectStoreId|versionSeriesId"; the name may contain '|'.
			String[] parts = attachmentId.split("\\|");
			int index = parts.length;
			if (index < 6)
			{
				Locale locale = getController().getClientLocale();
				throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidAttachmentId", "Invalid attachment id ''{0}''", attachmentId);
			}
			
			index--;
			String versionSeriesId = parts[index];
 
			index--;
			String objectStoreId = parts[index];
			
			index--;
			String objectStoreType = parts[index];

			index--;

			String attachmentType = parts[index];
			
			index--;
			String attachmentDesc = parts[index];
			
			String attachmentName = "";
			for (int i = 0; i < index; i++)
			{
				attachmentName = attachmentName + parts[i];
 				if( i < index - 1)
				{
					attachmentName = attachmentName + "|";
 				}
			}

			vwAttachment = new VWAttachment();
			vwAttachment.setAttachmentName(attachmentName);
			vwAttachment.setAttachmentDescription(attachmentDesc);
			// A type that is not a number makes Integer.parseInt throw NumberFormatException.
			vwAttachment.setType(Integer.parseInt(attachmentType));

			vwAttachment.setLibraryType(3);
			vwAttachment.setLibraryName(objectStoreId);
			vwAttachment.setId(versionSeriesId);
		}

		return vwAttachment;
	}

	private void getVWQueueElementXML( VWQueueElement vwQueueElement, StringBuffer theBuffer, String[] theFields) throws Exception
	{
		final String indent = "\t";

		if (theBuffer == null)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullBuffer", "Buffer parameter cannot be null.");
		}

		theBuffer.append("<QueueElement");

		int opId = vwQueueElement.getProcessorId();
		// A negative processor id means the StepProcessorId attribute is left out.
		if (opId > -1)
		{
			theBuffer.append( "\n" + indent + "StepProcessorId" + "=\"" + String.valueOf(opId) + "\"");
		}

		theBuffer.append( "\n" + indent + "MapName" + "=\"" + vwQueueElement.getMapName() + "\"");

		String tmpS = vwQueueElement.getStepName();
		if (tmpS != null)
		{
			theBuffer.append( indent + "StepName" + "=\"" + toXMLString(tmpS) + "\"\n" );
		}
		theBuffer.append(">\n");

		//
		// Determine how we are processing the fields
		//
		theBuffer.append("<Fields");

		int fieldsCount = 0;
		if ( theFields != null )
		{
			fieldsCount = theFields.length;
		}

		// With a field list, only data fields whose name is listed are written; otherwise all
		// fields are written, or an empty Fields element when there are none.
		if ( fieldsCount > 0 )
		{
			theBuffer.append(">\n");
			VWDataField[] vwDataFields = vwQueueElement.getDataFields();
			int dataFieldsCount = vwDataFields.length;
			for (int i = 0; i < dataFieldsCount; i++)
			{
				for ( int j = 0; j < fieldsCount; j++)
				{
					if ( theFields[j].equals(vwDataFields[i].getName() ) )
					{
						getVWDataFieldXML(vwDataFields[i], theBuffer);
						break;
					}
				}
			}
			theBuffer.append("</Fields>\n");
		}
		else
		{
			VWDataField[] vwDataFields = vwQueueElement.getDataFields();
			if (vwDataFields != null)
			{
				theBuffer.append(">\n");
				int dataFieldsCount = vwDataFields.length;
				for (int i = 0; i < dataFieldsCount; i++)
				{
					getVWDataFieldXML(vwDataFields[i], theBuffer);
				}
				theBuffer.append("</Fields>\n");
			}
			else
			{
				theBuffer.append("/>\n");
			}
		}

		theBuffer.append("</QueueElement>\n");
	}

	/**
	 * Appends the XML of a non-attachment data field, with its values, to the buffer.
	 */

	public void getVWDataFieldXML(VWDataField dataField, StringBuffer theBuffer ) throws Exception
	{
		final String ATTRIB_INDENT = "\t";

		if ( theBuffer == null )
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoBuffer", "Buffer parameter cannot be null.");
		}

		// 32 is the attachment field type
		boolean isAttachment = dataField.getFieldType()==32;

		theBuffer.append("<Field\n");
		theBuffer.append(ATTRIB_INDENT + "Name=\"" + toXMLString(dataField.getName()) + "\"\n" );
		theBuffer.append(ATTRIB_INDENT + "Type=\"" + fieldTypeToString(dataField.getFieldType()) + "\"\n");
		theBuffer.append(ATTRIB_INDENT + "IsSystemField=\"" + booleanToString(dataField.getIsSystemField()) + "\"\n");
		theBuffer.append(ATTRIB_INDENT + "Mode=\"" + fieldModeToString(dataField.getMode()) + "\"\n");
		theBuffer.append(ATTRIB_INDENT + "IsArray=\"" + booleanToString(dataField.isArray()) + "\"");
		theBuffer.append(">");

		Object value = dataField.getValue();
		// The opening Field tag is already in the buffer when an attachment field reaches the
		// exception below.
		if (!isAttachment)
		{
			theBuffer.append("\n<Values");
			// A null value gives an empty Values element; an array value gives one Value per
			// element, and dates are written as UTC strings.
			if (value != null)
			{
				theBuffer.append(">");
				if (!dataField.isArray())
				{
					if (value instanceof java.util.Date)
					{
						theBuffer.append("\n" + ATTRIB_INDENT + "<Value>" + toXMLString(fieldDateToUTCString((Date)value)) + "</Value>");
					}
					else
					{
						theBuffer.append("\n" + ATTRIB_INDENT + "<Value>" + toXMLString(value.toString()) + "</Value>");
					}
				}
				else
				{
					int arrayCount = ((Object[])value).length;
					for (int i = 0; i < arrayCount; i++)
					{
						if (((Object[])value)[i] instanceof java.util.Date)
						{
							theBuffer.append("\n" + ATTRIB_INDENT + "<Value>" + toXMLString(fieldDateToUTCString((Date)((Object[])value)[i])) + "</Value>");
						}
						else
						{
							theBuffer.append("\n" + ATTRIB_INDENT + "<Value>" + toXMLString(((Object[])value)[i].toString()) + "</Value>");
						}
					}
				}
				theBuffer.append("\n</Values>");
			}
			else
			{
				theBuffer.append("/>");
			}
			theBuffer.append("\n</Field>\n");

		}
		else
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidFieldType", "Invalid field type for: {0}.", dataField.getName());
		}
	}

	private void getVWQueueElementXML( VWQueueElement vwQueueElement, Document queryRoot, Node queueResult, String[] theFields) throws Exception
	{
		if( queueResult == null )
		{
			throw new WcmException(getController().getClientLocale(), "toolkit.WcmEProcessDataProvider.NoQueueResults",
					"No queue results can be found.");
		}

		// The QueueElement and its Fields element are added under queueResult even when no field
		// is written.
		Element queueElement = createChildElement(queryRoot, (Element)queueResult, "QueueElement");

		int opId = vwQueueElement.getProcessorId();
		if (opId > -1)
		{
			queueElement.setAttribute("StepProcessorId", String.valueOf(opId));
		}

		queueElement.setAttribute("MapName", getQueueElementMapName(vwQueueElement, null));

		String stepName = vwQueueElement.getStepName();
		if(stepName != null)
		{
			queueElement.setAttribute("StepName", toXMLString(stepName));
			queueElement.setAttribute("AuthoredStepName", toXMLString(vwQueueElement.getAuthoredStepName()));
		}

		//
		// Determine how we are processing the fields
		//
		Element fields = createChildElement(queryRoot, queueElement, "Fields");

		int fieldsCount = 0;
		if ( theFields != null )
		{
			fieldsCount = theFields.length;
		}

		// An empty theFields array is handled the same as null: all fields are written.
		if ( fieldsCount > 0 )
		{
			VWDataField[] vwDataFields = vwQueueElement.getDataFields();
			int dataFieldsCount = vwDataFields.length;
			// Output follows the data field order, not the order of theFields; the break keeps a
			// name listed twice from being written twice.
			for (int i = 0; i < dataFieldsCount; i++)
			{
				for ( int j = 0; j < fieldsCount; j++)
				{
					// This version matches fields by authored name, while the StringBuffer version
					// matches by getName.
					if ( theFields[j].equals( vwDataFields[i].getAuthoredName() ) )
					{
						getVWDataFieldXML(vwDataFields[i], queryRoot, fields);
						break;
					}
				}
			}
		}
		else
		{
			VWDataField[] vwDataFields = vwQueueElement.getDataFields();
			if (vwDataFields != null)
			{
				int dataFieldsCount = vwDataFields.length;
				for (int i = 0; i < dataFieldsCount; i++)
				{
					getVWDataFieldXML(vwDataFields[i], queryRoot, fields);
				}
			}
		}
	}

	/**
	 * Adds a Field element for a non-attachment data field, with its values, under the given Fields element.
	 */
	public void getVWDataFieldXML(VWDataField dataField, Document queryRoot, Element fields) throws Exception
	{
		if (fields == null)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoFields", "Fields parameter cannot be null.");
		}

		// 32 is the attachment field type
		boolean isAttachment = dataField.getFieldType() == 32;
		// The attachment check comes before any element is created, so an attachment field adds
		// nothing to the tree before the exception.
		if (!isAttachment)
		{
			Element field = createChildElement(queryRoot, fields, "Field");
			field.setAttribute("Name", toXMLString(dataField.getAuthoredName()));
			field.setAttribute("Type", fieldTypeToString(dataField.getFieldType()));
			field.setAttribute("IsSystemField", booleanToString(dataField.getIsSystemField()));
			field.setAttribute("Mode", fieldModeToString(dataField.getMode()));
			field.setAttribute("IsArray", booleanToString(dataField.isArray()));

			Element values = createChildElement(queryRoot, field, "Values");

			Object value = dataField.getValue();
			if (value != null)
			{
				if (!dataField.isArray())
				{
					if (value instanceof java.util.Date)
					{
						createChildElement(queryRoot, values, "Value", toXMLString(fieldDateToUTCString((Date)value)));
					}
					else
					{
						createChildElement(queryRoot, values, "Value", toXMLString(value.toString()));
					}
				}
				else
				{
					int arrayCount = 0;
					arrayCount = ((Object[])value).length;
					for (int i = 0; i < arrayCount; i++)
					{
						if (((Object[])value)[i] instanceof java.util.Date)
						{
							createChildElement(queryRoot, values, "Value", toXMLString( fieldDateToUTCString( (Date)((Object[])value)[i])));
						}
						else
						{
							createChildElement(queryRoot, values, "Value", toXMLString( ((Object[])value)[i].toString()));
						}
					}
				}
			}
		}
		else
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidFieldType", "Invalid field type for: {0}.", dataField.getName());
		}
	}

	public Element createChildElement( Document rootDocument,	Element parentElement, String tagName)
	{
		Element childElement = rootDocument.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, tagName);
		parentElement.appendChild(childElement);
		return childElement;
	}

	public Element createChildElement( Document rootDocument, Element parentElement, String tagName, String value)
	{
		Element childElement = createChildElement( rootDocument, parentElement, tagName);

		Node textNode = rootDocument.createTextNode(value);
		childElement.appendChild(textNode);
		// Appending again does not duplicate the element: DOM moves an existing child to the end,
		// so it still appears once under the parent.
		parentElement.appendChild(childElement);

		return childElement;
	}
	
	/**
	 * Each of these window sizes is parsed from the matching application's resource string.
	 */
	public Dimension getProcessDesignerDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( VWResource.s_mainWindowDim );
	}

	public Dimension getProcessSimulationConsoleDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( VWSIMResource.s_mainWindowDim );
	}

	public Dimension getProcessSimulationDesignerDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( filenet.sim.apps.designer.resources.VWSIMResource.s_mainWindowDim );
	}

	public Dimension getProcessAdministratorDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( filenet.vw.apps.admin.resources.VWResource.s_mainWindowDim );
	}

	public Dimension getProcessConfigurationConsoleDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( filenet.vw.apps.config.resources.VWResource.s_mainWindowDim );
	}

	public Dimension getTaskTrackerDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( filenet.vw.apps.tracker.resources.VWResource.s_mainWindowDim );
	}

}
