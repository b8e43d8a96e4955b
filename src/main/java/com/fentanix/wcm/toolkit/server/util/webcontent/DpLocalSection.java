package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.ReferenceDefinitionsContainer;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This is the DpLocalSection interface.
 */
public interface DpLocalSection extends ReferenceDefinitionsContainer
{
    /**
     * Gets a cached Local Section for the given folder ID.
     * @param id Folder ID of the Local Section to retrieve
     * @return a DpLocalSection instance containing a Local Section.
     */    
	public DpLocalSection getCachedLocalSection(String id);

	/**
	 * This method sets the layout property for this object.
	 * 
	 * @param layout - Layout object 
	 * 
	 * @throws WcmException Generic error.
	 */    
	public void setLayout(DpLayout layout) throws WcmException;

	/**
	 * This method sets the layout property for this object.
	 * 
	 * @param layout - The Web Content layout to be assigned.
	 * @param refs - the references document.
	 * 
	 * Throws com.fentanix.wcm.toolkit.util.WcmException.
	 */    
	public void setLayout(DpLayout layout, Document refs) throws WcmException;
 
	/**
	 * Gets the object type.
	 */    
	public int getObjectType();
	
	/**
	 * DpSection extends this interface and DpPage extends DpSection. Every section and page
	 * therefore implements this method, and also each overload declared here: both setLayout forms
	 * and both getPropertiesXML forms. ReferenceDefinitionsContainer adds its own methods on top.
	 * getReferenceValuesXML, getAssignedObjectsXML and getDefaultAssignedObjectsXML return a
	 * Document that callers read as XML. setReferenceValuesXML and setPropertiesXML take a whole
	 * Document in place of single values.
	 */
	public String getObjectStoreID();
	/**
	 * Sets the properties property for this object.
	 * 
	 * @param properties - the properties to be assigned.
	 * 
	 * Throws com.fentanix.wcm.toolkit.util.WcmException.
	 */    
	public void setPropertiesXML(Document properties) throws WcmException;

	/**
	 * Gets the properties property for this object.
	 * 
	 * @param refs - true to refresh the references
	 * 
	 * Throws com.fentanix.wcm.toolkit.util.WcmException.
	 * @return the properties.
	 */    
	public Document getPropertiesXML(boolean refs) throws WcmException, IOException, SAXException, ParserConfigurationException, Exception;
	/**
	 * Gets the properties property for this object.
	 * 
	 * @param refs - true to refresh the references
	 * 
	 * Throws com.fentanix.wcm.toolkit.util.WcmException.
	 * @return the properties.
	 */    
	public Document getPropertiesXML(String[] extra, boolean refs) throws WcmException, IOException, SAXException, ParserConfigurationException, Exception;
    
    /** This method gets the reference values document containing references information.
     * @param refs true to refresh the references
     */
	public Document getReferenceValuesXML(boolean refs) throws Exception, WcmException, EcmWcmException, IOException, SAXException, ParserConfigurationException;
    
	/** This method sets the reference values document.
     * 
     */    
    public void setReferenceValuesXML(Document xml) throws WcmException;
    
    /** This method gets the object list for an assigned reference definition.
     * 
     */    
     public Document getAssignedObjectsXML(String[] refstrings, String[] props) throws Exception;
    
    /** This method gets the object list of the default values for an assigned reference definition.
     * 
     */    
    public Document getDefaultAssignedObjectsXML(String[] refstrings, String[] props) throws Exception;
}
