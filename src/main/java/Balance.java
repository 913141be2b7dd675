/**
 * A monster's base numbers, set in Player's constructor; step is its walking step.
 */
public final class Balance {
    public int step;
    public int maxHp;
    public int maxMp;
    public int attack;
    public int armor;
    public int techAttack;
    public int techArmor;
}
