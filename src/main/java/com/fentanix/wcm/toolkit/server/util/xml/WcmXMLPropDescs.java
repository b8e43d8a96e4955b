/*
 * Looks up property descriptions in a wcm:response whose objectset/objectstore/classdesc/propdescs
 * holds propdesc entries. Most lookups pick a propdesc by its id or symname. They build an XPath
 * from ELEM_PROPDESC with a predicate quoted by toXPathLiteral, then append a sub-path that names
 * the child to read, such as /wcm:datatype. An empty sub-path returns the propdesc element itself.
 * getChoiceListXML instead walks nodes through XMLNodeUtil and copies one property's choices into
 * a new response document.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WcmXMLPropDescs extends WcmDocumentImpl
{
	public static final String ELEM_PROPDESC = 
			"/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc";
	/**
	 * The // step matches propdesc elements at any depth under propdescs, whereas ELEM_PROPDESC
	 * matches only direct children.
	 */
	public static final String ELEM_ALLPROPDESC = 
			"/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc";
	public static final String ELEM_CLASSNAME = 
			"/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:name";
	public static final String ELEM_PROPDESCS = 
			"/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs";
	
	public WcmXMLPropDescs(Document newXMLPropDescs)
	{
		super(newXMLPropDescs);		
	}

	public static WcmXMLPropDescs getXMLPropDescs(Document newXMLPropDescs)
	{
		return new WcmXMLPropDescs(newXMLPropDescs);
	}
	
	public String getClassName() throws Exception
	{
		return getElementText(ELEM_CLASSNAME);
	}

    /**
     * <pre>
     * @param propID
     * @param sXPath some xpath for choices, this must start with a leading slash
     * @return
     * @throws Exception
     * </pre>
     */
    public String getPropValue(String propID, String sXPath) throws Exception
    {
        Element prop = getProp(propID, sXPath);
        return WcmXMLUtil.getElementText(prop);
    }	
	
	/**
	 * 
	 * @param symName - symbolic name of the property in question
	 * @return the choicelist XML with the objectstore id, name and the specific choice list
	 */
	public Document getChoiceListXML(String symName) throws Exception
	{
		Document choiceXML = null;

		// This path is relative to the document element, so it resolves to
		// response/objectset/objectstore.
		Node objectStoreNode = XMLNodeUtil.getSelectNode(
				thisDoc.getDocumentElement(), "objectset/objectstore");
		String id = XMLNodeUtil.getChildNodeText(objectStoreNode,"id");
		String name = XMLNodeUtil.getChildNodeText(objectStoreNode,"name");
	
		ArrayList propDescList = XMLNodeUtil.getSelectNodeList(objectStoreNode, 
				"classdesc/propdescs/propdesc");

		// Returns null when no propdesc has the given symname or that propdesc has no choices
		// child.
		Node propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList,"symname",symName);

		if(propDescNode != null)
		{
			Node choicesNode =  XMLNodeUtil.getSelectNode(propDescNode, "choices");
			if(choicesNode != null) 
			{
				//create the choiceXML root
				StringBuffer xml = new StringBuffer();

	            xml.append("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n");
				xml.append("<objectset>\n");

				xml.append("<objectstore>\n");
				// The id and name are escaped because they are concatenated into markup; a null
				// value is written as the text "null".
				xml.append("<id>" + escapeXmlText(id) + "</id>\n");
				xml.append("<name>" + escapeXmlText(name) + "</name>\n");
				xml.append("</objectstore>\n");

				xml.append("</objectset>\n");
				xml.append("</response>");


				//import the choices node into the new document
				choiceXML = WcmXMLUtil.getDocumentFromString(xml.toString());
				// importNode makes a deep copy owned by choiceXML, because DOM does not allow a
				// node from another document to be appended directly.
				choicesNode = choiceXML.importNode(choicesNode, true);
				objectStoreNode = XMLNodeUtil.getSelectNode(choiceXML.getDocumentElement(),"objectset/objectstore");
				objectStoreNode.appendChild(choicesNode);
			}
		}
		return choiceXML;
	}

	public String getPropValueBySymname(String symname, String sXPath) throws Exception
    {
        Element prop = getPropByName(symname, sXPath);
        return WcmXMLUtil.getElementText(prop);
    }	
    
	public boolean getBooleanProp(String propID, String sXPath) throws Exception
	{
		Element prop = getProp(propID, sXPath);
		// Only the exact text "1" is true; any other text such as "true" or "0" gives false.
		return WcmXMLUtil.getElementText(prop).equals("1");
	}
	
	public boolean getBooleanPropBySymname(String symname, String sXPath) throws Exception
	{
		Element prop = getPropByName(symname, sXPath);
		return WcmXMLUtil.getElementText(prop).equals("1");
	}
	
	public String getPropType(String sId) throws Exception
	{
		Element oElement = getProp(sId, "/wcm:datatype");
		return WcmXMLUtil.getElementText(oElement);
	}

    public String getPropTypeByName(String sName) throws Exception
    {
        Element oElement = getPropByName(sName, "/wcm:datatype");
        return WcmXMLUtil.getElementText(oElement);
    }    	

	public String getPropNameBySymName(String sName) throws Exception
	{
		Element oElement = getPropByName(sName, "/wcm:name");
		return WcmXMLUtil.getElementText(oElement);
	}
	
	public String getPropName(String sId) throws Exception
	{
		// Despite its name, this returns the symname of the property found by id, while
		// getPropNameBySymName returns the name of the property found by symname.
		Element oElement = getProp(sId, "/wcm:symname");
		return WcmXMLUtil.getElementText(oElement);
	}
	
	public Element getProp(String sID, String sXPath) throws Exception
	{
		// Quoting through toXPathLiteral keeps an id that contains quotes from breaking the
		// predicate. For example, id 7 yields ...propdesc[wcm:id='7'].
		String sProp = ELEM_PROPDESC + "[wcm:id=" + toXPathLiteral(sID) + "]";
		return getElement(sProp + sXPath);
	}

	public Element getPropByName(String sName, String sXPath) throws Exception
	{
		String sProp = ELEM_PROPDESC + "[wcm:symname=" + toXPathLiteral(sName) + "]";
		return getElement(sProp + sXPath);
	}
	/**
	 * 
	 * @param sName - symname looked for 
	 * @return the property with the property name that was passed in or null if none was found
	 * @throws Exception
	 */
	public Element getPropByName(String sName) throws Exception
    {
        return getPropByName(sName, "");
    }    	

	public Element getProp(String sID) throws Exception
	{
		return getProp(sID, "");
	}

	public String getPropCardinality(String sId) throws Exception
	{
		Element oElement = getProp(sId, "/wcm:cardinality");
		return WcmXMLUtil.getElementText(oElement);
	}

    public String getPropCardinalityByName(String sName) throws Exception
    {
        Element oElement = getPropByName(sName, "/wcm:cardinality");
        return WcmXMLUtil.getElementText(oElement);
    }    	
	
	public Element getPropValues(String sId) throws Exception
	{
		Element oElement = getProp(sId, "/wcm:propdef/wcm:values");
		return oElement;
	}

	// escapes text for use as XML element content; null is kept as "null"
	private static String escapeXmlText(String text)
	{
		if(text == null)
			return "null";
		// Only &, < and > are replaced, which is enough for element content; quote characters may
		// stay as they are. For example, "A&B" becomes "A&amp;B".
		StringBuffer sb = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// quotes a value as an XPath 1.0 string literal, using concat() when it holds both quote kinds
	private static String toXPathLiteral(String value)
	{
		if(value == null)
			return "'null'";
		// XPath 1.0 literals cannot escape quotes, so a value without ' goes in single quotes, and
		// a value without " goes in double quotes, as in "O'Brien".
		if(value.indexOf('\'') < 0)
			return "'" + value + "'";
		if(value.indexOf('"') < 0)
			return "\"" + value + "\"";
		StringBuffer sb = new StringBuffer("concat(");
		int start = 0;
		int quote;
		// When a value has both kinds of quote, each ' becomes a separate "'" argument. Tracing
		// a'b"c gives concat('a',"'",'b"c').
		while((quote = value.indexOf('\'', start)) >= 0)
		{
			sb.append("'").append(value.substring(start, quote)).append("',\"'\",");
			start = quote + 1;
		}
		sb.append("'").append(value.substring(start)).append("')");
		return sb.toString();
	}
}
