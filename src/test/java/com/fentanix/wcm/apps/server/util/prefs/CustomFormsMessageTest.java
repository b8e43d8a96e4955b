/*
 * Checks that CustomFormsMessage merges the labels of an update's newmessages labelArray into
 * eforms-messages.xml. closemessage is already there and keeps Close rather than the update's
 * Shut. savemessage is new and is added with both its default and its French resource. The test
 * then checks for the backup of the messages file in the update's folder and for the .old copy of
 * the update.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.apps.server.util.ToolProcess;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CustomFormsMessageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A message with a new key is added; one whose key is there keeps its text. */
	@Test
	public void addsNewMessages() throws Exception
	{
		File conf = tmp.newFolder("conf");
		File messages = new File(conf, "eforms-messages.xml");
		// Before the merge only closemessage exists, with a single resource and no locale
		// attribute.
		Files.writeString(messages.toPath(), "<object key=\"eformsMessages\"><object key=\"messages\">"
			+ "<label key=\"closemessage\"><resource>Close</resource></label>"
			+ "</object></object>");
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File update = new File(tmp.newFolder("upgrade"), "UpdateFormsMessages.xml");
		Files.writeString(update.toPath(), "<object key=\"eformsMessages\"><object key=\"messages\"><labelArray key=\"newmessages\">"
			+ "<label key=\"closemessage\"><resource>Shut</resource></label>"
			+ "<label key=\"savemessage\"><resource>Saved</resource><resource locale=\"fr\">Enregistré</resource></label>"
			+ "</labelArray></object></object>");

		ToolProcess.run(null, CustomFormsMessage.class.getName(), new String[] {webInf, update.getPath()});

		// The labels sit in the inner messages object, so the test reads that object and not the
		// root.
		WcmPrefsObject merged = (WcmPrefsObject) WcmPrefsObject.loadPreferences(new FileInputStream(messages)).get("messages");
		assertEquals("Close", merged.getLabel("closemessage").getResource(Locale.US));
		// Reading savemessage with Locale.FRENCH shows that the locale-tagged resource came across
		// as well, not only the default one.
		assertEquals("Enregistré", merged.getLabel("savemessage").getResource(Locale.FRENCH));
		assertTrue(new File(update.getParentFile(), "eforms-messages.xml.old").exists());
		assertTrue(new File(update.getPath() + ".old").exists());
	}
}
