package com.fentanix.wcm.api.util;

import com.fentanix.wcm.apps.server.util.ToolProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

public class ServerEnvironmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Run with the client API settings of the web application on its classpath, it reports the
	 * server they name, the commands that server runs and what the client runs on. The tool signs
	 * in with no user, so its application ID gets the ambient sign-in ("!") in a copy of the
	 * settings put in front of them.
	 */
	@Test
	public void reportsServerAndClient() throws Exception
	{
		File webInf = new File("src/main/webapp/WEB-INF");
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(new File(webInf, "WcmApiConfig.properties"));
		settings.load(in);
		in.close();

		File config = tmp.newFolder();
		settings.setProperty("JAASConfigurationName/diagnose", "!");
		FileOutputStream out = new FileOutputStream(new File(config, "WcmApiConfig.properties"));
		settings.store(out, null);
		out.close();

		String report = ToolProcess.run(config.getAbsolutePath() + File.pathSeparator + webInf.getAbsolutePath(),
			ServerEnvironment.class.getName(), new String[] {"diagnose"});

		assertTrue(report, report.contains("application ID: diagnose\n"));
		assertTrue(report, report.contains("This server is accessed at URL: " + settings.getProperty("RemoteServerUrl") + "\n"));
		String server = report.substring(0, report.indexOf("| CLIENT SECTION"));
		assertTrue(report, server.contains("\n\tLibrary/FetchObject\n"));
		assertTrue(report, server.contains("\n\tGetLinksXML\n"));
		assertTrue(report, report.contains("|  Xerces Version: Xerces-J 2."));
		assertTrue(report, report.contains("\tjava.version=" + System.getProperty("java.version") + "\n"));
		assertTrue(report, report.endsWith("| END\n+---------------------------------------------------\n\n"));
	}
}
