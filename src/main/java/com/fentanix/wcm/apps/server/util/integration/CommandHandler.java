/*
 * Keeps a static registry from command id strings to either a target URL or a "commandService"
 * preferences object, filled by load from a preferences stream. Lookups turn CommandCall.id into
 * its decimal string and branch on the entry's type. getCommandURL answers URL entries, while
 * getUrlDispatcher and handleCommandService create the configured CommandService class by
 * reflection. handleCommandService lets the service register modules and lets the controller
 * handle the event. It then passes the command on with a return URL to integrationResponseProxy.
 * putAdditionalCommandParameters adds fixed parameters for particular command ids.
 */
package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class CommandHandler {

	private static InternalApplicationLogger iaLogger = new InternalApplicationLogger(CommandHandler.class);

	/**
	 * Shared by every caller. load only adds entries, so loading a second stream keeps earlier
	 * ones and replaces any with the same id.
	 */
	private static Map commands = new HashMap();

	public static void load(InputStream in) throws Exception {
		iaLogger.debug(DebugLevel.MEDIUM, "Loading IntegrationServlet commands");

		WcmPrefsObject p = new WcmPrefsObject();
		p.load(in);
		// The stream is closed here even though the caller opened it.
		in.close();

		List commandList = p.getList("commands");

		if (commandList != null) {
			iaLogger.debug(DebugLevel.HIGH,
					"Adding commands.  The current commands list contains {0} command(s).",
					String.valueOf(commands.size()));

			int size = commandList.size();
			for (int i = 0; i < size; ++i) {
				WcmPrefsObject command = (WcmPrefsObject) commandList.get(i);
				try {
					String id = command.getString("id");
					// Add in workplace style URLs
					String url = command.getString("url");
					// A url entry takes precedence; the commandService block is read only when url
					// is absent.
					if (url != null) {
						commands.put(id, url);
						iaLogger.debug(DebugLevel.HIGH,
								"Loaded command {0} with url {1}", id, url);
					} else {
						// Add in command service related stuff
						WcmPrefsObject commandPrefs = (WcmPrefsObject) command
								.get("commandService");
						commands.put(id, commandPrefs);
						if (iaLogger.isEnabledDebug(DebugLevel.HIGH)) {
							Object obj = commandPrefs.get("className");
							String className = (obj != null) ? obj.toString()
									: "null";
							iaLogger.debug(DebugLevel.HIGH,
									"Loaded command {0} with command service class {1}",
									id, className);
						}
					}
				} catch (NullPointerException npe) {
					// If we cannot extract the id or url nicely we just move
					// on.
				}
			}
		}

		// Runs even when the file has no commands list.
		IntegrationUtil.loadLabelParameters(p);

		iaLogger.debug(DebugLevel.MEDIUM,
				"Finished loading IntegrationServlet commands.  There are now {0} commands defined",
				String.valueOf(commands.size()));
	}

	public static String getCommandURL(CommandCall command) {
		String key = Integer.toString(command.id);
		Object obj = commands.get(key);
		// Returns null both for unknown ids and for ids bound to a command service.
		return ((obj instanceof String) ? (String) obj : null);
	}

	public static CommandService getUrlDispatcher(CommandCall command)
			throws Exception {
		String key = Integer.toString(command.id);
		Object obj = commands.get(key);
		CommandService commandService = null;
		if (obj instanceof WcmPrefsObject) {
			WcmPrefsObject commandPrefs = (WcmPrefsObject) obj;
			// The named class needs a public no-argument constructor and must implement
			// CommandService; otherwise a reflection exception or ClassCastException is thrown.
			commandService = (CommandService) Class.forName(
					commandPrefs.getString("className")).newInstance();
		}
		return commandService;
	}

	/**
	 * Runs the command service configured for the command, if there is one.
	 * 
	 * @return whether a command service is configured for the command
	 */
	public static boolean handleCommandService(ServletContext servletContext,
			HttpServletRequest request, WcmWorkplaceController wwc,
			HttpServletResponse response, CommandCall command, String windowId)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, WcmException, Exception {
		String key = Integer.toString(command.id);
		Object obj = commands.get(key);
		// The return value reports only whether a service entry exists, not whether handleCommand
		// ran.
		boolean found = obj instanceof WcmPrefsObject;

		if (found) {
			boolean ready = true;
			WcmPrefsObject dispatcher = (WcmPrefsObject) obj;
			CommandService commandService = (CommandService) Class.forName(
					dispatcher.getString("className")).newInstance();
			wwc.setQueryTimeZone(false);
			// If registerModules returns false, handleEvent is skipped and ready stays true, so
			// handleCommand still runs. If handleEvent returns false, handleCommand is skipped.
			if (commandService.registerModules(wwc)) {
				ready = wwc.handleEvent(servletContext, request, response);
			}
			if (ready) {
				commandService.handleCommand(command, windowId,
						getProxyReturnURL(wwc, windowId), dispatcher, response,
						wwc);
			}
		}
		return found;
	}

	/**
	 * Builds the return URL passed to the service. It points to integrationResponseProxy under the
	 * data store's global.baseUrl value and carries the window id as setWindowId.
	 */
	private static String getProxyReturnURL(WcmWorkplaceController wwc,
			String setWindowId) {
		String workplaceBaseUrl = (String) wwc.getDataStore().getValue(
				"global.baseUrl");

		WcmURLBuilder returnURL = new WcmURLBuilder(
				WcmStringEditor
						.catPathParts(workplaceBaseUrl,
								"integrationResponseProxy", "/"));
		returnURL.setParameter("setWindowId", setWindowId);
		return returnURL.toString();
	}

	public static Map getCommandParameters(final int commandId,
			final Element parametersElement) {

		try {
			Map m = ParametersHelper.parseParameters(parametersElement);
			putAdditionalCommandParameters(commandId, m);
			return m;
		} catch (Exception e) {
			// Any parse failure yields null instead of an exception, so callers receive a null
			// map.
			return null;
		}
	}

	public static Map putAdditionalCommandParameters(final int commandId,
			final Map parameters) {
		// Writes into the given map and returns that same map. Ids not listed leave it unchanged,
		// and put replaces any existing value with the same name. Case 1020 has no break and falls
		// through, so id 1020 ends with filterCustomObjects=true, op=StartWizard and
		// initClientProps=true.
		switch (commandId) {

		case 1020:

			parameters.put("filterCustomObjects", "true");
		case 1010:
		case 1015:
		case 1050:
		case 1060:
			parameters.put("op", "StartWizard");
			parameters.put("initClientProps", "true");
			break;
		case 1012:
			parameters.put("showSelectFromVersions", "false");
			parameters.put("showSelectReleased", "false");
			parameters.put("type", "document");
			parameters.put("commandId", "1012");
			break;
		case 1030:
			parameters.put("op", "UsePageParams");
			parameters.put("initClientProps", "true");
			break;
		case 2037:

			parameters.put("mode", "checkin");
			parameters.put("op", "StartWizard");
			break;
		case 2035:
			parameters.put("mode", "cancel");
			break;

		case 2020:
			parameters.put("showSelectReleased", "false");
			parameters.put("showSelectFromVersions", "false");
			parameters.put("filterCustomObjects", "true");

			break;
		case 3020:
			parameters.put("commandName", "selectProperties");
			break;
		}

		return parameters;
	}
}
