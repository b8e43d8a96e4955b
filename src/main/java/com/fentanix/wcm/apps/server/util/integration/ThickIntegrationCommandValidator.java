/*
 * Checks a thick-client command call against the command document before the command runs, and
 * returns one of the integer codes declared here. validateCommandParameters first maps every
 * parameter name listed in the document to the value the call supplies. A first switch on the
 * command id checks the version ceiling and which names the document lists, and a second switch
 * checks that certain names have non-null values. The first failed check returns at once and
 * records one parameter name in an instance field. getMissingParam or getMissingRequiredValue
 * turns that name into a path string, so they must be called on the same instance after
 * validation.
 */
package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ThickIntegrationCommandValidator {
	/**
	 * Name recorded by the MISSING_PARAMETER checks, and by the REQUIRED_VALUE_NOT_FOUND checks
	 * other than those for ids 1010 and 1015; it stays null after success or a version result.
	 */
	private String missingParmeterName = null;
	/**
	 * Set only by the value checks for ids 1010 and 1015, and null otherwise.
	 */
	private String requiredParameterName = null;
	/**
	 * Result codes returned by validateCommandParameters; zero is the only success value.
	 */
	public static final int VALIDATION_SUCCESS = 0;
	public static final int MISSING_PARAMETER = 1;
	public static final int REQUIRED_VALUE_NOT_FOUND = 2;
	public static final int VERSION_TOO_NEW = 3;
	public static final int VERSION_TOO_OLD = 4;
	/**
	 * Prefix and postfix wrap a parameter name into a path into the command call XML, for example
	 * fileName gives /commandcall/command/parameters/parameter/[name = "fileName"]; both are
	 * public and non-final, so any change to them alters every message built afterwards.
	 */
	public static String VALIDATION_PREFIX = "/commandcall/command/parameters/parameter/[name = \"";
	public static String VALIDATION_POSTFIX = "\"]";
	
	
	/**
	 * Reads the name left by the last validation; if none was recorded, string concatenation puts
	 * the text null between prefix and postfix.
	 */
	public  String getMissingParam()
	{
		return VALIDATION_PREFIX+missingParmeterName+VALIDATION_POSTFIX;
	}
	/**
	 * requiredParameterName is set only by the 1010 and 1015 value checks. Other
	 * REQUIRED_VALUE_NOT_FOUND results leave it null and put the name in missingParmeterName,
	 * which is named then.
	 */
	public  String getMissingRequiredValue()
	{
		return VALIDATION_PREFIX+(requiredParameterName != null ? requiredParameterName : missingParmeterName)+VALIDATION_POSTFIX;
	}
	/**
	 * Validate the command parameters passed in the command call against the parameters listed in the command document
	 * for the command id and version.
	 * @param command
	 * @param commandDocument
	 * @return 0 for valid, all else invalid
	 * @throws Exception
	 */
	public  int validateCommandParameters(CommandCall command,Document commandDocument) throws Exception {
		//get all the the parameter elements from the command document
		missingParmeterName = null;
		// Both names are cleared on each call so a name from an earlier failed validation cannot
		// be reported for this one.
		requiredParameterName = null;
		// getElementsByTagName returns every element named parameter at any depth, in document
		// order, so nested parameter elements are included too.
		NodeList parameters = commandDocument.getElementsByTagName("parameter");
		//loop through all the parameter elements and get the name.

		int len = parameters.getLength();
		//Map the parameter values for easy access to the values.  Getting the names is far easier in an XML document
		//but accessing the existence check is easier here, they both will have the same number of elements
		Map parameterValues = new HashMap();
		Element e = null;
		//data is structured as name is in the element child node.
		for (int i = 0; i < len; i++) {
			e = (Element) parameters.item(i);
			String name = WcmXMLUtil.getChildElementText(e,"name");
			// The key comes from the command document and the value from the call, so containsKey
			// below tests whether the document lists the name, while a null value means the call's
			// parameters gave nothing for it.
			Object value = command.getParameters().get(name);
			// A name listed twice in the document overwrites its entry with the same lookup
			// result, so duplicates collapse into one key.
			parameterValues.put(name,value);
		}

		// The call's version is turned into a float so that it can be compared against the
		// per-command ceilings below.
		float ver = Float.valueOf(command.getVersion()).floatValue();
		// Per id, the version ceiling is checked first and then the names in a fixed order, so
		// only the first absent name is ever reported.
		switch (command.getId()) {
			case 1010 :
				// A version above the ceiling, such as 1.1 here, returns VERSION_TOO_NEW before
				// any name is checked and leaves both names null.
				if (ver > 1.0f) {
					return VERSION_TOO_NEW;
				}
				if (!parameterValues.containsKey("fileName")) {
					missingParmeterName = "fileName";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("rootDocClass")) {
					missingParmeterName = "rootDocClass";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("restrictDocClass")) {
					missingParmeterName = "restrictDocClass";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("propertiesXml")) {
					missingParmeterName = "propertiesXml";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("linkDescriptors")) {
					missingParmeterName = "linkDescriptors";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("declareRecordOn")) {
					missingParmeterName = "declareRecordOn";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("documentIDs")) {
					missingParmeterName = "documentIDs";				
					return MISSING_PARAMETER;				
				}
				break;
			// Id 1015 has no version ceiling, so any version reaches the name check.
			case 1015 :
				if (!parameterValues.containsKey("objectType")) {
					missingParmeterName = "objectType";				
					return MISSING_PARAMETER;				
				}
				break;
			case 1020 :
				if (ver > 1.0f) {
					return VERSION_TOO_NEW;
				}

				if (!parameterValues.containsKey("fileName")) {
					missingParmeterName = "fileName";				
					return MISSING_PARAMETER;				
				}

				if (!parameterValues.containsKey("templateObjectStoreName")) {
					missingParmeterName = "templateObjectStoreName";				
					return MISSING_PARAMETER;				
				}

				if (!parameterValues.containsKey("templateId")) {
					missingParmeterName = "templateId";				
					return MISSING_PARAMETER;				
				}

				if (!parameterValues.containsKey("templateVsId")) {
					missingParmeterName = "templateVsId";				
					return MISSING_PARAMETER;				
				}

				if (!parameterValues.containsKey("propertiesXml")) {
					missingParmeterName = "propertiesXml";				
					return MISSING_PARAMETER;				
				}

				if (!parameterValues.containsKey("linkDescriptors")) {
					missingParmeterName = "linkDescriptors";				
					return MISSING_PARAMETER;				
				}

				if (!parameterValues.containsKey("declareRecordOn")) {
					missingParmeterName = "declareRecordOn";				
					return MISSING_PARAMETER;				
				}

				if (!parameterValues.containsKey("documentIDs")) {
					missingParmeterName = "documentIDs";				
					return MISSING_PARAMETER;				
				}

				break;
			case 1030 :
				if (ver > 1.1f) {
					return VERSION_TOO_NEW;
				}

				if (!parameterValues.containsKey("fileName")) {
					missingParmeterName = "fileName";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("objectStoreName")) {
					missingParmeterName = "objectStoreName";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("id")) {
					missingParmeterName = "id";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("vsId")) {
					missingParmeterName = "vsId";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("objectType")) {
					missingParmeterName = "objectType";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("rootDocClass")) {
					missingParmeterName = "rootDocClass";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("restrictDocClass")) {
					missingParmeterName = "restrictDocClass";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("propertiesXml")) {
					missingParmeterName = "propertiesXml";				
					return MISSING_PARAMETER;				
				}
				// Exact float equality picks the extra names: a version of 1.0 needs
				// declareRecordOn and documentIDs, 1.1 needs quickCheckin, and a version such as
				// 1.05 needs neither; for example, version 1.1 without quickCheckin listed returns
				// MISSING_PARAMETER with that name recorded.
				if (ver == 1.0f) {
					if (!parameterValues.containsKey("declareRecordOn")) {
						missingParmeterName = "declareRecordOn";					
						return MISSING_PARAMETER;					
					}

					if (!parameterValues.containsKey("documentIDs")) {
						missingParmeterName = "documentIDs";					
						return MISSING_PARAMETER;					
					}

				} else if (ver == 1.1f) {
					if (!parameterValues.containsKey("quickCheckin")) {
						missingParmeterName = "quickCheckin";					
						return MISSING_PARAMETER;					
					}
				}
				break;
			case 1040 :
				if (ver > 1.0f) {
					return VERSION_TOO_NEW;
				}
				if (!parameterValues.containsKey("invalidcharacters")) {
					missingParmeterName = "invalidcharacters";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("subject")) {
					missingParmeterName = "subject";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("attach")) {
					missingParmeterName = "attach";				
					return MISSING_PARAMETER;				
				}
			
				break;
			case 2010 :
				if (ver > 1.0f) {
					return VERSION_TOO_NEW;
				}
				if (!parameterValues.containsKey("selectMode")) {
					missingParmeterName = "selectMode";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("allowCheckout")) {
					missingParmeterName = "allowCheckout";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("mimeTypes")) {
					missingParmeterName = "mimeTypes";				
					return MISSING_PARAMETER;				
				}
				break;
			case 2020 :
				if (ver > 1.0f) {
					return VERSION_TOO_NEW;
				}
				if (!parameterValues.containsKey("objectStoreName")) {
					missingParmeterName = "objectStoreName";				
					return MISSING_PARAMETER;				
				}
				if (!parameterValues.containsKey("entryTemplateTypes")) {
					missingParmeterName = "entryTemplateTypes";				
					return MISSING_PARAMETER;				
				}
				break;
			case 2030 :
																
				if (ver > 1.0f) {
					return VERSION_TOO_NEW;
				}
				if (!parameterValues.containsKey("mimeTypes")) {
					missingParmeterName = "mimeTypes";				
					return MISSING_PARAMETER;				
				}
				break;	
			case 3010 :
				if (ver > 1.0f) {
					return VERSION_TOO_NEW;
				}
			    if (!parameterValues.containsKey("objectStoreName")) {
					missingParmeterName = "objectStoreName";				
					return MISSING_PARAMETER;				
				}
			    if (!parameterValues.containsKey("id")) {
			        missingParmeterName = "id";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("vsId")) {
			        missingParmeterName = "vsId";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("objectType")) {
			        missingParmeterName = "objectType";			    
			        return MISSING_PARAMETER;			    
			    }
				break;
			case 3020 :
				if (ver > 1.1f) {
					return VERSION_TOO_NEW;
				}
				if (!parameterValues.containsKey("objectStoreName")) {
					missingParmeterName = "objectStoreName";				
					return MISSING_PARAMETER;				
				}
			    if (!parameterValues.containsKey("id")) {
			        missingParmeterName = "id";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("vsId")) {
			        missingParmeterName = "vsId";			    
			        return MISSING_PARAMETER;			    
			    }
			    
			    if (!parameterValues.containsKey("objectType")) {
			        missingParmeterName = "objectType";			    
			        return MISSING_PARAMETER;			    
			    }

			    if (!parameterValues.containsKey("columnMode")) {
			        missingParmeterName = "columnMode";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("filterTypes")) {
			        missingParmeterName = "filterTypes";			    
			        return MISSING_PARAMETER;			    
			    }
			    
				break;

			// Ids not named above pass this switch with no version or name checks.
			default :
				             
				
				break;
		}

		//Now check required parameters and values
		switch (command.getId()) {
			// This second pass runs only when every check above passed, and for most ids it checks
			// that the value is non-null, so a listed name that the call left empty fails here.
			case 1010 :
				// For example, a 1010 call whose document lists fileName but whose parameters give
				// no value for it returns REQUIRED_VALUE_NOT_FOUND, and getMissingRequiredValue
				// then reports fileName.
				if (null == parameterValues.get("fileName")) {
					requiredParameterName = "fileName";					
					return REQUIRED_VALUE_NOT_FOUND;					
				}
				break;
			case 1015 :
				if (null == parameterValues.get("objectType")) {
					requiredParameterName = "objectType";					
					return REQUIRED_VALUE_NOT_FOUND;					
				}
				break;
			case 1020 :
				if (null == parameterValues.get("fileName")) {
					// From this id on, value failures record the name in missingParmeterName and
					// leave requiredParameterName null.
					missingParmeterName = "fileName";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}

				if (null == parameterValues.get("templateObjectStoreName")) {
					missingParmeterName = "templateObjectStoreName";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}

				if (null == parameterValues.get("templateId")) {
					missingParmeterName = "templateId";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}

				if (null == parameterValues.get("templateVsId")) {
					missingParmeterName = "templateVsId";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}

				break;
			case 1030 :
				if (null == parameterValues.get("fileName")) {
					missingParmeterName = "fileName";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}
				if (null == parameterValues.get("objectStoreName")) {
					missingParmeterName = "objectStoreName";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}
				if (null == parameterValues.get("id")) {
					missingParmeterName = "id";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}
				if (null == parameterValues.get("vsId")) {
					missingParmeterName = "vsId";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}
				if (null == parameterValues.get("objectType")) {
					missingParmeterName = "objectType";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}

				break;
			case 1040 :
				// Only invalidcharacters must have a value; subject and attach need only be listed
				// in the document.
				if (null == parameterValues.get("invalidcharacters")) {
					missingParmeterName = "invalidcharacters";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}
				break;
			case 2010 :
				if (null == parameterValues.get("selectMode")) {
					missingParmeterName = "selectMode";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}
				if (null == parameterValues.get("allowCheckout")) {
					missingParmeterName = "allowCheckout";				
					return REQUIRED_VALUE_NOT_FOUND;				
				}
				break;
			case 3010 :
			    // For 3010 and 3020 this pass tests with containsKey and returns
			    // MISSING_PARAMETER, the same kind of check the first switch made, rather than
			    // testing values.
			    if (!parameterValues.containsKey("objectStoreName")) {
					missingParmeterName = "objectStoreName";				
					return MISSING_PARAMETER;				
				}
			    if (!parameterValues.containsKey("id")) {
			        missingParmeterName = "id";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("vsId")) {
			        missingParmeterName = "vsId";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("objectType")) {
			        missingParmeterName = "objectType";			    
			        return MISSING_PARAMETER;			    
			    }

				break;
			case 3020 :
				if (!parameterValues.containsKey("objectStoreName")) {
					missingParmeterName = "objectStoreName";				
					return MISSING_PARAMETER;				
				}
			    if (!parameterValues.containsKey("id")) {
			        missingParmeterName = "id";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("vsId")) {
			        missingParmeterName = "vsId";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("objectType")) {
			        missingParmeterName = "objectType";			    
			        return MISSING_PARAMETER;			    
			    }
			    if (!parameterValues.containsKey("filterTypes")) {
			        missingParmeterName = "filterTypes";			    
			        return MISSING_PARAMETER;			    
			    }
				break;

			default :
				break;
		}
		// Reached only when no check failed, which includes ids 2020, 2030 and unknown ids once
		// their earlier checks pass; both names are still null here.
		return VALIDATION_SUCCESS;
	}

}
