/*
 * Sends one event through Logger, then expects the server's log for the pin to hold one line: the
 * logger's id, a dollar sign, the name and the event.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LoggerTest {

	@Test
	public void aLoggedEventReachesTheServersLog() throws Exception {
		StandIn.start();
		Logger logger = new Logger("7001", "Ann", StandIn.SERVER);
		logger.logMessage("RIGHT apple is a Fruit");
		StandIn.waitFor("the log entry", () -> !StandIn.text(GameServer.logs, "7001").isEmpty());
		logger.ended();
		assertTrue(StandIn.text(GameServer.logs, "7001"), StandIn.text(GameServer.logs, "7001")
				.matches(logger.id + "\\$Ann: RIGHT apple is a Fruit\n"));
	}
}
