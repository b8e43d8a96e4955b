/*
 * Drives the web application through signed-in HTTP clients to exercise workflow tasks end to end.
 * Before any test, workflowDefinitions stores several variants of one XML definition as documents
 * in /Workflows through the content API. Each test then launches one of them as administrator with
 * launch, which through launchStep transfers a definition the first time its title is used. It
 * then checks what the Tasks tabs, step processor pages and tracker show to administrator or
 * author. Helpers such as openStep, tab, trackerRow and field pull links and values out of page
 * bodies with regular expressions, turning &amp; back into & before a link is requested.
 */
package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.after;
import static com.fentanix.wcm.toolkit.server.WebAppServer.attribute;
import static com.fentanix.wcm.toolkit.server.WebAppServer.href;
import static com.fentanix.wcm.toolkit.server.WebAppServer.match;
import static com.fentanix.wcm.toolkit.server.WebAppServer.opener;
import static com.fentanix.wcm.toolkit.server.WebAppServer.popup;
import static com.fentanix.wcm.toolkit.server.WebAppServer.text;
import static com.fentanix.wcm.toolkit.server.WebAppServer.unescape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Tasks as new users meet them: administrator launches the two-step workflow of the test file
 * workflows/DocumentReview.xml (a definition document in /Workflows of OS1) from its Actions menu,
 * transferring it first; the reviewer, author, works the step on the step processor page from My
 * Inbox (and from a home page's Inbox portlet); the tracker follows the workflow.
 */
public class TasksPagesTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/**
	 * Titles of definitions already transferred. It is static so it outlives the new instance
	 * JUnit creates for each test, which makes the transfer happen once per title for the whole
	 * class.
	 */
	private static final Set<String> transferred = new HashSet<String>();

	/**
	 * These are instance fields, so each test method starts with fresh signed-in sessions for both
	 * users.
	 */
	private final Client admin = server.signedIn("administrator", "admin123");
	private final Client author = server.signedIn("author", "author123");

	@BeforeClass
	public static void workflowDefinitions() throws Exception
	{
		// Every variant below is derived from this text by plain string replacement, so each
		// replaced fragment must appear verbatim in the file; an absent fragment leaves that
		// variant identical to Document Review.
		String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/workflows/DocumentReview.xml")), "UTF-8");
		// The Reviewed Approval replacement ends the Review step after its author participant with
		// a route to step 2 and opens an Approve step for administrator. The Review step's
		// remaining markup and closing tag therefore now belong to Approve.
		definition("Document Review", xml);
		// the review step on the public work queue Reviews of the stand-in's settings
		definition("Queue Review", xml.replace("Queue=\"Inbox\"", "Queue=\"Reviews\""));
		// the same workflow on the approval launch and step processors (3, 4) of the stand-in's settings
		definition("Document Approval", xml.replace("RequestedInterface=\"1\"", "RequestedInterface=\"3\"").replace("RequestedInterface=\"2\"", "RequestedInterface=\"4\""));
		// a second milestone, reached when the review goes on to administrator's approval step
		definition("Reviewed Approval", xml.replace(" <Map", " <Milestone Name=\"Reviewed\" Level=\"1\" Message=\"&quot;Review done&quot;\"/>\n <Map")
			.replace("<Participant Name=\"author\"/>", "<Participant Name=\"author\"/><Route To=\"2\"/></Step><Step Id=\"2\" Name=\"Approve\" NodeType=\"2\" RequestedInterface=\"2\" Queue=\"Inbox\" PreMilestone=\"Reviewed\" Deadline=\"0\" Reminder=\"0\"><Participant Name=\"administrator\"/>"));
	}

	@Test
	public void launchedOnItsDefinitionTheWorkflowIsAmongMyActiveWorkflows() throws Exception
	{
		launch("Document Review", "Plan review", "Please check the figures");
		// The subject appears as the text of a link ending in </a>.
		assertTrue(tab(admin, 2).body.contains(">Plan review</a>"));
	}

	@Test
	public void reviewerSavesReopensAndCompletesTheStep() throws Exception
	{
		launch("Document Review", "Budget review", "Check the totals");
		// Page 2 of the step processor is the panel holding the Ep]Comment input, prefilled with
		// the comment given at launch.
		Response fields = author.go(openStep("Budget review"), "SelectPanel&page=2");
		assertEquals("Check the totals", field(fields, "Ep]Comment"));
		// Apply posts the changed comment and the resulting page is then closed; reopening the
		// step from the inbox shows that the value was saved without completing the step.
		author.go(author.go(fields, "Apply", "Ep]Comment=Totals checked"), "Close");

		fields = author.go(openStep("Budget review"), "SelectPanel&page=2");
		assertEquals("Totals checked", field(fields, "Ep]Comment"));
		// Complete closes the window through CloseStepWindow.jsp, removes the task from author's
		// inbox and marks its tracker row Completed.
		Response closed = author.go(fields, "Complete");
		assertTrue(closed.url, closed.url.contains("/utils/CloseStepWindow.jsp"));
		assertFalse(tab(author, 0).body.contains(">Budget review</a>"));
		assertTrue(trackerRow("Budget review").contains("<td>Completed</td>"));
	}

	@Test
	public void reassignedStepMovesToTheOtherUsersInbox() throws Exception
	{
		launch("Document Review", "Contract review", "Read clause 4");
		Response opener = author.go(openStep("Contract review"), "Reassign");
		// The Reassign button answers with a script that opens the reassign window; the capture is
		// the URL between the quotes of that createWindowEx call.
		Matcher popup = Pattern.compile("createWindowEx\\('([^']*WcmStepReassign.jsp[^']*)'").matcher(opener.body);
		assertTrue(opener.body, popup.find());
		// The popup URL is followed through its redirects, then its search form is posted with the
		// pattern admin, which must offer administrator as a value.
		Response found = author.go(author.follow(author.get(popup.group(1))), "Search", "SearchPattern=admin");
		assertTrue(found.body, found.body.contains("value=\"administrator\""));
		Response reassigned = author.go(found, "Reassign", "granteeName=administrator");
		assertTrue(reassigned.body, reassigned.url.contains("/WcmCloseWindow.jsp"));
		assertFalse(tab(author, 0).body.contains(">Contract review</a>"));
		Response inbox = tab(admin, 0);
		assertTrue(inbox.body, inbox.body.contains(">Contract review</a>"));
	}

	@Test
	public void wrongNumberIsReportedAndTheStepStaysInTheInbox() throws Exception
	{
		launch("Document Review", "Invoice review", "Count the pages");
		// Pages takes an integer, so posting many with Complete fails; the answer carries a script
		// opening ExceptionPage.jsp with the message, and the task stays in the inbox.
		Response page = author.go(author.go(openStep("Invoice review"), "SelectPanel&page=2"), "Complete", "Ep]Pages=many");
		Matcher message = Pattern.compile("createWindowEx\\('([^']*ExceptionPage.jsp[^']*)'").matcher(page.body);
		assertTrue(page.body, message.find());
		assertTrue(author.get(message.group(1)).body.contains("Pages, Invalid Integer value entered: many"));
		assertTrue(tab(author, 0).body.contains(">Invoice review</a>"));
	}

	@Test
	public void trackedWorkflowIsDeletedFromTheTracker() throws Exception
	{
		launch("Document Review", "Memo review", "Short");
		// The tracker links each tracked subject to its WcmMoreMilestone page; the href is
		// HTML-escaped, hence the &amp; replacement before requesting it.
		Matcher milestones = Pattern.compile("href=\"([^\"]*WcmMoreMilestone[^\"]*)\">Memo review<").matcher(tab(admin, 3).body);
		assertTrue(milestones.find());
		Response page = admin.follow(admin.get(milestones.group(1).replace("&amp;", "&")));
		Matcher delete = Pattern.compile("href=\"(operations/WcmDeleteElement.jsp[^\"]*)\"").matcher(page.body);
		assertTrue(page.body, delete.find());
		// The delete link is relative, so a leading slash is added; Delete on its page removes the
		// workflow, which then drops out of the tracker.
		admin.go(admin.follow(admin.get("/" + delete.group(1).replace("&amp;", "&"))), "Delete");
		assertFalse(tab(admin, 3).body.contains(">Memo review</a>"));
	}

	@Test
	public void approvalProcessorsShowTheTaskOnOneFormAndCompleteIt() throws Exception
	{
		launch("Document Approval", "Leave request", "Two days");
		Response task = openStep("Leave request");
		// The Document Approval variant opens WcmStepApproval.jsp, a single form, so Ep]Comment is
		// read without selecting a panel.
		assertTrue(task.url, task.url.contains("/WcmStepApproval.jsp"));
		assertTrue(task.body, text(task.body).contains("Launched by:administrator"));
		assertEquals("Two days", field(task, "Ep]Comment"));
		author.go(task, "Complete");
		assertFalse(tab(author, 0).body.contains(">Leave request</a>"));
	}

	@Test
	public void stepOfThePublicQueueOpensFromPublicInboxesAndCompletes() throws Exception
	{
		launch("Queue Review", "Poster review", "Check the colours");
		// The Reviews queue of the Queue Review variant is listed under tab 1, and the step opens
		// straight from the queue page.
		Response queue = author.open(WebAppServer.link(tab(author, 1).body, "Reviews"));
		Response step = author.open(WebAppServer.link(queue.body, "Poster review"));
		Response closed = author.go(step, "Complete");
		assertTrue(closed.url, closed.url.contains("/utils/CloseStepWindow.jsp"));
		// The queue page is fetched again after Complete and must no longer list the subject.
		assertFalse(author.open(WebAppServer.link(tab(author, 1).body, "Reviews")).body.contains(">Poster review<"));
	}

	@Test
	public void closingTheLaunchStepReturnsToTheLaunchPage() throws Exception
	{
		// Close on a launch step that was never launched goes through WcmCloseWindow.jsp with a
		// refreshUrl pointing back to the WcmLaunchObject.jsp launch list.
		Response closed = admin.go(launchStep("Document Review"), "Close");
		assertTrue(closed.url, closed.url.contains("/WcmCloseWindow.jsp?refreshUrl=") && closed.url.contains("WcmLaunchObject.jsp"));
	}

	@Test
	public void activeWorkflowShowsAOneLetterStepName() throws Exception
	{
		// A new title makes launchStep transfer this definition, since transferred is keyed by
		// title; only the step name changes, to the single letter R.
		definition("Letter Review", new String(Files.readAllBytes(Paths.get("src/test/resources/workflows/DocumentReview.xml")), "UTF-8")
			.replace("Name=\"Review\"", "Name=\"R\""));
		launch("Letter Review", "Letter review", "Short step name");
		// The active workflow's subject links to its details page, whose step name row is checked
		// verbatim.
		Response page = admin.open(WebAppServer.link(tab(admin, 2).body, "Letter review"));
		assertTrue(page.body, page.body.contains("<td>StepName:</td><td>R</td>"));
	}

	@Test
	public void milestonesPanelOfAnActiveWorkflowListsItsMilestones() throws Exception
	{
		launch("Document Review", "Essay review", "Check the spelling");
		Response page = admin.open(WebAppServer.link(tab(admin, 2).body, "Essay review"));
		// Page 1 of the details page is the milestones panel, reached through the href carrying
		// that event.
		page = admin.open(href(page.body, "eventName=SelectPanel&page=1"));
		assertTrue(page.body, text(page.body).contains("Submitted1Sent for review"));
	}

	@Test
	public void trackerListsTheFirstMilestoneOnceTheSecondIsReached() throws Exception
	{
		launch("Reviewed Approval", "Route review", "Check the stops");
		// Completing author's Review step routes the workflow to administrator's Approve step,
		// whose PreMilestone Reviewed is then reached.
		author.go(openStep("Route review"), "Complete");
		// Here the whole tracker body is unescaped before matching, so the captured link needs no
		// &amp; replacement.
		Response page = admin.open(match(unescape(tab(admin, 3).body), "href=\"([^\"]*WcmMoreMilestone[^\"]*)\">Route review<"));
		String milestones = text(admin.open(href(page.body, "eventName=SelectPanel&page=1")).body);
		// Each milestone reads as name, level and message run together: Reviewed with Level 1 and
		// message Review done gives Reviewed1Review done.
		assertTrue(milestones, milestones.contains("Submitted1Sent for review") && milestones.contains("Reviewed1Review done"));
	}

	@Test
	public void exitFromAMilestonePageReturnsToItsListWithTheWholeTasksNavigation() throws Exception
	{
		launch("Document Review", "Exit review", "Back to tasks");
		Response page = admin.open(WebAppServer.link(tab(admin, 2).body, "Exit review"));
		// Exit must land on Tasks.jsp with both the navigation (Task Tracker) and the active
		// workflows list present.
		Response tasks = admin.go(page, "Exit");
		// back on the list it came from, with the whole navigation
		assertTrue(tasks.url, tasks.url.contains("/Tasks.jsp?") && tasks.body.contains(">Task Tracker</a>") && tasks.body.contains(">Exit review</a>"));
	}

	@Test
	public void inboxPortletOfAHomePageListsMyInbox() throws Exception
	{
		launch("Document Review", "Portal review", "Seen from home");
		// a My Workplace page with the Inbox portlet, designed in the user preferences
		Response prefs = author.go(author.get("/WcmUserPreferences.jsp"), "SelectPanel&page=3");
		Response info = author.follow(author.get(popup(author.get(href(prefs.body, "eventName=AddNew")).body, "PortalPageInfo.jsp")));
		// Each popup is reached by taking its URL from the script in the previous answer and
		// following redirects; Design with label Work opens the layout popup.
		Response design = author.follow(author.get(popup(author.go(info, "Design", "label=Work").body, "PortalPageDesign.jsp")));
		// After the inbox portlet's alias wizard, each Accept answers with a page whose opener URL
		// leads one window back: alias to design, design to info, info to preferences.
		Response alias = author.follow(author.get(href(design.body, "PortletAlias.jsp?op=startWizard&windowIdMode=CREATE_POPUP&id=inbox")));
		design = author.follow(author.get(opener(author.go(alias, "Accept").body)));
		info = author.follow(author.get(opener(author.go(design, "Accept").body)));
		// Apply on the preferences page saves the new Work page.
		author.get(href(author.follow(author.get(opener(author.go(info, "Accept", "label=Work").body))).body, "eventName=Apply"));
		// the page, in a new session of the user
		Client later = server.signedIn("author", "author123");
		later.open("/WcmDefault.jsp");
		// The Work tab's link is found by its label in the unescaped home page of the new session.
		String home = later.open(match(unescape(later.open("/HomePage.jsp").body), "href=\"([^\"]*eventName=SelectTab[^\"]*)\"[^>]*>Work<")).body;
		// deleted again: other classes' tests of the author's home page find their own pages first
		prefs = author.get("/WcmUserPreferences.jsp");
		// Delete is searched only after the Work label, so another portal page's Delete link is
		// not taken. Cleanup runs before the assertion, so a failing check still leaves the page
		// deleted.
		author.get(href(author.follow(author.get(href(after(prefs.body, ">Work<"), "eventName=Delete"))).body, "eventName=Apply"));
		assertTrue(home, home.contains(">Portal review</a>"));
	}

	@Test
	public void urlAssignedOnTheLaunchStepShowsInTheStepAndUnassignOffersAssignAgain() throws Exception
	{
		// Panel 1 of the launch step holds the attachments. The subject is posted with this switch
		// because the later Launch posts no subject, and the task is still found as Spec review.
		Response page = admin.go(launchStep("Document Review"), "SelectPanel&page=1", "WORKFLOW_SUBJECT=Spec review");
		page = admin.open(href(page.body, "attachmentName=Document"));
		Response file = admin.open(popup(admin.open(WebAppServer.link(page.body, "Assign UNC/URL")).body, "/operations/WcmSelectFile.jsp"));
		page = admin.open(opener(admin.go(file, "Assign", "inputType=URL", "fileUrl=www.example.com/spec").body));
		assertTrue(page.body, text(page.body).contains("http://www.example.com/spec"));
		admin.go(page, "Launch");
		Response step = author.open(href(author.go(openStep("Spec review"), "SelectPanel&page=1").body, "attachmentName=Document"));
		assertTrue(step.body, text(step.body).contains("http://www.example.com/spec"));
		// Unassign clears the attachment, so the step offers Assign UNC/URL again and no Unassign.
		step = author.open(WebAppServer.link(step.body, "Unassign"));
		assertTrue(step.body, step.body.contains(">Assign UNC/URL</a>") && !step.body.contains(">Unassign</a>"));
	}

	@Test
	public void stepNameWithAnAmpersandShowsAsWrittenInTheWorkflowAndTheInbox() throws Exception
	{
		// In the XML attribute &amp; stands for one &, so the step is named Review & sign and
		// pages must escape it exactly once.
		definition("Review and Sign", new String(Files.readAllBytes(Paths.get("src/test/resources/workflows/DocumentReview.xml")), "UTF-8")
			.replace("Name=\"Review\"", "Name=\"Review &amp; sign\""));
		launch("Review and Sign", "Lease review", "Sign page 2");
		Response page = admin.open(WebAppServer.link(tab(admin, 2).body, "Lease review"));
		assertTrue(page.body, page.body.contains("<td>StepName:</td><td>Review &amp; sign</td>"));
		String inbox = tab(author, 0).body;
		// Review &amp;amp; would mean the already escaped name had been escaped a second time.
		assertTrue(inbox, inbox.contains("Review &amp; sign") && !inbox.contains("Review &amp;amp;"));
	}

	@Test
	public void subjectWithAnAmpersandShowsAsWrittenInTheInbox() throws Exception
	{
		launch("Document Review", "Q&A review", "Answer all");
		String inbox = tab(author, 0).body;
		assertTrue(inbox, inbox.contains(">Q&amp;A review</a>"));
	}

	// ---- the pages, as a browser follows them

	/** Launches the definition with the subject and comment on its launch step processor page. */
	private void launch(String definition, String subject, String comment) throws Exception
	{
		Response step = launchStep(definition);
		// The approval launch page shows subject and fields on one form; the other launch page
		// needs panel 2 selected first, with the subject posted along.
		if (!step.url.contains("/WcmLaunchApproval.jsp"))
			step = admin.go(step, "SelectPanel&page=2", "WORKFLOW_SUBJECT=" + subject);
		Response closed = admin.go(step, "Launch", "WORKFLOW_SUBJECT=" + subject, "Ep]Comment=" + comment);
		assertTrue(closed.url, closed.url.contains("/WcmCloseWindow.jsp"));
	}

	/** The launch step processor page opened from the definition's Actions menu, which transfers it the first time. */
	private Response launchStep(String definition) throws Exception
	{
		// add returns true only for a title not yet in the set, so the Transfer action runs once
		// per title.
		if (transferred.add(definition))
			admin.go(admin.follow(admin.get(action(definition, "transfer"))), "Transfer");
		Response list = admin.follow(admin.get(action(definition, "launch")));
		// The definition title goes into the pattern unquoted, so titles passed here must hold no
		// regex metacharacters.
		Matcher link = Pattern.compile("href=\"([^\"]*/getProcessor\\?processorType=launch[^\"]*)\">" + definition + "<").matcher(list.body);
		assertTrue(list.body, link.find());
		return admin.follow(admin.get(link.group(1).replace("&amp;", "&")));
	}

	/** A workflow definition document of administrator in /Workflows with the XML as content. */
	private static void definition(String title, String xml) throws Exception
	{
		// The definition is created through the content API with administrator's credentials, not
		// through the web pages.
		ObjectStore os = ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
		Properties properties = WebTestSupport.titled(title);
		Property mimeType = ObjectFactory.getProperty("MimeType");
		mimeType.setValue("application/x-filenet-workflowdefinition");
		properties.add(mimeType);
		// The document gets the workflow definition MIME type and the XML as content element 1,
		// and is checked in before it is filed.
		Document definition = (Document) os.createObject("WorkflowDefinition", properties, null);
		TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		content.setFilename("DocumentReview.xml");
		content.setMimeType("application/x-filenet-workflowdefinition");
		content.setContentElement(1);
		definition.setContent(content, false, false);
		// After check-in the document is fetched again by its id and filed into /Workflows.
		definition.checkin(false, true);
		((Document) os.getObject(1, definition.getId())).file(WebTestSupport.folder(os, "/Workflows"), false);
	}

	/** The URL of the action on the definition's row in /Workflows, as the Actions menu script makes it. */
	private String action(String definition, String id) throws Exception
	{
		return admin.action(admin.openFolder("Workflows"), definition, id);
	}

	/** The reviewer's task with the subject, opened from My Inbox on the step processor page. */
	private Response openStep(String subject) throws Exception
	{
		// Pattern.quote matches the subject literally; the link must be a step processor link
		// whose whole text is the subject.
		Matcher link = Pattern.compile("href=\"([^\"]*/getProcessor\\?processorType=step[^\"]*)\">" + Pattern.quote(subject) + "<").matcher(tab(author, 0).body);
		assertTrue(link.find());
		return author.follow(author.get(link.group(1).replace("&amp;", "&")));
	}

	/** A tab of the Tasks page: 0 My Inbox, 1 public inboxes, 2 My Active Workflows, 3 the tracker. */
	private Response tab(Client c, int tab) throws Exception
	{
		return c.follow(c.get("/Tasks.jsp?eventName=SelectTab&nodeId=tasks_" + tab));
	}

	private String trackerRow(String subject) throws Exception
	{
		// DOTALL lets .*? span line breaks, and being lazy it stops at the first </tr>, so the
		// result is the rest of that subject's row, such as <td>Completed</td>.
		Matcher row = Pattern.compile(">" + Pattern.quote(subject) + "</a></td>(.*?)</tr>", Pattern.DOTALL).matcher(tab(admin, 3).body);
		assertTrue(row.find());
		return row.group(1);
	}

	private static String field(Response page, String name)
	{
		// The capture is the attribute text of the input tag named exactly name, and its value
		// attribute is returned, such as Check the totals for Ep]Comment.
		return attribute(match(page.body, "<input([^>]*name=\"" + Pattern.quote(name) + "\"[^>]*)>"), "value");
	}
}
