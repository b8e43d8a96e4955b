package com.fentanix.wcm.toolkit.server.dp;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmOpenItemInfo;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWParticipantHistory;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWUserInfo;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WcmEProcessDataProvider extends WcmDpModule {


	private Integer[] webAppPrefs = null;

	private Hashtable settings = null;

	/**
	 * Formats in GMT so that the literal 'Z' in the pattern is accurate. A null date, or one equal
	 * to the fixed NO_DATE sentinel, gives "". Example: epoch 0 gives "19700101T000000Z".
	 */
	protected static String fieldDateToUTCString(Date theDate) {
		OptimizedDateFormat sdf = new OptimizedDateFormat("yyyyMMdd'T'HHmmss'Z'");
		Long NO_DATE = new Long(-2000000000000L);
		if (theDate == null || theDate.getTime() == NO_DATE.longValue()) {
			return "";
		} else {
			sdf.setTimeZone( TimeZone.getTimeZone("GMT") );    
			return sdf.format(theDate);
		}		
	}

	/**
	 * 16 and 256 both map to "time". Any code not listed throws WcmException with the code as its
	 * argument.
	 */
	protected static String fieldTypeToString(int fieldType) throws Exception {
		switch (fieldType) {
		case 32:
			return "attachment";
		case 4:
			return "boolean";
			
		case 16:
			return "time";
		case 8:
			return "float";
		case 1:
			return "int";
			
		case 64:
			return "participant";
		case 2:
			return "string";
		case 256:
			return "time";
		default:
			throw new WcmException("toolkit.WcmEProcessDataProvider.BadFieldType", "Integer form of the field type is invalid: {0}", String.valueOf(fieldType));
		}
	}

	/**
	 * 1, 2 and 3 map to in, out and inout. Any other value throws.
	 */
	protected static String fieldModeToString(int modeType) throws Exception {
		switch (modeType) {
		case 1:
			return "in";
		case 2:
			return "out";
		case 3:
			return "inout";
		default:
			throw new WcmException("toolkit.WcmEProcessDataProvider.BadFieldMode", "Integer form of the mode type is invalid: {0}", String.valueOf(modeType));
		}
	}

	private void getVWStepProcessorInfoXML(
			int							type,
			VWStepProcessorInfo			vwStepProcessorInfo,
			WcmOpenItemInfo				openItemInfo, 
			StringBuffer				theBuffer
	) throws Exception
	{
		String indent = "\t";

		// A null buffer throws a localized exception before anything is written.
		if (theBuffer == null) {
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullBuffer","Buffer parameter cannot be null.");
		}	
		// Attributes are separated by tabs, which XML accepts between attributes. Every string
		// value goes through toXMLString because it sits inside double quotes.
		theBuffer.append("<StepProcessorTemplate");
		theBuffer.append(indent + "Name" + "=\"" + toXMLString(vwStepProcessorInfo.getName()) + "\"");
		theBuffer.append(indent + "Id" + "=\"" + Integer.toString(vwStepProcessorInfo.getId()) +"\"");
		theBuffer.append(indent + "AppType" + "=\"" + WcmOpenItemInfo.appTypeToString(vwStepProcessorInfo.getAppType()) + "\"");
		theBuffer.append(indent + "ProcessorType" + "=\"" + WcmOpenItemInfo.processorTypeToString(vwStepProcessorInfo.getProcessorType()) + "\"");
		theBuffer.append(indent + "Width" + "=\"" + Integer.toString(vwStepProcessorInfo.getWidth()) + "\"");
		theBuffer.append(indent + "Height" + "=\"" + Integer.toString(vwStepProcessorInfo.getHeight()) + "\"");

		theBuffer.append(">\n" + indent);
		theBuffer.append("<Location");
		theBuffer.append(indent + "AppLocation" + "=\"" + toXMLString(vwStepProcessorInfo.getLocation(openItemInfo.getWebAppId())) + "\"");
		theBuffer.append(indent + "BaseUrl" + "=\"" + toXMLString(openItemInfo.getBaseURL()) + "\"");
		// Type 1 takes the SP URL template and every other type takes the LSP template, matching
		// the cache key choice in getProcessorTemplates.
		if( type == 1 )
			theBuffer.append(indent + "TemplateUrl" + "=\"" + toXMLString(openItemInfo.getSpUrlTemplate()) + "\"");
		else
			theBuffer.append(indent + "TemplateUrl" + "=\"" + toXMLString(openItemInfo.getLspUrlTemplate()) + "\"");
		theBuffer.append(">\n" + indent);
		theBuffer.append("</Location>\n");

		theBuffer.append("</StepProcessorTemplate>\n");

	} // getVWStepProcessorInfoXML

	private void getVWParticipantHistoryXML(
			VWParticipantHistory 	vwParticipantHistory, 
			String					stepName, 
			int 					occurence, 
			StringBuffer 			theBuffer
	) throws Exception
	{
		String indent = "\t";

		if (theBuffer == null) {
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullBuffer","Buffer parameter cannot be null.");
		}	
		theBuffer.append("<ParticipantHistory");
		if (stepName != null) {
			theBuffer.append(indent + "StepName" + "=\"" + toXMLString(stepName) +"\"");
		}
		theBuffer.append(indent + "Comments" + "=\"" + toXMLString(vwParticipantHistory.getComments()) + "\"");

		OptimizedDateFormat sdf = new OptimizedDateFormat("yyyyMMdd'T'HHmmss'Z'");
		sdf.setTimeZone( TimeZone.getTimeZone("GMT") );    
		String compDate = sdf.format(vwParticipantHistory.getCompletionDate());
		theBuffer.append(indent + "CompletionDate" + "=\"" + compDate + "\"");
		theBuffer.append(indent + "OccuranceNumber" + "=\"" + Integer.toString(occurence) + "\"");
		// Escaped once, then used both as an attribute value and as the text content of Value.
		String participantName = toXMLString(vwParticipantHistory.getParticipantName());
		theBuffer.append(indent + "ParticipantName" + "=\"" + participantName + "\"");
		theBuffer.append(indent + "Response" + "=\"" + toXMLString(vwParticipantHistory.getResponse()) +"\"");

		theBuffer.append(">\n");
		theBuffer.append("<Participant>");
		theBuffer.append("<Value");
		VWParticipant vwParticipant = vwParticipantHistory.getCompletionUserPx();
		if(vwParticipant != null)
		{
			String displayName = vwParticipant.getDisplayName();
			if (displayName != null) {
				theBuffer.append(indent + "DisplayName" + "=\"" + toXMLString(displayName) + "\"");
			}
			theBuffer.append(indent + "DistinguishedName" + "=\"" + toXMLString(vwParticipant.getDistinguishedName()) + "\"");
			theBuffer.append(indent + "DomainName" + "=\"" + toXMLString(vwParticipant.getDomainName()) + "\"");
			theBuffer.append(indent + "GUID" + "=\"" + toXMLString(vwParticipant.getGUID()) + "\"");
			theBuffer.append(indent + "Id" + "=\"" + toXMLString(String.valueOf(vwParticipant.getUserId())) +"\"");
			if (vwParticipant.isGroup()) {
				theBuffer.append(indent + "IsGroup" + "=\"" + "true" + "\"");
			}
			else {
				theBuffer.append(indent + "IsGroup" + "=\"" + "false" + "\"");
			}			
		}
		else
		{
			// Without a participant object, only the completion user name is written, as
			// DisplayName.
			String displayName = vwParticipantHistory.getCompletionUser();
			if (displayName != null) {
				theBuffer.append(indent + "DisplayName" + "=\"" + toXMLString(displayName) +"\"");
			}			
		}
		theBuffer.append(">" + participantName + "\n");
		theBuffer.append("</Value>\n");
		theBuffer.append("</Participant>\n");
		theBuffer.append("</ParticipantHistory>\n");
	} // getVWParticipantHistoryXML

	// For tag values and attribute values
	private static String toXMLString( String buf ){

		if( buf == null )
			return "";

		// The scan stops at the first special character. When none is found, the same instance is
		// returned. This list must match the escape cases below, or a character would be escaped
		// only when some other special character is also present.
		boolean specialChar = false;

		for( int i=0; i<buf.length() && !specialChar; i++ ){
			char ch = buf.charAt(i);
			switch( ch ){
			case('<'):
			case('>'):
			case('&'):
			case('"'):
			case('\''):
			case('\t'):
			case('\r'):
			case('\n'):
				specialChar = true;
			default:
			}
		}

		if( !specialChar )
			return buf;
		else{
			StringBuffer sb = new StringBuffer();
			for( int i=0; i<buf.length(); i++ ){
				char ch = buf.charAt(i);
				switch( ch ){
				case('<'):
					sb.append("&lt;");
					break;
				case('>'):
					sb.append("&gt;");
					break;
				case('&'):
					sb.append("&amp;");
					break;
				case('"'):
					sb.append("&quot;");
					break;
				case('\''):
					sb.append("&#39;");
					break;
				// Attribute-value normalization turns literal tabs and line breaks into spaces, so
				// numeric references are used to keep them.
				case('\r'):
					sb.append("&#13;");  // need to escape carriage return for spec conformance
					break;
				case('\n'):
					sb.append("&#10;");  // (ditto) need to escape linefeed for spec conformance
					break;
				case('\t'):
					sb.append("&#09;");  // (ditto) need to escape tab for spec conformance
					break;
				default:
					sb.append( buf.charAt(i) );
				}
			}
			return sb.toString();
		}
	} // toXMLString

	private static String booleanToString( boolean val ){

		if(val) {
			return "true";
		}
		else{ 
			return "false";
		}
	}

	/**
	 * The document is cached per dataKey. Type 1 has its own key, and all other types share the
	 * second key. With refresh, the document is rebuilt and replaces the cached one.
	 */
	public Object getProcessorTemplates(int type, boolean refresh) throws Exception {

		Document domStepProcsXML = null;

		String dataKey;
		if( type == 1 )
			dataKey = "stepProcessorTemp";
		else
			dataKey = "lauchProcessorTemp";

		if (!refresh) {
			domStepProcsXML = (Document) getModuleProperty(dataKey);
			if (domStepProcsXML != null){
				return domStepProcsXML;
			}
		}

		domStepProcsXML = WcmXMLUtil.getNewDocument();
		Element nodeRoot = domStepProcsXML.createElementNS(
				WcmXMLTagsProcessEngine.NAMESPACE_URI,
				"eProcessRtXML"
		);
		nodeRoot.setAttribute("xmlns",
				WcmXMLTagsProcessEngine.NAMESPACE_URI);
		domStepProcsXML.appendChild(nodeRoot);

		getProcessors(domStepProcsXML, nodeRoot, type);

		// Cache the document.
		setModuleProperty(dataKey, domStepProcsXML);
		return domStepProcsXML;

	}

	private void getProcessors(
			Document	domStepProcsXML,
			Element		nodeRoot,
			int			type
	) throws Exception
	{
		int nFlags = 0;

		// Processor filter flags passed to the Process Engine
		switch (type) {
		case 0:
			nFlags = 5;
			break;
		case 1:
			nFlags = 10;
			break;
		// Any type other than 0 or 1 passes 0 as the filter flags.
		default:
			break;
		}    	

		VWSession vwSession = getVWSession ();
		VWStepProcessorInfo[] stepInfos = vwSession.fetchStepProcessors(nFlags);

		if (stepInfos != null && stepInfos.length > 0)
		{
			int nCount = stepInfos.length;
			for (int i = 0; i < nCount; i++)
			{
				// get appropriate webAppId for each step processor.
				WcmOpenItemInfo 	itemInfo		= getOpenItemInfo(stepInfos[i], type);

				if (itemInfo != null) {
					StringBuffer bufferStepProcessor = new StringBuffer (256);
					getVWStepProcessorInfoXML(type, stepInfos[i], itemInfo, bufferStepProcessor);

					// Each processor is written as text and parsed again. importNode is required
					// because the parsed node belongs to a different Document than nodeRoot.
					Document	domStepProcInfoXML = getXMLDocument(bufferStepProcessor.toString());
					Node		nodeStepProcInfoXML = domStepProcInfoXML.getDocumentElement();
					Node newNode = domStepProcsXML.importNode(nodeStepProcInfoXML, true);
					nodeRoot.appendChild(newNode);
				}
			}

		} 
	}
	/**
	 * Picks the web application whose settings support this processor type and for which the
	 * processor has a non-empty location. The preference slots are tried in index order first,
	 * then any entry in settings. When nothing matches it returns null, and the caller then leaves
	 * the processor out of the result.
	 */
	private WcmOpenItemInfo getOpenItemInfo(
			VWStepProcessorInfo 	stepProcInfo, 
			int 					type) throws Exception
	{
		// Initialize settings and webAppPrefs[] if required.
		if (webAppPrefs == null || settings == null) {
			initializeOpenItemInfo();		
		}

		// iterate over webAppPrefs[] to find the preferred setting supported by this step proc.
		int nCount = webAppPrefs.length ;
		for (int nIndex = 0; nIndex < nCount; nIndex++) {

			Integer key = webAppPrefs[nIndex];
			if (key == null) {
				continue;
			}

			WcmOpenItemInfo itemInfo = (WcmOpenItemInfo)settings.get(key);
			if (itemInfo != null && itemInfo.isValid(type)) {
				// Return the info that supports this step processor, otherwise continue.
				String location = stepProcInfo.getLocation(itemInfo.getWebAppId());
				if (location != null && location.length() > 0) {
					return itemInfo;
				}
			}
		}

		// the above code didn't find appropriate object/settings.
		// get any available web info.
		Enumeration keys = settings.keys();
		// Hashtable enumeration order is not fixed, so when several entries match, which fallback
		// entry wins is not fixed either.
		if (keys != null) {
			while (keys.hasMoreElements()) {
				WcmOpenItemInfo itemInfo = (WcmOpenItemInfo)settings.get(keys.nextElement());
				if (itemInfo != null && itemInfo.isValid(type)) {
					// Return the info that supports this step processor, otherwise continue.
					String location = stepProcInfo.getLocation(itemInfo.getWebAppId());
					if (location != null && location.length() > 0) {
						return itemInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fills the preference slots. Slot 0 is the session default, slot 1 is the user's F_WebApp,
	 * and slots 2 and 3 come from the two attribute sets. After the first call both fields are
	 * non-null, so later lookups reuse them without refetching.
	 */
	private void initializeOpenItemInfo() throws Exception {
		if (webAppPrefs == null) {
			webAppPrefs = new Integer[4];
		}
		if (settings == null) {
			settings = new Hashtable();
		}

		VWSession vwSession         = getVWSession();
		VWUserInfo userInfo = vwSession.fetchCurrentUserInfo();
		
		// get the first preference based on the user info.
		if (userInfo != null) {
			Object value = userInfo.getFieldValue("F_WebApp");
			setWebAppId(1, value);
		}
		// initialize the object and set the other preferences based on the PE attributes.
		initializeUsingAttributes(1);
		initializeUsingAttributes(2);

		// This must run after initializeUsingAttributes. The default web application only gets
		// slot 0 and the global base URL if the attributes already created its settings entry.
		Integer webAppId = new Integer(vwSession.getDefaultWebApplication());
		WcmOpenItemInfo itemInfo = (WcmOpenItemInfo) settings.get(webAppId);
		if (itemInfo != null) {
			WcmDataStore ds = getDataStore();
			// A non-empty global.baseUrl replaces the F_WebServer value, and only for the default
			// web application.
			String baseUrl = (String)ds.getValue("global.baseUrl"); 
			if (baseUrl != null && baseUrl.length() > 0) {
				itemInfo.setBaseURL(baseUrl);
			}
			setWebAppId(0, webAppId);
		}


	}
	/**
	 * Null values, blank strings, the string "-1", unparsable strings (which are logged) and types
	 * other than String or Integer leave the slot unchanged. An Integer is stored as it is.
	 * Example: " 7 " sets the slot to 7.
	 */
	private void setWebAppId(int nIndex, Object value) throws Exception
	{
		if (value == null) {
			return;
		}

		if (value instanceof java.lang.String) {
			String strValue = ((String)value).trim();
			if (strValue.length() > 0 ) {
				try {
					int webAppId = Integer.parseInt(strValue);
					if (webAppId != -1) {
						webAppPrefs[nIndex] = new Integer(webAppId);
					}
				}
				catch (java.lang.NumberFormatException ex) {
					iaLogger.debug (DebugLevel.HIGH, "{0}, ({1})", ex.getMessage(), strValue);
				}
			}
		}
		else if (value instanceof java.lang.Integer) {
			webAppPrefs[nIndex] = (Integer)value;
		}
	}
	/**
	 * Names starting with F_WebApp set a preference slot: type 2 sets slot 2, any other type sets
	 * slot 3. Other names whose second dot-separated token is a number create or update that web
	 * application's settings entry.
	 */
	private void initializeUsingAttributes(
			int  type
	) throws Exception
	{
		VWSession			vwSession			= getVWSession();
		VWAttributeInfo		vwAttributeInfo		= vwSession.fetchAttributes(type);

		if (vwAttributeInfo != null) {
			String[]			names				= vwAttributeInfo.getAttributeNames ();

			if (names != null) {

				int nCount = names.length;
				for (int nIndex = 0; nIndex < nCount; nIndex++) {
					String name = names[nIndex];
					// Web application preference taken from the PE attributes.
					if (name.startsWith("F_WebApp")) {
						if (type == 2){
							setWebAppId(2, vwAttributeInfo.getFieldValue(name));
						} else {
							setWebAppId(3, vwAttributeInfo.getFieldValue(name));
						}
					}

					else {
						WcmOpenItemInfo itemInfo = null;
						Integer webAppId = getIdFromKey(name);
						if (webAppId != null) {
							if (!settings.containsKey(webAppId)) {
								itemInfo = new WcmOpenItemInfo(webAppId);
								settings.put(webAppId, itemInfo);
							}
							itemInfo = (WcmOpenItemInfo)settings.get(webAppId);
							if (itemInfo != null) {
								if (name.startsWith("F_WebServer")) {
									itemInfo.setBaseURL((String)vwAttributeInfo.getFieldValue(name));
								}
								else if (name.startsWith("F_LSPTemplate")) {
									itemInfo.setLspUrlTemplate((String)vwAttributeInfo.getFieldValue(name));
								}
								else if (name.startsWith("F_SPTemplate")) {
									itemInfo.setSpUrlTemplate((String)vwAttributeInfo.getFieldValue(name));
								}
							}
						}
					}
				}
			}
		}	
	}
	/**
	 * Returns the second dot-separated token as an Integer, or null when the key has fewer than
	 * two tokens. Example: "F_SPTemplate.3" gives 3. A non-numeric second token throws
	 * NumberFormatException to the caller.
	 */
	private Integer getIdFromKey(String key) throws Exception {

		if (key != null && key.length() > 0) {
			StringTokenizer st = new StringTokenizer(key,".");
			if (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (st.hasMoreTokens()) {
					// second token is the webAppId
					token = st.nextToken();
					return Integer.valueOf(token);
				}
			}
		}
		return null;
	}
}
