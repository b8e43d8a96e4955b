package com.fentanix.wcm.apps.server.ui.info.link;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.ui.list.LinkListView;
import com.fentanix.wcm.apps.server.util.LinksUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.XMLLinks;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A panel that displays the linkages between pages
 */

public class LinksInfoPage extends WcmXSLModule implements
		WcmViewPanelInterface, WcmPanelValidationInterface {
	public static final String refreshKey = "_REFRESH_LINKS_INFO_PAGE_";

	private static final String sName = "LinksInfoPage";

	// these properties only unique within
	// this module
	private static final String linkClassKey = "_LINK_CLASS_KEY_";

	private static final String filteredClassKey = "_FILTERED_CLASS_KEY_";

	// Data Providers
	private WcmAuthoringDataProvider adp;

	// current state
	private WcmAuthoringState aState = null;

	private WcmPathNavigation pathNavigation = null;
	private LinkListView linkListView = null;

	private String linkClass = null;

	private Document headLinksXML = null;
	private Document tailLinksXML = null;

	// Helpers
	private LinksUtil linksUtil;

	private Locale locale;

	public LinksInfoPage() throws Exception {
		super();
		setName(sName);
	}

	public WcmPathNavigation getPathNavigation() {
		return pathNavigation;
	}

	public LinkListView getLinkListView() {
		return linkListView;
	}

	/**
	 * Retrieves the data provider and helper objects and sets up the child
	 * modules
	 */
	public void initialize() throws Exception {
		locale = this.getController().getClientLocale();

		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		linksUtil = new LinksUtil(adp, locale);

		aState = WcmAuthoringState.getInstance(adp);

		pathNavigation = new WcmPathNavigation();
		pathNavigation.addDataProvider(adp);
		this.addChild(pathNavigation, "PathNavigation");
		pathNavigation.setRenderNavigation(false);

		linkListView = new LinkListView();
		this.addChild(linkListView, "LinkListView");
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WcmString wsLinksTo = new WcmString(locale,
				"server.LinksInfoPage.linksTo", "Links To");

		WcmAnchor linksToAnchor = new WcmAnchor(this.getEventUrl("LinksTo"),
				wsLinksTo);

		PathView pathView = pathNavigation.getPathView();
		pathView.addAnchor(linksToAnchor);

		// Find out if the user switched objects. If they did then use this
		// opportunity to
		// refresh the links, the links are restored back to the previous state
		// on a new selected item
		Boolean refresh = (Boolean) this.getController().getDataStore().getValue(
				refreshKey + aState.objectStoreName + aState.selectedID);
		// This flag is kept per object store and selected object. The first visit for an object
		// finds no flag, so the links are refreshed once and the flag is stored as false. Later
		// visits read from cache until onRefresh, onRemoveLink or cleanup removes the flag.
		if (refresh == null) {
			refresh = new Boolean(true);
			this.getController().getDataStore().setValue(
					refreshKey + aState.objectStoreName + aState.selectedID,
					new Boolean(false));
		} else if (refresh == true) {
			this.getController().getDataStore().setValue(
					refreshKey + aState.objectStoreName + aState.selectedID,
					new Boolean(false));
		}

		// when performing a delete operation, we need to get the latest link
		// information
		// so we need this other flag
		Boolean linkedObjectChanged = (Boolean) this.getController()
				.getDataStore().getValue(refreshKey);
		if (linkedObjectChanged == null) {
			linkedObjectChanged = new Boolean(true);
			this.getController().getDataStore().setValue(refreshKey,
					new Boolean(false));
		} else if (linkedObjectChanged == true) {
			this.getController().getDataStore().setValue(refreshKey,
					new Boolean(false));
		}

		// dont get the links from cache if we know the page just changed this
		// object
		boolean refreshLinks = refresh || linkedObjectChanged;

		// these properties are needed from each object to do our work
		String[] props = { "Head", "Tail", "ObjectType", "Creator",
				"LastModifier", "DateLastModified" };

		headLinksXML = adp.getHeadLinksXML(aState.objectStoreName,
				aState.selectedID, aState.objectType, props, refreshLinks);
		tailLinksXML = adp.getTailLinksXML(aState.objectStoreName,
				aState.selectedID, aState.objectType, props, refreshLinks);

		// On a refresh, any chosen link class is cleared so the page goes back to the class list.
		if (refresh) {
			setfilteredClasses(getFilteredClasses());
			this.setModuleProperty(linkClassKey, null, false);
		} else {

			linkClass = (String) this.getModuleProperty(linkClassKey);

			// When no class is chosen, the list view shows the filtered classes instead of the
			// links.
			if (linkClass == null) {
				setfilteredClasses(getFilteredClasses());
			} else {
				if (linkClass.equalsIgnoreCase(LinkListView.allLinksString)) {

					WcmAnchor allLinks = new WcmAnchor(
							this.getEventUrl("Refresh"),
							LinkListView.allLinksStringLabel.toString(locale));

					pathView.addAnchor(allLinks);
				} else {
					// The chosen class id is looked up in the class descriptions to get the name
					// shown in the path anchor.
					WcmDocumentImpl filtered = WcmDocumentImpl
							.getDocumentImpl(getFilteredClasses());
					String linkName = filtered.getElementText("//"
							+ "wcm:classdescs" + "/"
							+ "wcm:classdesc" + "["
							+ "wcm:id" + "=" + xpathLiteral(linkClass) + "]/"
							+ "wcm:name");

					WcmAnchor emptyAnchor = new WcmAnchor(this
							.getEventUrl("Refresh"), linkName);

					pathView.addAnchor(emptyAnchor);
				}

				// The head and tail links are merged into one document before the list view
				// filters them by the chosen class.
				linkListView.setClass(linkClass);

				Document linksList = XMLLinks.mergeLinks(headLinksXML,
						tailLinksXML);
				linksList = linksUtil.transformXML(linksList);
				linkListView.setXML(linksList);
			}
		}

		// Configure the RemoveLink Event
		linkListView.setXSLParameter("eventURL", getEventUrl());
		// Events are routed back by module name, which is set to sName in the constructor.
		linkListView.setXSLParameter("eventTarget", getName());
		linkListView.setXSLParameter("eventName", "RemoveLink");

	}

	/**
	 * Builds an XPath string literal that matches the given value exactly.
	 */
	private static String xpathLiteral(String value) {
		// XPath 1.0 string literals have no escape character, so the quote style is chosen to suit
		// the value: apostrophes when the value has none.
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		// The value holds an apostrophe but no double quote, so double quotes can wrap it as is.
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// The value holds both quote kinds, so it is rebuilt with concat(), with each apostrophe
		// given as a separate double-quoted piece. For example, a'b"c becomes concat('a', "'",
		// 'b"c').
		StringBuffer sb = new StringBuffer("concat(");
		// The -1 limit keeps trailing empty strings, so leading and trailing apostrophes are kept.
		// For example, 'x gives parts "" and "x", which becomes concat('', "'", 'x'). There are
		// always at least two parts here, which concat() needs.
		String[] parts = value.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(", \"'\", ");
			}
			sb.append('\'').append(parts[i]).append('\'');
		}
		sb.append(')');
		return sb.toString();
	}

	private void setfilteredClasses(Document filteredClasses) throws Exception {
		linkListView.setXML(filteredClasses);

		this.setXSLParameter("showClasses", true);
	}

	/**
	 * Builds the list of filtered classes.
	 * 
	 * The class ids of the tail and head links are collected into a list
	 * without duplicates. The link classes of the object store are then
	 * filtered down to this list, so only those classes that have links are
	 * returned.
	 * 
	 * @return the filtered class descriptions
	 * @throws Exception
	 */
	private Document getFilteredClasses() throws Exception {
		Document linkClasses;

		// A cached result is reused when the module property holds one; otherwise the list is
		// rebuilt from the current head and tail links.
		Document filteredClasses = (Document) this
				.getModuleProperty(filteredClassKey);

		// filter the list of classes for the selected object, and only those
		// classes with links
		if (filteredClasses == null) {
			XMLLinks xmlLinks = XMLLinks.getXMLLinks(tailLinksXML);
			// Tail class ids are collected first. The head ids are then added to that array,
			// giving one list without duplicates.
			String[] classes = xmlLinks.getClassIds(null); // a filtered class
			// list
			xmlLinks = XMLLinks.getXMLLinks(headLinksXML);
			classes = xmlLinks.getClassIds(classes);

			// extract all classes, and filter them down to this list
			linkClasses = adp.getObjectStoreClasses(aState.objectStoreName,
					1156, false);
			filteredClasses = xmlLinks.getClasses(linkClasses, classes,
					LinkListView.allLinksString, LinkListView.allLinksStringLabel.toString(locale));

		}

		return filteredClasses;
	}

	public void onRemoveLink(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String objectStoreID = request.getParameter("objectStoreName");
		String objectID = request.getParameter("id");
		int objectType = WcmParameter.getObjectTypeInt(request
				.getParameter("objectType"));
		adp.deleteObject(objectStoreID, objectID, objectType);

		// Removing the flag makes the next onStartPage treat the object as new and reload its
		// links, so the deleted link disappears.
		this.getController().getDataStore().remove(
				refreshKey + aState.objectStoreName + aState.selectedID);
	}

	public void onLinksTo(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Clearing the chosen class returns the view to the class list.
		this.setModuleProperty(linkClassKey, null);
	}

	public void onRefresh(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// With the flag removed, the next onStartPage refreshes the links and resets the class
		// filter.
		this.getController().getDataStore().remove(
				refreshKey + aState.objectStoreName + aState.selectedID);

	}

	public void onSelect(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The id arrives label-encoded and is decoded before it is stored as the chosen link
		// class.
		String objectId = WcmEncodingUtil.decodeLabel(request
				.getParameter("id"));
		this.setModuleProperty(linkClassKey, objectId);
	}

	public void render(Writer w) throws Exception {
		// The path is written before the list, matching the page layout.
		pathNavigation.render(w);
		linkListView.render(w);
	}

	public String getFormName() {
		return linkListView.getFormName();
	}

	public void onSubmit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

	}

	/*************************************************************************************************************************************
	 * Implementation of the WcmViewPanelInterface
	 ************************************************************************************************************************************/

	/**
	 * Saves the current changes. Delegates to onSubmit, which does nothing.
	 * 
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#panelSave(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		onSubmit(request, response);
	}

	/**
	 * Always true. The modulePanel for this should never change the valid state
	 * of the page.
	 * 
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#panelValidate()
	 */
	public boolean panelValidate() throws Exception {
		return true;
	}

	/**
	 * Always null, this panel has no validation errors.
	 * 
	 * @see com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface#getValidationErrors()
	 */
	public Iterator getValidationErrors() {
		return null;
	}

	/**
	 * Performs panel specific tasks when leaving the panel. Does nothing.
	 * 
	 * @see com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface#panelFinish(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	}

	/*************************************************************************************************************************************
	 * End implementation of WcmViewPanelInterface
	 ************************************************************************************************************************************/

	/**
	 * Cleanup our private cache and datastores
	 */
	public void cleanup() throws Exception {
		// just to be sure, we dont want this messing up the refresh
		this.getController().getDataStore().remove(
				refreshKey + aState.objectStoreName + aState.selectedID);
	}

	/**
	 * Always false
	 */
	public boolean isModified() throws Exception {
		return false;
	}

	/**
	 * Always false, the panel doesnt change anything
	 */
	public boolean isApplyButtonRequired() throws Exception {
		return false;
	}
}
