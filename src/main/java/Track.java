/**
 * Action progress of an entity: steps[index] / length is the progress (0..100) a ChainBehavior
 * passes on; progress holds the value another entity last set.
 */
public class Track {
    public int[] steps = {0};
    public int length = 1;
    public int progress;
}
