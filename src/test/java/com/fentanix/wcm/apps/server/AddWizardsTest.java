package com.fentanix.wcm.apps.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Adding folders, documents and custom objects from Browse, as administrator in OS1, with the add
 * wizards and with an entry template made in the entry template designer.
 */
public class AddWizardsTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	private final Client browser = server.signedIn("administrator", "admin123");

	@Test
	public void addsAFolderInTheRootThatBrowseLists() throws Exception
	{
		Response page = open(action(store(), "Object Store One", "addFolder"));
		click(page, "Finish", "FolderName=Invoices");
		assertTrue(browser.paged(store(), "Invoices").body.contains(">Invoices</a>"));
	}

	@Test
	public void addsDocumentsWithContentAndRefusesAnEmptyRequiredProperty() throws Exception
	{
		Folder bills = WebTestSupport.folder(WebAppServer.objectStore(), "/Bills");
		addDocument("March bill", file("march.txt", "text/plain", "March total 100"));
		addDocument("April bill", file("april.pdf", "application/pdf", "%PDF-1.4 April"));
		Response list = folder("Bills");
		assertEquals("March total 100", browser.get(link(list, "March bill")).body);
		Response pdf = browser.get(link(list, "April bill"));
		assertEquals("%PDF-1.4 April", pdf.body);
		assertEquals("application/pdf", pdf.header("Content-Type"));

		Response page = open(action(folder("Bills"), "Bills", "addDocument"));
		page = submit(page, "WcmPropertiesInfoPage", setClass(page, "Memo"), "DocumentTitle=Memo");
		page = click(page, "Next", "Subject=");
		Matcher warning = Pattern.compile("createWindowEx\\('([^']*ExceptionPage.jsp[^']*)'").matcher(page.body);
		assertTrue(page.body, warning.find());
		assertTrue(open(warning.group(1)).body.contains("[Property Name:Subject] This Required Property was not set"));
		Matcher back = Pattern.compile("window.location='([^']*)'").matcher(page.body);
		assertTrue(back.find() && open(back.group(1)).body.contains("name=\"Subject\""));
		assertEquals(2, bills.getContainees().size());
	}

	@Test
	public void addsACustomObject() throws Exception
	{
		Folder cases = WebTestSupport.folder(WebAppServer.objectStore(), "/Cases");
		// custom objects are offered once the site preferences enable them
		enableCustomObjects("true");
		try
		{
			click(open(action(folder("Cases"), "Cases", "addCustomObject")), "Finish");
			assertEquals(1, cases.getContainees().size());
			String id = ((BaseObject) cases.getContainees().get(0)).getId();
			assertTrue(folder("Cases").body.contains(id));
		}
		finally
		{
			enableCustomObjects("false");
		}
	}

	/** Applies the site preferences with custom objects on or off. */
	private void enableCustomObjects(String on) throws Exception
	{
		click(open("/WcmSitePreferences.jsp"), "Apply", "showCustomObjects=" + on);
	}

	@Test
	public void designsAnEntryTemplateAndAddsADocumentWithIt() throws Exception
	{
		Folder receipts = WebTestSupport.folder(WebAppServer.objectStore(), "/Receipts");
		Response page = designer("Receipts");
		page = click(page, "Next");
		page = submit(page, "WcmPropertiesInfoPage", setClass(page, "Memo"));
		page = click(page, "Next", "DocumentTitle=Receipt ", "Subject=Receipt", "SubjectEdit=2");
		saveTemplate(click(click(click(page, "Next"), "Next"), "Next"), "Receipt template");

		page = addWithTemplate("Receipts", "Receipt template");
		assertTrue(page.body, page.body.contains("value=\"Receipt \" name=\"DocumentTitle\""));
		page = click(page, "Next", "DocumentTitle=Receipt May");
		click(click(page, "Next"), "Finish", "inputType=document", "fileName=" + file("may.txt", "text/plain", "May receipt"));
		assertEquals(1, receipts.getContainees().size());
		Document added = (Document) receipts.getContainees().get(0);
		assertEquals("Receipt May", added.getPropertyStringValue("DocumentTitle"));
		assertEquals(classId("Memo"), added.getClassId());
		assertEquals("Receipt", added.getPropertyStringValue("Subject"));
	}

	@Test
	public void entryTemplateWithAWorkflowPromptsForItAfterTheAdd() throws Exception
	{
		ObjectStore os = WebAppServer.objectStore();
		WebTestSupport.folder(os, "/Orders");
		Document workflow = (Document) os.createObject("WorkflowDefinition", WebTestSupport.titled("Order approval"), null);
		workflow.checkin(false, true);
		Response page = designer("Orders");
		page = click(click(click(page, "Next"), "Next"), "Next");
		page = open(link(page, "Select Existing"));
		page = open(link(open(link(page, "Object Store One")), "Order approval"));
		saveTemplate(click(click(page, "Next"), "Next"), "Order template");

		page = addWithTemplate("Orders", "Order template");
		page = click(click(click(page, "Next", "DocumentTitle=Order 1"), "Next"), "Finish", "inputType=empty");
		assertTrue(page.url, page.url.contains("/operations/WcmConfirmPrompt.jsp"));
		assertTrue(page.body, page.body.contains("Order approval") && page.body.contains("eventName=Launch"));
	}

	// ---- the jobs' steps

	/** Adds a document with the title and the file to the Bills folder through its Add Document action. */
	private void addDocument(String title, String file) throws Exception
	{
		Response page = click(open(action(folder("Bills"), "Bills", "addDocument")), "Next", "DocumentTitle=" + title);
		click(page, "Finish", "inputType=document", "fileName=" + file);
	}

	/** The entry template designer on a new document template, with the folder picked as where documents go. */
	private Response designer(String folder) throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Templates");
		Response page = open("/operations/WcmSelectEntryType.jsp");
		page = open(link(page, "Document Entry Template"));
		page = open(link(browser.paged(open(link(page, "Object Store One")), folder), folder));
		return submit(page, "WcmEntryDesignerFolderForm", radio(page, "HideShow", 1));
	}

	/** The designer's last steps: saves the template under the title in the folder Templates. */
	private void saveTemplate(Response page, String title) throws Exception
	{
		page = open(link(browser.paged(open(link(page, "Object Store One")), "Templates"), "Templates"));
		click(click(page, "Next"), "Finish", "DocumentTitle=" + title);
	}

	/** Picks the template through the folder's Add Using Entry Template action: the entry wizard's first page. */
	private Response addWithTemplate(String folder, String template) throws Exception
	{
		Response page = open(action(folder(folder), folder, "addUsingEntryTemplate"));
		page = open(link(open(link(browser.paged(open(link(page, "Object Store One")), "Templates"), "Templates")), template));
		assertTrue(page.url, page.url.contains("/wizards/WcmEntryWizard.jsp"));
		return page;
	}

	/** The class chooser's answer for the class: the page's form posted to the address the chooser returns to. */
	private String setClass(Response page, String className) throws Exception
	{
		Matcher chooser = Pattern.compile("SelectClass.jsp\\?[^']*returnUrl=([^&']*)").matcher(page.body);
		assertTrue(page.body, chooser.find());
		return "action=" + java.net.URLDecoder.decode(chooser.group(1), "UTF-8") + "&id=" + URLEncoder.encode(classId(className), "UTF-8");
	}

	private static String classId(String name) throws Exception
	{
		for (Object c : WebAppServer.objectStore().getClassDescriptions())
			if (name.equals(((ClassDescription) c).getPropertyStringValue("SymbolicName")))
				return ((ClassDescription) c).getId();
		throw new AssertionError(name);
	}

	// ---- a browser's steps

	private Response store() throws Exception
	{
		return open(link(open("/Browse.jsp"), "Object Store One"));
	}

	private Response folder(String label) throws Exception
	{
		return open(link(browser.paged(store(), label), label));
	}

	/** The page the action of the object's Actions menu opens, its address made as the menu's script makes it. */
	private String action(Response page, String label, String actionId) throws Exception
	{
		String body = page.body.replace("&#39;", "'");
		Matcher menu = Pattern.compile("showContextMenu\\(event, this, \\{([^>]*?)\\}\\s*, \\[\\[([^\\]]*)\\][^>]*>" + Pattern.quote(label) + "</a>").matcher(body);
		assertTrue(body, menu.find() && menu.group(2).contains("'" + actionId + "'"));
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
		// a relative address, as the pages' base (the application's root) resolves it
		return browser.follow(browser.get(url.startsWith("/") || url.startsWith("http") ? url : "/" + url));
	}

	/** The address of the page's link with the text. */
	private static String link(Response page, String text)
	{
		Matcher m = Pattern.compile("href=(['\"])([^'\"]+)\\1[^>]*>\\s*" + Pattern.quote(text) + "\\s*<").matcher(page.body);
		assertTrue(page.body, m.find());
		return m.group(2).replace("&amp;", "&");
	}

	/** The address the radio button (the position-th of its group, from 0) posts its form to. */
	private static String radio(Response page, String name, int position)
	{
		Matcher m = Pattern.compile("name='" + name + "' onClick=\"[^\"]*action='([^']*)'").matcher(page.body);
		for (int i = 0; i <= position; i++)
			assertTrue(page.body, m.find());
		return "action=" + m.group(1);
	}

	/** Clicks the button: goes to its address, or posts its form with the fields to the address its script sets. */
	private Response click(Response page, String button, String... fields) throws Exception
	{
		Matcher m = Pattern.compile("<button[^>]*\\sname=\"" + button + "\"[^>]*onClick=\"([^\"]*)\"").matcher(page.body);
		assertTrue(page.body, m.find());
		String script = m.group(1).replace("&#39;", "'").replace("&amp;", "&");
		Matcher go = Pattern.compile("window.location='([^']*)'").matcher(script);
		if (go.find())
			return open(go.group(1));
		Matcher submit = Pattern.compile("document.forms.(\\w+).action='([^']*)'").matcher(script);
		assertTrue(script, submit.find());
		String[] all = new String[fields.length + 1];
		all[0] = "action=" + submit.group(2);
		System.arraycopy(fields, 0, all, 1, fields.length);
		return submit(page, submit.group(1), all);
	}

	/**
	 * Posts the form's fields with the given name=value pairs in their place ("action=" gives the
	 * address, else the form's own); a value made by {@link #file} is sent as that file.
	 */
	private Response submit(Response page, String form, String... fields) throws Exception
	{
		Matcher f = Pattern.compile("<form([^>]*name=['\"]" + form + "['\"][^>]*)>(.*?)</form>", Pattern.DOTALL).matcher(page.body);
		assertTrue(page.body, f.find());
		Map<String, String> values = new LinkedHashMap<String, String>();
		Matcher in = Pattern.compile("<input([^>]*)>|<select[^>]*name=['\"]([^'\"]*)['\"][^>]*>(.*?)</select>", Pattern.DOTALL).matcher(f.group(2));
		while (in.find())
		{
			if (in.group(2) != null)
			{
				Matcher option = Pattern.compile("<option value=['\"]([^'\"]*)['\"]\\s*(selected)?").matcher(in.group(3));
				while (option.find())
					if (!values.containsKey(in.group(2)) || option.group(2) != null)
						values.put(in.group(2), option.group(1));
				continue;
			}
			String name = attribute(in.group(1), "name");
			String type = attribute(in.group(1), "type");
			if (name != null && !"file".equals(type) && (!"checkbox".equals(type) && !"radio".equals(type) || in.group(1).contains("checked")))
				values.put(name, String.valueOf(attribute(in.group(1), "value")).replace("null", ""));
		}
		String url = attribute(f.group(1), "action");
		for (int i = 0; i < fields.length; i++)
		{
			String name = fields[i].substring(0, fields[i].indexOf('='));
			if (name.equals("action"))
				url = fields[i].substring(fields[i].indexOf('=') + 1);
			else
				values.put(name, fields[i].substring(fields[i].indexOf('=') + 1));
		}
		boolean multipart = f.group(1).contains("multipart/form-data");
		StringBuilder body = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = values.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, String> e = it.next();
			String[] file = e.getValue().split("\u0000");
			if (!multipart)
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
			else if (file.length == 3)
				body.append("--B\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append("\"; filename=\"").append(file[0])
					.append("\"\r\nContent-Type: ").append(file[1]).append("\r\n\r\n").append(file[2]).append("\r\n");
			else
				body.append("--B\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
		}
		if (multipart)
			body.append("--B--\r\n");
		return browser.follow(browser.post(url, multipart ? "multipart/form-data; boundary=B" : "application/x-www-form-urlencoded", body.toString()));
	}

	/** A file for a file field: its name, type and content. */
	private static String file(String name, String type, String content)
	{
		return name + "\u0000" + type + "\u0000" + content;
	}

	private static String attribute(String tag, String name)
	{
		Matcher m = Pattern.compile("\\b" + name + "=(['\"])(.*?)\\1", Pattern.DOTALL).matcher(tag);
		return m.find() ? m.group(2).replace("&amp;", "&") : null;
	}
}
