/*
 * Holds the user-visible texts of the publish template designer as public static constants: window
 * and menu titles, mnemonic letters, tab titles and directions, option labels, prompts, progress
 * messages and error messages. Each constant pairs a resource key with English text and is
 * resolved once, when the class is first initialized, so later reads reuse the stored values.
 * Plain texts are stored as String results of WcmString.localize, while texts carrying a {0}
 * placeholder are kept as WcmString objects, with the placeholder value supplied where the text is
 * used. PublishAuthUtil and WcmAskCheckinCancelCheckoutDialog read these constants directly.
 */
package com.fentanix.wcm.apps.client.publish.ui;

import com.fentanix.wcm.toolkit.util.WcmString;

public class PublishAuthResource
{

	/**
	 * The first argument is the lookup key and the second the English text. Most keys follow the
	 * form client.PublishAuthResource.<fieldName>, but the key string is what counts, so a
	 * translation entry must use it exactly as written here, whatever the field is called.
	 */
	public static final String s_publishAuthTitle = WcmString.localize(
			"client.PublishAuthResource.publishAuthTitle",
			"Publishing Designer" );
	/**
	 * Kept as a WcmString rather than a String because its text carries a {0} slot after the dash,
	 * so supplying X gives the title Publishing Designer - X.
	 */
	public static final WcmString s_windowTitle = new WcmString(
			"client.PublishAuthResource.windowTitle",
			"Publishing Designer - {0}" );
	public static final String s_menuTools = WcmString.localize(
			"client.PublishAuthResource.menuTools", "Tools" );
	/**
	 * Single-letter mnemonic for the Tools menu; the letter occurs in the menu text, so a
	 * translation of one needs the other kept in step for the mnemonic to still match a letter of
	 * the label.
	 */
	public static final String s_menuToolsNMonic = WcmString.localize(
			"client.PublishAuthResource.menuToolsNMonic", "T" );
	public static final String s_menuDeleteTemplate = WcmString.localize(
			"client.PublishAuthResource.menuDeleteTemplate",
			"Delete Publish Template..." );
	public static final String s_menuDeleteTemplateNMonic = WcmString
			.localize(
					"client.PublishAuthResource.menuDeleteTemplateNMonic", "D" );
	public static final String s_generalPublishTabTitle = WcmString
			.localize(
					"client.PublishAuthResource.generalPublishTabTitle",
					"Publish Instructions" );
	/**
	 * Directions for the general tab, split into five parts, each under its own key. The first two
	 * parts end in two spaces, so joining the parts in order leaves spaced sentences; the fourth
	 * and fifth parts carry no English text. The comma after the last element adds no element, so
	 * the array has five entries.
	 */
	public static final String[] s_generalPublishTabDirectionsLabel = new String[] {
			WcmString
					.localize(
							"client.PublishAuthResource.generalPublishTabDirectionsLabelPart1",
							"Specify instructions for publishing a document.  " ),
			WcmString
					.localize(
							"client.PublishAuthResource.generalPublishTabDirectionsLabelPart2",
							"Several options, such as the destination folder or style template, require that an Object Store be selected first.  " ),
			WcmString
					.localize(
							"client.PublishAuthResource.generalPublishTabDirectionsLabelPart3",
							"A destination folder is also required to complete the template." ),
			WcmString.localize(
					"client.PublishAuthResource.generalPublishTabDirectionsLabelPart4", ""),
			WcmString.localize(
					"client.PublishAuthResource.generalPublishTabDirectionsLabelPart5", ""),
			};
	public static final String s_hostLibraryLabel = WcmString
			.localize(
					"client.PublishAuthResource.hostLibraryLabel",
					"Object Store to host publish operations using this template:" );
	/**
	 * This caption and the later Select... captions for the style template and event action share
	 * English text but have separate keys, so each can be translated on its own.
	 */
	public static final String s_selectLibraryCaption = WcmString
			.localize(
					"client.PublishAuthResource.selectLibraryCaption",
					"Select..." );
	public static final String s_destinationLocationLabel = WcmString
			.localize(
					"client.PublishAuthResource.destinationLocationLabel",
					"Destination Folder:" );
	public static final String s_browseDestinationCaption = WcmString
			.localize(
					"client.PublishAuthResource.browseDestinationCaption",
					"Browse..." );
	public static final String s_isSourceDependentLabel = WcmString
			.localize(
					"client.PublishAuthResource.isSourceDependentLabel",
					"Deleting source document automatically deletes publication" );
	public static final String s_useStyleTemplateLabel = WcmString
			.localize(
					"client.PublishAuthResource.useStyleTemplateLabel",
					"Use a Style Template to transform the content" );
	public static final String s_useEventActionLabel = WcmString
			.localize(
					"client.PublishAuthResource.useEventActionLabel",
					"Invoke event action when publishing is complete" );
	public static final String s_selectStyleTemplateCaption = WcmString
			.localize(
					"client.PublishAuthResource.selectStyleTemplateCaption",
					"Select..." );
	public static final String s_selectEventActionCaption = WcmString
			.localize(
					"client.PublishAuthResource.selectEventActionCaption",
					"Select..." );
	public static final String s_descriptionLabel = WcmString
			.localize(
					"client.PublishAuthResource.descriptionLabel",
					"Publish Template Description:" );
	public static final String s_propertiesToApplyTabTitle = WcmString
			.localize(
					"client.PublishAuthResource.propertiesToApplyTabTitle",
					"Properties To Apply" );
	public static final String s_propertiesToApplyTabDirectionsLabel = WcmString
			.localize(
					"client.PublishAuthResource.propertiesToApplyTabDirectionsLabel",
					"Define the Publication Document class and properties." );
	public static final String s_applyPropsUsingSourceLabel = WcmString
			.localize(
					"client.PublishAuthResource.applyPropsUsingSourceLabel",
					"Use the source document properties" );
	public static final String s_applyPropsAsSpecifiedLabel = WcmString
			.localize(
					"client.PublishAuthResource.applyPropsAsSpecifiedLabel",
					"Specify properties:" );
	public static final String s_classLabel = WcmString.localize(
			"client.PublishAuthResource.classLabel", "Class:" );
	public static final String s_securityToApplyTabTitle = WcmString
			.localize(
					"client.PublishAuthResource.securityToApplyTabTitle",
					"Security To Apply" );
	/**
	 * A one-element array, built the same way as the general tab directions, with its only part
	 * ending in two spaces like the general parts do.
	 */
	public static final String[] s_securityToApplyTabDirectionsLabel = new String[] { WcmString
			.localize(
					"client.PublishAuthResource.securityToApplyTabDirectionsLabelPart1",
					"Define the Publication Document security.  " ),
	};

	public static final String s_applySecurityUsingDestFolderLabel = WcmString
			.localize(
					"client.PublishAuthResource.applySecurityUsingDestFolderLabel",
					"Use the security of the destination folder" );

	public static final String s_applySecurityUsingSourceDocLabel = WcmString
			.localize(
					"client.PublishAuthResource.applySecurityUsingSourceDocLabel",
					"Use the security of the source document" );

	public static final String s_applySecurityUsingDefaultLabel = WcmString
			.localize(
					"client.PublishAuthResource.applySecurityUsingDefaultLabel",
					"Use default security" );

	public static final String s_applySecurityAsSpecifiedLabel = WcmString
			.localize(
					"client.PublishAuthResource.applySecurityAsSpecifiedLabel",
					"Specify security:" );

	public static final String s_applySecurityUsingSecurityPolicyLabel = WcmString
			.localize(
					"client.PublishAuthResource.applySecurityUsingSecurityPolicyLabel",
					"Apply security policy" );

	public static final String s_applySecurityUsingSecurityPermsLabel = WcmString
			.localize(
					"client.PublishAuthResource.applySecurityUsingSecurityPermsLabel",
					"Apply the following permissions" );

	/**
	 * The republish tab texts below cover two groups, options for a versionable document and for a
	 * non-versionable document, followed by the property, security and event-action choices for
	 * the new publication.
	 */
	public static final String s_republishInstructionsTabTitle = WcmString
			.localize(
					"client.PublishAuthResource.republishInstructionsTabTitle",
					"Republish Instructions" );
	public static final String s_republishInstructionsTabDirectionsLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishInstructionsTabDirectionsLabel",
					"Specify instructions to republish a Publication Document." );
	public static final String s_republishVersionableDocLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishVersionableDocLabel",
					"Republish a versionable document" );
	public static final String s_versionAndKeepLabel = WcmString
			.localize(
					"client.PublishAuthResource.versionAndKeepLabel",
					"Version the current publication document" );
	public static final String s_versionAndRemoveLabel = WcmString
			.localize(
					"client.PublishAuthResource.versionAndRemoveLabel",
					"Version and replace the current publication version" );
	public static final String s_republishEventNotificationLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishEventNotificationLabel",
					"Republish event notification" );

	/**
	 * Same English text as the non-versionable add options further down but under different keys,
	 * so the versionable and non-versionable wording can differ in translation.
	 */
	public static final String s_addAndKeepVersionLabel = WcmString
			.localize(
					"client.PublishAuthResource.addAndKeepVersionLabel",
					"Add a new publication document" );
	public static final String s_addAndRemoveVersionLabel = WcmString
			.localize(
					"client.PublishAuthResource.addAndRemoveVersionLabel",
					"Add a new publication document, replace the current document" );
	public static final String s_republishNonVersionableDocLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishNonVersionableDocLabel",
					"Republish a non-versionable document" );
	public static final String s_nonVersAddAndKeepLabel = WcmString
			.localize(
					"client.PublishAuthResource.nonVersAddAndKeepLabel",
					"Add a new publication document" );
	public static final String s_nonVersAddAndRemoveLabel = WcmString
			.localize(
					"client.PublishAuthResource.nonVersAddAndRemoveLabel",
					"Add a new publication document, replace the current document" );
	public static final String s_republishApplyPropsLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishApplyPropsLabel",
					"Properties of the new publication" );
	public static final String s_republishApplyPropsUsingDestDocLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishApplyPropsUsingDestDocLabel",
					"Use properties of the current publication document" );
	/**
	 * The quoted tab name repeats the English text of s_propertiesToApplyTabTitle, and the
	 * security and event-action labels below quote the security tab title and the general tab
	 * title the same way; changing a tab title means changing these texts too. The quotes are
	 * written doubled in the source text.
	 */
	public static final String s_republishApplyPropsUsingSameAsPublishLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishApplyPropsUsingSameAsPublishLabel",
					"Use properties defined under ''Properties To Apply''" );
	public static final String s_republishApplySecurityLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishApplySecurityLabel",
					"Security of the new publication" );
	public static final String s_republishApplySecurityUsingDestDocLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishApplySecurityUsingDestDocLabel",
					"Use security of the current publication document" );
	public static final String s_republishApplySecurityUsingSameAsPublishLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishApplySecurityUsingSameAsPublishLabel",
					"Use security defined under ''Security To Apply''" );
	public static final String s_republishEventActionSameAsPublishLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishEventActionSameAsPublishLabel",
					"Use the event action specified under ''Publish Instructions''" );
	public static final String s_republishEventActionNoneLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishEventActionNoneLabel",
					"None" );
	public static final String s_republishEventActionLabel = WcmString
			.localize(
					"client.PublishAuthResource.republishEventActionLabel",
					"Specify the republish event action:" );
	public static final String s_optionSettingsLabel = WcmString
			.localize(
					"client.PublishAuthResource.optionSettingsLabel",
					"Optional Settings" );

	public static final String s_aboutPublishAuth = WcmString.localize(
			"client.PublishAuthResource.aboutPublishAuth",
			"About Publishing Designer" );

	public static final String s_checkinTemplateTitle = WcmString
			.localize( "client.PublishAuthResource.checkinTemplateTitle",
					"Check in the template" );

	public static final String s_addTemplateTitle = WcmString.localize(
			"client.PublishAuthResource.addTemplateTitle",
			"Add a new template" );

	public static final String s_openTemplateTitle = WcmString.localize(
			"client.PublishAuthResource.openTemplateTitle",
			"Open Publish Template" );

	public static final String s_askDiscardChanges = WcmString
			.localize( "client.PublishAuthResource.askDiscardChanges",
					"Your template is incomplete. \nDo you want to discard your changes?" );

	public static final String s_askSaveChanges = WcmString.localize(
			"client.PublishAuthResource.askSaveChanges",
			"Do you want to save your changes?" );

	public static final String s_askCancelCheckout = WcmString.localize(
			"client.PublishAuthResource.askCancelCheckout",
			"The template you have open is checked out.  Do you want to cancel the checkout?" );

	public static final String s_chooseLocationTitle = WcmString.localize(
			"client.PublishAuthResource.chooseLocationTitle",
			"Select Destination Folder" );

	public static final String s_selectLibraryTitle = WcmString.localize(
			"client.PublishAuthResource.selectLibraryTitle",
			"Select Object Store" );
	public static final String s_askChangeLibraryLocation = WcmString
			.localize(
					"client.PublishAuthResource.askChangeLibraryLocation",
					"Changing the Object Store will reset many options to their default state.  Do you want to continue?" );

	public static final String s_chooseStyleTemplateTitle = WcmString
			.localize(
					"client.PublishAuthResource.chooseStyleTemplateTitle",
					"Choose Style Template" );

	public static final String s_chooseEventActionTitle = WcmString
			.localize(
					"client.PublishAuthResource.chooseEventActionTitle",
					"Choose Event Action" );

	public static final String s_noStyleTemplatesMsg = WcmString
			.localize(
					"client.PublishAuthResource.noStyleTemplatesMsg",
					"There are no Style Templates stored in the Object Store" );

	public static final String s_noEventActionsMsg = WcmString
			.localize(
					"client.PublishAuthResource.noEventActionsMsg",
					"There are no Event Actions stored in the Object Store" );

	public static final String s_deleteStr = WcmString.localize(
			"client.PublishAuthResource.deleteStr", "Delete" );

	public static final String s_deleteTemplateTitle = WcmString.localize(
			"client.PublishAuthResource.deleteTemplateTitle",
			"Delete a Publish Template" );

	/**
	 * The key ends in s_assumeCheckout rather than the field name, and the next two keys also
	 * carry the s_ prefix, so translations must use these keys as written.
	 */
	public static final String s_assumeCheckoutMsg = WcmString
			.localize(
					"client.PublishAuthResource.s_assumeCheckout",
					"You have sufficient permissions to assume the checkout.  Do you want to assume the checkout?" );

	/**
	 * WcmAskCheckinCancelCheckoutDialog shows this text when it is built for a modified template,
	 * and the next constant when the template is unmodified.
	 */
	public static final String s_askCheckInOutModified = WcmString
			.localize(
					"client.PublishAuthResource.s_askCheckInOutModified",
					"Your template is currently checked out and modified." );

	public static final String s_askCheckInOutNotModified = WcmString
			.localize(
					"client.PublishAuthResource.s_askCheckInOutNotModified",
					"Your template is currently checked out." );

	public static final String allInputFormatsString = WcmString
			.localize( "client.ChooseStyleTemplateDialog.allInputFormatsString",
					"[all]" );
	/**
	 * PublishAuthUtil removes the separator after the last format by deleting a single character,
	 * so this text is expected to stay one character long.
	 */
	public static final String commaString = WcmString.localize(
			"client.ChooseStyleTemplateDialog.commaString", "," );
	public static final String s_loggingOnStr = WcmString.localize(
			"client.PublishAuthResource.loggingOnStr", "Logging on..." );
	public static final String s_loadingStyleTemplatesMsg = WcmString
			.localize(
					"client.PublishAuthResource.loadingStyleTemplatesMsg",
					"Loading Style Templates..." );
	public static final String s_loadingEventActionsMsg = WcmString
			.localize(
					"client.PublishAuthResource.loadingEventActionsMsg",
					"Loading Event Actions..." );
	public static final String s_loadingLibsMsg = WcmString.localize(
			"client.PublishAuthResource.loadingLibsMsg",
			"Loading Object Stores..." );
	public static final String s_errorNoClassSelected = WcmString
			.localize(
					"client.PublishAuthResource.errorNoClassSelected",
					"You must select a class and properties" );
	public static final String s_errorNoSecurityPolicySelected = WcmString
			.localize(
					"client.PublishAuthResource.errorNoSecurityPolicySelected",
					"You must select a security policy" );
	public static final String s_errorSecuritySelected = WcmString
			.localize(
					"client.PublishAuthResource.errorSecuritySelected",
					"You must select a security policy, or specify direct permissions or both" );
	/**
	 * Built from three literals joined with +, each ending in a newline; as a constant expression
	 * it is still one argument under one key.
	 */
	public static final String s_errorSecurityMismatched = WcmString
			.localize(
					"client.PublishAuthResource.errorSecurityMismatched",
					"You have selected a security policy where \"Preserve Direct ACEs\" is not selected. \n"
							+ "This will cause the direct permissions that you specified to be removed from the publication document.  \n"
							+ "For more details see Help for Publishing Designer Security.\n" );
	/**
	 * From here the error texts are WcmString objects whose {0} slot takes the error text or the
	 * name that the message refers to.
	 */
	public static final WcmString s_errorPropsInvalid = new WcmString(
			"client.PublishAuthResource.errorPropsInvalid",
			"One or more properties are invalid.  The error is: {0}" );
	public static final WcmString s_errorCheckin = new WcmString(
			"client.PublishAuthResource.errorCheckin",
			"Failure checking in the template.  The error is: {0}" );
	public static final WcmString s_errorAdd = new WcmString(
			"client.PublishAuthResource.errorAdd",
			"Failure adding the template.  The error is: {0}" );
	public static final WcmString s_errorCancelCheckout = new WcmString(
			"client.PublishAuthResource.errorCancelCheckout",
			"Failure to cancel the checkout on the template.  The error is: {0}" );
	public static final WcmString s_errorOpen = new WcmString(
			"client.PublishAuthResource.errorOpen",
			"Failure opening the template.  The error is: {0}" );
	public static final WcmString s_errorLoadStyleTemplates = new WcmString(
			"client.PublishAuthResource.errorLoadStyleTemplates",
			"Failure retrieving Style Templates.  The returned error is: {0}" );
	/**
	 * The {0} slot holds the object store name, for example giving The object store X is invalid.
	 */
	public static final WcmString s_errorInvalidLibraryChosen = new WcmString(
			"client.PublishAuthResource.errorInvalidLibraryChosen",
			"The object store {0} is invalid.  Please choose another." );
	public static final WcmString s_errorNoBrowsePermission = new WcmString(
			"client.PublishAuthResource.errorNoBrowsePermission",
			"You have no permissions to browse {0}" );
	/**
	 * The {0} slot is a character count; for a limit of 255 the message reads less than 255
	 * characters.
	 */
	public static final WcmString s_errorPublishTemplateDescriptionTooLong = new WcmString(
			"client.PublishAuthResource.errorPublishTemplateDescriptionTooLong",
			"The Publish Template Description is too long.  Please shorten it to less than {0} characters." );
	/**
	 * These mnemonics go through new WcmString(...).toString() instead of localize but end up
	 * stored as String like the other mnemonics; their letters match letters of the Select... and
	 * Browse... captions.
	 */
	public static final String s_selectMonic = new WcmString(
			"client.PublishAuthResource.s_selectMonic", "S" ).toString();
	public static final String s_selectMonic2 = new WcmString(
			"client.PublishAuthResource.s_selectMonic2", "e" ).toString();
	public static final String s_browseMonic = new WcmString(
			"client.PublishAuthResource.s_browseMonic", "B" ).toString();
}
