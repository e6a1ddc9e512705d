/**
 * Four players of one game join through Connect: the leader sends one opening line, the others
 * read it. Run against the stand-in server, from the repo root after mvn compile:
 *
 * java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8080 -cp target/classes examples/ConnectExample.java
 */
public class ConnectExample implements Sendable {

	Connect connect;
	String initial;

	/** The leader sends the opening line to the group. */
	public void sendInitial() {
		connect.sendArray(new String[] { null, "deck 1 2 3 4" });
	}

	/** The others read it once their partner is acknowledged. */
	public void getInitial(double elapsed) {
		if (connect.getStatus() != 2) {
			return;
		}
		String reply[] = connect.getArray(elapsed);
		if (reply != null && reply.length > 0) {
			connect.received(reply, reply.length);
			initial = reply[0];
			connect.gotInitial();
		}
	}

	public boolean setNames(double elapsed) {
		return true;
	}

	public static void main(String args[]) throws InterruptedException {
		ConnectExample players[] = new ConnectExample[4];
		for (int k = 0; k < 4; k++) {
			players[k] = new ConnectExample();
			players[k].connect = new Connect(null, "1", players[k]);
		}
		boolean done = false;
		while (!done) {
			done = true;
			for (int k = 0; k < 4; k++) {
				players[k].connect.process(0.05);
				done &= players[k].connect.getStatusC() == 11;
			}
			Thread.sleep(50);
		}
		for (int k = 0; k < 4; k++) {
			Connect c = players[k].connect;
			System.out.println("player " + c.getNumber() + ": status " + c.getStatus() + ", partner " + c.getPartnerName()
					+ ", opening line " + players[k].initial);
		}
		// Connect's queue threads run on.
		System.exit(0);
	}
}
