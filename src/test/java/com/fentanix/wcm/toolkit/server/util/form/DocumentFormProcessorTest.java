/*
 * Renders the document form page through a workplace controller, with an authoring data provider
 * and a document form module, and checks the HTML and the state left after a submit. add stores
 * templates, policies, entry templates and form data as documents with XML content. page builds a
 * GET or POST on the form page, signs in, registers the modules and renders the form when the
 * event is handled. A submit is a POST carrying the window id of the previous page's controller
 * and a Submit event for documentForm. After it, FormState.getGlobalInstance(adp) holds the
 * submitted data and the entry template's values.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import static org.junit.Assert.*;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.ui.info.form.DocumentFormModule;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;

import java.io.ByteArrayInputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The document form page: a form template kept in the repository, shown and filled in. */
public class DocumentFormProcessorTest
{
    @ClassRule
    public static final TestRule webApp = WebTestSupport.webApp();

    /**
     * A workpage with a required Text cell, employee, and a Number cell, amount, then a second
     * page with a remarks cell. The formdata presets the employee value. The tests find each cell
     * by its data-cell attribute and the preset by its value attribute.
     */
    private static final String TEMPLATE =
        "<formtemplate>"
        + "<workpage name='claim' displayname='Claim' width='12240' height='15840'>"
        + "<cell name='employee' displayname='Employee' datatype='Text' entrytype='Required'/>"
        + "<cell name='amount' displayname='Amount' datatype='Number'/>"
        + "</workpage>"
        + "<page name='notes' displayname='Notes'><cell name='remarks' displayname='Remarks' datatype='Text'/></page>"
        + "<formdata><cell name='employee'><value>Jane Roe</value></cell></formdata>"
        + "</formtemplate>";

    /**
     * Namespace of the policy and entry template XML built below.
     */
    private static final String NS = "http://fentanix.com/namespaces/wcm/apps/1.0";

    /**
     * The Browser is kept across page() calls within a test. controller and adp are replaced by
     * each call.
     */
    private WebTestSupport.Browser browser = new WebTestSupport.Browser();
    private WcmWorkplaceController controller;
    private WcmAuthoringDataProvider adp;

    /** A page of the document form, made as the page JSP makes it. */
    private WebTestSupport.Request page(String method, String query, String[] extra) throws Exception
    {
        WebTestSupport.Request r = browser.request(method, "/properties/DocumentForm.jsp", query);
        // extra holds name/value pairs, so i steps by 2 and the array must have an even length.
        for (int i = 0; extra != null && i < extra.length; i += 2)
            r.addParameter(extra[i], extra[i + 1]);
        // Each call signs in again and makes a new controller and provider. adp is kept because
        // FormState is read from it after a submit.
        controller = WebTestSupport.configurePage(r, "author", "author123");
        adp = new WcmAuthoringDataProvider();
        controller.addDataProvider(adp);
        controller.registerModule(adp, "authoringDataProvider");
        DocumentFormModule form = new DocumentFormModule();
        controller.registerModule(form, "documentForm");
        // The form is rendered only when handleEvent returns true. The writer is flushed in either
        // case, so output() holds whatever was written.
        if (controller.handleEvent(WebTestSupport.context(), r.request, r.response))
            form.render(r.response.getWriter());
        r.response.getWriter().flush();
        return r;
    }

    private String addTemplate(String title, String xml) throws Exception
    {
        // Every template added here is stored as FormTemplate.MIME_TYPE content.
        return add("FormTemplate", title, xml, FormTemplate.MIME_TYPE);
    }

    /** Adds a document with XML content to the repository, as its author. */
    private String add(String className, String title, String xml, String mimeType) throws Exception
    {
        // A separate signed-in request to the setup page supplies the object store the document is
        // created in.
        WebTestSupport.Request r = browser.request("GET", "/Setup.jsp", null);
        ObjectStore os = WebTestSupport.objectStore(WebTestSupport.configurePage(r, "author", "author123"));
        Document doc = (Document) os.createObject(className, WebTestSupport.titled(title), null);
        TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        content.setFilename(title + ".xml");
        content.setMimeType(mimeType);
        doc.setContent(content, true, false);
        // The returned id is what the page queries pass as id, policyId or dataId.
        return doc.getId();
    }

    @Test
    public void templateInRepositoryIsRenderedWithItsCells() throws Exception
    {
        String id = addTemplate("Expense Claim", TEMPLATE);
        // mode=nopolicy with no policy parameters, as the form template servlet redirects when no
        // policy exists.
        WebTestSupport.Request r = page("GET", "objectStoreName=OS1&id=" + id + "&mode=nopolicy", null);
        String html = r.output();
        assertTrue(html, html.contains("<title>Expense Claim</title>"));
        assertTrue(html, html.contains("data-cell=\"employee\""));
        assertTrue(html, html.contains("value=\"Jane Roe\""));
        assertTrue(html, html.contains("data-cell=\"amount\""));
        assertTrue(html, html.contains("data-cell=\"remarks\""));
        // Without a policy nothing can be saved.
        assertTrue(html, html.contains("value=\"Jane Roe\" readonly=\"readonly\""));
        assertTrue(html, html.contains("not associated with a form policy"));
        assertFalse(html, html.contains("name=\"save\""));
    }

    /** A document policy saving the form as data through an entry template, the employee cell mapped to the title. */
    private String addPolicy(String templateId, String entryTemplateId) throws Exception
    {
        // The policy names the template and the entry template by id in OS1. It maps the employee
        // field to DocumentTitle in both directions (inout).
        return add("FormPolicy", "Claim policy", "<objectpolicy xmlns='" + NS + "'><object>"
            + "<formtemplate><id>" + templateId + "</id><name>Expense Claim</name><objectstore><name>OS1</name></objectstore></formtemplate>"
            + "<entrytemplate><id>" + entryTemplateId + "</id><verserid>" + entryTemplateId + "</verserid><name>Claims</name>"
            + "<objectstore><name>OS1</name></objectstore></entrytemplate>"
            + "<entrymaps><entrymap><field><name>Employee</name><symname>employee</symname><type>Text</type><ismultivalue>0</ismultivalue></field>"
            + "<property><symname>DocumentTitle</symname><name>Document Title</name><datatype>8</datatype></property>"
            + "<direction>inout</direction></entrymap></entrymaps>"
            + "</object></objectpolicy>", DocumentPolicy.MIME_TYPE);
    }

    /** An entry template adding form data documents, asking the user for the folder. */
    private String addEntryTemplate() throws Exception
    {
        // DocumentTitle is required, defaults to New claim and is at most 64 long. Folder
        // selection and property entry are on; security is off.
        return add("EntryTemplate", "Claims", "<entrytemplate xmlns='" + NS + "'>"
            + "<objectstore><id>OS1</id><name>OS1</name></objectstore><type>document</type>"
            + "<classdesc><id>FormData</id><name>Form Data</name></classdesc>"
            + "<propdescs><propdesc><symname>DocumentTitle</symname><name>Document Title</name><datatype>8</datatype><cardinality>0</cardinality>"
            + "<propdef>New claim</propdef><isvalreq>1</isvalreq><isreadonly>0</isreadonly><ishidden>0</ishidden><maxlen>64</maxlen></propdesc></propdescs>"
            + "<instructions><instruction><name>selectfolder</name><value>1</value></instruction>"
            + "<instruction><name>setproperties</name><value>1</value></instruction>"
            + "<instruction><name>setsecurity</name><value>0</value></instruction></instructions>"
            + "</entrytemplate>", "application/x-filenet-documententrytemplate");
    }

    @Test
    public void submittedFormComesBackAsFormDataForTheEntryTemplate() throws Exception
    {
        String templateId = addTemplate("Expense Claim", TEMPLATE);
        String policyId = addPolicy(templateId, addEntryTemplate());
        // With the policy, the mapped employee cell shows DocumentTitle's default, and a save
        // control appears.
        String html = page("GET", "objectStoreName=OS1&id=" + templateId + "&policyObjectStoreName=OS1&policyId=" + policyId, null).output();
        assertTrue(html, html.contains("value=\"New claim\""));
        assertTrue(html, html.contains("name=\"save\""));

        String data = "<formdata><cell name='employee'><value>John Doe</value></cell><cell name='amount'><value>125.5</value></cell></formdata>";
        // windowId is read from the GET's controller before page() replaces it. params carries
        // data= followed by the URL-encoded formdata.
        page("POST", null, new String[] { "windowId", controller.getWindowId(), "eventTarget", "documentForm", "eventName", "Submit",
                "params", "data=" + java.net.URLEncoder.encode(data, "UTF-8") });

        FormState state = FormState.getGlobalInstance(adp);
        com.fentanix.forms.api.datamodel.Data submitted = state.getFormData().getData();
        // The submitted cells come back parsed, so the amount is the number 125.5.
        assertEquals("John Doe", submitted.getCells().find("employee").getValue().toString());
        assertEquals(125.5, submitted.getCells().find("amount").getValue().asNumber(), 0);
        // Through the inout map, the submitted employee value becomes the entry template's
        // DocumentTitle.
        assertEquals("John Doe", state.getEntryTemplate().getPropDescValue("DocumentTitle")[0]);
    }

    /**
     * Builds one entrymap with the field's name and symname both set to field.
     */
    private static String map(String field, String fieldType, String property, String dataType, String direction)
    {
        return "<entrymap><field><name>" + field + "</name><symname>" + field + "</symname><type>" + fieldType + "</type><ismultivalue>0</ismultivalue></field>"
            + "<property><symname>" + property + "</symname><name>" + property + "</name><datatype>" + dataType + "</datatype></property>"
            + "<direction>" + direction + "</direction></entrymap>";
    }

    /**
     * Builds one single-valued propdesc that is not required and not hidden, with value as its
     * default and read-only as given.
     */
    private static String propdesc(String symname, String dataType, String value, boolean readOnly)
    {
        return "<propdesc><symname>" + symname + "</symname><name>" + symname + "</name><datatype>" + dataType + "</datatype><cardinality>0</cardinality>"
            + "<propdef>" + value + "</propdef><isvalreq>0</isvalreq><isreadonly>" + (readOnly ? "1" : "0") + "</isreadonly><ishidden>0</ishidden></propdesc>";
    }

    @Test
    public void entryTemplateValuesMapToCellsAndBackByDirectionAndType() throws Exception
    {
        // Five cells of Text, Number and Boolean types, with one page that gives the size.
        String template = "<formtemplate><workpage name='claim' displayname='Claim'>"
            + "<cell name='employee' datatype='Text'/><cell name='amount' datatype='Number'/><cell name='approved' datatype='Boolean'/>"
            + "<cell name='office' datatype='Text'/><cell name='code' datatype='Text'/>"
            + "</workpage><page name='p1' width='12240' height='15840'/></formtemplate>";
        String templateId = addTemplate("Mapped claim", template);
        // The defaults are Amount 10, Approved 1, Office Berlin (read-only) and Code X1.
        String entryTemplateId = add("EntryTemplate", "Mapped claims", "<entrytemplate xmlns='" + NS + "'>"
            + "<objectstore><id>OS1</id><name>OS1</name></objectstore><type>document</type><classdesc><id>FormData</id><name>Form Data</name></classdesc>"
            + "<propdescs>" + propdesc("DocumentTitle", "8", "New claim", false) + propdesc("Amount", "6", "10", false)
            + propdesc("Approved", "2", "1", false) + propdesc("Office", "8", "Berlin", true) + propdesc("Code", "8", "X1", false) + "</propdescs>"
            + "<instructions><instruction><name>selectfolder</name><value>1</value></instruction>"
            + "<instruction><name>setproperties</name><value>1</value></instruction><instruction><name>setsecurity</name><value>0</value></instruction></instructions>"
            + "</entrytemplate>", "application/x-filenet-documententrytemplate");
        // employee, amount and code are mapped inout, approved is mapped out, and office is mapped
        // in.
        String policyId = add("FormPolicy", "Mapped policy", "<objectpolicy xmlns='" + NS + "'><object>"
            + "<formtemplate><id>" + templateId + "</id><name>Mapped claim</name><objectstore><name>OS1</name></objectstore></formtemplate>"
            + "<entrytemplate><id>" + entryTemplateId + "</id><verserid>" + entryTemplateId + "</verserid><name>Mapped claims</name><objectstore><name>OS1</name></objectstore></entrytemplate>"
            + "<entrymaps>" + map("employee", "Text", "DocumentTitle", "8", "inout") + map("amount", "Number", "Amount", "6", "inout")
            + map("approved", "Boolean", "Approved", "2", "out") + map("office", "Text", "Office", "8", "in") + map("code", "Text", "Code", "8", "inout")
            + "</entrymaps></object></objectpolicy>", DocumentPolicy.MIME_TYPE);

        String html = page("GET", "objectStoreName=OS1&id=" + templateId + "&policyObjectStoreName=OS1&policyId=" + policyId, null).output();
        // The amount cell takes the Amount default, 10, through its inout map.
        assertTrue(html, html.contains("data-cell=\"amount\" data-type=\"Number\" size=\"20\" value=\"10\"/>"));
        // approved is mapped out only, so its default of 1 does not tick the box, and no checkbox
        // on the page is checked.
        assertFalse("an out map fills no cell", html.contains("checked=\"checked\""));
        // The Office property is read-only, so the office cell carries readonly.
        assertTrue("a read-only property is shown read-only", html.contains("data-cell=\"office\" data-type=\"Text\" size=\"20\" value=\"Berlin\" readonly=\"readonly\"/>"));

        // The submitted values are amount 125.5, approved true, office Paris, and an empty code
        // cell.
        String data = "<formdata><cell name='employee'><value>John Doe</value></cell><cell name='amount'><value>125.5</value></cell>"
            + "<cell name='approved'><value>true</value></cell><cell name='office'><value>Paris</value></cell><cell name='code'/></formdata>";
        page("POST", null, new String[] { "windowId", controller.getWindowId(), "eventTarget", "documentForm", "eventName", "Submit",
                "params", "data=" + java.net.URLEncoder.encode(data, "UTF-8") });
        com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate et = FormState.getGlobalInstance(adp).getEntryTemplate();
        // Amount comes back as "125", and the submitted true comes back as "1".
        assertEquals("125", et.getPropDescValue("Amount")[0]);
        assertEquals("1", et.getPropDescValue("Approved")[0]);
        // office is mapped in, so the submitted Paris does not replace the Berlin default.
        assertEquals("an in map is not saved", "Berlin", et.getPropDescValue("Office")[0]);
    }

    @Test
    public void templateInTestModeIsEditableButNotSaved() throws Exception
    {
        String id = addTemplate("Travel Claim", TEMPLATE);
        // In test mode the preset value has no readonly attribute after it, the test-mode notice
        // is shown, and there is no save control.
        String html = page("GET", "objectStoreName=OS1&id=" + id + "&mode=test", null).output();
        assertTrue(html, html.contains("value=\"Jane Roe\"/>"));
        assertTrue(html, html.contains("running in test mode"));
        assertFalse(html, html.contains("name=\"save\""));
    }

    @Test
    public void formDataOfAPolicyWithoutEntryTemplateOpensWithItsValues() throws Exception
    {
        String templateId = addTemplate("Leave Claim", TEMPLATE);
        // The policy names only the template, with no entry template and no maps.
        String policyId = add("FormPolicy", "Leave policy", "<objectpolicy xmlns='" + NS + "'><object>"
            + "<formtemplate><id>" + templateId + "</id><name>Leave Claim</name><objectstore><name>OS1</name></objectstore></formtemplate>"
            + "</object></objectpolicy>", DocumentPolicy.MIME_TYPE);
        // Passed below as dataId, so the page opens with this document's employee value instead of
        // the template's preset.
        String dataId = add("FormData", "Leave of John", "<formdata><cell name='employee'><value>John Doe</value></cell></formdata>",
            "application/x-filenet-formdata");
        String html = page("GET", "objectStoreName=OS1&id=" + templateId + "&policyObjectStoreName=OS1&policyId=" + policyId
            + "&dataObjectStoreName=OS1&dataId=" + dataId, null).output();
        assertTrue(html, html.contains("value=\"John Doe\""));
    }
}
