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

   public void paintItems(Graphics g, int centerY) {
      int[] offsets = GameConstants.menuOffsets;
      this.loadBasementImage();

      for(int i = 0; i < this.itemCount; ++i) {
         g.setClip(this.originX + offsets[i] - 30, centerY - 15 * this.itemCount / 2 + i * 15, 61, 16);
         this.basementImage.draw(g, this.originX + offsets[i] - 30 - (this.selectedIndex == i?61:0), centerY - 15 * this.itemCount / 2 + i * 15 - i * 16, 0);
      }

   }

   public void confirmSelection() {
      switch(this.stage) {
      case 0:
         switch(this.selectedIndex) {
         case 0:
            GameCanvas.getInstance().saveGame();
            this.showConfirm(GameCanvas.getInstance().systemInfo.get("sys.save"), true, false);
            break;
         case 1:
            this.enterSubmenu();
            break;
         case 2:
            this.stage = 3;
            break;
         case 3:
            this.showConfirm(GameCanvas.getInstance().systemInfo.get("sys.quitToMenu"), true, true);
         }
         break;
      default:
         break;
      }
   }

   public void goBack() {
      if(this.stage == 1) {
         switch(this.selectedIndex) {
         case 0:
            this.stage = 0;
            break;
         case 3:
            GameCanvas.getInstance().saveGame();
            this.returnToGame();
            this.resetMenu();
            this.confirming = false;
            GameCanvas.getInstance().switchScreen(MainMenuScreen.getInstance(), null);
         }
      }

   }

   public void returnToGame() {
      getInstance().hide();
      LevelChooser.getInstance().state = 0;
   }

   public void unload() {
      super.unload();
      this.basementImage = CachedImage.release(this.basementImage);
   }
}
