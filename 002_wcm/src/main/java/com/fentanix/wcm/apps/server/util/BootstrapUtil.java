package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Command line and static helper that copies the configured bootstrap.properties into a config
 * directory.
 */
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
      // When no bootstrap file is configured, the method returns without creating the output file.
      if (bootstrapFile == null || bootstrapFile.length() == 0) {
    	  System.out.println("BootstrapUtil: null bootstrapFile");
    	  return;  
      }

      File currentBootstrapFile = new File(bootstrapFile);
      // A configured file that does not exist is only logged and no exception is thrown.
      if (currentBootstrapFile.exists()) {
        System.out.println("copy bootstrap.properties: " + bootstrapFile +
        " to: " + outputFile);
        copyFile(bootstrapFile, outputFile);
      }
      else {
        System.out.println("BootstrapUtil: doesn't exist " + bootstrapFile);
      }
    }

    /**
    * Copy one file to another.
    */
    private static void copyFile(String original, String destination)
      throws IOException {

      FileInputStream fis = new FileInputStream(original);
      try {
      // Opening the destination creates it, or truncates an existing file, before the source is
      // read.
      FileOutputStream fos = new FileOutputStream(destination);
      try {
      File f = new File(original);
      // The whole file is read into one buffer sized from File.length().
      int length = (int)f.length();
      byte[] oldFile = new byte[length];

      int read = 0;
      int n;
      while (read < length && (n = fis.read(oldFile, read, length - read)) > 0)
        read += n;
      fos.write(oldFile, 0, read);
      fos.flush();
      } finally {
        fos.close();
      }
      } finally {
        fis.close();
      }
    }


	public static void main(String[] args) throws Exception{
		// Expects exactly two arguments: the WEB-INF location, then the config directory.
		if (args.length != 2){
			System.out.println("Error Usage: java BootstrapUtil must have 2 arguments");
			return;
		}
		String webinfloc=args[0];
		String configDir=args[1];
		moveBootstrap(webinfloc,configDir);
	}


}
