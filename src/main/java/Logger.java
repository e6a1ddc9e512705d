/*
 * Runs as its own thread from construction and posts buffered log messages to the server's
 * gamelog.php. logMessage writes into a ring of slots and overwrites the oldest unsent message
 * when it wraps. Every second, run sweeps all slots, clears each slot whose post gets HTTP 200,
 * and keeps the rest for the next sweep. ended stops the loop after the current sweep.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

/**
 * we write to server each entry added to game log
 *
 */
public class Logger extends Thread {

	public void ended() {
		running = false;
	}

	boolean running = true;
	public void run() {
		running = true;
		while (running) {
			for (int k = 0;k < MAXBUFFER;k++) {
				if (buffer[k] != null) {
					if (sendLog(buffer[k])) {
						buffer[k] = null;
					}
				}
			}
			try {
				sleep(1000);
			} catch (InterruptedException x) {
				
			}
		}
	}
	

	final int BUFFERSIZE = 32;			// more than enough

	/**
	 * MAXBUFFER is 31, so the ring holds 31 messages and bufpos wraps from 30 back to 0.
	 */
	final int MAXBUFFER = BUFFERSIZE-1;			// more than enough
	
	String [] buffer = new String[MAXBUFFER];
	String id;
	String filename;
	String herName;
	String serverName;
	int bufpos;

	public Logger(String logName,String hername,String server) {
		this.serverName = server;
		bufpos = 0;
		herName = hername;
		filename = logName;
		// A random number tags this logger's entries so that the server can group them.
		id = Integer.toString(new Random().nextInt());
		start();
	}

	public void logMessage(String message) {
		buffer[bufpos] = message;		// clobber anything there already because ancient
		bufpos++;
		bufpos %= MAXBUFFER;
	}

	
	boolean sendLog(String text) {
		
		text = herName+": "+text;
		
		try {

			URL url = new URL(serverName+"php-bin/gamelog.php");
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			urlConnection.setRequestMethod("POST");
			OutputStream os = urlConnection.getOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(os);
			
			// The data field is the id, a dollar sign, the name, a colon and then the text.
			String payload = id+"$"+text;
			String body = "file="+filename+"&data="+payload;
			writer.write(body);
			writer.flush();
			// The request is sent when the response is asked for. Success means the server took it.
			return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ioe) {
			System.out.println(ioe);
		}
		return false;
	}


}
