package com.fentanix.wcm.toolkit.server.util;

public class WcmConstantsDefinition {
    public static final String WEB_DOC_FOLDER = "{2A85CC24-D56C-4CDB-BBCD-4A08B0932C8C}";
    public static final String WEB_FOLDER = "{D1A1028E-C70E-490C-AC4F-0F60F976F51E}";
    
    public static final String CREATOR_OWNER_SID = "S-1-3-0";
    
    public static final String SECURITY_UNCHANGED = "0";
    public static final String SECURITY_MODIFIED = "1";
    public static final String SECURITY_REMOVED = "2";
    
}
