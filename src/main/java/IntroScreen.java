/*
 * Shows a logo with a loading icon, then a white screen that steps through three bar images, then
 * asks the canvas to switch scenes. load fetches the images and enters the logo state, update
 * counts ticks and reads keys, and render draws the current state. The tick timer is static, so
 * every instance shares one count.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen
implements Scene  {
    private final static byte STATE_SHOW_LOGO = 0;
    private final static byte STATE_END = 2;
    private byte state = -1;
    private GameCanvas game = null;
    private Image logo;
    private Image background;
    private Image[] bar = null;
    private Image loadingIcon = null;
    /**
     * Shared tick count; update resets it at each phase change so every phase counts from zero.
     */
    private static int timer = 0;
    /**
     * Index into bar during the ending phase; update keeps it from 0 to 2.
     */
    private int counter = 0;
    private static IntroScreen instance = null;

    public IntroScreen() {}

    public static IntroScreen getInstance(GameCanvas game) {
        if (instance == null) {
            instance = new IntroScreen(game);
        }
        return instance;
    }

    private IntroScreen(GameCanvas game) {
        this.game = game;
    }

    @Override
    public final void unload() {
        this.loadingIcon = null;
        this.logo = null;
        this.background = null;
        this.bar = null;
    }

    @Override
    public final void load() {
        this.game.screenHeight = this.game.getHeight();
        this.game.screenWidth = this.game.getWidth();
        this.bar = new Image[3];

        this.logo = DrawUtil.loadImage( this.logo, "/g/show.png" );
        this.background = DrawUtil.loadImage(this.background, "/g/12.png");
        this.bar[0] = DrawUtil.loadImage(this.bar[0], "/g/9.png");
        this.loadingIcon = DrawUtil.loadImage(this.loadingIcon, "/g/9.png");

        IntroScreen.timer = 0;
        this.bar[2] = DrawUtil.loadImage(this.bar[2], "/g/7.png");
        this.bar[1] = DrawUtil.loadImage(this.bar[1], "/g/8.png");

        this.state = IntroScreen.STATE_SHOW_LOGO;
    }

    @Override
    public final void update() {
        if(this.state == STATE_SHOW_LOGO){
            // Pre-increment means the 40th call leaves the logo: timer 39 becomes 40, and 40 % 40
            // == 0.
            if((++timer) % 40 == 0){
                this.state = STATE_END;
                this.timer = 0;
            }
        }

        // Not an else, so on the tick the logo ends this block also runs, and the ending phase
        // starts with timer 1.
        if(this.state == STATE_END  ){
            this.timer++;
            if(this.timer % 20 == 0)
                this.counter++;
            // counter rises at timer 20, 40 and 60, so it reaches 3 after 60 ticks. The scene
            // request is posted and counter drops back to 2 in the same call, so render never
            // indexes bar[3].
            if(this.counter==3){
                GameCanvas.pendingScene = 1;
                this.counter=2;
            }
        }
           
        if (GameCanvas.keyState != 0) {
            if (this.state == STATE_SHOW_LOGO) {
                switch  (GameCanvas.keyState) {
                    // These key codes skip the logo straight to the ending phase.
                    case 16: case 32: case 4096: {
                        this.state = STATE_END;
                        this.timer = 0;
                        break;
                    }
                }
            } else if (this.state == 1) {
                switch (GameCanvas.keyState) {
                    case 32: {
                        ++this.state;
                        this.timer = 0;
                        break;
                    }
                    case 64: {
                        ++this.state;
                        this.timer = 0;
                        break;
                    }
                }
            }
            // Keys are cleared whenever one was seen, so a press acts on a single update.
            this.game.clearKeyState();
        }
    }

    @Override
    public final void render(Graphics g) {
        // The size is read again every frame, so centring follows any canvas resize.
        this.game.screenHeight = this.game.getHeight();
        this.game.screenWidth = this.game.getWidth();
        g.setColor(0);
        g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        switch (this.state) {
            case 0: case 1: {
                // The logo is centred horizontally and vertically within the space above
                // mid-height less 25 pixels; the icon below is centred as if 48 pixels wide.
                g.drawImage(this.logo, (this.game.screenWidth - this.logo.getWidth()) / 2, (this.game.screenHeight / 2 - 25 - this.logo.getHeight()) / 2, 0);

                g.drawImage(this.loadingIcon, (this.game.screenWidth - 48) / 2, this.game.screenHeight / 2, 0);
                break;
            }
            case 2:
                g.setColor( 0xffffff );
                g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                g.drawImage(this.bar[this.counter] ,( this.game.screenWidth  - this.bar[this.counter].getWidth() ) >> 1, (this.game.screenHeight  - this.bar[this.counter].getHeight()) >> 1,0 );
            
                break;
        }
    }
}
