/**
 * Combatant whose stats start from a Balance baseline and grow once per level in the constructor,
 * after which hp and mp are filled to the new maximums. isPlayerInRange tests the world player's
 * position against a circle around this actor.
 */
public final class Player extends Actor {
    public int level;
    public Viewport combat;
    public Balance balance;
    public int aiState = 0;
    public int respawnTicks = 0;
    public int maxSlots = 4;
    public int hitSlot = -1;
    int lastHit = 0;
    boolean luckyHit = false;
    int moveDelay = 750;

    public Player(GameView view, int type, int id, int startX, int startY, int level) {
        // Every Player is created with sprite type 0, animation set 0 and frame -1.
        super(view, (byte) 0, id, startX, startY, 0, -1);
        this.level = level;
        // The baseline is copied into the live stats before growth, so Balance keeps the level-0
        // values.
        this.balance = new Balance();
        this.balance.step = 2;
        this.balance.maxHp = 100;
        this.balance.maxMp = 150;
        this.balance.attack = 30;
        this.balance.armor = 5;
        this.balance.techAttack = 5;
        this.balance.techArmor = 8;
        this.maxHp = this.balance.maxHp;
        this.maxMp = this.balance.maxMp;
        this.attack = this.balance.attack;
        this.armor = this.balance.armor;
        this.techAttack = this.balance.techAttack;
        this.techArmor = this.balance.techArmor;

        // Each level compounds with integer truncation. maxHp gains 40. maxMp goes 150,
        // 160, 171. Small values never grow: armor 5*105/100 stays 5.
        for (int i = 0; i < this.level; ++i) {
            this.maxHp += 40;
            this.maxMp = this.maxMp * 107 / 100;
            // attack goes 30, 31, 32, 33 over the first three levels, each step truncated.
            this.attack = this.attack * 106 / 100;
            this.armor = this.armor * 105 / 100;
            this.techAttack = this.techAttack * 106 / 100;
            this.techArmor = this.techArmor * 105 / 100;
        }

        // hp and mp start full at the grown maximums.
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        // The combat viewport starts unselected with a fixed origin and size.
        this.combat = new Viewport();
        this.combat.selected = false;
        this.combat.originX = 50;
        this.combat.originY = 0;
        this.combat.height = 50;
        this.combat.width = 20;
        this.paused = false;
    }

    /**
     * Returns true when the world's player is within range of this actor.
     */
    public final boolean isPlayerInRange(int range) {
        boolean inRange = false;
        if (DrawUtil.isInCircle(this.x, this.y, this.world.player.x, this.world.player.y, range)) {
            inRange = true;
        }

        return inRange;
    }
}
