/*
 * Runs the main menu as one shared Scene: load allocates its images and twelve drifting flower
 * particles and starts an intro fade, update consumes GameCanvas.keyState and advances the
 * animation, and render draws whatever the current flags select. Fields state, busy and selected
 * together pick the screen: state 0 is the fade, 99 the interactive item strip, and busy with
 * selected opens that item's sub-screen (save slots, volume, help and about text, exit
 * confirmation or a network prompt). A separate info page, driven by showingInfo, overrides both
 * update and render. Handlers consume keys with clearKeyState, and unload drops the loaded
 * resources.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Scene {
    /**
     * Created lazily by getInstance; every later call returns this same object.
     */
    private static MenuScreen instance = null;
    private GameCanvas canvas = null;

    /**
     * -1 after unload, 0 during the intro fade, 99 once the menu accepts navigation; update and
     * render switch on it.
     */
    private byte state = -1;
    /**
     * Highlighted menu item in 0..lastIndex, wrapping at both ends; while busy it also chooses
     * which sub-screen update and render handle.
     */
    private int selected;
    /**
     * Row or position inside the open sub-screen: save slot 0..2, the value returned by
     * drawScrollBar for text pages, and held in 0..1 while the volume screen is open.
     */
    private int itemIndex;

    /**
     * menutext.png is split into this many equal rows, one per item, which also fixes lastIndex at
     * 6.
     */
    private int menuCount = 7;
    private int lastIndex;

    /**
     * Strip of item labels, one row per item, cut out by drawImageGrid in render.
     */
    private Image menuText = null;
    private Image qqImage = null;
    private Image menuBackground = null;

    private Animation flowerBig = null;
    private Animation flowerSmall = null;

    /**
     * Twelve rows of {x, y, animation frame 0..8, kind}, where kind 0 draws flowerBig and 1 draws
     * flowerSmall.
     */
    private int[][] particles = null;
    private Image volumeBar = null;

    private Image badgeImage = null;

    /**
     * Height of one item row in menuText, e.g. a 140 px image gives 20 px.
     */
    private int itemHeight;

    private int itemWidth;

    /**
     * True while the sub-screen for selected is open; the menu strip then stops taking navigation
     * keys.
     */
    private boolean busy = false;
    /**
     * Three save-slot lines for item 1, or wrapped help or about lines for items 3 and 4; null
     * otherwise.
     */
    private String[] menuLines = null;

    private static int tickCount = 0;

    /**
     * Working copy edited on the volume screen and applied only on confirm.
     */
    private boolean soundOn;
    /**
     * Kept between 0 and 100 in steps of 10 by update. It is read from SoundPlayer.volume when the
     * instance is built and each time the volume screen opens.
     */
    private int volume = SoundPlayer.volume;

    /**
     * load sets this to 24; update lowers it by 4 on some frames and enters state 99 when it
     * reaches exactly 0, and render turns it into the fade alpha.
     */
    private int introTimer = 2;

    /**
     * Y of the first info text line; loadInfo starts it at the screen height and update moves it
     * up.
     */
    private int scrollY;
    private Image infoImage = null;

    /**
     * Parallel arrays indexed by infoIndex, with urls holding the URL opened from the info page.
     * Paging only flips between indices 0 and 1, so each array needs at least two entries.
     */
    static String[] urls;
    static String[] bodies;
    static String[] imagePaths;

    /**
     * Body text of the current info page, wrapped to the screen width minus 20.
     */
    private String[] textLines;
    /**
     * While true, update and render serve only the info page and the menu is frozen.
     */
    private boolean showingInfo = false;
    private int infoIndex;

    /**
     * Set by the first confirm on the info page; the second confirm then opens url.
     */
    private boolean confirmExit;
    /**
     * Toggled by confirming an empty save slot; while set, up, down and back presses on the save
     * list change nothing.
     */
    private boolean emptySlotNotice = false;

    /**
     * When true the back key on the info page exits the game and its label reads 退出; opening the
     * page with key 64 clears it, and leaving the page restores it.
     */
    private boolean exitMode = true;

    /**
     * URL of the current info page, copied from urls by loadInfo.
     */
    private String url = "";

    /**
     * Leaves canvas null; getInstance uses the private constructor instead.
     */
    public MenuScreen(){ };

    /**
     * The canvas argument matters only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static MenuScreen getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new MenuScreen(canvas);
        }
        return instance;
    }

    private MenuScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Resets navigation and releases images and particles. State -1 keeps update away from the
     * null particle array and makes render draw nothing for the menu, so load must run again
     * before the menu is used.
     */
    public final void unload() {
        itemIndex = 0;
        selected = 0;
        state = -1;
        menuLines = null;
        badgeImage = null;
        menuText = null;
        busy = false;
        menuBackground = null;
        flowerBig = null;
        flowerSmall = null;
        volumeBar = null;
        particles = null;
    }

    /**
     * Must run before update and render, which dereference the particles and images it creates. It
     * restarts the intro at state 0 with item 0 highlighted.
     */
    public final void load() {
        showingInfo = false;
        state = 0;
        selected = 0;

        GameCanvas.initialized = false;

        flowerBig = new Animation("/menu/flowerB.ani");
        flowerSmall = new Animation("/menu/flowerS.ani");

        // Spawn each flower: x comes from randomInt of 1.5 times the screen width, so some start
        // past the right edge. Those inside the screen start near the top at 30 minus
        // randomInt(60); those beyond it start at a random height minus 50.
        particles = new int[12][4];
        int i = 0;
        while (i < 12) {
            particles[i][0] = DrawUtil.randomInt(canvas.screenWidth + (canvas.screenWidth / 2));
            if (particles[i][0] < canvas.screenWidth) {
                particles[i][1] = 30 - DrawUtil.randomInt(60);
            } else {
                particles[i][1] = DrawUtil.randomInt(canvas.screenHeight) - 50;
            }
            // Random start frame and kind, so the flowers do not move in step.
            particles[i][2] = DrawUtil.randomInt(9);
            particles[i][3] = DrawUtil.randomInt(2);
            i++;
        }
        
        volumeBar = DrawUtil.loadImage(volumeBar, "/ui/value.png");

        boolean hasUrl = GameCanvas.hasUrl;
        // lastIndex is menuCount - 1, the highest selectable item.
        lastIndex = menuCount;
        lastIndex--;
        menuText = DrawUtil.loadImage(menuText, "/menu/menutext.png");
        // Row height and width used by drawImageGrid to cut out the highlighted item's label.
        itemHeight = menuText.getHeight() / menuCount;
        itemWidth = menuText.getWidth();
        
        qqImage = DrawUtil.loadImage(qqImage , "/qq_menu.png");
        // The badge is loaded only with exit links on, and render draws it under the same flag.
        if (GameCanvas.hasExitLinks) {
            badgeImage = DrawUtil.loadImage(badgeImage, "/tg.png");
        }
        
        menuBackground = DrawUtil.loadImage(menuBackground, "/menu/menubg.png");
        canvas.screenWidth = canvas.getWidth();
        canvas.screenHeight = canvas.getHeight();

        // 24 is a multiple of 4, so the steps of 4 in update reach exactly 0 after six steps,
        // which switches state to 99.
        introTimer = 24;
    }

    public final void update() {
        tickCount++;

        // Key handling runs only when a key code is pending.
        if (GameCanvas.keyState != 0) {
        	MenuScreen menu = this;
        	
            // The info page takes every key while it is shown.
            if (showingInfo) {
                menu.handleInfoInput();
            } else if (!menu.busy) {
                // Navigation works only after the intro. Presses made during the fade are still
                // discarded by the clearKeyState below.
                if (menu.state == 99) {
                    // These codes move the highlight back, wrapping from 0 to lastIndex.
                    switch (GameCanvas.keyState) {
                        case 1:
                        case 4:
                        case 512:
                        case 2048:
                            menu.selected--;
                            if (menu.selected < 0) {
                                menu.selected = menu.lastIndex;
                            }
                            break;
                        // These codes move it forward, wrapping from lastIndex to 0.
                        case 2:
                        case 8:
                        case 8192:
                        case 32768:
                            menu.selected++;
                            if (menu.selected > menu.lastIndex) {
                                menu.selected = 0;
                            }
                            break;
                        // Confirm prepares the sub-screen for the highlighted item, then marks
                        // busy. Items 5 and 6 need no setup and only become busy.
                        case 16:
                        case 32:
                        case 4096:
                        	switch (menu.selected){
	                        	case 0:
		                    		// Item 0 sets pendingScene to 0 and releases the menu's
		                    		// resources.
		                    		GameCanvas.pendingScene = 0;
		                    		menu.unload();
		                    		break;
		                        case 1:
		                            // Row 0 is a fixed label; rows 1 and 2 show the time texts of
		                            // slots 1 and 2.
		                            menu.menuLines = null;
		                            menu.menuLines = new String[3];
		                            menu.menuLines[0] = "自动存档";
		                            menu.menuLines[1] = menu.canvas.slotTimes[1];
		                            menu.menuLines[2] = menu.canvas.slotTimes[2];
		                            break;
                            
		                        case 2:
		                            // Copy the live sound settings so that backing out of the
		                            // volume screen discards edits.
		                            menu.soundOn = GameView.soundOn;
		                            menu.volume = SoundPlayer.volume;
		                            break;
                            
		                        case 3:
		                            final String s = menu.canvas.readTextResource("/help");
		                            
		                            GameCanvas.initialized = false;
		                            // The help text loses its first character and wraps to the
		                            // screen width minus 40, e.g. 200 px on a 240 px screen.
		                            menu.menuLines = DrawUtil.wrapText(s.substring(1, s.length()), menu.canvas.screenWidth - 40, menu.canvas);
		                            break;
		                        case 4:
		                            GameCanvas.initialized = false;
		                            DrawUtil.textMode = true;
		                            menu.menuLines = DrawUtil.wrapText(menu.canvas.aboutText, menu.canvas.screenWidth - 40, menu.canvas);
		                            break;
                                
		                        default:
		                            break;
                        	}
                            
                            menu.busy = true;
                            break;
                            
                        // Opens a random info page when exit links are on; exitMode false makes
                        // back return to the menu instead of exiting.
                        case 64:
                            if (GameCanvas.hasExitLinks) {
                                menu.infoIndex = DrawUtil.randomInt(imagePaths.length);
                                menu.loadInfo();
                                menu.exitMode = false;
                            }
                            break;
                            
                        default:
                            break;
                    }
                }
                menu.canvas.clearKeyState();
            } else if (menu.selected == 6) {
                switch (GameCanvas.keyState) {
                    case 16:
                    case 32:
                    case 4096:
                    	 menu.busy = false;
                         menu.canvas.clearKeyState();
                        break;
                    case 64:
                        // An exception from stopLoop is swallowed, so the platform request below
                        // is still attempted.
                        try {
                            menu.canvas.stopLoop();
                        } catch (Exception ex) {
                        	
                        }                        
                        try {
                            menu.canvas.midlet.platformRequest(menu.canvas.midlet.getAppProperty("GameCenterUrl"));
                        } catch (ConnectionNotFoundException cnfe) {
                        	
                        }
                        break;
                    default:
                        break;
                }
                menu.canvas.clearKeyState();
            } else if (menu.selected == 5) {
                switch (GameCanvas.keyState) {
                    case 32:
                    case 4096:
                        // The flag is cleared before the test, so this path always reaches
                        // exitGame.
                        GameCanvas.hasExitLinks = false;
                        if (GameCanvas.hasExitLinks == false) {
                            menu.canvas.exitGame();
                        } else {
                            menu.loadInfo();
                        }
                        menu.busy = false;
                        break;
                        
                    case 64:
                        menu.busy = false;
                        break;
                    default:
                        break;
                }
                menu.canvas.clearKeyState();
            } else if (menu.selected == 1 || menu.selected == 3 || menu.selected == 4) {
                switch (GameCanvas.keyState) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048:
                        if (!menu.emptySlotNotice) {
                        	menu.itemIndex--;
                            if (menu.selected == 1 && menu.itemIndex < 0) {
                                menu.itemIndex = 2;
                            }
                            menu.canvas.clearKeyState();
                        }
                        break;
                    case 2:
                    case 8:
                    case 8192:
                    case 32768:
                        if (!menu.emptySlotNotice) {
                            menu.itemIndex++;
                            if (menu.selected == 1 && menu.itemIndex > 2) {
                                menu.itemIndex = 0;
                            }
                            menu.canvas.clearKeyState();
                        }
                        break;
                    case 16:
                    case 32:
                    case 4096:
                        // On the save list, a slot whose time text ends in 空 toggles the notice
                        // instead of loading, so a second confirm dismisses it; slotTimes is
                        // indexed directly by itemIndex. For help and about, confirm only consumes
                        // the key.
                        if (menu.selected == 1) {
                            if (menu.canvas.slotTimes[menu.itemIndex].endsWith("空")) {
                                menu.emptySlotNotice = !menu.emptySlotNotice;
                                menu.canvas.clearKeyState();
                                break;
                            }
                            
                            // Loading hands the slot index to the game through slotToLoad.
                            GameCanvas.pendingScene = 0;
                            GameCanvas.slotToLoad = menu.itemIndex;
                        }
                        menu.canvas.clearKeyState();
                        break;
                    // Back closes the list and resets the row, unless the notice is up.
                    case 64:
                        if (!menu.emptySlotNotice) {
                            menu.busy = false;
                            menu.menuLines = null;
                            menu.itemIndex = 0;
                            menu.canvas.clearKeyState();
                        }
                        break;
                    default:
                        menu.canvas.clearKeyState();
                        break;
                }
            } else if (menu.selected == 2) {
                // Volume steps by 10 and update clamps it to 0..100 afterwards. From 0, a step
                // down gives -10, turns soundOn off and is clamped back to 0; a step up from 0
                // gives 10 and turns it on.
                switch (GameCanvas.keyState) {
                    case 4:
                    case 2048:
                        menu.volume -= 10;
                        if (menu.volume <= 0) {
                            menu.soundOn = false;
                        }
                        break;
                    case 8:
                    case 8192:
                        menu.volume += 10;
                        if (menu.volume > 0) {
                            menu.soundOn = true;
                        }
                        break;
                    case 16:
                    case 32:
                    case 4096:
                        // Confirm applies the volume and plays track 0, or track -1 when sound is
                        // off.
                        SoundPlayer.setVolume(menu.volume);
                        if (menu.soundOn) {
                            GameView.soundPlayer.playTrack((byte) 0, -1);
                        } else {
                            GameView.soundPlayer.playTrack((byte) -1, -1);
                        }
                        menu.busy = false;
                        menu.menuLines = null;
                        break;
                    // Back discards edits; the working copies are reloaded the next time the
                    // screen opens.
                    case 64:
                        menu.busy = false;
                        menu.menuLines = null;
                        break;
                    default:
                        break;
                }
                menu.canvas.clearKeyState();
            } else {
                menu.canvas.clearKeyState();
            }
        }

        // The info text scrolls up one pixel per tick. Once scrollY passes the image height minus
        // the text height, it restarts at the screen bottom. Lines are font height + 3 apart, as
        // paint draws them: an 80 px image and 10 lines of 16 px give a restart below -110.
        if (showingInfo) {
        	MenuScreen menu = this;            
        	menu.scrollY--;
            final int maxY = GameCanvas.font.getHeight();
            final int textHeight = menu.infoImage.getHeight() - (menu.textLines.length) * (maxY + 3);
            
            if (menu.scrollY < textHeight) {
            	menu.scrollY = menu.canvas.getHeight();
            }
            // The info page skips the intro countdown and the particle motion.
            return ;
        } else {
            switch (state) {
                case 0:
                    // Only frames where frameTicks is a multiple of 4 count, so the fade from 24
                    // spans six such frames.
                    if (canvas.frameTicks % 4 == 0) {
                        this.introTimer -= 4;
                    }
                    if (this.introTimer == 0) {
                        state = 99;
                    }
                    break;
            }
        }
        // Flowers drift left by at least 1 px and down by a random amount each update, respawning
        // as in load once past the left edge or below the bottom; their frame and kind carry over.
        if (state == 99 || state == 4 || state == 3 || state == 2 || state == 0) {
            for (int i = 0 ; i < particles.length; i++) {
                particles[i][0] -= 1 + DrawUtil.randomInt(4);
                particles[i][1] += DrawUtil.randomInt(5);
                if (particles[i][0] < 0 || particles[i][1] > canvas.screenHeight) {
                    particles[i][0] = DrawUtil.randomInt(canvas.screenWidth + (canvas.screenWidth / 2));
                    if (particles[i][0] < canvas.screenWidth) {
                        particles[i][1] = 30 - DrawUtil.randomInt(60);
                    } else {
                        particles[i][1] = DrawUtil.randomInt(canvas.screenHeight) - 50;
                    }
                }
                // The frame advances on every third frame and wraps from 9 to 0, matching the
                // range chosen in load.
                if (canvas.frameTicks % 3 == 1) {
                    particles[i][2]++;
                }
                if (particles[i][2] == 9) {
                    particles[i][2] = 0;
                }
            }
        }
        // Clamp after the volume keys: e.g. 100 + 10 = 110 becomes 100. It also keeps itemIndex in
        // 0..1 on this screen.
        if (busy && selected == 2) {
            if (itemIndex < 0) {
                itemIndex = 1;
            } else if (itemIndex > 1) {
                itemIndex = 0;
            }
            if (volume < 0) {
                volume = 0;
            } else if (volume > 100) {
                volume = 100;
            }
        }
    }

    public final void render(Graphics graphics) {
        // Info page: a black screen with white text, showing either the leave confirmation or the
        // scrolling page.
        if (showingInfo) {
        	MenuScreen menu = this;
            final int color = graphics.getColor();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, menu.canvas.getWidth(), menu.canvas.getHeight());
            
            graphics.setColor(255, 255, 255);
            
            final int height = GameCanvas.font.getHeight();
            // Second step before opening url, with 确定 on the left and 返回 on the right.
            if (menu.confirmExit) {
            	graphics.drawString("是否退出游戏", menu.canvas.screenWidth >> 1, (menu.canvas.screenHeight >> 1) - 20, 17);
            	graphics.drawString("并连接网络", menu.canvas.screenWidth >> 1, (menu.canvas.screenHeight >> 1) + 5, 17);
                graphics.drawString("确定", 0, menu.canvas.screenHeight - height, 0);
                graphics.drawString("返回", menu.canvas.screenWidth - GameCanvas.font.stringWidth("返回"), menu.canvas.screenHeight - height, 0);
            } else {
                // Text is drawn first and the band under the image is then filled black, so lines
                // that scroll above the image disappear behind it.
                for (int i = 0; i < menu.textLines.length; i++) {
                	graphics.drawString(menu.textLines[i], 5, menu.scrollY + i * (height + 3), 0);
                }

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, menu.canvas.screenWidth, menu.infoImage.getHeight());

                if (menu.infoImage != null) {
                    graphics.drawImage(menu.infoImage, (menu.canvas.screenWidth - menu.infoImage.getWidth()) / 2, 0, 0);
                }
                
                // A black bar at the bottom keeps scrolled text from showing under the key labels.
                graphics.fillRect(0, menu.canvas.screenHeight - height, menu.canvas.getWidth(), height);
                graphics.setColor(255, 255, 255);
                graphics.drawString("去看看", 0, menu.canvas.screenHeight - height, 0);
                
                String s = "返回";
                // The right label reads 退出 when back exits the game, else 返回.
                if (menu.exitMode) {
                    s = "退出";
                }
                graphics.drawString(s, menu.canvas.screenWidth - GameCanvas.font.stringWidth(s), menu.canvas.screenHeight - height, 0);
                graphics.drawString("←/→", menu.canvas.screenWidth >> 1, menu.canvas.screenHeight - height, 17);
            }
            // Restore the caller's colour.
            graphics.setColor(color);
            return ;
        } 
        // Only states 0 and 99 draw the menu strip; after unload (state -1) nothing is drawn here.
        if (!busy) {
            switch (state) {
                case 0:
                	graphics.drawImage(menuBackground, 0, 0, 0);
                	
	            	 // Item 6 shows the separate qq image instead of a cell of menuText; the same
	            	 // choice repeats in state 99.
	            	 if (selected == 6) {
	            		 graphics.drawImage(qqImage, (canvas.screenWidth - qqImage.getWidth()) / 2, canvas.screenHeight - 35, 0);
	            	 } else {
	            		 // Draws cell selected of menuText, cut into itemWidth by itemHeight
	            		 // cells, 35 px above the bottom.
	            		 DrawUtil.drawImageGrid(graphics, menuText, (canvas.screenWidth - menuText.getWidth()) / 2, canvas.screenHeight - 35, itemWidth, itemHeight, selected);
	                 }
						
	            	 for (int i = 0 ; i < particles.length ; i++) {
	            		 if (particles[i][3] == 0) {
	            			 Animation.draw(flowerBig, graphics, particles[i][0] , particles[i][1], 0, particles[i][2], false);
	            		 } else {
	            			 Animation.draw(flowerSmall, graphics, particles[i][0] , particles[i][1], 0, particles[i][2], false);
	            		 }
	                 }
	            	 
	            	 // intro fade: alpha derived from the remaining intro timer
	            	 int alpha = 0x00;						
	            	 // E.g. introTimer 24 gives 240, and the shift puts it in the top byte as
	            	 // 0xF0000000; as the timer falls to 0 the overlay fades away.
	            	 alpha += this.introTimer * 10;
	            	 alpha <<= 24;
	            	 
	            	 DrawUtil.fillTranslucent(graphics, 0, 0, canvas.screenWidth, canvas.screenHeight, alpha);
					break;
                case 99:
                	graphics.drawImage(menuBackground, 0, 0, 0);
					
                	if (selected == 6) {
                		graphics.drawImage(qqImage, (canvas.screenWidth - qqImage.getWidth()) / 2, canvas.screenHeight - 35, 0);
                	} else {
                		DrawUtil.drawImageGrid(graphics, menuText, (canvas.screenWidth - menuText.getWidth()) / 2, canvas.screenHeight - 35, itemWidth, itemHeight, selected);
					}
												
					// The badge sits in the bottom-right corner only when exit links are on.
					if (GameCanvas.hasExitLinks) {
						graphics.drawImage(badgeImage, canvas.screenWidth - badgeImage.getWidth(), canvas.screenHeight - badgeImage.getHeight(), 0);
					}
                    
					for (int i = 0 ; i < particles.length ; i++) {
						if (particles[i][3] == 0) {
							Animation.draw(flowerBig, graphics, particles[i][0] , particles[i][1], 0, particles[i][2], false);
						} else {
							Animation.draw(flowerSmall, graphics, particles[i][0] , particles[i][1], 0, particles[i][2], false);
						}
					}
                    break;
                default:
                    break;
            }
        } else {
            // Full-screen panel behind every sub-screen except items 0, 2 and 5; items 2 and 5
            // draw a smaller panel of their own.
            if (selected != 5) {
                if (selected != 2) {
                    if (selected != 0) {
                    	DrawUtil.drawPanel(graphics, 0, 0, canvas.screenWidth, canvas.screenHeight, true);
                    }
                }
            }
            switch (selected) {
                case 1:
                    // Three 45 px boxes 60 px apart, centered and as wide as 自动存档 plus 70 px. On a
                    // 320 px screen the first top is ((320-135)-30)/2 = 77, then 137 and 197; the
                    // row at itemIndex gets a different fill.
                    for (int i = 0; i < 3; i++) {
                        if (i == itemIndex) {
                            graphics.setColor(16510136);
                            graphics.fillRect((canvas.screenWidth - GameCanvas.font.stringWidth("自动存档") - 70) / 2, ((canvas.screenHeight - 135) - 30) / 2 + i * 60, GameCanvas.font.stringWidth("自动存档") + 70, 45);
                            graphics.setColor(4091784);
                            graphics.drawRect((canvas.screenWidth - GameCanvas.font.stringWidth("自动存档") - 70) / 2, ((canvas.screenHeight - 135) - 30) / 2 + i * 60, GameCanvas.font.stringWidth("自动存档") + 70, 45);
                        } else {
                            graphics.setColor(8891081);
                            graphics.fillRect((canvas.screenWidth - GameCanvas.font.stringWidth("自动存档") - 70) / 2, ((canvas.screenHeight - 135) - 30) / 2 + i * 60, GameCanvas.font.stringWidth("自动存档") + 70, 45);
                            graphics.setColor(4091784);
                            graphics.drawRect((canvas.screenWidth - GameCanvas.font.stringWidth("自动存档") - 70) / 2, ((canvas.screenHeight - 135) - 30) / 2 + i * 60, GameCanvas.font.stringWidth("自动存档") + 70, 45);
                        }
                        // Row 0 always shows the auto-save label. Rows 1 and 2 show a slot title
                        // and time text unless the slot is 空, so slotNames is indexed only with i of
                        // 1 or 2.
                        if (menuLines[i].equals("空") || i == 0) {
                        	DrawUtil.drawColoredText(graphics, menuLines[i], (canvas.screenWidth - GameCanvas.font.stringWidth(menuLines[i])) / 2, ((canvas.screenHeight - 135) - 30) / 2 + (i * 60) + 15, 4091784);
                        } else {
                            String[] slotNames = new String[]{"一", "二"};
                            DrawUtil.drawColoredText(graphics, "存档 " + slotNames[i - 1], (canvas.screenWidth - GameCanvas.font.stringWidth("存档 " + slotNames[i - 1])) / 2, (((canvas.screenHeight - 135) - 30) / 2) + (i * 60) + 5, 4091784);
                            DrawUtil.drawColoredText(graphics, menuLines[i], (canvas.screenWidth - GameCanvas.font.stringWidth(menuLines[i])) / 2, (((canvas.screenHeight - 135) - 30) / 2) + (i * 60) + 5 + GameCanvas.fontHeight, 4091784);
                        }
                    }
                    
                    DrawUtil.drawPanel(graphics, 0, 0, canvas.screenWidth, canvas.screenHeight, false);
                    // The notice box is centered vertically over the list, one line high plus 10
                    // px.
                    if (emptySlotNotice) {
                        DrawUtil.drawPanel(graphics, 0, (canvas.screenHeight - (GameCanvas.fontHeight + 10)) / 2, canvas.screenWidth, GameCanvas.fontHeight + 10, true);
                        graphics.setColor(0);
                        graphics.drawString("存档无", (canvas.screenWidth - GameCanvas.font.stringWidth("存档无")) / 2, (canvas.screenHeight - GameCanvas.fontHeight) / 2, 0);
                    }
                    
                    break;
                case 2:
                    // The question string only sizes the panel; it is not drawn on this screen.
                    String str = "是否退出游戏？";

                    DrawUtil.drawPanel(graphics, (canvas.screenWidth - GameCanvas.font.stringWidth(str) - 70) >> 1, (canvas.screenHeight - 130) >> 1, GameCanvas.font.stringWidth(str) + 70, 130, true);
                    graphics.setColor(10797777);
                    // A 102 by 42 box centered on screen holds the label and the bar; cell 1 of
                    // volumeBar's 41 by 22 grid is drawn first at offset 56, 9, then partly
                    // covered below.
                    graphics.fillRect((canvas.screenWidth - 102) / 2, (canvas.screenHeight - 42) / 2, 102, 42);
                    DrawUtil.drawImageGrid(graphics, volumeBar, ((canvas.screenWidth - 102) / 2) + 56, ((canvas.screenHeight - 42) / 2) + 9, 41, 22, 1);
                    DrawUtil.drawOutlinedText(graphics, "音量控制", (((canvas.screenWidth - 102) / 2) + 54) - GameCanvas.font.stringWidth("音量控制"), ((canvas.screenHeight - 42) / 2) + 19, 16773188, 3741961);
                    // Filled width is 4 px per 10 volume: 70 gives 28 px, 100 gives 40 px, capped
                    // at the image width.
                    int x = volume / 10;
                    int x2 = x << 2;
                    if (x2 > volumeBar.getWidth()) {
                        x2 = volumeBar.getWidth();
                    }
                    DrawUtil.drawImageRegion(graphics, volumeBar, 0, 0, x2, 22, 0, ((canvas.screenWidth - 102) / 2) + 56, ((canvas.screenHeight - 42) / 2) + 9, 0);
                    DrawUtil.drawPanel(graphics, (canvas.screenWidth - GameCanvas.font.stringWidth(str) - 70) >> 1, (canvas.screenHeight - 130) >> 1, GameCanvas.font.stringWidth(str) + 70, 130, false);
                    DrawUtil.drawPanel(graphics, (canvas.screenWidth - GameCanvas.font.stringWidth(str) - 70) >> 1, (canvas.screenHeight - 130) >> 1, GameCanvas.font.stringWidth(str) + 70, 130, false);
                    break;
                case 3:
                case 4:
                    graphics.setColor(0);
                    // drawScrollBar returns the updated index, so it is stored back for the next key
                    // press.
                    itemIndex = DrawUtil.drawScrollBar(canvas, graphics, menuLines, itemIndex, 10, 10, canvas.screenWidth - 20, canvas.screenHeight - 20, false);
                    DrawUtil.drawPanel(graphics, 0, 0, canvas.screenWidth, canvas.screenHeight, false);
                    break;
                case 5:
                	// The exit question is centered in a panel 70 px wider than the text and 130
                	// px tall.
                	String textEx = "是否退出游戏？";
                    DrawUtil.drawPanel(graphics, (canvas.screenWidth - GameCanvas.font.stringWidth(textEx) - 70) >> 1, (canvas.screenHeight - 130) >> 1, GameCanvas.font.stringWidth(textEx) + 70, 130, true);
                    
                    DrawUtil.drawOutlinedText(graphics, textEx, (canvas.screenWidth - GameCanvas.font.stringWidth(textEx)) >> 1, (canvas.screenHeight - GameCanvas.fontHeight) >> 1, 16773188, 3741961);
                    DrawUtil.drawPanel(graphics, (canvas.screenWidth - GameCanvas.font.stringWidth(textEx) - 70) >> 1, (canvas.screenHeight - 130) >> 1, GameCanvas.font.stringWidth(textEx) + 70, 130, false);
                    DrawUtil.drawPanel(graphics, (canvas.screenWidth - GameCanvas.font.stringWidth(textEx) - 70) >> 1, (canvas.screenHeight - 130) >> 1, GameCanvas.font.stringWidth(textEx) + 70, 130, false);
                    
                    break;
                    
                // Network prompt on a black screen, with 否 on the left and 是 on the right.
                case 6:
                	graphics.setColor(0, 0, 0);
                	graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                    graphics.setColor(255, 255, 255);
                    final int h = GameCanvas.font.getHeight();
                	graphics.drawString("是否退出游戏", canvas.screenWidth >> 1, (canvas.screenHeight >> 1) - 20, 17);
                	graphics.drawString("并连接网络", canvas.screenWidth >> 1, (canvas.screenHeight >> 1) + 5, 17);
                    graphics.drawString("否", 0, canvas.screenHeight - h, 0);
                    graphics.drawString("是", canvas.screenWidth - GameCanvas.font.stringWidth("是"), canvas.screenHeight - h, 0);
                	break;
                
                default:
                    break;
            }
        }
    }

    /**
     * Each page load restarts scrolling from the screen bottom and takes the URL from urls at
     * the same index.
     */
    private void loadInfo() {
        this.scrollY = canvas.getHeight();
        this.infoImage = null;
        // imagePaths, urls and bodies must all have an entry at infoIndex.
        this.infoImage = DrawUtil.loadImage(this.infoImage, imagePaths[this.infoIndex]);
        this.url = urls[this.infoIndex];
        this.textLines = DrawUtil.wrapText(bodies[this.infoIndex], canvas.getWidth() - 20, GameView.canvas);
        // Setting showingInfo last hands update and render over to the info page once its image,
        // url and text are set.
        this.showingInfo = true;
    }

    /**
     * Info page keys: left and right flip pages, confirm asks and then opens url, back leaves the
     * page or exits.
     */
    private void handleInfoInput() {
        switch (GameCanvas.keyState) {
            case 4:
            case 8:
            case 2048:
            case 8192:
                // Flipping only toggles 0 and 1, so a random start page above 1 moves to page 0.
                if (infoIndex == 0) {
                    infoIndex = 1;
                } else {
                    infoIndex = 0;
                }
                loadInfo();
                canvas.clearKeyState();
                return ;
                
            case 16:
            case 32:
            case 4096:
                 // The second confirm stops the loop and opens url, ignoring a failure of either
                 // step; the key is left uncleared on this path.
                 if (confirmExit) {
					try {
						canvas.stopLoop();
					} catch (Exception ex) {
                     	
                    }                        
                    try {
						canvas.midlet.platformRequest(url);
					} catch (ConnectionNotFoundException cnfe) {
                     	
                    }
                     return ;
                 } else {
                     confirmExit = true;
                     canvas.clearKeyState();
                     return ;
                 }	
						
            case 64:
                    // Back exits the game when exitMode is set; otherwise it first cancels a
                    // pending confirmation, and only a further press leaves the page.
                    if (exitMode) {
                    	canvas.exitGame();
                        return ;
                    }
                    if (confirmExit) {
                        confirmExit = false;
                        canvas.clearKeyState();
                        return ;
                    }
                    // Leaving restores the menu with busy off and exitMode back to true.
                    infoImage = null;
                    busy = false;
                    showingInfo = false;
                    exitMode = true;
                    canvas.clearKeyState();
                    return ;
        }
    }

	/**
	 * Size changes are ignored here; load reads the screen size from the canvas again.
	 */
	public final void onSizeChanged(int w, int h) {
	}
	
};
