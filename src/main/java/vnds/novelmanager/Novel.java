package vnds.novelmanager;

import java.io.File;

/**
 * A novel kept in a folder of its own; its save files lie in the "save" folder inside it.
 */
public class Novel {
	
	/**
	 * Kept as given; whether the folder exists is never checked here.
	 */
	private final File file;
	
	/**
	 * Creates the novel kept in the given folder.
	 */
	public Novel(File file) {
		this.file = file;
	}
	
	/**
	 * Returns the folder that holds the novel.
	 */
	public File getFile() {
		return file;
	}
	
}
