package com.fentanix.wcm.toolkit.server.dp;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWParticipantList;
import filenet.vw.api.VWSecurityDomain;
import filenet.vw.api.VWSecurityList;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data provider that moves step element data between the run-time XML document and the VW step
 * element, and looks up users, groups and security domains through the module's VW session. In the
 * XML, each StepElement/Parameters/Parameter carries Values/Value children and a State flag. State
 * "1" means the value was edited in the XML and not yet written to the step element. Writing a
 * scalar parameter back resets it to "0".
 */
public class WcmEProcessDataProvider extends WcmDpModule
{

    /**
     * Returns an array of Security Domains for the current session
     * @return an array of Security domains for the current Session.
     *
     * @throws Exception
     */
	public VWSecurityDomain[] fetchSecurityDomains() throws Exception
	{
		VWSession vwSession = getVWSession();
		return vwSession.fetchSecurityDomains();
	}

    /**
     * Returns an Array of Participants of a given type
     * This method either returns a list of participants that are cached
     * in SE state, or fetches a Participant list
     * and caches it in the SE state.

     @param includeType The type of the participant list:
     0 - users, 1 - user groups, 2 - users and user groups

     @param refresh
     Indicates whether to fetch the participant list again or try to
     load the SE state variable that already holds the list
     @return
     A sorted Participant list, or null if none was found

     @throws Exception
     */
	public String[] fetchParticipants(int includeType, boolean refresh)
                                        throws Exception
	{
		// Cache keys per type are usersGroupsList (2), usersList (0) and groupsList (1);
		// includeType must be one of these. refresh=true skips only the cache read, and the
		// freshly fetched list still replaces the cached one. An empty result is not cached and
		// null is returned, so an empty directory is queried again on every call.
		WcmStepElementState stepElementState = getStepElementState();
		String list[] = null;

		if (! refresh)
		{
			if (includeType == 2)
				list = (String[]) (String[]) stepElementState.getValue("usersGroupsList");
			else if (includeType == 0)
				list = (String[]) (String[]) stepElementState.getValue("usersList");
			else if (includeType == 1)
				list = (String[]) (String[]) stepElementState.getValue("groupsList");
		}

		if (list == null)
		{
			VWSession vwSession = getVWSession();
			VWSecurityList securityList = null;

			if (includeType == 2)
				securityList = vwSession.fetchUsers(200, true);
			else if (includeType == 0)
				securityList = vwSession.fetchUsers(200, false);
			else if (includeType == 1)
				securityList = vwSession.fetchUserGroups(200);

			Vector vList = new Vector();

            while(securityList.hasNext()) {
                String name = (String)securityList.next();
                boolean bControlledOut = false;
                // Group lists skip null names and the "(NONE)" entry
                if(includeType != 0)
                {
                    if (name == null || name.equals("(NONE)"))
						bControlledOut = true;
				}
				// For the user-only list (type 0) nothing is filtered out.
				if(!bControlledOut)
					vList.addElement(name);
                
            }
			int iSize = vList.size();
			if (iSize > 0)
			{
				list = new String[iSize];
				vList.copyInto(list);

				// Cache the list in stepelementstate
				if (includeType == 2)
					stepElementState.setValue("usersGroupsList", list);
				else if (includeType == 0)
					stepElementState.setValue("usersList", list);
				else if (includeType == 1)
					stepElementState.setValue("groupsList", list);
			}
		}

		// Sorting runs on both fresh and cached lists, so callers always get natural String order.
		// This order is case-sensitive, with uppercase letters before lowercase.
		if (list != null)
			Arrays.sort(list);

		return list;
	}

    /**
     * <p>Returns a Security list of User Groups for the given search condition.</p>
     * <p>This method searches for groups satisfying the given search condition.
     * Note that '*' is used as wildcard in the pattern-to-match string.
     * The supported values of searchType are: SEARCH_BEGINS_WITH and SEARCH_CONTAINS. </p>
     * <p>If the user is counted as a Group, then a list of Groups for which
     * the user is a member is also returned.If called from a connection point,
     * the scope of the search is limited to the security domain of the current instance.
     * To get the list of security domains
     * available, use fetchSecurityDomains method.</p>
     * <p>Note: This method should not be called from connection points inside transactions
     * because the security list returned can be as large as maxBufferSize.
     * Use the flavor of findGroups method that takes the domain as a parameter to restrict
     * the size of security list.</p>
     * @param searchPattern String representing search criteria.
     * @param searchType one of {@link filenet.vw.api.VWConstant VWConstant.SEARCH_BEGINS_WITH,
     * VWConstant.SEARCH_CONTAINS} (online help for details.)
     * @param sortType one of {@link filenet.vw.api.VWConstant VWConstant.SORT_ASCENDING,
     * VWConstant.SORT_DESCENDING} (online help for details.) If the sort type is not
     * specified then the result is in the unsorted order.
     * @param maxBufferSize value from search criteria never exceeding this count
     * @return VWSecurityList - security list of user groups which meets the search condition.
     * @throws Exception
     */
	public VWSecurityList findGroups(String searchPattern,
                                   int searchType,
                                   int sortType,
                                   int maxBufferSize)
                                   throws Exception {
		VWSession vwSession = getVWSession();
		return vwSession.findGroups(searchPattern, searchType, sortType, maxBufferSize);
	}

    /**
     * <p>Returns a VWParticipantList of User Groups qualifying to the given search condition.</p>
     * <p>This method searches for Groups satisfying the given search condition.
     * Note that '*' is used as wildcard in the pattern-to-match string.
     * The supported values of searchType are: SEARCH_BEGINS_WITH and SEARCH_CONTAINS.</p>
     * <p>If the user is counted as a Group, then a list of Groups for which the user is
     * a member is also returned.</p>
     * <p>To get the list of security domains available, use fetchSecurityDomains method.</p>
     * <p>&nbsp; </p>NOTE: This method should not be called from connection points inside
     * transactions because the security list returned can be as large as maxBufferSize.
     * @param   domainId id of the security domain.
     * @param   searchPattern string representing search criteria.
     * @param   searchType One of {@link filenet.vw.api.VWConstant VWConstant.SEARCH_BEGINS_WITH,
     * VWConstant.SEARCH_CONTAINS} (online help for details.)
     * @param   sortType One of {@link filenet.vw.api.VWConstant VWConstant.SORT_ASCENDING,
     * VWConstant.SORT_DESCENDING} (online help for details.)
     * @param   maxBufferSize Value from search criteria never exceeding this count
     * @throws  Exception if there is a problem retrieving group list.
     * @return  VWParticipantList - Participant list of user groups which meets the search condition.
     */
	public VWParticipantList findGroups(String domainId,
                                      String searchPattern,
                                      int searchType,
                                      int sortType,
                                      int maxBufferSize)
                                      throws Exception {
		VWSession vwSession = getVWSession();
		return vwSession.findGroupsByDomain(domainId, searchPattern, searchType, sortType, maxBufferSize);
	}

    /**
     * <p>Returns a Security list of Users for the given search condition.</p>
     * <p>This method searches for users satisfying the given search condition. Note that '*'
     * is used as wildcard in the pattern to-match string. The supported values of
     * searchType are: SEARCH_BEGINS_WITH and SEARCH_CONTAINS. If the user is
     * also counted as a Group, a list of groups for which the user is a member is also
     * returned. <br>
     * <br>
     * If called from a connection point, the scope of the search is limited to the security
     * domain of the current instance. To get the list of security domains available, use
     * fetchSecurityDomains method.<br>
     * <br>
     * NOTE: This method should not be called from connection points inside transactions
     * because the security list returned can be as large as maxBufferSize. Use the
     * flavor of findUsers method that takes the domain as a parameter to restrict the size of
     * security list.
     *
     * @param   searchPattern String representing search criteria.
     * @param   searchType One of {@link VWConstant#SEARCH_BEGINS_WITH VWConstant.SEARCH_BEGINS_WITH,
     * VWConstant#SEARCH_CONTAINS VWConstant.SEARCH_CONTAINS} (online help for details.)
     * @param sortType One of {@link VWConstant#SORT_ASCENDING VWConstant.SORT_ASCENDING,
     * VWConstant#SORT_DESCENDING} (online help for details.) If the sort type is not specified
     * then the result is in the unsorted order.
     *
     * @param   maxBufferSize Value from search criteria never exceeding this count
     * @return  VWSecurityList The security list which meets the search condition.
     *
     * @throws Exception
     */
	public VWSecurityList findUsers(String searchPattern, int searchType, int sortType,int maxBufferSize)
                                    throws Exception
	{
		VWSession vwSession = getVWSession();
		return vwSession.findUsers(searchPattern, searchType, sortType, maxBufferSize);
	}

    /**
     * <p>Returns a VWParticipantList of Users qualifying to the given search condition.</p>
     * <p>This method searches for users satisfying the given search condition. Note that '*'
     * is used as wildcard in the pattern-to-match string. The supported values of
     * searchType are: SEARCH_BEGINS_WITH and SEARCH_CONTAINS. If the user is also
     * counted as a Group, a list of groups for which the user is a member is also returned.</p>
     * <p>To get the list of security domains available, use the fetchSecurityDomains method. </p>
     * <p>NOTE: This method should not be called from connection points inside transactions
     * because the security list returned can be as large as maxBufferSize</p>
     * @param domainId id of the security domain.
     * @param searchPattern String representing search criteria
     * @param searchType one of {@link VWConstant #SEARCH_BEGINS_WITH VWConstant.SEARCH_BEGINS_WITH,
     * VWConstant#SEARCH_CONTAINS VWConstant.SEARCH_CONTAINS} (online help for details.)
     * @param sortType one of {@link VWConstant#SORT_ASCENDING VWConstant.SORT_ASCENDING,
     * VWConstant#SORT_DESCENDING VWConstant.SORT_DESCENDING} (online help for details.)
     * @param maxBufferSize value from search criteria never exceeding this count.
     * @return VWParticipantList representing the participant list which meets the search condition.
     *
     * @throws Exception
     */
	public VWParticipantList findUsers(String domainId,
                                 String searchPattern,
                                 int searchType,
                                 int sortType,
                                 int maxBufferSize)
                                 throws Exception {
		VWSession vwSession = getVWSession();
		return vwSession.findUsersByDomain(domainId, searchPattern, searchType, sortType, maxBufferSize);
	}

    /**Returns the default security domain
     * @return the default security domain as a String.
     *
     * @throws Exception
     */
	public String getDefaultSecurityDomain() throws Exception
	{
		VWSession vwSession = getVWSession();
		VWSecurityDomain securityDomain = vwSession.getDefaultSecurityDomain();

		// Only the domain name is returned, not the VWSecurityDomain object.
		return securityDomain.getDomainName();
	}

    /**
     * Retrieve an XML list of Workflow Participants based on a participant type
     * @param includeType
     * The type of the participant list to fetch. The supported values are:
     * 0: The Users participant list
     * 1: The Groups participant list
     * 2: The Users and Groups participant list
     * @param refresh
     * Indicates whether to fetch the participant list again or try to
     * look for cached list.
     * @return
     * Returns a List of Participants in XML format:
     * <eProcessRtXML>
     * <Participants>
     * <Participant>participant1</Participant>
     * <Participant>participant2</Participant>
     * ...
     * </Participants>
     * </eProcessRtXML>
     * @throws Exception
     */
	public Object getParticipants(int includeType, boolean refresh) throws Exception
	{
		// Builds a new document on every call. The participant names come through
		// fetchParticipants, so the same cache and refresh rules apply.
		Document docParticipants = WcmXMLUtil.getNewDocument();
		Element rootNode = docParticipants.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "eProcessRtXML");
		// The explicit xmlns attribute writes the default namespace declaration onto the root,
		// matching the namespace the elements are created in.
		rootNode.setAttribute("xmlns", WcmXMLTagsProcessEngine.NAMESPACE_URI);
		Element participantsNode = docParticipants.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Participants");
		rootNode.appendChild(participantsNode);
		docParticipants.appendChild(rootNode);

		String[] partList = fetchParticipants(includeType, refresh);
		// A null list yields an empty Participants element rather than an error.
		int iSize = partList != null ? partList.length : 0;
		if (partList != null && iSize > 0)
		{
			for (int i=0; i<iSize; i++)
			{
				Element theParticipant = docParticipants.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Participant");
				// A null entry still produces an empty Participant element, so the element count
				// matches the array length.
				if (partList[i] != null)
				{ 
					Node Val = docParticipants.createTextNode(partList[i]);
					theParticipant.appendChild(Val);
				}
				participantsNode.appendChild(theParticipant);
			}
		}
		return docParticipants;
	}

    /**
     * <p> Use this method to save the general step element data from the
     * run-time XML to the stepelement: the selected response, the comment
     * and, for processor type 2, the subject.</p>
     * <p> The step element responses are stored in the run-time XML with the
     * responses tag containing a "Selected" attribute with the name of the
     * selected response from a drop down list in the UI.
     * The selected response can be set to one of the values in the "Selected"
     * attribute of the tag <Responses>.
     * </p>
     * @param processorType
     * The type of the work processor used for this step. When it is 2,
     * the subject (F_Subject) is saved as well.
     * @throws Exception
     */
	public void setStepElementGeneralInfo(int processorType) throws Exception
	{
		Document xmlDoc = (Document) getStepElement(false);

		// When no step element is loaded, nothing is written, including comment and subject, and
		// no error is raised.
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement != null)
		{
			// Set selected response from StepElement/Reponses/@Selected attribute
			Element responses = (Element) XMLNodeUtil.getSelectNode(
					xmlDoc.getDocumentElement(), "StepElement/Responses");

			// getAttribute returns "" when Selected is absent. An empty selection therefore leaves
			// the step element's current response untouched.
			String response = responses.getAttribute("Selected");

			if (response != null && response.length() > 0)
			{
				vwStepElement.setSelectedResponse(response);
			}

			// Set the notes
			setStepElementParameterByAuthoredName(xmlDoc, "F_Comment");

			// F_Comment is written for every processor type, F_Subject only for type 2. Both go
			// through setStepElementParameter, so each is written only when its State is not "0".
			// A parameter missing from the XML raises the null-parameter error (code 6).
			if (processorType == 2)
			{
				// Set the subject from the SE parameter - F_Subject xml/param
				setStepElementParameterByAuthoredName(xmlDoc, "F_Subject");
			}
		}
	}

    /**
     * <p> Save the parameter values of a parameter type for which the
     * "State" attribute value is set to 1. These are the parameters that
     * were editable in the UI and for which modifications were made.</p>
     * <p> Use this method to store an editable parameter from stepelement data in the run-time
     * XML. Note that the parameter values in the In/Out/Data type parameters is preserved
     * as is in the run-time XML. So when a parameter is to be stored to the run-time XML,
     * its values are also sent in. Note that the parameter state of the parameter to be
     * saved to the run-time XML is maintained at value 0 if it is not editable or when it is
     * editable and the parameter value is set to the run-time XML. The param state is set
     * to an int value 1 to indicate that there are changes by editing the parameter
     * from the UI. This is done when updating any parameter value in the run-time XML
     * (before saving to the stepelement parameters). This method saves all editable parameters
     * corresponding to the paramType value passed in the parameter, to the stepelement(s).</p>
     * <p> When the input paramtype is not specified or is set to "allTypes", all parameters
     * will be saved.
     * </p><br> <br>&lt;Parameter <br> AuthoredName="F_StateChange" <br> DisplayName="Status"
     * <br> IsArray="true" <br> State="0"/<br> <br> Start saving the parameters of the
     * specified type to the stepelement only if the state is "1" for that parameter.
     * @param paramType String representing the type of the parameter to be saved to
     * stepelement. If not set or set to "allTypes", all parameters will be set to the
     * stepelement from the data that resides on the Parameters tag of the runtime XML.
     *
     * @throws Exception
     *
     * @see getStepElement(boolean)
     */
	public void setStepElementParameters(String paramType) throws Exception
	{
		Document xmlDoc = (Document) getStepElement(false);

		boolean saveAll = false;
		// null, "" and "allTypes" all mean every parameter type.
		if (paramType == null || paramType.length() == 0 || WcmString.compare(paramType, "allTypes") == 0)
		{
			saveAll = true;
		}

		ArrayList parameters = getParametersList(xmlDoc);
		int size = parameters.size();

		for (int i=0; i<size; i++)
		{
			Element parameter = (Element) parameters.get(i);
			// A missing State reads as "", which never equals "1", so such parameters are never
			// saved here.
			String state = parameter.getAttribute("State");
			// We are looking for editable parameters whose
			// values were modified and in most cases this means the
			// attribute State will be set to 1.
			if (WcmString.compare(state, "1") == 0)
			{
				// Save parameters of all types or only those of that match paramType
				if (saveAll || WcmString.compare(parameter.getAttribute("Type"), paramType) == 0)
				{
					// Saving resets State to "0" for scalar types, so a second call does not write
					// them again.
					setStepElementParameter(xmlDoc, parameter);
				}
				//We will save In/out parameters to stepelement if data type is asked for
				else
				{
					String type = parameter.getAttribute("Type");
					if (WcmString.compare(type, paramType) == 0) {
						setStepElementParameter(xmlDoc, parameter);
					}
					else if (WcmString.compare(paramType, "data") == 0) {
						if (WcmString.compare(type, "string") == 0 || WcmString.compare(type, "int") == 0 ||
								WcmString.compare(type, "float") == 0 || WcmString.compare(type, "boolean") == 0 ||
								WcmString.compare(type, "time") == 0) {
							setStepElementParameter(xmlDoc, parameter);
						}
					}
				}
			}

		}

	}

    /**
     * Set the editable parameter value to stepelement. The param state is set to an
     * int
     * value 1 to indicate that there are changes making it to updating the parameter
     * from the UI. This is done when updating any parameter value from the run-time
     * XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are saved to the stepelement.
     * @param xmlDoc
     * The XML document node.
     * @param parameterName
     * Name of the editable parameter to be saved to the stepelement from run-time XMl.
     * @throws Exception
     * @see getStepElement(boolean)
     */
	public void setStepElementParameter(Document xmlDoc, String parameterName) throws Exception
	{
		if (parameterName == null || parameterName.length() == 0)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullParamName",
							"Null parameter name.");
		}

		// Lookup is by the Name attribute. A name absent from the XML reaches
		// setStepElementParameter as null and fails there with code 6.
		Element parameter = (Element) getParameterNode(xmlDoc, parameterName);
		setStepElementParameter(xmlDoc, parameter);
	}

    /**
     * Save the editable parameter with the given authored name to the stepelement.
     * @param xmlDoc
     * The XML document node.
     * @param authoredParameterName
     * authored name of the editable parameter which needs to be saved.
     * @throws Exception
     * @see getStepElement(boolean)
     */
	public void setStepElementParameterByAuthoredName(Document xmlDoc,
											String authoredParameterName) throws Exception
	{
		if (authoredParameterName == null || authoredParameterName.length() == 0)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullParamName",
							"Null parameter name.");
		}

		// Same parameter list, but matched on AuthoredName instead of Name.
		Element parameter = (Element) getParameterNodeByAuthoredName(xmlDoc, authoredParameterName);
		setStepElementParameter(xmlDoc, parameter);
	}

    /**
     * Set the editable parameter value to stepelement. The param state has an int
     * value 1 to indicate that there are changes making it to updating the parameter
     * from
     * the UI. This is done when updating any parameter value from the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are saved to the stepelement.
     * @param xmlDoc
     * The XML document node.
     * @param theParameter
     * The parameter Node stored in the run-time XML.
     * @throws Exception
     * @see getStepElement(boolean)
     */
	public void setStepElementParameter(Document xmlDoc, Element theParameter) throws Exception
	{
		// Checks run in order: document, parameter node, then a loaded step element, with error
		// codes 5, 6 and 0. The State reset to "0" comes after setParameterValue. If that call
		// throws, State stays "1" and the next save retries the parameter.
		if (xmlDoc == null) throwWcmException(5, null);
		if (theParameter == null) throwWcmException(6, null);

		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null) throwWcmException(0, null);

		String state = theParameter.getAttribute("State");
		// DOM getAttribute returns "" for a missing attribute, so a parameter without State is
		// treated like State="0" and skipped.
		if (state == null || state.length() == 0 || WcmString.compare(state, "0") == 0)
		{
			return; // Unmodified or non-editable parameters are skipped
		}

		String name = theParameter.getAttribute("Name");
		String type = theParameter.getAttribute("Type");
		boolean isArray = false;
		// Only "true" makes the parameter an array. A missing IsArray or any other value means a
		// single value.
		if (WcmString.compare(theParameter.getAttribute("IsArray"), "true") == 0) isArray = true;


		// Get the parameter values into an array of objects and call setParameterValue to update the stepelement of the process
		if (WcmString.compare(type, "attachment") == 0)
		{
			// Attachments are not saved by this method
		}
		else if (WcmString.compare(type, "participant") == 0)
		{
			// Participant values come from each Value's DistinguishedName or its text. Unlike the
			// scalar branch, State is not reset here, so the parameter stays at "1" and is written
			// again on every later save.
			VWParticipant[] vwParticipant = getParticipantValues(xmlDoc, name);
			vwStepElement.setParameterValue(name, vwParticipant, false);
		}
		else
		{
			Object[] objectValues = null;
			String[] values = getParameterValues(theParameter);
			int size = 0;
			if (values != null) size = values.length;

			if (size > 0)
			{
				objectValues = new Object[size];

				if (WcmString.compare(type, "string") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// Strings are passed as they are, including empty ones.
						objectValues[i] = values[i];
					}
				}
				else if (WcmString.compare(type, "int") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// Non-numeric or decimal text such as "3.5" throws NumberFormatException,
						// and no further values are converted.
						objectValues[i] = new Integer(values[i]);
					}
				}
				else if (WcmString.compare(type, "float") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// Accepts whatever Double(String) accepts, so "1e3" becomes 1000.0 and
						// surrounding blanks are trimmed.
						objectValues[i] = new Double(values[i]);
					}
				}
				else if (WcmString.compare(type, "boolean") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// True only for "true" in any letter case. "yes", "1" and "" all become
						// false, and this never throws.
						objectValues[i] = new Boolean(values[i]);
					}
				}
				else if (WcmString.compare(type, "time") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// Empty values and the null-date marker map to the null date
						if (values[i].length() == 0 || values[i].equalsIgnoreCase("-2000000000000"))
						{
							// An empty string and the literal marker text both produce the same
							// Date, built from that millisecond count. They are never sent to the
							// formatter.
							objectValues[i] = new Date(Long.parseLong("-2000000000000"));
						}
						else
						{
							// SimpleDateFormat is not thread-safe, so if this is moved out of the
							// loop, keep it local to the call rather than shared.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
							// The Z is a quoted literal in the pattern, not an offset. The time
							// zone comes only from this GMT setting, and no other offset in the
							// text is honoured.
							sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
							ParsePosition pos = new ParsePosition(0);
							// Parsing with a ParsePosition does not throw on a mismatch. Text that
							// does not fit yyyyMMdd'T'HHmmss'Z' puts null into the array instead
							// of raising an error. Parsing stops at the end of the pattern, so
							// anything after the Z is ignored.
							objectValues[i] = sdf.parse(values[i], pos);
						}
					}
				}
				else
				{
					// This error is reached only when at least one value exists. A parameter of an
					// unsupported type with no values goes through and is set to null.
					Locale locale = getController().getClientLocale();
					throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.UnsupportedType",
									"Type ''{0}'' is not supported", type);
				}
			}

			// Update the step element parameter
			if (!isArray && objectValues != null)
			{
				// A non-array parameter takes only the first value, and any further values are
				// dropped. With no values, objectValues stays null and the else branch passes
				// null, for array and non-array parameters alike.
				vwStepElement.setParameterValue(name, objectValues[0], true);
			}
			else
			{
				vwStepElement.setParameterValue(name, objectValues, true);
			}

			// Update the state attribute to 0 indicating that the
			// xml parameter value and step element parameter values are now in sync.
			theParameter.setAttribute("State", "0");
		}
	}

    /**
     * Get the StepElement node from the runtime XML. This is the StepElement
     * child of the document element.
     *
     * @param xmlDoc The XML document node.
     *
     * @return The Step Element node, or null if xmlDoc is null.
     *
     * @throws Exception
     */
	public Node getStepElementNode(Document xmlDoc) throws Exception
	{
		if (xmlDoc == null) return null;

		// Only a direct child of the document element is found.
		return XMLNodeUtil.getChildNode(xmlDoc.getDocumentElement(), "StepElement");
	}

    /**
     *For the passed in xml document node return the value for the specified attribute name of the StepElement node
     *@param xmlDoc the xml document node
     *@param attributeName the required attribute name
     *@return String
     *@throws Exception
     */
	public String getStepElementAttribute(Document xmlDoc,String attributeName ) throws Exception
	{
		// Returns "" when the StepElement exists but lacks the attribute.
		if (xmlDoc == null || attributeName == null || attributeName.length() <= 0) return null;
		Element stepElement = (Element)getStepElementNode(xmlDoc);
		return stepElement.getAttribute(attributeName);
	}

    /**
     * Get the parameter node from the run-time XML.
     * Make sure the Name of the parameter that is passed
     * in exists under the Parameters tag under the &lt;Parameter&gt; hierarchy
     * in the run-time XML.
     * @param xmlDoc
     * The XML document node.
     * @param paramName
     * Name of the editable parameter.
     * @return Paramter Node (org.w3c.dom.Node) from the run-time XML
     *			or null if the name of the parameter is not found in the run-time XML.
     * @throws Exception
     */
	public Node getParameterNode(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		ArrayList parameters = getParametersList(xmlDoc);
		// Matches on Name. Use getParameterNodeByAuthoredName for the AuthoredName attribute.
		return XMLNodeUtil.getChildNodeWithAttrValue(parameters, "Name", paramName);
	}

    /**
     * Get the parameter node from the run-time XML based on authored name.
     * @param xmlDoc The XML document node.
     * @param paramAuthoredName Authored name of the editable parameter.
     * @return Parameter Node (org.w3c.dom.Node) from the run-time XML
     *			or null if the name of the parameter is not found in the run-time XML.
     * @throws Exception
     */
	public Node getParameterNodeByAuthoredName(Document xmlDoc, String paramAuthoredName) throws Exception
	{
		if (xmlDoc == null || paramAuthoredName == null || paramAuthoredName.length() == 0) return null;

		ArrayList parameters = getParametersList(xmlDoc);
		return XMLNodeUtil.getChildNodeWithAttrValue(parameters, "AuthoredName", paramAuthoredName);
	}

    /**
     * Get the list of editable parameters from the run-time XML.
     * The call to this method gets the list from the xml element
     * StepElement/Parameters/Parameter under the document element.
     *
     * @param xmlDoc
     * The XML document node.
     * @return java.util.ArrayList which has the list of editable parameters
     * @throws Exception
     */
	public ArrayList getParametersList(Document xmlDoc) throws Exception
	{
		if (xmlDoc == null) return null;

		// The path is relative to the document element, so parameters under any other root child
		// are not included.
		return XMLNodeUtil.getSelectNodeList(xmlDoc.getDocumentElement(), "StepElement/Parameters/Parameter");
	}

    /**
     * Get the list of roster fields from the run-time XML.The call to this method
     * gets the list from the xml element RosterElement/Fields/field under the document element.
     * @param xmlDoc
     * The XML document node.
     * @return java.util.ArrayList which has the list of Roster Fields
     * @throws Exception
     */
	public ArrayList getRosterFieldsList(Document xmlDoc) throws Exception
	{
		if (xmlDoc == null) return null;

		// The path is relative to the document element, like the parameter list.
		return XMLNodeUtil.getSelectNodeList(xmlDoc.getDocumentElement(), "RosterElement/Fields/field");
	}

    /**
     * <p> Get the parameter values for an editable parameter from the run-time XML.</p>
     * <p> The call to this method will get the value(s) from the Values/Value
     * elements of the parameter node.
     * </p><br/>
     * @param parameter The Parameter Node retrieved from getParameterNode().
     *
     * @return The parameter values for the editable parameter that is passed in.
     *
     * @throws Exception
     */
	public String[] getParameterValues(Node parameter) throws Exception
	{
		if (parameter == null) return null;

		ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
		int size = listValues.size();
		String[] values = null;

		if (size > 0)
		{
			Vector vValues = new Vector();
			for (int i=0; i<size; i++)
			{
				// Only the first child node of each Value is read. A Value with no content, or
				// whose first child is an element (its node value is null), is dropped. Example:
				// three Value elements with the middle one empty give a two-element array.
				Node theValue = ((Node) listValues.get(i)).getFirstChild();
				if (theValue != null)
				{
					String value = theValue.getNodeValue();
					if (value != null) vValues.addElement(value);
				}
			}

			// null is returned instead of an empty array when no value survives.
			if (vValues.size()	 > 0)
			{
				values = new String[vValues.size()];
				vValues.copyInto(values);
			}
		}
		return values;
	}

    /**
     * <p> Get the parameter values for an editable parameter from the run-time XML.</p>
     * <p> The call to this method will get the value(s) from the xml element
     * StepElement/Parameters/Parameter/Values of the runtime XML.
     * The parameter values for an editable parameter to be retrieved from the
     * run-time XML is identified by the name of the editable parameter.
     * </p><br/>
     * @param xmlDoc The XML document node.
     * @param paramName Name of the editable parameter.
     *
     * @return The parameter values for the editable parameter that is passed in.
     *
     * @throws Exception
     */
	public String[] getParameterValues(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		Node theParameter = getParameterNode(xmlDoc, paramName);
		String[] values = null;
		values = getParameterValues(theParameter);
		return values;
	}

    /**
     * Get the values for a field from the run-time XML, looked up by name
     * among the step element parameters.
     *
     * @param xmlDoc
     * The XML document node.
     * @param paramName
     * Name of the field.
     * @return The values of the field, or null if none were found.
     * @throws Exception
     */
	public String[] getFieldValues(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		// Same lookup as getParameterValues(Document, String): it reads StepElement parameters by
		// Name, not roster fields.
		Node theParameter = getParameterNode(xmlDoc, paramName);
		String[] values = null;
		values = getParameterValues(theParameter);
		return values;
	}

    /**
     * Get the parameter values for an editable parameter from the run-time XML.
     * The call to this method will get the value(s) from the xml element
     * StepElement/Parameters/Parameter/Values of the runtime XML.
     * The parameter values for an editable parameter to be retrieved from the
     * run-time XML is identified by the authored name of the editable parameter.
     * @param xmlDoc The XML document node.
     * @param paramAuthoredName Authored name of the editable parameter.
     * @return The parameter values for the editable parameter that is passed in.
     * @throws Exception
     */
	public String[] getParameterValuesByAuthoredName(Document xmlDoc, String paramAuthoredName) throws Exception
	{
		if (xmlDoc == null || paramAuthoredName == null || paramAuthoredName.length() == 0) return null;

		Node theParameter = getParameterNodeByAuthoredName(xmlDoc, paramAuthoredName);
		String[] values = null;
		values = getParameterValues(theParameter);
		return values;
	}

    /**
     * Get the  Value  of the node in the xml doc that has the passed in attribute values.
     *specify the attname and its value and the parent xml tags below which the tag appears in the xml doc node.
     *@param xmlDoc xml doc
     *@param attName the attribute name
     *@param nameToFind the corresponding attribute value to match with
     *@param path the path of the nodes to search
     *@return String[]
     *@throws Exception
     */
	public String[] getValuesByAttName( Document xmlDoc, String attName,String nameToFind,String path) throws Exception
	{
		if (xmlDoc == null || attName == null || attName.length() == 0
							|| path == null || path.length() == 0 ) return null;
		// path is a node path relative to the document element. nameToFind is passed on without a
		// null check.
		ArrayList parameters = XMLNodeUtil.getSelectNodeList(xmlDoc.getDocumentElement(), path);
		Node theNode = XMLNodeUtil.getChildNodeWithAttrValue(parameters,attName, nameToFind);
		String[] values = null;
		values = getParameterValues(theNode);
		return values;
	}


    /**
     * Set value for an attribute of the first xml tag with the given name.
     * @param xmlDoc the xmldoc
     * @param elementTagName the element tagname
     * @param attName the attname
     * @param attValue the attribute value
     * @throws Exception
     */
	public void setAttNameByAttValue( Document xmlDoc,String elementTagName,String attName, String attValue) throws Exception
	{
		// Searches the whole document at any depth, in document order, and changes only the first
		// element with that tag. At least one such element must exist.
		org.w3c.dom.NodeList nodeList = xmlDoc.getElementsByTagName(elementTagName);
		Element element = (Element)nodeList.item(0);
		element.setAttribute(attName,toXMLString(attValue));
    }

    /**
     * Get the  name  of the attribute in the node in the xml doc that node has the passed in attribute name.
     *@param xmlDoc xml doc
     *@param NametoFind the attribute name to search for
     *@param path the tag name of the nodes to search
     *@return String
     *@throws Exception
     */
	public String getAttNameByAttName( Document xmlDoc,String NametoFind,String path) throws Exception
	{
		if (xmlDoc == null ||  NametoFind == null || NametoFind.length() == 0
							   || path == null || path.length() == 0 ) return null;
		// Here path is a tag name matched at any depth, not a node path.
		NodeList parameters =  xmlDoc.getElementsByTagName(path);
		return findNodeAttNameByAttName(parameters,NametoFind);
	}

    /**
     * @param childList The list of Nodes to search in
     * @param nameToFind The name of the attribute to find
     * @return The name of the first matching attribute, or null if not found
     * @throws Exception
     */
	public static String findNodeAttNameByAttName(NodeList childList, String nameToFind)
    throws Exception {
		if (childList == null) return null;

		int count = childList.getLength();
		for (int i=0; i < count; i++)
		{
			Node node = childList.item(i);
			NamedNodeMap attributes = node.getAttributes();
			if (attributes	!= null)
			{
				Node child = attributes.getNamedItem(nameToFind);
				if (child != null)
				{
					// Returns the attribute's name, not its value. On a match the result equals
					// nameToFind, so this only tells whether any listed node carries the
					// attribute. Use findNodeAttNameValueByAttName for the value.
					String nodeValue = child.getNodeName();
					return nodeValue;
				}
			}
		}
		return null;
	}

    /**
     * Get the  Value  of the attribute in the node in the xml doc that node has the passed in attribute name.
     *@param xmlDoc xml doc
     *@param NametoFind the attribute name to search for
     *@param path the tag name of the nodes to search
     *@return String
     *@throws Exception
     */
	public String getAttNameValueByAttName( Document xmlDoc,String NametoFind,String path) throws Exception
	{
		if (xmlDoc == null ||  NametoFind == null || NametoFind.length() == 0
							|| path == null || path.length() == 0 ) return null;
		NodeList parameters =  xmlDoc.getElementsByTagName(path);
		return findNodeAttNameValueByAttName(parameters,NametoFind);
	}

    /**
     * @param childList The list of Nodes to search in
     * @param nameToFind The name of the attribute to find
     * @return The value of the first matching attribute, or null if not found
     * @throws Exception
     */
	public static String findNodeAttNameValueByAttName(NodeList childList, String nameToFind)
                                			throws Exception
	{
		if (childList == null) return null;

		int count = childList.getLength();
		for (int i=0; i < count; i++)
		{
			Node node = childList.item(i);
			NamedNodeMap attributes = node.getAttributes();
			if (attributes  != null)
			{
				Node child = attributes.getNamedItem(nameToFind);
				if (child != null)
				{
					// The first node in list order that carries the attribute wins, and later ones
					// are ignored. An empty attribute value returns "" rather than null.
					String nodeValue = child.getNodeValue();
					return nodeValue;
				}
			}
		}
		return null;
	}

    /**
     * Get the user groups or the user names associated with a workflow parameter.
     * The call to this method will get the group names from the run-time XML for
     * the passed in workflow parameter name. Will return null if nothing found.
     * ParticipantRef is used to return the Wf Users and Groups.
     * @param xmlDoc The XML document node.
     * @param paramName Name of the editable parameter.
     * @return The list of users associated to the workflow parameter. ParticipantRef
     * 			is used to return the Wf Users and Groups.
     * @throws Exception
     */
	public ParticipantRef[] getParticipants(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		Node parameter = getParameterNode(xmlDoc, paramName);
		ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
		int size = listValues.size();
		ParticipantRef[] values = null;

		if (size > 0)
		{
			Vector vValues = new Vector();
			for (int i=0; i<size; i++)
			{
				// Value elements with no child nodes are skipped even if they carry attributes.
				Node theValue = ((Node) listValues.get(i)).getFirstChild();
				if (theValue != null)
				{
					// The parent of the first child is the Value element itself, which holds the
					// name attributes.
					Node valueNode = theValue.getParentNode();
					NamedNodeMap attributes = valueNode.getAttributes();
					Node shortNameNode = valueNode.getFirstChild();
					Node distinguishedNameNode = attributes.getNamedItem("DistinguishedName");

					ParticipantRef participantRef = new ParticipantRef();
					// The short name is the text of the Value's first child.
					participantRef.shortName =	shortNameNode.getNodeValue();

					// The other name attributes are read only when a distinguished name is present
					if (distinguishedNameNode != null)
					{
						// Without a DistinguishedName, only shortName is filled. The other fields
						// keep whatever ParticipantRef starts them with.
						Node displayNameNode = attributes.getNamedItem("DisplayName");
						Node idNode = attributes.getNamedItem("Id");
						Node domainNameNode = attributes.getNamedItem("DomainName");
						Node guidNode = attributes.getNamedItem("GUID");
						Node isGroupNode = attributes.getNamedItem("IsGroup");
						participantRef.distinguishedName =		distinguishedNameNode !=		null ? distinguishedNameNode.getNodeValue() 	: null;
						participantRef.displayName = 				displayNameNode != 			null ? displayNameNode.getNodeValue()			 	: null;
						participantRef.id = 		 				idNode != 					null ? idNode.getNodeValue() 						: null;
						participantRef.domainName = 				domainNameNode != 			null ? domainNameNode.getNodeValue() 				: null;
						participantRef.guid = 						guidNode != 				null ? guidNode.getNodeValue() 					: null;
						// true only for "true" in any letter case. A missing IsGroup gives false.
						participantRef.isGroup = 					isGroupNode != null ? Boolean.parseBoolean(isGroupNode.getNodeValue()) : false;
					}

					vValues.add(participantRef);
				}
			}

			if (vValues.size()	 > 0)
			{
				values = new ParticipantRef[vValues.size()];
				vValues.copyInto(values);
			}
		}
		return values;
	}

    /**
     * Builds VWParticipant objects from the values of a workflow field parameter,
     * using the distinguished name when present and the value text otherwise.
     * @param xmlDoc XML Document with the SE node
     * @param paramName Name of the workflow field parameter
     *
     * @return the participants, or null if none were found
     * @throws Exception
     */
	private VWParticipant[] getParticipantValues(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		Node parameter = getParameterNode(xmlDoc, paramName);
		ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
		int size = listValues.size();
		VWParticipant[] values = null;

		if (size > 0)
		{
			Vector vValues = new Vector();
			for (int i=0; i<size; i++)
			{
				Node theValue = ((Node) listValues.get(i)).getFirstChild();
				if (theValue != null)
				{
					Node valueNode = theValue.getParentNode();
					Node distinguishedNameNode = valueNode.getAttributes().getNamedItem("DistinguishedName");
					String value;
					// The distinguished name wins over the text, which is used only when the
					// attribute is absent. Example: <Value DistinguishedName="cn=a,o=b">a</Value>
					// gives the name "cn=a,o=b".
					if (distinguishedNameNode == null) {
						value = theValue.getNodeValue();
					}
					else {
						value = distinguishedNameNode.getNodeValue();
					}

					// Participants keep the order of the Value elements.
					VWParticipant vwParticipant = new VWParticipant();
					vwParticipant.setParticipantName(value);
					vValues.addElement(vwParticipant);
				}
			}

			if (vValues.size()	 > 0)
			{
				values = new VWParticipant[vValues.size()];
				vValues.copyInto(values);
			}
		}
		return values;
	}

    /**
     * Add parameter value to the run-time XML. The param state is set to a string value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramName Name of a parameter that is to added to the run-time XML
     * @param values 	 The String array of values of the parameter to be added to the new XML.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     *
     * @see getParameterValues(Document, String), setParameterValues() in case the parameter
     *		value is to replace the one already existing in the run-time XML.
     */
	public boolean addParameterValues(Document xmlDoc, String paramName, String[] values) throws Exception
	{
		// false selects add mode in updateParameterValues. setParameterValues passes true for
		// replace mode.
		return updateParameterValues(xmlDoc, paramName, values, false);
	}

    /**
     * Add wf user group(s) to the run-time XML. The param state is set to a String
     * value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramName Name of a parameter that is to added to the run-time XML.
     * @param values	 The list of user groups mapped to the wf param is set as value.
     * 			 This has a ParticipantRef array value.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     */
	public boolean addWorkflowGroupValues(Document xmlDoc, String paramName, ParticipantRef[] values) throws Exception
	{
		// Same add mode as addParameterValues, but for ParticipantRef values.
		return updateParameterValues(xmlDoc, paramName, values, false);
	}

    /**
     * Update parameter value to the run-time XML. The param state is set to a string value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramName Name of a parameter that is to added to the run-time XML
     * @param values 	 The String array of values of the parameter to be added to the new XML.
     * @return Returns true if the update is successful, otherwise false.
     *
     * @throws Exception
     *
     * @see addParameterValues(Document, String, String[])
     */
	public boolean setParameterValues(Document xmlDoc, String paramName, String[] values) throws Exception
	{
		// true selects replace mode, so existing values of the parameter are superseded.
		return updateParameterValues(xmlDoc, paramName, values, true);
	}
 
    /**
     * Update parameter value to the run-time XML. The param state is set to a string value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramAuthoredName Name used as authored name of a parameter, which will be updated in the run-time XML.
     * @param values The String array of values of the parameter to be added to the new XML.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     *
     * @see addParameterValues(Document, String, String[])
     */
	public boolean setParameterValuesUsingAuthoredName(Document xmlDoc, String paramAuthoredName, String[] values) throws Exception
	{
		// Replace mode, with the parameter matched on AuthoredName.
		return updateParameterValuesUsingAuthoredName(xmlDoc, paramAuthoredName, values, true);
	}

    /**
     * Update parameter value to the run-time XML. The param state is set to a string value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param parameter The parameter node of the runt-ime XML for which values will be replaced
     * @param paramName Name of a parameter that will be updated in the run-time XML.
     * @param values The String array of values of the parameter to be added to the new XML.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     *
     * @see addParameterValues(Document, String, String[])
     */
	public boolean setParameterValues(Document xmlDoc, Node parameter, String paramName, String[] values) throws Exception
	{
		// The node is cast to Element, so it must be an element node, such as one returned by
		// getParameterNode.
		return updateParameterValues(xmlDoc, (Element) parameter, paramName, values, true);
	}

    /**
     * Update wf user's group(s) to the run-time XML. The param state is set to a String
     * value 1 to indicate that there are changed made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramName Name of a parameter that is to added to the run-time XML.
     * @param values	 The list of user groups mapped to the wf param is set as value.
     * 			 This has a ParticipantRef array value.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     */
	public boolean setWorkflowGroupValues(Document xmlDoc, String paramName, ParticipantRef[] values) throws Exception
	{
		// Replace mode for ParticipantRef values, the counterpart of addWorkflowGroupValues.
		return updateParameterValues(xmlDoc, paramName, values, true);
	}

}
