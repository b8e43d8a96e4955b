/*
 * Shows and edits one user's workflow preferences: email address, preferred locale, step,
 * originator and tracker notification switches, and an out-of-office person who receives work.
 * initialize loads a WcmPageState from WcmEProcessPrefs, or reuses the one kept as module property
 * "state", and keeps a clone as "originalState". render writes the form through one reused
 * WcmPreferenceSetting. panelSave copies the posted fields back into the state, and the
 * SelectUser, ClearUser, SetUser and RestoreDefaults handlers change it further. panelFinish
 * writes the state into the prefs, saves them and re-snapshots it so that isModified compares
 * against what was last saved.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.prefs.WcmEProcessPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import filenet.vw.api.VWUserInfo;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefUserTasksInfoPage extends WcmUiModule implements WcmViewPanelInterface{

    // a setting to 'select user'
    private static final WcmString wsSelectUser =
    		new WcmString("server.PrefUserTasksInfoPage.selectUser", "Select User");
    // a setting to 'clear user'
    private static final WcmString wsClearUser =
    		new WcmString("server.PrefUserTasksInfoPage.clearUser", "Clear User");
    // name for displaying "not selected"
    private static final WcmString wsUserNotSelected =
    		new WcmString("server.PrefUserTasksInfoPage.userNotSelected", "[not selected]");
    // descriptions for when a possible selection is on or off
    private static final WcmString wsOn =
    		new WcmString("server.PrefUserTasksInfoPage.on", "On");
    private static final WcmString wsOff =
    		new WcmString("server.PrefUserTasksInfoPage.off", "Off");
    // describes when a default for a setting is null
    private static final WcmString wsNone =
    		new WcmString("server.PrefUserTasksInfoPage.none", "(none)");
    // hold setting descriptions
	private static final WcmString wsEmailAddress =
			new WcmString("server.PrefUserTasksInfoPage.EMailAddress", "Email address");
    private static final WcmString wsPreferredLocale =
    		new WcmString("server.PrefUserTasksInfoPage.preferredLocale", "Preferred locale");
	private static final WcmString wsNewAssignment =
			new WcmString("server.PrefUserTasksInfoPage.NewAssignment", "New assignment");
	private static final WcmString wsReminders = 
			new WcmString("server.PrefUserTasksInfoPage.Reminders", "Reminders");
	private static final WcmString wsExpiredStepDeadline =
			new WcmString("server.PrefUserTasksInfoPage.ExpiredStepDeadline", "Expired step deadline");
	private static final WcmString wsMilestoneReached =
			new WcmString("server.PrefUserTasksInfoPage.MilestoneReached", "Milestone reached");
	private static final WcmString wsNewTrackerAssignment =
			new WcmString("server.PrefUserTasksInfoPage.NewTrackerAssignment", "New tracker assignment");
	private static final WcmString wsWorkflowDeadlineReminders =
			new WcmString("server.PrefUserTasksInfoPage.WorkflowDeadlineReminders", "Workflow deadline reminders");
	private static final WcmString wsWorkflowDeadlineExpired =
			new WcmString("server.PrefUserTasksInfoPage.WorkflowDeadlineExpired", "Workflow deadline expired");
	private static final WcmString wsWorkflowException =
			new WcmString("server.PrefUserTasksInfoPage.WorkflowException", "Workflow exception");
	private static final WcmString wsPersonToReceiveWork =
			new WcmString("server.PrefUserTasksInfoPage.ReceiveWork", "Person to receive work");
	// display text for headers
	private static final WcmString wsTaskSettings =
			new WcmString("server.PrefUserTasksInfoPage.taskSettings", "Task Settings");
    private static final WcmString wsStepNotification =
    		new WcmString("server.PrefUserTasksInfoPage.stepHeader", "Step Notification");
    private static final WcmString wsGeneral =
    		new WcmString("server.PrefUserTasksInfoPage.generalHeader", "General");
    private static final WcmString wsOriginatorHeader =
    		new WcmString("server.PrefUserTasksInfoPage.originatorHeader", "Originator Notification");
    private static final WcmString wsTrackerHeader =
    		new WcmString("server.PrefUserTasksInfoPage.trackerHeader", "Tracker Notification");
    private static final WcmString wsOutOfOffice =
    		new WcmString("server.PrefUserTasksInfoPage.officeHeader", "Out of Office");
    private static final WcmString wsDefaultSettings =
    		new WcmString("server.PrefUserTasksInfoPage.defaultColHeader", "Default Settings");
    private static final WcmString wsUseServerDefault =
    		new WcmString("server.PrefUserTasksInfoPage.useServerDefault", "Use Server Default");

    /**
     * Set by initialize; onSelectUser uses it to open the grantee chooser popup.
     */
    private WcmController controller;
    /**
     * Source of the WcmEProcessPrefs that initialize reads and panelFinish writes and saves.
     */
    private WcmWorkplaceConfig config;
    /**
     * Working copy of the form values, stored as module property "state" so edits survive between
     * requests until panelFinish saves them.
     */
    private WcmPageState state;
    /**
     * Snapshot of the state as last loaded or saved; isModified compares the working state against
     * it.
     */
    private WcmPageState originalState;
    /**
     * Single row renderer shared by every row of render; each row sets its text, field name and
     * values, then calls render(w).
     */
    private WcmPreferenceSetting s;
    /**
     * Queried in initialize; render uses it for the Process Engine locales and the current user's
     * preferred locale.
     */
    private WcmEProcessDataProvider edp;
    
    /**
     * Cleared by render when there is no locale list and no server locale, which skips the
     * preferred-locale row.
     */
    private boolean renderPreferredLocale = true;

    public void initialize() throws Exception {
        controller = getController();
        // Needed before render, which reads the supported locales, the server locale and the user
        // info from this provider.
        edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        config = WcmWorkplaceConfig.getInstance(controller);
        // A state kept from an earlier request takes priority, so unsaved edits are not
        // overwritten by the stored prefs.
        state = (WcmPageState)getModuleProperty("state");

        if (state==null){
            state = new WcmPageState();
            // get the server pref data store
        	WcmEProcessPrefs ePrefs = config.getEProcessPrefs();
            // put the current values in the state object
            state.emailAddress = ePrefs.getEMailAddress();
            // Blank strings replace null because WcmPageState.equals calls equals on these fields,
            // and a null would make the comparison fail.
            if (state.emailAddress==null){
                state.emailAddress="";
            }
            state.personToRecieveWork = ePrefs.getProxyUserName();
            if (state.personToRecieveWork==null) {
            	state.personToRecieveWork="";
            }
            // Each flag is read here with the same mask that panelFinish writes it back with, so a
            // mask changed in one place must also change in the other.
            state.stepNewAssignment = ePrefs.getNotificationFlag(0x00000001);
            state.stepReminders = ePrefs.getNotificationFlag(0x00000004);
            state.stepExpiredStepDeadline = ePrefs.getNotificationFlag(0x00000002);
            state.originatorMilestoneReached = ePrefs.getNotificationFlag(0x00000200);
            state.trackerNewTrackerAssignment = ePrefs.getNotificationFlag(0x00000020);
            state.trackerWFDeadlineReminders = ePrefs.getNotificationFlag(0x00000040);
            state.trackerWFDeadlineExpired = ePrefs.getNotificationFlag(0x00000010);
            state.trackerWFException = ePrefs.getNotificationFlag(0x00000008);
            state.trackerExpiredStepDeadline = ePrefs.getNotificationFlag(0x00000080);
            state.trackerMilestoneReached = ePrefs.getNotificationFlag(0x00000100);
            
            setModuleProperty("state", state);
        }

        originalState = (WcmPageState)getModuleProperty("originalState");
        if (originalState == null){
            // The clone is shallow, which is enough because the state holds only Strings and
            // booleans.
            originalState = (WcmPageState)state.clone();
            setModuleProperty("originalState", originalState);
        }

        // initialize the preference settings display object
        s = new WcmPreferenceSetting();
        // Starting inactive; the parent link lets the row renderer work through this module.
        s.setParent(this);
        s.setActive(false);

        // Called last, once the state, the data provider and the row renderer are all ready.
        super.initialize();
    }

    /**
     * Writes one form: a General section (email and locale), three notification sections and an
     * out-of-office section, all inside one table.
     */
    public void render(Writer w) throws Exception {
        // start with a form tag
        w.write(getEventFormTag(null));

        // write header
        s.renderMainHeader(w, wsTaskSettings);

        // The table opened here is closed by renderEndTable after the out-of-office section.
        s.renderStartTable(w);

        s.renderSubHeader(w, wsGeneral, wsDefaultSettings);

        s.setDescriptionColumnText(wsEmailAddress);
        s.setInputFieldName("emailAddress");
        s.setDefaultColumnText(wsNone);
        s.setTextBoxValue(state.emailAddress);
        s.render(w);

        s.setDescriptionColumnText(wsPreferredLocale);

        // if the Process Engine has a list of supported locales, display the listBox
        // otherwise display the server's default locale
        Locale[] PESupportedLocales = edp.getVWSessionSupportedLocales(); 
        Locale defaultServerLocale = edp.getVWSessionServerLocale();
        VWUserInfo currentUserInfo = edp.getVWUserInfo();
        Locale currentPreferredLocale = currentUserInfo.getPreferredLocale();
		boolean isList = false;
		
		// A non-empty locale list gives a list box; a null or empty list falls back to showing the
		// server locale as text.
		if(PESupportedLocales != null && PESupportedLocales.length > 0)
		{
			    // Put a String for 'Use server default' option
			    s.addListBoxItem(wsUseServerDefault.toString(locale), wsUseServerDefault.toString());
			    
			    boolean matchWithCurrentPreferredLocaleFound = false;
			    // Each option shows the locale's name in the client's locale, while its value is
			    // the name from getDisplayName(). For example, with French and German supported
			    // and German preferred by the user, the loop adds two entries and sets the flag on
			    // German.
			    for (int i=0;i<PESupportedLocales.length;i++) {
			    	Locale locale = PESupportedLocales[i];
			        s.addListBoxItem(locale.getDisplayName(this.getController().getClientLocale()), locale.getDisplayName());
			        if (!matchWithCurrentPreferredLocaleFound
			        	&& currentPreferredLocale != null
			        	&& currentPreferredLocale.equals(locale)) {
				        matchWithCurrentPreferredLocaleFound = true;
			        }
			    }
			    
			    if (matchWithCurrentPreferredLocaleFound) {
			    	// Found a match and select it
			    	// Note: In this case, the input field value has to be the
			    	//		 display name
			    	s.setSelectedListBoxItem(currentPreferredLocale.getDisplayName());
			    }
			    
			    isList = true;
		}
		// otherwise show the server's default locale as text
		else
		{
			// With no list and no server locale, nothing is left to show, so the row is dropped.
			if (defaultServerLocale == null) 
			{
				// no server locale known, so hide the locale row
				renderPreferredLocale = false;
			}
			else {
				s.setAdditionalHtml(defaultServerLocale.getDisplayName(this.getController().getClientLocale(    )));
			}
		}

		// In the list case the row gets the field name "preferredLocale", the key panelSave reads;
		// the text case has no input of its own.
		if (renderPreferredLocale) 
		{
			// make sure the summary right-hand side is fixed with respect to server default
			if (isList)
			{
				// The server locale goes into the default column only when it is known; otherwise
				// that column keeps its earlier text.
				s.setInputFieldName("preferredLocale");
				if (defaultServerLocale != null)
					s.setDefaultColumnText(defaultServerLocale.getDisplayName(this.getController().getClientLocale(    )));
			}
			else
			{
				// See above - current value is always the default
				s.setDefaultColumnText(defaultServerLocale.getDisplayName(this.getController().getClientLocale(    )));
			}
			
			s.render(w);
		}

		s.renderSubHeader(w, wsStepNotification, wsDefaultSettings);

        // Each field name passed here is also the request key panelSave reads, so the two must
        // match.
        configureBooleanSetting(s, state.stepNewAssignment, "stepNewAssignment", wsNewAssignment, w);
        configureBooleanSetting(s, state.stepExpiredStepDeadline, "stepExpiredStepDeadline", wsExpiredStepDeadline, w);
        configureBooleanSetting(s, state.stepReminders, "stepReminders", wsReminders, w);

        s.renderSubHeader(w, wsOriginatorHeader, wsDefaultSettings);

        configureBooleanSetting(s, state.originatorMilestoneReached, "originatorMilestoneReached", wsMilestoneReached, w);

        s.renderSubHeader(w, wsTrackerHeader, wsDefaultSettings);

        configureBooleanSetting(s, state.trackerNewTrackerAssignment, "trackerNewTrackerAssignment", wsNewTrackerAssignment, w);
        configureBooleanSetting(s, state.trackerWFDeadlineReminders, "trackerWFDeadlineReminders", wsWorkflowDeadlineReminders, w);
        configureBooleanSetting(s, state.trackerWFDeadlineExpired, "trackerWFDeadlineExpired", wsWorkflowDeadlineExpired, w);
        configureBooleanSetting(s, state.trackerWFException, "trackerWFException", wsWorkflowException, w);
        configureBooleanSetting(s, state.trackerExpiredStepDeadline, "trackerExpiredStepDeadline", wsExpiredStepDeadline, w);
        configureBooleanSetting(s, state.trackerMilestoneReached, "trackerMilestoneReached", wsMilestoneReached, w);

        // Written by hand-built HTML rather than the shared row renderer, because this row needs
        // links in place of an input.
        renderOutOfOffice(s, w);

        s.renderEndTable(w);

        // end form
        w.write("</form>\n");
    }

    /**
     * Without a person set, the label shows "[not selected]". Otherwise the stored short name is
     * turned into a display name through the data store, for example a grantee chosen in
     * onSetUser.
     */
    private void renderOutOfOffice(WcmPreferenceSetting s, Writer w) throws Exception {
        // get the user name, and translate it to a full name
        String displayName = wsUserNotSelected.toString(locale);
        if ((state.personToRecieveWork!=null) && (state.personToRecieveWork.length()!=0)){
            WcmDataStore dataStore = getDataStore();
            displayName = DisplayNameUtil.lookupDisplayName(state.personToRecieveWork, dataStore);
        }

        // Both links submit the form named by getFormName with the events SelectUser and
        // ClearUser, which onSelectUser and onClearUser handle.
        String selectUserEvent = getFormSubmitUrl(getFormName(), "SelectUser", null);
        String clearUserEvent = getFormSubmitUrl(getFormName(), "ClearUser", null);

        s.renderSubHeader(w, wsOutOfOffice, wsDefaultSettings);

        w.write("<tr>\n");

        // description column
        w.write("<td valign='middle'");
        w.write(" class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>");
        w.write(wsPersonToReceiveWork.toString(locale));
        w.write("</td>\n");
        // input column
        w.write("<td class='wcmPrefsRow' width='50%'>");
        w.write(displayName);
        w.write("&nbsp;&nbsp;<a href=\""+selectUserEvent+"\" class='wcmFormLink'>"+wsSelectUser.toString(locale)+"</a>");
        // The Clear User link appears only when a person is set, following the same test as the
        // display-name lookup.
        if ((state.personToRecieveWork!=null) && (state.personToRecieveWork.length()!=0)){
            w.write("&nbsp;&nbsp;<a href=\""+clearUserEvent+"\" class='wcmFormLink'>"+wsClearUser.toString(locale)+"</a>");
        }
        w.write("</td>\n");
        w.write("<td width='25%' class='wcmPrefsRow wcmPrefsDefaults'>"+wsNone.toString(locale)+"</td>\n");
        w.write("</tr>\n");
    }

    /**
     * Writes one On/Off list box row. Off maps to false and On to true, the current value is
     * preselected, and the default column always reads Off, which matches a fresh WcmPageState.
     */
    private void configureBooleanSetting(WcmPreferenceSetting s, boolean value,
            String fieldName, WcmString wsDescription, Writer w) throws Exception {
        s.setInputFieldName(fieldName);
        s.addListBoxItem(wsOff, false);
        s.addListBoxItem(wsOn, true);
        s.setSelectedListBoxItem(value);
        s.setDescriptionColumnText(wsDescription);
        s.setDefaultColumnText(wsOff);
        s.render(w);
    }

    /**
     * Also used by renderOutOfOffice to build its event URLs, so the links submit this same form.
     */
    public String getFormName() {
        return "userPrefsForm";
    }

    /**
     * Overwrites every boolean: a setting missing from the request is read as false. Choosing the
     * server-default entry, or posting a blank or missing locale, leaves the stored
     * preferredLocale unchanged.
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // save information from the HTML form to the state object
        state.emailAddress = getRequestParameter(request, "emailAddress");
        state.stepNewAssignment = getRequestParameterBoolean(request, "stepNewAssignment");
        state.stepExpiredStepDeadline = getRequestParameterBoolean(request, "stepExpiredStepDeadline");
        state.stepReminders = getRequestParameterBoolean(request, "stepReminders");
        state.originatorMilestoneReached = getRequestParameterBoolean(request, "originatorMilestoneReached");
        state.trackerNewTrackerAssignment = getRequestParameterBoolean(request, "trackerNewTrackerAssignment");
        state.trackerWFDeadlineReminders = getRequestParameterBoolean(request, "trackerWFDeadlineReminders");
        state.trackerWFDeadlineExpired = getRequestParameterBoolean(request, "trackerWFDeadlineExpired");
        state.trackerWFException = getRequestParameterBoolean(request, "trackerWFException");
        state.trackerExpiredStepDeadline = getRequestParameterBoolean(request, "trackerExpiredStepDeadline");
        state.trackerMilestoneReached = getRequestParameterBoolean(request, "trackerMilestoneReached");
        String tempPreferredLocale = getRequestParameter(request, "preferredLocale");
        if (tempPreferredLocale!=null && !tempPreferredLocale.equals("") 
        	&& !tempPreferredLocale.equals(wsUseServerDefault.toString())){
            state.preferredLocale = tempPreferredLocale;
        }
    }

    private static String getRequestParameter(HttpServletRequest request, String key) throws Exception {
        return request.getParameter(key);
    }

    /**
     * Only the exact string "true" counts as true; null, "TRUE" and "on" all give false.
     */
    private static boolean getRequestParameterBoolean(HttpServletRequest request, String key) throws Exception {
        String value = getRequestParameter(request, key);
        return (value!=null) && value.equals("true");
    }

    /**
     * Copies every field into the prefs with the same masks initialize read them with, then saves.
     * The preferred locale is written only when it names a real locale, so the server-default
     * choice leaves the stored value alone.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // the panel is finished, save the preferences
        WcmEProcessPrefs prefs = config.getEProcessPrefs();
        prefs.setEMailAddress(state.emailAddress);
        if (state.preferredLocale!=null && !state.preferredLocale.equals("") 
        	&& !state.preferredLocale.equals(wsUseServerDefault.toString())){
            prefs.setPreferredLocale(state.preferredLocale);
        }
        prefs.setProxyUserName(state.personToRecieveWork);
        prefs.setNotificationFlag(0x00000001, state.stepNewAssignment);
        prefs.setNotificationFlag(0x00000004, state.stepReminders);
        prefs.setNotificationFlag(0x00000002, state.stepExpiredStepDeadline);
        prefs.setNotificationFlag(0x00000200, state.originatorMilestoneReached);
        prefs.setNotificationFlag(0x00000020, state.trackerNewTrackerAssignment);
        prefs.setNotificationFlag(0x00000040, state.trackerWFDeadlineReminders);
        prefs.setNotificationFlag(0x00000010, state.trackerWFDeadlineExpired);
        prefs.setNotificationFlag(0x00000008, state.trackerWFException);
        prefs.setNotificationFlag(0x00000080, state.trackerExpiredStepDeadline);
        prefs.setNotificationFlag(0x00000100, state.trackerMilestoneReached);
        prefs.save();

        // reset the original state after saving
        originalState = (WcmPageState)state.clone();
        setModuleProperty("originalState", originalState);
    }

    /**
     * Goes through WcmPageState.equals, so a field left out of that method would never count as a
     * change.
     */
    public boolean isModified() throws Exception {
        return !originalState.equals(state);
    }

    public boolean isApplyButtonRequired() throws Exception {
        return true;
    }

    /**
     * panelSave runs first so the values already typed into the form are kept. The popup is told
     * to send the event "SetUser" back to this module, which onSetUser handles.
     */
    public void onSelectUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	panelSave(request,response);

    	WcmURLBuilder url, redirectURL;
    	url = new WcmURLBuilder("operations/SelectGrantee.jsp");
    	url.addParameter("excludeCreatorOwner", true);
    	// Together with excludeCreatorOwner and searchMode, these parameters tell the chooser what
    	// it may offer; the title is passed as the localized Select User text.
    	url.addParameter("selectionMode", 1);
    	url.addParameter("title", wsSelectUser.toString(locale), true);
    	url.addParameter("selectEventTarget", getName());
    	url.addParameter("selectEventName", "SetUser");
    	url.addParameter("searchMode", 0);
    	url.addParameter("selectUrl",this.getBaseUrl());
    	url.addParameter("windowIdMode", "CREATE_POPUP");
    	redirectURL = url;
    	String s = redirectURL.toString();
    	// Opens the chooser as a 600 by 450 popup named "Select_User".
    	controller.openPopup(s, "Select_User", 600, 450);
    }

    /**
     * panelSave runs first so other edits on the form are not lost when the person is cleared.
     */
    public void onClearUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	panelSave(request,response);
        state.personToRecieveWork = "";
    }

	/**
	 * The chooser leaves its result in the authoring data provider's "GranteeList" property. Only
	 * the first grantee is used, and a null or empty list leaves the current person as it was.
	 */
	public void onSetUser(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// read the selected grantees from the authoring data provider
		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		GranteeRef[] granteeRefs = (GranteeRef[])adp.getClassProperty("GranteeList");
		if (granteeRefs != null && granteeRefs.length !=0)
	 	{
			GranteeRef ref = granteeRefs[0];
			// Only the short name is kept; renderOutOfOffice turns it back into a display name.
			state.personToRecieveWork = ref.ShortName;
	 	}
	}

    /**
     * Replaces the working state with a fresh one: empty strings and every flag false, which
     * matches the defaults shown on the page. originalState is left alone, so isModified reports
     * the difference until panelFinish saves.
     */
    public void onRestoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception {
        state = new WcmPageState();
        setModuleProperty("state", state);
    }

    /**
     * Holds the page's values between requests. Its fields start non-null because equals calls
     * equals on the String fields.
     */
    private static class WcmPageState implements Cloneable {
        private String emailAddress = "";
        private String preferredLocale = "";
        private String personToRecieveWork = "";
        private boolean stepNewAssignment;
        private boolean stepExpiredStepDeadline;
        private boolean stepReminders;
        private boolean originatorMilestoneReached;
        private boolean trackerNewTrackerAssignment;
        private boolean trackerWFDeadlineReminders;
        private boolean trackerWFDeadlineExpired;
        private boolean trackerWFException;
        private boolean trackerExpiredStepDeadline;
        private boolean trackerMilestoneReached;

        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Compares every field. A non-WcmPageState argument throws ClassCastException, and a null
         * argument or null field throws NullPointerException; both are caught and give false.
         */
        public boolean equals(Object obj){
            try{
                WcmPageState o2 = (WcmPageState)obj;
                return o2.emailAddress.equals(emailAddress)
                	&& o2.preferredLocale.equals(preferredLocale)
                    && (o2.stepNewAssignment==stepNewAssignment)
                    && (o2.stepExpiredStepDeadline==stepExpiredStepDeadline)
                    && (o2.stepReminders==stepReminders)
                    && (o2.originatorMilestoneReached==originatorMilestoneReached)
                    && (o2.trackerNewTrackerAssignment==trackerNewTrackerAssignment)
                    && (o2.trackerWFDeadlineReminders==trackerWFDeadlineReminders)
                    && (o2.trackerWFDeadlineExpired==trackerWFDeadlineExpired)
                    && (o2.trackerWFException==trackerWFException)
                    && (o2.trackerExpiredStepDeadline==trackerExpiredStepDeadline)
                    && (o2.trackerMilestoneReached==trackerMilestoneReached)
                    && o2.personToRecieveWork.equals(personToRecieveWork);
            }catch (Exception e){
                return false;
            }

        }

    }

}
