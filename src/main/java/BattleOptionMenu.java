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

	public void paint(Graphics g, int i)
	{
		int arr[] = GameConstants.rowOffsets;
		loadImage();
		for(int j = 0; j < itemCount; j++)
		{
			g.setClip(menuX + arr[j] - 30, (i - (15 * itemCount) / 2) + j * 15, 61, 16);
			optionsImage.draw(g, (menuX + arr[j] - 30) - (selectedIndex == j ? 61 : 0), (i - (15 * itemCount) / 2) + j * 15 - j * 16, 0);
		}

	}

	public void onSelect()
	{
		switch(mode)
		{
		case 0: // '\0'
			switch(selectedIndex)
			{
			case 0: // '\0'
				mode = 5;
				cursorIndex = 0;
				Cursor curosr = Cursor.getInstance();
				int x = GameConstants.screenWidth / 2 + panel.left + columnOffsets[cursorIndex % 4] + 24;
				int y = GameConstants.screenHeight / 2 + panel.top + (cursorIndex / 4) * 34 + 24;
				curosr.setTarget(x, y);
				break;

			case 1: // '\001'
				showConfirm(GameCanvas.getInstance().systemInfo.get("sys.reLevel"), true, true);
				break;

			case 2: // '\002'
				toggleSound();
				break;

			case 3: // '\003'
				mode = 3;
				break;

			case 4: // '\004'
				showConfirm(GameCanvas.getInstance().systemInfo.get("sys.quitBattle"), true, true);
				break;
			}
			break;
		}
	}

	public void confirmSelection()
	{
		switch(mode)
		{
		case 1: // '\001'
			switch(selectedIndex)
			{
			case 1: // '\001'
				exit();
				resetSelection();
				active = false;
				GameCanvas.getInstance().switchScreen(BattleScreen.getInstance(), BattleScreen.getInstance().args);
				break;

			case 4: // '\004'
				BattleScreen.getInstance().startWaves();
				exit();
				resetSelection();
				active = false;
				GameCanvas.getInstance().switchScreen(LevelChooser.getInstance(), null);
				break;
			}
			break;
		}
	}

	public void exit()
	{
		getInstance().close();
		BattleScreen.getInstance().enterBuildMode(false);
	}

	public void onEnter()
	{
		super.onEnter();
		optionsImage = CachedImage.refresh(optionsImage);
	}
}
