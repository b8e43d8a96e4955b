package com.fentanix.wcm.apps.server.ui.info.processors;

import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 *
 * This module is responsible for rendering the task footer of the 
 * workflow step window.  
 *
 */
public class TaskFooterModule extends WcmXSLModule
{
	/**
	 * Constructor
	 * @throws Exception
	 */
	public TaskFooterModule(int processorType, String formName) throws Exception
	{
		this.processorType = processorType;
		this.formName  = formName;
		
		setName(name);
	}

	private static final String name = "TaskFooterModule";

 	/** 
   	 * Instance of workflow data provider
   	 */
   	private WcmEProcessDataProvider edp = null;
   	
   	/** 
	 * Instance of eProcessMultilingualUtil 
	 */
	private EProcessMultilingualUtil eProcessMultilingualUtil = null;

	/**
	 * Processor Type 1 = StepProcessor 2 = LaunchProcessor
	 * This is set by the creator of the mod
	 */
	private int processorType;
	
	/**
	 * The name of the form this module will render
	 */
	private String formName = null;
	
	/**
	 * Client locale from the controller
	 */
	private Locale locale;

	/** 
	 * This method is invoked to allow this Module to allocate and initialize any
	 * resources that cannot be allocated at construction time.
	 */
	public void initialize() throws Exception
	{
		locale = getController().getClientLocale();
				
		//  get a reference to the DataProvider
		edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider"); 

		if (edp == null)
		{
			throw new WcmException(locale, "server.TaskFooterModule.dataProviderUndefined",  "WcmEProcessDataProvider undefined: {0}", getName());
		}

		eProcessMultilingualUtil = new EProcessMultilingualUtil(edp, locale);
		
		super.initialize();

		setXSLParameter("baseUrl", getPageUrl(null, null));
		setXSLParameter("eventTarget", getName());
		setXSLParameter("formName", formName);
		if (processorType == 2)
		{
			setXSLParameter("operationType", "LaunchProcessor");
		}
		else
		{
			setXSLParameter("operationType", "StepProcessor");
		}
		
		//
		// pass the date and time settings to the stylesheet
		//
		DateControlUtil.setXSLParameters(getController(), this, null);
	
		setXSL("table" + File.separator + "TaskFooterModule.xsl");
	}

	/**
	 * This method is invoked at the start of processing of a new top level page.
	 * It sets the translated step element as the XML of this module.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Document xmlDoc = (Document) eProcessMultilingualUtil.getStepElementTranslated(false);

		if (xmlDoc != null)
		{
			setXML(xmlDoc);
		} else
		{
			// if nothing is returned just set empty xml document
			setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
		}
	}

	/**
	 * Renders the contents of this module to the output stream.
	 *
	 * @param w the Writer to write the HTML to
	 * @exception Exception thrown by underlying system
	 */
	public void render(Writer w) throws Exception
	{
		super.render(w);
	}
}
