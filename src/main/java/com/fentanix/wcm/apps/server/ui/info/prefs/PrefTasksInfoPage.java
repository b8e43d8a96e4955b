/*
 * Renders and processes a preferences form where a user picks, for each inbox, a simple filter
 * (field plus operator), the main column field, and up to six detail columns with their labels.
 * onStartPage sets up inbox navigation from the selected tab. render builds the form for the inbox
 * named by the data provider's "queueName" property, and panelSave reads the posted values back
 * into that inbox's cached state. Per-inbox state lives in a map kept as a module property, and
 * each entry holds the live preferences and a snapshot. isModified compares the two, and
 * panelFinish copies every edited inbox into the site preferences and saves them.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.nav.TasksNavigation;
import com.fentanix.wcm.apps.server.ui.prefs.WcmTaskPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.InboxPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWExposedFieldDefinition;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * A Panel to set the display columns and simple search condition for
 * work items in eProcess.
 */
public class PrefTasksInfoPage extends TasksNavigation implements WcmViewPanelInterface, WcmPanelValidationInterface {
	  private static final WcmString wsSimpleCriteriaSettings = new WcmString("server.PrefTasksInfoPage.simpleCriteriaSettings", "Simple Criteria Settings");  //#NLS#
	  private static final WcmString wsColumnSettings = new WcmString("server.PrefTasksInfoPage.columnSettings", "Column Settings");  //#NLS#
	  private static final WcmString wsDataField = new WcmString("server.PrefTasksInfoPage.dataField", "Data Field");  //#NLS#
	  private static final WcmString wsSpace = new WcmString("server.PrefTasksInfoPage.space", " ");  //#NLS#
	  private static final WcmString wsOperator = new WcmString("server.PrefTasksInfoPage.operator", "Operator");  //#NLS#
	  private static final WcmString wsColumnLabel = new WcmString("server.PrefTasksInfoPage.columnLabel", "Column Label");  //#NLS#
	  private static final WcmString wsDefaultSettings = new WcmString("server.PrefTasksInfoPage.defaultSettings", "Default Settings");  //#NLS#
	  private static final WcmString wsMainColumn = new WcmString("server.PrefTasksInfoPage.mainColumn", "Main Column");  //#NLS#
	  private static final WcmString wsTaskName = new WcmString("server.PrefTasksInfoPage.taskName", "Task Name");  //#NLS#
	  private static final WcmString wsDetailedView = new WcmString("server.PrefTasksInfoPage.detailedView", "Detailed View");  //#NLS#
	  private static final WcmString wsColumn = new WcmString("server.PrefTasksInfoPage.column", "Column");  //#NLS#
	  private static final WcmString wsRestoreDefaultsText = new WcmString("server.PrefTasksInfoPage.restoreDefaultsText", "To restore defaults, click {0}Restore{1}");  //#NLS#
	  /**
	   * Filter operators. render shows the localized text but posts the no-argument toString
	   * value, which is the same form validateOperator compares against.
	   */
	  private static final WcmString wsEQ = new WcmString("server.PrefTasksInfoPage.eq", "=");  //#NLS#
	  private static final WcmString wsLT = new WcmString("server.PrefTasksInfoPage.lt", "<");  //#NLS#
	  private static final WcmString wsGT = new WcmString("server.PrefTasksInfoPage.gt", ">");  //#NLS#
	  private static final WcmString wsLTEQ = new WcmString("server.PrefTasksInfoPage.lteq", "< or =");  //#NLS#
	  private static final WcmString wsGTEQ = new WcmString("server.PrefTasksInfoPage.gteq", "> or =");  //#NLS#
	  private static final WcmString wsNEQ = new WcmString("server.PrefTasksInfoPage.neq", "not =");  //#NLS#
	  private static final WcmString wsContains = new WcmString("server.PrefTasksInfoPage.contains", "contains");  //#NLS#
	  private static final WcmString wsStartsWith = new WcmString("server.PrefTasksInfoPage.startsWith", "starts with");  //#NLS#
	  private static final WcmString wsEndsWith = new WcmString("server.PrefTasksInfoPage.endsWith", "ends with");  //#NLS#

	  /**
	   * Type words that getInboxState appends in parentheses to field display names, localized
	   * with the page locale.
	   */
	  public final static WcmString wsTypeInt = new WcmString("server.PrefTasksInfoPage.int", "int");
	  public final static WcmString wsTypeString = new WcmString("server.PrefTasksInfoPage.string", "string");
	  public final static WcmString wsTypeBoolean = new WcmString("server.PrefTasksInfoPage.boolean", "boolean");
	  public final static WcmString wsTypeFloat = new WcmString("server.PrefTasksInfoPage.float", "float");
	  public final static WcmString wsTypeTime = new WcmString("server.PrefTasksInfoPage.time", "time");

  /**
   * Used both as the form submit name set in initialize and as the value returned by getFormName.
   */
  private static final String FORM_NAME = "prefTasksForm";
  /**
   * Holds the site default inbox preferences and a snapshot of them. It is built by the first
   * instance to run initialize and shared by every later instance. It feeds the default-settings
   * column and the restore-defaults action.
   */
  private static WcmInboxState defaultState;

  private WcmWorkplaceConfig config;
  /**
   * Data provider whose module properties ("queueName", "queueType", "queueTab", "wobNum") decide
   * which inbox this page works on, and which supplies queue lists and field definitions.
   */
  private WcmEProcessDataProvider edp;

  /**
   * Sole constructor. <b>(INTERNAL USE ONLY)</b>
   */
  public PrefTasksInfoPage()
      throws Exception {
    super();
    setName("PrefTasksInfoPage");
  }

  /**
   *  Initialize.
   *  <b>(INTERNAL USE ONLY)</b>
   */
  public void initialize()
      throws Exception {

     // Looked up once here; every later method reads the selected inbox and the queue lists
     // through this provider.
     edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

    config = WcmWorkplaceConfig.getInstance(getController()); 
    // Only the first instance to initialize builds defaultState; later instances reuse the same
    // object.
    if (defaultState == null) {
      defaultState = new WcmInboxState();
      defaultState.inboxPrefs = config.getSitePrefs().getDefaultInboxPrefs();
      defaultState.clone = defaultState.inboxPrefs.clone(locale);
    }
    // turn translation off for the panel.
    this.performTranslation = false;

    // always call the super class method.
    super.initialize();


    setFormSubmitName(FORM_NAME);
  }

  /**
   * Select the tab displayed in the UI.
   *  <b>(INTERNAL USE ONLY)</b>
   */
  public void selectTab(String tab)
      throws Exception {
    super.selectTab(tab);


  }

  /**
   * The Render method.  Identifies tab that is currently selected and renders the page.
   *  <b>(INTERNAL USE ONLY)</b>
   * @param w The writer for the output.
   * @exception Exception Thrown if a error occurs.
   */
  public void render(Writer w)
      throws Exception {

    // write the beginning of the form to the output writer
    w.write(getEventFormTag(null));

    // render the rest of the panel
    super.render(w);

    // The preference tables are written only when an inbox is selected; otherwise the output is
    // the base panel inside an empty form.
    String selectedInboxName = (String) edp.getModuleProperty("queueName");

    if (selectedInboxName != null) {

      // Loads the cached state for this inbox or builds it, including the field display names used
      // by every list below.
      WcmInboxState state = getInboxState(selectedInboxName, locale);

      WcmTaskPreferenceSetting pq = new WcmTaskPreferenceSetting(locale);
      pq.renderSpacer(w);
      pq.renderMainHeader(w, wsSimpleCriteriaSettings);
      pq.renderStartTable(w);
      pq.renderSubHeader(w, wsSpace, wsDataField, wsOperator, wsDefaultSettings);
      pq.setDefaultColumnText(getFieldDefaultDisplayName(defaultState.inboxPrefs.getFilterField()));
      pq.setInputFieldName("filterField");
      pq.setDescriptionColumnText(wsDataField);
      // The filter field list uses the main list, which has no blank entry. The current filter
      // field is preselected by its display name, and an unknown field leaves nothing selected.
      addFieldsToComboBox(pq, getSortedMainFieldDisplayNamesArray(state.fieldDisplayNames), getFieldDisplayName(state.inboxPrefs.getFilterField()) );
      pq.setInput2FieldName("filterOperator");
      // Each item shows localized text but posts the unlocalized string, so stored operators stay
      // independent of the viewer's locale.
      pq.addListBox2Item(wsEQ.toString(locale), "" + wsEQ);
      pq.addListBox2Item(wsLT.toString(locale), "" + wsLT);
      pq.addListBox2Item(wsGT.toString(locale), "" + wsGT);
      pq.addListBox2Item(wsLTEQ.toString(locale), "" + wsLTEQ);
      pq.addListBox2Item(wsGTEQ.toString(locale), "" + wsGTEQ);
      pq.addListBox2Item(wsNEQ.toString(locale), "" + wsNEQ);
      pq.addListBox2Item(wsContains.toString(locale), "" + wsContains);
      pq.addListBox2Item(wsStartsWith.toString(locale), "" + wsStartsWith);
      pq.addListBox2Item(wsEndsWith.toString(locale), "" + wsEndsWith);
      // Preselects the stored operator, which holds a value posted earlier from this list.
      pq.setSelectedListBox2Item(state.inboxPrefs.getFilterOperator());
      pq.render(w);
      pq.renderEndTable(w);
      pq.renderSpacer(w);
      pq.renderMainHeader(w, wsColumnSettings);
      pq.renderStartTable(w);
      pq.renderSubHeader(w, wsMainColumn, wsDataField, wsColumnLabel, wsDefaultSettings);
      pq.setDescriptionColumnText(wsTaskName);
      pq.setDefaultColumnText(getFieldDefaultDisplayName(defaultState.inboxPrefs.getMainColumnField()));
      pq.setInputFieldName("mainField");
      pq.setInput2FieldName("mainLabel");
      // Shows the stored label for the main field. If no label exists yet,
      // getLocalizedFieldLabelString appends one to the preferences as a side effect.
      pq.setTextBoxValue(getLocalizedFieldLabelString(state.inboxPrefs.getMainColumnField()));
      addFieldsToComboBox(pq, getSortedMainFieldDisplayNamesArray(state.fieldDisplayNames), getFieldDisplayName(state.inboxPrefs.getMainColumnField()) );
      pq.render(w);
      pq.renderSubHeader(w, wsDetailedView, wsSpace, wsSpace, wsSpace);

      // Six detail rows are named inboxField_0 to inboxField_5 and columnLabel_0 to columnLabel_5,
      // the names readFormData reads back. Default text is set only for indexes inside the default
      // field array. A selection and label are set only for indexes inside the current field
      // array; otherwise sSelected stays null and nothing is preselected.
      for (int i = 0; i < 6; i++){
        int propCount = state.inboxPrefs.getFields().length;
        int propCountDef = defaultState.inboxPrefs.getFields().length;
        String sSelected = null;
        if (i < propCountDef) {
          pq.setDefaultColumnText(getFieldDefaultDisplayName(defaultState.inboxPrefs.getFields()[i]));
        }
        if (i < propCount){
          sSelected = state.inboxPrefs.getFields()[i];
        }
        pq.setInput2FieldName("columnLabel_" + i);
        if (sSelected != null){
          pq.setTextBoxValue(getLocalizedFieldLabelString(sSelected));
        }
        pq.setInputFieldName("inboxField_"+i);
        pq.setDescriptionColumnText(wsColumn.toString(locale) + " " + (i + 1));
        // Detail lists begin with a blank entry. It posts an empty string, which readFormData
        // treats as the end of the column list.
        addFieldsToComboBox(pq, getSortedFieldDisplayNamesArray(state.fieldDisplayNames), getFieldDisplayName(sSelected) );
        pq.render(w);
      }
      pq.renderEndTable(w);
    }

    // close the form opened at the top of this method
    w.write("</form>\n");
  }

  /**
   * Gets field information sorted by displayed values.
   */
  private String[] getSortedFieldDisplayNamesArray(HashMap fields) throws Exception {
    WcmInboxState state = getSelectedInboxState();

    // Built once per inbox state and cached, so later calls return the cached array whatever map
    // is passed.
    if (state.sortedDisplayNames == null) {
      List displayNames = new ArrayList();
      Collection c = fields.values();
      Iterator it = c.iterator();

      // The blank entry is added before sorting. An empty string sorts before any non-empty
      // string, so it ends up first. For example, "Subject (string)" and "Amount (float)" give
      // ["", "Amount (float)", "Subject (string)"].
      displayNames.add("");
      while (it.hasNext())
        displayNames.add(it.next());
      Collections.sort(displayNames);
      state.sortedDisplayNames = new String[displayNames.size()];
      // Because the target array is sized exactly to the list, toArray fills it in place.
      displayNames.toArray( (Object[]) state.sortedDisplayNames);
    }

    return state.sortedDisplayNames;

  }


  /**
   * Gets field information sorted by default displayed values.
   */
  private String[] getSortedDefaultFieldDisplayNamesArray(HashMap fields) throws Exception {
    WcmInboxState state = getSelectedInboxState();

    // Same construction as the cache above, but kept in a separate cache. In this code its only
    // caller is getFieldDefaultDisplayName, which uses it just to fill the cache.
    if (state.sortedDefaultDisplayNames == null) {
      List displayNames = new ArrayList();
      Collection c = fields.values();
      Iterator it = c.iterator();

      displayNames.add("");
      while (it.hasNext())
        displayNames.add(it.next());
      Collections.sort(displayNames);
      state.sortedDefaultDisplayNames = new String[displayNames.size()];
      displayNames.toArray( (Object[]) state.sortedDefaultDisplayNames);
    }

    return state.sortedDefaultDisplayNames;

  }

  /**
   * Gets main-only field information sorted by displayed values.
   */
  private String[] getSortedMainFieldDisplayNamesArray(HashMap fields) throws Exception {
    WcmInboxState state = getSelectedInboxState();

    // No blank entry here, so the main column and filter field lists offer only real fields.
    if (state.sortedMainDisplayNames == null) {
      List displayNames = new ArrayList();
      Collection c = fields.values();
      Iterator it = c.iterator();

      while (it.hasNext())
        displayNames.add(it.next());
      Collections.sort(displayNames);
      state.sortedMainDisplayNames = new String[displayNames.size()];
      displayNames.toArray( (Object[]) state.sortedMainDisplayNames);
    }

    return state.sortedMainDisplayNames;

  }

  /**
   * Maps a field name to its "name (type)" text. It returns null for a null, empty or unknown
   * name, because only exposed fields and StepName are keys. It first makes sure the sorted cache
   * exists.
   */
  private String getFieldDisplayName(String fieldName) throws Exception {
    WcmInboxState state = getSelectedInboxState();

    if (state.sortedDisplayNames == null) {
      getSortedFieldDisplayNamesArray(state.fieldDisplayNames);
    }
    return (String) state.fieldDisplayNames.get(fieldName);
  }

  /**
   * Returns the display text without the type suffix, shown in the default-settings column. It
   * returns null for names the inbox does not expose.
   */
  private String getFieldDefaultDisplayName(String fieldName) throws Exception {
    WcmInboxState state = getSelectedInboxState();

    if (state.sortedDefaultDisplayNames == null) {
      getSortedDefaultFieldDisplayNamesArray(state.fieldDisplayNames);
    }
    return (String) state.fieldDefaultDisplayNames.get(fieldName);
  }

  /**
   * Each display name is both the shown text and the posted value, so readFormData later cuts the
   * field name off at the first space. A null selectedField leaves the list without a selection.
   */
  private void addFieldsToComboBox(WcmTaskPreferenceSetting pq, String[] fields, String selectedField) {
    for (int i=0; i<fields.length; i++) {
      pq.addListBoxItem(fields[i], fields[i]);
    }

    if (selectedField != null)
      pq.setSelectedListBoxItem(selectedField);
  }

  /**
   * No errors are collected here. An invalid filter operator instead surfaces as a WcmException
   * thrown from readFormData during panelSave.
   */
  public Iterator getValidationErrors()   {
    return null;
  }

  public boolean panelValidate()  throws Exception   {

    return true;
  }


  /**
   * OnStartPage.
   *  <b>(INTERNAL USE ONLY)</b>
   */
  public void onStartPage(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // When eProcess is not configured, nothing is prepared and no queue properties are read or
    // changed.
    if (!WcmConfiguration.isEProcessConfigured()) {
      return;
    }

    // A missing tab counts as "0", the user inbox tab. The tree node selected is "tasks_" plus the
    // tab, e.g. "tasks_0".
    String selectedTab = (String)edp.getModuleProperty("queueTab");
    
    if (selectedTab == null) {
      
      selectedTab = "0";
    }
	
    if (treeModule != null) {
      treeModule.setSelectedNode("tasks_"+selectedTab);
    }

    
	
    String eventURL = getEventUrl();

    Document documentXML = null;

    if (selectedTab.equals("0")) {
      String[] userQueueNames = null;
      userQueueNames = edp.fetchUserQueueNames(/*bRefresh*/ false);
      if ( userQueueNames != null ) {
        // Counts user queues other than "Tracker", ignoring case. For example, ["Inbox",
        // "Tracker"] gives 1, while ["Inbox", "Tracker", "Review"] gives 2.
        int count = 0;
        for (int i = 0; i < userQueueNames.length; i++){
          if (!userQueueNames[i].equalsIgnoreCase("Tracker")) {
                count++;
            }
        }
        // With more than one queue, an inbox list is shown in three columns and the count is
        // stored. Otherwise the "Inbox" user queue is selected directly, so render shows its
        // preferences.
        if (count > 1){

          pathView.addAnchor(eventURL+"&eventName=SelectQueues", wsMyInbox);
          setTitle(wsInboxes);
          setPagingLabel(wsInboxPages);
          documentXML = (Document) edp.getUserQueues(true);

          setColumns(3);
          setModuleProperty("myInboxCount", new Integer(count));
        }
        else {
          edp.setModuleProperty("queueType", "User");
          edp.setModuleProperty("queueName", "Inbox");
        }
      }
    }
    else if (selectedTab.equals("1")){
      pathView.addAnchor(eventURL+"&eventName=SelectQueues", wsPublicInboxes);
      setTitle(wsInboxes);
      setPagingLabel(wsInboxPages);
      documentXML = (Document) edp.getPublicQueues(true);
      setColumns(3);
    }

    // Read after the tab handling, so they reflect any queue just selected above; they feed the
    // breadcrumb built next.
    queueType = (String) edp.getModuleProperty("queueType");
    queueName = (String) edp.getModuleProperty("queueName");
    wobNum = (String) edp.getModuleProperty("wobNum");

    if (queueType!= null){
      if (queueName != null){
        // The breadcrumb anchor reselects the current queue through the Select event, carrying
        // queueType and the label-encoded queueName.
        WcmAnchor queueAnchor = new WcmAnchor(getFormSubmitUrl(getFormName(),
        eventURL+"&eventName=Select&"+"queueType"+"="+
        queueType+"&"+ "queueName"+"="+WcmEncodingUtil.encodeLabel(queueName),null), queueName);
        pathView.addAnchor(queueAnchor);
      }
      else {
        // If a queue type is set but no queue name, a disabled placeholder anchor is shown
        // instead.
        WcmAnchor queueAnchor = new WcmAnchor(eventURL, wsNone);
        queueAnchor.setDisabled(true);
        pathView.addAnchor(queueAnchor);
      }
    }

    // documentXML stays null unless an inbox list was fetched for the selected tab.
    setXML(documentXML);
  }

  public String getFormName() {
    return FORM_NAME;
  }

    /**
     * Updates only the in-memory state of the selected inbox. Nothing reaches the site preferences
     * until panelFinish.
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    readFormData(request);
  }

  public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
	  // The current form is read first so its last edits are included in the copy below.
	  panelSave(request,response);
	  // copy the edited state of each inbox into the site preferences and save them
	  Map m = getInternalMap();
	  for (Iterator iter=m.entrySet().iterator(); iter.hasNext(); ) {
		  Map.Entry entry = (Map.Entry)iter.next();
		  String inboxName = (String)entry.getKey();
		  WcmInboxState state = (WcmInboxState)entry.getValue();
		  // Skips the entry stored under a null name, which getInboxState creates with no
		  // preferences when no inbox is selected.
		  if (inboxName != null && state != null) {
			  InboxPrefs tp = config.getInboxPrefs(inboxName);
			  tp.setFields(state.inboxPrefs.getFields());
			  tp.setFilterField(state.inboxPrefs.getFilterField());
			  tp.setFilterOperator(state.inboxPrefs.getFilterOperator());
			  tp.setMainColumnField(state.inboxPrefs.getMainColumnField());
			  tp.setFieldLabels(state.inboxPrefs.getFieldLabels());
			  tp.setMainFieldIsDate(state.inboxPrefs.getMainFieldIsDate());
		  }
	  }
	  // Clearing the map makes the next getInboxState call reload each inbox from config and take
	  // a fresh snapshot.
	  m.clear();
	  config.saveSitePreferences();
  }

	/**
	 * Compares the XML form of each inbox's live preferences with its snapshot and returns true at
	 * the first difference. It returns false when nothing differs, when the map is empty, or when
	 * serialization throws.
	 */
	public boolean isModified() throws Exception {
		Map m = getInternalMap();
		for (Iterator iter=m.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iter.next();
			String inboxName = (String)entry.getKey();
			WcmInboxState state = (WcmInboxState)entry.getValue();
			if (inboxName != null && state != null) {
				try {
					String s1 = state.inboxPrefs.toXML();
					String s2 = state.clone.toXML();
					if (!s1.equals(s2)) return true;
				} catch (Exception e) {
					return false;
				}
			}
		}

		return false;
	}

	public boolean isApplyButtonRequired() throws Exception {
	  return true;
	}

  /**
   * Returns the current-locale text of the label whose key is the field name. When there is none,
   * a new label with the field name as its text is appended to the preferences; for example, an
   * unlabelled "Priority" yields "Priority".
   */
  private String getLocalizedFieldLabelString(String fieldName) throws Exception {
		WcmInboxState state = getSelectedInboxState();

    PrefsLabel label = null;
    for(int i = 0; i<state.inboxPrefs.getFieldLabels().length; i++){
      if(state.inboxPrefs.getFieldLabels()[i].getKeyAttribute().equals(fieldName)){
        label = state.inboxPrefs.getFieldLabels()[i];
        break;
      }
    }
    if (null == label){
      label = createFieldLabel(fieldName, fieldName);
    }
    return label.getResource(locale);
  }

  /**
   * Finds the label keyed by this field name or creates and appends one, then sets its text for
   * the page locale from the user's entry. It returns the label, which is stored in the selected
   * inbox's preferences.
   */
  private PrefsLabel createFieldLabel(String fieldName, String userDefinedLabel) throws Exception {
		WcmInboxState state = getSelectedInboxState();

    PrefsLabel label = null;
    for(int i = 0; i<state.inboxPrefs.getFieldLabels().length; i++){
      if(state.inboxPrefs.getFieldLabels()[i].getKeyAttribute().equals(fieldName)){
        label = state.inboxPrefs.getFieldLabels()[i];
        break;
      }
    }
    boolean newLabel = false;
    if (label == null) {
      newLabel = true;
      label = new PrefsLabel(fieldName);
	 label.setKeyAttribute(fieldName);
    }

    // A new label with empty user text gets the field name. Non-empty text always replaces the
    // current-locale text. An existing label with empty text keeps what it had.
    if (userDefinedLabel.equals("") && newLabel){
      String defaultLabel = fieldName;
      label.setResource(locale, defaultLabel);
    }
    else if (!userDefinedLabel.equals("")){
      label.setResource(locale, userDefinedLabel);
    }

    if (newLabel) {
      // Grows the label array by one and puts the new label last; three labels become four, with
      // the new one at index 3.
      int length = state.inboxPrefs.getFieldLabels().length + 1;
      PrefsLabel[] tempLabelArray = new PrefsLabel[length];
      System.arraycopy(state.inboxPrefs.getFieldLabels(), 0, tempLabelArray, 0, state.inboxPrefs.getFieldLabels().length);
      state.inboxPrefs.setFieldLabels(tempLabelArray);

      state.inboxPrefs.getFieldLabels()[length-1] = label;
    }
    return label;
  }

  private void readFormData(HttpServletRequest request) throws Exception{
	 	
    WcmInboxState state = getSelectedInboxState();
    String mainField = request.getParameter("mainField");
    // Parses only when the form carried a main field, which happens only when render produced the
    // column tables. Otherwise the state is left unchanged.
    if (mainField != null) {
      // Posted values are display names such as "Priority (int)". getInboxState builds each one
      // with a space right after the field name, so cutting at the first space gives "Priority".
      state.inboxPrefs.setMainColumnField( mainField.substring(0,(mainField.indexOf(" "))) );
      createFieldLabel(state.inboxPrefs.getMainColumnField(),request.getParameter("mainLabel"));
      //verify if mainColumnField is date type
      if(state.inboxPrefs.getMainColumnField().equalsIgnoreCase("StepName")){
        state.inboxPrefs.setMainFieldIsDate(false);
      }
      else {
        state.inboxPrefs.setMainFieldIsDate(getIsFieldDate(state.inboxPrefs.getMainColumnField()));
      }
      // The first blank column ends the list. If columns 0 and 1 are chosen and column 2 is blank,
      // fields 2 through 5 become "" and later choices are ignored, because the inner loop runs i
      // up to 6 and also ends the outer loop.
      for (int i = 0; i < 6; i++){
        String fieldValue = request.getParameter("inboxField_" + i);
        if ((fieldValue != null) && (!fieldValue.equals(""))) {
          fieldValue = fieldValue.substring(0, (fieldValue.indexOf(" ")));
          state.inboxPrefs.getFields()[i] = fieldValue;
          createFieldLabel(fieldValue, request.getParameter("columnLabel_" + i));
        }
        else{
          for (; i < 6; i++) {
            state.inboxPrefs.getFields()[i] = "";
          }
        }
      }

	   

      String filterFieldDisplayName = request.getParameter("filterField");
      // The filter field is recovered the same way, from its display name up to the first space.
      state.inboxPrefs.setFilterField( filterFieldDisplayName.substring( 0, filterFieldDisplayName.indexOf(" ") ) );
      state.inboxPrefs.setFilterOperator( request.getParameter("filterOperator") );

      // validate filter field/operator combination
      if ( (state.inboxPrefs.getFilterField() != null) && (state.inboxPrefs.getFilterOperator() != null) ) {
        // StepName is skipped because it has no exposed field definition to check the type
        // against.
        if ( !state.inboxPrefs.getFilterField().equals("StepName") ) {
          VWExposedFieldDefinition field = (VWExposedFieldDefinition) state.exposedFieldObjects.get(state.inboxPrefs.getFilterField());
          validateOperator(field, state.inboxPrefs.getFilterOperator());
        }
      }
    }
  }

  private boolean getIsFieldDate(String fieldName) throws Exception {
	 	
    WcmInboxState state = getSelectedInboxState();
    // Looks up the exposed definition by the real field name that readFormData recovered.
    VWExposedFieldDefinition field = (VWExposedFieldDefinition) state.exposedFieldObjects.get(fieldName);

    int type = field.getFieldType();
    // 16 and 256 are the time field types
    if ( (type == 16) || (type == 256) ) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Checks the operator against the field type codes used in getInboxState's switch and throws a
   * WcmException at the first broken rule. Boolean fields allow only "=" or "not =". Time, int and
   * float fields reject "contains", "starts with" and "ends with". String and other types accept
   * every operator.
   */
  private void validateOperator (VWExposedFieldDefinition field, String operator) throws Exception {
	 	
    // boolean fields
    if ( (field.getFieldType() == 4) && !( (operator.equals(wsEQ.toString())) || (operator.equals(wsNEQ.toString())) ) ) {
      String strDefaultMsg = "You have selected a filter field of type boolean.  You must assign this field an operator of ''='' or ''not =''.";
      throw new WcmException(locale, "server.PrefTasksInfoPage.invalidOperator", strDefaultMsg);
    }
    // time fields
    if ( (field.getFieldType() == 16) &&
    ( (operator.equals(wsContains.toString())) || (operator.equals(wsStartsWith.toString())) || (operator.equals(wsEndsWith.toString())) ) ) {
      String strDefaultMsg = "You have selected a filter field of type time. The selected operator is not applicable to this field type.";
      throw new WcmException(locale, "server.PrefTasksInfoPage.invalidLikeOperatorForDate", strDefaultMsg);
    }
    if ( (field.getFieldType() == 256) &&
    ( (operator.equals(wsContains.toString())) || (operator.equals(wsStartsWith.toString())) || (operator.equals(wsEndsWith.toString())) ) ) {
      String strDefaultMsg = "You have selected a filter field of type time. The selected operator is not applicable to this field type.";
      throw new WcmException(locale, "server.PrefTasksInfoPage.invalidLikeOperatorForDate", strDefaultMsg);
    }
    // int fields
    if ( (field.getFieldType() == 1) &&
    ( (operator.equals(wsContains.toString())) || (operator.equals(wsStartsWith.toString())) || (operator.equals(wsEndsWith.toString())) ) ) {
      String strDefaultMsg = "You have selected a filter field of type int. The selected operator is not applicable to this field type.";
      throw new WcmException(locale, "server.PrefTasksInfoPage.invalidLikeOperatorForDouble", strDefaultMsg);
    }
    // float fields
    if ( (field.getFieldType() == 8) &&
    ( (operator.equals(wsContains.toString())) || (operator.equals(wsStartsWith.toString())) || (operator.equals(wsEndsWith.toString())) ) ) {
      String strDefaultMsg = "You have selected a filter field of type float. The selected operator is not applicable to this field type.";
      throw new WcmException(locale, "server.PrefTasksInfoPage.invalidLikeOperatorForFloat", strDefaultMsg);
    }
  }

  /**
   * Resolved again on each call from the data provider's queueName, so every helper works on
   * whichever inbox is currently selected.
   */
  private WcmInboxState getSelectedInboxState() throws Exception {
	 	
    String selectedInboxName = (String) edp.getModuleProperty("queueName");
    return getInboxState(selectedInboxName, locale);
  }

  /**
   * Event handler.  Saves the form data, then handles the selection.
   *  <b>(INTERNAL USE ONLY)</b>
   */
  public void onSelect(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // Saves before the selection changes, so posted values land in the inbox they were shown for.
    panelSave(request, response);
    super.onSelect(request, response);
  }

  /**
   * Event handler.
   * This will restore an inbox's defaults.
   *  <b>(INTERNAL USE ONLY)</b>
   */
  public void onRestoreInboxDefaults(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
	 	
    // Replaces the live preferences with a copy of the site defaults and resets the snapshot to
    // match. isModified therefore treats the restored inbox as unchanged, but panelFinish still
    // copies it.
    WcmInboxState state = getSelectedInboxState();
    state.inboxPrefs = defaultState.inboxPrefs.clone(locale);
    state.clone = state.inboxPrefs.clone(locale);
  }

  /**
   * Adds a restore defaults operation to the links bar provided.
   *  <b>(INTERNAL USE ONLY)</b>
   * @param linksBar The links bar to add the restore defaults operation to.
   * @exception Exception Thrown if an error occurs.
   */
  public void addRestoreDefaultsLink(WcmTextLinksBar linksBar, String tab)
      throws Exception {
	 	
    String inboxName = (String) edp.getModuleProperty("queueName");

    // only show link when at the 'My Inbox' level, or on a particular inbox
    if ( (inboxName != null) || tab.equals("0") ) {
      WcmEventURL event = new WcmEventURL(this, "RestoreInboxDefaults", null);

      // restore defaults to the text bar
      linksBar.addItem(wsRestoreDefaultsText, event);
    }
  }



  /**
   * Holds states keyed by inbox name, including a null key when none is selected. The map is
   * stored in this panel's "_queueMap" module property, so edits to several inboxes accumulate
   * until panelFinish clears it.
   */
  private Map getInternalMap() throws Exception {
	 	
    Map m = (Map) this.getModuleProperty("_queueMap");
    if (m == null) {
      m = new HashMap();
      this.setModuleProperty("_queueMap", m);
    }
    return m;
  }

  /**
   * Returns the cached state for the inbox or builds one from its preferences and field
   * definitions. The state is stored even for a null name, in which case it holds no preferences
   * or field data.
   */
  private WcmInboxState getInboxState(String inboxName, Locale locale) throws Exception {
	 	
    Map m = getInternalMap();

    WcmInboxState state = (WcmInboxState) m.get(inboxName);

    if (state == null) {
      InboxPrefs tp = config.getInboxPrefs(inboxName);
      state = new WcmInboxState();
      if (inboxName != null) {
        state.inboxPrefs = tp;
        // The snapshot is taken when the state is first built; isModified compares against it.
        state.clone = tp.clone(locale);

        List lst = new ArrayList();
        VWExposedFieldDefinition[] fields = edp.getQueueFieldDefinitions(inboxName );

        state.exposedFieldObjects = new HashMap();
        state.allFields = new String[fields.length];

        state.fieldDisplayNames = new HashMap();
        state.fieldDefaultDisplayNames = new HashMap();

        for (int i = 0; i < fields.length; i++) {
          VWExposedFieldDefinition field = fields[i];

          String fieldName = field.getName();
          state.exposedFieldObjects.put(fieldName, field);
          String displayName = fieldName;
          lst.add(fieldName);

          // now add displayName for regular and mainOnly fields
          if (field.isSystemField()) {
            displayName += " *";
          }

          // Unknown type codes keep the string word. For example, a non-system int field
          // "Priority" gets the default text "Priority" and the display text "Priority (int)". A
          // system time field "Started" gets "Started *" and "Started * (time)".
          String type = wsTypeString.toString(locale); // defaults to string
          switch(field.getFieldType()){
            case 8:
              type = wsTypeFloat.toString(locale);
              break;
            case 4:
              type = wsTypeBoolean.toString(locale);
              break;
            case 2:
              type = wsTypeString.toString(locale);
              break;
            case 1:
              type = wsTypeInt.toString(locale);
              break;
            case 16:
              type = wsTypeTime.toString(locale);
              break;
            case 256:
              type = wsTypeTime.toString(locale);
              break;
            default:
              // leave at string
              break;
          }

          state.fieldDefaultDisplayNames.put(fieldName, displayName);
          displayName += " (" + type + ")";
          state.fieldDisplayNames.put(fieldName, displayName);


        }

        // StepName is added by hand with its own display texts. Its list text is "StepName * "
        // plus the string word, without parentheses, but it still has a space after the name, so
        // readFormData recovers "StepName".
        lst.add("StepName");
        state.fieldDefaultDisplayNames.put("StepName", "StepName *");
        state.fieldDisplayNames.put("StepName", "StepName * ".concat(wsTypeString.toString(locale)));
        Collections.sort(lst);
        lst.toArray(state.allFields);

      }

      m.put(inboxName, state);
    }
    return state;
  }

  // -------------------------------------------------------
  // inner class
  // -------------------------------------------------------
  private static class WcmInboxState {

    // exposed field definitions keyed by field name
    private HashMap exposedFieldObjects;
    private String[] allFields;

    /**
     * Field name to "name[ *] (type)" text, used as both the text and the posted value of every
     * field list.
     */
    private HashMap fieldDisplayNames;
    /**
     * Field name to "name[ *]" text without a type, shown in the default-settings column.
     */
    private HashMap fieldDefaultDisplayNames;
    /**
     * Lazily built sorted caches: this one has a leading blank entry, the next has none, and the
     * last is filled only for getFieldDefaultDisplayName.
     */
    private String[] sortedDisplayNames;
    private String[] sortedMainDisplayNames;
    private String[] sortedDefaultDisplayNames;

    /**
     * Live preferences edited by the form. For a named inbox this is the object returned by
     * config.getInboxPrefs, or a copy of the defaults after a restore.
     */
    private InboxPrefs inboxPrefs;
    /**
     * Snapshot of the preferences taken when the state was built or restored, compared by
     * isModified.
     */
    private InboxPrefs clone;

  }

}
