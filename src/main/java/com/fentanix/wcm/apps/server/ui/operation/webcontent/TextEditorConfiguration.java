/*
 * Loads the text editor definitions from TextEditor.xml into static state shared across the
 * process and serves them by id. loadConfigs parses the file once, checks that every entry has an
 * id, and builds an id map, an ordered id list and the default editor. getConfigIds and getConfig
 * trigger loading on first use. getTextEditorXML and getDefaultEditor only return what has been
 * loaded, which is null before any load. The static block registers TextEditorConfigPrefs under
 * textEditorConfigPrefs, which the casts on loaded entries rely on.
 */
package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class TextEditorConfiguration {

	/**
	 * Values expected in the type setting of each TextEditorConfigPrefs entry.
	 */
	public static final String EDITOR_TYPE_SINGLE	= "singleline";
	public static final String EDITOR_TYPE_MULTI 	= "multiline";
	public static final String EDITOR_TYPE_HTML 	= "htmleditor";

	// Used to register settings
	static {
		WcmPrefsObject.registerKey("textEditorConfigPrefs", TextEditorConfigPrefs.class);
	}

	// Static variables
	private static String textEditorConfigFile = null;
	private static List allConfigs 			= null;
	private static Map allConfigsMap		= null;
	private static List allConfigIds		= null;
	private static Document textEditorXML	= null;
	private static TextEditorConfigPrefs defaultEditor = null;
	
	/**
	 * Loads TextEditor.xml once and indexes the editor configurations by id.
	 * @param controller
	 */
	public static synchronized void loadConfigs(WcmController controller) throws Exception {
		// The parsed document serves as the loaded flag and is assigned last, so a failed parse or
		// validation leaves it null and the next call tries again.
		if (textEditorXML == null) {
			Map configsMap = new HashMap();
			List configIds	= new ArrayList();
			
			// load the config file
			InputStream in = ConfigurationUtil.getConfigFileInputStream("TextEditor.xml", 
																	controller.getServletContext());
			Document doc;
			try {
				WcmPrefsObject textEditor = new WcmPrefsObject();
				doc = WcmXMLUtil.getDocumentFromInputStream(in);
				textEditor.load(doc);
				
				allConfigs = textEditor.getList("textEditorConfigs");
			} finally {
				if (in != null) {
					in.close();
				}
			}
			
			validateConfigs(allConfigs);
					
			int size = allConfigs.size();
			// Ids keep file order. A duplicate id appears twice in the list, but the map keeps
			// only the last entry; if several entries are marked default, the last one wins.
			for (int i=0; i < size; i++) {
				TextEditorConfigPrefs cg = (TextEditorConfigPrefs)allConfigs.get(i);
				configsMap.put(cg.getId(), cg);
				configIds.add(cg.getId());
				if (cg.getDefault()) {
					defaultEditor = cg;
				}
			}
			// The map and list are published only after the loop finishes, so the lazy getters
			// never see a partly built index.
			allConfigsMap = configsMap;
			allConfigIds = configIds;
			textEditorXML = doc;
		}
	}
	
	public static Document getTextEditorXML() {
		return textEditorXML;
	}
	
	/**
	 * Throws on the first entry without an id; an empty list passes.
	 */
	private static void validateConfigs(List configs) throws Exception {
		int size = configs.size();
		for (int i=0; i < size; i++) {
			TextEditorConfigPrefs cg = (TextEditorConfigPrefs)configs.get(i);
			if (cg.getId() == null) {
				throw new WcmException("server.TextEditorConfiguration.idIsRequired", "TextEditor.xml is invalid: id setting is required");
			}
		}
	}
	
	public static synchronized List getConfigIds(WcmController controller) throws Exception {
		if (allConfigIds == null) {
			loadConfigs(controller);
		}
		return allConfigIds;
	}
	
	public static synchronized TextEditorConfigPrefs getConfig(String configId, WcmController controller) throws Exception {
		if (allConfigsMap == null) {
			loadConfigs(controller);
		}
		// An unknown id returns null.
		return (TextEditorConfigPrefs)allConfigsMap.get(configId);
	}
	
	/**
	 * Neither loads nor synchronizes; it returns null before loading or when no entry sets default
	 * to true.
	 */
	public static TextEditorConfigPrefs getDefaultEditor() {
		return defaultEditor;
	}
	
}
