/*
 * Encrypts or decrypts byte arrays with AES in ECB mode without padding, using a key set whose
 * first entry is the key ID and whose second is the Base64 key bits. doEncryptOrDecrypt fetches a
 * cipher from a per-instance cache keyed by direction and key ID, building and initialising it on
 * first use, then runs doFinal on it. When any step fails, the cached cipher for that key and
 * direction is dropped so the next call rebuilds it.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.EncryptionException;

import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper for dealing with CryptoKeyFile selection and cipher
 * instantiation.
 */
public final class CryptoHelper
{
    /**
     * Create a new instance of cryptographics helper.
     * Ciphers are created lazily and cached per key and direction.
     */
    protected CryptoHelper()
    { 
    }    
  
    public final static String SYMMETRIC_ALGORITHM_BASENAME = "AES";
    public final static String SYMMETRIC_ALGORITHM_NAME = SYMMETRIC_ALGORITHM_BASENAME + "/ECB/NoPadding";

    /**
     * Locks on the cipher because one cached instance is shared by all callers for a given key and
     * direction. With NoPadding the input length must be a multiple of the 16-byte AES block;
     * other lengths make doFinal throw, and that exception is wrapped here.
     */
    private static byte[] turnCryptoCrank(Cipher cipher, String[] keySet, byte[] input, Locale locale)
        throws EncryptionException
    {
        try { synchronized(cipher) { return cipher.doFinal(input); } } 
        catch (Exception ex) 
        {
            ExceptionUtil.logCatch(ex);
            
            WcmString ws = 
                new WcmString(locale,
                              "api.CryptoHelper.turnCryptoCrank",
                              "Problem performing {0} encryption; {1}.  Key ID was {2}.  Cause: {3}",
                              new Object[]{SYMMETRIC_ALGORITHM_NAME,Util.jreStockingStuffer(),keySet[0],
                              Util.getNestedMessage(ex,"",null)});
        
            EncryptionException r = new EncryptionException(ws.toString());
            throw r;
        }
    }
    /**
     * Maps "e/" or "d/" plus the key ID to an initialised Cipher; it is touched only inside
     * synchronized methods.
     */
    private Map cipherMap = new HashMap();
    
    private synchronized void nukeCipher(String keyId, boolean encrypting)
    {
        // Builds the same hash key as getCipher, so this removes exactly the entry getCipher
        // stored.
        String hashKey = (encrypting ? "e/" : "d/")+keyId;

        cipherMap.remove(hashKey);
    }
        
    /**
     * Get cipher, fabricating it if needed.
     */
    private synchronized Cipher getCipher(String[] keySet, 
                                          boolean encrypting, Locale locale)
    {
        String keyId = keySet[0];
        String hashKey = (encrypting ? "e/" : "d/")+keyId;

        Cipher cipher = (Cipher)cipherMap.get(hashKey);
        if (cipher != null)        // Got one already in our map?
            return cipher;        // Yes, great, return it
        
        byte[] key = B64.decodeToBytes(keySet[1]); 
							
        try { cipher = Cipher.getInstance(SYMMETRIC_ALGORITHM_NAME); } 
        catch (Throwable er) 
        {
            ExceptionUtil.logCatch(er);
            
            WcmString ws = 
                new WcmString(locale,
                              "api.CryptoHelper.getCipher1",
                              "Problem creating JCE Cipher instance for {0} algorithm.  {1}.  Cause: {2}",
                              SYMMETRIC_ALGORITHM_NAME,Util.jreStockingStuffer(),
                              Util.getNestedMessage(er,"",null));
        
            throw new EncryptionException(ws.toString());
        }

        int mode = 0;
        Cipher cipher1 = cipher;
        
        // Init Cipher with mode and key

        try 
            {
                {
                mode = (encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
                }

                cipher1.init(mode, new SecretKeySpec(key,SYMMETRIC_ALGORITHM_BASENAME));
            } 
        catch (Exception e) 
            {
		// On InvalidKeyException, a key longer than an AES size is cut to the largest of 256, 192
		// or 128 bits that it reaches and retried: a 40-byte (320-bit) key keeps its first 32
		// bytes. A key already at one of those sizes, or below 128 bits, is not retried and falls
		// through to the error.
		int keysize = 8 * key.length;
		int adjustedKeySize = keysize;

		if (e instanceof InvalidKeyException) {
			// If bad key size, we should be able to reduce key size and
			// try again.
			if (keysize >= 256) {
				adjustedKeySize = 256;
			}
			else if (keysize >= 192) {
				adjustedKeySize = 192;
			}
			else if (keysize >= 128) {
				adjustedKeySize = 128;
			}
			
			if (keysize != adjustedKeySize && adjustedKeySize >= 128) {
				// Try again with reduced key size
				int keyByteSize = adjustedKeySize / 8;	
				byte[] newKeyBytes = new byte[keyByteSize];
				System.arraycopy(key, 0, newKeyBytes, 0, keyByteSize);
				String encodedKey = B64.encodeToString(newKeyBytes);
				
				// The retry re-encodes the shortened key and recurses; it caches under the same
				// hash key because the key ID is unchanged.
				return getCipher(new String[]{keyId, encodedKey}, encrypting,
						locale);
			}
		}
		
                String ksStr = Integer.toString(keysize);
                ExceptionUtil.logCatch(e);
            
                WcmString ws = 
                    new WcmString(locale,
                                  "api.CryptoHelper.getCipher3",
                                  "Problem initializing encryption/decryption with keyId {0}, size {1} bits.  {2}.  Cause: {3}",
                                  new Object[]{keyId,ksStr,Util.jreStockingStuffer(),
                                  Util.getNestedMessage(e,"",null)});
                                  
                throw new EncryptionException(ws.toString());
            }

        // The cipher is cached only after init succeeds, so a failed build leaves no entry.
        cipherMap.put(hashKey, cipher);

        return cipher;
    }
        
    protected byte[] doEncryptOrDecrypt(String[] keySet, 
                                    byte[] input, 
                                    boolean encrypting, Locale locale)
    {
        String keyId = keySet[0];
        
        try
        {
            Cipher c = getCipher(keySet,encrypting, locale);
            return turnCryptoCrank(c, keySet, input, locale);
        }
        catch (EncryptionException ee)
        {
            // Removes the cached cipher for this key and direction so the next call builds a fresh
            // one.
            nukeCipher(keyId,encrypting);
            throw ee;
        }
    }
}
