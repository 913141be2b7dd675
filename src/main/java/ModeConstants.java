/**
 * Holds two publicly writable integer values, 0 and 1, for modes.
 */
public final class ModeConstants {
  public static int modeFirst = 0;

  public static int modeSecond = 1;
}
