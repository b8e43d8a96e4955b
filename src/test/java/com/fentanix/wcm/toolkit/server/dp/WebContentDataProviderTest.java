/*
 * Drives the web content data provider the way the entry wizard does, then reads back what it
 * stored. Each test starts from a signed-in request to the wizard page, handled by a workplace
 * controller that has a search provider and a web content provider registered. It then builds the
 * Intranet site folders, files and checks in a layout, and adds pages through addPage. addPage
 * takes the approved layout and a new page, edits the page's single reference value and its
 * properties as XML, and hands the page back to the provider. The stored page is then fetched
 * through the provider, and the document through the object store, to check its layout, values and
 * version.
 */
package com.fentanix.wcm.toolkit.server.dp;

import static com.fentanix.wcm.toolkit.server.WebTestSupport.folder;
import static org.junit.Assert.*;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLayout;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpPage;
import com.fentanix.wcm.toolkit.server.util.webcontent.SpecialProperties;
import com.fentanix.wcm.toolkit.server.util.webcontent.WcmSessionData;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.ComponentReferenceContainer;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.w3c.dom.Node;

/** Web content pages made in a site through the web content data provider, as the entry wizard makes them. */
public class WebContentDataProviderTest
{
    /**
     * The web application is set up once for the whole class, not once for each test.
     */
    @ClassRule
    public static final TestRule webApp = WebTestSupport.webApp();

    /**
     * The class id that getNewPage is given for every page made here; it is passed through
     * unchanged.
     */
    private static final String DOCUMENT_CLASS = "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}";
    /**
     * Id of the single reference definition in LAYOUT, spliced into that definition's id
     * attribute.
     */
    private static final String HEADLINE = "{6B1D2C3E-0000-4000-8000-00000000A001}";
    /**
     * Holds exactly one text reference, Headline, which is editable, may be null, and defaults to
     * Welcome. The html element holds escaped markup that places the value at {{Headline}}.
     * addPage relies on there being exactly one reference value, and the second test relies on the
     * default showing through.
     */
    private static final String LAYOUT =
        "<layout>"
        + "<referencedefinition id='" + HEADLINE + "' name='Headline' datatype='text' editenable='1' allownullvalue='1'>"
        + "<default>Welcome</default></referencedefinition>"
        + "<html>&lt;h1&gt;{{Headline}}&lt;/h1&gt;</html>"
        + "</layout>";

    /**
     * JUnit makes a new instance for each test method, so each test gets its own Browser.
     */
    private final WebTestSupport.Browser browser = new WebTestSupport.Browser();
    private WebContentDataProvider wcdp;
    private ObjectStore os;
    private String siteId;

    /** A page with the web content data provider, for a user signed in where web content is installed; and the site Intranet. */
    @Before
    public void openPage() throws Exception
    {
        // configurePage signs author in on this GET of the entry wizard page and returns the
        // page's controller.
        WebTestSupport.Request r = browser.request("GET", "/wizards/WebContentEntryRunTime.jsp", null);
        WcmWorkplaceController controller = WebTestSupport.configurePage(r, "author", "author123");
        // The web content session data is set up for the same user and with the controller's data
        // store before the event is handled.
        WcmSessionData.configureWcmSessionData("author", "author123", new WcmRequestMap(), null, null, null,
                "http://localhost:8080/Workplace", true, true, controller.getDataStore());
        // Both providers are added to the controller and registered under a module name. Only the
        // web content provider is kept, in wcdp, for the tests.
        WcmSearchDataProvider sdp = new WcmSearchDataProvider();
        controller.addDataProvider(sdp);
        controller.registerModule(sdp, "searchDataProvider");
        wcdp = new WebContentDataProvider();
        controller.addDataProvider(wcdp);
        controller.registerModule(wcdp, "webContentDataProvider");
        // A false return from handleEvent fails the setup before any test body runs.
        assertTrue(controller.handleEvent(WebTestSupport.context(), r.request, r.response));
        os = WebTestSupport.objectStore(controller);
        // The site tree is made again in each setup. The tests pass the site folder's id to the
        // provider as siteId.
        siteId = site("Intranet").getId();
    }

    /** A site with its site, resource, layout and category folders; returns the site folder. */
    private Folder site(String name)
    {
        // Only the site folder is returned. layout() and addPage look up the Layouts and Site
        // subfolders again by path.
        Folder site = folder(os, "/Sites/" + name);
        folder(os, "/Sites/" + name + "/Site");
        folder(os, "/Sites/" + name + "/Resources");
        folder(os, "/Sites/" + name + "/Categories");
        folder(os, "/Sites/" + name + "/Layouts");
        return site;
    }

    /** An approved (released) layout in the site's layout folder. */
    private String layout(String site, String title, String xml) throws Exception
    {
        // The layout document gets the XML as text/xml content, is filed in the site's Layouts
        // folder and is then checked in. getApprovedLayout later looks it up by the id returned
        // here.
        Document doc = (Document) os.createObject("Document", WebTestSupport.titled(title), null);
        TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        content.setMimeType("text/xml");
        doc.setContent(content, false, false);
        doc.file(folder(os, "/Sites/" + site + "/Layouts"), true);
        doc.checkin(false, false);
        return doc.getId();
    }

    /**
     * Adds a page with the layout, as the web content entry wizard does: the headline value is given
     * (as the page's own value, or left as the layout's) and the page made a major or minor version.
     */
    private String addPage(String siteId, String layoutId, String headline, boolean ownValue, boolean major) throws Exception
    {
        // The page is given the layout before its reference values are read, because the values
        // come from the layout's reference definitions. With LAYOUT there is exactly one, as the
        // size check below requires.
        DpLayout dpLayout = wcdp.getApprovedLayout("OS1", siteId, layoutId, false);
        DpPage page = wcdp.getNewPage("OS1", DOCUMENT_CLASS);
        page.setLayout(dpLayout);
        org.w3c.dom.Document values = page.getReferenceValuesXML(false);
        // The path is relative to the document element and selects every referencevalue under
        // objectset.
        ArrayList valueNodes = XMLNodeUtil.getSelectNodeList(values.getDocumentElement(), "objectset/referencevalue");
        assertEquals(1, valueNodes.size());
        Node value = (Node) valueNodes.get(0);
        // islayoutvalue is set to 0 when the value is the page's own and to 1 when it is the
        // layout's. With ownValue false, the text written here is expected not to be stored, as
        // the second test checks.
        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(value, "value"), headline);
        XMLNodeUtil.setNodeText(XMLNodeUtil.getChildNode(value, "islayoutvalue"), ownValue ? "0" : "1");
        // The edited DOM is handed back to the page so that the page takes the new value.
        page.setReferenceValuesXML(values);
        // The properties as the entry wizard hands them over: the title, and whether the page is made a major version.
        org.w3c.dom.Document props = page.getPropertiesXML(false);
        WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(props);
        // The title is the headline followed by " page", for example "Quarterly results page".
        xmlProperties.setPropertyElement(null, "DocumentTitle", headline + " page", "8", false, null);
        // "1" asks for a major version and "0" for a minor one. The second test reads
        // MajorVersionNumber back as 1 and as 0.
        xmlProperties.setPropertyElement(null, SpecialProperties.CREATEASMAJOR, major ? "1" : "0", "2", false, null);
        page.setPropertiesXML(props);
        // The page is added under the site's Site folder. The returned string is the id the tests
        // pass to getPage and to os.getObject.
        return wcdp.addPage(page, "OS1", siteId, folder(os, "/Sites/Intranet/Site").getId());
    }

    @Test
    public void pageCreatedInSiteKeepsLayoutAndReferenceValues() throws Exception
    {
        String layoutId = layout("Intranet", "News layout", LAYOUT);
        String id = addPage(siteId, layoutId, "Quarterly results", true, true);

        // Reads the page back by its id within the site. The cast to ComponentReferenceContainer
        // gives access to its layout, whose id must be the layout just filed.
        DpPage stored = wcdp.getPage("OS1", siteId, id, true);
        assertEquals(layoutId, ((ComponentReferenceContainer) stored).getLayout().getId());
        // The reference values are serialized and searched as text, so the check only asks that
        // the headline appears somewhere in them.
        String xml = WcmXMLUtil.saveToString(stored.getReferenceValuesXML(true));
        assertTrue(xml, xml.contains("Quarterly results"));
    }

    @Test
    public void onlyThePagesOwnValuesAreStoredAndTheVersionFollowsTheMajorFlag() throws Exception
    {
        String layoutId = layout("Intranet", "Notice layout", LAYOUT);

        // The value is marked as the layout's and the page is made a minor version. The text
        // "Ignored" must therefore not be stored, and the layout's default shows in its place.
        String layoutValued = addPage(siteId, layoutId, "Ignored", false, false);
        // Here getPage is called with a null site id, unlike the first test.
        String xml = WcmXMLUtil.saveToString(wcdp.getPage("OS1", null, layoutValued, true).getReferenceValuesXML(true));
        assertFalse(xml, xml.contains("Ignored"));
        assertTrue("the layout's value shows through", xml.contains("Welcome"));
        Document minor = (Document) os.getObject(1, layoutValued);
        // A page added with the major flag off carries major version number 0.
        assertEquals(0, minor.getPropertyIntValue("MajorVersionNumber"));

        // The same layout is used again, this time with the page's own value and the major flag
        // on.
        String own = addPage(siteId, layoutId, "Opening hours", true, true);
        DpPage found = wcdp.getPage("OS1", null, own, true);
        assertTrue(WcmXMLUtil.saveToString(found.getReferenceValuesXML(true)).contains("Opening hours"));
        // With the major flag on, the major version number is 1.
        assertEquals(1, ((Document) os.getObject(1, own)).getPropertyIntValue("MajorVersionNumber"));
    }
}
