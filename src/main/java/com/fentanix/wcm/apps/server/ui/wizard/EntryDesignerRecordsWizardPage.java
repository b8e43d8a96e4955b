package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.SelectObjectModule;
import com.fentanix.wcm.apps.server.ui.select.ChoicePage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wizard step that sets, for the entry template being designed, the declare-record behavior and
 * the Declare Record template. The result is written into the entry template in panelValidate.
 */
public class EntryDesignerRecordsWizardPage extends WcmUiModule implements
		WcmSequencePanelInterface, WcmPanelValidationInterface {
	public static final WcmString wsDeclareAlways = new WcmString(
			"server.EntryDesignerRecordsWizardPage.DeclareAlways",
			"Always declare a record");
	public static final WcmString wsDeclareOptionally = new WcmString(
			"server.EntryDesignerRecordsWizardPage.DeclareOptionally",
			"Optionally declare a record");
	public static final WcmString wsDeclareNever = new WcmString(
			"server.EntryDesignerRecordsWizardPage.DeclareNever",
			"Never declare a record");
	public static final WcmString wsClassifyAlwaysDeclare = new WcmString(
			"server.EntryDesignerRecordsWizardPage.ClassifyAlwaysDeclare",
			"Always declare an unclassified record");
	public static final WcmString wsClassifyOptionalDeclare = new WcmString(
			"server.EntryDesignerRecordsWizardPage.ClassifyOptionallyDeclare",
			"Optionally declare an unclassified record");
	public static final WcmString wsClassifyOptionalClassify = new WcmString(
			"server.EntryDesignerRecordsWizardPage.ClassifyOptionallyClassify",
			"Optionally declare a classified record");
	public static final WcmString wsClassifyOptionally = new WcmString(
			"server.EntryDesignerRecordsWizardPage.ClassifyOptionally",
			"Optionally declare a record with or without classification");
	public static final WcmString wsClassifyNever = new WcmString(
			"server.EntryDesignerRecordsWizardPage.ClassifyNever",
			"Never declare a record");

	public static final WcmString wsNeverDeclare = new WcmString(
			"server.EntryDesignerRecordsWizardPage.NeverDeclare",
			"[Never declare a record]");

	/**
	 * Codes 0..4 are stored as the "recordstemplate" instruction and match the numbers returned by
	 * convertClassifyBehavior(String). Example: "Optionally declare a classified record" is stored
	 * as 2.
	 */
	public static final int ALWAYS_DECLARE = 0;
	public static final int OPTIONALY_DECLARE = ALWAYS_DECLARE + 1;
	public static final int CLASSIFY_DECLARE = OPTIONALY_DECLARE + 1;
	public static final int CLASSIFY_OPTIONALLY = CLASSIFY_DECLARE + 1;
	public static final int NEVER_DECLARE = CLASSIFY_OPTIONALLY + 1;
	/**
	 * This is a separate scale from the declare codes above, and it reuses the values 0..2. It is
	 * used for the page type and for the site-wide classify flag. 0 means the flag has not been
	 * computed yet.
	 */
	public static final int NOT_INTIALIZED = 0;
	public static final int CANNOT_CLASSIFY = 1;
	public static final int CAN_CLASSIFY = 2;

	protected static final String MODULE_NAME = "EntryDesignerRecordsWizardPage";
	protected static final String FORM_NAME = "EntryDesignerRecordsWizardPageForm";

	protected static final WcmString wsSelectedTemplate = new WcmString(
			"server.EntryDesignerRecordsWizardPage.SelectedTemplate",
			"Selected Declare Record Template:");
	protected static final WcmString wsSelectTemplate = new WcmString(
			"server.EntryDesignerRecordsWizardPage.SelectFrom",
			"Select Declare Record Template");
	protected static final WcmString wsBrowseTemplate = new WcmString(
			"server.EntryDesignerRecordsWizardPage.BrowseTemplate",
			"Browse/Search for Declare Record Template");
	protected static final WcmString wsDisplay = new WcmString(
			"server.EntryDesignerRecordsWizardPage.display",
			"Select {0} step display setting");
	protected static final WcmString wsAlwaysMsg = new WcmString(
			"server.EntryDesignerRecordsWizardPage.always",
			"Always Declare Record");
	protected static final WcmString wsClassifyRecord = new WcmString(
			"server.EntryDesignerRecordsWizardPage.ClassifyRecord",
			"Classify Record Behavior When Declared as Recod:");
	protected static final WcmString wsOptionalyMsg = new WcmString(
			"server.EntryDesignerRecordsWizardPage.optionaly",
			"Optionally Declare Record");
	protected static final WcmString wsRemove = new WcmString(
			"server.EntryDesignerRecordsWizardPage.remove", "Remove");
	protected WcmAuthoringDataProvider authoringDataProvider;
	protected RecordsManageDataProvider recordsManageDataProvider;

	protected ChoicePage choicePage; // The displayed choices

	/**
	 * initialize only preloads template state when this equals CAN_CLASSIFY.
	 */
	protected int type = NOT_INTIALIZED;

	protected WcmAuthoringState authorState;

	protected WcmWorkplaceConfig config; // Used to store if ClassifyRecord can
											// be used

	protected SelectTemplate selectRecordTemplate; // Used to select the
													// Declare Record template
	protected Locale locale; // The UI locale
	protected PrefsLabel classLabel; // The localized value of "Class"
	protected WcmString[] choices; // The choices to usser as part of choicePage

	private PrefsLabel classificationsLabel;

	/**
	 * Constructor for EntryDesignerRecordsWizardPage
	 * 
	 * @param type
	 *            Type of page
	 * @throws Exception
	 */
	public EntryDesignerRecordsWizardPage(int type) throws Exception {
		super();
		this.setName(MODULE_NAME);
		this.type = type;

	}

	/***************************************************************************
	 * Initialize the Module Here we get the authoring data provider We also
	 * initialize fields used by this Module
	 ***************************************************************************/
	public void initialize() throws Exception {
		// First get the client Local, we will need it to produce localized
		// strings
		locale = getController().getClientLocale();

		// Get the localized value of the string Class
		classLabel = LabelConfiguration.getConfiguredLabel("Class");
		config = WcmWorkplaceConfig.getInstance(getController());

		this.classificationsLabel = LabelConfiguration
				.getConfiguredLabel("Classifications");

		// Next is get the Data provider for the Authoring operations (needed for
		// Authoring
		// as well as for this Module
		authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		if (authoringDataProvider == null) // authoring data provider not found
		{
			throw new WcmException(locale,
					"server.EntryDesignerRecordsWizardPage.NoDataProvider",
					"No data provider", getName());
		}
		// Next is get the Data provider for the Records operations (needed if
		// Records are installed, if not we don't need it.
		recordsManageDataProvider = (RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
		// assume that it was configured int he xml file - but if it wasn't -
		// create it now...
		if (recordsManageDataProvider == null) {
			// Without records management installed the provider stays null, and canClassifyRecord
			// then calls into it only if file plan stores are listed.
			if (config.getSitePrefs().getIsRecordsManagementInstalled()) {
				recordsManageDataProvider = new RecordsManageDataProvider(
						"recordsManageDataProvider");
				addDataProvider(recordsManageDataProvider);
				this.getController().registerModule(recordsManageDataProvider);
			}
		}

		// Next construct the Module for selecting the Records Template to be
		// used

		WcmAuthoringState.setKey("SelectTemplate", this);
		authorState = WcmAuthoringState.getInstance(authoringDataProvider); // Single
																			// instance
		selectRecordTemplate = new SelectTemplate(); // Crate it
		this.addChild(selectRecordTemplate, "selectRecordTemplate"); // Add it as
																		// a child
		// Define some UI fields for the selctRecordTemplateModule
		selectRecordTemplate.setSelectMode("documentsOnly"); // Only documents can
																// be selected
		selectRecordTemplate.setLabel(wsSelectedTemplate); // Label of UI element
		selectRecordTemplate.setSelectLinkLabel(wsBrowseTemplate);// Label of
																	// Browse link!
		selectRecordTemplate.setEventTargetName(this.getName()); // This sequence
																	// is the one
																	// to reccive
																	// the
																	// selectio
																	// eot
		selectRecordTemplate
				.setMimeType("application/x-filenet-declarerecordentrytemplate"); // Only
																					// ENtry
																					// Template
																					// of
																					// this
																					// type
																					// can
																					// be
																					// selected
		selectRecordTemplate.setHideVersionSeries(true); // Older versions are
															// hidden
		selectRecordTemplate.setHideSelectLinks(false); // Select links are
														// shown
		selectRecordTemplate.setTitle(wsSelectTemplate); // Title to be displayed
															// in the popup
		selectRecordTemplate.setUsePopupWindow(true); // Use popup mode

		// Construct the list of choices
		if (canClassifyRecord()) // if this user can use chap 4 -
		{
			// The order must follow codes 0..4, and the "never" entry must stay last. onStartPage
			// forces choices[length - 1] when declaring is not allowed. The three-entry list
			// covers codes 0, 1 and 4 only.
			this.choices = new WcmString[] { wsClassifyAlwaysDeclare,
					wsClassifyOptionalDeclare, wsClassifyOptionalClassify,
					wsClassifyOptionally, wsClassifyNever };

		} else {
			this.choices = new WcmString[] { wsDeclareAlways,
					wsDeclareOptionally, wsDeclareNever };

		}

		// Next construct the Module for displaying and hanling the user
		// choice.
		choicePage = new ChoicePage(
				FORM_NAME,
				wsDisplay.toString(this.locale,
						this.classificationsLabel.getResource(this.locale)),
				this.choices);
		this.addChild(choicePage, "ChoicePage");

		WcmEntryTemplate et;
		// Saved values are only loaded when the wizard starts. Later requests keep whatever
		// authorState already holds.
		String sPageParam = this.getController().getNewPageParameter("op");

		if (sPageParam != null && sPageParam.equals("StartWizard")) {
			if (type == CAN_CLASSIFY) {
				et = (WcmEntryTemplate) authoringDataProvider
						.getWindowProperty("_entryTemplate");
				if (et != null) {
					authorState.objectID = et.getRecordsTemplateId();
					authorState.selectedLabel = et.getRecordsTemplateName();
					authorState.objectLabel = et.getRecordsTemplateName();
					authorState.objectType = BaseObject.TYPE_DOCUMENT;
					authorState.mimeType = "application/x-filenet-declarerecordentrytemplate";
					authorState.objectStoreName = et
							.getRecordsTemplateObjectStoreName();
					// Version properties are only fetched when both the store name and the object
					// ID are non-empty.
					if (authorState.objectStoreName != null
							&& authorState.objectStoreName.length() > 0
							&& authorState.objectID != null
							&& authorState.objectID.length() > 0) {
						String[] props = { "VersionStatus",
								"MajorVersionNumber", "MinorVersionNumber",
								"MimeType" };

						java.util.Hashtable propValues = authoringDataProvider
								.getPropertyValue(
										authorState.objectStoreName,
										authorState.objectID,
										authorState.objectType, props);
						// The three version fields are set only when VersionStatus came back. The
						// two version numbers are then read without their own check.
						if (propValues.containsKey("VersionStatus")) {
							authorState.versionStatus = (Integer) propValues
									.get("VersionStatus");
							authorState.majorVersion = (Integer) propValues
									.get("MajorVersionNumber");
							authorState.minorVersion = (Integer) propValues
									.get("MinorVersionNumber");
						}

					}
					// The instruction holds a decimal code, for example "2". A non-numeric value
					// makes parseInt throw. "-1" maps to a null default.
					String value = et.getInstructionValue("recordstemplate");
					if (value != null && value.length() > 0) {
						choicePage
								.setDefault(convertClassifyBehavior(
										Integer.parseInt(value),
										canClassifyRecord()));
					}
				}
			}

		}
		// This runs after both children have been added.
		super.initialize();
	}

	/***************************************************************************
	 * <b>onStartPage </b>
	 * 
	 * Called each time Page is rendered. Needed to determine availability of
	 * selection choices
	 * 
	 * @param request
	 *            : the incoming HttpServletRequest
	 * @param response
	 *            : the outgoing HttpServletRequest
	 * @throws Exception
	 ***************************************************************************/
	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		choicePage.setAlign(1); // centred
		choicePage.setColPadding(7); // with some space around
										// each choice

		// If nothing is selected yet, select the optional declare choice
		if (canClassifyRecord()) // the user can use chap 4 features
		{
			// The default is only set when nothing is selected, so the user's choice survives a
			// re-render. The checks below can still override it.
			if (choicePage.getSelectedItem() == null) {
				this.choicePage.setDefault(wsClassifyOptionalClassify);
			}
		} else {
			if (choicePage.getSelectedItem() == null) {
				this.choicePage.setDefault(wsDeclareOptionally);
			}
		}

		WcmEntryTemplate et;

		// This expects the entry template to be present on the window. Unlike initialize and
		// panelValidate, there is no null check here.
		et = (WcmEntryTemplate) authoringDataProvider
				.getWindowProperty("_entryTemplate");

		String objectStoreName = et.getObjectStoreName();
		WcmObjectStorePrefs osPrefs = this.config.getSitePrefs()
				.getObjectStorePrefs(objectStoreName);
		// This is done on every render. If the store does not support declare records, "never" is
		// forced: it is selected as the only enabled choice, and the template selector is hidden.
		if (osPrefs.getSupportDeclareRecords() == false) {
			choicePage.setDefault(this.choices[this.choices.length - 1]);
			boolean[] itemList = disableRestOfChoices(this.choices.length);
			choicePage.setEnabled(itemList);
			this.selectRecordTemplate.setActive(false); // hide this item
			this.selectRecordTemplate.setNotSelectedMessage(wsNeverDeclare);
		} else {
			// Read the CanDeclare property definition from the class property
			// descriptions
			org.w3c.dom.Document propdescs = authoringDataProvider
					.getClassProperties(et.getObjectStoreName(),
							et.getClassDescId(), false);
			com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs ps = new com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs(
					propdescs);
			Element canDeclare = ps.getPropByName("CanDeclare");
			if (canDeclare != null) {
				// A missing propdef text, or "0", means the class cannot declare records. Any
				// other text leaves all choices enabled.
				String value = WcmXMLUtil.getChildElementText(canDeclare,
						"propdef");
				if (value == null || value.equals("0")) {
					choicePage.setDefault(this.choices[this.choices.length - 1]);
					boolean[] itemList = disableRestOfChoices(this.choices.length);
					choicePage.setEnabled(itemList);
					this.selectRecordTemplate.setActive(false); // hide this item
					this.selectRecordTemplate.setNotSelectedMessage(wsNeverDeclare);
				}
			} else {
				// A class that has no CanDeclare property is treated the same as CanDeclare = 0.
				choicePage.setDefault(this.choices[this.choices.length - 1]);
				boolean[] itemList = disableRestOfChoices(this.choices.length);
				choicePage.setEnabled(itemList);
				this.selectRecordTemplate.setActive(false); // hide this item
				this.selectRecordTemplate.setNotSelectedMessage(wsNeverDeclare);

			}

		}

		super.onStartPage(request, response);
	}

	/**
	 * disableRestOfChoices
	 * 
	 * Builds a list of the given length in which only the last entry is true.
	 * 
	 * @param position
	 * @return boolean[]
	 */
	private boolean[] disableRestOfChoices(int position) {
		// position must be at least 1; for 0 the write to itemList[-1] throws. Example: 3 gives
		// {false, false, true}.
		boolean[] itemList = new boolean[position];
		for (int i = 0; i < (position - 1); i++) {
			itemList[i] = false;
		}
		itemList[position - 1] = true;
		return itemList;
	}

	/**
	 * Matches the US-locale label text, ignoring case, so the stored code does not depend on the
	 * UI locale. Both label sets share one scale: always 0, optional 1, optional classified 2,
	 * with or without classification 3, never 4. Null or unknown text gives -1.
	 */
	public static int convertClassifyBehavior(String value) {
		if (value == null) {
			return -1;
		}
		if (value.equalsIgnoreCase(wsDeclareAlways.toString(Locale.US))) {
			return 0;
		} else if (value.equalsIgnoreCase(wsDeclareOptionally.toString(Locale.US))) {
			return 1;
		} else if (value.equalsIgnoreCase(wsClassifyAlwaysDeclare
				.toString(Locale.US))) {
			return 0;
		} else if (value.equalsIgnoreCase(wsClassifyOptionalDeclare
				.toString(Locale.US))) {
			return 1;
		} else if (value.equalsIgnoreCase(wsClassifyOptionalClassify
				.toString(Locale.US))) {
			return 2;
		} else if (value.equalsIgnoreCase(wsClassifyOptionally.toString(Locale.US))) {
			return 3;
		} else if (value.equalsIgnoreCase(wsClassifyNever.toString(Locale.US))) {
			return 4;
		} else if (value.equalsIgnoreCase(wsDeclareNever.toString(Locale.US))) {
			return 4;
		} else {
			return -1;
		}
	}

	/**
	 * This is the reverse of the String overload. chap4 selects which label set is used for codes
	 * 0, 1 and 4. Codes 2 and 3 exist only in the classify set and are returned whatever chap4 is.
	 * -1 and any code outside 0..4 give null.
	 */
	public static WcmString convertClassifyBehavior(int value, boolean chap4) {
		if (value == -1) {
			return null;
		}
		switch (value) {
		case 0:
			if (chap4) {
				return wsClassifyAlwaysDeclare;
			} else {
				return wsDeclareAlways;
			}
		case 1:
			if (chap4) {
				return wsClassifyOptionalDeclare;
			} else {
				return wsDeclareOptionally;
			}
		case 2:
			return wsClassifyOptionalClassify;
		case 3:
			return wsClassifyOptionally;
		case 4:
			if (chap4) {
				return wsClassifyNever;
			} else {
				return wsDeclareNever;
			}
		}
		return null;
	}

	/**
	 * canClassifyRecord
	 * 
	 * true if any of the file plan object stores has the chap 4 properties;
	 * the result is cached in the site preferences
	 * 
	 * @return boolean
	 */
	private boolean canClassifyRecord() throws Exception {

		// The result is cached in the site preferences: 0 means not yet computed, and afterwards
		// it is stored as 1 or 2 for every later call. A null or empty file plan map gives
		// CANNOT_CLASSIFY.
		int value = config.getSitePrefs().getCanClassifyRecord();
		if (value == 0) {
			value = CANNOT_CLASSIFY;
			Map fileplans = config.getSitePrefs()
					.getFilePlanObjectStoreMap();
			// The labeled break leaves both the loop and the if at the first store that has the
			// chap 4 properties.
			objectStoreCheck: if (fileplans != null && fileplans.size() > 0) {
				Iterator it = fileplans.keySet().iterator();
				while (it.hasNext()) {
					String objectStoreName = (String) it.next();
					if (recordsManageDataProvider
							.isObjectStoreHasChap4Properties(objectStoreName) == true) {
						value = CAN_CLASSIFY;
						break objectStoreCheck;
					}
				}
			}
			config.getSitePrefs().setCanClassifyRecord(value);
		}
		return value == CAN_CLASSIFY;
	}

	/***************************************************************************
	 * <b>render </b>
	 * 
	 * Display the Module
	 * 
	 * @param w
	 *            : the character stream to be displayed
	 * @throws Exception
	 ***************************************************************************/
	public void render(Writer w) throws Exception {
		// Render the start of the HTML FORM for the fields below
		w.write(this.getEventFormTag(null));
		// Both children are rendered inside one form: the template selector first, then the
		// choices.
		w.write(this.getEventFormFields());
		selectRecordTemplate.render(w); // First render the select Record
										// Template
		w.write("<br/>");
		choicePage.render(w); // Then render the choicePage
		// Render the closing of the HTML FORM for the fields below
		w.write("</form>");
	}

	/***************************************************************************
	 * <b>panelInit </b>
	 * 
	 * Initalize the Module UI
	 * 
	 * @throws Exception
	 ***************************************************************************/
	public void panelInit() throws Exception {
		// No-op
	}

	/***************************************************************************
	 * <b>panelCancel </b>
	 * 
	 * Called when the user cancels the wizard
	 * 
	 * @param request
	 *            : the incoming HttpServletRequest
	 * @param response
	 *            : the outgoing HttpServletRequest
	 * @throws Exception
	 ***************************************************************************/
	public void panelCancel(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

	}

	/***************************************************************************
	 * <b>panelSave </b>
	 * 
	 * Called when user commits the wizard (finish or ok)
	 * 
	 * @param request
	 *            : the incoming HttpServletRequest
	 * @param response
	 *            : the outgoing HttpServletRequest
	 * @throws Exception
	 ***************************************************************************/
	public void panelSave(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// panelFinish is empty, so saving has no effect of its own. The entry template is updated
		// in panelValidate.
		panelFinish(request, response);
	}

	/***************************************************************************
	 * <b>panelValidate </b>
	 * 
	 * Stores the selected choice and template in the entry template
	 * 
	 * @return boolean - always true
	 * @throws Exception
	 ***************************************************************************/
	public boolean panelValidate() throws Exception {
		WcmEntryTemplate et;

		et = (WcmEntryTemplate) authoringDataProvider
				.getWindowProperty("_entryTemplate");
		if (et != null) {
			// With no selection the instruction is left unchanged, but the template data below is
			// still written.
			int value = -1;
			WcmString temp = choicePage.getSelectedItem();
			if (temp != null) {
				// Stored as a decimal string, for example "4" for either "never" choice.
				value = convertClassifyBehavior(temp.toString(Locale.US));
				et.setInstruction("recordstemplate", value + "");

			}
			// Template ID, label and store are copied from the shared author state whatever choice
			// was made, including "never".
			et.setRecordsManageData(authorState.objectID,
					authorState.selectedLabel, authorState.objectStoreName);

		}
		return true;
	}

	/***************************************************************************
	 * <b>onClearObject </b>
	 * 
	 * 
	 * @param request
	 *            : the incoming HttpServletRequest
	 * @param response
	 *            : the outgoing HttpServletRequest
	 * @throws Exception
	 ***************************************************************************/
	public void onClearObject(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// delegate to the template selector
		selectRecordTemplate.onClearObject(request, response);

	}

	/***************************************************************************
	 * <b>panelFinish </b>
	 * 
	 * Called when user pressed "finish"
	 * 
	 * @param request
	 *            : the incoming HttpServletRequest
	 * @param response
	 *            : the outgoing HttpServletRequest
	 * @throws Exception
	 ***************************************************************************/
	public void panelFinish(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

	}

	/***************************************************************************
	 * <b>getValidationErrors </b>
	 * 
	 * Return any validation errors on page
	 * 
	 * @return Iterator - the iterator to the error list
	 ***************************************************************************/
	public Iterator getValidationErrors() {
		// Returns null, not an empty iterator. panelValidate always returns true.
		return null;
	}

	/***************************************************************************
	 * <b>getFormName </b>
	 * 
	 * Returns the name of the form
	 * 
	 * @return String - The form name
	 ***************************************************************************/
	public String getFormName() {
		return FORM_NAME;
	}

	/**
	 * findChoice
	 * 
	 * @param value
	 */
	protected WcmString findChoice(String value) {
		// Compares the US-locale text, ignoring case, against the current choice list only.
		// Returns null when nothing matches.
		for (int i = 0; i < this.choices.length; i++) {
			if (choices[i].toString(Locale.US).equalsIgnoreCase(value)) {
				return choices[i];
			}
		}
		return null;
	}

	/**
	 * isFinished() This method is for Wizard level pages. It indicates if the
	 * step has enough input to be ready to submit. Assume that there's enough
	 * input, since it is not needed to get out, but submit the step.
	 * 
	 */
	public boolean isFinished() throws Exception {
		// This step never blocks submission.
		return true;
	}

	/**
	 * SelectTemplate - the Select Template module for selecting the Declare
	 * Records template
	 */
	public class SelectTemplate extends SelectObjectModule {
		protected WcmString wsNotSelected = new WcmString(
				"server.EntryDesignerRecordsWizardPage.noneSelected",
				"[Declare with no template]");

		/**
		 * Construct the Module
		 * 
		 * @throws Exception
		 *             : Should not fail
		 */
		public SelectTemplate() throws Exception {
			super();
			this.setNotSelectedMessage(wsNotSelected);
		}

		/**
		 * Initalize the Moudle - this key will be used to get the current
		 * Module's state from th AuthoringDataProvider
		 */
		public void initialize() throws Exception {
			WcmAuthoringState.setKey("SelectTemplate", this);
			super.initialize();
		}

		/***********************************************************************
		 * <b>onStartPage </b>
		 * 
		 * Called each time Page is rendered. Needed to determine link title
		 * 
		 * @param request
		 *            : the incoming HttpServletRequest
		 * @param response
		 *            : the outgoing HttpServletRequest
		 * @throws Exception
		 **********************************************************************/
		public void onStartPage(HttpServletRequest request,
				HttpServletResponse response) throws Exception {
			// show the remove label when a template is selected
			if (authorState.objectID != null
					&& authorState.objectID.length() > 0
					&& authorState.objectStoreName != null
					&& authorState.objectStoreName.length() > 0) {
				// The clear button is turned on only when both the object ID and the store name
				// are non-empty.
				this.setShowClearButton(true); // Show the clear button
				this.setClearLinkLabel(EntryDesignerRecordsWizardPage.wsRemove); // Set
																					// its
																					// label
			}

			// The select URL is rebuilt on every render from the base path, before the superclass
			// handling runs.
			selectUrl = new WcmURLBuilder(
					getBasePath()
							+ "/operations/WcmSelectObject.jsp");

			// Set the selectionUrl using the obtaines WcmURLBuilder
			selectPageUrl = selectUrl.toString();

			super.onStartPage(request, response);
			// The parameter is added after the superclass call, and only when infoUrl exists.
			if (this.infoUrl != null) {
				infoUrl.addParameter("hideButtons", "true");
			}
		}
	}
}
