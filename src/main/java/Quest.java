import javax.microedition.lcdui.Graphics;

/**
 * A goal of a campaign level, {category, type, minLevel, count} from `e<E>.l<L>.quest<i>`: complete
 * while at least count finished buildings of that category and type (-1 = any) stand at level
 * minLevel or higher (0 = any level, else minLevel - 1 is the lowest level index).
 */
public class Quest {
    public int[] qs;

    public Quest(int[] qs) {
        this.qs = qs;
    }

    public boolean isComplete() {
        return BattleScreen.getInstance().findBuildings(qs[0], qs[1], qs[2], false).size() >= qs[3];
    }

    // One line: building name, lowest level, how many stand out of how many; green when complete.
    public void drawLine(Graphics g, int x, int y, boolean b) {
        int have = BattleScreen.getInstance().findBuildings(qs[0], qs[1], qs[2], false).size();
        String name = qs[0] < 0 || qs[1] < 0 ? "建筑" : GameCanvas.getInstance().defenders[qs[0]][qs[1]].title;
        String text = name + (qs[2] > 0 ? " " + qs[2] + "级" : "") + " " + (have < qs[3] ? have : qs[3]) + "/" + qs[3];
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        TextRenderer.drawText(g, text, GameCanvas.getInstance().font, GameConstants.lineHeight, x, y, have >= qs[3] ? 0x00FF00 : 0xFFFFFF);
    }
}
