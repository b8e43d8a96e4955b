/*
 * Tests the records data provider against a web app that the class rule starts once. Each test
 * first opens the declare-records page as a signed-in author, which registers a fresh provider and
 * gives access to the object store. The tests create and check in documents, declare them into
 * file plan folders through DeclareAsRecord, then read back three things: the record's title, the
 * folders' containees and each declared document's RecordInformation property. The second test
 * also shows that a folder list starting with the file plan root yields no record and leaves the
 * document without one.
 */
package com.fentanix.wcm.toolkit.server.dp;

import static com.fentanix.wcm.toolkit.server.WebTestSupport.folder;
import static org.junit.Assert.*;

import com.fentanix.rm.api.RecordInfo;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Declaring documents as records in the file plan, as the declare-records pages do. */
public class RecordsManageDataProviderTest
{
    /**
     * Static, so the web app is started once for the whole class rather than for each test.
     */
    @ClassRule
    public static final TestRule webApp = WebTestSupport.webApp();

    /**
     * JUnit builds a new instance for each test, so every test gets its own browser.
     */
    private final WebTestSupport.Browser browser = new WebTestSupport.Browser();
    private WcmWorkplaceController controller;
    private RecordsManageDataProvider rdp;
    private ObjectStore os;

    /** A page with the records data provider, registered as the declare-records operation does. */
    @Before
    public void openPage() throws Exception
    {
        // The provider must be added and registered before handleEvent runs, so that it is in
        // place when the request is handled.
        WebTestSupport.Request r = browser.request("GET", "/operations/DeclareRecords.jsp", null);
        controller = WebTestSupport.configurePage(r, "author", "author123");
        rdp = new RecordsManageDataProvider("recordsManageDataProvider");
        controller.addDataProvider(rdp);
        controller.registerModule(rdp, "recordsManageDataProvider");
        // A false result from handleEvent fails the setup before any test body runs.
        assertTrue(controller.handleEvent(WebTestSupport.context(), r.request, r.response));
        // The store is taken from the controller only after the request is handled.
        os = WebTestSupport.objectStore(controller);
    }

    private Document document(String title)
    {
        // Each call creates and checks in a new document, so tests never share one.
        Document doc = (Document) os.createObject("Document", WebTestSupport.titled(title), null);
        doc.checkin(false, false);
        return doc;
    }

    /** The record properties as the declare pages hand them over (only modified ones are set). */
    private static org.w3c.dom.Document recordProperties(String title) throws Exception
    {
        // The title is concatenated into the XML as is, so it must hold no characters that XML
        // reserves, such as < or &.
        return WcmXMLUtil.getDocumentFromString("<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'><objectset>"
            + "<objectstore><name>OS1</name></objectstore><properties>"
            + "<property><symname>DocumentTitle</symname><state>1</state><datatype>8</datatype><value>" + title + "</value></property>"
            + "</properties></objectset></response>");
    }

    @Test
    public void declaredDocumentIsFiledAsRecordAndMarked() throws Exception
    {
        Folder invoices = folder(os, "/Records Management/Finance/Invoices");
        Document invoice = document("Invoice 42");

        // One document declared into one folder; the returned RecordInfo's id is what the asserts
        // below look up.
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
        // Linear scan comparing ids with equals; an empty folder gives false.
        BaseObjects containees = folder.getContainees();
        for (int i = 0; i < containees.size(); i++)
            if (((BaseObject) containees.get(i)).getId().equals(id))
                return true;
        return false;
    }

    private String recordOf(Document document) throws Exception
    {
        // Fetches the document again by its id before reading RecordInformation; gives null when
        // no record is attached, otherwise the record object's id.
        Object record = ((Document) os.getObject(1, document.getId())).getPropertyValue("RecordInformation");
        return record == null ? null : ((BaseObject) record).getId();
    }

    @Test
    public void recordIsFiledInEveryFolderOnlyWhenTheFirstTakesRecords() throws Exception
    {
        Folder contracts = folder(os, "/Records Management/Legal/Contracts");
        Folder archive = folder(os, "/Records Management/Legal/Archive");
        Document a = document("Contract A");
        Document b = document("Contract B");

        // Two documents become one record, filed in both folders, and each document points to that
        // same record.
        RecordInfo record = rdp.DeclareAsRecord("OS1", new String[] { a.getId(), b.getId() }, "OS1",
                new String[] { contracts.getId(), archive.getId() }, recordProperties("Contracts A and B"), null, "RecordInfo", false);
        assertTrue(holds(contracts, record.getId()));
        assertTrue(holds(archive, record.getId()));
        assertEquals(record.getId(), recordOf(a));
        assertEquals(record.getId(), recordOf(b));

        Document c = document("Contract C");
        Folder root = folder(os, "/Records Management");
        // Only the first folder decides: the root listed first makes the whole call return null,
        // even though Contracts took a record above.
        assertNull("the file plan root takes no records", rdp.DeclareAsRecord("OS1", new String[] { c.getId() }, "OS1",
                new String[] { root.getId(), contracts.getId() }, recordProperties("Contract C"), null, "RecordInfo", false));
        assertNull(recordOf(c));
    }
}
