/**
 * send word to the server or try. we might get a server error, so if we get one
 * we should re-try.
 */

public class MyQueue implements Runnable {

	double timeOut = 0;
	Connect parent;
	private final int maxQueue = 8;
	/**
	 * Eight slots. A slot is pending while its server element is non-null.
	 */
	String [][] queue = new String[maxQueue][3];
	String [][] returns = new String[maxQueue][];
	
	public MyQueue(Connect parent) {
		this.parent = parent;
	}
	
	public boolean queueing() {
		for (int k = 0;k < maxQueue;k++) {
			if (queue[k][0] != null) return true;
		}
		return false;
	}
	
	public void run() {
		while (true) {
			processQueueH();			
		}
	}

	void sleep(int amt) {
		try {
			Thread.sleep(amt);
		} catch (InterruptedException e) {
			
		}
	}

	void processQueue() {
	}

	void processQueueH() {
		for (int k = 0;k < maxQueue;k++) {
			if (queue[k][0] != null) {
				// there is queue line to send
				String [] result = parent.talkToP(queue[k][0], queue[k][1], queue[k][2]);
				// An error or empty reply ends the pass early with a longer pause, so later
				// entries wait.
				if (result == null) {
					sleep(750);			// in case of error
					return;
				}
				if (result.length == 0) {
					sleep(500);
					return;
				}
				// Only a first reply line of "OK" removes an entry. Any other reply leaves it for
				// the next pass.
				if (result[0].equals("OK")) {
					queue[k][0] = null;
				}
			}
		}
		sleep(250);		// pause between passes, don't take up too much cpu cycles
	}
	
	/**
	 * @param server
	 * @param url
	 * @param body
	 */
	public void addToQueue(String server, String url, String body) {
		// New entries go after the last pending slot, not into the first gap.
		int last = -1;
		for (int k = 0;k < maxQueue;k++) {
			if (queue[k][0] != null) {
				last = k;
			}
		}
		last++;
		// When the last slot is taken, a new entry overwrites it.
		if (last > maxQueue-1) last = maxQueue-1;
		queue[last][1] = url;
		queue[last][2] = body;
		// make sure send server last so it won't be read until others set
		queue[last][0] = server; 
	}
}
