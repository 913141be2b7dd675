/**
 * Holds one shared static array of character menu entries.
 */
public final class TileSet {
    static MenuEntry[] characters;
}
