package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A tool for updating objects that are persistent as XML WcmPrefsObjects.
 */

public class XMLUpdateUtil
{
   /** Put a message in the log. */
   public static void log(Object message)
   {
      // A null message is ignored.
      if (message != null)
      {
         String str = message.toString();

         // Send the message to the console.
         System.out.println(str);
      }
   }

   /** Copy one file to a destination.
    * @param original The original file we want to copy.
    * @param destination The file we are copying to.
    */
   public static void copyFile(String original, String destination)
      throws java.io.IOException
   {
      // Set up input and output streams
      FileInputStream fis = new FileInputStream(original);
      try
      {
         // The destination is created or truncated as soon as it is opened, before the source is
         // read.
         FileOutputStream fos = new FileOutputStream(destination);
         try
         {
            File f = new File(original);
            // The whole file is read into one array sized by the file length.
            int length = (int) f.length();

            // Read file into a byte array, as many reads as it takes
            byte[] oldFile = new byte[length];
            int read = 0;
            int n;
            while (read < length && (n = fis.read(oldFile, read, length - read)) > 0)
               read += n;

            // Create the new file
            fos.write(oldFile, 0, read);
            fos.flush();
         }
         finally
         {
            fos.close();
         }
      }
      finally
      {
         fis.close();
      }
   }

   /** Write to the xml file from an object that is of type
    * WcmPrefsObject.
    * @param fileName The name of the file to write the updated XML to.
    * @param p The WcmPrefsObject from which we create our new preferences.
    */
   public static void writeToXML(String fileName, WcmPrefsObject p)
      throws java.io.IOException
   {
      byte[] xml = p.toByteArrayXML();
      // The target file is created or truncated on open.
      FileOutputStream fos = new FileOutputStream(fileName);
      try
      {
         // Write the UTF-8 byte order mark (0xEF, 0xBB, 0xBF) first.
         fos.write(239);
         fos.write(187);
         fos.write(191);

         // Write the XML and flush out to the filesystem
         fos.write(xml);
         fos.flush();
      }
      finally
      {
         fos.close();
      }
   }
}
