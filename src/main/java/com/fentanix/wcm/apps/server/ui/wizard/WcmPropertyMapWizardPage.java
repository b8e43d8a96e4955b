/*
 * Lets a user map a data field from a workflow definition to a property of a target class, and
 * records each mapping as a "field=property" value in a subscription XML document. initialize gets
 * the authoring and process-engine data providers and reads the object store, source and target
 * ids from the subscription stored in the window property "OutputXML". onStartPage and onAdd both
 * call getDocuments, which loads the workflow definition and the property descriptions and keeps
 * them cached. onAdd checks that the field and property agree in arrayness and type before it
 * appends a mapping, and onRemove deletes the selected mappings. reset clears the stored cache
 * entries and the remembered selection when the panel is initialized, cancelled or finished.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWWorkflowDefinition;

import java.io.File;
import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Rendering is an XSL transform of the subscription document set in initialize, using the
 * parameters that onStartPage supplies.
 */
public class WcmPropertyMapWizardPage extends WcmXSLModule implements WcmSequencePanelInterface
{
	private static final String sName = "WcmPropertyMapWizardPage";

	public WcmPropertyMapWizardPage() throws Exception {
		super();
		setName(sName);
	}
    
	public void initialize() throws Exception {	
		// The page cannot run without the authoring provider, so a missing one stops
		// initialization with an exception.
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		if(authoringDataProvider == null)
			throw new WcmException(locale, "server.WcmPropertyMapWizardPage.NoDataProvider", "No data provider",getName());
		
		eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		
        setXSL("wizard"+File.separator+"WcmPropertyMapWizardPage.xsl");        
		// The same subscription document is the XSL input and the source that SubscriptionXML is
		// built from, which is where the ids below are read.
		Document subDoc = (Document)authoringDataProvider.getWindowProperty("OutputXML");
        setXML(subDoc);
        SubscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
		sOSID = SubscriptionXML.getObjectStoreId();
		targetID = SubscriptionXML.getTargetId();
		sourceID = SubscriptionXML.getSourceId();
	}
    
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {			

		// Loads the definition and property descriptions first so the two document parameters
		// below are filled.
		getDocuments();
		setXSLParameter("definitionXML", definition);
		setXSLParameter("targetProps", PropDescXML);
		setXSLParameter("formAction", getEventUrl());
		setXSLParameter("formName", getFormName());

		// data fields
		String dataFieldName =(String)getModuleProperty("dataFieldName"); 
		// These parameters exist only after onAdd has stored a selection, and reset sets them back
		// to null, so a fresh page renders with no preselected field or property.
		if (dataFieldName != null)
			setXSLParameter("dataFieldName", dataFieldName);

		String symName =(String)getModuleProperty("symName"); 
		if(symName != null)
			setXSLParameter("symName", symName );
	}

	public void render(Writer w) throws Exception
	{
		w.write("<form name='");
        w.write(getFormName());
		w.write("' method='POST' action='");

		// A non-empty "action" module property overrides the base URL as the form target.
		String sURL = (String)getModuleProperty("action");

		// if action is defined then render it in the form
		if(sURL != null && !sURL.equals(""))
			w.write(sURL);
		else
			w.write(getBaseUrl());
		w.write("'>");
		super.render(w);			
		w.write("</form>");
	}

	/**
	 * Looks each document up in three places in turn: the instance field, then a store keyed by
	 * object store plus id, and only then the back end. Each fetched document is written back to
	 * that store, so later pages with the same key reuse it.
	 */
	private void getDocuments() throws Exception
	{
		// get process definition
		if( definition == null)
		{
			definition = (Document)getModuleProperty(_Definition_Key_ + sOSID + sourceID);
			if( null == definition )
			{
				// get process definition
				String[] props = new String[1];
				props[0] = "VWVersion";
				// The source document's VWVersion property identifies which workflow definition
				// the process engine returns.
				Hashtable propTable = authoringDataProvider.getPropertyValue(sOSID,SubscriptionXML.getSourceId(),BaseObject.TYPE_DOCUMENT,props);
				String vwVersion = (String)propTable.get("VWVersion");
				VWWorkflowDefinition workflowDefinition = eProcessDataProvider.getWorkflowDefinitionFromProcessEngine(vwVersion,false);
				String asXML = workflowDefinition.AsXMLString();
				// The definition is parsed from its XML string form into a DOM so getField can run
				// XPath against it.
				definition = WcmXMLUtil.getDocumentFromString(asXML);
				setModuleProperty(_Definition_Key_ + sOSID + sourceID,definition);
			}
		}
		// get property descriptions
		if( null == PropDescXML )
		{
			// Cache key example: store "OS1" and target "T9" give "PropertyDescriptionsXMLOS1T9".
			PropDescXML = (Document)authoringDataProvider.getClassProperty("PropertyDescriptionsXML"+sOSID+targetID);
			if( null == PropDescXML )
			{
				PropDescXML = authoringDataProvider.getClassProperties(sOSID,targetID,false);
				authoringDataProvider.setClassProperty("PropertyDescriptionsXML"+sOSID+targetID,PropDescXML);
			}
		}
	}
		
	public void onAdd(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The selection is stored before validation so the page re-renders with the user's choice
		// even if a check below throws.
		String field = request.getParameter("Field");
		String propdesc = request.getParameter("propdesc");
        
        setModuleProperty("dataFieldName",field);
		setModuleProperty("symName",propdesc);
		
		// get field type
		getDocuments();
		boolean bIsFieldArray = false;
		String sFieldType = "string";
		// F_Subject and F_Comment are not looked up in the definition and count as single-valued
		// strings.
		if( !field.equals("F_Subject") && !field.equals("F_Comment") )
		{
			Element oField = getField(definition,field);
			String sFieldArray = oField.getAttribute("IsArray");
			sFieldType = oField.getAttribute("Type");
			if( sFieldArray.equals("true") )
				bIsFieldArray = true;
		}
		
		// get prop type
		WcmXMLPropDescs oPropdescs = WcmXMLPropDescs.getXMLPropDescs(PropDescXML);
		String sPropType = oPropdescs.getPropTypeByName(propdesc);
		String sCard = oPropdescs.getPropCardinalityByName(propdesc);
		boolean bIsPropArray = false;
		// Only cardinality "2" counts as an array property; any other value counts as
		// single-valued.
		if( sCard.equals("2") )
			bIsPropArray = true;
		// check that array to array and non-array to non-array
		if( bIsFieldArray != bIsPropArray )
			throw new WcmException(locale, "server.WcmPropertyMapWizardPage.validateArray", "Array cannot be matched to non-array");
		
		
		// Each field type needs one property type code: boolean "2", int "6", float "4", time "3",
		// string "8". For example, an int field mapped to a type "8" property throws. Field types
		// outside these five pass unchecked.
		if( (sFieldType.equals("boolean") && !sPropType.equals("2")) ||
			(sFieldType.equals("int") && !sPropType.equals("6")) ||
			(sFieldType.equals("float") && !sPropType.equals("4")) ||
			(sFieldType.equals("time") && !sPropType.equals("3")) ||
			(sFieldType.equals("string") && !sPropType.equals("8")) )
		{
			throw new WcmException(locale, "server.WcmPropertyMapWizardPage.validateType", "Field type does not match Property type");
		}

		// For example, field "Amount" and property "Total" give "Amount=Total". An existing
		// identical value is not checked for, so adding the same pair twice appends it twice.
		String newValue = field + "=" + propdesc;
		Element oProperty = SubscriptionXML.getPropertyByName("PropertyMap");
		
		// With no PropertyMap property yet, a new one is created with this value as its first
		// entry and datatype "8".
		if(oProperty == null) 
		{
			// if there are no prop maps then create element
			oProperty = SubscriptionXML.createPropertyElement(null, newValue, "PropertyMap", "8", true);
		}
		else 
		{
			// An existing property is completed as needed: a "state" child of "1" is added when
			// absent, the datatype is set to "8", and a "values" container is created before the
			// new value is appended.
			Element oState = SubscriptionXML.getPropertyByName("PropertyMap", "/wcm:state");
			if(oState == null) 
			{
				SubscriptionXML.createChildElement(oProperty, "state", "1");
			}
			SubscriptionXML.setPropertyByName("PropertyMap", "/wcm:datatype", "8");
			Element oValues = WcmXMLUtil.getChildElement(oProperty, "values");
			if (oValues == null) 
			{
				oValues = SubscriptionXML.createChildElement(oProperty, "values");
			}

			SubscriptionXML.createChildElement(oValues, "value",newValue);
		}
	}

	public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Every checked entry of the multi-valued "PropMaps" parameter is removed in one call.
		String[] sPropMaps = request.getParameterValues("PropMaps");
		SubscriptionXML.removeValuesByName("PropertyMap", sPropMaps);	
	}

	public void panelInit() throws Exception
	{
		reset();
	}

	public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		reset();
	}

	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}

	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		reset();
	}
	
	/**
	 * Only the keyed stores and the remembered selection are cleared. The definition and
	 * PropDescXML fields keep their documents for as long as this instance lives.
	 */
	private void reset() throws Exception
	{
		// manage clean up of module properties
		setModuleProperty(_Definition_Key_ + sOSID + sourceID, null);
		authoringDataProvider.setClassProperty("PropertyDescriptionsXML"+sOSID+targetID,null);
		setModuleProperty("dataFieldName",null);
		setModuleProperty("symName",null);
	}

	/**
	 * The page never blocks the wizard from finishing.
	 */
	public boolean isFinished() throws Exception
	{
		return true;
	}

	public String getFormName()
	{
		return "WcmPropertyMapWizardPage";
	}

	/**
	 * Returns the first Field element whose Name attribute equals sFieldName, or null when there
	 * is no document. A throwaway "ns" element that declares the ep prefix serves as the namespace
	 * context for the XPath query.
	 */
	private Element getField(Document xmlDoc, String sFieldName) throws Exception
	{
		if (xmlDoc == null)
			return null;

		Node nodeParameter = null;

		// create name space
		Element nodeEPNameSpace = xmlDoc.createElement("ns");
		nodeEPNameSpace.setAttribute("xmlns:ep", WcmXMLTagsProcessEngine.NAMESPACE_URI);

		// do query
		Node documentNode = xmlDoc.getDocumentElement();//returns Node type
		// The name is turned into an XPath literal so quotes in it cannot end the predicate early.
		String xPath = "//Field[@Name="+toXPathLiteral(sFieldName)+"]";			
		nodeParameter = WcmXPathUtil.getNode(documentNode,xPath,nodeEPNameSpace);

		// return the matching field element
		return (Element)nodeParameter;
	}

	/**
	 * Quotes a value as an XPath string literal. "abc" becomes 'abc' and O'Neil becomes "O'Neil".
	 * A value with both kinds of quote is split on single quotes and joined with concat, so a'b"c
	 * becomes concat('a', "'", 'b"c').
	 */
	private static String toXPathLiteral(String sValue)
	{
		if (sValue.indexOf('\'') < 0)
			return "'" + sValue + "'";
		if (sValue.indexOf('"') < 0)
			return "\"" + sValue + "\"";
		StringBuffer sb = new StringBuffer("concat(");
		// The -1 limit keeps trailing empty pieces, so "x'" yields concat('x', "'", '') and does
		// not lose its final quote.
		String[] parts = sValue.split("'", -1);
		for (int i = 0; i < parts.length; i++)
		{
			if (i > 0)
				sb.append(", \"'\", ");
			sb.append("'").append(parts[i]).append("'");
		}
		sb.append(")");
		return sb.toString();
	}
	
	//
	// Class Members
	//
	private static final String _Definition_Key_ = "_DEFINITION_KEY_";
    private WcmAuthoringDataProvider authoringDataProvider = null;
    private WcmEProcessDataProvider eProcessDataProvider = null;
    /**
     * Wraps the subscription document; onAdd and onRemove edit the property map through it.
     */
    private WcmXMLSubscription SubscriptionXML = null;
    /**
     * The workflow definition of the source document, filled lazily by getDocuments.
     */
    private Document definition = null;
    private Document PropDescXML = null;
	private String sOSID = null;//os id of Source Document.
	private String sourceID = null;//id of source document.
	private String targetID = null;//id of selected behavior.
}
