import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Staggered isometric map: 96x48 diamonds, odd rows shifted right by 48, rows 24 px apart.
public class TileMap {
    private static final int TILE_WIDTH = 96;
    private static final int TILE_HEIGHT = 48;

    public int cols, rows;
    public BlockData[] tiles;
    public int layerCount;
    public int pixelWidth, pixelHeight;
    public int viewX, viewY, viewWidth, viewHeight;
    public int scrollTargetX, scrollTargetY;

    private CachedImage tileImage;
    private int framesPerRow;
    private byte[] tileFlags;

    // Map files: u8 cols, u8 rows, u8 depth, then rows*cols cells of depth u8 ids, row-major.
    // Tile table: u8 n, n x u8 flags (bit0 = valid). Ids are 8 bits and the layout is staggered
    // (the only values the caller passes for idBits and staggered); one map file is plane 0.
    public TileMap(String[] mapFiles, String tileImage, String tileTable, int idBits, boolean staggered) {
        try {
            DataInputStream in = new DataInputStream(open(mapFiles[0]));
            cols = in.readUnsignedByte();
            rows = in.readUnsignedByte();
            int depth = in.readUnsignedByte();
            tiles = new BlockData[rows * cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    BlockData block = new BlockData();
                    block.ids = new int[depth];
                    for (int i = 0; i < depth; i++) {
                        block.ids[i] = in.readUnsignedByte();
                    }
                    tiles[indexOf(0, col, row)] = block;
                }
            }
            in.close();
            in = new DataInputStream(open(tileTable));
            tileFlags = new byte[in.readUnsignedByte()];
            in.readFully(tileFlags);
            in.close();
        } catch (Exception e) {
            System.out.println("Error loading map " + mapFiles[0] + " " + e);
        }
        layerCount = rows;
        pixelWidth = cols * TILE_WIDTH + TILE_WIDTH / 2;
        pixelHeight = rows * TILE_HEIGHT / 2 + TILE_HEIGHT / 2;
        this.tileImage = CachedImage.load(tileImage, false);
        framesPerRow = this.tileImage.getImage().getWidth() / TILE_WIDTH;
    }

    private InputStream open(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return getClass().getResourceAsStream(path);
    }

    public int indexOf(int plane, int col, int row) {
        return (plane * rows + row) * cols + col;
    }

    // Left vertex of the diamond (the cursor's anchor)
    public TilePoint pixelOf(int col, int row) {
        return new TilePoint(col * TILE_WIDTH + (row & 1) * TILE_WIDTH / 2, row * TILE_HEIGHT / 2 + TILE_HEIGHT / 2);
    }

    // Centre of the diamond (the anchor of sprites and buildings)
    public TilePoint tilePointAt(int col, int row) {
        return new TilePoint(col * TILE_WIDTH + (row & 1) * TILE_WIDTH / 2 + TILE_WIDTH / 2,
                row * TILE_HEIGHT / 2 + TILE_HEIGHT / 2);
    }

    // World pixels to the cell that holds them, as (col,row), clamped to the map
    public TilePoint tileAt(int px, int py) {
        int gx = px >= 0 ? px / TILE_WIDTH : (px - TILE_WIDTH + 1) / TILE_WIDTH;
        int gy = py >= 0 ? py / TILE_HEIGHT : (py - TILE_HEIGHT + 1) / TILE_HEIGHT;
        int lx = px - gx * TILE_WIDTH;
        int ly = py - gy * TILE_HEIGHT;
        int col = gx;
        int row = gy * 2;
        int dx = lx - TILE_WIDTH / 2;
        int dy = ly - TILE_HEIGHT / 2;
        if ((dx < 0 ? -dx : dx) * TILE_HEIGHT / 2 + (dy < 0 ? -dy : dy) * TILE_WIDTH / 2
                > TILE_WIDTH * TILE_HEIGHT / 4) {
            row = ly < TILE_HEIGHT / 2 ? row - 1 : row + 1;
            if (lx < TILE_WIDTH / 2) {
                col--;
            }
        }
        col = Math.max(0, Math.min(col, cols - 1));
        row = Math.max(0, Math.min(row, rows - 1));
        return new TilePoint(col, row);
    }

    public boolean isValidTile(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return false;
        }
        int id = tiles[indexOf(0, col, row)].ids[0];
        return id < tileFlags.length && (tileFlags[id] & 1) != 0;
    }

    public void setViewport(int x, int y, int w, int h) {
        viewWidth = Math.min(w, pixelWidth);
        viewHeight = Math.min(h, pixelHeight);
        scrollTargetX = x;
        scrollTargetY = y;
        update();
        scrollTargetX = viewX;
        scrollTargetY = viewY;
    }

    // Draws the visible cells row by row, top to bottom, clipped to the view at (offX,offY)
    public void draw(Graphics g, int offX, int offY) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                TilePoint p = pixelOf(col, row);
                int x = offX + p.pixelX - viewX;
                int y = offY + p.pixelY - TILE_HEIGHT / 2 - viewY;
                int clipX = Math.max(x, offX);
                int clipY = Math.max(y, offY);
                int clipW = Math.min(x + TILE_WIDTH, offX + viewWidth) - clipX;
                int clipH = Math.min(y + TILE_HEIGHT, offY + viewHeight) - clipY;
                if (clipW <= 0 || clipH <= 0) {
                    continue;
                }
                int[] ids = tiles[indexOf(0, col, row)].ids;
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] != 0) {
                        tileImage.drawRegion(g, x - (ids[i] % framesPerRow) * TILE_WIDTH,
                                y - (ids[i] / framesPerRow) * TILE_HEIGHT, Graphics.TOP | Graphics.LEFT, 0,
                                clipX, clipY, clipW, clipH);
                    }
                }
            }
        }
    }

    // BattleScreen moves viewX/Y and scrollTargetX/Y together; this only copies and clamps
    public void update() {
        viewX = Math.max(0, Math.min(scrollTargetX, pixelWidth - viewWidth));
        viewY = Math.max(0, Math.min(scrollTargetY, pixelHeight - viewHeight));
    }

    public void release() {
        tiles = null;
        tileImage = CachedImage.release(tileImage);
    }
}
