package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.apps.server.ui.WcmGenericListView;
import com.fentanix.wcm.apps.server.ui.tree.TreeModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.XMLTreeModule;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Module to select a Choice list or Choice object instance from the tree.
 */
public class WcmChoiceNavigation extends WcmGenericListView
{
	/** Property label. */
    private static final WcmString wsProperty = new WcmString("server.WcmPropertiesWizardPage.property","Property: ");

    /** Name of this module. */
	private static final String sFormName = "WcmChoiceNavigation";
	
	/** Authoring data provider. */
	private WcmAuthoringDataProvider dp;
	
	/** State. */
	private WcmAuthoringState authState = null;
	
	/** Tree Module. */
	private TreeModule	theTreeModule = null;
	
	/**
	 * Shared by this page and the tree module. Tree open and closed state is read and changed
	 * through XMLTreeModule.getXMLTreeModule on this document, so both views stay in step.
	 */
	private Document choicesXML = null;

	
	/**
	 * Constructor.
	 * 
	 * @throws Exception - on error
	 */
	public WcmChoiceNavigation() throws Exception {
		setName(sFormName);
	}

	
	/**
	 * Initialize the module - loads display state membervariables.
	 *     Loads the authoring dataprovider and the navigation state.
	 *     Sets dispay state.
	 *     Instantiate and adds default rendering modules.
	 *
	 * @throws Exception - if no dataprovider is attached
	 */
	public void initialize() throws Exception
	{	
		WcmController controller = getController();
		// Without the authoring provider neither the state nor the choice list can be loaded, so
		// initialization stops here.
		dp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (dp == null) {
        	throw new WcmException(locale,"server.WcmChoiceNavigation.dataProviderUndefined","WcmAuthoringDataProvider undefined: {0}",getName());
        }
		// Must be obtained before the choice list is fetched, because that call reads
		// objectStoreName and choiceID from it.
		authState = WcmAuthoringState.getInstance(dp,controller);
		
		super.initialize();

		//Initialize the choice lists.
		setXSL("nav"+File.separator+sFormName+".xsl");
		choicesXML = dp.getPropertyChoiceList(authState.objectStoreName,authState.choiceID,-1,false);
		// Kept as the fallback selection for onSelect when a request arrives without an id.
		setModuleProperty("SelectedID",authState.choiceID);

		//Setup the choice tree module
		theTreeModule = new TreeModule(3);
		addChild(theTreeModule,"choiceTreeModule");
	}

	
	/**
	 * Prepare display sets context when onStartPage called.
	 * 
	 * @param request - HttpServletRequest
	 * @param response - HttpServletResponse
	 * 
	 * @throws Exception - on error
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		setXSLParameter("eventURL",getEventUrl());
		setXSLParameter("eventHandlers",true);
		setXSLParameter("pathHandler",theTreeModule.pathHandler());
		setXML(choicesXML);
		
		theTreeModule.setXSL("tree"+File.separator+"ChoiceTreeModule.xsl");
		theTreeModule.setXSLParameter("eventUrl",getEventUrl("Select"));
		theTreeModule.setXSLParameter("passLabel",false);
		theTreeModule.setXML(choicesXML);
		
		// Selection precedence is the request value, then newChoiceId from an earlier select, then
		// the initial choiceID. Only the first and last cases change which tree nodes are open.
		String propertyValue = request.getParameter("propertyValue");
		if(propertyValue != null && !propertyValue.equals("")){
			setSelectedID(propertyValue);
			XMLTreeModule.getXMLTreeModule(choicesXML).openNode(propertyValue,"choices");
		}else{
			String newChoiceId = (String)getModuleProperty("newChoiceId");
			if(newChoiceId != null && !newChoiceId.equals("")){
				setSelectedID(newChoiceId);
			}else{
				setSelectedID(authState.choiceID);
				XMLTreeModule.getXMLTreeModule(choicesXML).openRoot();
			}
		}
	}

	
	/**
	 * Renders display.
	 * 
	 * @param writer - Writer
	 * 
	 * @throws Exception - on error
	 */
	public void render(java.io.Writer writer) throws Exception
	{
		writer.write("<table align='center' border='0' cellPadding='2' cellSpacing='0' width='100%'>");
		writer.write("<tr>");
		writer.write("<td class='wcmPathText'>");
	    writer.write("<span class='wcmPathLabel'>"+wsProperty.toString(locale)+"</span>");
	    writer.write("<span class='wcmPathLinkEnd'>"+authState.selectedLabel+"</span>");
	    writer.write("</td>");
        writer.write("</tr>");
	    writer.write("</table>");
	    writer.write("<br/>\n");

		// The tree is written after the property header and before the list output from the base
		// class.
		theTreeModule.render(writer);
		super.render(writer);
	}
	
	
	/**
	 * Expand or collapse a tree node, or select one.
	 * 
	 * @param request - HttpServletRequest
	 * @param response - HttpServletResponse
	 * 
	 * @throws Exception - on error
	 */
	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String id = request.getParameter("id");	//ID for Select
		String mode = request.getParameter("mode");	//Mode for Toggle
		
		XMLTreeModule treeNavigator = XMLTreeModule.getXMLTreeModule(choicesXML);
		// Toggle only expands or collapses the node and keeps the tree open. Selection and paging
		// are left untouched.
		if(mode != null && mode.equalsIgnoreCase("toggle")) {
			treeNavigator.toggleNode(id, false);
			theTreeModule.setXSLParameter("keepOpen",true);
		}else{
			if (id != null && ! id.equals("")){
				setModuleProperty("newChoiceId",id);
				setSelectedID(id);
			}else{
				// An empty id reselects the initial choice and clears newChoiceId. getSelectedId
				// then returns an empty string rather than null.
				id = (String) getModuleProperty("SelectedID");
				setModuleProperty("newChoiceId","");
				setSelectedID(id);
			}
			treeNavigator.toggleNode(id,true);
			// A new selection shows different content, so paging restarts at the first page.
			setCurrentPage(1);
		}
		
	}

	
	/**
	 * return the most recently selected Choice List or Choice.
	 * 
	 * @return String - selected Choice List or Choice
	 * 
	 * @throws Exception - on error
	 */
	public String getSelectedId() throws Exception
	{
		// Null until onSelect has run, and empty after a select that carried no id.
		return (String)getModuleProperty("newChoiceId");
	}

	
	/**
	 * Cleanup when module exits.
	 * 
	 * @throws Exception - on error
	 */
	public void cleanup() throws Exception
	{
		// Cleared so the next use of this module starts from the initial choice.
		setModuleProperty("SelectedID",null);
		setModuleProperty("newChoiceId",null);
	}
	
	
	/**
	 * Sets the selected Choice List or Choice.
	 * 
	 * @param selectedId - selected Choice List or Choice
	 */
	public void setSelectedID(String selectedId)
	{
		// The two stylesheets read differently cased parameter names. Each name must match its own
		// XSL.
		setXSLParameter("selectedID",selectedId);
		theTreeModule.setXSLParameter("selectedId",selectedId);
	}
}
