/**
 * The action an entity performs on its current target (Building.link). target is the entity that
 * owns the behaviour. A Settlement drives advance() and attack() every tick while it has a target;
 * a moving entity calls syncPosition() after it moves; a sub-unit calls attackScaled() on arrival
 * and an attacker on every hit.
 */
public abstract class ChainBehavior {
    public Building target;

    public ChainBehavior(Building b) {
        target = b;
    }

    public void advance() {
    }

    public void syncPosition() {
    }

    public void attack() {
    }

    public void attackScaled() {
    }
}
