package com.fentanix.wcm.apps.server;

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
import java.util.LinkedHashMap;
import java.util.Map;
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

	private static boolean defined;
	private static boolean subscribed;

	private final Client admin = server.signedIn("administrator", "admin123");

	@BeforeClass
	public static void folders() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Reviews");
		WebTestSupport.folder(WebAppServer.objectStore(), "/Incoming");
	}
	private final Client author = server.signedIn("author", "author123");
	private Client as = admin;

	@Test
	public void definedWorkflowIsSavedTransferredAndListedAsAWorkflowDefinition() throws Exception
	{
		define();
		Document definition = definition();
		assertEquals("application/x-filenet-workflowdefinition", definition.getPropertyStringValue("MimeType"));
		assertNotNull(definition.getPropertyStringValue("VWVersion"));
		assertTrue(action(folder("Reviews"), "Review", "launch").contains("WcmLaunchObject.jsp"));
		// its content opens the Process Designer's applet with the definition's parameters
		Response designer = open("/getContent?objectStoreName=" + WebAppServer.encodedObjectStoreName() + "&objectType=document&id=" + URLEncoder.encode(definition.getId(), "UTF-8"));
		assertTrue(designer.body, designer.body.contains("<EMBED name='designer'") && designer.body.contains("id='" + definition.getId() + "'"));
	}

	@Test
	public void subscriptionOfTheWorkflowToNewDocumentsIsKeptWithItsPropertyMap() throws Exception
	{
		subscribe();
		try
		{
			Response list = open(link(open("/operations/WcmDeleteSubscription.jsp?op=DeleteWizard"), "Object Store One"));
			assertTrue(list.body, list.body.contains(">New documents<"));
		}
		finally
		{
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
		assertEquals(2, inbox.getContainees().size());
		Matcher steps = Pattern.compile("href=\"([^\"]*/getProcessor\\?processorType=step[^\"]*)\">Review<").matcher(inbox(author).body);
		String titles = "";
		as = author;
		while (steps.find())
		{
			String fields = go(open(steps.group(1).replace("&amp;", "&")), "SelectPanel&page=2", null).body;
			titles += fields.contains("Offer A") ? "A" : fields.contains("Offer B") ? "B" : "-";
		}
		assertEquals("AB", titles);
	}

	@Test
	public void wizardRefusesANamelessSubscriptionAndADeletedOneLaunchesNothing() throws Exception
	{
		define();
		Response page = click(open(link(open(action(folder("Reviews"), "Review", "subscribe")), "Document Classes")), "Next");
		page = click(click(page, "Next"), "Next", "DisplayName=");
		assertTrue(page.body, page.body.contains("Invalid Name."));

		subscribe();
		unsubscribe();
		int before = count(inbox(author).body, "Offer");
		addDocument("Reviews", "Offer C");
		assertEquals(before, count(inbox(author).body, "Offer"));
	}

	// ---- the jobs' steps

	/** Defines the sequential workflow Review in /Reviews on an entry template's workflow pages, once. */
	private void define() throws Exception
	{
		if (defined)
			return;
		WebTestSupport.folder(WebAppServer.objectStore(), "/Reviews");
		Response page = open("/operations/WcmSelectEntryType.jsp");
		page = open(link(page, "Document Entry Template"));
		page = open(link(as.paged(open(link(page, "Object Store One")), "Reviews"), "Reviews"));
		page = click(click(click(page, "Next"), "Next"), "Next");
		page = open(link(page, "Define New"));
		page = open(links(page, "Select")[1]);
		page = click(page, "Next");

		// the string field
		Response fields = popup(go(page, "SelectField", ""));
		fields = go(fields, "Add", null);
		go(fields, "Accept", null, "Field1=DocTitle", "TypeField1=7");
		// the review step for author, with the field
		Response step = popup(go(page, "SelectStep", "Reviewers"));
		Response participants = popup(go(step, "SelectParticipants", null));
		participants = go(participants, "Search", null, "SearchPattern=author");
		participants = go(participants, "Add", null, "AvailableParticipants=" + option(participants, "AvailableParticipants", "author"));
		step = opener(go(participants, "Accept", null));
		Response stepFields = popup(go(step, "SelectFields", null));
		stepFields = go(stepFields, "Add", null, "AvailableParameters=" + option(stepFields, "AvailableParameters", "DocTitle"));
		go(opener(go(stepFields, "Accept", null)), "Apply", null);

		page = click(page, "Next", "WorkflowName=Review");
		page = open(link(as.paged(open(link(page, "Object Store One")), "Reviews"), "Reviews"));
		page = click(click(page, "Next"), "Finish", "DocumentTitle=Review template");
		assertFalse(page.body, page.body.contains("Error Message"));
		defined = true;
	}

	/** Subscribes Review to the creation of documents from its Actions menu, mapping the title to DocTitle, once. */
	private void subscribe() throws Exception
	{
		define();
		if (subscribed)
			return;
		Response page = click(open(link(open(action(folder("Reviews"), "Review", "subscribe")), "Document Classes")), "Next");
		page = click(page, "Next");
		Response events = popup(go(page, "SelectEvents", null, "DisplayName=New documents"));
		events = submit(events, "SubscribedEventSelect", null, "eventName=Add", "availableSubscribedEvents=" + option(events, "availableSubscribedEvents", "Creation Event"));
		page = click(opener(go(events, "Accept", null)), "Next");
		page = click(page, "Next");
		page = go(page, "Add", null, "Field=DocTitle", "propdesc=DocumentTitle");
		page = click(click(page, "Next"), "Finish");
		assertFalse(page.body, page.body.contains("Error Message"));
		subscribed = true;
	}

	/** Deletes the subscription from the Author page's subscriptions list, as administrator. */
	private void unsubscribe() throws Exception
	{
		if (!subscribed)
			return;
		as = admin;
		Response delete = open(link(open("/operations/WcmDeleteSubscription.jsp?op=DeleteWizard"), "Object Store One"));
		click(open(link(delete, "New documents")), "Accept");
		subscribed = false;
	}

	private Document definition() throws Exception
	{
		for (Object o : WebTestSupport.folder(WebAppServer.objectStore(), "/Reviews").getContainees())
			if (o instanceof Document && "Review".equals(((Document) o).getPropertyStringValue("DocumentTitle")))
				return (Document) o;
		StringBuilder all = new StringBuilder();
		for (Object o : WebTestSupport.folder(WebAppServer.objectStore(), "/Reviews").getContainees())
			all.append((o instanceof Document ? ((Document) o).getPropertyStringValue("DocumentTitle") : "")).append(o.getClass()).append(';');
		throw new AssertionError("no definition Review in /Reviews: " + all);
	}

	private void addDocument(String folder, String title) throws Exception
	{
		Response page = click(open(action(folder(folder), folder, "addDocument")), "Next", "DocumentTitle=" + title);
		click(page, "Finish", "inputType=empty");
	}

	private Response inbox(Client c) throws Exception
	{
		return c.follow(c.get("/Tasks.jsp?eventName=SelectTab&nodeId=tasks_0"));
	}

	private static int count(String s, String part)
	{
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	// ---- a browser's steps

	private Response folder(String label) throws Exception
	{
		return open(link(as.paged(open(link(open("/Browse.jsp"), "Object Store One")), label), label));
	}

	/** The page the action of the object's Actions menu opens, its address made as the menu's script makes it. */
	private String action(Response page, String label, String actionId) throws Exception
	{
		String body = page.body.replace("&#39;", "'");
		// an object's row (its Actions link after its name), else the path's last part
		Matcher menu = Pattern.compile(">" + Pattern.quote(label) + "</a> <a class=\"wcmActionsMenu\"[^>]*showContextMenu\\(event, this, \\{([^>]*?)\\}\\s*, \\[\\[([^\\]]*)\\]").matcher(body);
		boolean found = menu.find();
		if (!found)
		{
			menu = Pattern.compile("showContextMenu\\(event, this, \\{([^>]*?)\\}\\s*, \\[\\[([^\\]]*)\\][^>]*>" + Pattern.quote(label) + "</a>").matcher(body);
			found = menu.find();
		}
		assertTrue(body, found && menu.group(2).contains("'" + actionId + "'"));
		Matcher row = Pattern.compile("<tr id='action_" + actionId + "'\\s+url='([^']*)'").matcher(body);
		assertTrue(body, row.find());
		String url = row.group(1).replace("&amp;", "&");
		Matcher value = Pattern.compile("'(\\{[A-Z_]+\\})' : '([^']*)'").matcher(menu.group(1));
		while (value.find())
			url = url.replace(value.group(1), value.group(2).equals("null") ? "" : URLEncoder.encode(value.group(2), "UTF-8").replace("%7E", "~"));
		return "/" + url.replace("{RETURN_URL}", URLEncoder.encode(server.base() + "/Browse.jsp", "UTF-8")).replace("{FOLDER_ID}", "");
	}

	private Response open(String url) throws Exception
	{
		return as.follow(as.get(url.startsWith("/") || url.startsWith("http") ? url : "/" + url));
	}

	/** The page a closing window refreshes its opener with. */
	private Response opener(Response closing) throws Exception
	{
		Matcher m = Pattern.compile("window.opener.location = '([^']*)'").matcher(closing.body);
		assertTrue(closing.body, m.find());
		return open(m.group(1));
	}

	/** The window a module event opened on the page. */
	private Response popup(Response page) throws Exception
	{
		Matcher m = Pattern.compile("createWindowEx\\('([^']*)'").matcher(page.body.replace("&#39;", "'"));
		assertTrue(page.body, m.find());
		return open(m.group(1).replace("&amp;", "&"));
	}

	private static String link(Response page, String text)
	{
		return links(page, text)[0];
	}

	private static String[] links(Response page, String text)
	{
		Matcher m = Pattern.compile("href=(['\"])([^'\"]+)\\1[^>]*>\\s*" + Pattern.quote(text) + "\\s*<").matcher(page.body);
		java.util.List<String> found = new java.util.ArrayList<String>();
		while (m.find())
			found.add(m.group(2).replace("&amp;", "&"));
		assertFalse(page.body, found.isEmpty());
		return found.toArray(new String[0]);
	}

	private static String option(Response page, String select, String text)
	{
		Matcher m = Pattern.compile("name=['\"]" + select + "['\"].*?<option value=['\"]([^'\"]*)['\"][^>]*>[^<]*" + Pattern.quote(text), Pattern.DOTALL).matcher(page.body);
		assertTrue(page.body, m.find());
		return m.group(1);
	}

	/** Clicks the wizard button. */
	private Response click(Response page, String button, String... fields) throws Exception
	{
		Matcher m = Pattern.compile("<button[^>]*\\sname=\"" + button + "\"[^>]*onClick=\"([^\"]*)\"").matcher(page.body);
		assertTrue(page.body, m.find());
		return script(page, m.group(1), fields);
	}

	/** Follows the page's link for the module event (with the parameter stepName when given), as its script does. */
	private Response go(Response page, String event, String stepName, String... fields) throws Exception
	{
		String body = page.body.replace("&#39;", "'").replace("&amp;", "&");
		Matcher m = Pattern.compile("((?:javascript:)?document\\.forms\\.\\w+\\.action='[^']*eventName=" + event + "(?:&[^']*)?'[^\"]*)\"").matcher(body);
		while (m.find())
			if (stepName == null || m.group(1).contains("stepName=" + URLEncoder.encode(stepName, "UTF-8") + "'") || m.group(1).contains("stepName=" + URLEncoder.encode(stepName, "UTF-8") + "&"))
				return script(page, m.group(1), fields);
		throw new AssertionError(event + " " + stepName + " not in " + page.body);
	}

	private Response script(Response page, String script, String... fields) throws Exception
	{
		script = script.replace("&#39;", "'").replace("&amp;", "&");
		Matcher go = Pattern.compile("window.location='([^']*)'").matcher(script);
		if (go.find())
			return open(go.group(1));
		Matcher submit = Pattern.compile("document.forms.(\\w+).action='([^']*)'").matcher(script);
		assertTrue(script, submit.find());
		return submit(page, submit.group(1), submit.group(2), fields);
	}

	/** Posts the form's fields, with the given name=value pairs in their place, to the address (or the form's). */
	private Response submit(Response page, String form, String url, String... fields) throws Exception
	{
		Matcher f = Pattern.compile("<form([^>]*name=['\"]" + form + "['\"][^>]*)>(.*?)</form>", Pattern.DOTALL).matcher(page.body);
		assertTrue(page.body, f.find());
		if (url == null)
			url = attribute(f.group(1), "action");
		Map<String, String> values = new LinkedHashMap<String, String>();
		Matcher in = Pattern.compile("<input([^>]*)>|<textarea[^>]*name=['\"]([^'\"]*)['\"][^>]*>([^<]*)</textarea>|<select[^>]*name=['\"]([^'\"]*)['\"]([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(f.group(2));
		while (in.find())
		{
			if (in.group(2) != null)
				values.put(in.group(2), in.group(3));
			else if (in.group(4) != null && !in.group(5).contains("multiple"))
			{
				Matcher option = Pattern.compile("<option value=['\"]([^'\"]*)['\"]\\s*(selected)?").matcher(in.group(6));
				while (option.find())
					if (!values.containsKey(in.group(4)) || option.group(2) != null)
						values.put(in.group(4), option.group(1));
			}
			else if (in.group(1) != null)
			{
				String name = attribute(in.group(1), "name");
				String type = attribute(in.group(1), "type");
				if (name != null && (!"checkbox".equalsIgnoreCase(type) && !"radio".equalsIgnoreCase(type) || in.group(1).contains("checked")))
					values.put(name, String.valueOf(attribute(in.group(1), "value")).replace("null", ""));
			}
		}
		for (String field : fields)
			values.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		boolean multipart = f.group(1).contains("multipart/form-data");
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet())
			if (multipart)
				body.append("--B\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
			else
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		if (multipart)
			body.append("--B--\r\n");
		return as.follow(as.post(url, multipart ? "multipart/form-data; boundary=B" : "application/x-www-form-urlencoded", body.toString()));
	}

	private static String attribute(String tag, String name)
	{
		Matcher m = Pattern.compile("\\b" + name + "=(['\"])(.*?)\\1", Pattern.DOTALL).matcher(tag);
		return m.find() ? m.group(2).replace("&amp;", "&") : null;
	}
}
