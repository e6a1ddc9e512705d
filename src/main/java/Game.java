/*
 * Downloads a game's data text file from the server and parses it line by line into the verb,
 * pronoun, answer, boat-type and message fields. getFromServer calls getFromServerRetry in a loop
 * with a pause of about two seconds until one attempt succeeds, so it never returns false and can
 * block indefinitely. Each attempt first checks that the header line is "SpaceClient", then
 * getData reads an optional version line with its round settings, and then counts, each followed
 * by that many lines. Any exception, such as a missing line or a non-numeric count, fails the
 * attempt and the loop retries.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * read data about the game.
 *
 */
public class Game {
	int numVerbs;						// number of verbs
	public String [] pronouns;
	String [] verbs;
	public String [][] answers;
	int [] boatTypes;
	String accents;
	public String wonText;
	public String lostText;
	
	int maxRounds;		// max rounds for this game
	int roundSize;
	int gameMode = 0;
	
	double maxTime;
	int numPronouns = 6;

	int getInt(BufferedReader inStream) throws IOException {
		return Integer.parseInt(inStream.readLine());
	}
	
	void getVersionSpecific(String version,BufferedReader inStream) throws IOException {
		gameMode = 0;
		if (version.equals("1.2")) {
			gameMode = getInt(inStream);
		}
		// Any version string containing "1.", such as "1.0" or "1.2", reads three more integer
		// lines; gameMode is read before them only for exactly "1.2".
		if (version.contains("1.")) {
			maxRounds = getInt(inStream);
			// The file stores one less than the round size, so a stored 3 gives roundSize 4.
			roundSize = getInt(inStream)+1;
			maxTime = getInt(inStream);
		}
		if (gameMode == 1) {
			roundSize = 2;		// ignore roundSize if gameMode is 1
		}
	}
	
	/**
	 * read data out of a buffer.
	 * @param inStream
	 * @throws IOException
	 * void
	 */
	void getData(BufferedReader inStream) throws IOException {
		String line = inStream.readLine();
		// A line containing a dot is a version string; otherwise the line is already the verb
		// count.
		if (line.contains(".")) {		// newer files start with a version number
			getVersionSpecific(line,inStream);
			line = inStream.readLine();				// then # verbs
		}
		numVerbs = Integer.parseInt(line);
		numPronouns = getInt(inStream);
		verbs = new String[numVerbs];
		pronouns = new String[numPronouns];
		for (int i = 0;i < numPronouns;i++) {
			pronouns[i] = inStream.readLine();
		}
		for (int i = 0;i < numVerbs;i++) {
			verbs[i] = inStream.readLine();
		}
		// Answers are read in verb-major order: all pronouns of verb 0 first, then those of verb
		// 1.
		answers = new String[numVerbs][];
		for (int i = 0;i < numVerbs;i++) {
			answers[i] = new String[numPronouns];
			for (int j =0;j < numPronouns;j++) {
				answers[i][j] = inStream.readLine();
			}
		}
		int boatCount = getInt(inStream);
		boatTypes = new int[boatCount];
		for (int i = 0;i  < boatCount;i++) {
			boatTypes[i] = getInt(inStream);
		}
		accents = inStream.readLine();
		wonText = inStream.readLine();
		lostText = inStream.readLine();
	}

	/**
	 * retry until we succeed.
	 * @param gameName
	 * @param serverName
	 * @return
	 * boolean
	 */
	boolean getFromServer(String gameName,String serverName) {
		while (true) {
			if (getFromServerRetry(gameName,serverName)) {
				break;
			}
			try {
				Thread.sleep(2010);
			} catch (InterruptedException e) {}
		}
		return true;
	}

	boolean getFromServerRetry(String gameName,String serverName) {
		
		try {
			URL newUrl = new URL(serverName+"gamedata/"+gameName+"data.txt");
			URLConnection urlConn = newUrl.openConnection();
			urlConn.setDoInput(true);
			urlConn.setUseCaches(false);

			InputStreamReader reader = new InputStreamReader(urlConn.getInputStream(),"ISO-8859-1");
			BufferedReader inStream = new BufferedReader(reader);
			String header = inStream.readLine();
			// A wrong header means the fetched resource is not game data, so the attempt fails and
			// is retried.
			if (!header.equals("SpaceClient")) {
				reader.close();
				return false;
			}
			getData(inStream);
			reader.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
