/**
 * Template of one building, attacker or ammo type, read from the keys `<name>.<key>` of
 * /sprite.info. Per-level tables have 3 rows (levels 0..2) and are stored flattened row by row.
 */
public class LevelInfo {
    // width of growthTable, Settlement.populationTable and BattleScreen.totals
    public static int paramCount = 15;

    public String name;
    public String title;
    // category and index in GameCanvas.defenders (list index for attackers and ammos)
    public int cellX, cellY;
    public int type, subtype;
    // per level: {population capacity, max health, value}
    public int[][] levelStats;
    // per level: {wood, stone, workers}; row 0 builds, row l upgrades to level l
    public int[][] upgradeCosts;
    public int[][] growthTable;
    // per level: [2] = workers given back when that level is reached
    public int[][] stepTable;
    public long upgradeTime;
    public int[] maxRange, minRange;
    public int[] damageTable;
    private int[] baseDamage;
    public int attackInterval;
    public int range;
    public int cups;
    public int layer;
    public boolean drawWhenIdle;
    public int moveType;
    public int[] stageLimits;
    // [unit slot][owner direction 0..3] = {dx, dy}
    public int[][][] attachOffsets;
    public int[] levelValues;
    public int scale;
    public boolean isVisible, isBase;
    public int speed;
    public int actionDelay;
    // 0 none, 1 Attack, 2 LinkChain, 3 ChainFollower
    public int behavior;
    // index in GameCanvas.ammos of the units this type owns, -1 none
    public int ammo;
    public int ammoCount;
    // id of the effect in /buff.info its hits place on the target, -1 none
    public int buff;

    private AnimatedSprite spriteSheet;

    public LevelInfo(String name, int index, StringTable table) {
        this.name = name;
        cellX = index;
        String p = name + ".";
        title = table.get(p + "title");
        type = table.getInt(p + "type");
        subtype = table.getInt(p + "subtype");
        levelStats = rows(table.getIntArray(p + "levelStats"));
        upgradeCosts = rows(table.getIntArray(p + "upgradeCost"));
        growthTable = rows(table.getIntArray(p + "growth"));
        stepTable = rows(table.getIntArray(p + "step"));
        upgradeTime = table.getInt(p + "upgradeTime");
        maxRange = table.getIntArray(p + "maxRange");
        minRange = table.getIntArray(p + "minRange");
        baseDamage = table.getIntArray(p + "damage");
        damageTable = new int[baseDamage.length];
        reset();
        attackInterval = table.getInt(p + "attackInterval");
        range = table.getInt(p + "range");
        cups = table.getInt(p + "cups");
        layer = table.getInt(p + "layer");
        drawWhenIdle = table.getInt(p + "drawWhenIdle") == 1;
        moveType = table.getInt(p + "moveType");
        stageLimits = table.getIntArray(p + "stageLimits");
        levelValues = table.getIntArray(p + "levelValues");
        scale = table.getInt(p + "scale");
        isVisible = table.getInt(p + "visible") == 1;
        isBase = table.getInt(p + "base") == 1;
        speed = table.getInt(p + "speed");
        actionDelay = table.getInt(p + "actionDelay");
        behavior = table.getInt(p + "behavior");
        ammo = table.getInt(p + "ammo");
        ammoCount = table.getInt(p + "ammoCount");
        buff = table.getInt(p + "buff");
        int[] offsets = table.getIntArray(p + "attachOffsets");
        attachOffsets = new int[ammoCount > 1 ? ammoCount : 1][4][2];
        for (int i = 0; i < offsets.length && i < attachOffsets.length * 8; i++) {
            attachOffsets[i / 8][i % 8 / 2][i % 2] = offsets[i];
        }
    }

    private static int[][] rows(int[] values) {
        int cols = (values.length + 2) / 3;
        int[][] table = new int[3][cols];
        for (int i = 0; i < values.length; i++) {
            table[i / cols][i % cols] = values[i];
        }
        return table;
    }

    // The shared frames of this type, loaded from /<name>.sprite and /<name>.png on first use.
    public AnimatedSprite getSpriteSheet() {
        if (spriteSheet == null) {
            spriteSheet = new AnimatedSprite("/" + name + ".sprite", "/" + name + ".png", false);
        }
        return spriteSheet;
    }

    // Drops the sprite sheet after a battle; the next getSpriteSheet() loads it again.
    public void update() {
        if (spriteSheet != null) {
            spriteSheet.dispose();
            spriteSheet = null;
        }
    }

    // Back to the damage read from the table.
    public void reset() {
        for (int l = 0; l < damageTable.length; l++) {
            damageTable[l] = baseDamage[l];
        }
    }

    // Applies the battle-wide damage bonus in percent (task reward 7, BattleScreen.damageBonus).
    public void refreshStats() {
        for (int l = 0; l < damageTable.length; l++) {
            damageTable[l] = baseDamage[l] * (100 + BattleScreen.getInstance().damageBonus) / 100;
        }
    }
}
