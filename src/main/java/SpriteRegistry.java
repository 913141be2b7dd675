/**
 * Holds one static Setting array; nothing in this class assigns it.
 */
public final class SpriteRegistry {
    public static Setting[] tasks;
}
