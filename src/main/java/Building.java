/**
 * Levelled combatant whose stats are five attributes times per-stat growth factors. refresh
 * restores the starting attributes, rebuilds the stats through recalculate, refills hp and mp and
 * sets the experience needed from costForLevel. A three-entry history keeps the latest pushed
 * values, newest first.
 */
public final class Building extends Actor {
    public int level;
    public int power;
    public int physical;
    public int knowledge;
    public int tec;
    public int luck;
    public int initPower;
    public int initPhysical;
    public int initKnowledge;
    public int initTec;
    public int initLuck;
    public int attackGrowth;
    public int hpGrowth;
    public int armorGrowth;
    public int techAttackGrowth;
    public int mpGrowth;
    public int techArmorGrowth;
    boolean upgraded = false;
    public boolean active2 = false;
    int targetSlot = -1;
    boolean needsRefresh = false;
    /**
     * Starts with -1 in every entry; index 0 holds the newest value.
     */
    int[] history = new int[]{-1, -1, -1};
    boolean crit = false;
    boolean defeated = false;
    boolean defeatedFlag = false;
    int shield;
    int regenStep;
    int regenTimer;
    int phase;

    public Building(GameView view, byte type, int id, int startX, int startY) {
        super(view, type, id, startX, startY, 1, 1);
    }

    public final void refresh() {
        // The starting attributes are copied first because recalculate() reads only the current ones.
        this.power = this.initPower;
        this.physical = this.initPhysical;
        this.knowledge = this.initKnowledge;
        this.tec = this.initTec;
        this.luck = this.initLuck;
        this.recalculate();
        this.recalculate();
        // xpNeeded takes the cost for level. hp and mp reset to the new maxHp and maxMp.
        this.xpNeeded = this.costForLevel(this.level);
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        this.xp = 0;
    }

    public final void pushHistory(int value) {
        // Copying from the end down moves each value before it is overwritten: pushing v onto {a,
        // b, c} gives {v, a, b} and drops c.
        for (int i = 2; i > 0; --i) {
            this.history[i] = this.history[i - 1];
        }

        this.history[0] = value;
    }

    public final int costForLevel(int level) {
        int cost = this.baseXpNeeded;

        int i;
        // Each level adds a tenth with integer truncation: base 100 gives 110, 121, 133 for levels
        // 1 to 3, and level 0 returns the base.
        for (i = 0; i < level; ++i) {
            cost += cost / 10;
        }

        i = cost;
        // The cost is capped at 9999.
        if (cost > 9999) {
            i = 9999;
        }

        return i;
    }

    public final void recalculate() {
        this.maxHp = this.physical * this.hpGrowth;
        this.maxMp = this.tec * this.mpGrowth;
        this.attack = this.power * this.attackGrowth;
        this.armor = this.physical * this.armorGrowth;
        this.techAttack = this.knowledge * this.techAttackGrowth;
        this.techArmor = this.tec * this.techArmorGrowth;
        // luck is reset to its starting value rather than derived.
        this.luck = this.initLuck;
        // A lower maximum pulls hp and mp down with it; they are never raised here.
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

    }
}
