/*
 * Polls a server-side log in the background and turns it into numbered, filterable text lines. The
 * thread calls execute every 2.5 seconds, which hands the file name to the HasLog owner's getLog.
 * getLog uses getLogName to POST the current read offset and append any new lines to a buffer. It
 * then re-parses the whole buffer, numbering each sender ID in order of first appearance, and
 * collects words ending in "!" and new sender labels as filter choices. It keeps only the lines
 * that contain the filter text, and changeFileName clears all of this state so a different log
 * starts from offset zero.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

public class NewLogReader extends Thread {

	/**
	 * Loops until end clears running. An interrupt during the pause is ignored, so only end stops
	 * the loop, and it takes effect after the current pause.
	 */
	public void run() {
		running = true;
		while(running) {
			execute();
			try {
				sleep(2500);
			}
			catch(InterruptedException e) {}
		}		
		
	}
	
	boolean running = true;

	public synchronized void end() {
		running = false;
	}
	
	
	/**
	 * Synchronized, so a poll from run and the one triggered by changeFileName cannot run at once
	 * on this object.
	 */
	public synchronized void execute() {
		try {
			parent.getLog(filename);
		}
		catch(IOException e) {}
	}
	
	String serverName;
	String filename;
	
	HasLog parent;
	
	/**
	 * start() is called last so that the thread's first execute already sees filename and parent
	 * assigned.
	 */
	public NewLogReader(String f, HasLog p, String sname) {
		serverName = sname;
		filename = f;
		allFilters = new String[0];
		parent = p;
		start();
	}
	
	public void changeFileName(String f) {
		filename = f;
		lastCount = "-1";
		allFilters = new String[0];
		// The new file is read from its start, and its players are numbered anew.
		lastPos = 0;
		dataBuffer = "";
		unFilteredOutput = "";
		lastOutput = "";
		maxID = 0;
		allID = new String[0];
		// Polls at once instead of waiting up to 2.5 seconds for the thread.
		execute();
	}
	
	String lastFilter = "";
	String lastCount = "";
	String unFilteredOutput = "";
	String lastOutput = "";
	
	int maxID = 0;
	String allID[] = new String[0];
	
	
	
	/**
	 * Maps a sender ID to a 1-based number by its position in allID, growing the array by one on a
	 * miss. A new ID is also recorded as "(n) name" in nameFilters and reported to the parent. For
	 * example, IDs "a","b","a" give "1","2","1", and only the first two calls add names; the name
	 * passed with a known ID is ignored.
	 */
	String findID(String ID, String name) {
		
		for(int i = 0; i < maxID;i++) {
			if (ID.equals(allID[i])) {
				return ""+(i+1);
			}
		}
		
		String allID2[] = new String[maxID+1];	
		for(int i = 0; i < maxID;i++) {
			allID2[i] = allID[i];
		}
		allID2[maxID] = ID;
		
		maxID++;
		allID = allID2;
		
		nameFilters[nameCount++] = "("+maxID+") "+name;		
		parent.nameAdded(maxID, name);
		return ""+maxID;
	}
	
	/**
	 * Holds the names first numbered during the current getLog call, at most 2048; nameCount is
	 * reset there, so each call collects only newly seen senders.
	 */
	String nameFilters[] = new String[2048];
	int nameCount = 0;
	
	/**
	 * When getLogName reports nothing new and the filter is unchanged, the cached lastOutput is
	 * returned. Otherwise the whole accumulated buffer is re-parsed, which is why findID must
	 * return the existing number for IDs already seen. The ID parameter is not read.
	 */
	String getLog(String ID, String name, String filter) throws IOException {
		
		String s = getLogName(name, !filter.equals(lastFilter));
		if (s == null) { // No new data and filter is not changed
			return lastOutput;
		}
		
		// We have new data 	
		
		nameCount = 0;
	
		/* this section parses the data from file */
			
		if (s.length() > 1) {	
						
			unFilteredOutput = "";
			
			Scanner sc = new Scanner(s).useDelimiter("\n");
			while(sc.hasNext()) {
				String v = sc.next();
				
				// Each line starts with an ID, then a name, split by '$' or ':'; e.g. "42$Ann:
				// hi!" gives ID "42" and name "Ann".
				Scanner fieldScanner = new Scanner(v).useDelimiter("[$:]");
				
				String lookID = fieldScanner.next();
				
				String lookName = fieldScanner.next();
				
				String origID = findID(lookID, lookName);
					
				// Content is the text between the first and second '$', so the same example gives
				// "Ann: hi!" and the stored line becomes "(n) Ann: hi!".
				Scanner contentScanner = new Scanner(v).useDelimiter("[$]");
				contentScanner.next();
				String content = contentScanner.next();	
				
				String idContent = "("+origID+") " + content;
				
				// Words split on ':' or space that end in "!" become filter choices, with
				// duplicates dropped by addToFilters.
				Scanner wordScanner = new Scanner(idContent).useDelimiter("[: ]");								
				
				while (wordScanner.hasNext()) {
					String s2 = wordScanner.next();
					if (s2.endsWith("!")) {
						addToFilters(s2);
					}
				}	
				
				unFilteredOutput = unFilteredOutput + 
					idContent + "\n";
									
			}		
			
			// add the autofind filters
			
			String allFilters2[] = new String[allFilters.length + nameCount];
			// Appends the sender labels gathered in this pass after the existing filters, so each
			// label is added once, on the pass where its ID is first numbered.
			int startPos = allFilters.length;
			for(int i = 0; i < allFilters.length;i++) {
				allFilters2[i] = allFilters[i];
			}
			
			for(int i = startPos; i < allFilters.length + nameCount;i++) {
				allFilters2[i] = nameFilters[i - startPos];
			}
		
			
			allFilters = allFilters2;			
			
		
		}
		
		/**** 
		 * This section filters the items for display
		 */
				
		String output = "";
		Scanner sc2 = new Scanner(unFilteredOutput).useDelimiter("\n");
		
		while(sc2.hasNext()) {			
			String g = sc2.next();
			// Case-insensitive substring match; an empty filter keeps every line.
			if (g.toLowerCase().indexOf(filter.toLowerCase()) > -1) {
				output = output + g + "\n";
			}
		}
																
	
		lastFilter = filter;
		lastOutput = output;
		
		return output;	
		
		
	}
	
	String dataBuffer = "";
	int lastPos = 0;
	
	/**
	 * Looks for new information in the log
	 * Returns current data
	 * @returns null if there is no new data and force is false
	 */
	
	
	String getLogName(String name, boolean force) throws IOException {
		
		// Sends the file name and lastPos as a form POST and appends whatever lines come back to
		// dataBuffer, returning the whole buffer rather than just the new part.
		int transmitted = 0;
		String result = "";
		try {
			URL url = new URL(serverName+"php-bin/readlog.php");
		
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches (false);	

			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setRequestMethod("POST");

			OutputStream os = conn.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os);
			String request = "file="+name+"&pos="+lastPos;
			
			osw.write(request);
			osw.flush();		
			
			DataInputStream inputData = new DataInputStream( conn.getInputStream());				
			String line = inputData.readLine();
			// Only an empty reply with force false yields null; with force true the unchanged
			// buffer is returned so getLog re-filters it.
			if (line == null && !force) {
				inputData.close();
				return line;
			}
			while (line != null) {
				result = result + line+"\n";
				// Each line counts its length plus one for the newline readLine stripped; e.g.
				// replies "ab" and "c" advance lastPos from 0 to 5.
				transmitted = transmitted + line.length() + 1;
				line=inputData.readLine();
			}		
			inputData.close();
		}
		catch(MalformedURLException mue) {
			// A malformed serverName surfaces as a plain IOException without a message.
			throw new IOException();
		}
		
		lastPos = lastPos + transmitted;
		dataBuffer = dataBuffer + result;
		return dataBuffer;
	}	
	
	
	String allFilters[];
		
	
	/**
	 * Returns the current array; getLog and addToFilters build new arrays instead of changing this
	 * one in place.
	 */
	public String[] getFilters() {
		return allFilters;
	}
	
	
	/**
	 * Does a linear duplicate check, then copies into an array one longer, keeping filters in
	 * order of first appearance.
	 */
	private void addToFilters(String s) {
		
		for(int i = 0; i < allFilters.length; i++) {
			if (s.equals(allFilters[i])) {
				return;
			}
		}
		
		String allFilters2[] = new String[allFilters.length + 1];
		for(int i = 0; i < allFilters.length; i++) {
			allFilters2[i] = allFilters[i];
		}
		allFilters2[allFilters.length] = s;
		
		allFilters = allFilters2;
		
	}
	
	/**
	 * Reads the whole resource at url with a GET, joining lines with "\n"; unlike getLogName it
	 * touches neither lastPos nor the buffer.
	 */
	String readTextFile(String url) throws IOException {

		
		String result = "";
		try {
			URL url2 = new URL(url);
			URLConnection urlConn = url2.openConnection();
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);

			InputStreamReader isr = new InputStreamReader(urlConn
						.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			while (line != null) {
				result = result + line + "\n";				
				line = br.readLine();
			}
			isr.close();	
			return result;
	
		}
		catch (MalformedURLException e) {
			throw new IOException();
		}
	}	
	
}
