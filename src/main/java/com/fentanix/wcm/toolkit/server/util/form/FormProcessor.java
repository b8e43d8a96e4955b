/*
 * Base form-processing module that links a request's Form to workflow step parameters and to
 * document properties. initialize looks up the authoring, search and process data providers, the
 * shared FormState and the step element state. onStartPage then builds a new Form for each request
 * and stores it in that state. The inbound doMapFormFields overloads skip maps whose direction is
 * out, turn strings into cell values through setCellValue and getCellValues, and mark some cells
 * display-only through modifiers. The outbound doMapParameters and doMapProperties methods skip in
 * maps, turn cell values back into strings and collect per-field errors in exceptions.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.ecm.forms.api.Form;
import com.fentanix.ecm.forms.sources.LocalDataSource;
import com.fentanix.forms.api.datamodel.Data;
import com.fentanix.forms.api.datamodel.DataCell;
import com.fentanix.forms.api.datamodel.DataCellCollection;
import com.fentanix.forms.api.modifiers.ModifierList;
import com.fentanix.forms.api.notifications.Notification;
import com.fentanix.forms.api.pages.PageList;
import com.fentanix.forms.api.parameters.HtmlFormParameters;
import com.fentanix.forms.api.postback.PostbackParameters;
import com.fentanix.forms.api.sources.DataSource;
import com.fentanix.forms.api.sources.DataSourceCollection;
import com.fentanix.forms.api.sources.InlineDataSource;
import com.fentanix.forms.api.sources.InlineToolbarSource;
import com.fentanix.forms.api.sources.SourceFactory;
import com.fentanix.forms.api.templatemodel.Page;
import com.fentanix.forms.api.templatemodel.PageCollection;
import com.fentanix.forms.api.toolbars.ButtonAction;
import com.fentanix.forms.api.toolbars.ButtonActionParameterList;
import com.fentanix.forms.api.toolbars.ButtonIcon;
import com.fentanix.forms.api.toolbars.ButtonText;
import com.fentanix.forms.api.types.ButtonIconType;
import com.fentanix.forms.api.types.CellDataType;
import com.fentanix.forms.api.types.CellEntryType;
import com.fentanix.forms.api.types.FormatStyle;
import com.fentanix.forms.api.types.NotificationLevel;
import com.fentanix.forms.api.types.ToolbarPosition;
import com.fentanix.forms.api.values.DateValue;
import com.fentanix.forms.api.values.TimeValue;
import com.fentanix.forms.api.values.Value;
import com.fentanix.forms.core.AbstractForm;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWParameter;
import filenet.vw.api.VWStepElement;

import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.BaseObject;

public class FormProcessor extends WcmModule
{	
	// messages values
    protected static final WcmString wsTestMode = new WcmString( "server.FormProcessor.TestMode", "This form template is running in test mode. You will not be able to save data." );    	
    /**
     * Localized warning texts, each a message key plus default text that is resolved with
     * toString(locale). createFormNotification picks one of them by a short type string.
     */
    protected static final WcmString wsReadOnly = new WcmString( "server.FormProcessor.ReadOnly", "This form template is running in read-only mode. You will not be able to save data." );    	
    protected static final WcmString wsNoPolicy = new WcmString( "server.FormProcessor.NoPolicy", "This form template is not associated with a form policy. You will not be able to save data." );    	
    protected static final WcmString wsCheckedOut = new WcmString( "server.FormProcessor.CheckedOut", "Someone else has the form data document checked out. You will not be able to save data." );    	
    protected static final WcmString wsPermissions = new WcmString( "server.FormProcessor.Permissions", "You do not have access rights to modify the form data. You will not be able to save data." );    	
    protected static final WcmString wsWorkflow = new WcmString( "server.FormProcessor.Workflow", "The form data document is referenced by a running Task work item. You will not be able to save data." );    	
    protected static final WcmString wsPrivious = new WcmString( "server.FormProcessor.Privious", "You are requesting a superseded version of the form data document. You will not be able to save data." );    	
    protected static final WcmString wsRouter = new WcmString( "server.FormProcessor.Router", "Specify a response value for the Task work item associated with this form template." );    	
	
	// provide access to data providers
    protected WcmAuthoringDataProvider adp = null;
    /**
     * All three providers are filled by initialize. edp can stay null, and then stepElementState
     * stays null too, so the step-element mapping methods need a process data provider to have
     * been found.
     */
    protected WcmSearchDataProvider sdp = null;
    protected WcmEProcessDataProvider edp = null;
	/**
	 * Shared step element state obtained from edp. It supplies the live step element (responses,
	 * name, deadline) and its XML document of parameters, which the mapping methods read and
	 * write.
	 */
	protected WcmStepElementState stepElementState = null;

	// provide references to commonly used objects for derived classes
	protected FormState formState = null;
	/**
	 * Collects cell changes (display-only entry types, choice lists) that createFormParameters
	 * passes on. It starts null and nothing in this class assigns it, yet several mapping methods
	 * call it without a null check, so it must be set before they run.
	 */
	protected ModifierList modifiers = null;
	/**
	 * Passed unchanged to every createHtmlFormParameters call in createFormParameters.
	 */
	protected boolean resizeWindow = true;	
	/**
	 * The four URLs below are only stored by their setters here; they hold toolbar targets for
	 * derived classes.
	 */
	protected String baseUrl = null;
	protected String exitUrl = null;
	protected String attachUrl = null;
	protected String groupUrl = null;

	/**
	 * Extra toolbar URLs keyed by name, filled through addToolbarUrl; a repeated key replaces the
	 * earlier URL.
	 */
	protected Map toolbarUrls = null;
	/**
	 * ToolbarButton settings keyed by button name; configureApplicationButtons reads the "pdf"
	 * entry and getToolbar hands out this same map.
	 */
	protected Map toolbarButtons = null;

	/**
	 * Document properties encode booleans as "1"/"0", while step data fields use "true"/"false".
	 * getCellValues accepts either true form on input, and the two outbound converters each write
	 * their own pair.
	 */
	private static final String PROPERTY_FALSE = "0";
	private static final String PROPERTY_TRUE = "1";
	/**
	 * Boolean texts used for step parameter values by getValuesForParameterMapping.
	 */
	private static final String DATA_FIELD_FALSE = "false";
	private static final String DATA_FIELD_TRUE = "true";
	
	protected Validator validator = null;
	/**
	 * Errors met while mapping cells back to parameters or properties are added here instead of
	 * thrown, so the remaining fields are still processed. Nothing in this class clears the list;
	 * getExceptions returns it to callers.
	 */
	protected ArrayList exceptions = new ArrayList();
    protected Hashtable requestParameters;
	
	/**
	 * Result of the last useRegionRendering call; it stays false until that method runs.
	 */
	protected boolean regionRendering = false;
	
	// constructor
	public FormProcessor()
   {
		// Created in the constructor so that addToolbarUrl and addToolbarButton work even before
		// initialize.
		toolbarUrls = new HashMap();
		toolbarButtons = new HashMap();
    }
    
   /**
    * FormProcessor.getProcessorType() returns the processor type. Derived classes
    * override it; the base implementation has no type and throws.
    *
    * @throws Exception
    */
    public String getProcessorType() throws Exception
    {
        // setPropDescValue builds a window property key from this value, so property mapping
        // through mapPropertiesList needs a subclass that overrides this method.
        throw new WcmException( "server.FormProcessor.NoProcessorType", "Undefined processor type." );
    }
    
	// module initialization
    public void initialize() throws Exception
    {
        // initialize the data providers
        // initialize the form state object
            	    
        adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" );
        // Providers are looked up by fully qualified class name. adp is used by nearly every later
        // call, including FormState lookup, object store id translation and property reads.
        sdp = (WcmSearchDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" );
        edp = (WcmEProcessDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" );
        // The step element state is only created when a process data provider exists.
        if( edp != null )
        {
            stepElementState = WcmStepElementState.getGlobalInstance(edp);
        }
        // The same global FormState is fetched again with adp by createLocalTemplateSource,
        // createInlineDataSource, createLocalDataSource and getDisplayDate, so all of them share
        // this instance.
        this.formState = FormState.getGlobalInstance( adp );   
        
    }

	// determine if we need to create a new form session
    public void onStartPage( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
		// create new form for this request: one kept from a postback (a refused value, Attachments) was made
		// for that request's context, and hands on only the values posted in it
		Form form = FormFactory.createForm( request, response, getController() );
		// The earlier form's data sources are copied onto the new form before setForm replaces the
		// earlier form in the state. Swapping these two steps would copy the new form's sources
		// onto itself and lose the carried-over values.
		if( this.formState.getForm() != null )
			((AbstractForm) form).setDataSources( ((AbstractForm) this.formState.getForm()).getDataSources() );
		formState.setForm( form );
			
		// get default locale for form
		if( this.locale == null )
		{
			// The locale is set only while it is null, so the client locale of the first request
			// stays in effect afterwards.
			this.locale = getController().getClientLocale();
		}
	}

	// allow derived classes to override handling of request parameters to a page
    public boolean startPage( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
    	// The base class handles no request parameters and reports false; derived classes return
    	// their own result.
    	return false;
    }
    
    public void finishPage( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
    }    

    /**
     * Reflects the last useRegionRendering call; false until that method has run.
     */
    public boolean getRenderRegion()
    {
    	return this.regionRendering;
    }
    
    public ArrayList getExceptions()
    {
    	return this.exceptions;
    }

	// allow derived classes to override page rendering to the response stream
    public void render( Writer oWriter ) throws Exception
    {
    }    
    
	// allow derived classes to override the layout of the form
    public PageSize getPageSize() throws Exception
    {
    	// No page layout by default; derived classes supply one.
    	return null;
    }
    
	// allow derived classes to perform save from within a panel
    public void panelSave( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
    }
	// allow derived classes to perform validation from within a panel
    public boolean panelValidate() throws Exception
    {
    	// Panel validation passes by default.
    	return true;
    }    
    
    public void panelFinish( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {
    }    
    
    /**
     * Use this method to create the template source for the data document class
     * and keep it in the form state, unless one already exists there.
     * @param objectStoreName The object store name
     * @param className The class name
     * @throws Exception
     * @see FormData     
     */
    public void createLocalTemplateSource(String objectStoreName, String className) throws Exception
    {
        // Templates are cached in the global form state under "store.class"; for store "OS1" and
        // class "Invoice" the key is "OS1.Invoice". When that key already holds a template,
        // nothing is created.
        FormState tmp_formState = FormState.getGlobalInstance( adp ); 
        if (tmp_formState.getFormTemplate(objectStoreName + "." + className) == null)
        {
            Form form = tmp_formState.getForm();
            if( form == null )
            {
                throw new WcmException( "server.FormProcessor.NoForm", " No Form object created." );
            }
            // The template source is built against the current form, and the object store name is
            // turned into its id through adp.
            FormTemplate formTemplate = new FormTemplate(form);
            formTemplate.createTemplateSource(this.adp.getObjectStoreId(objectStoreName), className);
            tmp_formState.setFormTemplate(objectStoreName + "." + className, formTemplate);
        }        
    }
    
    /**
     * Use this method to create an InlineDataSource and add it to the form datasources. 
     * @return The InlineDataSource
     * @throws Exception
     */
    public InlineDataSource createInlineDataSource() throws Exception
    {
        InlineDataSource datasource = null;
        // this.formState is replaced by the global instance here, so later calls on this processor
        // use that same instance.
        this.formState = FormState.getGlobalInstance( adp );          		
    	AbstractForm form = formState.getForm();
    	if( form == null )
    	{
    		throw new WcmException( "server.FormProcessor.NoForm", " No Form object created." );
    	}
    	SourceFactory sf = form.getSourceFactory();
    	// The source comes from the form's own factory and is appended to the form, so
    	// getInlineDataSource finds it later if no other inline source comes first.
    	datasource = sf.createInlineDataSource();
    	form.appendDataSource(datasource);
    	return datasource;
    }    
    
    /**
     * Use this method to create the LocalDataSource holding the form data, when the
     * form state has no form data yet. 
     * @param objectStoreName The object store name
     * @param className The classname
     * @return The LocalDataSource, or null if none was created
     * @throws Exception
     * @see FormData     
     */
    public LocalDataSource createLocalDataSource(String objectStoreName, String className) throws Exception
    {
        LocalDataSource datasource = null;
        
        // Missing arguments return null without touching the form state.
        if( objectStoreName == null || className == null )
            return null;
            
        this.formState = FormState.getGlobalInstance( adp ); 
        // When the form state already holds form data, nothing is created and null is returned.
        // Callers therefore get null both here and for null arguments.
        if (this.formState.getFormData() == null)
        {		        		
    		Form form = formState.getForm();
        	if( form == null )
        	{
        		throw new WcmException( "server.FormProcessor.NoForm", " No Form object created." );
        	}
            FormData formData = new FormData(form);
            // The double cast is unchecked at compile time; a data source that is not a
            // LocalDataSource fails at run time with ClassCastException.
            datasource = (LocalDataSource)(Object)formData.createDataSource(adp.getObjectStoreId(objectStoreName), className);
            // Once the form data is stored, the form is marked as an existing form.
            formState.setFormData( formData ); 
            ((AbstractForm)form).setFormState(com.fentanix.forms.api.types.FormState.ExistingForm);
        }        
        return datasource;
    }    

    /**
     * Use this method to locate the InlineDataSource connected to the form object.
     * @return InlineDataSource
     * @throws Exception
     */
    public InlineDataSource getInlineDataSource() throws Exception
    {
        InlineDataSource myDatasource = null;
        // Returns the first InlineDataSource in collection order, or null when the form has no
        // data sources or none of that kind.
        AbstractForm form = formState.getForm();
    	if( form == null )
    	{
    		throw new WcmException( "server.FormProcessor.NoForm", " No Form object created." );
    	}
        DataSourceCollection dataSources = form.getDataSources();          
    	if(dataSources != null)
    	{
            for (int i=0; i<dataSources.count(); i++)
            {
                DataSource dataSource = dataSources.get(i);
                if( dataSource instanceof InlineDataSource)
                {
                    myDatasource = (InlineDataSource)dataSource;                    
                    break;
                }          
            }
    	}
    	return myDatasource;    	
    }      
                
    /**
     * Use this method to locate the LocalDataSource connected to the form object
     * @return The LocalDataSource
     * @throws Exception
     */
    public LocalDataSource getLocalDataSource() throws Exception
    {
        LocalDataSource myDatasource = null;
        // Returns the first LocalDataSource in collection order, or null when the form has no data
        // sources or none of that kind.
        AbstractForm form = formState.getForm();
    	if( form == null )
    	{
    		throw new WcmException( "server.FormProcessor.NoForm", " No Form object created." );
    	}
        DataSourceCollection dataSources = form.getDataSources();          
    	if(dataSources != null)
    	{
            for (int i=0; i<dataSources.count(); i++)
            {
                DataSource dataSource = dataSources.get(i);
                
                if((Object)dataSource instanceof LocalDataSource)
                {
                    myDatasource = (LocalDataSource)(Object)dataSource;
                    
                    break;
                }          
            }
    	}
    	return myDatasource;    	
    }      
    
    /**
     * Map step data element parameters to form fields.
     * 
     * @param policy
     * @throws Exception
     */
	public void doMapFormFields(WorkflowPolicy policy) throws Exception
	{
		// Fills the current form's cells from the current step element, reading its parameters
		// from the step element XML. It needs stepElementState, a form in the form state and a
		// non-null modifiers.
		Data data = (Data)((AbstractForm) formState.getForm()).getData();
		VWStepElement stepElement = stepElementState.getVWStepElement();
		Document stepElementXML = stepElementState.getStepElementXML();

		Node parameterMap = null;
		// Every Parameter node of the step; each map later finds its parameter here by the Name
		// attribute.
		ArrayList parameters = XMLNodeUtil.getSelectNodeList(stepElementXML.getDocumentElement(), "StepElement/Parameters/Parameter");
		
		Node mapItem = null;
		Node fieldElement = null;
		Node parameterElement = null;
		String fieldName = null;
		String fieldSymname = null;
		String fieldType = null;
		String mapDirection = null;
		String[] values = null;

		// Each map item has a direction, a parameter (name, type) and a field (symname, type);
		// items with no parameter child are passed over.
		ArrayList maps = policy.getStepFormMapList(formState.getStepReference());
		int mapCount = maps.size();
		for (int i = 0; i < mapCount; i++)
		{
			mapItem = (Node)maps.get(i);
			parameterElement = XMLNodeUtil.getChildNode( mapItem, "parameter");
			if( parameterElement != null )
			{
				// veto mapping an "out" direction parameter to field
				mapDirection = XMLNodeUtil.getChildNodeText( mapItem, "direction");
				// The direction is compared with ParameterRef.TYPE_OUT ignoring case, so
				// outbound-only maps never write into the form.
				if (mapDirection.equalsIgnoreCase(ParameterRef.TYPE_OUT))
                                {
				    continue;
				}					
				fieldName = XMLNodeUtil.getChildNodeText(parameterElement, "name" );
				
				fieldElement = XMLNodeUtil.getChildNode( mapItem, "field");
				fieldSymname = XMLNodeUtil.getChildNodeText(fieldElement, "symname" );
				fieldType = XMLNodeUtil.getChildNodeText(fieldElement, "type" );

				// offer the step responses as the choice list of the responses field
				if (fieldName.equals("F_Responses"))
				{
				    // The step's responses become a choice list named "F_Responses.ChoicesId" and
				    // the field's cell is bound to it. When the step has no responses, the choice
				    // list is left as it was.
				    String[] choices = stepElement.getStepResponses();
					if (choices != null)
					{
					    modifiers.modifyChoiceList("F_Responses.ChoicesId", choices);
					    modifiers.modifyCellChoiceListName(fieldSymname, "F_Responses.ChoicesId");
					}
				}
				  
				// Looked up by the field's symbolic name; every branch below writes into this
				// cell.
				DataCell fieldCell = data.getCells().find(fieldSymname);
				if (fieldName.equals("F_Responses"))
				{
					// With no selected response the cell is cleared, so a value from an earlier
					// load does not remain.
					String response = stepElement.getSelectedResponse();
					if( response != null )
					{

					  Value responseValue = new Value(response);		
					  fieldCell.setValue(responseValue);
					}
					else
					{
					  fieldCell.clear();							
					}	
				}
				else if (fieldName.equals("F_StepName"))
				{
					Value valueStepName = new Value(stepElement.getStepName());
					fieldCell.setValue(valueStepName);
				} 	

                else if (fieldName.equals("F_StepDescription"))
                {
                    Value valueStepDescription = new Value(stepElement.getStepDescription());
                    fieldCell.setValue(valueStepDescription);
                } 
                
				else if (fieldName.equals("F_Deadline"))
				{
				    // A null deadline leaves the cell unchanged, unlike the responses branch,
				    // which clears it; the reminder branch below behaves the same way.
				    Date deadline = stepElement.getDeadline();
				    if (deadline != null)
				    {
				        // A Date field gets a DateValue; any other field type gets the date
				        // formatted as text with time through getDisplayDate.
				        Value valueSystemCell = getSystemCellValue(fieldSymname, fieldType, deadline);
				        fieldCell.setValue(valueSystemCell);
				    }
				}  
				else if (fieldName.equals("F_Reminder"))
				{
				    Date reminder = stepElement.getReminder();
				    if (reminder != null)
				    {
				        Value valueSystemCell = getSystemCellValue(fieldSymname, fieldType, reminder);
				        fieldCell.setValue(valueSystemCell);
				    }
				}  
				
				else
				{
					// getParameterValues returns null both for a missing parameter and for one
					// without non-empty values, and either case clears the cell.
					parameterMap = XMLNodeUtil.getChildNodeWithAttrValue( parameters, "Name", fieldName );
					values = getParameterValues( parameterMap );
					if (values != null)
					{
						// The field type comes from the map's field and the mode type from the
						// map's parameter; getCellValues uses both to pick a conversion.
						setCellValue(fieldCell, fieldSymname, fieldType, XMLNodeUtil.getChildNodeText(parameterElement, "type"), values);
					}
					else
					{
						setCellValue(fieldCell, fieldSymname, null, null, null);
					}
				}

                if( fieldName.equals("F_Subject") )
                {
                    // the Cell representing F_Subject is displayOnly, unless it is workflow launching
                    StepRef stepRef = formState.getStepReference();
                    // The subject stays editable only on the launch step, where stepId is "0" and
                    // sheetName is "Workflow". For stepId "3" on sheet "Workflow" the first test
                    // is true, so the cell becomes display-only.
                    if( !(stepRef.stepId).equals("0") || !(stepRef.sheetName).equals("Workflow") )
                    {
                        modifiers.modifyCellEntryType(fieldSymname, CellEntryType.DisplayOnly);
                    }
                }
                else
                {
                	// The special-field branches above do not look up the parameter, so it is
                	// found here when still null.
                	if( parameterMap == null )
                		parameterMap = XMLNodeUtil.getChildNodeWithAttrValue( parameters, "Name", fieldName );
                	
                	// parameters in "in" mode cannot be written back, so their fields are displayOnly
                	if( parameterMap != null )
                	{
                        // The Mode value is read from the attribute's first child text and
                        // compared with "in" case-sensitively, unlike the direction test.
                        Node attr = parameterMap.getAttributes().getNamedItem("Mode");
                        String mode = attr.getFirstChild().getNodeValue();
                        if( (mode != null) && (mode.equals("in")) )
                        {	                		
                		modifiers.modifyCellEntryType(fieldSymname, CellEntryType.DisplayOnly);
                        }
                	}
                }
			}
            // Reset for every map, so the lookup before the Mode check never reuses the node found
            // for the previous map.
            parameterMap = null;
		}
	}

	/*
	 * Utility method to set form fields from parameter values.
	 * e-workflow form template
	 */
    public void doMapFormFields( WorkflowPolicy policy, Data data, StepRef stepReference, VWStepElement stepElement, Document elementXML ) throws Exception
    {
        // Same inbound mapping as the overload above, but with the data, step reference, step
        // element and XML given explicitly. It never touches modifiers, so it sets no choice lists
        // and marks no cells display-only.
        Node parameterMap = null;
        
        ArrayList maps = policy.getStepFormMapList( stepReference );
        ArrayList parameters = XMLNodeUtil.getSelectNodeList(elementXML.getDocumentElement(), "StepElement/Parameters/Parameter");
        
        Node mapItem = null;
        Node fieldElement = null;
        Node parameterElement = null;
        String fieldName = null;
        String fieldSymname = null;
        String fieldType = null;
        String mapDirection = null;
        String[] values = null;
                
        int mapCount = maps.size();
        for (int i = 0; i < mapCount; i++)
        {
        	mapItem = (Node)maps.get(i);
        	parameterElement = XMLNodeUtil.getChildNode( mapItem, "parameter");
        	if( parameterElement != null )
        	{
        		// veto mapping an "out" direction parameter to field
        		mapDirection = XMLNodeUtil.getChildNodeText(mapItem, "direction" );
        		// Outbound-only maps are skipped, as in the overload above.
        		if (mapDirection.equalsIgnoreCase(ParameterRef.TYPE_OUT))
        		{
        			continue;
        		}					
        		fieldName = XMLNodeUtil.getChildNodeText( parameterElement, "name");
				
        		fieldElement = XMLNodeUtil.getChildNode( mapItem, "field");
        		fieldSymname = XMLNodeUtil.getChildNodeText( fieldElement, "symname");
        		fieldType = XMLNodeUtil.getChildNodeText( fieldElement, "type");

        		// The special fields below follow the same rules as the overload above: responses
        		// are cleared when unset, and deadline and reminder are left unchanged when null.
        		DataCell fieldCell = data.getCells().find(fieldSymname);
				if (fieldName.equals("F_Responses"))
				{							  
					String response = stepElement.getSelectedResponse();
					if( response != null )
					{

						Value responseValue = new Value(response);		
						fieldCell.setValue(responseValue);
					}
					else
					{
						fieldCell.clear();							
					}	
				}
        		else if (fieldName.equals("F_StepName"))
        		{
        			Value valueStepName = new Value(stepElement.getStepName());
        			fieldCell.setValue(valueStepName);
        		} 
				else if (fieldName.equals("F_StepDescription"))
				{
					Value valueStepDescription = new Value(stepElement.getStepDescription());
					fieldCell.setValue(valueStepDescription);
				} 
				else if (fieldName.equals("F_Deadline"))
				{
				    Date deadline = stepElement.getDeadline();
				    if (deadline != null)
				    {
				        Value valueSystemCell = getSystemCellValue(fieldSymname, fieldType, deadline);
				        fieldCell.setValue(valueSystemCell);
				    }
				}  
				else if (fieldName.equals("F_Reminder"))
				{
				    Date reminder = stepElement.getReminder();
				    if (reminder != null)
				    {
				        Value valueSystemCell = getSystemCellValue(fieldSymname, fieldType, reminder);
				        fieldCell.setValue(valueSystemCell);
				    }
				}  
        		else
        		{
        			// Plain parameters are found by Name attribute and cleared when no values are
        			// present.
        			parameterMap = XMLNodeUtil.getChildNodeWithAttrValue( parameters, "Name", fieldName );
        			values = getParameterValues( parameterMap );
        			if (values != null)
        			{
        				setCellValue(fieldCell, fieldSymname, fieldType, XMLNodeUtil.getChildNodeText( parameterElement, "type"), values);
        			}
        			else
        			{
        				setCellValue(fieldCell, fieldSymname, null, null, null);
        			}
        		}
        	}
        	// Cleared for each map, mirroring the overload above.
        	parameterMap = null;
        }
    }

    /*
     * Utility method to get the text values of the Values/Value children of a
     * step element parameter node. Returns null for a missing node or no values.
     */
    public String[] getParameterValues( Node node ) throws Exception
    {
        // A missing parameter node yields null.
        if (node == null)
        {
            return null;
        }
	    // Only Value elements with a text first child are kept. Three Value elements where one is
	    // empty give a two-element array, and when none has text the result is null rather than an
	    // empty array.
	    ArrayList values = XMLNodeUtil.getSelectNodeList(node, "Values/Value");
	    int count = values.size();
	    String[] returnValue = null;
	    if (count > 0)
	    {
	        Vector valueVector = new Vector();	        
	        for (int j=0; j<count; j++)
	        {
	            Node value = ((Node)values.get(j)).getFirstChild();
	            if (value != null)
	            {
		            String item = value.getNodeValue();
	                if (item != null)
	                {
	                    valueVector.addElement(item);
	                }
	            }
	        }
	        count = valueVector.size();
	        if (count > 0)
	        {
	            returnValue = new String[count];
	            valueVector.copyInto(returnValue);
	        }
	    }
	    return returnValue;
    }
    
	/*
	 * Utility method to set the choice list of the field mapped to the F_Responses parameter.
	 * e-workflow form template
	 */
    public void doMapFormFieldResponses( WorkflowPolicy policy ) throws Exception
    {
		// The node found for F_Responses is used through its parent, which is read as the map item
		// holding direction and field/symname.
		Node mapItem = policy.getStepFormMapParameter( formState.getStepReference(), "F_Responses");
		if( mapItem != null )
		{
			Node parentItem = mapItem.getParentNode();
			// check the direction
			String item = XMLNodeUtil.getChildNodeText(parentItem, "direction");
			// An out-direction map gets no choice list.
			if (item.equalsIgnoreCase(ParameterRef.TYPE_OUT))
			{
			    return;
			}
			Node fieldElement = XMLNodeUtil.getSelectNode(parentItem, "field/symname");
			if (fieldElement != null)
			{
			    String fieldSymname = XMLNodeUtil.getNodeText( fieldElement );
			    // Builds the same "F_Responses.ChoicesId" choice list as the first doMapFormFields
			    // overload; nothing changes when the step has no responses.
			    String[] choices = stepElementState.getVWStepElement().getStepResponses();
			    if (choices != null)
			    {
				    this.modifiers.modifyChoiceList( "F_Responses.ChoicesId", choices );				    
				    this.modifiers.modifyCellChoiceListName(fieldSymname, "F_Responses.ChoicesId");			    
			    }
			}
		}
    }
    
    /**
     * Map doc data source properties to form fields.
     * @param policy
     * @param entryTemplate
     * @throws Exception
     */
    public void doMapFormFields( DocumentPolicy policy, WcmEntryTemplate entryTemplate ) throws Exception
    {
    	// Without an entry template there are no property descriptions, so nothing is mapped.
    	if( entryTemplate == null )
    		return;
        // call worker to do mapping    	
        ArrayList maps = policy.getEntryMapList();                       
    	// A null data argument makes the worker use the current form's data.
    	mapFormFieldsList(maps, entryTemplate, null);    	
    }

    /**
     * Map doc data source properties to form fields.
     * @param policy
     * @param entryTemplate
     * @param data
     * @throws Exception
     */
    public void doMapFormFields( DocumentPolicy policy, WcmEntryTemplate entryTemplate, Data data ) throws Exception
    {
    	if( entryTemplate == null )
    		return;
        // call worker to do mapping    	
        ArrayList maps = policy.getEntryMapList();                       
    	// Maps the document policy's entry maps into the supplied data, or into the form data when
    	// data is null.
    	mapFormFieldsList(maps, entryTemplate, data);    	
    }

    /**
     * Map step data source properties to form fields.
     * @param policy
     * @param entryTemplate
     * @throws Exception
     */
    public void doMapFormFields( WorkflowPolicy policy, WcmEntryTemplate entryTemplate ) throws Exception
    {
    	if( entryTemplate == null )
    		return;

        // call worker to do mapping    	
        ArrayList maps = policy.getStepEntryMapList(formState.getStepReference());
    	// Uses the entry maps of the step held in the form state.
    	mapFormFieldsList(maps, entryTemplate, null);    	
    }

    /**
     * Map step data source properties to form fields.
     * @param policy
     * @param entryTemplate
     * @param data
     * @throws Exception
     */
    public void doMapFormFields( WorkflowPolicy policy, WcmEntryTemplate entryTemplate, Data data ) throws Exception
    {
    	if( entryTemplate == null )
    		return;
        // call worker to do mapping    	
        ArrayList maps = policy.getStepEntryMapList(formState.getStepReference());
    	// As above, but writes into the supplied data.
    	mapFormFieldsList(maps, entryTemplate, data);    	
    }

    /**
     * Map step data source properties to form fields.
     * @param policy
     * @param entryTemplate
     * @param data
     * @param stepReference
     * @throws Exception
     */
    public void doMapFormFields( WorkflowPolicy policy, WcmEntryTemplate entryTemplate, Data data, StepRef stepReference) throws Exception
    {
    	if( entryTemplate == null )
    		return;
        // call worker to do mapping    	
        ArrayList maps = policy.getStepEntryMapList(stepReference);
    	// Uses the entry maps of the given step instead of the one in the form state.
    	mapFormFieldsList(maps, entryTemplate, data);    	
    }

    /**
     * Worker method for mapping data source properties to form fields.
     * @param maps
     * @param entryTemplate
     * @param suppliedData
     * @throws Exception
     */
    private void mapFormFieldsList(ArrayList maps, WcmEntryTemplate entryTemplate, Data suppliedData) throws Exception
    {    	
        // Fills cells from the entry template's property descriptions rather than from a stored
        // document.
        Node propertyElement = null;
        Node fieldElement = null;
        Node propDescElement = null;
        String mapDirection = null;
        String[] dsValues = null;
        Data data = null;
        // Callers pass null to target the current form's data.
        if (suppliedData == null)
        {
            data = (Data)((AbstractForm) formState.getForm()).getData();        	
        }
        else
        {
            data = suppliedData;
        }
        // get property descriptions data set	
        ArrayList propDescriptions = entryTemplate.getPropDescsList();
            	
        // Each property map item has a direction, a property (symname, datatype) and a field
        // (symname, type); items with no property child are passed over.
        int mapCount = maps.size();        
        for (int i = 0; i < mapCount; i++)
        {
        	Node mapItem = (Node)maps.get(i);
            propertyElement = XMLNodeUtil.getChildNode(mapItem, "property");
            if( propertyElement != null )
            {
                // veto mapping an "out" direction ds property to field            	
                mapDirection = XMLNodeUtil.getChildNodeText(mapItem, "direction" );
                // Out-direction property maps are skipped here, just as parameter maps are skipped
                // in the step mapping.
                if (mapDirection.equalsIgnoreCase(PropertyRef.TYPE_OUT))
                {
                    continue;
                }					
                String symname = XMLNodeUtil.getChildNodeText(propertyElement, "symname" );
                // The description is matched on its symname child among all descriptions of the
                // entry template.
                propDescElement = XMLNodeUtil.getChildNodeWithValue( propDescriptions, "symname", symname );
                fieldElement = XMLNodeUtil.getChildNode(mapItem, "field");
                String symfield = XMLNodeUtil.getChildNodeText(fieldElement, "symname" );
                DataCell dataCell = data.getCells().find(symfield);
                // A null result from the template clears the cell in the else branch below.
                dsValues = entryTemplate.getPropDescValue((Element)propDescElement);
                if (dsValues != null)
                {
                    // The field type comes from the map's field and the mode type from the
                    // property datatype translated by DocumentUtil.getPropertyDataType.
                    setCellValue(dataCell, symfield, XMLNodeUtil.getChildNodeText(fieldElement, "type"), DocumentUtil.getPropertyDataType(XMLNodeUtil.getChildNodeText( propertyElement, "datatype" ) ), dsValues);
                }
                else
                {
                    // clear existing values in field
                    setCellValue(dataCell, symfield, null, null, null);    
                }
                // are the properties readonly
                String readonly = XMLNodeUtil.getChildNodeText(propDescElement, "isreadonly");
                // Only isreadonly "1" makes the cell display-only here; unlike the document
                // variant below, setability is not consulted.
                if (readonly != null && readonly.equals("1"))
                {
                	this.modifiers.modifyCellEntryType(symfield, CellEntryType.DisplayOnly);
                }
            }
        }
    }

    /**
     * Map document data's properties to form fields.
     * @param policy
     * @param entryTemplate
     * @param objectStoreName
     * @param objectId
     * @throws Exception
     */
    public void doMapFormFields( WorkflowPolicy policy, WcmEntryTemplate entryTemplate, String objectStoreName, String objectId ) throws Exception
    {
        // Reads the document's properties from the store on each call and maps them with the
        // current step's entry maps.
        Document droot = adp.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, true);    
        ArrayList maps = policy.getStepEntryMapList(formState.getStepReference());
        
        mapFormFieldsList(droot, maps, entryTemplate, null);
    }
    
    /**
     * Map document data's properties to form fields.
     * @param policy
     * @param entryTemplate
     * @param data
     * @param droot
     * @param objectStoreName
     * @param objectId
     * @param stepReference
     * @throws Exception
     */
    public void doMapFormFields( WorkflowPolicy policy, WcmEntryTemplate entryTemplate, Data data, Document droot, String objectStoreName, String objectId, StepRef stepReference ) throws Exception
    {
    	// Properties are fetched only when the caller passes no document, so one fetched document
    	// can serve several calls.
    	if( droot == null )
    		droot = adp.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, true);            
        ArrayList maps = policy.getStepEntryMapList(stepReference);
    	mapFormFieldsList(droot, maps, entryTemplate, data);    	
    }
    
    /**
     * Map document data's properties to form fields.
     * @param policy
     * @param entryTemplate
     * @param objectStoreName
     * @param objectId
     * @throws Exception
     */
    public void doMapFormFields( DocumentPolicy policy, WcmEntryTemplate entryTemplate, String objectStoreName, String objectId) throws Exception
    {
    	// A null entry template maps nothing, even though document properties would be available.
    	if( entryTemplate == null )
    		return;
        // Fetches the document properties and maps them with the policy's entry maps into the form
        // data.
        Document droot = adp.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, true);            
        ArrayList maps = policy.getEntryMapList();
    	mapFormFieldsList(droot, maps, entryTemplate, null);    	
    }
    
    /**
     * Map document data's properties to form fields.
     * @param policy
     * @param entryTemplate
     * @param data
     * @param droot
     * @param objectStoreName
     * @param objectId
     * @throws Exception
     */
    public void doMapFormFields( DocumentPolicy policy, WcmEntryTemplate entryTemplate, Data data, Document droot, String objectStoreName, String objectId) throws Exception
    {
    	// Fetches only when no document was passed in, as in the workflow overload.
    	if( droot == null )
    		droot = adp.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, true);            
        ArrayList maps = policy.getEntryMapList();
    	mapFormFieldsList(droot, maps, entryTemplate, data);    	
    }
    
    /**
     * Worker method for mapping document properties to form fields.
     * @param droot
     * @param maps
     * @param entryTemplate
     * @param suppliedData
     * @throws Exception
     */
    private void mapFormFieldsList(Document droot, ArrayList maps, WcmEntryTemplate entryTemplate, Data suppliedData) throws Exception
    {    	
    	// Every property node of the fetched document; each map finds its property here by
    	// symname.
    	ArrayList dsSet = XMLNodeUtil.getSelectNodeList(droot.getDocumentElement(), "objectset/document/properties/property");
    	Node propertyElement = null;
        Node fieldElement = null;
        Node propDescElement = null;
        Node dsProperty = null;
        Node propElement = null;
        Node propElementSub = null;
        // supports single and multi-value properties
        ArrayList subValues = null;
        
        String mapDirection = null;
        Data data = null;

		// Null data means the current form's data is the target.
		if (suppliedData == null)
        {
            data = (Data)((AbstractForm) formState.getForm()).getData();        	
        }
        else
        {
            data = suppliedData;
        }
        // get property descriptions data set	
        ArrayList propDescriptions = entryTemplate.getPropDescsList();

        
        int mapCount = maps.size();        
        for (int i = 0; i < mapCount; i++)
        {
        	Node mapItem = (Node)maps.get(i);
            propertyElement = XMLNodeUtil.getChildNode(mapItem, "property");
            if( propertyElement != null )
            {
                // veto mapping an "out" direction ds property to field            	
                mapDirection = XMLNodeUtil.getChildNodeText(mapItem, "direction" );
                // Out-direction maps are skipped.
                if (mapDirection.equalsIgnoreCase(PropertyRef.TYPE_OUT))
                {
                    continue;
                }					

                String symname = XMLNodeUtil.getChildNodeText(propertyElement, "symname" );
                
                // see if the document has this property
                dsProperty = XMLNodeUtil.getChildNodeWithValue(dsSet, "symname", symname);                
                // When the document lacks the property, the map is skipped and the cell keeps its
                // value, whereas the description-based worker clears it.
                if( dsProperty != null )
                {
                    String[] values = null;
                    // A single value child gives a one-element array; a values container gives one
                    // entry per value child, so two children give a two-element array. When
                    // neither is present, values stays null and the cell is cleared.
                    propElement = XMLNodeUtil.getChildNode(dsProperty, "value");
                	if (propElement != null)
                	{
                		values = new String[1];
                		values[0] = XMLNodeUtil.getNodeText( propElement );
                	}
                	else
                	{
                	propElement = XMLNodeUtil.getChildNode(dsProperty, "values");
                	if( propElement != null )
                	{                		
                		// multi-value
                        subValues = XMLNodeUtil.getSelectNodeList(propElement, "value");                        
                        int count = subValues.size();
                        values = new String[count];
                        for( int index = 0; index < count; index++ )
                        {
                            propElementSub = (Node)subValues.get(index);
                            values[index] = XMLNodeUtil.getNodeText( propElementSub );
                        }
                    	}
                	}
                    fieldElement = XMLNodeUtil.getChildNode(mapItem, "field");
                    String symfield = XMLNodeUtil.getChildNodeText(fieldElement, "symname" );
                    // The target cell is found by the field's symbolic name in the chosen data.
                    DataCell dataCell = data.getCells().find(symfield);
                	if (values != null)
                	{
                		// The field type and the translated property datatype select the
                		// conversion in getCellValues.
                		setCellValue(dataCell, symfield, XMLNodeUtil.getChildNodeText(fieldElement, "type"), DocumentUtil.getPropertyDataType(XMLNodeUtil.getChildNodeText(propertyElement, "datatype" ) ), values);
                	}
                	else
                	{
                	    // clear existing values in field
                		setCellValue(dataCell, symfield, null, null, null);    
                	}
                	// are the properties readonly
                	String readonly = null;
                	// The description is looked up only for the read-only checks. When isreadonly
                	// is not "1", a setability of "2" or "3" also makes the cell display-only.
                	propDescElement = XMLNodeUtil.getChildNodeWithValue( propDescriptions, "symname", symname );
                	readonly = XMLNodeUtil.getChildNodeText(propDescElement, "isreadonly");
                	if (readonly != null && readonly.equals("1"))
                	{
                		this.modifiers.modifyCellEntryType(symfield, CellEntryType.DisplayOnly);
                	}
                	else
                	{
                		// determine if we can make the cells writable
                		readonly = XMLNodeUtil.getChildNodeText(propDescElement, "setability");
                		if( readonly != null && (readonly.equals("2") || readonly.equals("3")))
                		{
                			this.modifiers.modifyCellEntryType(symfield, CellEntryType.DisplayOnly);
                		}
                	}
                }
            }
        }
    }

    /**
     * Copies each request cell's value into the cell with the same symbolic name; request cells
     * with no match in the target are ignored.
     */
    public void doMapRequestData(Data requestData, Data suppliedData) throws Exception
	{
        // data passed in via the URL is copied to the form's data document
    	Data data = null;
		// Null supplied data means the current form's data is the target.
		if (suppliedData == null)
        {
            data = (Data)((AbstractForm) formState.getForm()).getData();        	
        }
        else
        {
            data = suppliedData;
        }
        DataCell targetCell = null;
        DataCell sourceCell = null;
        
        // With no cells in the request data, nothing is copied.
        DataCellCollection cells = requestData.getCells();
        if (cells != null)
        {
        	int cellCount = cells.count();
        	String cellName = null;
        	for (int i=0; i < cellCount; i++)
        	{
        		sourceCell = cells.get(i);
        		cellName = sourceCell.getSymbolicName();
        		targetCell = data.getCells().find(cellName);
        		if (targetCell != null)
        		{
        			// The value is assigned as the request cell holds it, with no type conversion.
        			targetCell.setValue(sourceCell.getValue());
        		}
        	}
        }
	}

    public void checkUrlParametersForInitialData(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A separate form is built only to parse the request; data sources given as URL parameters
		// are loaded into it and its data is copied into the current form.
		AbstractForm checkform = FormFactory.createForm( request, response, getController() );
		DataSourceCollection datasourceCollection = checkform.getRequestParser().getDataSources();
		// When the request carries no data sources, nothing is copied.
		if( datasourceCollection != null )
		{
			// run ".SetDataSources" command
			checkform.setDataSources(datasourceCollection);			
			// copy data from collection into form real data
			this.doMapRequestData(checkform.getData(), null);
		}
	}
    
	/**
	 * Non-null values are converted with getCellValues. A multi-value cell gets all of them, while
	 * a single-value cell gets only the first, so ["a","b"] puts "a" into a single cell. Null
	 * values clear the cell when it exists.
	 */
	protected void setCellValue( DataCell dataCell, String symfield, String fieldType, String modeType, String[] values ) throws Exception
	{
    	if (values != null)
    	{
    		// Conversion errors are thrown from getCellValues as WcmException and are not caught
    		// here.
    		Value[] cellValues = getCellValues(symfield, fieldType, modeType, values);
    		if (dataCell.getTemplateCell().isMultiValue())
    		{
    			dataCell.setValues(cellValues);
    		}
    		else
    		{
    			dataCell.setValue(cellValues[0]);
    		}
    	}
    	else
    	{
    	    // The clearing path checks for a missing cell before calling clear.
    	    if (dataCell != null)
    	    {
    	        dataCell.clear();
    	    }
    	}
	}

	protected void doMapParameters(WorkflowPolicy policy, FormData formData) throws Exception
	{
		// Writes form cell values back to step parameters, finding map parts through namespaced
		// XPath.
		Document elementXML = stepElementState.getStepElementXML();
		
		// namespace context node for the wcm prefix used in the XPath expressions
		Element docElementNode = policy.getDocumentElement().createElement("ns");
		// The wcm prefix is declared on an element created from the policy document, and
		// WcmXPathUtil uses that element as the namespace context for the paths below. The element
		// is not appended anywhere.
		docElementNode.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
        String parameterPath = "wcm:parameter/wcm:name";
        String fieldSymnamePath = "wcm:field/wcm:symname";
		String mapDirection = null;
		String parameterName = null;
		String parameterType = null;
		
		boolean foundResponse = false;
		
		// retrieve the form maps of the current step
        NodeList maps = policy.getStepFormMaps(formState.getStepReference());
        // Form maps of the step held in the form state, as a DOM node list.
        int mapCount = maps.getLength();        
        Data data = (Data)formData.getData();
        DataCellCollection cells = data.getCells();
        DataCell fieldCell = null;
        int index = 0;
        String fieldSymname = null;
        Node mapItem = null;
        Node fieldElement = null;           
        Node parameterElement = null;           
        for (index = 0; index < mapCount; index++)
        {
        	mapItem = maps.item(index);         
        	// Maps without a wcm:parameter/wcm:name node are passed over.
        	parameterElement = WcmXPathUtil.getNode(mapItem, parameterPath, docElementNode);
            if( parameterElement != null )
            {
            	// veto mapping an "in" direction parameter to field            	
            	mapDirection = WcmXMLUtil.getChildElementText( (Element)mapItem, "direction");
            	// In-direction maps are skipped, the reverse of the inbound mapping, since those
            	// parameters are read-only for the step.
            	if( mapDirection.equalsIgnoreCase(ParameterRef.TYPE_IN) )
            		continue;
                        			
            	fieldElement = WcmXPathUtil.getNode(mapItem, fieldSymnamePath, docElementNode);
            	if( fieldElement != null )
            	{                	
            		// The field symname is the text of the node's first child. A map whose field
            		// has no cell in the form data is skipped through the continue below.
            		fieldSymname = fieldElement.getFirstChild().getNodeValue();

            		fieldCell = cells.find( fieldSymname );
                	if (fieldCell != null)
            		{
                		parameterName = parameterElement.getFirstChild().getNodeValue();
                		// The parameter node found is the name element, so the type is read from
                		// its parent, the parameter element.
                		parameterType = WcmXMLUtil.getChildElementText((Element)parameterElement.getParentNode(), "type");
            		}
            		else
            		{
            			continue;
            		}

                	// see if we deal with the response parameter
                	if (parameterName.equals("F_Responses"))
                	{
                		// Records that some map covers the response, so the unmapped-response
                		// check below is not run.
                		foundResponse = true;
                	}
                	// do we have a step datasource parameter
            		try
                	{
           				// A failure for one field is stored in exceptions and the loop goes on
           				// with the next map.
           				setParameterValue(elementXML, parameterName, parameterType, fieldSymname, fieldCell);
                	}
                	catch( Exception e )
                	{
                		this.exceptions.add( e );
                	}
                    
            	}
            }
        }

        if (!foundResponse)
        {
            // The check applies only when the form is not being saved alone.
            if (!this.formState.saveForm)
            {            
            	// see if we have routable workflow responses, but no field to store the response
            	String[] choices = stepElementState.getVWStepElement().getStepResponses();
            	if (choices != null && choices.length > 0)
            	{
            		String stepResponse = stepElementState.getVWStepElement().getSelectedResponse();
            		try
            		{
            			if (stepResponse == null || stepResponse.length() == 0 )
            			{
            				// Thrown and caught at once, so the message lands in exceptions
            				// instead of reaching the caller.
            				throw new WcmException(locale, "server.FormProcessor.ResponseNotMapSet", "The following Required Data Field has not been mapped to a form field: Responses");
            			}
            		}
            		catch (Exception e)
            		{
            			this.exceptions.add(e);
            		}                    
            	}
            }
        }
	}

	protected boolean doMapParametersList(WorkflowPolicy policy, FormData formData) throws Exception
	{
		// Same outbound mapping as doMapParameters but with plain child lookups. It returns
		// whether F_Responses was mapped so checkSelectedResponse can run afterwards.
		Document elementXML = stepElementState.getStepElementXML();
		
        String parameterName = null;
        String fieldSymname = null;
		String mapDirection = null;
		String parameterType = null;
		
		boolean foundResponse = false;

		// Step parameter nodes from edp; setParameterValue below finds each parameter node among
		// them by Name.
		ArrayList parameters = edp.getParametersList(elementXML);
        
        ArrayList maps = policy.getStepFormMapList(formState.getStepReference());
        int mapCount = maps.size();
        Data data = (Data)formData.getData();
        DataCellCollection cells = data.getCells();
        DataCell fieldCell = null;
        int index = 0;
        Node mapItem = null;
        Node parameterElement = null;
        for (index = 0; index < mapCount; index++)
        {
        	mapItem = (Node)maps.get(index);         
        	parameterElement = XMLNodeUtil.getChildNode(mapItem, "parameter" );
        	if( parameterElement != null )
        	{
        		mapDirection = XMLNodeUtil.getChildNodeText(mapItem, "direction");
        		
            	// veto mapping an "in" direction parameter to field            	
            	if( mapDirection.equalsIgnoreCase(ParameterRef.TYPE_IN) )
            		continue;
                        			
            	parameterName = XMLNodeUtil.getChildNodeText(parameterElement, "name");
            	fieldSymname = XMLNodeUtil.getChildNodeText( XMLNodeUtil.getChildNode( mapItem, "field"), "symname");
            	// The field symname is read through the map's field child; a null symname or a
            	// missing cell skips the map.
            	if( fieldSymname != null )
            	{
            		fieldCell = cells.find( fieldSymname );
            		if (fieldCell != null)
            		{
                        // see if we deal with the response parameter
            			parameterType = XMLNodeUtil.getChildNodeText(parameterElement, "type");
                    	// Any mapped F_Responses counts, whether or not its value turns out legal.
                    	if (parameterName.equals("F_Responses"))
                    	{
                    		foundResponse = true;
                    	}
                    	// do we have a step datasource parameter
                		try
                    	{
            				setParameterValue(elementXML, parameters, parameterName, parameterType, fieldSymname, fieldCell);
                    	}
                    	catch( Exception e )
                    	{
                    		this.exceptions.add( e );
                    	}
                		
            		}
            	}
        	}
        }
        // Callers pass this result to checkSelectedResponse.
        return foundResponse;
	}
	
	protected void checkSelectedResponse(boolean foundResponse) throws Exception
	{
        // Runs only when the form is not being saved alone and the step offers responses. A mapped
        // but empty response records ResponseNotSet; an unmapped one records ResponseNotMapped.
        if (!this.formState.saveForm)
        {            
        	// see if we have routable workflow responses, but no field to store the response
        	String[] choices = stepElementState.getVWStepElement().getStepResponses();
        	if( choices != null && choices.length > 0 )
        	{
        		String stepResponse = stepElementState.getVWStepElement().getSelectedResponse();
        		try
        		{
        			// The exception is caught just below and added to exceptions, so the caller
        			// sees no throw.
        			if( stepResponse == null || stepResponse.length() == 0 )
        			{
        				if( foundResponse == true )
        					throw new WcmException(locale, "server.FormProcessor.ResponseNotSet", "The following Required Field has not been set: Responses");
        				else
        					throw new WcmException(locale, "server.FormProcessor.ResponseNotMapped", "The following Required Data Field has not been mapped to a form field: Responses");
        			}
        		}
        		catch (Exception e)
        		{
        			this.exceptions.add(e);
        		}                    
        	}
        }
	}
	/**
	 * F_Responses goes to the step element's selected response, and every other parameter goes to
	 * the step XML through edp. Only the first value is used as the response.
	 */
	protected void setParameterValue(Document elementXML, String parameterName, String parameterType, String fieldSymname, DataCell fieldCell ) throws Exception
	{
		// get the value to map to a parameter
		String[] values = getValuesForParameterMapping(fieldCell, parameterType);	
		// set the parameter(s)
        if( parameterName.equals("F_Responses") )
        {
        	// When the form is only saved, a missing value leaves the selection as it was.
        	if( this.formState.saveForm )
        	{
        		if (values != null)
				{
        			stepElementState.getVWStepElement().setSelectedResponse(values[0]);
				}
        	}
        	else
        	{
        		// an empty response is not allowed unless the form is only saved
        		if( values == null || values[0] == null || values[0].length() <= 0 )
        		{
        			// Without saving alone, a null or empty first value is rejected with
        			// IllegalResponse naming the field.
        			throw new WcmException( this.locale, "server.FormProcessor.IllegalResponse", "The following field does not have a legal value: {0}", fieldSymname );        			
        		}

        		stepElementState.getVWStepElement().setSelectedResponse(values[0]);
        	}					
        }
        else    			
        {
        	// set the parameter values
        	edp.setParameterValues( elementXML, parameterName, values );
        }
		
	}
	/**
	 * Same as the overload above, except that the parameter node is looked up by Name in the given
	 * list and passed to edp along with the name.
	 */
	protected void setParameterValue(Document elementXML, ArrayList parameters, String parameterName, String parameterType, String fieldSymname, DataCell fieldCell ) throws Exception
	{
		// get the value to map to a parameter
		String[] values = getValuesForParameterMapping(fieldCell, parameterType);	
		// set the parameter(s)
        if( parameterName.equals("F_Responses") )
        {
        	if( this.formState.saveForm )
        	{
        		if (values != null)
				{
        			stepElementState.getVWStepElement().setSelectedResponse(values[0]);
				}
        	}
        	else
        	{
        		// an empty response is not allowed unless the form is only saved
        		if( values == null || values[0] == null || values[0].length() <= 0 )
        		{
        			throw new WcmException( this.locale, "server.FormProcessor.IllegalResponse", "The following field does not have a legal value: {0}", fieldSymname );        			
        		}

        		stepElementState.getVWStepElement().setSelectedResponse(values[0]);
        	}					
        }
        else    			
        {
        	// set the parameter values
        	Node parameterXMLNode = XMLNodeUtil.getChildNodeWithAttrValue( parameters, "Name", parameterName );
        	// A name not found in the list passes a null node to edp.
        	edp.setParameterValues( elementXML, parameterXMLNode, parameterName, values );
        }
		
	}

    /**
     * Set router data into step element.
     * 
     * @param subject
     * @param response
     * @param comment
     * @throws Exception
     */
    protected void setRouterData(String subject, String response, String comment) throws Exception {
        // Writes the comment, an optional subject and the selected response straight into the step
        // XML.
        Document elementXML = stepElementState.getStepElementXML();
        
        // One array is reused: its single slot holds the comment first, then the subject.
        String[] values = {comment};
        edp.setParameterValues( elementXML, "F_Comment", values);
        
        if( subject != null )
        {
            values[0] = subject;
            edp.setParameterValues( elementXML, "F_Subject", values);
        }
        
        // The response is written into the XML through edp, not set on the step element as
        // setParameterValue does.
        edp.setSelectedResponse( elementXML, response);
    }


	public String getFormParameter( PostbackParameters request, String key )
	{
		String value = null;
		try
		{
			// A missing key or any failure from getRequiredString is swallowed, and null is
			// returned.
			value = request.getRequiredString( key );
		}
		catch( Exception e )
		{
		}
		return value; 
	}

	protected void doMapProperties(WorkflowPolicy policy, WcmEntryTemplate entryTemplate, FormData formData) throws Exception
	{
    	// Copies cells back into the entry template using the entry maps of the current step.
    	ArrayList maps = policy.getStepEntryMapList(formState.getStepReference());
    	mapPropertiesList(formData, entryTemplate, maps);    	
	}

	protected void doMapProperties(DocumentPolicy policy, WcmEntryTemplate entryTemplate, FormData formData) throws Exception
	{
    	ArrayList maps = policy.getEntryMapList();
    	// Copies cells back into the entry template using the document policy's entry maps.
    	mapPropertiesList(formData, entryTemplate, maps);    	
	}
	
	private void mapPropertiesList(FormData formData, WcmEntryTemplate entryTemplate, ArrayList maps) throws Exception
	{
		Node mapItem = null;
        Node fieldElement = null;           
        Node propertyElement = null;           
        String fieldSymname = null;
		String fieldType = null;
		
        // Values come from the given form data, not from the form state.
        Data data = (Data)formData.getData();
        DataCellCollection cells = data.getCells();
        DataCell fieldCell = null;
		String symname = null;
		
		int mapCount = maps.size();
        for (int index = 0; index < mapCount; index++)
        {
        	mapItem = (Node)maps.get(index);         
        	propertyElement = XMLNodeUtil.getChildNode(mapItem, "property");
        	if( propertyElement != null )
        	{
        		symname = XMLNodeUtil.getChildNodeText(propertyElement, "symname" );
        		
        		// In-direction property maps are skipped on the way out.
        		if( XMLNodeUtil.getChildNodeText(mapItem, "direction").equalsIgnoreCase(PropertyRef.TYPE_IN))
                	continue;
                        			
            	fieldElement = XMLNodeUtil.getChildNode(mapItem, "field");
            	fieldSymname = XMLNodeUtil.getChildNodeText(fieldElement, "symname" );
            	// A map with no field symname, or whose field has no cell, is skipped.
            	if( fieldSymname != null )
            	{                	
            		fieldCell = cells.find( fieldSymname );
                	if (fieldCell != null)
            		{                	
                		// This is the property's datatype, not the field type; setPropDescValue
                		// translates it with DocumentUtil.
                		fieldType = XMLNodeUtil.getChildNodeText(propertyElement, "datatype");            			
                		try
                        {
                            // Errors for one property are collected so the other maps still run.
                            setPropDescValue(entryTemplate, symname, fieldType, fieldCell);
                        }
                        catch( Exception e )
                        {
                            this.exceptions.add( e );
                        }
            		}
            	}
        	}
        }	
	}
	
    /**
     * Get reference to entry template. Try to read it from FormState first, then
     * load it by id and keep it in FormState.
     * @param locRef
     * @return
     * @throws Exception
     */
    public WcmEntryTemplate loadEntryTemplate( ObjectRef locRef ) throws Exception {
        // The cached template in the form state wins. Otherwise one is loaded by object id through
        // adp and cached; with nothing cached and a null reference, null is returned.
        WcmEntryTemplate entryTemplate = null;

        entryTemplate = formState.getEntryTemplate();

        if (entryTemplate == null && locRef != null ) {
            entryTemplate = new WcmEntryTemplate();
            entryTemplate.setAuthoringDataProvider( adp );
            entryTemplate.doLoadFromId(locRef.objectStoreName, locRef.objectId);
            formState.setEntryTemplate( entryTemplate );
        }

        return entryTemplate;
    }

    protected void setPropDescValue(WcmEntryTemplate entryTemplate, String symname, String fieldType, DataCell fieldCell) throws Exception
	{
        // Translates the property datatype and finds the template's description for the symname.
        String ds_fieldType = DocumentUtil.getPropertyDataType(fieldType);
        // get the value to map to a parameter
        String[] values = null;

        Node propDescNode = entryTemplate.getPropDesc(symname);
        
        // with a reservation, values of properties that cannot be set are not copied back
        String currentValue = (String)adp.getWindowProperty(getProcessorType() + "Form.formData.reservationId");
        // Without a reservation every mapped value is converted. With one, a setability of "2" or
        // "3" hands null values to the template.
        if (currentValue == null)
        {
            values = getValuesForPropertyMapping(fieldCell, ds_fieldType, propDescNode);
        }
        else
        {
            // determine if we can make the cells writable, if not, set values = null
            currentValue = XMLNodeUtil.getChildNodeText(propDescNode, "setability");
            if( currentValue != null && (currentValue.equals("3") || currentValue.equals("2")))
            {
                values = null;
            }
            else
            {
                values = getValuesForPropertyMapping(fieldCell, ds_fieldType, propDescNode);
            }
        }                
        
        // The template receives the converted strings, or null as decided above.
        entryTemplate.setPropDescValue(propDescNode, values);
	}
	
    public void setFormDataSystemProperties(DocumentPolicy policy, WcmEntryTemplate entryTemplate, String reservationId) throws Exception
    {
        // Adds two descriptions that tie the form data to the policy's form template object and to
        // the policy itself.
        entryTemplate.addPropDescData("ITXFormTemplate", "ITXFormTemplate", "7", "1", "DocumentTitle", policy.getFormTemplateData().objectId, false, true, false, true);
        entryTemplate.addPropDescData("FormPolicy", "FormPolicy", "7", "1", "DocumentTitle", policy.getObjectId(), false, true, false, true);
    }

    public void setFormDataSystemProperties(WorkflowPolicy policy, WcmEntryTemplate entryTemplate, String reservationId, String launchedWorkflowNumber, String stepDescriptor) throws Exception
    {
        // A null entry template adds nothing.
        if (entryTemplate != null) {
            entryTemplate.addPropDescData("ITXFormTemplate", "ITXFormTemplate", "7", "1", "DocumentTitle", policy.getStepFormTemplateData(formState.getStepReference()).objectId, false, true, false, true);       
            entryTemplate.addPropDescData("FormPolicy", "FormPolicy", "7", "1", "DocumentTitle", policy.getObjectId(), false, true, false, true);
            // The launched workflow number is recorded only when one is given.
            if( launchedWorkflowNumber != null )
                entryTemplate.addPropDescData("FormPolicyLaunchedWorkflowNumber", "FormPolicyLaunchedWorkflowNumber", "8", "1", "DocumentTitle", launchedWorkflowNumber, false, true, true, true);
            
            // use the passed in stepDescriptor, falling back to the form state step reference
            if( stepDescriptor == null ) {
                // The step descriptor from the form state is used when the caller passes none.
                stepDescriptor = formState.getStepReference().getStepReference(); 
            }
            entryTemplate.addPropDescData("FormPolicyStepDescriptor", "FormPolicyStepDescriptor", "8", "1", "DocumentTitle", stepDescriptor, false, true, true, true);                    
        }
    }    
    
    public void updateFormDataSystemProperties(WcmEntryTemplate entryTemplate, String launchedWorkflowNumber, ObjectRef locRef) throws Exception
    {
        if (entryTemplate != null) {
            // read the current FormPolicyLaunchedWorkflowNumber property
            String[] searchProperties = new String[1];
            searchProperties[0] = "FormPolicyLaunchedWorkflowNumber";
            // Only FormPolicyLaunchedWorkflowNumber is requested for the document.
            Document rulesXmlDoc = adp.getProperties(locRef.objectStoreName, locRef.objectId, BaseObject.TYPE_DOCUMENT, searchProperties, false);
            
            if( rulesXmlDoc != null ) {
                
                WcmXMLProperties wcmXMLProperties = new WcmXMLProperties(rulesXmlDoc);
                // fill FormPolicyLaunchedWorkflowNumber and save the properties
                if( launchedWorkflowNumber != null ) {
                    // The property is set in the XML that was just read, and nothing is saved when
                    // no number is given.
                    wcmXMLProperties.setPropertyElement(null, "FormPolicyLaunchedWorkflowNumber", launchedWorkflowNumber, "8", false, null);
                
                    String OUTPUT_XML = "OutputXML";
                    // For store "OS1" and id "{ABC}" the key is "OutputXMLOS1{ABC}". The updated
                    // XML is handed over through this window property, set just before
                    // setProperties, which receives no document argument.
                    String key = OUTPUT_XML + locRef.objectStoreName + locRef.objectId;
                    adp.setWindowProperty(key, rulesXmlDoc, false);
                    adp.setProperties( locRef.objectStoreName, locRef.objectId, BaseObject.TYPE_DOCUMENT);
                }
            }
        }
    }    
    
    /**
     * Utility method to add toolbar button
     * @param source
     * @param name
     * @param tooltip
     * @param alttext
     * @param image
     * @param function
     * @param validate
     * @param control
     */
	public void createToolbarButton(InlineToolbarSource source, String name, String tooltip, String alttext, String image, String function, boolean validate, String control)
	{
		ButtonText text = null;
		ButtonIcon icon = null;
		ButtonAction action = null;
		ButtonActionParameterList parameters = null;

		// The language tag is the locale's language with "-country" appended when a country
		// exists, so en and US give "en-US". The locale must already be set, as onStartPage does.
		String language = this.locale.getLanguage();
		String country = locale.getCountry();
		if( country != null && country.length() > 0 )
			language = language + "-" + country;
		
		text = new ButtonText(language, tooltip, alttext);
		icon = new ButtonIcon(ButtonIconType.Url, image);
		parameters = new ButtonActionParameterList();
		// vSave stays null unless validation is requested, and string concatenation then writes it
		// as null in the script.
		String vSave = null;
		if( validate )
		{
		    parameters.add("validateSave",true);		    
		    vSave = "true";
		}
		if (control != null)
		{
		    parameters.add("validationCellName", control);
		}
		// With function "save", validation on and control "Amount", the code is
		// WP_buttonAction('save',true,'Amount');. With validation off and no control it becomes
		// WP_buttonAction('save',null,'null');.
		parameters.add("code","WP_buttonAction('" + function + "'," + vSave + ",'" + control + "');");
		action = new ButtonAction("custom", parameters);
		// The button is added as a custom command with a single localized text and a URL icon.
		source.appendAddCommand(name, "custom", new ButtonText[] { text }, icon, action);		
	}
	
	public void configureApplicationButtons( InlineToolbarSource source ) throws Exception
	{
		// relabel the pdf button if configured, otherwise remove it
		ToolbarButton button = (ToolbarButton)this.toolbarButtons.get("pdf");
		// A configured "pdf" button with a label is relabelled for the locale, one without a label
		// is left as it is, and the button is removed when none is configured.
		if (button != null)
		{
			if( button.label != null )
			{
				String language = this.locale.getLanguage();
				String country = locale.getCountry();
				if( country != null && country.length() > 0 )
					language = language + "-" + country;
				// The label is localized, but the tooltip is used as stored.
				ButtonText text = new ButtonText(language, button.label.toString( this.locale ), button.tooltip );
				source.appendModifyCommand("pdf", null, new ButtonText[] { text }, null, null);
			}
		}
		else
		{
			source.appendRemoveCommand( "pdf" );
		}
	}

	/**
	 * A null location means "top"; matching is case-sensitive, and any other text adds no position
	 * command.
	 */
	public void setToolbarLocation( InlineToolbarSource source, String location ) throws Exception
	{
		// set the toolbar location (top is the default)
		if( location == null )
			location = "top";
		if (location.equals("top"))
		{
			source.appendPositionCommand(ToolbarPosition.Top);
		}
		else if (location.equals("bottom"))
		{
			source.appendPositionCommand(ToolbarPosition.Bottom);
		}
		else if (location.equals("both"))
		{
			source.appendPositionCommand(ToolbarPosition.Both);
		}
		else if (location.equals("none"))
		{
			source.appendPositionCommand(ToolbarPosition.None);
		}
		
	}

	public boolean addAttachmentsButton(WcmStepElementState stepState) throws Exception
	{
        boolean value = false;
        // see if we have any attachment parameters
        VWParameter[] atts = stepState.getVWStepElement().getParameters( 32, 3);
        if (atts != null && atts.length > 0)
        {
            value = true;
        }
        return value;
	}

	public boolean addWorkflowGroupsButton(WcmStepElementState stepState) throws Exception
	{
        boolean value = false;
        // see if we have any group parameters
        VWParameter[] atts = stepState.getVWStepElement().getParameters( 64, 3);
        if (atts != null && atts.length > 0)
        {
            value = true;
        }
        return value;
	}

    public Notification createFormNotification( Form form, String type ) throws Exception {
    	// Each type string maps to one warning-level message in the current locale; an unknown
    	// type returns null.
    	Notification notification = null;
        // create form notification
        if (type.equals("readonly"))
        {
        	notification = new Notification(wsReadOnly.toString(locale), NotificationLevel.Warning);
        }
        else if (type.equals("test"))
        {
        	notification = new Notification(wsTestMode.toString(locale), NotificationLevel.Warning);
        }
        else if (type.equals("nopolicy"))
        {
        	notification = new Notification(wsNoPolicy.toString(locale), NotificationLevel.Warning);
        }
        else if (type.equals("checkedout"))
        {
        	notification = new Notification(wsCheckedOut.toString(locale), NotificationLevel.Warning);
        }
        else if (type.equals("permissions"))
        {
        	notification = new Notification(wsPermissions.toString(locale), NotificationLevel.Warning);
        }
        else if (type.equals("workflow"))
        {
        	notification = new Notification(wsWorkflow.toString(locale), NotificationLevel.Warning);
        }
        else if (type.equals("privious"))
        {
        	notification = new Notification(wsPrivious.toString(locale), NotificationLevel.Warning);
        }
        else if (type.equals("router"))
        {
        	notification = new Notification(wsRouter.toString(locale), NotificationLevel.Warning);
        }
       return notification;
    }
    
    public HtmlFormParameters createFormParameters(Form form, NodeList pages) throws Exception
    {
    	// Kept only to fail; the overload that takes a notification builds the parameters.
    	throw new WcmException("server.FormProcessor.InvalidMethod", "Method has been deprecated.");
    }
    
	public HtmlFormParameters createFormParameters( Form form, NodeList pages, Notification notification ) throws Exception
	{
		HtmlFormParameters parameters = null;
        Page startPage = null;
        PageList pageList = null;
        Page page = null;
        
		// the start page is the first listed page found in the template
        String pageName = null;
        // Page names are the text of each node's first child. Template pages found by name are
        // listed, and the first of them becomes the start page. A name not found is added only
        // when it matches the work page, which never becomes the start page; names [Work, P1, P2]
        // give list [Work, P1, P2] with start P1.
        int pageCount = (pages == null) ? 0 : pages.getLength();
        if( pages != null && pageCount > 0 )
        {
            PageCollection pageCollection = ((AbstractForm) form).getTemplate().getPages();
            pageList = ((AbstractForm) form).getParameterFactory().createPageList();
            for (int index = 0; index < pageCount; index++)
            {
                pageName = pages.item(index).getFirstChild().getNodeValue();
                page = pageCollection.find(pageName);
                if (page != null)
                {
                    pageList.add(page);
                    if (startPage == null)
                    {
                        startPage = page;
                    }
                }
                else
                {
                    Page workPage = ((AbstractForm) form).getTemplate().getWorkPage();
                    if (workPage.getSymbolicName().equals(pageName))
                    {
                        pageList.add(workPage);
                    }
                }
            }
            // Modifiers are included only when set; with no page names the form's own page
            // defaults apply.
            if( this.modifiers != null )
            {
                parameters = ((AbstractForm) form).getParameterFactory().createHtmlFormParameters(pageList, startPage, this.modifiers, notification, this.resizeWindow);
            }
            else
            {
                parameters = ((AbstractForm) form).getParameterFactory().createHtmlFormParameters(pageList, startPage, notification, this.resizeWindow);
            }
        }
        else
        {
        	if( this.modifiers != null )
        		parameters = ((AbstractForm) form).getParameterFactory().createHtmlFormParameters(this.modifiers, notification, this.resizeWindow);			
            else	        		
        		parameters = ((AbstractForm) form).getParameterFactory().createHtmlFormParameters(notification, this.resizeWindow);
        }
        return parameters;
	}
	
	public WcmException processException(Exception e) throws Exception
	{
		// handle phantom response error
		WcmException error = null;
		// Only the process provider's ResponseNotSet error is turned into another error;
		// everything else returns null, so callers must handle null.
		if( (e instanceof WcmException) && ((WcmException)e).getKey().equals("server.WcmEProcessDataProvider.ResponseNotSet"))
		{
			// The launch step reference is fixed, so the field is the one mapped to F_Responses on
			// that step.
			StepRef stepReference = new StepRef("Workflow", "LaunchStep", "0");
			String field = this.formState.getWorkflowPolicy().getStepFormMapFieldFromParameter( stepReference, "F_Responses");			
			// With no field mapped on the launch step, null is returned as well.
			if( field != null )
			{
	            error= new WcmException( locale, "server.FormProcessor.IllegalResponse", "The following field does not have a legal value: {0}", field );				
			}
		}
		return error;
	}
	
	// methods used to configure the form toolbar
	public void setBaseUrl(String value)
	{
		this.baseUrl = value;
	}

	public void setExitUrl(String value)
	{
		this.exitUrl = value;
	}

	public void setAttachUrl(String value)
	{
		this.attachUrl = value;
	}
	
	public void setGroupUrl(String value)
	{
		this.groupUrl = value;
	}
	
	/**
	 * Entries share one map; a key that is already present is replaced.
	 */
	public void addToolbarUrl( String key, String value )
	{
		this.toolbarUrls.put(key, value);
	}

	/**
	 * The "pdf" key controls whether configureApplicationButtons relabels or removes that button.
	 */
	public void addToolbarButton( String key, ToolbarButton value )
	{
		this.toolbarButtons.put(key, value);
	}
	
	public Map getToolbar()
	{
		// Returns the live map, so changes by the caller affect this processor.
		return this.toolbarButtons;
	}
	
	/**
	 * Utility method to obtain values to be set for a Cell. Used during form display for mapping
	 * parameter values to field cells.
	 * 
	 * @param symname
	 * @param fieldType
	 * @param type
	 * @param contents
	 * @return values
	 * @throws Exception
	 */
    protected Value[] getCellValues(String symname, String fieldType, String type, String[] contents) throws Exception
    {
        // Builds one Value per input string, choosing the conversion by field type and then by the
        // parameter or property mode type. A bad value ends the whole conversion with a
        // WcmException whose return URL closes the window.
        int count = contents.length;
        Value[] values = new Value[count];
        Value item = null;
        String value = null;
        WcmException error = null;
        for (int i=0; i<count; i++)
        {
            value = contents[i];
            if (fieldType.equalsIgnoreCase("Boolean"))
            {
                try
                {
                    // "1" or "true" in any case gives true, and every other text gives false.
                    if (value.equalsIgnoreCase(PROPERTY_TRUE)||
                        value.equalsIgnoreCase(DATA_FIELD_TRUE))
                    {
                        item = new Value(true);
                    }
                    else
                    {
                        item = new Value(false);
                    }
                }
                catch (Exception e)
                {
                    error = new WcmException( locale, "server.FormProcessor.invalidBooleanValue", "Invalid boolean value {0} for field {1}", value, symname);
                    error.setReturnUrl("javascript:window.close()");
                    throw error;
                }
            }
            else if (fieldType.equalsIgnoreCase("Date"))
            {
                try
                {
                	DateValue dataValue = null;
                	// The empty-time marker is not parsed, so no new DateValue is built for it.
                	if( type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_TIME) )
                    {
                	   // this value stands for an empty time
                	   if( !value.equalsIgnoreCase( "-2000000000000" ) )
                	   {
                           Date itemValue = WcmDateUtil.parseCompressedISODateTimeNoShift(value);
                           dataValue = new DateValue(itemValue);
                	   }
                    }
                    else if( type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_DATE) )
                    {
                        // Date mode values go through the plain ISO parser, while time mode uses
                        // the compressed parser.
                        Date itemValue = WcmDateUtil.parseISODateTimeNoShift(value);
                        dataValue = new DateValue(itemValue);
                     }
                	else
                    {
                        // Other modes hand the raw text to DateValue to parse.
                        dataValue = new DateValue(value);
                    }
                    
                	if( dataValue != null )
                		item = new Value(dataValue);
                }
                catch (Exception e)
                {
                    error = new WcmException( locale, "server.FormProcessor.invalidDateValue", "Invalid date value {0} for field {1}", value, symname);
                    error.setReturnUrl("javascript:window.close()");
                    throw error;
                }
            }
            else if (fieldType.equalsIgnoreCase("Number"))
            {
                try
                {
                    // Float mode uses Double.parseDouble; other modes let Value parse the text as
                    // a number.
                    if (type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_FLOAT)) 
                    {
                            double userValue = Double.parseDouble(value);
                            item = new Value(userValue);
                    }
                    else
                    {
                    double userValue = (new Value(value)).asNumber();
                    item = new Value(userValue);
                }
                }
                catch (Exception e)
                {
                    error = new WcmException( locale, "server.FormProcessor.invalidNumberValue", "Invalid number value {0} for field {1}", value, symname);
                    error.setReturnUrl("javascript:window.close()");
                    throw error;
                }
            }
            else if (fieldType.equalsIgnoreCase("Time"))
            {
                try
                {
                    // Any parse failure in TimeValue is reported as an invalid time value.
                    TimeValue timeValue = new TimeValue(value);
                    item = new Value(timeValue);
                }
                catch (Exception e)
                {
                    error = new WcmException( locale, "server.FormProcessor.invalidTimeValue", "Invalid time value {0} for field {1}", value, symname);
                    error.setReturnUrl("javascript:window.close()");
                    throw error;
                }
            }
            else 
            {
                // Text fields that receive date or time modes get a localized date string without
                // time instead of the raw ISO text.
                if( type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_TIME) )
                {
                    Date itemValue = WcmDateUtil.parseCompressedISODateTimeNoShift(value);
                    String displayValue = getDisplayDate(itemValue, false);
                    item = new Value(displayValue);
                }
                else if( type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_DATE) )
                {
                    Date itemValue = WcmDateUtil.parseISODateTimeNoShift(value);
                    String displayValue = getDisplayDate(itemValue, false);
                    item = new Value(displayValue);
                }
            	else
                {
                    item = new Value(value);
                }
            }
            values[i] = item;
        }
        return values;
	}
	    
    /**
     * Utility method to obtain the value to be set for a Cell from a system date
     * such as a deadline or reminder.
     * 
     * @param symname
     * @param fieldType
     * @param contents
     * @return value
     * @throws Exception
     */
    protected Value getSystemCellValue(String symname, String fieldType, Date contents) throws Exception
    {
        // Date fields keep the date as a DateValue; any other field type gets it as localized
        // date-and-time text.
        Value value = null;        
        if (fieldType.equalsIgnoreCase("Date"))
        {
            DateValue dateValue = new DateValue(contents); 
            value = new Value(dateValue);
        }
        else
        {
            String stringValue = getDisplayDate(contents, true);
            value = new Value(stringValue);    
        }
        return value;
    }

	public String getDisplayDate(Date aDate, boolean displayTime) throws Exception
	{
        // The form state is fetched again if it is not set yet.
        if( formState == null)
        	formState = FormState.getGlobalInstance( adp ); 	


        // 3 is DateFormat.SHORT; a "dateFormat" Integer in the form state overrides it, so a
        // stored 1 gives DateFormat.LONG.
        int dateFormat = 3;
        Integer fmt = (Integer)formState.getValue("dateFormat");
        if (fmt != null)
        	dateFormat = fmt.intValue();
        
        SimpleDateFormat sdt = null; 
        
		if (displayTime == true)
		{
			// The time style defaults to SHORT as well and can be overridden by "timeFormat".
			int timeFormat = 3;
			fmt = (Integer)formState.getValue("timeFormat");
			if (fmt != null)
				timeFormat = fmt.intValue();

			sdt = (SimpleDateFormat)DateFormat.getDateTimeInstance( dateFormat, timeFormat, this.locale);
		}
		else
		{
			sdt = (SimpleDateFormat)DateFormat.getDateInstance( dateFormat, this.locale );
		}

        // set the time zone
		TimeZone tz = (TimeZone)formState.getValue("timeZone");
		// The form state's time zone is used when present, otherwise the JVM default.
		if (tz != null)
		{
		    sdt.setTimeZone(tz);    
		}
		else
		{
		    sdt.setTimeZone(TimeZone.getDefault());
		}
		

        return sdt.format(aDate);
	}
		
    /**
     * Flattens the cell's value (array, column, list or single) and converts each element to a
     * parameter string. The canonical formatted values are read by the same index.
     */
    protected String[] getValuesForParameterMapping(DataCell fieldCell, String fieldType) throws Exception {

        String[] returnValue = null;
        // careful here when dealing with multi-value parameters
        Value inValue = fieldCell.getValue(); 
        Value[] values = null;
        if (inValue.isArray()) {
            values = inValue.asArray();
        }
        else if (inValue.isColumn()) {
            values = inValue.asColumn();
        }
        else if (inValue.isList()) {
            values = inValue.asList();
        }
        else {
            values = new Value[1];
            values[0] = inValue;
        }
        int count = values.length;        

        if (count > 0) {
            Value fieldValue = null;
            
            CellDataType dataType = fieldCell.getTemplateCell().getDataType();            
            String[] formattedValues = fieldCell.formatValues( FormatStyle.Canonized );
                        
            returnValue = new String[count];
            for (int i=0; i<count; i++) {
                fieldValue = values[i];
                // Empty entries become null in multi-value cells; single-value cells get the type
                // default from getDataFieldDefaultValue, such as "0" for integers.
                if (fieldValue.isEmpty()) {
            	    if (fieldCell.getTemplateCell().isMultiValue())
                        returnValue[i] = null;
            	    else
                        returnValue[i] = getDataFieldDefaultValue(fieldType);
                }
                else if (dataType == CellDataType.Number) {
                    // For string parameters, number cells pass their canonical text.
                    if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_STRING)) {
                        returnValue[i] = formattedValues[i];
                    }
                    else {
                        // Integer parameters get the value truncated toward zero, so 3.7 becomes
                        // "3"; others get the double text, so 2 becomes "2.0".
                        Double val = new Double(fieldValue.asNumber());
                        if( fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_INT) ) {
                            returnValue[i] = String.valueOf(val.intValue());        	            	
                        }
                        else {
                            returnValue[i] = String.valueOf(val.doubleValue());
                        }
                    }
                }
                else if (dataType == CellDataType.Boolean) {
                    // Booleans use the data field pair "true"/"false".
                    if (fieldValue.asBoolean())
                        returnValue[i] = DATA_FIELD_TRUE;
                    else
                        returnValue[i] = DATA_FIELD_FALSE;
                }
                else if (dataType == CellDataType.Date) {
                    if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_STRING)) {
                            returnValue[i] = formattedValues[i];
                    }
                    else {
                        DateValue value = fieldValue.asDate(); 
                        // Non-string date parameters get a compressed ISO date built from the
                        // month, day and year.
                        String validStr = WcmDateUtil.validateCompressedISODateTime(WcmDateUtil.formatCompressedISODateTime(String.valueOf(value.getMonth()), String.valueOf(value.getDay()), String.valueOf(value.getYear())), null, null);
                        returnValue[i] = validStr;
                    }
                }
                else {
                    if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_INT)) {
                        try {
                            Integer.parseInt(formattedValues[i]);
                        }
                        catch (NumberFormatException e) {
                            this.exceptions.add( new WcmException(locale, "server.FormProcessor.invalidInteger", "{0} is not a valid integer value.", formattedValues[i]) );
                        }
                    }
                    else if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_FLOAT)) {
                        try {
                            Double.parseDouble(formattedValues[i]);
                        }
                        catch (NumberFormatException e) {
                            this.exceptions.add( new WcmException(locale, "server.FormProcessor.invalidDouble", "{0} is not a valid float value.", formattedValues[i]) );
                        }
                    }
                    returnValue[i] = formattedValues[i];
                }
            }
        }
        return returnValue;
    }

    /**
     * Mirrors getValuesForParameterMapping for entry template properties. Empty single values
     * become "", booleans become "1"/"0", dates use the plain ISO form, and strings are checked
     * against the description's maxlen.
     */
    protected String[] getValuesForPropertyMapping(DataCell fieldCell, String fieldType, Node propDescNode) throws Exception {

        String[] returnValue = null;
        // careful here when dealing with multi-value properties
        Value inValue = fieldCell.getValue(); 
        Value[] values = null;
        if (inValue.isArray()) {
            values = inValue.asArray();
        }
        else if (inValue.isColumn()) {
            values = inValue.asColumn();
        }
        else if (inValue.isList()) {
            values = inValue.asList();
        }
        else {
            values = new Value[1];
            values[0] = inValue;
        }
        int count = values.length;        

        if (count > 0) {
            Value fieldValue = null;
            
            CellDataType dataType = fieldCell.getTemplateCell().getDataType();            
            String[] formattedValues = fieldCell.formatValues( FormatStyle.Canonized );
                        
            String maxLen = null;
            // maxlen is read only for string properties; the other types pass null to
            // validateString.
            if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_STRING)) {
                maxLen = XMLNodeUtil.getChildNodeText(propDescNode, "maxlen");
            }
            returnValue = new String[count];
            for (int i=0; i<count; i++) {
                fieldValue = values[i];
                if (fieldValue.isEmpty()) {
            	    if (fieldCell.getTemplateCell().isMultiValue())
                        returnValue[i] = null;
            	    else
                        returnValue[i] = "";
                }
                else if (dataType == CellDataType.Number) {
                    if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_STRING)) {
                        try {
                            // A string that fails validation adds its exception and leaves null at
                            // this index.
                            returnValue[i] = Validator.validateString(formattedValues[i], maxLen);
                        }
                        catch (WcmException e) {
                            this.exceptions.add( e );
                        }
                    }
                    else {
                        Double val = new Double(fieldValue.asNumber());
                        if( fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_INT) ) {
                            returnValue[i] = String.valueOf(val.intValue());        	            	
                        }
                        else {
                            returnValue[i] = String.valueOf(val.doubleValue());
                        }
                    }
                }
                else if (dataType == CellDataType.Boolean) {
                    // Booleans use the property pair "1"/"0".
                    if (fieldValue.asBoolean())
                        returnValue[i] = PROPERTY_TRUE;
                    else
                        returnValue[i] = PROPERTY_FALSE;
                }
                else if (dataType == CellDataType.Date) {
                    if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_STRING)) {
                        returnValue[i] = formattedValues[i];
                    }
                    else {
                        DateValue value = fieldValue.asDate(); 
                        // Non-string date properties get an ISO date built from the month, day and
                        // year.
                        String validStr = WcmDateUtil.validateISODateTime(WcmDateUtil.formatISODateTime(String.valueOf(value.getMonth()), String.valueOf(value.getDay()), String.valueOf(value.getYear())), null, null);
                        returnValue[i] = validStr;
                    }
                }
                else {
                    if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_INT)) {
                        try {
                            // Unlike the parameter path, an invalid integer or float leaves null
                            // at this index after its exception is added.
                            Integer.parseInt(formattedValues[i]);
                            returnValue[i] = formattedValues[i];
                        }
                        catch (NumberFormatException e) {
                            this.exceptions.add( new WcmException(locale, "server.FormProcessor.invalidInteger", "{0} is not a valid integer value.", formattedValues[i]) );
                        }
                    }
                    else if (fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_FLOAT)) {
                        try {
                            Double.parseDouble(formattedValues[i]);
                            returnValue[i] = formattedValues[i];
                        }
                        catch (NumberFormatException e) {
                            this.exceptions.add( new WcmException(locale, "server.FormProcessor.invalidDouble", "{0} is not a valid float value.", formattedValues[i]) );
                        }
                    }
                    else {
                        try {
                            // Any other property type is validated as a string against maxLen.
                            returnValue[i] = Validator.validateString(formattedValues[i], maxLen);
                        }
                        catch (WcmException e) {
                            this.exceptions.add( e );
                        }
                    }
                }
            }
        }
        return returnValue;
    }

    private String getDataFieldDefaultValue(String fieldType)
    {
        // Any type without its own default, strings included, gets "".
        String value = "";
        if( fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_INT) )
            value = "0";
        else if( fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_FLOAT) )
            value = "0.0";
        else if( fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_BOOLEAN) )
            value = "false";
        else if( fieldType.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_TIME) )
            value = "-2000000000000";
        // The time default equals the marker that getCellValues leaves unparsed, so an emptied
        // time field maps back to the form without being read as a date.
        return value;
    }

	public boolean useRegionRendering(WorkflowPolicy policy) throws Exception
	{
		String stepRegion = null;
		// The flag is reset first, so a null policy or any other region type leaves it false.
		regionRendering = false;
		if (policy != null)
		{
			stepRegion = policy.getStepRegionType(formState.getStepReference());
			// "default" and "custom" match in any case.
			if (stepRegion != null && (stepRegion.equalsIgnoreCase("default") || stepRegion.equalsIgnoreCase("custom")))
			{
				regionRendering = true;
			}
		}
		
		return regionRendering;
	}

}
