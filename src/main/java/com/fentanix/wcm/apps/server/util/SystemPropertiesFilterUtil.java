package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.XMLUpdateUtil;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static holder for the system properties view, shared by every method here. load and
 * setSystemPropertiesDocument replace the instance, while updateSystemPropertiesView changes its
 * contents in place.
 */
public class SystemPropertiesFilterUtil {
    /**
     * Null until one of the load methods runs, so the methods that read it need a prior load.
     */
    private static volatile WcmPrefsObject systemProperties;

    /**
     * Load system properties from a file, encapsulate XML document as WcmPrefsObject
     * This function is synchronized, only one thread can update the system properties at any point
     *
     * @param filestream  path of the file from which to read system properties
     * @throws Exception
     */
    synchronized public static void load(String filestream) throws Exception{
        File f = new File(filestream);
        InputStream in = new BufferedInputStream ( new FileInputStream( f) );
        try {
            systemProperties = WcmPrefsObject.loadPreferences(in);
        } finally {
            in.close();
        }
    }

    /**
     * Load system properties from an input stream, encapsulate XML document as WcmPrefsObject
     * This function is synchronized, only one thread can update the system properties at any point
     *
     * @param in  An input stream from which can read system properties
     * @throws Exception
     */
    synchronized public static void load(InputStream in) throws Exception{
        systemProperties = WcmPrefsObject.loadPreferences(in);
    }

    /**
     * Save system properties to OutputStream, write the WcmPrefsObject content as XML
     * This function is synchronized, only one thread can update the system properties at any point
     *
     * @param os
     * @throws Exception
     */
    synchronized public static void save(OutputStream os) throws Exception{
        // The writer wraps the same stream, and nothing goes through it until after the BOM bytes.
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        // need to write out the BOM by hand
        os.write(0xEF);
        os.write(0xBB);
        os.write(0xBF);
        // Flushed so the three BOM bytes reach the stream ahead of the writer's XML output.
        os.flush();
        systemProperties.writeXML(osw);
        osw.flush();
        // Closing the writer also closes the caller's stream.
        osw.close();
    }

    /**
     * Get system properties in XML properties document form.
     *
     * @return XML document
     * @throws Exception
     */
    public static Document getSystemPropertiesDocument() throws Exception{
        String xml = systemProperties.toXML();
        return WcmXMLUtil.getDocumentFromString(xml);
    }

    /**
     * Set a the updated system properties list.
     *
     * @param doc - the updated system properties list in xml format
     * @param objectStore - the object store (original string)
     * @param rmEnabled - true if record management is enabled
     * @throws Exception
     */
    public static void setSystemPropertiesDocument(Document doc, String objectStore, boolean rmEnabled) throws Exception{
        // first check if the there is an OS-specific properties view
        WcmPrefsObject newSystemProps = new WcmPrefsObject();
        newSystemProps.load(doc);
        // A null result means there is no view for this object store, and the document is taken
        // unchanged.
        WcmPrefsObject newObjStoreProps = (WcmPrefsObject)newSystemProps.get(objectStore);
        if(newObjStoreProps != null) {
            // there is an OS-specific properties view - remove these properties from the view
            // if they are the same as the default properties view for the class
            WcmPrefsObject defaultObjStoreProps = (WcmPrefsObject)systemProperties.get("default");
            // Only these eight types are compared with the defaults. Any other key in the object
            // store view is kept as given.
            String [] objTypes = new String[] { "document", "folder", "customobject", "objectstore", "securitypolicy", "componentrelationship", "link", "workflowclasssubscription" };
            for(int i=0; i<objTypes.length; i++) {
                String objType = objTypes[i];
                String [] newObjProps = newObjStoreProps.getStringArray(objType);
                if(newObjProps != null) {
                    List newObjPropsList = new ArrayList();
                    for(int j=0; j<newObjProps.length; j++) {
                        newObjPropsList.add(newObjProps[j]);
                    }
                    // The defaults come from the currently loaded properties, not from the
                    // incoming document.
                    String [] defObjProps = defaultObjStoreProps.getStringArray(objType);
                    if(defObjProps == null) {
                        continue;
                    }
                    List defObjPropsList = new ArrayList();
                    for(int j=0; j<defObjProps.length; j++) {
                        defObjPropsList.add(defObjProps[j]);
                    }
                    // remove the RecordInformation prop from the default for non-rm environments so that
                    // we don't get a false difference
                    if (objType.equalsIgnoreCase("document") && !rmEnabled) {
                        defObjPropsList.remove("RecordInformation");
                    }
                    // List equality depends on order. Default {A,B} against an object store view
                    // of {B,A} counts as a customization and is kept.
                    if(newObjPropsList.equals(defObjPropsList)) {
                        newObjStoreProps.remove(objType);
                    }
                }
            }
        }
        String str = newSystemProps.toXML();
        // A new instance replaces the static one, so readers never see a partial view. It is
        // loaded from a fresh parse of the serialized text rather than from the caller's
        // document.
        WcmPrefsObject loadedProps = new WcmPrefsObject();
        loadedProps.load(WcmXMLUtil.getDocumentFromString(str));
        systemProperties = loadedProps;
    }

    /**
     * Get a list of property symbolic names from a WCM preference object
     *
     * @param objectStoreName the name of the object store
     * @param objectType document, folder or custom object
     * @return String[]  of symbol name of the property
     * @throws Exception
     */
    public static String[] getPropDescsList(String objectStoreName, String objectType) throws Exception{
        // Returns null when the object store or the type has no entry, so callers can tell "no
        // view" apart from an empty one.
        String[] returnList = null;
        WcmPrefsObject objStore = (WcmPrefsObject)systemProperties.get(objectStoreName);
        if (objStore != null) {
            returnList = objStore.getStringArray(objectType);
        }
        return returnList;
    }

    /**
     * Get a list of property symbolic names from a xml document
     *
     * @param filteredProps The xml document
     * @param objectStoreName the name of the object store
     * @param objectType document, folder or custom object
     * @return String[]  of symbol name of the property
     * @throws Exception
     */
    public static String[] getPropDescsList(Document filteredProps, String objectStoreName, String objectType) throws Exception{
        WcmPrefsObject props = new WcmPrefsObject();
        props.load(filteredProps);

        String[] returnList = null;
        WcmPrefsObject objStore = (WcmPrefsObject)props.get(objectStoreName);
        if (objStore != null) {
            returnList = objStore.getStringArray(objectType);
        }
        return returnList;
    }

    /**
     * Get the display labels for the given properties: the default label, followed by
     * the custom label in parentheses if one is configured
     *
     * @param propDescs The property descriptions xml document
     * @param propSymnames the symbolic names of the properties
     * @param locale the locale of the custom labels
     * @return String[]  of display labels
     * @throws Exception
     */
    public static String[] getPropDefaultAndCustomLabelsList(Document propDescs, String[] propSymnames, java.util.Locale locale) throws Exception{

        // construct the display name
        String[] returnList = new String[propSymnames.length];
        // The array is sized for every name, but null or empty names are skipped and j only
        // advances for kept names, so trailing slots stay null. Example: {"A","","B"} gives
        // {labelA, labelB, null}.
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescs);
        int j = 0;
        for(int i=0; i<propSymnames.length; i++) {
            String symName = propSymnames[i];
            if(symName != null && symName.length()>0) {
                // get the default label
                String defaultLabel = "";
                Element propdesc = xmlPropDescs.getPropByName(symName);
                if(propdesc != null) {
                    defaultLabel= WcmXMLUtil.getChildElementText(propdesc, "name");
                }

                // get the custom label
                String customLabel = LabelConfiguration.getPropertyLabel(symName,locale);
                
                // construct the displayed string
                String label = defaultLabel;
                // A default "Title" with custom label "Name" gives "Title (Name)". With no
                // matching propdesc the default is empty, giving " (Name)".
                if(customLabel != null) {
                    label += " (" + customLabel + ')';
                }
                returnList[j++] = label;
            }
        }

        return returnList;
    }

    /**
     * Keeps only the propdescs named in organizedPropDescs that are not hidden, and reorders them
     * to match that array. A configured non-empty custom label replaces the name.
     */
    public static void filterPropertyDescritionsBySymbolicName(Document domPropDescs, String[] organizedPropDescs, String[] alwaysShowPropDescs, Locale locale) throws Exception {
        Element classdesc = (Element)XMLNodeUtil.getSelectNode(domPropDescs.getDocumentElement(), "objectset/objectstore/classdesc");
        Element propDescs = WcmXMLUtil.getChildElement(classdesc, "propdescs");
        // If the list is null or empty, or the structure is missing, the document is left
        // untouched.
        if(classdesc != null && propDescs != null && organizedPropDescs != null && organizedPropDescs.length > 0) {
            Set renamedProps = new HashSet(Arrays.asList(organizedPropDescs));
            // A null set means there are no always-show exceptions, so every listed property gets
            // its ishidden checked.
            Set showProps = alwaysShowPropDescs != null?new HashSet(Arrays.asList(alwaysShowPropDescs)):null;
            Map m = new HashMap();
            // the NodeList is 'live', so copy the nodes to a list before removing them
            List propDescNodes = new ArrayList();
            NodeList props = propDescs.getElementsByTagName("propdesc");
            int size = props.getLength();

            for (int i = 0; i < size; ++i) {
                propDescNodes.add(props.item(i));
            }

            int size1 = propDescNodes.size();

            for (int i = 0; i < size1; ++i) {
                Element propElement = (Element)propDescNodes.get(i);
                String symName = WcmXMLUtil.getChildElementText(propElement, "symname");
                if (renamedProps.contains(symName)) {
                    // Always-show properties skip the ishidden lookup and are treated as visible.
                    String isHidden = "0";
                    if (showProps == null || !showProps.contains(symName)) {
                        isHidden = WcmXMLUtil.getChildElementText(propElement, "ishidden");
                    }

                    // A missing ishidden element, or any value other than "0", drops the property.
                    if ((isHidden != null) && (isHidden.compareToIgnoreCase("0") == 0)) {
                        String label = LabelConfiguration.getPropertyLabel(symName, locale);
                        if ((label != null) && (label.length() > 0)) {
                            Element nameElement = WcmXMLUtil.getChildElement(propElement, "name");
                            WcmXMLUtil.removeAllChildren(nameElement);
                            WcmXMLUtil.setElementText(nameElement, label);
                        }
                        m.put(symName, propElement);
                    }
                }
                // Every propdesc is detached, whether it matched or not. Only the ones stored in m
                // are added back.
                propDescs.removeChild(propElement);
            }
            // recreate nodes using the 'organizedPropDescs' order
            for (int i = 0; i < organizedPropDescs.length; ++i) {
                String symName = organizedPropDescs[i];
                Element prop = (Element)m.get(symName);
                // Names with no kept propdesc are skipped. A name listed twice maps to one
                // element, and appending it again moves it, so it ends up at its last listed
                // position.
                if (prop != null) {
                    propDescs.appendChild(prop);
                }
            }
        }
    }

    /**
     * Keeps only the properties named in organizedPropDescs, in that order. Unlike the propdesc
     * variant, there is no ishidden check, and the name text is set to whatever getPropertyLabel
     * returns without checking it.
     */
    public static void filterPropertiesBySymbolicName(Document domProps, String[] organizedPropDescs, java.util.Locale locale) throws Exception{
        Element objStore = (Element)XMLNodeUtil.getSelectNode(domProps.getDocumentElement(), "objectset/objectstore");

        Element properties = WcmXMLUtil.getChildElement(objStore, "properties");

        if(objStore != null && properties != null && organizedPropDescs != null && organizedPropDescs.length > 0) {
            Set renamedProps = new HashSet(Arrays.asList(organizedPropDescs));
            Map m = new HashMap();

            // we cannot iterate over a NodeList, because the nodes returned are 'live'

            // so we copy the nodes to an array first then iterate over the array
            List propNodes = new ArrayList();
            NodeList props = properties.getElementsByTagName("property");
            int size = props.getLength();
            for(int i=0; i<size; i++) {
                propNodes.add(props.item(i));
            }

            int size1 = propNodes.size();
            for(int i=0; i<size1; i++) {
                Element propElement = (Element)propNodes.get(i);
                String symName = WcmXMLUtil.getChildElementText(propElement, "symname");
                if (renamedProps.contains(symName)) {
                    Element nameElement = WcmXMLUtil.getChildElement(propElement, "name");
                    // rename label
                    String label =  LabelConfiguration.getPropertyLabel(symName,locale);
                    WcmXMLUtil.removeAllChildren(nameElement);
                    WcmXMLUtil.setElementText(nameElement, label);
                    m.put(symName, propElement);
                }
                // Every property is detached. Only the matched ones are appended back below.
                properties.removeChild(propElement);
            }

            // recreate nodes using the 'neworder' list
            for(int i=0; i<organizedPropDescs.length; i++) {
                String symName = organizedPropDescs[i];
                Element prop = (Element)m.get(symName);

                if(prop != null) {
                   properties.appendChild(prop);
                }
            }
        }
    }

    /**
     * Builds the new list for one object store and type from the request's "<symname>Show"
     * parameters. Returns null when the selection is unchanged, otherwise a reparsed document.
     */
    public static Document updateProps(String objectStoreName, String type, Document filteredProps, Document propDescsXML, javax.servlet.http.HttpServletRequest request) throws Exception{
        boolean hasChanged = false;
        Document retDoc = null;

        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsXML);
        // Selects the system-generated, system-owned, or read-only with setability 3 descriptors.
        // Hidden ones are excluded except CompoundDocumentState, and so is datatype 1.
        NodeList propDescsList = xmlPropDescs.getNodeList("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc[wcm:issysgen=1 or wcm:issysowned=1 or (wcm:isreadonly=1 and wcm:setability=3)][wcm:ishidden!=1 or wcm:symname='CompoundDocumentState'][wcm:datatype!=1]");

        WcmPrefsObject fProps = new WcmPrefsObject();
        fProps.load(filteredProps);

        String [] oldProps = null;
        WcmPrefsObject objStore = (WcmPrefsObject)fProps.get(objectStoreName);
        if(objStore != null) {
            oldProps = objStore.getStringArray(type);
        }

        Enumeration names = request.getParameterNames();
        String[] newProps = null;
        // The first pass only counts the parameters ending in "Show" whose value is "1". That
        // count sizes newProps.
        int i=0;
        while(names.hasMoreElements()) {
            String next = (String)names.nextElement();
            if(next.endsWith("Show")) {
                String showHide = request.getParameter(next);
                if(showHide != null && showHide.equalsIgnoreCase("1")) {
                    i++;
                }
            }
        }

        if(i>0) {
            newProps = new String[i];
            // The fill follows descriptor order, not request order, so the stored list is in
            // descriptor order.
            int k=0;
            for(int j=0; j<propDescsList.getLength(); j++) {
                Element propDesc =  (Element)propDescsList.item(j);
                String symName = WcmXMLUtil.getChildElementText(propDesc, "symname");
                String showHide = request.getParameter(symName + "Show");
                if(showHide == null) {
                    showHide = "0";
                }

                if(showHide.equalsIgnoreCase("1")) {
                    newProps[k++] = symName;
                }
            }
            newProps = Arrays.asList(newProps).subList(0, k).toArray(new String[k]);
        }

        // A missing old list or no ticked boxes always counts as a change.
        if(oldProps == null || newProps == null) {
            hasChanged = true;
        }
        else {
            // The comparison is positional, so a reordering alone counts as a change.
            if(oldProps.length == newProps.length) {
                for(int j=0; j<oldProps.length; j++) {
                    if(!oldProps[j].equals(newProps[j])) {
                        hasChanged = true;
                    }
                }
            }
            else {
                hasChanged = true;
            }
        }

        if(hasChanged) {
            if(newProps == null) {
                // With nothing ticked, an empty list is stored instead of removing the type.
                newProps = new String[0];
            }

            // Without a view for this object store, nothing is stored, but the document is still
            // re-serialized and returned.
            if(type != null && objStore != null) {
                objStore.remove(type);
                objStore.put(type, newProps);
            }

            String str = fProps.toXML();
            retDoc = WcmXMLUtil.getDocumentFromString(str);
        }

        return retDoc;
    }

    public static boolean isObjectExist(String objectStoreName, String objectType) throws Exception{
        String [] labels = null;

        WcmPrefsObject objStore = (WcmPrefsObject)systemProperties.get(objectStoreName);
        if(objStore != null) {
            labels = objStore.getStringArray(objectType);
        }
        // True whenever an entry for the type exists, even an empty one.
        return labels!=null;
    }

    public static boolean isObjectExist(String objectStoreName, String objectType, Document filteredProps) throws Exception{
        WcmPrefsObject props = new WcmPrefsObject();
        props.load(filteredProps);

        String [] labels = null;
        WcmPrefsObject objStore = (WcmPrefsObject)props.get(objectStoreName);
        if(objStore != null) {
            labels = objStore.getStringArray(objectType);
        }
        return labels!=null;
    }

    /**
     * Copies the default list for the type into the named object store, replacing any existing
     * list. The object store entry is created if it is absent.
     */
    public static Document copyFromDefault(String objectStoreName, String objectType, Document xml) throws Exception{
        WcmPrefsObject systemProps = new WcmPrefsObject();
        systemProps.load(xml);

        WcmPrefsObject defaultObjStore = (WcmPrefsObject)systemProps.get("default");
        String [] labels = defaultObjStore.getStringArray(objectType);

        WcmPrefsObject objStore = (WcmPrefsObject)systemProps.get(objectStoreName);
        if(objStore != null) {
            objStore.remove(objectType);
            objStore.put(objectType, labels);
        }
        else {
            objStore = new WcmPrefsObject();
            objStore.setElementKey(objectStoreName);
            objStore.put(objectType, labels);
            systemProps.put(objectStoreName, objStore);
        }

        String str = systemProps.toXML();
        return WcmXMLUtil.getDocumentFromString(str);
    }

    public static Document removeObject(String objectStoreName, String objectType, Document xml) throws Exception{
        WcmPrefsObject systemProps = new WcmPrefsObject();
        systemProps.load(xml);

        WcmPrefsObject objStore = (WcmPrefsObject)systemProps.get(objectStoreName);
        if(objStore != null) {
            objStore.remove(objectType);
        }

        String str = systemProps.toXML();
        return WcmXMLUtil.getDocumentFromString(str);
    }

    /**
     * Unlike copyFromDefault, this does nothing when the object store has no entry.
     */
    public static Document replaceObject(String objectStoreName, String objectType, String[] properties, Document xml) throws Exception{
        WcmPrefsObject systemProps = new WcmPrefsObject();
        systemProps.load(xml);

        WcmPrefsObject objStore = (WcmPrefsObject)systemProps.get(objectStoreName);
        if(objStore != null) {
            objStore.remove(objectType);
            objStore.put(objectType, properties);
        }

        String str = systemProps.toXML();
        return WcmXMLUtil.getDocumentFromString(str);
    }

    /**
     * Returns a document of the form <properties><property name='Title'>My
     * Title</property>...</properties>, holding only the properties that have a custom label. The
     * filter always includes RecordInformation and, unlike updateProps, excludes every hidden
     * property.
     */
    public static Document getCustomLabels(Document propDescsXML, java.util.Locale locale) throws Exception{
        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsXML);
        NodeList propDescsList = xmlPropDescs.getNodeList("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc[wcm:issysgen=1 or wcm:issysowned=1 or (wcm:symname='RecordInformation') or (wcm:isreadonly=1 and wcm:setability=3)][wcm:ishidden!=1][wcm:datatype!=1]");

        String xml = "<properties>";
        for(int j=0; j<propDescsList.getLength(); j++) {
            Element propDesc =  (Element)propDescsList.item(j);
            String symName = WcmXMLUtil.getChildElementText(propDesc, "symname");
            if(symName != null) {
                String label = LabelConfiguration.getPropertyLabel(symName, locale);
                if(label != null) {
                    // Both values are escaped because they are concatenated into markup that is
                    // then parsed.
                    String prop = "<property name='" + escapeXml(symName) + "'>" + escapeXml(label) + "</property>";
                    xml += prop;
                }
            }
        }
        xml += "</properties>";
        return WcmXMLUtil.getDocumentFromString(xml);
    }

    // escapes the XML markup characters so the text can be placed in element content or an attribute value
    private static String escapeXml(String text) {
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Expects exactly two arguments: the WEB-INF location and the path of the update file.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("Usage: com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil <WEB-INF loc> <UpdateSystemPropertiesView.xml>");
			return;
		}

		String webinfLoc = args[0];
		String updateSystemPropertiesViewXML = args[1];
		
		updateSystemPropertiesView( webinfLoc, updateSystemPropertiesViewXML );
		
	}
	
	/**
	 * Update SystemPropertiesView.xml with the new default views from the update file
	 * @throws Exception
	 */
	private synchronized static void updateSystemPropertiesView(String webinfLoc, String updateSystemPropertiesViewXML)
        throws Exception {

		String configDir = ConfigurationUtil.getConfigDirPath(webinfLoc);
        String systemPropertiesViewXML =
            configDir + File.separator + "SystemPropertiesView.xml";
        
        // Loads the current file first, so the merge and the write below work on its contents.
        load(systemPropertiesViewXML);        
		File patchFile = new File(updateSystemPropertiesViewXML);
		
		// With no update file, nothing is merged, backed up or rewritten.
		if (patchFile.exists()) {												
			XMLUpdateUtil.log(new Date());
			XMLUpdateUtil.log("SystemPropertiesView.xml found: " + updateSystemPropertiesViewXML + ".  Merging system properties view now.");

			InputStream in = new BufferedInputStream (new FileInputStream( patchFile) );
			WcmPrefsObject updatePrefs = new WcmPrefsObject();
			try {
				updatePrefs.load(in);
			} finally {
				in.close();
			}
						
			WcmPrefsObject defaultPrefs = (WcmPrefsObject)systemProperties.get("default");
			
			List newViews = updatePrefs.getList("newDefaultSystemPropertiesView");
			for(int i=0; i< newViews.size(); i++) {
				WcmPrefsObject viewPrefs = (WcmPrefsObject)newViews.get(i);
				String key = viewPrefs.getElementKey();
				// Only views missing from the default set are added. Existing views are never
				// overwritten, so running again with the same file adds nothing.
				if(defaultPrefs.get(key) == null) {
					defaultPrefs.put(key,viewPrefs.getStringArray(key));
					XMLUpdateUtil.log("Added new " + key + " view");					
				}
			}
//        	rename the update file to prevent it from being applied again
			if (patchFile.renameTo(new File(updateSystemPropertiesViewXML + ".old")))
				System.out.println("UpdateSystemPropertiesView.xml renamed");
			else
				System.out.println("Could not rename " + updateSystemPropertiesViewXML + "; it will be merged again on the next run.");

//        copy to backup file to SystemPropertiesView.xml.old			
            XMLUpdateUtil.copyFile(systemPropertiesViewXML, patchFile.getAbsoluteFile().getParent() + File.separator + "SystemPropertiesView.xml.old");
			XMLUpdateUtil.log("Backup of SystemPropertiesView.xml created");

//        write SystemPropertiesView.xml
			writeConfigurableLabelsXML(systemPropertiesViewXML);
            XMLUpdateUtil.log("Updated SystemPropertiesView.xml saved");
			
			XMLUpdateUtil.log("Merging SystemPropertiesView XML complete.");
		}

	}

	protected static void writeConfigurableLabelsXML(String fileName) throws IOException {
		// The version is stamped on the in-memory properties before every write.
		systemProperties.setVersion("4.0"); 

		XMLUpdateUtil.writeToXML(fileName,systemProperties);
	}
}
