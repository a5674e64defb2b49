/**
 * Moves a unit along its path by elapsed game time (battle time minus paused time), with separate
 * clocks for x and y steps. Without a path, it pins the unit to its owner's attach point for the
 * owner's facing.
 */
public class PathFollower extends MovementBehavior
{

	public PathFollower(Building  unit)
	{
		super(unit);
	}

	public void updateMove()
	{
		if(unit.state != 4 && unit.state != 5 && unit.state != 2)
		{
			if(unit.path != null)
			{
				// A zero clock means not started, so it begins at the current game time and the
				// first call moves nothing.
				if(lastTimeX == 0L)
				{
					lastTimeX = BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime;
				}
				if(lastTimeY == 0L)
				{
					lastTimeY = BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime;
				}
				long l = (BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime) - lastTimeX;
				long l1 = (BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime) - lastTimeY;
				long l2 = l <= l1 ? l : l1;
				// Distance is speed times milliseconds over 1000, using the smaller of the two
				// elapsed times. It is split by the unit's angle, scaled down by 16384 and signed
				// by dirX.
				long l3 = (speed * l2) / 1000L;
				if(l3 > 0L && unit.stage > unit.info.stageLimits[0])
				{
					int i = (int)((l3 * Geometry.sin(unit.angle)) / 16384L);
					if(unit.dirX < 0)
					{
						i = -i;
					}
					offsetX += i;
					unit.position.x += i;
					if(i != 0)
					{
						// keep the time not yet turned into movement for the next step
						lastTimeX = (BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime) - (speed * l2) % 1000L / speed;
					}
				}
				l = (BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime) - lastTimeY;
				l3 = (speed * l) / 1000L;
				if(l3 > 0L && unit.stage > unit.info.stageLimits[0])
				{
					int j = (int)((l3 * Geometry.cos(unit.angle)) / 16384L);
					if(unit.dirY < 0)
					{
						j = -j;
					}
					offsetY += j;
					unit.position.y += j;
					if(j != 0)
					{
						// For example, speed 30 over 50 ms moves 1 unit with remainder 500, so the
						// clock is set 500 / 30 = 16 ms behind now.
						lastTimeY = (BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime) - (speed * l) % 1000L / speed;
					}
				}
			} else
			if(unit.owner != null)
			{
				// offsetX and offsetY hold the attach point last applied, so the position moves
				// only by the change since then.
				int k = (unit.owner.position.x + unit.owner.info.attachOffsets[unit.attachIndex][unit.owner.direction][0]) - offsetX;
				int i1 = (unit.owner.position.y + unit.owner.info.attachOffsets[unit.attachIndex][unit.owner.direction][1]) - offsetY;
				offsetX += k;
				offsetY += i1;
				unit.position.x += k;
				unit.position.y += i1;
			}
		}
	}

	public void startMove()
	{
		unit.path = unit.owner.path;
		// State 2 makes updateMove skip this unit until its state leaves 2.
		unit.state = 2;
		unit.animation.setPlaying(true);
	}

	public void endMove()
	{
	}
}
