/*
 * Lets the user pick one value for a property from a choice list shown as a client-side tree, then
 * writes that value back into a properties XML document held in the data store. initialize gathers
 * the authoring state, a local return URL, the output document, the property descriptions and the
 * choice list, then adds a label module and the tree. The tree's redirect points at the Save
 * event, so a click on a node lands in onSave with the chosen id. onStartPage adds the links bar
 * entries, and onCancel returns without changes.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule;
import com.fentanix.wcm.apps.server.ui.tree.ClientSideChoiceTree;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Select page
 */
public class WcmChoiceNavigationSelect 
	extends com.fentanix.wcm.apps.server.ui.layout.StretchedLayoutModule
{
	// ================================================================
	//	Private members
	// ================================================================

	// localized strings
	private static final WcmString wsOperationTitle = new WcmString("server.WcmChoiceNavigationSelect.operationTitle", "Select Values");
	private static final WcmString wsPropName = new WcmString("server.WcmChoiceNavigationSelect.PropName","Property Name");
	private static final WcmString wsRemoveText = new WcmString("server.WcmChoiceNavigationSelect.removeText", "To remove the current selected value, click {0}Remove{1}");
	private static final WcmString wsCloseText = new WcmString("server.WcmChoiceNavigationSelect.closeText", "To close Select Values, click {0}Close{1}");
	private static final WcmString wsProperty = new WcmString("server.WcmChoiceNavigationSelect.selectValuesForProperty", "Select value for property: "); 

	private WcmAuthoringDataProvider dp;
	private WcmAuthoringState authState;
	private WcmPropertiesUtil propertiesUtil; 
	/**
	 * Null when the page parameter is missing or isLocalTarget rejects it.
	 */
	private String sReturnURL;
	private Document choicesDoc; 
	private Document propdescs;
	/**
	 * Loaded from the data store under sOutputXMLKey in initialize; onSave writes it back under
	 * the same key.
	 */
	private Document docOutput;
	private String sOutputXMLKey;
	private WcmController controller;
	private WcmDataStore ds;


	public void initialize() throws Exception
	{
		controller = getController();
		propertiesUtil = WcmPropertiesUtil.getPropertiesUtil();
		dp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		// use the authoring state passed in by the calling page, if any
		String authoringStateKey = controller.getPageParameterString("authoringStateKey");
		// Only a non-empty key is registered, and it must be set before getInstance so the state
		// for that key is the one fetched.
		if ((authoringStateKey != null) && (authoringStateKey.length() > 0))
		{
			WcmAuthoringState.setKey(authoringStateKey, this);
		}
		authState = WcmAuthoringState.getInstance(dp, controller);


		sOutputXMLKey = controller.getPageParameter("PropertiesXMLKey");
		sReturnURL = controller.getPageParameterString("returnUrl");
		// A non-local return URL is dropped, so the redirects in onCancel and onSave never go to a
		// target isLocalTarget refused.
		if (sReturnURL != null && !controller.isLocalTarget(sReturnURL))
			sReturnURL = null;

		ds = controller.getDataStore();
		docOutput = (Document)ds.getValue(sOutputXMLKey);

		String propertyDescsXMLKey = controller.getPageParameter("propertyDescsXMLKey");
		if (propertyDescsXMLKey != null)
		{
			propdescs = (Document) (dp.getClassProperty(propertyDescsXMLKey));
		}
		// Falls back when no key was passed or the cached lookup found nothing; this also
		// overwrites authState.classID with the class id from the output document.
		if (propdescs == null)
		{
			authState.classID = WcmXMLProperties.getXMLProperties(docOutput).getClassId();
			propdescs = dp.getClassProperties(authState.objectStoreName, authState.classID, false);
		}
		// Lookup order is the cache, then the choice list embedded in the property descriptions
		// for this property, then the server. Only the embedded list is cached, under
		// "propChoiceList" plus store name plus choice ID (store "OS1", choice "C7" gives
		// "propChoiceListOS1C7").
		choicesDoc = (Document)dp.getClassProperty("propChoiceList" + authState.objectStoreName + authState.choiceID);
		if (choicesDoc == null)
		{
			// check Client Choices
           choicesDoc = WcmXMLPropDescs.getXMLPropDescs(propdescs).getChoiceListXML(authState.propertySymname);
           if (choicesDoc != null)
           {
        	   dp.setClassProperty("propChoiceList" + authState.objectStoreName + authState.choiceID, choicesDoc, true); 
           }
           else // if not found check server
           {
        	   choicesDoc = dp.getPropertyChoiceList(authState.objectStoreName, authState.choiceID, -1, false);
           }
		}

		// define the page
		setOperationTitle(wsOperationTitle);
		// Renders the property label above the tree.
		PropLabelModule labelModule = new PropLabelModule();
		addModule(labelModule,"labelModule");

		ClientSideChoiceTree tree = new ClientSideChoiceTree();
		addModule(tree, "clientTree");
		tree.setChoiceID(authState.choiceID);
		tree.setObjectStoreName(authState.objectStoreName);
	    // The tree redirects to the Save event, which reads the selected node from the "id"
	    // request parameter.
	    tree.getRootAttributes().put("redirectURL", getEventUrl("Save"));		

		// Runs after the child modules are added and configured.
		super.initialize();
	}
	
	// ================================================================
	//	overriding base-class methods
	// ================================================================
	/**
	 * Adds the Remove and Close links to the links bar.
	 * The Remove link is only added in AddRemoveLink mode when the property has a value.
	 * 
	 * @param	request		the current request.
	 * @param	response	the current response.
	 * @throws	Exception	throws any unhandled exception.
	 */	
	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		if (authState.mode != null && authState.mode.equals("AddRemoveLink"))
		{
			// Reads the document from the provider's window property under the output key, not the
			// field loaded in initialize.
			Document docOutput = (Document)dp.getWindowProperty(sOutputXMLKey);
			WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docOutput);
			String idValue = xmlProperties.getPropertyValueByName(authState.propertySymname);
			// Remove is offered only when the property currently holds a non-empty value.
			if (idValue != null && !idValue.equals(""))
			{
				linksBar.addItem( wsRemoveText, getEventUrl("Remove") );
			}
		}
		// Close is always added and maps to the Cancel event.
		linksBar.addItem( wsCloseText, getEventUrl("Cancel") );

		return;
	}

	public void onRemove(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		return;
	}

	public void onCancel(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		// The stored document is left untouched.
		controller.sendRedirect(sReturnURL);
	}

	public void onSave(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		String newVal = request.getParameter("id"); 
		try
		{
			// The document is stored and the redirect happens only when the update throws no
			// WcmException.
			propertiesUtil.updatePropChoice(docOutput, propdescs, choicesDoc, authState.propertySymname, newVal, locale);
			ds.setValue(sOutputXMLKey, docOutput);
			controller.sendRedirect(sReturnURL);
		}
		catch (WcmException e)
		{
			// Adds the property name to the message, e.g. "<error>, Property Name = Title", and
			// shows an exception page instead of redirecting.
			WcmException newException = new WcmException(locale, "server.WcmChoiceNavigationSelect.invalidateValue", "{0}", 
					e.toString(locale) + ", " + wsPropName.toString(locale) + " = " + authState.propertySymname);
			WcmPropertiesUtil util = WcmPropertiesUtil.getPropertiesUtil();
			util.openExceptionPage(newException, controller, getName());
		}
	}



	// ================================================================
	//	Render methods
	// ================================================================
	private class PropLabelModule extends WcmUiModule
	{
		/**
		 * Writes the label of the property whose value is being selected.
		 * 
		 * @param	w		where the page HTML output is written.
		 * @throws	Exception	throws any unhandled exception.
		 */	
		public void render(Writer w) throws Exception
		{
			// Two cells: the localized prefix, then the selected label from the authoring state.
			w.write("<table border='0' cellPadding='0' cellSpacing='0'>");
			w.write("<tr>");
			w.write("<td class='wcmPathLabel'>"+wsProperty.toString(locale)+"&nbsp;</td>");
			w.write("<td class='wcmPathLinkEnd'>"+authState.selectedLabel+"</td>");		
			w.write("</tr>");
			w.write("</table>");	
		}
	}

}
