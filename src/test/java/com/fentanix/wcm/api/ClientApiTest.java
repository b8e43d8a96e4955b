/*
 * Exercises the client API end to end as the web application uses it: a session from
 * WcmServerCredentials, then object stores, folders, documents, links, batches, searches and locks
 * on object store OS1. The class setup must run first, because credentials read the web app's
 * WcmApiConfig settings through a proxied servlet context. Helpers build sign-ins, titled
 * properties, text content and documents filed in a folder; tests name their folders and documents
 * with a random suffix, so runs against the same store do not collide. Most tests sign in as
 * administrator; some add the author user to check rights and reservations across two sessions.
 */
package com.fentanix.wcm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentanix.wcm.toolkit.server.util.WcmApiConfig;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLLinks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client API: the web application's calls through com.fentanix.wcm.api, run by the
 * in-process server side (impl/bd) against the content repository stand-in (object store OS1).
 */
public class ClientApiTest {

    /**
     * Application id handed to every WcmServerCredentials built by signIn.
     */
    private static final String APP_ID = "Workplace";

    /** The web app finds WEB-INF/WcmApiConfig.properties through its servlet context. */
    @BeforeClass
    public static void readWebAppApiSettings() throws Exception {
        // A dynamic proxy answers only getResource, mapping the requested path to a file under
        // src/main/webapp; any other ServletContext call returns null.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ClientApiTest.class.getClassLoader(),
                new Class[] { ServletContext.class },
                (proxy, method, args) -> method.getName().equals("getResource")
                        ? new File("src/main/webapp" + args[0]).toURI().toURL() : null);
        // Must run before any credentials are built, since signIn relies on the settings read
        // here.
        WcmApiConfig.initializeWcmApiConfig(Locale.ENGLISH, context);
    }

    /** Signs in as the web app does: session from ObjectFactory, configured from the settings, verified. */
    private static WcmServerCredentials signIn(String user, String password) throws Exception {
        // Validity is not checked here; callers check isValid and read the validation error or
        // exception themselves.
        return new WcmServerCredentials(null, APP_ID, user, password);
    }

    private static ObjectStore store(String user, String password) throws Exception {
        WcmServerCredentials credentials = signIn(user, password);
        // The validation error is the assertion message, so a failed sign-in shows why.
        assertTrue(credentials.getValidationError(), credentials.isValid());
        return ObjectFactory.getObjectStore("OS1", credentials.getSession());
    }

    private static String unique(String name) {
        // Appends the first eight hex characters of a random UUID, for example "Job" becomes "Job
        // 1a2b3c4d".
        return name + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    private static Properties titled(String title) {
        Properties properties = ObjectFactory.getProperties();
        Property titleProperty = ObjectFactory.getProperty("DocumentTitle");
        titleProperty.setValue(title);
        properties.add(titleProperty);
        return properties;
    }

    private static TransportInputStream content(String text) {
        // Bytes come from the platform default charset, the same charset read uses to decode, so
        // round trips of this ASCII text compare equal.
        TransportInputStream transport = new TransportInputStream(new ByteArrayInputStream(text.getBytes()));
        // Every document made through this helper gets the same file name and MIME type.
        transport.setFilename("plan.txt");
        transport.setMimeType("text/plain");
        return transport;
    }

    private static String read(InputStream in) throws Exception {
        try {
            // The stream is closed in the finally block even when reading fails.
            return new String(in.readAllBytes());
        } finally {
            in.close();
        }
    }

    /** A new document, checked in as version 1 with its content and filed in the folder. */
    private static Document addDocument(ObjectStore os, Folder folder, String title, Permissions permissions) {
        // Most callers pass null permissions; the reservation test passes an extra grant.
        Document document = (Document) os.createObject("Document", titled(title), permissions);
        // The test below expects this first content to be version 1, since one checkout and
        // checkin later make MajorVersionNumber 2.
        document.setContent(content("first"), true, false);
        // Passing true lets a name clash be resolved: the uniqueness test shows false throws
        // UniquenessConstraintException while true files under another name.
        document.file(folder, true);
        return document;
    }

    private static String searchRequest(String sql) {
        // The SQL is pasted in as is, so titles used in it must hold no single quote; unique
        // builds them from letters, a space and hex.
        return "<request>\n<objectstores mergeoption='union'>\n<objectstore id='OS1'/>\n</objectstores>\n"
                + "<querystatement>" + sql + "</querystatement>\n"
                + "<options maxrecords='100' cursorlocation='client' objectasid='true' />\n</request>";
    }

    @Test
    public void webAppSessionCreatesFilesVersionsAndFindsADocument() throws Exception {
        final WcmServerCredentials credentials = signIn("administrator", "admin123");
        assertTrue(credentials.getValidationError(), credentials.isValid());
        ObjectStore os = ObjectFactory.getObjectStore("OS1", credentials.getSession());
        String folderName = unique("Job");
        String title = unique("Plan");

        Folder folder = os.getRootFolder().addSubFolder(folderName, "Folder", null, null);
        Document first = addDocument(os, folder, title, null);
        // checkout returns a reservation object, and after checkin its id becomes the id of the
        // current version, as asserted below.
        Document reservation = first.checkout();
        reservation.setContent(content("second"), false, false);
        // With checkin(false, true) the reservation test ends at version 1.1, while this call
        // makes major version 2.
        reservation.checkin(false, false);

        // A later page request runs on another thread and gets the session from its serialized copy.
        final Object[] later = new Object[1];
        // The array lets the lambda hand its result back; join makes sure it is written before it
        // is read.
        Thread request = new Thread(() -> later[0] = credentials.getSession(), "page-request");
        request.start();
        request.join();
        Session session = (Session) later[0];
        os = ObjectFactory.getObjectStore("OS1", session);

        // Looking up by folder path and title yields the current version, which has the
        // reservation's id.
        Document current = (Document) os.getObject(BaseObject.TYPE_DOCUMENT, "/" + folderName + "/" + title);
        assertEquals(reservation.getId(), current.getId());
        assertEquals(2, current.getPropertyIntValue("MajorVersionNumber"));
        assertEquals("second", read(current.getContent()));
        // The first version is still reachable by its own id and keeps its original content.
        assertEquals("first", read(((Document) os.getObject(BaseObject.TYPE_DOCUMENT, first.getId())).getContent()));
        // Type 0 looks the object up without naming its type, as the missing-object test also uses
        // it.
        Folder filedIn = (Folder) os.getObject(0, "/" + folderName);
        assertEquals(folder.getId(), filedIn.getId());
        BaseObjects containees = filedIn.getContainees();
        // Only one containee is listed, the current version, not one per version.
        assertEquals(1, containees.size());
        assertEquals(current.getId(), ((BaseObject) containees.get(0)).getId());

        // The IsCurrentVersion clause keeps the first version out, so its id must not appear in
        // the rows.
        String rows = ObjectFactory.getSearch(session).executeXML(searchRequest(
                "SELECT d.Id, d.DocumentTitle FROM Document d WHERE d.DocumentTitle = '" + title + "' AND d.IsCurrentVersion = TRUE"));
        assertTrue(rows, rows.contains("Id='" + current.getId() + "'"));
        assertFalse(rows, rows.contains(first.getId()));
    }

    @Test
    public void wrongPasswordIsRefusedAsInvalidCredentials() throws Exception {
        WcmServerCredentials credentials = signIn("administrator", "wrong");
        assertFalse(credentials.isValid());
        assertTrue(String.valueOf(credentials.getValidationException()),
                credentials.getValidationException() instanceof InvalidCredentialsException);
    }

    @Test
    public void ordinaryUserMayReadButNotChangeTheAdministratorsDocument() throws Exception {
        ObjectStore adminOs = store("administrator", "admin123");
        String title = unique("Private");
        // Null permissions leave the author able to read the document but neither check it out nor
        // change its properties.
        Document document = addDocument(adminOs, adminOs.getRootFolder(), title, null);

        ObjectStore authorOs = store("author", "author123");
        Document seen = (Document) authorOs.getObject(BaseObject.TYPE_DOCUMENT, document.getId());
        assertEquals("first", read(seen.getContent()));
        try {
            seen.checkout();
            fail("checkout by a user without version rights");
        } catch (InsufficientPermissionException expected) {
        }
        try {
            seen.setProperties(titled("changed"));
            fail("property change by a user without write rights");
        } catch (InsufficientPermissionException expected) {
        }
        // Rereading as administrator shows that the failed calls changed nothing and left no
        // reservation behind.
        Document stored = (Document) adminOs.getObject(BaseObject.TYPE_DOCUMENT, document.getId());
        assertEquals(title, stored.getPropertyStringValue("DocumentTitle"));
        assertNull(stored.getReservation());
    }

    @Test
    public void missingObjectsGiveBadReference() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        // A random GUID in upper case and braces, so no stored object has it.
        String noSuchId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
        try {
            ((Document) os.getObject(BaseObject.TYPE_DOCUMENT, noSuchId)).getPropertyStringValue("DocumentTitle");
            fail("document by unknown id");
        } catch (BadReferenceException expected) {
        }
        try {
            ((Folder) os.getObject(BaseObject.TYPE_FOLDER, "/" + unique("Nowhere"))).getContainees();
            fail("folder by unknown path");
        } catch (BadReferenceException expected) {
        }
        try {
            os.getObject(0, "/" + unique("Nowhere"));
            fail("object of any type by unknown path");
        } catch (BadReferenceException expected) {
        }
    }

    @Test
    public void reservationIsRefusedToOthersUntilCancelledThenMinorCheckin() throws Exception {
        ObjectStore adminOs = store("administrator", "admin123");
        Permissions permissions = ObjectFactory.getPermissions();
        // This grant is what lets the author check the document out below, unlike in the previous
        // test where no permissions are passed.
        permissions.add(ObjectFactory.getPermission(Permission.LEVEL_MAJOR_VERSION_DOCUMENT, Permission.TYPE_ALLOW,
                "ContentUsers", 2001));
        Document document = addDocument(adminOs, adminOs.getRootFolder(), unique("Shared"), permissions);

        ObjectStore authorOs = store("author", "author123");
        Document authorsReservation = ((Document) authorOs.getObject(BaseObject.TYPE_DOCUMENT, document.getId())).checkout();
        Document adminsView = (Document) adminOs.getObject(BaseObject.TYPE_DOCUMENT, document.getId());
        try {
            // A second checkout while another user holds the reservation raises
            // VersioningException rather than a permission error.
            adminsView.checkout();
            fail("checkout of a document checked out by another user");
        } catch (VersioningException expected) {
        }
        // The administrator's view reports the author's reservation by its id.
        assertEquals(authorsReservation.getId(), adminsView.getReservation().getId());

        authorsReservation.cancelCheckout();
        // refresh rereads the document so that getReservation reflects the author's cancellation.
        adminsView.refresh();
        assertNull(adminsView.getReservation());
        Document adminsReservation = adminsView.checkout();
        // checkin(false, true) leaves major version 1 and makes minor version 1, as the next
        // assertions check.
        adminsReservation.checkin(false, true);
        adminsReservation.refresh();
        assertEquals(1, adminsReservation.getPropertyIntValue("MajorVersionNumber"));
        assertEquals(1, adminsReservation.getPropertyIntValue("MinorVersionNumber"));
        // No new content was set on the reservation, so the content carried over from version 1 is
        // still there.
        assertNotNull(adminsReservation.getContent());
    }

    @Test
    public void namesInAFolderStayUnique() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        String folderName = unique("Names");
        Folder folder = os.getRootFolder().addSubFolder(folderName, "Folder", null, null);
        try {
            // A second subfolder of the same name under the same parent is refused.
            os.getRootFolder().addSubFolder(folderName, "Folder", null, null);
            fail("second subfolder of the same name");
        } catch (UniquenessConstraintException expected) {
        }

        addDocument(os, folder, "Report", null);
        Document second = (Document) os.createObject("Document", titled("Report"), null);
        second.setContent(content("other"), true, false);
        try {
            second.file(folder, false);
            fail("filing under a name already used in the folder");
        } catch (UniquenessConstraintException expected) {
        }
        // With true the document is filed under another name, which is returned; the folder then
        // lists both documents.
        String resolved = second.file(folder, true);
        assertFalse(resolved.equalsIgnoreCase("Report"));
        assertEquals(2, folder.getContainees().size());
    }

    @Test
    public void batchGoesOnPastAFailedItemAndReportsItUnderItsLabel() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        Document notCheckedOut = addDocument(os, os.getRootFolder(), unique("Kept"), null);
        Document toDelete = addDocument(os, os.getRootFolder(), unique("Gone"), null);

        Session session = os.getSession();
        // From here calls are queued instead of run, until executeBatch.
        session.startBatch(false, false, false);
        ((Document) os.getObject(BaseObject.TYPE_DOCUMENT, notCheckedOut.getId())).cancelCheckout();
        // The label is set after the call, so it names the item queued just before it.
        session.setBatchItemLabel("kept");
        ((Document) os.getObject(BaseObject.TYPE_DOCUMENT, toDelete.getId())).delete(false);
        session.setBatchItemLabel("gone");
        // executeBatch runs every item, ends the batch, and returns one result per item, two here.
        BatchResultItems results = session.executeBatch();

        assertEquals(2, results.size());
        // The failed cancel is reported as an exception under its label, and the delete after it
        // still ran.
        assertTrue(results.getItemByLabel("kept").isException());
        assertFalse(String.valueOf(results.getItemByLabel("gone").getResult()), results.getItemByLabel("gone").isException());
        assertFalse(session.isInBatch());
        try {
            ((Document) os.getObject(BaseObject.TYPE_DOCUMENT, toDelete.getId())).getPropertyStringValue("DocumentTitle");
            fail("the deleted document is still stored");
        } catch (BadReferenceException expected) {
        }
        // The failed item left the other document and its content untouched.
        assertEquals("first", read(((Document) os.getObject(BaseObject.TYPE_DOCUMENT, notCheckedOut.getId())).getContent()));
    }

    @Test
    public void yesNoQuestionInABatchIsAnsweredByTheBatch() throws Exception {
        ObjectStore os = store("administrator", "admin123");

        Session session = os.getSession();
        session.startBatch(false, false, false);
        // Inside a batch the call returns false at once, while the true answer arrives in the
        // batch result under the label.
        assertFalse(os.supports(ObjectStore.SUPPORTS_ANNOTATIONS));
        session.setBatchItemLabel("annotations");
        BatchResultItems results = session.executeBatch();

        assertEquals(Boolean.TRUE, results.getItemByLabel("annotations").getResult());
    }

    @Test
    public void containeesSortByAReservationOnlySomeHave() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        Folder folder = os.getRootFolder().addSubFolder(unique("Sorted"), "Folder", null, null);
        // Only the first document holds a reservation; the second has none.
        addDocument(os, folder, "Reserved", null).checkout();
        Document free = addDocument(os, folder, "Free", null);

        ReadableMetadataObjects containees = (ReadableMetadataObjects) folder.getContainees();
        // Ordering by Reservation puts the document without a reservation first, so the one with
        // none sorts before the reserved one.
        containees.orderByProperty("Reservation");
        assertEquals(free.getId(), ((BaseObject) containees.get(0)).getId());
    }

    /**
     * The XML the authoring data provider reads: a folder's parent (as the folders a folder is
     * filed in), and an object's links from each end, merged as the links page merges them.
     */
    @Test
    public void parentFolderAndLinksAsXml() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        String parentName = unique("Parent");
        Folder parent = os.getRootFolder().addSubFolder(parentName, "Folder", null, null);
        Folder child = parent.addSubFolder("Child", "Folder", null, null);
        // A folder's parent is returned as XML listing the folders it is filed in, with the
        // parent's id and FolderName property.
        WcmXMLProperties parentXml = WcmXMLProperties.getXMLProperties(WcmXMLUtil.getDocumentFromString(child.getParentFolderXML()));
        assertEquals(parent.getId(), parentXml.getElementText("/wcm:response/wcm:objectset/wcm:folder/wcm:id"));
        assertEquals(parentName, parentXml.getPropertyValueByName("FolderName"));
        // The root folder has no parent, so its object set counts 0.
        WcmDocumentImpl rootsParent = new WcmDocumentImpl(WcmXMLUtil.getDocumentFromString(os.getRootFolder().getParentFolderXML()));
        assertEquals("0", rootsParent.getElementText("/wcm:response/wcm:objectset/wcm:count"));

        Document head = addDocument(os, parent, unique("Head"), null);
        Document tail = addDocument(os, parent, unique("Tail"), null);
        Properties ends = ObjectFactory.getProperties();
        // A link is created from two properties, Head and Tail, each set to a document.
        Property end = ObjectFactory.getProperty("Head");
        end.setValue(head);
        ends.add(end);
        end = ObjectFactory.getProperty("Tail");
        end.setValue(tail);
        ends.add(end);
        Link link = (Link) os.createObject("Link", ends, null);

        String[] props = { "Head", "Tail", "ObjectType", "Creator", "LastModifier", "DateLastModified" };
        // The head document's head links and tail links are merged into one response; the head is
        // only the head end of the single link, so one link results, typed Head.
        org.w3c.dom.Document fromHead = XMLLinks.mergeLinks(WcmXMLUtil.getDocumentFromString(head.getHeadLinksXML(props)),
                WcmXMLUtil.getDocumentFromString(head.getTailLinksXML(props)));
        WcmDocumentImpl merged = new WcmDocumentImpl(fromHead);
        assertEquals(1, merged.getNodeList("/wcm:response/wcm:objectset/wcm:link").getLength());
        assertEquals(link.getId(), merged.getElementText("/wcm:response/wcm:objectset/wcm:link[@wcm:linktype='Head']/wcm:id"));
        assertEquals(tail.getId(), WcmXMLProperties.getXMLProperties(fromHead).getPropertyValueIdByName("Tail"));
        // All links in the merged response share one class id.
        assertEquals(1, XMLLinks.getXMLLinks(fromHead).getClassIds(null).length);

        // From the tail end the same link is found, with the head document as its Head property.
        WcmXMLProperties fromTail = WcmXMLProperties.getXMLProperties(WcmXMLUtil.getDocumentFromString(tail.getTailLinksXML(props)));
        assertEquals(link.getId(), fromTail.getElementText("/wcm:response/wcm:objectset/wcm:link/wcm:id"));
        assertEquals(head.getId(), fromTail.getPropertyValueIdByName("Head"));
        // The tail document is the head of no link, so its head links count 0.
        assertEquals("0", new WcmDocumentImpl(WcmXMLUtil.getDocumentFromString(tail.getHeadLinksXML(props)))
                .getElementText("/wcm:response/wcm:objectset/wcm:count"));
    }

    @Test
    public void documentTakesTheClassItIsChangedTo() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        Document document = addDocument(os, os.getRootFolder(), unique("Reclassed"), null);
        String documentClassId = document.getClassId();
        // The new class is given along with a new title, both of which show up when the document
        // is read again.
        document.changeClass("RecordInfo", titled("Reclassed record"), null);
        Document reread = (Document) os.getObject(BaseObject.TYPE_DOCUMENT, document.getId());
        // Class ids are compared ignoring case, as other id comparisons here do.
        assertFalse(documentClassId.equalsIgnoreCase(reread.getClassId()));
        assertEquals("Reclassed record", reread.getPropertyStringValue("DocumentTitle"));
    }

    /** A stored search's content: all documents of Object Store One. */
    private static final String STORED_SEARCH = "<?xml version=\"1.0\"?><storedsearch xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">"
            + "<version dtd=\"3.0\" searchobject=\"3\"/><searchspec versionselection=\"releasedversion\"><searchtype><search/></searchtype>"
            + "<objectstores mergeoption=\"union\"><objectstore id=\"OS1\" name=\"Object Store One\"/></objectstores><searchcriteria>"
            + "<searchclauses><searchclause><select><selectpropall/></select><from><class symname=\"document\"/></from></searchclause>"
            + "</searchclauses></searchcriteria><options maxrecords=\"100\"/></searchspec></storedsearch>";

    /** A stored search whose content stream hands its bytes over in two reads is stored whole. */
    @Test
    public void storedSearchContentReadInTwoPiecesIsStoredWhole() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        String xml = STORED_SEARCH;
        byte[] bytes = xml.getBytes("UTF-8");
        Document search = (Document) os.createObject("StoredSearch", titled(unique("Saved search")), null);
        // SequenceInputStream reads from one stream at a time, so the first read yields at most
        // the first two bytes and the rest comes in later reads.
        search.setContent(new TransportInputStream(new java.io.SequenceInputStream(new ByteArrayInputStream(bytes, 0, 2),
                new ByteArrayInputStream(bytes, 2, bytes.length - 2))), false, false);
        search.checkin(false, true);
        // The read-back decodes with the default charset, so the stored bytes must be the XML
        // itself with nothing lost between the two pieces.
        assertEquals(xml, read(((Document) os.getObject(BaseObject.TYPE_DOCUMENT, search.getId())).getContent()));
    }

    @Test
    public void storedSearchContentInBigEndianUtf16WithoutMarkIsStored() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        String xml = STORED_SEARCH;
        Document search = (Document) os.createObject("StoredSearch", titled(unique("Saved search")), null);
        // The bytes are UTF-16BE with no byte order mark; the assertion below decodes with the
        // default charset, so it holds only if the XML is handed back in that charset.
        search.setContent(new TransportInputStream(new ByteArrayInputStream(xml.getBytes("UTF-16BE"))), false, false);
        search.checkin(false, true);
        assertEquals(xml, read(((Document) os.getObject(BaseObject.TYPE_DOCUMENT, search.getId())).getContent()));
    }

    /** A publish template's content over several lines is stored with its line breaks. */
    @Test
    public void publishTemplateContentOverSeveralLinesKeepsItsLineBreaks() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        // The text holds line breaks both between elements and inside the description.
        String xml = "<?xml version=\"1.0\"?>\n<publishtemplatecontent>\n<description>First line\nsecond line</description>\n</publishtemplatecontent>";
        Document template = (Document) os.createObject("PublishTemplate", titled(unique("Template")), null);
        template.setContent(new TransportInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))), false, false);
        template.checkin(false, true);
        assertEquals(xml, read(((Document) os.getObject(BaseObject.TYPE_DOCUMENT, template.getId())).getContent()));
    }

    @Test
    public void aKeywordRemovedThroughAListIteratorIsSaved() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        Properties properties = titled(unique("Memo"));
        Property subject = ObjectFactory.getProperty("Subject");
        subject.setValue("Plans");
        properties.add(subject);
        Values keywords = ObjectFactory.getValues();
        // Keywords is a multi-valued property built from two Value objects, alpha then beta.
        for (String word : new String[] { "alpha", "beta" }) {
            Value keyword = ObjectFactory.getValue();
            keyword.setValue(word);
            keywords.add(keyword);
        }
        Property keywordsProperty = ObjectFactory.getProperty("Keywords");
        keywordsProperty.setValue(keywords);
        properties.add(keywordsProperty);
        Document memo = (Document) os.createObject("Memo", properties, null);

        Document fetched = (Document) os.getObject(BaseObject.TYPE_DOCUMENT, memo.getId());
        // Only Keywords is fetched; the list iterator removes the first value, alpha, from the
        // fetched property, and setProperties stores the changed list.
        Properties cached = fetched.getProperties(new String[] { "Keywords" });
        java.util.ListIterator it = ((Property) cached.get(0)).getValuesValue().listIterator();
        it.next();
        it.remove();
        fetched.setProperties(cached);

        Values saved = ((Document) os.getObject(BaseObject.TYPE_DOCUMENT, memo.getId())).getPropertyValuesValue("Keywords");
        assertEquals(1, saved.size());
        // Rereading from the store shows only beta left, so the removal through the iterator was
        // saved.
        assertEquals("beta", ((Value) saved.get(0)).getValue());
    }

    @Test
    public void userRealmXmlCountsTheRealmItLists() throws Exception {
        Session session = store("administrator", "admin123").getSession();
        WcmDocumentImpl realm = new WcmDocumentImpl(WcmXMLUtil.getDocumentFromString(
                ObjectFactory.getEntireNetwork(session).getUserRealmXML()));
        // The realm XML counts one realm.
        assertEquals("1", realm.getElementText("/wcm:response/wcm:objectset/wcm:count"));
    }

    @Test
    public void aReleasedLockTokenNeitherUnlocksNorRenews() throws Exception {
        ObjectStore os = store("administrator", "admin123");
        Document document = addDocument(os, os.getRootFolder(), unique("Locked"), null);
        // lock(60) returns the token that unlock and extendLock take; once unlocked, both calls
        // with that token raise RemoteServerException.
        String token = document.lock(60);
        document.unlock(token);
        try {
            document.unlock(token);
            fail("unlock with the token of a released lock");
        } catch (RemoteServerException expected) {
        }
        try {
            document.extendLock(token, 60);
            fail("renewal with the token of a released lock");
        } catch (RemoteServerException expected) {
        }
    }
}
