package com.fentanix.wcm.toolkit.server.operations;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ContainableObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.PublishTemplate;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.WriteableMetadataObject;
import com.fentanix.wcm.toolkit.server.operations.util.opsUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;

import java.util.Date;
import java.util.Iterator;

/**
 * The <code>CEOperations</code> class provides
 * Content Engine related operations on workflow attachments.
 *
 */
public class CEOperations
{
    /**
     * The publish operation publishes a source document attachment using
     * the specified Content Engine publish template.
     * @param sourceDocument VWAttachment object representing the source Document to retrieve for publishing.
     * @param publishingTemplate VWAttachment object representing the Content Engine PublishingTemplate 
     *
     * @return a new, empty VWAttachment object.
     * 
     */
    public VWAttachment publish (VWAttachment sourceDocument, VWAttachment publishingTemplate)
    throws WcmException, VWException
    {
        // First check to see if a valid sourceDocument property is specified.
        if (! isValidAttachment(sourceDocument))          
        {
            // Both attachments are validated before any session is obtained, so a malformed
            // argument fails here without calling opsUtil.
            throw new WcmException("operations.CEOperations.pubPropNoAttachment", "Invalid argument specified; the sourceDocument attachment must be a valid value");            
        }
        // Next check to see if a valid publishingTemplate property is specified.
        if (! isValidAttachment(publishingTemplate))          
        {
            throw new WcmException("operations.CEOperations.pubNoTemplateAttachment", "Invalid argument specified; the publishingTemplate attachment must be a valid value");
        }

        opsUtil util = new opsUtil();

        // get current session
        Session sess = util.getSession();

        // get source document attachment object
        GettableObject go = util.getAttachment(sourceDocument, sess);

        // instanceof is also false for null, so a missing attachment object ends up here too. It
        // is not passed on to the cast.
        if (!(go instanceof Document))
        {
        	throw new WcmException("operations.CEOperations.notDocumentObject", "The specified attachment does not implement the Document interface");
        }

        Document doc = (Document)go;
        
        // get publishingTemplate object (-101 is the publish template item class id)
        go = util.getAttachment(publishingTemplate, sess, -101);

        // The template attachment must resolve to a PublishTemplate. Any other object, or null, is
        // rejected before publish is attempted.
        if (!(go instanceof PublishTemplate))
        {
        	throw new WcmException("operations.CEOperations.notPublishTemplate", "The specified attachment does not implement the PublishTemplate interface");
        }

        // Set publish options
        String pubOptions = "";

        // Publish document
        doc.publish((PublishTemplate)go, pubOptions);
        
        // The result is always a fresh, empty attachment. It does not refer to the published
        // output, so callers cannot use it to locate that output.
        VWAttachment ret = new VWAttachment();
        return ret;
    }

    /**
     * Gets the property <code>symbolicPropName</code> as a String
     * from the specified attachment.  
     * @param sourceDocument VWAttachment object representing the source Document to retrieve property value.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property whose value you want to retrieve.
     *		             
     * @return a <code>String</code> containing the value of the property 
     * 		   specified by <code>symbolicPropName</code>
     * 
     * @see #setStringProperty(VWAttachment, String, String)
     *           
     */
    public String getStringProperty (VWAttachment sourceDocument, String symbolicPropName)
    throws WcmException, PropertyNotFoundException
    {
        Object val = getProperty (sourceDocument, symbolicPropName);

        // Only null, arrays and dates are rejected. Any other value is converted with toString, so
        // an Integer 42 comes back as "42" and a Boolean true as "true".
        if (val == null || val instanceof Object[] || val instanceof Date) {
    		throw new WcmException("operations.CEOperations.invalidDataType", "The requested property {0} is not of the proper data type", symbolicPropName);        	
        }
        return val.toString();
    }


    /**
     * Gets the property <code>symbolicPropName</code> as a date
     * from the specified attachment.  
     * @param sourceDocument VWAttachment object representing the source Document to retrieve property value.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property whose value you want to retrieve.
     *		             
     * @return a <code>Date</code> containing the value of the property 
     * 		   specified by <code>symbolicPropName</code>
     * 
     * @see #setDateProperty(VWAttachment, String, Date)
     * 
     */
    public Date getDateProperty (VWAttachment sourceDocument, String symbolicPropName)
    throws WcmException, PropertyNotFoundException
    {
        Object val = getProperty (sourceDocument, symbolicPropName);

        // instanceof is false for null, so a property with no value raises invalidDataType instead
        // of returning null.
        if (val instanceof Date) {
            return (Date)val;
        }
        else {
    		throw new WcmException("operations.CEOperations.invalidDataType", "The requested property {0} is not of the proper data type", symbolicPropName);        	
        }
    }
    

    /**
     * Gets the property <code>symbolicPropName</code> as an integer
     * from the specified attachment.  
     * @param sourceDocument VWAttachment object representing the source Document to retrieve property value.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property whose value you want to retrieve.
     *		             
     * @return an <code>Integer</code> containing the value of the property 
     * 		   specified by <code>symbolicPropName</code>
     * 
     * @see #setIntegerProperty(VWAttachment, String, Integer)
     * 
     */
    public Integer getIntegerProperty (VWAttachment sourceDocument, String symbolicPropName)
    throws WcmException, PropertyNotFoundException
    {
        Object val = getProperty (sourceDocument, symbolicPropName);

        // The type match is exact after getVWValue conversion. For example, a Double property
        // requested as an Integer fails instead of being narrowed.
        if (val instanceof Integer) {
            return (Integer)val;
        }
        else {
    		throw new WcmException("operations.CEOperations.invalidDataType", "The requested property {0} is not of the proper data type", symbolicPropName);        	
        }
    }
    

    /**
     * Gets the property <code>symbolicPropName</code> as a double
     * from the specified attachment.  
     * @param sourceDocument VWAttachment object representing the source Document to retrieve property value.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property whose value you want to retrieve.
     *		             
     * @return a <code>Double</code> containing the value of the property 
     * 		   specified by <code>symbolicPropName</code>
     * 
     * @see #setDoubleProperty(VWAttachment, String, Double)
     * 
     */
    public Double getDoubleProperty (VWAttachment sourceDocument, String symbolicPropName)
    throws WcmException, PropertyNotFoundException
    {
        Object val = getProperty (sourceDocument, symbolicPropName);

        // The type match is exact here too, so an Integer value such as 5 is not widened to 5.0.
        // It raises invalidDataType.
        if (val instanceof Double) {
            return (Double)val;
        }
        else {
    		throw new WcmException("operations.CEOperations.invalidDataType", "The requested property {0} is not of the proper data type", symbolicPropName);        	
        }
    }
    

    /**
     * Gets the property <code>symbolicPropName</code> as a Boolean
     * from the specified attachment.  
     * @param sourceDocument VWAttachment object representing the source Document to retrieve property value.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property whose value you want to retrieve.
     *		             
     * @return a <code>Boolean</code> containing the value of the property 
     * 		   specified by <code>symbolicPropName</code>
     * 
     * @see #setBooleanProperty(VWAttachment, String, Boolean)
     * 
     */
    public Boolean getBooleanProperty (VWAttachment sourceDocument, String symbolicPropName)
    throws WcmException, PropertyNotFoundException
    {
        Object val = getProperty (sourceDocument, symbolicPropName);

        // A null or non-Boolean value raises invalidDataType. There is no string-to-boolean
        // parsing.
        if (val instanceof Boolean) {
            return (Boolean)val;
        }
        else {
    		throw new WcmException("operations.CEOperations.invalidDataType", "The requested property {0} is not of the proper data type", symbolicPropName);        	
        }
    }
    

    // Private Methods
    
    // this helper method returns the property value as an object such as String, Date or Integer.
    private Object getProperty (VWAttachment sourceDocument, String symbolicPropName)
    throws WcmException, PropertyNotFoundException
    {
        // First check to see if the sourceDocument is valid.
        if (! isValidAttachment(sourceDocument))          
        {
            throw new WcmException("operations.CEOperations.getPropNoAttachment", "Invalid argument specified; the attachment must be a valid value");            
        }

        // The name must be non-null and at least one character long. A name made only of spaces
        // still passes and goes on to the lookup.
        if (symbolicPropName == null || symbolicPropName.length() < 1)
        {
	        throw new WcmException("operations.CEOperations.getPropNoSymbolicProp", "Invalid argument specified; the symbolic property name must be a valid value");
        }

        opsUtil util = new opsUtil();
        
        // get current session
        Session sess = util.getSession();

        // get source document attachment object
        GettableObject go = util.getAttachment(sourceDocument, sess);
        
        // Only reading metadata is needed here, so any ReadableMetadataObject is accepted, not
        // just a Document.
        if (!(go instanceof ReadableMetadataObject))
        {
            throw new WcmException("operations.CEOperations.notReadableMetaData", "The specified attachment does not implement the ReadableMetadataObject interface");
        }

        ReadableMetadataObject mo = (ReadableMetadataObject)go;


        Property prop = null;
        Properties props = null;

        // A single-element array asks getProperties for just this one property rather than the
        // whole property set.
        String[] symnames = new String[1];
        symnames[0] = symbolicPropName;
        
        // get only the requested property
        props = mo.getProperties(symnames);
        
        // Any count other than exactly one counts as not found. This covers a missing property (0)
        // as well as an unexpected extra match.
        if (props.size() != 1)
        {
            throw new WcmException("operations.CEOperations.propNotFound", "The specified property {0} can not be found", symbolicPropName);
        }
        else
        {
        	// get(0) is reached only when size() is exactly 1, so the index is always in range.
        	prop = (Property)props.get(0);
        }
        
        // The raw stored value goes through getVWValue first. The typed getters test the converted
        // type, not the stored one.
        return util.getVWValue(symbolicPropName, prop.getValueObject());
    }
    

    /**
     * Sets the property <code>symbolicPropName</code> to the value 
     * specified as string into the specified document.  
     * 
     * @param destDocument VWAttachment object representing the destination Document to set the property on.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property to set.
     * @param val  <code>String</code> containing the value to assign.
     *		             
     * @return none
     * 
     * @see #getStringProperty(VWAttachment, String)
     *           
     */
    public void setStringProperty (VWAttachment destDocument, String symbolicPropName, String val)
    throws WcmException
    {
        // Every typed setter funnels into setProperty. The parameter type here is the only
        // restriction on what value reaches the document.
        setProperty(destDocument, symbolicPropName, val);
    }

    
    /**
     * Sets the property <code>symbolicPropName</code> to the value 
     * specified as a date into the specified attachment.  
     * 
     * @param destDocument VWAttachment object representing the destination Document to set the property on.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property to set.
     * @param val  <code>Date</code> containing the value to assign.
     *		             
     * @return none
     * 
     * @see #getDateProperty(VWAttachment, String)
     * 
     */
    public void setDateProperty (VWAttachment destDocument, String symbolicPropName, Date val)
    throws WcmException
    {
        setProperty(destDocument, symbolicPropName, val);
    }
    

    /**
     * Sets the property <code>symbolicPropName</code> to the value 
     * specified as an Integer into the specified attachment.  
     * 
     * @param destDocument VWAttachment object representing the destination Document to set the property on.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property to set.
     * @param val  <code>Integer</code> containing the value to assign.
     *		             
     * @return none
     * 
     * @see #getIntegerProperty(VWAttachment, String)
     * 
     */
    public void setIntegerProperty (VWAttachment destDocument, String symbolicPropName, Integer val)
    throws WcmException
    {
        setProperty(destDocument, symbolicPropName, val);
    }
    

    /**
     * Sets the property <code>symbolicPropName</code> to the value 
     * specified as a double into the specified attachment.  
     * 
     * @param destDocument VWAttachment object representing the destination Document to set the property on.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property to set.
     * @param val  <code>Double</code> containing the value to assign.
     *		             
     * @return none
     * 
     * @see #getDoubleProperty(VWAttachment, String)
     * 
     */
    public void setDoubleProperty (VWAttachment destDocument, String symbolicPropName, Double val)
    throws WcmException
    {
        setProperty(destDocument, symbolicPropName, val);
    }
    

    /**
     * Sets the property <code>symbolicPropName</code> to the value 
     * specified as a Boolean into the specified attachment.  
     * 
     * @param destDocument VWAttachment object representing the destination Document to set the property on.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property to set.
     * @param val  <code>Boolean</code> containing the value to assign.
     * @return none
     * 
     * @see #getBooleanProperty(VWAttachment, String)
     * 
     */
    public void setBooleanProperty (VWAttachment destDocument, String symbolicPropName, Boolean val)
    throws WcmException
    {
        setProperty(destDocument, symbolicPropName, val);
    }
    

    // private methods
    
    /**
     * Sets the property <code>symbolicPropName</code> to the value 
     * specified as an object (passed from the typed setters above) into the specified attachment.  
     * 
     * @param destDocument VWAttachment object representing the destination Document to set the property on.
     * @param symbolicPropName  <code>String</code> containing the symbolic name 
     *             of the property to set.
     * @param val  <code>Object</code> containing the value to assign.
     * @return none
     * 
     * @see #getProperty(VWAttachment, String)
     * 
     */
    private void setProperty (VWAttachment destDocument, String symbolicPropName, Object val)
    throws WcmException
    {
        // First check to see if the destDocument is valid.
        if (! isValidAttachment(destDocument))          
        {
            throw new WcmException("operations.CEOperations.setPropNoAttachment", "Invalid argument specified; the attachment must be a valid value");            
        }

        // The name rule matches getProperty: it must be non-null and non-empty, and whitespace is
        // not trimmed.
        if (symbolicPropName == null || symbolicPropName.length() < 1)
        {
	        throw new WcmException("operations.CEOperations.setPropNoSymbolicProp", "Invalid argument specified; the symbolic property name must be a valid value");
        }

        opsUtil util = new opsUtil();

        // get current session
        Session sess = util.getSession();

        // get destination document attachment object
        GettableObject go = util.getAttachment(destDocument, sess);

        // Writing needs a WriteableMetadataObject. A readable-only object, or null, is rejected
        // before any property is built.
        if (!(go instanceof WriteableMetadataObject))
        {
            throw new WcmException("operations.CEOperations.notWriteableMetaData", "The specified attachment does not implement the WriteableMetadataObject interface");
        }
        WriteableMetadataObject wo = (WriteableMetadataObject)go;

        // A new collection holding only this one property is sent, so setProperties is asked to
        // change just symbolicPropName.
        Properties props = ObjectFactory.getProperties();
        // A null val is not rejected here. Like every value, it goes through handleNullPEValue
        // before the Property is built.
        Property prop = util.getProperty(symbolicPropName, util.handleNullPEValue(val));
        props.add(prop);
        wo.setProperties(props);
    }
    


    /**
     * Files to a folder
     * 
     * @param sourceDocument VWAttachment object representing the ContainableObject
     * @param destFolder VWAttachment object representing the folder
     * @return none
     * 
     * @see #unfile
     */
    public void file (VWAttachment sourceDocument, VWAttachment destFolder)
    throws WcmException
    {
    	
        // First check to see if the sourceDocument is valid.
        if (! isValidAttachment(sourceDocument))          
        {
            throw new WcmException("operations.CEOperations.filePropNoAttachment", "Invalid argument specified; the sourceDocument attachment must be a valid value");            
        }
        // check to see if a valid Folder attachment is specified.
        if (! isValidAttachment(destFolder))          
        {
            throw new WcmException("operations.CEOperations.fileNoFolderAttachment", "Invalid argument specified; the Folder attachment must be a valid value");
        }

        opsUtil util = new opsUtil();

        // get current session
        Session sess = util.getSession();

        // get source document attachment object
        GettableObject go = util.getAttachment(sourceDocument, sess);
        if (!(go instanceof ContainableObject))
        {
        	throw new WcmException("operations.CEOperations.notContainableObject", "The specified attachment does not implement the ContainableObject interface");
        }
        ContainableObject co = (ContainableObject)go;
        co.getName();

        // get destFolder attachment object
        go = util.getAttachment(destFolder, sess);
        // The destination must be a Folder specifically. A containable object that is not a Folder
        // is rejected.
        if (!(go instanceof Folder))
        {
        	throw new WcmException("operations.CEOperations.notContainableFolderObject", "The specified attachment does not implement the Folder interface");
        }
        Folder fld = (Folder)go;
        
        // The current containers are scanned first, so filing into a folder that already holds the
        // object does nothing and raises no error.
        Folders fldrs = co.getContainers();
        boolean found = false;

        for (Iterator iterator = fldrs.iterator(); iterator.hasNext();) {
            BaseObject o = (BaseObject) iterator.next();
            // Ids are compared ignoring case, so ids differing only in letter case count as the
            // same folder.
            if ( fld.getId().equalsIgnoreCase(o.getId()) ) {
            	found = true;
                break;
            }
        }
        // if found do nothing else file
        if (!found) {
            co.file(fld,true);
        }

    }    

    /**
     * Unfiles from a given folder
     * 
     * @param sourceDocument VWAttachment object representing the ContainableObject
     * @param fromFolder VWAttachment object representing the folder
     * @return none
     * 
     * @see #file
     */
    public void unfile (VWAttachment sourceDocument, VWAttachment fromFolder)
    throws WcmException
    {
    	
        // First check to see if the sourceDocument is valid.
        if (! isValidAttachment(sourceDocument))          
        {
            throw new WcmException("operations.CEOperations.unfilePropNoAttachment", "Invalid argument specified; the sourceDocument attachment must be a valid value");            
        }
        // check to see if a valid Folder attachment is specified.
        if (! isValidAttachment(fromFolder))          
        {
            throw new WcmException("operations.CEOperations.unfileNoFolderAttachment", "Invalid argument specified; the Folder attachment must be a valid value");
        }

        opsUtil util = new opsUtil();

        // get current session
        Session sess = util.getSession();

        // get source document attachment object
        GettableObject go = util.getAttachment(sourceDocument, sess);
        if (!(go instanceof ContainableObject))
        {
        	throw new WcmException("operations.CEOperations.notContainableObject", "The specified attachment does not implement the ContainableObject interface");
        }
        ContainableObject co = (ContainableObject)go;

        // get fromFolder attachment object
        go = util.getAttachment(fromFolder, sess);
        if (!(go instanceof Folder))
        {
        	throw new WcmException("operations.CEOperations.notContainableFolderObject", "The specified attachment does not implement the Folder interface");
        }
        Folder fld = (Folder)go;
        
        // The same container scan as in file. Unfiling from a folder that does not hold the object
        // is a silent no-op, not an error.
        Folders fldrs = co.getContainers();
        boolean found = false;

        for (Iterator iterator = fldrs.iterator(); iterator.hasNext();) {
            BaseObject o = (BaseObject) iterator.next();
            if ( fld.getId().equalsIgnoreCase(o.getId()) ) {
            	found = true;
                break;
            }
        }
        // if not found do nothing else unfile
        if (found) {
            // This is reached only after the folder was found among the object's current
            // containers.
            co.unfile(fld);
        }

    } 

    
    /**
     * Rules: the attachment must be non-null and have a version or an id. A version of "-1" needs
     * an id of 30 or more characters. Any other version must itself be 30 or more characters, and
     * any id present must be 30 or more characters.
     */
    private boolean isValidAttachment(VWAttachment attachment)
    {

		// Return false if the attachment is null
    	if (attachment == null)
    	{
    		return false;
    	}

		String version = attachment.getVersion();
		String id = attachment.getId();
	
		// An attachment without both version and id is not valid.
		if (version == null && id == null)
		{
			return false;
		}
		
		// A version of "-1" requires a valid id; any other version
		// string must be at least 30 characters long.
		if (version != null) 
		{
			if (version.equalsIgnoreCase("-1"))
			{
				// With version "-1" the id is mandatory. Version "-1" with a null id or a
				// 29-character id returns false.
				if (id == null || id.length() < 30)
				{
					return false;
				}
			}
			else if (version.length() < 30)
			{
				return false;					
			}
		}
		
		// Make sure that the id string is at least 30 characters long
		if (id != null && id.length() < 30)
		{
			return false;
		}

		return true;
    }

    
}
