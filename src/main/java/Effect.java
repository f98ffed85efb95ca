/** A sparkle drawn on the panels. */
public class Effect {
    public int x;
    public int y;
    public int stage;
}
