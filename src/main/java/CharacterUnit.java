import javax.microedition.lcdui.Graphics;

public class CharacterUnit extends Building
{

	public CharacterUnit(int i, int j, int k, int l, int i1, LevelInfo levelInfo, Building parent)
	{
		super(i, j, k, l, i1, levelInfo);
		position.layer = parent.stats.layer;
		owner = parent;
		animation = new AnimatedSprite(levelInfo.getSpriteSheet().getFrames(), false);
		animation.setActive(false);
	}

	public void onHit()
	{
	}

	public void paint(Graphics g)
	{
		if(state != 4 && state != 5 && isActive() && !owner.hidden)
		{
			visible = true;
			if(owner != null && !(owner.stats.drawWhenIdle) && path == null)
			{
				visible = false;
			}
			if(!animation.getCurrent().isReady())
			{
				visible = false;
			}
			if(visible)
			{
				animation.draw(g, (BattleScreen.getInstance().mapOffsetX + position.x) - BattleScreen.getInstance().tileMap.scrollX, (BattleScreen.getInstance().mapOffsetY + position.y) - BattleScreen.getInstance().tileMap.scrollY);
			}
		}
		if(isActive())
		{
			paintOverlay(g);
		}
	}

	public void updateLogic()
	{
		super.updateLogic();
		animation.update();
		switch(state)
		{
		case 2: // '\002'
			if(animation.getFrameIndex() >= animation.getFrameCount() - 1)
			{
				state = 1;
			}
			break;
		}
	}

	public void onSelected()
	{
	}

	public void chooseAnimation()
	{
		switch(state)
		{
		case 2: // '\002'
			animation.setAnimation(0 + direction);
			break;

		default:
			if(position instanceof AnchoredPosition)
			{
				break;
			}
			if(path != null)
			{
				if(stats.moveType == 1)
				{
					animation.setAnimation(6 + direction);
					break;
				}
				if(stats.moveType == 4)
				{
					animation.setAnimation(9 + direction);
					break;
				}
				if(stats.moveType == 12)
				{
					animation.setAnimation(17 + direction);
					break;
				}
				if(stats.moveType == 16)
				{
					animation.setAnimation(21 + direction);
				} else
				{
					animation.setAnimation(13 + direction);
				}
				break;
			}
			animation.setAnimation(0 + direction);
			break;
		}
	}
}
