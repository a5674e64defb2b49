/*
 * Holds seven integer stats for one saved record and writes or reads them as consecutive ints, in
 * field order, inside the canvas save data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RecordEntry {
    public int stat1;
    public int stat2;
    public int stat3;
    public int stat4;
    public int stat5;
    public int stat6;
    public int stat7;
    private final GameCanvas outer;

    public RecordEntry(GameCanvas outer) {
        this.outer = outer;
    }

    /**
     * The order here must match readFrom, since each entry takes exactly seven ints in the saved
     * stream.
     */
    public void writeTo(DataOutputStream out) throws Exception {
        out.writeInt(stat1);
        out.writeInt(stat2);
        out.writeInt(stat3);
        out.writeInt(stat4);
        out.writeInt(stat5);
        out.writeInt(stat6);
        out.writeInt(stat7);
    }

    public void readFrom(DataInputStream in) throws Exception {
        stat1 = in.readInt();
        stat2 = in.readInt();
        stat3 = in.readInt();
        stat4 = in.readInt();
        stat5 = in.readInt();
        stat6 = in.readInt();
        stat7 = in.readInt();
    }
}
