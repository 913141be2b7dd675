/**
 * Holds one shared, publicly writable item array, initially null.
 */
public final class ItemHolder {
  public static Item[] items = null;
}
