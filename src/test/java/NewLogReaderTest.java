/*
 * Calls NewLogReader.getLog directly, with logs written through Logger to the in-JVM server, and
 * calls end() on each reader first. It checks the numbered output, the names reported through
 * HasLog, the filters the reader finds, filtering that ignores case, the reuse of its last output,
 * and a fresh start when the file changes.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class NewLogReaderTest {

	/** Notes the names that the reader reports. */
	static class Names implements HasLog {
		/**
		 * Each reported name is kept as the id, a space and the name, in the order they were
		 * reported.
		 */
		List<String> added = new ArrayList<String>();

		public void getLog(String filename) {
		}

		public void nameAdded(int id, String name) {
			added.add(id + " " + name);
		}
	}

	static Logger player(String pin, String name) {
		Logger logger = new Logger(pin, name, StandIn.SERVER);
		// ended is called at once, and sendLog is still expected to return true for each line sent
		// afterwards.
		logger.ended();
		return logger;
	}

	@Test
	public void numbersThePlayersAndFindsTheFilters() throws Exception {
		StandIn.start();
		Logger ann = player("9400", "Ann");
		Logger bob = player("9400", "Bob");
		assertTrue(ann.sendLog("SPACE START!"));
		assertTrue(bob.sendLog("RIGHT cup is a Crockery"));
		Names names = new Names();
		NewLogReader reader = new NewLogReader("9400", names, StandIn.SERVER);
		reader.end();
		assertEquals("(1) Ann: SPACE START!\n(2) Bob: RIGHT cup is a Crockery\n", reader.getLog("", "9400", ""));

		assertTrue(bob.sendLog("SPACE WON! Score: 600"));
		assertTrue(ann.sendLog("WRONG pen is not a Fruit"));
		// The second call is expected to return the whole log, with the earlier lines first and
		// the two new ones after them.
		assertEquals("(1) Ann: SPACE START!\n(2) Bob: RIGHT cup is a Crockery\n(2) Bob: SPACE WON! Score: 600\n"
				+ "(1) Ann: WRONG pen is not a Fruit\n", reader.getLog("", "9400", ""));
		// Each name is reported once, when it is first seen, even though both players log again.
		assertEquals(Arrays.asList("1 Ann", "2 Bob"), names.added);
		// START! and the two player entries come from the first read, and WON! from the second.
		assertArrayEquals(new String[] { "START!", "(1) Ann", "(2) Bob", "WON!" }, reader.getFilters());
	}

	@Test
	public void filtersWithoutRegardToCaseAndKeepsTheLastOutput() throws Exception {
		StandIn.start();
		Logger ann = player("9401", "Ann");
		assertTrue(ann.sendLog("SPACE START!"));
		assertTrue(ann.sendLog("SPACE WON! Score: 600"));
		NewLogReader reader = new NewLogReader("9401", new Names(), StandIn.SERVER);
		reader.end();
		String won = "(1) Ann: SPACE WON! Score: 600\n";
		assertEquals(won, reader.getLog("", "9401", "won!"));
		// no new data and the same filter: the last output
		reader.unFilteredOutput = "";
		assertEquals(won, reader.getLog("", "9401", "won!"));
		assertTrue(ann.sendLog("SPACE WON! Score: 900"));
		// The upper-case filter matches as the lower-case one did, and the new line is added after
		// the kept one.
		assertEquals(won + "(1) Ann: SPACE WON! Score: 900\n", reader.getLog("", "9401", "WON!"));
	}

	@Test
	public void anotherFileIsReadFromItsStart() throws Exception {
		StandIn.start();
		Logger ann = player("9402", "Ann");
		Logger bob = player("9403", "Bob");
		assertTrue(ann.sendLog("SPACE START!"));
		assertTrue(ann.sendLog("SPACE WON! Score: 600"));
		assertTrue(bob.sendLog("SPACE START!"));
		Names names = new Names();
		NewLogReader reader = new NewLogReader("9402", names, StandIn.SERVER);
		reader.end();
		reader.getLog("", "9402", "");
		// After changeFileName, the other log is read from its start and numbering begins again,
		// so Bob is also (1).
		reader.changeFileName("9403");
		assertEquals("(1) Bob: SPACE START!\n", reader.getLog("", "9403", ""));
		assertEquals(Arrays.asList("1 Ann", "1 Bob"), names.added);
	}
}
