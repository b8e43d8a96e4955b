package com.fentanix.wcm.toolkit.server.dp;

import static org.junit.Assert.*;

import com.fentanix.rm.api.RecordInfo;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Declaring documents as records in the file plan, as the declare-records pages do. */
public class RecordsManageDataProviderTest
{
    @BeforeClass
    public static void serveWebApp() throws Exception
    {
        WebTestSupport.forgetStaticSetup();
    }

    @AfterClass
    public static void leaveWebApp() throws Exception
    {
        WebTestSupport.forgetStaticSetup();
    }

    private final WebTestSupport.Browser browser = new WebTestSupport.Browser();
    private WcmWorkplaceController controller;
    private RecordsManageDataProvider rdp;
    private ObjectStore os;

    /** A page with the records data provider, registered as the declare-records operation does. */
    private void openPage() throws Exception
    {
        WebTestSupport.Request r = browser.request("GET", "/operations/DeclareRecords.jsp", null);
        controller = WebTestSupport.configurePage(r);
        WebTestSupport.signIn(controller, "author", "author123");
        rdp = new RecordsManageDataProvider("recordsManageDataProvider");
        controller.addDataProvider(rdp);
        controller.registerModule(rdp, "recordsManageDataProvider");
        assertTrue(controller.handleEvent(WebTestSupport.context(), r.request, r.response));
        os = ObjectFactory.getObjectStore("OS1", controller.getDataStore().getServerCredentials().getSession());
    }

    /** The folder at the path, made when it is not there yet. */
    private Folder folder(String path)
    {
        try
        {
            Folder f = (Folder) os.getObject(2, path);
            f.getId();
            return f;
        }
        catch (RuntimeException notThere)
        {
            int slash = path.lastIndexOf('/');
            Folder parent = slash == 0 ? os.getRootFolder() : folder(path.substring(0, slash));
            return parent.addSubFolder(path.substring(slash + 1), ObjectFactory.getProperties(), null);
        }
    }

    private Document document(String title)
    {
        Properties props = ObjectFactory.getProperties();
        Property p = ObjectFactory.getProperty("DocumentTitle");
        p.setValue(title);
        props.add(p);
        Document doc = (Document) os.createObject("Document", props, null);
        doc.checkin(false, false);
        return doc;
    }

    /** The record properties as the declare pages hand them over (only modified ones are set). */
    private static org.w3c.dom.Document recordProperties(String title) throws Exception
    {
        return WcmXMLUtil.getDocumentFromString("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'><objectset>"
            + "<objectstore><name>OS1</name></objectstore><properties>"
            + "<property><symname>DocumentTitle</symname><state>1</state><datatype>8</datatype><value>" + title + "</value></property>"
            + "</properties></objectset></response>");
    }

    @Test
    public void declaredDocumentIsFiledAsRecordAndMarked() throws Exception
    {
        openPage();
        Folder invoices = folder("/Records Management/Finance/Invoices");
        Document invoice = document("Invoice 42");

        RecordInfo record = rdp.DeclareAsRecord("OS1", new String[] { invoice.getId() }, "OS1",
                new String[] { invoices.getId() }, recordProperties("Invoice 42 record"), null, "RecordInfo", false);

        assertNotNull(record);
        Document filed = (Document) os.getObject(1, record.getId());
        assertEquals("Invoice 42 record", filed.getPropertyStringValue("DocumentTitle"));
        assertTrue("the record is filed in the record folder", holds(invoices, record.getId()));
        assertEquals(record.getId(), recordOf(invoice));
    }

    private static boolean holds(Folder folder, String id)
    {
        BaseObjects containees = folder.getContainees();
        for (int i = 0; i < containees.size(); i++)
            if (((BaseObject) containees.get(i)).getId().equals(id))
                return true;
        return false;
    }

    private String recordOf(Document document) throws Exception
    {
        Object record = ((Document) os.getObject(1, document.getId())).getPropertyValue("RecordInformation");
        return record == null ? null : ((BaseObject) record).getId();
    }

    @Test
    public void recordIsFiledInEveryFolderOnlyWhenTheFirstTakesRecords() throws Exception
    {
        openPage();
        Folder contracts = folder("/Records Management/Legal/Contracts");
        Folder archive = folder("/Records Management/Legal/Archive");
        Document a = document("Contract A");
        Document b = document("Contract B");

        RecordInfo record = rdp.DeclareAsRecord("OS1", new String[] { a.getId(), b.getId() }, "OS1",
                new String[] { contracts.getId(), archive.getId() }, recordProperties("Contracts A and B"), null, "RecordInfo", false);
        assertTrue(holds(contracts, record.getId()));
        assertTrue(holds(archive, record.getId()));
        assertEquals(record.getId(), recordOf(a));
        assertEquals(record.getId(), recordOf(b));

        Document c = document("Contract C");
        Folder root = folder("/Records Management");
        assertNull("the file plan root takes no records", rdp.DeclareAsRecord("OS1", new String[] { c.getId() }, "OS1",
                new String[] { root.getId(), contracts.getId() }, recordProperties("Contract C"), null, "RecordInfo", false));
        assertNull(recordOf(c));
    }
}
