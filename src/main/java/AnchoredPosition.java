/**
 * Position of a sub-unit that never leaves its owner (a unit whose LevelInfo has moveType 0);
 * CharacterUnit keeps its current animation while it stands on one.
 */
public class AnchoredPosition extends Position {

    public AnchoredPosition(int x, int y) {
        super(x, y);
    }
}
