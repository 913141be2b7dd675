/*
 * Runs the title menu scene: load prepares images and the selection range, update turns the key
 * code in GameCanvas.keyState into state changes once per frame, and render draws whichever view
 * the flags select. Four views share the fields and are checked in the same priority in update and
 * render: the exit screen (exiting), the scrolling intro (introShowing), the submenu of the
 * selected item (inSubMenu), and the main menu, shown only while state is 99. Leaving the scene
 * goes through GameCanvas.pendingScene, with slotToLoad carrying a save slot. unload drops the
 * images and sets state to -1, which the main menu view draws as nothing until load or a confirm
 * code sets 99 again.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Scene {
   /**
    * update and render branch on the position of each item, 0 to 5, so reordering the array
    * changes which action each label runs.
    */
   private String[] menuItems = new String[]{"开始游戏", "继续游戏", "更多游戏", "游戏帮助", "关于我们", "退出游戏"};
   private static MainMenu instance = null;
   private GameCanvas canvas = null;
   /**
    * -1 after unload and 99 after load; the main menu is drawn and navigated only at 99.
    */
   private byte state = -1;
   private int selected;
   private int subSelected;
   private int baseCount = 7;
   private int lastIndex;
   private Image menuBack = null;
   private boolean inSubMenu = false;
   private String[] subItems = null;
   /**
    * Static, so the count survives unload and is shared by every instance.
    */
   private static int frameCounter = 0;
   private int fadeLevel = 20;
   private boolean introShowing = false;
   /**
    * Y of the first intro line; it starts at the screen height and drops one pixel per update.
    */
   private int introScroll;
   /**
    * Holds the wrapped intro text while introShowing, then the wrapped notice on the exit screen;
    * update nulls it when exiting is set so render rebuilds it from the notice text.
    */
   private String[] introLines;
   private boolean exiting = false;
   private Image exitImage = null;
   private Image buttonImage = null;
   /**
    * Toggled by confirming an empty save slot; while true, the submenu ignores every code but
    * confirm.
    */
   private boolean showEmptyNotice = false;

   public MainMenu() {
   }

   /**
    * Creates the single shared instance on the first call; later calls return it and ignore their
    * canvas argument.
    */
   public static MainMenu getInstance(GameCanvas canvas) {
      if(instance == null) {
         instance = new MainMenu(canvas);
      }

      return instance;
   }

   private MainMenu(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * Dropping the image references lets them be collected between scenes; state -1 blanks the main
    * menu view until a confirm code or load sets it back to 99.
    */
   public final void unload() {
      this.subSelected = 0;
      this.selected = 0;
      this.state = -1;
      this.subItems = null;
      this.inSubMenu = false;
      this.menuBack = null;
      this.exitImage = null;
      this.buttonImage = null;
   }

   public final void load() {
      this.exiting = false;
      this.state = 99;
      this.selected = 0;
      this.exitImage = DrawUtil.loadImage(this.buttonImage, "/g/exit.png");
      this.buttonImage = DrawUtil.loadImage(this.buttonImage, "/g/12.png");
      this.menuBack = DrawUtil.loadImage(this.menuBack, "/menuBack.png");
      // lastIndex is the highest value selected may reach: 6 with hasUrl (7 - 1), otherwise 5
      // (6 - 1), but never past the last of menuItems, which has no seventh item.
      if(GameCanvas.hasUrl) {
         this.lastIndex = this.baseCount;
      } else {
         this.lastIndex = this.baseCount - 1;
      }

      this.lastIndex = Math.min(this.lastIndex - 1, this.menuItems.length - 1);
      // Caches the canvas size in the fields the layout code reads; render refreshes them every
      // frame as well.
      this.canvas.screenWidth = this.canvas.getWidth();
      this.canvas.screenHeight = this.canvas.getHeight();
   }

   public final void update() {
      ++frameCounter;
      // while the "empty slot" notice is open, some keys leave the key state uncleared
      keyHandling:
      if(GameCanvas.keyState != 0) {
         // On the exit screen, confirm codes are discarded and code 64 ends the program; this
         // branch never reaches the clear at the end of the block, so any other code stays in
         // keyState.
         if(this.exiting) {
            switch(GameCanvas.keyState) {
            case 16:
            case 32:
            case 4096:
               this.canvas.clearKeyState();
               break;
            case 64:
               this.canvas.exitGame();
            }
         } else if(this.introShowing) {
            switch(GameCanvas.keyState) {
            case 64:
               GameCanvas.pendingScene = 0;
               this.introShowing = false;
               this.unload();
            default:
            }
         } else {
            if(!this.inSubMenu) {
               // A confirm code while state is not 99 restores the main menu, reloading the
               // background only if unload dropped it.
               if(this.state != 99) {
                  switch(GameCanvas.keyState) {
                  case 16:
                  case 32:
                  case 4096:
                     this.state = 99;
                     if(this.menuBack == null) {
                        this.menuBack = DrawUtil.loadImage(this.menuBack, "/menuBack.png");
                     }
                  default:
                  }
               } else {
                  switch(GameCanvas.keyState) {
                  case 1:
                  case 4:
                  case 512:
                  case 2048:
                     // Index 2 is skipped in both directions and the range wraps: with lastIndex
                     // 5, pressing from 3 goes to 1, and from 0 goes to 5.
                     --this.selected;
                     if(this.selected == 2) {
                        this.selected = 1;
                     }

                     if(this.selected < 0) {
                        this.selected = this.lastIndex;
                        break;
                     }
                     break;
                  case 2:
                  case 8:
                  case 8192:
                  case 32768:
                     // From 1 this lands on 3; past lastIndex it wraps, so 5 goes to 0.
                     ++this.selected;
                     if(this.selected == 2) {
                        this.selected = 3;
                     }

                     if(this.selected > this.lastIndex) {
                        this.selected = 0;
                        break;
                     }
                     break;
                  case 16:
                  case 32:
                  case 4096:
                     // Each confirmed item prepares its content and then inSubMenu is set for all
                     // of them, item 0 included, though introShowing takes priority for item 0 in
                     // update and render; item 2 keeps subItems as they are.
                     String text;
                     switch(this.selected) {
                     case 0:
                        // The intro starts just below the visible area and update scrolls it
                        // upward.
                        this.introScroll = this.canvas.getHeight();
                        text = this.canvas.readTextResource("/intro");
                        // substring(1) drops the first character of the resource text before
                        // wrapping to the screen width less 10.
                        this.introLines = DrawUtil.wrapText(text.substring(1, text.length()), this.canvas.getWidth() - 10, GameView.canvas);
                        this.introShowing = true;
                        break;
                     case 1:
                        this.subItems = null;
                        // A fresh array of the three slot labels, so navigation and the empty
                        // check read slot text through subItems[subSelected].
                        this.subItems = new String[3];
                        this.subItems[0] = this.canvas.slotTimes[0];
                        this.subItems[1] = this.canvas.slotTimes[1];
                        this.subItems[2] = this.canvas.slotTimes[2];
                        break;
                     case 2:
                     default:
                        break;
                     case 3:
                        text = this.canvas.readTextResource("/help");
                        // The help text also loses its first character and wraps 40 pixels
                        // narrower than the screen, for display by drawScrollBar in render.
                        this.subItems = DrawUtil.wrapText(text.substring(1, text.length()), this.canvas.screenWidth - 40, this.canvas);
                        break;
                     case 4:
                        String aboutText = this.canvas.aboutText;
                        this.subItems = DrawUtil.wrapText(aboutText, this.canvas.screenWidth - 40, this.canvas);
                     }

                     this.inSubMenu = true;
                  }
               }
            } else if(this.selected == 5) {
               switch(GameCanvas.keyState) {
               case 16:
               case 32:
               case 4096:
                  this.inSubMenu = false;
                  break;
               case 64:
                  this.introLines = null;
                  this.exiting = true;
               }
            } else if(this.selected != 1 && this.selected != 3 && this.selected != 4) {
               // Item 2's submenu: confirm stops the canvas loop and asks the platform to open a
               // fixed address, ignoring failures of either call, then falls through to close the
               // submenu as code 64 does.
               if(this.selected == 2) {
                  switch(GameCanvas.keyState) {
                  case 16:
                  case 32:
                  case 4096:
                     try {
                        this.canvas.stopLoop();
                     } catch (Exception ignored) {
                     }

                     try {
                        this.canvas.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                     } catch (ConnectionNotFoundException ignored) {
                     }
                  case 64:
                     this.inSubMenu = false;
                  default:
                  }
               }
            } else {
               // Items 1, 3 and 4 share this list navigation; only item 1 wraps subSelected within
               // 0..2, matching its three slots, while for help and about render replaces
               // subSelected with whatever drawScrollBar returns.
               switch(GameCanvas.keyState) {
               case 1:
               case 4:
               case 512:
               case 2048:
                  if(this.showEmptyNotice) {
                     break keyHandling;
                  }

                  --this.subSelected;
                  if(this.selected == 1 && this.subSelected < 0) {
                     this.subSelected = 2;
                  }
                  break;
               case 2:
               case 8:
               case 8192:
               case 32768:
                  if(this.showEmptyNotice) {
                     break keyHandling;
                  }

                  ++this.subSelected;
                  if(this.selected == 1 && this.subSelected > 2) {
                     this.subSelected = 0;
                  }
                  break;
               case 16:
               case 32:
               case 4096:
                  // Confirm does nothing for help and about. On a filled slot it requests scene 0
                  // and passes the slot index through slotToLoad.
                  if(this.selected == 1) {
                     // A slot label ending in "空" marks an empty slot; confirming it toggles the
                     // notice, so a second confirm closes it again.
                     if(this.subItems[this.subSelected].endsWith("空")) {
                        this.showEmptyNotice = !this.showEmptyNotice;
                     } else {
                        GameCanvas.pendingScene = 0;
                        GameCanvas.slotToLoad = this.subSelected;
                     }
                  }
                  break;
               case 64:
                  if(this.showEmptyNotice) {
                     break keyHandling;
                  }

                  // Clearing the content and position makes the next submenu start at its first
                  // entry.
                  this.inSubMenu = false;
                  this.subItems = null;
                  this.subSelected = 0;
               }
            }

            // Consumes the code so the same press is not handled again on the next frame.
            this.canvas.clearKeyState();
         }
      }

      if(this.exiting) {
         return;
      } else if(this.introShowing) {
         // Scrolls one pixel per frame. Once the whole text has moved above y 60, the top band
         // that render covers, it restarts from the bottom. Lines are lineHeight + 3 apart, as
         // render draws them: 10 lines of height 12 restart when introScroll drops below
         // 60 - 150 = -90.
         --this.introScroll;
         int lineHeight = GameCanvas.font.getHeight();
         if(this.introScroll < 60 - this.introLines.length * (lineHeight + 3)) {
            this.introScroll = this.canvas.getHeight();
         }

      } else {
         // In item 2's submenu subSelected wraps between 0 and 1, so -1 becomes 1 and 2 becomes 0,
         // and fadeLevel is held within 0..100.
         if(this.inSubMenu && this.selected == 2) {
            if(this.subSelected < 0) {
               this.subSelected = 1;
            } else if(this.subSelected > 1) {
               this.subSelected = 0;
            }

            if(this.fadeLevel < 0) {
               this.fadeLevel = 0;
               return;
            }

            if(this.fadeLevel > 100) {
               this.fadeLevel = 100;
            }
         }

      }
   }

   public final void render(Graphics graphics) {
      // The size is read again each frame so the layout follows any change of canvas size.
      this.canvas.screenWidth = this.canvas.getWidth();
      this.canvas.screenHeight = this.canvas.getHeight();
      if(this.exiting) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
         // Java binds subtraction tighter than >>, so each coordinate is (screen - image) / 2,
         // centring the image; the submenu layouts below use the same pattern.
         graphics.drawImage(this.exitImage, this.canvas.screenWidth - this.exitImage.getWidth() >> 1, this.canvas.getHeight() - this.exitImage.getHeight() >> 1, 0);
         if(this.introLines == null) {
            String notice = "更多精彩游戏& &尽在游戏频道& &wap.portal.example";
            this.introLines = DrawUtil.wrapText(notice, this.canvas.screenWidth - 10, GameView.canvas);
         }

         DrawUtil.drawImageGrid(graphics, this.buttonImage, this.canvas.screenWidth - 40, this.canvas.screenHeight - 17, this.buttonImage.getWidth(), 17, 3);
         // Centres the block of lines vertically: on a 208-pixel screen with a 16-pixel font and 3
         // lines, top is (208 - 48) / 2 = 80.
         int top = (this.canvas.getHeight() - GameCanvas.font.getHeight() * this.introLines.length) / 2;
         graphics.setColor(255, 255, 255);

         for(int line = 0; line < this.introLines.length; ++line) {
            // Each line is centred on its own width.
            int lineX = (this.canvas.getWidth() - GameCanvas.font.stringWidth(this.introLines[line])) / 2;
            int lineY = top + line * GameCanvas.font.getHeight();
            graphics.drawString(this.introLines[line], lineX, lineY, 0);
         }

      } else if(this.introShowing) {
         // The incoming colour is saved and restored at the end so drawing after this scene keeps
         // it.
         int color = graphics.getColor();
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
         graphics.setColor(255, 255, 255);
         int lineHeight = GameCanvas.font.getHeight();

         for(int line = 0; line < this.introLines.length; ++line) {
            graphics.drawString(this.introLines[line], 5, this.introScroll + line * (lineHeight + 3), 0);
         }

         // Black bands over the top 60 pixels and the bottom line height hide the lines scrolling
         // through them, and the bottom band then carries the skip label at the right edge.
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, this.canvas.getWidth(), 60);
         graphics.fillRect(0, this.canvas.screenHeight - lineHeight, this.canvas.getWidth(), lineHeight);
         graphics.setColor(255, 255, 255);
         String skip = "跳过";
         graphics.drawString(skip, this.canvas.screenWidth - GameCanvas.font.stringWidth(skip), this.canvas.screenHeight - lineHeight, 0);
         graphics.setColor(color);
      } else {
         if(!this.inSubMenu) {
            switch(this.state) {
            case 99:
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
               graphics.drawImage(this.menuBack, 0, 0, 0);
               graphics.setColor(16777215);
               // Only the selected item is drawn, centred 25 pixels above the bottom over the
               // background image.
               int textX = (this.canvas.screenWidth - GameCanvas.font.stringWidth(this.menuItems[this.selected])) / 2;
               String item = this.menuItems[this.selected];
               int textY = this.canvas.screenHeight - 25;
               DrawUtil.drawOutlinedText(graphics, item, textX, textY, 16775424, 7013380);
            // Case 99 falls through into default, which returns; any other state draws nothing.
            default:
               return;
            }
         } else {
            // Items 5 and 2 draw their own background, so only the other submenus get the white
            // page and full-screen panel.
            if(this.selected != 5 && this.selected != 2) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
               DrawUtil.drawPanel(graphics, 0, 0, this.canvas.screenWidth, this.canvas.screenHeight, false);
            }

            switch(this.selected) {
            case 1: {
               DrawUtil.layoutButtons(this.canvas, this.subItems, graphics, this.subSelected, 10, 10, this.canvas.screenWidth - 20, this.canvas.screenHeight - 20);
               if(this.showEmptyNotice) {
                  // Panel and text share one centring: with screenHeight 208 and fontHeight 16,
                  // the panel spans y 91 to 117 and the text starts at 96, 5 pixels inside it.
                  int panelHeight = GameCanvas.fontHeight + 10;
                  int panelY = (this.canvas.screenHeight - GameCanvas.fontHeight - 10) / 2;
                  DrawUtil.drawPanel(graphics, 0, panelY, this.canvas.screenWidth, panelHeight, true);
                  String notice = "存档无";
                  int noticeX = (this.canvas.screenWidth - GameCanvas.font.stringWidth(notice)) / 2;
                  int noticeY = (this.canvas.screenHeight - GameCanvas.fontHeight) / 2;
                  graphics.setColor(0);
                  graphics.drawString(notice, noticeX, noticeY, 0);
               }

               graphics.setColor(0);
               graphics.drawString("返回", this.canvas.screenWidth - GameCanvas.font.stringWidth("返回") - 3, this.canvas.screenHeight - GameCanvas.fontHeight - 1, 0);
               break;
            }
            case 2: {
               // A 30-pixel-high panel as wide as the prompt plus 20, centred both ways; on a
               // 176-pixel-wide screen with a 96-pixel prompt, panelX is (176 - 96 - 20) >> 1 =
               // 30.
               int panelY = this.canvas.screenHeight - 30 >> 1;
               String prompt = "连网并退出？";
               int panelX = this.canvas.screenWidth - GameCanvas.font.stringWidth(prompt) - 20 >> 1;
               int panelWidth = GameCanvas.font.stringWidth(prompt) + 20;
               DrawUtil.drawPanel(graphics, panelX, panelY, panelWidth, 30, true);
               graphics.setColor(0);
               int promptX = this.canvas.screenWidth - GameCanvas.font.stringWidth(prompt) >> 1;
               int promptY = this.canvas.screenHeight - GameCanvas.fontHeight >> 1;
               graphics.drawString(prompt, promptX, promptY, 0);
               graphics.setColor(16711680);
               // Grid indexes 0 and 1 go to the bottom-left and bottom-right corners; item 5's
               // view below places them the other way round.
               DrawUtil.drawImageGrid(graphics, this.buttonImage, 0, this.canvas.screenHeight - 17, 40, 17, 0);
               DrawUtil.drawImageGrid(graphics, this.buttonImage, this.canvas.screenWidth - 40, this.canvas.screenHeight - 17, 40, 17, 1);
               break;
            }
            case 3:
            case 4:
               graphics.setColor(0);
               // Storing the return value back means the position update changes next is the one
               // drawScrollBar produced this frame.
               this.subSelected = DrawUtil.drawScrollBar(this.canvas, graphics, this.subItems, this.subSelected, 10, 10, this.canvas.screenWidth - 20, this.canvas.screenHeight - 20, false);
               graphics.setColor(0);
               graphics.drawString("返回", this.canvas.screenWidth - GameCanvas.font.stringWidth("返回") - 3, this.canvas.screenHeight - GameCanvas.fontHeight - 1, 0);
               break;
            case 5: {
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.canvas.screenWidth + 1, this.canvas.screenHeight);
               graphics.drawImage(this.exitImage, this.canvas.screenWidth - this.exitImage.getWidth() >> 1, this.canvas.getHeight() - this.exitImage.getHeight() >> 1, 0);
               graphics.setColor(16777215);
               String title = "退出游戏";
               int titleX = this.canvas.screenWidth - GameCanvas.font.stringWidth(title) >> 1;
               int titleY = this.canvas.screenHeight - GameCanvas.fontHeight >> 1;
               graphics.drawString(title, titleX, titleY, 0);
               DrawUtil.drawImageGrid(graphics, this.buttonImage, this.canvas.screenWidth - 40, this.canvas.screenHeight - 17, this.buttonImage.getWidth(), 17, 0);
               DrawUtil.drawImageGrid(graphics, this.buttonImage, 0, this.canvas.getHeight() - 17, this.buttonImage.getWidth(), 17, 1);
            }
            }

         }
      }
   }
}
