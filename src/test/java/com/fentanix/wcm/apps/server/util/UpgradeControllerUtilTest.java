/*
 * Runs UpgradeControllerUtil in a process of its own on a copy of the controller settings file the
 * web application ships, with an update holding two controller configurations. Only the webdav
 * configuration may be added, at the end of the list. The shipped default configuration must stay.
 * The shipped text is backed up unchanged, and the update file is renamed to .old.
 */
package com.fentanix.wcm.apps.server.util;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpgradeControllerUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Only the controller configuration of the WebDAV servlet is taken from the update file. */
	@Test
	public void addsTheWebDavControllerConfiguration() throws Exception
	{
		// The controller settings file the web application ships
		File shipped = new File("src/main/webapp/WEB-INF").listFiles(new FileFilter() {
			public boolean accept(File f)
			{
				return f.getName().endsWith("controller.xml");
			}
		})[0];
		// The copy keeps the shipped file's name, the first in WEB-INF ending with controller.xml,
		// so the tool finds it in the configuration folder that web.xml names.
		File conf = tmp.newFolder("conf");
		File controller = new File(conf, shipped.getName());
		String original = Files.readString(shipped.toPath());
		Files.writeString(controller.toPath(), original);
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File update = new File(tmp.newFolder("upgrade"), "UpdateController.xml");
		// The "other" configuration must be left out, and the webdav one must arrive exactly as
		// written here.
		Files.writeString(update.toPath(), "<object key=\"update\"><list key=\"controllerConfigs\">"
			+ "<object key=\"controllerConfig\"><setting key=\"configurationName\">other</setting></object>"
			+ "<object key=\"controllerConfig\"><setting key=\"configurationName\">webdav</setting>"
			+ "<setting key=\"servlet\">WebDAVServlet</setting></object>"
			+ "</list></object>");

		ToolProcess.run(null, UpgradeControllerUtil.class.getName(), new String[] {webInf, update.getPath()});

		String merged = Files.readString(controller.toPath());
		assertTrue(merged, merged.contains("<setting key=\"configurationName\">default</setting>"));
		assertTrue(merged, merged.contains("<object key=\"controllerConfig\"><setting key=\"configurationName\">webdav</setting>"
			+ "<setting key=\"servlet\">WebDAVServlet</setting></object></list>"));
		// No trace of "other" may appear anywhere in the merged text, which also needs the shipped
		// file not to contain that word.
		assertFalse(merged, merged.contains("other"));
		assertEquals(original, Files.readString(new File(update.getParentFile(), shipped.getName() + ".old").toPath()));
		assertTrue(new File(update.getPath() + ".old").exists());
	}
}
