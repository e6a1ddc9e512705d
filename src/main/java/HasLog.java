import java.io.IOException;

/**
 * The program that shows a game's log; NewLogReader calls it back.
 */
public interface HasLog {

	/**
	 * Called from the reader's thread every 2.5 seconds to read and show the log.
	 */
	void getLog(String filename) throws IOException;

	/**
	 * A player was seen for the first time and numbered id.
	 */
	void nameAdded(int id, String name);
}
