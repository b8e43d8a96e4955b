package com.fentanix.wcm.api.util;

import com.fentanix.wcm.apps.server.util.ToolProcess;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ServerEnvironmentTest
{
	/**
	 * Run with the client API settings of the web application on its classpath, it reports the
	 * server they name and what the client runs on.
	 */
	@Test
	public void reportsServerAndClient() throws Exception
	{
		File webInf = new File("src/main/webapp/WEB-INF");
		Properties settings = new Properties();
		FileInputStream in = new FileInputStream(new File(webInf, "WcmApiConfig.properties"));
		settings.load(in);
		in.close();

		String report = ToolProcess.run(webInf.getAbsolutePath(), ServerEnvironment.class.getName(), new String[] {"diagnose"});

		assertTrue(report, report.contains("application ID: diagnose\n"));
		assertTrue(report, report.contains("This server is accessed at URL: " + settings.getProperty("RemoteServerUrl") + "\n"));
		assertTrue(report, report.contains("|  Xerces Version: Xerces-J 2."));
		assertTrue(report, report.contains("\tjava.version=" + System.getProperty("java.version") + "\n"));
		assertTrue(report, report.endsWith("| END\n+---------------------------------------------------\n\n"));
	}
}
