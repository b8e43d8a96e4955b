/*
 * Applies an XML change set to three properties files in the configuration directory that
 * ConfigurationUtil derives from the given path. updatepropfiles parses the change file once and
 * hands the same Document to doUpgrade for each file name in turn. doUpgrade backs the file up,
 * finds the section named after the file, removes the listed keys, merges in new ones, and
 * rewrites the file only when a section was present. After the three passes the change file is
 * renamed with a .old suffix, so a later run finds no change file and updates nothing.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.util.prefs.XMLUpdateUtil;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.w3c.dom.Document;

/**
 * Upgrades the following properties files:
 * icons.properties,containericons.properties, content_redir.properties
 * The properties files are changed based on a xml file that contains property entries to be added
 * or removed.  
 */
public class UpgradePropFilesUtil
{
	public static void updatepropfiles(String webxmlpath, String updateFilePath) throws Exception
	{
		System.out.println(" entering updatePropFiles(....)");
		File updateFile = new File(updateFilePath);
		if (updateFile.exists())
		{
			System.out.println(updateFilePath + " changes file exists. continue");
			
			// Backups of the properties files go into this directory, beside the change file, not
			// beside the originals.
			String updatefiledirpath = updateFile.getAbsoluteFile().getParent();

			FileReader reader = new FileReader(updateFile);
			Document updatesDoc;
			// The reader is closed in finally so a parse failure does not leave the file open; the
			// parsed Document is then shared by all three doUpgrade calls.
			try
			{
				updatesDoc = WcmXMLUtil.getDocumentFromReader(reader);
			}
			finally
			{
				reader.close();
			}
			
			doUpgrade("icons.properties", webxmlpath, updatefiledirpath, updatesDoc);
			doUpgrade("containericons.properties", webxmlpath, updatefiledirpath, updatesDoc);
			doUpgrade("content_redir.properties", webxmlpath, updatefiledirpath, updatesDoc);

			// The rename is what makes the upgrade one-shot: the exists check above skips a run
			// when only the .old copy remains.
			if (updateFile.renameTo(new File(updateFilePath + ".old")))
				System.out.println("renamed");
			else
				System.out.println("Could not rename " + updateFilePath + "; the changes will be applied again on the next run.");
		}
		else
		{
			System.out.println(updateFilePath + " file DOES NOT EXIST @@@@@@@@@@@.  Not Updating prop files.");
		}
			
		System.out.println(" ................................. exiting updatePropFiles(....)");			
	}
	
    private static void doUpgrade(String docKey, String webinfLoc, String updatefiledirpath, Document changesDoc) 
		throws Exception
	{
		String configDir = ConfigurationUtil.getConfigDirPath(webinfLoc);
		String propFilePath = configDir + File.separator + docKey;
		File origFile = new File(propFilePath);
		if (origFile.exists())
		{
			boolean changed = false;
			System.out.println(propFilePath + " prop file exists.  Update prop file now.");

			// Make backup copy of file first off
			String backupFilePath = updatefiledirpath + File.separator + docKey+".old";
			// The backup is taken before the section lookup, so it is made even when the change
			// file has nothing for this properties file.
			XMLUpdateUtil.copyFile(configDir + File.separator + docKey, backupFilePath);
			System.out.println("Backup of " + docKey + " created: " + backupFilePath);
			 
			FnProperties origValues = new FnProperties();
			FileInputStream fis = new FileInputStream(propFilePath);
			try
			{
				origValues.load(fis);
			}
			finally
			{
				fis.close();
			}

			// Load the changes for this properties file
			WcmPrefsObject changeObj = WcmPrefsObject.loadPreferences(changesDoc);				
			WcmPrefsObject propObject = (WcmPrefsObject) changeObj.get(docKey);
			
			if (propObject != null)
			{
				// remove "removeItems" from original doc
				String[] removeItems = propObject.getStringArray("removeItems");
				if (removeItems != null)
				{
					System.out.println("removing property items");

					System.out.println("ORIGINAL values size: " + origValues.size());
					System.out.println("remove values size: " + removeItems.length);

					// Removals run before additions, so a key listed in both removeItems and
					// newItems ends up with its new value.
					for (int i=0; i<removeItems.length; i++)
					{
						System.out.println("removing " + removeItems[i]);
						origValues.remove(removeItems[i]);
					}
					// changed is set as soon as the section exists, even if none of the listed
					// keys were present, so the file is rewritten anyway.
					changed = true;
				}
					
				// add updates
				String changes = propObject.getString("newItems");
				if (changes != null)
				{
					System.out.println("New Items: " + changes);
					// newItems is a single string in properties syntax; it is turned into bytes
					// with the platform default charset and parsed like a file.
					ByteArrayInputStream in = new ByteArrayInputStream(changes.getBytes());
					FnProperties updateValues = new FnProperties();
					updateValues.load(in);
				
					// update original values and put in new items; keys starting with "!!!" are skipped
			
					System.out.println("ORIGINAL values size: " + origValues.size());
					System.out.println("update values size: " + updateValues.size());

					// FnProperties is read by position here: get(i) yields the key and getValue(i)
					// the value of the i-th parsed entry.
					for (int i=0; i<updateValues.size(); i++)
					{
						String currKey = (String) updateValues.get(i);
						if (!currKey.startsWith("!!!"))
						{
							System.out.println("adding " + updateValues.get(i) + " = " + updateValues.getValue(i));
							origValues.put(currKey, updateValues.getValue(i));
						}
						else
						{
							System.out.println("NOT adding " + updateValues.get(i) + " = " + updateValues.getValue(i));
						}						
					}
					changed = true;
				}
			}
			if (changed)
			{
				// Opening the stream truncates the original only after all edits succeeded in
				// memory; if store then fails, the .old backup is the copy to restore.
				FileOutputStream fos = new FileOutputStream(propFilePath);
				System.out.println(propFilePath + " Saving updated file.");
				try
				{
					origValues.store(fos);
					fos.flush();
				}
				finally
				{
					fos.close();
				}
			}
		}
		else
		{
			System.out.println(propFilePath + " DOES NOT EXIST ****** NO UPDATE.");
		}				
	}
    
		
	public static void main (String[] args) throws Exception
	{
		// The first argument is the path handed to ConfigurationUtil to locate the config
		// directory; the second is the change file.
		if (args.length != 2)
		{
			System.out.println("Error Usage: java UpgradePropFilesUtil must have 2 arguments");
			return;
		}

		String webxmlpath = args[0];
		String upgradexmlfile = args[1];
		
		System.out.println("UPDATE PROP: web.xml path: " + webxmlpath + " upgrade xml file: " + upgradexmlfile);
		updatepropfiles(webxmlpath, upgradexmlfile);
	}
		
}
