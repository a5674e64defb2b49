public class Attack extends ChainBehavior
{

	public Attack(Building  unit)
	{
		super(unit);
	}

	public void attack()
	{
		hitEnemies(unit.stats.damageTable[unit.level] / unit.stats.attackInterval);
	}

	public void attackScaled()
	{
		int i = 0;
		if(unit instanceof CharacterUnit)
		{
			i = unit.owner.stats.damageTable[unit.owner.level] / unit.owner.stats.attackInterval;
		} else
		if(unit instanceof LevelNode)
		{
			i = unit.stats.cups;
		}
		hitEnemies(i);
	}

	private void hitEnemies(int i)
	{
		for(int j = 0; j < BattleScreen.getInstance().projectiles.size(); j++)
		{
			Building  target = (LevelNode)BattleScreen.getInstance().projectiles.elementAt(j);
			if(Geometry.distance(unit.position.x,unit.position.y, target.position.x,target.position. y) <= unit.stats.range)
			{
				target.hit(i, false, unit);
			}
		}

	}
}
