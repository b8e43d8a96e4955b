package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Class navigation used when working with entry templates in an object store.
 * 
 */
public class WcmEntryTemplateClassNavigation extends WcmClassNavigation 
{

	/***************************************************************************
	 * Hidden constructor.
	 **************************************************************************/
	private WcmEntryTemplateClassNavigation() throws Exception
	{
		super(0);
	}

	/***************************************************************************
	 * Constructor.
	 * @param n     the object type requested
	 **************************************************************************/
	public WcmEntryTemplateClassNavigation(int n) throws Exception
	{
		super(n);
	}


	/***************************************************************************
	 * Members
	 **************************************************************************/
	private WcmAuthoringDataProvider dp = null;
	private WcmAuthoringState oState = null;

	
	/***************************************************************************
	 * Looks up the authoring data provider and the authoring state.
	 **************************************************************************/
	public void initialize() 
		throws Exception
	{
		super.initialize();
		// The data provider must be looked up here, before setData or onSelect run, because both
		// read and write the ShowProps class property through dp.
		dp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		oState = WcmAuthoringState.getInstance(dp);
	}


	/***************************************************************************
	 * Set the data for the navigation.
	 *
	 * @param <code>Document</code> docData     the document data to navigate.
	 **************************************************************************/	
	public void setData(Document docData, String sObjectStoreID) 
		throws Exception
	{
		// set new xml to be rendered
		setXML(docData);

		// store xml so we can retrieve the document class properties for the selected class
		setModuleProperty("xmlprops",docData);

		// store objectstore 
		setModuleProperty("ObjectStoreID",sObjectStoreID);

		// reset selection state
		Boolean bShowProps=(Boolean)dp.getClassProperty("ShowProps");
		// The XSL parameter is the inverse of the stored flag: TRUE gives "0" and FALSE gives "1".
		// With no stored flag, the flag is set to FALSE and the parameter is left unset.
		if(bShowProps!=null)
			setXSLParameter("ShowOrHideProps",(!bShowProps.booleanValue())?"1":"0");
		else
			dp.setClassProperty("ShowProps",Boolean.FALSE);
		// A class cached by an earlier onSelect takes priority. Types 2, 4 and 8 reuse the class
		// held in the authoring state. All other types select the top class of docData, which
		// onSelect reads from the "xmlprops" property stored above.
		String docClass=(String)getModuleProperty("newClassID");
		if(docClass!=null && !docClass.equals(""))
			// a class was already selected, use it
			setSelectedID(docClass);
		else if(nType==2 ||
				nType==4 ||
				nType==8)
			setSelectedID(oState.classID);
		else
			// push whatever class gets selected first time
			onSelect(null,null);
	} 	


	/***************************************************************************
	 * Set the currently selected class associated with the navigation. The
	 * selected class is cached as a module property for the next request.
	 * Without a requested class the top class of the stored properties is used.
	 *
	 * @param request  the servlet request
	 * @param response the servlet response
	 **************************************************************************/
	public void onSelect(HttpServletRequest request, HttpServletResponse response) 
		throws Exception  
	{
		WcmPropertiesUtil oPropertiesUtil = new WcmPropertiesUtil();
		Document xmlprops = (Document)getModuleProperty("xmlprops");
		// The request is null when this is called from setData, so only the top class of the
		// stored properties can be picked.
		String newClassID=(request==null)?null:request.getParameter("id");
		if(newClassID==null || newClassID.equals(""))
			newClassID= oPropertiesUtil.getTopClassId(xmlprops);
		// If no class is found, the authoring state, the cached ID and selectedID stay as they
		// were. The props flag and the page are still reset below.
		if(newClassID!=null&&newClassID.length() > 0)
		{		
		    oState.classID = newClassID;
		    // cache the value for use in next request
		    setModuleProperty("newClassID",newClassID);
			setXSLParameter("selectedID", newClassID);

		}
		dp.setClassProperty("ShowProps",Boolean.FALSE);
		setXSLParameter("ShowOrHideProps","1"); // pass to the page being rendered
		setCurrentPage(1);
	}

}
