/*
 * Checks SearchConfig.main, which takes the path of a SimpleSearch.xml and the path of an update
 * file and rewrites the former. The option and group helpers build searchOption and
 * searchOptionGroup XML, so expected and actual text can be compared as whole strings. The first
 * test pins the exact merged output for a tiny file. The second runs an update against the shipped
 * WEB-INF/SimpleSearch.xml and loads the result with SearchConfig.load to count its options.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a searchOption whose label uses the key as both its localizationKey and its default
	 * text, followed by the extra XML given, such as a mimeTypes array or a symname setting.
	 */
	private static String option(String key, String mimeTypes)
	{
		return "<object key=\"searchOption\"><label key=\"label\" localizationKey=\"" + key + "\"><resource>" + key
			+ "</resource></label>" + mimeTypes + "</object>";
	}

	/**
	 * Builds a searchOptionGroup labelled the same way, wrapping the given options in a
	 * searchOptions list; an empty string gives an empty group.
	 */
	private static String group(String key, String options)
	{
		return "<object key=\"searchOptionGroup\"><label key=\"label\" localizationKey=\"" + key + "\"><resource>" + key
			+ "</resource></label><list key=\"searchOptions\">" + options + "</list></object>";
	}

	/**
	 * The update's options with mime types go to the second group: one the group has gets the new
	 * mime types, a new one is added at the end; the first group and options without mime types are
	 * left alone.
	 */
	@Test
	public void mergesMimeTypeOptionsIntoTheSecondGroup() throws Exception
	{
		// basic is reused in the expected text below, because the first group must come back
		// unchanged.
		String basic = group("grp.basic", option("opt.title", "<setting key=\"symname\">DocumentTitle</setting>"));
		String original = "<object key=\"simpleSearch\"><list key=\"searchOptionGroups\">" + basic
			+ group("grp.type", option("opt.docs", "<array key=\"mimeTypes\"><value>application/msword</value></array>"))
			+ "</list></object>";
		File simpleSearch = new File(tmp.newFolder("conf"), "SimpleSearch.xml");
		Files.writeString(simpleSearch.toPath(), original);
		File update = new File(tmp.newFolder("upgrade"), "UpdateSimpleSearch.xml");
		String images = option("opt.images", "<array key=\"mimeTypes\"><value>image/png</value></array>");
		// The update's grp.type has three options: opt.docs adds application/pdf to an option the
		// file has, opt.author has no mimeTypes and must be ignored, and opt.images is new.
		Files.writeString(update.toPath(), "<object key=\"simpleSearch\"><list key=\"searchOptionGroups\">"
			+ group("grp.type",
				option("opt.docs", "<array key=\"mimeTypes\"><value>application/msword</value><value>application/pdf</value></array>")
				+ option("opt.author", "<setting key=\"symname\">Creator</setting>")
				+ images)
			+ "</list></object>");

		SearchConfig.main(new String[] {simpleSearch.getPath(), update.getPath()});

		// The rewritten file gains an XML declaration and a newline ahead of the root and
		// otherwise matches the layout of its input. opt.author is absent, and opt.images follows
		// opt.docs.
		assertEquals("<?xml version=\"1.0\"?>\n<object key=\"simpleSearch\"><list key=\"searchOptionGroups\">" + basic
			+ group("grp.type",
				option("opt.docs", "<array key=\"mimeTypes\"><value>application/msword</value><value>application/pdf</value></array>")
				+ images)
			+ "</list></object>",
			Files.readString(simpleSearch.toPath()));
		// The backup in the update's folder holds the original text unchanged, and the update file
		// itself stays where it was.
		assertEquals(original, Files.readString(new File(update.getParentFile(), "SimpleSearch.xml.old").toPath()));
		assertTrue(update.exists());
	}

	/** The shipped SimpleSearch.xml takes a new file type into its second group and keeps the rest. */
	@Test
	public void upgradesTheShippedFile() throws Exception
	{
		String shipped = Files.readString(new File("src/main/webapp/WEB-INF/SimpleSearch.xml").toPath());
		File simpleSearch = new File(tmp.newFolder("conf"), "SimpleSearch.xml");
		Files.writeString(simpleSearch.toPath(), shipped);
		File update = new File(tmp.newFolder("upgrade"), "UpdateSimpleSearch.xml");
		String images = option("server.SimpleSearch.images", "<array key=\"mimeTypes\"><value>image/png</value></array>");
		// grp.basic is empty here, so only the images option in the second group has anything to
		// add.
		Files.writeString(update.toPath(), "<object key=\"simpleSearch\"><list key=\"searchOptionGroups\">"
			+ group("grp.basic", "") + group("grp.type", images) + "</list></object>");

		SearchConfig.main(new String[] {simpleSearch.getPath(), update.getPath()});

		String upgraded = Files.readString(simpleSearch.toPath());
		// The assertion message is the upgraded text, so a failure shows what was written; the
		// word option must survive alongside the added images option.
		assertTrue(upgraded, upgraded.contains(images) && upgraded.contains("server.SimpleSearch.word"));
		SearchConfig.load(new java.io.FileInputStream(simpleSearch));
		// getAllSearchOptions reads what the preceding load call stored, so the two calls must
		// come in this order; 7 fixes the count the upgraded shipped file must yield.
		assertEquals(7, SearchConfig.getAllSearchOptions().size());
	}
}
