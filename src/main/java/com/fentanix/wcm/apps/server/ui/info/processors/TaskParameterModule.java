/*
 * Renders the parameter section of a process step through the TaskParameterModule.xsl stylesheet.
 * initialize must run first. It looks up the eProcess data provider and fails with a localized
 * WcmException if there is none. It then takes the step element state for that provider and passes
 * URLs, form name, marker prefixes, processor type and locale settings to the stylesheet as XSL
 * parameters. Each onStartPage fetches the current step element XML from the provider and hands it
 * to the module, or an empty eProcessRtXML document when there is none. render only delegates to
 * the base module.
 */
package com.fentanix.wcm.apps.server.ui.info.processors;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class TaskParameterModule 
	extends WcmXSLModule
{
    //
    // constants
    //
	private static final String name = "TaskParameterModule";
	/**
	 * Marker prefixes handed to the stylesheet as the ep_prefix and date_prefix parameters.
	 */
	public static final String EP_PREFIX = "Ep]";
	public static final String DT_PREFIX = "DT]";
	public static final String EP_STEP_COMMENT = "STEP_COMMENT";
	public static final String EP_WORKFLOW_SUBJECT = "WORKFLOW_SUBJECT";
	public static final String EP_STEP_RESPONSES = "STEP_RESPONSES";
	
    //
    // attributes
    //
	private WcmEProcessDataProvider edp = null;
	/**
	 * Step element state obtained for edp during initialize.
	 */
	private WcmStepElementState stepElementState = null;
	private int processorType;
	/**
	 * Step element fetched by the latest onStartPage; null when the provider returned none.
	 */
	private Document xmlDoc = null;
	private String formName = null;
	
	//
	// constructors
	//
	public TaskParameterModule(int processorType, String formName) throws Exception
	{
		super();
		this.processorType = processorType;
		this.formName = formName;
		setName(name);
	}
	
	
	//
	// initialize 
	//
	public void initialize()
		throws Exception
	{
	    // get eProcess dataProvider
	    edp = (WcmEProcessDataProvider) queryDataProvider(WcmEProcessDataProvider.class.getName());
	    // Checked before super.initialize, so a page without the eProcess provider fails with an
	    // error naming this module before any base setup runs.
	    if (edp == null)
	        throw new WcmException (locale, "server.TaskParameterModule.dataProviderUndefined", "WcmEProcessDataProvider undefined: {0}", getName() );

	    // get step element state storage
	    stepElementState = WcmStepElementState.getGlobalInstance(edp);

	    //
	    // initialize super
	    //	    
		super.initialize();
		
		// xsl
	    setXSL("table"+File.separator+"TaskParameterModule.xsl");
	    // Passed as a decimal string, for example 2 becomes "2", so the stylesheet compares text,
	    // not names.
	    setXSLParameter("processorType", Integer.toString(processorType));
	    
		// needed URLs
	    setXSLParameter("baseUrl", getPageUrl(null, null));
	    setXSLParameter("returnUrl", getBaseUrl());
	    // Field and group selection events, like eventTarget, are addressed to the parent UI
	    // module's name rather than to this module.
	    setXSLParameter("fieldSelectUrl", getEventUrl(getUiParent().getName(), "SelectField", null));
	    setXSLParameter("groupSelectUrl", getEventUrl(getUiParent().getName(), "SelectGroup", null));
	    setXSLParameter("formName", formName);
	    setXSLParameter("eventTarget", getUiParent().getName());
	    
	    //
	    // other
	    //
	    setXSLParameter("ep_prefix", EP_PREFIX);
	    setXSLParameter("date_prefix", DT_PREFIX);

		//
		// date/time control headers
		//
	    WcmController controller = getController();
	    // Adds the date/time control headers for the current locale to the controller, which the
	    // rendered date fields rely on.
	    DateTimeControl.includeHeaders(controller, locale);
	    
	    //
	    // other stuff
	    //
	    DateControlUtil.setXSLParameters(controller, this, null);	// locale support
	    setXSLParameter("locale", WcmUi.encodeLocale(locale));
	}
	
	//------------------------------------------------------------
	// onStartPage
	//
	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{

	    // Fetched anew on every page start, so the rendered parameters follow the provider's
	    // current step element.
	    xmlDoc = (Document) edp.getStepElement(false  /* = no localized system properties */);

	    // A missing step element still gives the stylesheet a document to transform, with an empty
	    // eProcessRtXML root.
	    if (xmlDoc != null)
	        setXML(xmlDoc);
	    else
	        setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");

	}

	//------------------------------------------------------------
	// render
	//
    public void render(Writer w)
        throws Exception
    {
    	super.render(w);
    }
    
	
	
}
