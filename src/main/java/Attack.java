/**
 * Applies area damage: a per-hit amount is chosen, then each unit in the opposing list within the
 * attacker's range is hit. A level's table entry is divided by the attack interval, so 60 over 3
 * gives 20. Scaled attacks use the owner's table for a character unit, the cup count for a level
 * node, and 0 otherwise.
 */
public class Attack extends ChainBehavior
{

	public Attack(Building  unit)
	{
		super(unit);
	}

	public void attack()
	{
		hitEnemies(target.info.damageTable[target.level] / target.info.attackInterval);
	}

	public void attackScaled()
	{
		int damage = 0;
		if(target instanceof CharacterUnit)
		{
			damage = target.owner.info.damageTable[target.owner.level] / target.owner.info.attackInterval;
		} else
		if(target instanceof LevelNode)
		{
			damage = target.info.cups;
		}
		hitEnemies(damage);
	}

	private void hitEnemies(int damage)
	{
		// an attacker, or a unit an attacker owns, hits buildings; everything else hits attackers
		java.util.Vector list = target instanceof LevelNode || target.owner instanceof LevelNode ? BattleScreen.getInstance().buildings : BattleScreen.getInstance().enemies;
		for(int j = 0; j < list.size(); j++)
		{
			Building  enemy = (Building)list.elementAt(j);
			// The range check is inclusive, so a unit exactly at range distance is still hit.
			if(Geometry.distance(target.position.x,target.position.y, enemy.position.x,enemy.position. y) <= target.info.range)
			{
				enemy.hit(damage, false, target);
			}
		}

	}
}
