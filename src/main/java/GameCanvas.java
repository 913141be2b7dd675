/*
 * Runs the game's canvas: the constructor reads text configuration, sets up sound, loads the save
 * and the intro screen, then starts a thread whose run loop paints, merges buffered key bits into
 * keyState, switches screens when pendingScene is set and updates the current screen about every
 * frameDelayMs. Key and pointer handlers OR action bits into keyBuffer or releasedKeys under the
 * canvas lock, and the loop applies them once per frame. hideNotify swaps in an exit screen that
 * saves keys and stops music; a tap or left-soft-key action restores both.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  GameMidlet midlet = null;
  public static int tickCount = 1;
  int screenHeight = 320;
  int screenWidth = 240;
  
  static int fontHeight;
  static int fontCharWidth;
  
  public static Font font;
  static boolean running = true;
  /**
   * Target frame length in milliseconds; run sleeps off whatever part of it a frame left unused,
   * so 40 caps the loop near 25 frames per second.
   */
  static int frameDelayMs = 40;
  private volatile boolean looping = true;
  private Thread gameThread;
  
  public String[] slotTimes = { "空", "空", "空" };
  /**
   * Formats minutes as hh:mm, so 125 becomes "02:05". Hours of 100 or more print three digits.
   */
  public final void setSlotTime(int slot, long minutes)
  {
    int hours = (int)(minutes / 60L);
    int mins = (int)(minutes % 60L);
    StringBuffer text = new StringBuffer();
    if (hours >= 10) {
      text.append(hours);
    } else {
      text.append(0).append(hours);
    }
    text.append(":");
    if (mins >= 10) {
      text.append(mins);
    } else {
      text.append(0).append(mins);
    }
    slotTimes[slot] = text.toString();
  }
  static String gameName = "";
  static boolean hasUrl;
  private static String url = "";
  static String[] menuItems = null;
  
  volatile boolean showingExit = false;
  boolean showingHelp = true;
  
  static boolean controlHint;
  
  static String logoName;
  
  static boolean hasExitLinks = true;
  
  private static int heldKeys = 0;
  
  /**
   * Action bits read by the screens: 1 up, 2 down, 4 left, 8 right, 16 fire, and 32 and 64 from
   * soft-key codes or corner taps.
   */
  public static int keyState = 0;
  
  private int keyBuffer = 0;
  private int releasedKeys = 0;
  /**
   * Counts, in input mode 1, frames where the last two key events were the same key less than 500
   * ms apart.
   */
  private static int repeatCount = 0;
  
  /**
   * Both arrays hold the last two key events.
   */
  private long[] keyTimes = new long[2];
  private int[] keyHistory = new int[2];
  
  private int savedKeys = 0;
  
  boolean inputLocked = false;
  int blockedKey = -1;

  private Scene currentScreen;
  /**
   * Set to 0 or 1 to switch screens; run swaps them on its next pass and puts this back to -1.
   */
  public static int pendingScene = -1;

  static boolean initialized = false;
  public static int slotToLoad = -1;
  public static boolean paused = false;
  
  private boolean musicWasPlaying = false;
  
  /**
   * Returns the resource's bytes decoded as UTF-8, or an empty string when the resource is missing
   * or reading fails.
   */
  public final String readTextResource(String resourcePath)
  {
    String contentString = "";
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(buffer);
    // Reads go through a 1 KiB buffer.
    byte[] chunk = new byte[1024];
    try
    {
      InputStream is = getClass().getResourceAsStream(resourcePath);
      if (is != null)
      {
        int count = 0;
        while ((count = is.read(chunk)) > 0) {
          dataOut.write(chunk, 0, count);
        }
        byte[] bytes = buffer.toByteArray();
        contentString = new String(bytes, "UTF-8");
        is.close();
      }
      dataOut.close();
      buffer.close();
    }
    catch (Exception e)
    {
      System.out.println("getTextByUTF Error:" + e.toString());
    }
    return contentString;
  }
  
  /**
   * Billing and configuration are read first; GameView.soundPlayer and GameView.canvas are set
   * before the save loads, and the intro screen is loaded before the thread starts.
   */
  public GameCanvas(GameMidlet g)
  {
    //加载配置相关
    SmsBilling.term = g.getAppProperty("Term");
    SmsBilling.init(g);
     
    midlet = g;
    loadConfig();
    
    screenHeight = getHeight();
    screenWidth = getWidth();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = 16;
    fontCharWidth = 16;
    setFullScreenMode(true);
    

    gameThread = new Thread(this);
    
    GameView.soundPlayer = SoundPlayer.getInstance(this);
    GameView.canvas = this;
    new SaveManager(null, this).loadGame();
 
    GameView.loadCursorImages();
    
    currentScreen = IntroScreen.getInstance(this);
    currentScreen.load();
    
    gameThread.start();

  }
  
  private void loadConfig()
  {
    String swfpath = "tt_qq";
    String contentString = readTextResource(swfpath);
    int beginlen = contentString.indexOf("@gamename=", 0);
    int beginposition = contentString.indexOf("=", beginlen);
    int endposition = contentString.indexOf("\r\n", beginposition);
    gameName = contentString.substring(beginposition + 1, endposition);
    
    String logoString = "";
    beginlen = contentString.indexOf("=", contentString.indexOf("@logo=", 0));
    endposition = contentString.indexOf("\r\n", beginlen);
    logoString = contentString.substring(beginlen + 1, endposition);
    hasUrl = true;
    beginlen = contentString.indexOf("=", contentString.indexOf("@url=", 0));
    endposition = contentString.indexOf("\r\n", beginlen);
    url = contentString.substring(beginlen + 1, endposition);
    if ((url == null) || (url.equals(""))) {
      hasUrl = false;
    }
    Vector tmpArrayVc = new Vector();
    if ((logoString != null) && (!logoString.equals("")))
    {
      // logo entries are separated by "&&"
      String sprite = "";
      int start = 0;
      int i = 0;
      // For "a&&b" the loop adds "a" and the tail adds "b"; an empty logo value leaves menuItems
      // empty.
      while ((i = logoString.indexOf("&&", start)) != -1)
      {
        sprite = logoString.substring(start, i);
        start = i + 2;
        tmpArrayVc.addElement(sprite);
      }
      sprite = logoString.substring(start, logoString.length());
      tmpArrayVc.addElement(sprite);
    }
    menuItems = new String[tmpArrayVc.size()];
    tmpArrayVc.copyInto(menuItems);
    tmpArrayVc.removeAllElements();
    beginlen = contentString.indexOf("=", contentString.indexOf("@about", beginlen));
    endposition = contentString.indexOf("\r\n", beginlen);
    aboutText = contentString.substring(beginlen + 1, endposition);
    beginlen = contentString.indexOf("=", contentString.indexOf("@control", beginlen));
    endposition = contentString.indexOf("\r\n", beginlen);
    
    String str3 = contentString.substring(beginlen + 1, contentString.length());
    controlHint = false;
    if ((str3.indexOf("t") != -1) || (str3.indexOf("T") != -1)) {
      controlHint = true;
    }
    loadExitLinks();
  }
  
  public String aboutText = "";
  
  private void loadExitLinks()
  {
    String exitUrlPath = "/exiturl_qq.txt";
    String contString = readTextResource(exitUrlPath);
    int beginlen = contString.indexOf("@count=", 0);
    int beginposition = contString.indexOf("=", beginlen);
    int endposition = contString.indexOf("\r\n", beginposition);
    int count = Integer.parseInt(contString.substring(beginposition + 1, endposition));
    hasExitLinks = false;
    if (count > 0) {
      hasExitLinks = true;
    }
    MenuScreen.imagePaths = new String[count];
    MenuScreen.urls = new String[count];
    MenuScreen.bodies = new String[count];
    if (count > 0) {
      // App properties override the file's @url for the first two entries. The file value is used
      // only where the url is still null.
      MenuScreen.urls[0] = midlet.getAppProperty("Tj1Url");
    }
    if (count > 1) {
      MenuScreen.urls[1] = midlet.getAppProperty("Tj2Url");
    }
    for (int i = 0; i < count; i++)
    {
      beginlen = contString.indexOf("=", contString.indexOf("@img=", beginposition));
      endposition = contString.indexOf("\r\n", beginlen);
      MenuScreen.imagePaths[i] = contString.substring(beginlen + 1, endposition);
      beginlen = contString.indexOf("=", contString.indexOf("@url=", beginlen));
      endposition = contString.indexOf("\r\n", beginlen);
      if (MenuScreen.urls[i] == null) {
        MenuScreen.urls[i] = contString.substring(beginlen + 1, endposition);
      }
      beginposition = contString.indexOf("=", contString.indexOf("@intro=", beginlen));
      endposition = contString.indexOf("\r\n", beginposition);
      MenuScreen.bodies[i] = contString.substring(beginposition + 1, endposition);
    }
  }
  
  int frameTicks = 0;
  
  /**
   * While the exit screen shows it draws only a black screen with white prompt text; otherwise
   * idleTicks counts painted frames up to 10 before the current screen renders.
   */
  protected final void paint(Graphics g)
  {
    g.setFont(font);
    if (showingExit)
    {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // 16777215 is 0xFFFFFF, white.
      g.setColor(16777215);
      g.drawString("按左软键返回", (screenWidth - font.stringWidth("按右件键返回")) / 2, (screenHeight - fontHeight) / 2, 0);
      g.drawString("返回", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }
    else
    {
      if (idleTicks < 10) {
        idleTicks += 1;
      }
      if (currentScreen != null) {
        currentScreen.render(g);
      }
    }
  }

  /**
   * hideNotify needs this above 5 before it shows the exit screen, and resets it to 0.
   */
  private int idleTicks;

  
  public final void run()
  {
    while (looping)
    {
      if (!showingExit)
      {
        long start = System.currentTimeMillis();
        repaint();
        // serviceRepaints blocks until paint returns, so each frame's drawing finishes before
        // input and update run.
        serviceRepaints();
        heldKeys = keyBuffer;
        
        if (GameView.inputMode == 1)
        {
          if (heldKeys != 0)
          {
            keyHistory[1] = keyHistory[0];
            keyHistory[0] = heldKeys;
            keyTimes[1] = keyTimes[0];
            keyTimes[0] = System.currentTimeMillis();
          }
          // Two presses of the same key at 1000 ms and 1300 ms are 300 ms apart, so the second
          // raises repeatCount by one; a different key in that window resets it to 0.
          if (keyTimes[0] - keyTimes[1] < 500L) {
            if ((keyHistory[1] == keyHistory[0]) && (heldKeys != 0)) {
              repeatCount += 1;
            } else {
              repeatCount = 0;
            }
          }
        }
        // The merge holds the canvas lock, as the key handlers do, so no press lands between it and
        // the reset.
        synchronized (this)
        {
          keyState |= keyBuffer;
          // A key pressed and released within one frame sets then clears its bit here, so it never
          // shows in keyState.
          keyState &= ~releasedKeys;
          keyBuffer = 0;
          releasedKeys = 0;
        }
        frameTicks += 1;
        if (frameTicks > 1000) {
          frameTicks = 0;
        }
        if (pendingScene != -1)
        {
          if (currentScreen != null)
          {
            // The old screen exits before the new one enters. 0 selects the game view and 1 the
            // menu.
            currentScreen.unload();
            currentScreen = null;
          }
          switch (pendingScene)
          {
          case 0: 
            currentScreen = GameView.getInstance(this);
            break;
          case 1: 
            currentScreen = MenuScreen.getInstance(this);
          }
          currentScreen.load();
          
          pendingScene = -1;
        }
        currentScreen.update();
        
        long elapsed = System.currentTimeMillis() - start;
        // With a 25 ms frame the thread sleeps 15 ms; a frame of 40 ms or more skips the sleep.
        if (elapsed < frameDelayMs) {
          try
          {
            Thread.sleep(frameDelayMs - elapsed);
          }
          catch (InterruptedException e) {}
        }
      }
    }
    exitGame();
  }
  
  protected final void pointerPressed(int x, int y)
  {
    if (showingExit)
    {
      showingExit = false;
      if (savedKeys != 0)
      {
        keyState = savedKeys;
        savedKeys = 0;
      }
      if (musicWasPlaying) {
        GameView.soundPlayer.playTrack((byte)-99, -1);
      }
      return;
    }
    if (inputLocked) {
      return;
    }
    // A tap inside the bottom-left 30-pixel square acts as action 32, the bottom-right square as
    // 64; taps elsewhere do nothing.
    if ((x > 0) && (x < 30) && (y < getHeight()) && (y > getHeight() - 30))
    {
      addKeys(32);
      return;
    }
    if ((x > getWidth() - 30) && (x < getWidth()) && (y < getHeight()) && (y > getHeight() - 30))
    {
      addKeys(64);
      return;
    }
  }
  
  protected final void pointerReleased(int x, int y)
  {
    if (inputLocked) {
      return;
    }
    // Any release drops all keys, including ones held on the keypad.
    clearKeyState();
  }
  
  public final synchronized void addKeys(int keys)
  {
    keyBuffer |= keys;
  }
  
  public final void clearKeyState()
  {
    keyState = 0;
    keyBuffer = 0;
    releasedKeys = 0;
  }
  
  protected final synchronized void keyPressed(int keyCode)
  {
    // On the exit screen only action 32 dismisses it, restoring the saved keys and resuming music
    // through track -99; other keys are dropped.
    if (showingExit)
    {
      if (mapKeyToAction(keyCode) == 32)
      {
        clearKeyState();
        if (savedKeys != 0)
        {
          keyState = savedKeys;
          savedKeys = 0;
        }
        showingExit = false;
        if (musicWasPlaying) {
          GameView.soundPlayer.playTrack((byte)-99, -1);
        }
      }
      return;
    }
    if (inputLocked) {
      return;
    }
    // With blockedKey -1, 1 << -1 shifts by 31 and gives Integer.MIN_VALUE.
    if (mapKeyToAction(keyCode) == 1 << blockedKey) {
      return;
    }
    keyBuffer |= mapKeyToAction(keyCode);
  }
  
  protected final synchronized void keyReleased(int keyCode)
  {
    if (inputLocked) {
      return;
    }
    releasedKeys |= mapKeyToAction(keyCode);
    // Unless GameView.holdKeys is set, a release clears every key bit at once, not just the
    // released one.
    if (!GameView.holdKeys) {
      keyState = 0;
    }
  }
  
  private int mapKeyToAction(int keyCode)
  {
    // Game actions come first; if none matches, key codes 21, -21 and -6 give 32, 22, -22 and -7
    // give 64, and anything else goes to DrawUtil.keyToFlag.
    int flag = -999;
    switch (getGameAction(keyCode))
    {
    case FIRE: 
      flag = 16;
      break;
    case DOWN: 
      flag = 2;
      break;
    case LEFT: 
      flag = 4;
      break;
    case UP: 
      flag = 1;
      break;
    case RIGHT: 
      flag = 8;
    }
    if (flag == -999) {
      if ((keyCode == 21) || (keyCode == -21) || (keyCode == -6)) {
        flag = 32;
      } else if ((keyCode == 22) || (keyCode == -22) || (keyCode == -7)) {
        flag = 64;
      }
    }
    if (flag == -999) {
      flag = DrawUtil.keyToFlag(keyCode);
    }
    return flag;
  }
  
  public final synchronized void addHeldKeys(int keys)
  {
    // Same effect as addKeys: the bits reach keyState at the next frame's merge.
    keyBuffer |= keys;
  }
  
  public final void exitGame()
  {
    try
    {
      midlet.notifyDestroyed();
    }
    catch (Exception e) {}
  }
  
  public final void showNotify() {}
  
  public final void hideNotify()
  {
    // SmsPurchase.lastStatus must be -1 for the exit screen to appear; keyState is saved so
    // dismissing the screen restores it.
    if ((idleTicks > 5) && (!showingExit) && (SmsPurchase.lastStatus == -1))
    {
      idleTicks = 0;
      savedKeys = keyState;
      clearKeyState();
      showingExit = true;
      musicWasPlaying = false;
      if (GameView.musicPlaying)
      {
        musicWasPlaying = true;
        // Track -1 stops the player; musicWasPlaying lets the exit handlers restart it with track
        // -99.
        GameView.soundPlayer.playTrack((byte)-1, 0);
      }
      repaint();
      serviceRepaints();
    }
  }
  
  public final void stopLoop()
  {
    // run leaves its loop at the next check and calls exitGame.
    looping = false;
  }
}
