package com.fentanix.wcm.apps.server.ui.list.form;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***********************************************************************
 * WCM Property Template Field Mapping List View.  This module displays properties
 * for an Entry Template, Workflow,  or Document.
 *
 **********************************************************************/
public class DocumentFieldMapListView extends WcmItemsListView 
{
	private WcmAuthoringDataProvider adp = null;
	private FormState formState = null;
	/**
	 * A fixed page size of 12, applied again on every start page.
	 */
	private int pageSize = 12;

	/**
	 * 1 selects workflow field mapping. Every other value takes the entry template or property
	 * template path.
	 */
	private int type = 0;
	
	/***********************************************************************
	 * Create a new DocumentFieldMapListView instance.
	 *
	 * @param type - type of action to be done in the list view
	 * 0 - Entry Template or property template field mapping
	 * 1 - Workflow property field mapping
	 * 
	 **********************************************************************/
	public DocumentFieldMapListView( int type ) 
	{
		super();
		this.type = type;
	}

	/***********************************************************************
	 * Initialize this module.  Just look up the location of the
	 * data provider.
	 * 
	 * @param - None
	 * @return - void
	 **********************************************************************/
	public void initialize() throws Exception
	{
		// Locate the data provider.
	    adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		// onStartPage and the XSL parameters depend on this form state, so initialize() must run
		// first.
		formState = FormState.getInstance( adp );

		// Call super initialize to set up XSLModule.
		super.initialize();
	
		// Set XSL attributes that need to be set only once.
        if ( type == 1 ) // workflow field mapping
        {
			setXSL("list"+File.separator+"WorkflowDocumentFieldMapListView.xsl");
        }
        else
        {
			setXSL("list"+File.separator+"DocumentFieldMapListView.xsl");
        }
		// Encoded so the page URL can sit inside another URL as a query value. The one-argument
		// URLEncoder.encode uses the platform default charset.
		setXSLParameter("returnURL", URLEncoder.encode(new WcmURLBuilder(
				getPageUrl(null, null)).toString()));

        // The mapping type goes on the query string so the mapping page knows which kind of
        // mapping it serves.
        setXSLParameter("propertyMapURL", getPageUrl(getBasePath()+"/properties/PropertyMap.jsp",
                            "op=Map&type=" + type ));	
        setShowItemsFound( true );
		
	}

	/***********************************************************************
	 * Render method for the template properties field map  List View.
	 * First get the document policy property names. 
	 * 
	 * @param request, HttpServletRequest
	 * @param response, HttpServletResponse
	 * @return - void
	 **********************************************************************/
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		setPageSize(pageSize);

		// pass the current documentPolicy to the XSL file
		if ( type == 1 ) // workflow field mapping
		{
			// The workflow XSL needs the step name, id and sheet name of the current step
			// reference.
			setXSLParameter("stepName", formState.getStepReference().stepName );
			setXSLParameter("stepId", formState.getStepReference().stepId );
			setXSLParameter("sheetName", formState.getStepReference().sheetName );
			XMLFormObject dp = (XMLFormObject)formState.getWorkflowPolicy();
			setXML(dp.getDocumentElement());
		}
		else
		{
			// With no entry template data, an empty objectpolicy with empty entrymaps gives the
			// XSL a well-formed document that yields no rows.
			if ( formState.getDocumentPolicy().getEntryTemplateData() == null )	// this will get the objectpolicy with the entrymaps
				setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><objectpolicy xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><object><entrymaps></entrymaps></object></objectpolicy>");
			else
				setXML(((XMLFormObject)formState.getDocumentPolicy()).getDocumentElement());
		}
	}  

	/***********************************************************************
	 * Clear the available property list held by the data provider.
	 **********************************************************************/
	public void cleanup() throws Exception 
	{
		// adp is still null if initialize never ran. In that case there is nothing to clear.
		if ( adp != null )
			adp.setClassProperty("availablePropertyList", null);
	}
}
