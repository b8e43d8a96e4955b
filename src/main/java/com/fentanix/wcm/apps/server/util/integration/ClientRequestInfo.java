package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import org.w3c.dom.Element;

/**
 * Request and client information read from a client request XML element.
 */
public class ClientRequestInfo
{
	private String requestId;
	private String timeStampTime;
	private String timeStampDate;
	private String sequenceNumber;
	private String clientName;
	private String clientId;
	private String applicationName;
	private String applicationId;
	private String uniqueId;
	private String token;
	private String xml;
	
	/**
	 * 
	 * @return This request unique id.
	 */
	public String getRequestId() {
		return requestId;
	}
	
	/**
	 * 
	 * @return This request timestamp time
	 */
	public String getTimeStampTime() {
		return timeStampTime;
	}

	/**
	 * 
	 * @return This request timestamp date
	 */
	public String getTimeStampDate() {
		return timeStampDate;
	}

	
	/**
	 * 
	 * @return This request sequence number
	 */
	public String getSequenceNumber() {
		return sequenceNumber;
	}


	/**
	 * 
	 * @return The client name
	 */
	public String getClientName() {
		return clientName;
	}


	/**
	 * 
	 * @return client id
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * 
	 * @return client's application name
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * 
	 * @return application id
	 */
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * 
	 * @return unique id
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * 
	 * @return session token for authentication
	 */
	public String getToken() {
		return token;
	}
	
	/**
	 * 
	 * @param clientRequestInfo XML element to load the ClientRequestInfo object
	 */
	public ClientRequestInfo(Element clientRequestInfo)
	{
		// The element is serialized before loading, so toString reflects the construction-time XML
		// even if load is called later with another element.
		xml = WcmXMLUtil.saveToString(clientRequestInfo);
		load(clientRequestInfo);
	}
	
	/**
	 * Load the request info into data members
	 * @param clientRequestInfo XML element to load the data info
	 */
	public void load(Element clientRequestInfo)
	{
		Element requestInfo = WcmXMLUtil.getChildElement(clientRequestInfo, "requestinfo");
		Element clientInfo = WcmXMLUtil.getChildElement(clientRequestInfo, "clientinfo");
		// The authentication element is looked up under clientinfo and the timestamp under
		// requestinfo, not at the top level.
		Element authentication = WcmXMLUtil.getChildElement(clientInfo,"authentication");
		Element timeStamp = WcmXMLUtil.getChildElement(requestInfo, "timestamp");
		
		// Every field keeps the child element's text as a string; no number or date parsing takes
		// place here.
		requestId = WcmXMLUtil.getChildElementText(requestInfo, "requestid");
		sequenceNumber = WcmXMLUtil.getChildElementText(requestInfo, "sequencenumber");
		timeStampDate = WcmXMLUtil.getChildElementText(timeStamp, "date");
		timeStampTime = WcmXMLUtil.getChildElementText(timeStamp, "time");

		clientName = WcmXMLUtil.getChildElementText(clientInfo, "clientname");
		clientId = WcmXMLUtil.getChildElementText(clientInfo, "clientid");
		applicationName = WcmXMLUtil.getChildElementText(clientInfo, "applicationname");
		applicationId = WcmXMLUtil.getChildElementText(clientInfo, "applicationid");
		uniqueId = WcmXMLUtil.getChildElementText(clientInfo, "uniqueid");
		
		token = WcmXMLUtil.getChildElementText(authentication, "token");
	}
	
	/**
	 * This returns the serialized request XML, not a summary of the fields.
	 */
	public String toString() {
		return xml; 
	}
}
