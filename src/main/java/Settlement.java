/*
 * Runs one building on the battle map through timed states driven by BattleScreen's battleTime.
 * State 0 is a 6000 ms build, after which levelUp makes the building active (state 1), where each
 * update picks an enemy in range and fires; upgrade enters state 6 until info.upgradeTime passes,
 * then raises the level and calls levelUp again. grow rebuilds populationTable from
 * info.growthTable and adds population, recording a growth delta that drawGrowthIcon shows for a
 * short time. Worker, food, water and enemy data are read from or written to the shared
 * BattleScreen instance.
 */
import javax.microedition.lcdui.Graphics;

public class Settlement extends Building {
	public int buildingType;
	public long startTime;
	public int x, y;
	private int savedFrame;

	public int population;
	/**
	 * One slot per LevelInfo.paramCount, filled by grow from the current level's growthTable row,
	 * with slot 3 scaled by population.
	 */
	public int populationTable[];
	/**
	 * Counts updates since growthDelta became non-zero; it also lifts the icon one pixel per tick.
	 */
	private int iconTicks;
	
	/**
	 * These images are shared by every settlement and loaded on the first drawGrowthIcon call.
	 */
	private static CachedImage iconLogImage = null;
	private static CachedImage numberImage = null;
	private static CachedImage plusImage = null;
	private static CachedImage minusImage = null;
	
	public Settlement(int type, int id, LevelInfo info, int x, int y) {
		// Both coordinate pairs given to Building are the pixel position of tile (x, y).
		super(id, BattleScreen.getInstance().tileMap.tilePointAt(x, y).pixelX, 
                BattleScreen.getInstance().tileMap.tilePointAt(x, y).pixelY, 
        		BattleScreen.getInstance().tileMap.tilePointAt(x, y).pixelX,
                BattleScreen.getInstance().tileMap.tilePointAt(x,y).pixelY, info);
		buildingType = type;
        this.x = x;
        this.y = y;
        level = 0;
        animation = new AnimatedSprite(info.getSpriteSheet().getData(), false);
        animation.setPlaying(false);
        // Puts the building into build state 0, timed from the current battleTime.
        restart();
	}
	/**
	 * A level outside 0..2 leaves level unchanged and calls reset, which puts the building into
	 * state 8.
	 */
	public void setLevel(int l) {
        if (l >= 0 && l <= 2) level = l;
        else {
        	reset();
        }
	}
	public void reset() {
		population = 0;
		populationTable = new int[LevelInfo.paramCount];
		active = 1;
        state = 8;
        health = 0;
        animation.setSequence(3);	
	}
	public void restart() {
		state = 0;
        animation.setPlaying(false);
        animation.setSequence(0);
        animation.setFrame(0);
        offsetX = 0;
        lastTick = 0;
        startTime = BattleScreen.getInstance().battleTime;
	}
	
	// call when population changed
	private int growthDelta = 0;
    /**
     * Returns the current population unchanged when the level is invalid or the state is 8; with
     * levelup true, only the table is rebuilt and no growth is added.
     */
    public int grow(int population, boolean levelup) {
    	if (!(level >= 0 && level <= 2) || state == 8) return this.population;
    	
    	if (populationTable == null)
    		populationTable = new int[LevelInfo.paramCount];
    	
    	// Buildings whose type is not 0 never scale slot 3 by a population below 1.
    	if (info.type != 0)
    		if (this.population < 1) this.population = 1;
    	
    	// Example: with growthTable[level] = {4, .., .., 2} and population 6, slot 3 becomes 2 * 6
    	// / 4 = 3 by integer division; if slot 3 is 0 or less, it is copied as is.
    	for (int i = 0; i < populationTable.length; i++) 
    		if (i == 3 && info.growthTable[level][i] > 0)
    			populationTable[3] = info.growthTable[level][3] * this.population / info.growthTable[level][0];
    		else
    			populationTable[i] = info.growthTable[level][i];
    	System.out.println("my seftyPop = " + populationTable[2]);
    	if (!levelup) {
    		// For type 0, the increase is capped first by food and then by water, measured against
    		// the population argument. Example: with population 10, increase 4, food 12 and water
    		// 20, the increase becomes 2, and the water check keeps it at 2.
    		int increase = info.growthTable[level][0];
    		if (info.type == 0) {
    			if (population + increase > BattleScreen.getInstance().food) {
    				increase = BattleScreen.getInstance().food - population;
    			}
    			if (population + increase > BattleScreen.getInstance().water) {
    				increase = BattleScreen.getInstance().water - population;
    			}
    		}
    		
    		System.out.print("population growth " + this.population + " to ");
    		this.population = TextRenderer.addValue(this.population, increase, 2);
    		System.out.println(this.population);
    		
    		updateGrowthIcon();
    	}
    	return this.population;
	}
    
    /**
     * Nothing is shown in states 0, 4, 5 or 6. Type 0 shows slot 3 and type 3 with subtype 0 shows
     * slot 14; any other type keeps the previous delta.
     */
    private void updateGrowthIcon() {
    	if (state == 0 || 
    			state == 6 ||
    			state == 4 || 
    			state == 5) return;
    	
    	switch (info.type) {
    	case 0:
    		growthDelta = populationTable[3];
    		break;
    		
    	case 3:
    		switch (info.subtype) {
        	case 0:
        		growthDelta = populationTable[14];
        		break;
        	}
    		break;
    	}
    }
    
	public void drawGrowthIcon(Graphics g) {
		if (growthDelta == 0) return;
		
		// The width is a 16 px icon plus 5 px for each digit slot: 2 slots for -9..9 and 3
		// otherwise, then centred. Example: a delta of 12 gives (16 + 15) / 2 = 15 px left of the
		// building.
		int iconX = BattleScreen.getInstance().mapOffsetX + position.x - BattleScreen.getInstance().tileMap.viewX - (16 + 5 * (growthDelta <= 9 && growthDelta >= -9 ? 2 : 3)) / 2;
		int iconY = BattleScreen.getInstance().mapOffsetY + position.y - BattleScreen.getInstance().tileMap.viewY - 50 - iconTicks;
		
		if (iconLogImage == null)
			iconLogImage = CachedImage.load("iconLog.png", false);
		if (numberImage == null)
			numberImage = CachedImage.load("numBrightly.png", false);
		if (plusImage == null)
			plusImage = CachedImage.load("plusBrightly.png", false);
		if (minusImage == null)
			minusImage = CachedImage.load("minusBrightly.png", false);
		
		// line is 0 in every case handled here, so the region is drawn at iconX.
		int line = 0;
		switch (info.type) {
		case 0: line = 0;
			break;
		case 3: {
			switch (info.subtype) {
			case 0: line = 0;
				break;
			}
			break;
		}
		}
		
		iconLogImage.drawRegion(g, iconX - line * 16, iconY, 0, 0, iconX, iconY, 16, 16);
		
		// Colour index 0 is for gains and 1 for losses; the number sits 17 px right of the icon
		// and 4 px down.
		int color = growthDelta >= 0 ? 0 : 1;
		TextRenderer.drawNumber(g, numberImage.getImage(), growthDelta, 0, iconX + 17, iconY + 4, 0xffffffff, 2, color, false, null, 0, plusImage.getImage(), minusImage.getImage(), null);
	}
	
    /**
     * Adds stepTable[level][2] workers, capped at workerCap, and rebuilds the table without
     * growth. updateStats and the move to state 1 happen even when the level is out of range.
     */
    public void levelUp() {	// building upgrade
    	animation.setPlaying(true);
		animation.setSequence(0);
    	if (neighbors != null) {
    		for (int i = 0; i < neighbors.length; i++) {
    			if (neighbors[i] != null) {
    				neighbors[i].visible = true;
    			}
    		}
    	}
    	System.out.println("level = " + level);
        if (level >= 0 && level <= 2) {
	        
	        // Global stats...
	        BattleScreen.getInstance().workers += info.stepTable[level][2];
	        if (BattleScreen.getInstance().workers > BattleScreen.getInstance().workerCap)
	        	BattleScreen.getInstance().workers = BattleScreen.getInstance().workerCap;
	        
	        grow(BattleScreen.getInstance().totalWorkers, true);
        }
        updateStats();
        state = 1;
	}
    //--------------------------------------------------------------------------
    // Drawing and update methods...
    //--------------------------------------------------------------------------
    // Draws the progress timer while the state is 0, 6 or 9
    public void drawProgress(Graphics g) {
        long startT = 0, totalT = 0;
        
        if (state == 0 || 
        		state == 6 ||
        		state == 9) {
        	
            if (state == 0) {
            	startT = startTime;
            	totalT = 6000L; 
        	} else if (state == 6) {
            	startT = upgradeStartTime; 
            	totalT = info.upgradeTime;
        	} else if (state == 9) {
            	startT = demolishStartTime; 
            	totalT = 3000L;
        	}
        	
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            // The timer step is elapsed time divided by a twelfth of the duration, so it runs from
            // 0 to 12. Example: during the build, 6000 / 12 = 500 ms per step, so after 2600 ms it
            // shows 5.
            long halfTurns = (BattleScreen.getInstance().battleTime - startT) / (totalT / 12);
            
            int pos_x,pos_y;
            pos_x = BattleScreen.getInstance().mapOffsetX + position.x - BattleScreen.getInstance().tileMap.viewX - 19;
            pos_y = BattleScreen.getInstance().mapOffsetY + position.y - BattleScreen.getInstance().tileMap.viewY - 58;
            
            BattleScreen.getInstance().drawTimer(g, (int)halfTurns, pos_x, pos_y,false);
  
        }
    }
    
    public void drawSettlement(Graphics g) {
        // The chain is painted whether or not the building is visible, while the sprite and the
        // selection are drawn only when it is visible.
        if (animation.isReady()) {
        	if (isVisible()) {
        		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	            animation.draw(g, 
	                BattleScreen.getInstance().mapOffsetX + position.x - BattleScreen.getInstance().tileMap.viewX, 
	                BattleScreen.getInstance().mapOffsetY + position.y - BattleScreen.getInstance().tileMap.viewY);
        	}
        }
        if (link instanceof LinkChain) {
            LinkChain chain = (LinkChain)link;
            chain.paint(g);
        }
        if (isVisible())
            drawSelection(g);	
    }
    
	public void updateLogic() {
		super.updateLogic();
		animation.update();
		
		// The icon is hidden after 17 updates, once iconTicks passes 16.
		if (growthDelta != 0) {
			iconTicks++;
			if (iconTicks > 16) {
				growthDelta = 0;
				iconTicks = 0;
			}
		}
		
		switch (state) {
		case 0:
			if (BattleScreen.getInstance().battleTime - startTime >= 6000L) {
				levelUp();
				// recalcTotals runs after levelUp so that the battle totals see the new state.
				BattleScreen.getInstance().recalcTotals();
			}
            break;
		case 1:
			findTarget();
			fire();
			break;
		case 6:
			if (BattleScreen.getInstance().battleTime - upgradeStartTime >= info.upgradeTime) {
				// setLevel runs before levelUp so that the worker gain, the table and the stats
				// use the new level.
				setLevel(level + 1);
				levelUp();
				BattleScreen.getInstance().recalcTotals();
			}
			break;
		}
	}
	
	/**
	 * Only stamps the start time; updateLogic finishes the upgrade.
	 */
	public void upgrade() {
		state = 6;
		upgradeStartTime = BattleScreen.getInstance().battleTime;
	}
	
	// after a ruin is repaired: build again (6 s) at the same level
	public void rebuild() {
		restart();
	}
	
	// max health of this level with the battle-wide bonus in percent (BattleScreen.healthBonus), keeping the health ratio
	public void updateStats() {
		// Example: a base of 200 with a bonus of 25 gives 250, and health 100 of an old max of 200
		// becomes 125. health must use the old maxHealth before it is overwritten.
		int max = info.levelStats[level][1] * (100 + BattleScreen.getInstance().healthBonus) / 100;
		health = max * health / maxHealth;
		maxHealth = max;
	}
	
	public void updateAnimation() {
		if (state == 1) {
			// Sequences 0 to 2 follow the level while active, and sequence 3 is used in state 8;
			// other states leave the sequence unchanged.
			animation.setSequence(0 + level);
		} else if (state == 8) {
			animation.setSequence(3);
		}
	}
    
    public void findTarget()
    {
        // If there is no live target within range, find a new one...
             
        boolean outOfRange = false;
        // The current target is kept while it is alive and its distance lies within this level's
        // [minRange, maxRange].
        if (next != null) range = Geometry.distance(position.x, position.y, next.position.x, next.position.y);
        if (next == null) outOfRange = true;
        else if (next.health <= 0) outOfRange = true;
        else if (range > info.maxRange[level] || range < info.minRange[level])
            outOfRange = true;
        if (outOfRange)
        {
            boolean foundTarget = false;
            int count = BattleScreen.getInstance().enemies.size();
            // Otherwise the first enemy in list order that is alive and in range is chosen; if
            // none is found, next becomes null. The link chain is rebuilt only after a search.
            for (int i = 0; i < count; i++)
            {
                LevelNode obj = (LevelNode)BattleScreen.getInstance().enemies.elementAt(i);
                // In range?
                int distance = Geometry.distance(position.x, position.y, obj.position.x,obj.position.y);
                if (obj.health > 0 && distance >= info.minRange[level] && distance <= info.maxRange[level]) {
                    next = obj;
                    foundTarget = true;
                    break;
                }
            }
            if (!foundTarget) next = null;
            
            if (link instanceof LinkChain) {
            	LinkChain chain = (LinkChain)link;
            	chain.rebuildLinks();
            }
        }
    }
}
