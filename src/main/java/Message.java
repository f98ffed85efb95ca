/** A floating text or glyph message. */
public class Message {
    public String text;
    public boolean isGlyph;
    public int color;
    public int x;
    public int y;
    public int startTime;
    public int startY;
    public int speed;
    public int blinkPeriod;
    public int outlineColor;
}
