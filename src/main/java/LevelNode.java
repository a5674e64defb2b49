/*
 * Runs one attacker per tick in updateLogic: it picks or keeps a target, then either attacks it or
 * starts a path towards it. Building.updateLogic then moves the attacker, checks for arrival and
 * chooses the sprite sequence through updateAnimation. The animation and the explosion each keep
 * their own frame state over frames shared with other sprites. Painting is split into three
 * layers, drawBack, drawBody and drawFront, so that shadows, bodies and bars can be drawn in
 * separate passes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An attacker spawned by a wave. It walks (state 1) to the nearest building that is neither sold nor
 * ruined, hits it every actionDelay once within info.range (state 2), explodes when its health is
 * gone (state 4) and is then removed (state 5). Sequences: 13 + direction walking,
 * 0 + direction otherwise.
 */
public class LevelNode extends Building {
    // wave strength; scales health by (10 + strength) / 10
    public int strength;
    private AnimatedSprite explosion;

    public LevelNode(int type, int id, LevelInfo info, int strength, int x, int y) {
        super(id, x, y, x, y, info);
        this.strength = strength;
        // The super constructor already filled health from the unscaled value, so it is set again
        // here; 100 with strength 5 gives 100 * 15 / 10 = 150.
        maxHealth = maxHealth * (10 + strength) / 10;
        health = maxHealth;
        // Shares the frames of the type's sprite sheet, while the sequence and frame belong to
        // this attacker alone.
        animation = new AnimatedSprite(info.getSpriteSheet().getData(), false);
    }

    public void updateLogic() {
        if (state == 4) {
            // The explosion is created on the first dying tick and copies only the frames of the
            // battle's shared explosion.
            if (explosion == null) {
                explosion = new AnimatedSprite(BattleScreen.getInstance().explodeSprite.getData(), false);
            }
            explosion.update();
            // The explosion loops by default, so the check happens before it can wrap; with a
            // single frame it ends at once.
            if (explosion.getFrame() >= explosion.getFrameCount() - 1) {
                state = 5;
            }
            // A dying attacker neither moves nor retargets, and the base update is skipped.
            return;
        }
        // Looks for a new target when there is none or the old one reached state 5 or 8. Only a
        // strictly closer building replaces the current pick, so on a tie the earlier one is kept.
        // When nothing qualifies, next stays null and the attacker stands still.
        if (next == null || next.state == 5 || next.state == 8) {
            next = null;
            path = null;
            state = 1;
            int best = 0;
            Vector buildings = BattleScreen.getInstance().buildings;
            for (int i = 0; i < buildings.size(); i++) {
                Building b = (Building) buildings.elementAt(i);
                int d = Geometry.distance(position.x, position.y, b.position.x, b.position.y);
                if (b.state != 5 && b.state != 8 && (next == null || d < best)) {
                    next = b;
                    best = d;
                }
            }
        }
        if (next != null) {
            if (Geometry.distance(position.x, position.y, next.position.x, next.position.y) <= info.range) {
                path = null;
                state = 2;
                long now = BattleScreen.getInstance().battleTime - BattleScreen.getInstance().pausedTime;
                // The clock excludes paused time. With actionDelay 1000 and lastTick 0, the first
                // hit comes when now reaches 1000.
                if (now - lastTick >= actionDelay) {
                    lastTick = now;
                    link.attackScaled();
                }
            } else if (path == null) {
                state = 1;
                setPath(new int[] {next.position.x, next.position.y});
            }
        }
        // Runs after the path is set, so this tick's move and arrival check already use it.
        super.updateLogic();
        animation.update();
    }

    public void updateAnimation() {
        // Walking left-up (direction 3) gives sequence 16; standing in the same direction gives 3.
        animation.setSequence((path != null ? 13 : 0) + direction);
    }

    // Shadow, drawn in row order with the buildings.
    public void drawBack(Graphics g) {
        BattleScreen bs = BattleScreen.getInstance();
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setColor(0x303030);
        // A 16x6 ellipse centred on the attacker's map position, converted to screen pixels.
        g.fillArc(bs.mapOffsetX + position.x - bs.tileMap.viewX - 8, bs.mapOffsetY + position.y - bs.tileMap.viewY - 3, 16, 6, 0, 360);
    }

    public void drawBody(Graphics g) {
        // Hidden while the explosion plays, since drawFront draws that explosion in its place.
        if (state != 4 && isVisible()) {
            BattleScreen bs = BattleScreen.getInstance();
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            animation.draw(g, bs.mapOffsetX + position.x - bs.tileMap.viewX, bs.mapOffsetY + position.y - bs.tileMap.viewY);
        }
    }

    // Health bar and effect icon, or the explosion while dying.
    public void drawFront(Graphics g) {
        if (state == 4) {
            if (explosion != null) {
                BattleScreen bs = BattleScreen.getInstance();
                g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                explosion.draw(g, bs.mapOffsetX + position.x - bs.tileMap.viewX, bs.mapOffsetY + position.y - bs.tileMap.viewY);
            }
        } else if (isVisible()) {
            drawStatus(g);
        }
    }
}
