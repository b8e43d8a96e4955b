package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.OutputStream;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents the Site Preferences "Actions Role Access" Panel.
 * 
 * This panel allows the selecting of security settings, one per each action.
 * The actions are specified in the Actions.xml configuration file.
 */
public class PrefActionsInfoPage extends WcmUiModule implements WcmViewPanelInterface {
	
	/**
	 * Localized labels for the panel header and the tooltip prefixes; the second argument is the
	 * default text.
	 */
	private static final WcmString wsSecuritySettings = new WcmString("server.PrefActionsInfoPage.actionsRoles", "Actions Role Access");
	
	private static final WcmString wsContentTypes = new WcmString("server.PrefActionsInfoPage.contentTypes", "Content Types: ");
	
	private static final WcmString wsObjectTypes = new WcmString("server.PrefActionsInfoPage.objectTypes", "Object Types: ");
	
	private static final WcmString wsAny = new WcmString("server.PrefActionsInfoPage.any", "Any");
	
	/*************************************************************************************
	 * The page model object is keyed under this name. It is kept inside WcmUiModule
	 * and provided to each
	 * subsequent server round trip. This allows preservation of state.
	 */
	private static final String STATE_KEY = "_pageState";
	
	/*************************************************************************************
	 * The state of the page
	 */
	private ActionsState state;
	
	/*************************************************************************************
	 * Site Preferences UI setting serves as a helper to render the page.
	 */
	private WcmPreferenceSetting s;
	
	/*************************************************************************************
	 * Servlet Context
	 */
	private ServletContext servletContext;
	
	/*************************************************************************************
	 * Get formatted tooltip for a given action. The tooltip will include
	 * object types and mime types. If object types or mime types is 'any' the
	 * string 'any' is appended instead.
	 * 
	 * @param action to get the tooltip for.
	 * 
	 * @return the tooltip text.
	 */
	private String getTooltip(Action action) {
		// Builds one line such as "Object Types: [a, b]    Content Types: Any". A null or empty
		// set means the action is not limited, so "Any" is shown.
		StringBuffer tt = new StringBuffer();
		
		Set objectTypes = action.definition.getObjectTypes();
		
		tt.append(wsObjectTypes.toString(this.locale));
		
		if(objectTypes == null || objectTypes.size() == 0) {
			tt.append(wsAny.toString(this.locale));
		} else {
			tt.append(objectTypes.toString());
		}
		
		tt.append("    ");
		
		Set contentTypes = action.definition.getContentTypes();
		
		tt.append(wsContentTypes.toString(this.locale));
		
		if(contentTypes == null || contentTypes.size() == 0) {
			tt.append(wsAny.toString(this.locale));
		} else {
			tt.append(contentTypes.toString());
		}
		
		String tooltip = tt.toString();
		
		return tooltip;
	}
	
	/*************************************************************************************
	 * Initialize the page. This load the actions in to memory and creates helper
	 * state object.
	 */
	public void initialize() throws Exception {
		// look for page's state

		this.state = (ActionsState) getModuleProperty(STATE_KEY);
		
		// The state is loaded and stored only on the first round trip. Later requests reuse the
		// same object, so pending role edits survive until panelFinish, and Actions.xml is not
		// read again.
		if(this.state == null) {
			this.state = new ActionsState();
			this.state.load();
			setModuleProperty(STATE_KEY, this.state);
		}
		
		// create a utility object that will render form fields
		this.s = new WcmPreferenceSetting();
		// The helper only renders and is rebuilt on every request, unlike the state.
		this.s.setParent(this);
		this.s.setActive(false);

		// servletContext is read from the controller only after super.initialize(); save() writes
		// the file through it.
		super.initialize();

		this.servletContext = getController().getServletContext();
	}
	
	public void render(Writer w) throws Exception {
		
		w.write(getEventFormTag(null));
		
		s.renderMainHeader(w, wsSecuritySettings);
		
		// render once contents of each action
		
		s.renderStartTable(w);
		
		// Actions come in title order from load(). The skipped ones (hidden, WCM-only without WCM,
		// Records Management-only without RM) stay in the state, and save() still writes their
		// roles.
		for(int i = 0; i < state.actions.size(); i++) {
			Action action = (Action) state.actions.get(i);
			
			// check boolean - these actions must not be shown 
			if (action.definition.isHiddenInSitePreferences()) continue;
			
			WcmWorkplaceConfig config = (WcmWorkplaceConfig)getController().getConfiguration();
			WcmSitePrefs sitePrefs = config.getSitePrefs();
			
			if (action.definition.isForWcmOnly() && !sitePrefs.getIsWebContentManagementInstalled())
				continue;
			
			if (action.definition.isForRecordsManagementOnly() && !sitePrefs.getIsRecordsManagementInstalled())
				continue;
				
			renderActionRoles(action, w, s);
		}
		
		s.renderEndTable(w);
		
		w.write("</form>\n");
	}
	
	/*************************************************************************************
	 * Render form fields for an action. These fields include the tooltip, icon
	 * and title.
	 * 
	 * @param action the entry to render.
	 * @param w is the Writer to render fields to.
	 * @param s is the Site Preferences UI helper object.
	 */
	private void renderActionRoles(Action action, Writer w, WcmPreferenceSetting s) throws Exception {
		String tooltip = getTooltip(action);
		String icon = action.definition.getIconURL();
		
		// A null icon falls back to a spacer image so the subheader layout stays the same for
		// every action.
		if(icon == null) {
			icon = "images/web/common/Spacer.gif";
		}
		
		String title = action.definition.getTitleForSitePreferences(this.locale);
		
		s.renderSubHeader(w, title, null, null, icon, tooltip);
		
		// action.id names the role field. The add and remove events send it back as "op" and
		// "page" and look it up in actionsMap.
		WcmPreferenceSetting.renderSelectRoles(getController(), w, action.id, action.roles, this);
	}
	
	/*************************************************************************************
	 * Name of the form rendered by this page. This is used with 
	 * WcmPreferenceSetting.renderSelectUsers()
	 * 
	 * @return name of the form rendered by this page
	 */
	public String getFormName() {
		return "generalPrefsForm";
	}
	
	/*************************************************************************************
	 * Required panel callback code.
	 * @param request is not used.
	 * @param response is not used.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// nothing
	}
	
	/*************************************************************************************
	 * Required panel callback code. Returns current state of the dirty flag
	 * @return dirty flag.
	 */
	public boolean isModified() {
		// Set by onAddRole and onRemoveRole, and cleared only after save() has written and
		// reloaded the file.
		return this.state.modified;
	}
	
	/*************************************************************************************
	 * Required panel callback code. Updates all settings.
	 * @param request is not used.
	 * @param response is not used.
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Writes every action's roles into the document, rewrites Actions.xml and reloads the
		// action configuration.
		state.save();
	}
	
	/*************************************************************************************
	 * Required panel callback code. 
	 * @return true, this panel uses the apply button.
	 */
	public boolean isApplyButtonRequired() throws Exception {
		return true;
	}
	
	/*************************************************************************************
	 * Event handler on Role remove button. The job of this method is extract required
	 * information and update page's state object.
	 * 
	 * @param request represents the request from the page.
	 * @param response is not used
	 */
	public void onRemoveRole(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String roleId = request.getParameter("id");
		String actionId = request.getParameter("page");

		// actionId must be the id of a loaded action; getAction returns null for any other value.
		Action a = state.getAction(actionId);
		// roles is a set, so removing an id that is not present changes nothing, yet the page is
		// still marked modified.
		a.roles.remove(roleId);
		state.modified = true;
	}
	
	/*************************************************************************************
	 * Event handler on Add Role button on group popup. The job of this method is extract required
	 * information and update page's state object.
	 * 
	 * @param request represents the request from the page.
	 * @param response is not used
	 */
	public void onAddRole(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The action id comes from "op" here but from "page" in onRemoveRole.
		String actionId = request.getParameter("op");
		String[] roleIds = request.getParameterValues("id");
		
		// With no "id" values nothing is added, but the modified flag is set anyway. Adding an id
		// that is already present leaves the set unchanged.
		if(roleIds != null) {
			Action action = state.getAction(actionId);
			for(int i = 0; i < roleIds.length; i++) {
				String roleId = roleIds[i];
				action.roles.add(roleId);
			}
		}
		this.state.modified = true;
	}
	
	/*************************************************************************************
	 * Helper class. Holds the state of the page. This includes list
	 * of actions, a lookup of actions and the actual Document object.
	 * This is post data load or de-serialized state.
	 */
	private class ActionsState {
		
		/*************************************************************************************
		 * In memory object representation of the entire XML document for the Actions.xml
		 */
		Document doc;
		
		/*************************************************************************************
		 * Sorted list of the actions
		 */
		List actions = new ArrayList();
		
		/*************************************************************************************
		 * In memory lookup for action
		 */
		Map actionsMap = new HashMap();
		
		/*************************************************************************************
		 * File system path location of Actions.xml
		 */
		String path;
		
		/*************************************************************************************
		 * boolean representing whether any setting has been changed.
		 */
		boolean modified;
		
		/*************************************************************************************
		 * Load all actions and their objects into the state.
		 */
		public void load() throws Exception {
			// Parses the whole Actions.xml. The same Document is later changed in place by
			// updateElement() and written back by save().
			doc = WcmXMLUtil.getDocumentFromInputStream(ConfigurationUtil.getConfigFileInputStream("Actions.xml", getController().getServletContext()));
			
			// get all actions
			List actionElements = XPathUtil.selectNodes(doc, "//object[@key='actionDefinition']", null);
			
			// Each object element with key 'actionDefinition', at any depth, becomes one Action.
			// Its element is kept so save() can write into it.
			int size = actionElements.size();
			for (int i = 0; i < size; i++) {
				Action a = new Action();
				a.actionElement = (Element) actionElements.get(i);
				
				ActionDefinition d = new ActionDefinition();
				d.load(a.actionElement);
				a.id = d.getId();
				a.definition = d;
			
				if(d.getRoles() != null) {
					// Shares the definition's own set, so role edits on the page also change this
					// ActionDefinition. A new empty set is not attached to the definition.
					a.roles = d.getRoles(); // direct reference
				} else {
					a.roles = new HashSet();
				}
				
				actions.add(a);
				// Keyed by id. If two definitions share an id, the map keeps the later one while
				// the list keeps both.
				actionsMap.put(a.id, a);
			}

			// Sorts by title in the page locale through Action.compareTo; render() relies on this
			// order.
			Collections.sort(actions);
		}
	
		/*************************************************************************************
		 * Update action element and save the document.
		 */
		public void save() throws Exception {
		
			// Every loaded action is written back, including those render() hides, so each roles
			// array is rebuilt from its set.
			int size = actions.size();
			for(int i = 0; i < size; i++) {
				Action action = (Action) actions.get(i);
				action.updateElement();
			}
		
			// Writes the UTF-8 byte order mark first, then the document serialized to a string and
			// encoded as UTF-8, so the mark matches the bytes that follow.
			OutputStream fos = ConfigurationUtil.getConfigFileOutputStream("Actions.xml", servletContext);
		
			// write the UTF-8 byte order mark before the document
			byte byteOrderMark[];
			byteOrderMark = new byte[3];
			byteOrderMark[0] = (byte) 239; // 0xEF
			byteOrderMark[1] = (byte) 187; // 0xBB
			byteOrderMark[2] = (byte) 191; // 0xBF
			fos.write(byteOrderMark);
			String xmlFormat = WcmXMLUtil.saveToString(doc);
			byte utf8EncodedDoc[] = xmlFormat.getBytes("UTF-8");
			fos.write(utf8EncodedDoc);
			fos.flush();
			fos.close();
		
			// Reloads the shared action configuration from the file just written, so the new roles
			// apply elsewhere without a restart. It must come after close().
			ActionConfiguration.loadActions(ConfigurationUtil.getConfigFileInputStream("Actions.xml", servletContext));
		
			modified = false;
		}

		/**
		 * Grab one action by name. Returns null if not found.
		 *
		 * @param actionId - action to grab.
		 * @return an action.
		 */
		private Action getAction(String actionId) {
			return (Action) actionsMap.get(actionId);
		}
		
	}
	
	/*************************************************************************************
	 * Helper class. Holds data for single action entry.
	 */
	private class Action implements Comparable {
		
		/*************************************************************************************
		 * Abstraction over the XML of one action
		 */
		ActionDefinition definition;
		
		/*************************************************************************************
		 * Action name
		 */
		String id;

		/*************************************************************************************
		 * Reference to a node or to an XML document representing the action
		 */
		Element actionElement;
		
		/*************************************************************************************
		 * Encapsulated by the action element node but brought out for clarity
		 */
		Set roles;

		/**
		 * Comparto implementation for sorting
		 */
		public int compareTo(Object o) {
			// Returns 0 for any non-Action. Titles are in the page locale, but
			// Collator.getInstance() uses the JVM default locale for the ordering.
			int i = 0;
			
			// this if will always be true
			if(o instanceof Action) {
				Action anotherAciton = (Action) o;
				i = Collator.getInstance().compare(this.definition.getTitle(locale), anotherAciton.definition.getTitle(locale));
			}
			
			return i;
		}

		/*************************************************************************************
		 * Store roles into Document.
		 */
		public void updateElement() throws Exception {
	         
			// Replaces the whole content of the roles array: a newline, then for each role 16
			// spaces, a value element and a newline, then 12 spaces before the closing tag. An
			// empty set leaves only the newline and the 12 spaces.
			Document d = actionElement.getOwnerDocument();
	         
			// need to find roles element
			Element rolesArray = findRolesElement();
	         
			// For nicer view of XML
			// To serialize it nicer, we will remove everything and re-add elements.
			WcmXMLUtil.removeAllChildren(rolesArray);

			// get all roles
			rolesArray.appendChild(d.createTextNode("\n"));
			// Values are written in the set's iteration order, so the file order can differ from
			// one save to the next. Each element must be a String role id.
			Iterator iterator = roles.iterator();
			while(iterator.hasNext()) {
			   
				// For nicer view of XML
				Node spacer = d.createTextNode("                ");
				rolesArray.appendChild(spacer);
				
				String roleId = (String) iterator.next();
				
				WcmXMLUtil.addChildElement(rolesArray, "value", roleId);
				
				// For nicer view of XML
				Node br = d.createTextNode("\n");
				rolesArray.appendChild(br);
			}
			// For nicer XML view
			rolesArray.appendChild(d.createTextNode("            "));
		}
		
		/*************************************************************************************
		 * Helper method to find the 'roles' array within the XML structure.
		 * If not found, this method will create one.
		 * 
		 * @return Element representing the element with key 'roles'
		 */
		public Element findRolesElement() throws Exception {
			Document d = actionElement.getOwnerDocument();
			
			// The relative path matches only a direct child array of this action. When none
			// exists, a new one is appended at the end of the action element with matching
			// indentation.
			Element rolesArrayElement = (Element) XPathUtil.selectSingleNode(actionElement,"array[@key='roles']", null);
			
			if(rolesArrayElement == null) {
				// need to create here
				rolesArrayElement = actionElement.getOwnerDocument().createElement("array");
				rolesArrayElement.setAttribute("key", "roles");
				
				// for nicer view of XML
				actionElement.appendChild(d.createTextNode("\n            "));
				actionElement.appendChild(rolesArrayElement);
			   // for nicer view of XML
				actionElement.appendChild(d.createTextNode("\n        "));
			}
			
			return rolesArrayElement;
		}
	}
}
