/*
 * Holds the user-interface text for the search designer client as public static final fields, each
 * built from a WcmString given a dotted key under client.WcmResource and a default text. Most
 * fields call toString() once during class initialization and keep the resulting String, so their
 * text is fixed from then on. The rest keep the WcmString object itself, mostly because their text
 * carries {0} placeholders for a caller to fill in. Fields are initialized in source order the
 * first time the class is used, and being final, none is reassigned afterward. Besides labels,
 * tooltips and messages, the class also keeps system property names, command prefixes and dialog
 * size strings.
 */
package com.fentanix.wcm.apps.client.search.ui.resources;

import com.fentanix.wcm.toolkit.util.WcmString;

// this class contains all the resource strings used in the app
public class WcmResource
{
  /*  Our convention is s_* - for static strings
  */

    public WcmResource() { }

    /**
     * Each String value here comes from a toString() call made during class initialization, so it
     * is not a compile-time constant. Other classes read it at run time instead of inlining it,
     * and the first such read initializes the whole class. If any WcmString construction or
     * toString() call throws, initialization fails with ExceptionInInitializerError and every
     * later use of the class gets NoClassDefFoundError.
     */
    public static final String s_aboutSearchAuthStr = (new WcmString("client.WcmResource.AboutSearchAuth", "About Search Designer")).toString();
    public static final String s_openStr = (new WcmString("client.WcmResource.Open", "Open")).toString();
    public static final String s_deleteStr = (new WcmString("client.WcmResource.Delete", "Delete")).toString();
    /**
     * The key segment after client.WcmResource. follows no single pattern in this first group:
     * here it is the bare name searchAuth, while the fields from s_foldersStr onward repeat the
     * field name, prefix included.
     */
    public static final String s_searchAuthStr = (new WcmString("client.WcmResource.searchAuth", "Search Designer")).toString();
    public static final String s_searchAuthOptionsStr = (new WcmString("client.WcmResource.searchAuthOptions", "Options")).toString();
    public static final String s_criteriaOptionsStr = (new WcmString("client.WcmResource.criteriaOptions", "Criteria Options")).toString();
    /**
     * The field name and key say execute while the default text says Launch. The key is the first
     * constructor argument, so renaming the field does not change the key passed to WcmString.
     */
    public static final String s_executeStrTooltip = (new WcmString("client.WcmResource.executeStrTooltip", "Launch")).toString();
    public static final String s_help = (new WcmString("client.WcmResource.help", "Help")).toString();
    /**
     * Kept as a WcmString rather than converted, because its text has a {0} slot. In
     * java.text.MessageFormat pattern syntax, filling it with a search name such as Invoices
     * yields Search Designer - Invoices. Callers receive the unfilled object and must produce the
     * final text themselves.
     */
    public static final WcmString s_windowTitle = new WcmString("client.WcmResource.windowTitle", "Search Designer - {0}");
    public static final String s_insertRow = (new WcmString("client.WcmResource.insertRow", "Insert a row")).toString();
    public static final String s_deleteRow = (new WcmString("client.WcmResource.deleteRow", "Delete a row")).toString();
    /**
     * The 2 in this tooltip and the one below is plain text, not a placeholder. These describe the
     * operators, while the bare words AND and OR have their own fields further down.
     */
    public static final String s_andTooltip = (new WcmString("client.WcmResource.andTooltip", "AND 2 or more conditions")).toString();
    public static final String s_orTooltip = (new WcmString("client.WcmResource.orTooltip", "OR 2 or more conditions")).toString();
    public static final String s_upTooltip = (new WcmString("client.WcmResource.upTooltip", "Move row up")).toString();
    public static final String s_downTooltip = (new WcmString("client.WcmResource.downTooltip", "Move row down")).toString();
    public static final String s_resetTooltip = (new WcmString("client.WcmResource.resetTooltip", "Reset criteria")).toString();
    public static final String s_lineStr = (new WcmString("client.WcmResource.lineStr", "Line ")).toString();
    public static final String s_menuExecute = (new WcmString("client.WcmResource.menuExecute", "Launch...")).toString();
    /**
     * A single-letter mnemonic for the Launch... item. Each NMonic default in this group is the
     * first letter of its paired menu text: L for Launch..., T for Tools, O for Options..., D for
     * Delete Search... If a label's text changes, its letter stops matching unless it is changed
     * too.
     */
    public static final String s_menuExecuteNMonic = (new WcmString("client.WcmResource.menuExecuteNMonic", "L")).toString();
    /**
     * The key says menuOptions while the field and default text say Tools, and the mnemonic key
     * below keeps the same menuOptions naming. Both keys stay distinct from the
     * menuSearchAuthOptions keys of the Options... item that follows.
     */
    public static final String s_menuTools = (new WcmString("client.WcmResource.menuOptions", "Tools")).toString();
    public static final String s_menuToolsNMonic = (new WcmString("client.WcmResource.menuOptionsNMonic", "T")).toString();
    public static final String s_menuSearchAuthOptions = (new WcmString("client.WcmResource.menuSearchAuthOptions", "Options...")).toString();
    public static final String s_menuSearchAuthOptionsNMonic = (new WcmString("client.WcmResource.menuSearchAuthOptionsNMonic", "O")).toString();
    public static final String s_menuDeleteFile = (new WcmString("client.WcmResource.menuDeleteFile", "Delete Search...")).toString();
    public static final String s_menuDeleteFileNMonic = (new WcmString("client.WcmResource.menuDeleteFileNMonic", "D")).toString();

    /**
     * From here on, each key repeats its field name after the client.WcmResource. prefix; for
     * example, s_foldersStr has the key client.WcmResource.s_foldersStr. The default text can
     * still differ from the name, as Subfolders does here.
     */
    public static final String s_foldersStr = (new WcmString("client.WcmResource.s_foldersStr", "Subfolders")).toString();
    /**
     * The default text says Object Stores although the field and key say library. The same pairing
     * recurs in s_availLibsStr, s_selectedLibsStr and the other Lib-named fields, so go by the
     * text, not the name.
     */
    public static final String s_libraryStr = (new WcmString("client.WcmResource.s_libraryStr", "Object Stores")).toString();
    public static final String s_searchCriteriaStr = (new WcmString("client.WcmResource.s_searchCriteriaStr", "Search Criteria")).toString();
    public static final String s_formatResultsStr = (new WcmString("client.WcmResource.s_formatResultsStr", "Format Results")).toString();
    public static final String s_storedSearchStr = (new WcmString("client.WcmResource.s_storedSearchStr", "Stored Search")).toString();
    public static final String s_searchTemplateStr = (new WcmString("client.WcmResource.s_searchTemplateStr", "Search Template")).toString();
    /**
     * Single-character symbols rather than words; the two defaults are just + and -.
     */
    public static final String s_addStr = (new WcmString("client.WcmResource.s_addStr", "+")).toString();
    public static final String s_removeStr = (new WcmString("client.WcmResource.s_removeStr", "-")).toString();
    public static final String s_upStr = (new WcmString("client.WcmResource.s_upStr", "Up")).toString();
    public static final String s_downStr = (new WcmString("client.WcmResource.s_downStr", "Down")).toString();
    public static final String s_resetStr = (new WcmString("client.WcmResource.s_resetStr", "Reset")).toString();
    /**
     * Bare upper-case operator words, distinct from the longer AND/OR tooltip texts near the top
     * and from the grid-level variants that follow.
     */
    public static final String s_andStr = (new WcmString("client.WcmResource.s_andStr", "AND")).toString();
    public static final String s_orStr = (new WcmString("client.WcmResource.s_orStr", "OR")).toString();
    public static final String s_selectFolderStr = (new WcmString("client.WcmResource.s_selectFolderStr", "Select Folder...")).toString();
    /**
     * Names both the property grid and the content grid together, unlike the single words just
     * above.
     */
    public static final String s_andGridsStr = (new WcmString("client.WcmResource.s_andGridsStr", "AND Property & Content conditions")).toString();
    public static final String s_orGridsStr = (new WcmString("client.WcmResource.s_orGridsStr", "OR Property & Content conditions")).toString();
    /**
     * Ends in a colon and two spaces, like several labels below, so anything placed right after
     * the text sits slightly apart from it. Trimming the text would close that gap.
     */
    public static final String s_maxResultsStr = (new WcmString("client.WcmResource.s_maxResultsStr", "Maximum Results:  ")).toString();
    public static final String s_resultsLabelStr = (new WcmString("client.WcmResource.s_resultsLabelStr", "Result Column order and sorting")).toString();
    public static final String s_intraGridStr = (new WcmString("client.WcmResource.s_intraGridStr", "Default within each Grid:  ")).toString();
    public static final String s_interGridStr = (new WcmString("client.WcmResource.s_interGridStr", "Default between the Property & Content Grids:  ")).toString();
    public static final String s_mergePropsStr = (new WcmString("client.WcmResource.s_mergePropsStr", "Merge subclasses & properties from multiple object stores using:  ")).toString();
    /**
     * Intersection and Union are the two choices offered by the merge label just above.
     */
    public static final String s_intersectionStr = (new WcmString("client.WcmResource.s_intersectionStr", "Intersection")).toString();
    public static final String s_unionStr = (new WcmString("client.WcmResource.s_unionStr", "Union")).toString();
    public static final String s_showMaxReturnedStr = (new WcmString("client.WcmResource.s_showMaxReturnedStr", "Show Maximum Returned")).toString();
    public static final String s_showOperatorsStr = (new WcmString("client.WcmResource.s_showOperatorsStr", "Show Operators")).toString();
    public static final String s_showLogicalOperatorsStr = (new WcmString("client.WcmResource.s_showLogicalOperatorsStr", "Show ANDs and ORs")).toString();
    public static final String s_templateOptionsStr = (new WcmString("client.WcmResource.s_templateOptionsStr", "Search Template Options")).toString();
    public static final String s_generalOptionsStr = (new WcmString("client.WcmResource.s_generalOptionsStr", "General Options")).toString();
    /**
     * Single words used as short labels; each sits under its own key, so each can be given
     * different text independently.
     */
    public static final String s_primaryStr = (new WcmString("client.WcmResource.s_primaryStr", "Primary")).toString();
    public static final String s_includeSubfoldersStr = (new WcmString("client.WcmResource.s_includeSubfoldersStr", "Include Subfolders")).toString();
    public static final String s_viewStr = (new WcmString("client.WcmResource.s_viewStr", "View")).toString();
    /**
     * Words/Phrases contains a slash as part of the text.
     */
    public static final String s_wordsStr = (new WcmString("client.WcmResource.s_wordsStr", "Words/Phrases")).toString();
    public static final String s_modifiersStr = (new WcmString("client.WcmResource.s_modifiersStr", "Modifiers")).toString();
    public static final String s_propertyStr = (new WcmString("client.WcmResource.s_propertyStr", "Property")).toString();
    public static final String s_operatorStr = (new WcmString("client.WcmResource.s_operatorStr", "Operator")).toString();
    public static final String s_valueStr = (new WcmString("client.WcmResource.s_valueStr", "Value")).toString();
    public static final String s_availLibsStr = (new WcmString("client.WcmResource.s_availLibsStr", "Available Object Stores")).toString();
    public static final String s_selectedLibsStr = (new WcmString("client.WcmResource.s_selectedLibsStr", "Selected Object Stores")).toString();
    public static final String s_selectAFolderStr = (new WcmString("client.WcmResource.s_selectAFolderStr", "Select a Folder")).toString();
    public static final String s_selectASearchStr = (new WcmString("client.WcmResource.s_selectASearchStr", "Select a Search")).toString();
    public static final String s_deleteASearchStr = (new WcmString("client.WcmResource.s_deleteASearchStr", "Delete a Search")).toString();
    public static final String s_addASearchStr = (new WcmString("client.WcmResource.s_addASearchStr", "Add a new search")).toString();
    public static final String s_labelStr = (new WcmString("client.WcmResource.s_labelStr", "Label")).toString();
    public static final String s_alignmentStr = (new WcmString("client.WcmResource.s_alignmentStr", "Alignment")).toString();
    /**
     * The field and key say order, but the default text is Sort; likewise s_levelStr below shows
     * Priority. The text shown to users is the second argument, not the name.
     */
    public static final String s_orderStr = (new WcmString("client.WcmResource.s_orderStr", "Sort")).toString();
    public static final String s_levelStr = (new WcmString("client.WcmResource.s_levelStr", "Priority")).toString();
    /**
     * Alignment and sort words are in lower case, unlike most labels in this class, and that case
     * is part of the default text.
     */
    public static final String s_leftStr = (new WcmString("client.WcmResource.s_leftStr", "left")).toString();
    public static final String s_centerStr = (new WcmString("client.WcmResource.s_centerStr", "center")).toString();
    public static final String s_rightStr = (new WcmString("client.WcmResource.s_rightStr", "right")).toString();
    /**
     * Lower-case none, next to ascending and descending. The capitalized None further down is
     * s_verityNoneStr, a separate entry with its own key.
     */
    public static final String s_noneStr = (new WcmString("client.WcmResource.s_noneStr", "none")).toString();
    public static final String s_ascendingStr = (new WcmString("client.WcmResource.s_ascendingStr", "ascending")).toString();
    public static final String s_descendingStr = (new WcmString("client.WcmResource.s_descendingStr", "descending")).toString();
    /**
     * Ends with a question mark as part of the label text itself.
     */
    public static final String s_rankContentStr = (new WcmString("client.WcmResource.s_rankContentStr", "Rank Content?")).toString();
    public static final String s_checkinStr = (new WcmString("client.WcmResource.s_checkinStr", "Check in search")).toString();
    public static final String s_enableVersionsStr = (new WcmString("client.WcmResource.s_enableVersionsStr", "Enable Version Selection")).toString();
    public static final String s_currentVerStr = (new WcmString("client.WcmResource.s_currentVerStr", "Current Version")).toString();
    public static final String s_allVersionsStr = (new WcmString("client.WcmResource.s_allVersionsStr", "All Versions")).toString();
    public static final String s_releasedVersionStr = (new WcmString("client.WcmResource.s_releasedVersionStr", "Released Version")).toString();
    /**
     * Begins with a space, so it can be appended straight after a property name, giving for
     * example Title (multiple). s_singleStr works the same way.
     */
    public static final String s_multipleStr = (new WcmString("client.WcmResource.s_multipleStr", " (multiple)")).toString();
    public static final String s_singleStr = (new WcmString("client.WcmResource.s_singleStr", " (single)")).toString();
    public static final String s_subClassStr = (new WcmString("client.WcmResource.s_subClassStr", "Object Subclass")).toString();
    public static final String s_objectTypesStr = (new WcmString("client.WcmResource.s_objectTypesStr", "Object Types")).toString();
    public static final String s_objectTypeStr = (new WcmString("client.WcmResource.s_objectTypeStr", "Object Type: ")).toString();
    /**
     * The type suffixes for document, folder and custom object each begin with a space for the
     * same reason as the multiple/single suffixes above.
     */
    public static final String s_documentStr = (new WcmString("client.WcmResource.s_documentStr", " (document)")).toString();
    public static final String s_folderStr = (new WcmString("client.WcmResource.s_folderStr", " (folder)")).toString();
    public static final String s_customObjStr = (new WcmString("client.WcmResource.s_customObjStr", " (custom object)")).toString();
    /**
     * A full sentence with a period, unlike the suffix strings around it.
     */
    public static final String s_customObjDisabled = (new WcmString("client.WcmResource.s_customObjDisabled", "Custom objects are not enabled.")).toString();
    public static final String s_docSummaryStr = (new WcmString("client.WcmResource.s_docSummaryStr", "Include Document Summaries with Search Results (for Content Search Only)")).toString();
    public static final String s_contentSummaryStr = (new WcmString("client.WcmResource.s_contentSummaryStr", "Content Summary")).toString();
    public static final String s_commonStr = (new WcmString("client.WcmResource.s_commonStr", "Common")).toString();
    /**
     * Like Object Type: above, ends in a colon and a space so that a name can follow directly.
     */
    public static final String s_currentViewStr = (new WcmString("client.WcmResource.s_currentViewStr", "Current View: ")).toString();
    public static final String s_subclassBtnStr = (new WcmString("client.WcmResource.s_subclassBtnStr", "Update Subclass List")).toString();
    public static final String s_requiredStr = (new WcmString("client.WcmResource.s_requiredStr", "Required")).toString();
    public static final String s_editableStr = (new WcmString("client.WcmResource.s_editableStr", "Editable")).toString();
    public static final String s_readOnlyStr = (new WcmString("client.WcmResource.s_readOnlyStr", "Read Only")).toString();
    public static final String s_hiddenStr = (new WcmString("client.WcmResource.s_hiddenStr", "Hidden")).toString();
    /**
     * A capitalized None kept apart from the lower-case s_noneStr, so the two can carry different
     * text.
     */
    public static final String s_verityNoneStr = (new WcmString("client.WcmResource.s_verityNoneStr", "None")).toString();
    public static final String s_allStr = (new WcmString("client.WcmResource.s_allStr", "All")).toString();
    public static final String s_anyStr = (new WcmString("client.WcmResource.s_anyStr", "Any")).toString();
    public static final String s_inZoneStr = (new WcmString("client.WcmResource.s_inZoneStr", "In Zone")).toString();
    public static final String s_nearStr = (new WcmString("client.WcmResource.s_nearStr", "Near")).toString();
    public static final String s_paragraphStr = (new WcmString("client.WcmResource.s_paragraphStr", "Paragraph")).toString();
    public static final String s_sentenceStr = (new WcmString("client.WcmResource.s_sentenceStr", "Sentence")).toString();
    public static final String s_vqlStr = (new WcmString("client.WcmResource.s_vqlStr", "VQL")).toString();
    /**
     * The inner quotes are escaped Java quotes. The text quotes the list name Selected Object
     * Stores, the same words as s_selectedLibsStr, so changing only one of them leaves the two out
     * of step.
     */
    public static final String s_libraryInstrStr = (new WcmString("client.WcmResource.s_libraryInstrStr", "Choose object stores to search by moving them to the \"Selected Object Stores\" list.")).toString();
    /**
     * The default text is two string literals joined with +. Being a constant expression, the
     * compiler folds them into one String before WcmString receives it. The quoted button name
     * matches the text of s_selectAFolderStr.
     */
    public static final String s_folderInstrStr = (new WcmString("client.WcmResource.s_folderInstrStr", "To limit the search to one or more folders, either click on the \"Select a Folder\" button, " +
      "or type in the name of a folder which can be located on more than one object store.")).toString();
    /**
     * Two sentences in one entry, separated by two spaces, which are kept as written.
     */
    public static final String s_criteriaInstrStr = (new WcmString("client.WcmResource.s_criteriaInstrStr", "Construct a search by entering property and/or content conditions.  Please note that the content conditions only search for documents.")).toString();
    public static final String s_resultsInstrStr = (new WcmString("client.WcmResource.s_resultsInstrStr", "Format the search results with additional columns by selecting a Property below.")).toString();
    /**
     * This text stops mid-sentence at If you would like the and continues in s_objTypeInstr2Str,
     * which starts with template user. The two must be joined in this order, with the trailing
     * space here separating the words, to read as one sentence.
     */
    public static final String s_objTypeInstrStr = (new WcmString("client.WcmResource.s_objTypeInstrStr", "Select one or more object types below. Add a row for each subclass that you would like to include in your search. If you would like the ")).toString();
    public static final String s_objTypeInstr2Str = (new WcmString("client.WcmResource.s_objTypeInstr2Str", "template user to see a subclass, then set the View to Editable or Read Only. Editable allows the template user to enable or disable the subclass at runtime.")).toString();
    /**
     * Ready is a single word. The entries after it are progress texts that end in Please wait...,
     * also fixed at class initialization.
     */
    public static final String s_readyStr = (new WcmString("client.WcmResource.s_readyStr", "Ready")).toString();
    public static final String s_openingLibsStr = (new WcmString("client.WcmResource.s_openingLibsStr", "Finding the available object stores.  Please wait...")).toString();
    public static final String s_readingPropsStr = (new WcmString("client.WcmResource.s_readingPropsStr", "Reading the properties.  Please wait...")).toString();
    public static final String s_loggingOnStr = (new WcmString("client.WcmResource.s_loggingOnStr", "Logging on.  Please wait...")).toString();
    public static final String s_incompleteStr = (new WcmString("client.WcmResource.s_incompleteStr", "Criteria incomplete")).toString();
    /**
     * Kept as a WcmString with a {0} slot, so for a search named Q1 the filled text would read
     * Successfully saved search: Q1. The progress texts that follow, such as Saving {0}..., are
     * kept the same way, while s_saving is a plain String with no slot.
     */
    public static final WcmString s_saveSuccess = new WcmString("client.WcmResource.s_saveSuccess", "Successfully saved search: {0}");
    public static final WcmString s_checkInSuccess = new WcmString("client.WcmResource.s_checkInSuccess", "Checked in search: {0}");
    public static final String s_saving = (new WcmString("client.WcmResource.s_saving", "Saving...")).toString();
    public static final WcmString s_cancelCheckOutSuccess = new WcmString("client.WcmResource.s_cancelCheckOutSuccess", "Cancelled the checkout on: {0}");
    public static final WcmString s_addingNew = new WcmString("client.WcmResource.s_addingNew", "Adding new {0}...");
    public static final WcmString s_checkingIn = new WcmString("client.WcmResource.s_checkingIn", "Checking in {0}...");
    public static final WcmString s_cancelCheckOut = new WcmString("client.WcmResource.s_cancelCheckOut", "Cancelling checkout of {0}...");
    public static final WcmString s_savingSearch = new WcmString("client.WcmResource.s_savingSearch", "Saving {0}...");
    public static final String s_readingClassesStr = (new WcmString("client.WcmResource.s_readingClassesStr", "Reading subclasses.  Please wait...")).toString();
    public static final String s_validatingLibs = (new WcmString("client.WcmResource.s_validatingLibs", "Validating object stores.  Please wait...")).toString();
    public static final String s_validatingFolder = (new WcmString("client.WcmResource.s_validatingFolder", "Validating folder.  Please wait...")).toString();
    /**
     * The version number in this text is plain literal text, not a placeholder.
     */
    public static final String s_upgrading = (new WcmString("client.WcmResource.s_upgrading", "Upgrading search to 3.0.  Please wait...")).toString();
    /**
     * Like the other fixed messages in this run, this is a complete sentence already converted to
     * a String, with nothing to fill in.
     */
    public static final String s_needOneLibToSave = (new WcmString("client.WcmResource.s_needOneLibToSave", "You must select at least one object store before saving.")).toString();
    public static final String s_okToContinue = (new WcmString("client.WcmResource.s_okToContinue", "This action will clear your search criteria. Would you like to continue?")).toString();
    public static final String s_noSelectedLibs = (new WcmString("client.WcmResource.s_noSelectedLibs", "No object stores have been selected.")).toString();
    public static final String s_invalidPriority = (new WcmString("client.WcmResource.s_invalidPriority", "Invalid Priority Value")).toString();
    public static final String s_positiveInts = (new WcmString("client.WcmResource.s_positiveInts", "Only numbers > 0 allowed.")).toString();
    public static final String s_dupPriority = (new WcmString("client.WcmResource.s_dupPriority", "Duplicate priority levels found.")).toString();
    /**
     * Uses {0} for the list of stores and writes don''t with a doubled apostrophe. In
     * MessageFormat syntax '' stands for one apostrophe, so filled with A, B the text reads These
     * object stores or their ids (A, B) don't exist in the current domain.
     */
    public static final WcmString s_libDoesntExist = new WcmString("client.WcmResource.s_libDoesntExist", "These object stores or their ids ({0}) don''t exist in the current domain.");
    /**
     * Converted with toString() right away, with no argument to fill in. The doubled apostrophe in
     * Couldn''t is passed to WcmString exactly as written.
     */
    public static final String s_noSession = (new WcmString("client.WcmResource.s_noSession", "Couldn''t get a session")).toString();
    /**
     * The \n inside the text splits it into two lines wherever line breaks are honoured.
     * s_notCheckedOut2 holds the first line on its own.
     */
    public static final String s_notCheckedOut = (new WcmString("client.WcmResource.s_notCheckedOut", "Search has not been checked out. \nPlease use the Open/Check Out dialog")).toString();
    public static final String s_notCheckedOut2 = (new WcmString("client.WcmResource.s_notCheckedOut2", "Search has not been checked out.")).toString();
    public static final WcmString s_deleteSuccess = new WcmString("client.WcmResource.s_deleteSuccess", "Deleted the search: {0}");
    public static final WcmString s_deleteFailed = new WcmString("client.WcmResource.s_deleteFailed", "Failed to delete the search: {0}");
    public static final String s_featureNotAvail = (new WcmString("client.WcmResource.s_featureNotAvail", "This feature is not available from the desktop.")).toString();
    public static final String s_propSetFail = (new WcmString("client.WcmResource.s_propSetFail", "Properties can only be set on checked out searches.")).toString();
    /**
     * This prompt and the next differ only in modified versus not modified and in the action
     * offered: check in versus cancel the check-out.
     */
    public static final String s_mustCheckin = (new WcmString("client.WcmResource.s_mustCheckin", "Your search is currently checked out and modified.  Would you like to check it in?")).toString();
    public static final String s_mustCancelCheckout = (new WcmString("client.WcmResource.s_mustCancelCheckout", "Your search is currently checked out and not modified.  Would you like to cancel the check-out?")).toString();
    public static final String s_mustSave = (new WcmString("client.WcmResource.s_mustSave", "Do you want to save your changes?")).toString();
    public static final String s_invalidLib = (new WcmString("client.WcmResource.s_invalidLib", "Invalid object store")).toString();
    public static final String s_OSChooserMsg = (new WcmString("client.WcmResource.s_OSChooserMsg", "Please choose another object store:")).toString();
    public static final String s_cantOpenSearch = (new WcmString("client.WcmResource.s_cantOpenSearch", "Cannot continue opening search.")).toString();
    public static final WcmString s_invalidValue = new WcmString("client.WcmResource.s_invalidValue", "Invalid value: {0}");
    /**
     * The single quotes around {0} are doubled because, in MessageFormat syntax, a lone quote
     * would start a quoted section and hide the placeholder. A condition x = 1 therefore appears
     * as The condition 'x = 1' is invalid.
     */
    public static final WcmString s_invalidCondition = new WcmString("client.WcmResource.s_invalidCondition", "The condition ''{0}'' is invalid.");
    /**
     * Starts with \n so that, when appended after the formatted invalid-condition text, its
     * question starts on its own line. s_invalidProperty2 and s_invalidPropertySort2 follow the
     * same pattern.
     */
    public static final String s_invalidCondition2 = (new WcmString("client.WcmResource.s_invalidCondition2", "\nThis search cannot be opened without deleting the condition.  Continue?")).toString();
    public static final String s_mustSaveProp = (new WcmString("client.WcmResource.s_mustSaveProp", "This action will change the properties and clear the Search Designer. Would you like to save?")).toString();
    public static final String s_mustCompleteCriteria = (new WcmString("client.WcmResource.s_mustCompleteCriteria", "Cannot save until the search criteria have been completed, as indicated by the status message.")).toString();
    public static final String s_assumeCheckout = (new WcmString("client.WcmResource.s_assumeCheckout", "You have sufficient permissions to assume the checkout.  Do you want to assume the checkout?")).toString();
    public static final String s_assumeCheckoutNoCancel = (new WcmString("client.WcmResource.s_assumeCheckoutNoCancel", "You have sufficient permissions to assume the checkout, but you may not cancel the checkout.  Do you want to assume the checkout?")).toString();
    public static final String s_invalidFolders = (new WcmString("client.WcmResource.s_invalidFolders", "The following folder(s) are not valid and are being removed from the search:")).toString();
    public static final String s_simpleFoldersError = (new WcmString("client.WcmResource.s_simpleFoldersError", "One or more rows on the Subfolders tab are empty or invalid.")).toString();
    public static final String s_invalidOSList = (new WcmString("client.WcmResource.s_invalidOSList", "The following object stores are invalid (possibly due to insufficient permissions):")).toString();
    /**
     * Kept as a WcmString although its text has no {0} slot, like s_orWithOracle,
     * s_noObjTypesSelected, s_noLibsAvail and s_cantOpenCustObjSearch. Callers get the object, not
     * a String, and must convert it themselves.
     */
    public static final WcmString s_noStoredSearchClass = new WcmString("client.WcmResource.s_noStoredSearchClass", "Couldn''t get the Stored Search subclass from the server.  Search Designer might not function properly.");
    public static final WcmString s_orWithOracle = new WcmString("client.WcmResource.s_orWithOracle", "Cannot OR property with content conditions using an Oracle object store.");
    public static final WcmString s_noObjTypesSelected = new WcmString("client.WcmResource.s_noObjTypesSelected", "There are no object types selected on the Object Types tab.  Defaulting to Document Object Type.");
    public static final WcmString s_noLibsAvail = new WcmString("client.WcmResource.s_noLibsAvail", "No Object Stores were found.  The user may not have sufficient permissions.");
    /**
     * These texts state two rules for priority levels: no level may exceed the number of rows, and
     * no two may repeat. Each rule has one text for editing, one for save and one for check-in.
     */
    public static final String s_exlimitPriority = (new WcmString("client.WcmResource.s_exlimitPriority", "The priority levels cannot exceed the number of rows.")).toString();
    public static final String s_exlimitPrioritySave = (new WcmString("client.WcmResource.s_exlimitPrioritySave", "Cannot save this search because at least one priority level exceeds the number of rows.")).toString();
    public static final String s_exlimitPriorityCheckin = (new WcmString("client.WcmResource.s_exlimitPriorityCheckin", "Cannot check in this search because at least one priority level exceeds the number of rows.")).toString();
    public static final String s_dupPrioritySave = (new WcmString("client.WcmResource.s_dupPrioritySave", "Cannot save this search because duplicated priority levels are found.")).toString();
    public static final String s_dupPriorityCheckIn = (new WcmString("client.WcmResource.s_dupPriorityCheckIn", "Cannot check in this search because duplicated priority levels are found.")).toString();
    public static final WcmString s_invalidProperty = new WcmString("client.WcmResource.s_invalidProperty", "The Property ''{0}'' is invalid.");
    public static final String s_invalidProperty2 = (new WcmString("client.WcmResource.s_invalidProperty2", "\nThis search cannot be opened without deleting the Property.  Continue?")).toString();
    /**
     * The same {0}-for-property-name form as s_invalidProperty, with sort-specific wording. The
     * numbered variants below differ in what they report and what they reset.
     */
    public static final WcmString s_invalidPropertySort = new WcmString("client.WcmResource.s_invalidPropertySort", "The Property ''{0}'' has invalid sorting information.");
    public static final WcmString s_invalidPropertySort1 = new WcmString("client.WcmResource.s_invalidPropertySort1", "The Property ''{0}'' cannot be sorted.");
    public static final String s_invalidPropertySort2 = (new WcmString("client.WcmResource.s_invalidPropertySort2", "\nResetting the sort information.  Continue?")).toString();
    /**
     * Here the 0 at the end is literal text, the value the priority is reset to, while {0} is the
     * property name. With Title the text reads The Property 'Title' has invalid sorting
     * information: the sorting priority must be an integer, then Reset the priority to 0. on a new
     * line.
     */
    public static final WcmString s_invalidPropertySort3 = new WcmString("client.WcmResource.s_invalidPropertySort3", "The Property ''{0}'' has invalid sorting information: the sorting priority must be an integer. \nReset the priority to 0.");
    public static final WcmString s_invalidPropertySort4 = new WcmString("client.WcmResource.s_invalidPropertySort4", "The Property ''{0}'' has an invalid sorting order. Reset the order to none.");
    public static final String s_allversionsWithFolders = (new WcmString("client.WcmResource.s_allversionsWithFolders", "Searching for all versions with subfolders is not supported.")).toString();
    public static final String s_invalidContentCond = (new WcmString("client.WcmResource.s_invalidContentCond", "Invalid Content Condition(s)")).toString();
    /**
     * The escaped \" renders as one double quote inside the displayed list of characters. The list
     * is display text only; no check of folder names happens here.
     */
    public static final String s_invalidFolderName = (new WcmString("client.WcmResource.s_invalidFolderName", "A folder name cannot contain any of the following characters: *  ?  \"  <  >  | .")).toString();
    /**
     * Multiple slashes, as described here, are a separate case from the character list above, with
     * its own key.
     */
    public static final String s_invalidFolderName2 = (new WcmString("client.WcmResource.s_invalidFolderName2", "A folder name cannot contain multiple slashes.")).toString();
    public static final String s_onlySelLibs = (new WcmString("client.WcmResource.s_onlySelLibs", "Only the selected Object Store names can be used.")).toString();
    public static final String s_invalidOSName = (new WcmString("client.WcmResource.s_invalidOSName", "Invalid Object Store Name")).toString();
    public static final String s_invalidFolderTitle = (new WcmString("client.WcmResource.s_invalidFolderTitle", "Invalid Folder Name")).toString();
    public static final WcmString s_invalidSearchType = new WcmString("client.WcmResource.s_invalidSearchType", "Invalid search type: {0}");
    public static final WcmString s_cantGetFolder = new WcmString("client.WcmResource.s_cantGetFolder", "Cannot find folder: {0}");
    public static final WcmString s_cantOpenCustObjSearch = new WcmString("client.WcmResource.s_cantOpenCustObjSearch", "Cannot open a custom object search into an environment where custom objects are not enabled.");
    public static final String s_enterZoneName = (new WcmString("client.WcmResource.s_enterZoneName", "Please enter the XML/HTML Zone name:")).toString();
    /**
     * {0} appears twice, and MessageFormat fills both from the same first argument. With 500 the
     * text reads The maximum results value cannot exceed 500.  Adjusting to 500.
     */
    public static final WcmString s_maxResultsExceeded = new WcmString("client.WcmResource.s_maxResultsExceeded", "The maximum results value cannot exceed {0}.  Adjusting to {0}.");
    /**
     * Names 0 directly as the adjusted value. Unlike the line above, this and the next take no
     * argument and are already Strings.
     */
    public static final String s_maxResultsNegative = (new WcmString("client.WcmResource.s_maxResultsNegative", "The maximum results value cannot be negative.  Adjusting to 0.")).toString();
    public static final String s_maxResultsInteger = (new WcmString("client.WcmResource.s_maxResultsInteger", "The maximum results value must be an integer.  Adjusting to 0.")).toString();
    /**
     * The field name speaks of an unknown object type, while the text is a general save failure
     * with {0}. The extra spaces after the colon are part of the text.
     */
    public static final WcmString s_unknownObjType = new WcmString("client.WcmResource.s_unknownObjType", "Failed to save:   {0}");

    // system properties and platform strings
    public static final String s_osName = (new WcmString("client.WcmResource.s_osName", "os.name")).toString();
    /**
     * s_osName holds os.name, the standard Java system property key for the operating-system name.
     * These two entries are literal platform names kept as resource text beside it.
     */
    public static final String s_windowsNT = (new WcmString("client.WcmResource.s_windowsNT", "Windows NT")).toString();
    public static final String s_windows2000 = (new WcmString("client.WcmResource.s_windows2000", "Windows 2000")).toString();
    /**
     * Trailing spaces let these be joined with whatever follows: s_cmdC + s_start + x gives cmd /c
     * start x.
     */
    public static final String s_cmdC = (new WcmString("client.WcmResource.s_cmdC", "cmd /c ")).toString();
    public static final String s_start = (new WcmString("client.WcmResource.s_start", "start ")).toString();
    /**
     * user.dir and file.separator are the standard Java system property keys for the working
     * directory and the path separator. These fields hold the keys, not their values, so
     * System.getProperty is needed to read the actual values.
     */
    public static final String s_userDir = (new WcmString("client.WcmResource.s_userDir", "user.dir")).toString();
    public static final String s_fileSeparator = (new WcmString("client.WcmResource.s_fileSeparator", "file.separator")).toString();
    /**
     * _blank matches the HTML target keyword for a new browsing context; here it is only text.
     */
    public static final String s_blank = (new WcmString("client.WcmResource.s_blank", "_blank")).toString();
    /**
     * Despite sitting in the platform group, this is a user-facing sentence like the messages
     * above.
     */
    public static final String s_noObjectStoresAvail = (new WcmString("client.WcmResource.s_noObjectStoresAvail", "User does not have access to any Object Stores.")).toString();

    // dimensions
    public static final String s_invalidOSDialogDim = (new WcmString("client.WcmResource.s_invalidOSDialogDim", "550,300")).toString();
    /**
     * Each dimension entry holds two comma-separated integers, such as 505,340, in text form.
     * Splitting and parsing are left to the caller; splitting 505,340 on the comma and parsing
     * each part gives 505 and 340, and a malformed value would fail only at that parse.
     */
    public static final String s_toolsOptionsDlgDim = (new WcmString("client.WcmResource.s_toolsOptionsDlgDim", "505,340")).toString();
    public static final String s_zoneDlgDim = (new WcmString("client.WcmResource.s_zoneDlgDim", "300,100")).toString();
    /**
     * A single integer in text form, unlike the comma-separated pairs above.
     */
    public static final String s_viewColWidth = (new WcmString("client.WcmResource.s_viewColWidth", "60")).toString();

    // dialog strings
    public static final String s_OK = (new WcmString("client.WcmResource.s_OK", "OK")).toString();
    /**
     * Dialog words use the same keyed scheme as everything else, so each is looked up under its
     * own key like any other entry.
     */
    public static final String s_Cancel = (new WcmString("client.WcmResource.s_Cancel", "Cancel")).toString();
    /**
     * These two end in question marks and s_DoYouWantTo ends in a colon, so each reads as one part
     * of a larger question.
     */
    public static final String s_CancelCheckout = (new WcmString("client.WcmResource.s_CancelCheckout", "Cancel the checkout?")).toString();
    public static final String s_Checkin = (new WcmString("client.WcmResource.s_Checkin", "Check it in?")).toString();
    public static final String s_DoYouWantTo = (new WcmString("client.WcmResource.s_DoYouWantTo", "Do you want to:")).toString();
    /**
     * The two s_askCheckInOut texts differ only in the words and modified, matching the modified
     * and not-modified cases of the earlier check-in prompts.
     */
    public static final String s_askCheckInOutModified = (new WcmString("client.WcmResource.s_askCheckInOutModified", "Your search is currently checked out and modified.")).toString();
    public static final String s_askCheckInOutNotModified = (new WcmString("client.WcmResource.s_askCheckInOutNotModified", "Your search is currently checked out.")).toString();
    /**
     * The \n puts the question Do you want to discard your changes? on a line of its own, after
     * the sentence about incomplete criteria.
     */
    public static final String s_askDiscardOrCancel = (new WcmString("client.WcmResource.s_askDiscardOrCancel", "Your search criteria are incomplete. \nDo you want to discard your changes?")).toString();
}
