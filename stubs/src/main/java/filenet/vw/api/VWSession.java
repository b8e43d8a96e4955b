/*
 * Stand-in for the workflow engine client API: a user's session with the workflow engine. Logon
 * checks the user and password against the users of content-engine.properties (the same users
 * the content-engine stand-in signs in) and the router URL against the connection points of
 * workflow-engine.properties. The session then reaches the engine's queues, rosters, workflow
 * definitions, step processors and user directory.
 */
package filenet.vw.api;

import java.io.Serializable;
import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

import filenet.vw.server.VWRMIRouterURL;

public class VWSession implements Serializable
{
    private static final int SEARCH_CUSTOM = 1;
    private static final int SEARCH_PREFIX = 2;
    private static final int SEARCH_SUFFIX = 3;
    private static final int SORT_ASCENDING = 1;
    private static final int SORT_DESCENDING = 2;

    private String user;
    private String connectionPoint;
    private String bootstrapCEURI;
    private Locale clientLocale;
    private int defaultWebApplication = -1;

    public VWSession()
    {
    }

    public void setBootstrapCEURI(String uri)
    {
        this.bootstrapCEURI = uri;
    }

    /** Logs on as the user the container authenticated for the calling thread. */
    @SuppressWarnings("removal")
    public void logon(String routerURL) throws VWException
    {
        String cp = connectionPoint(routerURL);
        Subject subject = Subject.getSubject(AccessController.getContext());
        String name = null;
        if (subject != null)
        {
            for (Iterator it = subject.getPrincipals().iterator(); it.hasNext() && name == null;)
                name = VWEngine.findUser(((Principal)it.next()).getName());
        }
        if (name == null)
            throw new VWException("vw.api.LogonFailed", "No authenticated user is known to the workflow engine.");
        this.user = name;
        this.connectionPoint = cp;
    }

    public void logon(String userName, String password, String routerURL) throws VWException
    {
        String cp = connectionPoint(routerURL);
        String name = VWEngine.findUser(userName);
        if (name == null || !VWEngine.checkPassword(name, password))
            throw new VWException("vw.api.LogonFailed", "The user name or password is not valid.");
        this.user = name;
        this.connectionPoint = cp;
    }

    private static String connectionPoint(String routerURL) throws VWException
    {
        String router = routerURL == null ? null : new VWRMIRouterURL(routerURL).getRouter();
        String cp = VWEngine.connectionPoint(router);
        if (cp == null)
            throw new VWException("vw.server.VWCommandSessionServiceRouterNotFound",
                "The workflow engine has no connection point " + router + " (router " + routerURL + ").");
        return cp;
    }

    public void logoff() throws VWException
    {
        user = null;
        connectionPoint = null;
    }

    /** Fails unless the session is logged on. */
    void check() throws VWException
    {
        if (user == null)
            throw new VWException("vw.api.NotLoggedOn", "The workflow engine session is not logged on.");
    }

    String user()
    {
        return user;
    }

    public String toString()
    {
        return "VWSession[" + user + "@" + connectionPoint + "]";
    }

    // ------------------------------------------------------------------ session settings

    public Locale getClientLocale()
    {
        return clientLocale;
    }

    public void setClientLocale(Locale locale)
    {
        this.clientLocale = locale;
    }

    public int getDefaultWebApplication()
    {
        return defaultWebApplication;
    }

    public void setDefaultWebApplication(int id)
    {
        this.defaultWebApplication = id;
    }

    /** The isolated region of the connection point the session logged on to. */
    public int getIsolatedRegion() throws VWException
    {
        check();
        return VWEngine.settingInt("connectionPoint." + connectionPoint + ".isolatedRegion", 0);
    }

    /** The engine keeps its data in memory, in no database of a known type (0). */
    public int getDatabaseType() throws VWException
    {
        check();
        // This stub always returns 0 instead of asking the server, unlike the real session, which
        // reports the type of database the workflow engine uses.
        return 0;
    }

    public Locale fetchServerLocale() throws VWException
    {
        check();
        String s = VWEngine.setting("serverLocale");
        return s == null || s.length() == 0 ? Locale.getDefault() : VWEngine.toLocale(s);
    }

    public Locale[] fetchAvailableLocales() throws VWException
    {
        check();
        String[] names = VWEngine.settingList("locales");
        if (names.length == 0)
            return new Locale[] { fetchServerLocale() };
        Locale[] locales = new Locale[names.length];
        for (int i = 0; i < names.length; i++)
            locales[i] = VWEngine.toLocale(names[i]);
        return locales;
    }

    public VWUserInfo fetchCurrentUserInfo() throws VWException
    {
        check();
        return new VWUserInfo(user);
    }

    /** Attributes of the given type from the "attribute.<type>.<name>" settings. */
    public VWAttributeInfo fetchAttributes(int type) throws VWException
    {
        check();
        Map values = new LinkedHashMap();
        String prefix = "attribute." + type + ".";
        Properties p = VWEngine.settings();
        List keys = new ArrayList(p.keySet());
        Collections.sort(keys);
        for (Iterator it = keys.iterator(); it.hasNext();)
        {
            String key = (String)it.next();
            if (key.startsWith(prefix))
                values.put(key.substring(prefix.length()), p.getProperty(key).trim());
        }
        return new VWAttributeInfo(values);
    }

    // ------------------------------------------------------------------ queues and rosters

    /** Queue names: flag 1 work queues, 2 user queues, 4 system queues. */
    public String[] fetchQueueNames(int flags) throws VWException
    {
        check();
        List l = new ArrayList();
        if ((flags & 1) != 0)
            Collections.addAll(l, VWEngine.workQueueNames());
        if ((flags & 2) != 0)
            Collections.addAll(l, VWEngine.userQueueNames());
        if ((flags & 4) != 0)
            Collections.addAll(l, VWEngine.systemQueueNames());
        return (String[])l.toArray(new String[l.size()]);
    }

    public VWQueue getQueue(String name) throws VWException
    {
        check();
        Object[] q = VWEngine.queue(name);
        if (q == null)
            throw new VWException("vw.api.QueueNotFound", "The queue " + name + " does not exist.");
        return new VWQueue(this, (String)q[0], ((Integer)q[1]).intValue());
    }

    public String[] fetchRosterNames(boolean queryable) throws VWException
    {
        check();
        // This stub ignores queryable and returns every roster name, while the real session
        // returns only the rosters the user may query when queryable is true.
        return VWEngine.rosterNames();
    }

    public VWRoster getRoster(String name) throws VWException
    {
        check();
        String[] names = VWEngine.rosterNames();
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(name))
                return new VWRoster(this, names[i]);
        throw new VWException("vw.api.RosterNotFound", "The roster " + name + " does not exist.");
    }

    // ------------------------------------------------------------------ step processors

    /** Step processors whose type has a bit of flags (1 default launch, 2 default step, 4 launch, 8 step). */
    public VWStepProcessorInfo[] fetchStepProcessors(int flags) throws VWException
    {
        check();
        return VWStepProcessorInfo.registered(flags);
    }

    public VWStepProcessorInfo fetchStepProcessorInfo(String id) throws VWException
    {
        check();
        return VWStepProcessorInfo.find(id);
    }

    /** The processor of the launch step of a transferred workflow, or the first launch processor. */
    public VWStepProcessorInfo fetchLaunchStepProcessor(String version) throws VWException
    {
        check();
        VWWorkflowDefinition d = definition(version);
        VWStepDefinition launch = (VWStepDefinition)d.getMainMap().getStartStep();
        VWStepProcessorInfo info = VWStepProcessorInfo.find(launch.requestedInterface);
        if (info == null)
        {
            VWStepProcessorInfo[] launchers = VWStepProcessorInfo.registered(5);
            if (launchers.length == 0)
                throw new VWException("vw.api.NoLaunchProcessor", "No launch step processor is registered.");
            info = launchers[0];
        }
        return info;
    }

    // ------------------------------------------------------------------ workflows

    /** Keeps a copy of the definition under a new version string; the definition must validate. */
    public VWTransferResult transfer(VWWorkflowDefinition definition, String workFloId, boolean b1, boolean b2) throws VWException
    {
        check();
        return VWEngine.transfer(definition, workFloId);
    }

    public boolean checkWorkflowIdentifier(String version) throws VWException
    {
        check();
        return version != null && VWEngine.definition(version) != null;
    }

    private VWWorkflowDefinition definition(String version) throws VWException
    {
        VWWorkflowDefinition d = version == null ? null : VWEngine.definition(version);
        if (d == null)
            throw new VWException("vw.api.WorkflowNotTransferred", "No workflow definition was transferred as " + version + ".");
        return d;
    }

    /** A new workflow at its launch step; it starts when the step element is dispatched. */
    public VWStepElement createWorkflow(String version) throws VWException
    {
        check();
        VWWorkflowRun run = new VWWorkflowRun(definition(version), user);
        return new VWStepElement(this, run.launchItem(), true);
    }

    /** A transferred definition by version string, or the latest one of a workflow class name. */
    public VWWorkflowDefinition fetchWorkflowDefinition(int workSpaceId, String versionOrName, boolean fetchAll) throws VWException
    {
        check();
        VWWorkflowDefinition d = versionOrName == null ? null : VWEngine.definition(versionOrName);
        if (d == null && versionOrName != null)
            d = VWEngine.definitionOfClass(versionOrName);
        if (d == null)
            throw new VWException("vw.api.WorkflowNotTransferred", "No workflow definition was transferred as " + versionOrName + ".");
        return d;
    }

    public String[] fetchWorkClassNames(boolean all) throws VWException
    {
        check();
        return VWEngine.classNames();
    }

    public String convertIdToClassName(int workClassId, boolean all) throws VWException
    {
        check();
        String name = VWEngine.className(workClassId);
        if (name == null)
            throw new VWException("vw.api.WorkClassNotFound", "No workflow class has the id " + workClassId + ".");
        return name;
    }

    /** The running workflow with the given number, or null when it is not running. */
    public VWProcess fetchProcess(int workSpaceId, int workClassId, String workflowNumber) throws VWException
    {
        check();
        VWWorkflowRun run = VWEngine.run(workflowNumber);
        return run == null ? null : new VWProcess(this, run);
    }

    // ------------------------------------------------------------------ users and groups

    public int convertUserNameToId(String name) throws VWException
    {
        check();
        String u = VWEngine.findUser(name);
        if (u == null)
            u = VWEngine.findGroup(name);
        if (u == null)
            throw new VWException("vw.api.UnknownParticipant", "Unknown user " + name);
        return VWEngine.idOf(u);
    }

    public VWSecurityDomain[] fetchSecurityDomains() throws VWException
    {
        return new VWSecurityDomain[] { getDefaultSecurityDomain() };
    }

    public VWSecurityDomain getDefaultSecurityDomain() throws VWException
    {
        check();
        return new VWSecurityDomain(VWEngine.securityDomain());
    }

    /** Up to max user names, with includeGroups also the group names. */
    public VWSecurityList fetchUsers(int max, boolean includeGroups) throws VWException
    {
        check();
        List l = new ArrayList();
        Collections.addAll(l, VWEngine.userNames());
        if (includeGroups)
            Collections.addAll(l, VWEngine.groupNames());
        return new VWSecurityList(limit(l, max));
    }

    public VWSecurityList fetchUserGroups(int max) throws VWException
    {
        check();
        List l = new ArrayList();
        Collections.addAll(l, VWEngine.groupNames());
        return new VWSecurityList(limit(l, max));
    }

    public VWSecurityList findUsers(String pattern, int searchType, int sortType, int max) throws VWException
    {
        check();
        return new VWSecurityList(find(VWEngine.userNames(), pattern, searchType, sortType, max));
    }

    public VWSecurityList findGroups(String pattern, int searchType, int sortType, int max) throws VWException
    {
        check();
        return new VWSecurityList(find(VWEngine.groupNames(), pattern, searchType, sortType, max));
    }

    public VWParticipantList findUsersByDomain(String domain, String pattern, int searchType, int sortType, int max) throws VWException
    {
        checkDomain(domain);
        return new VWParticipantList(participants(find(VWEngine.userNames(), pattern, searchType, sortType, max)));
    }

    public VWParticipantList findGroupsByDomain(String domain, String pattern, int searchType, int sortType, int max) throws VWException
    {
        checkDomain(domain);
        return new VWParticipantList(participants(find(VWEngine.groupNames(), pattern, searchType, sortType, max)));
    }

    private void checkDomain(String domain) throws VWException
    {
        check();
        String d = VWEngine.securityDomain();
        if (domain != null && domain.length() > 0 && d != null && !d.equalsIgnoreCase(domain))
            throw new VWException("vw.api.UnknownDomain", "Unknown security domain " + domain);
    }

    private static List participants(List names)
    {
        List l = new ArrayList();
        for (Iterator it = names.iterator(); it.hasNext();)
            l.add(VWEngine.participant((String)it.next()));
        return l;
    }

    /**
     * The names matching the pattern ignoring case: search type 2 begins with, 3 ends with, 4
     * contains, 1 a pattern where '*' stands for any characters; sort type 1 ascending, 2
     * descending, otherwise as listed.
     */
    private static List find(String[] names, String pattern, int searchType, int sortType, int max)
    {
        String p = pattern == null ? "" : pattern.toLowerCase();
        List l = new ArrayList();
        for (int i = 0; i < names.length; i++)
        {
            String n = names[i].toLowerCase();
            boolean match;
            if (searchType == SEARCH_PREFIX)
                match = n.startsWith(p);
            else if (searchType == SEARCH_SUFFIX)
                match = n.endsWith(p);
            else if (searchType == SEARCH_CUSTOM)
                match = VWExpression.like(n, p.replace('*', '%'));
            else
                match = n.indexOf(p) >= 0;
            if (match)
                l.add(names[i]);
        }
        if (sortType == SORT_ASCENDING || sortType == SORT_DESCENDING)
        {
            Collections.sort(l, String.CASE_INSENSITIVE_ORDER);
            if (sortType == SORT_DESCENDING)
                Collections.reverse(l);
        }
        return limit(l, max);
    }

    private static List limit(List l, int max)
    {
        return max > 0 && l.size() > max ? new ArrayList(l.subList(0, max)) : l;
    }
}
