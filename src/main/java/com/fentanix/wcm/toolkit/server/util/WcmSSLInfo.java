/*
 * Derives a host string and a protocol for SSL links from a supplied host value and the data
 * store's global.baseUrl, global.urlHostName and global.urlPort settings. All the work happens
 * once, in the constructor: it stores the raw host, then initializeSSLHost normalizes it into
 * sslHostDecoded and picks the protocol. The getters only return those fields, and each getter
 * spelled with SSL in capitals returns the same value as its camel-case twin.
 */
package com.fentanix.wcm.toolkit.server.util;

public class WcmSSLInfo {

    private String sslHost;
    private String sslHostDecoded;
    private String protocol;
    
    public WcmSSLInfo(String psslHost, WcmDataStore ds) throws Exception {
        this.sslHost = psslHost;
        initializeSSLHost(ds);
    }
    
    /**
     * Picks one of four cases in order: an empty host, a host starting with LOCALHOST, a host
     * whose port was 443, or anything else. Both global.baseUrl and psslHost are dereferenced
     * without null checks.
     */
    private void initializeSSLHost(WcmDataStore ds) throws Exception {
        String baseUrl = (String)ds.getValue("global.baseUrl");
        // An https base URL discards the supplied host, so the empty-host branch below rebuilds it
        // from urlHostName and urlPort while the protocol stays https.
        if (baseUrl.indexOf("https:") == 0) {
            sslHost = "";
        }
        String urlName = (String)ds.getValue("global.urlHostName");
        String urlPort = (String)ds.getValue("global.urlPort");
        String uSSLHost = sslHost.toUpperCase();
        // colon and localhost are positions in the uppercased copy, so the LOCALHOST match ignores
        // case; they are then used to index the original sslHost.
        int colon = uSSLHost.indexOf(":");
        int localhost = uSSLHost.indexOf("LOCALHOST");
        String sslPort = null;
        protocol = "https";
        
        if (colon >= 0) {
            sslPort = sslHost.substring(colon + 1, sslHost.length());
            // Port 443 counts as no port: sslPort becomes null, which is how the third branch
            // recognizes it.
            if (sslPort.equals("443")) {
                sslPort = null;
            }
        }
        if (sslHost.equals("")) {
            if (baseUrl.indexOf("http:") == 0) {
                protocol = "http";
            }
                
            sslHostDecoded = urlName;
            if (urlPort != null && !urlPort.equals("")) {
                sslHostDecoded = sslHostDecoded + ":";
                sslHostDecoded = sslHostDecoded + urlPort;
            }
        //--------------------------------------------------
        //  A localhost value:  use the default urlName 
        //  from properties.
        //--------------------------------------------------
        } else if (localhost == 0 && (colon == 9 || colon < 0)) {
            // colon == 9 means the colon directly follows the nine letters of LOCALHOST:
            // "localhost:8443" becomes urlName:8443, while "localhost:443" or "localhost" becomes
            // plain urlName.
            sslHostDecoded = urlName;
            if (sslPort != null) {
                sslHostDecoded = sslHostDecoded + ":";
                sslHostDecoded = sslHostDecoded + sslPort;
            }
        //--------------------------------------------------
        //  Port 443:  strip the port identifier off 
        //  the hostname.
        //--------------------------------------------------
        } else if (colon >= 0 && sslPort == null) {
            // For example, "host:443" becomes "host".
            sslHostDecoded = sslHost.substring(0, colon);
        //--------------------------------------------------
        //  All other values, just leave the SSL host 
        //  in tact.
        //--------------------------------------------------
        } else {
            sslHostDecoded = sslHost;
        }
        
    }

    public String getSslHost() {
        return sslHost;
    }
    
    public String getSslHostDecoded() {
        return sslHostDecoded;
    }
    
    /**
     * Same value as getSslHost.
     * */
    public String getSSLHost() {
        return sslHost;
    }
    
    /**
     * Same value as getSslHostDecoded.
     * */
    public String getSSLHostDecoded() {
        return sslHostDecoded;
    }
    
    public String getProtocol() {
        return protocol;
    }
}
