/**
 * Plain holder for one saved game's fields; speed starts at 1 and every other field at its Java
 * default.
 */
public final class SaveData {
	public String playerName;
	public int score;
	public int lives;
	public int level;
	public int stage;
	
	public int coins;
	public int health;
	public int maxHealth;
	
	public int[] unlockedItems;
	public String saveSlot;
	public int speed = 1;
	
	public int timer;
	public int kills;
	public int deaths;
}
