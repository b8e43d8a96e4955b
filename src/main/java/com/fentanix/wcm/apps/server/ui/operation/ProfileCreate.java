/*
 * Edits one OutlookProfile in a popup page: either a new profile or a clone of an entry from a
 * profile list kept in the data store. initialize picks or builds the working profile, stores it
 * under "global.ProfileCreate.OutlookProfile", and sets up the Accept and Close buttons; the inner
 * ProfileCreateOperation module then renders the form from that profile. Handlers such as
 * onCacheProfile, onClearRoles and the onRemoveEt* methods first copy the posted form fields into
 * the working profile through getDataFromForm, so typed values survive popup round trips. onSave
 * checks the profile, writes it into the list under "global.ProfileCreate.ProfileListClone", drops
 * the working copy and redirects to the return URL.
 */
package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.apps.server.presentation.ui.FooterLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmFooter;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmPageFooterLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.OutlookProfile;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Page module whose event handlers (onSave, onReset, onAddRole and the rest) are reached through
 * event URLs built with getFormSubmitUrl and this module's form name.
 */
public class ProfileCreate extends WcmWorkplaceLayoutModule {

    /**
     * Set in initialize; every handler below reads the data store through it, so initialize must
     * have run on this instance first.
     */
    protected WcmController controller;
    protected WcmTextLinksBar textLinksBarModule = new WcmTextLinksBar();
    /**
     * Holds the Accept and Close links that initialize builds from the Save and Reset event URLs.
     */
    private WcmTextLinksBar buttons = new WcmTextLinksBar();

    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(ProfileCreate.class);

    /**
     * Title Type Constants
     */
    public static final String TITLE_TYPE_PRIMARY = "primaryTitle";
    public static final String TITLE_TYPE_SECONDARY = "secondaryTitle";

    /**
     * Title templates whose {0} is filled with the configured singular profile label; wsTitle is
     * used for a new profile, wsTitle2 when editing.
     */
    private static WcmString wsTitle = new WcmString("server.ProfileCreate.Title", "Add {0}");
    private static WcmString wsTitle2 = new WcmString("server.ProfileCreate.Title2", "Edit {0}");
    private static WcmString wsGeneral = new WcmString("server.ProfileCreate.General", "General");
    private static WcmString wsProfileName = new WcmString("server.ProfileCreate.ProfileName", "{0} Name");
    private static WcmString wsProfileDesc = new WcmString("server.ProfileCreate.ProfileDesc", "{0} Description");
    private static WcmString wsReadOnly1 = new WcmString("server.ProfileCreate.ReadOnly", "Read Only");
    private static WcmString wsEditable = new WcmString("server.ProfileCreate.Editable", "Editable");
    private static WcmString wsHidden = new WcmString("server.ProfileCreate.Hidden", "Hide");
    private static WcmString wsYes1 = new WcmString("server.ProfileCreate.1Yes", "Yes");
    private static WcmString wsYesCascade = new WcmString("server.ProfileCreate.YesCascade", "Yes, Cascade Delete");
    private static WcmString wsNo = new WcmString("server.ProfileCreate.No", "No");
    private static WcmString wsSelectAccess = new WcmString("server.ProfileCreate.SelectAccess", "Select access roles");
    private static WcmString wsRemove2 = new WcmString("server.ProfileCreate.Remove2", "remove");
    private static WcmString wsAcceptText = new WcmString("server.ProfileCreate.applyText", "{0}Accept{1}");
    private static WcmString wsClose = new WcmString("server.ProfileCreate.closeText", "{0}Close{1}");

    private static WcmString wsEntryTemplate = new WcmString("server.ProfileCreate.entryTemplate", "Entry template");
    private static WcmString wsEveryone = new WcmString("server.ProfileCreate.everyone", "Everyone");
    private static WcmString wsMsgOptions = new WcmString("server.ProfileCreate.msgOptions", "Email Message Options");
    private static WcmString wsAttOptions = new WcmString("server.ProfileCreate.attOptions", "Attachment Options");
    private static WcmString wsAddMsg = new WcmString("server.ProfileCreate.addMsg", "Add email as .msg file");
    private static WcmString wsAddTxt = new WcmString("server.ProfileCreate.addTxt", "Add email as .txt file");
    private static WcmString wsAddAttach = new WcmString("server.ProfileCreate.addAttach", "Add attachments");
    private static WcmString wsDeleteLocal = new WcmString("server.ProfileCreate.deleteLocalCpy", "Delete local copy");
    private static WcmString wsNone1 = new WcmString("server.ProfileCreate.none1", "Not specified.  Use Add Document Wizard.");
    private static WcmString wsCreateLinks = new WcmString("server.ProfileCreate.createLinks", "Create links");
    private static WcmString wsDeclareAsSng = new WcmString("server.ProfileCreate.DeclareAsSng", "Declare as single record");
    private static WcmString wsDeclareOpts = new WcmString("server.ProfileCreate.DeclareOPpts", "Declare Record Options");
    private static WcmString wsUseEmailClass = new WcmString("server.ProfileCreate.UseEmailClass", "Use Email {0}");



    /** Form Name  */
    protected static String formName = "ProfileCreate";


    /** Add Module */
    protected WcmUiModule profileModule;
    protected WcmUiModule customizeModule;
    protected WcmUiModule selectModule;

    /**
     * footerLinksBarModule is not added in initialize; the inner module adds it to the layout's
     * "bottom" region at the end of its render.
     */
    protected WcmFooter footerModule = new WcmFooter();
    protected FooterLinksBar footerLinksBarModule = new WcmPageFooterLinksBar();
    
    /** parameters  */

    protected PrefsLabel profilesLabel;
    /**
     * The three labels are loaded from LabelConfiguration in initialize and fill the {0}
     * placeholders of the titles, field captions and error messages.
     */
    protected PrefsLabel profileLabel;
    protected PrefsLabel classLabel;

    protected String domainName;
    protected String granteeType;
    protected String searchType;
    protected String searchPattern;
    protected Document searchResult;
    protected int maxResults = 500;
    protected int opnum;

    /* Operation Mode and Actions */
    protected static final int SHOW_LIST = 1;
    protected static final int RETURN_DEFAULTS = 2;
    protected static final int CUSTOMIZE = 3;

    //our list of profiles
    private List profiles;
    /**
     * True when the proId page parameter is "new" (any case), or when an existing id was asked for
     * but not found in the list; it picks the title and whether onSave checks for an id clash or
     * replaces the old entry.
     */
    private boolean newProfile = true;
    /**
     * The working copy being edited; it is shared by initialize, every handler and the inner
     * renderer, and onSave sets it back to null after a successful save.
     */
    private OutlookProfile op = null;

    /**
     * Initialize JSP
     */
    public void initialize() throws Exception {
        // Kept in the field because the event handlers use controller directly instead of calling
        // getController again.
        controller = getController();
        WcmDataStore ds = controller.getDataStore();
        // Labels are read before any module renders, since the titles and captions built below and
        // in render depend on them.
        profilesLabel = LabelConfiguration.getConfiguredLabel("Profiles");
        profileLabel = LabelConfiguration.getConfiguredLabel("Profile");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");

        setMode(SHOW_LIST);

        // The list that onSave later writes back under the same key; the id loops below call
        // profiles.size(), so the list must already be in the data store whenever an existing
        // profile or a cached new one is opened.
        this.profiles = (List)ds.getValue("global.ProfileCreate.ProfileListClone");
        String id = controller.getPageParameter("proId");

        // A missing proId yields false here; the id is then taken from the cached working profile
        // below, if any.
        this.newProfile = id != null && id.equalsIgnoreCase("new");

        //the profile module is where the profile config is edited
        addProfileModule();

        // A working copy left by an earlier request, for example after a CacheProfile, ClearRoles
        // or entry-template round trip.
        this.op = (OutlookProfile)ds.getValue("global.ProfileCreate.OutlookProfile");

        // If id is null, set it to the id of the profile being edited
        if (id == null && op != null) {
            // A request without proId, such as the reload after a popup closes, keeps editing the
            // cached profile, so the id comparison below does not throw it away.
            id = op.getId();
        }

        // if the profile in the data store is new, but the same -- clear the datastore
        if (newProfile) {
            // A cached new profile whose id already appears in the list has been saved already, so
            // it is discarded here and a fresh one is built in the next block.
            if (op != null) {
                String sz = op.getId();
                for (int n = 0; n < profiles.size(); n++) {
                    OutlookProfile currentOP = (OutlookProfile) profiles.get(n);
                    if (currentOP.getId().equalsIgnoreCase(sz)) {
                        op = null;
                        ds.remove("global.ProfileCreate.OutlookProfile");
                    }
                }
            }
        }

        //if we don't have the profile in the data store or this is a different profile
        //from the last one in the datastore retrieve it from storage
        if (op == null || (!newProfile && op.getId().compareToIgnoreCase(id) != 0) ) {
           //if we are creating a new profile
           if (newProfile) {
                // A fresh profile gets the defaults from setDefaults, including a new time-based
                // id from makeId.
                op = new OutlookProfile();
                setDefaults(op);
            } else {
                //look for the profile in the current list
                op = null;
                // Search by exact, case-sensitive id; there is no break, so if several entries
                // share the id the last match is the one cloned.
                for (int i = 0; i < profiles.size(); i++) {
                    OutlookProfile tempOp = (OutlookProfile)profiles.get(i);
                    if (tempOp.getId().equals(id))
                        op = (OutlookProfile)tempOp.clone(); //we clone so if they cancel - the origional is unchanged
                }
                //if couldn't find a matching profile -- then create a new one
                if (op == null) {
                    // An id that is not in the list falls back to a freshly constructed profile
                    // and switches to new-profile mode, so onSave treats it as an addition rather
                    // than a replacement.
                    op = new OutlookProfile();
                    newProfile = true;
                }
            }
        }

        // Store the OutlookProfile in the data store for future use
        ds.setValue("global.ProfileCreate.OutlookProfile", op);
        this.showFooterLinksBar = true;
        // Both modules must be added before registerAddedModules so that they are registered and
        // can receive events.
        this.addModule(this.profileModule, "profileModule");
        this.addModule(this.buttons, "buttons");

        // Register all added modules
        registerAddedModules();

        // Set the mode
        setMode(SHOW_LIST);

        //build the javascript to refresh the calling windows - setup the urls we will need
        String sReturnUrl = getReturnUrl();
        //rebuild the refreshUrl so that it has the correct windowId
        String szWindowId = controller.getWindowId();
        // The caller URL from getReturnUrl, rewritten to carry this request's window id.
        String refreshUrl = WcmUi.encodeWindowId(szWindowId, sReturnUrl);

        // Accept leads to WcmCloseWindow.jsp with the caller URL as its refreshUrl; onSave later
        // strips windowId from both this URL and the nested refreshUrl before redirecting.
        WcmURLBuilder myurl = new WcmURLBuilder(WcmUi.encodeWindowId(szWindowId, getBasePath() + "/WcmCloseWindow.jsp"));
        myurl.addParameter("refreshUrl", refreshUrl);

        //build a request parameter containing the url to redirect to and
        //then get the event urls for the save and the reset
        String reqParams = "returnUrl=" + WcmEncodingUtil.encodeURL(myurl.toString());
        // The close-window URL travels as the returnUrl request parameter of the Save event, which
        // onSave reads back with request.getParameter.
        String saveEvent = getFormSubmitUrl(getFormName(), "Save", reqParams);
        // The Reset event clears the cached working profile; the Close button submits it and then
        // runs window.close(), so closing discards unsaved edits.
        String resetCache = getFormSubmitUrl(getFormName(), "Reset", "");

        buttons.addItem(wsAcceptText, saveEvent);
        buttons.addItem(wsClose, resetCache + "window.close();");

        setMode(SHOW_LIST);

        //set the title
        if (newProfile)
            setOperationTitle(wsTitle.toString(locale, profileLabel.getResource(locale)));
        else
            setOperationTitle(wsTitle2.toString(locale, profileLabel.getResource(locale)));
        this.showFooterLinksBar = false;
        // Called last, after the modules, mode and operation title are in place.
        super.initialize();
    }

    /**
     * All event URLs in this module and the inner renderer are built with this name, so it must
     * match the form tag written in renderLayout.
     */
    public String getFormName() {
        return formName;
    }

    /**
     * The inner class reads op, newProfile and the labels of this instance directly, so it renders
     * whatever profile initialize left in op.
     */
    private void addProfileModule() throws Exception {
        this.profileModule = new ProfileCreateOperation();
    }

    /**
     * Renders the layout area.
     *
     * @param w the Writer object to write the body output to
     */
    protected void renderLayout(java.io.Writer w) throws java.lang.Exception
    {

        // Everything the inner module writes is wrapped in one form so that its inputs are posted
        // with the Save, CacheProfile, ClearRoles and remove events; the closing tag is written
        // after super.renderLayout.
        w.write(getEventFormTag(null));

        super.renderLayout(w);
        w.write("</form>");

    }

    /**
     * Merges role ids posted as repeated "id" parameters from the role popup with the current
     * roles in a TreeSet, which drops duplicates and sorts them; for example, current {"b","a"}
     * plus posted {"a","c"} gives ["a","b","c"]. A null array on either side is skipped. The form
     * is not read here, so typed values rely on the CacheProfile submit made before the popup
     * opened.
     */
    public void onAddRole(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String[] roles = op.getAccessRoles();
        String[] roleIds = request.getParameterValues("id");

        Set allRoles = new TreeSet();

        if (roles != null)
            allRoles.addAll(Arrays.asList(roles));

        if (roleIds != null)
            for (int i = 0; i < roleIds.length; i++)
                allRoles.add(roleIds[i]);

        String[] newRolesArray = new String[allRoles.size()];
        allRoles.toArray(newRolesArray);
        op.setAccessRoles(newRolesArray);
    }

    /**
     * Maps each three-way select to a pair of flags: "readonly", "hidden", and anything else as
     * editable, all compared ignoring case. For editMsg, editLinks, editEmail, editSngl and
     * declareAsSingleRecord a missing parameter counts as the read-only or "no" choice; the other
     * selects are read with no null check and are expected to be posted. Entry-template fields
     * change only when their hidden input is present.
     */
    private void getDataFromForm(OutlookProfile op, HttpServletRequest request) {
        String val =null;

        //name and description
        val = request.getParameter("proName");
        // Name and description are stored in the PrefsLabel for the current locale only.
        op.getLabel().setResource(locale, val);
        val = request.getParameter("proDesc");
        op.getDescription().setResource(locale, val);

        //message options
        val = request.getParameter("editMsg");
        if (val == null || val.compareToIgnoreCase("readonly") == 0) {
            op.setMessageEditable(false);
            op.setMessageHidden(false);
        }
        else {
           if (val.compareToIgnoreCase("hidden") ==0 ) {
             op.setMessageEditable(false);
             op.setMessageHidden(true);
           }
           else {
             op.setMessageEditable(true);
             op.setMessageHidden(false);
           }
        }
        val = request.getParameter("saveMsg");
        // Any value other than "save" (ignoring case), including the "skip" option, turns default
        // saving off; the same rule is used for saveTxt and saveAttach.
        if (val.compareToIgnoreCase("save") == 0 )
            op.setDefaultSaveMessage(true);
        else
            op.setDefaultSaveMessage(false);
        val = request.getParameter("msgProName");
        // The msgProName hidden input is written only when a template is set, so its absence
        // leaves the stored message template as it is.
        if (val != null )
            op.setMessageEntryTemplate(val);

        //text options
        val = request.getParameter("editTxt");
        if (val.compareToIgnoreCase("readonly") == 0) {
            op.setTextEditable(false);
            op.setTextHidden(false);
        }
        else if (val.compareToIgnoreCase("hidden") == 0) {
            op.setTextEditable(false);
            op.setTextHidden(true);
        }
        else {
            op.setTextEditable(true);
            op.setTextHidden(false);
        }
        val = request.getParameter("saveTxt");
        if (val.compareToIgnoreCase("save") == 0 )
            op.setDefaultSaveText(true);
        else
            op.setDefaultSaveText(false);
        val = request.getParameter("txtProName");
        if (val != null )
            op.setTextEntryTemplate(val);

        //attachment options
        val = request.getParameter("editAttach");
        if (val.compareToIgnoreCase("readonly") == 0) {
            op.setAttachmentsEditable(false);
            op.setAttachmentsHidden(false);
        }
        else if (val.compareToIgnoreCase("hidden") == 0) {
            op.setAttachmentsEditable(false);
            op.setAttachmentsHidden(true);
        }
        else {
            op.setAttachmentsEditable(true);
            op.setAttachmentsHidden(false);
        }
        val = request.getParameter("saveAttach");
        if (val.compareToIgnoreCase("save") == 0 )
            op.setDefaultSaveAttachments(true);
        else
            op.setDefaultSaveAttachments(false);

        //use email class
        val = request.getParameter("useEmailClass");
        if (val.equalsIgnoreCase("use"))
            op.setUseEmailClass(true);
        else
            op.setUseEmailClass(false);


        val = request.getParameter("attProName");
        if (val != null )
            op.setAttachmentsEntryTemplate(val);

        //delete behavior and data protection
        val = request.getParameter("editDelete");
        // Delete behaviour is kept as KlcReadOnly/KlcHidden rather than an Editable flag, so
        // "readonly" sets the flag to true here, the opposite sense of the message, text and
        // attachment pairs above.
        if (val.compareToIgnoreCase("readonly") == 0 ) {
            op.setKlcReadOnly(true);
            op.setKlcHidden(false);
        }
        else if (val.compareToIgnoreCase("hidden") == 0) {
            op.setKlcReadOnly(false);
            op.setKlcHidden(true);
        }
        else {
            op.setKlcReadOnly(false);
            op.setKlcHidden(false);
        }
        val = request.getParameter("deleteItem");
        // "delete" means the local copy is not kept; every other value keeps it.
        if (val.compareToIgnoreCase("delete") == 0)
            op.setKeepLocalCopy(false);
        else
            op.setKeepLocalCopy(true);
        val = request.getParameter("createLinks");
        // Three choices map onto two flags: "create" gives links without cascade delete, "nolinks"
        // gives neither, and any other value (the "cascade" option) gives both.
        if (val.compareToIgnoreCase("create") == 0 ) {
            op.setEstablishLinks(true);
            op.setCascadeDelete(false);
        }
        else if (val.compareToIgnoreCase("nolinks") == 0 ) {
            op.setEstablishLinks(false);
            op.setCascadeDelete(false);
        }
        else {
            op.setEstablishLinks(true);
            op.setCascadeDelete(true);
        }
        val = request.getParameter("editLinks");
        if (val == null || val.compareToIgnoreCase("readonly") == 0 ) {
            op.setLinksReadOnly(true);
            op.setLinksHidden(false);
        }
        else {
            if (val.compareToIgnoreCase("hidden") == 0 ) {
                op.setLinksReadOnly(false);
                op.setLinksHidden(true);
            }
            else {
                op.setLinksReadOnly(false);
                op.setLinksHidden(false);
            }
        }

        //email class
        val = request.getParameter("editEmail");
        if (val == null || val.compareToIgnoreCase("readonly") == 0 ) {
            op.setUseEmailClassEditable(false);
            op.setUseEmailClassHidden(false);
        }
        else {
            if (val.compareToIgnoreCase("hidden") == 0 ) {
                op.setUseEmailClassEditable(false);
                op.setUseEmailClassHidden(true);
            }
            else {
                op.setUseEmailClassEditable(true);
                op.setUseEmailClassHidden(false);
            }
        }

        //single declare record
        val = request.getParameter("declareAsSingleRecord");
        // Only a missing value or "no" gives false; "yes" or any other value declares the item as
        // a single record.
        if (val == null || val.compareToIgnoreCase("no") == 0)
            op.setDeclareAsSingleRecord(false);
        else
            op.setDeclareAsSingleRecord(true);

        //declare record hide/edit
        val = request.getParameter("editSngl");
        if (val == null || val.compareToIgnoreCase("readonly") == 0 ) {
            op.setDeclareAsSingleEditable(false);
            op.setDeclareAsSingleHidden(false);
        }
        else {
            if (val.compareToIgnoreCase("hidden") == 0 ) {
                op.setDeclareAsSingleEditable(false);
                op.setDeclareAsSingleHidden(true);
            }
            else {
                op.setDeclareAsSingleEditable(true);
                op.setDeclareAsSingleHidden(false);
            }
        }
    }


    /**
     * Submitted just before a roles or entry-template popup opens, so the values typed so far are
     * copied into op and stored again before the page is left.
     */
    public void onCacheProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getDataFromForm(op, request);
        controller.getDataStore().setValue("global.ProfileCreate.OutlookProfile", op);
    }

    /**
     * Saves the working profile into the list after three checks: a non-empty name, no id or name
     * clash, and at least one enabled content type; each failure throws a WcmException with a
     * message built from the profile label.
     */
    public void onSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean conflict = false;

        // Fallback when initialize found no list in the data store: the list is then taken from
        // the module property "OutlookListClone".
        if (profiles == null)
            profiles = (List)getModuleProperty("OutlookListClone");

        // Fallback to the cached working profile when this instance has no op set.
        if (op == null)
            op = (OutlookProfile)controller.getDataStore().getValue("global.ProfileCreate.OutlookProfile");
        getDataFromForm(op, request);
        // An empty name for the current locale stops the save before any list change is made.
        if (op.getLabel() == null || op.getLabel().getResource(locale).length() == 0) {
            //we can't have a profile with no name
            throw new WcmException("server.ProfileCreate.NoName", "A name for the {0} must be specified.", profileLabel.getResource(locale));
        }
        // For a new profile, an existing entry with the same id (ignoring case) counts as a
        // conflict, as happens when an already saved new profile is submitted again.
        if (newProfile) {
            //adding a new profile
            //if this was a clone and the id is the same check for it
            for (int i=0; i < profiles.size(); i++) {
                OutlookProfile current = (OutlookProfile)profiles.get(i);
                if (current.getId().compareToIgnoreCase(op.getId()) == 0 )
                    conflict = true;
            }
        }
        else {
            //we are editting, remove the old one from the list, (we'll put the current one back in in a moment)
            for (int i = 0; i < profiles.size(); i++) {
                // Editing removes the entry with the same id, so the edited copy replaces it and
                // the name check below does not match the profile against its own old entry.
                OutlookProfile current = (OutlookProfile)profiles.get(i);
                if (current.getId().compareToIgnoreCase(op.getId()) == 0) {
                    profiles.remove(i);
                }
            }
        }
        // Names must be unique ignoring case; for example, an existing "Sales" blocks a new
        // "sales". Entries with no label for this locale are skipped.
        if (!conflict) {
            for (int i = 0; i < profiles.size(); i++) {
                OutlookProfile current = (OutlookProfile) profiles.get(i);
                if (current != null && current.getLabel() != null && current.getLabel().getResource(locale) != null)
                    if (current.getLabel().getResource(locale).compareToIgnoreCase(op.getLabel().getResource(locale)) == 0) {
                        conflict = true;
                    }
            }
        }
        if (conflict) {
            //we can't have two profiles with the same name
            throw new WcmException("server.ProfileCreate.Exists", "A {0} with that name already exists.", profileLabel.getResource(locale));
        }
        //we must enable at least one component of the profile
        if (!op.getDefaultSaveMessage() && !op.getMessageEditable()
            && !op.getDefaultSaveText() && !op.getTextEditable()
            && !op.getDefaultSaveAttachments() && !op.getAttachmentsEditable()){
            // Thrown only when all six flags are false: message, text and attachments are each
            // neither saved by default nor editable. Link, delete, email class and record settings
            // do not count.
            throw new WcmException("server.ProfileCreate.DoesNothing", "An Add {0} must define/allow/permit at least one content type or component.", profileLabel.getResource(locale));
        }
        // Appended at the end, so an edited profile moves to the end of the list.
        profiles.add(op);
        WcmDataStore ds = controller.getDataStore();

        // The list is written back, then the working copy is removed and op cleared, so the next
        // initialize starts from the list again.
        ds.setValue("global.ProfileCreate.ProfileListClone", profiles);
        //remove the temp profile before exiting
        ds.remove("global.ProfileCreate.OutlookProfile");
        op = null;
        // The close-window URL built in initialize; when the parameter is absent no redirect is
        // sent.
        String sURL = request.getParameter("returnUrl");
        //clean up the windowIds in the return url
        if (sURL != null) {
            // Window ids are removed from the outer URL and from the nested refreshUrl, which is
            // URL-decoded, rebuilt without windowId and encoded again before being put back.
            if (sURL.indexOf("windowId") >= 0) {
                WcmURLBuilder ub = new WcmURLBuilder(sURL);
                ub.removeParameter("windowId");
                String refreshUrl = ub.getParameter("refreshUrl");
                if (refreshUrl != null) {
                    if (iaLogger.isEnabledDebug(DebugLevel.HIGH))
                        iaLogger.debug(DebugLevel.HIGH, "ProfileCreate.onSave, refreshUrl before fixing is: " + refreshUrl);
                    WcmURLBuilder rub = new WcmURLBuilder(URLDecoder.decode(refreshUrl));
                    rub.removeParameter("windowId");
                    refreshUrl = rub.toString();
                    if (iaLogger.isEnabledDebug(DebugLevel.HIGH))
                        iaLogger.debug(DebugLevel.HIGH, "ProfileCreate.onSave, refreshUrl after fixing is: " + refreshUrl);
                    ub.setParameter("refreshUrl", URLEncoder.encode(refreshUrl));
                }
                sURL = ub.toString();
            }
            if (iaLogger.isEnabledDebug(DebugLevel.HIGH))
                iaLogger.debug(DebugLevel.HIGH, "ProfileCreate.onSave, redirecting to " + sURL);
            response.sendRedirect(sURL);
        }
    }

    /**
     * Removes the role given by the "id" parameter, comparing ignoring case, so every entry equal
     * to it in any case goes; the rest are re-sorted by the TreeSet. For example, roles
     * ["Admin","Users"] with id "admin" leave ["Users"]. The form is read first so typed values
     * survive the reload.
     */
    public void onClearRoles(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String role = request.getParameter("id");
        getDataFromForm(op, request);
        String[] ar = op.getAccessRoles();
        Set allRoles = new TreeSet();
        for (int n=0; n < ar.length; n++) {
            if (role.compareToIgnoreCase(ar[n]) != 0 )
                allRoles.add(ar[n]);
        }
        String[] newRoles = new String[allRoles.size()];
        allRoles.toArray(newRoles);
        op.setAccessRoles(newRoles);
    }

    //selectEntryTemplate functions
    private String getEntryTemplateURL(String type) throws Exception {
        // Builds an onClick script that first submits CacheProfile and then opens
        // SelectEntryTemplate.jsp in a 650 by 395 popup; the popup's choice fires the event
        // "AddET" plus type on this module, so "Msg", "Txt" and "Attach" lead to onAddETMsg,
        // onAddETTxt and onAddETAttach.
        String sURL;
        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectEntryTemplate.jsp");
        url.addParameter("selectEventTarget",getName());
        url.addParameter("selectEventName", "AddET" + type);
        url.addParameter("selectUrl", getBaseUrl());
        url.addParameter("type", "document");
        url.addParameter("showSelectReleased", "false");
        url.addParameter("showSelectFromVersions", "false");
        url.addParameter("selectEventCommand", "msg");
        url.addParameter("windowIdMode", "CREATE_POPUP");
        url.addParameter("objectType", "document");
        url.addParameter("mode", "Select");
        String windowURL = url.toString();
        sURL = "";
        String ss = getFormSubmitUrl(getFormName(), "CacheProfile", "");
        sURL += ss;
        // The popup URL is escaped with jsEscape because it sits inside a single-quoted JavaScript
        // string that is itself inside a double-quoted onClick attribute.
        sURL += "createNewWindow('" + jsEscape(windowURL) + "', 'Select_Entry_Page', 'no', 'no', 'yes', 'yes', 650, 395, 'center', 'middle', 'yes'); return false;";
        return sURL;
    }

    /**
     * Defaults for a new profile: the message is saved by default and message, text and
     * attachments are editable; links start off, the local copy is kept, and the single-record
     * choice starts hidden and not editable.
     */
    private void setDefaults(OutlookProfile op) throws Exception {
        op.setAttachmentsEditable(true);
        op.setAttachmentsHidden(false);
        op.setAttachmentsEntryTemplate("");
        op.setCascadeDelete(true);
        op.setDefaultSaveAttachments(false);
        op.setDefaultSaveMessage(true);
        op.setDefaultSaveText(false);
        // The cast picks the PrefsLabel constructor that takes a String, giving an empty label;
        // onSave rejects the profile until a name is entered.
        op.setDescription(new PrefsLabel((String)null));
        op.setEstablishLinks(false);
        op.setLinksReadOnly(false);
        op.setId(makeId());
        op.setKeepLocalCopy(true);
        op.setKlcReadOnly(false);
        op.setKlcHidden(false);
        op.setLabel(new PrefsLabel((String)null));
        op.setMessageEditable(true);
        op.setMessageEntryTemplate("");
        op.setTextEditable(true);
        op.setTextEntryTemplate("");
        op.setUseEmailClassEditable(true);
        op.setUseEmailClassHidden(false);
        op.setDeclareAsSingleEditable(false);
        op.setDeclareAsSingleHidden(true); //hidden by default
        op.setUseEmailClassHidden(false);
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entities and returns "" for null; both
     * quote characters are escaped because render puts values into both single- and double-quoted
     * attributes. For example, "A&B's" becomes "A&amp;B&#39;s".
     */
    private static String htmlEscape(String s) {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String jsEscape(String s) {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * The id is the current millisecond count as a decimal string; elsewhere ids are compared as
     * strings, mostly ignoring case.
     */
    private String makeId() throws Exception {
        //make the id the number of milliseconds since 1970
        Long time = new Long(System.currentTimeMillis());
        return time.toString();
    }

    /**
     * The form is read first so other typed values survive; a null template renders as "not
     * specified" and writes no hidden field, so the next form read keeps it null. The Txt and Att
     * variants below work the same way.
     */
    public void onRemoveEtMsg(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getDataFromForm(op, request);
        op.setMessageEntryTemplate(null);
    }

    public void onRemoveEtTxt(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getDataFromForm(op, request);
        op.setTextEntryTemplate(null);
    }

    public void onRemoveEtAtt(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getDataFromForm(op, request);
        op.setAttachmentsEntryTemplate(null);
    }

    /**
     * Builds the tagged template string from the popup parameters, for example id "X", vsId "V",
     * objectStoreName "OS" and label "L" give
     * "<id>X</id><vsid>V</vsid><objectstoreid>OS</objectstoreid><label>L</label>". A missing or
     * empty id stores null, which clears the template, and leaves the popup open; only a real
     * choice redirects it to close.
     */
    public void onAddETMsg(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String ET = null;
        String id = request.getParameter("id");
        String vsid = request.getParameter("vsId");
        String libid = request.getParameter("objectStoreName");
        String label = request.getParameter("label");

        if (id != null && id.length() != 0)
            ET = "<id>" + id + "</id><vsid>" + vsid + "</vsid>" + "<objectstoreid>" + libid + "</objectstoreid><label>" + label + "</label>";
        op.setMessageEntryTemplate(ET);

        if (ET != null)
            CloseSelectEntryTemplateWindow();
    }

    /**
     * Same tagged format and close rule as onAddETMsg, stored as the attachments template.
     */
    public void onAddETAttach(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String ET = null;
        String id = request.getParameter("id");
        String vsid = request.getParameter("vsId");
        String libid = request.getParameter("objectStoreName");
        String label = request.getParameter("label");

        if (id != null && id.length() != 0)
            ET = "<id>" + id + "</id><vsid>" + vsid + "</vsid>" + "<objectstoreid>" + libid + "</objectstoreid><label>" + label + "</label>";
        op.setAttachmentsEntryTemplate(ET);

        if (ET != null)
            CloseSelectEntryTemplateWindow();
    }

    /**
     * Same tagged format and close rule as onAddETMsg, stored as the text template.
     */
    public void onAddETTxt(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String ET = null;
        String id = request.getParameter("id");
        String vsid = request.getParameter("vsId");
        String libid = request.getParameter("objectStoreName");
        String label = request.getParameter("label");

        if (id != null && id.length() != 0)
            ET = "<id>" + id + "</id><vsid>" + vsid + "</vsid>" + "<objectstoreid>" + libid + "</objectstoreid><label>" + label + "</label>";
        op.setTextEntryTemplate(ET);

        if (ET != null)
            CloseSelectEntryTemplateWindow();
    }


    /**
     * Returns the text between the first "<label>" and the first "</label>", decoded with
     * WcmEncodingUtil.decodeLabel, or "" when either tag is missing; for the example string built
     * by onAddETMsg this gives "L".
     */
    private String getEntryTemplateName(String et) throws Exception {
        String sStart = "<label>";
        String sEnd = "</label>";

        int iStart = et.indexOf(sStart);
        int iEnd = et.indexOf(sEnd);

        if (iStart == -1 || iEnd == -1)
            return "";
        iStart += sStart.length();

        return WcmEncodingUtil.decodeLabel(et.substring(iStart, iEnd));
    }

    //code for refreshing calling window
    private String getReturnUrl() throws Exception {
        // Each of the four select values is taken from the page parameter when present and
        // remembered in the data store under "global.ProfileCreate."; otherwise the remembered
        // value is used, so reloads without those parameters, as after a popup closes, still
        // rebuild the same caller URL. The result is selectUrl with eventTarget, eventName and op
        // added.
        String eventTarget, eventName, eventCommand;

        WcmController controller = getController();
        String szBase = "global.ProfileCreate.";
        WcmDataStore ds = controller.getDataStore();

        String selectURL = controller.getPageParameter("selectUrl");
        if (selectURL == null) {
            selectURL = (String)ds.getValue(szBase + "selectUrl");
        }
        else {
            ds.setValue(szBase + "selectUrl", selectURL);
        }
        WcmURLBuilder url2 = new WcmURLBuilder(selectURL);

        eventTarget = controller.getPageParameter("selectEventTarget");
        if (eventTarget == null) {
            eventTarget = (String)ds.getValue(szBase + "selectEventTarget");
        }
        else {
            ds.setValue(szBase + "selectEventTarget", eventTarget);
        }

        eventName = controller.getPageParameter("selectEventName");
        if (eventName == null) {
            eventName = (String)ds.getValue(szBase + "selectEventName");
        }
        else {
            ds.setValue(szBase + "selectEventName", eventName);
        }

        eventCommand = controller.getPageParameter("selectEventCommand");
        if (eventCommand == null) {
            eventCommand = (String)ds.getValue(szBase + "selectEventCommand");
        }
        else {
            ds.setValue(szBase + "selectEventCommand", eventCommand);
        }

        url2.addParameter("eventTarget", eventTarget);
        url2.addParameter("eventName", eventName);
        url2.addParameter("op", eventCommand);

        return url2.toString();
    }

    /**
     * Sends the popup to WcmCloseWindow.jsp, passing as refreshUrl the CreateProfile.jsp URL that
     * carries the current window id; it is encoded first because it travels as a parameter value.
     */
    private void CloseSelectEntryTemplateWindow() throws Exception{
        WcmURLBuilder url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/operations/CreateProfile.jsp"));


        WcmURLBuilder closeUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
        //encode the url before passing it as a parameter to the close window jsp
        closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(url.toString()));

        getController().sendRedirect(closeUrl.toString());
    }


    /**
     * Drops only the working copy; the profile list is untouched, so the next initialize reloads
     * the profile from the list and unsaved edits are lost.
     */
    public void onReset(HttpServletRequest request, HttpServletResponse response) throws Exception {
        controller.getDataStore().remove("global.ProfileCreate.OutlookProfile");
    }

  /**
   * Renders the whole edit form from the outer op; each control's name and option values match
   * what getDataFromForm reads back.
   */
  private class ProfileCreateOperation extends WcmUiModule {
    WcmUiModule parentModule;

    public void initialize() throws Exception {
      // The parent is the outer page module; its name and getFormSubmitUrl are used so the links
      // here fire events handled by the outer class.
      parentModule = (WcmUiModule)getParent();
    }


    public void render(Writer w) throws Exception {

      WcmPreferenceSetting s = new WcmPreferenceSetting(locale);
      if (newProfile)
        s.renderMainHeader(w, wsTitle.toString(locale, profileLabel.getResource(locale)));
      else
        s.renderMainHeader(w, wsTitle2.toString(locale, profileLabel.getResource(locale)));
      s.renderStartTable(w);
      w.write("<tr><td>\n");
      w.write("<table width='808' border='0' cellpadding='0' cellspacing='0'>\n");

      w.write("<tr><td class='wcmPrefsRow wcmPrefsHeader' colspan='2'>" + wsGeneral.toString(locale) + "</td></tr>\n");
      w.write("<tr>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>" + wsProfileName.toString(locale, profileLabel.getResource(locale)) + "&nbsp;</td>\n");
      w.write("<td><input TYPE=\"TEXT\" class=\"wcmFormText\" size=\"60\" name='proName' value=\"");
      // The current name and description are written back into the inputs, escaped with
      // htmlEscape, so each reload shows the working values.
      w.write( (op.getLabel() != null && op.getLabel().getResource(locale) != null ? htmlEscape(op.getLabel().getResource(locale)) : "") + "\">&nbsp;</td>\n");
      w.write("</tr><tr>");
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>" + wsProfileDesc.toString(locale, profileLabel.getResource(locale)) + "&nbsp;</td>\n");
      w.write("<td><textarea rows=\"4\" class=\"wcmFormText\" cols= \"60\" name='proDesc'>");
      w.write( (op.getDescription() != null && op.getDescription().getResource(locale) != null ? htmlEscape(op.getDescription().getResource(locale)) : "") + "</textarea>&nbsp;</td>\n</tr>");

      WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/operations/SelectRoles.jsp");
      url.addParameter("selectEventTarget", parentModule.getName());
      url.addParameter("selectEventName", "AddRole");
      url.addParameter("selectUrl", getBaseUrl());
      url.addParameter("returnUrl", getBaseUrl());
      url.addParameter("selectEventCommand", "msg");
      url.addParameter("windowIdMode", "CREATE_POPUP");
      String windowURL = url.toString();
      //need to encode the url
      windowURL = WcmEncodingUtil.encodeURL(windowURL);

      String sURL = "javascript:";
      String ss = parentModule.getFormSubmitUrl(parentModule.getFormName(), "CacheProfile", null);
      // The first 11 characters are the "javascript:" prefix, removed so the CacheProfile submit
      // and the popup call run in a single javascript: link.
      sURL += ss.substring(11); //lop off the javascript: part
      sURL += "createNewWindow('" + windowURL + "', 'Select_Roles_Page', 'no', 'no', 'yes', 'yes', 650, 395, 'center', 'middle', 'yes');";
      w.write("<tr><td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'><a class='wcmFormLink' href=\"" + sURL + "\">" + wsSelectAccess.toString(locale) + "</a></td>");
      String[] accessRoles = op.getAccessRoles();
      if (accessRoles == null)
        accessRoles = new String[0];
      // An empty or null role list is shown as "Everyone".
      if (accessRoles.length == 0)
        w.write("<td colspan='2' class='wcmPrefsRow'>" + wsEveryone.toString(locale) + "</td>\n");
      else  {
          // One row per role, each with a remove link that fires ClearRoles with id set to that
          // role; the first role shares the row of the select link, and later rows get an empty
          // leading cell.
          for(int idx = 0; idx < accessRoles.length; idx++) {
            if (idx != 0)
                w.write("<tr><td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'></td>");
            String parm = "id=" + accessRoles[idx];
            String clearRoles = parentModule.getFormSubmitUrl(parentModule.getFormName(), "ClearRoles", parm);
            // Role ids are shown by their names from AccessRoles, while the ids themselves are
            // used for removal.
            AccessRoles ar = AccessRoles.getInstance(getDataStore());
            w.write("<td colspan='2' class='wcmPrefsRow'>" + ar.getRoleName(accessRoles[idx]) + "\t<a class='wcmFormLink' href=\"" + clearRoles + "\">" + wsRemove2.toString(locale) + "</a></td>\n</tr>\n");
          }
      }

      w.write("</table>\n<table width='808' border='0' cellpadding='0' cellspacing='0'>\n");

      w.write("<tr><td class='wcmPrefsRow wcmPrefsHeader' colspan='2' height='29' vAllign='bottom'>" + wsMsgOptions.toString(locale) + "</td></tr>\n");

      //add email as msg file
      w.write("<tr>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>" + wsAddMsg.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow'>" + "<select size='1' class='wcmFormMenu' name='saveMsg'>\n");
      // The "save" and "skip" values are read back by getDataFromForm, where anything other than
      // "save" turns default saving off.
      w.write("<option value='save'" + (op.getDefaultSaveMessage() ? " selected" : "") + ">" + wsYes1.toString(locale) + "</option>\n");
      w.write("<option value='skip'" + (op.getDefaultSaveMessage() ? "" : " selected") + ">" + wsNo.toString(locale) + "</option>\n</select>\n");
      w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select size='1' class='wcmFormMenu' name='editMsg'>\n");
      // Readonly is marked selected whenever the item is not editable, and hidden is also marked
      // when it is hidden; in a single-select list the last selected option wins, so a hidden
      // setting shows as Hide. The text, attachment, email class and record selects follow the
      // same pattern.
      w.write("<option value='editable'" + (op.getMessageEditable() ? " selected" : "") + ">" + wsEditable.toString(locale) + "</option>\n");
      w.write("<option value='readonly'" + (op.getMessageEditable() ? "" : " selected") + ">" + wsReadOnly1.toString(locale) + "</option>\n");
      w.write("<option value='hidden'" + (op.getMessageHidden() ? " selected" : "") + ">" + wsHidden.toString(locale) + "</option>\n");
      w.write("</select>\n</tr>\n");

      //entry template for adding email as msg file
      w.write("<tr>");
      // The href does nothing; the onClick script from getEntryTemplateURL caches the form and
      // opens the template popup.
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='174' height='29'>&nbsp;&nbsp;&nbsp;<a class='wcmFormLink' href=\"javascript:void(0);\" onClick=\"" + getEntryTemplateURL("Msg") + "\">" + wsEntryTemplate.toString(locale) + "</a></td>\n");
      String removeLink = parentModule.getFormSubmitUrl(parentModule.getFormName(), "RemoveEtMsg", null);
      // When a template is set, its label is shown and the full tagged string goes into the hidden
      // msgProName input that getDataFromForm reads back.
      if (op.getMessageEntryTemplate() != null && op.getMessageEntryTemplate().length() != 0)
        w.write("<td colspan='2' class='wcmPrefsRow' width='603' vAllign='top'>" + htmlEscape(getEntryTemplateName(op.getMessageEntryTemplate())) + "<input TYPE=\"hidden\" name='msgProName' value='" + htmlEscape(op.getMessageEntryTemplate()) + "'>&nbsp;&nbsp;&nbsp;<a class='wcmFormLink' href=\"" + removeLink + "\">" + wsRemove2.toString(locale) + "</a></td>");
      else
        w.write("<td colspan='2' class='wcmPrefsRow' width='603' vAllign='top'><i>" + wsNone1.toString(locale) + "</i></td>");
      w.write("</tr>\n");

      //add email as text file
      w.write("<tr>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>" + wsAddTxt.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow'>" + "<select size='1' class='wcmFormMenu' name='saveTxt'>\n");
      w.write("<option value='save'" + (op.getDefaultSaveText() ? " selected" : "") + ">" + wsYes1.toString(locale) + "</option>\n");
      w.write("<option value='skip'" + (op.getDefaultSaveText() ? "" : " selected") + ">" + wsNo.toString(locale) + "</option>\n</select>\n");
      w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select size='1' class='wcmFormMenu' name='editTxt'>\n");
      w.write("<option value='editable'" + (op.getTextEditable() ? " selected" : "") + ">" + wsEditable.toString(locale) + "</option>\n");
      w.write("<option value='readonly'" + (op.getTextEditable() ? "" : " selected") + ">" + wsReadOnly1.toString(locale) + "</option>\n");
      w.write("<option value='hidden'" + (op.getTextHidden() ? " selected" : "") + ">" + wsHidden.toString(locale) + "</option>\n");
      w.write("</select>\n</td>\n</tr>\n");

      //entry template for adding email as text file
      w.write("<tr>");
      removeLink = parentModule.getFormSubmitUrl(parentModule.getFormName(), "RemoveEtTxt", null);
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='174' height='29'>&nbsp;&nbsp;&nbsp;<a class='wcmFormLink' href=\"javascript:void(0);\" onClick=\"" + getEntryTemplateURL("Txt") + "\">" + wsEntryTemplate.toString(locale) + "</a></td>\n");
      if (op.getTextEntryTemplate() != null && op.getTextEntryTemplate().length() != 0)
        w.write("<td colspan='2' class='wcmPrefsRow' width='603' vAllign='top' height='29'>" + htmlEscape(getEntryTemplateName(op.getTextEntryTemplate())) + "<input TYPE=\"hidden\" name='txtProName' value=\"" + htmlEscape(op.getTextEntryTemplate()) + "\">&nbsp;&nbsp;&nbsp;<a class='wcmFormLink' href=\"" + removeLink + "\">" + wsRemove2.toString(locale) + "</a></td>");
      else
        w.write("<td colspan='2' class='wcmPrefsRow' width='603' vAllign='top' height='29'><i>" + wsNone1.toString(locale) + "</i></td>");
      w.write("</tr>\n");

      //delete local copy after save option
      w.write("<tr>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>" + wsDeleteLocal.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow'>" + "<select size='1' class='wcmFormMenu' name='deleteItem'>\n");
      // The captions are inverted relative to the values: "save" (keep the copy) is shown as No
      // and "delete" as Yes.
      w.write("<option value='save'" + (op.getKeepLocalCopy() ? " selected" : "") + ">" + wsNo.toString(locale) + "</option>\n");
      w.write("<option value='delete'" + (op.getKeepLocalCopy() ? "" : " selected") + ">" + wsYes1.toString(locale) + "</option>\n</select>\n");
      w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select size='1' class='wcmFormMenu' name='editDelete'>\n");
      // Driven by KlcReadOnly, so editable is selected when the setting is not read-only.
      w.write("<option value='editable'" + (op.getKlcReadOnly() ? "" : " selected") + ">" + wsEditable.toString(locale) + "</option>\n");
      w.write("<option value='readonly'" + (op.getKlcReadOnly() ? " selected" : "") + ">" + wsReadOnly1.toString(locale) + "</option>\n");
      w.write("<option value='hidden'" + (op.getKlcHidden() ? " selected" : "") + ">" + wsHidden.toString(locale) + "</option>\n");
      w.write("</select>\n</td>\n</tr>\n");

      //create links option
      w.write("<tr>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>" + wsCreateLinks.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow'>" + "<select size='1' class='wcmFormMenu' name='createLinks'>\n");
      // Two flags give three choices: links without cascade show Yes, no links show No whatever
      // the cascade flag is, and links with cascade show Yes, Cascade Delete.
      w.write("<option value='create'" + (op.getEstablishLinks() && !op.getCascadeDelete() ? " selected" : "") + ">" + wsYes1.toString(locale) + "</option>\n");
      w.write("<option value='nolinks'" + (op.getEstablishLinks() ? "" : " selected") + ">" + wsNo.toString(locale) + "</option>\n");
      w.write("<option value='cascade'" + (op.getEstablishLinks() && op.getCascadeDelete() ? " selected" : "") + ">" + wsYesCascade.toString(locale) + "</option>\n</select>\n");
      w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select size='1' class='wcmFormMenu' name='editLinks'>\n");
      w.write("<option value='editable'" + (op.getLinksReadOnly() ? "" : " selected") + ">" + wsEditable.toString(locale) + "</option>\n");
      w.write("<option value='readonly'" + (op.getLinksReadOnly() ? " selected" : "") + ">" + wsReadOnly1.toString(locale) + "</option>\n");
      w.write("<option value='hidden'" + (op.getLinksHidden() ? " selected" : "") + ">" + wsHidden.toString(locale) + "</option>\n");
      w.write("</select>\n</td>\n</tr>\n");

      w.write("<tr><td class='wcmPrefsRow wcmPrefsHeader' colspan='2' height='29' vAllign='bottom'>" + wsAttOptions.toString(locale) + "</td></tr>\n");
      //add attachments option
      w.write("<tr>\n");
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>" + wsAddAttach.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow'>" + "<select size='1' class='wcmFormMenu' name='saveAttach'>\n");
      w.write("<option value='save'" + (op.getDefaultSaveAttachments() ? " selected" : "") + ">" + wsYes1.toString(locale) + "</option>\n");
      w.write("<option value='skip'" + (op.getDefaultSaveAttachments() ? "" : " selected") + ">" + wsNo.toString(locale) + "</option>\n</select>\n");
      w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select size='1' class='wcmFormMenu' name='editAttach'>\n");
      w.write("<option value='editable'" + (op.getAttachmentsEditable() ? " selected" : "") + ">" + wsEditable.toString(locale) + "</option>\n");
      w.write("<option value='readonly'" + (op.getAttachmentsEditable() ? "" : " selected") + ">" + wsReadOnly1.toString(locale) + "</option>\n");
      w.write("<option value='hidden'" + (op.getAttachmentsHidden() ? " selected" : "") + ">" + wsHidden.toString(locale) + "</option>\n");
      w.write("</select>\n</td>\n</tr>\n");

      //entry template for add attachments option
      w.write("<tr>\n");
      removeLink = parentModule.getFormSubmitUrl(parentModule.getFormName(), "RemoveEtAtt", null);
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' valign='top' width='174' height='29'>&nbsp;&nbsp;&nbsp;<a class='wcmFormLink' href=\"javascript:void(0);\" onClick=\"" + getEntryTemplateURL("Attach") + "\">" + wsEntryTemplate.toString(locale) + "</a></td>\n");
      if (op.getAttachmentsEntryTemplate() != null && op.getAttachmentsEntryTemplate().length() != 0)
        w.write("<td colspan='2' class='wcmPrefsRow' width='603' vAllign='top'>" + htmlEscape(getEntryTemplateName(op.getAttachmentsEntryTemplate())) + "<input TYPE=\"hidden\" name='attProName' value=\"" + htmlEscape(op.getAttachmentsEntryTemplate()) + "\">&nbsp;&nbsp;&nbsp;<a class='wcmFormLink' href=\"" + removeLink + "\">" + wsRemove2.toString(locale) + "</a></td>");
      else
        w.write("<td colspan='2' class='wcmPrefsRow' width='603' vAllign='top'><i>" + wsNone1.toString(locale) + "<i></td>");
      w.write("</tr>\n");

      //check the user wants to use an email class
      w.write("<tr>\n");
      // The {0} is filled with the configured Class label.
      w.write("<td class='wcmPrefsRow wcmPrefsDescrpiton' scope='row' width='25%'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + wsUseEmailClass.toString(locale, classLabel.getResource(locale)) + "</td>\n");
      w.write("<td class='wcmPrefsRow'><select size='1' class='wcmFormMenu' name='useEmailClass'>\n");
      w.write("<option value='use'" +  (op.getUseEmailClass() ? "selected" : "") + ">" + wsYes1.toString(locale) + "</option>\n");
      w.write("<option value='no'" + (op.getUseEmailClass() ? "" : "selected") + ">" + wsNo.toString(locale) + "</option>\n</select>\n");

      w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select size='1' class='wcmFormMenu' name='editEmail'>\n");
      w.write("<option value='editable'" + (op.getUseEmailClassEditable() ? " selected" : "") + ">" + wsEditable.toString(locale) + "</option>\n");
      w.write("<option value='readonly'" + (op.getUseEmailClassEditable() ? "" : " selected") + ">" + wsReadOnly1.toString(locale) + "</option>\n");
      w.write("<option value='hidden'" + (op.getUseEmailClassHidden() ? " selected" : "") + ">" + wsHidden.toString(locale) + "</option>\n");
      w.write("</select>\n</td>\n</tr>\n");

      //declare as single record options
      w.write("<tr><td class='wcmPrefsRow wcmPrefsHeader' colspan='2' height='29' vAllign='bottom'>" + wsDeclareOpts.toString(locale) + "</td></tr>\n");
      w.write("<tr>");
      w.write("<td class='wcmPrefsRow wcmPrefsDescription' scope='row' width='25%'>" + wsDeclareAsSng.toString(locale) + "</td>\n");
      w.write("<td class='wcmPrefsRow'>" + "<select size='1' class='wcmFormMenu' name='declareAsSingleRecord'>\n");
      // "no" is read back as false and any other value as true.
      w.write("<option value='yes'" + (op.getDeclareAsSingleRecord() ? " selected" : "") + ">" + wsYes1.toString(locale) + "</option>\n");
      w.write("<option value='no'" + (op.getDeclareAsSingleRecord() ? "" : " selected") + ">" + wsNo.toString(locale) + "</option>\n</select>\n");
      w.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select size='1' class='wcmFormMenu' name='editSngl'>\n");
      w.write("<option value='editable'" + (op.getDeclareAsSingleEditable() ? " selected" : "") + ">" + wsEditable.toString(locale) + "</option>\n");
      w.write("<option value='readonly'" + (op.getDeclareAsSingleEditable() ? "" : " selected") + ">" + wsReadOnly1.toString(locale) + "</option>\n");
      w.write("<option value='hidden'" + (op.getDeclareAsSingleHidden() ? " selected" : "") + ">" + wsHidden.toString(locale) + "</option>\n");
      w.write("</select>\n</td>\n</tr>\n");
      w.write("</table>\n<br></td></tr>\n");

      //build the js to refresh the calling window then close this one
      WcmController controller = getController();
      // These values are remembered under plain "global." keys, not the "global.ProfileCreate."
      // keys used by getReturnUrl, so the two methods share no stored values.
      String szBase = "global.";
      WcmDataStore ds = controller.getDataStore();

      String selectURL = controller.getPageParameter("selectUrl");
      if (selectURL == null) {
        selectURL = (String)ds.getValue(szBase + "selectUrl");
      }
      else {
        ds.setValue(szBase + "selectUrl", selectURL);
      }
      WcmURLBuilder url2 = new WcmURLBuilder(selectURL);

      String eventTarget = controller.getPageParameter("selectEventTarget");
      if (eventTarget == null) {
        eventTarget = (String)ds.getValue(szBase + "selectEventTarget");
      }
      else {
        ds.setValue(szBase + "selectEventTarget", eventTarget);
      }

      String eventName = controller.getPageParameter("selectEventName");
      if (eventName == null) {
        eventName = (String)ds.getValue(szBase + "selectEventName");
      }
      else {
        ds.setValue(szBase + "selectEventName", eventName);
      }

      String eventCommand = controller.getPageParameter("selectEventCommand");
      if (eventCommand == null) {
        eventCommand = (String)ds.getValue(szBase + "selectEventCommand");
      }
      else {
        ds.setValue(szBase + "selectEventCommand", eventCommand);
      }

      //add parameters to the redirect back to the calling page
      url2.addParameter("eventTarget", eventTarget);
      url2.addParameter("eventName", eventName);
      url2.addParameter("op", eventCommand);

      String sRefreshParentWindow = url2.toString();

      w.write("<script>\n");
      w.write("function doRedirect()\n");
      w.write("{\n");
      // The caller URL is escaped with jsEscape because it is embedded in a single-quoted
      // JavaScript string; doRedirect closes this window and then points its opener at that URL.
      w.write("    var u = '" + jsEscape(sRefreshParentWindow) + "';\n");
      w.write("    window.close();\n");
      w.write("    window.opener.location.href = u;\n");
      w.write("}\n");
      w.write("</script>\n");


      s.renderEndTable(w);

      // The footer links bar is added to the layout's "bottom" region during render, not during
      // initialize.
      layout.addModule("bottom", footerLinksBarModule);
    }
  }
}
