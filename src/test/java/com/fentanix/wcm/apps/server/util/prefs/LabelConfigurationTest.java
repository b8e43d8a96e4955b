/*
 * Checks that LabelConfiguration merges newLabels arrays into the two label sets of
 * ConfigurableLabels.xml, userInterfaceLabels and systemPropertiesLabels. Each set takes its
 * labels from the update object with the same key. Existing keys keep their text, new keys are
 * added, and the tool leaves backups in the update's folder. The second test passes the update by
 * its bare file name together with the upgrade folder, and checks that the merge and the backup
 * still happen there.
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

public class LabelConfigurationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Labels with new keys are added to both sets; a label whose key is there keeps its text. */
	@Test
	public void addsNewLabels() throws Exception
	{
		File conf = tmp.newFolder("conf");
		File labels = new File(conf, "ConfigurableLabels.xml");
		// systemPropertiesLabels starts empty, so DocumentTitle can only arrive through the
		// update's second labelArray.
		Files.writeString(labels.toPath(), "<object key=\"configurableLabels\"><object key=\"userInterfaceLabels\">"
			+ "<label key=\"Class\"><resource>Class</resource></label>"
			+ "</object><object key=\"systemPropertiesLabels\"/></object>");
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File update = new File(tmp.newFolder("upgrade"), "UpdateConfigurableLabels.xml");
		Files.writeString(update.toPath(), "<object key=\"configurableLabels\">"
			+ "<object key=\"userInterfaceLabels\"><labelArray key=\"newLabels\">"
			+ "<label key=\"Class\"><resource>Kind</resource></label><label key=\"Path\"><resource>Path</resource></label>"
			+ "</labelArray></object>"
			+ "<object key=\"systemPropertiesLabels\"><labelArray key=\"newLabels\">"
			+ "<label key=\"DocumentTitle\"><resource>Title</resource></label>"
			+ "</labelArray></object></object>");

		ToolProcess.run(null, LabelConfiguration.class.getName(), new String[] {webInf, update.getPath()});

		// The file is reloaded from disk, so the assertions see what the tool wrote and not any
		// in-memory state.
		WcmPrefsObject merged = WcmPrefsObject.loadPreferences(new FileInputStream(labels));
		WcmPrefsObject ui = (WcmPrefsObject) merged.get("userInterfaceLabels");
		// Class appears in both files; reading Class rather than the update's Kind shows the
		// existing label was kept.
		assertEquals("Class", ui.getLabel("Class").getResource(Locale.US));
		assertEquals("Path", ui.getLabel("Path").getResource(Locale.US));
		assertEquals("Title", ((WcmPrefsObject) merged.get("systemPropertiesLabels")).getLabel("DocumentTitle").getResource(Locale.US));
		assertTrue(new File(update.getParentFile(), "ConfigurableLabels.xml.old").exists());
		// The update itself also gets a .old copy next to it.
		assertTrue(new File(update.getPath() + ".old").exists());
	}

	/** Started in the update file's folder and given its bare name, the tool merges and backs up there. */
	@Test
	public void mergesAnUpdateFileGivenByItsName() throws Exception
	{
		File conf = tmp.newFolder("conf");
		File labels = new File(conf, "ConfigurableLabels.xml");
		// Both label sets start empty, so every label read afterwards came from the update.
		Files.writeString(labels.toPath(), "<object key=\"configurableLabels\"><object key=\"userInterfaceLabels\"/>"
			+ "<object key=\"systemPropertiesLabels\"/></object>");
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File upgrade = tmp.newFolder("upgrade");
		Files.writeString(new File(upgrade, "UpdateConfigurableLabels.xml").toPath(), "<object key=\"configurableLabels\">"
			+ "<object key=\"userInterfaceLabels\"><labelArray key=\"newLabels\">"
			+ "<label key=\"Path\"><resource>Path</resource></label></labelArray></object>"
			+ "<object key=\"systemPropertiesLabels\"><labelArray key=\"newLabels\">"
			+ "<label key=\"DocumentTitle\"><resource>Title</resource></label></labelArray></object></object>");

		// This overload takes the upgrade folder first and only the file name as the tool's second
		// argument, so the merge succeeds only if the name is resolved against upgrade.
		ToolProcess.run(upgrade, null, LabelConfiguration.class.getName(), new String[] {webInf, "UpdateConfigurableLabels.xml"});

		WcmPrefsObject merged = WcmPrefsObject.loadPreferences(new FileInputStream(labels));
		assertEquals("Path", ((WcmPrefsObject) merged.get("userInterfaceLabels")).getLabel("Path").getResource(Locale.US));
		// The backup appears in upgrade, the folder the bare name pointed into.
		assertTrue(new File(upgrade, "ConfigurableLabels.xml.old").exists());
	}
}
