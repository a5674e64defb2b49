import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One background tune. stop() also closes the device player (phones allow one at a time);
 * a later play() opens it again. Every failure is printed and leaves the game silent.
 */
public class MidiPlayer {
    private String resource;
    private String contentType;
    private boolean loop;
    private Player player;

    public MidiPlayer(String resource, String contentType, boolean prefetch, boolean loop) {
        this.resource = resource;
        this.contentType = contentType;
        this.loop = loop;
        if (prefetch) {
            open();
        }
    }

    private void open() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), contentType);
            player.realize();
            player.prefetch();
            player.setLoopCount(loop ? -1 : 1);
        } catch (Exception e) {
            System.out.println("MidiPlayer " + resource + ": " + e);
            player = null;
        }
    }

    public void play() {
        if (player == null) {
            open();
        }
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
                System.out.println("MidiPlayer " + resource + ": " + e);
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                System.out.println("MidiPlayer " + resource + ": " + e);
            }
            player.close();
            player = null;
        }
    }
}
