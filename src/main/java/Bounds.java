/**
 * Holds a rectangle's four edges plus its width and height.
 */
public final class Bounds {
    int left;
    int top;
    int right;
    int bottom;
    int width;
    int height;
}
