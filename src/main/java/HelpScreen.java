/*
 * Plays a scripted dialogue one speaker line at a time through a single shared instance. start
 * stores the text box geometry, reads the speaker table from /talk.info and the lines of
 * /t<id>.talk, and either calls begin itself or leaves that to the caller; paint and onKey need
 * begin to have run. Each shown line is prefixed with its speaker's name and split into box-width
 * lines that onKey steps through, while scroll eases the drawn offset toward its target. release
 * drops the script and, when asked, the portraits.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpScreen {
	private static HelpScreen instance;
	
	public byte talkId;
	public int lastIndex;
	public int currentIndex;
	public String currentText;
	
	
	/**
	 * Characters per wrapped line, boxWidth / charWidth, set by begin.
	 */
	private int charsPerLine;
	/**
	 * Wrapped lines of the current text still to step through.
	 */
	private int linesLeft;
	private int targetScroll;
	private int scrollOffset;
	private int blinkTimer;
	private String resourcePath;
	private boolean advancing;
	private byte lineCount;
	private byte speakerIndex;
	private CachedImage[] portraits;
	private int boxWidth;
	private int boxHeight;
	private int charWidth;
	private int lineHeight;
	private String[][] speakers;
	private byte speakerCount;
	private byte[] speakerIds;
	private String[] lines;
	private byte[] pauses;
	private boolean showPortrait;
	private byte currentPause;
	private boolean finished;

	public static HelpScreen getInstance() {
		if (instance == null) {
			instance = new HelpScreen();
		}
		return instance;
	}
	
	public void start(byte id, int charWidth, int lineHeight, int width, int height, boolean showImg, boolean auto) {
		this.talkId = id;
		this.boxWidth = width;
		this.boxHeight = height;
		this.charWidth = charWidth;
		this.lineHeight = lineHeight;
		showPortrait = showImg;
		finished = false;
        resourcePath = "talk." + id;
		loadScript(id);
		if (auto) {
			begin();
		}
	}
	public boolean isFinished () {
		return finished;
	}

	/**
	 * /talk.info holds a byte count of speakers, each with a byte count of UTF strings whose [0]
	 * is the name; the script holds a byte count of entries, each a speaker byte, a UTF line and a
	 * pause byte. A read failure is printed and leaves those arrays as they were.
	 */
	private void loadScript(byte id) {
		String scriptFile = "/t" + id + ".talk";
		try {
			InputStream infoIn = instance.getClass().getResourceAsStream("/talk.info");
			DataInputStream in = new DataInputStream(infoIn);
			byte entries = in.readByte();
			speakers = new String[entries][];
			for (int i = 0; i < entries; i++) {
				byte attrs = in.readByte();
				speakers[i] = new String[attrs];
				for (int j =0;j < speakers[i].length; j++) {
					speakers[i][j] = in.readUTF();
				}
			}
			speakerCount = in.readByte();
			in.close();
			infoIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			InputStream scriptIn = instance.getClass().getResourceAsStream(scriptFile);
			DataInputStream in = new DataInputStream(scriptIn);
			byte entries = in.readByte();
			speakerIds = new byte[entries];
			lines = new String[entries];
			pauses = new byte[entries];
			for (int i = 0; i < entries; i++) {
				speakerIds[i] = in.readByte();
				lines[i] = in.readUTF();
				pauses[i] = in.readByte();
			}
			in.close();
			scriptIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must follow loadScript; sizes the portrait cache to one slot per speaker and shows the first
	 * line.
	 */
	public void begin() {
		charsPerLine = boxWidth / charWidth;
		lastIndex = lines.length - 1;
		currentIndex = 0;
		lineCount = (byte)speakers.length;
		portraits = new CachedImage[lineCount];
		reset();
		showLine();
	}


	private void reset() {
		currentText = null;
		linesLeft = 0;
		currentPause = 0;
	}

	private void showLine() {		
		currentText = lines[currentIndex];
		speakerIndex = speakerIds[currentIndex];
		String name = speakers[speakerIndex][0];
		currentPause = pauses[currentIndex];
		if (showPortrait && portraits[speakerIndex] == null) {
			try {
				if (speakers[speakerIndex].length > 2) {
					portraits[speakerIndex] = CachedImage.load(speakers[speakerIndex][2], true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The name and a separator character go in front of the line and count toward its
		// wrapping.
		currentText = name + "\uff1a" + currentText;
		// number of lines the text wraps to
		if (currentText.length() % charsPerLine == 0) {
			linesLeft = currentText.length() / charsPerLine;
		} else {
			linesLeft = currentText.length() / charsPerLine + 1;
		}
		targetScroll = 0;
		scrollOffset = 0;	
	}
	
	
	public void paint(Graphics g, int startX, int startY, Font font, int color, boolean auto, int maxCharLines) {
		if (currentText != null) {
			TextRenderer.drawText(g,
					currentText.toCharArray(), font,
					lineHeight, 0, charsPerLine * charWidth,
					startX,	startY - scrollOffset,
					0,
					startX, startY,
					boxWidth, boxHeight,
					color, true, auto,
					maxCharLines);
		}
	}
	
	public void paintPortrait(Graphics g, int x, int y) {
		if (showPortrait && portraits != null && portraits[speakerIndex] != null) {
			portraits[speakerIndex].draw(g, x, y, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	/**
	 * Moves scrollOffset halfway to targetScroll each call, at least one pixel; once equal it
	 * cycles blinkTimer from 5 down to 0.
	 */
	public void scroll() {
		if (scrollOffset < targetScroll) {
			int dx = (targetScroll - scrollOffset) / 2;
			if (dx < 1) dx = 1;
			scrollOffset += dx;
		} else if (scrollOffset > targetScroll) {
			int dx = (scrollOffset - targetScroll) / 2;
			if (dx < 1) dx = 1;
			scrollOffset -= dx;
		} else {
			blinkTimer--;
			if (blinkTimer < 0) {
				blinkTimer = 5;
			}
		}
		
		
	}
	
	/**
	 * Either key advances one wrapped line by adding lineHeight to targetScroll; when none remain it
	 * loads the next script line from scratch, or sets finished after the last.
	 */
	public void onKey(InputState input, int c, int t) {
		if (input.isPressed(c) || input.isPressed(t)) {
			targetScroll += lineHeight;
			linesLeft--;
			if (linesLeft <= 0) {
				if (currentIndex < lastIndex) {
					currentIndex++;
					advancing = true;
				} else {
					finished = true;
				}
			}
			
			if (advancing) {
				reset();
				showLine();
				advancing = false;
			}
		}
	}
	
	/**
	 * Text data is always cleared; portraits are released only when the flag is set.
	 */
	public void release(boolean portraitsFlag) {
		if (portraitsFlag && portraits != null) {
			for (int i = 0; i < portraits.length; i++) {
				if (portraits[i] != null) {
					portraits[i] = CachedImage.release(portraits[i]);
				}
			}
			portraits = null;
		}
		currentText = null;
		speakers = null;
		lines = null;
	}
}
