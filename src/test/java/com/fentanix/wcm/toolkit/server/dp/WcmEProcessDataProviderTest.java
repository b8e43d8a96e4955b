/*
 * Drives the workflow pages end to end without a servlet container. A Browser holds one fake
 * servlet session, and each page call builds a PageController and a fresh WcmEProcessDataProvider
 * for a fake request in that session, handles it and returns the provider. Class setup signs in
 * the administrator and transfers the Sequence workflow whose version every launch uses. Tests
 * launch workflows on the launch page, find them by subject in the tasks page inbox, open and
 * complete them on the step page, and check fields of the queue, roster and history XML. The
 * servlet objects are dynamic proxies made by Fake, and class teardown clears WcmController's
 * one-time setup flag by reflection.
 */
package com.fentanix.wcm.toolkit.server.dp;

import static org.junit.Assert.*;

import com.fentanix.wcm.toolkit.server.base.WcmConfigurationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowFactory;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowGenerator;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;

import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkflowDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WcmEProcessDataProviderTest
{
    /**
     * Servlet paths given to the fake requests; the pages themselves are not rendered.
     */
    static final String LAUNCH_PAGE = "/eprocess/launchprocs/html/ootb/WcmLaunch.jsp";
    static final String STEP_PAGE = "/eprocess/stepprocs/html/ootb/WcmStep.jsp";
    static final String TASKS_PAGE = "/Tasks.jsp";

    /** The launcher, signed in once; the version of the Sequence workflow transferred for the tests. */
    static Browser admin;
    /**
     * Set once in transferWorkflow; every launch and doCreateWorkflow call in the tests relies on
     * it.
     */
    static String version;

    @BeforeClass
    public static void transferWorkflow() throws Exception
    {
        admin = signedIn("administrator", "admin123");
        // The transfer needs a signed-in session, so the launch page is opened as administrator
        // first.
        version = transferSequenceWorkflow(admin.page(LAUNCH_PAGE));
    }

    /** The controllers' one-time setup ran with this test's controller; let the web app's controller run its own. */
    @AfterClass
    public static void forgetStaticSetup() throws Exception
    {
        // The field is static, so it is set with a null target after making it accessible.
        Field f = WcmController.class.getDeclaredField("staticsInitialized");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    /** The workflow: launched on the launch page, in the reviewer's inbox, approved on the step page, ended. */
    @Test
    public void launchedWorkflowReachesTheReviewersInboxAndEndsWhenApproved() throws Exception
    {
        // launch returns the workflow number, which is then looked up among the roster's workflow
        // numbers.
        String workflowNumber = launch("Review the plan", "author");
        assertTrue(activeWorkflows().contains(workflowNumber));

        Browser author = signedIn("author", "author123");
        // The task is found in the author's inbox by subject and opened on the step page by its
        // wob number.
        WcmEProcessDataProvider step = openStep(author, wobNum(inboxElement(author, "Review the plan")));
        assertEquals("Reviewers", step.getStepElementAttribute((Document)step.getStepElement(false), "StepName"));
        complete(step, "Approved", null);

        // After approval the task is gone from the inbox and the workflow from the launcher's
        // roster.
        assertNull(inboxElement(author, "Review the plan"));
        assertFalse(activeWorkflows().contains(workflowNumber));
    }

    /** The route the generator writes for the second response sends the work back to the editor, with the reviewer's say. */
    @Test
    public void rejectedWorkGoesBackToTheOriginatorWithTheReviewersComment() throws Exception
    {
        launch("Rework the budget", "author");
        Browser author = signedIn("author", "author123");
        complete(openStep(author, wobNum(inboxElement(author, "Rework the budget"))), "Rejected", "Figures missing");
        assertNull(inboxElement(author, "Rework the budget"));

        // The rejected work lands in the launcher's inbox, that is the administrator's, at the
        // Editor step.
        Element back = inboxElement(admin, "Rework the budget");
        assertEquals("Editor", back.getAttribute("StepName"));
        Document history = (Document)openStep(admin, wobNum(back)).getStepHistory("Inbox", wobNum(back), "[ALL]", true);
        NodeList steps = history.getElementsByTagNameNS("*", "ParticipantHistory");
        Element reviewers = null;
        // Keeps the last Reviewers entry in the history; if there is none, reviewers stays null
        // and the getAttribute call below fails the test.
        for (int i = 0; i < steps.getLength(); i++)
            if (((Element)steps.item(i)).getAttribute("StepName").equals("Reviewers"))
                reviewers = (Element)steps.item(i);
        assertEquals("Rejected", reviewers.getAttribute("Response"));
        assertEquals("Figures missing", reviewers.getAttribute("Comments"));
    }

    /** A step needing a response is not dispatched without one; a processed task cannot be opened again. */
    @Test
    public void stepPageRefusesDispatchWithoutResponseAndProcessedTasks() throws Exception
    {
        launch("Check the figures", "author");
        Browser author = signedIn("author", "author123");
        String wob = wobNum(inboxElement(author, "Check the figures"));
        WcmEProcessDataProvider step = openStep(author, wob);
        try
        {
            // A null response reaches setSelectedResponseTranslated unchanged; the dispatch then
            // fails with ResponseNotSet wrapping the engine's VWException.
            complete(step, null, null);
            fail("dispatched without a response");
        }
        catch (WcmException e)
        {
            assertEquals("toolkit.WcmEProcessDataProvider.ResponseNotSet", e.getKey());
            assertTrue(e.getTargetException() instanceof VWException);
        }
        // The refused dispatch leaves the task in the inbox under the same wob number.
        assertEquals(wob, wobNum(inboxElement(author, "Check the figures")));

        complete(openStep(author, wob), "Approved", null);
        try
        {
            // Reopening a wob number that has already been dispatched fails with
            // UnableStepElement.
            openStep(author, wob);
            fail("opened a processed task");
        }
        catch (WcmException e)
        {
            assertEquals("toolkit.WcmEProcessDataProvider.UnableStepElement", e.getKey());
        }
    }

    /** The launch page asks for its workflow on every request: the same one comes back with the user's edits. */
    @Test
    public void launchPageKeepsItsWorkflowUntilTheSubjectChanges() throws Exception
    {
        // Each admin.page call builds a new provider, so an equal WobNum below shows that the
        // workflow outlives the provider that created it.
        Document first = (Document)admin.page(LAUNCH_PAGE).doCreateWorkflow(version, "Plan A", null);
        WcmEProcessDataProvider dp = admin.page(LAUNCH_PAGE);
        dp.addWorkflowGroupValues(first, "WorkflowGroup1", new ParticipantRef[] { participant("author") });

        Document again = (Document)admin.page(LAUNCH_PAGE).doCreateWorkflow(version, "Plan A", null);
        assertEquals(dp.getStepElementAttribute(first, "WobNum"), dp.getStepElementAttribute(again, "WobNum"));
        // The group value added through the earlier provider is still there.
        assertEquals("author", dp.getParameterValues(again, "WorkflowGroup1")[0]);

        // A different subject yields a different workflow, with a different WobNum.
        Document other = (Document)admin.page(LAUNCH_PAGE).doCreateWorkflow(version, "Plan B", null);
        assertFalse(dp.getStepElementAttribute(first, "WobNum").equals(dp.getStepElementAttribute(other, "WobNum")));
    }

    /** A workflow launched on a document carries it as main attachment; a malformed attachment id is refused. */
    @Test
    public void launchOnADocumentAttachesIt() throws Exception
    {
        WcmEProcessDataProvider dp = admin.page(LAUNCH_PAGE);
        // The test asserts that this string gives the name "Plan|v2.doc", the library "OS1" and
        // the id "{0A0B0C0D}".
        Document doc = (Document)dp.doCreateWorkflow(version, "Plan with attachment", "Plan|v2.doc||3|3|OS1|{0A0B0C0D}");
        Element attachment = (Element)doc.getElementsByTagNameNS("*", "Attachment").item(0);
        assertEquals("Plan|v2.doc", attachment.getAttribute("Name"));
        assertEquals("OS1", attachment.getAttribute("Library"));
        assertEquals("{0A0B0C0D}", attachment.getAttribute("Id"));

        try
        {
            // A string with only four parts is refused with InvalidAttachmentId.
            dp.doCreateWorkflow(version, "Plan with attachment", "Plan|3|OS1|{0A0B0C0D}");
            fail("accepted a malformed attachment id");
        }
        catch (WcmException e)
        {
            assertEquals("toolkit.WcmEProcessDataProvider.InvalidAttachmentId", e.getKey());
        }
    }

    /** When the workflow engine refuses the sign-on, the page gets the engine's reason with its error. */
    @Test
    public void refusedWorkflowSignOnIsReportedWithItsCause() throws Exception
    {
        // signIn only stores the credentials, so an unknown connection point shows up at the first
        // workflow call, not at sign-in.
        Browser b = new Browser();
        b.connectionPoint = "localhost:32771/NoSuchPoint";
        b.signIn("author", "author123");
        try
        {
            b.page(TASKS_PAGE).getUserQueues(true);
            fail("signed on to an unknown connection point");
        }
        catch (WcmException e)
        {
            assertEquals("toolkit.WcmEProcessDataProvider.vwException", e.getKey());
            assertTrue(e.getTargetException() instanceof VWException);
        }
    }

    /** Tasks open with the step processors, also when the launch processors were listed first. */
    @Test
    public void stepProcessorsListedAfterTheLaunchProcessorsAreStepProcessors() throws Exception
    {
        WcmEProcessDataProvider dp = admin.page(TASKS_PAGE);
        // Launch processors are listed first on the same provider, so the step processor list must
        // not pick up their entries.
        dp.getLaunchProcessorInfo(false);
        NodeList steps = ((Document)dp.getStepProcessorInfo(false)).getElementsByTagNameNS("*", "StepProcessorInfo");
        assertTrue(steps.getLength() > 0);
        // No step processor name may contain "Launch".
        for (int i = 0; i < steps.getLength(); i++)
            assertFalse(((Element)steps.item(i)).getAttribute("Name").contains("Launch"));
    }

    /** The inbox filtered on step names before a longer name that starts with the task's step name lists the task. */
    @Test
    public void inboxFilteredOnStepNamesBeforeALongerNameListsTheShorterOne() throws Exception
    {
        launch("Sort the archive", "author");
        Browser author = signedIn("author", "author123");
        // Filter "<" on "Reviewers2": the task's step "Reviewers" is a prefix of "Reviewers2" and
        // sorts before it, so the task is listed.
        Document inbox = (Document)author.page(TASKS_PAGE).getQueueElements("Inbox", "User", null, null, null, 50,
            new String[] { "F_WobNum", "F_Subject" }, true, "Reviewers2", "<");
        NodeList elements = inbox.getElementsByTagNameNS("*", "QueueElement");
        boolean listed = false;
        for (int i = 0; i < elements.getLength(); i++)
            listed |= "Sort the archive".equals(field((Element)elements.item(i), "F_Subject"));
        assertTrue(listed);
    }

    // ------------------------------------------------------------------ the pages' calls

    /**
     * The launch page: the launch processor names no subject, so the user types one on the general
     * panel and picks the reviewer on the groups panel before launching.
     */
    static String launch(String subject, String reviewer) throws Exception
    {
        WcmEProcessDataProvider dp = admin.page(LAUNCH_PAGE);
        // The launch processor state key is set before the workflow is created on this provider.
        WcmStepElementState.setKey("_stepElemenetState.LaunchProcessor", dp);
        EProcessMultilingualUtil util = new EProcessMultilingualUtil(dp, Locale.US);
        // Created with an empty subject; the subject is set as a parameter in the next step.
        Document doc = (Document)util.doCreateWorkflowTranslated(version, "", null);
        util.setParameterValues(doc, "F_Subject", new String[] { subject });
        util.setStepElementGeneralInfoTranslated(2);
        dp.addWorkflowGroupValues(doc, "WorkflowGroup1", new ParticipantRef[] { participant(reviewer) });
        util.setStepElementParametersTranslated("participant");
        // The number is read from the step element before dispatch and returned so callers can
        // find the workflow in the roster.
        String workflowNumber = dp.getStepElementAttribute(doc, "WorkflowNumber");
        dp.doStepElementDispatch();
        dp.resetClassProperties(true);
        return workflowNumber;
    }

    /** The inbox of the tasks page: the queue element with the subject, or null. */
    static Element inboxElement(Browser b, String subject) throws Exception
    {
        WcmEProcessDataProvider dp = b.page(TASKS_PAGE);
        // At most 50 inbox elements, each with its wob number, lock flag and subject fields.
        Document inbox = (Document)new EProcessMultilingualUtil(dp, Locale.US).getQueueElementsTranslated(
            "Inbox", "User", 50, new String[] { "F_WobNum", "F_Locked", "F_Subject" }, true);
        NodeList elements = inbox.getElementsByTagNameNS("*", "QueueElement");
        // Returns the first element whose subject matches, so subjects must be unique among open
        // tasks; null when none matches.
        for (int i = 0; i < elements.getLength(); i++)
            if (subject.equals(field((Element)elements.item(i), "F_Subject")))
                return (Element)elements.item(i);
        return null;
    }

    /** The workflows the signed-in launcher sees running on the tasks page. */
    static List activeWorkflows() throws Exception
    {
        // Up to 100 roster elements of the workflows launched by the administrator.
        Document d = (Document)admin.page(TASKS_PAGE).getLaunchedWorkflows(100, true, false, true);
        List numbers = new ArrayList();
        NodeList elements = d.getElementsByTagNameNS("*", "RosterElement");
        for (int i = 0; i < elements.getLength(); i++)
            numbers.add(field((Element)elements.item(i), "F_WorkFlowNumber"));
        return numbers;
    }

    /** The step page opened from the inbox. */
    static WcmEProcessDataProvider openStep(Browser b, String wobNum) throws Exception
    {
        WcmEProcessDataProvider dp = b.page(STEP_PAGE);
        // The state key and the wobNum and queueName class properties are set before the step
        // element is fetched.
        WcmStepElementState.setKey("_stepElemenetState.StepProcessor", dp);
        dp.setClassProperty("wobNum", wobNum);
        dp.setClassProperty("queueName", "Inbox");
        new EProcessMultilingualUtil(dp, Locale.US).getStepElementTranslated("Inbox", wobNum, false);
        return dp;
    }

    /** Complete on the step page: response and comment given on the general panel, saved and dispatched. */
    static void complete(WcmEProcessDataProvider dp, String response, String comment) throws Exception
    {
        EProcessMultilingualUtil util = new EProcessMultilingualUtil(dp, Locale.US);
        // Works on the step element already loaded by openStep; the comment is set only when one
        // is given.
        Document doc = (Document)dp.getStepElement(false);
        if (comment != null)
            util.setParameterValues(doc, "F_Comment", new String[] { comment });
        util.setSelectedResponseTranslated(doc, response);
        util.setStepElementGeneralInfoTranslated(1);
        // Saved first, then dispatched, then the provider's class properties are reset, in the
        // same order as in launch.
        dp.doStepElementSave(false);
        dp.doStepElementDispatch();
        dp.resetClassProperties(true);
    }

    static ParticipantRef participant(String user)
    {
        // Distinguished name is "cn=" plus the user, for example "cn=author"; the display name is
        // the bare user name.
        ParticipantRef p = new ParticipantRef(user);
        p.distinguishedName = "cn=" + user;
        p.displayName = user;
        return p;
    }

    static String wobNum(Element queueElement)
    {
        return field(queueElement, "F_WobNum");
    }

    static String field(Element e, String name)
    {
        // Searches Field descendants in any namespace; returns the trimmed text of the first one
        // with a matching Name attribute, or null.
        NodeList fields = e.getElementsByTagNameNS("*", "Field");
        for (int i = 0; i < fields.getLength(); i++)
            if (((Element)fields.item(i)).getAttribute("Name").equals(name))
                return fields.item(i).getTextContent().trim();
        return null;
    }

    static Browser signedIn(String user, String password) throws Exception
    {
        Browser b = new Browser();
        b.signIn(user, password);
        return b;
    }

    /**
     * The Sequence template as the workflow wizard builds it (editor, then reviewers chosen at
     * launch), written out, read back and transferred under its document's canonical name.
     */
    static String transferSequenceWorkflow(WcmEProcessDataProvider dp) throws Exception
    {
        // Uses the workflow session of the credentials held for the provider's data store, so the
        // page must be signed in.
        VWSession s = WcmServerCredentials.getCurrent(dp.getDataStore()).getVWSession();
        WcmWorkflowTemplate t = WcmWorkflowFactory.createWorkflow(s, "Sequence", Locale.US);
        WcmWorkflowGenerator.createWorkflow(s, t);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The generated definition is written to bytes and read back, then transferred; the
        // transfer result gives the version that launches use.
        t.getWorkflowDefinition().write(out);
        VWWorkflowDefinition d = VWWorkflowDefinition.read(new ByteArrayInputStream(out.toByteArray()));
        return s.transfer(d, "3:3:OS1:{V}:{D}", false, false).getVersion();
    }

    // ------------------------------------------------------------------ the browser and the pages' controller

    /** One browser session: every page is a new request in the same servlet session of the web app. */
    static class Browser
    {
        /**
         * Relative to the working directory, so tests must run from the project root.
         */
        static final File WEBAPP = new File("src/main/webapp");

        /** The workflow engine connection point the site preferences name. */
        String connectionPoint = "localhost:32771/CP1";
        final ServletContext context = (ServletContext)new Fake("getContextPath", "/Workplace", "getMajorVersion", 3,
            "getMinorVersion", 1) {
            Object answer(String m, Object[] a) throws Exception
            {
                // The first argument is taken as a path under WEBAPP for the resource lookups
                // below.
                File f = new File(WEBAPP, (String)a[0]);
                if (m.equals("getResourcePaths"))
                {
                    Set paths = new TreeSet();
                    File[] files = f.listFiles();
                    // Lists the direct children, with a slash after directory names: under
                    // "/WEB-INF/", a directory lib gives "/WEB-INF/lib/"; a missing directory
                    // gives an empty set.
                    for (int i = 0; files != null && i < files.length; i++)
                        paths.add(a[0] + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
                    return paths;
                }
                if (m.equals("getResource"))
                    return f.exists() ? f.toURI().toURL() : null;
                if (m.equals("getResourceAsStream"))
                    return f.exists() ? new FileInputStream(f) : null;
                if (m.equals("getRealPath"))
                    return f.getAbsolutePath();
                // NONE hands the call back to Fake's default handling.
                return NONE;
            }
        }.as(ServletContext.class);
        /**
         * One session object serves every request of this browser, so attributes set at sign-in
         * stay available to later pages.
         */
        final HttpSession session = (HttpSession)new Fake("getId", "session1").as(HttpSession.class);
        final HttpServletResponse response = (HttpServletResponse)new Fake().as(HttpServletResponse.class);

        HttpServletRequest request(String path)
        {
            // getSession always returns the shared session, whatever argument is passed.
            return (HttpServletRequest)new Fake("getSession", session, "getServletPath", path, "getMethod", "GET",
                "getRequestURL", new StringBuffer("http://localhost:8080/Workplace" + path), "getRequestURI", "/Workplace" + path,
                "getContextPath", "/Workplace", "getScheme", "http", "getServerName", "localhost", "getServerPort", 8080,
                "getRemoteAddr", "127.0.0.1", "getLocale", Locale.US).as(HttpServletRequest.class);
        }

        /** The sign-in page: the controller's sign-in policy keeps the user's credentials in the session. */
        void signIn(String user, String password) throws Exception
        {
            PageController c = new PageController(connectionPoint);
            c.configurePage(context, request("/WcmSignIn.jsp"));
            // The credentials go through the controller's sign-in policy, which keeps them in the
            // session for later pages.
            c.getSignInPolicy().setCredentials(user, password, new WcmRequestMap());
        }

        /** A workflow page: its data provider registered as the pages do, then the request handled. */
        WcmEProcessDataProvider page(String path) throws Exception
        {
            HttpServletRequest request = request(path);
            PageController c = new PageController(connectionPoint);
            c.configurePage(context, request);
            WcmEProcessDataProvider dp = new WcmEProcessDataProvider();
            c.addDataProvider(dp);
            c.registerModule(dp, "eProcessDataProvider");
            // handleEvent returns false when the session holds no sign-in, which fails with
            // "signed in".
            assertTrue("signed in", c.handleEvent(context, request, response));
            return dp;
        }
    }

    /** The controller of the workflow pages, with the site's connection point and page names. */
    static class PageController extends WcmController
    {
        final String connectionPoint;

        PageController(String connectionPoint)
        {
            this.connectionPoint = connectionPoint;
        }

        /**
         * The only router is the connection point this controller was built with.
         */
        public Vector getRouters()
        {
            return new Vector(Collections.singletonList(connectionPoint));
        }

        public String getBootstrapPage() { return null; }
        public String getConfiguredHome() { return ""; }
        public String getDefaultPage() { return "WcmDefault.jsp"; }
        public String getErrorPage() { return "WcmError.jsp"; }
        public String getSignInPage() { return "WcmSignIn.jsp"; }
        public boolean isValidHome(String home) { return false; }
        public boolean isStickyPage(String page) { return false; }
        public WcmConfigurationInterface getConfiguration() { return null; }
    }

    /**
     * Sentinel that separates "no answer" from an answer that is null.
     */
    static final Object NONE = new Object();

    /** A servlet object answering fixed values by method name and keeping attributes; other calls return nothing. */
    static class Fake implements InvocationHandler
    {
        /**
         * Keyed by method name only, so every overload of a method gets the same answer.
         */
        final Map answers = new HashMap();
        /**
         * A Hashtable rejects null keys and values, so setting a null attribute throws.
         */
        final Map attributes = new Hashtable();

        Fake(Object... nameValuePairs)
        {
            // Reads name and value pairs; an odd number of arguments throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < nameValuePairs.length; i += 2)
                answers.put(nameValuePairs[i], nameValuePairs[i + 1]);
        }

        Object answer(String method, Object[] args) throws Exception
        {
            return NONE;
        }

        public Object invoke(Object proxy, Method method, Object[] a) throws Throwable
        {
            String m = method.getName();
            // Fixed answers are checked first, so a fixed answer for getAttribute would hide the
            // attribute table.
            if (answers.containsKey(m))
                return answers.get(m);
            if (m.equals("getAttribute"))
                return attributes.get(a[0]);
            if (m.equals("setAttribute"))
                return attributes.put(a[0], a[1]);
            if (m.equals("removeAttribute"))
                return attributes.remove(a[0]);
            Object v = answer(m, a);
            if (v != NONE)
                return v;
            // Primitive defaults are needed because a proxy returning null for a primitive return
            // type throws NullPointerException.
            Class r = method.getReturnType();
            if (r == Enumeration.class)
                return new Vector(m.equals("getAttributeNames") ? attributes.keySet() : Collections.EMPTY_SET).elements();
            if (r == Map.class)
                return new HashMap();
            if (r == boolean.class)
                return Boolean.FALSE;
            if (r == int.class)
                return 0;
            if (r == long.class)
                return 0L;
            return null;
        }

        Object as(Class type)
        {
            // The proxy implements only the given interface and uses that interface's class
            // loader.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, this);
        }
    }
}
