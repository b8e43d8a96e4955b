/*
 * Checks that the ClassFilterConfig tool merges the entries of an update file's
 * newClassFilterTypes list into ClassFilter.xml. An entry whose key the file lacks is added whole,
 * and one whose key it already has stays as it was. The test writes both XML files into a
 * temporary folder and runs the tool through ToolProcess. It then reloads ClassFilter.xml with
 * WcmPrefsObject and checks the merged values and the two backup files left in the update's
 * folder.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.apps.server.util.ToolProcess;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClassFilterConfigTest
{
	/**
	 * TemporaryFolder gives each test a fresh root that JUnit deletes afterwards, so the conf and
	 * upgrade folders never collide between runs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A filter type the file lacks is added; one it has is kept as it is. */
	@Test
	public void addsNewClassFilterTypes() throws Exception
	{
		File conf = tmp.newFolder("conf");
		File classFilter = new File(conf, "ClassFilter.xml");
		// The file has a compoundDocumentFilterClassSetting for OS1 but no
		// objectStoreFilterSetting object, so the update below covers one case of each rule.
		Files.writeString(classFilter.toPath(), "<object key=\"classFilter\">"
			+ "<list key=\"objectStoreFilterSettings\"/>"
			+ "<object key=\"compoundDocumentFilterClassSetting\"><setting key=\"objectStoreName\">OS1</setting>"
			+ "<list key=\"excludedClasses\"/></object>"
			+ "</object>");
		// The string ToolProcess.webInf makes from the root and conf is the tool's first argument,
		// ahead of the update file's path.
		String webInf = ToolProcess.webInf(tmp.getRoot(), conf);
		File update = new File(tmp.newFolder("upgrade"), "UpdateClassFilter.xml");
		Files.writeString(update.toPath(), "<object key=\"classFilter\"><list key=\"newClassFilterTypes\">"
			+ "<object key=\"objectStoreFilterSetting\"><setting key=\"objectStoreName\">Default</setting>"
			+ "<list key=\"filterClassSettings\"><object key=\"filterClassSetting\"><setting key=\"objectType\">document</setting>"
			+ "<array key=\"excludedClasses\"><value>Email</value></array><list key=\"folderClassSettings\"/></object></list></object>"
			+ "<object key=\"compoundDocumentFilterClassSetting\"><setting key=\"objectStoreName\">OS2</setting></object>"
			+ "</list></object>");

		ToolProcess.run(null, ClassFilterConfig.class.getName(), new String[] {webInf, update.getPath()});

		WcmPrefsObject merged = WcmPrefsObject.loadPreferences(new FileInputStream(classFilter));
		WcmPrefsObject added = (WcmPrefsObject) merged.get("objectStoreFilterSetting");
		assertEquals("Default", added.get("objectStoreName"));
		WcmPrefsObject setting = (WcmPrefsObject) ((List) added.get("filterClassSettings")).get(0);
		assertEquals("document", setting.get("objectType"));
		// OS1 and not the update's OS2: the existing entry wins over the update's entry with the
		// same key.
		assertEquals("OS1", ((WcmPrefsObject) merged.get("compoundDocumentFilterClassSetting")).get("objectStoreName"));
		// The backup of ClassFilter.xml is written to the update file's folder, not to conf.
		assertTrue(new File(update.getParentFile(), "ClassFilter.xml.old").exists());
		assertTrue(new File(update.getPath() + ".old").exists());
	}
}
