package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This is the DpSection interface.
 */
public interface DpSection extends DpLocalSection
{
	/**
	 * Gets the section id for this object.
	 * 
	 * @return the section id.
	 */    
    public String getID();
	
	/**
	 * Gets the class ID.
	 * 
	 * @return value string
	 */    
	public String getClassID();

	/**
	 * Checks this object out of the repository.
	 */    
	public String doCheckout();

	/**
	 * Checks this object back in to the repository.
	 * Throws com.fentanix.wcm.toolkit.util.WcmException.
	 * Throws java.lang.Exception.
	 */
	public void doCheckin() throws WcmException, Exception;

	/**
	 * Cancel a checkout on the current checked out document.
	 */
	public void doCancelCheckout() throws WcmException;

	/**
	 * This method allows a document to be marked as deleted.
	 */    
	public void doDelete(boolean deletable);

	/**
	 * Returns true if the document is reserved. 
	 */    
	public boolean isReservation();

    /**
     * This method gets a permissions collection document.
     */
    public Document getPermissionsXML(boolean perm) throws WcmException, IOException, SAXException, ParserConfigurationException, Exception;
    
    /**
     * This method sets the permissions collection document.
     * @param perms permissions Document 
     */
    public void setPermissionsXML(Document perms) throws WcmException;

	/**
	 * This method gets the custom attribute definitions document.
	 * @return An XML document containing the custom attribute definitions.
	 */    
	public Document getPropdescsXML() throws IOException, SAXException, ParserConfigurationException;
    
	/**
	 * This method gets the custom attribute definitions document including extra attributes.
	 * @param extra an array of extra attribute names to include in the result
	 * @return An XML document containing the custom attribute definitions.
	 */    
	public Document getPropdescsXML(String[] extra) throws IOException, SAXException, ParserConfigurationException;
}
