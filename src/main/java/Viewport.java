/**
 * Plain holder for a rectangle's origin and size, with selected and visible flags.
 */
public final class Viewport
{
    public int originX = 0;
    public int originY = 0;
    public int height = 0;
    public int width = 0;
    public boolean selected = false;
    public boolean visible = false;
}
