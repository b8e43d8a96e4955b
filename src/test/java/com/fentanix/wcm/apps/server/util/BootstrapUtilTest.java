/*
 * Runs BootstrapUtil in a process of its own against a web.xml that names a bootstrap file, and
 * checks that the file's text arrives unchanged in the target folder.
 */
package com.fentanix.wcm.apps.server.util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class BootstrapUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesTheBootstrapFileNamedInWebXml() throws Exception
	{
		File conf = tmp.newFolder("conf");
		Files.writeString(new File(conf, "bootstrap.properties").toPath(), "objectStore=OS1\n");
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File target = tmp.newFolder("target");

		// The arguments are the WEB-INF path and then the target folder.
		ToolProcess.run(null, BootstrapUtil.class.getName(), new String[] {webInf, target.getPath()});

		assertEquals("objectStore=OS1\n", Files.readString(new File(target, "bootstrap.properties").toPath()));
	}
}
