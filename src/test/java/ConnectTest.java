/*
 * Drives Connect players against the in-JVM game server that StandIn.start launches, stepping each
 * player's process by hand every 50 ms, and checks the handshake, the passing of names and lines,
 * the filling of a lone player's group with dummies, and the restart after a quit. Each test takes
 * a fresh game name from newGame, because the server keeps every player list for the life of the
 * JVM.
 */
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Connect against the stand-in server, with the example's Sendable doing the caller's part.
 */
public class ConnectTest {

	/**
	 * Shared by every test in the JVM, so each call to newGame gives a name no earlier test has
	 * used.
	 */
	static int games = 0;

	/** A player of the group, with the example's Sendable. */
	static class Player extends ConnectExample {
		Player(String game) {
			connect = new Connect(null, game, this);
		}
	}

	static String newGame() throws Exception {
		StandIn.start();
		// Pre-increment makes the first call give connect1 and the next connect2.
		return "connect" + ++games;
	}

	/** Runs process on every player, in real time, until done. */
	static void processUntil(BooleanSupplier done, Player... players) throws Exception {
		// At most 400 rounds of 50 ms, about 20 seconds, before the assertion below fails.
		for (int k = 0; k < 400 && !done.getAsBoolean(); k++) {
			for (Player p : players) {
				p.connect.process(0.05);
			}
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	static void processUntilStarted(Player... players) throws Exception {
		// Status 11 is the same state that ConnectExample's main waits for on every player.
		processUntil(() -> Arrays.stream(players).allMatch(p -> p.connect.getStatusC() == 11), players);
	}

	static Player[] group(String game) {
		Player players[] = new Player[4];
		for (int k = 0; k < 4; k++) {
			players[k] = new Player(game);
		}
		return players;
	}

	@Test
	public void fourPlayersShakeHands() throws Exception {
		Player p[] = group(newGame());
		Connect leader = p[0].connect;
		// Checked right after construction, before any process call: the first joiner of the game
		// reports 1.
		assertEquals(1, leader.getStatusC());
		// status 2 is hidden until the acknowledgement
		assertEquals(2, p[3].connect.getStatusC());
		assertEquals(0, p[3].connect.getStatus());

		processUntilStarted(p);
		// The leader's partner name is its own Id, and each later player reports that same Id.
		assertEquals(leader.Id, leader.getPartnerName());
		assertFalse(leader.dummy(1));
		for (int k = 1; k < 4; k++) {
			assertEquals(leader.Id, p[k].connect.getPartnerName());
			assertEquals(k, p[k].connect.getNumber());
			// Each later player is expected to be acknowledged and to have read the leader's
			// opening line through ConnectExample.getInitial.
			assertTrue(p[k].connect.acked);
			assertEquals("deck 1 2 3 4", p[k].initial);
		}
	}

	@Test
	public void linesReachThePartner() throws Exception {
		Player p[] = group(newGame());
		processUntilStarted(p);
		p[1].connect.sendName("Ann");
		String name = null;
		while (name == null) {
			name = p[2].connect.getName(1.0);
			Thread.sleep(20);
		}
		assertEquals("Ann", name);

		p[0].connect.sendArray(new String[] { null, "a", "b" });
		String lines[] = null;
		// Polls because a read can return fewer than three lines; the expected lines start with
		// Ann, the name sent above, before a and b.
		for (int k = 0; k < 200 && (lines == null || lines.length < 3); k++) {
			lines = p[3].connect.getArrayAsync(1.0);
			Thread.sleep(20);
		}
		assertArrayEquals(new String[] { "Ann", "a", "b" }, lines);
	}

	@Test
	public void startNowFillsTheGroupWithDummies() throws Exception {
		Player lone = new Player(newGame());
		lone.connect.startNow();
		processUntilStarted(lone);
		assertEquals(lone.connect.Id, lone.connect.getPartnerName());
		// Seats 1 to 3 are expected to be dummies, while the lone player leads.
		assertTrue(lone.connect.dummy(1));
		assertTrue(lone.connect.dummy(2));
		assertTrue(lone.connect.dummy(3));
	}

	@Test
	public void aQuitGroupStartsOver() throws Exception {
		String game = newGame();
		Player first = new Player(game);
		Player second = new Player(game);
		String ids[] = { first.connect.Id, second.connect.Id };
		assertEquals(2, second.connect.getStatusC());
		// On the server, quitnow.pl fills the open group with -1 lines until the count divides by
		// the group size, so two players plus two -1 lines make a group of four.
		second.connect.abandonGame();
		assertEquals(0, second.connect.getStatusC());
		StandIn.waitFor("-1", () -> StandIn.text(GameServer.games, game).endsWith("-1\n-1\n"));
		// Both players are expected to start over with new Ids and a positive status.
		processUntil(() -> !first.connect.Id.equals(ids[0]) && !second.connect.Id.equals(ids[1]), first, second);
		assertTrue(first.connect.getStatusC() > 0);
		assertTrue(second.connect.getStatusC() > 0);
	}
}
