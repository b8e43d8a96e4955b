/*
 * Calls the form template servlet directly on a signed-in request and checks the redirect URL it
 * sets. One test opens a template with no policy and expects mode=nopolicy. It then adds a policy
 * that points at the template and expects the policy's object store and id in the URL. The other
 * test makes a newer version of the policy and expects the URL to keep the id of the version
 * policy() returned. Each test calls signIn first, because add and policy use the object store
 * that signIn sets.
 */
package com.fentanix.wcm.toolkit.server.servlet;

import static org.junit.Assert.*;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.server.util.form.FormTemplate;

import java.io.ByteArrayInputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** Opening a form template from its link: the servlet picks the form policy and sends the browser to the form page. */
public class GetFormTemplateServletTest
{
    @ClassRule
    public static final TestRule webApp = WebTestSupport.webApp();

    private final WebTestSupport.Browser browser = new WebTestSupport.Browser();
    private ObjectStore os;

    private void signIn() throws Exception
    {
        // os comes from the controller of a signed-in page. It is replaced on every signIn call.
        WebTestSupport.Request r = browser.request("GET", "/Browse.jsp", null);
        os = WebTestSupport.objectStore(WebTestSupport.configurePage(r, "author", "author123"));
    }

    private Document add(String className, String title, String mimeType, Property extra) throws Exception
    {
        // The same "<formtemplate/>" content is given whatever the class. The document is checked
        // in and fetched again by id, so the caller gets the stored object.
        Properties props = WebTestSupport.titled(title);
        if (extra != null)
            props.add(extra);
        Document doc = (Document) os.createObject(className, props, null);
        TransportInputStream content = new TransportInputStream(new ByteArrayInputStream("<formtemplate/>".getBytes("UTF-8")));
        content.setMimeType(mimeType);
        doc.setContent(content, false, false);
        doc.checkin(false, false);
        return (Document) os.getObject(1, doc.getId());
    }

    private Document policy(Document template) throws Exception
    {
        // FormType is set when the policy is created. FormTemplate is set afterwards with
        // setProperties, pointing the policy at the template document.
        Property formType = ObjectFactory.getProperty("FormType");
        formType.setValue("Document");
        Document policy = add("FormPolicy", "Claim policy", "application/x-filenet-documentpolicy", formType);
        Properties props = ObjectFactory.getProperties();
        Property formTemplate = ObjectFactory.getProperty("FormTemplate");
        formTemplate.setValue(template);
        props.add(formTemplate);
        policy.setProperties(props);
        return policy;
    }

    private String open(String id) throws Exception
    {
        // A new servlet is made and initialized for each call before doGet runs.
        GetFormTemplateServlet servlet = new GetFormTemplateServlet();
        servlet.init(WebTestSupport.servletConfig("GetFormTemplateServlet"));
        WebTestSupport.Request r = browser.request("GET", "/getForm", "objectStoreName=OS1&id=" + id);
        servlet.doGet(r.request, r.response);
        // The servlet must redirect. If it writes a page instead, that output becomes the
        // assertion message.
        assertNotNull(r.output(), r.redirect);
        return r.redirect;
    }

    @Test
    public void templateOpensTheFormPageWithItsPolicy() throws Exception
    {
        signIn();
        Document template = add("FormTemplate", "Expense Claim", FormTemplate.MIME_TYPE, null);
        assertEquals(WebTestSupport.BASE_URL + "/properties/DocumentForm.jsp?objectStoreName=OS1&id=" + template.getId() + "&mode=nopolicy",
                open(template.getId()));

        Document policy = policy(template);
        String url = open(template.getId());
        // Only the prefix and the ending are checked, so the policy object store value between
        // them is left open.
        assertTrue(url, url.startsWith(WebTestSupport.BASE_URL + "/properties/DocumentForm.jsp?objectStoreName=OS1&id=" + template.getId() + "&policyObjectStoreName="));
        assertTrue(url, url.endsWith("&policyId=" + policy.getId()));
    }

    @Test
    public void releasedVersionOfThePolicyIsTakenOverANewerMinorOne() throws Exception
    {
        signIn();
        Document template = add("FormTemplate", "Leave Request", FormTemplate.MIME_TYPE, null);
        Document released = policy(template);
        // This makes a newer version of the policy. The redirect must still carry the id of the
        // version that policy() returned.
        released.checkout().checkin(false, true);
        String url = open(template.getId());
        assertTrue(url, url.endsWith("&policyId=" + released.getId()));
    }
}
