/** A gem on the lane strip, in the hand or falling onto the board. */
public class Gem {
    public int column;
    public int x;
    public int y;
    public int type;
    public byte frame;
    public int startTime;
    public int startRow;
    public boolean removed;
    public int bounceStep;
    public boolean landed;
}
