package com.fentanix.wcm.api.impl;

import java.util.Base64;

/**
 * Base64 encoding of bytes, as used in session tokens and crypto key files.
 */
public class B64
{
    private B64()
    {
    }

    public static String encodeToString(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Characters outside the Base64 alphabet, such as line breaks, are skipped.
     */
    public static byte[] decodeToBytes(String b64)
    {
        return Base64.getMimeDecoder().decode(b64);
    }
}
