package com.fentanix.ae.toolkit.server.util.security;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

/*
 * This class defines a security plugin for checking parameter
 * values using a regular expression filter.
 * 
 */

public class RegExpSecurityPlugin extends SecurityPlugin
{
    // Contains a list of parameters where the value doesn't 
    // need to be checked.
    private HashSet whitelist;
    
    // Each entry in mappingKey contains the parameter name and an array of
    // precompiled regular expressions that have form fields are matched 
    // against.
    private HashMap mappingKey;

    // Define Key Strings
    private static final String whitelistArrayTag="whitelist";
    private static final String expressionsArrayTag="expressions";
    private static final String expressionTag="expression";
    private static final String expressionNameTag="name";
    private static final String expressionRegExpTag="regexp";
    private static final String parametersArrayTag="parameters";
    private static final String parameterTag="parameter";
    private static final String parameterNameTag="name";

    // Define error strings that are logged to stderr
    private static final WcmString missingSetting =
        new WcmString("toolkit.RegExpSecurityPlugin.missingSetting",
            "RegExpSecurityPlugin: \"{0}\" object is missing the \"{1}\" setting.");
    private static final WcmString badExpression =
        new WcmString("toolkit.RegExpSecurityPlugin.badExpression",
            "RegExpSecurityPlugin: The regular expression \"{0}\" does not compile.");
    private static final WcmString unexpectedTagInList =
        new WcmString("toolkit.RegExpSecurityPlugin.unexpectedTagInList",
            "RegExpSecurityPlugin: Found unexpected tag ({0}) in \"{1}\" list.");
    private static final WcmString nonexistentExpression =
        new WcmString("toolkit.RegExpSecurityPlugin.nonexistentExpression",
            "RegExpSecurityPlugin: \"parameter\" object references non-existent \"{0}\" expression.");
    private static final WcmString badParameterObject =
        new WcmString("toolkit.RegExpSecurityPlugin.badParameterObject",
    		"RegExpSecurityPlugin: \"parameter\" object is missing both the \"expression\" and the \"expressions\" setting.");


    /*
     * Return true if value matches one of the precompiled 
     * regular expressions in patternlist. Return false if a match is not found. 
     */
    private static boolean isValid(Pattern[] patternList, String value)
    {
        for(int i=0; i<patternList.length; i++)
        {
            Pattern p=patternList[i];
            Matcher m=p.matcher(value);
            // If we find a match, exit the loop and return 
            // true because the value is valid.
            if (m.find())
                return(true);
        }

        // We didn't find a match. Return false for invalid.
        return(false);
    }
    
    /*
     * Container for exception info - the url expression and
     * the array of regular-expressions that are good exceptions. 
     */
    protected static class ExceptionInfo
    {
        Pattern servletPattern;
        Pattern[] pArray;
        
        public boolean IsServletMatch(String servlet)
        {
            Matcher m=servletPattern.matcher(servlet);
            return(m.find());
        }
        
        public Pattern[] GetPatternList()
        {
            return(pArray);
        }
        
        public ExceptionInfo(Pattern urlExpression,
                Pattern[] patternArray)
        {
            servletPattern=urlExpression;
            pArray=patternArray;
        }
    }
    
    /*
     * The MappingKeyInfo class is used to point to an array of precompiled regular 
     * expressions. The array contains the expressions that
     * are used to check for "bad" input from a parameter.
     */
    protected static class MappingKeyInfo
    {
        Pattern[] pArray;
        ExceptionInfo[] exceptions;

        public MappingKeyInfo(Pattern[] initPattern, ExceptionInfo[] exceptionList)
        {
            pArray = initPattern;
            exceptions = exceptionList;
        }

        public String IsValid(String servlet,
                              String[] valueArray,
                              HashSet whitelist)
        {
            Pattern[] patternList=pArray;
            if (exceptions != null)
            	for(int i=0; i<exceptions.length; i++)
            	{
            		ExceptionInfo curr=exceptions[i];
            		if (curr.IsServletMatch(servlet))
            		{
            			patternList=curr.GetPatternList();
            			break;
            		}
            	}

            if (patternList != null)
            	for(int j=0; j<valueArray.length; j++)
            	{
            		String value=valueArray[j];
            		if (value == null || value.length()<=0)
            			continue;  // Skip to the next value.

            		// At this point we have a non-empty value to check.
            		// Check if the value is in the whitelist. If it
            		// is, the value is okay.
            		if (whitelist.contains(value))
            			continue;	// This one is good, go to next value.

            		// At this point, the value is not in the whitelist.
            		// Check the value against the array of regular
            		// expressions. If it's not in that array it's not valid.
            		if (!isValid(patternList,value))
            			return(value);
            	}

            // If we get here, then we are checked all of the
            // values for the form field, and didn't find a bad one.
            return(null);
        }
    }

    /* 
     * This public method checks the parameters of the form posted.
     * It is the main interface between an HttpServlet and the 
     * plugin class. Returns null if the parameter is legal. Otherwise,
     * it returns the name of the first parameter that is illegal.
     */
    public String findBadParameter(HttpServletRequest request)
    {
        // Walk through each parameter in the form and 
        // check it against the list of regular expressions.
        Enumeration names = request.getParameterNames();
    	String path = request.getServletPath();
    	while (names.hasMoreElements())
    	{
    		String name = (String)names.nextElement();
    		String[] valueArray = request.getParameterValues(name);
            if (!isValid(name,path,valueArray))
            	return(name);
    	}
    	
    	return(null);
    }

    /*
     * This public method checks the specific parameter sent to it
     * and verifies the parameter name and value are safe.
     */
    public boolean isValid(String param, String url, String[] valueArray)
    {
    	MappingKeyInfo curr=(MappingKeyInfo)mappingKey.get(param);

    	// If this form field is one that we are interested in
    	// checking, use the MappingKeyInfo maintained in the
    	// hashMap to check if the field is safe or not.
    	if (curr != null)
    	{
            String value=curr.IsValid(url,valueArray,whitelist);
    		if (value != null)
    		{
    			ReportInvalidParameter(param,value);

    			// We received an invalid form field. Fail
        		// and tell the caller the name of the offending field.
           		return(false);
    		}
    	}

    	// If we get here, all of the values were accepted. 
    	// This form field is valid. Return a true condition so
    	// that the user understands the parameter is okay.
 		return(true);
    }

    /*
     * This public method loads the configuration for the plugin
     * class from the given prefs node. If anything goes wrong, this
     * method throws an exception.
     */
    public String[] loadConfig(WcmPrefsObject configInfo)
    throws Exception
    {
        // Load whitelist on form fields to specifically ignore.
        LoadWhiteList(configInfo);
        
        // Next, load and compile the list of regular expressions,
        // keyed by their names.
        HashMap regExpKey = LoadExpressionsList(configInfo);

        // Now load all of the parameters specified, pointing each
        // form field to the correct precompiled regular expressions.
        String[] result = LoadParametersList(configInfo,regExpKey);
        
        // Return the string array of configured parameter names.
        return(result);
    }

    protected void LoadWhiteList(WcmPrefsObject configInfo)
    		throws Exception
    {
        // Allocate the HashSet. We'll allocate the rest of the 
        // data structures when we have a better idea of how many
        // items they need to hold.
        whitelist = new HashSet();

        // 1) Load whitelist.
        String[] arrayOfStrings = configInfo.getStringArray(whitelistArrayTag);
        if (arrayOfStrings != null)
        	for(int i=0;i<arrayOfStrings.length;i++)
        		whitelist.add(arrayOfStrings[i]);
    }

    protected static Pattern LoadRegularExpression(WcmPrefsObject configInfo,
                                                   String regexpId)
	throws Exception
	{
    	// 1) Load the regular expression from the config file.
    	String expressionString=configInfo.getString(regexpId);
    	if (expressionString == null)
    	{
    		String messageString=missingSetting.toString(Locale.getDefault(),
    				configInfo.getElementKey(),regexpId);
    		System.err.println(messageString);
    		throw new Exception(regexpId);
    	}

    	// 1a) Compile the regular expression to recognize bad parameters. 
    	// Generate a compile error and dump to the system console and exception 
    	// if the regular expression doesn't compile.
    	Pattern p=null;
    	try
    	{
    		p=Pattern.compile(expressionString,Pattern.CASE_INSENSITIVE);
    	}
    	catch (PatternSyntaxException e)
    	{
    		p=null;
    	}
    	if (p == null)
    	{
    		String messageString = badExpression.toString(Locale.getDefault(),
    				expressionString);
    		System.err.println(messageString);
    		throw new Exception(expressionString);
    	}

    	return(p);
	}

    protected static HashMap LoadExpressionsList(WcmPrefsObject configInfo)
    	throws Exception
    {
    	HashMap regExpKey=new HashMap();
    	List regExpList=configInfo.getList(expressionsArrayTag);
    	if (regExpList == null)
    	{
    		String messageString=missingSetting.toString(Locale.getDefault(),
    				configInfo.getElementKey(),expressionsArrayTag);
    		System.err.println(messageString);
    		throw new Exception(expressionsArrayTag);
    	}
    	Iterator itr = regExpList.iterator();
    	while(itr.hasNext())
    	{
    		WcmPrefsObject regexp=(WcmPrefsObject)itr.next();

    		// 1) Make sure the tag for this object is "expression"
    		if (!regexp.getElementKey().equalsIgnoreCase(expressionTag))
    		{
    			String messageString=unexpectedTagInList.toString(Locale.getDefault(),
    					regexp.getElementKey(),expressionsArrayTag);
    			System.err.println(messageString);
    			throw new Exception(regexp.getElementKey());
    		}
    		
    		// 2) Fetch the name of the regular expression, report an error if bad.
    		String name=regexp.getString(expressionNameTag);
    		if (name == null)
    		{
    			String messageString=missingSetting.toString(Locale.getDefault(),
    					expressionTag,expressionNameTag);
    			System.err.println(messageString);
    			throw new Exception(expressionNameTag);
    		}

    		// 3) Fetch the string representing the regular expression, 
    		// compile and dump any errors to the system console and
    		// throw an exception.
    		regExpKey.put(name,LoadRegularExpression(regexp,expressionRegExpTag));
    	}

    	return(regExpKey);
    }

    protected String[] LoadParametersList(WcmPrefsObject configInfo,
    									  HashMap regExpKey)
		throws Exception
	{
    	// 1) Build a temporary List of parameters.
    	List paramList=configInfo.getList(parametersArrayTag);

    	// 2) Create an array the same size as the list of parameters.
    	int numParams=paramList.size();
    	String[] result=new String[numParams];
    	int i=0;
    	
    	// 3) Loop through each parameter in the list and validate
    	// that each one has been correctly configured.
    	mappingKey=new HashMap();
    	Iterator itr=paramList.iterator();
    	while(itr.hasNext())
    	{
    		WcmPrefsObject param=(WcmPrefsObject)itr.next();

    		// 3a) Verify the elementKey for this parameter entry has the 
    		// tag-name "parameter".
    		if (!param.getElementKey().equalsIgnoreCase(parameterTag))
    		{
    			String messageString=unexpectedTagInList.toString(Locale.getDefault(),
    					param.getElementKey(),parametersArrayTag);
    			System.err.println(messageString);
    			throw new Exception(param.getElementKey());
    		}
    		
    		// 3b) Verify the parameter field is defined.
    		String paramName=param.getString(parameterNameTag);
    		if (paramName == null)
    		{
    			String messageString=missingSetting.toString(Locale.getDefault(),
    					parameterTag,parameterNameTag);
    			System.err.println(messageString);
    			throw new Exception(parameterNameTag);
    		}
    		
    		// 3c) Save the form field in the result array that is
    		// returned to the caller.
    		result[i++]=paramName;

    		// 3d) Build an array of precompiled regular expressions and set
    		// up a temporary MappingKeyInfo object that will be
    		// used to do lookups in the hashMap. The MappingKeyInfo
    		// class uses the array pointed to in the temporary to
    		// check form field data against the regular expressions.
    		Pattern[] p=LoadExpressionArray(param,regExpKey);
    		ExceptionInfo[] exceptionList=LoadExceptionInfo(param,regExpKey);
    		MappingKeyInfo temp=new MappingKeyInfo(p,exceptionList);

    		// 3e) Place the temp MappingKeyInfo into the hashMap and
    		// key the hashMap using the form field name. Note that
    		// we are not checking for duplicate form field entries at present.
    		// This could result in a superceding of one parameter entry by
    		// another, but a more likely problem would occur if the
    		// white list doesn't match the MappingKeyInfo lookups.
    		mappingKey.put(paramName,temp);
    	}

    	// 4) Return the array that identifies the parameters
    	return(result);
	}

    protected static ExceptionInfo[] LoadExceptionInfo(WcmPrefsObject param, HashMap regExpKey)
    		throws Exception
    {
    	ExceptionInfo[] result=null;
    	
    	List exceptionList=param.getList("exceptions");
    	if (exceptionList != null)
    	{
    		result=new ExceptionInfo[exceptionList.size()];
    		
    		Iterator itr=exceptionList.iterator();
        	int i=0;
    		while(itr.hasNext())
    		{
    			WcmPrefsObject exception=(WcmPrefsObject)itr.next();

    			// 1) Verify the elementKey for this exception entry has the 
    			// tag-name "exception".
    			if (!exception.getElementKey().equalsIgnoreCase("exception"))
    			{
    				String messageString=unexpectedTagInList.toString(Locale.getDefault(),
    						exception.getElementKey(),"exceptions");
    				System.err.println(messageString);
    				throw new Exception(exception.getElementKey());
    			}
    			
    			// 1b) Load the pattern - it has a different name
    			// for the URL expression than it does for the 
    			// parameter expression.
    			Pattern urlExpression = LoadRegularExpression(exception,"urlExpression");
    			
        		// 2) Build the array of precompiled regular expressions
        		// that apply when the URL expression matches.
        		Pattern[] p = LoadExpressionArray(exception,regExpKey);
        		
        		result[i]=new ExceptionInfo(urlExpression,p);
        		
        		i++;
    		}
    	}

		return(result);
    }
    
    protected static Pattern[] LoadExpressionArray(WcmPrefsObject param, HashMap regExpKey)
    		throws Exception
    {
		Pattern[] p;
    	
    	// Load the singular form field, which is the first one we
    	// want to look for. If it is missing, we'll
		// look for the plural form field, which is stored
		// as an array.
		String patternKey=param.getString("expression");
		if (patternKey == null)
		{
			//  Find list of expressions associated with this parameter.
			String[] listOfExpressions=param.getStringArray("expressions");
			if (listOfExpressions == null)
			{
    			// ERROR - neither setting is present
    			String messageString=badParameterObject.toString(Locale.getDefault(),
    					patternKey);
    			System.err.println(messageString);
    			throw new Exception("expression");
			}

			// At this point, we have an array of regular expressions in the
			// listOfExpressions array. Allocate a new array of Pattern
			// objects and set each Pattern object to point at one
			// of the precompiled regular expressions.
			p=new Pattern[listOfExpressions.length];
			for(int keyIndex=0; keyIndex<listOfExpressions.length; keyIndex++)
			{
				p[keyIndex]=(Pattern)regExpKey.get(listOfExpressions[keyIndex]);

				// If the regular expression was not found in the hashMap of
				// expressions, then generate an error.
				if (p[keyIndex] == null)
				{
					String messageString=nonexistentExpression.toString(Locale.getDefault(),
							listOfExpressions[keyIndex]);
					System.err.println(messageString);
					throw new Exception(listOfExpressions[keyIndex]);
				}
			}
		}
		else
		{
			// We have found a singular form field. In this case, 
			// we are going to allocate an array of Pattern objects and
			// set the array to contain a single pointer to a 
			// precompiled regular expression.
			p=new Pattern[1];
			p[0]=(Pattern)regExpKey.get(patternKey);

			// If the regular expression was not found in the hashMap of
			// expressions, then generate an error.
			if (p[0] == null)
			{
				String messageString=nonexistentExpression.toString(Locale.getDefault(),
						patternKey);
				System.err.println(messageString);
				throw new Exception(patternKey);
			}
		}

		return(p);
    }
}
