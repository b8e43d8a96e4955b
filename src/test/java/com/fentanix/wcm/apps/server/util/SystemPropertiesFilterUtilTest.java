/*
 * Runs SystemPropertiesFilterUtil in a process of its own on SystemPropertiesView.xml, in the
 * configuration folder that the written web.xml names, with an update file listing new default
 * views. The tool merges view by view, adding views the default set lacks and leaving existing
 * ones as they are. It leaves .old backups of both files in the upgrade folder.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SystemPropertiesFilterUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A view the default set lacks is added; one it has keeps its properties. */
	@Test
	public void addsNewDefaultViews() throws Exception
	{
		File conf = tmp.newFolder("conf");
		File view = new File(conf, "SystemPropertiesView.xml");
		Files.writeString(view.toPath(), "<object key=\"systemProperties\"><object key=\"default\">"
			+ "<array key=\"document\"><value>Creator</value><value>DateCreated</value></array>"
			+ "</object></object>");
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File update = new File(tmp.newFolder("upgrade"), "UpdateSystemPropertiesView.xml");
		// The update lists a folder view and a document view; only folder is missing from the
		// default set, so the update's Owner for document must not replace Creator and
		// DateCreated.
		Files.writeString(update.toPath(), "<object key=\"systemProperties\"><list key=\"newDefaultSystemPropertiesView\">"
			+ "<object key=\"folder\"><array key=\"folder\"><value>Creator</value></array></object>"
			+ "<object key=\"document\"><array key=\"document\"><value>Owner</value></array></object>"
			+ "</list></object>");

		ToolProcess.run(null, SystemPropertiesFilterUtil.class.getName(), new String[] {webInf, update.getPath()});

		// The view file is read again from disk after the tool has rewritten it, and the default
		// object is looked up in what loadPreferences returns.
		WcmPrefsObject defaults = (WcmPrefsObject) WcmPrefsObject.loadPreferences(new FileInputStream(view)).get("default");
		assertEquals(Arrays.asList(new String[] {"Creator", "DateCreated"}), Arrays.asList(defaults.getStringArray("document")));
		assertEquals(Arrays.asList(new String[] {"Creator"}), Arrays.asList(defaults.getStringArray("folder")));
		// Both the view file and the update file are kept as .old copies in the upgrade folder.
		assertTrue(new File(update.getParentFile(), "SystemPropertiesView.xml.old").exists());
		assertTrue(new File(update.getPath() + ".old").exists());
	}
}
