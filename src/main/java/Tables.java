/**
 * Shares a static array of FrameData records across the game.
 */
public final class Tables
{
  public static FrameData[] allFrameData;
}
