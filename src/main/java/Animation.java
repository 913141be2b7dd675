import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames read from a text .ani resource. The first line names the image. A line starting with '#'
 * opens the next sequence; every other line is one frame of the open sequence, as comma-separated
 * numbers: the image region (x, y, width, height), the draw offset (x, y), the body box (x, y,
 * width, height) and, optionally, the attack box (x, y, width, height). Offsets and boxes are
 * relative to the sprite's position.
 */
public final class Animation {
    Image image;
    /** sequences[sequence][frame] holds the frame's 10 or 14 numbers. */
    int[][][] sequences = new int[0][][];

    public Animation(String path) {
        String text = GameView.canvas.readTextResource(path);
        Vector sequenceList = new Vector();
        Vector frames = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf("\n", start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("#")) {
                frames = new Vector();
                sequenceList.addElement(frames);
            } else if (frames == null) {
                this.image = DrawUtil.loadImage(null, line);
            } else {
                frames.addElement(parseNumbers(line));
            }
        }
        this.sequences = new int[sequenceList.size()][][];
        for (int i = 0; i < this.sequences.length; ++i) {
            Vector list = (Vector) sequenceList.elementAt(i);
            this.sequences[i] = new int[list.size()][];
            list.copyInto(this.sequences[i]);
        }
    }

    private static int[] parseNumbers(String line) {
        Vector values = new Vector();
        int start = 0;
        while (start <= line.length()) {
            int end = line.indexOf(",", start);
            if (end == -1) {
                end = line.length();
            }
            values.addElement(line.substring(start, end).trim());
            start = end + 1;
        }
        int[] numbers = new int[values.size()];
        for (int i = 0; i < numbers.length; ++i) {
            numbers[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return numbers;
    }

    /**
     * The frame's numbers; a frame index past the end gives the last frame. Null when the
     * animation or the sequence has none.
     */
    private static int[] frame(Animation animation, int sequence, int frame) {
        if (animation == null || sequence < 0 || sequence >= animation.sequences.length || animation.sequences[sequence].length == 0) {
            return null;
        }
        int[][] frames = animation.sequences[sequence];
        return frames[Math.max(0, Math.min(frame, frames.length - 1))];
    }

    public static int frameCount(Animation animation, int sequence) {
        if (animation == null || sequence < 0 || sequence >= animation.sequences.length) {
            return 0;
        }
        return animation.sequences[sequence].length;
    }

    /**
     * A fresh body box, so the caller may move it. A missing frame gives an empty box.
     */
    public static Rect frameRect(Animation animation, int sequence, int frame) {
        int[] numbers = frame(animation, sequence, frame);
        if (numbers == null) {
            return new Rect(0, 0, 0, 0);
        }
        return new Rect(numbers[6], numbers[7], numbers[8], numbers[9]);
    }

    /**
     * A fresh attack box, or null where the frame has none.
     */
    public static Rect frameHitbox(Animation animation, int sequence, int frame) {
        int[] numbers = frame(animation, sequence, frame);
        if (numbers == null || numbers.length < 14) {
            return null;
        }
        return new Rect(numbers[10], numbers[11], numbers[12], numbers[13]);
    }

    /**
     * Width and height of the frame's image region.
     */
    public static int[] frameSize(Animation animation, int sequence, int frame) {
        int[] numbers = frame(animation, sequence, frame);
        if (numbers == null) {
            return new int[]{0, 0};
        }
        return new int[]{numbers[2], numbers[3]};
    }

    /**
     * A mirrored frame uses transform 2 (TRANS_MIRROR); otherwise 0 (TRANS_NONE).
     */
    public static void draw(Animation animation, Graphics g, int x, int y, int sequence, int frame, boolean mirrored) {
        int[] numbers = frame(animation, sequence, frame);
        if (numbers == null) {
            return;
        }
        DrawUtil.drawImageRegion(g, animation.image, numbers[0], numbers[1], numbers[2], numbers[3],
                mirrored ? 2 : 0, x + numbers[4], y + numbers[5], 0);
    }
}
