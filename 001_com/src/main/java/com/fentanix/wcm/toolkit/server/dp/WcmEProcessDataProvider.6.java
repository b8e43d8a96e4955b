package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWRoster;
import filenet.vw.api.VWRosterElement;
import filenet.vw.api.VWRosterQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWUserInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data provider for process-engine step element XML and work items. The parameter edits below
 * change only the DOM. setStepElementAttachments is where values are written to the VWStepElement
 * and possibly saved.
 */
public class WcmEProcessDataProvider extends WcmDpModule
{
    /**
     * Built by createAttachmentArray and filled by addAttachmentToArray. The
     * setStepElementAttachments methods read it but never reset it, so entries stay until
     * createAttachmentArray is called again.
     */
    private ArrayList attachmentsArray = null;

    private boolean updateParameterValues(Document xmlDoc, String paramName,
      Object[] values, boolean replace)
    throws Exception
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0)
        {
            return false;
        }

        Element parameter = (Element)getParameterNode(xmlDoc, paramName);
        if (parameter == null)
        {
            return false;
        }
        return updateParameterValues(
            xmlDoc, parameter, paramName, values, replace);
    }

    private boolean updateParameterValuesUsingAuthoredName(Document xmlDoc,
      String paramAuthoredName, Object[] values, boolean replace)
    throws Exception
    {
        if (xmlDoc == null || paramAuthoredName == null || paramAuthoredName.length() == 0)
        {
            return false;
        }

        Element parameter = (Element)getParameterNodeByAuthoredName(xmlDoc, paramAuthoredName);
        if (parameter == null)
        {
            return false;
        }
        return updateParameterValues(
            xmlDoc, parameter, paramAuthoredName, values, replace);
    }

    /**
     * Writes values into theParam's Values element and returns whether the parameter changed. With
     * replace, the existing values are compared in order first, and the DOM is left untouched when
     * nothing differs. Without replace, new Value elements are appended and true is returned.
     */
    private boolean updateParameterValues(Document xmlDoc, Element theParam, 
      String paramName, Object[] values, boolean replace)
    throws Exception
    {
        boolean modified = false;

        if ((xmlDoc != null) && (theParam != null))
        {
            // The test is on the array's runtime type. An Object[] that only holds ParticipantRef
            // entries is compared and written as plain text.
            boolean isParticipantParameter = (values instanceof ParticipantRef[]);
            Element theValues = getChildElementNS(theParam, "Values");

            // if replace requested, delete all existing values (since we will store all
            // new values), compare against original value to determine if modified
            if (replace)
            {
            	
                // if not array, or null length array, just remove all values and return
                if ( (values == null) || (values.length == 0) )
                {
                    // An empty replacement clears every child of Values and still reports a
                    // change, even when there was nothing to clear.
                    deleteParameterValues(xmlDoc, paramName, values);
                    return true;
                }
                else
                {
                    ArrayList listValues = XMLNodeUtil.getSelectNodeList(theParam, "Values/Value");
                    int lengthValues = values.length;
                    int lengthList = listValues.size();
                    if (lengthValues == lengthList)
                	{
                		// Compare position by position and stop at the first difference. For
                		// example, stored {"a","b"} against new {"a","c"} sets modified at index
                		// 1.
                		for (int index = 0; index < lengthList; index++)
                		{
	                        String nodeValue = "";
		                    Node node = ((Node)listValues.get(index)).getFirstChild();
			                // An empty Value element matches both null and "" in the new array;
			                // any non-empty new value counts as a change.
			                if(node == null)
                           {
                        	    if(values[index] != null && values[index].toString().length() > 0)
                        		    modified = true;
                           }
                           else
                           {
	                            nodeValue = node.getNodeValue();
            	                
                          	    if ((values[index] != null) && (nodeValue == null))
                               {
                                    modified = true;
                               }
                          	    else if(values[index] == null)
                               {
                                    modified = true;
                               }
                          	    else
                               {
                                    if(isParticipantParameter)
  	                                {
   		                                // Participant values are compared by distinguished name,
   		                                // not by their text. A stored Value without a
   		                                // DistinguishedName attribute leaves modified as it was.
   		                                Node distinguishedNameNode = ((Node)listValues.get(index)).getAttributes().getNamedItem("DistinguishedName");
   		                                if(distinguishedNameNode != null) {
		                                   nodeValue = distinguishedNameNode.getNodeValue();
		                                   modified = !nodeValue.equals(((ParticipantRef)values[index]).distinguishedName);
                                       }
				                    }
				                    else
				                    {
	                                   modified = !nodeValue.equals(values[index].toString());
                                    }
                               }
                           }
                           if(modified)
			                  break;
                       }//end for loop
                   }//end if lengthvalues == listlength
                   else
                   {
                   	    // Any difference in count is a change, with the one exception below.
                   	    modified = true;
                    	//The parameter has no values but was initialized with an empty string as default value
                        if (lengthValues == 1 && lengthList ==0)
                        {
	                	    // For example, new {""} against no stored Value elements returns false
	                	    // and writes nothing.
	                	    if(values[0]!= null && values[0].toString().length() == 0)
	                		    modified = false;
                        }
			       }

                    if (modified == false)
                    	return modified;
                    else
                    {
                    	// Drop the whole Values element so the block below rebuilds it from
                    	// scratch in the new order.
                    	theParam.removeChild(theValues);
                    	theValues = null;
                    }
                }
            }
            else
            {
                // Appending always counts as a change, even for a null or empty array.
                modified = true;
            }
            
            // create a new Values element if there is none
            if (theValues == null)
            {
                theValues = xmlDoc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Values");
                theParam.appendChild(theValues);
            }

            // set the new values
            if (values == null)
            {
                // don't create any new values
                return modified;
            }

            // A null entry still yields an empty Value element, which keeps positions aligned with
            // the array. Each write marks the parameter State as "1".
            for (int i = 0; i < values.length; i++)
            {
                Element theValue =
                    xmlDoc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Value");
                if(values[i] != null)
                {
                    Node value = xmlDoc.createTextNode(values[i].toString());
                    theValue.appendChild(value);

                    // Populate the extended data
                    if (isParticipantParameter)
                    {
                       ParticipantRef participantRef = (ParticipantRef)values[i];
                       // The extended participant attributes are written only when a distinguished
                       // name is present.
                       if(participantRef.distinguishedName != null)
                       {
                           theValue.setAttribute("DistinguishedName", participantRef.distinguishedName);
                           theValue.setAttribute("DisplayName", participantRef.displayName);
                           theValue.setAttribute("GUID", participantRef.guid);
                           theValue.setAttribute("Id", participantRef.id);
                           theValue.setAttribute("DomainName", participantRef.domainName);
                           theValue.setAttribute("IsGroup", participantRef.isGroup ? "true" : "false");
                       }
                    }
                 }
                theValues.appendChild(theValue);
 		        theParam.setAttribute("State", "1");
                modified = true;
            }
        }
        return modified;
    }

    public void deleteParameterValues(Document xmlDoc, String paramName, String[] strValues)
        throws Exception
    {
        // Widening to Object[] makes the next call bind to the private overload. Passing strValues
        // directly would call this method again.
        Object [] values = strValues;
        deleteParameterValues(xmlDoc, paramName, values);
    }
    private void deleteParameterValues(Document xmlDoc, String paramName, Object[] values)
    throws Exception
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0)
        {
            return;
        }

        Element theParam = (Element)getParameterNode(xmlDoc, paramName);
        if (theParam == null)
        {
            return;
        }

        //  If no value passed, delete all values.. else delete only the values passed
        if (values == null || values.length == 0)
        {
            Node nodeValues = XMLNodeUtil.getChildNode(theParam, "Values");
            if (nodeValues != null)
            {
                NodeList nodeList = nodeValues.getChildNodes();
                if (nodeList != null)
                {
                    int i = 0;
                    // Walk backwards because the child NodeList is live: removing from the front
                    // would shift later nodes into slots already visited. Every child node is
                    // removed, text nodes included.
                    for (i = nodeList.getLength() - 1; i >= 0; i--)
                    {
                        nodeValues.removeChild(nodeList.item(i));
                    }
                    // State is set to "1" even when Values had no children.
                    theParam.setAttribute("State", "1");
                }
            }
        }
        else
        {
            // Each passed value removes at most one Value element, the first whose text equals its
            // toString(). Values with no match are ignored.
            ArrayList listValues = XMLNodeUtil.getSelectNodeList(theParam, "Values/Value");
            Node node = null, pNode;
            String text = null;
            for (int i = 0; i < values.length; i++)
            {
                for (int j = 0; j < listValues.size(); j++)
                {
                    node = (Node)listValues.get(j);
                    text = XMLNodeUtil.getNodeText(node);
                    if (text != null)
                    {
                        if (text.equals(values[i].toString()))
                        {
                            pNode = node.getParentNode();
                            pNode.removeChild(node);
	                        theParam.setAttribute("State", "1");
                            break;
                        }
                    }
                }
            }
        }
    }

    public void deleteParameterValue(Document xmlDoc, String paramName, int index)
        throws Exception
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0 || index < 0)
        {
            return;
        }

        Element theParam = (Element)getParameterNode(xmlDoc, paramName);
        if (theParam == null)
        {
            return;
        }

        Node valuesNode = 
            XPathUtil.selectSingleNode(theParam, "ep:Values", WcmEProcessUtil.BPM_NS);
        if (valuesNode != null)
        {
            NodeList nl = valuesNode.getChildNodes();
            // The index counts every child node of Values, including any whitespace text nodes,
            // not only Value elements. An index past the end throws instead of being ignored.
            if (index >= nl.getLength())
            {
                Locale locale = getController().getClientLocale();
                throw new WcmException(locale, 
                    "toolkit.WcmEProcessDataProvider.InvalidParameterValueIndex",
                    "Invalid parameter value index.");
            }
            valuesNode.removeChild(nl.item(index));

	        theParam.setAttribute("State", "1");
        }
    }

    public String getParameterValueState(Document xmlDoc, String paramName, int index)
        throws Exception 
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0 || index < 0)
        {
            return null;
        }
        String state = null;
        Element valueElem;
        
        Node parameter = getParameterNode(xmlDoc, paramName);
        ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
        // Here the index counts Value elements only. A negative index returns null, and an index
        // past the end throws. A Value without a State attribute yields "".
        if (index < listValues.size())
        {
            valueElem = (Element)listValues.get(index);
            state = valueElem.getAttribute("State");
        }
        else
        {
            Locale locale = getController().getClientLocale();
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.InvalidParameterValueIndex",
                "Invalid parameter value index.");
        }

        return state;
    }


    public void setParameterValueState(Document xmlDoc, String paramName,
                                       int index, String state)
        throws Exception 
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0 || index < 0 || state == null)
        {
            return;
        }

        Element valueElem;
        
        Node parameter = getParameterNode(xmlDoc, paramName);
        ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
        // Same index rule as getParameterValueState. A negative index or null state does nothing.
        if (index < listValues.size())
        {
            valueElem = (Element)listValues.get(index);
            valueElem.setAttribute("State", state);
        }
        else
        {
            Locale locale = getController().getClientLocale();
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.InvalidParameterValueIndex",
                "Invalid parameter value index.");
        }
    }

    public void setParameterState(Document xmlDoc, String paramName, String state) throws Exception
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0 || state == null)
        {
            return;
        }

        Element theParam = (Element)getParameterNode(xmlDoc, paramName);
        if (theParam == null)
        {
            return;
        }

        theParam.setAttribute("State", state);
    }


    public String getParameterState(Document xmlDoc, String paramName) throws Exception
    {
        String state = null;
        if (xmlDoc == null || paramName == null || paramName.length() == 0)
        {
            return state;
        }

        Element theParam = (Element)getParameterNode(xmlDoc, paramName);
        if (theParam == null)
        {
            return state;
        }
        // An existing parameter without a State attribute yields "", while a missing parameter
        // yields null.
        state = theParam.getAttribute("State");
        return state;
    }

    public boolean setSelectedResponse(Document xmlDoc, String response)
        throws Exception
    {
        if ((xmlDoc != null) && (response != null) && (response.length() != 0))
        {
            String  currentResponse;
            boolean modified = false;
            Element responses = (Element)XMLNodeUtil.getSelectNode(xmlDoc.getDocumentElement(), 
              "StepElement/Responses");
            // A missing Selected attribute reads as "", so on a fresh document any non-empty
            // response counts as a change.
            currentResponse = responses.getAttribute("Selected");
            if (currentResponse.equals(response) == false)
            {
                responses.setAttribute("Selected", response);
                modified = true;
            }
            return modified;
        }
        return false;
    }

    /**
     * Writes attachments built from each stored attachment list onto the step element. The element
     * is saved only when doSave is true and at least one parameter was set.
     */
    public void setStepElementAttachments(boolean doSave) throws Exception
    {
        Locale locale = getController().getClientLocale();
        WcmEProcessUtil eProcessUtil = new WcmEProcessUtil();
        // The helper is registered with the controller and given this provider before any
        // attachment is created.
        getController().registerModule(eProcessUtil);
        eProcessUtil.addDataProvider(this);

        WcmStepElementState stepElementState = getStepElementState();

        VWStepElement vwStepElement = stepElementState.getVWStepElement();
        if (vwStepElement == null)
        {
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.NoStepElement",
                "No StepElement.");
        }

        Iterator iterAttachments = stepElementState.getAttachments();
        if (iterAttachments == null)
        {
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.NoAttachments",
                "No attachments.");
        }

        Document stepElementXML = stepElementState.getStepElementXML();
        boolean parameterValueSet = false;
        boolean isDirty = false;
        String attachmentName = null;
        Document attachmentListXML = null;
        Element parameter = null;
        while (iterAttachments.hasNext())
        {
            attachmentName = (String)iterAttachments.next();
            attachmentListXML = (Document)stepElementState.getAttachmentList(attachmentName);
            if (attachmentListXML != null)
            {
                isDirty = eProcessUtil.doCreateAttachments(attachmentName, attachmentListXML);
                if (isDirty && attachmentsArray != null)
                {
                    parameter = (Element)getParameterNode(stepElementXML, attachmentName);
                    // Scalar parameters (IsArray not "true", including a missing attribute) get
                    // only the first collected attachment; array parameters get the whole list.
                    if((attachmentsArray != null) && (WcmString.compare(parameter.getAttribute("IsArray"), "true") != 0))
                    {
                        vwStepElement.setParameterValue(attachmentName, attachmentsArray.get(0), true);
                    }
                    else
                    {
                        vwStepElement.setParameterValue(attachmentName, attachmentsArray.toArray(), false);
                    }
                    parameterValueSet = true;
                }
            }
        }

        if (doSave && parameterValueSet)
        { 
            // Saved once after all parameters are set, not once per attachment.
            vwStepElement.doSave(false);
        }
    }

    /**
     * Like the overload above, but the items for every attachment name come from
     * stepAttachmentsXML. Here a scalar parameter is left alone when the collected list is empty.
     */
    public void setStepElementAttachments(Document stepAttachmentsXML, boolean doSave) 
        throws Exception
    {
        Locale locale = getController().getClientLocale();
        WcmEProcessUtil eProcessUtil = new WcmEProcessUtil();
        getController().registerModule(eProcessUtil);
        eProcessUtil.addDataProvider(this);

        WcmStepElementState stepElementState = getStepElementState();

        VWStepElement vwStepElement = stepElementState.getVWStepElement();
        if (vwStepElement == null)
        {
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.NoStepElement",
                "No StepElement.");
        }

        Iterator iterAttachments = stepElementState.getAttachments();
        if (iterAttachments == null)
        {
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.NoAttachments",
                "No attachments.");
        }

        Document stepElementXML = stepElementState.getStepElementXML();
        boolean parameterValueSet = false;
        boolean isDirty = false;
        String attachmentName = null;
        Element parameter = null;
        while (iterAttachments.hasNext())
        {
            attachmentName = (String)iterAttachments.next();
            isDirty = eProcessUtil.doCreateAttachmentItems(attachmentName, stepAttachmentsXML);

            if (isDirty && attachmentsArray != null)
            {
                parameter = (Element)getParameterNode(stepElementXML, attachmentName);
                if ((attachmentsArray != null) &&
                    (WcmString.compare(parameter.getAttribute(
                       "IsArray"), "true") != 0))
                {
                    if(attachmentsArray.size() > 0)
                    {
                        vwStepElement.setParameterValue(attachmentName, attachmentsArray.get(0), true);
                        parameterValueSet = true;
                    }
                }
                else
                {
                    vwStepElement.setParameterValue(attachmentName, attachmentsArray.toArray(), false);
                    parameterValueSet = true;
                }
            }
        }

        if (doSave && parameterValueSet)
        {
            vwStepElement.doSave(false);
        }
    }

    public void createAttachmentArray() throws Exception
    {
        attachmentsArray = null;
        attachmentsArray = new ArrayList();
    }

    public void addAttachmentToArray(
        String name, 
        String objectStore, 
        String objectId, 
        String verSerId,
        String type)
        throws Exception
    {
        if (attachmentsArray == null)
        {
            Locale locale = getController().getClientLocale();
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.AttachmentsNotInitialized",
                "Attachments are not initialized.");
        }

        // Type "0" adds a blank VWAttachment with no name, library or id; it still takes a slot in
        // the list.
        if (type.equals("0"))
        {
            VWAttachment newAttachment = new VWAttachment();
            attachmentsArray.add(newAttachment);
        }
        else
        {
            VWAttachment newAttachment = new VWAttachment();
            newAttachment.setAttachmentName(name);

            // Library type and name are set only when an object store is given.
            if (objectStore != null)
            {
                newAttachment.setLibraryType(3);
                newAttachment.setLibraryName(objectStore);
            }

            if (type.equals("document") || type.equals("publishtemplate"))
            {
                // For documents, publish templates and stored searches, the id is the version
                // series id and the version is the object id. The other kinds use the object id as
                // id and set no version.
                newAttachment.setId(verSerId);
                newAttachment.setVersion(objectId);
                newAttachment.setType(3);
            }
            else
            if (type.equals("storedsearch"))
            {
                newAttachment.setId(verSerId);
                newAttachment.setVersion(objectId);
                newAttachment.setType(4);
            }
            else
            if (type.equals("folder"))
            {
                newAttachment.setId(objectId);
                newAttachment.setType(2);
            }
            else
            if (type.equals("customobject"))
            {
                newAttachment.setId(objectId);
                newAttachment.setType(6);
            }
            else
            if (type.equals("UNC") || type.equals("URL"))
            {
                newAttachment.setId(objectId);
                newAttachment.setType(5);
            }
            else
            {
                // Any other type string throws; the comparisons above are case-sensitive.
                Locale locale = getController().getClientLocale();
                throw new WcmException(locale, 
                    "toolkit.WcmEProcessDataProvider.UnknownObjectType",
                    "Unknown object type ''{0}''.",
                    type);
            }
            attachmentsArray.add(newAttachment);
        }
    }

    /**
     * Returns the cached step element unless refresh is set. Otherwise it looks the item up by
     * work object number, checks who holds the lock, locks it if asked, and caches it.
     */
    private VWStepElement getStepElementInternal(String queueName, String wobNum,
        boolean lockItem, boolean refresh)
    throws Exception
    {
        WcmStepElementState stepElementState = getStepElementState();
        VWStepElement vwStepElement = stepElementState.getVWStepElement();
        if ((vwStepElement != null) && (refresh == false))
        {
            return vwStepElement;
        }

        boolean blockInbox0 = getController().getInitParameter("blockInbox0", false);
        
        // With blockInbox0 on, "inbox(0)" in any letter case is looked up as "Inbox".
        if (queueName != null && queueName.equalsIgnoreCase("inbox(0)") && blockInbox0) {
        	queueName = "Inbox";
        }
        
        Exception excep = null;
        
        VWSession vwSession = getVWSession();

        VWQueue vwQueue = null;
        try {
        	// A failing getQueue is logged and kept, so it can be attached as the cause if the
        	// lookup must fail below.
        	vwQueue = vwSession.getQueue(queueName);
        }
        catch (Exception e) {
        	excep = e;
        	iaLogger.debug(DebugLevel.HIGH, e);
        }
        
        // This path returns the roster result as it is: it does not lock and skips the null check
        // at the end.
        if (vwQueue == null  && queueName == null) {

        	// no queue given: look in the user's rosters
        	vwStepElement = getStepElementInternalFromRoster(wobNum);
        	stepElementState.setVWStepElement(vwStepElement); 
        	return vwStepElement;        
        }
    
        if (vwQueue == null  && blockInbox0) {
        	WcmException we = new WcmException(this.locale,
        			"toolkit.WcmEProcessDataProvider.UnableStepElement",
        			"The task is no longer available; it might have already been processed, or the " +
        			"user does not have access to this work item.(wob number:{0})", wobNum);
            we.setReturnUrl("javascript:window.close()");
            if (excep != null) {
            	we.setTargetException(excep);
            }
            throw we;        	
        }
        
        Object [] values = {wobNum};
        int queryFlags = 98;
        Locale locale = getController().getClientLocale();
        VWQueueQuery vwQueueQuery = vwQueue.createQuery("F_WobNum", values, values, queryFlags,
        		null, null, 5);
        
        // The first query returns a step element directly. An empty result does not yet mean the
        // item is gone.
        if (vwQueueQuery.hasNext())
        {
            vwStepElement = (VWStepElement)vwQueueQuery.next();
        }
        else
        {
            // try full query if we could not get a work item
            queryFlags = 99;
            // The wider query returns a queue element, which is read only for its lock holder.
            vwQueueQuery = vwQueue.createQuery("F_WobNum", values, values, queryFlags,
            		null, null, 3);

            // the work item may still exist, e.g. locked by another user
            if (vwQueueQuery.hasNext())
            {

                VWQueueElement vwQueueElement = (VWQueueElement)vwQueueQuery.next();
				// if the queue element is null we really do not have a work item
				if (vwQueueElement == null)
				{
					WcmException we = new WcmException(locale,
                			"toolkit.WcmEProcessDataProvider.UnableStepElement",
                			"The task is no longer available; it might have already been processed, or the " +
                			"user does not have access to this work item.(wob number:{0})", wobNum);
                    we.setReturnUrl("javascript:window.close()");
                    throw we;
				}

                String lockedUserName = vwQueueElement.getLockedUser(); // this is the lock-user
                VWUserInfo currentUserInfo = vwSession.fetchCurrentUserInfo();
                String currentUserName = null;
                if (currentUserInfo != null)
                {
                    currentUserName = currentUserInfo.getName();
                }

                // fetch the step element again; it may be locked by another user
                vwQueueQuery = vwQueue.createQuery("F_WobNum", values, values, queryFlags, 
                		null, null, 5);
                if (vwQueueQuery.hasNext())
                {
                    vwStepElement = (VWStepElement)vwQueueQuery.next();
                    String originator = vwStepElement.getOriginator();
                    // When the current user or the originator is unknown, only the lock holder is
                    // compared, and an unknown current user never matches it.
                    if ((lockedUserName != null) &&
                        (currentUserName != null) &&
                        (originator != null))
                    {
                        boolean blockOriginator = getController().getInitParameter(
                            "blockOriginator", false);
                        // allowed only if the current user holds the lock, or is the
                        // originator and originators are not blocked
                        if ((WcmString.compareIgnoreCase(lockedUserName, currentUserName) != 0)
                            && (blockOriginator || (WcmString.compareIgnoreCase(originator, currentUserName) != 0) ) )
                        {
                            WcmException we = new WcmException(locale,
                                "toolkit.WcmEProcessDataProvider.StepElementIsLockedBy",
                                "The task (wob number:{0}) is locked by {1}.",
                                wobNum, lockedUserName);
                            we.setReturnUrl("javascript:window.close()");
                            throw we;
                        }
                    }
                    // locked by another user
                    else if ((lockedUserName != null) &&
                             !lockedUserName.equalsIgnoreCase(currentUserName))
                    {
                        WcmException we = new WcmException(locale,
                            "toolkit.WcmEProcessDataProvider.StepElementIsLockedBy",
                            "The task (wob number:{0}) is locked by {1}.",
                            wobNum, lockedUserName);
                            we.setReturnUrl("javascript:window.close()");
                        throw we;
                    }
                    else if (lockedUserName == null)
                    {
                        // Reached when the wider query finds the item but reports no lock holder;
                        // this always fails.
                        WcmException we = new WcmException(locale,
                            "toolkit.WcmEProcessDataProvider.StepElementFailureLocked",
                            "Unable to retrieve the locked user name for step element (wob number:{0}).",
                            wobNum);
                        we.setReturnUrl("javascript:window.close()");
                        throw we;
                    }
                }
            }
            // queue name is not passed, check rosters
            else if(queueName == null)
            {
            	vwStepElement = getStepElementInternalFromRoster(wobNum);
            }
        }
        // Reached when neither query found the item.
        if (vwStepElement  == null)  {
            WcmException we = new WcmException(locale,
            		"toolkit.WcmEProcessDataProvider.UnableStepElement",
            		"The task is no longer available; it might have already been processed, or the user does not have access to this work item. (wob number:{0})",
            		wobNum);
            we.setReturnUrl("javascript:window.close()");            
            throw we;
        }
        // Locking happens only after all checks pass. The element is cached whether or not it was
        // locked.
        if (lockItem)
        {
            vwStepElement.doLock(true);
        }
        
        stepElementState.setVWStepElement(vwStepElement);

        return vwStepElement;
    }


    /**
     * Searches each roster named by the session, in the order returned, and returns the first
     * match.
     */
    private VWRosterElement getRosterElementInternal(String queueName, String wobNum,
        boolean lockItem, boolean refresh)
    throws Exception
    {
        VWSession vwSession = getVWSession();
        String[] rosterNames = vwSession.fetchRosterNames(false);

	    VWRosterElement vwRosterElement = null;

        Object [] values = {wobNum};
        int queryFlags = 98;
        Locale locale = getController().getClientLocale();
        try
        {
            for (int i = 0; i < rosterNames.length; i++)
            {
                VWRoster vwRoster = vwSession.getRoster(rosterNames[i]);
                VWRosterQuery vwRosterQuery = vwRoster.createQuery("F_WobNum", values, values,
                    queryFlags, null, null, 4);
                if (vwRosterQuery.hasNext())
                {
                    vwRosterElement = (VWRosterElement)vwRosterQuery.next();
                    if (vwRosterElement != null)
                    {
                        break;
                    }
                }
            }
            if (vwRosterElement  == null)
            {
            	WcmException we = new WcmException(locale,
                		"toolkit.WcmEProcessDataProvider.UnableRosterElement",
                		"The task is no longer available; it might have already been processed, or the user does not have access to this work item.(wob number:{0})",
                		wobNum);
            	we.setReturnUrl("javascript:window.close()");
            	throw we;
            }
        	return vwRosterElement;
        }
        catch (Exception e)
        {
        	// Every failure in the try block, including the not-found exception thrown just above,
        	// reaches the caller as this UnableStepElement exception.
        	WcmException we = new WcmException(locale,
            		"toolkit.WcmEProcessDataProvider.UnableStepElement",
            		"The task is no longer available; it might have already been processed, or the user does not have access to this work item.(wob number:{0})",
            		wobNum);
        	we.setReturnUrl("javascript:window.close()");
        	throw we;
        }
    }
}
