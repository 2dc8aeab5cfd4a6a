import java.io.File;

import vnds.novelmanager.Novel;
import vnds.novelmanager.SaveConverter;

/**
 * Example caller: converts the old save files of the novel kept in the folder given as argument.
 */
public class ConvertSaves {
	
	/**
	 * Reports whether the novel folder holds old saves and, if so, converts them.
	 */
	public static void main(String[] args) {
		// Throws ArrayIndexOutOfBoundsException when no folder argument is given.
		Novel novel = new Novel(new File(args[0]));
		// A folder without old saves is only reported and never passed to convert.
		if(!SaveConverter.containsOldSaves(novel.getFile())) {
			System.out.println("No old saves in " + novel.getFile());
			return;
		}
		System.out.println("Old saves found in " + novel.getFile() + ", converting");
		System.out.println(SaveConverter.convert(novel) ? "Conversion succeeded" : "Conversion failed");
	}
	
}
