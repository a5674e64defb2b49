/**
 * Runs a timed effect that one Building places on another, measured on the battle clock minus
 * pause time. update applies the effect every interval and, once delay has passed since startTime,
 * undoes it and marks itself finished. kind picks the effect: 0 scales speed and actionDelay, 1
 * scales status.value, 2 heals from the source's level value, 3 sets attribute to 7.
 */
public class Resources {
    
    public int kind;  

    public Building target;
    
    public Building source;
    
    public int delay;  

    public int[] savedValues;
    public int percent;
    public int interval;  

    public long startTime;
    public long lastTick;
    public boolean active;
    public boolean finished;
    
    public static CachedImage sharedImage;
    
    public void update() {
        
        // Applies only when interval is positive; lastTick then becomes the current pause-adjusted
        // time, so the next apply waits one more interval.
        if (interval > 0 && BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime >= lastTick
                + interval) {
            apply();
            lastTick = BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime;
        }
        if (BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime >= startTime + delay) {
            revert();
            active = false;
            finished = true;
        }
    }
    
    
    /**
     * Kind 0 with percent 50 turns speed 10 into 15 and actionDelay 30 into 30*100/150 = 20; kind
     * 1 with percent 50 halves status.value but never below 1. The values before the first apply
     * are saved for revert, and each later apply works from them, so repeats do not compound.
     */
    private void apply() {
        switch (kind) {
        case 0:
            if (savedValues == null) {
                savedValues = new int[2];
                savedValues[0] = target.movement.speed;
                savedValues[1] = target.actionDelay;
            }
            target.movement.speed = savedValues[0] * (100 + percent) / 100;
            target.actionDelay = savedValues[1] * 100 / (100 + percent);
            break;
        case 1:
            if (savedValues == null) {
                savedValues = new int[1];
                savedValues[0] = target.status.value;
            }
            target.status.value = savedValues[0] * percent / 100;
            if (target.status.value <= 0) {
                target.status.value = 1;
            }
            break;
        case 2:
            int hpTo = (source.info.levelValues[source.level] / source.info.scale) * percent / 100;
            target.addHp(hpTo, false, source);
            break; 
        case 3:
            if (savedValues == null) {
                savedValues = new int[1];
                savedValues[0] = target.attribute;
            }
            target.attribute = 7;
            break;
        }
    }

    /**
     * Kind 2 has nothing to restore; kind 3 also refreshes status after restoring attribute.
     */
    private void revert() {
        switch (kind) {
        case 0:
            target.movement.speed = savedValues[0];
            target.actionDelay = savedValues[1];
            break;
        case 1:
            target.status.value = savedValues[0];
            break;
        case 3:
            target.attribute = savedValues[0];
            target.status.refresh();
            break;
        }
    }
}
