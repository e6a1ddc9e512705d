/*
 * A word-category shooting game that runs as an applet or inside an undecorated frame: the
 * player's ship carries a category label and must shoot the alien whose word belongs to that
 * category. setup gets a server name from Server and a pin, has Game fetch from them, and copies
 * its category labels and end texts. setupGame deals Game's answers into a 5 by 4 grid of aliens
 * and renders every word and label into sprites. One thread, started by start, repeats updateApp
 * then paintApp every 10 ms: updateApp moves ship, aliens, bullet and the game_status machine by a
 * time delta, and paintApp draws into an off-screen image that is scaled onto the component. The
 * input handlers only set targets, flags or status for that loop to read, and stop, stopSpaces and
 * shutDown clear appRunning and then wait on stillRunning before sounds are released.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.JApplet;

public class SpaceClient extends JApplet implements Runnable,
		MouseListener, MouseMotionListener, KeyListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Sound slots are indexed directly by the SOUND_ numbers 1 to 5, and slot 0 and slots above 5
	 * stay empty; shutDown walks all 32 slots and stops each clip that is not null.
	 */
	AudioInputStream stream[] = new AudioInputStream[32];
	AudioFormat format[] = new AudioFormat[32];
	DataLine.Info info[] = new DataLine.Info[32];
	Clip clip[] = new Clip[32];

	/**
	 * Class-path folder prefix: sounds load as dirname plus number plus ".wav", and images as
	 * dirname plus a file name.
	 */
	String dirname = "/files/";

	boolean finished;
	boolean dropSpace = false;
	/**
	 * Last press in logical coordinates; fireBullet moves the cursor here when it refuses a wrong
	 * shot during the guided first turn.
	 */
	int click_x = 0, click_y = 0;

	/** {@inheritDoc} */
	public void mousePressed(MouseEvent e) {
		// Presses are scaled from the real component size to the logical frame, e.g. y=300 on a
		// 600-high window with APPHEIGHT 513 gives by=256 and r≈0.50, which is below 0.72, so it
		// fires. The top 72% fires, presses below 75% steer the ship, and the band between does
		// nothing; this only works in play while the aliens stay.
		if (status == 1 && game_status == game_status_alien_stay) {
			int by = e.getY() * APPHEIGHT / REALAPPHEIGHT;
			int bx = e.getX() * APPWIDTH / REALAPPWIDTH;
			click_x = bx;
			click_y = by;
			double r = (by * 1.0) / APPHEIGHT;
			if (r < 0.72)
				fireBullet();
			if (r > 0.75) {
				moveShip(bx);
			}
		}
		// Any press after the game has ended sets status -1, which makes updateApp run setupGame
		// for a new game; the cursor is also recentred on the press.
		if (status > 1) {
			status = -1;
			mouseLocation.x = e.getX() * APPWIDTH / REALAPPWIDTH;
			mouseLocation.y = e.getY() * APPHEIGHT / REALAPPHEIGHT;
			cursorAtX = mouseLocation.x - cursorImage.getWidth() / 2;
			cursorAtY = mouseLocation.y - cursorImage.getHeight() / 2;
		}
	}

	void moveShip(int bx) {
		// Maps a logical x to a ship position where 0 puts the ship's left edge at 0 and 1 puts
		// its right edge at APPWIDTH, and subtracting half the ship centres it on the press.
		// Example: APPWIDTH 900, shipWidth 162, bx 450 gives (450-81)/738 = 0.5. Clamping keeps
		// presses near the edges in range.
		double r = (-(shipWidth / 2) + bx * 1.0) / (APPWIDTH - shipWidth * 1.0);
		if (r < 0)
			r = 0;
		if (r > 1.0)
			r = 1.0;
		targetPos = r;
	}

	/** {@inheritDoc} */
	public void mouseClicked(MouseEvent arg0) {
	}

	/**
	 * started becomes true in alienOn and setupGame and is never cleared here.
	 */
	public boolean checkActive() {
		return started;
	}

	boolean started = false;

	/** {@inheritDoc} */
	public void mouseExited(MouseEvent arg0) {
	}

	/** {@inheritDoc} */
	public void setSize(int width, int height) {
		// The arguments are replaced by the current size before use, so the call keeps the
		// existing size and records it as the real size used to scale mouse input and the final
		// blit.
		width = getSize().width;
		height = getSize().height;
		super.setSize(width, height);
		REALAPPWIDTH = width;
		REALAPPHEIGHT = height;

		validate();
	}

	GraphicsEnvironment env;
	GraphicsDevice device;
	Logger logger;

	boolean enterName = true;
	String nameEntry = "";
	boolean pinEntered = false;
	int maxTextLen = 10;

	int waitTimer = 0;
	/**
	 * Default pin, used unless the command line or the page address supplies one.
	 */
	String textPin = "408";
	String serverName = "http://www.gamesite.example/";
	Game gameConnect;

	/**
	 * Set by main; setup takes args[0] as the pin and args[1] as the name, and only when at least
	 * two are given.
	 */
	static String args[];

	void getServer() {
		serverName = Server.getName(this);
	}

	public void setup() {
		getServer();
		gameConnect = new Game();

		try {
			// Command-line values are applied first; a successful parse of the page address below
			// replaces them.
			if (args != null && args.length > 1) {
				nameEntry = args[1];
				textPin = args[0];

				pinEntered = true;

			}

			// The decoded address is split on '?', '=' and '&', so for page?name=abc&pin=12 the
			// tokens are the address, "name", "abc", "pin", "12": the third becomes the name and
			// the fifth the pin. All reads come before the assignments, so any exception leaves
			// the earlier values untouched.
			String loc = URLDecoder.decode(getDocumentBase()
					.toString(), "UTF-8");
			Scanner in = new Scanner(loc);
			in.useDelimiter("[?=&]");
			in.next();
			in.next();
			String nameEntryNew = in.next();
			in.next();
			String textPinNew = in.next();
			in.close();

			enterName = false;
			nameEntry = nameEntryNew;
			textPin = textPinNew;
			pinEntered = true;

		} catch (Exception e) {

		}

		// Runs whether or not the parse worked; the category labels and both end messages come
		// from the Game object after this call.
		gameConnect.getFromServer(textPin, serverName);
		categoryText = gameConnect.pronouns;
		endMessage = gameConnect.wonText;
		endMessageLost = gameConnect.lostText;
	}

	/**
	 * pack gives the applet its size before init reads getSize, and init runs before start, so the
	 * off-screen buffer exists when the loop thread begins.
	 */
	void mainStartup(int w, int h) {

		frame = new Frame();
		frame.setUndecorated(true);
		frame.add(this);
		frame.setPreferredSize(new Dimension(w, h));
		frame.pack();
		init();
		start();

		frame.setVisible(true);
	}

	Frame frame;

	public static void main(String args[]) {
		SpaceClient.args = args;
		int bound_width = (int) Toolkit.getDefaultToolkit().getScreenSize()
				.getWidth();
		int bound_height = (int) Toolkit.getDefaultToolkit().getScreenSize()
				.getHeight();

		// The frame is the full screen width and the screen height less 48 pixels.
		bound_height -= 48;
		new SpaceClient().mainStartup(bound_width, bound_height);
	}

	/** {@inheritDoc} */
	public void mouseEntered(MouseEvent arg0) {
	}

	/** {@inheritDoc} */
	public void mouseDragged(MouseEvent e) {
		// A drag counts as a plain move, so the mouse position keeps updating while a button is
		// held.
		mouseMoved(e);
	}

	/** {@inheritDoc} */
	public void keyPressed(KeyEvent e) {
		// Arrow keys set a direction that updateShip turns into small target steps each frame;
		// arrows and space only act while the aliens stay, but Escape stops the loop in any state.
		if (e.getKeyCode() == KeyEvent.VK_LEFT
				&& game_status == game_status_alien_stay)
			moveLeft();

		if (e.getKeyCode() == KeyEvent.VK_RIGHT
				&& game_status == game_status_alien_stay)
			moveRight();

		if (e.getKeyCode() == KeyEvent.VK_SPACE
				&& game_status == game_status_alien_stay)
			fireBullet();

		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			stopSpaces();
		}

	}

	/** {@inheritDoc} */
	public void keyReleased(KeyEvent ignored) {
		// Releasing any key stops keyboard steering, even a key other than the arrow that started
		// it.
		moveShip = 0;
	}

	/** {@inheritDoc} */
	public void keyTyped(KeyEvent ignored) {
	}

	/**
	 * Countdown in seconds: setAlienOn resets it to bonusTime and updateShip lowers it each frame.
	 * hitAlien adds 5 points per second left, so a hit with 4.2 s left scores 100 + 21.
	 */
	double bonus = 0;
	final double bonusTime = 10.0;
	final double bonusMax = 50.0;

	boolean spacesActive = false;
	boolean spacesVisible = false;
	boolean firstSet = false;

	/** {@inheritDoc} */
	public synchronized void mouseMoved(MouseEvent e) {

		mouseLocation.x = e.getX() * APPWIDTH / REALAPPWIDTH;
		mouseLocation.y = e.getY() * APPHEIGHT / REALAPPHEIGHT;

		// Only the first move places the cursor image directly; after that updateShip glides it
		// toward the aim point.
		if (!firstSet) {
			cursorAtX = mouseLocation.x - cursorImage.getWidth() / 2;
			cursorAtY = mouseLocation.y - cursorImage.getHeight() / 2;
			firstSet = true;
		}
	}

	/**
	 * Each number is both the clip slot and the sound file name, 1.wav to 5.wav.
	 */
	final int SOUND_MOVE_1 = 1;
	final int SOUND_MOVE_2 = 2;
	final int SOUND_FIRE = 3;
	final int SOUND_HIT = 4;
	final int SOUND_DIE = 5;

	/**
	 * -1, 0 or 1 from the arrow keys; updateShip sets it back to 0 in every state other than
	 * alien_stay.
	 */
	int moveShip = 0;
	private Point mouseLocation = new Point();

	/**
	 * 0 before the first paint, 1 while playing, 2 once checkEnd ends the game, and -1 after a
	 * press asks for a new game.
	 */
	int status = 0;

	/**
	 * The clip is opened fully from the stream so playSound can rewind and replay it; any failure
	 * is printed and leaves that slot null.
	 */
	public void initSound(int num) {
		try {
			String name = dirname + num + ".wav";
			BufferedInputStream inputStream;
			inputStream = new BufferedInputStream(
					SpaceClient.class.getResourceAsStream(name));
			stream[num] = AudioSystem.getAudioInputStream(inputStream);

			clip[num] = AudioSystem.getClip();
			clip[num].open(stream[num]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stopping and rewinding first makes a sound that is already playing start again from its
	 * first frame; every exception, including a null clip from a failed load, is swallowed.
	 */
	public void playSound(int num) {
		try {
			clip[num].stop();
			clip[num].setFramePosition(0);
			clip[num].start();
		} catch (Exception e) {
		}
	}

	int correctSpaces = 0;
	String allWords[];
	String newWords[];
	int whichWords = 0;
	/**
	 * Logical drawing size: init replaces these and enlarges them for small components, and all
	 * geometry and the off-screen image use them, while the REALAPP fields hold the on-screen
	 * size.
	 */
	int APPWIDTH = getSize().width;
	int APPHEIGHT = getSize().height;
	float FAPPWIDTH = APPWIDTH;
	float FAPPHEIGHT = APPHEIGHT;

	Thread appThread = null; // The thread that runs this applet
	Image m_imgOffScr = null; // Use to store each frame offline
	Graphics m_gOffScr = null; // The off-screen graphics

	Color m_clrBg = new Color(233, 233, 233);

	private BufferedImage bgImage[] = new BufferedImage[1];

	boolean restart = false;

	/**
	 * Called by drawGame when the restart flag is set; it clears the selection and returns status
	 * to play.
	 */
	public void restartNow() {

		selected = -1;
		status = 1;
	}

	boolean resetAllowed = true;
	int spaceShuffle[];
	String spaceWords[];
	String answers[][];

	/**
	 * Stores the word list and the reset flag and sets status 1 at once, while the rest of the
	 * restart waits for drawGame's next frame.
	 */
	public void restartNow(String words[], boolean allowed) {
		restart = true;
		status = 1;
		newWords = words;
		spacesActive = true;
		resetAllowed = allowed;
	}

	int numSpaces = 0;
	int numPads = 0;
	FontMetrics fontMetrics;
	Font myFont;

	/**
	 * Draws the named image at the logical size, or at its own size if it is smaller in either
	 * dimension, then stretches target over the bottom quarter. E.g. a 1200x900 image in a 900x600
	 * frame gives a 900x600 result with the overlay at y 450 to 600.
	 */
	public BufferedImage loadBImage(String name,
			BufferedImage target) {
		Image image = loadImage(name);

		int w = APPWIDTH;
		int h = APPHEIGHT;
		if (w > image.getWidth(null) || h > image.getHeight(null)) {
			w = image.getWidth(null);
			h = image.getHeight(null);
		}

		BufferedImage bi = config.createCompatibleImage(w, h);

		Graphics2D g2d = bi.createGraphics();

		g2d.drawImage(image, 0, 0, w, h, null);
		int wo = target.getWidth();
		int ho = target.getHeight();
		g2d.drawImage(target, 0, h * 3 / 4, w, h, 0, 0, wo, ho, null);

		return bi;
	}

	/**
	 * Uses the image's own size as the output size.
	 */
	public BufferedImage makeColorTransparent(Color color, Image image,
			String word) {
		return makeColorTransparent(color, image, word, image.getWidth(null),
				image.getHeight(null));
	}

	public BufferedImage makeColorTransparent(Color color, Image image,
			String word, int rawWidth, int rawHeight) {
		return makeColorTransparent(color, image, word, rawWidth, rawHeight,
				32, 0);
	}

	/**
	 * Src compositing copies the scaled image with its alpha kept instead of blending it onto the
	 * empty destination.
	 */
	public BufferedImage makeColorTransparent(Color color, Image image,
			String word, int imageWidth, int imageHeight, int hide, int top) {
		BufferedImage dest = config.createCompatibleImage(imageWidth,
				imageHeight, BufferedImage.BITMASK);
		// Text height limit: hide/128 of the image height, e.g. 128 pixels high with hide 32 gives
		// 32, of which text may use 14/16, which is 28.
		int cmax = imageHeight * hide / 128;

		Graphics2D g2d = dest.createGraphics();
		g2d.setComposite(AlphaComposite.Src);
		g2d.drawImage(image, 0, 0, imageWidth, imageHeight, null);

		int awidth = imageWidth + 1;
		int aheight = 0;
		int ybase = 0;
		int rangeSize = 25;

		// shrink the font until the word fits inside the image
		if (word.length() > 0)
			while ((awidth > imageWidth * 11 / 16) || (aheight > cmax * 14 / 16)
					&& rangeSize >= 6) {

				// Tries sizes 24 down to 6 until the word is at most 11/16 of the width and, while
				// the size is 6 or more, no taller than the limit. By precedence the size guard
				// binds only to the height test, and the break handles the width test.
				rangeSize--;
				if (rangeSize < 6)
					break;
				myFont = new Font("Comic Sans MS", Font.PLAIN, rangeSize);
				g2d.setFont(myFont);
				fontMetrics = g2d.getFontMetrics();
				// Get the size of the new string
				awidth = fontMetrics.stringWidth(word);
				aheight = fontMetrics.getHeight();
				// Baseline sits at (132+top)/256 of the height plus an eighth of the ascent, e.g.
				// 66 plus ascent/8 for height 128 and top 0.
				ybase = imageHeight * (132 + top) / 256 + fontMetrics.getAscent()
						/ 8;
			}

		// Centres the text horizontally; a word wider than the image gives a negative start.
		int apos = (imageWidth - awidth) / 2;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setColor(new Color(140, 140, 140));
		g2d.setColor(new Color(100, 100, 54));
		g2d.setColor(new Color(1, 1, 5));

		g2d.drawString(word, apos, ybase);
		g2d.dispose();
		return dest;
	}

	int selected = -1;

	int X;

	/**
	 * Sprite sizes in logical pixels; init sets shipWidth from the frame size and derives the rest
	 * from it at fixed ratios of 162.
	 */
	int bulletWidth = 162;
	int shipWidth = 162;
	int shipHeight = 96;
	int alienWidth = 162;
	int alienHeight = 128;
	/**
	 * On-screen size, used to map mouse input into logical space and to stretch the finished frame
	 * onto the component.
	 */
	int REALAPPWIDTH;
	int REALAPPHEIGHT;

	/**
	 * Returns null for a null image; otherwise copies it unscaled into a bitmask image with its
	 * alpha kept.
	 */
	public BufferedImage makeTransparent(Color color, Image image) {

		if (image == null)
			return null;
		BufferedImage dest = config.createCompatibleImage(image.getWidth(null),
				image.getHeight(null), BufferedImage.BITMASK);
		Graphics2D g2d = dest.createGraphics();
		g2d.setComposite(AlphaComposite.Src);
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();
		return dest;

	}

	/**
	 * init enlarges the logical frame when the component is narrower or lower than these.
	 */
	int minwidth = 720, minheight = 410;
	int splashes = 0;

	int smallWidth = 24;
	/**
	 * Raw alien sheets; setupGame draws a word onto each frame, using sheet 1 for odd rows and
	 * sheet 2 for even rows.
	 */
	Image alienSheet1Frame1;
	Image alienSheet1Frame2;
	Image alienSheet1Highlight;

	Image alienSheet2Frame1;
	Image alienSheet2Frame2;

	BufferedImage highlight;

	/**
	 * One ship sprite per category label, indexed by category number; drawGame picks it with
	 * currentAnswer.
	 */
	BufferedImage categoryShipImage[];
	BufferedImage shipImageT;
	BufferedImage shipImageSmall;
	BufferedImage bulletImage;
	BufferedImage bulletImage2;

	/** {@inheritDoc} */
	public void init() {

		setBackground(m_clrBg);

		// The logical size starts equal to the real one and only grows below.
		APPWIDTH = getSize().width;
		APPHEIGHT = getSize().height;
		resize(APPWIDTH, APPHEIGHT);
		REALAPPHEIGHT = APPHEIGHT;
		REALAPPWIDTH = APPWIDTH;

		// The aspect ratio is kept when enlarging: a 640x400 frame (ratio 1.6) is narrower than
		// 720, so it becomes 900x562, and 562 passes the height check.
		double ratio = APPWIDTH;
		ratio /= APPHEIGHT;

		if (APPWIDTH < minwidth) {
			APPWIDTH = minwidth * 5 / 4;
			APPHEIGHT = (int) (APPWIDTH / ratio);
		}
		if (APPHEIGHT < minheight) {
			APPHEIGHT = minheight * 5 / 4;
			APPWIDTH = (int) (APPHEIGHT * ratio);
		}

		status = 0;
		try {
			// If the buffer cannot be made, init returns early with m_gOffScr null, and run then
			// returns at once, so no game starts.
			m_imgOffScr = config.createCompatibleImage(APPWIDTH, APPHEIGHT);
			m_gOffScr = m_imgOffScr.getGraphics();
		} catch (Exception e) {
			System.out.println("Failed to set up graphics");
			m_imgOffScr = null;
			m_gOffScr = null;
			return;
		}
		m_gOffScr.setColor(m_clrBg);
		m_gOffScr.fillRect(0, 0, APPWIDTH, APPHEIGHT);

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);

		setFocusable(true);
		requestFocus();

		// Asks for focus once more, 1600 ms later, on a daemon timer thread, so key events can
		// reach the component after it is shown.
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				requestFocusInWindow();
				requestFocus();
			}
		}, 1600);

		initSound(SOUND_MOVE_1);
		initSound(SOUND_MOVE_2);
		initSound(SOUND_FIRE);
		initSound(SOUND_HIT);
		initSound(SOUND_DIE);

		allWords = new String[1024];
		allWords[0] = " ";

		// flush
		Image shoreImage = loadImage(dirname + "shore2.png");

		// The shore image goes into a transparent-capable copy and is laid over the bottom of the
		// star background; both source images are flushed once the background is built.
		BufferedImage shore = makeTransparent(new Color(255, 0, 255),
				shoreImage);
		shoreImage.flush();

		bgImage[0] = loadBImage(dirname + "stars.jpg", shore);

		shore.flush();

		// Both dimensions must pass a threshold, e.g. 1000x700 passes 820x520 and 990x680 but not
		// 1100x840, giving 172. That yields alienHeight 135, shipHeight 101 and bulletWidth 16.
		shipWidth = 135;
		if (APPWIDTH > 820 && APPHEIGHT > 520)
			shipWidth = 162;
		if (APPWIDTH > 990 && APPHEIGHT > 680)
			shipWidth = 172;
		if (APPWIDTH > 1100 && APPHEIGHT > 840)
			shipWidth = 192;
		if (APPWIDTH > 1299 && APPHEIGHT > 899)
			shipWidth = 212;

		alienWidth = shipWidth;
		bulletWidth = (shipWidth * 16 / 162);

		alienHeight = shipWidth * 128 / 162;
		shipHeight = shipWidth * 96 / 162;
		// The ship's top edge sits this far above the bottom: an eighth of the height plus half
		// the ship.
		shipOffset = APPHEIGHT / 8 + shipHeight / 2;

		alienGap = shipWidth;
		alienYGap = shipWidth * 90 / 162;

		// Three pointer frames that drawGame cycles, all shipWidth wide and two thirds as high; an
		// empty word draws no text.
		cursorImage = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "click1.png"), "", shipWidth,
				shipWidth * 2 / 3);

		cursorImage2 = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "click2.png"), "", shipWidth,
				shipWidth * 2 / 3);

		cursorImage3 = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "click3.png"), "", shipWidth,
				shipWidth * 2 / 3);

		targetImage = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "target.png"), "", shipWidth,
				shipWidth * 2 / 3);

		shipImageT = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "invship3.png"), "");

		shipImageSmall = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "invshipsmall.png"), "", smallWidth,
				smallWidth * 2 / 3);

		// Kept as plain images because setupGame renders labelled copies from them for each new
		// game.
		alienSheet1Frame1 = loadImage(dirname + "in1_1.png");
		alienSheet1Frame2 = loadImage(dirname + "in1_2.png");
		alienSheet1Highlight = loadImage(dirname + "in1_1hi.png");

		alienSheet2Frame1 = loadImage(dirname + "in2t_1.png");
		alienSheet2Frame2 = loadImage(dirname + "in2t_2.png");

		// setupGame needs the alien sheets loaded above, and it also runs setup, which fetches the
		// game data.
		setupGame();

		alien[2][1] = alien[2][0];

		// Rows 3 and 4 hold the two alien explosion frames, drawn when an alien's state is 3 or 4;
		// both animation frames share one image.
		alien[3][0] = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "in_ex1.png"), "");
		alien[3][1] = alien[3][0];

		alien[4][0] = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "in_ex2.png"), "");
		alien[4][1] = alien[4][0];

		// Ship explosion frames, shown only while shipExplode is 0 or 1.
		explode[0] = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "ins_ex1.png"), "");
		explode[1] = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "ins_ex2.png"), "");

		bulletImage = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "inv_b.png"), "");

		bulletImage2 = makeColorTransparent(new Color(255, 0, 255),
				loadImage(dirname + "inv_b2.png"), "");

		// Cleared so the next start call creates the loop thread.
		appStarted = false;
	}

	/**
	 * Indexed by alien state, then animation frame; drawGame uses it for states 2 and above and
	 * alienBlock for lower ones.
	 */
	BufferedImage alien[][] = new BufferedImage[6][2];

	/**
	 * Per-alien sprites with the word drawn in, indexed by column, row and animation frame.
	 */
	BufferedImage alienBlock[][][];
	BufferedImage explode[] = new BufferedImage[2];

	/**
	 * Closes and drops the stream, but the clip reference stays in its slot until shutDown nulls
	 * it.
	 */
	public void stopSound(int num) {
		try {
			clip[num].stop();
			clip[num].setFramePosition(0);
			clip[num].flush();
			clip[num].stop();
			if (stream[num] != null)
				stream[num].close();
			stream[num] = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean appStarted = false;

	/** {@inheritDoc} */
	public void start() {
		// Set on every start, while the thread is created only once, because appStarted stays true
		// afterwards.
		appRunning = true;
		if (!appStarted) {
			appStarted = true;
			appThread = new Thread(this);
			appThread.start();
		}
	}

	/**
	 * Busy-waits in 10 ms steps until the loop thread clears stillRunning, and that thread then
	 * calls shutDown itself.
	 */
	public void stopSpaces() {
		appRunning = false;

		while (stillRunning) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				stop();
			}
		}
	}

	/**
	 * run sets it on every pass and clears it only after the loop exits, so a waiter knows the
	 * last frame has finished.
	 */
	volatile boolean stillRunning = false;

	public void stop() {
		appRunning = false;

		while (stillRunning) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				stop();
			}
		}
		shutDown();
	}

	/**
	 * Waits for the loop, stops and releases every clip, hides the component, and asks the browser
	 * page to close; if that call throws, the process exits.
	 */
	void shutDown() {
		logger.ended();
		appRunning = false;

		while (stillRunning) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				stop();
			}
		}

		for (int x = 0; x < 32; x++) {
			if (clip[x] != null)
				stopSound(x);
			clip[x] = null;
		}
		setVisible(false);
		try {
			getAppletContext().showDocument(new URL("javascript:close();"));
		} catch (Exception ex) {
			System.out.println("URL error");
			System.exit(0);
		}

	}

	void drop(Image image) {
		if (image != null)
			image.flush();
	}

	int loadedCount = 0;
	/**
	 * Written by event-thread handlers and read by the loop thread, so it must be volatile.
	 */
	volatile boolean appRunning = true;

	GraphicsConfiguration config;

	/**
	 * Every createCompatibleImage call uses this default-screen configuration, so it must exist
	 * before init runs.
	 */
	public SpaceClient() {
		env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		device = env.getDefaultScreenDevice();
		config = device.getDefaultConfiguration();
	}

	/**
	 * start becomes wait_on on the first update, then alien_on after 1 s, then alien_stay once the
	 * ship passes 0.05, and firing after a shot. A shot that resolves runs alienOn and setAlienOn
	 * and lands back in alien_stay. A hit on the ship leaves alien_off, which updateMystery turns
	 * into wait_on.
	 */
	final int game_status_start = -1;
	final int game_status_wait_on = 0;
	final int game_status_alien_on = 1;
	final int game_status_alien_stay = 2;
	final int game_status_firing = 3;
	final int game_status_alien_off = 4;

	int game_status = game_status_start;

	/**
	 * Fraction of the travel range: drawGame places the ship at x = (APPWIDTH - shipWidth) *
	 * shipPos, so negative values are off the left edge.
	 */
	double shipPos = 0.0;
	double shipSpeed = 0.0;
	double shipDirection = 0.0;
	/**
	 * setupGame sets 5; updateShip removes one each time an explosion passes frame 4.
	 */
	int lives = 1;
	int fireAt = 0;

	/**
	 * shiftTime above zero means the label cross-fade is still running, and shots are refused
	 * until it ends.
	 */
	void fireBullet() {
		if (shiftTime > 0)
			return;
		// check if an alien is exactly under our ship
		int column = -1;
		int row = -1;
		// Takes the last column whose left boundary, half a gap before its position, lies left of
		// the ship. E.g. at 900 wide, gap 162 and alienPos 0, column x sits at 0.2195x, so for
		// shipPos 0.3 column 2's boundary at 0.329 fails and column 1 is chosen. If the ship is
		// left of every boundary, column stays -1 and a plain ship shot follows.
		for (int x = 0; x < alienColumns; x++) {
			double alienXPos = alienPos + (alienGap * x * 1.0)
					/ (APPWIDTH - shipWidth);
			if (alienXPos - alienGap * 0.5 / (APPWIDTH - shipWidth) < shipPos) {
				bulletXPos = alienXPos;
				column = x;
			}
		}
		// Picks the lowest live alien (highest row index) in that column.
		if (column > -1) {
			for (int y = 0; y < alienRows; y++) {
				// next line needed to ignore firing over a hole (dead alien)
				if (aliens[column][y] > -1)
					row = y;
			}
		}
		fireAt = column;
		// A wrong target in the guided first turn (menLeft 4) is refused and the cursor jumps to
		// the press. Later, a wrong target makes the alien fire back from its column position
		// instead.
		if (row > -1 && alienAnswers[column][row] != currentAnswer) {
			if (menLeft > 3) {
				cursorAtX = click_x - cursorImage.getWidth() / 2;
				cursorAtY = click_y - cursorImage.getHeight() / 2;
				return;
			}
			logger.logMessage("WRONG " + (answers[column][row])
					+ " is not a " + categoryText[currentAnswer]);
			// the alien shoots back at the ship
			bulletStatus = 1;
			// The alien's vertical middle as a fraction from the top; updateBullet raises the
			// value and drawGame draws this bullet at APPHEIGHT * bulletYPos, so it falls.
			bulletYPos = ((alienYGap * row + alienHeight / 2 + alienYOff) * 1.0)
					/ APPHEIGHT;

		} else {
			if (row > -1)
				logger.logMessage("RIGHT " + (answers[column][row])
						+ " is a " + categoryText[currentAnswer]);
			// A ship shot starts at the ship's height measured from the bottom and rises, since
			// drawGame draws it at APPHEIGHT minus that fraction.
			bulletYPos = shipHeight * 1.0 / (APPHEIGHT * 1.0);
			bulletXPos = shipPos;
			bulletStatus = 0;
		}
		game_status = game_status_firing;
		playSound(SOUND_FIRE);
	}

	/**
	 * Category index the ship shows and the player must hit.
	 */
	int currentAnswer = 0;
	/**
	 * 4 during the guided opening, when the aliens do not move, and 3 in normal play. hitAlien
	 * sets 1 when one alien is left in row 0 and row 1 is empty, and 0 when rows 0 and 1 are both
	 * empty; rows 2 and 3 are not counted.
	 */
	int menLeft = 4;

	/**
	 * Acts only in play: a loss queues 12 descent steps so the aliens drop, and a win adds 500 per
	 * life, e.g. 3 lives gives 1500.
	 */
	void checkEnd() {
		if (status == 1) {
			if (lives < 1) {
				logger.logMessage("SPACE LOST! Score: " + score);
				alienDownT = 12;
				gameLost = true;
				status++;
				return;
			}
			if (menLeft == 0) {
				logger.logMessage("SPACE WON! Score: " + score);
				gameLost = false;
				score += lives * 500;
				status++;
				return;
			}
		}
	}

	void alienOn() {
		started = true;
		game_status = game_status_alien_on;
		statusTimer = 0;
		chooseAnswer();
	}

	/**
	 * Skipped in the guided opening, so setupGame's first answer stays. Otherwise it makes 400
	 * random column draws; for each column whose top alien exists it takes the first alien in
	 * state 0 or 1 with nothing live below it. Only the row scan breaks, so the last matching draw
	 * wins, and with no match currentAnswer stays unchanged.
	 */
	void chooseAnswer() {
		if (menLeft != 4)
			for (int i = 0; i < 400; i++) {
				int column = (int) (Math.random() * alienColumns);
				if (aliens[column][0] >= 0)
					for (int row = 0; row < alienRows; row++) {
						if (aliens[column][row] > -1
								&& aliens[column][row] < 2
								&& (row == alienRows - 1 || (aliens[column][row + 1] < 0 || aliens[column][row + 1] > 1))) {
							currentAnswer = alienAnswers[column][row];
							currentColumn = column;
							break;
						}
					}
			}
	}

	/**
	 * Seconds since the last alienOn; it is reset only there, so a later wait_on can end on its
	 * first frame.
	 */
	double statusTimer = 0.0;

	/**
	 * Alien state per cell: -1 gone, 0 present, 3 and 4 exploding; setupGame adds one extra row
	 * per column, set to -1.
	 */
	int aliens[][];
	int alienAnswers[][];

	int alienColumns = 5;
	int alienRows = 4;

	/**
	 * delta arrives in milliseconds and the timers use seconds.
	 */
	void updateStatus(double delta) {
		statusTimer += delta / 1000;
		if (game_status == game_status_start)
			game_status = game_status_wait_on;
		if (game_status == game_status_wait_on && statusTimer > 1.0) {
			alienOn();
		}
		// Flying in ends once the ship is past 0.05 of its range.
		if (game_status == game_status_alien_on && shipPos > 0.05)
			setAlienOn();
	}

	void setAlienOn() {
		game_status = game_status_alien_stay;
		bonus = bonusTime;
	}

	void moveLeft() {
		moveShip = -1;
	}

	void moveRight() {
		moveShip = 1;
	}

	double targetPos = 0.0;
	int aimAtX = 0;
	int aimAtY = 0;
	int cursorAtX = 0;
	int cursorAtY = 0;

	double cursorSpeed = 800.0;

	/**
	 * The cursor glides toward the aim point at up to cursorSpeed pixels per second; the step is
	 * capped at the remaining distance and cut to whole pixels, e.g. 8 pixels for a 10 ms frame.
	 */
	void updateShip(double delta) {
		if (aimAtX != cursorAtX || aimAtY != cursorAtY) {
			double vy = aimAtY - cursorAtY;
			double vx = aimAtX - cursorAtX;
			double rs = Math.min((delta / 1000) * cursorSpeed,
					Math.sqrt(vx * vx + vy * vy));
			double th = Math.atan2(vy, vx);
			double sinTh = Math.sin(th);
			int u = (int) (Math.cos(th) * rs);
			int v = (int) (sinTh * rs);
			cursorAtX += u;
			cursorAtY += v;
		}
		bonus -= delta / 1000;
		shiftTime -= delta / 1000;
		if (game_status != game_status_firing) {
			shipSpeed = 1.5;
			if (shipDirection > 0.0) {
				shipSpeed = -shipSpeed;
			}
		} else {
			shipSpeed = 0.0;
		}
		if (game_status != game_status_alien_stay) {
			moveShip = 0;
		}
		// A keyboard target lies half a step ahead, so the move below overshoots and snaps back:
		// the ship gains 0.35 of its range per second, e.g. 0.0035 per 10 ms frame. Mouse targets
		// are approached at the full 0.7 per second.
		if (game_status == game_status_alien_stay) {
			shipSpeed = 0.7;
			if (moveShip == 1)
				targetPos = shipPos + (shipSpeed * delta / 1000) / 2.0;
			if (moveShip == -1)
				targetPos = shipPos - (shipSpeed * delta / 1000) / 2.0;

			if (targetPos > shipPos) {
				shipPos += shipSpeed * delta / 1000;
				if (targetPos < shipPos)
					shipPos = targetPos;
			}
			if (targetPos < shipPos) {
				shipPos -= shipSpeed * delta / 1000;
				if (targetPos > shipPos)
					shipPos = targetPos;
			}
		}

		// At the end of the game, or once menLeft is 0, the flying-in and flying-out moves below
		// stop.
		if (status > 1 || menLeft == 0)
			shipSpeed = 0.0;

		if (shipExplode > -1)
			shipSpeed = 0.0;

		// Flying in at 1.5 per second, the target follows the ship so it holds still when the
		// state changes to alien_stay.
		if (game_status == game_status_alien_on) {
			shipPos += shipSpeed * delta / 1000;
			targetPos = shipPos;
		}
		if (game_status == game_status_alien_off) {
			shipPos += (shipSpeed * delta / 1000);
		}

		// The explosion advances one frame each time the shared explodeTime passes 0.15 s. After
		// frame 4 a life is lost and the ship is reset off the left edge, but it reappears only if
		// lives remain; otherwise checkEnd ends the game.
		if (shipExplode > -1) {
			if (explodeTime > explodeTimeDefault) {
				shipExplode++;
				explodeTime = 0;
				if (shipExplode > 4) {
					lives--;
					if (lives > 0)
						shipExplode = -1;
					shipPos = -0.15;
					shipDirection = 0;
					checkEnd();
				}
			}
		}

	}

	/**
	 * Descent steps still queued; each one consumes a whole updateAlien call.
	 */
	int alienDownT = 0;
	int alienDown = 0;
	double alienPos = 0.0;
	double alienSpeed = 0.0;
	double alienFrame = 0.0;
	double alienDirection = 0.0;
	final double alienSpeedDefault = 32;

	/**
	 * During play drawGame resets alienDown to 0 every frame, so a bounce only pauses the aliens
	 * for 12 frames; after the game ends the count builds up and they drop 5 pixels per step.
	 */
	void updateAlien(double delta) {

		if (alienDownT > 0) {
			alienDown++;
			alienDownT--;
			return;
		}

		// 32 pixels per second, expressed as a fraction of the range: at 900 wide with a 162 gap
		// that is 32/738 ≈ 0.043 per second. The aliens stand still in the guided opening, move
		// 2.2 times faster with one left, and twice as fast after the game ends.
		alienSpeed = alienSpeedDefault / (APPWIDTH - alienGap);
		if (menLeft == 4)
			alienSpeed = 0;
		if (menLeft == 1)
			alienSpeed *= 2.2;

		if (status > 1)
			alienSpeed *= 2.0;

		if (alienDirection > 0.0) {
			alienSpeed = -alienSpeed;
		}
		// Gains one per second, or two once the game is over or one man is left, and wraps at 1;
		// drawGame flips the animation frame at 0.5.
		if (menLeft != 4)
			alienFrame += (delta * 1.0 / 1000);
		if (status > 1 || menLeft == 1)
			alienFrame += (delta * 1.0 / 1000);
		if (alienFrame >= 1.0)
			alienFrame -= 1.0;

		alienPos += alienSpeed * delta / 1000;

		double efPos = APPWIDTH - alienWidth * 1.0;
		int lastColumnAlive = alienColumns - 1;
		int firstColumnAlive = 0;

		// Finds the leftmost and rightmost columns that hold any alien, exploding ones included,
		// so that empty outer columns may slide off screen.
		if (aliens != null) {
			lastColumnAlive = 0;
			firstColumnAlive = alienColumns;
			for (int x = 0; x < alienColumns; x++) {
				for (int y = 0; y < alienRows; y++) {
					if (aliens[x][y] > -1) {
						if (x > lastColumnAlive)
							lastColumnAlive = x;
						if (x < firstColumnAlive)
							firstColumnAlive = x;
					}
				}
			}
		}

		// Turns the rightmost index into a count of columns up to and including it.
		lastColumnAlive++;

		// With every column live at 900 wide, the range is 0 to (900-810)/738 ≈ 0.122; if column 0
		// is empty the minimum becomes -162/738 ≈ -0.22. efPos uses alienWidth, which init makes
		// equal to alienGap. Hitting either bound reverses the direction and queues 12 descent
		// steps.
		double minAllowed = -alienGap * firstColumnAlive * 1.0
				/ (((APPWIDTH - alienGap) * 1.0));
		double maxAllowed = (APPWIDTH - alienGap * lastColumnAlive * 1.0)
				/ efPos;
		if (alienPos > maxAllowed) {
			alienPos = maxAllowed;
			alienDirection = 1.0;
			alienDownT = 12;
		}
		if (alienPos < minAllowed) {
			alienPos = minAllowed;
			alienDirection = 0.0;
			alienDownT = 12;
		}
		// This timer is shared with the ship explosion in updateShip.
		explodeTime += (delta / 1000);

		// Each time the timer passes 0.15 s, state 4 cells are removed and checked for the end,
		// and a state 3 cell moves to 4 and resets the timer; testing 4 before 3 keeps one cell
		// from taking both steps in a single pass.
		if (aliens != null) {
			for (int x = 0; x < alienColumns; x++) {
				for (int y = 0; y < alienRows; y++) {
					if (explodeTime > explodeTimeDefault) {
						if (aliens[x][y] == 4) {
							aliens[x][y] = -1;
							checkEnd();
						}
						if (aliens[x][y] == 3) {
							aliens[x][y] = 4;
							explodeTime = 0;
						}
					}
				}
			}
		}

	}

	double explodeTimeDefault = 0.15;
	final double wordOnSpeed = 1.5;
	double mysteryPos = -0.25;
	double mysterySpeed = 0.0;
	double mysteryDirection = 0.0;

	/**
	 * The position moves by the speed left from the previous call before the speed is recomputed.
	 * While aliens fly in it slides at 1.5 per second up to 0.5, and while in alien_off it moves
	 * until the ship passes 1.20 or its explosion passes frame 2; then the state returns to
	 * wait_on with the ship reset off screen.
	 */
	void updateMystery(double delta) {
		if (status > 1)
			return;
		mysteryPos += mysterySpeed * delta / 1000;
		mysterySpeed = 0.0;
		if (game_status == game_status_alien_on) {
			if (mysteryPos > 0.5) {
				mysteryPos = 0.5;
				mysterySpeed = 0.0;
			} else {
				mysterySpeed = wordOnSpeed;
			}
		}
		if (game_status == game_status_alien_off) {
			if ((shipPos > 1.20) || shipExplode > 2) {
				mysteryPos = -0.50;
				mysterySpeed = 0.0;
				game_status = game_status_wait_on;
				shipPos = -0.25;
			} else
				mysterySpeed = wordOnSpeed;
		}
	}

	double explodeTime = 0.0;

	double bulletYPos = -0.25;
	double bulletXPos = -0.25;
	double bulletSpeed = 0.0;
	double bulletDirection = 0.0;
	int bulletStatus = 0;
	int shipOffset = 150;
	int alienGap = 160;
	int alienYGap = 90;
	/**
	 * Computed from the initial gap of 90 when the object is built, so it stays 22 after init
	 * changes alienYGap.
	 */
	final int alienYOff = alienYGap / 4;

	/**
	 * The lines are counted after the hit alien is cleared and before it is set to state 3. E.g.
	 * hitting the last row-0 alien with row 1 empty gives menLeft 0, and the win is declared when
	 * its explosion ends.
	 */
	void hitAlien(int x, int y) {
		explodeTime = 0;
		game_status = game_status_alien_off;
		aliens[x][y] = -1;
		score += 100;
		if (bonus > 0)
			score += ((int) (5 * bonus));
		int line0Count = 0;
		int line1Count = 0;
		for (int xb = 0; xb < alienColumns; xb++) {
			if (aliens[xb][0] > -1)
				line0Count++;
			if (aliens[xb][1] > -1)
				line1Count++;
		}
		aliens[x][y] = 3;
		menLeft = 3;

		if (line0Count == 1 && line1Count == 0)
			menLeft = 1;

		if (line0Count == 0 && line1Count == 0)
			menLeft = 0;
	}

	int shiftFrame = 0;
	double shiftTime = 0.0;
	final double shiftTimer = 0.35;

	/**
	 * Remembers the old category for the ship's fade, picks a new one through alienOn, and starts
	 * a 0.35 s fade during which fireBullet refuses shots.
	 */
	void change_word() {
		shiftFrame = currentAnswer;
		alienOn();
		shiftTime = shiftTimer;
	}

	/**
	 * Outside firing the bullet is parked below view; once fired it moves at speed 0 for one
	 * frame, then at 1.15 of the height per second.
	 */
	void updateBullet(double delta) {
		if (game_status != game_status_firing) {
			bulletYPos = -0.25;
			bulletSpeed = 0.0;
			return;
		}
		if (bulletYPos < 0)
			bulletYPos = 0;
		bulletYPos += bulletSpeed * delta / 1000;
		// Leaving past 1.1 ends the shot without a hit; the ship gets a new word and play returns
		// to alien_stay.
		if (bulletYPos > 1.1) {
			bulletYPos = 1.1;
			bulletSpeed = 0.0;
			game_status = game_status_alien_off;
			if (menLeft == 1)
				game_status = game_status_alien_on;
			change_word();
			setAlienOn();
		} else {
			bulletSpeed = 1.15;
		}
		// check for hit on the ship
		if (bulletStatus == 1) {
			// Top quarter line of the ship as a fraction from the top, e.g. 900x600: shipOffset
			// 123 and shipHeight 96 give (600-123+24)/600 = 0.835; horizontally the bullet must be
			// within half a ship width of shipPos.
			double top_line = (APPHEIGHT - shipOffset + shipHeight * 1 / 4 * 1.0)
					/ APPHEIGHT;
			if (bulletYPos > top_line) {
				double _shipWidth = shipWidth * 1.0 / (APPWIDTH * 1.0);
				if (bulletXPos > shipPos - _shipWidth / 2.0
						&& bulletXPos < shipPos + _shipWidth / 2.0) {

					shipExplode = 0;
					game_status = game_status_alien_off;
					playSound(SOUND_DIE);
					explodeTime = 0;

					if (menLeft == 1)
						game_status = game_status_alien_on;

					bulletYPos = 1.1;
				}
			}
		}

		// check for hit on alien
		if (bulletStatus == 0) {
			// The column is found the same way as in fireBullet, from the bullet's x, and the row
			// is the lowest live one.
			int testColumn = 0;
			for (int x = 0; x < alienColumns; x++) {
				if (alienPos + (alienGap * x * 1.0) / (APPWIDTH - shipWidth)
						- alienGap * 0.5 / (APPWIDTH - shipWidth) < bulletXPos)
					testColumn = x;
			}
			int testRow = -1;
			for (int y = 0; y < alienRows; y++)
				if (aliens[testColumn][y] > -1)
					testRow = y;

			// The target alien's middle as a fraction from the bottom, e.g. gap 90, offset 22, row
			// 3 at height 600: 1 - 337/600 ≈ 0.438, so the window runs from about 0.401 to 0.626.
			double bullet_top = 1.0 - (alienYGap * testRow + alienYGap * 2.0 / 4.0
					+ alienYOff)
					/ APPHEIGHT;
			// With one man left the test uses row 0, while bullet_top was already taken from the
			// lowest live row.
			if (menLeft == 1) {
				fireAt = testColumn;
				testRow = 0;
			}
			if (testRow > -1 && aliens[testColumn][testRow] > -1) {
				if (alienAnswers[testColumn][testRow] == currentAnswer) {
					if (bulletYPos > bullet_top - alienYGap * 0.25 / APPHEIGHT
							&& bulletYPos < bullet_top + alienYGap * 1.25
									/ APPHEIGHT) {
						// The hit width is 1.1 alien widths, scaled to the alien position range; a
						// bullet at an alien of the wrong category passes through and flies on.
						double _alienWidth = alienWidth * 1.1 / ((APPWIDTH - alienWidth) * 1.0);
						double _alienPos = alienPos + (alienGap * testColumn * 1.0)
								/ (APPWIDTH - shipWidth);
						if (bulletXPos > _alienPos - _alienWidth / 2.0
								&& bulletXPos < _alienPos + _alienWidth / 2.0) {
							hitAlien(testColumn, testRow);
							playSound(SOUND_HIT);
							change_word();
							setAlienOn();
						}
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	public void update(Graphics g) {
		paint(g);
	}

	/**
	 * Uses one Graphics object, taken once, for every frame; after the loop ends the thread runs
	 * shutDown itself.
	 */
	public void run() {
		if (m_gOffScr == null)
			return;

		Graphics g = getGraphics(); // Graphics object to apply the image to
									// real screen
		while (appRunning) {
			stillRunning = true;
			updateApp(); // Update the drawing thread values

			paintApp(g); // Display them visually in an image // - the offscreen
							// graphic

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				stop();
			}
		}
		stillRunning = false;
		shutDown();
	}

	int loops = 1;

	double totalTime = 0.0;

	/**
	 * delta is in milliseconds; the ship moves before the aliens and the bullet, so the bullet
	 * tests use this frame's positions, and the status changes come last.
	 */
	public void update(double delta) {
		totalTime += delta;
		X = (int) (totalTime / 30.0);
		updateShip(delta);
		updateAlien(delta);
		updateMystery(delta);
		updateBullet(delta);
		updateStatus(delta);

	}

	// returns the loaded image synchronously
	// retries until file exists
	public Image loadImageSync(String fileName) {
		// loadImage returns null only after an IOException here, and each retry waits 310 ms.
		BufferedImage image = loadImage(fileName);
		while (image == null) {
			try {
				Thread.sleep(310);
			} catch (InterruptedException e) {
				// do nothing
			}
			image = loadImage(fileName);
		}
		return image;
	}

	// returns the loaded image
	public static BufferedImage loadImage(String fileName) {

		BufferedImage image;

		// Reads from the class path beside this class; an IOException is printed and gives null.
		try {
			image = ImageIO.read(SpaceClient.class
					.getResource(fileName));
		} catch (IOException e) {
			e.printStackTrace();
			image = null;
		}
		return image;
	}

	void paintApp(Graphics g) {
		// do active rendering onto a backbuffer image
		Graphics backBuffer = m_imgOffScr.getGraphics();

		// On the very first paint a placeholder word list is installed and play starts.
		if (status == 0) {
			allWords[0] = "Spelling test here";
			allWords[1] = "word";
			restartNow(allWords, false);
			status = 1;
		}

		if (status == 1 || status == 2)
			drawGame(backBuffer);
		if (status > 1 && status > 2) {
			try {
				Thread.sleep(310);
			} catch (InterruptedException e) {
				stop();
			}
		}

		// The logical frame is stretched to the real component size on every pass.
		g.drawImage(m_imgOffScr, 0, 0, REALAPPWIDTH, REALAPPHEIGHT, this);
		backBuffer.dispose();
	}

	/**
	 * update gets the value averageTimer returns for the raw millisecond gap, not the gap itself.
	 */
	MyTimer averageTimer = new MyTimer();
	double currentTime = System.currentTimeMillis();

	// UPDATE VALUES FOR THE NEXT FRAME
	void updateApp() {
		// A new game is set up before the time step, so the first delta after it includes all of
		// setup's time.
		if (status < 0)
			setupGame();

		double time = System.currentTimeMillis();
		double delta = time - currentTime;
		currentTime = time;
		update(averageTimer.updateAverage(delta));

	}

	String testAnswers[][] = {
			{ "apple", "pear", "grape", "banana" },
			{ "cup", "saucer", "plate", "bowl" },
			{ "pen", "pencil", "ruler", "rubber" },
			{ "bedroom", "bathroom", "kitchen", "lounge" },
			{ "socks", "shirt", "skirt", "vest" } };
	String testCat[] = { "Fruit", "Crockery", "Stationery", "Room", "Clothing" };

	String categoryText[];

	int numCategories;
	int score = 0;

	int Y;

	/**
	 * Each new game runs setup again, so words and labels are fetched afresh.
	 */
	void setupGame() {
		alienFrame = 0;
		lastFrame = 0;

		setup();
		lives = 5;
		game_status = game_status_start;
		shipPos = -0.3;
		alienPos = 0;
		shipExplode = -1;
		menLeft = 4;
		score = 0;
		String inputAnswers[][] = gameConnect.answers;
		// arrange words
		int count = 1024;
		String everyWord[] = new String[count];
		int foundCat[] = new int[count];
		int wordCount = 0;
		for (int x = 0; x < inputAnswers.length; x++)
			for (int y = 0; y < inputAnswers[x].length; y++) {
				if (inputAnswers[x][y] != null)
					if (inputAnswers[x][y].trim().length() > 0) {
						everyWord[wordCount] = inputAnswers[x][y];
						// A word's category is its inner index, so inputAnswers[2][1] is category
						// 1. categoryShipImage is indexed by category, so categoryText needs an
						// entry for every inner index that holds a word.
						foundCat[wordCount] = y;
						wordCount++;
					}
			}
		// shuffle words
		for (int s = 0; s < 200; s++) {
			// 200 random swaps move each word together with its category.
			int from = (int) (Math.random() * wordCount);
			int to = (int) (Math.random() * wordCount);
			int fromCat = foundCat[from];
			String fromWord = everyWord[from];
			everyWord[from] = everyWord[to];
			foundCat[from] = foundCat[to];
			everyWord[to] = fromWord;
			foundCat[to] = fromCat;
		}
		// setup game
		answers = new String[alienColumns][alienRows];
		// The extra row holds -1 in every column. Words are dealt column by column, and when the
		// list runs out it is reshuffled and reused; with 7 words, aliens 0 to 6 get the first
		// order, 7 to 13 a new one, and 14 to 19 a third.
		aliens = new int[alienColumns][alienRows + 1];
		alienAnswers = new int[alienColumns][alienRows];
		alienColumns = 5;
		alienRows = 4;
		int start = 0;
		for (int x = 0; x < alienColumns; x++)
			for (int y = 0; y < alienRows; y++) {

				answers[x][y] = everyWord[start];
				alienAnswers[x][y] = foundCat[start];
				start++;
				if (start >= wordCount) {
					start = 0;
					// shuffle again
					for (int s = 0; s < 200; s++) {
						int from = (int) (Math.random() * wordCount);
						int to = (int) (Math.random() * wordCount);
						int fromCat = foundCat[from];
						String fromWord = everyWord[from];
						everyWord[from] = everyWord[to];
						foundCat[from] = foundCat[to];
						everyWord[to] = fromWord;
						foundCat[to] = fromCat;
					}
				}
				aliens[x][y] = 0;
				aliens[x][alienRows] = -1;

			}

		// Every category label gets a ship sprite.
		numCategories = categoryText.length;
		// The guided first target is the lowest alien of the middle column, column 2 row 3, and
		// the highlight sprite carries the same word.
		currentAnswer = alienAnswers[alienColumns / 2][alienRows - 1];
		currentColumn = alienColumns / 2;
		// create graphics
		alienBlock = new BufferedImage[alienColumns][alienRows][2];
		highlight = makeColorTransparent(
				new Color(255, 0, 255),
				alienSheet1Highlight,
				answers[alienColumns / 2][alienRows - 1],
				alienWidth,
				alienHeight);

		categoryShipImage = new BufferedImage[numCategories];
		// Labels use hide 48 and top 50, so text may fill 48/128 of the ship's height with its
		// baseline at 182/256 of it, e.g. 68 for a 96-high ship, plus ascent/8.
		for (int s = 0; s < numCategories; s++)
			categoryShipImage[s] = makeColorTransparent(new Color(255, 0, 255),
					shipImageT, categoryText[s], shipWidth, shipHeight, 48, 50);

		for (int x = 0; x < alienColumns; x++)
			for (int y = 0; y < alienRows; y++) {
				if (alienBlock[x][y][0] != null)
					alienBlock[x][y][0].flush();
				if (alienBlock[x][y][1] != null)
					alienBlock[x][y][1].flush();
				if ((y & 1) > 0) {
					alienBlock[x][y][0] = makeColorTransparent(
							new Color(255, 0, 255), alienSheet1Frame1,
							answers[x][y], alienWidth, alienHeight);
					alienBlock[x][y][1] = makeColorTransparent(
							new Color(255, 0, 255), alienSheet1Frame2,
							answers[x][y], alienWidth, alienHeight);
				} else {
					alienBlock[x][y][0] = makeColorTransparent(
							new Color(255, 0, 255), alienSheet2Frame1,
							answers[x][y], alienWidth, alienHeight);
					alienBlock[x][y][1] = makeColorTransparent(
							new Color(255, 0, 255), alienSheet2Frame2,
							answers[x][y], alienWidth, alienHeight);
				}
			}

		// A new Logger is made per game from the pin, name and server name.
		status = 1;
		started = true;

		logger = new Logger(textPin, nameEntry, serverName);
		logger.logMessage("SPACE START!");
	}

	public void destroy() {
		shutDown();
	}

	/**
	 * The first line becomes the end message; later lines longer than two characters fill allWords
	 * in order, and shorter lines are skipped.
	 */
	void getData(BufferedReader bi) throws IOException {
		allWords = new String[255];
		endMessage = bi.readLine();
		String s = bi.readLine();
		int p = 0;
		while (s != null) {
			if (s.length() > 2)
				allWords[p++] = s;
			s = bi.readLine();
		}
		allWords[p++] = s;
	}

	/** {@inheritDoc} */
	public void mouseReleased(MouseEvent arg0) {
	}

	/**
	 * Retries every 2010 ms until a fetch succeeds, so it returns only true and blocks its caller
	 * until then.
	 */
	boolean getFromServer(String pin) {
		while (!getFromServerRetry(pin)) {
			try {
				Thread.sleep(2010);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		return true;
	}

	/**
	 * The reply must start with the line "SpaceClient", or false is returned; an empty reply makes
	 * readLine return null, and the exception that follows also ends in false.
	 */
	boolean getFromServerRetry(String pin) {
		try {
			URL lc = new URL("http://www.gamesite.example/"
					+ "gamedata/" + pin + "data.txt");
			URLConnection ucon = lc.openConnection();
			ucon.setDoInput(true);
			ucon.setUseCaches(false);
			InputStreamReader reader = new InputStreamReader(ucon
					.getInputStream(), "ISO-8859-1");
			BufferedReader bi = new BufferedReader(reader);

			String s = bi.readLine();
			if (!s.equals("SpaceClient")) {
				reader.close();
				return false;
			}

			getData(bi);
			reader.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * -1 while the ship is intact, otherwise its explosion frame from 0 to 5.
	 */
	int shipExplode = -1;
	int lastFrame = 0;

	int currentColumn;
	BufferedImage cursorImage;
	BufferedImage cursorImage2;
	BufferedImage cursorImage3;
	BufferedImage targetImage;

	/** {@inheritDoc} */
	public void drawGame(Graphics g) {

		// The background is drawn first, at the logical size.
		g.drawImage(bgImage[0], 0, 0, APPWIDTH, APPHEIGHT, null);

		if (restart) {
			restart = false;
			selected = -1;
			restartNow();
		}
		Graphics2D g2d = (Graphics2D) g;
		// draw word bullet

		int alienDownStep = 5;

		// The bullet is drawn at the ship's slot centre less its width: at 900 wide with a 162
		// ship, bulletXPos 0.5 gives 369 + 81 - 19 = 431.
		int bY = (int) (APPHEIGHT - APPHEIGHT * bulletYPos);
		int bX = (int) ((APPWIDTH - shipWidth) * bulletXPos)
				+ shipWidth
				/ 2
				- (bulletWidth + 3);
		if (bulletStatus > 0)
			g.drawImage(bulletImage2, bX, APPHEIGHT - bY, null);
		else
			g.drawImage(bulletImage, bX, bY, null);
		// draw word block
		int f = 0;
		if (alienFrame > 0.5)
			f = 1;

		// The step sound alternates on each animation flip while men remain, during play or until
		// the falling aliens pass the bottom.
		if (menLeft > 0 && (status == 1 || alienDown * alienDownStep < APPHEIGHT)
				&& f != lastFrame)
			if (f == 0)
				playSound(SOUND_MOVE_1);
			else
				playSound(SOUND_MOVE_2);
		lastFrame = f;

		int alienXOff = (int) ((APPWIDTH - alienWidth) * alienPos);
		if (status < 2)
			alienDown = 0;
		for (int x = 0; x < alienColumns; x++)
			for (int y = 0; y < alienRows; y++) {
				int alienVal = aliens[x][y];
				if (alienVal > -1) {
					int alienBase = x * alienGap + alienXOff;
					int offX = 0;
					int offY = alienDown * alienDownStep;
					// explosion frames sit at a fixed offset inside the alien cell
					if (alienVal == 3) {
						offX = 64;
						offY = 49;
					}
					if (alienVal == 4) {
						offX = 56;
						offY = 41;
					}
					// The explosion offsets, which replace the descent offset, scale with
					// shipWidth: 64 and 49 become 83 and 64 at width 212.
					offX *= shipWidth;
					offX /= 162;
					offY *= shipWidth;
					offY /= 162;
					if (alienVal < 2) {
						g.drawImage(alienBlock[x][y][f], offX + alienBase,
								alienYGap * y + alienYOff + offY, null);
					} else
						g.drawImage(alien[alienVal][f], offX + alienBase,
								alienYGap * y + alienYOff + offY, null);
				}

			}

		// Guided opening: the highlighted alien is drawn once the ship is on screen, and the
		// target marker slides between ship and alien. Its place comes from the ship's horizontal
		// distance d in ship widths: px = 2(d - 0.3), clamped to 0..1. So the marker sits on the
		// alien when the ship is beneath it and reaches the ship at 0.8 widths away, e.g. d = 0.55
		// puts it halfway.
		if (menLeft == 4) {
			int highlightX = currentColumn * alienGap + alienXOff;
			int highlightY = (alienYGap * alienRows - alienYGap + alienYOff);
			int highlightBase = highlightY;
			int shipX = (int) ((APPWIDTH - shipWidth) * shipPos);
			int shipBase = APPHEIGHT - shipOffset;

			float px = (float) ((float) ((Math.abs(shipX - highlightX) / (shipWidth * 1.0))) - 0.3);

			if (px < 0)
				px = 0;
			px *= 2;
			if (px > 1.0f)
				px = 1.0f;

			// the target slides from the ship towards the highlighted alien
			highlightY = (int) (shipBase - (shipBase - highlightY)
					* (1 - px));
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
			if (shipPos >= 0.0)
				g2d.drawImage(highlight, highlightX, highlightBase, null);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					0.45f));
			g2d.drawImage(targetImage, highlightX, highlightY, null);
			aimAtX = highlightX;
			aimAtY = highlightY;
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
			// In the last 200 ms of each second the third pointer shows, from 600 to 800 ms the
			// second, otherwise the first; while gliding it is always the first.
			BufferedImage pointImage = cursorImage;
			if (currentTime % 1000 > 800) {
				pointImage = cursorImage3;
			} else if (currentTime % 1000 > 600) {
				pointImage = cursorImage2;
			}
			if (cursorAtX != aimAtX || cursorAtY != aimAtY) {
				pointImage = cursorImage;
			}
			g2d.drawImage(pointImage, cursorAtX, cursorAtY, null);

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
		}

		int shipX = (int) ((APPWIDTH - shipWidth) * shipPos);
		// During the fade the previous category's sprite is drawn over the new one at alpha
		// shiftTime/0.35, falling to zero.
		BufferedImage imgShip = categoryShipImage[currentAnswer];

		if (shipExplode < 0) {
			g.drawImage(imgShip, shipX, APPHEIGHT - shipOffset, null);
			if (shiftTime > 0) {
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
						(float) (shiftTime / shiftTimer)));
				g2d.drawImage(categoryShipImage[shiftFrame], shipX, APPHEIGHT
						- shipOffset, null);
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
						1.0f));
			}
		} else {
			// Frame 0 is offset (84,49) and later frames (76,41), both less 16 and scaled by
			// shipWidth/162, e.g. (68,33) at width 162; frames 2 to 5 draw nothing.
			int offx = 76;
			int offy = 41;
			if (shipExplode == 0) {
				offx = 84;
				offy = 49;
			}
			offx -= 16;
			offy -= 16;
			offx *= shipWidth;
			offx /= 162;
			offy *= shipWidth;
			offy /= 162;
			if (shipExplode < 2)
				g.drawImage(explode[shipExplode], shipX + offx, APPHEIGHT
						- shipOffset + offy, null);
		}

		// draw player status
		for (int x = 0; x < lives; x++) {
			// One small ship per life, spaced 30 pixels apart.
			g.drawImage(shipImageSmall, x * smallWidth * 5 / 4, 0, null);
		}
		// The end message shows only once the game is over; the score is drawn every frame.
		if (status == 2) {
			drawWon();
		}
		drawScore();
	}

	boolean gameLost = false;
	String endMessage = "You Won!";
	String endMessageLost = "You Lost";

	/**
	 * Draws straight onto the off-screen image through its own Graphics, 100 pixels left of the
	 * right edge with baseline 22.
	 */
	void drawScore() {
		Font font0 = new Font("Comic Sans MS", Font.PLAIN, 22);
		Graphics2D g2d = (Graphics2D) m_imgOffScr.getGraphics();
		int ox = APPWIDTH - 100;
		int oy = 22;
		g2d.setFont(font0);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		String message = "" + score;
		g2d.setColor(new Color(220, 220, 220));
		g2d.drawString(message, ox, oy);
		g2d.dispose();
	}

	/**
	 * waitTimer counts the frames the end message has shown, and the lost text replaces the won
	 * text when gameLost is set.
	 */
	void drawWon() {
		waitTimer++;
		Font font = new Font("Comic Sans MS", Font.PLAIN, 46);
		Graphics2D g2d = (Graphics2D) m_imgOffScr.getGraphics();
		int ox = 102;
		int oy = 72;
		g2d.setFont(font);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setColor(new Color(180, 50, 28));
		String message = endMessage;
		if (gameLost)
			message = endMessageLost;
		g2d.setColor(new Color(220, 220, 220));
		g2d.drawString(message, ox, oy);
		g2d.dispose();
	}

}
