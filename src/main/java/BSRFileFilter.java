import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The file chooser's filter for rule files: folders, and names that end in Main.ruleExtension.
 */
public class BSRFileFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(Main.ruleExtension);
	}

	public String getDescription() {
		return "Rule files (*"+Main.ruleExtension+")";
	}
}
