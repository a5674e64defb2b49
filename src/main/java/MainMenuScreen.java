/*
 * Every call of the screen's life cycle (load, unload, paint, update and input) is passed on to
 * the nested Menu. Icons are loaded on each load, while the unit tables and the saved game load
 * only while the defenders are not yet loaded. The Menu lays out the labels and turns the selected
 * item into a screen switch, the about box or a quit request.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The main menu: New game, Continue, About and Exit on a menu panel. Its first load also loads the
 * icons, the unit tables and the saved game.
 */
public class MainMenuScreen extends Screen {
    private static MainMenuScreen instance;
    private Menu menu;

    /**
     * A single instance, kept between visits, so the same Menu object is reused.
     */
    public static MainMenuScreen getInstance() {
        if (instance == null) {
            instance = new MainMenuScreen();
        }
        return instance;
    }

    public void load(Vector args) {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.loadIcons();

        // This null check is the only guard, so the tables and the save are read once, on the
        // first visit.
        if (canvas.defenders == null) {
            canvas.loadSprites();
            canvas.loadGame();
        }

        // The menu is created once and opened again on every load.
        if (menu == null) {
            menu = new Menu();
        }
        menu.open();
    }

    public void unload() {
        menu.snapToFinal();
        menu.active = false;
        menu.unload();
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        // Fills the whole screen with the background before the menu draws on top of it.
        g.setColor(0x2B2A22);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        menu.paint(g);
    }

    public void update() {
        menu.update();
    }

    public void handleInput(InputState input) {
        menu.handleKey(input);
    }

    private static class Menu extends MenuScreen {
        private static final String[] labels = { "新游戏", "继续游戏", "关于", "退出" };

        Menu() {
            super(4);
        }

        public void paintLayer(Graphics g, int rearY) {
            Font font = GameCanvas.getInstance().font;
            // Centres the block of labels on rearY: with 4 items and a lineHeight of 20, top is
            // rearY - 40 and the rows start at -40, -20, 0 and 20.
            int top = rearY - GameConstants.lineHeight * itemCount / 2;

            for (int i = 0; i < itemCount; i++) {
                // Each label is centred horizontally on currentX plus its own offset from
                // GameConstants.menuOffsets.
                int x = currentX + GameConstants.menuOffsets[i] - font.stringWidth(labels[i]) / 2;
                TextRenderer.drawText(g, labels[i], font, GameConstants.lineHeight, x, top + i * GameConstants.lineHeight, selectedIndex == i ? 0xFFFFFF : 0x492C12);
            }
        }

        /**
         * Picks the selected item (left soft key).
         */
        public void onSelect() {
            // Items are picked only in state 0; a key pressed in any other state does nothing.
            if (state != 0) {
                return;
            }

            GameCanvas canvas = GameCanvas.getInstance();

            switch (selectedIndex) {
                case 0:
                    // A new game clears the progress, then opens ChooseLevelScreen with a single
                    // Integer 1 as its argument.
                    canvas.resetProgress();
                    Vector story = new Vector(1);
                    story.addElement(new Integer(1));
                    canvas.switchScreen(ChooseLevelScreen.getInstance(), story);
                    break;
                case 1:
                    canvas.switchScreen(LevelChooser.getInstance(), null);
                    break;
                case 2:
                    showAbout();
                    break;
                case 3:
                    // Only sets the flag; the menu itself is left as it is.
                    gameMIDlet.quitRequested = true;
                    break;
            }
        }

        /**
         * Fire picks the selected item too.
         */
        public void onConfirm() {
            // Goes through the same state-0 guard as the soft key.
            onSelect();
        }

        /**
         * The main menu stays open.
         */
        public void onClose() {
        }
    }
}
