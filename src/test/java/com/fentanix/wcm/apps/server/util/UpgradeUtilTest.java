/*
 * Calls UpgradeUtil.main in the test's own process to merge a changes document into a web.xml,
 * then compares the result as text. The files helper writes the fixed WEB_XML into a temporary
 * WEB-INF and the changes into a separate upgrade folder, setting the two fields that each test
 * passes to main. Tests that need another starting web.xml overwrite webXml after calling it.
 * Comparisons go through flat, which drops whitespace between tags, so they test element order and
 * content but not line layout.
 */
package com.fentanix.wcm.apps.server.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpgradeUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The starting web.xml has a DOCTYPE, one entry of each kind in the order the merge must keep,
	 * a context-param with an id attribute, and a servlet named Old with a mapping, both to be
	 * removed.
	 */
	private static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n"
		+ "<web-app>\n"
		+ "<display-name>Workplace</display-name>\n"
		+ "<context-param id=\"p1\"><param-name>uiRoot</param-name><param-value>WEB-INF</param-value></context-param>\n"
		+ "<filter><filter-name>F</filter-name><filter-class>x.F</filter-class></filter>\n"
		+ "<filter-mapping><filter-name>F</filter-name><url-pattern>/a/*</url-pattern></filter-mapping>\n"
		+ "<servlet><servlet-name>Old</servlet-name><servlet-class>x.Old</servlet-class></servlet>\n"
		+ "<servlet><servlet-name>Kept</servlet-name><servlet-class>x.Kept</servlet-class></servlet>\n"
		+ "<servlet-mapping><servlet-name>Old</servlet-name><url-pattern>/old</url-pattern></servlet-mapping>\n"
		+ "<welcome-file-list><welcome-file>index.jsp</welcome-file></welcome-file-list>\n"
		+ "</web-app>\n";

	private File webXml;
	private File changes;

	/**
	 * To be called once per test: newFolder throws when a folder of that name already exists in
	 * the temporary root.
	 */
	private void files(String changesText) throws Exception
	{
		File webInf = tmp.newFolder("WEB-INF");
		webXml = new File(webInf, "web.xml");
		Files.writeString(webXml.toPath(), WEB_XML);
		changes = new File(tmp.newFolder("upgrade"), "UpdateWebXML.xml");
		Files.writeString(changes.toPath(), changesText);
	}

	private static String flat(String xml)
	{
		// Only whitespace between a closing and an opening angle bracket is removed, so text
		// inside elements stays; for example "<a>\n  <b>" becomes "<a><b>".
		return xml.replaceAll(">\\s+<", "><");
	}

	@Test
	public void mergesTheChangesIntoWebXml() throws Exception
	{
		// The changes group additions and removals by element type; the welcome-file-list is given
		// whole and replaces the existing one.
		files("<changes>"
			+ "<addContextParams><context-param><param-name>uiRoot</param-name><param-value>UI</param-value></context-param></addContextParams>"
			+ "<addServlets><servlet><servlet-name>New</servlet-name><servlet-class>x.New</servlet-class></servlet></addServlets>"
			+ "<addServletMappings><servlet-mapping><servlet-name>New</servlet-name><url-pattern>/new</url-pattern></servlet-mapping></addServletMappings>"
			+ "<removeServlets><servlet><servlet-name>Old</servlet-name></servlet></removeServlets>"
			+ "<removeServletMappings><servlet-mapping><url-pattern>/old</url-pattern></servlet-mapping></removeServletMappings>"
			+ "<welcome-file-list><welcome-file>WcmDefault.jsp</welcome-file></welcome-file-list>"
			+ "</changes>");

		// With two arguments, main merges into web.xml in place.
		UpgradeUtil.main(new String[] {webXml.getPath(), changes.getPath()});

		String merged = flat(Files.readString(webXml.toPath()));
		assertTrue(merged, merged.contains("<!DOCTYPE web-app PUBLIC"));
		// The added uiRoot param takes the place of the old one with the same name, right after
		// display-name, and arrives without the id attribute.
		assertTrue(merged, merged.contains("<display-name>Workplace</display-name>"
			+ "<context-param><param-name>uiRoot</param-name><param-value>UI</param-value></context-param>"));
		// WEB-INF appeared only in the old uiRoot value, so its absence shows the old param did
		// not survive beside the new one.
		assertFalse(merged, merged.contains("WEB-INF"));
		// Old is gone both as a servlet, removed by name, and as a mapping, removed by
		// url-pattern.
		assertFalse(merged, merged.contains("Old"));
		// The new servlet goes directly after Kept, the last existing servlet, rather than at the
		// end of the document.
		assertTrue(merged, merged.contains("<servlet-name>Kept</servlet-name><servlet-class>x.Kept</servlet-class></servlet>"
			+ "<servlet><servlet-name>New</servlet-name>"));
		assertTrue(merged, merged.contains("<servlet-mapping><servlet-name>New</servlet-name><url-pattern>/new</url-pattern></servlet-mapping>"));
		assertTrue(merged, merged.contains("<welcome-file-list><welcome-file>WcmDefault.jsp</welcome-file></welcome-file-list>"));
		// The original text is backed up as web.xml.old beside the changes file, and the changes
		// file no longer exists under its own name, having been renamed with .old.
		assertEquals(WEB_XML, Files.readString(new File(changes.getParentFile(), "web.xml.old").toPath()));
		assertFalse(changes.exists());
		assertTrue(new File(changes.getPath() + ".old").exists());
	}

	/**
	 * A filter mapping is the same entry only when both its filter name and its pattern match: one
	 * with a new pattern goes in beside the old one, one with the same pattern replaces it.
	 */
	@Test
	public void matchesFilterMappingsOnNameAndPattern() throws Exception
	{
		files("<changes><addFilterMappings>"
			+ "<filter-mapping><filter-name>F</filter-name><url-pattern>/b/*</url-pattern></filter-mapping>"
			+ "<filter-mapping><filter-name>F</filter-name><url-pattern>/a/*</url-pattern><dispatcher>FORWARD</dispatcher></filter-mapping>"
			+ "</addFilterMappings></changes>");

		UpgradeUtil.main(new String[] {webXml.getPath(), changes.getPath()});

		String merged = flat(Files.readString(webXml.toPath()));
		assertTrue(merged, merged.contains("</filter>"
			+ "<filter-mapping><filter-name>F</filter-name><url-pattern>/b/*</url-pattern></filter-mapping>"
			+ "<filter-mapping><filter-name>F</filter-name><url-pattern>/a/*</url-pattern><dispatcher>FORWARD</dispatcher></filter-mapping>"
			+ "<servlet>"));
	}

	/** The web.xml the project ships takes the added elements and the new welcome files as they are. */
	@Test
	public void mergesIntoTheShippedWebXml() throws Exception
	{
		files("<changes><addServlets><servlet><servlet-name>New</servlet-name><servlet-class>x.New</servlet-class></servlet></addServlets>"
			+ "<welcome-file-list><welcome-file>Browse.jsp</welcome-file></welcome-file-list></changes>");
		// Replaces the fixed WEB_XML with the project's own file, after files has created the
		// folders.
		Files.copy(new File("src/main/webapp/WEB-INF/web.xml").toPath(), webXml.toPath(), StandardCopyOption.REPLACE_EXISTING);

		UpgradeUtil.main(new String[] {webXml.getPath(), changes.getPath()});

		String merged = flat(Files.readString(webXml.toPath()));
		assertTrue(merged, merged.contains("<servlet><servlet-name>New</servlet-name>"));
		assertTrue(merged, merged.contains("<welcome-file-list><welcome-file>Browse.jsp</welcome-file></welcome-file-list>"));
	}

	/**
	 * In a web.xml written without line breaks, a replaced last entry is put back, and a new type
	 * goes among web-app's children, not after a description nested in a servlet.
	 */
	@Test
	public void insertsAtTheTopLevelOfACompactWebXml() throws Exception
	{
		// A context-param, a type the compact file lacks, and a servlet S that replaces its only
		// servlet.
		files("<changes>"
			+ "<addContextParams><context-param><param-name>p</param-name><param-value>v</param-value></context-param></addContextParams>"
			+ "<addServlets><servlet><servlet-name>S</servlet-name><servlet-class>x.S2</servlet-class></servlet></addServlets>"
			+ "</changes>");
		// A single-line web.xml whose only servlet, S, begins with a nested description element.
		Files.writeString(webXml.toPath(), "<web-app><display-name>W</display-name>"
			+ "<servlet><description>d</description><servlet-name>S</servlet-name><servlet-class>x.S</servlet-class></servlet></web-app>");

		UpgradeUtil.main(new String[] {webXml.getPath(), changes.getPath()});

		String merged = flat(Files.readString(webXml.toPath()));
		// The context-param lands after display-name among web-app's children, and the new S takes
		// the old one's place, without its description, right before the closing web-app tag.
		assertTrue(merged, merged.contains("<web-app><display-name>W</display-name>"
			+ "<context-param><param-name>p</param-name><param-value>v</param-value></context-param>"
			+ "<servlet><servlet-name>S</servlet-name><servlet-class>x.S2</servlet-class></servlet></web-app>"));
	}

	/** A third argument only writes web.xml_updated.xml beside web.xml and changes nothing. */
	@Test
	public void testModeLeavesTheFilesAsTheyWere() throws Exception
	{
		files("<changes><addServlets><servlet><servlet-name>New</servlet-name><servlet-class>x.New</servlet-class></servlet></addServlets></changes>");

		UpgradeUtil.main(new String[] {webXml.getPath(), changes.getPath(), "test"});

		// The web.xml keeps its exact text and the changes file keeps its name, so no backup or
		// rename happens; the merged result exists only in the _updated.xml file.
		assertEquals(WEB_XML, Files.readString(webXml.toPath()));
		assertTrue(changes.exists());
		assertTrue(Files.readString(new File(webXml.getPath() + "_updated.xml").toPath()).contains("<servlet-name>New</servlet-name>"));
	}
}
