/*
 * Provides a Swing editor for a table of word endings, each flagged as suffix or prefix and paired
 * with one form per grammatical person, plus pronoun fields, an accents string and two option
 * boxes. The rows live in allWords and suffixes, which MyTableModel exposes to the JTable and
 * resize grows or shrinks. loadRules reads a rule file into these arrays, and saveFile writes them
 * back in the same one-value-per-line order. actionPerformed drives reset, save, adding rows and
 * returning to the Main parent. The panel gets its final BorderLayout only when resize runs, which
 * loadRules and reset both do.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Used to build and save a rule file of word endings
 * and their forms
 */


public class Rules extends JPanel implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Used only to size the header grid; the table itself shows columnNames.
	 */
	String headings[] = {"ending","suffix?","1st","2nd","3rd","1st plural","2nd plural","3rd plural"};
	
	Main parent;
	JTable table;
	JScrollPane tablePane;
	
	
	/**
	 * Builds the header, buttons and table, but only the table pane is added here; the header and
	 * button panels are placed by resize.
	 */
	public Rules(Main p) {
				
		super(new GridLayout(1, 0));
		
		parent = p;
		topPanel.setLayout(new GridLayout(1,headings.length));
		
		// Blank labels pad the header so the pronoun fields sit above the last maxArity columns;
		// with 8 headings and maxArity 6 that is one blank, the title, then six fields.
		for(int i = 0; i < headings.length - maxArity - 1; i++) {
			topPanel.add(new JLabel(""));
		}
		topPanel.add(new JLabel(parent.pronounTitle));
		for(int i = 0; i < maxArity; i++) {
			pronounsEntry[i] = new JTextField("");
			topPanel.add(pronounsEntry[i]);
		}
		
		buttonPanel.setLayout(new GridLayout(2,3));		
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(resetButton);
		
		
		JLabel l2 = new JLabel(parent.accentsTitle);
		l2.setHorizontalTextPosition(JLabel.RIGHT);
		buttonPanel.add(shortBox);
		buttonPanel.add(l2);
		buttonPanel.add(accentsText);
		
		
		buttonPanel.add(new JLabel(""));
		buttonPanel.add(pronounsBox);
		

			
		saveButton.addActionListener(this);	
		cancelButton.addActionListener(this);
		updateButton.addActionListener(this);	
		resetButton.addActionListener(this);
		
		setVisible(true);
		
		table = new JTable(new MyTableModel());
		int fontSize = 12;
		table.setFont(new Font("Helvetica",Font.PLAIN,fontSize));
		table.setRowHeight(fontSize+4);
		table.setPreferredScrollableViewportSize(new Dimension(700, 570));
		table.setFillsViewportHeight(true);
		
		// sets the table to edit with only one click
		((DefaultCellEditor)table.getDefaultEditor(String.class)).setClickCountToStart(1);
		
		//Create the scroll pane and add the table to it.
		tablePane = new JScrollPane(table);
		add(tablePane);
		
	}
	
	public void actionPerformed(ActionEvent evt) {
	    String cmd = evt.getActionCommand();
	    // Stops any open edit first so the editor cannot write into rows that resize is about to
	    // drop. resize(0) then discards every row, and resize(10) adds ten blank ones.
	    if (cmd == resetButton.getText()) {	    	
	    	if (table.getCellEditor()!=null) {
	    		table.getCellEditor().stopCellEditing();
	    	}
	    	resize(0);
	    	resize(10);	    	
	    }
	    if (cmd == saveButton.getText()) {
	    	// Stopping the editor commits a half-typed cell into allWords before saving; if the
	    	// editor refuses to stop, the table is still editing and nothing is saved.
	    	if (table.getCellEditor()!=null) {
	    		table.getCellEditor().stopCellEditing();
	    	}
	    	
	    	if (!table.isEditing()) {
	    	    saveRules();
	    	}
	    	return;
	    }   
	    if (cmd == updateButton.getText()) {
	    	// Adds 16 blank rows at the end.
	    	resize(maxSize + 16);
	    	return;
	    }	    
	    if (cmd == cancelButton.getText()) {
	    	parent.stopRules();
	    	return;
	    }
		
	}
	
	
	/**
	 * Declared before gridSize, allWords and pronounsEntry because field initializers run in
	 * textual order and those fields read it.
	 */
	int maxArity = Main.maxColumns; // maximum number of form columns
		
		
	int maxSize = 0;							// number of rows, changes as we want to add rows, starts at 0
	int gridSize = maxArity + 1; 				// size of the grid
	/**
	 * Indexed [row][0] for the ending and [row][1..maxArity] for the forms; table columns 2 and up
	 * map one index lower.
	 */
	String allWords[][] = new String[maxSize][gridSize];// stores everything
	  
	
	JTextField accentsText = new JTextField("\u00e1\u00e0\u00e2\u00e4\u00e7\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u00fa\u00f9\u00fb\u00fc");
	JTextField pronounsEntry[] = new JTextField[maxArity];
	
	
	JCheckBox pronounsBox = new JCheckBox("Use pronouns");
		
	JCheckBox shortBox = new JCheckBox("use j' ");
		
	
	JButton updateButton = new JButton("Add Space");
	JButton saveButton = new JButton("Save as File");
	JButton cancelButton = new JButton("Return (don't save)");
	JButton resetButton = new JButton("Blank all rules");
	
	
	JPanel topPanel = new JPanel(); // header
	JPanel buttonPanel = new JPanel();
	JPanel gridPanel = new JPanel();
	JScrollPane gridPane = new JScrollPane(gridPanel,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
	
	
	/**
	 * True means a suffix
	 * False means a prefix
	 * 
	 */
	
	Boolean suffixes[] = new Boolean[maxSize];  
	
	/**
	 * Writes the format loadRules reads: the pronoun flag, the short flag, the accents, maxArity
	 * pronoun lines, then for each row the ending and its maxArity forms, one value per line. Rows
	 * with an empty ending are left out, so blank spare rows never reach the file.
	 */
	void saveFile(FileOutputStream fos) throws IOException {
		BufferedWriter wr = new BufferedWriter(
				new OutputStreamWriter(fos));
		
		if (pronounsBox.isSelected()) {
			wr.write("yes\n");
		}
		else wr.write("no\n");
		if (shortBox.isSelected()) {
			wr.write("yes\n");
		}
		else wr.write("no\n");
		
		wr.write(accentsText.getText()+"\n");
			
		for(int i = 0; i < maxArity; i++) { 
			wr.write(pronounsEntry[i].getText()+"\n");
		}
		
		for(int k = 0; k < maxSize; k++) {
			// if there is anything in this row
			if (allWords[k][0] != null && allWords[k][0].length() > 0) {
				
				
				// A suffix ending is marked by a leading underscore; e.g. suffix "er" is written
				// "_er", and loadRules strips the underscore back off.
				if (suffixes[k] == Boolean.TRUE) {
					wr.write("_"+allWords[k][0]+"\n");
				}
				else wr.write(allWords[k][0]+"\n");
				
				
				for(int i = 1; i < gridSize; i++) {
					wr.write(allWords[k][i]+"\n");
				}
			}
		}		
		// Closing the writer flushes the buffered text to the stream.
		wr.close();
		
	}
	
	/**
	 * Uses the parent's shared file chooser. On approval it writes the file, then records its path
	 * in parent.rulesFile and shows its name without the extension.
	 */
	void saveRules() {
		
		JFileChooser fcr = parent.fcr;
		BSRFileFilter bfj = new BSRFileFilter();
		fcr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fcr.addChoosableFileFilter(bfj);
	
		if (fcr.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fcr.getSelectedFile();
			
			try {				
				
				String fn = selectedFile.getName();
				String fpath = selectedFile.getAbsolutePath();
				
				// The extension is appended when it is missing or found only at index 0, so
				// "verbs" becomes "verbs" followed by the extension.
				if (fn.indexOf(Main.ruleExtension)<1) {
					fpath = fpath +  Main.ruleExtension;									
				}
					  
				File outFile = new File(fpath);
			
				FileOutputStream fos = new FileOutputStream(fpath);
				try {
					saveFile(fos);
				} finally {
					fos.close();
				}
				
				parent.rulesFile = outFile.getPath();
				
					
				fn = outFile.getName();				
				fpath = fn.substring(0,fn.length() - Main.ruleExtension.length());						
				parent.rulesName.setText(fpath);
			} 
			catch (IOException e) {
				System.out.println(e);
				JOptionPane.showMessageDialog(this, "Not saved: " + e.getMessage());
			}
		}		
		
	}
	
	
	
	/**
	 * Copies the first min(n, maxSize) rows into new arrays and fills any added rows with empty
	 * strings and FALSE; shrinking drops rows from the end. It then rebuilds the panel as header,
	 * table and buttons, replacing the constructor's GridLayout, so it also serves as the layout
	 * step.
	 */
	void resize(int n) {
		
		String newAllWords[][] = new String[n][gridSize];
		Boolean newSuffixes[] = new Boolean[n];
		
		for(int k = 0; k < n; k++) {
			
			if (k < maxSize) {
				newSuffixes[k] = suffixes[k];
			}
			else {
				newSuffixes[k] = Boolean.FALSE;
				for(int i = 0; i < gridSize; i++) {
					newAllWords[k][i] = "";
				}
				
			}
			
			for(int i = 0; i < gridSize; i++) {
				if (k < maxSize) {
					newAllWords[k][i] = allWords[k][i];
				}			
			}
		}
		
		allWords = newAllWords;
		// maxSize is updated only after the copy loop, which uses the old size to tell kept rows
		// from new ones.
		maxSize = n;
		suffixes = newSuffixes;
		
		
		removeAll();				
		setLayout(new BorderLayout());	
		
			
		// top
		
		add(topPanel,BorderLayout.NORTH);	
		
		// bottom
		add(buttonPanel,BorderLayout.SOUTH);
		
		// center
		add(tablePane,BorderLayout.CENTER);
		
		setPreferredSize(new Dimension(720,450));
		
		
		revalidate();
		
	}
	
	/**
	 * Makes room for ten more rows, then reads the saveFile format; a null path just leaves the
	 * enlarged, blank-padded table. Any flag value other than "yes" clears the matching check box.
	 */
	void loadRules(String rulesFile) throws IOException {

		resize(maxSize + 10);

		if (rulesFile == null) {
			return;
		}

		File infile = new File(rulesFile);
		FileReader fr = new FileReader(infile);
		BufferedReader rd = new BufferedReader(fr);

		String line = rd.readLine();
		String beginning = "";
		String pronouns[] = new String[maxArity];

		boolean usePronouns = false;
		if (line.equals("yes")) {
			usePronouns = true;
		}
		pronounsBox.setSelected(false);
		if (usePronouns) {
			pronounsBox.setSelected(true);
		}

		line = rd.readLine();
		boolean useShort = false;
		if (line.equals("yes")) {
			useShort = true;
		}
		shortBox.setSelected(false);
		if (useShort) {
			shortBox.setSelected(true);
		}

		line = rd.readLine();
		accentsText.setText(line);

		for (int k = 0; k < maxArity; k++) {
			line = rd.readLine();
			pronounsEntry[k].setText(line);
		}

		line = rd.readLine();
		int k = 0;

		// Each record is one ending line followed by maxArity form lines, written into rows from
		// index 0 upward.
		while (line != null) {
			suffixes[k] = Boolean.FALSE;
			if (line.charAt(0) == '_') {
				line = line.substring(1, line.length());
				suffixes[k] = Boolean.TRUE;
			}

			allWords[k][0] = line;

			for (int i = 0; i < maxArity; i++) {
				line = rd.readLine();
				allWords[k][i + 1] = line;
			}
			k++;
			// Grows by half when the next row would not fit, e.g. 10 rows become 15, so k always
			// stays in range.
			if (k >= maxSize) {
				resize(maxSize * 3/2);
			}
			line = rd.readLine();
		}
		rd.close();

		// Resizing to the current size changes no data but re-runs the layout.
		resize(maxSize);

	}
	
	
	/**
	 * Indexed directly by table column, so maxArity + 2 must not exceed its eight entries.
	 */
	String columnNames[] = {"ending","suffix","1st","2nd","3rd","1st plural","2nd plural","3rd plural"};
	  
    

	  /**
	   * Exposes the outer arrays to the JTable. Column 0 is the ending, column 1 is the suffix
	   * flag from suffixes, and column c of 2 or more is allWords[row][c-1]; e.g. column 2 ("1st")
	   * reads allWords[row][1].
	   */
	  class MyTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

	        public int getColumnCount() {
	            return maxArity + 2;
	        }
	 
	       int rv = 0;
	        
	        public int getRowCount() {
	       
	            return maxSize;
	        }  
	 
	        public String getColumnName(int col) {
	            return columnNames[col];
	        }
	 
	        public Object getValueAt(int row, int col) {
	        	
	        	if (col == 1) {
	        		return suffixes[row];        		
	        	}
	        	if (col > 1) {
	        		col = col-1;
	        	}
	            return allWords[row][col];
	        }
	 
	        /*
	         * JTable uses this method to determine the default renderer/
	         * editor for each cell
	         */
	        public Class  getColumnClass(int c) {
	        	       
	            // Reads row 0, so the Boolean there makes column 1 show as a check box and Strings
	            // make the rest text cells; this needs at least one row, which resize provides.
	            return getValueAt(0, c).getClass();
	        }
	 
	        public boolean isCellEditable(int row, int col) {
	                       	
	            return true;
	        }
	 
	        /*
	         * Stores an edited cell, adding rows when the last row is edited
	         */
	        public void setValueAt(Object value, int row, int col) {
	        	
	        	// Editing the last row first adds five blank rows, so there is always spare room
	        	// below.
	        	if (row == maxSize - 1) {
	        		resize(maxSize + 5);
	        	}      	
	      
	           
	            fireTableCellUpdated(row,col);
	            
	 
	            if (col == 1) {
	            	// The check box editor supplies a Boolean here; the other columns supply
	            	// Strings.
	            	suffixes[row] = (Boolean)value;  
	            }
	            else {
	            	if (col > 1) {
	            		col = col-1;
	            	}
	            	
	            	allWords[row][col] = (String)value;  
	            }
	            
	            
	            // Lays out and repaints the outer panel again, since resize may have changed the
	            // row count.
	            Rules.this.doLayout();	
	            Rules.this.revalidate();
	            Rules.this.repaint();
	        	
	        }
	        
	    }
	
}
