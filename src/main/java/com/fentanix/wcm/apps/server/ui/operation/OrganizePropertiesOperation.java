package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Operation that lets the user reorder a list of properties and
 * applies the resulting order to the class property descriptions.
 */
public class OrganizePropertiesOperation extends WcmWorkplaceLayoutModule
{

	private static final com.fentanix.wcm.toolkit.util.WcmString wsPageTitle = new com.fentanix.wcm.toolkit.util.WcmString("server.OrganizePropertiesOperation.PageTitle", "Organize Properties");
	private static final com.fentanix.wcm.toolkit.util.WcmString wsAccept = new com.fentanix.wcm.toolkit.util.WcmString("server.OrganizePropertiesOperation.Accept", "To proceed with changes, click {0}Accept{1}");
	private static final com.fentanix.wcm.toolkit.util.WcmString wsClose = new com.fentanix.wcm.toolkit.util.WcmString("server.OrganizePropertiesOperation.Close", "To exit without changes, click {0}Close{1}");

	private static final String FORM_NAME = "OrganizePropertiesForm";

	protected WcmAuthoringDataProvider adp;

	protected WcmTextLinksBar linksBar;


	protected String objectStoreName;
	protected String classId;
	protected String returnUrl;
	protected String[] organizePropertiesList;
	protected String[] cachedList; //the original properties list;
	protected String[] selectedItems; //the properties that have been selected

    protected static final String PROPERTY_DESCRIPTIONS_KEY = "PropertyDescriptionsKey";

	protected WcmXSLModule inputForm = new WcmXSLModule()
	{
			public void initialize() throws Exception
			{
				setXSL("select" + File.separator + "OrganizeProperties.xsl");
				super.initialize();

			}

			public void render(Writer w) throws Exception
			{
				w.write("<form name=\"");
				w.write(FORM_NAME);
				w.write("\" method=\"POST\" action=\"");
				w.write(getEventUrl());
				w.write("\">");
				w.write(getEventFormFields());
				super.render(w);
				w.write("</form>");
			}
	    };

	/**
	 * Constructor.
	 * @exception 	java.lang.Exception
	 */
	public OrganizePropertiesOperation() throws Exception
	{
		super();
		setName("OrganizePropertiesOperation");
	}

	/**
	 * Initializes the xml operation.
	 * @exception	java.lang.Exception	Fatal exception initializing
	 */
	public void initialize() throws Exception
	{
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		WcmController controller=getController();
		WcmDataStore ds=controller.getDataStore();
		String command = controller.getNewPageParameter("op");
		if( command != null && command.equalsIgnoreCase("StartWizard") ) {
			cachedList=(String[])ds.getValue("organizePropertiesList");
			organizePropertiesList=cachedList.clone();
			setWindowProperty( "CachedList", cachedList, false );
			setWindowProperty( "TempList", organizePropertiesList, false );
		}
		cachedList = (String[]) getWindowProperty("CachedList");
		organizePropertiesList = (String[]) getWindowProperty("TempList");

		returnUrl = controller.getPageParameterString("returnUrl");
		objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
		classId = controller.getPageParameterString("classId");

		// setup our display to use
		setOperationTitle(wsPageTitle);
		setMode(OPERATION_MODE);

		addModule(inputForm);
		linksBar = new WcmTextLinksBar();
		addModule(linksBar, "TextLinksBar");
		linksBar.addItem(wsAccept.toString(locale), getEventUrl("Accept"));
		linksBar.addItem(wsClose.toString(locale), getEventUrl("Close"));

		super.initialize();
	}

    /**
     * Called once on the start of the page.
     *
     * @param request 	The HTTP servlet request.
     * @param response	the HTTP servlet response,
     *
     * @exception java.lang.Exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		inputForm.setXSLParameter("eventURL", getEventUrl());
		NodeList items=WcmXSLUtil.convertToNodeList(selectedItems);
		inputForm.setXSLParameter("selectedItems", items);

		String xml = getXML(organizePropertiesList);
		inputForm.setXML(xml);
		super.onStartPage(request, response);
	}


	/**
	 * This handles the Accept event.
	 * @param request	The HTTP servlet request.
	 * @param response	the HTTP servlet response,
	 * @throws java.lang.Exception
	 */
	public void onAccept(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (objectStoreName != null && classId != null)
		{
			Document propDescs;
			String key = getController().getPageParameterString("propertyDescsXMLKey");
			if ( key != null && key.length() > 0) {
				propDescs = (Document) adp.getClassProperty(key);
			} else {

				String objType = (String) getController().getDataStore().getValue("objecttype");

				propDescs = (Document) getController().getDataStore().getValue(PROPERTY_DESCRIPTIONS_KEY+objType);
				if (propDescs == null) {
					propDescs = adp.getClassProperties(objectStoreName, classId, false);
				}
			}

		    WcmDesignerPropertiesUtil propertiesUtil=new WcmDesignerPropertiesUtil();
		    String removeParen=getController().getPageParameterString("removeParen");
		    if (removeParen !=null && removeParen.equals("1")) {

				String[] originalOrganizedProps=this.getOriginalPropNames(this.organizePropertiesList);
				propertiesUtil.organizePropertyDescritionsByDisplayName(propDescs, originalOrganizedProps);
		    } else {
		    	propertiesUtil.organizePropertyDescritionsByDisplayName(propDescs, this.organizePropertiesList);
		    }
		}

		getController().getDataStore().setValue("organizePropertiesList", organizePropertiesList, false);
		onClose(request, response);
	}

	/**
	 * This handles the Close event.
	 * @param request	The HTTP servlet request.
	 * @param response	the HTTP servlet response,
	 * @throws java.lang.Exception
	 */
	public void onClose(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		getController().sendRedirect(returnUrl);
	}


	/**
	 * This handles the Up button, and moves the selected properties up;
	 * @param request	The HTTP servlet request.
	 * @param response	the HTTP servlet response,
	 * @throws java.lang.Exception
	 */
	public void onShuffleUp(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		selectedItems=request.getParameterValues("propertiesList");
		if (selectedItems != null) {
			organizePropertiesList = moveUp(organizePropertiesList, selectedItems);
			setWindowProperty("TempList", organizePropertiesList, false);
		}
	}

	/**
	 * This handles the Down button, and moves the selected properties down;
	 * @param request	The HTTP servlet request.
	 * @param response	the HTTP servlet response,
	 * @throws java.lang.Exception
	 */
	public void onShuffleDown(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		selectedItems=request.getParameterValues("propertiesList");
		if (selectedItems != null) {
			organizePropertiesList=moveDown(organizePropertiesList, selectedItems);
			setWindowProperty( "TempList", organizePropertiesList, false );
		}
	}




	public boolean isModified()
	{
		return true;
	}
	public boolean isApplyButtonRequired() throws Exception
	{
		return false;
	}

	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
	}

   public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
	}

	public String getFormName()
	{
		return this.FORM_NAME;
	}


	protected String[] moveDown(String[] values, String[] ids) {
		String[] result=new String[values.length];

		for ( int i=ids.length-1;i>=0;i-- ) {
			int index=Integer.parseInt(ids[i]);
			if (index +1 < result.length && result[index+1]== null) {
				result[index+1]=values[index];
				ids[i]= index+1+"";
			} else {
				result[index]=values[index];
			}
			values[index]=null;
		}


		// fill the remaining slots with the unselected values, keeping their order
		for ( int i=values.length-1;i>=0;i--) {
			if (values[i]!=null) {
				for ( int j=result.length-1;j>=0;j--) {
				   if (result[j]==null) {
                      result[j]=values[i];
				      break;
				   }
				}
			}
		}
		return result;
	}
	protected String[] moveUp(String[] values, String[] ids) {
		String[] result=new String[values.length];
		for ( int i=0;i<ids.length;i++) {
			int index=Integer.parseInt(ids[i]);
			if ( index -1 >=0 && result[index-1]== null) {
				result[index-1]=values[index];
				ids[i]= index-1+"";
			} else {
				result[index]=values[index];
			}
			values[index]=null;
		}


		// fill the remaining slots with the unselected values, keeping their order
		for ( int i=0;i<values.length;i++) {
			if (values[i]!=null) {
				for ( int j=0;j<result.length;j++) {
				   if (result[j]==null) {
                      result[j]=values[i];
				      break;
				   }
				}
			}
		}
		return result;
	}


    /**
     * Gets the selected properties allowed.
     *
     * @return The String which contains the XML.
     */
    public static String getXML(String[] properties) throws Exception
    {
		// create the ouput area
		StringWriter sw = new StringWriter(512);
	    sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n");
	    // output the rest of the ouput
	    sw.write("<objectset>\n");
	    // output the count
	    sw.write("<count>" + properties.length + "</count>\n");

	    sw.write("<properties>\n");
        for (int i = 0; i < properties.length; i++) {
         sw.write("<property>" + WcmXMLUtil.encodeForXML(properties[i]) + "</property>");
        }
	    sw.write("</properties>\n");

	    sw.write("</objectset>\n");
	    // finish response
	    sw.write("</response>\n");
	    return sw.toString();
    }

	protected String[] getOriginalPropNames(String[] values) {
		//value format like this: PropertyName (PropertyDisplayName)

		String[] result = new String[values.length];
		for ( int i=0; i< values.length; i++ ) {
			String val = values[i];
			int pos = val.lastIndexOf(" (");
			if ( pos > 0 ) {
				val= val.substring(0, pos);			
			}
			result[i] = val;	
		}
		return result;
		
	}

}
