/*
 * Builds HTML that embeds a Java applet, picking between an OBJECT tag written through script and
 * an EMBED tag depending on whether the lowercased user-agent name contains "ie". Size, name, id,
 * type, version, code, codebase and archive come from AppletConfig under a configuration name,
 * with that browser flag passed along. Used as a page module, setConfigurationName must come
 * before onStartPage, which records the browser name and fills the shared parameter map, and
 * render then writes the markup. renderApplet does the same work in one static call, writing
 * straight to the response writer.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.AppletConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.UserAgent;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *Render Applet
 *  
 */

public class AppletModule extends WcmUiModule {
	
	/**
	 * Every AppletConfig lookup uses this name, so it must be set before onStartPage reads it.
	 */
	private String configName;
	
	/**
	 * Lowercased user-agent name set in onStartPage; render reads it, so calling render first
	 * would fail on null.
	 */
	private String broswerName;
	
	/**
	 * getAppletParams adds into this same map, so entries from setAppletParameter made before
	 * onStartPage survive unless their key matches a configured one, which then overwrites them.
	 */
	private Map appletParams = new HashMap(); 
	
	public void setConfigurationName(String configrationName) {
		configName = configrationName; 
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
			throws Exception{
		String baseUrl = getBasePath();
		broswerName = UserAgent.getUserAgent(request).getName().toLowerCase();
		// The map passed in is filled in place and returned, so this assignment keeps the same
		// instance.
		appletParams = getAppletParams(baseUrl,request,configName,appletParams);
	}
	
	public void setAppletParameter(String key, String value) {
		appletParams.put(key, value);		
	}

	public void render(Writer w) throws Exception {
		// This is a substring test, so any browser name containing "ie" takes the OBJECT path and
		// all others get EMBED.
		if (broswerName.indexOf("ie")>=0) 
			renderAppletIntoIE(w, configName,null,appletParams);
		else 
			renderAppletIntoFireFoxandNetScape(w,configName,appletParams);	
	}

	/**
	 * Render AppletModule into IE.
	 * 
	 * @param w
	 * @param configName
	 * @param jreUrl
	 * @param appletParams
	 * @throws Exception
	 */
	private static void renderAppletIntoIE(Writer w, String configName, String jreUrl,
		Map appletParams) throws Exception {
		
		String width = AppletConfig.getValue("width", configName,true);
		String height = AppletConfig.getValue("height", configName,true);
		String appletName = AppletConfig.getValue("appletName", configName,true);
		String appletId = AppletConfig.getValue("appletId", configName,true);
		w.write("<script language='JavaScript'>\n");
		w.write("write(\"<OBJECT CLASSID='clsid:8AD9C840-044E-11D1-B3E9-00805F499D93"
				+ "' name='" + appletName + "' ID='" + appletId
				+ "' WIDTH='" + width + "' HEIGHT='" + height
				+ "' >\");\n");
		Iterator iterator = appletParams.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// CODEBASE is skipped here and written once after the loop, so it always follows the
			// other PARAM elements whatever the HashMap order; entries with null values are
			// dropped.
			if(entry == null || entry.getKey().equals("CODEBASE") || entry.getValue() == null)
				continue;
			w.write("write(\"<PARAM NAME='" + entry.getKey().toString() + "' VALUE='"
					+ entry.getValue().toString() + "'/>\");\n");
		}
		// set java codebase
		if (appletParams.containsKey("CODEBASE"))
			w.write("write(\"<PARAM NAME='CODEBASE' VALUE='" + appletParams.get("CODEBASE") + "'/>\");\n");
		w.write("write(\"</OBJECT>\");\n");
		w.write("</script>\n");
	}
	
	/**
	 * Render AppletModule into IE.
	 * 
	 * @param w
	 * @param configName
	 * @param jreUrl
	 * @param appletParams
	 * @throws Exception
	 */
	private static void renderAppletIntoIE1(Writer w, String configName, String jreUrl,
		Map appletParams) throws Exception {
		
		String width = AppletConfig.getValue("width", configName,true);
		String height = AppletConfig.getValue("height", configName,true);
		String appletName = AppletConfig.getValue("appletName", configName,true);
		String appletId = AppletConfig.getValue("appletId", configName,true);
		w.write("<script language='JavaScript'>\n");
		w.write("document.write(\"<OBJECT CLASSID='clsid:8AD9C840-044E-11D1-B3E9-00805F499D93"
				+ "' name='" + appletName + "' ID='" + appletId
				+ "' WIDTH='" + width + "' HEIGHT='" + height
				+ "' >\");\n");
		Iterator iterator = appletParams.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			if(entry == null || entry.getKey().equals("CODEBASE") || entry.getValue() == null)
				continue;
			w.write("document.write(\"<PARAM NAME='" + entry.getKey().toString() + "' VALUE='"
					+ entry.getValue().toString() + "'/>\");\n");
		}
		// set java codebase
		if (appletParams.containsKey("CODEBASE"))
			w.write("document.write(\"<PARAM NAME='CODEBASE' VALUE='" + appletParams.get("CODEBASE") + "'/>\");\n");
		w.write("document.write(\"</OBJECT>\");\n");
		w.write("</script>\n");
	}
	
	/**
	 * Render AppletModule into FireFox and NetScape.
	 * 
	 * @param w
	 * @param configName
	 * @param appletParams
	 * @throws Exception
	 */
	private static void renderAppletIntoFireFoxandNetScape(Writer w, String configName,
		Map appletParams) throws Exception {
		
		// Passing false selects the settings for the EMBED path instead of the OBJECT path.
		String width = AppletConfig.getValue("width", configName,false);
		String height = AppletConfig.getValue("height", configName,false);
		String appletName = AppletConfig.getValue("appletName", configName,false);
		String appletId = AppletConfig.getValue("appletId", configName,false);
		String applet = "<EMBED name='" + appletName + "' id='" + appletId + "'";
		// add applet parameters
		applet += "height='" + height + "' width='" + width + "'";
		Iterator iterator = appletParams.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			if(entry == null || entry.getValue() == null)
				continue;
			// Each entry becomes an attribute of the EMBED tag; for example key "code" with value
			// "A.class" appends code='A.class'. No key gets special handling here.
			applet += "  " + entry.getKey().toString() + "='" + entry.getValue().toString() + "'";
		}
		applet += "></EMBED>\n";
		w.write(applet);	
		// The resize script call is written for every configuration except "clientTimeZone",
		// compared ignoring case.
		if(!configName.equalsIgnoreCase("clientTimeZone")){
		w.write("<script language='JavaScript'>\n");
		w.write("resizeApplet();\n");
		w.write("</script>\n");
		}
	}	
	
	/**
	 * Takes the base URL from the data store key "global.baseUrl" instead of the module base path,
	 * and builds a fresh parameter map for each call.
	 */
	public static void renderApplet(String configrationName, WcmDataStore dataStore,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String broswerName = UserAgent.getUserAgent(request).getName()
				.toLowerCase();
		
		String configName = configrationName; 
		
		String baseUrl = (String) dataStore
				.getValue("global.baseUrl");
		
		Map appletParams = getAppletParams(baseUrl, request, configName, null);

		Writer w = response.getWriter();
		
		String jreUrl = baseUrl + AppletConfig.getJre();
		
		if (broswerName.indexOf("ie")>=0) 
			renderAppletIntoIE1(w, configName,jreUrl,appletParams);
		else 
			renderAppletIntoFireFoxandNetScape(w,configName,appletParams);	
	}
	
	private static Map getAppletParams(String baseUrl, HttpServletRequest request, String configName, Map appletParamsAdded) throws Exception{
		String broswerName = UserAgent.getUserAgent(request).getName()
				.toLowerCase();
		// The browser test is repeated from the request itself, so this method does not depend on
		// the module field being set.
		boolean isIE = broswerName.indexOf("ie")>=0;
		Map appletParams = null;
		if(appletParamsAdded != null)
			appletParams = appletParamsAdded;
		else
			appletParams = new HashMap();
		String jreUrl = baseUrl + AppletConfig.getJre();
		if(isIE) {		
			// The JRE URL goes under CODEBASE on the OBJECT path only when the configuration
			// enables it; on the EMBED path it is always added as pluginspage.
			if (AppletConfig.getAddJreCodebase(configName, isIE)) 
				appletParams.put("CODEBASE", jreUrl);
		} else {
			appletParams.put("pluginspage", jreUrl);
		}
		
		// These puts run after any caller entries, so they replace entries with the same keys.
		// Keys are case-sensitive, so "codebase" here is separate from "CODEBASE" above.
		appletParams.put("type", AppletConfig.getValue("type", configName,isIE));
		appletParams.put("version", AppletConfig.getValue("version", configName,isIE));	
		appletParams.put("code", AppletConfig.getValue("code", configName,isIE));		
		appletParams.put("codebase", AppletConfig.getValue("codebase", configName,isIE));
		// The archive list needs the servlet context, reached through the session; the no-argument
		// getSession creates a session if the request has none.
		appletParams.put("archive", AppletConfig.getArchiveList(request.getSession().getServletContext(), configName, isIE));
		return appletParams;
	}
}
