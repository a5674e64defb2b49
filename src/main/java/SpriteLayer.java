import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteLayer {
	 // Maps a block id to the file name of its sprite resources...
	 public static Hashtable blockFileNames = null;
	 // Block ids whose sprites go in the special list...
	 public int specialBlockIds[] = { 2, 3 };
	 public Vector normalSprites, specialSprites;
	 private void loadBlockFileNames() {
	     if (blockFileNames == null) {
	    	 int blockIDs[] = GameCanvas.getInstance().systemInfo.getIntArray("sp2.blockIDs");
	    	 String fileNames[] = GameCanvas.getInstance().systemInfo.getStringArray("sp2.fileNames");
	         blockFileNames = new Hashtable(blockIDs.length);
	         for (int i = 0; i < blockIDs.length; i++)
	             blockFileNames.put(new Integer(blockIDs[i]), fileNames[i]);
	     }
	 }
	 
	 public SpriteLayer() { // Collects all blocks that have sprites...
	     loadBlockFileNames();
	     normalSprites = new Vector();
	     specialSprites = new Vector();
	     for (int y = 0; y < BattleScreen.getInstance().tileMap.rows; y++)
	         for (int x = 0; x < BattleScreen.getInstance().tileMap.cols; x++) {
	             BlockData block = BattleScreen.getInstance().tileMap.tiles[BattleScreen.getInstance().tileMap.indexOf
	                     (0, x, y)];
	             if (blockFileNames.containsKey(new Integer(block.ids[0])))
	                 
	                 { 
	                 // Decide if sprite is special or normal...
	                 boolean bSpecial = false;
	                 for (int i = 0; i < specialBlockIds.length; i++)
	                     if (block.ids[0] == specialBlockIds[i]) { bSpecial = true; break; }
	                 if (bSpecial) addSpecialSprite(block.ids[0], x, y);
	                 else addNormalSprite(block.ids[0], x, y);
	             }
	         }
	 }
	 private void addNormalSprite(int id, int col, int row) {
	     normalSprites.addElement(new SpriteEntry(id, col, row));
	 }
	 private void addSpecialSprite(int id, int col, int row) {
	     specialSprites.addElement(new SpriteEntry(id, col, row));
	 }
	 //--------------------------------------------------------------------------
	 // Private type--these entries make up normal or special sprites...
	 //--------------------------------------------------------------------------
	 final class SpriteEntry {
	     SpriteEntry(int spriteID, int col, int row) {
	         tileCol = col;
	         tileRow = row;
	         this.spriteId = spriteID;
	         image = CachedImage.load(blockFileNames.get(new Integer(spriteID)) + ".png", false);
	         sprite = new AnimatedSprite("/" + blockFileNames.get(new Integer(spriteID)) + 
	                                                       ".sprite", image, false);
	         // Calculate and store sprite's world position
	         TilePoint pos = BattleScreen.getInstance().tileMap.tilePointAt(col, row);
	         worldX = pos.pixelX;
	         worldY = pos.pixelY;
	     }
	     //----------------------------------------------------------------------
	     // Fields and methods...
	     //----------------------------------------------------------------------
	     public AnimatedSprite sprite; // owns an instance of a cached image
	     public CachedImage image;
	     public int spriteId;
	     // The tile position...
	     public int tileCol, tileRow;
	     // The sprite's position in world coordinates...
	     public int worldX, worldY;
//---------------------------------------------------------
// Drawing code for the sprite entry object; draws only if the sprite is to be
// rendered in the current layer and it is within a slightly expanded viewport rectangle.
public void draw(Graphics g, int layer) {
    int px = BattleScreen.getInstance().tileMap.viewX;
    int py = BattleScreen.getInstance().tileMap.viewY;
    int pw = BattleScreen.getInstance().tileMap.viewWidth;
    int ph = BattleScreen.getInstance().tileMap.viewHeight;
    if (layer == tileRow)
        if (Geometry.inRect(worldX, worldY, px - 48, py - 16, pw + 96, ph + 48)) {
            sprite.draw(g, BattleScreen.getInstance().mapOffsetX + worldX - px, 
                    BattleScreen.getInstance().mapOffsetY + worldY - py);
        }
}
}
     //--------------------------------------------------------------------------
    
public void renderSprites(Graphics g, int layer) {
g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
for (int i = 0; i < normalSprites.size(); i++) ((SpriteEntry)normalSprites.elementAt(i)).draw(g, layer);
}



public void renderSpecialSprites(Graphics g, int layer) 
{
    g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
    for (int i = 0; i < specialSprites.size(); i++) 
        {
            SpriteEntry sprite = (SpriteEntry)specialSprites.elementAt(i);

            // Draw only in the sprite's own row...
            boolean bDrawn = (layer == sprite.tileRow);
            if (bDrawn)
                {
                    // Skip the sprite while the building on its tile is in a
                    // non-zero state...
                    Settlement building = BattleScreen.getInstance().buildingAtTile(sprite.tileCol, sprite.tileRow);
                    if ( building != null && building.state != 0)
                        bDrawn = false;
                }
            if (bDrawn) sprite.draw(g, layer);
        }
}


}
