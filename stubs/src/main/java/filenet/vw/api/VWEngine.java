/*
 * Stand-in for the workflow engine server: the in-memory state behind this client API, kept for
 * the life of the JVM. It holds the settings (workflow-engine.properties), the users and groups
 * (read from the content-engine stand-in's content-engine.properties), the transferred workflow
 * definitions, the running workflows with their work objects, and what users saved about
 * themselves.
 */
package filenet.vw.api;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loads the two properties files from the classpath on first use and keeps them for later calls; a
 * missing file gives empty settings, and a read error is printed and also gives empty settings.
 * Directory, queue, roster and connection point lookups read comma-separated lists from these
 * settings and match names ignoring case. A transfer validates the definition and stores an XML
 * copy under a hex version string built from the class number, a global counter and the clock, and
 * the last copy transferred for a class counts as its latest. Runs and work items sit in
 * insertion-ordered maps keyed by numbers from newNumber, which counts up from the start time and
 * pads to 32 hex digits. User and group ids are positions in the users and groups lists, so
 * reordering those lists changes the ids.
 */
final class VWEngine
{
    static final String SETTINGS = "workflow-engine.properties";
    static final String USER_SETTINGS = "content-engine.properties";

    static final int QUEUE_PROCESS = 1;
    static final int QUEUE_USER = 2;
    static final int QUEUE_SYSTEM = 3;

    /** The user queues every user has: the inbox, and the tracker for workflows to watch. */
    static final String INBOX = "Inbox";
    static final String TRACKER = "Tracker";

    private static Properties settings;
    private static Properties userSettings;

    private static final Map definitionsByVersion = new LinkedHashMap();
    private static final Map classIds = new LinkedHashMap();
    private static final Map runs = new LinkedHashMap();
    private static final Map items = new LinkedHashMap();
    private static final Map userData = new Hashtable();
    private static int versionCount = 0;
    private static long numberCount = System.currentTimeMillis();

    private VWEngine()
    {
    }

    // ------------------------------------------------------------------ settings

    static synchronized Properties settings()
    {
        if (settings == null)
            settings = load(SETTINGS);
        return settings;
    }

    private static synchronized Properties userSettings()
    {
        if (userSettings == null)
            userSettings = load(USER_SETTINGS);
        return userSettings;
    }

    private static Properties load(String name)
    {
        Properties p = new Properties();
        try
        {
            InputStream in = VWEngine.class.getClassLoader().getResourceAsStream(name);
            if (in != null)
            {
                try
                {
                    p.load(in);
                }
                finally
                {
                    in.close();
                }
            }
        }
        catch (Exception e)
        {
            System.err.println("Workflow engine: cannot read " + name + ": " + e);
        }
        return p;
    }

    static String setting(String key)
    {
        String v = settings().getProperty(key);
        return v == null ? null : v.trim();
    }

    static String[] list(Properties p, String key)
    {
        List l = new ArrayList();
        String v = p.getProperty(key);
        if (v != null)
        {
            StringTokenizer st = new StringTokenizer(v, ",");
            while (st.hasMoreTokens())
            {
                String s = st.nextToken().trim();
                if (s.length() > 0)
                    l.add(s);
            }
        }
        return (String[])l.toArray(new String[l.size()]);
    }

    static String[] settingList(String key)
    {
        return list(settings(), key);
    }

    static int settingInt(String key, int def)
    {
        String v = setting(key);
        if (v == null || v.length() == 0)
            return def;
        return Integer.parseInt(v);
    }

    static Locale toLocale(String s)
    {
        String[] parts = s.split("_");
        if (parts.length == 1)
            return new Locale(parts[0]);
        if (parts.length == 2)
            return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }

    static String securityDomain()
    {
        return setting("securityDomain");
    }

    // ------------------------------------------------------------------ connection points

    static String[] connectionPointNames()
    {
        return settingList("connectionPoints");
    }

    static String connectionPoint(String name)
    {
        String[] names = connectionPointNames();
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(name))
                return names[i];
        return null;
    }

    // ------------------------------------------------------------------ users and groups

    static String[] userNames()
    {
        return list(userSettings(), "users");
    }

    static String[] groupNames()
    {
        return list(userSettings(), "groups");
    }

    /** The short name of a user given by short name, distinguished name (cn=...) or name@domain. */
    static String findUser(String name)
    {
        return find(userNames(), name);
    }

    static String findGroup(String name)
    {
        return find(groupNames(), name);
    }

    private static String find(String[] names, String name)
    {
        if (name == null)
            return null;
        String n = name.trim();
        if (n.regionMatches(true, 0, "cn=", 0, 3))
        {
            int comma = n.indexOf(',');
            n = n.substring(3, comma < 0 ? n.length() : comma);
        }
        int at = n.indexOf('@');
        if (at > 0)
            n = n.substring(0, at);
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(n))
                return names[i];
        return null;
    }

    static boolean checkPassword(String user, String password)
    {
        String p = userSettings().getProperty("user." + user + ".password");
        return p != null && password != null && p.equals(password);
    }

    static String[] groupsOf(String user)
    {
        return list(userSettings(), "user." + user + ".groups");
    }

    static String[] membersOf(String group)
    {
        List l = new ArrayList();
        String[] users = userNames();
        for (int i = 0; i < users.length; i++)
        {
            String[] groups = groupsOf(users[i]);
            for (int j = 0; j < groups.length; j++)
                if (groups[j].equalsIgnoreCase(group))
                    l.add(users[i]);
        }
        return (String[])l.toArray(new String[l.size()]);
    }

    /** Users are numbered from 1 in the order of the users setting, groups after them. */
    static int idOf(String name)
    {
        String[] users = userNames();
        for (int i = 0; i < users.length; i++)
            if (users[i].equalsIgnoreCase(name))
                return i + 1;
        String[] groups = groupNames();
        for (int i = 0; i < groups.length; i++)
            if (groups[i].equalsIgnoreCase(name))
                return users.length + i + 1;
        return -1;
    }

    static String nameOf(int id)
    {
        String[] users = userNames();
        if (id >= 1 && id <= users.length)
            return users[id - 1];
        String[] groups = groupNames();
        int g = id - users.length - 1;
        if (g >= 0 && g < groups.length)
            return groups[g];
        return null;
    }

    /** A participant filled in from the user directory, or null for an unknown name. */
    static VWParticipant participant(String name)
    {
        String user = findUser(name);
        boolean group = false;
        if (user == null)
        {
            user = findGroup(name);
            group = true;
        }
        if (user == null)
            return null;
        VWParticipant p = new VWParticipant();
        p.fill(user, "cn=" + user, securityDomain(), idOf(user), group);
        return p;
    }

    /** What a user saved about himself (e-mail, locale, proxy, notification flags, fields). */
    static Hashtable userData(String user)
    {
        Hashtable h = (Hashtable)userData.get(user);
        if (h == null)
        {
            h = new Hashtable();
            userData.put(user, h);
        }
        return h;
    }

    // ------------------------------------------------------------------ workflow definitions

    /** Keeps a copy of the definition under a new version string. */
    static synchronized VWTransferResult transfer(VWWorkflowDefinition definition, String sourceDoc) throws VWException
    {
        VWValidationError[] errors = definition.validate(null, false);
        if (errors != null)
            return new VWTransferResult(false, null);
        VWWorkflowDefinition copy = VWWorkflowDefinition.fromXML(definition.AsXMLString());
        Integer classId = (Integer)classIds.get(copy.getName());
        if (classId == null)
        {
            classId = new Integer(classIds.size() + 1);
            classIds.put(copy.getName(), classId);
        }
        versionCount++;
        String version = Integer.toHexString(classId.intValue()) + "_" + Integer.toHexString(versionCount)
            + "_" + Long.toHexString(System.currentTimeMillis());
        copy.setRuntime(classId.intValue(), versionCount);
        copy.sourceDoc = sourceDoc;
        definitionsByVersion.put(version, copy);
        return new VWTransferResult(true, version);
    }

    static synchronized VWWorkflowDefinition definition(String version)
    {
        return (VWWorkflowDefinition)definitionsByVersion.get(version);
    }

    /** The latest transferred definition of a workflow class. */
    static synchronized VWWorkflowDefinition definitionOfClass(String className)
    {
        VWWorkflowDefinition found = null;
        for (Iterator it = definitionsByVersion.values().iterator(); it.hasNext();)
        {
            VWWorkflowDefinition d = (VWWorkflowDefinition)it.next();
            if (d.getName().equals(className))
                found = d;
        }
        return found;
    }

    static synchronized VWWorkflowDefinition[] definitions()
    {
        return (VWWorkflowDefinition[])definitionsByVersion.values().toArray(new VWWorkflowDefinition[definitionsByVersion.size()]);
    }

    static synchronized String[] classNames()
    {
        return (String[])classIds.keySet().toArray(new String[classIds.size()]);
    }

    static synchronized String className(int classId)
    {
        for (Iterator it = classIds.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry)it.next();
            if (((Integer)e.getValue()).intValue() == classId)
                return (String)e.getKey();
        }
        return null;
    }

    // ------------------------------------------------------------------ running workflows

    /** A new 32 digit hex number for a work object or a workflow. */
    static synchronized String newNumber()
    {
        numberCount++;
        String s = Long.toHexString(numberCount).toUpperCase();
        StringBuffer sb = new StringBuffer(32);
        for (int i = s.length(); i < 32; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    static synchronized void addRun(VWWorkflowRun run)
    {
        runs.put(run.workflowNumber, run);
    }

    static synchronized void removeRun(VWWorkflowRun run)
    {
        runs.remove(run.workflowNumber);
    }

    static synchronized VWWorkflowRun run(String workflowNumber)
    {
        return (VWWorkflowRun)runs.get(workflowNumber);
    }

    static synchronized void addItem(VWWorkItem item)
    {
        items.put(item.wobNum, item);
    }

    static synchronized void removeItem(VWWorkItem item)
    {
        items.remove(item.wobNum);
    }

    static synchronized VWWorkItem item(String wobNum)
    {
        return (VWWorkItem)items.get(wobNum);
    }

    /** A snapshot of all active work objects in the order they were queued. */
    static synchronized List items()
    {
        return new ArrayList(items.values());
    }

    // ------------------------------------------------------------------ queues and rosters

    static String[] rosterNames()
    {
        return settingList("rosters");
    }

    static String[] workQueueNames()
    {
        return settingList("workQueues");
    }

    static String[] systemQueueNames()
    {
        return settingList("systemQueues");
    }

    static String[] userQueueNames()
    {
        return new String[] { INBOX, TRACKER };
    }

    /** The queue name as configured and its type, or null for an unknown queue. */
    static Object[] queue(String name)
    {
        if (name == null)
            return null;
        String n = name.trim();
        // "Inbox(0)" names the inbox of the user's own work
        int paren = n.lastIndexOf('(');
        if (paren > 0 && n.endsWith(")"))
            n = n.substring(0, paren).trim();
        String[][] lists = { userQueueNames(), workQueueNames(), systemQueueNames() };
        int[] types = { QUEUE_USER, QUEUE_PROCESS, QUEUE_SYSTEM };
        for (int l = 0; l < lists.length; l++)
            for (int i = 0; i < lists[l].length; i++)
                if (lists[l][i].equalsIgnoreCase(n))
                    return new Object[] { lists[l][i], new Integer(types[l]) };
        return null;
    }

    static boolean isConnectorQueue(String name)
    {
        String[] names = settingList("connectorQueues");
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(name))
                return true;
        return false;
    }
}
