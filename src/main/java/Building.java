import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An entity of the battle: a Settlement (defender building), a LevelNode (attacker) or a
 * CharacterUnit (a unit a building or attacker owns). position is in map pixels.
 * Sprite sequences of a unit: bank + direction, direction 0 = right-down, 1 = left-down,
 * 2 = right-up, 3 = left-up (dirX < 0 adds 1, dirY < 0 adds 2).
 */
public class Building {
    public Position position;
    public int state;
    public Status status;
    public int level;
    public LevelInfo info;
    public AnimatedSprite animation;
    public int health, maxHealth;
    public Building owner;
    // current target
    public Building next;
    public int index;
    public Track track;
    public ChainBehavior link;
    public MovementBehavior movement;
    // {x, y} destination in map pixels while moving, else null
    public int[] path;
    // ticks since creation
    public int stage;
    // heading: degrees 0..90 from the y axis, with the signs of the x and y steps
    public int angle, dirX, dirY;
    public int attachIndex;
    public int direction;
    public boolean hidden;
    public boolean visible;
    public int active;
    public int actionDelay;
    public long lastTick;
    public int attribute;
    public Building[] neighbors;
    public int offsetX;
    public long upgradeStartTime, demolishStartTime;
    // distance to next
    public int range;
    // active Resources
    public Vector effects;

    public Building(int id, int x, int y, int x2, int y2, LevelInfo info) {
        this.info = info;
        position = this instanceof CharacterUnit && info.moveType == 0 ? new AnchoredPosition(x, y) : new Position(x, y);
        level = 0;
        state = 1;
        health = maxHealth = info.levelStats[0][1];
        status = new Status(this);
        track = new Track();
        active = 1;
        visible = true;
        actionDelay = info.actionDelay;
        effects = new Vector();
        switch (info.behavior) {
        case 1:
            link = new Attack(this);
            break;
        case 2:
            link = new LinkChain(this);
            break;
        case 3:
            link = new ChainFollower(this);
            break;
        }
        if (this instanceof CharacterUnit || this instanceof LevelNode) {
            movement = new PathFollower(this);
        }
        for (int i = 0; i < info.ammoCount; i++) {
            CharacterUnit unit = new CharacterUnit(0, x, y, x, y, GameCanvas.getInstance().ammos[info.ammo], this);
            unit.attachIndex = i;
            BattleScreen.getInstance().units.addElement(unit);
        }
    }

    // Starts a move to p = {x, y}: heading, facing and the movement clock.
    public void setPath(int[] p) {
        path = p;
        int dx = p[0] - position.x;
        int dy = p[1] - position.y;
        dirX = dx < 0 ? -1 : 1;
        dirY = dy < 0 ? -1 : 1;
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        angle = 0;
        while (angle < 90 && Geometry.sin(angle) * dy < Geometry.cos(angle) * dx) {
            angle++;
        }
        direction = (dirX < 0 ? 1 : 0) + (dirY < 0 ? 2 : 0);
        movement.lastTimeX = 0;
        movement.lastTimeY = 0;
    }

    public void updateLogic() {
        stage++;
        if (owner != null && owner.state == 5) {
            state = 5;
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            Resources effect = (Resources) effects.elementAt(i);
            effect.update();
            if (effect.finished) {
                effects.removeElementAt(i);
            }
        }
        if (movement != null) {
            movement.updateMove();
            // arrived when the destination is reached or passed on both axes
            if (path != null && (path[0] - position.x) * dirX <= 4 && (path[1] - position.y) * dirY <= 4) {
                path = null;
                movement.endMove();
                if (owner != null && link != null) {
                    link.attackScaled();
                }
            }
            if (next != null && link != null) {
                link.syncPosition();
            }
        }
        updateAnimation();
    }

    // A building in state 1 with a target: its behaviour acts every tick, and every actionDelay
    // its idle units are sent to the target.
    public void fire() {
        if (next == null) {
            return;
        }
        if (link != null) {
            link.advance();
            link.attack();
        }
        long now = BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime;
        if (now - lastTick >= actionDelay) {
            lastTick = now;
            path = new int[] {next.position.x, next.position.y};
            Vector units = BattleScreen.getInstance().units;
            for (int i = 0; i < units.size(); i++) {
                CharacterUnit unit = (CharacterUnit) units.elementAt(i);
                if (unit.owner == this && unit.path == null && unit.state == 1) {
                    unit.next = next;
                    unit.movement.startMove();
                    unit.setPath(path);
                }
            }
        }
    }

    public void updateAnimation() {
    }

    public void paint(Graphics g) {
    }

    // Health bar while damaged (empty for a ruin) and the effect icon while an effect runs.
    public void drawStatus(Graphics g) {
        BattleScreen bs = BattleScreen.getInstance();
        int sx = bs.mapOffsetX + position.x - bs.tileMap.viewX;
        int sy = bs.mapOffsetY + position.y - bs.tileMap.viewY - (this instanceof Settlement ? 64 : 30);
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        if (health < maxHealth) {
            g.setColor(0x000000);
            g.fillRect(sx - 16, sy, 32, 4);
            g.setColor(health * 3 < maxHealth ? 0xFF0000 : 0x00FF00);
            g.fillRect(sx - 16, sy, 32 * health / maxHealth, 4);
        }
        if (effects.size() > 0 && Resources.sharedImage != null) {
            Resources.sharedImage.draw(g, sx + 18, sy + 2, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    // The attack range of the building the cursor is on.
    public void drawSelection(Graphics g) {
        BattleScreen bs = BattleScreen.getInstance();
        if (this == bs.selectedBuilding && info.maxRange[level] > 0) {
            int sx = bs.mapOffsetX + position.x - bs.tileMap.viewX;
            int sy = bs.mapOffsetY + position.y - bs.tileMap.viewY;
            int r = info.maxRange[level];
            g.setColor(0xFFFFFF);
            g.drawArc(sx - r, sy - r, r * 2, r * 2, 0, 360);
            r = info.minRange[level];
            if (r > 0) {
                g.drawArc(sx - r, sy - r, r * 2, r * 2, 0, 360);
            }
        }
    }

    // Damage from src. A Settlement at 0 health becomes a ruin (and the battle is lost if it was
    // the base); an attacker or unit starts dying. A hit from a type with a buff starts its effect.
    public void hit(int dmg, boolean flag, Building src) {
        if (state == 4 || state == 5 || state == 8) {
            return;
        }
        health -= dmg;
        onHit();
        if (src.info.buff >= 0 && effects.size() == 0) {
            StringTable table = GameCanvas.getInstance().buffInfo;
            Resources effect = new Resources();
            effect.kind = table.getInt("buff" + src.info.buff + ".kind");
            effect.percent = table.getInt("buff" + src.info.buff + ".percent");
            effect.interval = table.getInt("buff" + src.info.buff + ".interval");
            effect.delay = table.getInt("buff" + src.info.buff + ".time");
            effect.source = src;
            effect.target = this;
            effect.active = true;
            effect.startTime = BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime;
            effect.lastTick = effect.startTime - effect.interval;
            effects.addElement(effect);
        }
        if (health <= 0) {
            health = 0;
            if (this instanceof Settlement) {
                ((Settlement) this).reset();
                BattleScreen.getInstance().recalcTotals();
                if (info.isBase) {
                    BattleScreen.getInstance().showLose();
                }
            } else {
                state = 4;
            }
        }
    }

    public void addHp(int amt, boolean flag, Building src) {
        health += amt;
        if (health > maxHealth) {
            health = maxHealth;
        }
    }

    // src passes its action progress (0..100) and deals its damage for this tick.
    public void setProgress(int p, boolean linked, Building src) {
        track.progress = p;
        hit(src.info.damageTable[src.level] / src.info.attackInterval, false, src);
    }

    public void onHit() {
    }

    public void onSelected() {
    }

    public boolean isActive() {
        return active != 0;
    }

    // Not hidden and near the view.
    public boolean isVisible() {
        TileMap map = BattleScreen.getInstance().tileMap;
        return !hidden && Geometry.inRect(position.x, position.y, map.viewX - 48, map.viewY - 16, map.viewWidth + 96, map.viewHeight + 48);
    }
}
