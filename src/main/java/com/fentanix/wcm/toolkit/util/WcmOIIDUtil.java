package com.fentanix.wcm.toolkit.util;

/**
 * WcmOIIDUtil--Utility class to extract object ID and object store ID from an OIID
 * 
 */
public class WcmOIIDUtil 
{
    private static final int GUID_LENGTH = 36;

    /**
     * Extract just the object store ID from the OIID
     */
    public static String getObjectStoreId(String OIID)
    {
        String objectStoreId = "";  
        // The object store ID is the 36 characters that follow the fourth '/'.
        int index = getIndexOf(OIID, "/", 4);
        if(index != -1){
            objectStoreId = OIID.substring(index + 1, index + 1 + GUID_LENGTH);
        }
        return objectStoreId;
    }

    /**
     * Extract just the object ID from the OIID
     */
    public static String getObjectId(String OIID)
    {
        String objectId = ""; 
        // The object ID is the 36 characters after the last '='. At least 36 characters must
        // follow it, or substring throws.
        int index = OIID.lastIndexOf("=");
        if(index != -1){
            objectId = OIID.substring(index + 1, index + 1 + GUID_LENGTH);
        }
        return objectId;
    }
    
    /**
     * When src holds at least occurrence copies of str, this returns the index of the last one
     * searched for. Each search starts just past the previous match.
     */
    private static int getIndexOf(String src, String str, int occurrence) {
        int index = -1;
        for(int i = 0; i < occurrence; i++){
            index = src.indexOf(str, index + 1);
            if(index == -1){
                break;
            }
        }
        return index;
    }
}
