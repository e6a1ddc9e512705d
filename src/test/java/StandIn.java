import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Starts the stand-in game server once in the test JVM and points the game's fixed server names
 * at it through the JVM's proxy settings.
 */
class StandIn {

	static final String SERVER = "http://www.learning-site.example/";
	static boolean started = false;

	static synchronized void start() throws IOException {
		if (!started) {
			int port = GameServer.start(0).getAddress().getPort();
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", "" + port);
			started = true;
		}
	}

	/** The stand-in's text under key: a log, a player list or a player's messages. */
	static String text(Map<String, StringBuilder> store, String key) {
		synchronized (GameServer.class) {
			StringBuilder text = store.get(key);
			return text == null ? "" : text.toString();
		}
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int k = 0; k < 200; k++) {
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}
}
