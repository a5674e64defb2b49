/*
 * Lets the player browse worlds and levels and starts BattleScreen with the chosen pair, through
 * one lazily created screen object. load fetches images and sprites, may start a help passage,
 * shows any queued title banner and starts the music. After that, update, paint and handleInput
 * all branch on state. update eases scrollX so the selected world's page slides into view; unload
 * stops the music and releases the per-load images, while the sprites and level counts stay
 * cached.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LevelChooser extends Screen {
   private static LevelChooser instance;
   private CachedImage background;
   private CachedImage selectedMarker;
   private CachedImage unselectedMarker;
   public MidiPlayer music;
   private int worldIndex;
   private int levelIndex;
   /**
    * States: 0 browsing, 2 help text, 3 SystemMenu open, 4 banner sliding in, 5 banner waiting for
    * the confirm key, 6 banner sliding out, 7 overlay. The field is public so SystemMenu.onClose
    * can set it back to 0.
    */
   public int state;
   private AnimatedSprite triUpSprite;
   private AnimatedSprite triDownSprite;
   private AnimatedSprite triLeftSprite;
   private AnimatedSprite triRightSprite;
   private Vector pendingLevelNames = new Vector();
   private Vector pendingLevelIds = new Vector();
   private String levelTitle;
   private int levelId;
   private int titleX;
   private int titleY;
   private CachedImage[] titleImages;
   /**
    * Level count per world, from the levelSum entry. Its length bounds worldIndex, and each entry
    * bounds levelIndex for that world.
    */
   private int[] levelCounts;
   /**
    * Horizontal offset of the page strip: world w is drawn at scrollX + w * screenWidth, so
    * scrollX = -worldIndex * screenWidth puts the selected world at x 0.
    */
   private int scrollX;
   private static final String[] passDirections = new String[]{"passEast", "passWest"};

   private LevelChooser() {
   }

   public static LevelChooser getInstance() {
      if(instance == null) {
         instance = new LevelChooser();
      }

      return instance;
   }

   private void clearInput(InputState input) {
   }

   public void load(Vector args) {
      if(this.levelCounts == null) {
         this.levelCounts = GameCanvas.getInstance().systemInfo.getIntArray("levelSum");
      }

      this.state = 0;
      this.background = CachedImage.load("/bgChooseLevel0.png", false);
      this.selectedMarker = CachedImage.load("/levelSelected.png", false);
      this.unselectedMarker = CachedImage.load("/levelUnselected.png", false);
      this.titleImages = new CachedImage[3];

      for(int i = 0; i < 3; ++i) {
         this.titleImages[i] = CachedImage.load("/titleChooseLevel" + i + ".png", false);
      }

      // Sprites, like levelCounts, are built only when null and survive unload. The background,
      // markers and title images are reloaded on every load because unload releases them.
      if(this.triUpSprite == null) {
         this.triUpSprite = new AnimatedSprite("/triUp.sprite", "/triUp.png", false);
      }

      if(this.triDownSprite == null) {
         this.triDownSprite = new AnimatedSprite("/triDown.sprite", "/triDown.png", false);
      }

      CachedImage horizon = CachedImage.load("/triHorizon.png", false);
      if(this.triLeftSprite == null) {
         this.triLeftSprite = new AnimatedSprite("/triLeft.sprite", horizon, false);
      }

      if(this.triRightSprite == null) {
         this.triRightSprite = new AnimatedSprite("/triRight.sprite", horizon, false);
      }

      this.loaded = true;
      Cursor.getInstance().snapToHome();
      // Non-null args start a help passage chosen by the byte value of the first element. State 2
      // then routes input to HelpScreen until updateHelp sees that it has finished.
      if(args != null) {
         this.state = 2;
         HelpScreen.getInstance().start(((Integer)args.elementAt(0)).byteValue(), GameConstants.charWidth, GameConstants.lineHeight, GameConstants.screenWidth - 16, 53, true, true);
      }

      GameCanvas.getInstance().onStart();
      // Acts only in state 0, so if help was just started, a queued banner waits until updateHelp
      // returns to state 0.
      this.advanceLevelQueue();
      this.playMusic();
   }

   public AnimatedSprite getTriLeftSprite() {
      if(this.triLeftSprite == null) {
         CachedImage horizon = CachedImage.load("/triHorizon.png", false);
         this.triLeftSprite = new AnimatedSprite("/triLeft.sprite", horizon, false);
      }

      return this.triLeftSprite;
   }

   public AnimatedSprite getTriRightSprite() {
      if(this.triRightSprite == null) {
         CachedImage horizon = CachedImage.load("/triHorizon.png", false);
         this.triRightSprite = new AnimatedSprite("/triRight.sprite", horizon, false);
      }

      return this.triRightSprite;
   }

   /**
    * Called from load, from every update and at the end of a banner exit. removeElement drops the
    * first equal entry, which is the element just read, so duplicate titles are shown one at a
    * time.
    */
   private void advanceLevelQueue() {
      if(this.state == 0) {
         if(this.pendingLevelNames.size() > 0) {
            String name = (String)this.pendingLevelNames.firstElement();
            Integer id = (Integer)this.pendingLevelIds.firstElement();
            this.showLevelTitle(name, id.intValue());
            this.pendingLevelNames.removeElement(name);
            this.pendingLevelIds.removeElement(id);
         }

      }
   }

   /**
    * Starts the banner 60 px above the screen. titleX sits 105 px left of centre and the text is
    * drawn 52 px right of it; e.g. on a 240-wide screen titleX = 15 and the text starts at 67.
    */
   private void showLevelTitle(String title, int id) {
      this.state = 4;
      this.levelTitle = title;
      this.levelId = id;
      this.titleY = -60;
      this.titleX = GameConstants.screenWidth / 2 - 105;
   }

   /**
    * State 3 sends keys to SystemMenu and hides the right-key hint; SystemMenu.onClose sets the
    * state back to 0.
    */
   private void openLevel() {
      this.state = 3;
      SystemMenu.getInstance().open();
   }

   public void paint(Graphics g) {
      this.background.drawRegion(g, 0, 0, 0, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      switch(this.state) {
      case 0:
      case 3:
         this.paintLevels(g);
         break;
      case 2:
         this.paintLevels(g);
         this.paintHelp(g);
         break;
      case 4:
      case 5:
      case 6:
         this.paintLevels(g);
         this.paintTitle(g);
         break;
      case 7:
         this.paintOverlay(g);
         break;
      default:
         break;
      }

      // The menu and cursor come last in every state, so they sit above the page content.
      SystemMenu.getInstance().paint(g);
      Cursor.getInstance().paint(g);
   }

   private void paintOverlay(Graphics g) {
   }

   private void paintTitle(Graphics g) {
      g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      TextRenderer.drawText(g, this.levelTitle.toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, 150, this.titleX + 52, this.titleY + 9, 0, this.titleX + 52, this.titleY + 9, 152, 40, 16777215, true, false, 0);
      if(this.state == 5) {
         // The hint appears only in state 5, after the banner has stopped. It is centred by its
         // measured width, 62 px below titleY.
         String hint = "\u786e\u8ba4\u952e\u7ee7\u7eed";
         TextRenderer.drawText(g, hint.toCharArray(), GameCanvas.getInstance().font, GameConstants.lineHeight, 0, 150, GameConstants.screenWidth / 2 - GameCanvas.getInstance().font.stringWidth(hint) / 2, this.titleY + 42 + 20, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 16777215, true, true, 0);
      }

   }

   private void paintHelp(Graphics g) {
      if(this.state == 2) {
         g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
         HelpScreen.getInstance().paintPortrait(g, GameConstants.screenWidth, GameConstants.screenHeight - 53 - 16);
         g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
         GameCanvas.getInstance().uiDown.draw(g, GameConstants.screenWidth / 2, GameConstants.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
         // The 53 subtracted here matches the 53 passed to HelpScreen.start in load.
         HelpScreen.getInstance().paint(g, 12, GameConstants.screenHeight - 8 - 53, GameCanvas.getInstance().font, 3154184, false, 0);
         g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      }

   }

   /**
    * All three world pages are drawn every frame at offsets from scrollX, so changing worlds is
    * only a change of scrollX. Each page shows the slots for levelIndex - 1, levelIndex and
    * levelIndex + 1, with the same levelIndex on every page.
    */
   private void paintLevels(Graphics g) {
      this.triLeftSprite.draw(g, GameConstants.screenWidth / 2 - 96, 26);
      this.triRightSprite.draw(g, GameConstants.screenWidth / 2 + 96, 26);

      for(int world = 0; world < 3; ++world) {
         int pageX = this.scrollX + world * GameConstants.screenWidth;
         g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
         this.titleImages[world].draw(g, pageX + GameConstants.screenWidth / 2, 26, Graphics.VCENTER | Graphics.HCENTER);
         int slotY = 37;
         int gap = 4;
         // Each slot's height plus a 4 px gap moves slotY down. With three levels present, the
         // rows start at 37, 81 and 179, since an unselected slot takes 40 and the selected one
         // takes 94.
         slotY += this.paintLevelSlot(g, world, this.levelIndex - 1, pageX + GameConstants.screenWidth / 2, slotY, false) + gap;
         slotY += this.paintLevelSlot(g, world, this.levelIndex, pageX + GameConstants.screenWidth / 2, slotY, true) + gap;
         slotY += this.paintLevelSlot(g, world, this.levelIndex + 1, pageX + GameConstants.screenWidth / 2, slotY, false) + gap;
         this.triUpSprite.draw(g, pageX + GameConstants.screenWidth / 2, 83);
         this.triDownSprite.draw(g, pageX + GameConstants.screenWidth / 2, 173);
      }

      if(this.state != 3) {
         GameCanvas.getInstance().drawRightKey(g);
      }

   }

   // Draws one level slot and returns the height it takes up.
   private int paintLevelSlot(Graphics g, int world, int level, int x, int y, boolean selected) {
      // A level at or past the world's count takes no space and draws nothing. Otherwise the
      // selected slot takes 94 and an unselected one 40, even for index -1; that blank row above
      // level 0 keeps the selected slot in its place.
      if(level < this.levelCounts[world]) {
         if(selected) {
            if(level < 0) {
               return 94;
            }

            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            this.selectedMarker.draw(g, x, y, Graphics.TOP | Graphics.HCENTER);
            String[] nameParts = GameCanvas.getInstance().systemInfo.getStringArray("levelName");
            // The label is the first levelName part, then the 1-based level number, then the
            // second part; e.g. index 2 gives part0 + 3 + part1.
            String label = nameParts[0] + (level + 1) + nameParts[1];
            Font font = GameCanvas.getInstance().font;
            TextRenderer.drawText(g, label.toCharArray(), font, GameConstants.lineHeight, 0, 512, x - font.stringWidth(label) / 2, y + 19 - GameConstants.lineHeight / 2, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 4795410, true, false, 0);
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            g.setColor(4795410);
            g.drawLine(x - 82, y + 17 + GameConstants.lineHeight / 2, x + 82, y + 17 + GameConstants.lineHeight / 2);
            int score = GameCanvas.getInstance().bestScores[world][level];
            if(score > 0) {
               // The draw x moves 39 px left per score step while the trailing x + 67, y - 2, 39,
               // 44 arguments stay fixed. Score 1 draws at x + 67, score 3 at x - 11, and a score
               // of 0 draws nothing.
               GameCanvas.getInstance().cups.drawRegion(g, x + 67 - (score - 1) * 39, y - 2, 0, 0, x + 67, y - 2, 39, 44);
            }

            // The key is built per world and level, e.g. world 1 level 2 reads e1.l2.medal. The
            // loop below reads three entries from it and three from levelMedal.
            int[] medalTimes = GameCanvas.getInstance().systemInfo.getIntArray("e" + world + ".l" + level + ".medal");
            StringBuffer medalLine = new StringBuffer();
            String[] medalNames = GameCanvas.getInstance().systemInfo.getStringArray("levelMedal");
            int lineY = y + 17 + GameConstants.lineHeight / 2;

            for(int i = 0; i < 3; ++i) {
               medalLine = new StringBuffer();
               medalLine.append('[');
               medalLine.append(medalNames[i]);
               medalLine.append(']');
               medalLine.append(medalTimes[i]);
               medalLine.append(GameCanvas.getInstance().systemInfo.get("levelTime"));
               TextRenderer.drawText(g, medalLine.toString(), GameCanvas.getInstance().font, GameConstants.lineHeight, x - 82, lineY + i * (GameConstants.lineHeight - 3), 4795410);
            }

            return 94;
         } else {
            if(level >= 0) {
               boolean previousUnbeaten = false;
               // Level 0 never counts as following an unbeaten level. Otherwise a zero score on
               // the previous level draws the marker 40 px higher.
               if(level > 0 && GameCanvas.getInstance().bestScores[world][level - 1] == 0) {
                  previousUnbeaten = true;
               }

               this.unselectedMarker.drawRegion(g, x, y - (previousUnbeaten?40:0), Graphics.TOP | Graphics.HCENTER, 0, x - 103, y, 2 * 103, 40);
               String[] nameParts = GameCanvas.getInstance().systemInfo.getStringArray("levelName");
               String label = nameParts[0] + (level + 1) + nameParts[1];
               Font font = GameCanvas.getInstance().font;
               TextRenderer.drawText(g, label.toCharArray(), font, GameConstants.lineHeight, 0, 512, x - font.stringWidth(label) / 2, y + 20 - GameConstants.lineHeight / 2, 0, 0, 0, GameConstants.screenWidth, GameConstants.screenHeight, 4795410, true, false, 0);
               int score = GameCanvas.getInstance().bestScores[world][level];
               if(score > 0) {
                  GameCanvas.getInstance().cups.drawRegion(g, x + 67 - (score - 1) * 39, y - 2, 0, 0, x + 67, y - 2, 39, 44);
               }
            }

            return 40;
         }
      } else {
         return 0;
      }
   }

   public void update() {
      // The target is -worldIndex * screenWidth; e.g. world 2 on a 240-wide screen gives -480,
      // which places that world's page at x 0 in paintLevels.
      this.scrollX = TextRenderer.approach(this.scrollX, 0 - this.worldIndex * GameConstants.screenWidth, 3);
      this.advanceLevelQueue();
      this.triUpSprite.update();
      this.triDownSprite.update();
      this.triLeftSprite.update();
      this.triRightSprite.update();
      Cursor.getInstance().moveTowardTarget();
      SystemMenu.getInstance().update();
      this.updateHelp();
      this.updateTitle();
      if(this.state == 7) {
         this.updateOverlay();
      }

   }

   private void updateOverlay() {
   }

   /**
    * State 4 eases titleY toward mid-screen and switches to 5 on arrival. State 6 eases it to 30
    * px below the bottom, then returns to 0 and shows the next queued banner at once.
    */
   private void updateTitle() {
      switch(this.state) {
         case 4:
            int targetY = GameConstants.screenHeight / 2;
            this.titleY = TextRenderer.approach(this.titleY, targetY, 2);
            if(this.titleY == targetY) {
               this.state = 5;
               break;
            }
            break;
         case 6:
            int exitY = GameConstants.screenHeight + 30;
            this.titleY = TextRenderer.approach(this.titleY, exitY, 2);
            if(this.titleY == exitY) {
               this.state = 0;
               this.advanceLevelQueue();
               break;
            }
      }

   }

   private void updateHelp() {
      if(this.state == 2) {
         HelpScreen.getInstance().scroll();
         if(HelpScreen.getInstance().isFinished()) {
            this.state = 0;
         }
      }

   }

   public void handleInput(InputState input) {
      switch(this.state) {
      case 0:
         this.handleLevelInput(input);
         break;
      // States 1, 4 and 6 ignore keys, so a banner cannot be dismissed while it is moving.
      case 1:
      case 4:
      default:
         break;
      case 2:
         this.handleHelpInput(input);
         break;
      case 3:
         this.handleOptionsInput(input);
         break;
      case 5:
         if(input.isPressed(2)) {
            this.state = 6;
         }
         break;
      case 7:
         this.clearInput(input);
      }

   }

   private void handleHelpInput(InputState input) {
      HelpScreen.getInstance().onKey(input, 4, 2);
   }

   private void handleLevelInput(InputState input) {
      if(input.isPressed(5)) {
         if(this.worldIndex > 0) {
            --this.worldIndex;
            // On a world change, levelIndex is first clamped to the new world's last level, then
            // to the number of levels there with a score above 0. E.g. with 5 levels, 2 scored and
            // levelIndex 4, the index ends at 2.
            if(this.levelIndex > this.levelCounts[this.worldIndex] - 1) {
               this.levelIndex = this.levelCounts[this.worldIndex] - 1;
            }
            int cleared = 0;

            for(int i = 0; i < GameCanvas.getInstance().bestScores[this.worldIndex].length; ++i) {
               if(GameCanvas.getInstance().bestScores[this.worldIndex][i] > 0) {
                  ++cleared;
               }
            }

            if(this.levelIndex > cleared) {
               this.levelIndex = cleared;
            }
         }
      } else if(input.isPressed(6)) {
         if(this.worldIndex < this.levelCounts.length - 1) {
            ++this.worldIndex;
            if(this.levelIndex > this.levelCounts[this.worldIndex] - 1) {
               this.levelIndex = this.levelCounts[this.worldIndex] - 1;
            }
            int cleared = 0;

            for(int i = 0; i < GameCanvas.getInstance().bestScores[this.worldIndex].length; ++i) {
               if(GameCanvas.getInstance().bestScores[this.worldIndex][i] > 0) {
                  ++cleared;
               }
            }

            if(this.levelIndex > cleared) {
               this.levelIndex = cleared;
            }
         }
      } else if(input.isPressed(3)) {
         if(this.levelIndex > 0) {
            --this.levelIndex;
         }
      } else if(input.isPressed(4)) {
         // Moving on needs a next level in this world and a score above 0 on the current one.
         if(this.levelIndex + 1 < this.levelCounts[this.worldIndex] && GameCanvas.getInstance().bestScores[this.worldIndex][this.levelIndex] > 0) {
            ++this.levelIndex;
         }
      } else if(input.isPressed(2)) {
         // BattleScreen receives, in order, a Boolean true, the world index and the level index.
         Vector args = new Vector();
         args.addElement(new Boolean(true));
         args.addElement(new Integer(this.worldIndex));
         args.addElement(new Integer(this.levelIndex));
         GameCanvas.getInstance().switchScreen(BattleScreen.getInstance(), args);
      } else if(input.isPressed(1)) {
         this.openLevel();
      }

   }

   private void handleOptionsInput(InputState input) {
      SystemMenu.getInstance().handleKey(input);
   }

   public void handleRelease(InputState input) {
   }

   /**
    * The images loaded by load are released and titleImages is cleared, so the next load rebuilds
    * them. The sprites, levelCounts, queues and indexes persist.
    */
   public void unload() {
      this.stopMusic();
      this.background = CachedImage.release(this.background);
      this.selectedMarker = CachedImage.release(this.selectedMarker);
      this.unselectedMarker = CachedImage.release(this.unselectedMarker);

      for(int i = 0; i < 3; ++i) {
         this.titleImages[i] = CachedImage.release(this.titleImages[i]);
      }

      this.titleImages = null;
      Cleanup.collect();
      this.loaded = false;
   }

   public void load() {
   }

   public void playMusic() {
      // stopMusic drops the player, so the next playMusic creates a new one. It plays only when
      // sound is on.
      if(this.music == null) {
         this.music = new MidiPlayer("/chooseLevel.mid", "audio/midi", true, true);
      }

      if(GameCanvas.getInstance().soundOn) {
         this.music.play();
      }

      super.playMusic();
   }

   public void stopMusic() {
      if(this.music != null) {
         this.music.stop();
         this.music = null;
      }

      super.stopMusic();
   }
}
