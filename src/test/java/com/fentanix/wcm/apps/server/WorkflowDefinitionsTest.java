/*
 * Exercises workflow definitions and subscriptions through the web wizards, with every page
 * request made by the client held in as. define builds the Review workflow once in an entry
 * template's designer, and subscribe adds its document-creation subscription once. The static
 * flags defined and subscribed carry that state across test instances, and unsubscribe clears it
 * after deleting the subscription, so tests call subscribe before relying on it and unsubscribe in
 * finally blocks. The go, popup, opener and option helpers turn the pages' scripts and select
 * lists into the next request, as a browser running them would.
 */
package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static com.fentanix.wcm.toolkit.server.WebAppServer.links;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Workflow definitions and subscriptions as administrator meets them: a simple workflow of two
 * steps (the editor's, then author's review) with a string field, defined on the workflow page of
 * an entry template's designer; a subscription of it to the creation of documents, mapping their
 * title to the field, made from the definition's Actions menu; documents added then reach
 * author's inbox; the subscription is deleted from the Author page.
 */
public class WorkflowDefinitionsTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/**
	 * Static so each flag survives the new instance JUnit makes for every test; without them
	 * define and subscribe would run their wizards again in each test.
	 */
	private static boolean defined;
	private static boolean subscribed;

	private final Client admin = server.signedIn("administrator", "admin123");

	@BeforeClass
	public static void folders() throws Exception
	{
		// /Reviews holds the definition and its template; /Incoming receives the documents that
		// should launch workflows.
		WebTestSupport.folder(WebAppServer.objectStore(), "/Reviews");
		WebTestSupport.folder(WebAppServer.objectStore(), "/Incoming");
	}
	private final Client author = server.signedIn("author", "author123");
	/**
	 * The client every helper uses. It starts as administrator, is switched to author to read
	 * steps, and unsubscribe sets it back to administrator.
	 */
	private Client as = admin;

	@Test
	public void definedWorkflowIsSavedTransferredAndListedAsAWorkflowDefinition() throws Exception
	{
		define();
		Document definition = definition();
		assertEquals("application/x-filenet-workflowdefinition", definition.getPropertyStringValue("MimeType"));
		assertNotNull(definition.getPropertyStringValue("VWVersion"));
		// Once transferred, the definition's Actions menu offers a launch action pointing to
		// WcmLaunchObject.jsp.
		assertTrue(as.action(as.openFolder("Reviews"), "Review", "launch").contains("WcmLaunchObject.jsp"));
		// its content opens the Process Designer's applet with the definition's parameters
		Response designer = as.open("/getContent?objectStoreName=" + WebAppServer.encodedObjectStoreName() + "&objectType=document&id=" + URLEncoder.encode(definition.getId(), "UTF-8"));
		assertTrue(designer.body, designer.body.contains("<EMBED name='designer'") && designer.body.contains("id='" + definition.getId() + "'"));
	}

	@Test
	public void subscriptionOfTheWorkflowToNewDocumentsIsKeptWithItsPropertyMap() throws Exception
	{
		subscribe();
		try
		{
			// The delete wizard's object store page lists existing subscriptions by name; it is
			// only read here.
			Response list = as.open(link(as.open("/operations/WcmDeleteSubscription.jsp?op=DeleteWizard").body, "Object Store One"));
			assertTrue(list.body, list.body.contains(">New documents<"));
		}
		finally
		{
			// Deleting in finally keeps the subscription from launching workflows for documents
			// that later tests add.
			unsubscribe();
		}
	}

	@Test
	public void eachNewDocumentInTheFolderGivesAuthorAStepWithItsTitle() throws Exception
	{
		subscribe();
		Folder inbox = WebTestSupport.folder(WebAppServer.objectStore(), "/Incoming");
		try
		{
			addDocument("Incoming", "Offer A");
			addDocument("Incoming", "Offer B");
		}
		finally
		{
			unsubscribe();
		}
		// Two documents added while subscribed must give two containees in /Incoming.
		assertEquals(2, inbox.getContainees().size());
		// The step links come from author's inbox; as is switched to author only afterwards, so
		// the steps open in author's session.
		Matcher steps = Pattern.compile("href=\"([^\"]*/getProcessor\\?processorType=step[^\"]*)\">Review<").matcher(inbox(author).body);
		String titles = "";
		as = author;
		while (steps.find())
		{
			// Panel 2 shows the mapped DocTitle field, so each step adds A, B or - for neither. AB
			// means both titles arrived, A listed before B.
			String fields = go(as.open(steps.group(1).replace("&amp;", "&")), "SelectPanel&page=2", null).body;
			titles += fields.contains("Offer A") ? "A" : fields.contains("Offer B") ? "B" : "-";
		}
		assertEquals("AB", titles);
	}

	@Test
	public void wizardRefusesANamelessSubscriptionAndADeletedOneLaunchesNothing() throws Exception
	{
		define();
		// The subscribe wizard is started from the definition's Actions menu and Document Classes
		// is picked as the target.
		Response page = as.click(as.open(link(as.open(as.action(as.openFolder("Reviews"), "Review", "subscribe")).body, "Document Classes")), "Next");
		// The name page is posted with an empty DisplayName, which the wizard must refuse.
		page = as.click(as.click(page, "Next"), "Next", "DisplayName=");
		assertTrue(page.body, page.body.contains("Invalid Name."));

		// After subscribe and unsubscribe no subscription is left, so adding Offer C must not
		// change the count of Offer in author's inbox.
		subscribe();
		unsubscribe();
		int before = count(inbox(author).body, "Offer");
		addDocument("Reviews", "Offer C");
		assertEquals(before, count(inbox(author).body, "Offer"));
	}

	@Test
	public void subscriptionAddedOnTheAuthorPageLaunchesItsWorkflowAndItsNameIsModified() throws Exception
	{
		define();
		Response advanced = as.open("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1");
		// Add, in its own window: the class, then the definition the chooser's pop-up reports back
		Response page = as.open(WebAppServer.popup(advanced.body, "op=StartWizard"));
		page = as.click(as.open(link(as.open(link(page.body, "Object Store One")).body, "Document Classes")), "Next");
		Response chooser = as.open(WebAppServer.popup(page.body, "WcmSelectObject.jsp"));
		chooser = as.open(link(as.paged(as.open(link(chooser.body, "Object Store One")), "Reviews").body, "Reviews"));
		// Picking Review answers with a closing page whose opener URL leads back to the wizard,
		// now showing the chosen definition and its version.
		page = opener(as.open(link(chooser.body, "Review")));
		assertTrue(page.body, page.body.contains("Review (Version 1.0)"));
		int before = count(inbox(author).body, ">Review<");
		// finish names the subscription New letters; a new document in /Incoming must then add
		// exactly one Review step.
		finish(page, "New letters");
		Response list = null;
		try
		{
			addDocument("Incoming", "Letter A");
			assertEquals(before + 1, count(inbox(author).body, ">Review<"));
			// Modify: past the workflow to the properties, the name changed
			page = as.open(WebAppServer.popup(advanced.body, "op=ModifyWizard"));
			// The modify wizard is opened on New letters and taken two pages on, past the
			// workflow, to the properties, where Finish renames it Letters.
			page = as.click(as.click(as.open(link(as.open(link(page.body, "Object Store One")).body, "New letters")), "Next"), "Next");
			assertFalse(page.body, page.body.contains("Error Message"));
			as.click(page, "Finish", "DisplayName=Letters");
		}
		finally
		{
			// Cleanup deletes whichever of the two names is listed, so it works whether or not the
			// rename happened. The list is read before deleting, so the final assertion sees the
			// names as they were then.
			list = as.open(link(as.open("/operations/WcmDeleteSubscription.jsp?op=DeleteWizard").body, "Object Store One"));
			for (String name : new String[] { "New letters", "Letters" })
				if (list.body.contains(">" + name + "<"))
					as.click(as.open(link(list.body, name)), "Accept");
		}
		assertTrue(list.body, list.body.contains(">Letters<"));
	}

	// ---- the steps the tests share

	/** Defines the sequential workflow Review in /Reviews on an entry template's workflow pages, once. */
	private void define() throws Exception
	{
		if (defined)
			return;
		WebTestSupport.folder(WebAppServer.objectStore(), "/Reviews");
		Response page = as.open("/operations/WcmSelectEntryType.jsp");
		page = as.open(link(page.body, "Document Entry Template"));
		page = as.open(link(as.paged(as.open(link(page.body, "Object Store One")), "Reviews").body, "Reviews"));
		// Three Nexts reach the workflow page; Define New follows, then the second Select link.
		page = as.click(as.click(as.click(page, "Next"), "Next"), "Next");
		page = as.open(link(page.body, "Define New"));
		page = as.open(links(page.body, "Select").get(1));
		page = as.click(page, "Next");

		// the string field
		Response fields = popup(go(page, "SelectField", ""));
		fields = go(fields, "Add", null);
		go(fields, "Accept", null, "Field1=DocTitle", "TypeField1=7");
		// the review step for author, with the field
		Response step = popup(go(page, "SelectStep", "Reviewers"));
		Response participants = popup(go(step, "SelectParticipants", null));
		participants = go(participants, "Search", null, "SearchPattern=author");
		participants = go(participants, "Add", null, "AvailableParticipants=" + option(participants, "AvailableParticipants", "author"));
		// Accept closes the chooser, and opener reloads the step page from its script.
		step = opener(go(participants, "Accept", null));
		Response stepFields = popup(go(step, "SelectFields", null));
		stepFields = go(stepFields, "Add", null, "AvailableParameters=" + option(stepFields, "AvailableParameters", "DocTitle"));
		// After DocTitle is added to the step, Apply on the refreshed step page saves it.
		go(opener(go(stepFields, "Accept", null)), "Apply", null);

		// The workflow is named Review and saved in /Reviews; the template is titled Review
		// template.
		page = as.click(page, "Next", "WorkflowName=Review");
		page = as.open(link(as.paged(as.open(link(page.body, "Object Store One")), "Reviews").body, "Reviews"));
		page = as.click(as.click(page, "Next"), "Finish", "DocumentTitle=Review template");
		assertFalse(page.body, page.body.contains("Error Message"));
		defined = true;
	}

	/** Subscribes Review to the creation of documents from its Actions menu, mapping the title to DocTitle, once. */
	private void subscribe() throws Exception
	{
		// define runs even when already subscribed, so the definition exists whatever order the
		// tests run in.
		define();
		if (subscribed)
			return;
		finish(as.click(as.open(link(as.open(as.action(as.openFolder("Reviews"), "Review", "subscribe")).body, "Document Classes")), "Next"), "New documents");
		subscribed = true;
	}

	/** Goes on from the wizard's workflow page: the name, the creation of documents as its event, the title mapped to DocTitle; Finish. */
	private void finish(Response page, String name) throws Exception
	{
		page = as.click(page, "Next");
		// The display name is posted with the event that opens the events popup, so the wizard
		// keeps it.
		Response events = popup(go(page, "SelectEvents", null, "DisplayName=" + name));
		// The events form is submitted directly with eventName=Add and the option value of
		// Creation Event.
		events = as.submit(events, "SubscribedEventSelect", null, "eventName=Add", "availableSubscribedEvents=" + option(events, "availableSubscribedEvents", "Creation Event"));
		page = as.click(opener(go(events, "Accept", null)), "Next");
		page = as.click(page, "Next");
		// Maps the workflow field DocTitle to the document property DocumentTitle.
		page = go(page, "Add", null, "Field=DocTitle", "propdesc=DocumentTitle");
		page = as.click(as.click(page, "Next"), "Finish");
		assertFalse(page.body, page.body.contains("Error Message"));
	}

	/** Deletes the subscription from the Author page's subscriptions list, as administrator. */
	private void unsubscribe() throws Exception
	{
		// Without a recorded subscription nothing changes, not even as.
		if (!subscribed)
			return;
		as = admin;
		Response delete = as.open(link(as.open("/operations/WcmDeleteSubscription.jsp?op=DeleteWizard").body, "Object Store One"));
		as.click(as.open(link(delete.body, "New documents")), "Accept");
		subscribed = false;
	}

	private Document definition() throws Exception
	{
		for (Object o : WebTestSupport.folder(WebAppServer.objectStore(), "/Reviews").getContainees())
			if (o instanceof Document && "Review".equals(((Document) o).getPropertyStringValue("DocumentTitle")))
				return (Document) o;
		// On a miss, the titles and classes of all containees go into the failure message.
		StringBuilder all = new StringBuilder();
		for (Object o : WebTestSupport.folder(WebAppServer.objectStore(), "/Reviews").getContainees())
			all.append((o instanceof Document ? ((Document) o).getPropertyStringValue("DocumentTitle") : "")).append(o.getClass()).append(';');
		throw new AssertionError("no definition Review in /Reviews: " + all);
	}

	private void addDocument(String folder, String title) throws Exception
	{
		Response page = as.click(as.open(as.action(as.openFolder(folder), folder, "addDocument")), "Next", "DocumentTitle=" + title);
		// inputType=empty finishes the document without content.
		as.click(page, "Finish", "inputType=empty");
	}

	@Test
	public void attachmentAddedAfterAnEarlierOneIsRemovedGetsAFreeName() throws Exception
	{
		Response page = as.open("/operations/WcmSelectEntryType.jsp");
		page = as.open(link(page.body, "Document Entry Template"));
		page = as.open(link(as.paged(as.open(link(page.body, "Object Store One")), "Reviews").body, "Reviews"));
		page = as.click(as.click(as.click(page, "Next"), "Next"), "Next");
		page = as.open(link(page.body, "Define New"));
		page = as.open(links(page.body, "Select").get(1));
		page = as.click(page, "Next");

		// Two attachments are added, and the third Add also removes the first, so the new one must
		// get a name not held by the one that remains.
		Response attachments = popup(go(page, "SelectAttachment", ""));
		attachments = go(go(attachments, "Add", null), "Add", null);
		attachments = go(attachments, "Add", null, "RemoveAttachment1=1");
		Response accepted = go(attachments, "Accept", null);
		assertFalse(accepted.body, accepted.body.contains("duplicate attachment name"));
	}

	private Response inbox(Client c) throws Exception
	{
		return c.follow(c.get("/Tasks.jsp?eventName=SelectTab&nodeId=tasks_0"));
	}

	private static int count(String s, String part)
	{
		// For example, "aXbX" split on X with limit -1 gives a, b and an empty string, so 3 - 1 =
		// 2; the -1 keeps the trailing empty part that would otherwise drop the last occurrence.
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	// ---- a browser's steps

	/** The page a closing window refreshes its opener with. */
	private Response opener(Response closing) throws Exception
	{
		return as.open(WebAppServer.opener(closing.body));
	}

	/** The window a module event opened on the page. */
	private Response popup(Response page) throws Exception
	{
		return as.open(WebAppServer.popup(page.body, ""));
	}

	private static String option(Response page, String select, String text)
	{
		// With DOTALL, the lazy .*? runs from the select's name to the first option whose label
		// contains text before any tag, and that option's value is returned.
		Matcher m = Pattern.compile("name=['\"]" + select + "['\"].*?<option value=['\"]([^'\"]*)['\"][^>]*>[^<]*" + Pattern.quote(text), Pattern.DOTALL).matcher(page.body);
		assertTrue(page.body, m.find());
		return m.group(1);
	}

	/** Follows the page's link for the module event (with the parameter stepName when given), as its script does. */
	private Response go(Response page, String event, String stepName, String... fields) throws Exception
	{
		// Entities are decoded first so the script's quotes and ampersands match the pattern
		// literally.
		String body = page.body.replace("&#39;", "'").replace("&amp;", "&");
		// The capture runs from document.forms.<form>.action to the attribute's closing double
		// quote, where eventName equals event and is followed by ' or &.
		Matcher m = Pattern.compile("((?:javascript:)?document\\.forms\\.\\w+\\.action='[^']*eventName=" + event + "(?:&[^']*)?'[^\"]*)\"").matcher(body);
		// A null stepName takes the first match. Otherwise the encoded name must be followed by '
		// or &, so Review does not match stepName=Reviewers.
		while (m.find())
			if (stepName == null || m.group(1).contains("stepName=" + URLEncoder.encode(stepName, "UTF-8") + "'") || m.group(1).contains("stepName=" + URLEncoder.encode(stepName, "UTF-8") + "&"))
				return as.run(page, m.group(1), fields);
		// When no link fits, the test fails with the page body.
		throw new AssertionError(event + " " + stepName + " not in " + page.body);
	}
}
