package com.fentanix.wcm.toolkit.server.dp;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import filenet.vw.api.VWException;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWParticipantHistory;
import filenet.vw.api.VWProcess;
import filenet.vw.api.VWRoster;
import filenet.vw.api.VWRosterElement;
import filenet.vw.api.VWRosterQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWStepHistory;
import filenet.vw.api.VWStepOccurrenceHistory;
import filenet.vw.api.VWStepWorkObjectHistory;
import filenet.vw.api.VWWorkObject;
import filenet.vw.api.VWWorkflowDefinition;
import filenet.vw.api.VWWorkflowHistory;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds process-engine data as XML DOM documents for the client and caches each result, either in
 * the step element state or as a module property. A cached result is returned until a caller
 * passes refresh=true.
 */
public class WcmEProcessDataProvider extends WcmDpModule
{
    private static final WcmString wsUndefinedSubject
        = new WcmString("toolkit.WcmEProcessDataProvider.UndefinedSubject",
                        "[Undefined subject]");
    private static final WcmString wsUnavailable
        = new WcmString("toolkit.WcmEProcessDataProvider.Unavailable",
                        "[Unavailable]");
    private static final WcmString wsAllMaps
        = new WcmString("toolkit.WcmEProcessDataProvider.AllMaps",
                        "[ALL]");

/**
 * Returns the completed participant history of one step element as a StepHistory document, for one
 * map or, with the localized "[ALL]" name, for every map. The cache entry is only "stepHistory"
 * within the step element state. A cached document is therefore returned for any queueName, wobNum
 * or mapName unless refresh is true.
 */
public Object getStepHistory(String queueName, String wobNum, String mapName,
                                 boolean refresh)
        throws Exception
    {
        WcmStepElementState stepElementState = getStepElementState();
        Document domStepHistoryXML = null;
        VWStepElement vwStepElement = null;
        if (!refresh)
        {
            // Attempt to get the participant history from the DTE state
            // pool.
            domStepHistoryXML = (Document) stepElementState.getValue("stepHistory");
            if (domStepHistoryXML != null)
            {
                return domStepHistoryXML;
            }
        }

        vwStepElement = getStepElementInternal(queueName, wobNum, false, false);
        if (vwStepElement == null)
        {
            Locale locale = this.getController().getClientLocale();
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessDataProvider.NoStepElementRetrieved",
                                   "Step Element has not been retrieved.");
        }

        // Get workflow definition from the step and obtain the map ID
        // from the map name.
        VWProcess vwProcess = vwStepElement.fetchProcess();
        VWWorkflowDefinition workflowDefinition = vwProcess.fetchWorkflowDefinition(false);
        VWMapDefinition[] maps = workflowDefinition.getMaps();
        int[] mapIds = null;
        if (maps != null && maps.length > 0)
        {
            // The "[ALL]" text is localized, so it matches the first entry from fetchMapNames only
            // when both calls use the same client locale. mapName must not be null.
            if (mapName.equals(wsAllMaps.toString(this.getController().getClientLocale())))
            {
                if (maps.length > 0)
                {
                    mapIds = new int[maps.length];
                    for (int i = 0; i < maps.length; i++)
                    {
                        VWMapDefinition map =
                            workflowDefinition.getMap(maps[i].getName());
                        mapIds[i] = map.getMapId();                          
                    }
                }
            }
            else
            {
                mapIds = new int[1];
                VWMapDefinition map =
                    workflowDefinition.getMap(mapName);
                mapIds[0] = map.getMapId();
            }
            
        }


        StringBuffer participantHistoryXML = new StringBuffer(1024);
        // For each mapId, obtain the step history
        for (int i = 0; i < mapIds.length; i++)
        {
            StringBuffer stepHistoryForMapXML = new StringBuffer(1024);
            getStepHistoryForMap(vwStepElement, mapIds[i], stepHistoryForMapXML);
            participantHistoryXML.append(stepHistoryForMapXML.toString());
        }

        // When no map produced any history, the document stays null and null is stored. The cache
        // check above treats null as a miss, so an empty result is fetched again on the next call.
        if (participantHistoryXML.length() > 0)
        {
            // The extra 128 characters cover the XML declaration and the wrapper tags around the
            // history.
            StringBuffer stepHistoryXML = new StringBuffer(participantHistoryXML.length() + 128);
            stepHistoryXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<eProcessRtXML  xmlns=\"")
                .append(WcmXMLTagsProcessEngine.NAMESPACE_URI)
                .append("\">")

                .append("<").append("StepHistory").append(">")

                .append(participantHistoryXML.toString())

                .append("</").append("StepHistory").append(">")
                .append("</eProcessRtXML>");
            domStepHistoryXML = getXMLDocument(stepHistoryXML.toString());
        }


        stepElementState.setValue("stepHistory", domStepHistoryXML);
        return domStepHistoryXML;
    }

    
       
    /**
     * Appends the XML of every completed participant entry of one map to buffer. Compound steps,
     * incomplete work objects and null entries are skipped. A map with no workflow history appends
     * nothing.
     */
    private void getStepHistoryForMap (VWStepElement vwStepElement, int instructionSheetId,
                                       StringBuffer buffer)
        throws Exception
    {
        VWProcess vwProcess = vwStepElement.fetchProcess();
        VWWorkflowHistory vwWorkflowHistory =
            vwProcess.fetchWorkflowHistory(instructionSheetId);
        if (vwWorkflowHistory == null)
            return;
        
        VWStepHistory vwStepHistory = null;
        VWStepOccurrenceHistory vwStepOccuranceHistory = null;
        VWStepWorkObjectHistory vwStepWorkObjectHistory = null;
        VWParticipantHistory vwParticipantHistory = null;


        while (vwWorkflowHistory.hasNext())
        {
            vwStepHistory = vwWorkflowHistory.next();
            // Skip compound steps
            if (vwStepHistory == null ||
                vwStepHistory.isCompoundStep())
            {
                continue;
            }

            int occurrence = 0;
            // Each history object is reset before it is walked, so iteration always starts at its
            // first entry.
            vwStepHistory.resetFetch();
            while (vwStepHistory.hasNext())
            {
                // The step name is read from the step history, so all occurrences of that step
                // share it.
                String stepName = vwStepHistory.getStepName();

                vwStepOccuranceHistory = vwStepHistory.next();
                if (vwStepOccuranceHistory == null)
                    continue;
                // Only non-null occurrences are counted. The second real occurrence of a step is
                // passed as 2, even if a null entry came between.
                occurrence++;    // counting starts from 1 (instead of 0)!

                vwStepOccuranceHistory.resetFetch();
                while (vwStepOccuranceHistory.hasNext())
                {
                    vwStepWorkObjectHistory =
                        vwStepOccuranceHistory.next();
                    // Participant entries are read only from work objects marked completed.
                    if (vwStepWorkObjectHistory != null &&
                        vwStepWorkObjectHistory.getIsCompleted())
                    {
                        vwStepWorkObjectHistory.resetFetch();
                        while (vwStepWorkObjectHistory.hasNext())
                        {
                            vwParticipantHistory =
                                vwStepWorkObjectHistory.next();
                            // Only completed participant entries (status 2)
                            if (vwParticipantHistory != null &&
                                vwParticipantHistory.getStepStatus() == 2)
                            {
                                getVWParticipantHistoryXML(vwParticipantHistory,
                                                           stepName, occurrence,
                                                           buffer);
                            }
                        }
                    }
                }
            }
        }
    } 
    
    /**
     * Builds a RosterQueryResult of the workflows the current user launched, one RosterElement per
     * workflow number, sorted by subject. This method shares the "launchedWorkflows" property with
     * getLaunchedWorkflows. A cached document from either method is returned here, whatever
     * containsMilestones is.
     */
    public Object getLaunchedWorkflowsEx(boolean containsMilestones, boolean refresh) throws Exception
    {
        Document domLaunchedWorkflowsXML = null;     
        int maxSubjectLength = 0;
        

        if (!refresh)
        {
            // Attempt to get the launched worflows from the DTE module
            // pool.
            domLaunchedWorkflowsXML = (Document) getModuleProperty("launchedWorkflows");
            if (domLaunchedWorkflowsXML != null)
            {
                return domLaunchedWorkflowsXML;
            }
        }


        domLaunchedWorkflowsXML = WcmXMLUtil.getNewDocument();
        Element rootNode = domLaunchedWorkflowsXML.
            createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                            "eProcessRtXML");
        // createElementNS adds no xmlns attribute to the DOM, so the default namespace declaration
        // is set explicitly.
        rootNode.setAttribute("xmlns",
                              WcmXMLTagsProcessEngine.NAMESPACE_URI);

        Element workObjectsNode = domLaunchedWorkflowsXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                                   "RosterQueryResult");
        
        workObjectsNode.setAttribute("ElementType", "RosterElement");

        rootNode.appendChild(workObjectsNode);
        domLaunchedWorkflowsXML.appendChild(rootNode);
        
        VWSession vwSession = getVWSession();
        
        VWParticipant vwParticipant = vwSession.fetchCurrentUserInfo().getNamePx();
        // The early returns give a root with an empty RosterQueryResult and no Count attribute.
        // Nothing is cached in that case.
        if (vwParticipant == null)
            return domLaunchedWorkflowsXML;
        
        // Compute the param query.
        String userId = Long.toString(vwParticipant.getUserId());

        String[] rosterNames = vwSession.fetchRosterNames(false);
        if( (rosterNames==null) || rosterNames.length == 0 )  
        return domLaunchedWorkflowsXML;

        //obtain the work object number of each element
        VWWorkObject vwWorkObject = null;
        Hashtable workObjectList = new Hashtable();
        String workflowNumber = null;
               
        // A work object is skipped when its current queue name starts with any of these names.
        // This is a prefix match, so "Q" also excludes "Q2".
        String[] systemQueueName = vwSession.fetchQueueNames(4);
        for (int i=0;i<rosterNames.length;i++)
        {	
            VWRoster vwRoster = vwSession.getRoster(rosterNames[i]);
            try
            {
                // Only elements originated by the current user's id with F_TrackerStatus=0 are
                // returned. Results are cast to VWWorkObject below, so the query must yield work
                // objects.
                VWRosterQuery query = vwRoster.createQuery(null, null, null, 0,
                                                                  new StringBuffer().append(
                                                                            "F_Originator=").append(userId).
                                                                            append(" and F_TrackerStatus=0").toString(),
                                                                  null, 1);

                if(query!=null)
                {
                    while (query.hasNext() ) 
                    {
                        vwWorkObject = (VWWorkObject)query.next();
                        boolean isSystemQueue=false;
    					String queueName=vwWorkObject.getCurrentQueueName();

                        for(int j=0;j<systemQueueName.length;j++)
    					{
    						if (queueName.startsWith(systemQueueName[j]))
                            {
    							isSystemQueue=true;
                                break;
                            }
    					} 					

                        if (isSystemQueue) {
                            continue;
                        }

                        // Filter out workflows which DO NOT have 'Milestones' if required                          
                        if(containsMilestones)
                        {
                            try
                            {
                                // A workflow is kept only when F_MinMilestone is an Integer of at
                                // least 1. A missing field or a value of another type throws and
                                // the work object is skipped.
                                Integer milestoneLevel = (Integer) vwWorkObject.getFieldValue("F_MinMilestone");
                                if(milestoneLevel == null || milestoneLevel.intValue() < 1)
                                    continue;
                            }
                            catch(Exception e)
                            {
                                // Try to get 'Milestone Level' field but it does not exist.
                                //  In this case just ignore this work object.
                                iaLogger.debug(DebugLevel.HIGH, e);
                                continue;
                            }
                        }             
                        
                        // no duplicate work flow in the list.
                        workflowNumber=vwWorkObject.getWorkflowNumber();				
                        // The first work object seen for a workflow number is kept, across all
                        // rosters. Later ones are dropped.
                        if(!workObjectList.containsKey(workflowNumber))
                        {
                              workObjectList.put(workflowNumber,vwWorkObject); 								
                        }
			        }	
                }
            }

	        catch (VWException ex)
	        {
		        String exKey = ex.getKey();
		        System.out.println(rosterNames[i]+": "+ex.getLocalizedMessage()+ ", Key="+exKey);

		        // A failed fetch skips only this roster. Any other VWException aborts the whole
		        // call.
		        if (exKey.equals("vw.server.QueryFetchFailed"))
		        {
			        continue;
		        }
		        WcmException wcmexc = new WcmException(null, ex.getLocalizedMessage());
		        wcmexc.setTargetException(ex);
		        throw wcmexc;
	        }
        }

        OptimizedDateFormat sdf = new OptimizedDateFormat(
                                                         "yyyyMMdd'T'HHmmss'Z'");

        String valueXPath;
        int totalCount = 0;
        // Hashtable enumeration order is unspecified, which is why each node is placed by subject
        // below.
        for (Enumeration workObjects = workObjectList.elements(); workObjects.hasMoreElements();) 
        {
            vwWorkObject = (VWWorkObject)workObjects.nextElement();
            Element workObjectNode = domLaunchedWorkflowsXML.
                                        createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                        "RosterElement");
            workObjectNode.setAttribute("Name",vwWorkObject.getRosterName());								
            workObjectNode.setAttribute("QueueName",vwWorkObject.getCurrentQueueName());                                                                       
            workObjectNode.setAttribute("MapName", "LaunchedWorkflow");

            VWStepElement vwStepElement = vwWorkObject.fetchStepElement();
            if (vwStepElement != null)
            {
                workObjectNode.setAttribute("StepName", vwStepElement.getStepName());
                boolean bCanViewStatus = vwStepElement.getCanViewStatus();
                if (bCanViewStatus)
                {
                    workObjectNode.setAttribute(
                        "CanViewStatus",
                                                "true");
                }
                else
                {
                    workObjectNode.setAttribute(
                        "CanViewStatus",
                                                "false");
                }
            }
            
            // Create fields node
            Element fieldsNode = domLaunchedWorkflowsXML.
                                                createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                "Fields");
            
            // Workflownumber
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_WorkFlowNumber",
                                                   vwWorkObject.getWorkflowNumber(),
                                                   null));

            // Launch Date
            Date launchDate = vwWorkObject.getLaunchDate();
            // The pattern writes a literal 'Z', so the date must be formatted in GMT. A launch at
            // 14:05:09 GMT ends in "T140509Z".
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            String launchedDate = sdf.format(launchDate);
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_EnqueueTime",
                                                   launchedDate,
                                                   "time"));

            String subject = vwWorkObject.getSubject();
            if(subject==null || subject.length()==0)
            {
                subject = wsUndefinedSubject.toString(getController().getClientLocale());
            }
            if (subject.length() > maxSubjectLength)
            {
                maxSubjectLength = subject.length();
            }
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_Subject", subject,
                                                   "string"));

            String wobNumber = vwWorkObject.getWorkObjectNumber();
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_WobNum", wobNumber,
                                                   "string"));
            workObjectNode.appendChild(fieldsNode);

            // Insert the node sorted by subject
            int length = workObjectsNode.getChildNodes().getLength();
            // workObjectsNode has only RosterElement children, so length is the number already
            // placed.
            if(length!=0)
            {
                boolean nodeAdded = false;
                // The new node is not yet in the document, so these values are the subjects
                // already placed, in their sorted document order.
                valueXPath = "//ep:Field[@Name='F_Subject']/ep:Values/ep:Value";
                NodeList nodesChild = getNodeListNS(domLaunchedWorkflowsXML, valueXPath);
                int index = 0;
                while (index < length)
                {
                    Node nodeValue = nodesChild.item(index);
                    String name = nodeValue.getFirstChild().getNodeValue();
                    // This insertion sort ignores case. An equal subject goes after the existing
                    // ones, so earlier nodes keep their order. With "alpha" and "Delta" placed,
                    // "beta" goes before "Delta".
                    if(name.compareToIgnoreCase(subject) > 0)
                    {
                        Node nodeParent = nodeValue.getParentNode();
                        // The walk goes from Value to Values, then Field, Fields and
                        // RosterElement, the child of workObjectsNode to insert before.
                        for(int i = 0; i < 3; i++)
                            nodeParent = nodeParent.getParentNode();
                        workObjectsNode.insertBefore(workObjectNode, nodeParent);
                        nodeAdded = true;
                        break;
                    }
                    index++;
                }
                if(!nodeAdded)
                    workObjectsNode.appendChild(workObjectNode);
            }
            else
            {
                workObjectsNode.appendChild(workObjectNode);
            }
            totalCount++;
        }
        // Count is the number of RosterElement nodes written.
        workObjectsNode.setAttribute("Count", String.valueOf(totalCount));

        setModuleProperty("launchedWorkflows", domLaunchedWorkflowsXML);
        return domLaunchedWorkflowsXML;

    } 
    
   
    /**
     * Builds a RosterQueryResult of the user's launched workflows, capped at maxQueryCount
     * distinct workflow numbers across rosters. Nodes follow Hashtable order, not subject order.
     * The result and its count are cached as module properties.
     */
    public Object getLaunchedWorkflows(int maxQueryCount,
                                       boolean showStepNameColumn,
                                       boolean containsMilestones,
                                       boolean refresh)
        throws Exception
    {
        Document domLaunchedWorkflowsXML = null;

        if (!refresh)
        {
            // Attempt to get the launched worflows from the DTE module
            // pool.
            domLaunchedWorkflowsXML = (Document) getModuleProperty("launchedWorkflows");
            if (domLaunchedWorkflowsXML != null)
            {
                return domLaunchedWorkflowsXML;
            }
        }


        domLaunchedWorkflowsXML = WcmXMLUtil.getNewDocument();
        Element rootNode = domLaunchedWorkflowsXML.
            createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                            "eProcessRtXML");
        rootNode.setAttribute("xmlns",
                              WcmXMLTagsProcessEngine.NAMESPACE_URI);

        Element workObjectsNode =
            domLaunchedWorkflowsXML.
            createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                            "RosterQueryResult");
        workObjectsNode.setAttribute("ElementType",
                                     "RosterElement");
        rootNode.appendChild(workObjectsNode);
        domLaunchedWorkflowsXML.appendChild(rootNode);


        VWSession vwSession = getVWSession();
        VWParticipant vwParticipant = vwSession.fetchCurrentUserInfo().getNamePx();
        if (vwParticipant == null)
            return domLaunchedWorkflowsXML;

        // Compute the param query.
        String userId = Long.toString(vwParticipant.getUserId());

        String[] rosterNames = vwSession.fetchRosterNames(false);
        if( (rosterNames==null) || rosterNames.length == 0 )
            return domLaunchedWorkflowsXML;

        VWWorkObject vwWorkObject = null;
        Hashtable rosterElements = new  Hashtable();
        // This records workflow numbers seen more than once. Only its keys are used, to mark the
        // step name.
        Hashtable rosterElements1 = new  Hashtable();
        int queryCount = 0;

        //obtain the work object number of each element
        for (int i=0;i<rosterNames.length && queryCount<maxQueryCount;i++)
        {	
            VWRoster vwRoster = vwSession.getRoster(rosterNames[i]);
            try
            {
                    // Results are cast to VWRosterElement below, so the query must yield roster
                    // elements.
                    VWRosterQuery query = vwRoster.createQuery(null, null, null,
                                                               0,
                                                               new StringBuffer().              append(
                                                                      "F_Originator=").append(userId).
                                                               append(" and F_TrackerStatus=0").toString(),
                                                               null, 4);
                if(query!=null)
                {
                    while (query.hasNext())
                    {
                        VWRosterElement vwRosterElement=(VWRosterElement) query.next();
                        String workflowNumber=vwRosterElement.getWorkflowNumber();
                        if(!rosterElements.containsKey(workflowNumber))
                        {
                            // The cap counts distinct workflow numbers only. Take maxQueryCount 2
                            // and results W1, W1, W2, W3: W1 and W2 are kept, the second W1 is
                            // marked as a duplicate, and W3 stops the loop. A maxQueryCount of 0
                            // or less queries no roster.
                            if (queryCount>=maxQueryCount)
                                break;
                            rosterElements.put(workflowNumber,vwRosterElement);
                            queryCount++;
                        }
                        else
                        {
                            rosterElements1.put(workflowNumber,vwRosterElement);
                        }
                    }
                }
            }
            catch (VWException ex)
            {
                String exKey = ex.getKey();
                logger.error(MessageFormat.format("{0}: {1}, Key={2}",
                    new String[] {rosterNames[i], ex.getLocalizedMessage(), exKey}));
                if (!exKey.equals("vw.server.QueryFetchFailed"))
                {
                    WcmException wcme =
                        new WcmException("toolkit.WcmEProcessDataProvider.queryError",
                                         "{0}", ex.getLocalizedMessage());
                    wcme.setTargetException(ex);
                    throw wcme;
                }
                // For QueryFetchFailed the error is logged and only this roster is skipped.
                logger.exception(ex);
            }
        } 

        String stepName=null;
        String workflowNumber=null;
        SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyyMMdd'T'HHmmss'Z'");
        Enumeration rosterEnumeration = rosterElements.elements();
        while (rosterEnumeration.hasMoreElements())
        {
            VWRosterElement vwRosterElement = (VWRosterElement)
                rosterEnumeration.nextElement();
            Element rosterNode = domLaunchedWorkflowsXML.
                createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                "RosterElement");
            rosterNode.setAttribute("Name",
                                vwRosterElement.getRosterName());
            rosterNode.setAttribute("MapName",
                                    "LaunchedWorkflow");
            stepName=null;
            workflowNumber=vwRosterElement.getWorkflowNumber();
            // A step name needs the work object, which is fetched only when the column is shown.
            if (showStepNameColumn)
            {
                // If step name has to be displayed we need the work
                // object.
                vwWorkObject=vwRosterElement.fetchWorkObject(false, false);
                if (vwWorkObject != null)
                {
                    stepName=vwWorkObject.getStepName();
                    // ", ..." marks a workflow with more than one roster element.
                    if (rosterElements1.containsKey(workflowNumber) && stepName != null)
                    {
                        stepName = new StringBuffer().append(stepName)
                            .append(", ...").toString();
                    }
                }

                if (stepName == null || stepName.length() == 0)
                {
                    stepName = wsUnavailable.toString();
                }
                rosterNode.setAttribute("StepName", stepName);
            }

            // Create fields node
            Element fieldsNode = domLaunchedWorkflowsXML.
                createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                "Fields");

            // Workflownumber
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                            "F_WorkFlowNumber", workflowNumber,
                            null));

            // Launch Date
            Date launchDate = vwRosterElement.getLaunchDate();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // A missing launch date is logged with a fresh Throwable so the call path is recorded.
            if (iaLogger.isEnabledDebug(DebugLevel.HIGH))
            {
                iaLogger.debug(DebugLevel.HIGH, "Launch date is: {0}",
                               launchDate != null? launchDate.toString() : "null");
                if (launchDate == null)
                {
                    Throwable thr = new Throwable();
                    iaLogger.debug(DebugLevel.HIGH, thr);
                }
            }

            String launchedDate =
                launchDate != null ? sdf.format(launchDate) : null;
            // Without a launch date the F_EnqueueTime field is omitted instead of written empty.
            if (launchedDate != null)
            {
                fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                "F_EnqueueTime", launchedDate,
                                "time"));
            }

            String subject = vwRosterElement.getSubject();
            if (subject == null || subject.length() == 0)
            {
                subject = wsUndefinedSubject.toString();
            }

            fieldsNode.appendChild(
                createFieldNode(domLaunchedWorkflowsXML,
                                "F_Subject", subject,
                                "string"));

            String wobNumber = vwRosterElement.getWorkObjectNumber();
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_WobNum", wobNumber,
                                                   "string"));
            rosterNode.appendChild(fieldsNode);

            workObjectsNode.appendChild(rosterNode);
        }

        // queryCount equals the number of distinct workflow numbers, so it matches the
        // RosterElement nodes written.
        workObjectsNode.setAttribute("Count", String.valueOf(queryCount));

        setModuleProperty("launchedWorkflows", domLaunchedWorkflowsXML);
        // The key must match the one read in getLaunchedWorkflowsCount.
        setModuleProperty("lcunchedWorkflowsCount", new Integer(queryCount));

        return domLaunchedWorkflowsXML;
    }

    /**
     * Returns the count cached by the last getLaunchedWorkflows call. It returns -1 when none is
     * cached, and getLaunchedWorkflowsEx never sets it.
     */
    public int getLaunchedWorkflowsCount()
        throws Exception
    {
        Integer count = (Integer) getModuleProperty("lcunchedWorkflowsCount");
        if (count != null)
        {
            return count.intValue();
        } else {
            return -1;
        }
    }

    /**
     * Returns the current map name of the step element, or throws a localized WcmException when it
     * cannot be retrieved.
     */
    public String getStepElementMapName(String queueName, String wobNum)
        throws Exception
    {
        String mapName = null;
        VWStepElement vwStepElement = getStepElementInternal(queueName, wobNum, false, false);
        if(vwStepElement == null)
        {
            Locale locale = this.getController().getClientLocale();
            throw new WcmException(locale,
                "toolkit.WcmEProcessDataProvider.NoStepElementRetrieved",
                                   "Step Element has not been retrieved.");
        }
        mapName = vwStepElement.getCurrentMapName();
        return mapName;
    }

    /**
     * Returns the localized "[ALL]" entry followed by the workflow's map names. getStepHistory
     * accepts either kind as mapName. With no maps, null is stored and returned, so the next call
     * looks them up again.
     */
    public String[] fetchMapNames(String queueName, String wobNum, boolean refresh)
        throws Exception {
        WcmStepElementState stepElementState = getStepElementState();
        String[] mapNames = null;
        if (!refresh) {
            mapNames = (String[]) stepElementState.getValue("mapNames");
        }
        if (mapNames == null) {
            VWStepElement vwStepElement = getStepElementInternal(queueName, wobNum, false, false);
            if(vwStepElement == null) {
                Locale locale = this.getController().getClientLocale();
                throw new WcmException(locale,
                    "toolkit.WcmEProcessDataProvider.NoStepElementRetrieved",
                                       "Step Element has not been retrieved.");
            }
            VWProcess vwProcess = vwStepElement.fetchProcess();
            VWWorkflowDefinition workflowDefinition = vwProcess.fetchWorkflowDefinition(false);
            VWMapDefinition[] maps = workflowDefinition.getMaps();
            if (maps != null && maps.length > 0) {
                Locale locale = this.getController().getClientLocale();
                Vector names = new Vector();
                names.addElement(wsAllMaps.toString(locale));
                for (int index = 0; index < maps.length; index++) {
                    names.addElement(maps[index].getName());
                }
                mapNames = new String[names.size()];
                names.copyInto(mapNames);
            }
            stepElementState.setValue("mapNames", mapNames);
        }
        return mapNames;
    }


}
