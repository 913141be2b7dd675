/**
 * A monster's base numbers, set in Player's constructor; startLevel is its walking step.
 */
public final class Balance {
    public int startLevel;
    public int moveTicks;
    public int jumpHeight;
    public int healthRegen;
    public int armor;
    public int evasion;
    public int critChance;
}
