package com.fentanix.wcm.apps.server.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts a command-line tool in a Java process of its own, on the classpath of the tests, as a
 * user starts it. The tools keep what they read in static fields (the settings classes, and the
 * configuration directory that web.xml names), so each run gets a fresh process and the settings
 * of the tests' own process stay as they are.
 */
public class ToolProcess
{
	/**
	 * Runs mainClass with the given arguments, with extraClasspath (or null) in front of the
	 * tests' classpath. Fails unless it ends with status 0; returns what it printed.
	 */
	public static String run(String extraClasspath, String mainClass, String[] args) throws Exception
	{
		return run(null, extraClasspath, mainClass, args);
	}

	/** As run above, started in the working directory dir (null: this process's own). */
	public static String run(File dir, String extraClasspath, String mainClass, String[] args) throws Exception
	{
		String cp = System.getProperty("java.class.path");
		if (extraClasspath != null)
			cp = extraClasspath + File.pathSeparator + cp;
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(cp);
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		assertTrue(mainClass + " did not end", p.waitFor(60, TimeUnit.SECONDS));
		String output = out.toString("UTF-8");
		assertEquals(mainClass + " failed:\n" + output, 0, p.exitValue());
		return output;
	}

	/**
	 * Writes dir/WEB-INF/web.xml naming configDir as the configuration directory and
	 * configDir/bootstrap.properties as the bootstrap file, as an installed web application's
	 * does; returns the WEB-INF path.
	 */
	public static String webInf(File dir, File configDir) throws IOException
	{
		File webInf = new File(dir, "WEB-INF");
		webInf.mkdirs();
		FileWriter w = new FileWriter(new File(webInf, "web.xml"));
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<web-app>\n"
			+ "<context-param><param-name>configurationDirectory</param-name><param-value>"
			+ configDir.getAbsolutePath() + "</param-value></context-param>\n"
			+ "<context-param><param-name>bootstrapFile</param-name><param-value>"
			+ new File(configDir, "bootstrap.properties").getAbsolutePath() + "</param-value></context-param>\n"
			+ "</web-app>\n");
		w.close();
		return webInf.getAbsolutePath();
	}
}
