/*
 * Decides whether a WCM data type may be mapped to a property data type, using one of two fixed
 * lookup tables picked by whether the layer parameter is an in parameter, and collects localized
 * validation messages per form step. The static methods need no instance. An instance holds a
 * locale set by its constructor and a map from form step name to a list of message strings, which
 * addValidationMessage fills and the getters read.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;

/**
 *	This class is used to validate form data and collect validation messages.
 */  

public class Validator 
{
    /**
     *  validationMessages stores all the messages of FormStep validation. It is a map
     *  with the key of FormStep name and value of ArrayList of localized message strings.
     */
    private Map validationMessages = new Hashtable();
    /**
     * Messages are rendered with this locale when they are added, so a later change to it does not
     * alter strings already stored.
     */
    protected Locale locale;

  private static final Map inoutDataTypeMap = new Hashtable();
  private static final Map inDataTypeMap = new Hashtable();

	// Allowed data types per WCM data type, for in/out parameters and for in parameters.
	static
	{
		inoutDataTypeMap.put("Name",        new String[]{"string"});
		inoutDataTypeMap.put("Text",        new String[]{"string", "int", "float"});
		inoutDataTypeMap.put("Character",   new String[]{"string"});
		inoutDataTypeMap.put("Number",      new String[]{"string", "int", "float"});
		inoutDataTypeMap.put("Boolean",     new String[]{"boolean"});
		inoutDataTypeMap.put("Date",        new String[]{"date", "time", "string"});
		inoutDataTypeMap.put("Time",        new String[]{"string"});
		// An empty array accepts no property type, so validateDataTypes returns false for
		// Signature and Picture.
		inoutDataTypeMap.put("Signature",   new String[]{});
		inoutDataTypeMap.put("Picture",     new String[]{});

		inDataTypeMap.put("Name",        new String[]{"string"});
		// Unlike the in/out table, Text here also accepts date and time.
		inDataTypeMap.put("Text",        new String[]{"string", "int", "float", "date", "time"});
		inDataTypeMap.put("Character",   new String[]{"string"});
		inDataTypeMap.put("Number",      new String[]{"string", "int", "float"});
		inDataTypeMap.put("Boolean",     new String[]{"boolean"});
		inDataTypeMap.put("Date",        new String[]{"date", "time", "string"});
		inDataTypeMap.put("Time",        new String[]{"string"});
		inDataTypeMap.put("Signature",   new String[]{});
		inDataTypeMap.put("Picture",     new String[]{});
	}

	/**
	 * Returns null when wcmDataType is null or is not a key of the chosen table.
	 * layerParameterType is matched to ParameterRef.TYPE_IN ignoring case, and any other value
	 * selects the in/out table.
	 */
	public static String[] getAllowedDataTypes(String wcmDataType, String layerParameterType) 
	{
		if (wcmDataType == null) 
		{
		   return null;
		}

		if (layerParameterType.equalsIgnoreCase(ParameterRef.TYPE_IN)) 
		{
		   return (String[])inDataTypeMap.get(wcmDataType);
		}

		return (String[])inoutDataTypeMap.get(wcmDataType);
	}

    /**
     *  Constructor of Validator using the default Locale to format messages.
     */
    public Validator()
    {
        locale = Locale.getDefault();
    }
    
    /**
     *  @param locale The Locale object which is used to format messages.
     */
    public Validator(Locale locale)
    {
        this.locale = locale;
    }
    
    public Map getValidationMessages()
    {
        return validationMessages;
    }
    
    /**
     * Creates the step's list on its first message. The step name must not be null because
     * Hashtable rejects null keys.
     */
    public void addValidationMessage(String formStepName, WcmString msg)
    {
        ArrayList msgs = (ArrayList)this.validationMessages.get(formStepName);
        if( msgs == null )
        {
            msgs = new ArrayList();
            msgs.add(msg.toString(locale));
            this.validationMessages.put(formStepName, msgs);
        }
        else
        {
            msgs.add(msg.toString(locale));
        }
         
    }
    
    /**
     * Returns null when no message was added for the step.
     */
    public ArrayList getValidationMessagesFormStep(String formStepName) 
    {
      return (ArrayList)this.validationMessages.get(formStepName);
    }
    
    /**
     * Makes an exact, case-sensitive match against the allowed types. For example, Text with an in
     * parameter and "date" gives true, but with an in/out parameter it gives false.
     */
    public static boolean validateDataTypes(String wcmDataType, String layerParameterType, String dataTypeOfMappedProperty) throws Exception
    {
        boolean isValid = false;
         
        String[] allowedTypes = Validator.getAllowedDataTypes(wcmDataType, layerParameterType);

        for (int i = 0; i < allowedTypes.length; i++) {
          if (!dataTypeOfMappedProperty.equals(allowedTypes[i])) {
            continue;
          }
          
          isValid = true;
          break;
        }

        return isValid;
    }
	
  /**
   * Returns true only when a type child exists and its first child's text differs from
   * field.dataType. The field is only read.
   */
  protected boolean updateFieldDataType(FieldRef field, Node fieldRefNode) throws Exception
  {
        boolean isChanged = false;
        Node typeNode = WcmXMLUtil.getChildNode(fieldRefNode, "type");

        if ( typeNode != null )
        {
            String typeText = typeNode.getFirstChild().getNodeValue();
            if ( !( field.dataType.equals(typeText) ) )
            {
                isChanged = true;
            }
        }
        return isChanged;
    }
    
    protected boolean updateFieldMultiValue( FieldRef field, Node fieldRefNode) throws Exception
    {
        boolean isChanged =false;
        
        Node isMultiNode = WcmXMLUtil.getChildNode(fieldRefNode, "ismultivalue");
        
        if ( isMultiNode != null )
        {
            
            String isMultiText = isMultiNode.getFirstChild().getNodeValue();
            boolean isMultiValue =false;
            // Only the text "1" counts as multi-valued, and any other text is false.
            if ( isMultiText.equals("1") )
            {
                isMultiValue = true;
            }
            
            if ( field.isMultiValue != isMultiValue )
            {
                isChanged = true;
            }
        }
        
        return isChanged;
    }
	/**
	 * A six-character value with maxLength "5" throws a WcmException carrying both values;
	 * otherwise attrValue is returned unchanged. A non-numeric maxLength makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public static String validateString(String attrValue, String maxLength) throws Exception
	{
		int maxLen = Integer.parseInt(maxLength);
		if (attrValue.length() > maxLen) 
		{
			throw new WcmException("server.Validator.maxLengthError", 
										  "{0} is longer than the mapped property maximum length of {1}.",
										  attrValue,
										  maxLength);
		}
		return  attrValue;
	}
	
}
