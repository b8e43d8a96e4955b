// Stand-in for the web content API's Site. A site is a repository folder below the sites folder of
// the object store (see WcmObjectStore); its subfolders "Site", "Resources", "Layouts" and
// "Categories" are its site, resource, layout and category folders. Layouts are the documents of the
// layout folder; pages and sections are documents created through the site, whose web content data
// the server keeps in memory; local sections live in that memory only. Pages and sections render
// through their layout's template (see Layout).
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.collection.ReferenceValues;
import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class Site
{
    private static final int MAX_NESTING = 8;

    private WcmObjectStore wcmObjectStore;
    private Folder folder;
    private String path;

    Site(WcmObjectStore wcmObjectStore, Folder folder, String path)
    {
        this.wcmObjectStore = wcmObjectStore;
        this.folder = folder;
        this.path = path;
    }

    public String getId()
    {
        return folder.getId();
    }

    public String getObjectStoreId()
    {
        return getCeObjectStore().getId();
    }

    String getName()
    {
        return folder.getName();
    }

    ObjectStore getCeObjectStore()
    {
        return wcmObjectStore.getCeObjectStore();
    }

    Session getSession()
    {
        return wcmObjectStore.getSession();
    }

    /** The objectstore element (with the site element, holding siteContent) of the XML the site writes. */
    String getLocationXML(String siteContent)
    {
        return "<objectstore>" + Xml.element("id", getObjectStoreId()) + Xml.element("name", getCeObjectStore().getName())
            + "<site>" + Xml.element("id", getId()) + Xml.element("name", getName()) + (siteContent != null ? siteContent : "")
            + "</site></objectstore>";
    }

    public WcmFolder getSiteFolder()
    {
        return getWcmFolderById(path + "/Site");
    }

    public WcmFolder getResourceFolder()
    {
        return getWcmFolderById(path + "/Resources");
    }

    public WcmFolder getLayoutFolder()
    {
        return getWcmFolderById(path + "/Layouts");
    }

    public WcmFolder getCategoryFolder()
    {
        return getWcmFolderById(path + "/Categories");
    }

    /** The folder with this id (or path) if it lies in the site, else null. */
    public WcmFolder getWcmFolderById(String id)
    {
        Folder f = (Folder) getCeObjectStore().getObject(2, id);
        String folderPath;
        try
        {
            folderPath = f.getPropertyStringValue("PathName");
        }
        catch (PropertyNotFoundException e)
        {
            return null;
        }
        if (isIn(folderPath, path + "/Site"))
            return new SiteFolderImpl(this, f, folderPath.equals(path + "/Site") ? 3054 : 3050);
        if (isIn(folderPath, path + "/Resources"))
            return new ResourceFolderImpl(this, f, folderPath.equals(path + "/Resources") ? 3051 : 3050);
        if (folderPath.equals(path + "/Layouts"))
            return new WcmFolderImpl(this, f, 3052);
        if (folderPath.equals(path + "/Categories"))
            return new WcmFolderImpl(this, f, 3053);
        if (isIn(folderPath, path))
            return new WcmFolderImpl(this, f, 3050);
        return null;
    }

    private static boolean isIn(String folderPath, String parentPath)
    {
        return folderPath.equals(parentPath) || folderPath.startsWith(parentPath + "/");
    }

    public Layout getLayoutById(String id)
    {
        return new LayoutImpl(this, (Document) getCeObjectStore().getObject(1, id));
    }

    /** With approved, the released version of the layout, or null when it has none. */
    public Layout getLayoutById(String id, boolean approved)
    {
        Document document = (Document) getCeObjectStore().getObject(1, id);
        if (approved)
        {
            document = document.getVersionSeries().getReleasedVersion();
            if (document == null)
                return null;
        }
        return new LayoutImpl(this, document);
    }

    /** The reference definition with this id in one of the layouts of the layout folder, or null. */
    public ReferenceDefinition getReferenceDefinitionById(String id)
    {
        Folder layoutFolder = (Folder) getCeObjectStore().getObject(2, path + "/Layouts");
        BaseObjects layouts = layoutFolder.getContainees(new int[] { 1 });
        for (int i = 0; i < layouts.size(); i++)
        {
            ReferenceDefinition definition = new LayoutImpl(this, (Document) layouts.get(i)).getDefinition(id, null);
            if (definition != null)
                return definition;
        }
        return null;
    }

    /** The section (or page) with this id, or null. */
    public Section getSectionById(String id)
    {
        ContentData data = WcmRegistry.getContent(getObjectStoreId(), id);
        return (data != null && (data.objectType == 3006 || data.objectType == 3007)) ? wrap(data) : null;
    }

    /** The page with this id, or null. */
    public Page getPageById(String id)
    {
        ContentData data = WcmRegistry.getContent(getObjectStoreId(), id);
        return (data != null && data.objectType == 3007) ? (Page) wrap(data) : null;
    }

    LocalSection getLocalSection(String id)
    {
        ContentData data = WcmRegistry.getContent(getObjectStoreId(), id);
        return (data != null && data.objectType == 3005) ? new LocalSectionImpl(this, data) : null;
    }

    Section wrap(ContentData data)
    {
        return (data.objectType == 3007) ? new PageImpl(this, data) : new SectionImpl(this, data);
    }

    /** A new local section; it is stored once a page, section or local section takes it as a value. */
    public LocalSection createLocalSection(Properties properties, Layout layout, ReferenceValues values)
    {
        ContentData data = new ContentData(null, 3005, getObjectStoreId(), getId());
        LocalSectionImpl localSection = new LocalSectionImpl(this, data);
        if (properties != null)
            localSection.setProperties(properties);
        ContentSupport.setLayout(data, layout);
        if (values != null)
            ContentSupport.setReferenceValues(data, values);
        return localSection;
    }

    public Page createPage(String classId, Properties properties, Permissions permissions, WcmFolder folder, Layout layout,
            ReferenceValues values, Folders categories, boolean minorVersion)
    {
        Document document = createDocument(classId, properties, permissions, (WcmFolderImpl) folder, null, minorVersion);
        PageImpl page = (PageImpl) wrap(register(document.getId(), 3007, layout, values));
        page.setCategories(categories);
        return page;
    }

    public Section createSection(String classId, Properties properties, Permissions permissions, WcmFolder folder,
            Layout layout, ReferenceValues values, boolean minorVersion)
    {
        Document document = createDocument(classId, properties, permissions, (WcmFolderImpl) folder, null, minorVersion);
        return wrap(register(document.getId(), 3006, layout, values));
    }

    /** Creates, files and checks in a document. */
    Document createDocument(String classId, Properties properties, Permissions permissions, WcmFolderImpl folder,
            TransportInputStream content, boolean minorVersion)
    {
        Document document = (Document) getCeObjectStore().createObject(classId, properties, permissions);
        if (content != null)
            document.setContent(content, false, false);
        if (folder != null)
            document.file(folder.folder, true);
        document.checkin(false, minorVersion);
        return document;
    }

    ContentData register(String id, int objectType, Layout layout, ReferenceValues values)
    {
        ContentData data = new ContentData(id, objectType, getObjectStoreId(), getId());
        ContentSupport.setLayout(data, layout);
        if (values != null)
            ContentSupport.setReferenceValues(data, values);
        WcmRegistry.putContent(data);
        return data;
    }

    public InputStream renderPage(Layout layout, ReferenceValues values, WcmFolder folder, Properties properties)
    {
        return toStream(render(layout, values, folder, properties, 0));
    }

    public InputStream renderSection(Layout layout, ReferenceValues values, Properties properties)
    {
        return toStream(render(layout, values, null, properties, 0));
    }

    private static InputStream toStream(String html)
    {
        try
        {
            return new ByteArrayInputStream(html.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new EcmWcmException(e.getMessage());
        }
    }

    /**
     * Fills the layout's template: {{Name}} with the value given to the reference definition Name
     * (else the layout's), {{property:Symname}} with the property's value, {{folder}} with the
     * folder name. With no template, each value is shown in a div named after its definition.
     */
    private String render(Layout layout, ReferenceValues values, WcmFolder folder, Properties properties, int depth)
    {
        Vector definitions = (layout != null) ? ((LayoutImpl) layout).getDefinitions() : new Vector();
        String html = (layout != null) ? ((LayoutImpl) layout).getHtml() : null;
        if (html == null)
        {
            StringBuffer buf = new StringBuffer("<html><body>");
            for (int i = 0; i < definitions.size(); i++)
            {
                String name = ((ReferenceDefinition) definitions.get(i)).getName();
                buf.append("<div class=\"").append(Xml.escape(name)).append("\">{{").append(name).append("}}</div>");
            }
            html = buf.append("</body></html>").toString();
        }
        for (int i = 0; i < definitions.size(); i++)
        {
            ReferenceDefinition definition = (ReferenceDefinition) definitions.get(i);
            ReferenceValue value = definition.getDefaultValue();
            for (int j = 0; values != null && j < values.size(); j++)
            {
                if (((ReferenceValue) values.get(j)).definitionId.equals(definition.getId()))
                    value = ((ReferenceValue) values.get(j)).bind(this, false);
            }
            html = html.replace("{{" + definition.getName() + "}}", renderValue(value, depth));
        }
        for (int i = 0; properties != null && i < properties.size(); i++)
        {
            Property property = (Property) properties.get(i);
            Object value = property.getValue();
            html = html.replace("{{property:" + property.getName() + "}}", Xml.escape(value != null ? String.valueOf(value) : ""));
        }
        html = html.replaceAll("\\{\\{property:[^}]*\\}\\}", "");
        return html.replace("{{folder}}", folder != null ? Xml.escape(folder.getName()) : "");
    }

    private String renderValue(ReferenceValue value, int depth)
    {
        switch (value.type)
        {
        case ReferenceValue.TEXT_VALUE:
            return value.text;
        case ReferenceValue.DOCUMENT_VALUE:
            Document document = (Document) getCeObjectStore().getObject(1, value.valueId);
            try
            {
                return Xml.escape(document.getPropertyStringValue("DocumentTitle"));
            }
            catch (PropertyNotFoundException e)
            {
                return Xml.escape(value.valueId);
            }
        case ReferenceValue.SECTION_VALUE:
            LocalSection section = value.getSection();
            if (section == null || depth >= MAX_NESTING)
                return "";
            try
            {
                return render(section.getLayout(), section.getReferenceValues(), null, section.getProperties(), depth + 1);
            }
            catch (PropertyNotFoundException e)
            {
                return render(section.getLayout(), section.getReferenceValues(), null, null, depth + 1);
            }
        default:
            return "";
        }
    }
}
