/**
 * Which part of the story is being played; 0 is the first.
 */
public final class GameProgress {
    static int partIndex = 0;
}
