package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static com.fentanix.wcm.toolkit.server.WebAppServer.opener;
import static com.fentanix.wcm.toolkit.server.WebAppServer.popup;
import static com.fentanix.wcm.toolkit.server.WebAppServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Forms as a new user meets them, as administrator in OS1: a form template with the fields
 * Customer and Amount, filled in under a document policy that files the form data into a folder
 * through an entry template, the Customer mapped to the document title; and a workflow policy on the
 * two-step workflow of workflows/DocumentReview.xml, launched from the form, whose step author works.
 */
public class FormsPagesTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	private static final String NS = "http://fentanix.com/namespaces/wcm/apps/1.0";

	private static final String TEMPLATE = "<formtemplate><workpage name='order' displayname='Order'>"
		+ "<cell name='Customer' displayname='Customer' datatype='Text' entrytype='Required'/>"
		+ "<cell name='Amount' displayname='Amount' datatype='Number'/></workpage></formtemplate>";

	private final Client admin = server.signedIn("administrator", "admin123");

	/** The entry templates' Select Folder instruction: "1" has the entry wizard open to add the form data. */
	private String selectFolder = "0";

	@Test
	public void documentPolicyDesignedInTheWizardIsSavedInTheChosenFolder() throws Exception
	{
		ObjectStore os = os();
		Folder forms = WebTestSupport.folder(os, "/Quote Forms");
		add(os, "WebFormTemplate", "Quote form", TEMPLATE, "application/x-filenet-itxformtemplate", null).file(forms, false);
		entryTemplate(os, WebTestSupport.folder(os, "/Quotes")).file(forms, false);

		Response author = admin.follow(admin.get("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1"));
		Matcher wizard = Pattern.compile("createNewWindow\\('([^']*DocumentManager.jsp[^']*)'").matcher(author.body);
		assertTrue(author.body, wizard.find());
		Response page = choose(admin.follow(admin.get(wizard.group(1))), "WcmSelectObject.jsp", "Quote Forms", "Quote form");
		page = choose(admin.go(page, "SelectPanel&eventParam1=0&eventParam2=1"), "SelectEntryTemplate.jsp", "Quote Forms", "Quotes data");
		page = admin.go(page, "SelectPanel&eventParam1=1&eventParam2=2");
		page = admin.go(admin.open(link(page.body, "Customer")), "Continue", "propertyInfo=0", "direction=inout");
		assertTrue(page.body, text(page.body).contains("Document Title"));
		page = admin.go(page, "SelectPanel&eventParam1=2&eventParam2=3");
		page = admin.open(link(admin.paged(admin.open(link(page.body, "Object Store One")), "Quote Forms").body, "Quote Forms"));
		admin.go(admin.go(page, "SelectPanel&eventParam1=3&eventParam2=4"), "Finish", "DocumentTitle=Quote policy");

		Document policy = null;
		for (int i = 0; i < forms.getContainees().size(); i++)
			if ("Quote policy".equals(((Document) forms.getContainees().get(i)).getPropertyStringValue("DocumentTitle")))
				policy = (Document) forms.getContainees().get(i);
		assertEquals("application/x-filenet-documentpolicy", policy.getPropertyStringValue("MimeType"));
		String xml = new String(policy.getContent().readAllBytes(), "UTF-8");
		assertTrue(xml, xml.matches("(?s).*<entrymap>.*Customer.*DocumentTitle.*inout.*</entrymap>.*"));
	}

	@Test
	public void filledInFormIsSavedAsFormDataInThePolicysFolder() throws Exception
	{
		Folder folder = WebTestSupport.folder(os(), "/Customer Orders");
		Response form = open("Order policy", documentPolicyThroughWizard("Order Forms", "Customer Orders", "Order", null));
		assertTrue(form.body, form.body.contains("data-cell=\"Customer\""));
		Response saved = press(admin, form, "save", "Acme", "250");
		assertFalse(saved.body, saved.body.contains("ExceptionPage.jsp"));
		assertEquals(1, folder.getContainees().size());
		Document data = (Document) folder.getContainees().get(0);
		assertEquals("Acme", data.getPropertyStringValue("DocumentTitle"));

		Response reopened = open("Acme", folder);
		assertTrue(reopened.body, reopened.body.contains("value=\"Acme\"") && reopened.body.contains("value=\"250\""));
	}

	@Test
	public void customerLongerThanTheTitleAllowsIsReportedAndNothingIsSaved() throws Exception
	{
		Folder folder = WebTestSupport.folder(os(), "/Customer Invoices");
		Folder forms = documentPolicyThroughWizard("Invoice Forms", "Customer Invoices", "Invoice", null);
		Response page = press(admin, open("Invoice policy", forms), "save", "A customer whose name is longer than sixty-four characters, the title's limit", "10");
		Matcher message = Pattern.compile("createWindowEx\\('([^']*ExceptionPage.jsp[^']*)'").matcher(page.body);
		assertTrue(page.body, message.find());
		assertTrue(admin.get(message.group(1)).body.contains("is longer than the mapped property maximum length of 64."));
		assertEquals(0, folder.getContainees().size());
	}

	@Test
	public void displaySettingsOfTheWizardGiveTheFormABannerRegion() throws Exception
	{
		ObjectStore os = os();
		Folder forms = WebTestSupport.folder(os, "/Permit Forms");
		add(os, "WebFormTemplate", "Permit form", TEMPLATE, "application/x-filenet-itxformtemplate", null).file(forms, false);
		entryTemplate(os, WebTestSupport.folder(os, "/Permits")).file(forms, false);

		Matcher wizard = Pattern.compile("createNewWindow\\('([^']*DocumentManager.jsp[^']*)'")
			.matcher(admin.follow(admin.get("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1")).body);
		assertTrue(wizard.find());
		Response page = choose(admin.follow(admin.get(wizard.group(1))), "WcmSelectObject.jsp", "Permit Forms", "Permit form");
		page = admin.go(admin.go(page, "SelectPanel&eventParam1=0&eventParam2=1"), "SelectPanel&eventParam1=1&eventParam2=0");
		// Display Settings, its Region Settings: the default regions, the banner 90 high
		Response settings = admin.open(popup(page.body, "DocumentFormSettings.jsp"));
		Response layout = admin.open(popup(admin.go(settings, "RegionSettings").body, "PolicyLayoutProperties.jsp"));
		layout = admin.open(link(layout.body, "Configure Default Regions"));
		admin.go(layout, "Continue", "banner.height=90");
		admin.go(settings, "Continue");
		page = choose(admin.go(page, "SelectPanel&eventParam1=0&eventParam2=1"), "SelectEntryTemplate.jsp", "Permit Forms", "Permits data");
		page = admin.go(admin.go(page, "SelectPanel&eventParam1=1&eventParam2=2"), "SelectPanel&eventParam1=2&eventParam2=3");
		page = admin.open(link(admin.paged(admin.open(link(page.body, "Object Store One")), "Permit Forms").body, "Permit Forms"));
		admin.go(admin.go(page, "SelectPanel&eventParam1=3&eventParam2=4"), "Finish", "DocumentTitle=Permit policy");

		// the form opens in its regions: the banner above the form
		Response regions = open("Permit policy", forms);
		Matcher banner = Pattern.compile("<iframe name='banner' src='([^']*)' frameborder='0' height='90'").matcher(regions.body);
		assertTrue(regions.body, banner.find());
		assertTrue(admin.open(banner.group(1)).body.contains("Administrator"));
		assertTrue(admin.open(WebAppServer.match(regions.body, "<iframe name='form' src='([^']*)'").replace("&amp;", "&")).body.contains("data-cell=\"Customer\""));
		// the form's frame takes the rest of the window
		assertTrue(regions.body, regions.body.contains("iframe[name='form'] { height: calc(100vh - 90px - 16px); }"));
	}

	@Test
	public void stepFormReloadedAfterAttachmentsIsShownAndCompletesOnceADocumentIsAssigned() throws Exception
	{
		ObjectStore os = os();
		Folder forms = workflowPolicyThroughWizard("Loan Requests", "Loans", "Loan Review");
		WebAppServer.document("Loan guide", "guide.txt", "text/plain", "the guide").file(forms, false);
		press(admin, open("Request policy", forms), "launch", "Initech", "20");
		Document data = (Document) WebTestSupport.folder(os, "/Loan Requests/Loans").getContainees().get(0);
		Permissions permissions = data.getPermissions();
		permissions.add(ObjectFactory.getPermission(Permission.LEVEL_MAJOR_VERSION_DOCUMENT, Permission.TYPE_ALLOW, "ContentUsers", 2001));
		data.setPermissions(permissions);

		Client author = server.signedIn("author", "author123");
		Response opened = press(author, task(author, "Loan Review"), "attachments", "Initech Ltd", "25");
		// the form window reloads with the typed values while the attachments open beside it
		Response step = author.open(WebAppServer.match(opened.body, "window.location='([^']*)'"));
		assertTrue(step.body, step.body.contains("value=\"Initech Ltd\"") && step.body.contains("value=\"25\""));
		Response attachments = author.open(popup(opened.body, "FormAttachments.jsp"));
		Response list = author.open(link(author.open(popup(author.open(link(attachments.body, "Assign")).body, "WcmSelectObject.jsp")).body, "Object Store One"));
		attachments = author.open(opener(author.open(link(author.open(link(author.paged(list, "Loan Requests").body, "Loan Requests")).body, "Loan guide")).body));
		assertTrue(attachments.body, text(attachments.body).contains("Loan guide"));
		author.click(attachments, "Accept");
		assertFalse(press(author, step, "complete", "Initech", "20").body.contains("ExceptionPage.jsp"));
		assertFalse(author.follow(author.get("/Tasks.jsp?eventName=SelectTab&nodeId=tasks_0")).body.contains(">Loan Review</a>"));
	}

	@Test
	public void formReloadedAfterARefusedValueStillShowsTheTypedValues() throws Exception
	{
		Folder forms = documentPolicyThroughWizard("Receipt Forms", "Customer Receipts", "Receipt", "90");
		Response form = admin.open(WebAppServer.match(open("Receipt policy", forms).body, "<iframe name='form' src='([^']*)'").replace("&amp;", "&"));

		String customer = "A customer whose name is longer than sixty-four characters, the title limit";
		// the form frame opens the warning and reloads itself
		Response reloaded = reloadBesidePopup(press(admin, form, "save", customer, "10"), "ExceptionPage.jsp");
		assertTrue(reloaded.body, reloaded.body.contains("value=\"" + customer + "\"") && reloaded.body.contains("value=\"10\""));
	}

	@Test
	public void formShowsTheTypedValuesAgainWhenItsEntryWizardIsCanceled() throws Exception
	{
		selectFolder = "1";
		Folder forms = documentPolicyThroughWizard("Refund Forms", "Customer Refunds", "Refund", null);
		Response wizard = admin.open(popup(press(admin, open("Refund policy", forms), "save", "Hooli", "15").body, "WcmEntryWizard.jsp"));
		Response closed = admin.click(wizard, "Cancel");
		// the browser sends the closing wizard's address as the Referer of the form's page
		Response form = admin.openFrom(closed, opener(closed.body));
		assertTrue(form.body, form.body.contains("value=\"Hooli\"") && form.body.contains("value=\"15\""));
		assertEquals(0, WebTestSupport.folder(os(), "/Customer Refunds").getContainees().size());
	}

	@Test
	public void stepFormShowsTheTypedValuesAgainWhenItsEntryWizardIsCanceled() throws Exception
	{
		ObjectStore os = os();
		Response page = mapped("Audit Requests", "Audits", "Audit Review");
		// the review step on a form template of its own, its data added through the entry wizard
		Folder forms = WebTestSupport.folder(os, "/Audit Requests");
		add(os, "WebFormTemplate", "Review form", TEMPLATE, "application/x-filenet-itxformtemplate", null).file(forms, false);
		selectFolder = "1";
		entryTemplate(os, WebTestSupport.folder(os, "/Audit Requests/Reviews")).file(forms, false);
		page = stepMap(admin.go(page, "DefineStepMaps", "selectCheckBox=" + WebAppServer.match(page.body, "value=\"([^\"]*Review[^\"]*)\" name=\"selectCheckBox\"")), "Audit Requests", "Review form", "Reviews");
		press(admin, open("Request policy", finish(page, "Audit Requests")), "launch", "Hooli", "15");

		Client author = server.signedIn("author", "author123");
		Response wizard = author.open(popup(press(author, task(author, "Audit Review"), "save", "Hooli Ltd", "20").body, "WcmEntryWizard.jsp"));
		Response closed = author.click(wizard, "Cancel");
		// the browser sends the closing wizard's address as the Referer of the step form's page
		Response form = author.openFrom(closed, opener(closed.body));
		assertTrue(form.body, form.body.contains("value=\"Hooli Ltd\"") && form.body.contains("value=\"20\""));
		// and its Complete opens the entry wizard again
		assertTrue(popup(press(author, form, "complete", "Hooli Ltd", "20").body, "WcmEntryWizard.jsp").contains("op=StartWizard"));
	}

	@Test
	public void launchFormReloadedAfterARefusedValueStillShowsTheTypedValues() throws Exception
	{
		Folder forms = workflowPolicyThroughWizard("Bonus Requests", "Bonuses", "Bonus Review");
		String customer = "A customer whose name is longer than sixty-four characters, the title limit";
		// the launch form opens the warning and reloads itself
		Response reloaded = reloadBesidePopup(press(admin, open("Request policy", forms), "launch", customer, "15"), "ExceptionPage.jsp");
		assertTrue(reloaded.body, reloaded.body.contains("value=\"" + customer + "\"") && reloaded.body.contains("value=\"15\""));
	}

	@Test
	public void launchFormReloadedAfterAttachmentsKeepsTheTypedValues() throws Exception
	{
		Folder forms = workflowPolicyThroughWizard("Grant Requests", "Grants", "Grant Review");
		// the launch form opens the attachments and reloads itself
		Response reloaded = reloadBesidePopup(press(admin, open("Request policy", forms), "attachments", "Hooli", "35"), "FormAttachments.jsp");
		assertTrue(reloaded.body, reloaded.body.contains("value=\"Hooli\"") && reloaded.body.contains("value=\"35\""));
	}

	@Test
	public void stepFormReloadedAfterARefusedValueStillShowsTheTypedValues() throws Exception
	{
		ObjectStore os = os();
		Folder forms = workflowPolicyThroughWizard("Credit Requests", "Credits", "Credit Review");
		press(admin, open("Request policy", forms), "launch", "Umbrella", "30");
		Document data = (Document) WebTestSupport.folder(os, "/Credit Requests/Credits").getContainees().get(0);
		Permissions permissions = data.getPermissions();
		permissions.add(ObjectFactory.getPermission(Permission.LEVEL_MAJOR_VERSION_DOCUMENT, Permission.TYPE_ALLOW, "ContentUsers", 2001));
		data.setPermissions(permissions);

		Client author = server.signedIn("author", "author123");
		String customer = "A customer whose name is longer than sixty-four characters, the title limit";
		Response page = press(author, task(author, "Credit Review"), "complete", customer, "40");
		// the page opens the warning and reloads the step form
		assertTrue(author.get(popup(page.body, "ExceptionPage.jsp")).body.contains("is longer than the mapped property maximum length of 64."));
		Response reloaded = author.open(WebAppServer.match(page.body, "window.location='([^']*)'"));
		assertTrue(reloaded.body, reloaded.body.contains("value=\"" + customer + "\"") && reloaded.body.contains("value=\"40\""));
	}

	@Test
	public void attachmentSettingsOfAStepMapAreKeptInThePolicy() throws Exception
	{
		Response page = mapped("Expense Requests", "Expenses", "Expense Review");
		// Display Settings of the review step, its Attachment Settings, the commands of the attachment Document
		Response display = admin.open(popup(admin.go(page, "DisplaySettings", "selectCheckBox=" + WebAppServer.match(page.body, "value=\"([^\"]*Review[^\"]*)\" name=\"selectCheckBox\"")).body, "StepFormInfo.jsp"));
		Response settings = admin.open(popup(admin.go(display, "AttachmentSettings").body, "AttachmentSettings.jsp"));
		Response commands = admin.open(popup(admin.open(link(settings.body, "Configure")).body, "AttachmentCommands.jsp"));
		// the form offers Replace Using Template on it, named Replace; the settings page shows it
		settings = admin.open(opener(admin.go(commands, "Continue", "select_ReplaceUsingTemplate=ON", "alias_ReplaceUsingTemplate=Replace").body));
		assertTrue(settings.body, text(settings.body).contains("Replace Using Template"));
		display = admin.open(opener(admin.click(settings, "Continue").body));
		assertTrue(display.body, text(display.body).contains("Attachment Settings (modified)"));
		// the saved policy keeps the command
		Folder forms = finish(admin.open(opener(admin.go(display, "Continue").body)), "Expense Requests");
		String xml = policyXml(forms);
		assertTrue(xml, xml.matches("(?s).*<attachment><name>Document</name>.*<command><name>ReplaceUsingTemplate</name><alias>Replace</alias></command>.*"));
	}

	@Test
	public void stepMapsDefinedASecondTimeShowTheEntryTemplateAndThePolicyKeepsTheStepsMaps() throws Exception
	{
		Response page = mapped("Lease Requests", "Leases", "Lease Review");
		// Define Step Maps again on the review step, through to its entry template page: the one chosen the first time
		Response step = admin.open(popup(admin.go(page, "DefineStepMaps", "selectCheckBox=" + WebAppServer.match(page.body, "value=\"([^\"]*Review[^\"]*)\" name=\"selectCheckBox\"")).body, "StepManager.jsp"));
		step = admin.go(admin.go(step, "SelectPanel&eventParam1=0&eventParam2=1"), "SelectPanel&eventParam1=1&eventParam2=2");
		assertTrue(step.body, text(step.body).contains("Leases data"));
		// Finish, and the saved policy keeps the step's maps
		Folder forms = finish(admin.open(opener(admin.go(step, "Finish").body)), "Lease Requests");
		String xml = policyXml(forms);
		assertTrue(xml, xml.matches("(?s).*<step><name>Review</name>(?:(?!</step>).)*<parameter><name>Comment</name>.*")
			&& xml.matches("(?s).*<step><name>Review</name>(?:(?!</step>).)*<objectpolicy><index>0</index>.*<index>0</index><object><entrytemplate>.*<name>Leases data</name>.*<symname>DocumentTitle</symname>.*"));
	}

	@Test
	public void attachmentsPageNamesTheAssignCommandByTheAliasOfThePolicy() throws Exception
	{
		Response page = mapped("Claim Requests", "Claims", "Claim Review");
		// Attachment Settings of the launch step: the attachment Document's Assign command named Attach evidence
		Response display = admin.open(popup(admin.go(page, "DisplaySettings", "selectCheckBox=" + WebAppServer.match(page.body, "value=\"([^\"]*Launch[^\"]*)\" name=\"selectCheckBox\"")).body, "StepFormInfo.jsp"));
		Response settings = admin.open(popup(admin.go(display, "AttachmentSettings").body, "AttachmentSettings.jsp"));
		Response commands = admin.open(popup(admin.open(link(settings.body, "Configure")).body, "AttachmentCommands.jsp"));
		settings = admin.open(opener(admin.go(commands, "Continue", "alias_Assign=Attach evidence").body));
		display = admin.open(opener(admin.click(settings, "Continue").body));
		Folder forms = finish(admin.open(opener(admin.go(display, "Continue").body)), "Claim Requests");
		// the launch form's Attachments page names the command so
		Response attachments = admin.open(popup(press(admin, open("Request policy", forms), "attachments", "Hooli", "35").body, "FormAttachments.jsp"));
		assertTrue(attachments.body, text(attachments.body).contains("Attach evidence"));
	}

	@Test
	public void stepRegionSettingsOpenAndKeepARegionAfterADocumentFormInTheSameSession() throws Exception
	{
		WebTestSupport.folder(os(), "/Travel Requests"); // there before the session lists the object store
		open("Visa policy", documentPolicyThroughWizard("Visa Forms", "Visas", "Visa", null));
		// then, in the same session, the Region Settings of the review step's Display Settings
		Response page = mapped("Travel Requests", "Travels", "Travel Review");
		Response display = admin.open(popup(admin.go(page, "DisplaySettings", "selectCheckBox=" + WebAppServer.match(page.body, "value=\"([^\"]*Review[^\"]*)\" name=\"selectCheckBox\"")).body, "StepFormInfo.jsp"));
		Response layout = admin.open(popup(admin.go(display, "RegionSettings").body, "PolicyLayoutProperties.jsp"));
		display = admin.open(opener(admin.go(admin.open(link(layout.body, "Configure Default Regions")), "Continue", "banner.height=120").body));
		assertTrue(display.body, text(display.body).contains("Region Settings (modified)"));
	}

	@Test
	public void workflowPolicyLaunchedFromTheFormOpensTheReviewersStepWithItsValuesAndKeepsTheChange() throws Exception
	{
		ObjectStore os = os();
		Folder forms = workflowPolicyThroughWizard("Advance Requests", "Advances", "Request Review");
		Folder requests = WebTestSupport.folder(os, "/Advance Requests/Advances");

		press(admin, open("Request policy", forms), "launch", "Globex", "75");
		Document data = (Document) requests.getContainees().get(0);
		Permissions permissions = data.getPermissions();
		permissions.add(ObjectFactory.getPermission(Permission.LEVEL_MAJOR_VERSION_DOCUMENT, Permission.TYPE_ALLOW, "ContentUsers", 2001));
		data.setPermissions(permissions);

		Client author = server.signedIn("author", "author123");
		Response step = task(author, "Request Review");
		assertTrue(step.body, step.body.contains("value=\"Globex\"") && step.body.contains("value=\"75\""));
		press(author, step, "complete", "Globex Corp", "80");
		data = (Document) os.getObject(1, data.getVersionSeries().getCurrentVersion().getId());
		assertEquals("Globex Corp", data.getPropertyStringValue("DocumentTitle"));
		assertTrue(new String(data.getContent().readAllBytes(), "UTF-8").contains("<value>80</value>"));
		assertFalse(author.follow(author.get("/Tasks.jsp?eventName=SelectTab&nodeId=tasks_0")).body.contains(">Request Review</a>"));
	}

	@Test
	public void startWorkflowOfAFormWorkflowDefinitionOpensItsPolicysLaunchFormWhichLaunches() throws Exception
	{
		workflowPolicyThroughWizard("Supply Requests", "Supplies", "Supply Review");
		Response launch = admin.open(admin.action(admin.openFolder("Supply Requests"), "Supply Review", "launch"));
		press(admin, admin.open(link(launch.body, "Supply Review")), "launch", "Initech", "30");
		Document data = (Document) WebTestSupport.folder(os(), "/Supply Requests/Supplies").getContainees().get(0);
		assertEquals("Initech", data.getPropertyStringValue("DocumentTitle"));
	}

	@Test
	public void stepFormsOfTwoTasksOpenedFromTheInboxEachSaveIntoTheirOwnTask() throws Exception
	{
		ObjectStore os = os();
		Folder forms = workflowPolicyThroughWizard("Repair Requests", "Repairs", "Repair Review");
		press(admin, open("Request policy", forms), "launch", "Acme", "10");
		press(admin, open("Request policy", forms), "launch", "Globex", "20");
		java.util.Map<String, Document> data = new java.util.HashMap<String, Document>();
		for (Object o : WebTestSupport.folder(os, "/Repair Requests/Repairs").getContainees())
		{
			Document d = (Document) o;
			Permissions permissions = d.getPermissions();
			permissions.add(ObjectFactory.getPermission(Permission.LEVEL_MAJOR_VERSION_DOCUMENT, Permission.TYPE_ALLOW, "ContentUsers", 2001));
			d.setPermissions(permissions);
			data.put(d.getPropertyStringValue("DocumentTitle"), d);
		}

		// the two tasks' step forms opened from the inbox's links, one after the other; Save in the first
		Client author = server.signedIn("author", "author123");
		java.util.List<String> tasks = WebAppServer.links(author.follow(author.get("/Tasks.jsp?eventName=SelectTab&nodeId=tasks_0")).body, "Repair Review");
		Response first = author.open(tasks.get(0));
		author.open(tasks.get(1));
		String mine = first.body.contains("value=\"Acme\"") ? "Acme" : "Globex", other = mine.equals("Acme") ? "Globex" : "Acme";
		press(author, first, "save", mine + " Ltd", "15");
		// the first task's form data takes the values, the second's keeps its own
		Document saved = (Document) os.getObject(1, data.get(mine).getVersionSeries().getCurrentVersion().getId());
		Document kept = (Document) os.getObject(1, data.get(other).getVersionSeries().getCurrentVersion().getId());
		assertEquals(mine + " Ltd", saved.getPropertyStringValue("DocumentTitle"));
		assertTrue(new String(saved.getContent().readAllBytes(), "UTF-8").contains("<value>15</value>"));
		assertEquals(other, kept.getPropertyStringValue("DocumentTitle"));
	}

	@Test
	public void formDataOfTwoDocumentsOpenedFromBrowseEachSaveIntoTheirOwnDocument() throws Exception
	{
		ObjectStore os = os();
		Folder folder = WebTestSupport.folder(os, "/Kilns");
		Folder forms = documentPolicyThroughWizard("Kiln Forms", "Kilns", "Kiln", null);
		press(admin, open("Kiln policy", forms), "save", "Kiln A", "12");
		press(admin, open("Kiln policy", forms), "save", "Kiln B", "18");
		// the two documents' forms opened from their rows in Browse, one after the other; Save in the first
		Response first = open("Kiln A", folder);
		open("Kiln B", folder);
		press(admin, first, "save", "Kiln A", "13");
		// the first document takes the value, the second keeps its own name and value
		java.util.Map<String, String> current = new java.util.HashMap<String, String>();
		for (Object o : folder.getContainees())
		{
			Document d = (Document) os.getObject(1, ((Document) o).getVersionSeries().getCurrentVersion().getId());
			current.put(d.getPropertyStringValue("DocumentTitle"), new String(d.getContent().readAllBytes(), "UTF-8"));
		}
		assertEquals(current.keySet().toString(), 2, current.size());
		assertTrue(current.get("Kiln A"), current.get("Kiln A").contains("<value>13</value>"));
		assertTrue(current.get("Kiln B"), current.get("Kiln B").contains("<value>18</value>"));
	}

	@Test
	public void formTemplateWithTwoPoliciesOpensSelectFormPolicyWhereTheChosenDocumentPolicySaves() throws Exception
	{
		Folder forms = workflowPolicyThroughWizard("Survey Requests", "Surveys", "Survey Review");
		// a document policy "Survey policy" on the same form template, designed in the DocumentManager wizard
		Response page = choose(admin.open(popup(admin.follow(admin.get("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1")).body, "DocumentManager.jsp")), "WcmSelectObject.jsp", "Survey Requests", "Request form");
		documentPolicyPanels(page, "Survey Requests", "Surveys data", "Survey policy");

		// the template's row opens Select Form Policy with both policies; the document policy's form saves its form data
		Response select = open("Request form", forms);
		assertTrue(select.body, text(select.body).contains("Select Form Policy") && text(select.body).contains("Request policy"));
		press(admin, admin.open(link(select.body, "Survey policy")), "save", "Acme", "40");
		assertEquals("Acme", ((Document) WebTestSupport.folder(os(), "/Survey Requests/Surveys").getContainees().get(0)).getPropertyStringValue("DocumentTitle"));
	}

	/**
	 * A workflow policy "Request policy" on the two-step workflow, designed in the WorkflowManager wizard and filed
	 * in the folder, its form template "Request form" and its form data filed in the folder's subfolder: the forms folder.
	 */
	private Folder workflowPolicyThroughWizard(String folder, String dataFolder, String name) throws Exception
	{
		return finish(mapped(folder, dataFolder, name), folder);
	}

	@Test
	public void policyMovedToTheEntryTemplatesVersionWithAReadOnlyTitleMapsTheCustomerInAndKeepsItsType() throws Exception
	{
		Folder forms = documentPolicyThroughWizard("Lease Forms", "Leases", "Lease", null);
		Document policy = null, entryTemplate = null;
		for (Object o : forms.getContainees())
			if ("Lease policy".equals(((Document) o).getPropertyStringValue("DocumentTitle")))
				policy = (Document) o;
			else if ("Leases data".equals(((Document) o).getPropertyStringValue("DocumentTitle")))
				entryTemplate = (Document) o;
		// a new version of the entry template, its title read-only
		String xml = new String(entryTemplate.getContent().readAllBytes(), "UTF-8").replace("<isreadonly>0</isreadonly>", "<isreadonly>1</isreadonly>");
		Document reservation = entryTemplate.checkout();
		TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		content.setMimeType("application/x-filenet-formdataentrytemplate");
		reservation.setContent(content, false, false);
		reservation.checkin(false, true);

		// Modify the policy: its entry template moved to the current version, then Finish
		Response page = admin.open("/wizards/DocumentManager.jsp?op=StartWizard&mode=MODIFY&objectStoreName=OS1&id=" + policy.getId()
			+ "&vsId=" + policy.getVersionSeries().getId() + "&objectType=document&mimeType=application/x-filenet-documentpolicy&windowIdMode=CREATE_POPUP");
		page = admin.open(link(admin.go(page, "SelectPanel&eventParam1=0&eventParam2=1").body, "Select Current"));
		page = admin.go(admin.go(page, "SelectPanel&eventParam1=1&eventParam2=2"), "SelectPanel&eventParam1=2&eventParam2=3");
		admin.go(page, "Finish");
		String saved = new String(((com.fentanix.wcm.api.VersionSeries) os().getObject(1140, policy.getVersionSeries().getId())).getCurrentVersion().getContent().readAllBytes(), "UTF-8");
		assertTrue(saved, saved.matches("(?s).*<type>Text</type>.*<direction>in</direction>.*"));
	}

	@Test
	public void formTemplatesNewVersionChosenBeforeAnEntryTemplateIsTakenByThePolicy() throws Exception
	{
		ObjectStore os = os();
		Folder forms = WebTestSupport.folder(os, "/Memo Forms");
		Document form = add(os, "WebFormTemplate", "Memo form", TEMPLATE, "application/x-filenet-itxformtemplate", null);
		form.file(forms, false);
		Response page = admin.open(popup(admin.follow(admin.get("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1")).body, "DocumentManager.jsp"));
		page = admin.go(choose(page, "WcmSelectObject.jsp", "Memo Forms", "Memo form"), "SelectPanel&eventParam1=0&eventParam2=1");
		// a new version of the form template with one more field, chosen before any entry template
		Document reservation = form.checkout();
		TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(
			TEMPLATE.replace("</workpage>", "<cell name='Note' displayname='Note' datatype='Text'/></workpage>").getBytes("UTF-8")));
		content.setMimeType("application/x-filenet-itxformtemplate");
		reservation.setContent(content, false, false);
		reservation.checkin(false, true);
		page = choose(admin.go(page, "SelectPanel&eventParam1=1&eventParam2=0"), "WcmSelectObject.jsp", "Memo Forms", "Memo form");
		page = admin.go(page, "SelectPanel&eventParam1=0&eventParam2=1");
		assertTrue(page.body, text(page.body).contains("Entry Template") && !page.body.contains("NullPointerException"));
	}

	/**
	 * A document policy "<name> policy" designed in the DocumentManager wizard and filed in the folder: its form template
	 * "<name> form", the entry template filing the form data in the data folder, Customer mapped to the title and, when
	 * a banner height is given, Display Settings' default regions with the banner that high: the forms folder.
	 */
	private Folder documentPolicyThroughWizard(String folder, String dataFolder, String name, String banner) throws Exception
	{
		ObjectStore os = os();
		Folder forms = WebTestSupport.folder(os, "/" + folder);
		Folder data = WebTestSupport.folder(os, "/" + dataFolder);
		add(os, "WebFormTemplate", name + " form", TEMPLATE, "application/x-filenet-itxformtemplate", null).file(forms, false);
		entryTemplate(os, data).file(forms, false);
		Response page = admin.open(popup(admin.follow(admin.get("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1")).body, "DocumentManager.jsp"));
		page = choose(page, "WcmSelectObject.jsp", folder, name + " form");
		if (banner != null)
		{
			Response settings = admin.open(popup(page.body, "DocumentFormSettings.jsp"));
			Response layout = admin.open(popup(admin.go(settings, "RegionSettings").body, "PolicyLayoutProperties.jsp"));
			admin.go(admin.open(link(layout.body, "Configure Default Regions")), "Continue", "banner.height=" + banner);
			admin.go(settings, "Continue");
		}
		documentPolicyPanels(page, folder, data.getName() + " data", name + " policy");
		return forms;
	}

	/**
	 * The DocumentManager wizard's panels after its form template: the entry template, Customer mapped to the title,
	 * the folder the policy is filed in, and Finish with the policy's title.
	 */
	private void documentPolicyPanels(Response page, String folder, String entryTemplate, String title) throws Exception
	{
		page = choose(admin.go(page, "SelectPanel&eventParam1=0&eventParam2=1"), "SelectEntryTemplate.jsp", folder, entryTemplate);
		page = admin.go(admin.open(link(admin.go(page, "SelectPanel&eventParam1=1&eventParam2=2").body, "Customer")), "Continue", "propertyInfo=0", "direction=inout");
		page = admin.open(link(admin.paged(admin.open(link(admin.go(page, "SelectPanel&eventParam1=2&eventParam2=3").body, "Object Store One")), folder).body, folder));
		admin.go(admin.go(page, "SelectPanel&eventParam1=3&eventParam2=4"), "Finish", "DocumentTitle=" + title);
	}

	/** The WorkflowManager wizard's step maps page, the workflow's steps mapped to the form (see {@link #workflowPolicyThroughWizard}). */
	private Response mapped(String folder, String dataFolder, String name) throws Exception
	{
		ObjectStore os = os();
		Folder forms = WebTestSupport.folder(os, "/" + folder);
		Folder requests = WebTestSupport.folder(os, "/" + folder + "/" + dataFolder);
		add(os, "WebFormTemplate", "Request form", TEMPLATE, "application/x-filenet-itxformtemplate", null).file(forms, false);
		entryTemplate(os, requests).file(forms, false);
		// the two-step workflow on the form launch and step processors of PolicyProcessors.xml
		String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/workflows/DocumentReview.xml")), "UTF-8").replace("Document Review", name)
			.replace("RequestedInterface=\"1\"", "RequestedInterface=\"Workplace Form Launch Processor\"")
			.replace("RequestedInterface=\"2\"", "RequestedInterface=\"Workplace Form Step Processor\"");
		Document workflow = add(os, "WorkflowDefinition", name, xml, "application/x-filenet-workflowdefinition", null);
		workflow.file(forms, false);
		admin.go(admin.follow(admin.get("/operations/WcmWorkflowTransfer.jsp?objectStoreName=OS1&objectType=document&id=" + workflow.getId()
			+ "&vsId=" + workflow.getVersionSeries().getId() + "&label=" + URLEncoder.encode(name, "UTF-8"))), "Transfer");

		Matcher wizard = Pattern.compile("createNewWindow\\('([^']*WorkflowManager.jsp[^']*)'")
			.matcher(admin.follow(admin.get("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1")).body);
		assertTrue(wizard.find());
		Response page = admin.go(choose(admin.follow(admin.get(wizard.group(1))), "WcmSelectObject.jsp", folder, name), "SelectPanel&eventParam1=0&eventParam2=1");
		java.util.List<String> steps = new java.util.ArrayList<String>();
		for (Matcher box = Pattern.compile("value=\"([^\"]*)\" name=\"selectCheckBox\"").matcher(page.body); box.find(); )
			steps.add("selectCheckBox=" + box.group(1));
		return stepMap(admin.go(page, "DefineStepMaps", steps.toArray(new String[0])), folder, "Request form", dataFolder);
	}

	/** The wizard finished from its step maps page: the policy "Request policy" filed in the folder. */
	private Folder finish(Response page, String folder) throws Exception
	{
		page = admin.go(page, "SelectPanel&eventParam1=1&eventParam2=2");
		page = admin.open(link(admin.paged(admin.open(link(page.body, "Object Store One")), folder).body, folder));
		admin.go(admin.go(page, "SelectPanel&eventParam1=2&eventParam2=3"), "Finish", "DocumentTitle=Request policy");
		return WebTestSupport.folder(os(), "/" + folder);
	}

	/**
	 * The window's reload that the page starts together with its pop-up, as a browser makes them: the pop-up still
	 * loading (its answer unread) when the reload comes, which so goes over a connection of its own.
	 */
	private Response reloadBesidePopup(Response page, String popup) throws Exception
	{
		HttpURLConnection opening = (HttpURLConnection) new URL(popup(page.body, popup)).openConnection();
		opening.setRequestProperty("Cookie", "JSESSIONID=" + admin.sessionCookie());
		try (InputStream loading = opening.getInputStream())
		{
			return admin.open(WebAppServer.match(page.body, "window.location='([^']*)'"));
		}
	}

	/** The user's step of the workflow, opened from the task list. */
	private static Response task(Client user, String workflow) throws Exception
	{
		Matcher task = Pattern.compile("href=\"([^\"]*/getProcessor\\?processorType=step[^\"]*)\">" + workflow + "<").matcher(user.follow(user.get("/Tasks.jsp?eventName=SelectTab&nodeId=tasks_0")).body);
		assertTrue(task.find());
		return user.follow(user.get(task.group(1).replace("&amp;", "&")));
	}

	/** The step map wizard the policy page opened: the template, its fields to the parameters, the entry template, Customer to the title. */
	private Response stepMap(Response policy, String folder, String template, String dataFolder) throws Exception
	{
		Response step = choose(admin.open(popup(policy.body, "StepManager.jsp")), "WcmSelectObject.jsp", folder, template);
		step = admin.go(step, "SelectPanel&eventParam1=0&eventParam2=1");
		step = admin.go(admin.open(link(step.body, "Customer")), "Continue", "fieldInfo=Comment:string:0", "direction=inout");
		step = admin.go(admin.open(link(step.body, "Amount")), "Continue", "fieldInfo=Pages:int:0", "direction=inout");
		step = choose(admin.go(step, "SelectPanel&eventParam1=1&eventParam2=2"), "SelectEntryTemplate.jsp", folder, dataFolder + " data");
		step = admin.go(step, "SelectPanel&eventParam1=2&eventParam2=3");
		step = admin.go(admin.open(link(step.body, "Customer")), "Continue", "propertyInfo=0", "direction=inout");
		return admin.open(opener(admin.go(step, "Finish").body));
	}

	// ---- the repository's objects, as set up for the user

	private static ObjectStore os() throws Exception
	{
		return ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
	}

	/** The content of the folder's "Request policy", the workflow policy its wizard saved. */
	private static String policyXml(Folder forms) throws Exception
	{
		String xml = null;
		for (Object o : forms.getContainees())
			if (o instanceof Document && "Request policy".equals(((Document) o).getPropertyStringValue("DocumentTitle")))
				xml = new String(((Document) o).getContent().readAllBytes(), "UTF-8");
		return xml;
	}

	/** A checked-in document of the class with the XML as its content, filed in the folder when one is given. */
	private static Document add(ObjectStore os, String className, String title, String xml, String mimeType, Properties extra) throws Exception
	{
		Properties props = WebTestSupport.titled(title);
		Property mime = ObjectFactory.getProperty("MimeType");
		mime.setValue(mimeType);
		props.add(mime);
		for (int i = 0; extra != null && i < extra.size(); i++)
			props.add(extra.get(i));
		Document doc = (Document) os.createObject(className, props, null);
		TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		content.setFilename(title + ".xml");
		content.setMimeType(mimeType);
		doc.setContent(content, false, false);
		doc.checkin(false, true);
		return (Document) os.getObject(1, doc.getId());
	}

	/** An entry template that adds form data documents into the folder (without asking, unless {@link #selectFolder}). */
	private Document entryTemplate(ObjectStore os, Folder folder) throws Exception
	{
		return add(os, "EntryTemplate", folder.getName() + " data", "<entrytemplate xmlns='" + NS + "'>"
			+ "<objectstore><id>OS1</id><name>OS1</name></objectstore><type>document</type>"
			+ "<folder><id>" + folder.getId() + "</id><name>" + folder.getName() + "</name></folder>"
			+ "<classdesc><id>FormData</id><name>Form Data</name></classdesc>"
			+ "<propdescs><propdesc><symname>DocumentTitle</symname><name>Document Title</name><datatype>8</datatype><cardinality>0</cardinality>"
			+ "<propdef></propdef><isvalreq>1</isvalreq><isreadonly>0</isreadonly><ishidden>0</ishidden><maxlen>64</maxlen></propdesc></propdescs>"
			+ "<version><value>1</value></version>"
			+ "<instructions><instruction><name>selectfolder</name><value>" + selectFolder + "</value></instruction>"
			+ "<instruction><name>setproperties</name><value>0</value></instruction>"
			+ "<instruction><name>setsecurity</name><value>0</value></instruction></instructions>"
			+ "</entrytemplate>", "application/x-filenet-formdataentrytemplate", null);
	}

	// ---- the pages, as a browser follows them

	/** The document's link in the folder's list in Browse, followed to the form it opens. */
	private Response open(String title, Folder folder) throws Exception
	{
		return admin.open(link(admin.openFolder(folder.getName()).body, title));
	}

	/** Fills in the form's cells and clicks its button (save, launch, complete), which posts the form data. */
	private Response press(Client client, Response form, String name, String customer, String amount) throws Exception
	{
		Matcher button = Pattern.compile("<button type=\"button\" name=\"" + name + "\"[^>]*onclick=\"WP_buttonAction\\('([^']*)'").matcher(form.body);
		assertTrue(form.body, button.find());
		String data = "<formdata><cell name=\"Customer\" type=\"Text\"><value>" + customer + "</value></cell>"
			+ "<cell name=\"Amount\" type=\"Number\"><value>" + amount + "</value></cell></formdata>";
		return client.follow(client.post(button.group(1).replace("&amp;", "&"), "application/x-www-form-urlencoded",
			"params=" + URLEncoder.encode("data=" + URLEncoder.encode(data, "UTF-8"), "UTF-8")));
	}

	/** Opens the page's chooser pop-up, picks the object in the folder of OS1 and returns to the page the pop-up refreshes. */
	private Response choose(Response page, String chooser, String folder, String object) throws Exception
	{
		Response list = admin.open(link(admin.open(popup(page.body, chooser)).body, "Object Store One"));
		list = admin.open(link(admin.open(link(admin.paged(list, folder).body, folder)).body, object));
		return admin.open(opener(list.body));
	}
}
