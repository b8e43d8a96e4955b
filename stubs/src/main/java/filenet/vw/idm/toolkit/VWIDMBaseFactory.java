/*
 * Stand-in for the workflow engine's content integration: the factory of one application. Items
 * are looked up through the content session set as the "Session" property, so an item only
 * exists for an object the session can read.
 */
package filenet.vw.idm.toolkit;

import java.util.Hashtable;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.VersionSeries;

public class VWIDMBaseFactory implements IVWIDMFactory, IVWIDMFactoryProperties
{
    private static final Hashtable factories = new Hashtable();

    private final Hashtable properties = new Hashtable();

    private VWIDMBaseFactory()
    {
    }

    /** The factory of the named application, one per name. */
    public static synchronized IVWIDMFactory instance(String application)
    {
        IVWIDMFactory f = (IVWIDMFactory)factories.get(application);
        if (f == null)
        {
            f = new VWIDMBaseFactory();
            factories.put(application, f);
        }
        return f;
    }

    public IVWIDMFactoryProperties getProperties()
    {
        return this;
    }

    public void setProperty(String name, Object value)
    {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    private ObjectStore objectStore(String library) throws Exception
    {
        Session session = (Session)properties.get("Session");
        if (session == null)
            throw new IllegalStateException("No content session is set on the factory.");
        return ObjectFactory.getObjectStore(library, session);
    }

    /** The document with the given id, or the current version of the version series. */
    public Object getIDMDocument(String library, String versionSeriesId, String id) throws Exception
    {
        ObjectStore os = objectStore(library);
        String documentId = id;
        if (documentId == null || documentId.length() == 0)
        {
            VersionSeries vs = (VersionSeries)os.getObject(BaseObject.TYPE_VERSIONSERIES, versionSeriesId);
            Document current = vs == null ? null : vs.getCurrentVersion();
            if (current == null)
                return null;
            documentId = current.getId();
        }
        return item(os, library, BaseObject.TYPE_DOCUMENT, documentId);
    }

    public IVWIDMLibrary getIDMLibrary(final String library) throws Exception
    {
        final ObjectStore os = objectStore(library);
        return new IVWIDMLibrary() {
            public Object getFolder(String id) throws Exception
            {
                return item(os, library, BaseObject.TYPE_FOLDER, id);
            }

            public Object getCustomObject(String id) throws Exception
            {
                return item(os, library, BaseObject.TYPE_CUSTOMOBJECT, id);
            }
        };
    }

    private Object item(ObjectStore os, String library, int type, String id) throws Exception
    {
        if (id == null || os.getObject(type, id) == null)
            return null;
        return new Item((Session)properties.get("Session"), library, type, id);
    }

    /** A content object as the expression parser tests it. */
    public static class Item implements IVWIDMItem
    {
        private final Session session;
        private final String library;
        private final int type;
        private final String id;

        Item(Session session, String library, int type, String id)
        {
            this.session = session;
            this.library = library;
            this.type = type;
            this.id = id;
        }

        public Session session()
        {
            return session;
        }

        public String library()
        {
            return library;
        }

        public int type()
        {
            return type;
        }

        public String id()
        {
            return id;
        }
    }
}
