public final class Building extends Actor {
    public int level;
    public int prevSpeed;
    public int prevArmor;
    public int prevRange;
    public int prevReload;
    public int prevDamage;
    public int speed2;
    public int armor2;
    public int range;
    public int reload;
    public int damage;
    public int speedPerLevel;
    public int armorPerLevel;
    public int armorGrowth;
    public int reloadPerLevel;
    public int damagePerLevel;
    public int costPerLevel;
    boolean upgraded = false;
    public boolean active2 = false;
    int targetSlot = -1;
    boolean needsRefresh = false;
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
        // Snapshots come first because recalculate() reads only the prev* fields.
        this.prevSpeed = this.speed2;
        this.prevArmor = this.armor2;
        this.prevRange = this.range;
        this.prevReload = this.reload;
        this.prevDamage = this.damage;
        this.recalculate();
        this.recalculate();
        // turnRate takes the cost for level. hp and baseSpeed reset to the new moveTicks and
        // jumpHeight.
        this.turnRate = this.costForLevel(this.level);
        this.hp = this.moveTicks;
        this.baseSpeed = this.jumpHeight;
        this.acceleration = 0;
    }

    /**
     * Keeps the three latest values, newest at index 0, and drops the oldest. Unused slots hold
     * -1.
     */
    public final void pushHistory(int value) {
        for (int i = 2; i > 0; --i) {
            this.history[i] = this.history[i - 1];
        }

        this.history[0] = value;
    }

    /**
     * Adds a tenth per level with integer division and caps at 9999, e.g. 100 gives 110, 121, 133.
     * Values below 10 never grow.
     */
    public final int costForLevel(int level) {
        int cost = this.maxHealth;

        int i;
        for (i = 0; i < level; ++i) {
            cost += cost / 10;
        }

        i = cost;
        if (cost > 9999) {
            i = 9999;
        }

        return i;
    }

    public final void recalculate() {
        this.moveTicks = this.prevArmor * this.armorPerLevel;
        this.jumpHeight = this.prevReload * this.damagePerLevel;
        this.healthRegen = this.prevSpeed * this.speedPerLevel;
        this.armor = this.prevArmor * this.armorGrowth;
        this.evasion = this.prevRange * this.reloadPerLevel;
        this.critChance = this.prevReload * this.costPerLevel;
        this.prevDamage = this.damage;
        // Lowers the current caps when the new maxima fall below them; never raises them.
        if (this.hp > this.moveTicks) {
            this.hp = this.moveTicks;
        }

        if (this.baseSpeed > this.jumpHeight) {
            this.baseSpeed = this.jumpHeight;
        }

    }
}
