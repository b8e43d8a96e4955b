/*
 * Runs ActionConfiguration as a tool on an Actions.xml file in a temporary conf folder and checks
 * the file it rewrites. Each test writes the actions file and an UpdateActions.xml, then passes
 * the path from ToolProcess.webInf and the update file's path to ToolProcess.run. It then parses
 * Actions.xml again and reads it back through XPath queries, which texts turns into lists of
 * strings.
 */
package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.apps.server.util.ToolProcess;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ActionConfigurationTest
{
	/**
	 * A fresh temporary root for each test, so both tests can create folders named conf and
	 * upgrade without clashing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one actionDefinition object: an id setting, then a title setting whose
	 * localizationKey is action. followed by the id and whose text is the id, then the more markup
	 * as given. For example, action("old", "") yields just the id and the title.
	 */
	private static String action(String id, String more)
	{
		return "<object key=\"actionDefinition\"><setting key=\"id\">" + id + "</setting>"
			+ "<setting key=\"title\" localizationKey=\"action." + id + "\">" + id + "</setting>" + more + "</object>";
	}

	/**
	 * Collects the text content of each selected node in the order selectNodes returns them;
	 * callers compare the list's toString, such as [open, mail], so that order is part of each
	 * assertion.
	 */
	private static List texts(Document doc, String xPath) throws Exception
	{
		List texts = new ArrayList();
		for (Iterator i = XPathUtil.selectNodes(doc, xPath, null).iterator(); i.hasNext(); )
			texts.add(((Node) i.next()).getTextContent());
		return texts;
	}

	/**
	 * Updates change the actions that are there, removed actions leave the definitions and the top
	 * level list, new actions and list entries are added.
	 */
	@Test
	public void mergesTheActionUpdates() throws Exception
	{
		File conf = tmp.newFolder("conf");
		File actions = new File(conf, "Actions.xml");
		// Starting state: open has url open.jsp and content type text/plain, old has url old.jsp,
		// both are top-level actions, and only open is in multiSelectActions.
		Files.writeString(actions.toPath(), "<object key=\"actions\"><list key=\"actionDefinitions\">"
			+ action("open", "<setting key=\"url\">open.jsp</setting><array key=\"contentTypes\"><value>text/plain</value></array>")
			+ action("old", "<setting key=\"url\">old.jsp</setting>")
			+ "</list><array key=\"topLevelActions\"><value>open</value><value>old</value></array>"
			+ "<array key=\"multiSelectActions\"><value>open</value></array></object>");
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File update = new File(tmp.newFolder("upgrade"), "UpdateActions.xml");
		// The update changes open through newUrl and addContentTypes, removes old through a
		// definition carrying only its id and title, adds mail, and lists mail in both arrays.
		Files.writeString(update.toPath(), "<object key=\"actionsUpdate\">"
			+ "<list key=\"updatedActions\">" + action("open", "<setting key=\"newUrl\">open2.jsp</setting>"
				+ "<array key=\"addContentTypes\"><value>image/png</value></array>") + "</list>"
			+ "<list key=\"removedActions\">" + action("old", "") + "</list>"
			+ "<list key=\"newActions\">" + action("mail", "<setting key=\"url\">mail.jsp</setting>") + "</list>"
			+ "<array key=\"topLevelActions\"><value>mail</value></array>"
			+ "<array key=\"multiSelectActions\"><value>mail</value></array>"
			+ "</object>");

		ToolProcess.run(null, ActionConfiguration.class.getName(), new String[] {webInf, update.getPath()});

		Document merged = WcmXMLUtil.getDocumentFromInputStream(new FileInputStream(actions));
		String open = "//object[setting[@key='id']='open']";
		// A single url value shows that newUrl replaced open.jsp rather than adding a second url
		// setting.
		assertEquals("[open2.jsp]", texts(merged, open + "/setting[@key='url']").toString());
		List contentTypes = texts(merged, open + "/array[@key='contentTypes']/value");
		// Order is not checked here: the added type and the kept one must both be present.
		assertTrue(contentTypes.toString(), contentTypes.contains("image/png") && contentTypes.contains("text/plain"));
		// old is gone from the definitions, and mail comes after open.
		assertEquals("[open, mail]", texts(merged, "//setting[@key='id']").toString());
		// Both arrays drop old and gain mail after open.
		assertEquals("[open, mail]", texts(merged, "//array[@key='topLevelActions']/value").toString());
		assertEquals("[open, mail]", texts(merged, "//array[@key='multiSelectActions']/value").toString());
		// Backups: actions.xml.old in lower case beside the update file, and a file named like the
		// update file with .old appended.
		assertTrue(new File(update.getParentFile(), "actions.xml.old").exists());
		assertTrue(new File(update.getPath() + ".old").exists());
	}

	/** An actions file with no multi-select list is merged; the update adds the list. */
	@Test
	public void mergesIntoActionsWithoutAMultiSelectList() throws Exception
	{
		File conf = tmp.newFolder("conf");
		File actions = new File(conf, "Actions.xml");
		// This actions file has no multiSelectActions array, and the update below carries nothing
		// but that array.
		Files.writeString(actions.toPath(), "<object key=\"actions\"><list key=\"actionDefinitions\">"
			+ action("open", "<setting key=\"url\">open.jsp</setting>")
			+ "</list><array key=\"topLevelActions\"><value>open</value></array></object>");
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File update = new File(tmp.newFolder("upgrade"), "UpdateActions.xml");
		Files.writeString(update.toPath(), "<object key=\"actionsUpdate\">"
			+ "<array key=\"multiSelectActions\"><value>open</value></array></object>");

		ToolProcess.run(null, ActionConfiguration.class.getName(), new String[] {webInf, update.getPath()});

		Document merged = WcmXMLUtil.getDocumentFromInputStream(new FileInputStream(actions));
		// The array is created and holds open exactly once.
		assertEquals("[open]", texts(merged, "//array[@key='multiSelectActions']/value").toString());
	}
}
