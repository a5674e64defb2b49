/*
 * A singleton splash screen that steps through three stages held in stage. Stage 0 shows the logos
 * for 12 updates; stage 1 adds a sound prompt and waits for input 0 (sound on, music starts) or
 * input 1 (sound off); stage 2 plays the intro animation and switches to MainMenuScreen when the
 * last frame is reached. load must run before paint, update or unload, because those use the
 * images, the animation and the music it creates, and unload releases them and stops the music.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SplashScene 
extends Screen {
	private static SplashScene instance;
	private CachedImage[] splashImages;
	private int frameCount; 
	private int bannerX;
	private byte stage;
	
	private CachedImage soundLineImage, soundIconImage;
	private AnimatedSprite splashAnimation;
	private MidiPlayer music;
	
	/**
	 * Instances come only from getInstance, which creates one on first use.
	 */
	private SplashScene() {}
	
	public static SplashScene getInstance() {
		if (instance == null) instance = new SplashScene();
		return instance;
	}
	
	public void load(Vector inputEvents) {
		 // Load graphics from disk...
		 splashImages = new CachedImage[4];
		 soundLineImage = CachedImage.load("/soundLine.png", false);
		 soundIconImage = CachedImage.load("/soundIcon.png", false);
		 splashImages[0] = CachedImage.load("/splashLogo0.png", false);
		 splashImages[1] = CachedImage.load("/splashBBX.png", false);
		 splashImages[2] = CachedImage.load("/splashBG.png", false);
		 splashImages[3] = CachedImage.load("/splashStar.png", false);
		 
		 splashAnimation = new AnimatedSprite("/splashAni.sprite", "/splashAni.png", false);
		 // The animation stays paused until a sound choice is made in stage 1.
		 splashAnimation.setPlaying(false);
		 bannerX = GameConstants.screenWidth + splashImages[2].getImage().getWidth() / 2;
		 frameCount = 0; 
		 
		 // The music is created here but played only if the player turns sound on.
		 music = new MidiPlayer("/sound.mid", "audio/midi", true, false);
	}
	
	public void unload() {
		soundLineImage = CachedImage.release(soundLineImage);
		soundIconImage = CachedImage.release(soundIconImage);
		// Each loaded image is released and its slot takes the return value; then the array is
		// dropped and Cleanup.collect runs.
		for (int i = 0; i < splashImages.length; i++)
			if (splashImages[i] != null) splashImages[i] = 
				CachedImage.release(splashImages[i]);
		splashImages = null;
		Cleanup.collect();
		
		splashAnimation.dispose();
		splashAnimation = null;
		
		System.out.println("splash Cleaned");
		
		frameCount = 0;
		
		music.stop();
		music = null;
	}
	
	public void paint(Graphics g) {
		// Reset to full screen clip and fill display with black...
   	 	g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(0x00000000);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		
		// Each stage draws over the black fill made above.
		switch (stage) {
		case 0: drawLogo(g); break;
		case 1: drawLogo(g); drawSoundPrompt(g); break;
		case 2: drawIntro(g); break;
		}
	}
	
	private void drawSoundPrompt(Graphics g) {
		int bottom = GameConstants.screenHeight - 1, 
				lineY;
		
		drawLeftIcon(g, soundIconImage);
		drawRightIcon(g, soundIconImage);
		
		// The line sits 3 px above the top of the icons, and the prompt text is centred by font
		// width one line height above a point 5 px over the line.
		lineY = bottom - (soundIconImage.getImage().getHeight() + 3);
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.drawImage(soundLineImage.getImage(), GameConstants.screenWidth / 2, lineY, Graphics.BOTTOM | Graphics.HCENTER);
		
		String text = "是否开启音效";
		int x = GameConstants.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(text) / 2, y = lineY - 5;
		TextRenderer.drawText(g, text.toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, 0x00000200, x, y - GameConstants.lineHeight, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0xffffff, true, false, 0);
	}
	
	/**
	 * The icon image holds two halves side by side; this clips to the left half at the bottom-left
	 * corner.
	 */
	public void drawLeftIcon(Graphics g, CachedImage image) {
		int w = image.getImage().getWidth() / 2, h = image.getImage().getHeight();
		g.setClip(1, GameConstants.screenHeight - 1 - h, w, h);
		g.drawImage(image.getImage(), 1, GameConstants.screenHeight - 1 - h, 0);
	}
	
	public void drawRightIcon(Graphics g, CachedImage image) {
		int w = image.getImage().getWidth() / 2, h = image.getImage().getHeight();
		g.setClip(GameConstants.screenWidth - 1 - w, GameConstants.screenHeight - 1 - h, w, h);
		// The image is drawn a full width in from the edge so that only its right half falls
		// inside the clip. Example: with a width of 40, w is 20, the clip starts at screenWidth -
		// 21, and the image starts at screenWidth - 41.
		g.drawImage(image.getImage(), GameConstants.screenWidth - 1 - w * 2, GameConstants.screenHeight - 1 - h, 0);
	}
	
	private void drawLogo(Graphics g) {
		int logoY = 16;
		g.drawImage(splashImages[0].getImage(), GameConstants.screenWidth / 2, logoY, Graphics.TOP | Graphics.HCENTER);
		
		// The second logo is placed 8 px below the first.
		logoY += splashImages[0].getImage().getHeight() + 8;
		g.drawImage(splashImages[1].getImage(), GameConstants.screenWidth / 2 - splashImages[1].getImage().getWidth() / 2, logoY, 0);
	}
	
	private void drawIntro(Graphics g) {
		//reset to full screen clip...
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        
        g.drawImage(splashImages[2].getImage(), GameConstants.screenWidth / 2, 16, Graphics.TOP | Graphics.HCENTER);
        
        splashAnimation.draw(g, GameConstants.screenWidth / 2, 120);
	}
	
	public void update() {
		frameCount++;
		// Stage 0 lasts 12 updates, and then frameCount restarts for the next stage.
		if (stage == 0 && frameCount >= 12) {
			stage = 1;
			frameCount = 0;
		}
		
		// The animation is updated in every stage, but it advances only once it is set playing in
		// stage 2.
		splashAnimation.update();
		if (stage == 2) {
			// The menu switch happens once the intro reaches its final frame.
			if (splashAnimation.getFrame() >= splashAnimation.getFrameCount() - 1) {
				GameCanvas.getInstance().switchScreen(MainMenuScreen.getInstance(), null);
			}
		}
    }
	
	public void handleInput(InputState inputState) {
		switch (stage) {
		case 1: handleSoundChoice(inputState); break;
		default: break;
		}
	}
	
	/**
	 * Input 0 turns sound on and starts the music, and input 1 turns it off; either one moves to
	 * stage 2 and starts the intro.
	 */
	private void handleSoundChoice(InputState inputState) {
		boolean done = false;
		if (inputState.isPressed(0)) {
			GameCanvas.getInstance().soundOn = true;
			music.play();
			done = true;
		} else if (inputState.isPressed(1)) {
			GameCanvas.getInstance().soundOn = false;
			done = true;
		}
		
		if (done) {
			stage = 2;
			frameCount = 0;
			splashAnimation.setPlaying(true);
		}
	}
	
	public void handleRelease(InputState inputState) {}
    public void onResume()
    {}
}
