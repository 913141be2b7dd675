/*
 * Draws and drives the pause menu with four choices: resume, save, help and return to the main
 * menu. screen 0 is the main list and screen 1 the chosen submenu, whose index is copied from the
 * cursor on selection. handleKey changes these fields and paint reads them, rebuilding the
 * save-slot labels or the wrapped help text once after needsRefresh is set. One cursor serves
 * every screen and is reset to 0 whenever a submenu opens.
 */
import javax.microedition.lcdui.Graphics;

public final class PauseMenu {
    private GameView game;
    /**
     * Keys are handled only while this is 5, the value reset restores.
     */
    private int lastKeyDelay = 5;
    private int screen = 0;
    private int cursor = 0;
    private boolean needsRefresh = false;
    /**
     * Chosen main-menu entry: 1 save slots, 2 help, 3 return confirmation.
     */
    private int submenuIndex = 0;
    /**
     * Rows for the open submenu, rebuilt in paint when needsRefresh is set.
     */
    private String[] subItems = null;
    private String[] menuItems = new String[]{"返回游戏", "保存游戏", "游戏帮助", "回主菜单"};

    public PauseMenu(GameView game) {
        this.game = game;
    }

    public final void reset() {
        this.submenuIndex = 0;
        this.cursor = 0;
        this.lastKeyDelay = 5;
        this.screen = 0;
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, GameView.canvas.screenWidth, GameView.canvas.screenHeight);
        graphics.setColor(12191766);
        graphics.fillRect(0, 0, GameView.canvas.screenWidth, GameView.canvas.screenHeight);
        // The pointer starts off screen and is placed only by the confirmation dialog.
        int pointerX = -30;
        int pointerY = -30;
        graphics.setColor(5639182);
        int width = GameView.canvas.screenWidth - 20;
        int height = GameView.canvas.screenHeight - 20;
        graphics.fillRect(10, 10, width, height);
        if (this.screen == 0) {
            DrawUtil.layoutButtons(GameView.canvas, menuItems, graphics, this.cursor, 10, 10, width, height);
        } else if (this.screen == 1) {
            if (this.submenuIndex == 2) {
                if (this.needsRefresh) {
                    this.subItems = null;
                    // The first character of the help resource is dropped before wrapping to the
                    // panel width less 40.
                    String helpText = GameView.canvas.readTextResource("/help");
                    this.subItems = DrawUtil.wrapText(helpText.substring(1, helpText.length()), width - 40, GameView.canvas);
                    this.needsRefresh = false;
                }

                graphics.setColor(16777215);
                // drawScrollBar returns the scroll position, kept in cursor for the next frame.
                this.cursor = DrawUtil.drawScrollBar(GameView.canvas, graphics, this.subItems, this.cursor, 10, 10, width, height, false);
            } else if (this.submenuIndex == 1) {
                if (this.needsRefresh) {
                    this.subItems = null;
                    // Always three save slots, labelled with their stored times.
                    this.subItems = new String[3];
                    this.subItems[0] = GameView.canvas.slotTimes[0];
                    this.subItems[1] = GameView.canvas.slotTimes[1];
                    this.subItems[2] = GameView.canvas.slotTimes[2];
                    this.needsRefresh = false;
                }

                DrawUtil.layoutButtons(GameView.canvas, this.subItems, graphics, this.cursor, 10, 10, width, height);
            }
        }

        // No list is drawn for submenu 3, so the dialog sits on the bare panel and returns the
        // pointer coordinates for the current cursor.
        if (this.screen == 1 && this.submenuIndex == 3) {
            int[] position = DrawUtil.drawYesNoDialog(this.game, "是否返回主菜单", graphics, this.cursor);
            pointerX = position[0];
            pointerY = position[1];
        }

        graphics.drawImage(GameView.fingerImage, pointerX, pointerY, 0);
        graphics.setColor(16777215);
        graphics.drawString("返回", GameView.canvas.screenWidth - GameCanvas.font.stringWidth("任务"), GameView.canvas.screenHeight - GameCanvas.fontHeight, 0);
    }

    /**
     * Wraps the cursor on the main menu and the three save slots: below 0 goes to the last row and
     * past the last row to 0, so -1 on the main menu becomes 3. Other screens are left alone.
     */
    public final void clampCursor() {
        if (this.screen == 0) {
            if (this.cursor < 0) {
                this.cursor = this.menuItems.length - 1;
            } else if (this.cursor > this.menuItems.length - 1) {
                this.cursor = 0;
            }
        }

        if (this.submenuIndex == 1 && this.screen == 1) {
            if (this.cursor < 0) {
                this.cursor = 2;
            } else if (this.cursor > 2) {
                this.cursor = 0;
            }

        }
    }

    public final void handleKey() {
        // Any other value skips handling, but the key state is still cleared below.
        switch (this.lastKeyDelay) {
            default:
                break;
            case 5:
                if (this.screen == 1 && this.submenuIndex == 3) {
                    // On the confirmation dialog the cursor cycles between 0 and 1; selecting 1
                    // clears the game's lists and 0 goes back to the main menu.
                    switch (GameCanvas.keyState) {
                        case 1:
                        case 4:
                        case 512:
                        case 2048:
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 1;
                            }
                            break;
                        case 2:
                        case 8:
                        case 8192:
                        case 32768:
                            ++this.cursor;
                            if (this.cursor > 1) {
                                this.cursor = 0;
                            }
                            break;
                        case 16:
                        case 32:
                        case 4096:
                            if (this.cursor == 1) {
                                this.game.clearAllLists();
                            } else {
                                this.screen = 0;
                                this.submenuIndex = 0;
                                this.cursor = 0;
                            }
                    }
                } else {
                    // Cursor moves here do not wrap; clampCursor holds the wrapping rules.
                    switch (GameCanvas.keyState) {
                        case 1:
                        case 4:
                        case 512:
                            --this.cursor;
                            break;
                        case 2:
                        case 8:
                        case 32768:
                            ++this.cursor;
                            break;
                        case 16:
                        case 32:
                        case 4096:
                            if (this.screen == 0) {
                                // Choice 0 pops the state; choices 1 to 3 ask paint to rebuild
                                // their rows.
                                this.submenuIndex = this.cursor;
                                this.cursor = 0;
                                switch (this.submenuIndex) {
                                    case 0:
                                        GameView.popState();
                                        break;
                                    case 1:
                                        this.needsRefresh = true;
                                        break;
                                    case 2:
                                        this.needsRefresh = true;
                                        break;
                                    case 3:
                                        this.needsRefresh = true;
                                        break;
                                    case 4:
                                        this.cursor = 0;
                                }
                            } else if (this.submenuIndex == 1 && this.screen == 1) {
                                // Saving writes the chosen slot and refreshes its label. This
                                // decrement and the increment below cancel, so the save list stays
                                // open: screen 1 goes to 0 and back to 1.
                                SmsPurchase.smsTypeCode = this.cursor;
                                new SaveManager(this.game, GameView.canvas).saveSlot(SmsPurchase.smsTypeCode);
                                this.subItems[SmsPurchase.smsTypeCode] = GameView.canvas.slotTimes[SmsPurchase.smsTypeCode];
                                --this.screen;
                            }

                            // Selecting on the help screen changes nothing; every other selection
                            // moves one screen deeper, such as 0 to 1.
                            if (this.submenuIndex != 2 || this.screen != 1) {
                                ++this.screen;
                            }
                            break;
                        // This key backs out one screen; on the main menu it also pops the game
                        // state.
                        case 64:
                            if (this.screen == 0) {
                                GameView.popState();
                            }

                            --this.screen;
                    }
                }
        }

        // Clearing the key state makes each press act once.
        GameView.canvas.clearKeyState();
    }
}
