/*
 * Abstract base for annotation servlets. init stores the servlet context and configures log4j. The
 * config comes from a file named by the "log4j.config" system property, or else a web-app resource
 * named by the init parameter of the same name, or else "/WEB-INF/log4j.properties". If no source
 * can be opened, log4j's basic configuration is used. Subclasses use getAnnotationData to rebuild
 * annotation text that the client sent split across numbered request parameters.
 */
package com.fentanix.wcm.apps.server.servlet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public abstract class WcmAnnotationServlet extends HttpServlet {
	/**
	 * One static field serves every subclass, so the last servlet initialized sets it.
	 */
	protected static ServletContext application;
	protected static final String LOG4J_CONFIG = "log4j.config";

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		application = getServletContext();
		Properties logProps = new Properties();
		String logConfig = System.getProperty(LOG4J_CONFIG);
		InputStream is = null;
		// The system property is read as a file-system path; the init parameter and the default
		// are resource paths inside the web application.
		if (logConfig == null) {
			logConfig = config.getInitParameter(LOG4J_CONFIG);
			if (logConfig == null) {
				logConfig = "/WEB-INF/log4j.properties";
			}
			is = config.getServletContext().getResourceAsStream(logConfig);
			if (is == null) {
				System.out
						.println(new StringBuffer().append(
								"resource log4j config ").append(logConfig)
								.append(" not found").toString());
			}
		} else {
			try {
				is = new FileInputStream(logConfig);
			} catch (IOException e) {
				System.out.println(new StringBuffer().append(
						"file log4j config ").append(logConfig).append(
						" not found:  ").append(e).toString());
			}
		}
		if (is != null) {
			try {
				logProps.load(is);
			} catch (IOException e) {
				// A stream that opens but cannot be read stops initialization; the stream is
				// closed in every case.
				throw new ServletException(new StringBuffer().append(
						"error parsing log4j config ").append(logConfig)
						.append(":  ").append(e).toString());
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			// The existing configuration is reset first, so appenders set earlier do not remain
			// alongside the new ones.
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(logProps);
		} else {
			BasicConfigurator.configure();
		}

	}

	/* Joins the annotation data sent in numbered chunks FnAnnoData01, FnAnnoData02, ... */
	protected static String getAnnotationData(HttpServletRequest request) {
		String annoSize = request.getParameter("FnAnnoSize");
		double sizeD = Double.parseDouble(annoSize);
		// The size is parsed as a double and truncated ("1024.0" gives 1024) and is used only as
		// the buffer's starting capacity.
		int size = (int) sizeD;
		StringBuffer sb = new StringBuffer(size);
		int fields = Integer.parseInt(request.getParameter("FnNumOfFields"));
		// With zero fields the loop does not run and an empty string is returned.
		for (int i = 1; i <= fields; i++) {
			String chunkNumber;
			// Numbers below 10 get a leading zero: field 3 reads "FnAnnoData03", field 12 reads
			// "FnAnnoData12".
			if (i >= 10)
				chunkNumber = Integer.toString(i);
			else
				chunkNumber = new StringBuffer().append("0").append(i)
						.toString();
			String chunkKey = new StringBuffer().append("FnAnnoData").append(
					chunkNumber).toString();
			String chunk = request.getParameter(chunkKey);
			sb.append(chunk);
		}
		String annotData = sb.toString();
		return annotData;
	}

}
