package vnds.novelmanager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import timon.common.Log;
import timon.common.xml.XmlElement;

/**
 * Conversion class which handles save game files created by older versions,
 * which were incompatible with the newer, XML-based save system.
 */
public class SaveConverter {
	
	/**
	 * Reads 4 bytes from the given data input stream and converts
	 * them to an integer ("little endian").
	 */
	protected static final int readLE(DataInputStream in) throws IOException {
		int result = 0;
		for(int n = 0; n < 4; n++) {
			// Each read() yields 0 to 255 here, so adding shifted bytes equals OR-ing them.
			// Example: bytes 01 02 00 00 give 0x0201 = 513.
			result += (in.read() << (8 * n));
		}
		return result;
	}
	
	/**
	 * Writes the given integer to the given data output stream 4 bytes long
	 * ("little endian").
	 */
	protected static final void writeLE(DataOutputStream out, int value) throws IOException {
		for(int n = 0; n < 4; n++) {
			// Only the low byte is written each pass, so the sign bits brought in by >>= never
			// reach the output. Exactly 4 bytes are always written.
			out.writeByte(value & 0xff);
			value >>= 8;
		}
	}
	
	/**
	 * Returns true if the given file is a save file in the old format, or if
	 * the given directory contains one (searched recursively).
	 */
	public static boolean containsOldSaves(File file) {
		if(!file.exists()) {
			return false;
		}
		if(file.isDirectory()) {
			for(File f : file.listFiles()) {
				if(containsOldSaves(f)) {
					return true;
				}
			}
			// none of the files are old save games
			return false;
		} else {
			try {
				if(!isOldSave(file)) {return false;}
				// file is an old save game
				return true;
			} catch(IOException e) {
				Log.error(e);
				return false;
			}
		}
	}
	
	/**
	 * Returns true if the given file is a save file in the old save file format.
	 */
	public static boolean isOldSave(File f) throws IOException {
		String name = f.getName().toLowerCase();
		if(!name.matches("save\\d\\d.sav") && !name.matches("global.sav")) {
			return false;
		}
		// still not sure if the file contains XML
		boolean isXml = false;
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		byte[] buffer = new byte[128];
		in.read(buffer);
		// Leading whitespace is skipped. The first other byte decides: '<' means XML. An empty or
		// short file leaves zero bytes, which are not whitespace, so it counts as old.
		for(int n = 0; n < buffer.length; n++) {
			if(buffer[n] == '<') {
				// we have XML data
				isXml = true;
				break;
			}
			if(!Character.isWhitespace(buffer[n])) {
				isXml = false;
				break;
			}
		}
		in.close();
		return !isXml;
	}
	
	/**
	 * Converts all old saves in the given novel into the new format
	 * 
	 * @param novel the novel whose saves should be converted
	 * @return false if an error occurred.
	 */
	public static boolean convert(Novel novel) {
		File saveDir = new File(novel.getFile().getAbsolutePath() + "/save");
		for(File f : saveDir.listFiles()) {
			try {
				if(isOldSave(f)) {
					String newContents = null;
					if(f.getName().toLowerCase().equals("global.sav")) {
						newContents = convertGlobalSaveFile(f);
					} else {
						newContents = convertSaveFile(f);
					}
					if(newContents != null) {
						// replace numeric character references with the actual characters
						int index = 0;
						// Numeric references from toXmlString are turned back into literal
						// characters. Example: "&#233;" becomes "é", which is then written as
						// UTF-8.
						while((index = newContents.indexOf("&#",index)) >= 0) {
							int index2 = newContents.indexOf(';',index) + 1;
							int code = Integer.parseInt(newContents.substring(index + 2, index2 - 1));
							String replace = new String(new int[]{code},0,1);
							newContents = newContents.substring(0, index) + replace + newContents.substring(index2);
							// Skips past the inserted character so the search resumes after it.
							index++;
						}
						byte[] xmlBytes = newContents.getBytes("UTF-8");
						DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
						out.write(xmlBytes);
						out.flush();
						out.close();
					}
				}
			} catch(IOException e) {
				Log.showError(e);
				// The first failure stops the loop, and later files in the directory stay
				// unconverted.
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Converts the global save file into the new XML format (saved as a string).
	 */
	public static String convertGlobalSaveFile(File file) throws IOException {
		if(!file.exists()) {
			return null;
		}
		XmlElement root = new XmlElement("global");
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		
		// Layout: a little-endian count, then per entry a 64-byte name and a 4-byte little-endian
		// value.
		int numVars = readLE(in);
		for(int n = 0; n < numVars; n++) {
			byte[] varnameBytes = new byte[128];
			in.read(varnameBytes,0,64);
			// trim() strips the zero padding, including the 64 unused bytes of the buffer.
			String varname = new String(varnameBytes,"UTF-8").trim();
			int value = readLE(in);
			// Nameless entries are dropped, but their value was already read, so the stream stays
			// aligned.
			if(varname.length() > 0) {
				XmlElement e = root.addChild("var");
				e.addAttribute("name", varname);
				e.addAttribute("type", "int");
				e.addAttribute("value", value);
			}
		}
		
		in.close();
		return root.toXmlString();
	}
	
	/**
	 * Converts the given save file into the new XML format (saved as a string).
	 * 
	 * @param file the file to convert to XML
	 * @return the XML string, or null if the file does not exist
	 */
	public static String convertSaveFile(File file) throws IOException {
		if(!file.exists()) {
			return null;
		}
		XmlElement root = new XmlElement("save");
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		
		byte[] filenameBytes = new byte[128];
		// Layout: a 128-byte script name and a position, then the same variable table as
		// global.sav, then a 32-byte date.
		in.read(filenameBytes,0,128);
		String filename = new String(filenameBytes,"UTF-8").trim();
		int position = readLE(in);
		XmlElement scriptE = root.addChild("script");
		scriptE.addChild("file", filename);
		scriptE.addChild("position", position);
		
		XmlElement variablesE = root.addChild("variables");
		int numVars = readLE(in);
		for(int n = 0; n < numVars; n++) {
			byte[] varnameBytes = new byte[128];
			in.read(varnameBytes,0,64);
			String varname = new String(varnameBytes,"UTF-8").trim();
			int value = readLE(in);
			if(varname.length() > 0) {
				XmlElement e = variablesE.addChild("var");
				e.addAttribute("name", varname);
				e.addAttribute("type", "int");
				e.addAttribute("value", value);
			}
		}
		
		byte[] dateBytes = new byte[32];
		in.read(dateBytes,0,32);
		String date = new String(dateBytes,"UTF-8").trim();
		root.addChild("date", date);
		
		in.close();
		return root.toXmlString();
	}
	
	
}
