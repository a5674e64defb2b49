import javax.microedition.lcdui.Graphics;

/**
 * Ambient particles of a battle map: short lines falling kind px per tick and drifting kind/2 px left.
 * Particles start spread over the bounds; one that leaves through the left or bottom edge comes back
 * at a random point of the spawn rect when respawn is set, else it is gone. worldSpace particles
 * live in map pixels and are drawn inside the map view.
 */
public class BattleEffects {
    private static int kind;
    private static TileMap map;
    private static boolean worldSpace;
    private static boolean respawn;
    private static int spawnX;
    private static int spawnY;
    private static int spawnW;
    private static int spawnH;
    private static int boundX;
    private static int boundY;
    private static int boundW;
    private static int boundH;
    private static int[] particleX = new int[0];
    private static int[] particleY = new int[0];

    public static void startEvent(int kind, TileMap map, int count, boolean worldSpace, boolean respawn,
            int spawnX, int spawnY, int spawnW, int spawnH, int boundX, int boundY, int boundW, int boundH) {
        BattleEffects.kind = kind;
        BattleEffects.map = map;
        BattleEffects.worldSpace = worldSpace;
        BattleEffects.respawn = respawn;
        BattleEffects.spawnX = spawnX;
        BattleEffects.spawnY = spawnY;
        BattleEffects.spawnW = spawnW;
        BattleEffects.spawnH = spawnH;
        BattleEffects.boundX = boundX;
        BattleEffects.boundY = boundY;
        BattleEffects.boundW = boundW;
        BattleEffects.boundH = boundH;
        particleX = new int[count];
        particleY = new int[count];
        for (int i = 0; i < count; i++) {
            particleX[i] = spawnX + TextRenderer.randomBetween(0, spawnW);
            particleY[i] = boundY + TextRenderer.randomBetween(0, boundH);
        }
    }

    public static void updateEffects(TileMap tileMap) {
        for (int i = 0; i < particleX.length; i++) {
            particleX[i] -= kind / 2;
            particleY[i] += kind;
            if (respawn && (particleX[i] < boundX || particleY[i] >= boundY + boundH)) {
                particleX[i] = spawnX + TextRenderer.randomBetween(0, spawnW);
                particleY[i] = spawnY + TextRenderer.randomBetween(0, spawnH);
            }
        }
    }

    public static void drawEffects(Graphics g) {
        int offX = 0;
        int offY = 0;
        if (worldSpace) {
            BattleScreen battle = BattleScreen.getInstance();
            g.setClip(battle.mapOffsetX, battle.mapOffsetY, map.viewWidth, map.viewHeight);
            offX = battle.mapOffsetX - map.viewX;
            offY = battle.mapOffsetY - map.viewY;
        } else {
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        }
        g.setColor(0xE0E8FF);
        for (int i = 0; i < particleX.length; i++) {
            int px = particleX[i];
            int py = particleY[i];
            if (Geometry.inRect(px, py, boundX, boundY, boundW, boundH)) {
                g.drawLine(offX + px, offY + py, offX + px + kind / 2, offY + py - kind);
            }
        }
    }
}
