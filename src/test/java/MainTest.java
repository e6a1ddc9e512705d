/*
 * Exercises the teacher's window: the Rules editor that it swaps into its content pane, saving and
 * loading a rule file through a chooser that approves without showing a dialog, and the log view
 * that NewLogReader fills from the in-JVM server. Each log test uses a pin of its own, so lines
 * from other tests stay out of its view.
 */
import java.awt.Component;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The teacher's program: its rules editor and its log view.
 */
public class MainTest {

	static Rules editor(Main main) {
		// Main.showPanel empties the content pane and adds a single panel, so after the button is
		// pressed, component 0 is the editor.
		return (Rules)main.getContentPane().getComponent(0);
	}

	@Test
	public void opensTheEditorAndReturns() throws Exception {
		StandIn.start();
		Main main = new Main("9200", null);
		main.rulesButton.doClick();
		Rules rules = editor(main);
		assertEquals(10, rules.table.getRowCount());
		// Cancel is expected to call Main.stopRules, which puts the log view back.
		rules.cancelButton.doClick();
		assertSame(main.view, main.getContentPane().getComponent(0));
	}

	/** The notice that is showing, or null. */
	static JDialog notice() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return (JDialog)window;
			}
		}
		return null;
	}

	@Test
	public void savedRulesLoadAgain() throws Exception {
		StandIn.start();
		File dir = Files.createTempDirectory("rules").toFile();
		Main main = new Main("9200", null);
		Rules rules = new Rules(main);
		rules.loadRules(null);
		TableModel model = rules.table.getModel();
		// editing the last row adds 5 rows
		for (int k = 0; k < 12; k++) {
			model.setValueAt("e" + k, k, 0);
			model.setValueAt(k == 1, k, 1);
			model.setValueAt("form" + k, k, 7);
		}
		assertEquals(15, rules.maxSize);
		rules.pronounsEntry[0].setText("je");
		rules.accentsText.setText("\u00e9\u00e8");
		rules.shortBox.setSelected(true);
		// the chosen name gets the extension
		main.fcr = new JFileChooser() {
			public int showSaveDialog(Component parent) {
				return APPROVE_OPTION;
			}
		};
		// a folder that isn't there: the teacher is told, and nothing counts as saved
		main.fcr.setSelectedFile(new File(dir, "missing/verbs"));
		// Clicked through invokeLater so that this thread stays free to find and close the notice
		// the click brings up.
		SwingUtilities.invokeLater(rules.saveButton::doClick);
		StandIn.waitFor("the notice", () -> notice() != null);
		JOptionPane pane = (JOptionPane)notice().getContentPane().getComponent(0);
		assertTrue(((String)pane.getMessage()).startsWith("Not saved: "));
		notice().dispose();
		// An empty task on the event thread returns only after the click's handler has finished,
		// once the notice has closed.
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(main.rulesFile);

		main.fcr.setSelectedFile(new File(dir, "verbs"));
		rules.saveButton.doClick();
		// The chosen name verbs gets .bsr added, while the label shows it without the extension.
		assertEquals(new File(dir, "verbs.bsr").getPath(), main.rulesFile);
		assertEquals("verbs", main.rulesName.getText());
		BufferedReader file = new BufferedReader(new FileReader(main.rulesFile));
		// Only the first 17 lines are checked: two yes/no lines, the accents, the first pronoun,
		// then row 0's entry and form, then row 1, the ticked row, as _e1.
		String lines[] = { "no", "yes", "\u00e9\u00e8", "je", "", "", "", "", "", "e0", "", "", "", "", "", "form0", "_e1" };
		for (int k = 0; k < lines.length; k++) {
			assertEquals(lines[k], file.readLine());
		}
		file.close();

		// A new Main given the saved path loads that file when its editor opens, so every value
		// set above should come back, including the 15 rows.
		Main loaded = new Main("9200", main.rulesFile);
		loaded.rulesButton.doClick();
		rules = editor(loaded);
		assertEquals(15, rules.maxSize);
		assertEquals(Boolean.FALSE, rules.table.getValueAt(0, 1));
		assertEquals(Boolean.TRUE, rules.table.getValueAt(1, 1));
		assertEquals("e1", rules.table.getValueAt(1, 0));
		assertEquals("form11", rules.table.getValueAt(11, 7));
		assertEquals("je", rules.pronounsEntry[0].getText());
		assertEquals("\u00e9\u00e8", rules.accentsText.getText());
		assertTrue(rules.shortBox.isSelected());
		assertFalse(rules.pronounsBox.isSelected());

		// Reset is expected to go back to 10 blank, unticked rows.
		rules.resetButton.doClick();
		assertEquals(10, rules.table.getRowCount());
		for (int k = 0; k < 10; k++) {
			assertEquals("", rules.table.getValueAt(k, 0));
			assertEquals(Boolean.FALSE, rules.table.getValueAt(k, 1));
		}
	}

	@Test
	public void showsAndFiltersTheGamesLog() throws Exception {
		StandIn.start();
		Main main = new Main("9300", null);
		Logger ann = new Logger("9300", "Ann", StandIn.SERVER);
		ann.logMessage("SPACE START!");
		// Players are numbered in the order they first appear in the log, so Ann is (1) and Bob
		// (2).
		StandIn.waitFor("Ann", () -> main.logText.getText().equals("(1) Ann: SPACE START!\n"));
		Logger bob = new Logger("9300", "Bob", StandIn.SERVER);
		bob.logMessage("SPACE WON! Score: 600");
		StandIn.waitFor("Bob", () -> main.logText.getText().endsWith("(2) Bob: SPACE WON! Score: 600\n"));
		ann.ended();
		bob.ended();
		// Five entries: the empty filter, the two player entries from nameAdded, and the words
		// from getFilters; addFilter keeps out anything already listed.
		StandIn.waitFor("the filters", () -> main.filterBox.getItemCount() == 5);
		String filters[] = new String[5];
		for (int k = 0; k < 5; k++) {
			filters[k] = main.filterBox.getItemAt(k);
		}
		assertArrayEquals(new String[] { "", "(1) Ann", "START!", "(2) Bob", "WON!" }, filters);

		// Choosing Bob's entry sets Main.filter and interrupts the reader, which should then show
		// only his line.
		main.filterBox.setSelectedItem("(2) Bob");
		StandIn.waitFor("Bob's lines", () -> main.logText.getText().equals("(2) Bob: SPACE WON! Score: 600\n"));
	}
}
