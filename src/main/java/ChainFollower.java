/**
 * Pushes the target's progress onto its next building: advance sends the track step divided by the
 * track length, but only when next exists and has health above 0. syncPosition takes the owner's
 * track for a CharacterUnit, track.progress for a LevelNode, and otherwise 0.
 */
public class ChainFollower extends ChainBehavior {
   public ChainFollower(Building b) {
      super(b);
   }

   public void advance() {
      if(this.target.next != null && this.target.next.health > 0) {
         this.target.next.setProgress(this.target.track.steps[this.target.index] / this.target.track.length, false, this.target);
      }
   }

   public void syncPosition() {
      int progress = 0;
      if (this.target instanceof CharacterUnit) {
         progress = this.target.owner.track.steps[this.target.owner.index] / this.target.owner.track.length;
      } else if (this.target instanceof LevelNode) {
         progress = this.target.track.progress;
      }
      this.target.next.setProgress(progress, false, this.target);

   }
}
