package com.fentanix.wcm.apps.server.util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpgradePropFilesUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Removals go first and additions replace a value in place, so a listed key keeps its line; the
	 * file's lines that are no setting stay and the changes' are left out; a file without a section
	 * is only backed up.
	 */
	@Test
	public void appliesTheChangesToThePropertyFiles() throws Exception
	{
		File conf = tmp.newFolder("conf");
		String icons = "# document icons\ndoc=doc.gif\nold=old.gif\npdf=pdf.gif\n";
		Files.writeString(new File(conf, "icons.properties").toPath(), icons);
		Files.writeString(new File(conf, "containericons.properties").toPath(), "folder=folder.gif\n");
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File changes = new File(tmp.newFolder("upgrade"), "UpgradePropFiles.xml");
		Files.writeString(changes.toPath(), "<object key=\"propFiles\"><object key=\"icons.properties\">"
			+ "<array key=\"removeItems\"><value>old</value></array>"
			+ "<setting key=\"newItems\"># new icons\npdf=pdf2.gif\nxls=xls.gif</setting>"
			+ "</object></object>");

		ToolProcess.run(null, UpgradePropFilesUtil.class.getName(), new String[] {webInf, changes.getPath()});

		assertEquals("# document icons\ndoc=doc.gif\npdf=pdf2.gif\nxls=xls.gif\n",
			Files.readString(new File(conf, "icons.properties").toPath()));
		assertEquals("folder=folder.gif\n", Files.readString(new File(conf, "containericons.properties").toPath()));
		assertEquals(icons, Files.readString(new File(changes.getParentFile(), "icons.properties.old").toPath()));
		assertTrue(new File(changes.getParentFile(), "containericons.properties.old").exists());
		assertFalse(new File(conf, "content_redir.properties").exists());
		assertTrue(new File(changes.getPath() + ".old").exists());
	}
}
