public final class FrameData
{
  /**
   * Plain data holder; every field starts as null or 0.
   */
  public int[] sizes;
  public int[] offsets;
  public int[] hitboxes;
  public int duration;
  public String imageName;
  public String sourceName;
}
