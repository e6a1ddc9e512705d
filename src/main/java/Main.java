import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The teacher's program: edits the rule file with Rules
 * and shows a game's log through NewLogReader.
 */
public class Main extends JFrame implements HasLog, ActionListener {

	private static final long serialVersionUID = 1L;

	static final int maxColumns = 6;				// form columns of a rule file
	static final String ruleExtension = ".bsr";

	String pronounTitle = "Pronouns:";
	String accentsTitle = "Accents:";
	JFileChooser fcr = new JFileChooser();
	String rulesFile;
	JLabel rulesName = new JLabel("");

	JButton rulesButton = new JButton("Edit rules");
	JComboBox<String> filterBox = new JComboBox<String>();
	JTextArea logText = new JTextArea(20, 60);
	JPanel view = new JPanel(new BorderLayout());
	String filter = "";
	volatile NewLogReader reader;

	public Main(String pin, String rulesFile) {
		super("Main");
		this.rulesFile = rulesFile;
		if (rulesFile != null) {
			rulesName.setText(new File(rulesFile).getName());
		}
		JPanel top = new JPanel();
		top.add(rulesName);
		top.add(rulesButton);
		top.add(new JLabel("Filter:"));
		top.add(filterBox);
		view.add(top, BorderLayout.NORTH);
		logText.setEditable(false);
		view.add(new JScrollPane(logText), BorderLayout.CENTER);
		// The empty filter shows every line.
		filterBox.addItem("");
		filterBox.setPrototypeDisplayValue("(10) a player's name");
		filterBox.addActionListener(this);
		rulesButton.addActionListener(this);
		add(view);
		pack();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Main has no applet page, so Server gets no code base and gives the default that the
		// standalone game gets.
		reader = new NewLogReader(pin, this, Server.getName(null));
		// The reader's first pass came before reader was set; this cuts its sleep short.
		reader.interrupt();
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == rulesButton) {
			Rules rules = new Rules(this);
			try {
				// The table needs a row before it is shown; a null file gives 10 blank rows.
				rules.loadRules(rulesFile);
			} catch (IOException e) {
				System.out.println(e);
			}
			showPanel(rules);
		}
		if (evt.getSource() == filterBox) {
			filter = (String)filterBox.getSelectedItem();
			// The reader's thread shows the chosen lines at once.
			reader.interrupt();
		}
	}

	/**
	 * "Return (don't save)" in Rules: back to Main's own view.
	 */
	public void stopRules() {
		showPanel(view);
	}

	void showPanel(JPanel panel) {
		getContentPane().removeAll();
		add(panel);
		pack();
		repaint();
	}

	public void getLog(String filename) throws IOException {
		if (reader == null) {
			return;
		}
		final String text = reader.getLog("", filename, filter);
		final String [] filters = reader.getFilters();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (!text.equals(logText.getText())) {
					logText.setText(text);
				}
				for (int k = 0;k < filters.length;k++) {
					addFilter(filters[k]);
				}
			}
		});
	}

	public void nameAdded(int id, final String name) {
		final String entry = "("+id+") "+name;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				addFilter(entry);
			}
		});
	}

	void addFilter(String entry) {
		for (int k = 0;k < filterBox.getItemCount();k++) {
			if (filterBox.getItemAt(k).equals(entry)) {
				return;
			}
		}
		filterBox.addItem(entry);
	}

	/**
	 * Main [pin] [rules file]: the pin names the game log to show, 408 when none is given.
	 */
	public static void main(String args[]) {
		String pin = "408";
		String rulesFile = null;
		if (args.length > 0) {
			pin = args[0];
		}
		if (args.length > 1) {
			rulesFile = args[1];
		}
		new Main(pin, rulesFile).setVisible(true);
	}
}
