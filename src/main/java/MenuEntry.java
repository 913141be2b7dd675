/*
 * Plain record holding an icon, two texts, two ints and SaveData options.
 */
import javax.microedition.lcdui.Image;

public final class MenuEntry {
	public Image icon;
	public String label;
	public String title;
	public int index;
	public int type;
	
	public SaveData[] options;
}
