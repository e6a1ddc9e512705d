/*
 * Plays SpaceClient against the in-JVM server without its game thread: it calls update in 20 ms
 * frames and places the ship by hand, then checks the score, lives, status and the lines the game
 * logs for Ann under pin 408. One test instead gives the game a web page through an AppletStub and
 * checks what it takes from the page's address.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The game against the stand-in server, stepped by its own update and fire methods without the
 * game thread (shutDown ends the JVM).
 */
public class SpaceClientTest {

	/** Sets up the game as main does, without starting its thread. */
	static SpaceClient startGame() throws Exception {
		StandIn.start();
		// Pin 408 and the name Ann, which are what waitForLog looks for in the server's log.
		SpaceClient.args = new String[] { "408", "Ann" };
		SpaceClient game = new SpaceClient();
		game.frame = new Frame();
		game.frame.add(game);
		game.frame.setPreferredSize(new Dimension(1280, 976));
		game.frame.pack();
		game.init();
		return game;
	}

	/** Steps the game by ms in frames of 20 ms, or until it ends. */
	static void play(SpaceClient game, int ms) {
		// Stops early once status leaves 1, so a won or lost game is not stepped further; 3000 ms
		// is at most 150 frames.
		for (int t = 0; t < ms && game.status == 1; t += 20) {
			game.update(20.0);
		}
	}

	static int lowestRow(SpaceClient game, int column) {
		// Stays -1 when no alien in the column is alive, which is any value above -1; otherwise it
		// ends at the highest y holding one.
		int row = -1;
		for (int y = 0; y < game.alienRows; y++) {
			if (game.aliens[column][y] > -1) {
				row = y;
			}
		}
		return row;
	}

	/** Puts the ship under column and fires, then lets the shot and its effects play out. */
	static void shootAt(SpaceClient game, int column) {
		game.game_status = game.game_status_alien_stay;
		// The column's offset, alienGap times column, is scaled by the free width and added to
		// alienPos; for example, with a gap of 100, column 2 and a free width of 1000, that adds
		// 0.2.
		game.shipPos = game.alienPos + game.alienGap * column * 1.0 / (game.APPWIDTH - game.shipWidth);
		game.targetPos = game.shipPos;
		game.fireBullet();
		play(game, 3000);
	}

	static void waitForLog(String text) throws InterruptedException {
		// Matches the text after Ann's dollar-marked name, the form the logged lines take.
		StandIn.waitFor(text, () -> StandIn.text(GameServer.logs, "408").contains("$Ann: " + text));
	}

	/** A web page holding the game, at page. */
	static AppletStub page(final String page) {
		return new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				try {
					// A malformed address is rethrown unchecked, because getDocumentBase cannot
					// declare MalformedURLException.
					return new URL(page);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public URL getCodeBase() {
				// The code base is the page itself, which the last check in the page test uses to
				// work out the server name.
				return getDocumentBase();
			}

			public String getParameter(String name) {
				return null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		};
	}

	@Test
	public void onAPageTakesThePlayerFromItsAddressAndTheServerFromItsHost() throws Exception {
		StandIn.start();
		// With args null, the pin and name are expected to come from the page's query rather than
		// from main's arguments.
		SpaceClient.args = null;
		SpaceClient game = new SpaceClient();
		game.setStub(page(StandIn.SERVER + "space/index.html?name=Bea&pin=408"));
		game.setup();
		assertFalse(game.enterName);
		assertEquals("408", game.textPin);
		assertEquals("Bea", game.nameEntry);
		assertArrayEquals(game.testCat, game.categoryText);

		game.setStub(page("http://localhost/space/index.html"));
		// The server name is expected to be the page's scheme and host with a trailing slash, with
		// the path dropped.
		assertEquals("http://localhost/", Server.getName(game));
	}

	@Test
	public void loadsTheWordsAndAHitScores() throws Exception {
		SpaceClient game = startGame();
		assertArrayEquals(game.testCat, game.categoryText);
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 4; y++) {
				assertEquals(0, game.aliens[x][y]);
				assertNotNull(game.alienBlock[x][y][0]);
				// Each alien's word must be one of the test answers for the category it was given.
				assertTrue(Arrays.asList(game.testAnswers[game.alienAnswers[x][y]]).contains(game.answers[x][y]));
			}
		}
		assertEquals(5, game.categoryShipImage.length);
		waitForLog("SPACE START!");

		int column = game.currentColumn;
		int category = game.currentAnswer;
		String word = game.answers[column][3];
		shootAt(game, column);
		// One right hit on bottom row 3 scores 100, leaves that alien at -1, and brings menLeft to
		// 3.
		assertEquals(100, game.score);
		assertEquals(-1, game.aliens[column][3]);
		assertEquals(3, game.menLeft);
		// the old category fades out and the new target is a living bottom alien
		assertEquals(category, game.shiftFrame);
		// The new target category must belong to the lowest living alien of the new column, as
		// found by lowestRow.
		assertEquals(game.currentAnswer, game.alienAnswers[game.currentColumn][lowestRow(game, game.currentColumn)]);
		waitForLog("RIGHT " + word + " is a " + game.testCat[category]);
	}

	@Test
	public void aWrongWordShootsBackAndCostsALife() throws Exception {
		SpaceClient game = startGame();
		int column = (game.currentColumn + 1) % 5;
		// Adding 1 mod 5 never gives back the bottom alien's own category, so the shot is wrong;
		// for example, 4 becomes 0.
		game.currentAnswer = (game.alienAnswers[column][3] + 1) % 5;
		// before the first hit a wrong word fires nothing
		shootAt(game, column);
		// bulletStatus 0 means no return shot, and the lives stay at 5.
		assertEquals(0, game.bulletStatus);
		assertEquals(5, game.lives);

		// Set to 3, its value after one hit, so the same wrong shot now fires back and costs a
		// life.
		game.menLeft = 3;
		String wrong = "WRONG " + game.answers[column][3] + " is not a " + game.testCat[game.currentAnswer];
		shootAt(game, column);
		assertEquals(1, game.bulletStatus);
		assertEquals(4, game.lives);
		assertEquals(1, game.status);
		// After a wrong hit, the alien is still alive at 0.
		assertEquals(0, game.aliens[column][3]);
		waitForLog(wrong);
	}

	@Test
	public void losingTheLastLifeEndsTheGameAndAClickPlaysAgain() throws Exception {
		SpaceClient game = startGame();
		game.menLeft = 3;
		// With one life left, the wrong shot ends the game, so status 2 and gameLost are expected.
		game.lives = 1;
		int column = game.currentColumn;
		game.currentAnswer = (game.alienAnswers[column][3] + 1) % 5;
		shootAt(game, column);
		assertEquals(0, game.lives);
		assertEquals(2, game.status);
		assertTrue(game.gameLost);
		assertEquals("You Lost", game.endMessageLost);
		waitForLog("SPACE LOST! Score: 0");

		// A press at 600,300 followed by updateApp is expected to start a new game with 5 lives,
		// menLeft 4 and the aliens restored.
		game.mousePressed(new MouseEvent(game, MouseEvent.MOUSE_PRESSED, 0, 0, 600, 300, 1, false));
		game.updateApp();
		assertEquals(1, game.status);
		assertEquals(5, game.lives);
		assertEquals(4, game.menLeft);
		assertEquals(0, game.aliens[column][3]);
	}

	@Test
	public void downingTheLastAlienWins() throws Exception {
		SpaceClient game = startGame();
		for (int x = 0; x < 5; x++) {
			for (int y = 0; y < 4; y++) {
				game.aliens[x][y] = -1;
			}
		}
		// Only alien 2,0 stays alive, so it is also the lowest in its column.
		game.aliens[2][0] = 0;
		game.menLeft = 3;
		// The category is set to that alien's own answer, so the shot counts as right.
		game.currentAnswer = game.alienAnswers[2][0];
		shootAt(game, 2);
		assertEquals(0, game.menLeft);
		assertEquals(2, game.status);
		assertFalse(game.gameLost);
		// 100 for the hit plus 5 times 500 gives 2600, while the logged line carries 100.
		assertEquals(100 + 5 * 500, game.score);
		assertEquals("You Won!", game.endMessage);
		waitForLog("SPACE WON! Score: 100");
	}
}
