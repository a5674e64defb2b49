/**
 * Runtime attack divisor of an entity, taken from its LevelInfo's attackInterval; Resources kind 1
 * scales it and kind 3 restores it through refresh().
 */
public class Status {
    public Building owner;
    public int value;

    public Status(Building owner) {
        this.owner = owner;
        refresh();
    }

    public void refresh() {
        value = owner.info.attackInterval;
    }
}
