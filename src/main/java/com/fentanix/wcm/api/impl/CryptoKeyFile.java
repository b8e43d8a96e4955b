/*
 * Loads a properties file of key IDs mapped to key bits and hands out one entry at a time as a
 * two-element array of ID and value, the shape CryptoHelper reads as its key set. The constructor
 * reads the whole file once, either as a classpath resource bundle or from a file path opened
 * under a privileged action, and records every key ID. getKeyIdAndBits then looks up a named ID,
 * or picks one at random when none is given. Failures to read the file, and a file with no keys,
 * become ConfigurationException.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.ConfigurationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads a properties file of encryption keys, mapping key IDs to
 * encoded key bits.
 */
class CryptoKeyFile
{
    //
    // ** Constructors
    //

    /**
     * Constructor reading the key file from the specified location.
     * If the location is a relative name without path separators,
     * an attempt is made to locate a resource accessible on the
     * classpath by the specified name.
     */
    protected CryptoKeyFile(String basename)
    {
        this.basename = basename;
        
        try
            {
                // A name with no forward or back slash is looked up as a resource bundle, so a
                // trailing ".properties" is removed first: "keys.properties" becomes "keys".
                if (basename.indexOf('\\') < 0 &&
                    basename.indexOf('/') < 0)
                    {               // Probably a class resource
                        String hackedName = basename;
                        
                        if (hackedName.endsWith(".properties"))
                            hackedName = hackedName.substring(0,hackedName.length()-".properties".length());
                        
                        // A bundle of any other type makes this cast throw, and the catch below
                        // reports that as an unreadable key file.
                        keysPrb = (PropertyResourceBundle)
                            ResourceBundle.getBundle(hackedName,Util.EMPTY_LOCALE);
                    }
                else
                    {
                        FileInputStream fis = 
                            openPrivilegedFIS(basename);
                        
                        try
                            {
                                keysPrb = new PropertyResourceBundle(fis);
                            }
                        finally
                            {
                                // Closes the stream even when parsing fails; the bundle keeps its
                                // values once loaded.
                                fis.close();
                            }
                    }
            }
        catch (Exception e)
            {
                ExceptionUtil.logCatch(e);
                Locale l = Locale.getDefault();
            
                WcmString ws = 
                    new WcmString(l,
                                  "api.CryptoKeyFile.init1",
                                  "Cannot locate or cannot read CryptoKeyFile: {0}.  Exception was: {1}"
                                  , basename, e.toString());
                // Every failure above, including a missing file or resource, surfaces as this
                // ConfigurationException naming the file.
                throw new ConfigurationException(ws.toString());
            }
            
        // Collect the key IDs to allow us to select
        // our key randomly.
        
        Enumeration e = keysPrb.getKeys();
        keyIds = new ArrayList();
        
        while (e.hasMoreElements())
            keyIds.add(e.nextElement());
            
        if (keyIds.size() <= 0)
            {
                keyIds = null;
                keysPrb = null;
            
                Locale l = Locale.getDefault();
            
                WcmString ws = 
                    new WcmString(l,
                                  "api.CryptoKeyFile.init2",
                                  "CryptoKeyFile ({0}) was read but contains no keys."
                                  ,basename);
                throw new ConfigurationException(ws.toString());
            }
    }

    /**
     * Returns {keyId, encoded key bits}; a null keyId means the ID is chosen uniformly at random
     * from the file.
     */
    protected String[] getKeyIdAndBits (String keyId)
    {
        if (keyId == null)          // No keyId given by the user, we choose
            {
                // Math.random() is in [0,1), so the product truncates to a valid index: with 3
                // IDs, 0.7 gives 2.1 and so index 2.
                long keyIndex = (long)(keyIds.size() * Math.random());

                keyId = (String)keyIds.get((int)keyIndex);
            }
        
        try
            {
                // An ID absent from the file makes getString throw MissingResourceException, which
                // is reported below with the ID and the file name.
                String key = keysPrb.getString(keyId);
                return new String[]{keyId,key};
            }
        catch (Exception e)
            {
                ExceptionUtil.logCatch(e);
            
                Locale l = Locale.getDefault();
            
                WcmString ws = 
                    new WcmString(l,
                                  "api.CryptoKeyFile.getKey0",
                                  "Cannot locate encryption key with keyId {0} in {1}"
                                  , keyId, basename);
                throw new ConfigurationException(ws.toString());
            }
    }
    
    /**
     * Key IDs in the order the bundle enumerates them; filled once by the constructor.
     */
    private ArrayList keyIds = null;

    private PropertyResourceBundle keysPrb;

    private String basename;
        
    /**
     * Method for acquiring a FileInputStream for our
     * key file, using any assurance needed that we have
     * the required permission to do so.
     */
    private static final FileInputStream openPrivilegedFIS(final String basename)
        throws FileNotFoundException
    {
        Object o;
        
        try
            {
                // doPrivileged runs the open with this code's own permissions rather than those of
                // every caller on the stack.
                o = 
                    AccessController.doPrivileged(
                                                  new PrivilegedExceptionAction()
                                                      {
                                                          public Object run()
                                                              throws FileNotFoundException
                                                          {
                                                              return new FileInputStream(basename);
                                                          }
                                                      }
                                                  );
            }
        catch (PrivilegedActionException e)
            {
                // run declares only FileNotFoundException, so that is the only checked exception
                // the wrapper can carry, and the cast holds.
                throw ((FileNotFoundException)e.getException());
            }
        
        return (FileInputStream)o;
    }
    
}
