/*
 * Root view that lists domains and realms and returns the user's realm; the domain list and the
 * user realm also come as XML strings.
 */
package com.fentanix.wcm.api;

public interface EntireNetwork {
    /** Domains object returned as XML */
    public String getDomainsXML(String[] propertyNames);
    public com.fentanix.wcm.api.Domains getDomains();
    public com.fentanix.wcm.api.Realms getRealms();
    public com.fentanix.wcm.api.Realm getUserRealm();
    public String getUserRealmXML();
}
