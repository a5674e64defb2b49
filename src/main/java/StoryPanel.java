import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Pages of a story with a picture above them. The pages are the comma-separated items of the table
 * key "story<id>", the picture is /story<id>.png. A page turns on a key or after pageMillis;
 * turning past the last page sets finished.
 */
public class StoryPanel {
    public boolean finished;

    private int storyId;
    private int pageMillis;
    private StringTable table;
    private boolean showPicture;
    private String[] pages;
    private int page;
    private long pageStart;
    private CachedImage picture;
    private int backColor;
    private int textColor;

    public StoryPanel(int storyId, int pageMillis, StringTable table, boolean showPicture, boolean autoLayout) {
        this.storyId = storyId;
        this.pageMillis = pageMillis;
        this.table = table;
        this.showPicture = showPicture;

        if (autoLayout) {
            layout();
        }
    }

    public void setColors(int back, int text) {
        backColor = back;
        textColor = text;
    }

    /**
     * Reads the pages and the picture and goes back to the first page.
     */
    public void layout() {
        pages = table.getStringArray("story" + storyId);

        if (showPicture && picture == null) {
            picture = CachedImage.load("/story" + storyId + ".png", false);
        }

        page = 0;
        pageStart = System.currentTimeMillis();
        finished = false;
    }

    public void handleInput(InputState input, int keyA, int keyB) {
        if (input.isPressed(keyA) || input.isPressed(keyB)) {
            nextPage();
        }
    }

    public void update() {
        if (System.currentTimeMillis() - pageStart >= pageMillis) {
            nextPage();
        }
    }

    private void nextPage() {
        if (page < pages.length - 1) {
            page++;
            pageStart = System.currentTimeMillis();
        } else {
            finished = true;
        }
    }

    public void paintBackground(Graphics g, int width, int height) {
        g.setClip(0, 0, width, height);
        g.setColor(backColor);
        g.fillRect(0, 0, width, height);
    }

    public void paintPicture(Graphics g, int width, int height, int centerX, int top) {
        if (picture != null) {
            picture.draw(g, centerX, top, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The page wraps to width - 2 * margin and its last line ends bottom pixels above the screen
     * edge.
     */
    public void paintText(Graphics g, int width, int height, Font font, int lineHeight, int margin, int bottom) {
        char[] text = pages[page].toCharArray();
        int y = height - bottom - TextRenderer.countLines(text, font, 0, width - 2 * margin) * lineHeight;
        TextRenderer.drawText(g, text, font, lineHeight, 0, width - 2 * margin, margin, y, 0, 0, 0, width, height, textColor, true, false, 0);
    }

    public void release() {
        picture = CachedImage.release(picture);
        pages = null;
    }
}
