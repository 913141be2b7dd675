/**
 * Named integer setting with an on or off flag.
 */
public final class Setting {
    public String name;
    public int value;
    public boolean enabled;
}
