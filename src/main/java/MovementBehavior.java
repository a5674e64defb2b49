/**
 * How an entity moves (Building.movement). speed is in pixels per second; lastTimeX/Y are the
 * pause-adjusted battle times the last step was taken, 0 meaning "start now"; offsetX/Y follow the
 * unit's position.
 */
public abstract class MovementBehavior {
    public Building unit;
    public int speed;
    public long lastTimeX, lastTimeY;
    public int offsetX, offsetY;

    public MovementBehavior(Building b) {
        unit = b;
        speed = b.info.speed;
        offsetX = b.position.x;
        offsetY = b.position.y;
    }

    public void updateMove() {
    }

    public void startMove() {
    }

    public void endMove() {
    }
}
