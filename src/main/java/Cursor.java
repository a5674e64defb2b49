/*
 * Pointer hand that glides toward a target point and is not drawn while resting at its home, the
 * bottom centre of the screen.
 */
import javax.microedition.lcdui.Graphics;

public class Cursor
{

	private static Cursor instance;
	public CachedImage image;
	public int currentX;
	public int currentY;
	public int targetX;
	public int targetY;
	public int homeX;
	public int homeY;

	private Cursor()
	{
		currentX = GameConstants.screenWidth / 2;
		currentY = GameConstants.screenHeight;
		targetX = GameConstants.screenWidth / 2;
		targetY = GameConstants.screenHeight;
		homeX = GameConstants.screenWidth / 2;
		homeY = GameConstants.screenHeight;
		image = CachedImage.load("cursorHand.png", false);
	}

	public static Cursor getInstance()
	{
		if(instance == null)
		{
			instance = new Cursor();
		}
		return instance;
	}

	public void paint(Graphics g)
	{
		// Because nothing is drawn at home, snapToHome hides the cursor at once, while
		// setTargetToHome hides it only once the glide ends.
		if(currentX == homeX && currentY == homeY)
		{
			return;
		}
		// near the right edge the hand is drawn from the other half of the image
		if(targetX > GameConstants.screenWidth - 27)
		{
			image.drawRegion(g, currentX - 54, currentY, 0, 0, currentX - 27, currentY, 27, 27);
		} else
		{
			image.drawRegion(g, currentX, currentY, 0, 0, currentX, currentY, 27, 27);
		}
	}

	public void moveTowardTarget()
	{
		// Each axis moves half the remaining distance, at least 1 pixel, so it lands exactly: from
		// 100 toward 140 it goes 120, 130, 135, 137, 138, 139, 140.
		int i = Math.abs(currentX - targetX) / 2;
		if(i < 1)
		{
			i = 1;
		}
		if(currentX > targetX)
		{
			currentX -= i;
		} else
		if(currentX < targetX)
		{
			currentX += i;
		}
		int j = Math.abs(currentY - targetY) / 2;
		if(j < 1)
		{
			j = 1;
		}
		if(currentY > targetY)
		{
			currentY -= j;
		} else
		if(currentY < targetY)
		{
			currentY += j;
		}
	}

	public void setTargetToHome()
	{
		targetX = homeX;
		targetY = homeY;
	}

	public void snapToHome()
	{
		currentX = homeX;
		currentY = homeY;
		targetX = homeX;
		targetY = homeY;
	}

	public void setTarget(int x, int y)
	{
		targetX = x;
		targetY = y;
	}
}
