/**
 * Holds one animation frame's public fields: source rectangle, anchor, delay, flags, names, and
 * size, offset and hitbox arrays.
 */
public final class FrameData
{
  public int[] sizes;
  public int[] offsets;
  public int[] hitboxes;
  public int duration;
  public String imageName;
  public String sourceName;
  public int srcX;
  public int srcY;
  public int srcWidth;
  public int srcHeight;
  public int anchorX;
  public int anchorY;
  public int frameDelay;
  public int flags;
}
