/*
 * Command-line diagnostic that prints a text report for an application ID, taken from the first
 * argument or defaulting to this class's name. The server section shows the session's remote URL
 * and the string reply to a GetCommandList command sent to Meta. A failure there becomes a message
 * inside the report and does not end the run. The client section adds the Xerces version found by
 * reflection, JAR location hints from Util.whereOnPath, and the Java system properties read in a
 * privileged block.
 */
package com.fentanix.wcm.api.util;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.impl.RemoteCommand;
import com.fentanix.wcm.api.impl.Util;
import com.fentanix.wcm.api.impl.WcmString;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class ServerEnvironment {
   public static void main(String args[]) {
      ServerEnvironment env = new ServerEnvironment();
      String configData;

      if (args.length > 0) {
        configData = env.getConfigData(args[0]);
      } else {
        configData = env.getConfigData("com.fentanix.wcm.api.util.ServerEnvironment");
      }

      System.out.println(configData);
   }

   public String getConfigData(String appId) {
      Session sess = ObjectFactory.getSession(appId);
      String preamble, cmd = "GetCommandList", theClass = "Meta", cinfo;

      preamble  = "+---------------------------------------------------\n";
      preamble += "|  SERVER SECTION\n";
      preamble += "+---------------------------------------------------\n";
      preamble += "\t| You are accessing the server with application ID: " + appId + "\n";
      preamble += "\t| This server is accessed at URL: ";

      preamble += sess.getRemoteServerUrl();

      preamble +="\n\n\n";

      // Every exception from the remote call is caught, so the client section is still produced
      // when the server cannot be reached.
      RemoteCommand theCommand = new RemoteCommand(theClass, cmd, sess);
      Object reply = null;

      try {
        reply = theCommand.executeExpectingString();
      } catch (Exception e) {

        Locale locale = Locale.getDefault();
        // The reply is replaced by tab-indented text that carries the exception's localized
        // message.
        reply = "\t" + WcmString.localize( locale, "api.ServerEnvironment.serverboom",
                                                       "||| The request to the remote server threw an exception: {0}. |||",
                                                         e.getLocalizedMessage() );
      }

      cinfo = getClientInfo();

      return ( preamble + reply + cinfo  +
                       "+---------------------------------------------------\n" +
                       "| END\n" +
                       "+---------------------------------------------------\n"
     );
   }

   private String xercesVersion() {

      // Reads the public version field of Xerces reflectively, trying the older
      // and then the newer Xerces class name.

      String x1className = "org.apache.xerces.framework.Version";
      String x1FieldName = "fVersion";

      String x2className = "org.apache.xerces.impl.Version";
      String x2FieldName = "fVersion";

      String xv = null;

      Class xClass = null;
      Field xField = null;

      try {
        xClass = Class.forName(x1className);
        xField = xClass.getField(x1FieldName);
        // The field is static, so the argument to get is ignored. A missing class or field, or a
        // non-String value, throws and is swallowed, which leaves xv null for the second attempt.
        xv = (String)xField.get(xClass);

      } catch (Exception e) { }


      if (xv == null) {
         try {
            xClass = Class.forName(x2className);
            xField = xClass.getField(x2FieldName);
            xv = (String)xField.get(xClass);

         } catch (Exception e) { }
      }

      return (xv == null) ? "(couldn't find Xerces version; look for JAR locations below)" : xv;

   }

   private String getClientInfo() {

     String conCat  = "";

     conCat += "\n+---------------------------------------------------\n" +
                     "| CLIENT SECTION\n" +
                     "+---------------------------------------------------";

      conCat += "\n" +
                "\t+------------------------------\n" +
                "\t|  Xerces Version: " + xercesVersion() + "\n" +
                "\t+------------------------------\n";

      conCat +=
                "\t+------------------------------\n" +
                "\t|  Package/JAR location hints:\n" +
                "\t+------------------------------\n";

      HashMap wop = Util.whereOnPath();

      Set entries = wop.entrySet();

      // Each entry prints as key=value in the HashMap's iteration order, not sorted.
      Iterator it = entries.iterator();

      while (it.hasNext()) {
         conCat += "\t" + it.next().toString() + "\n";
      }

      conCat += "\t+------------------------------\n" +
                "\t|  Java System Properties:\n" +
                "\t+------------------------------\n";

      Properties props = null;

      // Only a SecurityException is handled: the properties block is replaced by a notice and
      // props stays null, so the loop below is skipped.
      try {
         props = getPrivilegedProperties();
      } catch (SecurityException se) {
         conCat +=
            "\t[[Java property values suppressed due to Java security policy]]\n";
      }

      if (props != null) {
         entries = props.entrySet();

         it = entries.iterator();

         while (it.hasNext()) {
            conCat += "\t" + it.next().toString() + "\n";
         }
      }

      return conCat;
   }

   /**
    * doPrivileged runs the read with this code's own permissions, so a caller that lacks property
    * access does not cause a failure, provided this code's protection domain has that access.
    */
   private static final Properties getPrivilegedProperties() {

      Object o =
         AccessController.doPrivileged(
            new PrivilegedAction() {
               public Object run() {
                   return System.getProperties();
               }
            }
        );

      return (Properties) o;
   }
}
