package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the parameters of a command document sent by a thick client into a map, in the form the
 * command pages read them. Each parameter element has a name and either
 * <LI>value elements: a String[] of their texts (a parameter with none is left out, as the pages
 * take a page parameter to have a value);
 * <LI>a properties element, as the propertiesXml parameter has: a map from the name of each of
 * its property elements to the String[] of the property's value elements;
 * <LI>other elements, one per object, as the linkDescriptors parameter has: a map from the id
 * element of each object to a map of its other elements, each a String of its text, except a
 * properties element, read as above.
 * <pre>
 * &lt;parameters&gt;
 *   &lt;parameter&gt;&lt;name&gt;fileName&lt;/name&gt;&lt;value&gt;a.doc&lt;/value&gt;&lt;/parameter&gt;
 *   &lt;parameter&gt;&lt;name&gt;propertiesXml&lt;/name&gt;
 *     &lt;properties&gt;&lt;property&gt;&lt;name&gt;DocumentTitle&lt;/name&gt;&lt;value&gt;A&lt;/value&gt;&lt;/property&gt;&lt;/properties&gt;
 *   &lt;/parameter&gt;
 *   &lt;parameter&gt;&lt;name&gt;linkDescriptors&lt;/name&gt;
 *     &lt;linkdescriptor&gt;&lt;id&gt;{...}&lt;/id&gt;&lt;objectstorename&gt;OS&lt;/objectstorename&gt;&lt;classid&gt;Link&lt;/classid&gt;
 *       &lt;relationshiptype&gt;head&lt;/relationshiptype&gt;&lt;properties&gt;...&lt;/properties&gt;&lt;/linkdescriptor&gt;
 *   &lt;/parameter&gt;
 * &lt;/parameters&gt;
 * </pre>
 */
public class ParametersHelper
{
    /**
     * Reads the children of the parameters element; without an element the map is empty.
     */
    public static Map parseParameters(Element parametersElement)
    {
        Map parameters = new HashMap();
        if (parametersElement == null)
            return parameters;
        List list = WcmXMLUtil.getChildElements(parametersElement, "parameter");
        for (int i = 0; i < list.size(); i++)
        {
            Element parameter = (Element) list.get(i);
            Object value = parseValue(parameter);
            if (value != null)
                parameters.put(WcmXMLUtil.getChildElementText(parameter, "name"), value);
        }
        return parameters;
    }

    private static Object parseValue(Element parameter)
    {
        Element properties = WcmXMLUtil.getChildElement(parameter, "properties");
        if (properties != null)
            return parseProperties(properties);

        Map objects = null;
        List values = WcmXMLUtil.getChildElements(parameter, "value");
        List children = WcmXMLUtil.getChildElements(parameter);
        for (int i = 0; i < children.size(); i++)
        {
            Element child = (Element) children.get(i);
            String childName = child.getNodeName();
            if (childName.equals("name") || childName.equals("value"))
                continue;
            if (objects == null)
                objects = new HashMap();
            objects.put(WcmXMLUtil.getChildElementText(child, "id"), parseObject(child));
        }
        if (objects != null)
            return objects;
        return values.isEmpty() ? null : getTexts(values);
    }

    private static Map parseProperties(Element properties)
    {
        Map map = new HashMap();
        List list = WcmXMLUtil.getChildElements(properties, "property");
        for (int i = 0; i < list.size(); i++)
        {
            Element property = (Element) list.get(i);
            map.put(WcmXMLUtil.getChildElementText(property, "name"),
                getTexts(WcmXMLUtil.getChildElements(property, "value")));
        }
        return map;
    }

    private static Map parseObject(Element object)
    {
        Map map = new HashMap();
        List children = WcmXMLUtil.getChildElements(object);
        for (int i = 0; i < children.size(); i++)
        {
            Element child = (Element) children.get(i);
            String childName = child.getNodeName();
            if (childName.equals("id"))
                continue;
            if (childName.equals("properties"))
                map.put(childName, parseProperties(child));
            else
                map.put(childName, getText(child));
        }
        return map;
    }

    private static String[] getTexts(List elements)
    {
        String[] texts = new String[elements.size()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = getText((Element) elements.get(i));
        return texts;
    }

    /**
     * The text of the element; an empty element gives "".
     */
    private static String getText(Element element)
    {
        String text = WcmXMLUtil.getElementText(element);
        return (text == null) ? "" : text;
    }
}
