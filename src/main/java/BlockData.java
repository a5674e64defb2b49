public class BlockData {
    // ids[0] is the block id of the cell; further ids are overlay frames
    public int[] ids;
}
