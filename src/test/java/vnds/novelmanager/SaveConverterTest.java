/*
 * Builds old-style binary saves in a fresh JUnit temporary folder and checks how SaveConverter
 * detects them, returns them as XML text and rewrites a novel's save folder in place. Integers go
 * through SaveConverter.writeLE and strings are UTF-8 cut or zero-padded to fixed widths. An old
 * save holds a 128-byte script name, a position, a variable table and a 32-byte date. An old
 * global file holds only the variable table.
 */
package vnds.novelmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the detection and conversion of old save files, built with {@link SaveConverter#writeLE}.
 */
public class SaveConverterTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private static void writePadded(DataOutputStream out, String s, int length) throws IOException {
		// Arrays.copyOf pads with zero bytes or cuts to exactly length, so a long UTF-8 name may
		// be cut inside a character.
		out.write(Arrays.copyOf(s.getBytes("UTF-8"), length));
	}
	
	/** Writes an old variable table: a count, then each name padded to 64 bytes and its value. */
	private static void writeVars(DataOutputStream out, Object... namesAndValues) throws IOException {
		// The count is the number of pairs, so ("score", 7, "", 5, "café", -3) writes 3 even
		// though one name is empty.
		SaveConverter.writeLE(out, namesAndValues.length / 2);
		for(int n = 0; n < namesAndValues.length; n += 2) {
			writePadded(out, (String) namesAndValues[n], 64);
			SaveConverter.writeLE(out, (Integer) namesAndValues[n + 1]);
		}
	}
	
	private static File oldSave(File f, String script, int position, String date, Object... vars) throws IOException {
		// Parent folders are created so nested paths such as save/old/save02.sav can be written.
		f.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		writePadded(out, script, 128);
		SaveConverter.writeLE(out, position);
		writeVars(out, vars);
		writePadded(out, date, 32);
		out.close();
		return f;
	}
	
	private static File oldGlobal(File f, Object... vars) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		writeVars(out, vars);
		out.close();
		return f;
	}
	
	private static File write(File f, String contents) throws IOException {
		Files.write(f.toPath(), contents.getBytes("UTF-8"));
		return f;
	}
	
	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
	
	@Test
	public void detectsOldSaves() throws IOException {
		File novel = tmp.newFolder("novel");
		// A file starting with whitespace and then '<', and an empty non-save file, must both not
		// count as old saves.
		write(new File(novel, "save01.sav"), " \n\t<save />\n");
		write(new File(novel, "notes.txt"), "");
		assertFalse(SaveConverter.containsOldSaves(novel));
		// The old save sits two folders deep, so detection has to search subfolders.
		oldSave(new File(novel, "save/old/save02.sav"), "main.scr", 1, "");
		assertTrue(SaveConverter.containsOldSaves(novel));
		// A folder that does not exist yields false rather than an exception.
		assertFalse(SaveConverter.containsOldSaves(new File(novel, "missing")));
	}
	
	@Test
	public void convertsSaveFile() throws IOException {
		// Three variables are written but two are expected: the one with an empty name is dropped,
		// and é becomes the reference &#233;.
		File f = oldSave(tmp.newFile("save01.sav"), "main.scr", 42, "2008-05-01 12:00",
				"score", 7, "", 5, "café", -3);
		assertEquals("<save>\n"
				+ "\t<script>\n"
				+ "\t\t<file>main.scr</file>\n"
				+ "\t\t<position>42</position>\n"
				+ "\t</script>\n"
				+ "\t<variables>\n"
				+ "\t\t<var name=\"score\" type=\"int\" value=\"7\" />\n"
				+ "\t\t<var name=\"caf&#233;\" type=\"int\" value=\"-3\" />\n"
				+ "\t</variables>\n"
				+ "\t<date>2008-05-01 12:00</date>\n"
				+ "</save>\n", SaveConverter.convertSaveFile(f));
		// A file that does not exist yields null.
		assertNull(SaveConverter.convertSaveFile(new File(tmp.getRoot(), "save09.sav")));
	}
	
	@Test
	public void convertsGlobalSaveFile() throws IOException {
		// The empty-named entry is dropped, and 300000 shows that the full four-byte value is
		// read.
		File f = oldGlobal(tmp.newFile("global.sav"), "seen", 1, "", 2, "endings", 300000);
		assertEquals("<global>\n"
				+ "\t<var name=\"seen\" type=\"int\" value=\"1\" />\n"
				+ "\t<var name=\"endings\" type=\"int\" value=\"300000\" />\n"
				+ "</global>\n", SaveConverter.convertGlobalSaveFile(f));
	}
	
	@Test
	public void convertsNovelSavesInPlace() throws IOException {
		File novel = tmp.newFolder("novel");
		File save = oldSave(new File(novel, "save/save01.sav"), "main.scr", 3, "", "é&<", 1);
		File global = oldGlobal(new File(novel, "save/global.sav"), "seen", 1);
		File xml = write(new File(novel, "save/save03.sav"), "<save>&#233;</save>\n");
		assertTrue(SaveConverter.convert(new Novel(novel)));
		String converted = read(save);
		assertTrue(converted.startsWith("<save>\n"));
		// After writing to disk, é is expected as a plain character in the UTF-8 file, while & and
		// < are still escaped.
		assertTrue(converted.contains("<var name=\"é&amp;&lt;\" type=\"int\" value=\"1\" />"));
		assertEquals("<global>\n\t<var name=\"seen\" type=\"int\" value=\"1\" />\n</global>\n", read(global));
		// A save that is already XML must stay byte for byte unchanged.
		assertEquals("<save>&#233;</save>\n", read(xml));
		assertFalse(SaveConverter.containsOldSaves(novel));
		
		// A folder named like a save file makes the whole conversion report failure.
		assertTrue(new File(novel, "save/save02.sav").mkdir());
		assertFalse(SaveConverter.convert(new Novel(novel)));
	}
	
}
