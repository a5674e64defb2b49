/*
 * Unit attached to a parent building, from which it takes its layer and owner, and it picks
 * animation sequences from its state, facing and move type.
 */
import javax.microedition.lcdui.Graphics;

public class CharacterUnit extends Building
{

	public CharacterUnit(int id, int x, int y, int x2, int y2, LevelInfo levelInfo, Building parent)
	{
		super(id, x, y, x2, y2, levelInfo);
		position.layer = parent.info.layer;
		owner = parent;
		animation = new AnimatedSprite(levelInfo.getSpriteSheet().getData(), false);
		animation.setPlaying(false);
	}

	public void onHit()
	{
	}

	public void paint(Graphics g)
	{
		if(state != 4 && state != 5 && isActive() && !owner.hidden)
		{
			visible = true;
			// Units whose owner does not draw when idle show only while following a path.
			if(owner != null && !(owner.info.drawWhenIdle) && path == null)
			{
				visible = false;
			}
			if(!animation.isReady())
			{
				visible = false;
			}
			if(visible)
			{
				animation.draw(g, (BattleScreen.getInstance().mapOffsetX + position.x) - BattleScreen.getInstance().tileMap.viewX, (BattleScreen.getInstance().mapOffsetY + position.y) - BattleScreen.getInstance().tileMap.viewY);
			}
		}
		// Status is drawn whenever the unit is active, even if the sprite was hidden.
		if(isActive())
		{
			drawStatus(g);
		}
	}

	public void updateLogic()
	{
		super.updateLogic();
		animation.update();
		switch(state)
		{
		case 2:
			// State 2 lasts for one play of the sequence, then returns to state 1.
			if(animation.getFrame() >= animation.getFrameCount() - 1)
			{
				state = 1;
			}
			break;
		}
	}

	public void onSelected()
	{
	}

	/**
	 * The sequence is a base plus direction: 0 for state 2 or idle, and 6, 9, 17 or 21 on a path
	 * for move types 1, 4, 12 and 16, otherwise 13. For example, move type 4 facing 2 gives 11.
	 * Anchored positions keep their current sequence.
	 */
	public void updateAnimation()
	{
		switch(state)
		{
		case 2:
			animation.setSequence(0 + direction);
			break;

		default:
			if(position instanceof AnchoredPosition)
			{
				break;
			}
			if(path != null)
			{
				if(info.moveType == 1)
				{
					animation.setSequence(6 + direction);
					break;
				}
				if(info.moveType == 4)
				{
					animation.setSequence(9 + direction);
					break;
				}
				if(info.moveType == 12)
				{
					animation.setSequence(17 + direction);
					break;
				}
				if(info.moveType == 16)
				{
					animation.setSequence(21 + direction);
				} else
				{
					animation.setSequence(13 + direction);
				}
				break;
			}
			animation.setSequence(0 + direction);
			break;
		}
	}
}
