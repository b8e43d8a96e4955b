/*
 * Holds the fixed interface text for a client: labels, tooltips, menu mnemonic letters, dialog
 * sizes, font names and sizes, help page names and message patterns. Almost every entry passes an
 * identifier string and an English text to a WcmString. Most entries call toString on that object
 * once, during class initialization, and keep the resulting String. Each field typed WcmString has
 * at least one {0} or {1} placeholder, no String field has one, and so the arguments are left to
 * whoever uses the object. All members are public static final and are set in declaration order
 * the first time the class is used, so callers need no particular call order.
 */
package com.fentanix.wcm.toolkit.client.ui.common;

import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * There are no instance members and no declared constructor. Because every initializer calls a
 * method, none of these fields is a compile-time constant. Other classes therefore read them at
 * run time rather than having the text copied into their own class files. If a WcmString
 * constructor or toString throws while the class initializes, the first use fails with
 * ExceptionInInitializerError and later uses with NoClassDefFoundError.
 */
public class WcmResourceString
{
	/**
	 * The pattern used throughout: the first argument is a dotted identifier and the second is the
	 * English text. toString is called here, once, and the field keeps that String for the life of
	 * the class. Later changes that WcmString might react to do not alter it.
	 */
	public final static String s_defaultTitle = (new WcmString("client.WcmResourceString.defaultTitle", "Browse Dialog")).toString();

	/**
	 * The field name, the identifier suffix ObjectStores and the text Object Stores do not match
	 * each other. Searching for the field name will not find the identifier, and searching for the
	 * identifier will not find the field.
	 */
	public final static String s_theNetwork = (new WcmString("client.WcmResourceString.ObjectStores", "Object Stores")).toString();
	
	public final static String s_upOneLevelToolTip = (new WcmString("client.WcmResourceString.upOneLevel", "Up One Level")).toString();

	public final static String s_homeToolTip = (new WcmString("client.WcmResourceString.home", "Home")).toString();
	
	public final static String s_versionListToolTip = (new WcmString("client.WcmResourceString.versionList", "Version List Toggle")).toString();

	public final static String s_listToolTip = (new WcmString("client.WcmResourceString.list", "List")).toString();
	
	public final static String s_detailsToolTip = (new WcmString("client.WcmResourceString.details", "Details")).toString();
	
	public final static String s_addNewFolder = (new WcmString("client.WcmResourceString.addNewFolder", "Add New Folder")).toString();
	
	public final static String s_addFolderWizard = (new WcmString("client.WcmResourceString.addFolderWizard", "Add Folder Wizard")).toString();
	
	public final static String s_refreshToolTip = (new WcmString("client.WcmResourceString.refresh", "Refresh")).toString();

	/**
	 * Identifiers are exact strings, including case. This one ends in Select while most of its
	 * neighbours end in lowercase words, so an entry keyed client.WcmResourceString.select would
	 * be a different identifier.
	 */
	public final static String s_select = (new WcmString("client.WcmResourceString.Select", "Select")).toString();
	
	public final static String s_openItemToolTip = (new WcmString("client.WcmResourceString.OpenItemToolTip", "Open Selected Item")).toString();

	public final static String s_acceptItemToolTip = (new WcmString("client.WcmResourceString.AcceptItemToolTip", "Accept Selected Item")).toString();
	
	public final static String s_othersToolTip = (new WcmString("client.WcmResourceString.OthersToolTip", "Use Other Sources")).toString();
	
	public final static String s_openDirectoryToolTip = (new WcmString("client.WcmResourceString.OpenDirectoryToolTip", "Open Selected Directory")).toString();
	
	public final static String s_abortFolderChooserDialog = (new WcmString("client.WcmResourceString.AbortFolderChooserDialog", "Abort Folder Chooser Dialog")).toString();
	
	public final static String s_untitled = (new WcmString("client.WcmResourceString.untitled", "untitled")).toString();
	
	public final static String s_lookin = (new WcmString("client.WcmResourceString.lookin", "Look In")).toString();

	public final static String s_cancelButtonToolTip = (new WcmString("client.WcmResourceString.cancelButtonToolTip", "Abort the Dialog")).toString();

	/**
	 * The spaces on both sides belong to the value. Joining "A", this field and "B" gives "A and
	 * B". Trimming the text would run the words together.
	 */
	public final static String s_and = (new WcmString("client.WcmResourceString.and", " and ")).toString();
	
	public final static String s_name = (new WcmString("client.WcmResourceString.Name", "Name")).toString();

	public final static String s_nameColon = (new WcmString("client.WcmResourceString.NameColon", "Name:")).toString();

	public final static String s_id = (new WcmString("client.WcmResourceString.id", "ID")).toString();
	
	public final static String s_documentClass = (new WcmString("client.WcmResourceString.documentClass", "Document Class")).toString();

	public final static String s_fileNameColon = (new WcmString("client.WcmResourceString.fileNameColon", "File Name:")).toString();

	public final static String s_fileName = (new WcmString("client.WcmResourceString.FileName", "File Name")).toString();

	public final static String s_folderColon = (new WcmString("client.WcmResourceString.FolderColon", "Folder:")).toString();
	
	public final static String s_folder = (new WcmString("client.WcmResourceString.Folder", "Folder")).toString();

	public final static String s_customObject = (new WcmString("client.WcmResourceString.customObject", "Custom Object")).toString();

	public final static String s_folderName = (new WcmString("client.WcmResourceString.FolderName", "Folder Name")).toString();

	public final static String s_selectAFolder = (new WcmString("client.WcmResourceString.SelectAFolder", "Select a Folder")).toString();

	/**
	 * Kept as a WcmString because of the {0} placeholder. With ordinary positional substitution,
	 * the argument "OS1" would give "Select a Class from ObjectStore: OS1".
	 */
	public final static WcmString w_selectAClass = new WcmString("client.WcmResourceString.SelectAClass", "Select a Class from ObjectStore: {0}");

	public final static String s_classColon = (new WcmString("client.WcmResourceString.ClassColon", "Class:")).toString();

	public final static String s_class = (new WcmString("client.WcmResourceString.Class", "Class")).toString();

	public final static String s_ForInheritance = (new WcmString("client.WcmResourceString.ForInheritance", "(For Inheritance)")).toString();

	/**
	 * Despite the s_ prefix, this field is a WcmString and not a String, so the prefix does not
	 * tell the type. The text needs one argument for {0}, for example "Document" giving "Add
	 * Document to:".
	 */
	public final static WcmString s_addTo = new WcmString("client.WcmResourceString.addTo", "Add {0} to:");

	public final static String s_documentProperties = (new WcmString("client.WcmResourceString.DocumentProperties", "Document Properties")).toString();

	public final static String s_customObjectProperties = (new WcmString("client.WcmResourceString.CustomObjectProperties", "Custom Object Properties")).toString();

	public final static String s_properties = (new WcmString("client.WcmResourceString.Properties", "Properties")).toString();

	public final static String s_systemProperties = (new WcmString("client.WcmResourceString.SystemProperties", "System Properties")).toString();

	public final static String s_security = (new WcmString("client.WcmResourceString.Security", "Security")).toString();

	public final static String s_documentTitle = (new WcmString("client.WcmResourceString.DocumentTitle", "Document Title")).toString();

	public final static String s_type = (new WcmString("client.WcmResourceString.Type", "Type")).toString();
	
	public final static String s_version = (new WcmString("client.WcmResourceString.Version", "Version")).toString();

	public final static String s_versionList = (new WcmString("client.WcmResourceString.VersionList", "Version List")).toString();

	public final static String s_document = (new WcmString("client.WcmResourceString.Document", "Document")).toString();

	public final static String s_ready = (new WcmString("client.WcmResourceString.ready", "Ready")).toString();

	/**
	 * Both placeholders sit side by side with nothing between them. With positional substitution,
	 * the arguments "Folder" and ":" give "Folder:". Any separator must come from the arguments
	 * themselves.
	 */
	public final static WcmString s_combineTwoStrings = new WcmString("client.WcmResourceString.combineTwoStrings", "{0}{1}");

	public final static String s_checkinTitle = (new WcmString("client.WcmResourceString.checkinTitle", "FileNET Checkin")).toString();

	public final static String s_failOpen = (new WcmString("client.WcmResourceString.FileOpenErrMsg", "Application failed to open selected file.")).toString();

	public final static String s_fileOpenError = (new WcmString("client.WcmResourceString.FileOpenError", "File Open Error")).toString();

	public final static String s_lifeCycleState = (new WcmString("client.WcmResourceString.LifeCycleState", "Life Cycle State")).toString();

	/**
	 * These three bracketed texts, together with reset and the exception wording below, are plain
	 * Strings. They are read once at initialization like the other labels.
	 */
	public final static String s_noChange = (new WcmString("client.WcmResourceString.noChange", "(no change)")).toString();
	
	public final static String s_promote = (new WcmString("client.WcmResourceString.promote", "(promote)")).toString();
	
	public final static String s_demote = (new WcmString("client.WcmResourceString.demote", "(demote)")).toString();

	public final static String s_exception = (new WcmString("client.WcmResourceString.exception", "exception")).toString();

	public final static String s_setException = (new WcmString("client.WcmResourceString.setException", "set exception")).toString();

	public final static String s_clearException = (new WcmString("client.WcmResourceString.clearException", "clear exception")).toString();
	
	public final static String s_reset = (new WcmString("client.WcmResourceString.reset", "reset")).toString();
	
	/**
	 * Under java.text.MessageFormat rules, '' stands for one literal quote. A lone ' would open a
	 * quoted section and stop {0} from being replaced. The doubling only collapses when a pattern
	 * is formatted that way.
	 */
	public final static WcmString s_confirmDeleteStmt = new WcmString("client.WcmResourceString.confirmDeleteStmt", "Are you sure you want to delete ''{0}''?");

	public final static String s_confirmDelete = (new WcmString("client.WcmResourceString.ConfirmDelete", "Confirm Delete")).toString();
	
	/**
	 * Takes one argument in {0}. Unlike s_failOpen further up, it is kept unformatted, so the
	 * error text is supplied where the message is built.
	 */
	public final static WcmString s_failAction = new WcmString("client.WcmResourceString.failAction", "Action failed due to error: {0}");

	public final static String s_newFolderButtonToolTip = (new WcmString("client.WcmResourceString.newFolderButtonToolTip", "New Folder Wizard")).toString();
	
	public final static String s_createIn = (new WcmString("client.WcmResourceString.createIn", "Create In:")).toString();

	public final static String s_actionDeniedOnCheckedOut = (new WcmString("client.WcmResourceString.actionDeniedOnCheckedOut", "Action denied on checked out item")).toString();

	/**
	 * Needs two arguments in order: {0} comes first in the sentence and {1} comes after the dash.
	 */
	public final static WcmString s_itemNotAvailable = new WcmString("client.WcmResourceString.itemNotAvailable", "{0} is not available - {1}");

	/**
	 * The two trailing spaces after the period are part of the pattern. Text placed directly after
	 * the formatted result stays separated from the sentence.
	 */
	public final static WcmString s_actionDeniedOnAccessRight = new WcmString("client.WcmResourceString.actionDeniedOnAccessRight", "{0} has no access right to perform this action.  ");
	
	public final static WcmString s_noRightAddToFolder = new WcmString("client.WcmResourceString.noRightAddToFolder", "{0} has no access right to add to Folder: {1}.");	
	
	public final static WcmString s_noRightCheckout = new WcmString("client.WcmResourceString.noRightCheckout", "{0} has no access right to check out: {1}.");

	public final static WcmString s_noRightOpen = new WcmString("client.WcmResourceString.noRightOpen", "{0} has no access right to open: {1}.");
	
	/**
	 * This suffix and the six after it start with " - " and carry doubled quotes, yet they are
	 * read through toString rather than formatted. Callers get whatever toString yields for the
	 * doubled quotes, which may differ from how s_confirmDeleteStmt renders them.
	 */
	public final static String s_fullControl = (new WcmString("client.WcmResourceString.FullControl", " - ''Owner Control''")).toString();

	public final static String s_modifyContent = (new WcmString("client.WcmResourceString.ModifyContent", " - ''Modify Content''")).toString();

	public final static String s_viewContent = (new WcmString("client.WcmResourceString.ViewContent", " - ''View Content''")).toString();

	public final static String s_modifyProperties = (new WcmString("client.WcmResourceString.ModifyProperties", " - ''Modify Properties''")).toString();

	public final static String s_viewProperties = (new WcmString("client.WcmResourceString.ViewProperties", " - ''View Properties''")).toString();

	public final static String s_promoteVersion = (new WcmString("client.WcmResourceString.PromoteVersion", " - ''Promote Version''")).toString();
	
	public final static String s_addToFolder = (new WcmString("client.WcmResourceString.AddToFolder", " - ''Add To Folder''")).toString();
	
	/**
	 * Plain text with no placeholder and a closing period, read through toString like the suffixes
	 * above it.
	 */
	public final static String s_privilegeRequired = (new WcmString("client.WcmResourceString.PrivilegeRequired", "privilege required.")).toString();
	
	/**
	 * Contains both a doubled quote and an embedded newline, so the message shows on two lines.
	 * Like the suffixes above, the doubled quote goes through toString and not a formatting call.
	 */
	public final static String s_objectAlreadyCheckedin = (new WcmString("client.WcmResourceString.ObjectAlreadyCheckedin", "Failed to get reservation object, object''s checkout may be cancelled or checked in already. \nCheckin action is aborted.")).toString();
	
	public final static String s_abortAddFolder = (new WcmString("client.WcmResourceString.AbortAddFolder", "Do you want to abort adding new folder?")).toString();
	
	public final static String s_confirmAbort = (new WcmString("client.WcmResourceString.ConfirmAbort", "Confirm Abort")).toString();
	
	/**
	 * The {0} argument fills the class name. The embedded \n splits the message into two lines.
	 */
	public final static WcmString s_badClassSelection = new WcmString("client.WcmResourceString.BadClassSelection", "Class {0} contains a required Property of type BINARY or OBJECT which cannot be set. \nPlease choose another class.");

	/**
	 * The leading space and the trailing newline are part of the text. Headers and bodies in this
	 * group end in one newline, and the two security bodies end in two.
	 */
	public final static WcmString w_selectFolderInstrHeader = new WcmString("client.WcmResourceString.selectFolderInstrHeader", " Add a {0} to an Object Store\n");

	public final static String s_selectFolderInstrBody1 = (new WcmString("client.WcmResourceString.SelectFolderInstrBody1", " Specify file name and destination folder, then click Next.\n")).toString();

	public final static String s_selectFolderInstrBody2 = (new WcmString("client.WcmResourceString.SelectFolderInstrBody2", " Select a destination folder, then click Next.\n")).toString();

	/**
	 * The header and body patterns each take one argument, placed in a different position. Both
	 * need {0} filled before display.
	 */
	public final static WcmString w_propertiesInstrHeader = new WcmString("client.WcmResourceString.PropertiesInstrHeader", " {0} Properties\n");

	public final static WcmString w_propertiesInstrBody = new WcmString("client.WcmResourceString.PropertiesInstrBody", " Review current {0} properties.  Update if needed.\n");

	/**
	 * This header has no placeholder, so unlike its neighbours it is read once through toString.
	 */
	public final static String s_securityInstrHeader = (new WcmString("client.WcmResourceString.SecurityInstrHeader", " Security Settings\n")).toString();

	public final static WcmString w_securityInstrBody = new WcmString("client.WcmResourceString.SecurityInstrBody", " Review current {0} security options.  Modify if needed.\n\n");

	public final static WcmString w_securityROInstrBody = new WcmString("client.WcmResourceString.SecurityROInstrBody", " Review current {0} security options (Read Only).\n\n");

	public final static String s_search = (new WcmString("client.WcmResourceString.Search", "Search")).toString();

	public final static String s_storedSearch = (new WcmString("client.WcmResourceString.StoredSearch", "Stored Search")).toString();

	public final static String s_publishTemplate = (new WcmString("client.WcmResourceString.PublishTemplate", "Publish Template")).toString();
	
	public final static String s_processDefinition = (new WcmString("client.WcmResourceString.ProcessDefinition", "Process Definition")).toString();
	
	/**
	 * The {0} sits inside parentheses, so the argument "Document" gives "BaseObject (of
	 * Document)".
	 */
	public final static WcmString w_BaseObjectOf = new WcmString("client.WcmResourceString.BaseObjectOf", "BaseObject (of {0})");
	
	/**
	 * The four progress texts have identifiers that repeat the s_ prefix after the class part, for
	 * example client.WcmResourceString.s_addingNew. Any matching entry must use that exact form.
	 */
	public final static String s_addingNew = (new WcmString("client.WcmResourceString.s_addingNew", "Adding new...")).toString();
	
	public final static String s_checkingIn = (new WcmString("client.WcmResourceString.s_checkingIn", "Checking in...")).toString();
	
	public final static String s_cancelingCheckout = (new WcmString("client.WcmResourceString.s_cancelingCheckout", "Canceling checkout...")).toString();
	
	public final static String s_saving = (new WcmString("client.WcmResourceString.s_saving", "Saving...")).toString();
	
	public final static String s_deleteReferencedFolder = (new WcmString("client.WcmResourceString.deleteReferencedFolder", "Cannot delete a Folder if it contains subfolders")).toString();

	public final static String s_openOldVersionPubTemplate = (new WcmString("client.WcmResourceString.s_openOldVersionPubTemplate", "Cannot open an old version of publish template with direct security permissions specified.")).toString();

	/**
	 * The identifier ends in s_Domain with a capital D while the field is s_domain. The colon is
	 * part of the text.
	 */
	public final static String s_domain = (new WcmString("client.WcmResourceString.s_Domain", "Domain:")).toString();

	public final static String s_selectIn = (new WcmString("client.WcmResourceString.s_selectIn", "Select in:")).toString();

	public final static String s_folderPropertiesDlgTitle = (new WcmString("client.WcmResourceString.s_folderPropertiesDlgTitle", "Folder Properties")).toString();

	/**
	 * Each menu item has a label entry and a separate one-letter mnemonic entry, some with a
	 * tooltip entry too. A localized label and its letter are changed independently, so both need
	 * to be updated together.
	 */
	public final static String s_menuFile = (new WcmString("client.WcmResourceString.menuFile", "File")).toString();
    public final static String s_menuFileNMonic = (new WcmString("client.WcmResourceString.menuFileNMonic", "F")).toString();
    
    /**
     * The tooltip repeats the label text but has its own identifier, so the two can be translated
     * differently.
     */
    public final static String s_menuNew = (new WcmString("client.WcmResourceString.menuNew", "New")).toString();
    public final static String s_menuNewNMonic = (new WcmString("client.WcmResourceString.menuNewNMonic", "N")).toString();
    public final static String s_menuNewTooltip = (new WcmString("client.WcmResourceString.menuNewTooltip", "New")).toString();

    public final static String s_menuFnOpen = (new WcmString("client.WcmResourceString.menuFnOpen", "Open/Check Out...")).toString();
    public final static String s_menuFnOpenNMonic = (new WcmString("client.WcmResourceString.menuFnOpenNMonic", "O")).toString();
    public final static String s_menuFnOpenTooltip = (new WcmString("client.WcmResourceString.menuFnOpenTooltip", "Open/Check Out...")).toString();

    public final static String s_menuFnAdd = (new WcmString("client.WcmResourceString.menuFnAdd", "Add New...")).toString();
    public final static String s_menuFnAddNMonic = (new WcmString("client.WcmResourceString.menuFnAddNMonic", "A")).toString();
    public final static String s_menuFnAddTooltip = (new WcmString("client.WcmResourceString.menuFnAddTooltip", "Add New...")).toString();
    
    public final static String s_menuFnCheckin = (new WcmString("client.WcmResourceString.menuFnCheckin", "Check In...")).toString();
    public final static String s_menuFnCheckinNMonic = (new WcmString("client.WcmResourceString.menuFnCheckinNMonic", "C")).toString();
    public final static String s_menuFnCheckinTooltip = (new WcmString("client.WcmResourceString.menuFnCheckinTooltip", "Check In...")).toString();
    
    public final static String s_menuFnSave = (new WcmString("client.WcmResourceString.menuFnSave", "Save...")).toString();
    public final static String s_menuFnSaveNMonic = (new WcmString("client.WcmResourceString.menuFnSaveNMonic", "S")).toString();
    public final static String s_menuFnSaveTooltip = (new WcmString("client.WcmResourceString.menuFnSaveTooltip", "Save...")).toString();
    
    public final static String s_menuFnCancelCheckout = (new WcmString("client.WcmResourceString.menuFnCancelCheckout", "Cancel Checkout")).toString();
    /**
     * Unlike most menu letters here, this one is lowercase and is not the label's first letter.
     * The letters for New, Open, Add, Check In, Save and Cancel Checkout are N, O, A, C, S and h,
     * all distinct, so no two of these items share a letter.
     */
    public final static String s_menuFnCancelCheckoutNMonic = (new WcmString("client.WcmResourceString.menuFnCancelCheckoutNMonic", "h")).toString();
    public final static String s_menuFnCancelCheckoutTooltip = (new WcmString("client.WcmResourceString.menuFnCancelCheckoutTooltip", "Cancel Checkout")).toString();

    public final static String s_menuProperties = (new WcmString("client.WcmResourceString.menuProperties", "Properties...")).toString();
    public final static String s_menuPropertiesNMonic = (new WcmString("client.WcmResourceString.menuPropertiesNMonic", "P")).toString();

    public final static String s_menuExit = (new WcmString("client.WcmResourceString.menuExit", "Exit")).toString();
    public final static String s_menuExitNMonic = (new WcmString("client.WcmResourceString.menuExitNMonic", "x")).toString();

    public final static String s_menuHelp = (new WcmString("client.WcmResourceString.menuHelp", "Help")).toString();
    public final static String s_menuHelpNMonic = (new WcmString("client.WcmResourceString.menuHelpNMonic", "H")).toString();

    public final static String s_menuContents = (new WcmString("client.WcmResourceString.menuContents", "Contents and Index...")).toString();
    public final static String s_menuContentsNMonic = (new WcmString("client.WcmResourceString.menuContentsNMonic", "C")).toString();

    public final static String s_menuAbout = (new WcmString("client.WcmResourceString.menuAbout", "About...")).toString();
    public final static String s_menuAboutNMonic = (new WcmString("client.WcmResourceString.menuAboutNMonic", "A")).toString();

    public final static String s_menuEdit = (new WcmString("client.WcmResourceString.menuEdit", "Edit")).toString();
    public final static String s_menuEditNMonic = (new WcmString("client.WcmResourceString.menuEditNMonic", "E")).toString();

    /**
     * In the Edit group, the letters are t, C, P and D. Cut uses its last letter, so it does not
     * collide with Copy's C.
     */
    public final static String s_menuCut = (new WcmString("client.WcmResourceString.menuCut", "Cut")).toString();
    public final static String s_menuCutNMonic = (new WcmString("client.WcmResourceString.menuCutNMonic", "t")).toString();

    public final static String s_menuCopy = (new WcmString("client.WcmResourceString.menuCopy", "Copy")).toString();
    public final static String s_menuCopyNMonic = (new WcmString("client.WcmResourceString.menuCopyNMonic", "C")).toString();

    public final static String s_menuPaste = (new WcmString("client.WcmResourceString.menuPaste", "Paste")).toString();
    public final static String s_menuPasteNMonic = (new WcmString("client.WcmResourceString.menuPasteNMonic", "P")).toString();
    
    public final static String s_menuDelete = (new WcmString("client.WcmResourceString.menuDelete", "Delete")).toString();
    public final static String s_menuDeleteNMonic = (new WcmString("client.WcmResourceString.menuDeleteNMonic", "D")).toString();

    /**
     * Same text as s_menuFnAdd, but under a different identifier, so the two can diverge when
     * localized.
     */
    public final static String s_addnew = (new WcmString("client.WcmResourceString.addnew", "Add New...")).toString();

    public final static String s_backButtonText = (new WcmString("client.WcmResourceString.Back", "< Back")).toString();

    public final static String s_browseDots = (new WcmString("client.WcmResourceString.browseDots", "Browse...")).toString();
    
    public final static String s_cancel = (new WcmString("client.WcmResourceString.cancel", "Cancel")).toString();

    /**
     * Same default text as s_cancel, but a separate identifier; ok_wouthkey further down is paired
     * with s_ok in the same way. Each pair can be localized apart.
     */
    public final static String cancel_wouthkey = (new WcmString("client.WcmResourceString.cancel_wouthkey", "Cancel")).toString();

    public final static String s_checkOut = (new WcmString("client.WcmResourceString.checkOut", "Checkout")).toString();

    public final static String s_copy = (new WcmString("client.WcmResourceString.copy", "Copy")).toString();

    public final static String s_current = (new WcmString("client.WcmResourceString.current", "Current")).toString();
    
    public final static String s_delete = (new WcmString("client.WcmResourceString.delete", "Delete")).toString();

    public final static String s_finish = (new WcmString("client.WcmResourceString.Finish", "Finish")).toString();

    public final static String s_modify = (new WcmString("client.WcmResourceString.modify", "Modify...")).toString();

    public final static String s_nextButtonText = (new WcmString("client.WcmResourceString.Next", "Next >")).toString();

    public final static String s_ok = (new WcmString("client.WcmResourceString.ok", "OK")).toString();

    public final static String ok_wouthkey = (new WcmString("client.WcmResourceString.ok_wouthkey", "OK")).toString();

    public final static String s_open = (new WcmString("client.WcmResourceString.open", "Open")).toString();

    public final static String s_openAs = (new WcmString("client.WcmResourceString.openAs", "Open As:")).toString();

    public final static String s_close = (new WcmString("client.WcmResourceString.close", "Close")).toString();

    public final static String s_others = (new WcmString("client.WcmResourceString.Others", "Other...")).toString();

	/**
	 * The text Released also appears in s_versionStatusReleased further down under another
	 * identifier. Changing one leaves the other as it is.
	 */
	public final static String s_released = (new WcmString("client.WcmResourceString.released", "Released")).toString();

    public final static String s_remove = (new WcmString("client.WcmResourceString.remove", "Remove")).toString();

    public final static String s_versionChoice = (new WcmString("client.WcmResourceString.versionChoice", "Version:")).toString();

    public final static String s_yes = (new WcmString("client.WcmResourceString.yes", "Yes")).toString();

    public final static String s_no = (new WcmString("client.WcmResourceString.no", "No")).toString();

    /**
     * These two letters and the Next, Back, Finish, Select and other letters below are stored as
     * one-character Strings, like the menu letters above.
     */
    public final static String okMonic = (new WcmString("client.WcmResourceString.okMonic", "O")).toString();
    
    public final static String cancelMonic = (new WcmString("client.WcmResourceString.cancelMonic", "C")).toString();
 
    public final static String s_nextNMonic = (new WcmString("client.WcmResourceString.NextNMonic", "N")).toString();
 
    public final static String s_backNMonic = (new WcmString("client.WcmResourceString.BackNMonic", "B")).toString();
 
    public final static String s_finishNMonic = (new WcmString("client.WcmResourceString.FinishNMonic", "F")).toString();
 
    public final static String s_selectNMonic = (new WcmString("client.WcmResourceString.SelectNMonic", "S")).toString();
         
    public final static String s_othersNMonic = (new WcmString("client.WcmResourceString.OthersNMonic", "T")).toString();
 
    public final static String s_lookinNMonic = (new WcmString("client.WcmResourceString.lookinNMonic", "I")).toString();

    public final static String s_openNMonic = (new WcmString("client.WcmResourceString.openNMonic", "O")).toString();

    public final static String s_cancelNMonic = (new WcmString("client.WcmResourceString.cancelNMonic", "C")).toString();

    /**
     * Size pairs are stored as text, written as width and height. Some have a space after the
     * comma, as in "640, 410", and some do not, as in "600,400", so whatever reads them meets both
     * forms.
     */
    public final static String s_propertiesDialogDim = (new WcmString("client.WcmResourceString.PropertiesDialogDim", "600,400")).toString();

    public final static String s_addWizardDim = (new WcmString("client.WcmResourceString.AddWizardDim", "640, 410")).toString();

    public final static String s_introductionPaneDim = (new WcmString("client.WcmResourceString.IntroductionPaneDim", "410, 56")).toString();

    public final static String s_openDialogDim = (new WcmString("client.WcmResourceString.OpenDialogDim", "600, 400")).toString();

    public final static String s_classTreeDiaglogDim = (new WcmString("client.WcmResourceString.ClassTreeDiaglogDim", "500,350")).toString();

    /**
     * This identifier and the next one start with client.WcmResource. rather than
     * client.WcmResourceString., so an entry for them must use that shorter prefix.
     */
    public final static String s_aboutDlgDim = (new WcmString("client.WcmResource.s_aboutDlgDim", "475,350")).toString();

    public final static String s_openAsPanelDim = (new WcmString("client.WcmResource.s_openAsPanelDim", "100,80")).toString();

    /**
     * The font name and its size are both plain text. The size, "10" here, has to be turned into a
     * number wherever it is used.
     */
    public final static String s_aboutDlgFont = (new WcmString("client.WcmResourceString.s_aboutDlgFont", "Arial")).toString(); 

    public final static String s_aboutDlgFontSize = (new WcmString("client.WcmResourceString.s_aboutDlgFontSize", "10")).toString();

    /**
     * Help page file names go through the same identifier-and-text path as labels, so an entry for
     * these identifiers changes which page name callers receive.
     */
    public final static String s_helpSearchDesigner = (new WcmString("client.WcmResourceString.s_helpSearchDesigner", "s_about_search_designer.htm")).toString(); 

    public final static String s_helpSearchOptions = (new WcmString("client.WcmResourceString.s_helpSearchOptions", "s_search_designer_options.htm")).toString(); 

    /**
     * The only field that uses the static WcmString.localize instead of building an object and
     * calling toString. It still passes an identifier and a default page name.
     */
    public final static String s_helpPublishDesigner = WcmString.localize("client.WcmResourceString.helpPublishDesigner", "pa_about_publish_designer.htm"); 
    
    /**
     * The comparison phrases from here to s_isNotDefinedStr each have their own identifier and are
     * read once as plain text. Paired phrases such as is equal to and is not equal to can be
     * translated independently.
     */
    public final static String s_notEqualStr = (new WcmString("client.WcmResourceString.s_notEqualStr", "is not equal to")).toString(); 

    public final static String s_equalStr = (new WcmString("client.WcmResourceString.s_equalStr", "is equal to")).toString(); 

    public final static String s_lessThanStr = (new WcmString("client.WcmResourceString.s_lessThanStr", "is less than")).toString(); 

    public final static String s_greaterThanStr = (new WcmString("client.WcmResourceString.s_greaterThanStr", "is greater than")).toString(); 

    public final static String s_lessThanEqualStr = (new WcmString("client.WcmResourceString.s_lessThanEqualStr", "is less than or equal to")).toString(); 

    public final static String s_greaterThanEqualStr = (new WcmString("client.WcmResourceString.s_greaterThanEqualStr", "is greater than or equal to")).toString(); 

    public final static String s_notLikeStr = (new WcmString("client.WcmResourceString.s_notLikeStr", "is not like")).toString(); 

    public final static String s_likeStr = (new WcmString("client.WcmResourceString.s_likeStr", "is like")).toString(); 

    public final static String s_isNullStr = (new WcmString("client.WcmResourceString.s_isNullStr", "is null")).toString(); 

    public final static String s_isNotNullStr = (new WcmString("client.WcmResourceString.s_isNotNullStr", "is not null")).toString(); 

    public final static String s_inStr = (new WcmString("client.WcmResourceString.s_inStr", "in")).toString(); 

    public final static String s_isDefinedStr = (new WcmString("client.WcmResourceString.s_isDefinedStr", "is defined")).toString(); 

    public final static String s_isNotDefinedStr = (new WcmString("client.WcmResourceString.s_isNotDefinedStr", "is not defined")).toString(); 

    /**
     * The parentheses belong to the text, as with s_noChange and s_promote above.
     */
    public final static String s_commonPlaceholder = (new WcmString("client.WcmResourceString.s_commonPlaceholder", "(Common Conditions)")).toString();

    /**
     * Extra spaces before the equals signs in this group are only layout. Each of these values is
     * still computed once at class initialization.
     */
    public final static String s_versionStatusReleased   = (new WcmString("client.WcmResourceString.s_versionStatusReleased", "Released")).toString(); 

    public final static String s_versionStatusReserved   = (new WcmString("client.WcmResourceString.s_versionStatusReserved", "Reserved")).toString(); 

    public final static String s_versionStatusInProcess   = (new WcmString("client.WcmResourceString.s_versionStatusInProcess", "In Process")).toString(); 

    public final static String s_versionStatusSuperseded   = (new WcmString("client.WcmResourceString.s_versionStatusSuperseded", "Superseded")).toString(); 

    public final static String s_versionStatusDisplayName   = (new WcmString("client.WcmResourceString.s_versionStatusDisplayName", "Version Status")).toString(); 

    /**
     * Unlike the display name above it, this value has no space, yet it still passes through
     * WcmString. An entry for this identifier changes the String every caller of the field sees.
     */
    public final static String s_versionStatusSymbolicName   = (new WcmString("client.WcmResourceString.s_versionStatusSymbolicName", "VersionStatus")).toString(); 

    public final static String s_creatorDisplayName   = (new WcmString("client.WcmResourceString.s_creatorDisplayName", "Creator")).toString(); 
 
    public final static String s_lastModifierDisplayName   = (new WcmString("client.WcmResourceString.s_lastModifierDisplayName", "Last Modifier")).toString(); 
 
    public final static String s_lockOwnerDisplayName   = (new WcmString("client.WcmResourceString.s_lockOwnerDisplayName", "Lock Owner")).toString(); 

    /**
     * This value is also routed through WcmString, so an entry for its identifier replaces what
     * callers receive.
     */
    public final static String s_sqlDbTypeName = (new WcmString("client.WcmResourceString.s_sqlDbTypeName", "SQLOLEDB")).toString();
        
    /**
     * The three literals joined with + form a single constant argument before WcmString sees it.
     * The two \n breaks make the default text show as three lines.
     */
    public final static String s_dupProperties = (new WcmString("client.WcmResourceString.s_dupProperties", 
                  "Two or more custom properties have the same internal (symbolic) name.\n"+
                  "Using these properties will make the search results unpredictable.\n"+
                  "The content engine administrator should set up aliasing between these properties.")).toString();

    /**
     * Kept as a WcmString so the count can be placed in {0}. With the argument 25, the sentence
     * reads "Please distribute 25 items to other folders."
     */
    public final static WcmString s_itemOverMax = new WcmString("client.WcmResourceString.s_itemOverMax", "This folder contains more than the maximum items that can be displayed. Please distribute {0} items to other folders.");

    /**
     * Font names and sizes for three separate panels. Each is its own identifier-and-text pair,
     * even though all three currently hold Arial and 12, so one can change without the others.
     */
    public final static String s_addFolderBannerFont = (new WcmString("client.WcmResourceString.s_addFolderBannerFont", "Arial")).toString(); 

    public final static String s_addFolderBannerFontSize = (new WcmString("client.WcmResourceString.s_addFolderBannerFontSize", "12")).toString();

    public final static String s_secPanelBannerFont = (new WcmString("client.WcmResourceString.s_secPanelBannerFont", "Arial")).toString(); 

    public final static String s_secPanelBannerFontSize = (new WcmString("client.WcmResourceString.s_secPanelBannerFontSize", "12")).toString(); 

    public final static String s_secDlgInstFont = (new WcmString("client.WcmResourceString.s_secDlgInstFont", "Arial")).toString(); 

    public final static String s_secDlgInstFontSize = (new WcmString("client.WcmResourceString.s_secDlgInstFontSize", "12")).toString(); 

    /**
     * The spaces before the equals sign are only alignment. The apostrophe here is single because
     * the text is read through toString and never formatted.
     */
    public final static String s_noSess          = (new WcmString("client.WcmResourceString.s_noSess", "Couldn't get a session.")).toString();

    /**
     * Takes the error text in {0}. The embedded \n puts the closing notice on a line of its own.
     */
    public final static WcmString s_terminateSess = new WcmString("client.WcmResourceString.s_terminateSess", "Error occurred during session initialization: {0}\nTerminating applet...");

}
