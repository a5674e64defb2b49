import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * One screen of the game, run by GameCanvas. switchScreen hands the old and new screen to a
 * TransitionScreen, which calls unload on the old one, then load on the new one, makes it current
 * and calls start. Each frame the current screen gets handleInput, handleRelease, update and paint.
 */
public abstract class Screen {
    public boolean loaded;

    public abstract void load(Vector args);

    public void unload() {
    }

    public void start() {
    }

    public abstract void paint(Graphics g);

    public void update() {
    }

    public void handleInput(InputState input) {
    }

    public void handleRelease(InputState input) {
    }

    public void playMusic() {
    }

    public void stopMusic() {
    }

    public void onPause() {
        stopMusic();
    }

    public void onResume() {
        playMusic();
    }
}
