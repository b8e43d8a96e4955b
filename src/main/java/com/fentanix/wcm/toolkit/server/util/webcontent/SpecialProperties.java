/*
 * Builds XML property-description ("propdesc") elements for a fixed set of special properties, in
 * some cases from scratch and in others by re-tagging elements fetched from a
 * WebContentDataProvider. Each public getter passes an eight-slot boolean mask to
 * getPropdescsNodes. That method parses a fresh response document, nests
 * objectset/objectstore/classdesc/propdescs inside it, and collects one element per true slot in
 * slot order. The page, section and local masks pass a null provider and object store name. The
 * CFW masks pass the caller's provider, which their slots 2–4 and 7 call directly.
 * isSpecialProperty tests a symbolic name against a static set filled once when the class loads.
 */
package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SpecialProperties {

	private static final WcmString wsCategories = new WcmString ("toolkit.SpecialProperties.categories", "Categories");
	private static final WcmString wsDocumentTitle = new WcmString ("toolkit.SpecialProperties.documentTitle", "Document Title");
	private static final WcmString wsDescription = new WcmString ("toolkit.SpecialProperties.description", "Description");
	private static final WcmString wsAddAsMajor = new WcmString ("toolkit.SpecialProperties.createAsMajor", "Add as major version");
	private static final WcmString wsRepublishNone = new WcmString ("toolkit.SpecialProperties.republishNone", "None");
	private static final WcmString wsRepublishOnPromote = new WcmString ("toolkit.SpecialProperties.republishOnPromote", "On Promote");
	
	/**
	 * These ids serve as both id and symname for every entry built or re-tagged here, except
	 * DOCUMENT_TITLE and DESCRIPTION, which get the symnames "DocumentTitle" and "Description".
	 */
	public static final String CATEGORIES = "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}";
	public static final String UPDATE_BEHAVIOR = "{71ee9b64-39d3-386c-bce3-c70549ca8829}";
	public static final String EMAIL_ADDRESSES = "{8fc2bc09-a6b0-4322-9704-32618e080b30}";
	public static final String PROCESSORS = "{d6f12400-a490-43e6-a3d9-3cddf9c58399}";
	public static final String DOCUMENT_TITLE = "{D32E5055-AFB2-11D2-8BD6-00E0290F729A}";
	public static final String DESCRIPTION = "{4F2D07F2-DE5A-4B6D-8FB9-1E56DD66930F}";
	public static final String CREATEASMAJOR = "{59b5cb00-4d57-11d9-9669-0800200c9a66}";

	/**
	 * Slot meaning, as read by getPropdescsNodes: 0 built create-as-major, 1 categories, 2 update
	 * behavior, 3 email addresses, 4 processors, 5 document title, 6 description, 7
	 * create-as-major taken from the provider. Every mask needs at least eight entries because all
	 * eight are read; for example, PAGE yields two nodes: create-as-major, then categories.
	 */
	private static final boolean[] PAGE_PROPDESCS = {true,true,false,false,false,false,false,false};
	private static final boolean[] SECTION_PROPDESCS = {true,false,false,false,false,false,false,false};
	private static final boolean[] CFW_PAGE_PROPDESCS = {false,true,true,true,true,false,false,true};
	private static final boolean[] CFW_TEXT_PROPDESCS = {false,true,true,true,true,false,false,true};
	private static final boolean[] CFW_SECTION_PROPDESCS = {false,false,true,true,true,false,false,true};
	private static final boolean[] LOCAL_SECTION_PROPDESCS = {false,false,false,false,false,true,true,false};

	/**
	 * Holds five ids. DOCUMENT_TITLE and DESCRIPTION are left out, so isSpecialProperty returns
	 * false for them.
	 */
	private static HashSet specialPropertiesSet = new HashSet();
	static
	{
		specialPropertiesSet.add(CATEGORIES);
		specialPropertiesSet.add(UPDATE_BEHAVIOR);
		specialPropertiesSet.add(EMAIL_ADDRESSES);
		specialPropertiesSet.add(PROCESSORS);
		specialPropertiesSet.add(CREATEASMAJOR);
	}
	
	public static boolean isSpecialProperty (String symName)
	{
		return specialPropertiesSet.contains(symName);
	}

	/**
	 * Works on a provider-supplied element in place: it overwrites the text of its existing id and
	 * symname children, then returns that same element, not a copy.
	 */
	private static Element updatePropdesc (Locale locale, Element propdesc, String id, String symName, Choice[] choices) throws Exception
	{
		XMLNodeUtil.setNodeText (XMLNodeUtil.getChildNode(propdesc, "id"), id);
		XMLNodeUtil.setNodeText (XMLNodeUtil.getChildNode(propdesc, "symname"), symName);
		appendChoices(locale, propdesc, choices);
		return propdesc;
	}

	private static void appendChoices(Locale locale, Element propdesc, Choice[] choices)
	{
		// When choices is null no "choices" child is added at all, while an empty array still adds
		// an empty "choices" element.
		if (choices != null)
		{
			Element parent = WcmXMLUtil.addChildElementNS(propdesc, "choices");
			Element choice;
			for (int i=0; i<choices.length; i++)
			{
				choice = WcmXMLUtil.addChildElementNS(parent, "choice");
				WcmXMLUtil.addChildElementNS(choice, "value", choices[i].value);
				WcmXMLUtil.addChildElementNS(choice, "name", choices[i].getDescription(locale));
			}
		}
	}
	
	/**
	 * Every flag is fixed except isvalreq: not hidden, not system-generated, not read-only,
	 * selectable and searchable. displayName is written to both dispname and name.
	 */
	private static Element addPropdesc (Locale locale, Element propdescs, String id, String symName, String displayName, int dataType, int cardinality, boolean isValueRequired, Choice[] choices)
	{
		Element propdesc = WcmXMLUtil.addChildElementNS(propdescs, "propdesc");

			WcmXMLUtil.addChildElementNS(propdesc, "id", id);
			WcmXMLUtil.addChildElementNS(propdesc, "symname", symName);
			WcmXMLUtil.addChildElementNS(propdesc, "dispname", displayName);

			WcmXMLUtil.addChildElementNS(propdesc, "datatype", String.valueOf(dataType));

			WcmXMLUtil.addChildElementNS(propdesc, "cardinality", String.valueOf(cardinality));
			WcmXMLUtil.addChildElementNS(propdesc, "ishidden", "0");
			WcmXMLUtil.addChildElementNS(propdesc, "issysgen", "0");
			WcmXMLUtil.addChildElementNS(propdesc, "isreadonly", "0");
			WcmXMLUtil.addChildElementNS(propdesc, "selectable", "1");
			WcmXMLUtil.addChildElementNS(propdesc, "issearchable", "1");
			WcmXMLUtil.addChildElementNS(propdesc, "isvalreq", isValueRequired ? "1" : "0");
			WcmXMLUtil.addChildElementNS(propdesc, "requnielem", "0");
			WcmXMLUtil.addChildElementNS(propdesc, "setability", "0");
			WcmXMLUtil.addChildElementNS(propdesc, "name", displayName);
			WcmXMLUtil.addChildElementNS(propdesc, "issysowned", "0");
			WcmXMLUtil.addChildElementNS(propdesc, "propdef");
			
			appendChoices(locale, propdesc, choices);
			// The returned deep clone has no parent, while the original stays under propdescs, so
			// each call also grows the scratch document.
			return (Element)propdesc.cloneNode(true);
	}

	public static List getPagePropdescsNodes (Locale locale) throws Exception
	{
		return getPropdescsNodes(locale, PAGE_PROPDESCS);
	}

	public static List getSectionPropdescsNodes (Locale locale) throws Exception 
	{
		return getPropdescsNodes(locale, SECTION_PROPDESCS);
	}

	public static List getCFWTextPropdescsNodes (Locale locale, WebContentDataProvider wcdp, String objectStoreName, boolean refresh) throws Exception
	{
		return getPropdescsNodes(locale, wcdp, objectStoreName, CFW_TEXT_PROPDESCS, refresh);
	}

	public static List getCFWPagePropdescsNodes (Locale locale, WebContentDataProvider wcdp, String objectStoreName, boolean refresh) throws Exception
	{
		return getPropdescsNodes(locale, wcdp, objectStoreName, CFW_PAGE_PROPDESCS, refresh);
	}

	public static List getCFWSectionPropdescsNodes (Locale locale, WebContentDataProvider wcdp, String objectStoreName, boolean refresh) throws Exception
	{
		return getPropdescsNodes(locale, wcdp, objectStoreName, CFW_SECTION_PROPDESCS, refresh);
	}

	public static List getLocalSectionPropdescsNodes (Locale locale) throws Exception
	{
		return getPropdescsNodes(locale, LOCAL_SECTION_PROPDESCS);
	}

	/**
	 * Produces the same two entries as LOCAL_SECTION_PROPDESCS slots 5 and 6, but returns the
	 * whole document instead of detached nodes. Any exception, including one from parsing, is
	 * rethrown as a ParserConfigurationException carrying only the localized message.
	 */
	public static Document getLocalSectionPropdescsXML (Locale locale)
		throws javax.xml.parsers.ParserConfigurationException
	{
		Document propdescsDocument = null;
		try
		{
			propdescsDocument = getEmptyXML();
			Element parent = getPropdescsParent(propdescsDocument);
	
			addPropdesc(locale, parent, DOCUMENT_TITLE, "DocumentTitle", wsDocumentTitle.toString(locale), 8, 0, false, null);
			addPropdesc(locale, parent, DESCRIPTION, "Description", wsDescription.toString(locale), 8, 0, false, null);

		}
		catch (Exception e)
		{
			ParserConfigurationException pce = new ParserConfigurationException(e.getLocalizedMessage());
			throw pce;
		}
		return propdescsDocument;
	}

	/**
	 * Each call parses a new document whose default namespace is applied to the elements added
	 * later; the objectset count stays 0 because nothing here updates it.
	 */
	private static Document getEmptyXML() throws Exception
	{
		return WcmXMLUtil.getDocumentFromString(
			"<?xml version='1.0'?>\n"
			+ "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n"
			+ "<objectset><count>0</count></objectset>\n"
			+ "</response>\n"
		);

	}
	
	/**
	 * Finds objectset under the root, then adds objectstore, classdesc and propdescs in turn, each
	 * new element becoming the parent of the next, and returns the innermost propdescs.
	 */
	private static Element getPropdescsParent (Document propdescsDocument) throws Exception
	{
		Element parent = (Element)XMLNodeUtil.getChildNode(propdescsDocument.getDocumentElement(), "objectset");
		
		parent = WcmXMLUtil.addChildElementNS(parent, "objectstore");
		parent = WcmXMLUtil.addChildElementNS(parent, "classdesc");
		parent = WcmXMLUtil.addChildElementNS(parent, "propdescs");
		
		return parent;
	}
	
	private static List getPropdescsNodes (Locale locale, boolean[] include) throws Exception
	{
		return getPropdescsNodes (locale, null, null, include, false);
	}
	
	/**
	 * Throws WcmException when either the provider or the store name is null. Otherwise each
	 * processor string becomes a Choice whose value and name are that same string, so ["a","b"]
	 * yields choices a/a and b/b.
	 */
	private static Choice[] getProcessorChoices (WebContentDataProvider wcdp, String objectStoreName, boolean refresh) throws Exception
	{
		Choice[] processorChoices = null;
		if (wcdp != null && objectStoreName != null)
		{
			String[] processors = wcdp.getProcessors(objectStoreName, refresh);
			Choice[] ret = new Choice[processors.length];
			for (int n = 0; n < processors.length; n++)
				ret[n] = new Choice(processors[n]);
			processorChoices = ret;
		}
		else
			throw new WcmException ("toolkit.SpecialProperties.processorsRequireParameters", "A WebContentDataProvider and objectStoreName must be supplied to get the processors special property.");
		return processorChoices;
	}
	
	/**
	 * Slots 2–4 and 7 dereference wcdp and use objectStoreName, so masks that set them need both;
	 * the local and page masks leave them false and can pass nulls. Built entries are detached
	 * clones, while provider entries are the provider's elements themselves.
	 */
	private static List getPropdescsNodes (Locale locale, WebContentDataProvider wcdp, String objectStoreName, boolean[] include, boolean refresh) throws Exception
	{
		Document propdescsDocument = getEmptyXML();
		Element parent = getPropdescsParent(propdescsDocument);
		List nodes = new ArrayList();
		// Only this built create-as-major entry is marked value-required; all other built entries
		// pass false.
		if (include[0])
			nodes.add(addPropdesc(locale, parent, CREATEASMAJOR, CREATEASMAJOR, wsAddAsMajor.toString(locale), 2, 0, true, null));
		if (include[1])
			nodes.add(addPropdesc(locale, parent, CATEGORIES, CATEGORIES, wsCategories.toString(locale), 8, 0, false, null));
		if (include[2])
			nodes.add(updatePropdesc(locale, wcdp.getCFWLinkPropdescXML(objectStoreName, "WcmAutoReCFWBehavior", refresh), UPDATE_BEHAVIOR, UPDATE_BEHAVIOR, null));
		if (include[3])
			nodes.add(updatePropdesc(locale, wcdp.getCFWLinkPropdescXML(objectStoreName, "WcmEmailAddresses", refresh), EMAIL_ADDRESSES, EMAIL_ADDRESSES, null));
		// The processor list is fetched after the propdesc, with the same refresh flag, and
		// becomes the choices list of that element.
		if (include[4])
			nodes.add(updatePropdesc(locale, wcdp.getCFWLinkPropdescXML(objectStoreName, "WcmProcessors", refresh), PROCESSORS, PROCESSORS, getProcessorChoices(wcdp, objectStoreName, refresh)));
		if (include[5])
			nodes.add(addPropdesc(locale, parent, DOCUMENT_TITLE, "DocumentTitle", wsDocumentTitle.toString(locale), 8, 0, false, null));
		if (include[6])
			nodes.add(addPropdesc(locale, parent, DESCRIPTION, "Description", wsDescription.toString(locale), 8, 0, false, null));
		if (include[7])
			nodes.add(updatePropdesc(locale, wcdp.getCFWLinkPropdescXML(objectStoreName, "WcmCreateTargetAsMajor", refresh), CREATEASMAJOR, CREATEASMAJOR, null));
		return nodes;
	}

	public static Element createCategoriesPropertyElement(WcmXMLProperties xmlProperties) throws Exception
	{
		// CATEGORIES is passed as both the first and third argument with an empty string between,
		// and datatype "8" matches the categories propdesc built in slot 1.
		return xmlProperties.createPropertyElement(CATEGORIES, "", CATEGORIES, String.valueOf(8), false);
	}

	// utility class
	private static class Choice
	{
		/**
		 * Holds either a WcmString, resolved per locale in getDescription, or the plain string
		 * from the String constructor.
		 */
		private Object description;
		public String value;
		public Choice (int value, WcmString description)
		{
			this.value = String.valueOf(value);
			this.description = description;
		}
		public Choice (String stringValue)
		{
			this.value = stringValue;
			this.description = stringValue;
		}
		/**
		 * Branches on the runtime type: a WcmString is localized with the given locale; anything
		 * else falls back to toString.
		 */
		public String getDescription(Locale locale)
		{
			String description;
			if (this.description instanceof WcmString)
				description = ((WcmString)this.description).toString(locale);
			else
				description = this.description.toString();
			return description;
		}
	}

}
