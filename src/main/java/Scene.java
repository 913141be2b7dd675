/*
 * Screen lifecycle: load and unload resources, advance state in update, draw in render.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    public void unload();
    public void load();
    public void update();
    public void render(Graphics g);
}
