/*
 * Pairs a frame index with a label and an icon image.
 */
import javax.microedition.lcdui.Image;

public final class ImageEntry {
    public short frameIndex;
    public String label;
    public Image icon;
}
