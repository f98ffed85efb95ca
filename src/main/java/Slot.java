/** A cell on the flood-fill stack: its value and board position. */
public class Slot {
    public int value;
    public int col;
    public int row;
}
