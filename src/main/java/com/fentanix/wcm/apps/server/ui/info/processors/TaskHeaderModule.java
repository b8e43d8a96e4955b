package com.fentanix.wcm.apps.server.ui.info.processors;

import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Renders the task header through TaskHeaderModule.xsl; the XSL gets processorType "StepProcessor"
 * only when the constructor received 1.
 */
public class TaskHeaderModule 
	extends WcmXSLModule
{
    //
    // constants
    //
	private static final String name = "TaskHeaderModule";
	
    //
    // attributes
    //
	private EProcessMultilingualUtil eProcessMultilingualUtil = null;
	
	private int processorType;
	private String formName = null;

	//
	// constructors
	//
	public TaskHeaderModule(int processorType, String formName) throws Exception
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
	    WcmEProcessDataProvider edp = (WcmEProcessDataProvider) queryDataProvider(WcmEProcessDataProvider.class.getName());
	    // Checked before super.initialize(), so a page without this data provider fails at once
	    // with an exception naming the module.
	    if (edp == null)
	        throw new WcmException (locale, "server.TaskHeaderModule.dataProviderUndefined", "WcmEProcessDataProvider undefined: {0}", getName() );

	    //
	    // initialize super
	    //
		super.initialize();
		
	    //
	    // set tools
	    //
	    eProcessMultilingualUtil = new EProcessMultilingualUtil(edp, locale);
	    
	    //
	    // service xsl parms
	    //	    
	    setXSLParameter("baseUrl", getPageUrl(null, null));
	    // The header's events are addressed to this module's own name, not to the parent.
	    setXSLParameter("eventTarget", getName());
	    setXSLParameter("formName", formName);
	    
	    // processor type 1 is the step processor, anything else is treated as a launch processor
	    if (processorType == 1)
	    	setXSLParameter("processorType", "StepProcessor");
	    else
	    	setXSLParameter("processorType", "LaunchProcessor");

	    //locale support
	    DateControlUtil.setXSLParameters(getController(), this, null);

		// xsl    
	    setXSL("table"+File.separator+"TaskHeaderModule.xsl");
	}
	
	//------------------------------------------------------------
	// onStartPage
	//
	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
	    // Can be null; the XML at the end of this method falls back to an empty root then.
	    Document xmlDoc = (Document) eProcessMultilingualUtil.getStepElementTranslated(false /* = no localized system properties */);

	    WcmEProcessDataProvider edp = (WcmEProcessDataProvider)queryDataProvider(WcmEProcessDataProvider.class.getName());
	    
	    // processor type 2: subject is taken from the step element once, afterwards from the F_Subject parameter
	    if (processorType == 2)
	    {
		    // A null property means this is the first page for this module, so the subject is read
		    // from the step element and the flag is set.
		    Boolean subjectInitialized = (Boolean) getModuleProperty("F_SUBJECT_INITIALIZED");
		    if (subjectInitialized == null)
		    {
		    	setXSLParameter("subject", getSubjectAttribute(xmlDoc));
		    	setModuleProperty("F_SUBJECT_INITIALIZED", Boolean.TRUE);
		    }
		    else
		    {
		    	// last step processed may have modified or authored the subject; sync up values 
		    	String[] localizedSubject = edp.getParameterValuesByAuthoredName(xmlDoc, "F_Subject");
			    // With no F_Subject values, the subject parameter keeps whatever was set on an
			    // earlier page.
			    if (localizedSubject != null)
			    	setXSLParameter("subject", localizedSubject[0]);
		    }
	    }
	    else
	    	setXSLParameter("subject", getSubjectAttribute(xmlDoc));
	    
	    // The XSL always gets a document; an empty eProcessRtXML root stands in when no step
	    // element came back.
	    if (xmlDoc != null)
	        setXML(xmlDoc);
	    else
	        setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");

	}

	//------------------------------------------------------------
	// getSubjectAttribute
	//
	private String getSubjectAttribute(Document xmlDoc) throws Exception
	{
		String subject = null;
		// A null document yields no subject; otherwise its root must hold a StepElement with a Subject attribute.
		if (xmlDoc == null)
			return subject;
		Node rootNode = xmlDoc.getDocumentElement();			// root
		Node stepNode = XMLNodeUtil.getSelectNode(rootNode, "StepElement");
		NamedNodeMap nodeMap = stepNode.getAttributes();
		Node subjectNode = nodeMap.getNamedItem("Subject");
		subject = subjectNode.getNodeValue();
		return subject;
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
