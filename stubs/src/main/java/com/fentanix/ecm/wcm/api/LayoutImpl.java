// Part of the web content API stand-in: a layout, a repository document in the site's layout folder;
// its content (see Layout) is read once per version and kept in the server's memory.
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class LayoutImpl implements Layout
{
    private Site site;
    private Document document;

    LayoutImpl(Site site, Document document)
    {
        this.site = site;
        this.document = document;
    }

    public String getId()
    {
        return document.getId();
    }

    public String getName()
    {
        try
        {
            return document.getPropertyStringValue("DocumentTitle");
        }
        catch (PropertyNotFoundException e)
        {
            return document.getId();
        }
    }

    public String getClassId()
    {
        return document.getClassId();
    }

    public String getObjectStoreId()
    {
        return document.getObjectStoreId();
    }

    public int getObjectType()
    {
        return 3003;
    }

    public Session getSession()
    {
        return document.getSession();
    }

    public BaseObject thisBaseObject()
    {
        return document;
    }

    public int getPropertyIntValue(String propertyName) throws PropertyNotFoundException
    {
        return document.getPropertyIntValue(propertyName);
    }

    public boolean isApproved()
    {
        try
        {
            return document.getPropertyIntValue("VersionStatus") == 1;
        }
        catch (PropertyNotFoundException e)
        {
            return false;
        }
    }

    private Element getContent()
    {
        org.w3c.dom.Document content = WcmRegistry.getLayout(getObjectStoreId(), getId());
        if (content == null)
        {
            try
            {
                content = Xml.parse(document.getContent());
            }
            catch (Exception e)
            {
                throw new EcmWcmException("The content of layout " + getId() + " cannot be read: " + e.getMessage());
            }
            WcmRegistry.putLayout(getObjectStoreId(), getId(), content);
        }
        return content.getDocumentElement();
    }

    Vector getDefinitions()
    {
        Vector definitions = new Vector();
        for (Node n = getContent().getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && "referencedefinition".equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
                definitions.add(new ReferenceDefinition(site, (Element) n));
        }
        return definitions;
    }

    /** The definition with this id (or, when id is null, this name), or null. */
    ReferenceDefinition getDefinition(String id, String name)
    {
        Vector definitions = getDefinitions();
        for (int i = 0; i < definitions.size(); i++)
        {
            ReferenceDefinition definition = (ReferenceDefinition) definitions.get(i);
            if ((id != null) ? id.equals(definition.getId()) : name.equals(definition.getName()))
                return definition;
        }
        return null;
    }

    /** The page template, or null when the layout has none. */
    String getHtml()
    {
        Element html = Xml.find(getContent(), "html");
        return (html != null) ? html.getTextContent() : null;
    }

    public String getReferenceDefinitionsXML()
    {
        Vector definitions = getDefinitions();
        StringBuffer xml = new StringBuffer();
        for (int i = 0; i < definitions.size(); i++)
            xml.append(((ReferenceDefinition) definitions.get(i)).toXml());
        return Xml.RESPONSE_START + site.getLocationXML("<referencedefinitions>" + xml + "</referencedefinitions>")
            + Xml.responseEnd(definitions.size());
    }

    public ReferenceValue getReferenceValueById(String referenceDefinitionId)
    {
        ReferenceDefinition definition = getDefinition(referenceDefinitionId, null);
        return (definition != null) ? definition.getDefaultValue() : null;
    }

    public String getReferenceValuesXML()
    {
        Vector definitions = getDefinitions();
        StringBuffer xml = new StringBuffer(Xml.RESPONSE_START).append(site.getLocationXML(null));
        for (int i = 0; i < definitions.size(); i++)
            xml.append(((ReferenceDefinition) definitions.get(i)).getDefaultValue().toXml());
        return xml.append(Xml.responseEnd(definitions.size())).toString();
    }
}
