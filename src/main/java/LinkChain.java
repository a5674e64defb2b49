/*
 * Gathers up to five buildings into a chain, starting from the target's next building, and pushes
 * one progress value to all of them. rebuildLinks scans BattleScreen's enemies and takes, for each
 * link, the last node within 128 of the previous link. advance rebuilds the chain and then spreads
 * the target's track progress, while paint draws a line between each pair of consecutive links.
 */
import javax.microedition.lcdui.Graphics;

public class LinkChain extends ChainBehavior {
   public Building[] links = new Building[5];

   public LinkChain(Building b) {
      super(b);
   }

   public void advance() {
      this.rebuildLinks();
      this.setLinkProgress(this.target.track.steps[this.target.index] / this.target.track.length);
   }

   public void rebuildLinks() {
      this.links[0] = this.target.next;
      int i = 0;
      for(int k = 1; k < this.links.length; ++k) this.links[k] = null;

      // i marks where the next scan starts, so each link comes from later in the enemies list than
      // the one before. E.g. if enemies 2 and 5 are both in range, the link is 5 and the next scan
      // starts at 6.
      for(int idx = 1; idx < this.links.length && this.links[idx - 1] != null; ++idx) {
         // Once the list is used up, the remaining links stay null.
         if(i >= BattleScreen.getInstance().enemies.size()) {
            return;
         }

         int j = i;

         // Every node in range of the previous link is visited; the last one found becomes this link.
         while(j < BattleScreen.getInstance().enemies.size()) {
            LevelNode b = (LevelNode)BattleScreen.getInstance().enemies.elementAt(j);
            // links[0] is skipped so the chain never returns to its first building; the 128 limit
            // is inclusive.
            if(b != this.links[0] && Geometry.distance(this.links[idx - 1].position.x, this.links[idx - 1].position.y, b.position.x, b.position.y) <= 128) {
               this.links[idx] = b;
               i = j + 1;
            }

            ++j;
         }
      }

   }

   public void syncPosition() {
      int progress = 0;
      if (this.target instanceof CharacterUnit) {
         progress = this.target.owner.track.steps[this.target.owner.index] / this.target.owner.track.length;
      } else if (this.target instanceof LevelNode) {
         progress = this.target.track.progress;
      }
      this.setLinkProgress(progress);
   }

   public void paint(Graphics g) {
      this.drawLink(g, this.target, this.target.next, 0);

      for(int i = 1; i < this.links.length; ++i) {
         this.drawLink(g, this.links[i - 1], this.links[i], i * 2);
      }
   }

   private void drawLink(Graphics g, Building a, Building b, int idx) {
      if(a != null && b != null) {
         // Screen point = map offset + world position - view origin.
         int ax = BattleScreen.getInstance().mapOffsetX + a.position.x - BattleScreen.getInstance().tileMap.viewX;
         int ay = BattleScreen.getInstance().mapOffsetY + a.position.y - BattleScreen.getInstance().tileMap.viewY;
         int bx = BattleScreen.getInstance().mapOffsetX + b.position.x - BattleScreen.getInstance().tileMap.viewX;
         int by = BattleScreen.getInstance().mapOffsetY + b.position.y - BattleScreen.getInstance().tileMap.viewY;
         System.out.println("chain painted");
         g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
         // The color value drops by 1118481 per idx unit. paint passes 0 for the first segment and
         // 2, 4, 6, 8 for the ones after it.
         g.setColor(16777215 - 1118481 * idx);
         g.drawLine(ax - 1, ay, bx - 1, by);
         g.drawLine(ax + 1, ay, bx + 1, by);
         g.drawLine(ax, ay - 1, bx, by - 1);
         g.drawLine(ax, ay + 1, bx, by + 1);
         g.setColor(16777215 - 1118481 * idx);
         g.drawLine(ax, ay, bx, by);
      }

   }

   public void setLinkProgress(int progress) {
      for(int i = 0; i < this.links.length; ++i) {
         Building b = this.links[i];
         if(b != null) {
            b.setProgress(progress, true, this.target);
         }
      }

   }
}
