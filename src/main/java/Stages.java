/**
 * Holds the game's stages in one shared static array.
 */
public final class Stages
{
  static Stage[] stageList;
}
