/*
 * Battle pause menu kept as one lazily made instance, with its rows drawn from a single options
 * image. In state 0, onSelect acts on the highlighted row, either at once (sound, trade cursor) or
 * by raising a message. In state 1, onConfirm handles rows 1 and 4 by switching to the battle
 * screen with its own arguments or to the level chooser.
 */
import javax.microedition.lcdui.Graphics;

public class BattleOptionMenu extends MenuScreen
{

	private static BattleOptionMenu instance;
	private CachedImage optionsImage;

	private BattleOptionMenu()
	{
		super(5);
		loadImage();
	}

	/**
	 * Loads only when the image is missing, so paintLayer can bring it back after unload released
	 * it while the instance lives on.
	 */
	private void loadImage()
	{
		if(optionsImage == null)
		{
			optionsImage = CachedImage.load("/systemOptionBattle.png", false);
		}
	}

	public static MenuScreen  getInstance()
	{
		if(instance == null)
		{
			instance = new BattleOptionMenu();
		}
		return instance;
	}

	public void paintLayer(Graphics g, int centerY)
	{
		int arr[] = GameConstants.rowOffsets;
		loadImage();
		for(int j = 0; j < itemCount; j++)
		{
			// Each row is a 61x16 window. The image is shifted up by j so that band j (at j*16)
			// lands in row j's slot at j*15. It is shifted left by 61 to show the highlighted
			// column.
			g.setClip(currentX + arr[j] - 30, (centerY - (15 * itemCount) / 2) + j * 15, 61, 16);
			optionsImage.draw(g, (currentX + arr[j] - 30) - (selectedIndex == j ? 61 : 0), (centerY - (15 * itemCount) / 2) + j * 15 - j * 16, 0);
		}

	}

	public void onSelect()
	{
		switch(state)
		{
		case 0:
			switch(selectedIndex)
			{
			case 0:
				state = 5;
				tradeIndex = 0;
				// Places the cursor on trade slot 0, with four columns per row and rows 34 pixels
				// apart.
				int x = GameConstants.screenWidth / 2 + tradeOrigin.pixelX + columnOffsets[tradeIndex % 4] + 24;
				int y = GameConstants.screenHeight / 2 + tradeOrigin.pixelY + (tradeIndex / 4) * 34 + 24;
				Cursor.getInstance().setTarget(x, y);
				break;

			case 1:
				showMessage(GameCanvas.getInstance().systemInfo.get("sys.reLevel"), true, true);
				break;

			case 2:
				toggleSound();
				break;

			case 3:
				state = 3;
				break;

			case 4:
				showMessage(GameCanvas.getInstance().systemInfo.get("sys.quitBattle"), true, true);
				break;
			}
			break;
		}
	}

	public void onConfirm()
	{
		switch(state)
		{
		case 1:
			switch(selectedIndex)
			{
			case 1:
				onClose();
				snapToFinal();
				active = false;
				GameCanvas.getInstance().switchScreen(BattleScreen.getInstance(), BattleScreen.getInstance().args);
				break;

			case 4:
				BattleScreen.getInstance().handleWaveRequest();
				onClose();
				snapToFinal();
				active = false;
				GameCanvas.getInstance().switchScreen(LevelChooser.getInstance(), null);
				break;
			}
			break;
		}
	}

	public void onClose()
	{
		retarget();
		BattleScreen.getInstance().resumePlay(false);
	}

	public void unload()
	{
		super.unload();
		optionsImage = CachedImage.release(optionsImage);
	}
}
