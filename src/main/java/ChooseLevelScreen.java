import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChooseLevelScreen extends Screen
{

	private static ChooseLevelScreen instance;
	private StoryPanel levelWindow;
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

	public void release()
	{
		stop();
		levelWindow.release();
		levelWindow = null;
	}

	public void start()
	{
		if(music == null)
		{
			music = new MidiPlayer("/chooseLevel.mid", "audio/midi", true, true);
		}
		if(GameCanvas.getInstance().inGame)
		{
			music.play();
		}
		super.start();
	}

	public void stop()
	{
		if(music != null)
		{
			music.close();
			music = null;
		}
		super.stop();
	}

	public void init(Vector vector)
	{
		ready = false;
		int i = ((Integer)vector.elementAt(0)).intValue();
		levelWindow = new StoryPanel(i, 4000, GameCanvas.getInstance().systemInfo, true, false);
		levelWindow.setColors(14338483, 4795410);
		levelWindow.layout();
		start();
	}

	public void handleInput(InputState input)
	{
		levelWindow.handleInput(input, 2, 4);
		if(levelWindow.finished && (input.isKeyPressed(2) || input.isKeyPressed(4)))
		{
			goToNextScreen();
		} else
		if(input.isKeyPressed(1))
		{
			goToNextScreen();
		}
	}

	private void goToNextScreen()
	{
		Vector vector = new Vector(1);
		vector.addElement(new Integer(31));
		GameCanvas.getInstance().switchScreen(LevelChooser.getInstance(), vector);
		HelpScreen.getInstance().setActive(true);
	}

	public void handleKeyRelease(InputState input)
	{
	}

	public void paint(Graphics graphics)
	{
		levelWindow.paintBackground(graphics, GameConstants.screenWidth, GameConstants.screenHeight);
		graphics.setClip(0, 16, GameConstants.screenWidth, 128);
		levelWindow.paintPicture(graphics, GameConstants.screenWidth, GameConstants.screenHeight, GameConstants.screenWidth / 2, 48);
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		levelWindow.paintText(graphics, GameConstants.screenWidth, GameConstants.screenHeight, GameCanvas.getInstance().font, GameConstants.lineHeight, 6, 48);
		int i = 90;
		TextRenderer.drawText(graphics, GameCanvas.getInstance().systemInfo.get("skip").toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, 512, GameConstants.screenWidth - 2 - GameConstants.panelX * 2, GameConstants.screenHeight - 2 - GameConstants.lineHeight, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 0, true, false, 0);
	}

	public void markReady()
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
