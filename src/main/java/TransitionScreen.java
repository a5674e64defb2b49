import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Stands between two screens: a frame after it becomes current it unloads the old screen, a frame
 * later it loads the new one, makes it current and starts it. It never updates either screen.
 */
public class TransitionScreen extends Screen {
    private Screen from;
    private Screen to;
    private Vector init;
    private int frame;

    public static TransitionScreen create() {
        return new TransitionScreen();
    }

    public void load(Vector args) {
        frame = 0;
    }

    public void start(Screen from, Screen to, Vector init) {
        this.from = from;
        this.to = to;
        this.init = init;
    }

    public void update() {
        frame++;
        if (frame == 2) {
            from.unload();
            Cleanup.collect();
        } else if (frame == 3) {
            to.load(init);
            GameCanvas.getInstance().currentScreen = to;
            to.start();
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
