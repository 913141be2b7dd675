/*
 * Runs the in-game scene: it reads starting values from a config resource and an optional save,
 * builds the tile map and camera, and then moves, draws and scripts the world each frame. load and
 * the map commands go through enterMap, which clears the per-map lists and calls loadMap; loadMap
 * sizes a ring-buffered tile image and camera, and mapLoader then refills hotspots, actors,
 * monsters and taskRecords. Each frame, update reads the key state, moves the player by scrolling
 * the camera, and ticks the logic for the current state byte. It then takes script commands from
 * pendingTasks into currentTask and runs them through runCurrentTask. render picks a drawing by
 * the same state byte and then lays message, banner and ticker overlays on top. pushState and
 * popState keep the mode history on a five-slot static stack, and every draw and update path reads
 * that shared state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView implements Scene {
    /**
     * Set to System.currentTimeMillis() in load; no other code here reads it.
     */
    long startTime = 0L;
    long playMinutes = 0L;
    private static GameView instance = null;
    static GameCanvas canvas = null;
    static SoundPlayer soundPlayer;
    static boolean musicPlaying = false;
    static boolean soundOn = true;
    static int inputMode = 0;
    static boolean holdKeys = false;
    /**
     * Current mode. The values used here are 1 (walking), 4 (dialogue), 5 (camera pan), 6
     * (scripted moves), 8 (choice menu), 9 (screen transition), 10 (pause menu) and 13 (loading
     * bar). render, update and runCurrentTask all branch on it.
     */
    static byte state = 1;
    /**
     * History for pushState and popState. A slot holding 0 counts as empty, so state 0 can never
     * be saved. When all five slots are filled, a further push still changes state, but the state
     * it replaces is not recorded.
     */
    private static int[] stateStack = new int[5];
    static boolean pendingStateFlag = false;
    static boolean debugFlag = false;
    TileMap map = new TileMap();
    SpriteCache spriteCache = new SpriteCache(this);
    /**
     * Shared countdown. While a banner is at full height it counts the frames the banner stays
     * shown, and in state 4 it paces the typing of dialogue characters (reset to 3 there).
     */
    private int tickCounter = 3;
    /**
     * camX and camY are the camera centre in world pixels and move with the player. viewX and
     * viewY are the clamped top-left corner that is actually shown.
     */
    private int camX = -1;
    private int camY = -1;
    private boolean struck = false;
    static Vector frameTickRecords = new Vector();
    static int currentMapId = 1;
    String mapName = null;
    Building player;
    /**
     * NPC actors for the current map. enterMap empties the list and mapLoader fills it again.
     * Entries are looked up by typeId in findActor, applyTaskActors and updateAI.
     */
    Vector actors = new Vector();
    /**
     * Monsters, cast to Player wherever they are read. updateAI removes one once its hp drops to 0
     * or below, and drawWorld finds them by typeId through findMonster.
     */
    Vector monsters = new Vector();
    private MapScriptParser mapLoader = new MapScriptParser(this);
    /**
     * Bounds rectangles that start a script when the player touches them. drawWorld outlines them,
     * and updateAI tests the player box against them.
     */
    Vector hotspots = new Vector();
    /**
     * Each record is a Vector whose elements 0 to 3 are a header: trigger kind, trigger id, task
     * id, and an auto-start flag (0 starts without a key press). The Command objects begin at
     * index 4. Header values are read with toString and parsed as ints.
     */
    Vector taskRecords = new Vector();
    /**
     * The task record being run. Commands are taken from it starting at taskIndex, and it is set
     * back to null by clearTaskQueue once its last command has been taken.
     */
    private Vector pendingTasks = null;
    /**
     * Rebuilt by updateAI each frame in state 1. It holds the record tied to the hotspot or actor
     * the player is touching and facing, and a confirm key copies it into pendingTasks.
     */
    private Vector foundTask = null;
    /**
     * int[]{mapId, taskId} pairs added by command kind 7 and removed by kind 25. No pair is stored
     * twice.
     */
    Vector completedTasks = new Vector();
    /**
     * The command being run. Kinds 8 and 10 stay here while the camera pans, and the state 5 tick
     * calls advanceTask when the pan arrives.
     */
    private Command currentTask = null;
    /**
     * Index of the next command inside pendingTasks. It starts at 4 to skip the four header
     * elements.
     */
    private int taskIndex = 4;
    /**
     * Set by a kind 0 command (map change) until the follow-up kind 19 command runs startScene.
     * drawWorld draws nothing while it is set.
     */
    private boolean transitionPending = false;
    public boolean active = true;
    /**
     * Shows the button animation. In state 4 it marks a finished page, and in state 1 it marks a
     * task that waits for the confirm key.
     */
    private boolean showArrow = false;
    /**
     * typeId of the actor whose movement the camera tracks during state 6. A value of -1 means
     * none, and 0 means the player.
     */
    private int followActorId = -1;
    private int menuIndex = 0;
    /**
     * menuItems holds the labels and menuTargets the task ids for the same index in state 8.
     * menuIndex wraps over the length of menuTargets.
     */
    private String[] menuItems;
    private int[] menuTargets;
    /**
     * Short messages that slide in from the top one at a time. render removes the first entry once
     * it has slid back out.
     */
    private Vector bannerLines = new Vector();
    private boolean bannerShowing;
    /**
     * How far the top banner has slid down, from 0 up to lineHeight + 10 pixels.
     */
    private int bannerY = 0;
    /**
     * Each entry is a String[] of already wrapped lines. render shows entry 0 in a centred panel,
     * and any key press in update removes one entry.
     */
    private Vector messageQueue = new Vector();
    private boolean messageShowing;
    private String[] scratchLines = null;
    private int pendingCount = 0;
    private int spareA = 0;
    private int spareB = 0;
    /**
     * Text of the ticker at the bottom of the screen. It scrolls right to left while scrollShowing
     * is set, and render sets it back to null when the ticker has slid away.
     */
    private String bannerText;
    private boolean scrollShowing;
    /**
     * Height of the ticker panel as it slides in or out, from 0 up to lineHeight + 10.
     */
    private int scrollHeight = 0;
    private int textWidth = 0;
    private int scrollSpeed = 0;
    /**
     * Current x of the ticker text. It starts at screenWidth and falls by scrollSpeed each frame.
     */
    private int scrollX = 0;
    /**
     * The wrapped lines of the current dialogue. dialogueTop is the first line in the two-line
     * window, dialogueLine is the line being typed, and dialogueChar is how many of its characters
     * show.
     */
    private String[] dialogueLines = null;
    private String dialogueSpeaker;
    /**
     * Number of dialogue lines that fit in the panel at once. The typing tick stops at the
     * window's last line until a key press scrolls it.
     */
    private int visibleLines = 2;
    int charWidth = GameCanvas.fontCharWidth;
    int lineHeight = GameCanvas.fontHeight;
    private int speakerId;
    /**
     * Line being typed. It never passes dialogueTop + visibleLines - 1 or the last line.
     */
    private int dialogueLine;
    private int dialogueChar;
    private int dialogueTop;
    /**
     * Which screen transition runs in state 9, 0 to 9. startScene sets it from a command, and
     * animateTransition and render branch on it.
     */
    private int animMode = 0;
    private int animPos = 40;
    private int animCols = 0;
    private int animRows = 0;
    /**
     * Per-column widths for transition modes 6 to 9. There is one entry per animCols column, and
     * each grows or shrinks in steps of 5.
     */
    private int[] animStrips = null;
    /**
     * Grid pitch and target size for the transition. Modes 0 and 1 finish once animPos passes it
     * or falls below 0.
     */
    private int animLimit = 10;
    /**
     * Counts the first three frames of a dialogue, in which the panel is drawn at a quarter, a
     * half and three quarters of its size before the full panel and text appear.
     */
    private int fadeStep = 0;
    /**
     * Loading percentage from 0 to 100, drawn by render in state 13.
     */
    private int progress;
    static Image fingerImage;
    private static Animation buttonAnimation;
    private PauseMenu pauseMenu = null;
    private Image loadBarImage = null;
    /**
     * How many message lines fit on screen: (screenHeight - 10) / lineHeight. For example, a
     * 320-pixel screen with 16-pixel lines gives 19.
     */
    private int visibleRows = 0;
    boolean mapReloaded = false;
    /**
     * First line shown when a message is taller than visibleRows. render keeps it within 0 and
     * lines.length - visibleRows.
     */
    private int messageScroll = 0;
    /**
     * Tiles the view spans (viewCols by viewRows). A map smaller than the screen uses its own
     * size.
     */
    private int viewCols = -1;
    private int viewRows = -1;
    private int viewX = -1;
    private int viewY = -1;
    /**
     * Size of tileBuffer in tiles, one more than the view on each axis so that a partly scrolled
     * tile still has pixels.
     */
    private int bufCols = -1;
    private int bufRows = -1;
    /**
     * Screen position of the buffer's top-left corner. Scrolling shifts it pixel by pixel until a
     * whole tile has passed, then redraws one tile row or column and moves it back by a tile.
     */
    private int offsetX = -1;
    private int offsetY = -1;
    /**
     * Off-screen image of the tiles around the view. It is used as a ring buffer, so its contents
     * are not redrawn when the view scrolls.
     */
    private Image tileBuffer = null;
    private Graphics bufferGraphics = null;
    /**
     * Map column and row held by the buffer's logical first column and row.
     */
    private int bufStartCol = -1;
    private int bufStartRow = -1;
    /**
     * Ring offsets. The buffer column at bufShiftX holds map column bufStartCol, and the columns
     * before it hold the right end of the window. Rows work the same way with bufShiftY.
     */
    private int bufShiftX;
    private int bufShiftY;
    /**
     * Screen-space hitbox of the player's current attack frame, or null when that frame has none.
     * It is kept from frame to frame, so monsters drawn before the player in y order test the
     * previous frame's rectangle.
     */
    private Rect attackRect = null;
    /**
     * Strength of the screen shake. -1 turns it off, and loadMap sets it to -1 on every map load.
     */
    private int shakeDir = -1;
    private int shakeX = 0;
    private int shakeY = 0;
    /**
     * Static frame count. update wraps it past 1000, showProgress also bumps it, and the HUD arrow
     * blinks on frameCounter / 5 % 2.
     */
    private static int frameCounter = 0;
    private boolean spareFlag = false;
    /**
     * Set by updateAI when an unstarted task is in reach. drawWorld then draws the arrow in the
     * screen centre instead of at the right edge, and clears the flag every frame.
     */
    private boolean arrowBlink = false;

    /**
     * Lazily creates the single scene. unload sets instance back to null, so the next call builds
     * a fresh GameView with empty lists.
     */
    public static GameView getInstance(GameCanvas gameCanvas) {
        if (instance == null) {
            instance = new GameView(gameCanvas);
        }

        return instance;
    }

    /**
     * Keeps the canvas in a static field that every draw and update path uses, and caches the
     * screen size there.
     */
    private GameView(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        canvas.screenWidth = canvas.getWidth();
        canvas.screenHeight = canvas.getHeight();
    }

    /**
     * Pushes state 13, so the previous state is saved and render draws the progress bar. enterMap
     * pops it at the end of a load and drops the bar image.
     */
    private void showLoadingScreen() {
        pushState((byte) 13);
        this.loadBarImage = DrawUtil.loadImage(this.loadBarImage, "/loadbar.png");
        this.progress = 0;
    }

    /**
     * Loads the progress bar, task slots, speaker titles and map values. It then reads the
     * player's start values from /option/init.txt and either restores a save or starts a new game,
     * and finally enters the current map.
     */
    public final void load() {
        canvas.screenHeight = canvas.getHeight();
        canvas.screenWidth = canvas.getWidth();
        this.showLoadingScreen();
        this.visibleRows = (canvas.screenHeight - 10) / this.lineHeight;
        this.showProgress(10, false);
        String[] taskNames = new String[]{"魂魄一", "魂魄二", "魂魄三", "魂魄四"};
        // Four task slots, each starting disabled with a fixed name. Commands 1, 3 and 20 index
        // them by their first value, so only 0 to 3 are valid there.
        SpriteRegistry.tasks = new Setting[4];

        for (int i = 0; i < 4; ++i) {
            SpriteRegistry.tasks[i] = new Setting();
            SpriteRegistry.tasks[i].enabled = false;
            SpriteRegistry.tasks[i].name = taskNames[i];
        }

        TileSet.characters = new MenuEntry[4];
        String[] speakerNames = new String[]{"惊雷", "阿若", "蒙巴", "魂魄"};

        // startDialogue looks the speaker title up here by the command's first value, so only ids 0
        // to 3 have one.
        for (int i = 0; i < 4; ++i) {
            TileSet.characters[i] = new MenuEntry();
            TileSet.characters[i].title = speakerNames[i];
            TileSet.characters[i].index = i;
        }

        this.showProgress(10, false);
        // Each showProgress(10, false) in this method moves the bar up by 10 percent.
        TileMap.loadMapValues(canvas);
        this.showProgress(10, false);
        this.startTime = System.currentTimeMillis();
        // The player starts with zeroed coordinates. The config values below replace them before
        // the map is entered.
        this.player = new Building(this, (byte) 0, 0, 0, 0);
        this.player.defaultFrameTicks = 2;
        // Every entry has the form @key=value|. A lookup finds the key, then the next '=', and
        // takes the text up to the following '|'; for example "@level=3|" yields 3. Text that is
        // not a number makes Integer.parseInt throw NumberFormatException, which ends load.
        String config = canvas.readTextResource("/option/init.txt");
        // the phone id entry is read but not used
        int start = config.indexOf("=", config.indexOf("@PhoneID")) + 1;
        config.substring(start, config.indexOf("|", start));
        // The map to start on, used by the new-game branch below and kept in the static
        // currentMapId.
        start = config.indexOf("=", config.indexOf("@currentSence")) + 1;
        currentMapId = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@manX")) + 1;
        int manX = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@manY")) + 1;
        int manY = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@manDir")) + 1;
        int manDir = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        // Dividing by 4 and shifting left by 2 rounds the start position down to a multiple of 4;
        // for example, 37 becomes 36. enterMap applies the same rounding.
        this.player.x = manX / 4 << 2;
        this.player.y = manY / 4 << 2;
        this.player.setAnimation(manDir, 0, -1);
        start = config.indexOf("=", config.indexOf("@initpower")) + 1;
        this.player.initPower = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@inittec")) + 1;
        this.player.initTec = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@initknowledge")) + 1;
        this.player.initKnowledge = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@initphysical")) + 1;
        this.player.initPhysical = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@initluck")) + 1;
        this.player.initLuck = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@grownHp")) + 1;
        this.player.hpGrowth = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@grownMp")) + 1;
        this.player.mpGrowth = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@grownPattack")) + 1;
        this.player.attackGrowth = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@grownPdel")) + 1;
        this.player.armorGrowth = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@grownTattack")) + 1;
        this.player.techAttackGrowth = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@grownTdel")) + 1;
        this.player.techArmorGrowth = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        start = config.indexOf("=", config.indexOf("@level")) + 1;
        this.player.level = Integer.parseInt(config.substring(start, config.indexOf("|", start)));
        // refresh runs after the stats and level are set, so it works with the configured values.
        this.player.refresh();
        this.showProgress(10, false);
        boolean loaded = false;
        // -1 means no save slot was requested. The slot is set back to -1 after use so a later
        // load starts a new game.
        if (GameCanvas.slotToLoad != -1) {
            SaveManager saveManager = new SaveManager(this, canvas);
            loaded = saveManager.loadSlot(GameCanvas.slotToLoad);
            GameCanvas.slotToLoad = -1;
        }

        this.showProgress(10, false);
        // New game: every task slot is reset, and slot 0 is marked as taken and becomes the
        // target.
        if (!loaded) {
            for (int i = 0; i < SpriteRegistry.tasks.length; ++i) {
                SpriteRegistry.tasks[i].enabled = false;
                SpriteRegistry.tasks[i].value = 0;
            }

            SpriteRegistry.tasks[0].value = 1;
            SpriteRegistry.tasks[0].enabled = false;
            this.player.targetSlot = 0;
            this.completedTasks.removeAllElements();
            this.enterMap(currentMapId, this.player.x, this.player.y, this.player.animIndex % 4, true);
            // Base stats for a new game. recalculate follows so that maxHp and maxMp match them
            // before hp and mp are filled.
            this.player.power = 5;
            this.player.physical = 10;
            this.player.knowledge = 5;
            this.player.tec = 10;
            this.player.recalculate();
            this.player.hp = this.player.maxHp;
            this.player.mp = this.player.maxMp;
        } else {
            // A loaded game enters the map saved in currentMapId at the saved position, again
            // rounded down to a multiple of 4.
            this.enterMap(currentMapId, this.player.x / 4 << 2, this.player.y / 4 << 2, this.player.animIndex % 4, true);
            this.player.recalculate();
            // xpNeeded is recomputed from the loaded level rather than taken from the save.
            this.player.xpNeeded = this.player.costForLevel(this.player.level);
            this.player.hp = this.player.maxHp;
            this.player.mp = this.player.maxMp;
        }

        // Set directly to walking. By now enterMap has already popped the loading state.
        state = 1;
    }

    /**
     * Adds amount percent to the bar, capped at 100. An amount of 0 first resets the bar to 0, and
     * complete forces it to 100; for example, five calls with 10 give 50. repaint followed by
     * serviceRepaints makes the bar paint at once, even though the load blocks the game loop.
     */
    public final void showProgress(int amount, boolean complete) {
        ++frameCounter;
        if (complete) {
            this.progress = 100;
        } else {
            if (amount == 0) {
                this.progress = 0;
            }

            this.progress += amount;
            if (this.progress > 100) {
                this.progress = 100;
            }
        }

        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Loads the menu cursor image and the button animation that render uses for the menu and the
     * confirm arrow.
     */
    static void loadCursorImages() {
        fingerImage = DrawUtil.loadImage(fingerImage, "/finger.png");
        buttonAnimation = new Animation("/anniu.ani");
    }

    /**
     * Loads the tile map and sizes the view and buffer for the screen. It places the camera on the
     * player, fills the buffer, and works out where the buffer sits on screen. Only after that
     * does it let mapLoader fill the map's actors and scripts.
     */
    private void loadMap(int mapId) {
        // Turns off any shake left from the previous map.
        this.shakeDir = -1;
        this.camX = this.player.x;
        this.camY = this.player.y;
        canvas.clearKeyState();
        this.player.stopLoop();
        String mapPath = "/maps/" + mapId + ".map";
        int startX = this.camX;
        int startY = this.camY;
        this.map.loadMap(mapPath);
        // Ceiling division. A 240-pixel screen with 16-pixel tiles needs 15 columns, and a
        // 250-pixel screen needs 16.
        int screenCols = canvas.screenWidth % TileMap.tileWidth != 0 ? canvas.screenWidth / TileMap.tileWidth + 1 : canvas.screenWidth / TileMap.tileWidth;
        int screenRows = canvas.screenHeight % TileMap.tileHeight != 0 ? canvas.screenHeight / TileMap.tileHeight + 1 : canvas.screenHeight / TileMap.tileHeight;
        // A map at most one tile wider than the screen gets a view the size of the whole map.
        if (this.map.columns - 2 < screenCols) {
            this.viewCols = this.map.columns;
            this.bufCols = this.map.columns;
        } else {
            this.viewCols = screenCols;
            this.bufCols = this.viewCols + 1;
        }

        if (this.map.rows - 2 < screenRows) {
            this.viewRows = this.map.rows;
            this.bufRows = this.map.rows;
        } else {
            this.viewRows = screenRows;
            this.bufRows = this.viewRows + 1;
        }

        this.bufRows = this.viewRows + 1;
        this.bufCols = this.viewCols + 1;
        this.tileBuffer = null;
        // A new mutable image one tile larger than the view on each axis. Its Graphics is kept in
        // bufferGraphics for renderTiles.
        this.tileBuffer = Image.createImage(TileMap.tileWidth * this.bufCols, TileMap.tileHeight * this.bufRows);
        this.bufferGraphics = this.tileBuffer.getGraphics();
        // A player x of -1 asks for the camera to be centred on the map: half the map width plus
        // one tile, and half a tile more when the column count is odd. For example, 20 columns of
        // 16 pixels give 176.
        if (startX == -1) {
            this.camX = this.map.columns * TileMap.tileWidth / 2 + TileMap.tileWidth;
            if (this.map.columns % 2 != 0) {
                this.camX += TileMap.tileWidth / 2;
            }
        } else {
            this.camX = startX;
        }

        if (startY == -1) {
            this.camY = this.map.rows * TileMap.tileHeight / 2;
            if (this.map.rows % 2 != 0) {
                this.camY += TileMap.tileHeight / 2;
            }
        } else {
            this.camY = startY;
        }

        // Clamps the view to the map first, because the buffer's starting tile is derived from
        // viewX and viewY.
        this.clampCamera();
        // Tile under the view's left edge. An edge lying exactly on a tile boundary starts one
        // tile earlier; for example, with 16-pixel tiles viewX 40 gives column 2 and viewX 32
        // gives column 1.
        this.bufStartCol = this.viewX % TileMap.tileWidth != 0 ? this.viewX / TileMap.tileWidth : this.viewX / TileMap.tileWidth - 1;
        this.bufStartRow = this.viewY % TileMap.tileHeight != 0 ? this.viewY / TileMap.tileHeight : this.viewY / TileMap.tileHeight - 1;
        // Keeps the buffer window inside the map, so bufStartCol + bufCols never passes the column
        // count.
        if (this.bufStartCol < 0) {
            this.bufStartCol = 0;
        } else if (this.bufStartCol > this.map.columns - this.bufCols) {
            this.bufStartCol = this.map.columns - this.bufCols;
        }

        if (this.bufStartRow < 0) {
            this.bufStartRow = 0;
        } else if (this.bufStartRow > this.map.rows - this.bufRows) {
            this.bufStartRow = this.map.rows - this.bufRows;
        }

        // Fills every buffer cell and sets both ring offsets to 0.
        this.renderTiles();
        // Puts the buffer's left edge so that viewX lands on the screen's left edge, less half of
        // any overhang of the view width over the screen. For example, viewX 40, bufStartCol 2,
        // 16-pixel tiles and a view as wide as the screen give -8.
        this.offsetX = -1 * (this.viewX - this.bufStartCol * TileMap.tileWidth) - (this.viewCols * TileMap.tileWidth - canvas.screenWidth) / 2;
        this.offsetY = -1 * (this.viewY - this.bufStartRow * TileMap.tileHeight) - (this.viewRows * TileMap.tileHeight - canvas.screenHeight) / 2;
        // During a load with the bar showing, the bar is filled to 100 before the map scripts are
        // parsed.
        if (state == 13) {
            this.showProgress(10, true);
        }

        // Parses the map's script after the tiles and camera are ready. It fills the lists that
        // enterMap emptied.
        this.mapLoader.loadMap(mapId);
        System.gc();
    }

    /**
     * Handles key presses in state 4. The typing itself advances in update.
     */
    private void advanceDialogue() {
        // Only key states 16, 4096 and 64 act on the dialogue. Any other key is dropped by the
        // clearKeyState call at the end.
        if (GameCanvas.keyState == 16 || GameCanvas.keyState == 4096 || GameCanvas.keyState == 64) {
            // The first press shows the rest of the line being typed at once.
            if (this.dialogueChar < this.dialogueLines[this.dialogueLine].length() - 1) {
                this.dialogueChar = this.dialogueLines[this.dialogueLine].length() - 1;
            } else if (this.dialogueTop + this.visibleLines < this.dialogueLines.length) {
                ++this.dialogueTop;
            } else {
                if (this.speakerId != 0) {
                    int count = this.actors.size();
                    Actor speaker;
                    // looks up the speaking actor; the result is not used
                    for (int i = 0; i < count && (speaker = (Actor) this.actors.elementAt(i)).typeId != this.speakerId; ++i) {
                    }
                }

                // With every line shown, the next press pops back to the state that was active
                // before the dialogue.
                popState();
            }
        }

        // Called on every frame in this state, whether or not a key was handled.
        canvas.clearKeyState();
    }

    /**
     * Lists the [column, row] pairs of the tiles under a pixel box, column by column. For example,
     * with 16-pixel tiles, x 10 and width 10 covers columns 0 and 1. When x or y lies exactly on a
     * tile edge, only that single column or row is listed.
     */
    private static int[][] tilesCovered(int x, int y, int width, int height) {
        int firstCol = x / TileMap.tileWidth;
        int lastCol;
        if (x % TileMap.tileWidth == 0) {
            lastCol = firstCol;
        } else {
            lastCol = (x + width) / TileMap.tileWidth;
        }

        int firstRow = y / TileMap.tileHeight;
        int lastRow;
        if (y % TileMap.tileHeight == 0) {
            lastRow = firstRow;
        } else {
            lastRow = (y + height) / TileMap.tileHeight;
        }

        // One entry for each column and row pair in the range.
        int[][] tiles = new int[(lastCol - firstCol + 1) * (lastRow - firstRow + 1)][2];
        int index = 0;

        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                tiles[index][0] = col;
                tiles[index][1] = row;
                ++index;
            }
        }

        return tiles;
    }

    /**
     * Returns true when the actor, placed at (x, y), would overlap the player or another visible
     * NPC or monster. A typeId 0, variant 1 actor skips the player test. A variant 0 actor skips
     * monsters that share its typeId, which keeps a monster from colliding with itself.
     */
    private boolean collidesWithActor(Actor actor, int x, int y) {
        // Frame rectangles are offsets from the sprite's position, so the actor's box is moved to
        // the trial position and the player's box to the player's position.
        Rect actorBox = Animation.frameRect(this.spriteCache.animationFor(actor.animId, actor.variant), actor.animIndex, actor.frameIndex);
        actorBox.x += x;
        actorBox.y += y;
        Rect playerBox = Animation.frameRect(this.spriteCache.animationFor(this.player.animId, this.player.variant), this.player.animIndex, this.player.frameIndex);
        playerBox.x += this.player.x;
        playerBox.y += this.player.y;
        // If the actor is the typeId 0, variant 1 kind, or its box misses the player's box, the
        // test moves on to NPCs and monsters. Otherwise the player blocks it and the method
        // returns true.
        if (actor.typeId == 0 && actor.variant == 1 || !DrawUtil.isInRect(actorBox.x, actorBox.y, actorBox.width, actorBox.height,
                playerBox.x, playerBox.y, playerBox.width, playerBox.height)) {
            // The merged list holds actors and monsters but not the player, and hidden entries and
            // the actor itself are skipped.
            Vector others = mergeLists(this.actors, this.monsters);
            int count = others.size();
            for (int i = 0; i < count; ++i) {
                Actor monster;
                // Only visible entries can block.
                if ((monster = (Actor) others.elementAt(i)).visible && monster != actor) {
                    Rect monsterBox = Animation.frameRect(this.spriteCache.animationFor(monster.animId, monster.variant), monster.animIndex, monster.frameIndex);
                    monsterBox.x += monster.x;
                    monsterBox.y += monster.y;
                    // Any other entry with an overlapping box blocks, except one that shares the
                    // typeId of a variant 0 actor.
                    if ((actor.typeId != monster.typeId || actor.variant != 0) && DrawUtil.isInRect(actorBox.x, actorBox.y,
                            actorBox.width, actorBox.height, monsterBox.x, monsterBox.y, monsterBox.width, monsterBox.height)) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Only tests the move; the actor is not changed. The result is 1 when blocked and 0 when free.
     * Directions are 0 and 1 for y down and up in value, 2 and 3 for x, and 4 to 7 for diagonals,
     * each stepping frameTicks.
     */
    final int tryMoveActor(Actor actor, int dir) {
        // Works on copies of the position, so the actor itself is never moved here.
        int x = actor.x;
        int y = actor.y;
        Animation animation = this.spriteCache.animationFor(actor.animId, actor.variant);
        Rect box = Animation.frameRect(animation, actor.animIndex, actor.frameIndex);
        // Each step is actor.frameTicks pixels. A diagonal moves that far on both axes, and an
        // unknown direction tests the current spot.
        switch (dir) {
            case 0:
                y -= actor.frameTicks;
                break;
            case 1:
                y += actor.frameTicks;
                break;
            case 2:
                x -= actor.frameTicks;
                break;
            case 3:
                x += actor.frameTicks;
                break;
            case 4:
                y -= actor.frameTicks;
                x -= actor.frameTicks;
                break;
            case 5:
                y -= actor.frameTicks;
                x += actor.frameTicks;
                break;
            case 6:
                y += actor.frameTicks;
                x -= actor.frameTicks;
                break;
            case 7:
                y += actor.frameTicks;
                x += actor.frameTicks;
                break;
            default:
                break;
        }

        // Sprites are tested before tiles, and either one blocking returns 1.
        if (this.collidesWithActor(actor, x, y)) {
            return 1;
        }

        // Tests the tiles under the box at the trial position, not under the actor's origin.
        int[][] tiles = tilesCovered(x + box.x, y + box.y, box.width, box.height);

        for (int i = 0; i < tiles.length; ++i) {
            // Any covered tile outside the map blocks the move.
            if (tiles[i][0] < 0 || tiles[i][0] >= this.map.columns || tiles[i][1] < 0 || tiles[i][1] >= this.map.rows) {
                return 1;
            }

            // Every layer except the last is checked. An empty cell (tile 0) on layer 0 blocks,
            // and so does any tile whose attribute is not 0.
            for (int layer = 0; layer < this.map.layers.length - 1; ++layer) {
                short tile = this.map.layers[layer][tiles[i][0]][tiles[i][1]];
                if (layer == 0 && tile == 0) {
                    return 1;
                }

                if (this.map.getTileAttribute(tile) != 0) {
                    return 1;
                }
            }
        }

        return 0;
    }

    // returns 1 when the first covered tile is free, -1 when a later one is, 0 otherwise
    private int checkActorSlide(Actor actor, int dir) {
        // Probes a full 16 px ahead rather than frameTicks. Diagonal directions are reduced to
        // their vertical part.
        int x = actor.x;
        // Unlike tryMoveActor, this probes 16 pixels ahead rather than frameTicks.
        int y = actor.y;
        switch (dir) {
            case 0:
            case 4:
            case 5:
                y -= 16;
                break;
            case 1:
            case 6:
            case 7:
                y += 16;
                break;
            case 2:
                x -= 16;
                break;
            case 3:
                x += 16;
                break;
            default:
                break;
        }

        // The box is taken from the actor's current frame before the probe.
        Animation animation = this.spriteCache.animationFor(actor.animId, actor.variant);
        Rect box = Animation.frameRect(animation, actor.animIndex, actor.frameIndex);
        // A sprite in the way means there is nothing to slide around.
        if (this.collidesWithActor(actor, x, y)) {
            return 0;
        }

        int[][] tiles;
        // A box that fits inside one tile has no free side to slide toward.
        if ((tiles = tilesCovered(x + box.x, y + box.y, box.width, box.height)).length == 1) {
            return 0;
        }

        // firstFree stays 1 unless the first listed tile is solid. otherFree starts at -1 and
        // becomes 0 as soon as any later tile is solid.
        int firstFree = 1;
        int otherFree = -1;

        // For example, moving up with a box over two columns, a solid left tile and a free right
        // one gives -1. The up-key handler then scrolls right to slide the player past the corner.
        for (int i = 0; i < tiles.length; ++i) {
            if (tiles[i][0] < 0 || tiles[i][0] >= this.map.columns || tiles[i][1] < 0 || tiles[i][1] >= this.map.rows) {
                return 0;
            }

            for (int layer = 0; layer < this.map.layers.length - 1; ++layer) {
                short tile = this.map.layers[layer][tiles[i][0]][tiles[i][1]];
                if (layer == 0 && tile == 0) {
                    return 0;
                }

                // Only tiles that are solid by attribute are marked here; an empty or off-map tile
                // returns 0 above.
                if (this.map.getTileAttribute(tile) != 0) {
                    if (i == 0) {
                        firstFree = 0;
                    } else {
                        otherFree = 0;
                    }
                }
            }
        }

        // A free first tile wins even when later tiles are solid. A solid first tile falls back to
        // -1 only when every later tile is free.
        if (firstFree != 0) {
            return firstFree;
        }

        if (otherFree != 0) {
            return otherFree;
        }

        return 0;
    }

    /**
     * Single-cell version of the tile test in tryMoveActor. It returns 1 for a solid or empty
     * cell, or for a cell outside the map, and 0 for a free one.
     */
    final int isBlocked(int col, int row) {
        if (col >= 0 && row >= 0 && col <= this.map.columns - 1 && row <= this.map.rows - 1) {
            for (int layer = 0; layer < this.map.layers.length - 1; ++layer) {
                short tile = this.map.layers[layer][col][row];
                if (layer == 0 && tile == 0) {
                    return 1;
                }

                if (this.map.getTileAttribute(tile) != 0) {
                    return 1;
                }
            }

            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Moves the camera toward smaller y by delta pixels. Callers move the player by whatever
     * change in camY results, so a refused move leaves both the camera and the player where they
     * were.
     */
    private void scrollDown(int delta) {
        this.camY -= delta;
        // Rejects a move that would put the camera centre above the map.
        if (this.camY < 0) {
            this.camY += delta;
            return;
        }

        Rect box = Animation.frameRect(this.spriteCache.animationFor(this.player.animId, this.player.variant),
                this.player.animIndex, this.player.frameIndex);
        // Rejects a move that would put the top of the player's frame box above the map.
        if (this.camY + box.y < 0) {
            this.camY += delta;
            return;
        }

        // viewY is clamped here, yet camY keeps the new value, so the player still moves when the
        // view is pinned at an edge.
        this.clampCamera();
        int top;
        // The buffer only scrolls when the view is not pinned to the top or bottom edge of the
        // map.
        if ((top = this.camY - this.viewRows * TileMap.tileHeight / 2) >= 0
                && top < this.map.rows * TileMap.tileHeight - this.viewRows * TileMap.tileHeight) {
            int newOffset;
            // Once the buffer's top edge passes the screen's top margin, a new map row above has
            // to be drawn into the buffer.
            if ((newOffset = this.offsetY + delta) > (canvas.screenHeight - this.viewRows * TileMap.tileHeight) / 2) {
                int newRow;
                // At map row 0 there is no row above, so nothing is redrawn and offsetY is left
                // unchanged.
                if ((newRow = this.bufStartRow - 1) >= 0) {
                    this.bufStartRow = newRow;
                    // Moving up makes the ring slot before the current first row the new first
                    // row. It wraps to bufRows - 1 and is filled with the new map row.
                    --this.bufShiftY;
                    if (this.bufShiftY < 0) {
                        this.bufShiftY = this.bufRows - 1;
                    }

                    if (this.bufferGraphics == null) {
                        this.bufferGraphics = this.tileBuffer.getGraphics();
                    }

                    // Buffer columns before bufShiftX hold the map columns at the right end of the
                    // window, so the redrawn row is drawn in two runs.
                    for (int col = 0; col < this.bufShiftX; ++col) {
                        this.map.drawCell(this.bufferGraphics, col * TileMap.tileWidth, this.bufShiftY * TileMap.tileHeight,
                                col + this.bufStartCol + (this.bufCols - this.bufShiftX), this.bufStartRow);
                    }

                    for (int col = this.bufShiftX; col < this.bufCols; ++col) {
                        this.map.drawCell(this.bufferGraphics, col * TileMap.tileWidth, this.bufShiftY * TileMap.tileHeight,
                                col - this.bufShiftX + this.bufStartCol, this.bufStartRow);
                    }

                    // bufferGraphics is fetched again when null, so the next scroll asks the image
                    // for a fresh Graphics.
                    this.bufferGraphics = null;
                    // Moves the buffer back up by one tile to make up for the added row. For
                    // example, offsetY -3 and delta 4 give 1, which becomes -15 with 16-pixel
                    // tiles.
                    this.offsetY = newOffset - TileMap.tileHeight;
                }

                return;
            }

            // No new row is needed yet, so the buffer is just shifted by delta pixels.
            this.offsetY = newOffset;
        }
    }

    /**
     * Moves the camera toward larger x by delta pixels. It mirrors scrollDown, but pulls in a new
     * column on the right.
     */
    private void scrollRight(int delta) {
        this.camX += delta;
        // Rejects a move that would take the camera centre, or the right edge of the player's
        // frame box, past the right side of the map.
        if (this.camX > this.map.columns * TileMap.tileWidth) {
            this.camX -= delta;
            return;
        }

        Rect box = Animation.frameRect(this.spriteCache.animationFor(this.player.animId, this.player.variant),
                this.player.animIndex, this.player.frameIndex);
        if (this.camX + box.x + box.width > this.map.columns * TileMap.tileWidth) {
            this.camX -= delta;
            return;
        }

        this.clampCamera();
        int left;
        // The buffer only scrolls when the view is not pinned to the left or right edge of the
        // map.
        if ((left = this.camX - this.viewCols * TileMap.tileWidth / 2) > 0
                && left <= this.map.columns * TileMap.tileWidth - this.viewCols * TileMap.tileWidth) {
            int newOffset;
            // The buffer's right edge has come inside the screen's right margin, so one more map
            // column is needed.
            if ((newOffset = this.offsetX - delta) + this.bufCols * TileMap.tileWidth
                    < canvas.screenWidth - (canvas.screenWidth - this.viewCols * TileMap.tileWidth) / 2) {
                int newCol;
                // Stops at the map's last column: bufStartCol + bufCols may not go past the column
                // count.
                if ((newCol = this.bufStartCol + 1) + this.bufCols <= this.map.columns) {
                    this.bufStartCol = newCol;
                    if (this.bufferGraphics == null) {
                        this.bufferGraphics = this.tileBuffer.getGraphics();
                    }

                    // The slot at bufShiftX held the leftmost column, which is now outside the
                    // window. It is reused for the new rightmost map column, bufStartCol + bufCols
                    // - 1.
                    for (int row = 0; row < this.bufShiftY; ++row) {
                        this.map.drawCell(this.bufferGraphics, this.bufShiftX * TileMap.tileWidth, row * TileMap.tileHeight,
                                this.bufCols - 1 + this.bufStartCol, row + this.bufStartRow + (this.bufRows - this.bufShiftY));
                    }

                    for (int row = this.bufShiftY; row < this.bufRows; ++row) {
                        this.map.drawCell(this.bufferGraphics, this.bufShiftX * TileMap.tileWidth, row * TileMap.tileHeight,
                                this.bufCols - 1 + this.bufStartCol, row - this.bufShiftY + this.bufStartRow);
                    }

                    // The next slot becomes the leftmost column, wrapping to 0 after bufCols; for
                    // example, with bufCols 16, slot 15 wraps to 0.
                    ++this.bufShiftX;
                    if (this.bufShiftX % this.bufCols == 0) {
                        this.bufShiftX = 0;
                    }

                    this.bufferGraphics = null;
                    // Moves the buffer right by one tile to make up for the recycled column.
                    this.offsetX = newOffset + TileMap.tileWidth;
                }

                return;
            }

            this.offsetX = newOffset;
        }
    }

    /**
     * Moves the camera toward larger y by delta pixels. It mirrors scrollRight along the vertical
     * axis, redrawing the recycled bottom row.
     */
    private void scrollUp(int delta) {
        this.camY += delta;
        if (this.camY > this.map.rows * TileMap.tileHeight) {
            this.camY -= delta;
            return;
        }

        if (this.camY > this.map.rows * TileMap.tileHeight) {
            this.camY -= delta;
            return;
        }

        // Only camY changes before the clamp, so the player still moves while the view is pinned.
        this.clampCamera();
        int top;
        // The buffer only scrolls when the view is not pinned to the top or bottom edge of the
        // map.
        if ((top = this.camY - this.viewRows * TileMap.tileHeight / 2) > 0
                && top <= this.map.rows * TileMap.tileHeight - this.viewRows * TileMap.tileHeight) {
            int newOffset;
            // The buffer's bottom edge has come inside the screen's bottom margin.
            if ((newOffset = this.offsetY - delta) + this.bufRows * TileMap.tileHeight
                    < canvas.screenHeight - (canvas.screenHeight - this.viewRows * TileMap.tileHeight) / 2) {
                int newRow;
                // Stops when the next row would run past the last map row.
                if ((newRow = this.bufStartRow + 1) + this.bufRows <= this.map.rows) {
                    this.bufStartRow = newRow;
                    if (this.bufferGraphics == null) {
                        this.bufferGraphics = this.tileBuffer.getGraphics();
                    }

                    // Columns before bufShiftX hold the right end of the window, so the new bottom
                    // row (bufStartRow + bufRows - 1) is drawn in two runs.
                    for (int col = 0; col < this.bufShiftX; ++col) {
                        this.map.drawCell(this.bufferGraphics, col * TileMap.tileWidth, this.bufShiftY * TileMap.tileHeight,
                                col + this.bufStartCol + (this.bufCols - this.bufShiftX), this.bufRows - 1 + this.bufStartRow);
                    }

                    for (int col = this.bufShiftX; col < this.bufCols; ++col) {
                        this.map.drawCell(this.bufferGraphics, col * TileMap.tileWidth, this.bufShiftY * TileMap.tileHeight,
                                col - this.bufShiftX + this.bufStartCol, this.bufRows - 1 + this.bufStartRow);
                    }

                    // After the slot at bufShiftY takes the new bottom row, the next slot becomes
                    // the top row, wrapping after bufRows.
                    ++this.bufShiftY;
                    if (this.bufShiftY % this.bufRows == 0) {
                        this.bufShiftY = 0;
                    }

                    this.bufferGraphics = null;
                    // Moves the buffer down by one tile to make up for the recycled row.
                    this.offsetY = newOffset + TileMap.tileHeight;
                }

                return;
            }

            this.offsetY = newOffset;
        }
    }

    /**
     * Moves the camera toward smaller x, mirroring scrollDown horizontally.
     */
    private void scrollLeft(int delta) {
        // Rejects a move that would put the camera centre left of the map.
        this.camX -= delta;
        if (this.camX < 0) {
            this.camX += delta;
            return;
        }

        Rect box = Animation.frameRect(this.spriteCache.animationFor(this.player.animId, this.player.variant),
                this.player.animIndex, this.player.frameIndex);
        // Also rejects a move that would put the left edge of the player's frame box left of the
        // map.
        if (this.camX + box.x < 0) {
            this.camX += delta;
            return;
        }

        this.clampCamera();
        int left;
        // The buffer only scrolls when the view is not pinned to the left or right edge of the
        // map.
        if ((left = this.camX - this.viewCols * TileMap.tileWidth / 2) >= 0
                && left < this.map.columns * TileMap.tileWidth - this.viewCols * TileMap.tileWidth) {
            int newOffset;
            // The buffer's left edge has passed the screen's left margin, so a new column on the
            // left is needed.
            if ((newOffset = this.offsetX + delta) > (canvas.screenWidth - this.viewCols * TileMap.tileWidth) / 2) {
                int newCol;
                // At map column 0 nothing is redrawn and offsetX is left unchanged.
                if ((newCol = this.bufStartCol - 1) >= 0) {
                    this.bufStartCol = newCol;
                    // The slot before the current first column becomes the new first column and
                    // gets the new map column. Rows before bufShiftY belong to the bottom of the
                    // window.
                    --this.bufShiftX;
                    if (this.bufShiftX < 0) {
                        this.bufShiftX = this.bufCols - 1;
                    }

                    if (this.bufferGraphics == null) {
                        this.bufferGraphics = this.tileBuffer.getGraphics();
                    }

                    for (int row = 0; row < this.bufShiftY; ++row) {
                        this.map.drawCell(this.bufferGraphics, this.bufShiftX * TileMap.tileWidth, row * TileMap.tileHeight,
                                this.bufStartCol, row + this.bufStartRow + (this.bufRows - this.bufShiftY));
                    }

                    for (int row = this.bufShiftY; row < this.bufRows; ++row) {
                        this.map.drawCell(this.bufferGraphics, this.bufShiftX * TileMap.tileWidth, row * TileMap.tileHeight,
                                this.bufStartCol, row - this.bufShiftY + this.bufStartRow);
                    }

                    this.bufferGraphics = null;
                    // Moves the buffer left by one tile to make up for the added column.
                    this.offsetX = newOffset - TileMap.tileWidth;
                }

                return;
            }

            this.offsetX = newOffset;
        }
    }

    /**
     * Draws every buffer cell from the current bufStartCol and bufStartRow, with no ring offset.
     */
    private void renderTiles() {
        for (int col = 0; col < this.bufCols; ++col) {
            // Cells beyond the map's last column or row are left undrawn.
            for (int row = 0; row < this.bufRows && col + this.bufStartCol < this.map.columns && row + this.bufStartRow < this.map.rows; ++row) {
                this.map.drawCell(this.bufferGraphics, col * TileMap.tileWidth, row * TileMap.tileHeight, col + this.bufStartCol, row + this.bufStartRow);
            }
        }

        // Both ring offsets are reset because the buffer now holds the window in plain order. The
        // scroll methods get a new Graphics from the image when they need one.
        this.bufferGraphics = null;
        this.bufShiftX = 0;
        this.bufShiftY = 0;
    }

    /**
     * Derives the visible top-left corner from the camera centre and clamps it to the map. For
     * example, camX 100 with 15 columns of 16 pixels gives 100 - 120 = -20, which is clamped to 0.
     */
    private void clampCamera() {
        this.viewX = this.camX - this.viewCols * TileMap.tileWidth / 2;
        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > this.map.columns * TileMap.tileWidth - this.viewCols * TileMap.tileWidth) {
            this.viewX = this.map.columns * TileMap.tileWidth - this.viewCols * TileMap.tileWidth;
        }

        // The same clamp for y. A negative viewY is clamped to 0 and the method returns.
        this.viewY = this.camY - this.viewRows * TileMap.tileHeight / 2;
        if (this.viewY < 0) {
            this.viewY = 0;
            return;
        }

        if (this.viewY > this.map.rows * TileMap.tileHeight - this.viewRows * TileMap.tileHeight) {
            this.viewY = this.map.rows * TileMap.tileHeight - this.viewRows * TileMap.tileHeight;
        }
    }

    /**
     * Draws the view for the current state, then lays the message panel, top banner and bottom
     * ticker over it. The draw label lets the dialogue case leave the switch on a null line, and
     * the overlays still get drawn.
     */
    public final void render(Graphics graphics) {
        draw:
        switch (state) {
            case 1:
            case 5:
            case 6:
                this.drawWorld(graphics);
                break;
            // Dialogue: the world is drawn first, with the text panel over its bottom edge.
            case 4:
                try {
                    this.drawWorld(graphics);
                    // The panel holds two text lines plus 10 pixels of padding.
                    int panelHeight = 2 * this.lineHeight + 10;
                    graphics.setColor(15653010);
                    // The first three frames each draw a larger panel and leave the switch, so the
                    // text only appears once fadeStep reaches 3.
                    if (this.fadeStep == 0) {
                        DrawUtil.drawPanel(graphics, 2 + (canvas.screenWidth - 4) / 8 * 3, canvas.screenHeight - panelHeight / 8 * 3, (canvas.screenWidth - 4) / 4, panelHeight / 4, true);
                        ++this.fadeStep;
                        break;
                    }

                    if (this.fadeStep == 1) {
                        DrawUtil.drawPanel(graphics, 2 + (canvas.screenWidth - 4) / 4, canvas.screenHeight - panelHeight / 4 * 3, (canvas.screenWidth - 4) / 2, panelHeight / 2, true);
                        ++this.fadeStep;
                        break;
                    }

                    if (this.fadeStep == 2) {
                        DrawUtil.drawPanel(graphics, 2 + (canvas.screenWidth - 4) / 8, canvas.screenHeight - panelHeight / 8 * 7, (canvas.screenWidth - 4) / 4 * 3, panelHeight / 4 * 3, true);
                        ++this.fadeStep;
                        break;
                    }

                    graphics.setColor(15653010);
                    graphics.fillRect(0, canvas.screenHeight - panelHeight, canvas.screenWidth, panelHeight);
                    DrawUtil.drawPanel(graphics, 0, canvas.screenHeight - panelHeight, canvas.screenWidth, panelHeight, true);
                    // The speaker tab sits on the left for speakers other than 0 and on the right
                    // for speaker 0.
                    if (!this.dialogueSpeaker.equals("")) {
                        graphics.setColor(15653010);
                        graphics.fillRect(this.speakerId != 0 ? 0 : canvas.screenWidth - GameCanvas.font.stringWidth(this.dialogueSpeaker) - 10 - 1,
                                canvas.screenHeight - panelHeight - GameCanvas.fontHeight - 7, GameCanvas.font.stringWidth(this.dialogueSpeaker) + 10, GameCanvas.fontHeight + 6);
                        DrawUtil.drawPanel(graphics, this.speakerId != 0 ? 0 : canvas.screenWidth - GameCanvas.font.stringWidth(this.dialogueSpeaker) - 10 - 1,
                                canvas.screenHeight - panelHeight - GameCanvas.fontHeight - 7, GameCanvas.font.stringWidth(this.dialogueSpeaker) + 10, GameCanvas.fontHeight + 6, false);
                        graphics.setColor(87, 234, 188);
                        DrawUtil.drawColoredText(graphics, this.dialogueSpeaker, this.speakerId != 0 ? 6 : canvas.screenWidth - GameCanvas.font.stringWidth(this.dialogueSpeaker) - 4,
                                canvas.screenHeight - panelHeight - GameCanvas.fontHeight - 4 + 1, 3630094);
                    }

                    // Finished lines from dialogueTop are drawn in full. The line being typed is
                    // cut at dialogueChar.
                    if (this.dialogueLines != null) {
                        graphics.setColor(0);
                        for (int line = this.dialogueTop; line <= this.dialogueLine; ++line) {
                            if (line == this.dialogueLine ? this.dialogueLines[this.dialogueLine] == null : this.dialogueLines[line] == null) {
                                break draw;
                            }

                            DrawUtil.drawMarkupText(canvas, graphics, line == this.dialogueLine ? this.dialogueLines[this.dialogueLine].substring(0, this.dialogueChar) : this.dialogueLines[line], 10,
                                    canvas.screenHeight - panelHeight + 5 + this.lineHeight * (line - this.dialogueTop), 0);
                        }

                        // The blinking button shows that the page has finished typing.
                        if (this.showArrow) {
                            Animation.draw(buttonAnimation, graphics, canvas.screenWidth - 10, canvas.screenHeight - 18, 0, canvas.frameTicks / 3 % 2, false);
                        }
                    }

                    break;
                } catch (Exception e) {
                    break;
                }
            // Choice menu: labels are centred in a panel in the middle of the screen.
            case 8: {
                this.drawWorld(graphics);
                int panelHeight = this.menuItems.length * this.lineHeight + 10;
                DrawUtil.drawPanel(graphics, 0, (canvas.screenHeight - panelHeight) / 2, canvas.screenWidth, panelHeight, true);

                for (int i = 0; i < this.menuItems.length; ++i) {
                    graphics.drawString(this.menuItems[i], (canvas.screenWidth - GameCanvas.font.stringWidth(this.menuItems[i])) / 2,
                            (canvas.screenHeight - panelHeight) / 2 + 5 + i * this.lineHeight, 0);
                }

                // The cursor image sits 10 pixels right of the selected label.
                graphics.drawImage(fingerImage, canvas.screenWidth / 2 + GameCanvas.font.stringWidth(this.menuItems[this.menuIndex]) / 2 + 10,
                        (canvas.screenHeight - panelHeight) / 2 + 10 + this.menuIndex * this.lineHeight, 0);
                break;
            }
            // Transition: the world is drawn, then black shapes sized from animPos or animStrips
            // are laid over it on an animLimit grid. Each shape is moved back by half a grid step.
            case 9: {
                this.drawWorld(graphics);
                switch (this.animMode) {
                    case 0:
                    case 1:
                        graphics.setColor(0, 0, 0);
                        // Modes 0 and 1 draw squares of side animPos at every grid point. The
                        // squares grow or shrink until they join or vanish.
                        for (int col = 0; col <= this.animCols; ++col) {
                            for (int row = 0; row <= this.animRows; ++row) {
                                graphics.fillRect(col * this.animLimit - this.animLimit / 2, row * this.animLimit - this.animLimit / 2, this.animPos, this.animPos);
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        graphics.setColor(0, 0, 0);
                        for (int col = 0; col <= this.animCols; ++col) {
                            graphics.fillRect(col * this.animLimit - this.animLimit / 2, 0, this.animPos, canvas.screenHeight);
                        }
                        break;
                    case 4:
                    case 5:
                        graphics.setColor(0, 0, 0);
                        for (int row = 0; row <= this.animRows; ++row) {
                            graphics.fillRect(0, row * this.animLimit - this.animLimit / 2, canvas.screenWidth, this.animPos);
                        }
                        break;
                    // Modes 6 to 9 draw full-height columns whose widths come from animStrips, one
                    // per column.
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        graphics.setColor(0, 0, 0);
                        for (int col = 0; col < this.animCols; ++col) {
                            graphics.fillRect(col * this.animLimit - this.animLimit / 2, 0, this.animStrips[col], canvas.screenHeight);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 10:
                this.pauseMenu.paint(graphics);
                break;
            // Loading screen: a black background with a bar of 18-pixel image pieces along the
            // bottom.
            case 13: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                int barY = canvas.screenHeight - 15;
                int barWidth;
                // Bar width is screenWidth * progress / 100. For example, 240 pixels at 50 percent
                // gives 120, which takes 120 / 18 + 1 = 7 pieces.
                int pieces = (barWidth = canvas.screenWidth * 100 * this.progress / 10000) / 18 + 1;

                for (int i = 0; i < pieces; ++i) {
                    graphics.drawImage(this.loadBarImage, i * 18, barY, 0);
                }

                graphics.setColor(255, 255, 255);
                break;
            }
            default:
                break;
        }

        // The first queued message is drawn over every state. When the queue is empty the flag is
        // cleared, and the method returns without drawing the banner or ticker this frame.
        if (this.messageShowing) {
            if (this.messageQueue.isEmpty()) {
                this.messageShowing = false;
                return;
            }

            String[] lines = (String[]) this.messageQueue.elementAt(0);
            DrawUtil.drawPanel(graphics, -1, (canvas.screenHeight - this.lineHeight * lines.length - 10) / 2,
                    canvas.screenWidth, this.lineHeight * lines.length + 10, true);
            graphics.setColor(0);
            // A message taller than the screen shows visibleRows lines starting at messageScroll,
            // which is clamped to a valid range first.
            if (lines.length - this.visibleRows > 0) {
                if (this.messageScroll > lines.length - this.visibleRows) {
                    this.messageScroll = lines.length - this.visibleRows;
                } else if (this.messageScroll < 0) {
                    this.messageScroll = 0;
                }

                for (int i = this.messageScroll; i < this.messageScroll + this.visibleRows; ++i) {
                    // Lines are left-aligned at x 20 while SmsPurchase.lastStatus is not -1, and
                    // centred otherwise.
                    DrawUtil.drawMarkupText(canvas, graphics, lines[i], SmsPurchase.lastStatus != -1 ? 20 : (canvas.screenWidth - GameCanvas.font.stringWidth(lines[i])) / 2,
                            (canvas.screenHeight - this.lineHeight * this.visibleRows - 10) / 2 + 5 + (i - this.messageScroll) * this.lineHeight, 0);
                }
            } else {
                for (int i = 0; i < lines.length; ++i) {
                    DrawUtil.drawMarkupText(canvas, graphics, lines[i], SmsPurchase.lastStatus != -1 ? 20 : (canvas.screenWidth - GameCanvas.font.stringWidth(lines[i])) / 2,
                            (canvas.screenHeight - this.lineHeight * lines.length - 10) / 2 + 5 + i * this.lineHeight, 0);
                }
            }
        }

        // Banner cycle: it slides down 2 pixels a frame to full height, stays there while
        // tickCounter counts down once per frame, then slides back up, and the line is removed.
        if (this.bannerShowing) {
            if (this.bannerLines.isEmpty()) {
                this.bannerShowing = false;
                return;
            }

            String line = this.bannerLines.elementAt(0).toString();
            // Each frame at full height costs one tick, so a banner started with tickCounter 4
            // stays shown for 4 frames.
            if (this.tickCounter > 0) {
                this.bannerY += 2;
                if (this.bannerY > this.lineHeight + 10) {
                    this.bannerY = this.lineHeight + 10;
                    --this.tickCounter;
                }
            } else {
                // Once off screen, the line is removed and the count is reset to 4 for the next
                // queued line.
                this.bannerY -= 2;
                if (this.bannerY < 0) {
                    this.bannerLines.removeElementAt(0);
                    this.tickCounter = 4;
                    this.bannerY = 0;
                }
            }

            // The panel is drawn above the top edge and moved down by bannerY.
            DrawUtil.drawPanel(graphics, 0, this.bannerY - (this.lineHeight + 10), canvas.screenWidth, this.lineHeight + 10, true);
            graphics.setColor(0);
            DrawUtil.drawMarkupText(canvas, graphics, line, (canvas.screenWidth - GameCanvas.font.stringWidth(line)) / 2, this.bannerY - this.lineHeight - 5, 0);
        }

        // Ticker cycle: it slides up from the bottom while scrollX still equals screenWidth,
        // scrolls left until the text is fully past the left edge, then slides down and clears
        // itself.
        if (this.scrollShowing) {
            if (this.bannerText == null) {
                this.scrollShowing = false;
                return;
            }

            // The text stays at the right edge until the panel is fully up; the first scroll step
            // ends that phase.
            if (this.scrollX == canvas.screenWidth) {
                this.scrollHeight += 2;
                if (this.scrollHeight > this.lineHeight + 10) {
                    this.scrollHeight = this.lineHeight + 10;
                    this.scrollX -= this.scrollSpeed;
                }
            } else if (this.scrollX > -(this.textWidth + 10)) {
                this.scrollX -= this.scrollSpeed;
            } else {
                // Scrolling goes on while the panel slides down, and the ticker is cleared when
                // the height falls below 0.
                this.scrollX -= this.scrollSpeed;
                this.scrollHeight -= 2;
                if (this.scrollHeight < 0) {
                    this.scrollHeight = 0;
                    this.bannerText = null;
                    this.scrollShowing = false;
                    return;
                }
            }

            DrawUtil.drawPanel(graphics, 0, canvas.screenHeight - this.scrollHeight, canvas.screenWidth, this.lineHeight + 10, true);
            graphics.setColor(0);
            // The clip keeps a 10-pixel margin on both sides for the scrolling text and is
            // restored afterwards.
            graphics.setClip(10, 0, canvas.screenWidth - 20, canvas.screenHeight);
            DrawUtil.drawMarkupText(canvas, graphics, this.bannerText, this.scrollX, canvas.screenHeight - this.lineHeight - 5, 0);
            graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        }
    }

    /**
     * Adds a line to the top-banner queue. The hold count is reset only when no banner is on
     * screen, so one that is already showing keeps its timing.
     */
    private void queueMessage(String text) {
        if (this.bannerY == 0) {
            this.tickCounter = 4;
        }

        this.bannerLines.addElement(text);
        this.bannerShowing = true;
    }

    /**
     * Wraps the text to the screen width less 40 pixels and queues it. update removes one queued
     * message on each key press.
     */
    public final void showMessage(String text) {
        this.messageQueue.addElement(DrawUtil.wrapText(text, canvas.screenWidth - 40, canvas));
        this.messageShowing = true;
    }

    /**
     * Draws the tile buffer, hotspot outlines and sprites in y order. While drawing it also
     * resolves melee hits both ways, then draws the HUD. Hit testing uses screen coordinates built
     * from viewX, viewY and the centring margins.
     */
    private void drawWorld(Graphics graphics) {
        // Nothing is drawn between a map change and the transition that follows it.
        if (this.transitionPending) {
            return;
        }

        // On a frame with no offset the view jumps by -2 * shakeDir plus randomInt(4 * shakeDir)
        // on each axis, and the next frame puts it back. The jitter therefore shows on every other
        // frame.
        if (this.shakeDir != -1) {
            if (this.shakeX == 0 && this.shakeY == 0) {
                this.shakeX -= this.shakeDir << 1;
                this.shakeX += DrawUtil.randomInt(this.shakeDir << 2);
                this.shakeY -= this.shakeDir << 1;
                this.shakeY += DrawUtil.randomInt(this.shakeDir << 2);
            } else {
                this.shakeX = 0;
                this.shakeY = 0;
            }
        }

        // Clears to black so that areas outside a small map show black.
        graphics.setColor(0);
        graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        int shakeOffX = this.shakeX;
        int shakeOffY = this.shakeY;
        if (this.tileBuffer != null) {
            // A map narrower or shorter than the screen is centred, replacing the scroll offset.
            // For example, 10 columns of 16 pixels on a 240-pixel screen give an offset of 40.
            if (this.map.columns * TileMap.tileWidth <= canvas.screenWidth) {
                this.offsetX = canvas.screenWidth - this.map.columns * TileMap.tileWidth >> 1;
            }

            if (this.map.rows * TileMap.tileHeight <= canvas.screenHeight) {
                this.offsetY = canvas.screenHeight - this.map.rows * TileMap.tileHeight >> 1;
            }

            // the tile buffer is a ring buffer; draw it in up to four pieces
            if (this.bufShiftX == 0 && this.bufShiftY == 0) {
                graphics.drawImage(this.tileBuffer, this.offsetX + shakeOffX, this.offsetY + shakeOffY, 0);
            } else if (this.bufShiftX != 0 && this.bufShiftY == 0) {
                // Columns from bufShiftX to the end come first on screen, and the wrapped columns
                // from 0 follow them.
                DrawUtil.drawClippedImage(graphics, this.tileBuffer, this.offsetX + shakeOffX, this.offsetY + shakeOffY, this.bufShiftX * TileMap.tileWidth, 0,
                        (this.bufCols - this.bufShiftX) * TileMap.tileWidth, this.bufRows * TileMap.tileHeight);
                DrawUtil.drawClippedImage(graphics, this.tileBuffer, this.offsetX + shakeOffX + (this.bufCols - this.bufShiftX) * TileMap.tileWidth, this.offsetY + shakeOffY, 0, 0,
                        this.bufShiftX * TileMap.tileWidth, this.bufRows * TileMap.tileHeight);
            } else if (this.bufShiftX == 0 && this.bufShiftY != 0) {
                // The same split for rows when only the vertical ring offset is set.
                DrawUtil.drawClippedImage(graphics, this.tileBuffer, this.offsetX + shakeOffX, this.offsetY + shakeOffY, 0, this.bufShiftY * TileMap.tileHeight,
                        this.bufCols * TileMap.tileWidth, (this.bufRows - this.bufShiftY) * TileMap.tileHeight);
                DrawUtil.drawClippedImage(graphics, this.tileBuffer, this.offsetX + shakeOffX, this.offsetY + shakeOffY + (this.bufRows - this.bufShiftY) * TileMap.tileHeight, 0, 0,
                        this.bufCols * TileMap.tileWidth, this.bufShiftY * TileMap.tileHeight);
            } else {
                // With both offsets set, the four quadrants are drawn so the window appears in map
                // order.
                DrawUtil.drawClippedImage(graphics, this.tileBuffer, this.offsetX + shakeOffX, this.offsetY + shakeOffY, this.bufShiftX * TileMap.tileWidth, this.bufShiftY * TileMap.tileHeight,
                        (this.bufCols - this.bufShiftX) * TileMap.tileWidth, (this.bufRows - this.bufShiftY) * TileMap.tileHeight);
                DrawUtil.drawClippedImage(graphics, this.tileBuffer, this.offsetX + shakeOffX, this.offsetY + shakeOffY + (this.bufRows - this.bufShiftY) * TileMap.tileHeight, this.bufShiftX * TileMap.tileWidth, 0,
                        (this.bufCols - this.bufShiftX) * TileMap.tileWidth, this.bufShiftY * TileMap.tileHeight);
                DrawUtil.drawClippedImage(graphics, this.tileBuffer, this.offsetX + shakeOffX + (this.bufCols - this.bufShiftX) * TileMap.tileWidth, this.offsetY + shakeOffY, 0, this.bufShiftY * TileMap.tileHeight,
                        this.bufShiftX * TileMap.tileWidth, (this.bufRows - this.bufShiftY) * TileMap.tileHeight);
                DrawUtil.drawClippedImage(graphics, this.tileBuffer, this.offsetX + shakeOffX + (this.bufCols - this.bufShiftX) * TileMap.tileWidth, this.offsetY + shakeOffY + (this.bufRows - this.bufShiftY) * TileMap.tileHeight, 0, 0,
                        this.bufShiftX * TileMap.tileWidth, this.bufShiftY * TileMap.tileHeight);
            }
        }

        // Half of any overhang of the view over the screen. Subtracting it centres the view; for
        // example, 16 columns of 16 pixels on 240 pixels give 8.
        int marginX = (this.viewCols * TileMap.tileWidth - canvas.screenWidth) / 2;
        int marginY = (this.viewRows * TileMap.tileHeight - canvas.screenHeight) / 2;
        int originX = marginX + this.shakeX;
        int originY = marginY + this.shakeY;
        graphics.setColor(0, 0, 0);
        int hotspotCount = this.hotspots.size();
        graphics.setColor(16711680);

        for (int i = 0; i < hotspotCount; ++i) {
            Bounds hotspot = (Bounds) this.hotspots.elementAt(i);
            // right and bottom are used as the rectangle's x and y here and in updateAI's touch
            // test.
            graphics.drawRect(hotspot.right - this.viewX - originX, hotspot.bottom - this.viewY - originY, hotspot.width, hotspot.height);
        }

        // A fresh list, so adding the player does not change actors or monsters.
        Vector all;
        (all = mergeLists(this.actors, this.monsters)).addElement(this.player);
        Vector sorted = new Vector();
        Vector extra = new Vector();
        int total = all.size();

        // order sprites by y so that lower ones are drawn on top
        for (int i = 0; i < total; ++i) {
            // Insertion sort on y. A sprite goes in front of the first one with equal or greater
            // y, so the list ends up in ascending y and lower sprites are drawn last, on top.
            Sprite sprite = (Sprite) all.elementAt(i);
            int sortedCount = sorted.size();
            boolean inserted = false;

            for (int j = 0; j < sortedCount; ++j) {
                Sprite other = (Sprite) sorted.elementAt(j);
                // On equal y the later sprite goes first. The player is appended last, so it is
                // drawn beneath sprites that share its y.
                if (sprite.y <= other.y) {
                    sorted.insertElementAt(sprite, j);
                    inserted = true;
                    break;
                }
            }

            if (!inserted) {
                sorted.addElement(sprite);
            }
        }

        Vector drawList;
        int drawCount = (drawList = mergeLists(sorted, extra)).size();
        // The player's frame box in screen coordinates, used when monsters' attacks are tested
        // against the player.
        Rect playerBox = Animation.frameRect(this.spriteCache.animationFor(this.player.animId, this.player.variant), this.player.animIndex, this.player.frameIndex);
        playerBox.x += this.player.x - this.viewX - originX;
        playerBox.y += this.player.y - this.viewY - originY;

        // Sprites with active false are neither drawn nor take part in combat.
        for (int i = 0; i < drawCount; ++i) {
            Sprite sprite;
            if ((sprite = (Sprite) drawList.elementAt(i)).active) {
                // Culls sprites whose origin lies more than 10 pixels beyond the top-left or 30
                // beyond the bottom-right of the screen. The combat code below still runs for
                // culled sprites.
                if (sprite.visible && sprite.x - this.viewX >= -10 && sprite.x - this.viewX <= canvas.screenWidth + 30
                        && sprite.y - this.viewY >= -10 && sprite.y - this.viewY <= canvas.screenHeight + 30) {
                    // Variant 4 sprites use the variant 0 animation set. offsetY is added to x and
                    // offsetX to y, and the knockback below relies on that pairing.
                    Animation.draw(this.spriteCache.animationFor(sprite.animId, sprite.variant == 4 ? 0 : sprite.variant), graphics,
                            sprite.x - this.viewX + sprite.offsetY - originX, sprite.y - this.viewY + sprite.offsetX - originY,
                            sprite.animIndex, sprite.frameIndex, false);
                }

                // A variant 1 sprite with typeId 0 supplies the attack rectangle from its hitbox,
                // moved into screen space.
                if (sprite.variant == 1) {
                    if (sprite.typeId == 0) {
                        this.attackRect = Animation.frameHitbox(this.spriteCache.animationFor(sprite.animId, sprite.variant), sprite.animIndex, sprite.frameIndex);
                        if (this.attackRect != null) {
                            this.attackRect.x += sprite.x - this.viewX - originX;
                            this.attackRect.y += sprite.y - this.viewY - originY;
                        }
                    }
                } else if (sprite.variant == 0) {
                    // Variant 0 sprites are monsters. The stats come from the first monster with
                    // the same typeId, and frame 0 of animation 0 sets the health bar width.
                    Player monster = this.findMonster(sprite.typeId);
                    Animation monsterAnim = this.spriteCache.animationFor(sprite.animId, sprite.variant);
                    int[] frameSize = Animation.frameSize(monsterAnim, 0, 0);
                    // hitSlot is cleared unless a hit has landed and the slot is 0 to 3.
                    if (monster.hitSlot < 0 || !this.struck || monster.hitSlot == 4) {
                        monster.hitSlot = -1;
                    }

                    if (this.attackRect != null && monster.visible) {
                        // A dead monster skips the rest of this loop pass, including its health
                        // bar.
                        if (monster.hp <= 0) {
                            continue;
                        }

                        Rect monsterBox = Animation.frameRect(monsterAnim, sprite.animIndex, sprite.frameIndex);
                        // A zero-sized attack rectangle never hits.
                        if ((this.attackRect.width != 0 || this.attackRect.height != 0) && DrawUtil.isInRect(this.attackRect.x, this.attackRect.y,
                                this.attackRect.width, this.attackRect.height, monsterBox.x + sprite.x - this.viewX - originX,
                                monsterBox.y + sprite.y - this.viewY - originY, monsterBox.width, monsterBox.height)) {
                            // player hits the monster
                            // Player hits a monster. raw = attack - armor. With chance luck
                            // out of 100 it grows by a third and luckyHit is set, which is used
                            // here only as the sign of the shown number. For example, raw 20
                            // becomes 26.
                            int hitSlot = this.player.animIndex / 4 - 2;
                            // hitSlot is animIndex / 4 - 2; for example, player animIndex 13 gives
                            // 1.
                            int damage;
                            if (monster.hp == 0) {
                                damage = 0;
                            } else {
                                // raw is the player's attack less the monster's armor, and may be
                                // negative.
                                int raw = this.player.attack - monster.armor;
                                monster.hitSlot = hitSlot;
                                if (DrawUtil.randomInt(100) < monster.world.player.luck) {
                                    raw += raw / 3;
                                    monster.luckyHit = true;
                                } else {
                                    monster.luckyHit = false;
                                }

                                int dealt;
                                // Damage is raw - level * 5 / 2 + randomInt(level * 5). For
                                // example, level 4 and raw 20 give 10 + randomInt(20). A result of
                                // 0 or less deals nothing.
                                if ((dealt = raw - monster.world.player.level * 5 / 2 + DrawUtil.randomInt(monster.world.player.level * 5)) <= 0) {
                                    damage = 0;
                                } else {
                                    monster.hp -= dealt;
                                    // The killing blow clamps hp to 0 and resets the monster's AI,
                                    // and the player earns xp.
                                    if (monster.hp <= 0) {
                                        monster.hp = 0;
                                        monster.hitSlot = -1;
                                        monster.aiState = 0;
                                        Building killer = monster.world.player;
                                        // half is half the sum of the monster's four combat stats.
                                        // For example, a sum of 60 gives half 30. The lucky path
                                        // gives 25 + randomInt(8), and the other path 27 +
                                        // randomInt(5).
                                        int half = (monster.attack + monster.armor + monster.techAttack + monster.techArmor) / 2;
                                        int reward;
                                        if (monster.world.player.luck > DrawUtil.randomInt(100)) {
                                            int base = half - half / 6;
                                            reward = base + DrawUtil.randomInt(base / 3);
                                        } else {
                                            int base = half - half / 10;
                                            reward = base + DrawUtil.randomInt(base / 5);
                                        }

                                        // Experience is twice the reward, and it is also passed to
                                        // pushHistory.
                                        int xpGain = reward << 1;
                                        killer.xp += xpGain;
                                        killer.pushHistory(xpGain);
                                        // A level-up needs xp strictly above xpNeeded. It resets
                                        // xp to 0, so any surplus is lost, adds 2 to power and
                                        // physical, and fills hp and mp after recalculate.
                                        if (killer.xp > killer.xpNeeded) {
                                            killer.regenStep = 0;
                                            killer.regenTimer = -99;
                                            ++killer.level;
                                            killer.power += 2;
                                            killer.physical += 2;
                                            killer.xpNeeded = killer.costForLevel(killer.level);
                                            killer.recalculate();
                                            killer.xp = 0;
                                            killer.hp = killer.maxHp;
                                            killer.mp = killer.maxMp;
                                        }
                                    }

                                    damage = dealt;
                                }
                            }

                            // The sign of the number only records luckyHit, and the magnitude is
                            // the damage.
                            int shown = damage;
                            if (monster.luckyHit) {
                                shown = -shown;
                            }

                            // Any hit sets struck, which keeps later hitSlot values from being
                            // cleared.
                            if (shown != 0) {
                                this.struck = true;
                                // When player.isFacing(2), (3) or (4) holds, the monster is also
                                // knocked back 5 pixels in the player's facing direction before
                                // its hurt animation.
                                if (!this.player.isFacing(2) && !this.player.isFacing(3) && !this.player.isFacing(4)) {
                                    monster.setAnimation(monster.animIndex % 4, 3, 1);
                                } else {
                                    // knock the monster back in the player's facing direction
                                    int facing = this.player.animIndex % 4;
                                    // Facings 0 and 1 change offsetX, which is drawn on the y
                                    // axis, and facings 2 and 3 change offsetY, drawn on x.
                                    if (facing == 0) {
                                        monster.offsetX -= 5;
                                    } else if (facing == 1) {
                                        monster.offsetX += 5;
                                    } else if (facing == 2) {
                                        monster.offsetY -= 5;
                                    } else if (facing == 3) {
                                        monster.offsetY += 5;
                                    }

                                    monster.setAnimation(monster.animIndex % 4, 3, 1);
                                }
                            }
                        }
                    }

                    Rect monsterHit;
                    // Monsters only deal damage while monster.isFacing(2) or (3) holds and the
                    // current frame has a hitbox.
                    if ((monster.isFacing(2) || monster.isFacing(3)) && (monsterHit = Animation.frameHitbox(monsterAnim, sprite.animIndex, sprite.frameIndex)) != null) {
                        // A player who is already defeated skips the rest of this pass, including
                        // the monster's health bar.
                        if (this.player.hp <= 0 && this.player.defeated) {
                            continue;
                        }

                        // The hit lands only if the player box is not zero-sized, the boxes
                        // overlap, the monster is on the ticksRemaining 4 frame, and player
                        // animIndex / 4 is at most 6.
                        if ((playerBox.width != 0 || playerBox.height != 0) && DrawUtil.isInRect(playerBox.x, playerBox.y, playerBox.width, playerBox.height,
                                monsterHit.x + sprite.x - this.viewX - originX, monsterHit.y + sprite.y - this.viewY - originY, monsterHit.width, monsterHit.height)
                                && monster.ticksRemaining == 4 && this.player.animIndex / 4 <= 6) {
                            // monster hits the player
                            boolean useArmor = false;
                            // Monster hits player. The hit counts only on the frame when the
                            // monster's ticksRemaining is 4, which gives one hit per swing. The
                            // defence stat is armor when randomInt(60)+level beats luck, and
                            // techArmor otherwise.
                            if (DrawUtil.randomInt(60) + monster.level > this.player.luck) {
                                useArmor = true;
                            }

                            // target is the player, and its stats are changed in place.
                            Building target = this.player;
                            int attack = monster.attack;
                            int damage;
                            if (target.hp <= 0) {
                                damage = 0;
                            } else {
                                int raw;
                                if (useArmor) {
                                    raw = attack - target.armor;
                                } else {
                                    raw = attack - target.techArmor;
                                }

                                // The base hit varies by a tenth of attack each way. For example,
                                // attack 30 against armor 10 gives 17 + randomInt(6).
                                int dealt = raw - attack / 10 + DrawUtil.randomInt(attack / 5);
                                int roll;
                                // luck drives two reductions from one roll: below
                                // luck/10 cancels the hit and below luck cuts a third.
                                // A second, separate roll below luck/3 also cancels it.
                                if ((roll = DrawUtil.randomInt(100)) < target.luck / 10) {
                                    dealt = 0;
                                } else if (roll < target.luck) {
                                    dealt -= dealt / 3;
                                }

                                // The second luck roll can cancel a hit that the first roll
                                // already cut.
                                if (DrawUtil.randomInt(100) < target.luck / 3) {
                                    dealt = 0;
                                }

                                // Only a positive hit can crit. A 30 percent roll adds a third and
                                // sets player.crit, which makes the shown number negative.
                                if (dealt <= 0) {
                                    damage = 0;
                                } else {
                                    if (DrawUtil.randomInt(100) < 30) {
                                        dealt += dealt / 3;
                                        target.crit = true;
                                    } else {
                                        target.crit = false;
                                    }

                                    if (dealt < 0) {
                                        dealt = 0;
                                    }

                                    // shield absorbs damage before hp does. While shield is at
                                    // least the hit, hp is untouched.
                                    if (target.shield >= dealt) {
                                        target.shield -= dealt;
                                        damage = 0;
                                    } else {
                                        if (target.shield < dealt) {
                                            dealt -= target.shield;
                                            target.shield = 0;
                                        }

                                        target.hp -= dealt;
                                        if (target.hp < 0) {
                                            target.hp = 0;
                                        }

                                        damage = dealt;
                                    }
                                }
                            }

                            // The sign marks a crit, as luckyHit does for monsters.
                            int shown = damage;
                            if (this.player.crit) {
                                shown = -shown;
                            }

                            // Any damage, even when the shield took all of it, plays the player's
                            // hurt animation.
                            if (shown != 0) {
                                this.player.setAnimation(this.player.animIndex % 4, 5, 1);
                            }

                            // Both defeat flags are set here. update then ends the game on the
                            // next key press that dismisses a message.
                            if (this.player.hp <= 0) {
                                this.player.defeated = true;
                                this.player.defeatedFlag = true;
                            }
                        }
                    }

                    // The health bar is as wide as the monster's first frame, and its fill is
                    // width * hp / maxHp. For example, width 32 with 15 of 60 hp fills 8 pixels.
                    if (monster.hp > 0) {
                        int barWidth;
                        int fill = (barWidth = frameSize[0]) * 100 * monster.hp / monster.maxHp / 100;
                        graphics.setColor(2367050);
                        int barX = sprite.x - this.viewX - (barWidth + 2) / 2 - originX;
                        int barY = sprite.y - this.viewY - originY + 2;
                        graphics.drawRect(barX, barY, barWidth + 1, 4);
                        // The fill colour depends on whether the monster is more than 5 levels
                        // above or below the player, with a third colour for anything in between.
                        if (monster.level - this.player.level > 5) {
                            graphics.setColor(16711680);
                        } else if (this.player.level - monster.level > 5) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(1044480);
                        }

                        graphics.fillRect(barX + 1, barY + 1, fill, 3);
                    }
                }
            }
        }

        // The shake offset lasts one frame, and the next frame decides again whether to jitter.
        this.shakeX = 0;
        this.shakeY = 0;
        graphics.setColor(16711680);
        // HUD: hp over max hp and the level at the top left, and two soft-key labels in the bottom
        // corners.
        graphics.drawString(new StringBuffer().append("生命：").append(this.player.hp).append("/").append(this.player.maxHp).toString(), 0, 0, 0);
        graphics.setColor(0);
        graphics.drawString(new StringBuffer().append("等级：").append(this.player.level).toString(), 0, GameCanvas.fontHeight + 2, 0);
        graphics.setColor(16711680);
        graphics.drawString("菜单", 0, canvas.screenHeight - GameCanvas.fontHeight, 0);
        graphics.drawString("任务", canvas.screenWidth - GameCanvas.font.stringWidth("任务"), canvas.screenHeight - GameCanvas.fontHeight, 0);
        // The arrow is drawn at the centre when arrowBlink is set and at the right edge otherwise.
        // Since arrowBlink is cleared here, updateAI sets it again every frame it applies.
        if (this.showArrow) {
            Animation.draw(buttonAnimation, graphics, this.arrowBlink ? canvas.screenWidth / 2 : canvas.screenWidth - 10, canvas.screenHeight, 0, frameCounter / 5 % 2, false);
            this.arrowBlink = false;
        }
    }

    /**
     * Returns the first monster with this typeId, or null when there is none.
     */
    private Player findMonster(int typeId) {
        int count = this.monsters.size();

        for (int i = 0; i < count; ++i) {
            if (((Player) this.monsters.elementAt(i)).typeId == typeId) {
                return (Player) this.monsters.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Always returns a new Vector, so callers can add to it without changing the source lists.
     * Null inputs count as empty, and each element is cast to Sprite.
     */
    private static Vector mergeLists(Vector first, Vector second) {
        Vector merged = new Vector();
        if (first != null) {
            for (int i = 0; i < first.size(); ++i) {
                merged.addElement((Sprite) first.elementAt(i));
            }
        }

        if (second != null) {
            for (int i = 0; i < second.size(); ++i) {
                merged.addElement((Sprite) second.elementAt(i));
            }
        }

        return merged;
    }

    /**
     * Per-frame logic. It handles keys for the current state first, then ticks that state, then
     * takes the next script command and runs it while in state 1, 7 or 10.
     */
    public final void update() {
        // keyState 0 means no key this frame.
        if (GameCanvas.keyState != 0) {
            // While a message is up, any key removes one message and no other key handling runs.
            if (this.messageShowing) {
                if (!this.messageQueue.isEmpty()) {
                    this.messageQueue.removeElementAt(0);
                }

                if (this.messageQueue.isEmpty()) {
                    this.messageShowing = false;
                }

                // Dismissing a message after defeat clears all text and requests scene 1 through
                // GameCanvas.pendingScene.
                if (this.player.defeated && this.player.hp <= 0) {
                    this.messageQueue.removeAllElements();
                    this.bannerLines.removeAllElements();
                    this.scratchLines = null;
                    this.bannerText = null;
                    GameCanvas.pendingScene = 1;
                }

                SmsPurchase.lastStatus = -1;
                canvas.clearKeyState();
            } else if (state == 1 && this.pendingTasks != null) {
                canvas.clearKeyState();
            } else {
                keys:
                switch (state) {
                    case 1: {
                        // Animation indexes above 28 block all walking input.
                        if (this.player.animIndex > 28) {
                            canvas.clearKeyState();
                            break;
                        }

                        // Only keys 64 and 32 pass while player.phase is neither 0 nor 2. Other
                        // keys wait until phase is 0 or 2.
                        if (GameCanvas.keyState != 64 && GameCanvas.keyState != 32 && !(this.player.phase == 0 || this.player.phase == 2)) {
                            break;
                        }

                        // Key codes are grouped in pairs per direction and mapped to facings 0 to
                        // 3, which use tryMoveActor's direction numbers.
                        switch (GameCanvas.keyState) {
                            case 1:
                            case 512: {
                                // Turning to face the key's direction comes first, so the
                                // collision probe uses the new facing's frame box.
                                if (this.player.animIndex % 4 != 0) {
                                    this.player.setAnimation(0, 0, -1);
                                }

                                // A free step moves the camera, and the player moves by the same
                                // change in camX and camY. When the scroll is refused, both
                                // changes are 0.
                                if (this.tryMoveActor(this.player, this.player.animIndex % 4) == 0) {
                                    this.player.setAnimation(0, 1, -1);
                                    int oldX = this.camX;
                                    int oldY = this.camY;
                                    this.scrollDown(this.player.frameTicks);
                                    this.player.x += oldX - this.camX;
                                    this.player.y -= oldY - this.camY;
                                    break keys;
                                }

                                int slide;
                                // When blocked, checkActorSlide decides the sideways slide: 1 goes
                                // toward smaller x and -1 toward larger x. A result of 0 leaves
                                // the player in place.
                                if ((slide = this.checkActorSlide(this.player, this.player.animIndex % 4)) != 0) {
                                    if (slide == 1) {
                                        int oldX = this.camX;
                                        int oldY = this.camY;
                                        this.scrollLeft(this.player.frameTicks);
                                        this.player.x -= oldX - this.camX;
                                        this.player.y += oldY - this.camY;
                                    } else {
                                        int oldX = this.camX;
                                        int oldY = this.camY;
                                        this.scrollRight(this.player.frameTicks);
                                        this.player.x += this.camX - oldX;
                                        this.player.y += oldY - this.camY;
                                    }
                                }

                                break keys;
                            }
                            case 2:
                            case 32768: {
                                if (this.player.animIndex % 4 != 1) {
                                    this.player.setAnimation(1, 0, -1);
                                }

                                // A free step breaks only the inner switch, so it reaches the
                                // scrollUp code after that switch.
                                if (this.tryMoveActor(this.player, this.player.animIndex % 4) == 0) {
                                    this.player.setAnimation(1, 1, -1);
                                    break;
                                }

                                int slide;
                                if ((slide = this.checkActorSlide(this.player, this.player.animIndex % 4)) != 0) {
                                    if (slide == 1) {
                                        int oldX = this.camX;
                                        int oldY = this.camY;
                                        this.scrollLeft(this.player.frameTicks);
                                        this.player.x -= oldX - this.camX;
                                        this.player.y += oldY - this.camY;
                                    } else {
                                        int oldX = this.camX;
                                        int oldY = this.camY;
                                        this.scrollRight(this.player.frameTicks);
                                        this.player.x += this.camX - oldX;
                                        this.player.y += oldY - this.camY;
                                    }
                                }

                                break keys;
                            }
                            // Facing 2 moves toward smaller x. When blocked, it slides along y: 1
                            // toward smaller y, otherwise toward larger y.
                            case 4:
                            case 2048: {
                                if (this.player.animIndex % 4 != 2) {
                                    this.player.setAnimation(2, 0, -1);
                                }

                                if (this.tryMoveActor(this.player, this.player.animIndex % 4) == 0) {
                                    this.player.setAnimation(2, 1, -1);
                                    int oldX = this.camX;
                                    int oldY = this.camY;
                                    this.scrollLeft(this.player.frameTicks);
                                    this.player.x -= oldX - this.camX;
                                    this.player.y += oldY - this.camY;
                                    break keys;
                                }

                                int slide;
                                if ((slide = this.checkActorSlide(this.player, this.player.animIndex % 4)) != 0) {
                                    if (slide == 1) {
                                        int oldX = this.camX;
                                        int oldY = this.camY;
                                        this.scrollDown(this.player.frameTicks);
                                        this.player.x += oldX - this.camX;
                                        this.player.y -= oldY - this.camY;
                                    } else {
                                        int oldX = this.camX;
                                        int oldY = this.camY;
                                        this.scrollUp(this.player.frameTicks);
                                        this.player.x += oldX - this.camX;
                                        this.player.y += this.camY - oldY;
                                    }
                                }

                                break keys;
                            }
                            // Facing 3 moves toward larger x. A slide of 1 goes toward smaller y,
                            // and a slide of -1 breaks out to the shared scrollUp code.
                            case 8:
                            case 8192: {
                                if (this.player.animIndex % 4 != 3) {
                                    this.player.setAnimation(3, 0, -1);
                                }

                                if (this.tryMoveActor(this.player, this.player.animIndex % 4) == 0) {
                                    this.player.setAnimation(3, 1, -1);
                                    int oldX = this.camX;
                                    int oldY = this.camY;
                                    this.scrollRight(this.player.frameTicks);
                                    this.player.x += this.camX - oldX;
                                    this.player.y += oldY - this.camY;
                                    break keys;
                                }

                                int slide;
                                if ((slide = this.checkActorSlide(this.player, this.player.animIndex % 4)) != 0) {
                                    if (slide != 1) {
                                        break;
                                    }

                                    int oldX = this.camX;
                                    int oldY = this.camY;
                                    this.scrollDown(this.player.frameTicks);
                                    this.player.x += oldX - this.camX;
                                    this.player.y -= oldY - this.camY;
                                }

                                break keys;
                            }
                            // With no task in reach, confirm starts an attack chosen by the
                            // player's current isFacing result. With a task in reach, confirm
                            // starts that task.
                            case 16:
                            case 4096:
                                if (this.showArrow) {
                                    this.showArrow = false;
                                }

                                // Attacks are queued while player.isFacing(2) or (3) holds, and
                                // set at once while isFacing(0) or (1) holds.
                                if (this.foundTask == null) {
                                    if (!this.player.isFacing(1) && !this.player.isFacing(0)) {
                                        if (this.player.isFacing(2)) {
                                            this.player.queueAnimation(this.player.animIndex % 4, 3, 1);
                                            break keys;
                                        }

                                        if (this.player.isFacing(3)) {
                                            this.player.queueAnimation(this.player.animIndex % 4, 4, 1);
                                        }

                                        break keys;
                                    }

                                    this.player.setAnimation(this.player.animIndex % 4, 2, 1);
                                    break keys;
                                }

                                // foundTask comes from updateAI. The command feed at the end of
                                // update starts it.
                                this.pendingTasks = this.foundTask;
                                canvas.clearKeyState();
                                break keys;
                            // The pause menu is created once and reused, and handling it as state
                            // 10 keeps the previous state on the stack.
                            case 32:
                                if (this.pauseMenu == null) {
                                    this.pauseMenu = new PauseMenu(this);
                                }

                                this.pauseMenu.reset();
                                canvas.clearKeyState();
                                pushState((byte) 10);
                                break keys;
                            // Shows the current target task's hint, or the no-task text when
                            // targetSlot is -1, after dropping queued messages.
                            case 64:
                                this.messageQueue.removeAllElements();
                                if (this.player.targetSlot == -1) {
                                    this.showMessage("无任务");
                                } else {
                                    this.showMessage(new StringBuffer().append("任务：").append(DrawUtil.getHintText(this.player.targetSlot)).toString());
                                }

                                canvas.clearKeyState();
                                break keys;
                            default:
                                break keys;
                        }

                        // moving down, also reached when a sideways slide goes down
                        int oldX = this.camX;
                        int oldY = this.camY;
                        this.scrollUp(this.player.frameTicks);
                        this.player.x += oldX - this.camX;
                        this.player.y += this.camY - oldY;
                        break;
                    }
                    case 4:
                        this.advanceDialogue();
                        break;
                    // Menu keys wrap the cursor around the list. Confirm runs the chosen task
                    // record and returns to the previous state.
                    case 8:
                        switch (GameCanvas.keyState) {
                            case 1:
                            case 4:
                            case 512:
                            case 2048:
                                --this.menuIndex;
                                if (this.menuIndex < 0) {
                                    this.menuIndex = this.menuTargets.length - 1;
                                }
                                break;
                            case 2:
                            case 8:
                            case 8192:
                            case 32768:
                                ++this.menuIndex;
                                if (this.menuIndex > this.menuTargets.length - 1) {
                                    this.menuIndex = 0;
                                }
                                break;
                            case 16:
                            case 4096:
                                this.selectTask(this.menuTargets[this.menuIndex]);
                                popState();
                                break;
                            default:
                                break;
                        }

                        canvas.clearKeyState();
                        break;
                    // When the menu leaves state 10, it is dropped so the next pause builds a
                    // fresh one.
                    case 10:
                        this.pauseMenu.handleKey();
                        if (state != 10) {
                            this.pauseMenu = null;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (this.player != null && this.player.isFacing(1) && state == 1) {
            this.player.stopLoop();
        }

        // A shown message freezes the world unless the current command is kind 61, which can clear
        // messages.
        if (this.messageShowing && (this.currentTask == null || this.currentTask.kind != 61)) {
            return;
        }

        if (++frameCounter > 1000) {
            frameCounter = 0;
        }

        switch (state) {
            case 1:
                this.updateAI();
                break;
            // Typing adds one character every 3 frames. At the end of a line it moves to the next
            // one, unless that line is the last or the window's bottom line; then it stops and
            // shows the arrow.
            case 4:
                --this.tickCounter;
                if (this.tickCounter <= 0) {
                    this.tickCounter = 3;
                    ++this.dialogueChar;
                    if (this.dialogueLines != null && this.dialogueChar > this.dialogueLines[this.dialogueLine].length()) {
                        if (this.dialogueLine != this.dialogueLines.length - 1 && this.dialogueLine != this.visibleLines + this.dialogueTop - 1) {
                            ++this.dialogueLine;
                            this.dialogueChar = 0;
                            break;
                        }

                        this.dialogueChar = this.dialogueLines[this.dialogueLine].length();
                        this.showArrow = true;
                    }
                }
                break;
            // Pans the camera by scrollStep toward (startIndex, endIndex), one x step and one y
            // step per frame. It finishes only when both coordinates equal the target exactly, and
            // then the waiting kind 8 or 10 command is advanced.
            case 5:
                if (this.camX - this.currentTask.startIndex > 0) {
                    this.scrollLeft(this.currentTask.scrollStep);
                } else if (this.camX - this.currentTask.startIndex < 0) {
                    this.scrollRight(this.currentTask.scrollStep);
                }

                if (this.camY - this.currentTask.endIndex > 0) {
                    this.scrollDown(this.currentTask.scrollStep);
                } else if (this.camY - this.currentTask.endIndex < 0) {
                    this.scrollUp(this.currentTask.scrollStep);
                }

                if (this.camY == this.currentTask.endIndex && this.camX == this.currentTask.startIndex) {
                    popState();
                    this.advanceTask();
                }
                break;
            case 6:
                this.updateActors();
                break;
            case 9:
                this.animateTransition();
                break;
            case 10:
                if (this.pauseMenu != null) {
                    this.pauseMenu.clampCursor();
                }
                break;
            default:
                break;
        }

        // Takes the next command from the queue. Once the index reaches the queue's size the queue
        // is cleared, while currentTask still holds the last command.
        if (this.pendingTasks != null && this.currentTask == null) {
            this.currentTask = (Command) this.pendingTasks.elementAt(this.taskIndex);
            ++this.taskIndex;
            if (this.pendingTasks.size() == this.taskIndex) {
                this.clearTaskQueue();
            }
        }

        // Commands run only in states 1, 7 and 10, and other states wait for their own handlers to
        // pop back.
        if (state != 1 && state != 10 && state != 7) {
            if (state == 10 && this.currentTask != null && this.currentTask.kind == 21) {
                this.runCurrentTask();
            }

            return;
        }

        this.runCurrentTask();
    }

    /**
     * One step of the transition set up by startScene. The state pops back once the shapes have
     * fully grown or shrunk.
     */
    private void animateTransition() {
        boolean needsPop = false;
        switch (this.animMode) {
            case 0:
            case 2:
            case 4:
                ++this.animPos;
                if (this.animPos > this.animLimit) {
                    needsPop = true;
                }
                break;
            // Shrinking modes start from a full size and end once animPos falls below 0.
            case 1:
            case 3:
            case 5:
                --this.animPos;
                if (this.animPos < 0) {
                    needsPop = true;
                }
                break;
            // Each frame every started column grows by 5, and the first column still at 0 starts
            // and ends the pass, so columns start one after another left to right. Widths above 30
            // snap back to animLimit.
            case 6:
                for (int i = 0; i < this.animStrips.length; ++i) {
                    if (this.animStrips[i] > 30) {
                        this.animStrips[i] = this.animLimit;
                    } else {
                        if (this.animStrips[i] == 0) {
                            this.animStrips[i] += 5;
                            break;
                        }

                        this.animStrips[i] += 5;
                    }
                }

                // It ends when the last column equals animLimit. With limit 20, that is four
                // frames after it starts.
                if (this.animStrips[this.animStrips.length - 1] == this.animLimit) {
                    needsPop = true;
                }
                break;
            // All columns start at animLimit. One more column begins shrinking each frame, and the
            // transition ends when the last reaches 0.
            case 7:
                for (int i = 0; i < this.animStrips.length; ++i) {
                    if (this.animStrips[i] <= 0) {
                        this.animStrips[i] = 0;
                    } else {
                        if (this.animStrips[i] == this.animLimit) {
                            this.animStrips[i] -= 5;
                            break;
                        }

                        this.animStrips[i] -= 5;
                    }
                }

                if (this.animStrips[this.animStrips.length - 1] == 0) {
                    needsPop = true;
                }
                break;
            // Modes 8 and 9 are the same as 6 and 7 but run right to left, ending on column 0.
            case 8:
                for (int i = this.animStrips.length - 1; i >= 0; --i) {
                    if (this.animStrips[i] > 30) {
                        this.animStrips[i] = this.animLimit;
                    } else {
                        if (this.animStrips[i] == 0) {
                            this.animStrips[i] += 5;
                            break;
                        }

                        this.animStrips[i] += 5;
                    }
                }

                if (this.animStrips[0] == this.animLimit) {
                    needsPop = true;
                }
                break;
            case 9:
                for (int i = this.animStrips.length - 1; i >= 0; --i) {
                    if (this.animStrips[i] <= 0) {
                        this.animStrips[i] = 0;
                    } else {
                        if (this.animStrips[i] == this.animLimit) {
                            this.animStrips[i] -= 5;
                            break;
                        }

                        this.animStrips[i] -= 5;
                    }
                }

                if (this.animStrips[0] == 0) {
                    needsPop = true;
                }
                break;
            default:
                break;
        }

        if (needsPop) {
            popState();
        }
    }

    /**
     * Maps directions 0 to 3 to the scroll method that moves the camera the same way as
     * tryMoveActor's direction numbers.
     */
    private void scrollBy(int dir, int delta) {
        switch (dir) {
            case 0:
                this.scrollDown(delta);
                return;
            case 1:
                this.scrollUp(delta);
                return;
            case 2:
                this.scrollLeft(delta);
                return;
            case 3:
                this.scrollRight(delta);
                break;
            default:
                break;
        }
    }

    /**
     * Scripted movement in state 6. Every flagged actor and the player walk toward their targets,
     * the camera follows one chosen actor, and the state pops once none are left moving.
     */
    private void updateActors() {
        int targetX = 0;
        int targetY = 0;
        // The followed actor's position is recorded before anyone moves, so the camera can follow
        // its change.
        if (this.followActorId != -1) {
            Actor followed = this.findActor(this.followActorId);
            targetX = followed.x;
            targetY = followed.y;
        }

        // blocked marks an actor with a scripted target. When followPath reports arrival, the flag
        // and step are cleared and the actor turns to endFacing.
        if (this.player.blocked) {
            if (this.player.followPath(this.player.stepX, this.player.stepY, true)) {
                this.player.blocked = false;
                this.player.stepX = 0;
                this.player.stepY = 0;
                this.player.setAnimation(this.player.endFacing, 0, -1);
            } else {
                this.player.advance();
            }
        }

        int actorCount = this.actors.size();

        for (int i = 0; i < actorCount; ++i) {
            Actor current;
            if ((current = (Actor) this.actors.elementAt(i)).blocked) {
                if (current.followPath(current.stepX, current.stepY, true)) {
                    current.blocked = false;
                    current.stepX = 0;
                    current.stepY = 0;
                    current.setAnimation(current.endFacing, 0, -1);
                } else {
                    current.advance();
                }
            }
        }

        // The camera follows only one axis per frame, x before y. It moves by exactly the followed
        // actor's change in position.
        if (this.followActorId != -1) {
            Actor followed = this.findActor(this.followActorId);
            int currentX = followed.x;
            int currentY = followed.y;
            if (targetX - currentX > 0) {
                this.scrollBy(2, targetX - currentX);
            } else if (targetX - currentX < 0) {
                this.scrollBy(3, currentX - targetX);
            } else if (targetY - currentY > 0) {
                this.scrollBy(0, targetY - currentY);
            } else if (targetY - currentY < 0) {
                this.scrollBy(1, currentY - targetY);
            }
        }

        boolean idle = true;

        for (int i = 0; i < actorCount; ++i) {
            if (((Actor) this.actors.elementAt(i)).blocked) {
                idle = false;
            }
        }

        if (this.player.blocked) {
            idle = false;
        }

        // The sequence ends once nothing is flagged, and the camera stops following.
        if (idle) {
            popState();
            this.followActorId = -1;
        }
    }

    /**
     * Runs the current command by kind. Kinds 8 and 10 wait for the camera pan, and kind 0 queues
     * a transition; every other kind moves straight on to the next command.
     */
    private void runCurrentTask() {
        if (this.currentTask == null) {
            return;
        }

        switch (this.currentTask.kind) {
            // Map change: clears text, shows the loading bar from 0, and enters the map given by
            // first at (startIndex, endIndex) facing stride.
            case 0:
                this.bannerText = null;
                this.scratchLines = null;
                this.showLoadingScreen();
                this.showProgress(0, false);
                this.enterMap(this.currentTask.first, this.currentTask.startIndex, this.currentTask.endIndex, this.currentTask.stride, true);
                break;
            // Gives task slot first: value 1, it becomes the player's target, and a message is
            // shown.
            case 1: {
                SpriteRegistry.tasks[this.currentTask.first].value = 1;
                SpriteRegistry.tasks[this.currentTask.first].enabled = false;
                String taskLabel = "主线任务 *";
                this.player.targetSlot = this.currentTask.first;
                StringBuffer buffer;
                (buffer = new StringBuffer("得到")).append(taskLabel);
                buffer.append(SpriteRegistry.tasks[this.currentTask.first].name);
                buffer.append("/ 任务");
                this.showMessage(buffer.toString());
                break;
            }
            // Re-enters the current map at the player's position without the name banner.
            case 2:
                this.enterMap(currentMapId, this.player.x, this.player.y, this.player.animIndex % 4, false);
                break;
            // Changes a slot's value to third only when it is not 0.
            case 3:
                if (SpriteRegistry.tasks[this.currentTask.first].value != 0) {
                    SpriteRegistry.tasks[this.currentTask.first].value = this.currentTask.third;
                }
                break;
            // Pushes state 4 before startDialogue, so a null text can pop straight back.
            case 4:
                pushState((byte) 4);
                this.startDialogue();
                break;
            case 7:
                this.addTaskRecord();
                break;
            // Falls through to kind 8. It pans to the actor's current position and sets it as the
            // camera's follow target.
            case 10: {
                this.followActorId = this.currentTask.first;
                Actor actor = this.findActor(this.currentTask.first);
                this.currentTask.startIndex = actor.x;
                this.currentTask.endIndex = actor.y;
            }
            // Waits in state 5 until the camera reaches (startIndex, endIndex).
            case 8:
                pushState((byte) 5);
                break;
            // matrix rows are [typeId, stepX, stepY, endFacing], and typeId 0 means the player.
            case 9:
                pushState((byte) 6);
                this.applyTaskActors();
                break;
            // Shows a choice menu whose entries map to task ids through valueList.
            case 12:
                pushState((byte) 8);
                this.menuItems = this.currentTask.textList;
                this.menuTargets = this.currentTask.valueList;
                this.menuIndex = 0;
                break;
            case 19:
                this.startScene();
                break;
            // Completes slot first when its value is not 0, and clears the player's target.
            case 20: {
                if (SpriteRegistry.tasks[this.currentTask.first].value != 0) {
                    SpriteRegistry.tasks[this.currentTask.first].enabled = true;
                    SpriteRegistry.tasks[this.currentTask.first].value = -1;
                }

                String taskLabel = "主线任务 *";
                this.player.targetSlot = -1;
                StringBuffer buffer;
                (buffer = new StringBuffer("完成")).append(taskLabel);
                buffer.append(SpriteRegistry.tasks[this.currentTask.first].name);
                buffer.append("/ 任务");
                this.showMessage(buffer.toString());
                break;
            }
            // first selects the display: 0 the message panel, 1 the top banner, 2 the bottom
            // ticker, and anything else the message panel.
            case 21:
                switch (this.currentTask.first) {
                    case 0:
                        this.showMessage(this.currentTask.text);
                        break;
                    case 1:
                        this.queueMessage(this.currentTask.text);
                        break;
                    case 2: {
                        String text = this.currentTask.text;
                        // A new ticker is ignored while one is scrolling.
                        if (!this.scrollShowing) {
                            this.scrollShowing = true;
                            this.bannerText = text;
                            this.textWidth = GameCanvas.font.stringWidth(text);
                            this.scrollX = canvas.screenWidth;
                            this.scrollSpeed = 2;
                        }
                        break;
                    }
                    default:
                        this.showMessage(this.currentTask.text);
                        break;
                }
                break;
            // Removes the completed-task pair (third, first), if present.
            case 25: {
                int count = this.completedTasks.size();

                for (int i = 0; i < count; ++i) {
                    int[] record;
                    if ((record = (int[]) this.completedTasks.elementAt(i))[0] == this.currentTask.third && record[1] == this.currentTask.first) {
                        this.completedTasks.removeElementAt(i);
                        break;
                    }
                }
                break;
            }
            case 28:
                this.player.hp = this.player.maxHp;
                break;
            // Reloads the current map and loads slot 99. When that load reports failure, the
            // player drops to level 1.
            case 39: {
                this.enterMap(currentMapId, this.player.x, this.player.y, this.player.animIndex % 4, true);
                this.mapReloaded = true;
                if (!new SaveManager(instance, canvas).loadSlot(99)) {
                    this.player.level = 1;
                    this.player.refresh();
                }
                break;
            }
            case 42:
                this.clearAllLists();
                break;
            // Whatever the purchase result, slot 0 is saved afterwards.
            case 45: {
                int flag = this.currentTask.first;
                // The purchase goes through the billing SDK; only a paid one sets its flag.
                switch (SmsPurchase.sendPurchaseSms(flag) ? flag : -1) {
                    case 7:
                        SmsPurchase.setPurchaseFlag(flag);
                        this.showMessage("剧情开启");
                        break;
                    default:
                        break;
                }

                SaveManager saveManager;
                (saveManager = new SaveManager(instance, canvas)).saveSlot(0);
                break;
            }
            // Branches to startIndex when purchase flag first is set, and to endIndex otherwise.
            case 46:
                if (SmsPurchase.getPurchaseFlag(this.currentTask.first)) {
                    this.selectTask(this.currentTask.startIndex);
                    break;
                }

                this.selectTask(this.currentTask.endIndex);
                break;
            case 56:
                // Branches to startIndex when the player's level is at least first, and to
                // endIndex otherwise.
                if (this.currentTask.first <= this.player.level) {
                    this.selectTask(this.currentTask.startIndex);
                    break;
                }

                this.selectTask(this.currentTask.endIndex);
                break;
            // first 0 clears every message. update lets this kind run while a message is showing.
            case 61:
                switch (this.currentTask.first) {
                    case 0:
                        this.messageQueue.removeAllElements();
                        this.messageShowing = false;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // After a map change the script waits behind a kind 19 command built from the incremented
        // animMode. This runs the transition and clears transitionPending.
        if (this.currentTask.kind == 0) {
            this.transitionPending = true;
            this.currentTask = new Command(++this.animMode, 19);
            return;
        }

        // selectTask has already replaced the queue for kinds 12 (through the menu), 46 and 56, so
        // advanceTask takes from the new record.
        if (this.currentTask.kind != 8 && this.currentTask.kind != 10) {
            this.advanceTask();
        }
    }

    /**
     * Empties every message, list and queue and requests scene 1 through GameCanvas.pendingScene.
     */
    public final void clearAllLists() {
        GameCanvas.pendingScene = 1;
        this.messageQueue.removeAllElements();
        this.bannerLines.removeAllElements();
        this.scratchLines = null;
        this.bannerText = null;
        this.hotspots.removeAllElements();
        this.taskRecords.removeAllElements();
        this.pendingTasks = null;
        this.foundTask = null;
        this.completedTasks.removeAllElements();
        this.actors.removeAllElements();
        this.monsters.removeAllElements();
    }

    /**
     * Sets up a transition from the command's first value and pushes state 9. animateTransition
     * then runs it and pops it.
     */
    private void startScene() {
        if (this.transitionPending) {
            this.transitionPending = false;
        }

        // animLimit is reset first, so a mode outside 0 to 9 keeps 0.
        this.animMode = this.currentTask.first;
        this.animLimit = 0;
        switch (this.animMode) {
            case 0:
                this.animPos = 0;
                this.animLimit = 20;
                break;
            case 1:
                this.animPos = 20;
                this.animLimit = 20;
                break;
            case 2:
            case 4:
                this.animPos = 0;
                this.animLimit = 16;
                break;
            case 3:
            case 5:
                this.animPos = 16;
                this.animLimit = 16;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                this.animPos = 20;
                this.animLimit = 20;
                break;
            default:
                break;
        }

        // Grid size over the screen. For example, mode 0 on a 240-pixel screen has animPos 0 and
        // animLimit 20, giving 13 columns.
        this.animCols = canvas.screenWidth / (this.animPos == 0 ? this.animLimit : this.animPos) + 1;
        if (this.animMode == 6 || this.animMode == 7 || this.animMode == 8 || this.animMode == 9) {
            this.animStrips = new int[this.animCols];
        }

        // The shrinking strip modes start with every column at full width.
        if (this.animMode == 7 || this.animMode == 9) {
            for (int i = 0; i < this.animStrips.length; ++i) {
                this.animStrips[i] = this.animPos;
            }
        }

        this.animRows = canvas.screenHeight / (this.animPos == 0 ? this.animLimit : this.animPos) + 1;
        pushState((byte) 9);
    }

    /**
     * Gives the player and actors their scripted targets for state 6.
     */
    private void applyTaskActors() {
        int size = this.actors.size();
        // Each row sets the step and final facing on the first actor with a matching typeId. An id
        // with no match is skipped.
        for (int i = 0; i < this.currentTask.matrix.length; ++i) {
            int[] entry;
            if ((entry = this.currentTask.matrix[i])[0] != 0) {
                for (int j = 0; j < size; ++j) {
                    if (((Actor) this.actors.elementAt(j)).typeId == entry[0]) {
                        ((Actor) this.actors.elementAt(j)).blocked = true;
                        ((Actor) this.actors.elementAt(j)).stepX = entry[1];
                        ((Actor) this.actors.elementAt(j)).stepY = entry[2];
                        ((Actor) this.actors.elementAt(j)).endFacing = entry[3];
                        break;
                    }
                }
            } else {
                // typeId 0 rows apply to the player.
                this.player.blocked = true;
                this.player.stepX = entry[1];
                this.player.stepY = entry[2];
                this.player.endFacing = entry[3];
            }
        }
    }

    /**
     * typeId 0 always returns the player. Otherwise the first matching actor is returned, or null.
     */
    private Actor findActor(int typeId) {
        if (typeId == 0) {
            return this.player;
        }

        int count = this.actors.size();

        for (int i = 0; i < count; ++i) {
            if (((Actor) this.actors.elementAt(i)).typeId == typeId) {
                return (Actor) this.actors.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Replaces the queue with the record whose task id (element 2) equals taskId. The last match
     * wins, and none leaves the queue null.
     */
    private void selectTask(int taskId) {
        // The clear sets taskIndex back to 4, so the new record runs from its first command.
        this.clearTaskQueue();
        Vector record = null;
        int count = this.taskRecords.size();

        for (int i = 0; i < count; ++i) {
            if (Integer.parseInt(((Vector) this.taskRecords.elementAt(i)).elementAt(2).toString()) == taskId) {
                record = (Vector) this.taskRecords.elementAt(i);
            }
        }

        this.pendingTasks = record;
    }

    /**
     * Each (third, first) pair is recorded once. When third is the current map, the first record
     * with task id first is also dropped so it no longer triggers on this map.
     */
    private void addTaskRecord() {
        // The pair is (map id, task id), the same order kind 25 matches.
        int[] entry = new int[]{this.currentTask.third, this.currentTask.first};
        int count = this.completedTasks.size();

        for (int i = 0; i < count; ++i) {
            int[] existing;
            if ((existing = (int[]) this.completedTasks.elementAt(i))[0] == entry[0] && existing[1] == entry[1]) {
                return;
            }
        }

        this.completedTasks.addElement(entry);
        if (this.currentTask.third == currentMapId) {
            int recordCount = this.taskRecords.size();

            for (int i = 0; i < recordCount; ++i) {
                Vector record;
                if (Integer.parseInt((String) (record = (Vector) this.taskRecords.elementAt(i)).elementAt(2)) == this.currentTask.first) {
                    this.taskRecords.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Prepares a dialogue from the current command. It wraps the text, takes the speaker title
     * from TileSet.characters by first, and resets the typing and panel grow-in.
     */
    private void startDialogue() {
        if (this.bannerLines != null) {
            this.bannerLines.removeAllElements();
        }

        // Lines are wrapped to the screen width less 24 pixels.
        this.dialogueLines = DrawUtil.wrapText(this.currentTask.text, canvas.screenWidth - 24, canvas);
        // Null text pops state 4 at once, but the fields below are still set.
        if (this.dialogueLines == null) {
            popState();
        }

        this.dialogueSpeaker = TileSet.characters[this.currentTask.first].title;
        this.speakerId = this.currentTask.first;
        // Restarts the three-frame panel grow-in.
        this.fadeStep = 0;
        if (this.speakerId != 0) {
            int count = this.actors.size();
            Actor speaker;
            // looks up the speaking actor; the result is not used
            for (int i = 0; i < count && (speaker = (Actor) this.actors.elementAt(i)).typeId != this.speakerId; ++i) {
            }
        }

        this.dialogueLine = 0;
        this.dialogueChar = 0;
        this.dialogueTop = 0;
    }

    /**
     * Saves the current state in the first empty slot, then switches. For example, with the stack
     * at [1,0,0,0,0] and state 4, pushing 8 gives [1,4,0,0,0] and state 8.
     */
    private static void pushState(byte newState) {
        for (int i = 0; i < stateStack.length; ++i) {
            if (stateStack[i] == 0) {
                stateStack[i] = state;
                break;
            }
        }

        state = newState;
    }

    /**
     * Restores the most recently saved state and frees its slot. With an empty stack, state stays
     * as it is.
     */
    public static void popState() {
        for (int i = stateStack.length - 1; i >= 0; --i) {
            if (stateStack[i] != 0) {
                state = (byte) stateStack[i];
                stateStack[i] = 0;
                return;
            }
        }
    }

    /**
     * Switches to a map. It leaves the pause menu, clears the sprite cache and map lists, places
     * the player, and loads tiles and scripts. The name banner is queued when asked for, and a
     * loading state is popped at the end.
     */
    private void enterMap(int mapId, int startX, int startY, int direction, boolean showLevelName) {
        // Entering a map from the pause menu pops state 10 first.
        if (state == 10) {
            popState();
            this.pauseMenu = null;
        }

        // Lists are emptied before loadMap, because the map's scripts fill them again.
        currentMapId = mapId;
        this.spriteCache.clear();
        this.hotspots.removeAllElements();
        this.taskRecords.removeAllElements();
        this.actors.removeAllElements();
        this.monsters.removeAllElements();
        if (state == 13) {
            this.showProgress(10, false);
        }

        this.bannerLines.removeAllElements();
        // Start coordinates are rounded down to a multiple of 4, and loadMap then centres the
        // camera on them.
        this.player.x = startX / 4 << 2;
        this.player.y = startY / 4 << 2;
        this.player.setAnimation(direction, 0, -1);
        if (state == 13) {
            this.showProgress(10, false);
        }

        this.loadMap(mapId);
        // mapName is the value at this point, after loadMap.
        if (this.mapName != null && showLevelName) {
            this.queueMessage(this.mapName);
        }

        // Pops the loading state pushed by showLoadingScreen and drops the bar image.
        if (state == 13) {
            this.loadBarImage = null;
            popState();
        }
    }

    /**
     * Moves to the next command. With no queue, currentTask is left null, and the end of the
     * record clears the queue.
     */
    private void advanceTask() {
        this.currentTask = null;
        if (this.pendingTasks == null) {
            return;
        }

        this.currentTask = (Command) this.pendingTasks.elementAt(this.taskIndex);
        ++this.taskIndex;
        if (this.pendingTasks.size() == this.taskIndex) {
            this.clearTaskQueue();
        }
    }

    /**
     * Index 4 is the first command after the record's four header elements.
     */
    private void clearTaskQueue() {
        this.pendingTasks = null;
        this.taskIndex = 4;
    }

    /**
     * State 1 tick. It animates the player, lets NPCs wander, runs monster AI and removes dead
     * monsters, then looks for a script to start.
     */
    private void updateAI() {
        this.player.advance();
        int actorCount = this.actors.size();

        for (int i = 0; i < actorCount; ++i) {
            Actor actor;
            // Wandering NPCs turn and stop near the edge of a 50-pixel box around home, and stop
            // when a step fails.
            if ((actor = (Actor) this.actors.elementAt(i)).moving) {
                int dir = actor.animIndex % 4;
                // stop wandering actors that strayed too far from home
                if ((actor.y > actor.homeY + 50 && dir == 1 || actor.y < actor.homeY - 50 && dir == 0 || actor.x > actor.homeX + 50 && dir == 3
                        || actor.x < actor.homeX - 50 && dir == 2) && actor.isFacing(1)) {
                    actor.setAnimation(dir, 0, -1);
                }

                if (!actor.step(2, true) && actor.isFacing(1)) {
                    actor.setAnimation(dir, 0, -1);
                }

                // An idle NPC calls pairedIndex on its direction on the first idle frame. After 10
                // idle frames it takes a random direction half the time and starts walking again.
                if (actor.isFacing(0)) {
                    if (actor.idleTicks == 0) {
                        dir = DrawUtil.pairedIndex(dir);
                    }

                    if (actor.idleTicks <= 10) {
                        ++actor.idleTicks;
                    }

                    if (actor.idleTicks > 10) {
                        if (DrawUtil.randomInt(100) > 50) {
                            dir = DrawUtil.randomInt(4);
                        }

                        actor.setAnimation(dir, 1, -1);
                        actor.idleTicks = 0;
                    }
                }
            }

            actor.advance();
        }

        int monsterCount = this.monsters.size();

        for (int i = 0; i < monsterCount; ++i) {
            Player monster;
            // Removing shifts later entries down, so the index and count are stepped back to visit
            // the next monster.
            if ((monster = (Player) this.monsters.elementAt(i)).hp <= 0) {
                this.monsters.removeElementAt(i);
                --monsterCount;
                --i;
            } else {
                if (monster.offsetX == 0 || monster.offsetY == 0) {
                    monster.offsetX = 0;
                    monster.offsetY = 0;
                }

                if (monster.hp == 0) {
                    if (monster.respawnTicks > 0) {
                        --monster.respawnTicks;
                    } else if (monster.respawnTicks == 0 && canvas.frameTicks % 4 == 0 && monster.world.tryMoveActor(monster, 0) == 0) {
                        monster.hp = monster.maxHp;
                        monster.respawnTicks = 500;
                        monster.active = true;
                        monster.x = monster.homeX;
                        monster.y = monster.homeY;
                    }
                } else if (monster.isPlayerInRange(canvas.screenHeight)) {
                    // Monsters only think while isPlayerInRange(screenHeight) holds. They become
                    // aggressive within combat.originX while the player is alive.
                    if (monster.aiState == 0) {
                        if (monster.isPlayerInRange(monster.combat.originX) && monster.world.player.hp > 0) {
                            monster.aiState = 1;
                        }
                    } else if (monster.aiState == 1) {
                        monster.lastHit = 0;
                        // A roll can make the monster pause for 4 frames, during which its loop is
                        // stopped.
                        if (monster.moveDelay <= 0 && DrawUtil.randomInt(100) - monster.combat.originY > 60 && monster.canSee()) {
                            monster.moveDelay = 4;
                        }

                        if (monster.moveDelay > 0) {
                            --monster.moveDelay;
                            monster.stopLoop();
                        } else {
                            // Inside a circle of radius combat.width*2 around the player the monster
                            // swings; outside it, it chases. When its preferred direction is
                            // blocked it retries with the other choice from directionTowards.
                            int attackRange = monster.combat.width << 1;
                            boolean inRange;
                            // Within combat.width * 2 of the player the monster attacks, and
                            // otherwise it chases.
                            if (DrawUtil.isInCircle(monster.x, monster.y, monster.world.player.x, monster.world.player.y, attackRange)) {
                                inRange = true;
                            } else {
                                // chase the player
                                if (monster.canSee()) {
                                    monster.setAnimation(monster.directionTowards(monster.world.player.x, monster.world.player.y, true), 1, -1);
                                    if (monster.world.tryMoveActor(monster, monster.animIndex % 4) != 0) {
                                        monster.setAnimation(monster.directionTowards(monster.world.player.x, monster.world.player.y, false), 1, -1);
                                    }
                                }

                                // When nearly lined up with the player on either axis, the monster
                                // switches to its preferred direction if it is facing the other
                                // choice and the preferred step is free.
                                if (Math.abs(monster.x - monster.world.player.x) <= 4 || Math.abs(monster.y - monster.world.player.y) <= 4) {
                                    if (monster.animIndex % 4 == monster.directionTowards(monster.world.player.x, monster.world.player.y, false)
                                            && monster.world.tryMoveActor(monster, monster.directionTowards(monster.world.player.x, monster.world.player.y, true)) == 0) {
                                        monster.setAnimation(monster.directionTowards(monster.world.player.x, monster.world.player.y, true), 1, -1);
                                    }
                                }

                                // The chase step size comes from balance.step.
                                monster.step(monster.balance.step, true);
                                inRange = false;
                            }

                            // An attack on a dead player sends the monster back to idle.
                            if (inRange && monster.canSee()) {
                                if (monster.world.player.hp <= 0) {
                                    monster.aiState = 0;
                                } else {
                                    monster.setAnimation(monster.directionTowards(monster.world.player.x, monster.world.player.y, true), 2, 1);
                                }
                            } else if (monster.canSee() && monster.isFacing(2)) {
                                monster.lastHit = 0;
                            }
                        }
                    } else if (monster.aiState == 3) {
                        monster.aiState = 1;
                    }

                    // Every living monster in range advances its animation.
                    monster.advance();
                }
            }
        }

        // foundTask is rebuilt each frame. Records with trigger kind 0 and id 0 start
        // automatically whenever nothing else is queued.
        this.foundTask = null;
        if (this.pendingTasks == null && this.currentTask == null) {
            this.pendingTasks = this.findTaskRecord(0, 0);
            if (this.pendingTasks == null) {
                // The loss message is shown once the player's defeat animation reaches its last
                // frame.
                if (this.player.hp <= 0 && this.player.isAtLastFrame() && this.player.defeated) {
                    this.showMessage("游戏失败！");
                }

                this.pendingTasks = null;
            }

            if (this.pendingTasks == null) {
                // Hotspots come first. The player box must overlap one while facing the direction
                // stored in top, or any direction when top is 4; left gives the task id for
                // trigger kind 1.
                int hotspotCount = this.hotspots.size();

                for (int i = 0; i < hotspotCount; ++i) {
                    Bounds hotspot = (Bounds) this.hotspots.elementAt(i);
                    int playerX = this.player.x;
                    int playerY = this.player.y;
                    Rect box = Animation.frameRect(this.spriteCache.animationFor(this.player.animId, this.player.variant), this.player.animIndex, this.player.frameIndex);
                    boolean touching;
                    if (DrawUtil.isInRect(playerX + box.x, playerY + box.y, box.width, box.height, hotspot.right, hotspot.bottom, hotspot.width, hotspot.height)) {
                        int direction = hotspot.top;
                        if (direction == this.player.animIndex % 4 || hotspot.top == 4) {
                            touching = true;
                        } else {
                            touching = false;
                        }
                    } else {
                        touching = false;
                    }

                    if (touching) {
                        this.foundTask = this.findTaskRecord(1, hotspot.left);
                        break;
                    }
                }

                // Otherwise an NPC counts when it lies within 15 pixels on either axis of the
                // player's box and the player faces it.
                if (this.foundTask == null) {
                    int count = this.actors.size();

                    for (int i = 0; i < count; ++i) {
                        Actor actor = (Actor) this.actors.elementAt(i);
                        int playerX = this.player.x;
                        int playerY = this.player.y;
                        Rect playerBox = Animation.frameRect(this.spriteCache.animationFor(this.player.animId, this.player.variant), this.player.animIndex, this.player.frameIndex);
                        int actorX = actor.x;
                        int actorY = actor.y;
                        Rect actorBox = Animation.frameRect(this.spriteCache.animationFor(actor.animId, actor.variant), actor.animIndex, actor.frameIndex);
                        boolean facing;
                        // player is next to the actor and looking at it
                        if (DrawUtil.isInRect(playerX + playerBox.x - 15, playerY + playerBox.y, playerBox.width + 30, playerBox.height, actorX + actorBox.x, actorY + actorBox.y, actorBox.width, actorBox.height)
                                || DrawUtil.isInRect(playerX + playerBox.x, playerY + playerBox.y - 15, playerBox.width, playerBox.height + 30, actorX + actorBox.x, actorY + actorBox.y,
                                actorBox.width, actorBox.height)) {
                            int dx = actor.x - this.player.x;
                            int dy;
                            int direction;
                            // The larger offset decides the facing needed. For example, an actor
                            // 20 pixels right and 5 down needs facing 3.
                            if (Math.abs(dy = actor.y - this.player.y) < Math.abs(dx)) {
                                if (dx > 0) {
                                    direction = 3;
                                } else {
                                    direction = 2;
                                }
                            } else if (dy > 0) {
                                direction = 1;
                            } else {
                                direction = 0;
                            }

                            if (this.player.animIndex % 4 == direction) {
                                facing = true;
                            } else {
                                facing = false;
                            }
                        } else {
                            facing = false;
                        }

                        // Hidden actors cannot start tasks. The actor's typeId is looked up as
                        // trigger kind 0.
                        if (facing && actor.visible) {
                            this.foundTask = this.findTaskRecord(0, actor.typeId);
                            break;
                        }
                    }
                }
            }
        }

        if (this.foundTask != null && this.pendingTasks == null) {
            // Header flag 0 starts the task at once. Any other value shows the arrow and waits for
            // the confirm key.
            if (Integer.parseInt(this.foundTask.elementAt(3).toString()) == 0) {
                this.pendingTasks = this.foundTask;
            } else {
                this.showArrow = true;
                this.arrowBlink = true;
            }
        }

        // With nothing in reach the arrow is hidden.
        if (this.foundTask == null) {
            this.showArrow = false;
        }
    }

    /**
     * Returns the first record whose trigger kind and id both match, or null. Header values are
     * read through toString, then parsed.
     */
    private Vector findTaskRecord(int kind, int id) {
        int count = this.taskRecords.size();

        for (int i = 0; i < count; ++i) {
            Vector record;
            if (Integer.parseInt((record = (Vector) this.taskRecords.elementAt(i)).elementAt(0).toString()) == kind
                    && Integer.parseInt(record.elementAt(1).toString()) == id) {
                return record;
            }
        }

        return null;
    }

    /**
     * Drops the map, lists and buffer and clears the singleton, so the next getInstance builds a
     * new scene. The sprite cache is cleared but kept.
     */
    public final void unload() {
        this.dialogueLines = null;
        this.actors = null;
        this.monsters = null;
        this.map = null;
        this.spriteCache.clear();
        this.mapLoader = null;
        this.hotspots = null;
        this.taskRecords = null;
        this.pendingTasks = null;
        this.foundTask = null;
        this.completedTasks = null;
        this.tileBuffer = null;
        instance = null;
    }
}
