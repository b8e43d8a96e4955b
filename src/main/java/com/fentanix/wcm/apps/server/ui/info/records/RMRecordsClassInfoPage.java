/*
 * Shows and edits the property descriptions of a records-management class, choosing between an
 * ordered prop-desc view and a read-only properties view from the usePropDesc class property.
 * initialize resolves the data providers and the authoring and navigation states, honoring a
 * custom authoring-state key. The submit handlers update the output XML, flag the module as
 * changed and store the output on the authoring provider. The organize handler also saves a
 * property order in the data store and opens a wizard popup; organizePropertyDescritions later
 * applies that saved order. panelValidate merges exceptions from the base page and the designer
 * properties utility onto one exception page.
 */
package com.fentanix.wcm.apps.server.ui.info.records;

import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WorkplaceException;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RMRecordsClassInfoPage extends WcmPropertiesInfoPage {

	protected static final String NAME = "RMRecordsClassInfoPage";
	/**
	 * The no-argument constructor passes this value. onSubmit and onOrganizeProperties skip their
	 * updates when mode equals it.
	 */
	protected static final int READONLY = 1;
	protected static final int NORMAL = 0;

	protected int nType;

	protected int mode = NORMAL;

	protected WcmAuthoringDataProvider adp;
	protected WcmNavigationDataProvider ndp;
	protected RecordsManageDataProvider rdp;
	protected WcmAuthoringState aState;
	protected WcmNavigationState nState;

	protected WcmDesignerPropertiesUtil propertiesUtil;
	/**
	 * Read by panelValidate, which filters base exceptions with it and hands it to the properties
	 * utility's validate.
	 */
	protected boolean strick = false;

	public RMRecordsClassInfoPage() throws Exception {
		this(READONLY);
	}

	public RMRecordsClassInfoPage(int type) throws Exception {
		super(type);
		setName(NAME);
		propertiesUtil = new WcmDesignerPropertiesUtil();
		nType = type;
	}

	public void initialize() throws Exception {
		super.initialize();
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		rdp = (RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
		// A custom key must be registered before getInstance so that aState resolves under it. The
		// resulting key, custom or default, is then passed to the XSL.
		String authoringStateKey = (String) adp.getModuleProperty("authoringStateKey");
		if (authoringStateKey != null && authoringStateKey.length() > 0) {
			WcmAuthoringState.setKey(authoringStateKey, this);
		}
		aState = WcmAuthoringState.getInstance(adp);
		nState = WcmNavigationState.getInstance(ndp);
		setXSLParameter("authoringStateKey", WcmAuthoringState.getKey(this));
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String usePropDesc = (String) adp.getClassProperty("usePropDesc");
		showSelectClassLink(false);

		// Only the string "true", in any letter case, selects the prop-desc stylesheet and
		// reorders by the saved list. Anything else, including null, shows the plain stylesheet
		// read-only.
		if (usePropDesc != null && usePropDesc.equalsIgnoreCase("true")) {
			setXSL("info" + File.separator + "WcmPropDescsInfoPage.xsl");
			organizePropertyDescritions(getPropertiesXML());
		} else {
			setXSL("info" + File.separator + "WcmPropertiesInfoPage.xsl");
			setReadOnly(true);
		}

		// Runs after the stylesheet and read-only choice are set. Afterwards the "overide" class
		// property is cleared and the organize event URL is handed to the XSL.
		super.onStartPage(request, response);
		setClassProperty("overide", null);
		setXSLParameter("orgranizePropertiesURL",
				getEventUrl("OrganizeProperties"));
	}

	public void onOrganizeProperties(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Read-only pages ignore the event before any submit processing.
		if (mode == READONLY)
			return;
		super.onSubmit(request, response);

		Document output = getOutputXML();
		Document propDescs = getPropertiesXML();
		if (output != null) {
			// updateProps returning true sets the module's isChanged flag.
			if (propDescs != null
					&& propertiesUtil.updateProps(output, propDescs, request)) {
				adp.setModuleProperty("isChanged", new Boolean(true));
			}

			adp.setModuleProperty("OutputXML", output, false);
			if (output != null && propDescs != null) {
				// Stored under the key that organizePropertyDescritions reads, so the order chosen
				// here reorders the descriptions on a later pass.
				String[] temp = WcmDesignerPropertiesUtil.getPropertiesList(output,propDescs);
				getController().getDataStore().setValue("organizePropertiesList", temp, false);

				// WcmCloseWindow.jsp receives refreshUrl, which points at this window's Dummy
				// event. It is URL-encoded into returnUrl, and returnUrl is encoded again into the
				// wizard URL.
				WcmURLBuilder refreshUrl = new WcmURLBuilder(
						WcmUi.encodeWindowId(getController().getWindowId(),
								getEventUrl("Dummy")));

				WcmURLBuilder returnUrl = new WcmURLBuilder(
						WcmUi.encodeWindowId(getController().getWindowId(),
								getBasePath() + "/WcmCloseWindow.jsp"));
				returnUrl.addParameter("refreshUrl", URLEncoder.encode(refreshUrl
						.toString()));

				String url = getBasePath() + "/operations/OrganizeProperties.jsp?" + "op"
						+ "=StartWizard&" + "windowIdMode" + "=CREATE_POPUP&"
						+ "returnUrl" + "="
						+ WcmEncodingUtil.encodeURL(returnUrl.toString());

				getController().openPopup(url);
			}
		}
	}

	public void setClassProperty() throws Exception {
		Document propDescsXML = null;

		// Both the class ID and the object store must be non-empty. A null provider result leaves
		// any cached entry unchanged.
		if (aState.classID != null && aState.classID.length() > 0
				&& aState.objectStoreName != null
				&& aState.objectStoreName.length() > 0) {

			propDescsXML = rdp.getClassProperties(aState.objectStoreName,
					aState.classID, false);

			if (propDescsXML != null) {
				// The cache key concatenates store and class ID; for example, store OS1 and class
				// ABC give classPropsOS1ABC.
				adp.setClassProperty("classProps" + aState.objectStoreName
						+ aState.classID, propDescsXML);
			}
		}
	}

	protected void organizePropertyDescritions(Document domPropDescs)
			throws Exception {
		WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(domPropDescs);
		Element classdesc = xmlPropDescs.getElement("//wcm:classdesc");
		Element propDescs = xmlPropDescs.getElement("//wcm:propdescs");

		// Nothing changes unless both elements exist and a non-empty order list has been saved.
		if (classdesc != null && propDescs != null) {
			String[] organziedList = (String[]) getController()
					.getDataStore().getValue("organizePropertiesList");
			if (organziedList != null && organziedList.length > 0) {

				Element newPropdescs = xmlPropDescs.createChildElement(
						classdesc, "propdescs");
				// Moves the named descriptions, in list order, into the new element and skips
				// names with no match. For example, saved [B, A] with existing A, B, C gives B, A,
				// C.
				for (int i = 0; i < organziedList.length; i++) {
					Element propdesc = xmlPropDescs
							.getElement("//wcm:propdescs/wcm:propdesc[wcm:name='"
									+ organziedList[i] + "']");
					if (propdesc != null) {
						newPropdescs.appendChild(xmlPropDescs.getThis()
								.importNode(propdesc, true));
						propDescs.removeChild(propdesc);
					}
				}

				// Whatever is left in the old element follows the listed ones, in its original
				// order.
				NodeList remainderList = propDescs.getChildNodes();
				for (int i = 0; i < remainderList.getLength(); i++) {
					newPropdescs.appendChild(xmlPropDescs.getThis()
							.importNode(remainderList.item(i), true));
				}

				// The old element is swapped out for the reordered one.
				classdesc.removeChild(propDescs);
				classdesc.appendChild(newPropdescs);
			}

		}
	}

	public void onSubmit(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		super.onSubmit(request, response);

		// Unlike onOrganizeProperties, the base submit runs even in read-only mode; only the
		// updates below are skipped.
		if (mode == READONLY)
			return;

		Document docPropDescs = null;
		Document output = getOutputXML();

		if (output != null) {
			docPropDescs = getPropertiesXML();
			if (docPropDescs != null
					&& propertiesUtil.updateProps(output, docPropDescs, request)) {
				adp.setModuleProperty("isChanged", new Boolean(true));
			}

			adp.setModuleProperty("OutputXML", output, false);
			// Reapplies the saved order after the output has been stored.
			organizePropertyDescritions(docPropDescs);
		}
	}

	public Document getPropertiesXML() throws Exception {
		return super.getPropertiesXML();
	}

	/**
	 * 
	 * @param value
	 *            true means check all properties whether are empty and false
	 *            just check editable properties empty or not
	 */
	public void setStrick(boolean value) {
		this.strick = value;
	}

	/**
	 * Validates properties and returns false if the properties do not meet
	 * the requirements; any exceptions are shown on the exception page.
	 * 
	 * @return validating result
	 */
	public boolean panelValidate() throws Exception {

		List propdescsExceptions = null;
		List propsExceptions = null;

		boolean correct = super.pageValidate();
		propsExceptions = super.getExceptions();
		// In non-strict mode the base page's required-property and general validate errors are
		// dropped; propertiesUtil.validate below checks again using the strict flag.
		if (!correct && !this.strick) {

			List newExceptions = new ArrayList();
			for (Iterator it = propsExceptions.iterator(); it.hasNext();) {
				WcmException e = (WcmException) it.next();
				String sKey = e.getKey();
				if (sKey.equalsIgnoreCase("server.WcmPropertiesUtil.oneRequiredProps")
						|| sKey.equalsIgnoreCase("server.WcmPropertiesUtil.multipleRequiredProps") 
						|| sKey.equalsIgnoreCase("server.WcmPropertiesUtil.validate")) {
					
					continue;
				}
				newExceptions.add(e);
			}
			propsExceptions = newExceptions;

		}
		Document props = getPropertiesXML();
		Document output = getOutputXML();

		propdescsExceptions =this.propertiesUtil.validate(output, props, this.strick,controller.getClientLocale(), 
				getController(), getName());
		
		// Keyed by property symbolic name, so each property reports one exception. An exception
		// from propertiesUtil replaces a base-page one for the same property.
		Map mergedMap = new HashMap();
		for (int i = 0; propsExceptions != null && propsExceptions.size() > 0
				&& i < propsExceptions.size(); i++) {
			WorkplaceException e = (WorkplaceException) propsExceptions.get(i);
			mergedMap.put(e.getPropertySymName(), e);
		}
		for (int i = 0; propdescsExceptions != null
				&& propdescsExceptions.size() > 0
				&& i < propdescsExceptions.size(); i++) {
			WorkplaceException e = (WorkplaceException) propdescsExceptions
					.get(i);
			mergedMap.put(e.getPropertySymName(), e);
		}

		// Any merged exception opens the exception page and fails validation.
		if (mergedMap.size() > 0) {

			List myList = new ArrayList(mergedMap.size());
			myList.addAll(mergedMap.values());
			WcmDesignerPropertiesUtil.openExceptionPage(myList, getController(), getName());
			
			return false;
		}

		return true;
	}
}
