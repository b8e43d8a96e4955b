/*
 * Stand-in for the workflow engine client API: what the engine keeps about a user (e-mail
 * address, preferred locale, proxy user, notification flags and other fields such as F_WebApp).
 * Changes are kept by save.
 */
package filenet.vw.api;

import java.util.Hashtable;
import java.util.Locale;

public class VWUserInfo
{
    private static final String EMAIL = "F_EMailAddress";
    private static final String LOCALE = "F_Locale";
    private static final String PROXY = "F_ProxyUser";
    private static final String NOTIFICATION = "F_NotificationFlags";

    private final String user;
    private final Hashtable values;

    VWUserInfo(String user)
    {
        this.user = user;
        synchronized (VWEngine.class)
        {
            this.values = new Hashtable(VWEngine.userData(user));
        }
    }

    public String getName()
    {
        return user;
    }

    public VWParticipant getNamePx()
    {
        return VWEngine.participant(user);
    }

    public Object getFieldValue(String name)
    {
        return values.get(name);
    }

    public String getEMailAddress()
    {
        return (String)values.get(EMAIL);
    }

    public void setEMailAddress(String address)
    {
        put(EMAIL, address);
    }

    public Locale getPreferredLocale()
    {
        return (Locale)values.get(LOCALE);
    }

    public void setPreferredLocale(Locale locale)
    {
        put(LOCALE, locale);
    }

    public String getProxyUserName()
    {
        return (String)values.get(PROXY);
    }

    public void setProxyUserName(String proxy) throws VWException
    {
        if (proxy != null && proxy.length() > 0 && VWEngine.findUser(proxy) == null)
            throw new VWException("vw.api.UnknownParticipant", "Unknown user " + proxy);
        put(PROXY, proxy == null || proxy.length() == 0 ? null : VWEngine.findUser(proxy));
    }

    public int getNotificationFlags()
    {
        Integer flags = (Integer)values.get(NOTIFICATION);
        return flags == null ? 0 : flags.intValue();
    }

    public void setNotificationFlags(int flags)
    {
        put(NOTIFICATION, new Integer(flags));
    }

    private void put(String name, Object value)
    {
        if (value == null)
            values.remove(name);
        else
            values.put(name, value);
    }

    public void save()
    {
        // Saving only copies this object's edited fields back into the user's table held by
        // VWEngine, replacing all of it, whereas the real client stores the user's settings on the
        // engine server.
        synchronized (VWEngine.class)
        {
            Hashtable stored = VWEngine.userData(user);
            stored.clear();
            stored.putAll(values);
        }
    }
}
