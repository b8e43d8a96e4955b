package tools;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * main ends the process with System.exit, so these go through the steps it takes.
 */
public class ResourceParserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out;

	/**
	 * Parses a folder holding the given files (name, text, name, text ...) into the out folder,
	 * as main does for a folder.
	 */
	private ResourceParser parse(String[] namesAndTexts) throws Exception
	{
		File src = tmp.newFolder();
		for (int i = 0; i < namesAndTexts.length; i += 2)
			Files.writeString(new File(src, namesAndTexts[i]).toPath(), namesAndTexts[i + 1]);
		if (out == null)
			out = tmp.newFolder("out");
		ResourceParser parser = new ResourceParser();
		parser.setTargetFolder(out.getPath() + File.separator);
		parser.initialize();
		List files = new ArrayList();
		ResourceParser.addFilesToList(src, files, new String[] {".java", ".jsp", ".xml", ".xsl"}, true);
		parser.parseList(files);
		parser.writeFiles();
		return parser;
	}

	private Properties load(String name) throws Exception
	{
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(out, name));
		p.load(in);
		in.close();
		return p;
	}

	@Test
	public void writesResourceFilesForTheLocalizedStrings() throws Exception
	{
		ResourceParser parser = parse(new String[] {
			"Page.java",
			"class Page {\n"
			+ "  Object a = new WcmString(\"ces.title\", \"Title\");\n"
			+ "  String b = WcmString.localize(locale, \"ces.name\", \"Name {0}\", n);\n"
			+ "  Object c = new WcmException(\"ces.bad\", \"Bad {0}\", n);\n"
			+ "}\n",
			"view.xsl",
			"<xsl:stylesheet><xsl:value-of select=\"java:com.fentanix.wcm.toolkit.util.WcmString.localize('app.hello', 'Hello')\"/></xsl:stylesheet>\n",
			"prefs.xml",
			"<object key=\"p\"><setting key=\"s\" localizationKey=\"app.setting\">Setting</setting>"
			+ "<label localizationKey=\"app.label\"><resource locale=\"fr\">Nom</resource><resource>Name</resource></label></object>\n"});

		assertEquals(0, parser.reportFinal());
		Properties strings = load("ces.strings.en.US.prb");
		assertEquals("Title", strings.getProperty("ces.title"));
		assertEquals("Name {0}", strings.getProperty("ces.name"));
		assertEquals("Bad {0}", load("ces.exceptions.en.US.prb").getProperty("ces.bad"));
		Properties app = load("app.strings.en.US.prb");
		assertEquals("Hello", app.getProperty("app.hello"));
		assertEquals("Setting", app.getProperty("app.setting"));
		assertEquals("Name", app.getProperty("app.label"));
		assertEquals("[app.strings.en.US.prb, ces.strings.en.US.prb]", sortedLines("WcmStringConfiguration.en.US"));
		assertEquals("[ces.exceptions.en.US.prb]", sortedLines("WcmExceptionConfiguration.en.US"));
	}

	/** A target folder given relative to the working folder takes a second run, which keeps the first one's strings. */
	@Test
	public void aRelativeTargetFolderTakesASecondRun() throws Exception
	{
		out = new File("").getAbsoluteFile().toPath().relativize(tmp.newFolder("rel").toPath()).toFile();
		parse(new String[] {"A.java", "class A { Object a = new WcmString(\"ces.first\", \"First\"); }\n"});
		parse(new String[] {"B.java", "class B { Object b = new WcmString(\"ces.second\", \"Second\"); }\n"});
		Properties strings = load("ces.strings.en.US.prb");
		assertEquals("First", strings.getProperty("ces.first"));
		assertEquals("Second", strings.getProperty("ces.second"));
	}

	private String sortedLines(String name) throws Exception
	{
		List lines = new ArrayList(Files.readAllLines(new File(out, name).toPath()));
		Collections.sort(lines);
		return lines.toString();
	}

	/**
	 * A value built by an expression is an error and fails the run; a value of only "{0}" is a
	 * warning and does not.
	 */
	@Test
	public void onlyErrorsFailTheRun() throws Exception
	{
		assertEquals(0, parse(new String[] {"A.java", "class A { Object a = new WcmString(\"ces.only\", \" {0} \"); }\n"}).reportFinal());
		assertEquals(1, parse(new String[] {"B.java", "class B { Object b = new WcmString(\"ces.built\", \"Hello \" + name); }\n"}).reportFinal());
		assertEquals("Hello ", load("ces.strings.en.US.prb").getProperty("ces.built"));
	}

	/** One key given two different texts in the same run is an error. */
	@Test
	public void aKeyWithTwoTextsFailsTheRun() throws Exception
	{
		assertEquals(1, parse(new String[] {"A.java", "class A { Object a = new WcmString(\"ces.close\", \"Close\");\n"
			+ "  Object b = new WcmString(\"ces.close\", \"Close window\"); }\n"}).reportFinal());
	}

	/** A page ending in an expression whose key is a variable is parsed to its end, with a warning. */
	@Test(timeout = 30000)
	public void aPageEndingInAnExpressionWithAVariableKeyIsParsed() throws Exception
	{
		ResourceParser parser = parse(new String[] {"Title.jsp", "<p><%= new WcmString(titleKey, \"Title\") %></p>\n",
			"A.java", "class A { Object a = new WcmString(\"ces.after\", \"After\"); }\n"});
		assertEquals(0, parser.reportFinal());
		assertEquals("After", load("ces.strings.en.US.prb").getProperty("ces.after"));
	}
}
