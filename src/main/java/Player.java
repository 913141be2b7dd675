public final class Player extends Actor {
    public int level;
    public Viewport combat;
    public Balance balance;
    public int gold = 0;
    public int kills = 0;
    public int maxSlots = 4;
    public int selectedSlot = -1;
    int lastHit = 0;
    boolean invulnerable = false;
    int moveDelay = 750;

    public Player(GameView view, int type, int id, int startX, int startY, int level) {
        super(view, (byte) 0, id, startX, startY, 0, -1);
        this.level = level;
        this.balance = new Balance();
        this.balance.startLevel = 2;
        this.balance.moveTicks = 100;
        this.balance.jumpHeight = 150;
        this.balance.healthRegen = 30;
        this.balance.armor = 5;
        this.balance.evasion = 5;
        this.balance.critChance = 8;
        this.moveTicks = this.balance.moveTicks;
        this.jumpHeight = this.balance.jumpHeight;
        this.healthRegen = this.balance.healthRegen;
        this.armor = this.balance.armor;
        this.evasion = this.balance.evasion;
        this.critChance = this.balance.critChance;

        // Each level compounds with integer truncation. moveTicks gains 40. jumpHeight goes 150,
        // 160, 171. Small values never grow: armor 5*105/100 stays 5.
        for (int i = 0; i < this.level; ++i) {
            this.moveTicks += 40;
            this.jumpHeight = this.jumpHeight * 107 / 100;
            this.healthRegen = this.healthRegen * 106 / 100;
            this.armor = this.armor * 105 / 100;
            this.evasion = this.evasion * 106 / 100;
            this.critChance = this.critChance * 105 / 100;
        }

        // The caps are copied after scaling, so they match the level.
        this.hp = this.moveTicks;
        this.baseSpeed = this.jumpHeight;
        this.combat = new Viewport();
        this.combat.selected = false;
        this.combat.originX = 50;
        this.combat.originY = 0;
        this.combat.height = 50;
        this.combat.width = 20;
        this.paused = false;
    }

    /**
     * Returns true when this actor is within range of the world's player; nothing is moved.
     */
    public final boolean tryMove(int range) {
        boolean inRange = false;
        if (DrawUtil.isInCircle(this.x, this.y, this.world.player.x, this.world.player.y, range)) {
            inRange = true;
        }

        return inRange;
    }
}
