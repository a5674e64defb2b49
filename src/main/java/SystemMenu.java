/*
 * A four-item option menu built on MenuScreen, drawn from one image, that acts on the chosen row.
 * In state 0 a pick saves and shows a message, opens help, moves to state 3, or asks to quit. In
 * state 1, onConfirm either returns to state 0 or saves and leaves for MainMenuScreen, and closing
 * the menu resets LevelChooser to browsing.
 */
import javax.microedition.lcdui.Graphics;

public class SystemMenu extends MenuScreen {
   private static SystemMenu instance;
   private CachedImage basementImage;

   private SystemMenu() {
      super(4);
      this.loadBasementImage();
   }

   private void loadBasementImage() {
      if(this.basementImage == null) {
         this.basementImage = CachedImage.load("/systemOptionBasement.png", false);
      }

   }

   public static MenuScreen getInstance() {
      if(instance == null) {
         instance = new SystemMenu();
      }

      return instance;
   }

   public void paintLayer(Graphics g, int centerY) {
      int[] offsets = GameConstants.menuOffsets;
      this.loadBasementImage();

      for(int i = 0; i < this.itemCount; ++i) {
         // Rows are 15 px apart around centerY; e.g. 4 items at centerY 100 start at 70, 85, 100
         // and 115, each clipped to 61 by 16.
         g.setClip(this.currentX + offsets[i] - 30, centerY - 15 * this.itemCount / 2 + i * 15, 61, 16);
         // The image moves 16 px up per row and 61 px left for the selected row, which changes the
         // part that falls inside the clip.
         this.basementImage.draw(g, this.currentX + offsets[i] - 30 - (this.selectedIndex == i?61:0), centerY - 15 * this.itemCount / 2 + i * 15 - i * 16, 0);
      }

   }

   public void onSelect() {
      switch(this.state) {
      case 0:
         switch(this.selectedIndex) {
         case 0:
            GameCanvas.getInstance().saveGame();
            this.showMessage(GameCanvas.getInstance().systemInfo.get("sys.save"), true, false);
            break;
         case 1:
            this.showHelp();
            break;
         case 2:
            this.state = 3;
            break;
         case 3:
            this.showMessage(GameCanvas.getInstance().systemInfo.get("sys.quitToMenu"), true, true);
         }
         break;
      default:
         break;
      }
   }

   public void onConfirm() {
      if(this.state == 1) {
         switch(this.selectedIndex) {
         case 0:
            this.state = 0;
            break;
         case 3:
            GameCanvas.getInstance().saveGame();
            this.onClose();
            this.snapToFinal();
            this.active = false;
            GameCanvas.getInstance().switchScreen(MainMenuScreen.getInstance(), null);
         }
      }

   }

   public void onClose() {
      retarget();
      LevelChooser.getInstance().state = 0;
   }

   public void unload() {
      super.unload();
      this.basementImage = CachedImage.release(this.basementImage);
   }
}
