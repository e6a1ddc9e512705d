import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

/**
 * Tracks one client's place in a game through a status value: 0 reconnect, 1 registered and
 * looking for a group, 2 partner known, 9 waiting for the deck, 11 after setNames succeeds.
 * process drives every change.
 */
public class Connect {


	Sendable sender;
	String serverName;
	String Id;		// this player's ID as given by the server
	int status;
	String partner = null;
	String gameNumber;
	JApplet parent;
	MyQueue sendqueue;
	MyGetQueue getqueue;
	
	double timeDelay = .75;
	int playerNumber;
	int numConnected;

	Thread qThread;
	Thread gqThread;
	
	public int getPlayers() {
		return numConnected;
	}
	
	public int getNumber() {
		return playerNumber;
	}

	/**
	 * Both queue threads start before the first server calls. The constructor then blocks on those
	 * calls through reConnect.
	 */
	public Connect(JApplet parent,String gameNumber,Sendable sender) {
		this.sender = sender;
		serverName = Server.getName(parent);
		sendqueue = new MyQueue(this);
		qThread = new Thread(sendqueue);
		qThread.start();
		getqueue = new MyGetQueue(this);
		gqThread = new Thread(getqueue);
		gqThread.start();
		this.gameNumber = gameNumber;
		this.parent = parent;
		System.err.println("connect ");
		status = 0;	// not connected
		reConnect();
	}

	public int getStatusC() {
		return status;
	}

	public int getStatus() {
		// A non-server client with a partner reports 0 until its own ID has been read back once,
		// but for no more than 6 time units after the reconnect.
		if (status == 2 && !amServer && getAckTimer < 6 && !acked) {
			return 0;
		}
		return status;
	}


	/**
	 * get a new ID from the server, register it for this game
	 * and look for the other players.
	 */
	boolean sentAck = false;		// only send ptner ack once.
	public void reConnect() {
		sentAck = false;
		// The first reply line is the new ID. Id and status change only once addcomm.pl has also
		// answered, so a failed call leaves Id null and status unchanged.
		String [] reply = talkTo(serverName,"getport.pl", "1");
		Id = null;
		if (reply == null) {
			return;
		}
		if (reply.length < 1) {
			return;
		}
		if (talkTo(serverName,"addcomm.pl", gameNumber, reply[0]) == null) return;
		Id = reply[0];
		status = 1;
		// Reading the player list starts again at offset 0 with nothing cached.
		lastReadCommPos = 0;
		lastIds = new String[0];
		getPartner();
	}

		/**
	 * 
	 * @return ID of the partner, null if there is none.
	 */
	public String getPartnerName() {
		return partner;
	}

	/**
	 * true if player i is a dummy player, i.e. its ID starts with "0000".
	 */
	public boolean dummy(int i) {
		// groupIds[1] is set only by the first player of a full group, so every other client sees
		// no dummies.
		if (groupIds[1] == null) {
			return false;
		}
		if (groupIds[i] == null) {
			return false;
		}
		if (groupIds[i].startsWith("0000")) {
			return true;
		}
		return false;
	}


	int maxPlayers = 128;
	String [] groupIds = new String[maxPlayers];
	double ackTimer = 0;
	
		/****
	 * use readcomm to make an aknowledgement of our partner.
	 * @param elapsed
	 */
	private void sendAcknowledge(double elapsed) {
		if (sentAck) {
			return;
		}
		// Runs at most once per 0.5 of elapsed time, and stops for good once sentAck is set.
		ackTimer -= elapsed;
		if (ackTimer > 0) return;
		ackTimer = 0.5;
		
		String [] lines = talkTo(serverName,"readcomm.php",gameNumber);
		if (lines == null) return;			// error
		int ownIndex = -1;
		for (int k = 0;k < lines.length;k++) {
			if (lines[k].equals(Id)) {
				ownIndex = k;
			}
		}
		if (ownIndex < 0) return;			// normal if not checked in yet
		if (ownIndex == lines.length-1) return;			// last person no partner for him yet.
		
		// acknowledge the player registered right after us
		String [] request = new String[2];
		request[0] = lines[ownIndex+1];
		// Set before the dummy test, so a dummy successor is skipped once rather than retried.
		sentAck = true;
		if (request[0].startsWith("0000")) return;				// don't ack dummies
		request[1] = "0000";
		String body = convert(request);
		sendqueue.addToQueue(serverName,"sendplayer.php",body);
		sentAck = true;
	}	

	
	int lastReadCommPos = 0;
	String[] lastIds;
	boolean amServer;
	private void getPartner() {
		// The server returns only lines past the byte offset, and they are appended to lastIds.
		String [] newIds = talkTo(serverName,"readcomminc.php",gameNumber,""+lastReadCommPos);
		if (newIds == null) return;
		if (lastIds == null) {
			lastIds = new String[0];
		}
		int newCount = newIds.length;
		int oldCount = lastIds.length;
		String [] all = new String[newCount+oldCount];
		int j= 0;
		int bytes = 0;
		for (int k = 0;k < oldCount;k++) {
			all[j++] = lastIds[k];
			bytes += lastIds[k].length()+1;
		}
		for (int k = 0;k < newCount;k++) {
			all[j++] = newIds[k];
			bytes += newIds[k].length()+1;
		}
		lastIds = all;
		// The offset counts each ID plus its newline, so IDs "ab" and "cde" give 3 + 4 = 7.
		lastReadCommPos = bytes;
		// Cleared on each pass, so dummy reports false until a full group is seen again.
		groupIds[1] = null;
		// find our own position in the list
		int ownIndex = -1;
		for (int k = 0;k < all.length;k++) {
			// If the ID appears more than once, the last match wins.
			if (all[k].equals(Id)) {
				ownIndex = k;
			}
		}
		numConnected = 1;
		if (ownIndex < 0) return;			// check in later, won't have a partner yet anyway
		// ownIndex & 0xfffffffc rounds down to the start of its group of four. Index 6 gives start
		// 4 and playerNumber 2, and with 7 IDs numConnected is 3.
		numConnected = all.length - (ownIndex & 0xfffffffc);
		if (numConnected < 4) {
			startTimer = 0;
		}
		
		playerNumber = ownIndex & 0x3;
		for (int k =  0;k < 4;k++) {
			// start over if any ID in our group of four is "-1".
			int idx = (ownIndex & 0xfffffffc) + k;
			if (all.length > idx && all[idx].equals("-1")) {
				System.out.println("got -1 ");
				// Status 0 makes process register a new ID on its next call.
				status = 0;
				return;
			}
		}


		
		if ((ownIndex & 0x3) > 0) {
			// not first guy in player group of four
			partner = all[ownIndex & 0xfffffffc];
			status = 2;
			startDeckTimer();
			amServer = false;
			return;
		}

		if ((ownIndex & 0x3) == 0)  {
			// first guy in player group of four
			if (all.length - ownIndex < 4) return;			// check in later, not ready yet.
			// Here the partner is this client's own ID.
			partner = all[ownIndex & 0xfffffffc];
			status = 2;
			groupIds[1] = all[ownIndex+1];
			groupIds[2] = all[ownIndex+2];
			groupIds[3] = all[ownIndex+3];
			// The other three IDs are stored before sendInitial. Status ends at 9 with no wait for
			// an acknowledgement.
			sender.sendInitial();
			startDeckTimer();
			amServer = true;
			startTimer = 0;
			status = 9;		// ready for deck
			return;
		}
	}

	/**
	 * time left until the next read from the server.
	 */
	double reSendTime = 0;

	public void gotInitial() {
		// Starting at -2 gives two extra time units before the status-9 timeout.
		this.startTimer = -2;
		this.status = 9;
	}

	/**
	 * write values to the partner through the server.
	 * @param vals
	 */
	public void sendArray(String vals[]) {
		// Overwrites the caller's first element with the partner ID. The interrupt cuts the send
		// thread's sleep short.
		vals[0] = partner;
		String body = convert(vals);
		sendqueue.addToQueue(serverName,"sendplayer.php",body);
		qThread.interrupt();
	}
	
	public void quitNow() {
		String [] vals = new String[3];
		vals[0] = gameNumber;
		// Falls back to the own ID when no partner is known yet.
		String partner = this.partner;
		if (partner == null) {
			partner = Id;
		}
		vals[1] = partner;
		vals[2] = "4";
		String body = convert(vals);
		// Resets both timers so the timeouts in process count from the quit.
		startDeckTimer();
		startTimer = 0;
		sendqueue.addToQueue(serverName,"quitnow.pl",body);
		qThread.interrupt();
	}

	
	public void startNow() {
		String [] vals = new String[3];
		vals[0] = gameNumber;
		String partner = this.partner;
		if (partner == null) {
			partner = Id;
		}
		vals[1] = partner;
		vals[2] = "4";
		String body = convert(vals);
		sendqueue.addToQueue(serverName,"startnow.pl",body);
		qThread.interrupt();
	}
	
	public void received(String [] file,int count) {
		for (int k = 0;k < count;k++) {
			// Advances the read offset the same way getPartner does, one newline per line.
			// getArray itself never moves it.
			readPos += file[k].length() + 1;
		}
	}
	
	public String [] getArray(double elapsed) {
		return getArray(elapsed,partner);
	}
	
	public String[] getArrayAck(double elapsed,String id) {
		// getArray, getArrayAsync, getName and getArrayAck share reSendTime, so a read by one
		// delays the others.
		reSendTime -= elapsed;
		if (reSendTime > 0) return null;
		// Always reads the own ID from offset 0. getAcknowledge counts any non-empty reply as
		// acknowledged.
		String[] reply = talkTo(serverName,"readplayer.php",id,"0");
		reSendTime = timeDelay;
		return reply;
	}

	
	public String [] getArray(double elapsed,String id) {

		reSendTime -= elapsed;
		if (reSendTime > 0) return null;
		// No read happens while any send is still queued.
		if (sendqueue.queueing()) return null;
		String []  reply = talkTo(serverName,"readplayer.php",id,""+readPos);
		reSendTime = timeDelay;
		return reply;	
	}

	public String [] getArrayAsync(double elapsed) {
		return getArrayAsync(elapsed,partner);
	}
	
	public String [] getArrayAsync(double elapsed,String id) {
		if (sendqueue.queueing()) return null;
		// A reply already fetched by the receive thread is returned before a new request is
		// queued.
		String[] item = getqueue.getItem();
		if (item != null) {
			return item;
		}
		reSendTime -= elapsed;
		if (reSendTime > 0) return null;
		reSendTime = timeDelay;
		getqueue.addToQueue(serverName,"readplayer.php",id);
		gqThread.interrupt();
		return null;
	}


	int readPos = 0;

	/**
	 * read a line that partner send
	 * @param elapsed for timer, time that has elapsed since last call
	 * @return null if the file dont exist there.
	 */
	public String getName(double elapsed) {

		reSendTime -= elapsed;
		if (reSendTime > 0) return null;				// not time yet
		if (sendqueue.queueing()) return null;
		reSendTime = timeDelay;
		String[] reply = talkTo(serverName,"readplayer.php",partner,""+readPos);
		if (reply == null) {
			return null;
		}
		if (reply.length < 1) {
			return null;
		}
		// Only the first line is consumed, even if the reply holds more.
		readPos += (reply[0].length()+1);
		return reply[0];
	}

	/**
	 * send a line to the partner.
	 * @param name
	 */
	public void sendName(String name) {
		String body;
		// A null line is sent as a single space.
		if (name == null) name = " ";
		body = convert(partner,name);
		sendqueue.addToQueue(serverName,"sendplayer.php",body);
	}

	double timeOut = 0;
	
	double deckTimer = 0;
	
	void startDeckTimer() {
		deckTimer = 0;
	}

	private final int maxQueue = 8;
	String [][] queue = new String[maxQueue][3];
	String [][] sendBack = new String[maxQueue][];

	double startTimer = 0;
	double getAckTimer = 0;			// time since the last reconnect
	
	public void process(double elapsed) {
		deckTimer += elapsed;
		startTimer += elapsed;
		getAckTimer += elapsed;
		timeOut += elapsed;
		timeOut = 0;
		// The checks are separate ifs, so one call can move on from 0, since reConnect runs
		// getPartner.
		if (status == 0) {
			reConnect();
			getAckTimer = 0;
			acked = false;
		}
		if (status ==1) {
			sendAcknowledge(elapsed);
			getPartner();
		}
		if (status == 2) {
			if (amServer || acked) {
				sendAcknowledge(elapsed);
			}
			sender.getInitial(elapsed);
			if (!amServer && !acked) {
				if (getAckTimer > 0.5) {
					getAcknowledge(elapsed);
				}
				// Abandons only inside the 5 to 6 window. Past 6, getStatus no longer hides status
				// 2.
				if (getAckTimer > 5 && getAckTimer < 6 && !acked) {
					this.abandonGame();
					return;
				}
			
				// The threshold is drawn fresh, between 6 and 7, on each call.
				if (startTimer > 6 + Math.random()*1) {
					abandonGame();
				}
			}
		}
		if (status == 9) {
			if (!sender.setNames(elapsed)) {
				// time out of no deck here !!
				if (startTimer > 6 + Math.random()*1) {
					abandonGame();
				} 
			} else {
				status = 11;
			}
		}

	}

	void abandonGame() {
		// quitNow must run before partner is cleared, because it sends the partner ID.
		quitNow();
		status = 0;		// restart
		partner = null;
	}
	boolean acked = false;				// true if get acknowledged from server at least once.
	
boolean getAcknowledge(double elapsed) {
		String[] reply = getArrayAck(elapsed,Id);
		if (reply == null) return acked;
		if (reply.length <= 0) return acked;
		acked = true;
		return true;
	}
	/**
	 * convert an array of values to a single write POSTable string.
	 * @param vals
	 * String
	 */
	String convert(String [] vals) {
		// Values are joined without URL encoding, so {"g","p","4"} gives "data=g&data1=p&data2=4".
		String result = "data="+vals[0];
		for (int i = 1;i < vals.length;i++) {
			result += ("&data"+i+"="+vals[i]);
		}
		return result;		
	}

	/**
	 * convert 2 string values to one write string.
	 * @param one
	 * @param two
	 * String
	 */
	String convert(String one,String two) {
		String result = "data="+one;
		result += ("&data"+1+"="+two);
		return result;
	}

	/**
	 * convert String [] array to data record and then talk to server 
	 * @param vals
	 * String
	 */
	String[] talkTo(String serverName,String cgi,String[] vals) {
		String body = convert(vals);
		return talkToP(serverName, cgi, body);
	}
	
	/**
	 * convert two Strings to data record and then talk to server 
	 * @param val
	 * @param val2
	 * String
	 */
	String[] talkTo(String serverName,String cgi,String val,String val2) {
		String body = convert(val,val2);
		return talkToP(serverName, cgi, body);
	}

	/**
	 * convert one String  to data record and then talk to server 
	 * @param val
	 * String
	 */
	String[] talkTo(String serverName,String cgi,String val) {
		String body = "data="+val;
		return talkToP(serverName,cgi,body);
	}

	/**
	 * two part string is a post request call to this routine.
	 * this routine will send it to the server and send the return array back.
	 * @param serverName
	 * @param cgi
	 * @param body
	 * @return lines of the reply, null on error
	 * String[]
	 */
synchronized	String[] talkToP(String serverName,String cgi,String body) {
		// Synchronized, so calls from the game thread and the send thread run one at a time. The
		// array doubles when full (10, then 20) and is trimmed to the line count. An empty reply
		// gives an empty array, and an I/O error gives null.
		String [] result = new String[10];		// up to 10 before reallocation
		try { 
			// Names ending in .php go to php-bin/ and all others to cgi-bin/. serverName must end
			// with a slash.
			URL url = new URL(serverName+"cgi-bin/"+cgi);
			if (cgi.endsWith(".php")) {
				url = new URL(serverName+"php-bin/"+cgi);				
			}
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			urlConnection.setRequestMethod("POST");
			OutputStream os = urlConnection.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(os);
			writer.write(body);
			writer.flush();
			DataInputStream reader = new DataInputStream(urlConnection.getInputStream());
			int count = 0;
			String line = reader.readLine();
			while (line != null) {
				if (count >= result.length) {
					result = resize(result,2*result.length);
				}
				result[count++] = line;
				line = reader.readLine();
			}
			reader.close();
			return resize(result,count);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
	    } catch (IOException ioe) {
	        System.out.println(ioe);
	    }
	    return null;
	}

	/**
	 * Copies the shorter length: shrinking drops the tail, and growing pads with nulls.
	 */
	String[] resize(String [] orig,int newSize) {
		String [] result = new String[newSize];
		int min = Math.min(orig.length,newSize);
		for (int k = 0;k < min;k++) {
			result[k] = orig[k];
		}
		return result;
	}
}
