/**
 * Static layout and input values shared across screens. The final arrays hold fixed coordinate
 * pairs and offsets; the other ints start at 0, except fontSize, which starts at 12.
 */
public class GameConstants {
   public static int cameraX;
   public static int cameraY;
   public static int touchX;
   public static int touchY;
   public static int scrollOffset;
   public static int portraitY;
   public static int bannerOpenY;
   public static int fontSize = 12;
   public static int gridX;
   public static int gridY;
   public static final int[][] stagePositions = new int[][]{{182, 74}, {126, 125}, {186, 175}, {107, 202}};
   public static int charWidth;
   public static int lineHeight;
   public static final int[][] worldPositions = new int[][]{{182, 102}, {218, 20}, {77, 120}};
   public static final int[] rowOffsets = new int[] {53, 53, 53, 53, 53};
   /**
    * SystemMenu.paintLayer reads one entry per item, so this needs as many entries as the menu has
    * items.
    */
   public static final int[] menuOffsets = new int[] {53, 53, 53, 53};
   public static int screenWidth;
   public static int screenHeight;
}
