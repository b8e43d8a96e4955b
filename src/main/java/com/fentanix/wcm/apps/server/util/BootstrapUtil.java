/*
 * Copies a bootstrap file into a config directory under the fixed name bootstrap.properties,
 * taking the source path from the WEB-INF location, and can be run from the command line with
 * those two paths as arguments.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.util.prefs.XMLUpdateUtil;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;

import java.io.File;

public class BootstrapUtil {

    // Copies the configured bootstrap.properties file into the config directory
    public static void moveBootstrap(String webinfLoc, String configDir)
      throws Exception{
      System.out.println("BootstrapUtil: Start");
      String bootstrapFile =
        ConfigurationUtil.getBootstrapFileValue(webinfLoc);
      String outputFile = new StringBuffer().
        append(configDir).append(File.separator).
        append("bootstrap.properties").toString();
      // A null or empty configured path ends the method quietly, before any file check.
      if (bootstrapFile == null || bootstrapFile.length() == 0) {
    	  System.out.println("BootstrapUtil: null bootstrapFile");
    	  return;  
      }

      File currentBootstrapFile = new File(bootstrapFile);
      // A missing source file is only reported, not thrown, so callers see a normal return.
      if (currentBootstrapFile.exists()) {
        System.out.println("copy bootstrap.properties: " + bootstrapFile +
        " to: " + outputFile);
        XMLUpdateUtil.copyFile(bootstrapFile, outputFile);
      }
      else {
        System.out.println("BootstrapUtil: doesn't exist " + bootstrapFile);
      }
    }


	public static void main(String[] args) throws Exception{
		// Any other count, such as one argument, prints the usage message and copies nothing.
		if (args.length != 2){
			System.out.println("Error Usage: java BootstrapUtil must have 2 arguments");
			return;
		}
		String webinfloc=args[0];
		String configDir=args[1];
		moveBootstrap(webinfloc,configDir);
	}


}
