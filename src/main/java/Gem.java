/** A gem on the lane strip, in the hand or falling onto the board. */
public class Gem {
    public int column;
    public int x;
    public int y;
    public int type;
    public byte frame;
    public int startTime;
    public int targetIndex;
    public boolean removed;
    public int multiplier;
    public boolean landed;
}
