/*
 * Feeds text to Game.getData through a BufferedReader and checks the fields it fills, both without
 * and with the leading version lines.
 */
import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest {

	static final String words = "2\n2\nI\nyou\nbe\nhave\nam\nare\nhave\nhave\n1\n3\n\u00e9\nWon!\nLost!\n";

	static Game read(String text) throws Exception {
		Game game = new Game();
		game.getData(new BufferedReader(new StringReader(text)));
		return game;
	}

	@Test
	public void readsADataFileWithoutAVersionLine() throws Exception {
		Game game = read(words);
		assertArrayEquals(new String[] { "I", "you" }, game.pronouns);
		assertArrayEquals(new String[] { "be", "have" }, game.verbs);
		assertArrayEquals(new String[] { "am", "are" }, game.answers[0]);
		assertArrayEquals(new String[] { "have", "have" }, game.answers[1]);
		assertArrayEquals(new int[] { 3 }, game.boatTypes);
		assertEquals("\u00e9", game.accents);
		assertEquals("Won!", game.wonText);
		assertEquals("Lost!", game.lostText);
		// Without a version line, maxRounds keeps 0.
		assertEquals(0, game.maxRounds);
	}

	@Test
	public void readsTheVersionLines() throws Exception {
		// 1.2 adds the game mode line; mode 1 sets the round size to 2
		Game game = read("1.2\n1\n7\n3\n90\n" + words);
		assertEquals(1, game.gameMode);
		assertEquals(7, game.maxRounds);
		assertEquals(2, game.roundSize);
		assertEquals(90.0, game.maxTime, 0);
		assertEquals("Lost!", game.lostText);

		// A 1.1 file has no game mode line, so the mode stays 0 and the round size 4, and the same
		// body still reads in.
		game = read("1.1\n7\n3\n90\n" + words);
		assertEquals(0, game.gameMode);
		assertEquals(4, game.roundSize);
		assertArrayEquals(new String[] { "am", "are" }, game.answers[0]);
	}
}
