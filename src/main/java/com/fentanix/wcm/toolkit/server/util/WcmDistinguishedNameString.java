package com.fentanix.wcm.toolkit.server.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parts of an LDAP distinguished name such as "uid=jsmith,ou=people,o=sample" or
 * "cn=Admins,dc=sample,dc=com". Attribute names are matched ignoring case; a comma or other
 * special character escaped with '\' belongs to the value.
 */
public class WcmDistinguishedNameString
{
    /**
     * The common name, e.g. "Admins" for "cn=Admins,ou=groups,o=sample". A name without a cn
     * part is returned as it is.
     */
    public static String getCN(String dn)
    {
        String cn = getValue(dn, "cn");
        return cn != null ? cn : dn;
    }

    /**
     * The user id, e.g. "jsmith" for "uid=jsmith,ou=people,o=sample". A name without a uid part
     * is returned as it is.
     */
    public static String getUID(String dn)
    {
        String uid = getValue(dn, "uid");
        return uid != null ? uid : dn;
    }

    /**
     * The organization (domain) of the name: the o part, else the dc parts joined with dots
     * ("sample.com"), else "".
     */
    public static String getO(String dn)
    {
        String o = getValue(dn, "o");
        if (o != null)
            return o;
        String dc = joinDomainComponents(dn);
        return dc != null ? dc : "";
    }

    /**
     * The name of a realm to show: "sample.com" for "dc=sample,dc=com", "sample" for "o=sample".
     * A realm name that is no distinguished name is returned as it is.
     */
    public static String getRealmName(String realmName)
    {
        if (realmName == null || realmName.indexOf('=') < 0)
            return realmName;
        String dc = joinDomainComponents(realmName);
        if (dc != null)
            return dc;
        String o = getValue(realmName, "o");
        if (o != null)
            return o;
        String[] first = split((String) parse(realmName).get(0));
        return first[1];
    }

    private static String getValue(String dn, String attribute)
    {
        if (dn == null)
            return null;
        List rdns = parse(dn);
        for (int i = 0; i < rdns.size(); i++) {
            String[] rdn = split((String) rdns.get(i));
            if (rdn[0].equalsIgnoreCase(attribute))
                return rdn[1];
        }
        return null;
    }

    private static String joinDomainComponents(String dn)
    {
        if (dn == null)
            return null;
        StringBuffer sb = null;
        List rdns = parse(dn);
        for (int i = 0; i < rdns.size(); i++) {
            String[] rdn = split((String) rdns.get(i));
            if (rdn[0].equalsIgnoreCase("dc")) {
                if (sb == null)
                    sb = new StringBuffer();
                else
                    sb.append('.');
                sb.append(rdn[1]);
            }
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * The attribute=value parts, split at the commas that are not escaped, with escapes removed
     * from the values.
     */
    private static List parse(String dn)
    {
        List parts = new ArrayList();
        StringBuffer part = new StringBuffer();
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == '\\' && i + 1 < dn.length()) {
                part.append(dn.charAt(++i));
            } else if (c == ',' || c == ';') {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString().trim());
        return parts;
    }

    private static String[] split(String rdn)
    {
        int eq = rdn.indexOf('=');
        if (eq < 0)
            return new String[] { "", rdn };
        return new String[] { rdn.substring(0, eq).trim(), rdn.substring(eq + 1).trim() };
    }
}
