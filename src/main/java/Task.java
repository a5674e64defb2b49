/*
 * Side task in a battle. The constructor reads one task type from /task.info and decides at once
 * whether it will pass. payRequest takes its costs and starts its clock, and tryComplete, after
 * taskTime ticks, grants rewards or applies the failure loss and opens the task dialog. The draw
 * methods render the offer and the outcome on a plain screen, using static tables shared by all
 * tasks.
 */
import javax.microedition.lcdui.Graphics;

public class Task
{

	/**
	 * Task length in halfSecondCount ticks. Zero means it has not been read yet, so the first task
	 * loads it.
	 */
	public static int taskTime;
	public boolean active;
	public boolean passed;
	public boolean completed;
	public int createdTurn;
	public int activatedTurn;
	public int typeIndex;
	public String typeName;
	public String infoText;
	public String reportText;
	public String failText;
	public int requestCosts[];
	public int rewards[];
	public static CachedImage icon;
	public static String titles[];
	public static String requestNames[];
	public static String rewardNames[];

	public Task(int type)
	{
		StringTable  ti = new StringTable("/task.info");
		// The table file is reread for every task, but each static cache is filled only by the
		// first.
		if(taskTime == 0)
		{
			taskTime = ti.getInt("task.time");
		}
		if(titles == null)
		{
			titles = ti.getStringArray("info.title");
		}
		if(requestNames == null)
		{
			requestNames = ti.getStringArray("request.name");
		}
		if(rewardNames == null)
		{
			rewardNames = ti.getStringArray("reward.name");
		}
		String types[] = ti.getStringArray("task");
		System.out.println("there are " + types.length + " task types");
		active = false;
		completed = false;
		if(type == -1)
		{
			// A type of -1 asks for a random type from all types listed under task.
			type = TextRenderer.randomBetween(0, types.length - 1);
		}
		typeIndex = type;
		typeName = types[type];
		createdTurn = BattleScreen.getInstance().halfSecondCount;
		activatedTurn = 0;
		requestCosts = ti.getIntArray(typeName + ".request");
		rewards = ti.getIntArray(typeName + ".reward");
		infoText = ti.get(typeName + ".info1");
		reportText = ti.get(typeName + ".report");
		failText = ti.get(typeName + ".fail");
		// Types without their own failure text use the shared one.
		if(failText == null)
		{
			failText = ti.get("taskFail");
		}
		// The outcome is fixed here: a roll from 1 to 100 that is at most the type's rate passes,
		// so rate 70 passes on rolls 1 to 70.
		if(TextRenderer.randomBetween(1, 100) <= ti.getInt(typeName + ".rate"))
		{
			passed = true;
		} else
		{
			passed = false;
		}
	}

	public void drawIcon(Graphics g, int x, int y)
	{
		int hOffset = 0;
		if(active)
		{
			hOffset = -30;
		}
		if(icon == null)
		{
			icon = CachedImage.load("iconTask.png", false);
		}
		icon.drawRegion(g, hOffset + x, y, Graphics.BOTTOM | Graphics.LEFT, 0, x, y - 33, 30, 33);
	}

	public void drawInfo(Graphics g)
	{
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(13220258);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		TextRenderer.drawText(g, infoText.toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, GameConstants.screenWidth - 40, 20, 30, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 4795410, true, false, 0);
		int y = (GameConstants.screenHeight - 16 - GameConstants.lineHeight * 4);
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(titles[0]);
		boolean flag = true;
		// Each nonzero cost adds its name, amount and a full-width semicolon. When there is none,
		// titles[2] is shown instead.
		for(int i = 0; i < requestCosts.length; i++)
		{
			if(requestCosts[i] != 0)
			{
				stringbuffer.append(requestNames[i]);
				stringbuffer.append(requestCosts[i]);
				stringbuffer.append("\uFF1B");
				flag = false;
			}
		}

		if(flag)
		{
			stringbuffer.append(titles[2]);
		}
		TextRenderer.drawText(g, stringbuffer.toString().toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, GameConstants.screenWidth - 40, 20, y, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 4795410, true, false, 0);
		stringbuffer = new StringBuffer();
		stringbuffer.append(titles[1]);
		for(int j = 0; j < rewards.length; j++)
		{
			if(rewards[j] != 0)
			{
				stringbuffer.append(rewardNames[j]);
				stringbuffer.append(rewards[j]);
				// Rewards from index 6 on feed percentage bonuses (health, damage and food in
				// grantRewards), so they get a percent sign.
				if(j >= 6)
				{
					stringbuffer.append("%");
				}
				stringbuffer.append("\uFF1B");
			}
		}

		TextRenderer.drawText(g, stringbuffer.toString().toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, GameConstants.screenWidth - 40, 20, y + GameConstants.lineHeight * 2, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 4795410, true, false, 0);
		GameCanvas.getInstance().drawSoftKeys(g, false);
		GameCanvas.getInstance().drawMiddleKey(g);
	}

	public void drawReport(Graphics g)
	{
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		g.setColor(13220258);
		g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		if(passed)
		{
			TextRenderer.drawText(g, reportText.toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, GameConstants.screenWidth - 40, 20, 30, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 4795410, true, false, 0);
			int y = GameConstants.screenHeight - 120;
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(titles[1]);
			for(int i = 0; i < rewards.length; i++)
			{
				if(rewards[i] != 0)
				{
					stringbuffer.append(rewardNames[i]);
					stringbuffer.append(rewards[i]);
					if(i >= 6)
					{
						stringbuffer.append("%");
					}
					stringbuffer.append("\uFF1B");
				}
			}

			TextRenderer.drawText(g, stringbuffer.toString().toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, GameConstants.screenWidth - 40, 20, y + GameConstants.lineHeight, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 4795410, true, false, 0);
		} else
		{
			TextRenderer.drawText(g, failText.toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, GameConstants.screenWidth - 40, 20, 30, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 4795410, true, false, 0);
		}
		GameCanvas.getInstance().drawSoftKeys(g, false);
	}

	public void payRequest()
	{
		// Indexes 0 to 4 are taken straight from money, wood, stone, workers and gems, and index 5
		// goes through distributeWorkers as a negative value.
		BattleScreen.getInstance().money -= requestCosts[0];
		BattleScreen.getInstance().woodStock -= requestCosts[1];
		BattleScreen.getInstance().stone -= requestCosts[2];
		BattleScreen.getInstance().workers -= requestCosts[3];
		BattleScreen.getInstance().gems -= requestCosts[4];
		BattleScreen.getInstance().distributeWorkers(-requestCosts[5]);
		active = true;
		// The clock that tryComplete checks starts here.
		activatedTurn = BattleScreen.getInstance().halfSecondCount;
	}

	private void grantRewards()
	{
		if(passed)
		{
			// On success, the workers and gems paid in are handed back.
			BattleScreen.getInstance().workers += requestCosts[3];
			BattleScreen.getInstance().gems += requestCosts[4];
			for(int i = 0; i < rewards.length; i++)
			{
				if(rewards[i] != 0)
				{
					rewards[i] = rewards[i] * 100 / 100;
				}
			}

			BattleScreen.getInstance().money += rewards[0];
			BattleScreen.getInstance().woodStock += rewards[1];
			BattleScreen.getInstance().stone += rewards[2];
			// Index 3 raises both the worker cap and current workers, and index 4 does the same
			// for gems.
			BattleScreen.getInstance().workerCap += rewards[3];
			BattleScreen.getInstance().workers += rewards[3];
			BattleScreen.getInstance().gemCap += rewards[4];
			BattleScreen.getInstance().gems += rewards[4];
			BattleScreen.getInstance().distributeWorkers(rewards[5]);
			BattleScreen.getInstance().healthBonus += rewards[6];
			// The health bonus changes settlement stats, so every building, each cast to
			// Settlement, recomputes them.
			for(int j = 0; j < BattleScreen.getInstance().buildings.size(); j++)
			{
				 Settlement  settlement = (Settlement)BattleScreen.getInstance().buildings.elementAt(j);
				settlement.updateStats();
			}

			BattleScreen.getInstance().damageBonus += rewards[7];
			// The damage bonus reaches every defender through refreshStats.
			for(int k = 0; k < GameCanvas.getInstance().defenders.length; k++)
			{
				for(int i1 = 0; i1 < GameCanvas.getInstance().defenders[k].length; i1++)
				{
					GameCanvas.getInstance().defenders[k][i1].refreshStats();
				}

			}

			BattleScreen.getInstance().foodBonus += rewards[8];
			// Food is recomputed from foodLast with the whole bonus, so 200 at 15 percent gives
			// 230.
			BattleScreen.getInstance().food = (BattleScreen.getInstance().foodLast * (100 + BattleScreen.getInstance().foodBonus)) / 100;
			BattleScreen.getInstance().pendingActions++;
		} else
		{
			// On failure, the paid workers and gems are not returned, and their caps shrink by the
			// same amounts.
			BattleScreen.getInstance().workerCap -= requestCosts[3];
			BattleScreen.getInstance().gemCap -= requestCosts[4];
		}
	}

	public void tryComplete()
	{
		// Completes once at least taskTime ticks have passed since activation, so a task activated
		// at tick 40 with taskTime 20 completes from tick 60.
		if(active && BattleScreen.getInstance().halfSecondCount - activatedTurn >= taskTime)
		{
			grantRewards();
			BattleScreen.getInstance().openTaskDialog(false);
		}
	}
}
