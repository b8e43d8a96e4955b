package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import filenet.vw.api.IVWtoXML;
import filenet.vw.api.VWException;
import filenet.vw.api.VWInstructionElement;
import filenet.vw.api.VWProcess;
import filenet.vw.api.VWRosterElement;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWTransferResult;
import filenet.vw.api.VWWorkObject;
import filenet.vw.api.VWWorkflowDefinition;
import filenet.vw.api.VWXMLUtil;
import filenet.vw.idm.toolkit.IVWIDMFactory;
import filenet.vw.idm.toolkit.IVWIDMFactoryProperties;
import filenet.vw.idm.toolkit.IVWIDMItem;
import filenet.vw.idm.toolkit.IVWIDMLibrary;
import filenet.vw.idm.toolkit.VWIDMBaseFactory;
import filenet.vw.idm.toolkit.expr.VWIDMExprParser;
import java.util.Arrays;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Data provider giving access to Process Engine workflow definitions, step and
 * roster elements, milestones and subscription expression evaluation.
 */
public class WcmEProcessDataProvider extends WcmDpModule
{
  // IDM VW Factory
  private IVWIDMFactory vwFactory = null;

  // Text used when no step name is known
  private static final WcmString wsUnavailable = 
    new WcmString("toolkit.WcmEProcessDataProvider.Unavailable", "[Unavailable]"); 
  
  /**
   * Transfer the workflow definition from the information in the objectStoreName 
   * and documentID into the Process engine. An optional name may be supplied for the 
   * workflow definition.
   * @param workflowName the name to associate with the workflow definition
   * @param objectStoreName the object store name
   * @param documentID the document ID
   * @param verSerId the version series ID, or null to look it up from the document ID
   * @return a new WorkFlo version name
   */
  public String transferWorkflowDefinition(String workflowName, String objectStoreName,
	  String documentID, String verSerId) throws Exception
  {
    // Get a reference to the workflow definition
    VWWorkflowDefinition workflowDef = (VWWorkflowDefinition)getClassProperty("workflowDefinition"+objectStoreName+documentID);
	if (workflowDef == null)
		{
		Locale locale = this.getController().getClientLocale();
		throw new WcmException(locale,"toolkit.WcmEProcessDataProvider.NoWorkflowDefinition","Unable to load Workflow Definition");
		}
    
    // Set the name on the workflow definition (optional)
    if (workflowName != null && workflowName.length() > 0) {
        workflowDef.setName(workflowName);
    }
    
    // Get the associated data provider
    WcmAuthoringDataProvider dataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    if (dataProvider == null)
      {
      Locale locale = this.getController().getClientLocale();
      throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoDataProvider", "No data provider", getName());
      }
    
	if (verSerId == null)
		verSerId = dataProvider.getVersionSeriesIDFromDocID(objectStoreName, documentID);
    String workFloId = "3:3:" + objectStoreName + ":" + verSerId + ":" + documentID;
    
    // Transfer the workflow definition to the Process Engine
    String version = null;
    VWSession session = this.getVWSession();
    VWTransferResult result = session.transfer(workflowDef, workFloId, false, false);
    if (!result.success()) {
        Locale locale = this.getController().getClientLocale();
        throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.UnableToTransfer", 
            "Unable to transfer Workflow Definition");
    }
    version = result.getVersion();
    
    // Store the new version string on the document and in the cached properties
    dataProvider.setProperty(objectStoreName, documentID, 1, "VWVersion", version);
    Document objectPropertiesDom = (Document)dataProvider.getWindowProperty("objProps"+objectStoreName+documentID);
    if (objectPropertiesDom != null) {
		WcmXMLProperties xmlProps = WcmXMLProperties.getXMLProperties(objectPropertiesDom);
		
        Element elemProp = xmlProps.getPropertyByName("VWVersion");
        Node value = WcmXMLUtil.getChildNode(elemProp, "value");
        if (value != null){
			WcmXMLUtil.setElementText((Element)value,version);
        }
		else {
			xmlProps.createChildElement(elemProp,"value",version);
        }
    }
    
    // Clear the cached workflow definition and workflow names
    setClassProperty("workflowDefinition" + objectStoreName + documentID, null);
	setClassProperty("workflowNames", null);
    
    // Return the new WorkFlo version
    return version;
  }

  /**
   * Load the workflow definition stored in a document and return its name.
   * @param objectStoreName the object store name in which the object resides
   * @param documentID the ID of the document
   * @param refresh <b>true</b> to refresh, or <b>false</b> to use the cached version of the object
   * @return the name of the workflow definition
   */
  public String getWorkflowDefinition(String objectStoreName, String documentID, boolean refresh) throws Exception
  {
    VWWorkflowDefinition workflowDef = null;
    if (refresh == false) {
        workflowDef = (VWWorkflowDefinition)getClassProperty("workflowDefinition"+objectStoreName+documentID);
    }
    if (workflowDef == null)
      {
      // Download the document through the authoring data provider
      WcmAuthoringDataProvider dataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      if (dataProvider == null)
        {
        Locale locale = this.getController().getClientLocale();
        throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoDataProvider", "No data provider", getName());
        }
      TransportInputStream input = dataProvider.doDownloadDocument(objectStoreName, documentID);
      workflowDef = VWWorkflowDefinition.read(input);
      setClassProperty("workflowDefinition"+objectStoreName+documentID, workflowDef);
      }
    return workflowDef.getName();
  }

  /**
   * Retrieve the workflow definition based on the version from the Process Engine
   * @param versionName the version string
   * @param refresh <b>true</b> to refresh, or <b>false</b> to use the cached version of the object
   * @return the workflow definition
   */
  public VWWorkflowDefinition getWorkflowDefinitionFromProcessEngine(String versionName, boolean refresh) throws Exception
  {
    VWWorkflowDefinition workflowDef = null;
    if (refresh == false) {
        workflowDef = (VWWorkflowDefinition)getClassProperty("workflowDefinition"+versionName);
    }
    if (workflowDef == null)
      {
      VWSession session = this.getVWSession();
      try {
          workflowDef = session.fetchWorkflowDefinition(-1, versionName, true);
          setClassProperty("workflowDefinition"+versionName, workflowDef);
      }
      catch (VWException ve) {
          iaLogger.debug(DebugLevel.HIGH, ve);
          throw ve;
      }
      }
    return workflowDef;
  }

   /**
   * Retrieve an array of workflow names from the Process Engine.
   * @param refresh <b>true</b> to refresh, or <b>false</b> to use the cached version of the object
   * @return the sorted workflow names
   */
  public String[] fetchWorkflowNames(boolean refresh) throws Exception
  {
	String[] names = null;
    if (refresh == false) 
	    names = (String[])getClassProperty("workflowNames");
	if (names == null) {
      VWSession session = this.getVWSession();
      names = session.fetchWorkClassNames(false);
	  Arrays.sort(names);
      setClassProperty("workflowNames", names);
	}
    return names;
  }

  /**
   * Evaluate an expression based on the information provided by the object.
   * @param subscriptionName the name of the subscription
   * @param expression the expression to be evaluated
   * @param objectStoreName the object store in which the object resides
   * @param objectID the ID of the object
   * @param verSerId the version series ID of the document
   * @param objectType the type of object
   */
  public boolean doEvaluateExpression(String subscriptionName, String expression, String objectStoreName, String objectID, String verSerId, int objectType) throws Exception
  {
    boolean result = false;
    
    // Return naive true if the expression is null or empty.
    if (expression == null || expression.length() == 0) {
        return true;
    }
    
    if (this.vwFactory == null) {
        this.vwFactory = VWIDMBaseFactory.instance("WORKPLACE");
    }
    
    if (this.vwFactory != null) {
        IVWIDMFactoryProperties vwFactoryProps = this.vwFactory.getProperties();
        // get the credentials from datastore
        WcmDataStore dataStore = this.getController().getDataStore();
        WcmServerCredentials serverCredentials = (WcmServerCredentials)dataStore.getValue("global.userCredentials");
        if(serverCredentials != null)
        {
            vwFactoryProps.setProperty("Session", serverCredentials.getSession());
            Object item = null;
            if (objectType == 1)
            {
                item = this.vwFactory.getIDMDocument(objectStoreName, verSerId, objectID);
            }
            else if (objectType == 2)
            {
                IVWIDMLibrary library = this.vwFactory.getIDMLibrary(objectStoreName);
                item = library.getFolder(objectID);
            }
            else if (objectType == 15)
            {
                IVWIDMLibrary library = this.vwFactory.getIDMLibrary(objectStoreName);
                item = library.getCustomObject(objectID);
            }
            if (item != null)
                {
                try {
                    // Dates in expressions use the ISO 8601 UTC format
                    VWIDMExprParser.setDateTimeMask("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    result = VWIDMExprParser.evaluate(expression, (IVWIDMItem)item);
                }
                catch (Exception e2) {
                    iaLogger.debug(DebugLevel.HIGH, e2);
                    throwWcmException(1, new String[] {subscriptionName, expression});
                }
                }
                else 
                {
                  throwWcmException(2, null);
                }
        }
        else {
          throwWcmException(3, null);
        }
    }
    else {
      throwWcmException(4, null);
    }
                
    return result;
  }
  
  /**
   * Evaluate an expression based on the information provided by the object
   * on the content engine server side.
   * @param subscriptionName the name of the subscription
   * @param wfExpression the WorkFlo expression to be evaluated
   * @param csExpression the Content expression to be evaluated
   * @param objectStoreName the object store name in which the object resides
   * @param objectID the ID of the object
   * @param objectType the type of object
   * @return true if the object meets the expressions, otherwise false
   */
  public boolean doEvaluateSubscriptionExpression(String subscriptionName, String wfExpression, String csExpression, String objectStoreName, String objectID, int objectType) throws Exception
  {
    // Combine data into a final expression string
    String expression = null;
    if (wfExpression != null && wfExpression.length() > 0) {
        expression = wfExpression;
    }
    if (csExpression != null && csExpression.length() > 0) {
        if (expression != null) {
            expression = "(" + expression + ") and (" + csExpression + ")";
        }
        else {
            expression = csExpression;
        }
    }
    if (expression == null) {
        return true;
    }
    // Wrap the combined expression in parentheses.
    expression = "(" + expression + ")";
    
    boolean isMatch = false;
    
    // Craft an ad-hoc query to see if this expression matches the object
    String fromClause = null;
    if (objectType == 1) {
        fromClause = " FROM document ";
    }
    else if (objectType == 2) {
        fromClause = " FROM folder ";
    }
    else if (objectType == 15) {
        fromClause = " FROM customobject ";
    }
    else {
        Locale locale = this.getController().getClientLocale();
        throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InValidObjectTYpe", "Failed to evaluate expression, invalid object type.");
    }
    StringBuffer buf = new StringBuffer();
    buf.append("<request>\n");
    buf.append("<objectstores>\n");
    buf.append("<objectstore id='" + replaceQuotes(WcmXMLUtil.encodeForXML(String.valueOf(objectStoreName)), "&apos;") + "'/>\n");
    buf.append("</objectstores>\n");
    buf.append("<querystatement >\n");
    String withClause = " and This = object('" + WcmXMLUtil.encodeForXML(replaceQuotes(objectID, "''")) + "') ";
    buf.append("SELECT Id " + fromClause + "WHERE (" + WcmXMLUtil.encodeForXML(expression) + withClause + ")");
    buf.append("</querystatement>\n");
    buf.append("<options objectasid='false' />\n");
    buf.append("</request>");
    
    // Execute the search (use the right object type for correct metadata lookup)
    WcmDataStore ds = this.getController().getDataStore();
    WcmServerCredentials credentials = (WcmServerCredentials)ds.getValue("global.userCredentials");
    Search search = ObjectFactory.getSearch(credentials.getSession());
    BaseObjects result = search.singleObjectTypeExecute(buf.toString(), objectType);
    if (result != null && result.size() > 0) {
        isMatch = true;
    }
    return isMatch;
  }

  /**
   * Replaces every single quote in a value with the given replacement text.
   */
  private static String replaceQuotes(String value, String replacement)
  {
    String text = String.valueOf(value);
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '\'')
            sb.append(replacement);
        else
            sb.append(c);
    }
    return sb.toString();
  }
  
  /**
   * Obtain the isolated region number of the current session.
   * @return the isolated region, or -1 if there is no session
   */
  public int getIsolatedRegion() throws Exception
  {
    int ir = -1;
    
    // Get the current component integrator session
    VWSession session = this.getVWSession();
    if (session != null) {
        ir = session.getIsolatedRegion();
    }
    
    return ir;
  }
  
  /**
   * Gets milestones as a DOM Document.
   *
   * <p>The milestones are read from the process of the step element
   * and cached in the step element state.
   *
   * @param queueName queue from which to fetch step
   * @param wobNum corresponding work object's number
   * @param level desired milestone level
   * @param lastOnly <b>true</b> to get only the last milestone
   * @param reachedOnly <b>true</b> to get only the milestones that are reached
   * @param refresh <b>false</b> to use cached version, if possible.
   * <b>true</b> to fetch the milestones from the server.
   * @return Milestones as an XML object.
   */
  public Object getMilestones(String queueName, String wobNum,
                       int level, boolean lastOnly, boolean reachedOnly,
                       boolean refresh) throws Exception
  {
    VWStepElement stepElement;

    WcmStepElementState stepState = getStepElementState();
    IVWtoXML[] milestones = null;
    Document MileStonesXML = null;
    
    if(queueName == null || queueName.length() == 0 || wobNum == null || wobNum.length() == 0){

        // No work item given: return an empty milestone document
        milestones = new IVWtoXML[0];
   
    }else {
        if (!refresh)
            {
            MileStonesXML = (Document)stepState.getValue("milestones");
            if (MileStonesXML != null)
                return MileStonesXML;
           }
        
        // Retrieve the VW Step Element
        stepElement = getStepElementInternal(queueName, wobNum, false, false);
        VWProcess process = stepElement.fetchProcess();
        if (process == null) {
            Locale locale = this.getController().getClientLocale();        
            throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.WorkflowProcessIsNull", "Workflow process is null.");
        }

        // Retrieve the milestones
        milestones = process.fetchFilteredWorkflowMilestones(level, lastOnly, reachedOnly);
    }
 
    String xml = VWXMLUtil.makeXMLBlock(milestones, "Milestones");
    MileStonesXML = getXMLDocument(xml);

    // Cache and return milestone document
    stepState.setValue("milestones", MileStonesXML);
    return MileStonesXML;
  }

  /**
   * Gets milestones from roster as a DOM Document.
   *
   * <p>The milestones are read from the process of the roster element.
   * If the roster element holds no process, the process is fetched from
   * the Process Engine.
   *
   * @param queueName queue from which to fetch step
   * @param wobNum corresponding work object's number
   * @param level desired milestone level
   * @param lastOnly <b>true</b> to get only the last milestone
   * @param reachedOnly <b>true</b> to get only the milestones that are reached
   * @param refresh not used
   * @return Milestones as an XML object.
   */
  public Object getMilestonesFromRoster(String queueName, String wobNum,
                       int level, boolean lastOnly, boolean reachedOnly,
                       boolean refresh) throws Exception
  {
    
    IVWtoXML[] milestones = null;
    Document MileStonesXML = null;
    
    if((queueName == null || queueName.length() == 0) && (wobNum == null || wobNum.length() == 0)){
        // No work item given: return an empty milestone document
        milestones = new IVWtoXML[0];
    }else {
        
        // Retrieve the VW Roster Element
        VWRosterElement rosterElement = getRosterElementInternal(queueName, wobNum, false, false);
        VWProcess process = rosterElement.getProcess();
        
        if (process == null) {
            process = fetchProcess(rosterElement);
            if (process == null) {
              Locale locale = this.getController().getClientLocale();        
              throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.WorkflowProcessIsNull", "Workflow process is null.");
            }
        }
        
        // Retrieve the milestones
        milestones = process.fetchFilteredWorkflowMilestones(level, lastOnly, reachedOnly);
    }   
    String xml = VWXMLUtil.makeXMLBlock(milestones, "Milestones");
    MileStonesXML = getXMLDocument(xml);

    // Return milestone document
    return MileStonesXML;
  }

  /**
   * Fetches the process of a roster element from the Process Engine,
   * resolving the work class and work space IDs from its fields.
   * @return the process, or null if it could not be fetched
   */
  private VWProcess fetchProcess(VWRosterElement rosterElement)throws Exception {
        try {
            VWSession session = getVWSession();
                            
            int waId = 0;
            if (rosterElement.hasFieldName("F_WorkClassId")) {
            waId = ((Integer)rosterElement.getFieldValue("F_WorkClassId")).intValue();
            }                             
            else if (rosterElement.hasFieldName("*F_WorkClassId")) {
            waId = ((Integer)rosterElement.getFieldValue("*F_WorkClassId")).intValue();                       
            }
            
            int wsId = -1;
            if (rosterElement.hasFieldName("F_WorkSpaceId")) {
            wsId = ((Integer)rosterElement.getFieldValue("F_WorkSpaceId")).intValue();
            }
            else if (rosterElement.hasFieldName("*F_WorkSpaceId")) {
            wsId = ((Integer)rosterElement.getFieldValue("*F_WorkSpaceId")).intValue();
            }
            else {
            VWWorkflowDefinition def = session.fetchWorkflowDefinition(
                           wsId, session.convertIdToClassName(waId,false), false);
            if (def != null) {
                wsId = def.getRuntimeId().getWorkSpaceId();
            }
            else {
                VWInstructionElement instr = rosterElement.fetchInstructionElement(false, false);
                if (instr != null) {
                    if (instr.hasFieldName("F_WorkSpaceId")) {
                        wsId = ((Integer)instr.getFieldValue("F_WorkSpaceId")).intValue();
                    }
                    else if (instr.hasFieldName("*F_WorkSpaceId")) {
                        wsId = ((Integer)instr.getFieldValue("*F_WorkSpaceId")).intValue();                   
                    }
                }
            }            
            }
            return session.fetchProcess(wsId, waId, rosterElement.getWorkflowNumber());
        } catch (Exception e) {
            return null;
        }
  }

  /**
   * Gets milestones as a DOM Document.
   *
   * <p>The milestones are read from the process identified by the
   * work space id, work class id and workflow number.
   *
   * @param workSpaceId work space id
   * @param workClassId the given work class id
   * @param workflowNumber workflow number
   * @param level desired milestone level
   * @param lastOnly <b>true</b> to get only the last milestone
   * @param reachedOnly <b>true</b> to get only the milestones that are reached
   * @return Milestones as an XML object.
   */
  public Object getMilestones(int workSpaceId,int workClassId, String workflowNumber,
                       int level, boolean lastOnly, boolean reachedOnly) throws Exception
  {
    
    IVWtoXML[] milestones = null;
    Document MileStonesXML = null;
    
     // Retrieve the VW Process
     VWSession session = this.getVWSession();  
     VWProcess process = session.fetchProcess(workSpaceId, workClassId, workflowNumber);        
     
        
     if (process == null) {
       Locale locale = this.getController().getClientLocale();        
       throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.WorkflowProcessIsNull", "Workflow process is null.");
     }
        
     // Retrieve the milestones
     milestones = process.fetchFilteredWorkflowMilestones(level, lastOnly, reachedOnly);
      
     String xml = VWXMLUtil.makeXMLBlock(milestones, "Milestones");
     MileStonesXML = getXMLDocument(xml);
    
     return MileStonesXML;
  }
  
  
  /**
   * Gets the stepElement of a VW queue element.
   *
   * <p>This method accesses the stepElement of the specified VW queue
   * element.  If the step element has been viewed before, it returns
   * a cached copy.  If the step element has never been viewed before,
   * then it returns a copy from the server.  The returned DOM
   * document also contains other attributes information from the
   * queue element and the work object.
   *
   * @param queueName queue element's queueName
   * @param wobNum work object number
   * @param refresh flag whether <em>fetch</em> someting from the data
   * server or <em>get</em> from the client cached.
   * @param lockItem flag whether <em>lock</em> step element when
   * retrieving or not.
   * @return stepelementXML - VW queue element's content as well as
   * work object's level -1 attributes as a Document object.
   */
  public Object getStepElement(String queueName, String wobNum, boolean refresh, boolean lockItem) throws Exception { 
    WcmStepElementState stepState = getStepElementState();
	String lastWobNum=stepState.getWorkObjectNumber();
	if((lastWobNum!=null)&&(!(lastWobNum.equals(wobNum))))
	{
  	  stepState.clearData();
  	}
    stepState.setWorkObjectNumber(wobNum);
  
    Document stepElementXML = null;
    
    if (refresh == false)
      stepElementXML = stepState.getStepElementXML();
    if (stepElementXML != null)
      return stepElementXML;
    
    // Load the step element from the server and cache its XML
    VWStepElement stepElement = getStepElementInternal(queueName, wobNum, lockItem, refresh);
    stepElementXML = getStepElementXMLDocument(stepElement);
		stepState.setStepElementXML(stepElementXML);
    return stepElementXML;
  }
  
  /**
   * Gets a VW roster element as a DOM Document.
   *
   * <p>The roster element is always read from the server. If no queue
   * name is given, the step name and current queue name of the work
   * object are added to the document.
   *
   * @param queueName roster element's queueName
   * @param wobNum work object number
   * @param refresh flag whether <em>fetch</em> someting from the data
   * server or <em>get</em> from the client cached.
   * @param lockItem flag whether <em>lock</em> the element when
   * retrieving or not.
   * @return VW Roster element's content as a Document object.
   */
  public Object getRosterElement(String queueName, String wobNum, boolean refresh, boolean lockItem) throws Exception {
    Document rosterElementXML = null;
    
    // Retrieve the VW Roster Element
    VWRosterElement rosterElement = getRosterElementInternal(queueName, wobNum, lockItem, refresh);
    String xml = VWXMLUtil.makeXMLBlock(rosterElement);
    
    rosterElementXML = getXMLDocument(xml);
    
    // Add the stepName and currentQueueName attributes if no queueName is provided.
    if( queueName==null||queueName.length()==0 ){
        String stepName = getStepNameFromRosterElementInternal(rosterElement);
        setAttNameByAttValue(rosterElementXML, "RosterElement", "StepName", toXMLString(stepName));
        String currentQueueName = getQueueNameFromRosterElementInternal(rosterElement);
        setAttNameByAttValue(rosterElementXML, "RosterElement", "CurrentQueueName", currentQueueName);
    }
    
    return rosterElementXML;
  }

  /**
   *  This internal method could be used to initialize the stepName attribute
   *  of the RosterElement DOM document.
   *  @param  rosterElement roster element holding the target work object
   *  @return stepName a String object
   *  @exception Exception error handler
   */
  public String getStepNameFromRosterElementInternal(VWRosterElement rosterElement)
    throws Exception
  {
    String stepName = null;
  
    VWProcess process = null;
    if( rosterElement!=null ){
      process = rosterElement.getProcess();
    }
    if( process!=null ){
      while( process.hasNext() ){
         VWWorkObject workObject = process.next();
         if( workObject!=null&&!(workObject.getIsTracker()) ){
           String tempStepName = workObject.getStepName();
           stepName = ( stepName==null||tempStepName==null ) ? tempStepName : stepName + ", " + tempStepName;
         }
      }
    }
    if(stepName==null || stepName.length()==0)
      stepName = wsUnavailable.toString();
    return stepName;
  }

  /**
   *  This internal method could be used to initialize the currentQueueName attribute
   *  of the RosterElement DOM document.
   *  @param  rosterElement roster element holding the target work object
   *  @return currentQueueName a String object
   *  @exception Exception error handler
   */
  public String getQueueNameFromRosterElementInternal(VWRosterElement rosterElement)
    throws Exception
  {
    String queueName = null;
  
    VWWorkObject workObject = rosterElement.fetchWorkObject(false, false);
    if( workObject!=null ){
      queueName = workObject.getCurrentQueueName();
    }
    return queueName;
  }

  /**
   * Gets the stepElement of a VW queue element.
   *
   * <p>This method accesses the stepElement of the specified VW queue
   * element.  If the step element has been viewed before, it returns
   * a cached copy.  If the step element has never been viewed before,
   * then it returns a copy from the server.  The returned DOM
   * document also contains other attributes information from the
   * queue element and the work object.
   *
   * @param queueName queue element's queueName
   * @param wobNum work object number
   * @param refresh flag whether <em>fetch</em> someting from the data
   * server or <em>get</em> from the client cached.
   * @return stepelementXML - VW queue element's content as well as
   * work object's level -1 attributes as a Document object.
   */
  public Object getStepElement(String queueName, String wobNum, boolean refresh) throws Exception { 
    return getStepElement(queueName, wobNum, refresh, true);
  }
  
  /**
   * Gets the stepElement of the current VW queue element.
   *
   * <p>This method returns the step element that was previously loaded
   * into the step element state. If there is none, an error is thrown.
   * With refresh the XML is rebuilt from the loaded step element,
   * otherwise the cached XML is returned.
   *
   * @param refresh flag whether to rebuild the XML from the step element
   * or <em>get</em> it from the cache.
   * @return stepelementXML VW queue element's content as well as
   * work object's level -1 attributes, formatted as a XML document.
   */
  public Object getStepElement(boolean refresh) throws Exception { 
    Object stepElmXML = null;
    // Only works if a step element has already been loaded into the data provider.
    WcmStepElementState stepElementState = getStepElementState();
    if (refresh)
      {
      VWStepElement vwStepElement = stepElementState.getVWStepElement();
      stepElmXML = getStepElementXMLDocument(vwStepElement);
      }
    else
      stepElmXML = stepElementState.getStepElementXML();
    
    // No step element XML means the step element has been processed
    if (stepElmXML == null)
      {
        Locale locale = this.getController().getClientLocale();
        throw new WcmException(locale,"toolkit.WcmEProcessDataProvider.StepProcessed","Step element has been processed.");
      }
      
    return stepElmXML;
  }
}
