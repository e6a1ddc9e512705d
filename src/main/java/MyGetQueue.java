/**
 * read the partner's messages from the server on a thread of its own,
 * so the game does not wait for the reply. The receiving twin of MyQueue.
 */

public class MyGetQueue implements Runnable {

	Connect parent;
	/**
	 * One request waits in server, url and id while server is non-null. The reply waits until
	 * getItem takes it.
	 */
	String server;
	String url;
	String id;
	String [] reply;
	
	public MyGetQueue(Connect parent) {
		this.parent = parent;
	}
	
	public void run() {
		while (true) {
			processQueue();
		}
	}

	void sleep(int amt) {
		try {
			Thread.sleep(amt);
		} catch (InterruptedException e) {
			
		}
	}

	void processQueue() {
		if (server != null) {
			// Reads from the same offset as getArray. An error keeps the request for the next
			// pass.
			String [] result = parent.talkTo(server, url, id, ""+parent.readPos);
			if (result != null) {
				setItem(result);
			}
		}
		sleep(250);		// pause between passes, don't take up too much cpu cycles
	}

	synchronized void setItem(String [] result) {
		reply = result;
		server = null;
	}

	/**
	 * @return the reply to the last request once it has arrived, null until then; each reply once.
	 */
	public synchronized String [] getItem() {
		String [] item = reply;
		reply = null;
		return item;
	}
	
	/**
	 * ask for one read of the messages of player id.
	 */
	public synchronized void addToQueue(String server, String url, String id) {
		this.url = url;
		this.id = id;
		// make sure send server last so it won't be read until others set
		this.server = server;
	}
}
