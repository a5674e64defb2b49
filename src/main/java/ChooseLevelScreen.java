/*
 * Story screen shown before level selection. load builds a story panel from the Integer story id
 * given as the first argument, and start lets update advance it. The screen moves to the level
 * chooser when the story finishes or the player skips.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChooseLevelScreen extends Screen
{

	private static ChooseLevelScreen instance;
	private StoryPanel levelWindow;
	/**
	 * False from load until start, so update does not advance the panel in between.
	 */
	private boolean ready;
	public MidiPlayer music;

	public static ChooseLevelScreen getInstance()
	{
		if(instance == null)
		{
			instance = new ChooseLevelScreen();
		}
		return instance;
	}

	public void unload()
	{
		// Expects load to have created the panel. stopMusic drops the player, so the next
		// playMusic makes a new one.
		stopMusic();
		levelWindow.release();
		levelWindow = null;
	}

	public void playMusic()
	{
		// The player is created even when sound is off, but only started when it is on.
		if(music == null)
		{
			music = new MidiPlayer("/chooseLevel.mid", "audio/midi", true, true);
		}
		if(GameCanvas.getInstance().soundOn)
		{
			music.play();
		}
		super.playMusic();
	}

	public void stopMusic()
	{
		if(music != null)
		{
			music.stop();
			music = null;
		}
		super.stopMusic();
	}

	public void load(Vector vector)
	{
		ready = false;
		int storyId = ((Integer)vector.elementAt(0)).intValue();
		levelWindow = new StoryPanel(storyId, 4000, GameCanvas.getInstance().systemInfo, true, false);
		levelWindow.setColors(14338483, 4795410);
		levelWindow.layout();
		playMusic();
	}

	public void handleInput(InputState input)
	{
		levelWindow.handleInput(input, 2, 4);
		// Keys 2 and 4 move on only once the text has finished, while key 1 skips at any time.
		if(levelWindow.finished && (input.isPressed(2) || input.isPressed(4)))
		{
			goToNextScreen();
		} else
		if(input.isPressed(1))
		{
			goToNextScreen();
		}
	}

	private void goToNextScreen()
	{
		Vector vector = new Vector(1);
		// The level chooser is opened with the single argument 31.
		vector.addElement(new Integer(31));
		GameCanvas.getInstance().switchScreen(LevelChooser.getInstance(), vector);
		HelpScreen.getInstance().release(true);
	}

	public void handleRelease(InputState input)
	{
	}

	public void paint(Graphics graphics)
	{
		levelWindow.paintBackground(graphics, GameConstants.screenWidth, GameConstants.screenHeight);
		// The picture is clipped to the band from y 16 to 144, and the full clip is restored for
		// the text and the skip label at bottom right.
		graphics.setClip(0, 16, GameConstants.screenWidth, 128);
		levelWindow.paintPicture(graphics, GameConstants.screenWidth, GameConstants.screenHeight, GameConstants.screenWidth / 2, 48);
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		levelWindow.paintText(graphics, GameConstants.screenWidth, GameConstants.screenHeight, GameCanvas.getInstance().font, GameConstants.lineHeight, 6, 48);
		TextRenderer.drawText(graphics, GameCanvas.getInstance().systemInfo.get("skip").toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, 512, GameConstants.screenWidth - 2 - GameConstants.charWidth * 2, GameConstants.screenHeight - 2 - GameConstants.lineHeight, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true, false, 0);
	}

	public void start()
	{
		ready = true;
	}

	public void update()
	{
		if(ready)
		{
			levelWindow.update();
			if(levelWindow.finished)
			{
				goToNextScreen();
			}
		}
	}
}
