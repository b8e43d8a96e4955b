/*
 * Tests ResourceDiff.main by building a new and an old folder, each holding a list file that names
 * properties files, then checking the Strings.changes.txt it writes into the new folder.
 */
package tools;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class ResourceDiffTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String text) throws Exception
	{
		Files.writeString(f.toPath(), text);
	}

	@Test
	public void writesChangedAddedAndRemovedKeys() throws Exception
	{
		File newDir = tmp.newFolder("new");
		File oldDir = tmp.newFolder("old");
		// The Strings.en.US file lists the properties files to read, one name per line.
		write(new File(newDir, "Strings.en.US"), "a.properties\n");
		write(new File(newDir, "a.properties"), "same=1\nchanged=new\nadded=x\n");
		write(new File(oldDir, "Strings.en.US"), "a.properties\n");
		write(new File(oldDir, "a.properties"), "same=1\nchanged=old\nremoved=y\n");

		// Arguments are the new folder, the old folder, then the list file's base name.
		ResourceDiff.main(new String[] {newDir.getPath(), oldDir.getPath(), "Strings"});

		// Changed keys carry the new value, and the sections appear as changed, added, removed.
		assertEquals("\n\nCHANGED\n-----\nchanged=new\n"
			+ "\n\nADDED\n-----\nadded=x\n"
			+ "\n\nREMOVED\n-----\nremoved=y\n",
			Files.readString(new File(newDir, "Strings.changes.txt").toPath()));
	}

	/**
	 * Without a name.en.US list the name.en one is read; a later file in the list overrides an
	 * earlier one's keys; a side with nothing changed writes no heading.
	 */
	@Test
	public void readsTheLanguageListAndLetsLaterFilesOverride() throws Exception
	{
		File newDir = tmp.newFolder("new");
		File oldDir = tmp.newFolder("old");
		write(new File(newDir, "Strings.en"), "# files\na.properties\nb.properties\n");
		write(new File(newDir, "a.properties"), "k=1\n");
		write(new File(newDir, "b.properties"), "k=2\n");
		write(new File(oldDir, "Strings.en.US"), "a.properties\n");
		write(new File(oldDir, "a.properties"), "k=1\n");

		ResourceDiff.main(new String[] {newDir.getPath(), oldDir.getPath(), "Strings"});

		// b.properties' k=2 overrides a.properties' k=1, so k differs from the old 1.
		assertEquals("\n\nCHANGED\n-----\nk=2\n",
			Files.readString(new File(newDir, "Strings.changes.txt").toPath()));
	}
}
