package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.FieldUtil;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* Generates the bulk of the UI content for the 'Field' page.
*
*/
public class WcmFieldInfoPage extends WcmXSLModule implements WcmViewPanelInterface, WcmPanelValidationInterface
{
	
	/**
	 * Request parameters named with this prefix carry step-element field values, e.g. "Ep]Amount"
	 * sets field "Amount".
	 */
	public static final String sEP_PREFIX = "Ep]";
	/**
	 * Date fields carry this marker at both ends, e.g. "DT]DueDateDT]" (13 characters) gives
	 * substring(3, 10) = "DueDate".
	 */
	public static final String sDT_PREFIX = "DT]";
	private static final String name = "WcmFieldInfoPage";
    private static final String formName = "FieldInfoPage";
	
	private int processorType;
	
	private WcmEProcessDataProvider eProcessDataProvider = null;
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;
    private WcmStepElementState stepElementState = null;
    private Document xmlDoc = null;
	
	public WcmFieldInfoPage(int processorType) throws Exception
	{
		this.processorType = processorType;
		setName(name);
	}
	
	public void initialize() throws Exception {
		//query the data provider
		eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		
		// Everything below needs the provider, so a missing one fails initialization with the
		// module name.
		if (eProcessDataProvider == null) {
            throw new WcmException(locale, "server.WcmFieldInfoPage.dataProviderUndefined",
                                       "WcmEProcessDataProvider undefined: {0}", getName());
        }
        // The step element state is built from the provider, so it is fetched only after the null
        // check.
        stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

        super.initialize();
        
        eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider,locale);

        //set the xsl to be used by this XSL Module
        setXSL("info" + File.separator + name + ".xsl");

        //set various parameters
        setXSLParameter("baseUrl", getPageUrl(null, null));
        setXSLParameter("returnUrl", getBaseUrl());
        setXSLParameter("fieldSelectUrl", getEventUrl("SelectField"));
        setXSLParameter("formName", formName);
        setXSLParameter("eventTarget", getName());
        // Both prefixes go to the XSL so the generated input names match what onSubmit parses.
        setXSLParameter("ep_prefix", sEP_PREFIX);
        setXSLParameter("date_prefix", sDT_PREFIX);

		//Includes the date time control headers and JS
        WcmController controller = getController();
        DateTimeControl.includeHeaders(controller, locale);
        DateControlUtil.setXSLParameters(controller, this, null);
        setXSLParameter("locale", WcmUi.encodeLocale(locale));
	}

    /*
     * loads the step element into the xml
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
    	//Load step element into the xml
    	xmlDoc = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);
    	// With no step element, an empty eProcessRtXML root is set so the XSL still gets a
    	// document.
    	if (xmlDoc != null)
    	{
	        setXML(xmlDoc);          
    	}
    	else
    	{
    		setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
    	}    	
    }
    
    /**
    * Render the output for this class.
    *
    * @param w the writer to write to.
    * @throws Exception for any exception.
    */
    public void render(Writer w) throws Exception
    {
    	super.render(w);
    }
          
    
  //select event
    public void onSelectField(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        //apply pending edits
        onSubmit(request, response);

        String fieldName = request.getParameter("fieldName");

        WcmController controller = getController();
        WcmURLBuilder modifyUrl = new WcmURLBuilder(getPageUrl(getBasePath()+"/eprocess/common/html/ootb/"+"WcmFieldSelect.jsp", null));
        // A missing or empty field name opens the selector with no field preselected.
        if (fieldName != null && fieldName.length() > 0)
        {
        	modifyUrl.addParameter("fieldName", fieldName);
        }
        // The popup returns to this page and names FieldModified as the event to raise on this
        // module. Pending edits were already applied above.
        modifyUrl.addParameter("targetUrl", getBaseUrl());
        modifyUrl.addParameter("selectEventTarget", getName());
        modifyUrl.addParameter("selectEventName", "FieldModified");
        //Opens a popup page for field select 
        controller.openPopup(modifyUrl.toString(), WcmEncodingUtil.getRandomNumber(), 800, 500, true);
    }

    /* field select event */
    public void onFieldModified(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }
    
    /**
     * Applies every "Ep]" and "DT]" parameter to the step element and records their names for
     * panelValidate. Other request parameters are ignored.
     */
    public void onSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	//Array list to keep all date, double and integer data type parameters
    	ArrayList arValidateParams = new ArrayList();
    	
        Enumeration paramNames = request.getParameterNames();
    	// One single-element array is reused, and values[0] is overwritten for each parameter.
    	String[] values = new String[1];    	
    	
    	//Get the step element into xmlDoc
    	xmlDoc = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);
    	String elem;
            
        while(paramNames.hasMoreElements()) 
        {
        	 elem = (String)paramNames.nextElement();

            if(elem.startsWith(sEP_PREFIX)) 
            {
            	boolean modified;
            	
            	values[0] = request.getParameter(elem);
            	String param = elem.substring(sEP_PREFIX.length());
            	            	
            	modified = eProcessMultilingualUtil.setParameterValues(xmlDoc, param,values);
            	// setIsModified never clears a true flag, so one changed field keeps the page
            	// marked modified.
            	setIsModified(modified);
            	
            	arValidateParams.add(param);
            }
            else if(elem.startsWith(sDT_PREFIX) && elem.endsWith(sDT_PREFIX)) 
            {
            	String param = elem.substring(sDT_PREFIX.length(), elem.length() - sDT_PREFIX.length());
            	
            	//Check for pattern from UI and set it as module property
                DateTimeControl.FormValues formValues = DateTimeControl.getFormValues(request, elem);
                if (formValues != null)
                {
                    String pattern = formValues.getPattern();
                    // Only the last date field's pattern is kept, and panelValidate uses it for
                    // every time field.
                    setModuleProperty("datePattern", pattern);
                }
                
            	values[0] = request.getParameter(elem);
            	
            	//Check for presence of date string from UI
            	if(values[0].length() == 0)
            	{
            		//Nothing from UI
            		//There is no point in doing anything if this is an 'out' parameter.
            		Element theParameter=(Element)eProcessDataProvider.getParameterNode(xmlDoc, param);
            		String mode=theParameter.getAttribute("Mode");
            		// A blank "out" parameter is skipped entirely. Its state is left as is and it
            		// is not queued for validation.
            		if(mode != null && mode.equals("out"))
            			continue;
            		
            		//Check for date string from data fields.
            		//If no date from data fields, skip this parameter.
            		String[] paramDate=eProcessDataProvider.getParameterValues(xmlDoc, param);
            		// A blank date with no stored value is skipped as well.
            		if(paramDate == null)
            			continue;
            	}
            	
            	//Check for symbol state
            	boolean uimodified=false;
            	String currentState = eProcessDataProvider.getParameterState(xmlDoc, param);
            	
            	// A null, empty or "0" state compares the UI date with the stored one. Any other
            	// state leaves uimodified false.
            	if(currentState == null || (currentState != null && (currentState.length() == 0 || currentState.equals("0"))))
            	{
            		try
            		{
            			//Compare date and hour (first 13 characters) of the UI date string with the data field date
            			String[] paramDate = eProcessDataProvider.getParameterValues(xmlDoc, param);
            			String uiDate=DateTimeControl.getISODate(DateControlUtil.getLocale(getController()),request,elem,true);
            			// The first 13 ISO characters cover date and hour, so a change in minutes
            			// or seconds alone does not count. Any failure here counts as modified.
            			uimodified = !uiDate.regionMatches(true,0,paramDate[0],0,13);
            		}
            		catch(Exception e)
            		{
            			uimodified=true;
            		}
            	}
            	
            	boolean dfmodified = eProcessMultilingualUtil.setParameterValues(xmlDoc, param,values);
        		// State "2" reports whether writing the value changed the data field. Otherwise
        		// the UI comparison decides.
        		if("2".equals(currentState))
        			setIsModified(dfmodified);
            	else
            		setIsModified(uimodified);
        		
        		//Set the symbol state to '2'
        		eProcessDataProvider.setParameterState(xmlDoc , param, "2");
            	
        		//Add the field name to arraylist to be used for validation later
            	arValidateParams.add(param);
            }
        }
        
        // The list is replaced on each submit. panelValidate consumes it and sets it to null once
        // validation passes.
        eProcessDataProvider.setClassProperty("validateParams", arValidateParams);
    }
    
    public void cleanup() throws Exception
    {
    }
    
    /* panel save event implementation */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        onSubmit(request, response);
    }

    /* panel validate event implementation */
    public boolean panelValidate() throws Exception
    {
    	// Missing members are created here so validation works even if initialize() has not run.
    	if (eProcessDataProvider == null) {
    		//query the data provider
    		eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    	}
    	if (eProcessMultilingualUtil == null) {
    		locale = getController().getClientLocale();
            eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider,locale);
    	}
    	// The document from the last onSubmit or onStartPage is reused, so validation sees the
    	// submitted values.
    	if (xmlDoc == null)
    	//Get the step element into xmlDoc
    		xmlDoc = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);
    	
    	FieldUtil fUtil = new FieldUtil();
    	WcmController cont = getController();
    	
    	//Get the Array list of parameters that need to be validated
    	ArrayList ar = (ArrayList)eProcessDataProvider.getClassProperty("validateParams");
    	
    	//If no parameter elements found then return
    	if(ar == null)
    		return true;
    	
    	int sz = ar.size();
    	
    	for(int i=0; i<sz; i++)
    	{
    		String fieldName = (String)ar.get(i);
    		String[] values;
    		Element theParameter;
    		String mode;
    		String type;
    		
    		values = eProcessDataProvider.getParameterValues(xmlDoc, fieldName);
    		//Get the parameter node belonging to field name
    		theParameter=(Element)eProcessDataProvider.getParameterNode(xmlDoc, fieldName);
    		
    		//Get the parameter type and mode attributes
    		type = theParameter.getAttribute("Type");
    		mode = theParameter.getAttribute("Mode");
    		
    		// Output parameters with no values are skipped. Types other than int, float and time
    		// are not checked.
    		if(mode == null || !mode.equals("out") || values != null)
    		{
    			if(WcmString.compare(type, "int") == 0)
    				//Integer parameters
    				fUtil.validateInteger(locale, fieldName,values[0]);
    			else if(WcmString.compare(type, "float") == 0)
    			{
    				//Double parameters
    				String[] str = new String[1];
    				// The normalized double is written back to the step element.
    				str[0] = fUtil.validateDouble(fieldName,values[0],locale);
    				eProcessMultilingualUtil.setParameterValues(xmlDoc, fieldName,str);
    			}
    			else if(WcmString.compare(type, "time") == 0)
    			{
    				//Date parameters
    				String pattern = (String)getModuleProperty("datePattern");
    				String[] str = new String[1];
    				str[0] = fUtil.validateDate(fieldName,values[0],pattern,DateControlUtil.getLocale(cont), DateControlUtil.getTimeZone(cont));
    				
    				// A valid date is stored formatted and removed from the stored list (the class
    				// property itself). Decrementing i and sz keeps the next entry from being
    				// skipped.
    				if(str[0] != null && str[0].length() > 0)
    				{
    					//Store the formatted date value
    					eProcessMultilingualUtil.setParameterValues(xmlDoc,fieldName,str);
    					
    					//No need to check for this parameter the next time panel is re-visited
    					ar.remove(i);
    					i--;
    					sz--;
    				}
    				else if(str[0] != null && str[0].length() == 0)
    					//The date string is blank. Set symbol state to '1'
    					eProcessDataProvider.setParameterState(xmlDoc, fieldName,'1'+"");
    				else
    					//Set symbol state to '2'
    					eProcessDataProvider.setParameterState(xmlDoc, fieldName,'2'+"");
    			}
    		}
    	}
    	
    	ArrayList exceptions = fUtil.getExceptions();
        // Errors open a popup and return false. The list is kept so the remaining fields are
        // checked on the next attempt.
        if (exceptions.size() > 0)
        {
            openExceptionPage(fUtil.getExceptions());        
            return false;
        }
        
        //No need to check for exceptions again
        eProcessDataProvider.setClassProperty("validateParams", null);
        return true;
    }

    /**
    * Opens an information page with all the exceptions that were thrown
    *
    * @param exceptions The exceptions thrown 
    * @throws Exception for any exception
    */
    private void openExceptionPage(ArrayList exceptions) throws Exception
    {
        WcmController cont = eProcessDataProvider.getController();
        WcmDataStore ds = cont.getDataStore();
        // The key is unique per module and window, e.g. "_exceptionsKey.WcmFieldInfoPage.3" for
        // window 3.
        String key = "_exceptionsKey."+getName()+"."+cont.getWindowId();
        ds.setValue(key, exceptions);

        String base = (String)ds.getValue("global.baseUrl");
        // Only the key is encoded. The window ID is appended as is.
        String exURL = base+"/utils/ExceptionPage.jsp" + "?"+
                   "exceptionKey"+"="+WcmEncodingUtil.encodeLabel(key)+"&"+
                   "windowId"+"="+ cont.getWindowId();
        cont.openPopup(exURL, WcmEncodingUtil.getRandomNumber(), 700, 350, true);
    }
    
    /* panel finish event implementation */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	eProcessDataProvider.setStepElementParameters("data");

        // Only processor type 1 saves here and clears the flag, the same type that shows the Apply
        // button.
        if (processorType == 1)
        {
            eProcessDataProvider.doStepElementSave(false);
            stepElementState.setValue("Fields.modified",Boolean.FALSE);
        }
    }
    
    /* Saves the modified field values, defined in interface */
    public void setPageInfo(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// Values are written back only when a field changed.
    	if (isModified()) {
    		//Write the translated field values back to the step element
    		eProcessMultilingualUtil.setStepElementParametersTranslated("data");
    	    stepElementState.setValue("Fields.modified",Boolean.FALSE);
    	}
    }
    
    public boolean isModified() throws Exception
    {
    	if (eProcessDataProvider == null) {
    		//query the data provider
    		eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    	}
    	if (stepElementState == null) {
    		stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
    	}
    	if (eProcessMultilingualUtil == null) {
    		locale = getController().getClientLocale();
            eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider,locale);
    	}
		// A missing flag means not modified.
		Boolean b = (Boolean)stepElementState.getValue("Fields.modified");
        if (b != null)
            return b.booleanValue();
        return false;
    }
    
    public void setIsModified(boolean modified) throws Exception
    {
    	Boolean b = (Boolean)stepElementState.getValue("Fields.modified");
        // The flag stays true until setPageInfo or panelFinish resets it to false.
        if (b == null || !b.booleanValue()) // don't override if modified set
            stepElementState.setValue("Fields.modified", modified);
    }
    
    public boolean isApplyButtonRequired() throws Exception {
        return (processorType == 1);
    }

    public String getFormName()
    {
        return formName;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public Iterator getValidationErrors()
    {
        // No errors are reported through this interface. Validation failures go to the exception
        // popup instead.
        return null;
    }
	
}
