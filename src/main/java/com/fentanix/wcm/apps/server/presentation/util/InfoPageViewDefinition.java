/*
 * Builds one info page definition from its preference settings and exposes it through read-only
 * getters. When initialize runs, readFromXML reads each setting by key through the inherited
 * remove and getList calls, then converts the values into strings, flags, an int and sets. Version
 * status names become a group of boolean flags, with limitedByVersionStatus marking whether any
 * were given. The nested PropertyCondition reads a property name, an operator and a value the same
 * way, and Compare tests a property value against it after converting both sides to the type given
 * by an int code.
 */
package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Internal helper class, used to parse and encapsulate an individual InfoPage definition.
 */
public class InfoPageViewDefinition extends ActionDefinition {

    public String getId() {
        return id;
    }

    public String getLocalizedTitle(Locale locale) {
        return localizedTitle.getResource(locale);
    }

    public String getTitle(Locale locale) {
        return localizedTitle.getResource(locale);
    }
    
	public String getURL() {
		return this.url;
	}
	
	public String getBaseURLKey() {
        return baseURLKey;
    }
	
	public boolean isForRecordsManagementOnly() {
		return rmOnly;
	}
	
	public boolean isForWcmOnly() {
		return wcmOnly;
	}
	
	public boolean isShowObjectPath() {
		return this.showInPath;
	}
	
	public int getIframeHeight() {
		return this.iframeHeight;
	}

	public String getIFrameScrolling() {
		return this.iframeScrolling;
	}

	public String getIFrameBorder() {
		return this.iframeBorder;
	}

	public String getIframeWidth() {
		return this.iframeWidth;
	}

	/**
	 * Each Set getter returns null rather than an empty set when its key was missing or held an
	 * empty array, because readFromXML builds a set only from a non-empty array.
	 */
	public Set getExcludedContentTypes() {
        return excludedContentTypes;
    }

    public Set getContentTypes() {
        return contentTypes;
    }

    public Set getObjectTypes() {
		return objectTypes;
    }
    
    public Set getExcludedObjectTypes() {
		return excludedObjectTypes;
    }
	
	public Set getRoles()
	{
		return roles;
	}

	public Set getClasses() {
		return classes;
	}

    public Set getExcludedClasses() {
        return excludedClasses;
    }

    public Set getObjectStores() {
        return objectStores;
    }

    public Set getExcludedObjectStores() {
        return excludedObjectStores;
    }


	/**
	 * All fields are filled here, so the getters return defaults or null until initialize has run.
	 */
	protected void initialize()
    {
        readFromXML();
    }
	
	public boolean isEnabledForReleased() {
		return this.enabledForReleased;
	}
	
	public boolean isEnabledForInProcess() {
		return this.enabledForInProcess;
	}
	
	public boolean isEnabledForReserved() {
		return this.enabledForReserved;
	}
	
	public boolean isEnabledForSuperseded() {
		return this.enabledForSuperseded;
	}

	public boolean isEnabledForInProcessWithNoMajor() {
		return this.enabledForInProcessWithNoMajor;
	}
  	
  	/**
  	 * True only when versionStatusConditions held at least one entry; the enabledFor flags are
  	 * meaningful only in that case.
  	 */
  	public boolean isLimitedByVersionStatus() {
  		return this.limitedByVersionStatus;
  	}
  	
	public boolean isHiddenForGuests() {
		return this.hiddenForGuests;
	}
	
	/**
	 * Works on the url after removeSpaces, so a template written as "{ USER_TOKEN }" still
	 * matches, because it was stored as "{USER_TOKEN}".
	 */
	public boolean isUseTokenNeeded() {
		return this.url != null && this.url.indexOf("{USER_TOKEN}") >= 0; 
	}
	
	public boolean isTimeZoneNeeded() {
		return this.url != null && this.url.indexOf("{TIME_ZONE}") >= 0; 
	}	
	
	public List getCriterias() {
		return this.criteriaList;
	}
	
	private void readFromXML()
    {
    	id = (String)remove("id");
    	localizedTitle = (PrefsLabel)remove("title");
		url = (String)remove("url");
		// Strips every whitespace character from the url, including any inside placeholders,
		// before isUseTokenNeeded and isTimeZoneNeeded look for them.
		url = removeSpaces(url);
		baseURLKey = (String)remove("baseURLKey");
		wcmOnly = convertToBoolean(remove("wcmOnly"));
		rmOnly = convertToBoolean(remove("rmOnly"));
		showInPath = convertToBoolean(remove("showObjectPath"), true);

		String iframeHeightStr = (String)remove("iframeHeight");
		// When iframeHeight is absent the height stays 0, and when iframeBorder or iframeScrolling
		// is absent the field keeps its initial "0" or "yes".
		if(iframeHeightStr != null) {
		    iframeHeight =  convertToInt(iframeHeightStr);
		}	

		String iframeBorderStr = (String)remove("iframeBorder");
		if(iframeBorderStr != null) {
		    iframeBorder = iframeBorderStr;
		}
		
		String iframeScrollingStr = (String)remove("iframeScrolling");
		if(iframeScrollingStr != null) {
		    iframeScrolling = iframeScrollingStr;
	    }	
		
		iframeWidth = (String)remove("iframeWidth");

		String[] verArray = (String[])remove("versionStatusConditions");
		configureVersionStatusConditions(verArray);

        String[] etArray = (String[])remove("excludedContentTypes");
		if(etArray != null && etArray.length != 0)
			excludedContentTypes = new HashSet(Arrays.asList(etArray));
		
		String[] fctArray = (String[])remove("contentTypes");		
        if(fctArray != null && fctArray.length != 0)
			contentTypes = new HashSet(Arrays.asList(fctArray));
        
		String[] ecArray = (String[])remove("objectTypes");
		if(ecArray != null && ecArray.length != 0)
			objectTypes = new HashSet(Arrays.asList(ecArray));

		String[] exEcArray = (String[])remove("excludedObjectTypes");
		if(exEcArray != null && exEcArray.length != 0)
			excludedObjectTypes = new HashSet(Arrays.asList(exEcArray));

		String[] roleArray = (String[])remove("roles");			
		if(roleArray != null && roleArray.length != 0) {
			roles = new HashSet(Arrays.asList(roleArray));
		}
			
		String[] classesArray = (String[])remove("classes");
		if(classesArray != null && classesArray.length != 0)
			classes = new HashSet(Arrays.asList(classesArray));			

		String[] exClassesArray = (String[])remove("excludedClasses");
		if(exClassesArray != null && exClassesArray.length != 0)
			excludedClasses = new HashSet(Arrays.asList(exClassesArray));			
			
		// Each object store entry is decoded in place with decodeLabel before the set is built, so
		// the set holds the decoded names; excluded stores below are handled the same way.
		String[] fesArray = (String[])remove("objectStores");			
		if(fesArray != null && fesArray.length != 0) {
			String fes;
			for(int i=0;i<fesArray.length;i++) {
				fes = WcmEncodingUtil.decodeLabel(fesArray[i]);
				fesArray[i] = fes;				 	
			}			
			objectStores = new HashSet(Arrays.asList(fesArray));
		}

		String[] excludedfesArray = (String[])remove("excludedObjectStores");			
		if(excludedfesArray != null && excludedfesArray.length != 0) {
			String fes;
			for(int i=0;i<excludedfesArray.length;i++) {
				fes = WcmEncodingUtil.decodeLabel(excludedfesArray[i]);
				excludedfesArray[i] = fes;				 	
			}			
			excludedObjectStores = new HashSet(Arrays.asList(excludedfesArray));
		}
						
		hiddenForGuests = convertToBoolean(remove("hiddenForGuests"));		
	    criteriaList = getList("propertyCriteria");			
    }


    /**
     * Unknown names are ignored, and matching is exact and case-sensitive. For example,
     * {"released", "Reserved"} sets limitedByVersionStatus and enabledForReleased but leaves
     * enabledForReserved false. A null or empty array changes nothing.
     */
    void configureVersionStatusConditions(String[] verArray) {
    	if(verArray != null && verArray.length != 0) {
			this.limitedByVersionStatus = true;
			
			Set verSet = new HashSet(Arrays.asList(verArray));
			if(verSet.contains("released")) {
				this.enabledForReleased = true;	
			}
			if(verSet.contains("inprocess")) {
				this.enabledForInProcess = true;
			}
			if(verSet.contains("reserved")) {
					this.enabledForReserved = true;
			}
			if(verSet.contains("superseded")) {
				this.enabledForSuperseded = true;	
			}
			if(verSet.contains("inprocessNoMajor")) {
				this.enabledForInProcessWithNoMajor = true;
			}
		}	
    }

	/******
	 * Remove all white spaces from a given string.
	 * @param str - the string to be processed.
	 * @return String
	 ******/	
	public static String removeSpaces(String str) {
		if(null == str) {
			return null;
		}		
		
		int length = str.length();
		StringBuffer strBuf = new StringBuffer(length);
		
		for ( int i = 0; i < length; i++ ) {		
			char ch = str.charAt(i);
						
			// Both tests are needed because Character.isWhitespace is false for no-break spaces
			// such as U+00A0, while Character.isSpaceChar is true for them.
			if ( ! Character.isWhitespace(ch) && ! Character.isSpaceChar(ch) ) {
				strBuf.append(ch);
			}
		}
		return strBuf.toString();
	}
		
	/** Class representing a simple infopage criteria match. */
	public static class PropertyCondition extends WcmPrefsObject {
		
		public String getPropertyName() {
			return propertyName;
		}
		
		public String getOperator() {
			return operator;
		}
		
		public String getValues() {
			return values;
		}
		
		protected void initialize()
	    {
	        readFromXML();
	    }
		
		/**
		 * Reads the condition's three settings, and initialize triggers this in the same way as it
		 * does for the outer definition.
		 */
		private void readFromXML()
	    {
	    	propertyName = (String)remove("propertyName");
	    	operator = (String)remove("operator");
	    	values = (String)remove("values");
	    	// An absent values setting becomes "", so Compare can call methods on it, and the
	    	// empty value then maps to false, zero or the current date.
	    	if(values == null) {
  				values = "";
	    	}
	    }
		
		/**
		 * Converts both the configured values and propertyValue with the rule for propertyType,
		 * then applies the operator. Only "equals" and "notEquals" are handled, ignoring case, and
		 * any other operator returns false. For example, with type 4, values "1.0", propertyValue
		 * "1" and operator "equals", both sides become Double 1.0 and the result is true.
		 */
		public boolean Compare(String propertyValue, int propertyType, Locale locale) throws Exception {

			boolean bResult = false;
			try {
				
				// A values text of "NULL" in any case tests only whether propertyValue is null and
				// skips type conversion.
				if(values.equalsIgnoreCase("NULL")) {
					if(operator.equalsIgnoreCase("equals")) {
						bResult = (propertyValue == null);
					}
					else if(operator.equalsIgnoreCase("notEquals")) {
						bResult = (propertyValue != null);
					}
				}
				else {
					// convert the string property values to their proper format	
					Object expectedValue = null;
					Object actualValue = null;
					switch(propertyType) {
						// Boolean parsing yields true only for "true" ignoring case, so "yes" and
						// "1" both compare as false.
						case 2:
							if(values == null || values.length() == 0) {
								expectedValue = new Boolean(false);
							}
							else {
			  				    expectedValue = new Boolean(values);
							}
							if(propertyValue == null || propertyValue.length() == 0) {
								actualValue = new Boolean(false);				
							}
							else {
							    actualValue = new Boolean(propertyValue);				
							}	
							break;

						case 4: 
					    {
							if(values == null || values.length() == 0) {
								expectedValue = new Double(0);
				  			
							}
							else {
								expectedValue = new Double(values);
							}
							if(propertyValue == null || propertyValue.length() == 0) {
								actualValue = new Double(0);				
							}
							else {
								actualValue = new Double(propertyValue);				
							}	
							break;
		  			    }
				  				  
						// Empty inputs become the same currentDate instance, so an empty value
						// compared with an empty property value is equal under "equals".
						case 3: 
					    {
   						    // Get current date/time
							java.util.Date currentDate = new java.util.Date();
							if(values == null || values.length() == 0) {
								expectedValue = currentDate;
							}
							else {
								expectedValue = WcmDateUtil.parseISODateTimeNoShift(values);  
							}
							if(propertyValue == null || propertyValue.length() == 0) {
								actualValue = currentDate;
							}
							else {
								actualValue = WcmDateUtil.parseISODateTimeNoShift(propertyValue);  
							}
							break;
		  			    } 
						case 6: 
						{          
							if(values == null || values.length() == 0) {
								expectedValue = new Long(0);
							}
							else {
							    expectedValue = new Long(values);
							}
							if(propertyValue == null || propertyValue.length() == 0) {
								actualValue = new Long(0);
							}
							else {
							    actualValue = new Long(propertyValue);
							}
							break;
	   					}	
						// These codes compare trimmed text, so " abc" equals "abc". A null
						// propertyValue throws here and ends in the catch with a false result.
						case 5: 
						case 7: 
						case 8:
						{	
							expectedValue = values.trim();
							actualValue = propertyValue.trim();
			    		    break;
			    	    }	
						// An unlisted code leaves expectedValue null, so the operator step throws
						// and the result stays false.
						default:
							break;
					}
	                
		  			if(operator.equalsIgnoreCase("equals")) {
		  				bResult = expectedValue.equals(actualValue);
		  			}
		  			else if(operator.equalsIgnoreCase("notEquals")) {
		  				bResult = !expectedValue.equals(actualValue);
		  			}
				}
		  			
			}
			catch(Exception e) {
				// Any conversion or comparison failure is caught here, and Compare returns
				// bResult, which is still false if the failure came before the operator step.
				String msg = e.getLocalizedMessage();
			}
			return bResult;
		}		
				
		
		private String propertyName;
		private String operator;
		private String values;
	}
	
    private String id;
    private PrefsLabel localizedTitle;
	private String url;
	private String baseURLKey;
	private boolean rmOnly;
	private boolean wcmOnly;
	/**
	 * Remains 0 unless iframeHeight was supplied.
	 */
	private int iframeHeight;
	/**
	 * These initial values act as fallbacks that readFromXML overwrites only when the setting is
	 * present.
	 */
	private String iframeScrolling = "yes";
	private String iframeBorder = "0";
	private String iframeWidth;
	private Set excludedContentTypes;
	private Set contentTypes;
	private Set objectTypes;
	private Set excludedObjectTypes;
	private Set roles;
	private Set classes;
	private Set excludedClasses;
	private Set objectStores;
	private Set excludedObjectStores;
	/**
	 * Set by configureVersionStatusConditions and never cleared again, like the enabledFor flags
	 * that follow.
	 */
	private boolean limitedByVersionStatus;
	private boolean enabledForReleased;
	private boolean enabledForInProcess;
	private boolean enabledForReserved;
	private boolean enabledForSuperseded;
	private boolean enabledForInProcessWithNoMajor;
	private boolean hiddenForGuests;
	private List criteriaList;
}
