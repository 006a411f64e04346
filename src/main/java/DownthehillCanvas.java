/*
 * Runs a downhill cart game on a full-screen MIDP canvas. A single thread, started from the
 * constructor, loops in run(): it turns the pending key code into menu, settings or jump actions,
 * advances the state machine (intro, menu, play, settings, help, about, game over), then repaints
 * and sleeps to hold frames of about 20 ms. paint() draws whatever run() left in the shared
 * fields, but it also writes some of them back (onGround, crashed, score, state), so both methods
 * depend on each other's timing. Key callbacks only set pendingKey, and touch releases are turned
 * into synthetic key presses, except for the in-game pause, which stops audio, saves and returns
 * to the menu at once, as hideNotify() also does. Progress and settings persist in a record store
 * named "record" through saveProgress() and loadProgress(), which must read fields in exactly the
 * order they were written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// ─────────────────────────────────────────────────────────────────────────────
//  DownthehillCanvas — core game canvas & engine
//
//  The game thread in run() processes the pending key, updates the current
//  state, calls repaint() and sleeps to keep a frame at about 20 ms.
//
//  Game states (state field):
//    0 = Next Wave logo intro
//    1 = Main menu
//    2 = Gameplay
//    3 = Settings
//    4 = How to Play
//    5 = About
//    7 = Game Over → MENU
// ─────────────────────────────────────────────────────────────────────────────
public final class DownthehillCanvas extends Canvas implements Runnable {

    // ── Audio ─────────────────────────────────────────────────────────────────
    private Player      hillPlayer  = null;
    /**
     * Created on the first crash while sound is on, so it stays null until then; every stop() call
     * on it checks for null first.
     */
    private Player      blastPlayer = null;
    /**
     * Besides holding the resource stream, a non-null value tells startHillSound() that hillPlayer
     * already exists, so the player is built only once.
     */
    private InputStream hillStream  = null;
    /**
     * Plays the same role for blastPlayer as hillStream does for hillPlayer: a non-null value
     * means the blast player has already been created.
     */
    private InputStream blastStream;

    // ── State ─────────────────────────────────────────────────────────────────
    private boolean paused = false;

    // ── UI / misc ─────────────────────────────────────────────────────────────
    private String  helpText =
        "Down the Hill is a simple game.\n As the cart goes hurdling down the hill, the player has to avoid obstacles of rocks to avoid smashing the cart.\n\n Controls: Touch the Screen to Jump. ";
    /**
     * Timestamp of the previous frame. run() updates it on every frame, even when paused, so time
     * spent paused is never added to elapsedMillis later.
     */
    private long    lastTickMillis;
    /**
     * elapsedMillis is the play clock. The minute and second fields are derived from it in paint()
     * and stored by saveProgress(); loadProgress() rebuilds the clock from them, so any fraction
     * of a second is lost on a reload.
     */
    private int     elapsedMillis, elapsedMinutes, elapsedSeconds;
    /**
     * Holds one of the state codes listed in the class header. run() and paint() both switch on
     * it, and paint() itself moves state 7 back to 1.
     */
    private int     state;
    /**
     * Width and height are fixed at 640 x 360 in the constructor rather than read from the canvas,
     * and every layout calculation depends on them.
     */
    private int     screenWidth;
    private int     screenHeight;
    /**
     * Hit allowance for power mode 0. Each frame in which that mode overlaps an obstacle, stone or
     * bridge takes one from it; at 0 the mode ends and the value goes back to 2.
     */
    private int     hitsLeft     = 2;
    /**
     * Stays 0 until gameplay frame 2500, then becomes 2; the check for being below 2 makes the
     * switch to the bridge terrain happen once per game.
     */
    private int     stageLevel;
    /**
     * 0 is the rock hill and 1 the bridge stage. It selects the hazard sprite, how obstacles move,
     * which hit boxes apply and what is drawn.
     */
    private int     terrain      = 0;
    /**
     * Holds one internal key code for run() to handle on its next frame, and 0 means none. A
     * second key that arrives before then replaces the first.
     */
    private int     pendingKey   = 0;
    /**
     * Internal codes for the soft keys; keyPressed() maps the device codes onto them, and run()
     * compares pendingKey against them.
     */
    private int     keySoftLeft  = 21;
    private int     keySoftRight = 22;
    /**
     * Counts only gameplay frames that are not held by the stage banner. Its remainders pace the
     * animations, stone launches, power-ball spawns and the terrain switch.
     */
    private int     frameCount;
    /**
     * The power2 and power3 positions are fixed here, and paint() draws those sprites there
     * whatever the cart's position.
     */
    private int     cartX, cartY, power2X, power2Y, power3X, power3Y;
    /**
     * Position of the power-up ball. (-40, 85) is its parked spot just left of the screen, and
     * every reset puts it back there.
     */
    private int     ballX, ballY;
    /**
     * Incremented on every frame in every state and reset on entry to a state, on crashes, pickups
     * and power endings. It times the intro (60), game over (50), the collision grace period (35),
     * the pickup animation (15) and powers 1 and 2 (300).
     */
    private int     stateTicks;
    /**
     * The stone starts at the right edge (x 640) and travels left and down across the screen.
     */
    private int     stoneX, stoneY;
    /**
     * Position of the brick bridge. Once a bridge part is chosen, run() copies that part's
     * coordinates into it on each frame.
     */
    private int     bridgeX, bridgeY;
    private int     score;
    /**
     * Index into bridgeParts of the part drawn as the brick bridge; -1 means none, and paint()
     * then draws every part as a plain bridge.
     */
    private int     bridgeIndex        = -1;
    /**
     * Number of lives. A new game sets it to 20, each crash in normal mode takes one, and at 0 or
     * below run() enters game over.
     */
    private int     health             = 20;
    /**
     * -1 means nothing is highlighted. In the menu, 0 to 5 are Continue, New, Options, Help, About
     * and Exit; in settings, 0 is sound and 1 is vibration.
     */
    private int     menuSelection      = -1;
    /**
     * Holds the frame's start time and is then overwritten with the time the frame took, which
     * decides how long run() sleeps.
     */
    private long    frameStartMillis;

    // ── Flag booleans ─────────────────────────────────────────────────────────
    private boolean onGround           = true;
    /**
     * The three power modes; a pickup sets one index chosen at random. Mode 0 lasts until two hits
     * are used up, while modes 1 and 2 end after 300 ticks. Collision tests do not run during
     * modes 1 and 2.
     */
    private boolean[] actionFlags      = new boolean[3];
    /**
     * Set by a key press and cleared at the top of the jump, when falling takes over; cartY rises
     * by 14 px on each frame.
     */
    private boolean jumping            = false;
    private boolean falling            = false;
    private boolean stoneMoving        = false;
    /**
     * Set by any collision in normal mode. paint() clears it once stateTicks passes 12, and the
     * obstacles stand still until it does.
     */
    private boolean crashed            = false;
    /**
     * Set every 500 gameplay frames. The ball then flies right and up until it leaves the screen
     * or is picked up.
     */
    private boolean ballActive         = false;
    /**
     * True while a plain bridge part is being shown as the brick bridge on terrain 1.
     */
    private boolean bridgeActive       = false;
    /**
     * Set when the moving stone overlaps the brick bridge; while it stays set together with
     * bridgeActive, the stone drops steeply instead of rolling left.
     */
    private boolean boosting           = false;
    private boolean soundEnabled       = true;
    private boolean vibrationEnabled   = true;
    /**
     * True when a saved game exists. It decides whether Continue is shown, how the menu buttons
     * are laid out and how the menu selection wraps.
     */
    private boolean hasSavedGame       = false;
    /**
     * While set, gameplay updates and the clock are frozen and the stage banner is drawn; the 5
     * key, or a touch release, dismisses it.
     */
    private boolean stageBannerShown   = false;
    /**
     * True for 15 ticks after a pickup, while the ball's pickup animation plays and the plain cart
     * is hidden.
     */
    private boolean powerActive        = false;

    // ── Infrastructure ────────────────────────────────────────────────────────
    private RecordStore saveStore;
    private Thread      gameThread;
    /**
     * Static, but each constructor call replaces it.
     */
    private static      Random random;
    /**
     * Digit strip in which each digit is 19 px wide; drawNumber() shows digit d by shifting the
     * strip left by d * 19 under a 19 x 28 clip.
     */
    private static      Image  numberFont;

    // ── Images ────────────────────────────────────────────────────────────────
    private Image   cactusImage, line1Image, line2Image, line3Image, line4Image, treeImage;
    /**
     * Entries 0 to 2 are plain bridge images, one for each bridge part; entry 3 is the brick
     * bridge drawn at bridgeX, bridgeY.
     */
    private Image[] bridgeImages;
    private Image   bgImage, backgroundImage, nextWaveLogo, aboutLogo,
                    splashImage, bgTextImage, menuBackground, scoreBoard,
                    gameOverImage, stageImage, pressImage;
    private Image[] fontImages;

    // ── Buttons ───────────────────────────────────────────────────────────────
    private MenuButton continueButton, newButton, optionButton, helpButton,
                       aboutButton, exitButton, soundOnButton, soundOffButton,
                       vibrateOnButton, vibrateOffButton, pauseButton;

    // ── Obstacles ─────────────────────────────────────────────────────────────
    private Obstacle[] bridgeParts;
    /**
     * Index 0 is the collidable rock or wooden obstacle, 1 the cactus, 2 to 5 line decorations,
     * and 6 the tree.
     */
    private Obstacle[] hazards;

    // ── Sprites ───────────────────────────────────────────────────────────────
    private Sprite   cartSprite, helpSprite;
    /**
     * Entry 0 is the jump rotation of the plain cart and entry 1 the rotation used during power
     * mode 0.
     */
    private Sprite[] cartRotateSprites = new Sprite[2];
    private Sprite   power1Sprite, power2Sprite, power3Sprite, powerSprite;
    private Sprite   hazardSprite, fireSprite, stoneSprite, fallSprite, fallAnimSprite;

    // ── Host ──────────────────────────────────────────────────────────────────
    private DownthehillMidlet midlet;

    // ── Font cell dimensions ─────────────────────────────────────────────────
    private byte[] glyphSizes = {18, 20, 23, 25};

    // glyphWidths: pixel widths per character (index = char - 33) for two font sizes.
    private static byte[][] glyphWidths = {
        {   3,  6, 12, 10, 15, 12,  3,  6,  6,  6, 11,  3,  6,  3,  7,  9,
            6,  9,  9, 10,  9,  9,  9,  9,  9,  3,  3,  9, 10, 10,  9, 18,
           12, 11, 12, 12, 11, 10, 13, 12,  3,  8, 12,  9, 14, 12, 13, 11,
           13, 13, 11, 11, 12, 12, 18, 12, 13, 11,  5,  7,  5,  8, 11,  4,
            9,  9,  8,  9,  9,  7,  9,  9,  3,  5,  9,  3, 13,  9,  9,  9,
            9,  6,  8,  5,  9, 10, 14,  9, 10,  9,  7,  3,  7, 11,  0,  0
        },
        {   4,  8, 15, 13, 19, 15,  4,  8,  8,  8, 14,  4,  8,  4,  9, 12,
            8, 12, 12, 13, 12, 12, 12, 12, 12,  4,  4, 12, 13, 13, 12, 23,
           15, 14, 15, 15, 14, 13, 17, 15,  5, 10, 15, 12, 18, 15, 17, 14,
           17, 17, 14, 14, 15, 15, 23, 15, 17, 14,  6,  9,  6, 10, 14,  5,
           12, 12, 10, 12, 12,  9, 12, 12,  4,  6, 11,  4, 17, 12, 12, 12,
           12,  8, 10,  6, 12, 13, 18, 11, 13, 12,  9,  4,  9, 14,  0,  0
        }
    };

    // Fixed-point sine (x16384, 0..90 degrees) and tangent (x1024, 0..45 degrees)
    // tables; built here but never used.
    static {
        short[] sineTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
                4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923,
                9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
                12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598,
                14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026,
                16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
        short[] tangentTable = {0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373,
                393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890,
                922, 955, 989, 1024};
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Constructor
    // ─────────────────────────────────────────────────────────────────────────
    public DownthehillCanvas(DownthehillMidlet midlet) {
        // Full-screen mode is set first, before anything is laid out, so the canvas has no title
        // or command area.
        setFullScreenMode(true);

        this.midlet  = midlet;
        // The shared Random must exist before loadAssets(), because the starting hazard positions
        // are drawn from it.
        random       = new Random();
        gameThread   = new Thread(this);
        // The hazards array is allocated here because loadAssets() fills its seven slots.
        hazards      = new Obstacle[7];
        // The screen size has to be set before loadAssets(), whose button, bridge and cart
        // positions are computed from it.
        screenWidth  = 640;
        screenHeight = 360;
        stageLevel   = 0;
        terrain      = 0;
        score        = 0;
        // loadAssets() starts the game thread at its end. state is already 0 by field default, so
        // the thread sees the intro state even before the next assignment.
        loadAssets();
        state = 0;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // loadAssets
    //   Loads fonts and images, creates menu buttons, obstacles and sprites,
    //   then starts the game thread.
    // ─────────────────────────────────────────────────────────────────────────
    private void loadAssets() {
        // An exception from any load skips everything after it, including gameThread.start(), so a
        // missing resource leaves the canvas without a game loop.
        try {
            // Only slots 0 and 1 are filled, and text drawing uses slot 1.
            fontImages    = new Image[4];
            fontImages[0] = Image.createImage("/res/font1.png");
            fontImages[1] = Image.createImage("/res/font4.png");
            numberFont    = Image.createImage("/res/num.png");
            nextWaveLogo  = Image.createImage("/res/nextwavelogo.png");
            splashImage   = Image.createImage("/res/splash.png");
            bgTextImage       = Image.createImage("/res/bgtext.png");
            menuBackground    = Image.createImage("/res/menu_bg.png");
            scoreBoard        = Image.createImage("/res/score_board.png");
            gameOverImage     = Image.createImage("/res/gameover.png");
            stageImage        = Image.createImage("/res/stage.png");
            pressImage        = Image.createImage("/res/press5.png");
            aboutLogo         = Image.createImage("/res/aboutLogo.png");
            bgImage           = Image.createImage("/res/bg.png");
            backgroundImage   = Image.createImage("/res/background.png");
            // The menu buttons start at (0, 0); run() gives them their real positions when the
            // intro ends, depending on whether a saved game exists.
            continueButton = new MenuButton(0, 0, "/res/continue0.png",  "/res/continue1.png" );
            newButton      = new MenuButton(0, 0, "/res/new0.png",       "/res/new1.png"      );
            optionButton   = new MenuButton(0, 0, "/res/option0.png",    "/res/option1.png"   );
            helpButton     = new MenuButton(0, 0, "/res/help0.png",      "/res/help1.png"     );
            aboutButton    = new MenuButton(0, 0, "/res/about0.png",     "/res/about1.png"    );
            exitButton     = new MenuButton(0, 0, "/res/exit0.png",      "/res/exit1.png"     );
            // Shift binds more loosely than minus, so this is (640 - 200) >> 1 = 220: the 200-px
            // button is centred at y 150.
            soundOnButton      = new MenuButton(screenWidth - 200 >> 1, 150, "/res/soundon0.png",     "/res/soundon1.png"    );
            soundOffButton     = new MenuButton(screenWidth - 200 >> 1, 150, "/res/soundoff0.png",    "/res/soundoff1.png"   );
            // (640 - 252) >> 1 = 194 centres the 252-px vibration button, 80 px below the sound
            // button at y 230.
            vibrateOnButton    = new MenuButton(screenWidth - 252 >> 1, soundOnButton.y  + 80, "/res/vibrateon0.png",  "/res/vibrateon1.png" );
            vibrateOffButton   = new MenuButton(screenWidth - 252 >> 1, soundOnButton.y  + 80, "/res/vibrateoff0.png", "/res/vibrateoff1.png");
            pauseButton        = new MenuButton(0, 0, "/res/pause.png", "/res/pause.png");
            bridgeParts   = new Obstacle[3];
            bridgeImages  = new Image[4];
            // The parts start at x 320, 0 and -320, with y 129, 227 and 325, already spread along
            // the slope.
            bridgeParts[0] = new Obstacle(screenWidth - 320, 129,          0, 0, true);
            bridgeParts[1] = new Obstacle(0,                 227,          0, 0, true);
            bridgeParts[2] = new Obstacle(-320,              screenHeight - 35, 0, 0, true);
            // bridge.png is loaded once for each plain part, giving each index its own Image.
            for (int i = 0; i < bridgeParts.length; i++)
                bridgeImages[i] = Image.createImage("/res/bridge.png");
            bridgeImages[3] = Image.createImage("/res/brickbridge.png");
            // The brick bridge starts parked at the same spot where a wrapped bridge part
            // reappears, (-320, 325).
            bridgeX = -320;
            bridgeY = screenHeight - 35;
            stoneSprite     = new Sprite(Image.createImage("/res/stone.png"),      45,  43);
            stoneX          = 640;
            stoneY          = 51;
            fireSprite      = new Sprite(Image.createImage("/res/fire.png"),       298, 258);
            hazardSprite    = new Sprite(Image.createImage("/res/rock.png"),       150, 150);
            // Math.abs(nextInt() % 100) gives 0 to 99, so the rock starts between x -299 and -200,
            // at y 208.
            hazards[0]      = new Obstacle(-(200 + Math.abs(random.nextInt() % 100)), 208,                              0, 0, true);
            cactusImage     = Image.createImage("/res/cactus.png");
            // Subtracting the image height sits the cactus's bottom edge on y 314.
            hazards[1]      = new Obstacle(-(300 + Math.abs(random.nextInt() % 100)), 314 - cactusImage.getHeight(),    0, 0, true);
            line1Image      = Image.createImage("/res/line1.png");
            hazards[2]      = new Obstacle(-(50  + Math.abs(random.nextInt() % 100)), 317 + Math.abs(random.nextInt() % 50), 0, 0, true);
            line2Image      = Image.createImage("/res/line2.png");
            hazards[3]      = new Obstacle(-(150 + Math.abs(random.nextInt() % 100)), 317 + Math.abs(random.nextInt() % 50), 0, 0, true);
            line3Image      = Image.createImage("/res/line3.png");
            hazards[4]      = new Obstacle(-(300 + random.nextInt() % 100),           317 + Math.abs(random.nextInt() % 50), 0, 0, true);
            line4Image      = Image.createImage("/res/line4.png");
            hazards[5]      = new Obstacle(-(300 + Math.abs(random.nextInt() % 100)), 314,                               0, 0, true);
            treeImage       = Image.createImage("/res/tree.png");
            hazards[6]      = new Obstacle(-(300 + Math.abs(random.nextInt() % 100)), 240,                               0, 0, true);
            fallSprite      = new Sprite(Image.createImage("/res/down_fall.png"),    185, 89);
            fallAnimSprite  = new Sprite(Image.createImage("/res/down_fallanim.png"), 289, 290);
            cartSprite          = new Sprite(Image.createImage("/res/player.png"),          100, 86);
            helpSprite          = new Sprite(Image.createImage("/res/help.png"),             49,  41);
            cartRotateSprites[0]= new Sprite(Image.createImage("/res/playerrotate.png"),     90,  90);
            cartRotateSprites[1]= new Sprite(Image.createImage("/res/playerpowerrotate.png"), 122, 115);
            power1Sprite        = new Sprite(Image.createImage("/res/playerpower1.png"),    147, 105);
            power2Sprite        = new Sprite(Image.createImage("/res/playerpower2.png"),    117, 130);
            power3Sprite        = new Sprite(Image.createImage("/res/playerpower3.png"),     70,  85);
            powerSprite         = new Sprite(Image.createImage("/res/power.png"),            40,  75);
            // (640 - 100) >> 1 = 270 centres the 100-px cart frame; y 136 is the ground line that
            // every jump and crash returns to.
            cartX   = screenWidth - 100 >> 1;
            cartY   = 136;
            power2X = cartX;
            power2Y = 5;
            power3X = cartX;
            power3Y = 30;
            ballX   = -40;
            ballY   = 85;
            // The thread starts last, so every field run() touches is already set.
            gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // drawWrappedText(String, Graphics, x, y, spare, maxWidth, align)
    //   Draws the text with the bitmap font at (x, y), wrapping lines that
    //   exceed maxWidth and applying alignment:
    //     align 0 = left, 1 = centre, anything else = right.
    //   spare is not used.
    // ─────────────────────────────────────────────────────────────────────────
    private void drawWrappedText(String text, Graphics graphics,
                                  int x, int y, int spare, int maxWidth, int align) {
        // toCharArray() gives a copy, so replacing quote characters below does not change the
        // caller's string.
        char[] chars   = text.toCharArray();
        int    lineEnd = 0;
        // The caller's clip is saved because each glyph is drawn under a narrowed clip, and it
        // must be restored afterwards.
        int cx = graphics.getClipX(),     cy = graphics.getClipY();
        int cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
        int splitWord = 0, lineStart = 0;
        // Each pass of this loop measures one line and then draws it.
        while (lineStart < chars.length) {
            int lineWidth = 0, wordWidth = 0;
            int scan = lineStart;
            int lineBegin = lineStart;
            // Widths are added up word by word. A word joins lineWidth only when a break character
            // is reached, so when the next glyph would overflow maxWidth the line ends at the last
            // break (lineEnd), and the unfinished word moves to the next line.
            while (true) {
                if ((lineWidth + wordWidth) <= maxWidth) {
                    // The end of the text or a newline closes the line with the current word
                    // included.
                    if (scan == chars.length || chars[scan] == '\n') {
                        lineWidth += wordWidth; lineEnd = scan;
                        break;
                    } else if (chars[scan] == ' ' || chars[scan] == 160) {
                        // A space, or a no-break space (160), is a break point. wordWidth restarts
                        // at 3, so the space's 3 px count toward the next word.
                        lineWidth += wordWidth; lineEnd  = scan; wordWidth = 3;
                    } else if (chars[scan] <= ' ' || chars[scan] > '\u007F') {
                        lineWidth += wordWidth; lineEnd  = scan; wordWidth = 3;
                    } else {
                        // Glyph widths come from row 1, matching the font drawn below; a 'W'
                        // (index 54) adds 23 px.
                        wordWidth += glyphWidths[1][chars[scan] - '!'];
                        // A word wider than the whole line would never fit. The line is cut before
                        // the current character, and splitWord makes that character start the next
                        // line.
                        if (lineWidth == 0 && wordWidth > maxWidth) {
                            // a single word wider than the line is cut here
                            lineWidth += wordWidth; lineEnd = scan; splitWord = 1;
                            break;
                        }
                    }
                    scan++;
                } else { break; }
            }
            int rawX    = x;
            int startX  = rawX;
            int drawX   = startX;
            // Alignment example: with maxWidth 480 and a 200-px line, centring adds (480 - 200) >>
            // 1 = 140 to x; right alignment ends the line at x.
            if      (align == 0) drawX = startX;
            else if (align == 1) drawX = startX + (maxWidth - lineWidth >> 1);
            else                 drawX = startX - lineWidth;
            // Glyphs sit in a grid of 16 rows: glyph g is in column g >> 4 and row g & 15. For 'A'
            // (g = 32, column 2, row 0) the image is drawn 46 px left of drawX, and the clip shows
            // just that cell.
            for (int index = lineBegin; index < lineEnd; index++) {
                int glyph = chars[index] - '!';
                // Spaces and control characters are not drawn and advance the pen by 3 px.
                if (chars[index] <= ' ' || chars[index] == '\u00A0') {
                    drawX += 3;
                } else if (chars[index] > '\u007F') {
                    // typographic single quotes are drawn as a plain apostrophe
                    if (chars[index] == '\u2019' || chars[index] == '\u2018' || chars[index] == '\u201B') {
                        chars[index] = '\''; glyph = chars[index] - '!';
                        graphics.clipRect(drawX, y, glyphWidths[1][glyph] + 1, glyphSizes[3]);
                        graphics.drawImage(fontImages[1], drawX - (glyph >> 4) * glyphSizes[2], y - (glyph & 15) * glyphSizes[3], 20);
                    }
                    drawX += 3;
                } else {
                    graphics.clipRect(drawX, y, glyphWidths[1][glyph] + 1, glyphSizes[3]);
                    graphics.drawImage(fontImages[1], drawX - (glyph >> 4) * glyphSizes[2], y - (glyph & 15) * glyphSizes[3], 20);
                    drawX += glyphWidths[1][glyph];
                }
                // The clip is restored after each glyph, because clipRect only intersects and
                // would otherwise shrink step by step.
                graphics.setClip(cx, cy, cw, ch);
            }
            graphics.setClip(cx, cy, cw, ch);
            // Lines are spaced 27 px apart (cell height 25 plus 2).
            y += glyphSizes[3] + 2;
            // Drawing stops once the next line would start below the clip, so overflowing text is
            // cut off.
            if (y > cy + ch) break;
            // After a normal break the next line starts just past the break character at lineEnd.
            // After a split word it starts at lineEnd itself, because the -1 and the ++ cancel
            // out.
            lineStart  = lineEnd - (splitWord == 1 ? 1 : 0);
            splitWord  = 0; lineStart++;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // drawNumber(int value, Graphics graphics, x, y)
    //   Draws the number digit by digit from right to left using the bitmap
    //   digit strip; values <= 0 are drawn as 0.
    // ─────────────────────────────────────────────────────────────────────────
    private void drawNumber(int value, Graphics graphics, int x, int y) {
        // Zero and negative values, such as a score pushed below 0 by stone hits, show a single 0,
        // the strip's first cell.
        if (value <= 0) {
            graphics.setClip(x, y, 19, 28);
            graphics.drawImage(numberFont, x, y, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        // x is the position of the rightmost digit. For 205 the code draws 5 at x, 0 at x - 19 and
        // 2 at x - 38.
        do {
            int digit = value % 10;
            graphics.setClip(x, y, 19, 28);
            graphics.drawImage(numberFont, x - digit * 19, y, 20);
            x -= 19;
        } while ((value /= 10) != 0);
        // The clip is reset to the full screen because the callers draw more after this.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // startHillSound()
    //   Loads and starts the looping background sound.
    // ─────────────────────────────────────────────────────────────────────────
    private void startHillSound() {
        // With sound off nothing is created or started, and a later call after sound is turned on
        // builds the player then.
        if (!soundEnabled) return;
        try {
            if (hillStream == null) {
                hillStream = this.getClass().getResourceAsStream("/res/sound/hill.wav");
                hillPlayer = Manager.createPlayer(hillStream, "audio/x-wav");
            }
            // A loop count of -1 repeats the sound without end until stop() is called.
            hillPlayer.setLoopCount(-1);
            // Starting is skipped when the player is already running, so repeated calls, such as
            // on banner dismissal and on New Game, do not restart it.
            if (hillPlayer.getState() != Player.STARTED) hillPlayer.start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // vibrate()
    //   Fires a 500 ms device vibration if enabled.
    // ─────────────────────────────────────────────────────────────────────────
    private void vibrate() {
        // Uses the Display held by the midlet; vibrate(0) elsewhere is the standard MIDP call to
        // stop vibration.
        if (vibrationEnabled) midlet.display.vibrate(500);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // resetHazard()
    //   Reloads the primary obstacle sprite for the current terrain type and
    //   places it off-screen to the left with a randomised x-offset.
    //   terrain==1 : wooden obstacle at y = screenHeight-55.
    //   terrain==0 : rock obstacle at y = 208.
    // ─────────────────────────────────────────────────────────────────────────
    private void resetHazard() {
        // Only IOException is caught here; other exceptions reach the caller.
        try {
            // On the bridge terrain the existing hazards[0] object is moved, not replaced, to
            // start 500 to 599 px left of the screen, and the cart's resting y moves to 140.
            if (terrain == 1) {
                hazardSprite = null;
                hazardSprite = new Sprite(Image.createImage("/res/wooden.png"), 97, 57);
                hazards[0].x = -(500 + Math.abs(random.nextInt() % 100));
                hazards[0].y = screenHeight - 55;
                cartY = 140;
            } else if (terrain == 0) {
                // On the rock terrain hazards[0] is replaced with a new obstacle 200 to 299 px
                // off-screen at y 208.
                hazardSprite = null;
                hazardSprite = new Sprite(Image.createImage("/res/rock.png"), 150, 150);
                hazards[0]   = new Obstacle(-(200 + Math.abs(random.nextInt() % 100)), 208, 0, 0, true);
            }
        } catch (IOException e) { e.printStackTrace(); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // overlaps(ax, ay, aw, ah, bx, by, bw, bh)
    //   Returns true if the two rectangles overlap in both axes.
    // ─────────────────────────────────────────────────────────────────────────
    private static boolean overlaps(int ax, int ay, int aw, int ah,
                                     int bx, int by, int bw, int bh) {
        // The comparisons are strict, so rectangles that only touch do not overlap: a at x 0 with
        // width 10 and b at x 10 gives 0 + 10 > 10, which is false.
        return (ax + aw > bx && ax < bx + bw) && (ay + ah > by && ay < by + bh);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // run() — game engine thread
    // ─────────────────────────────────────────────────────────────────────────
    public final void run() {
        // The loop keeps running while gameThread still refers to the thread executing it.
        Thread thread = Thread.currentThread();

        while (thread == gameThread) {
            // Both timestamps are taken here: one times the frame for the sleep, the other feeds
            // the play clock.
            frameStartMillis = System.currentTimeMillis();
            long currentTimeMillis = System.currentTimeMillis();
            // ── Key-event processing ──────────────────────
            DownthehillCanvas game = this;
            // Soft-left during play is a pause. It does the same as hideNotify() and the pause
            // button: lay out the menu, stop audio and vibration, save, and go to the menu.
            if (game.pendingKey == game.keySoftLeft) {
                if (game.state == 2) {               //  in GAME: pause and go to MENU
                    if (game.hasSavedGame) {
                        // Menu layout with Continue: each button is centred and shifted 175 px
                        // right, stacked 54 px apart from y 20. A 200-px button gets x (640 - 200
                        // >> 1) + 175 = 395.
                        game.continueButton.setPosition((game.screenWidth - game.continueButton.width >> 1) + 175, 20);
                        game.newButton.setPosition((game.screenWidth - game.newButton.width >> 1) + 175,      game.continueButton.y + 54);
                        game.optionButton.setPosition((game.screenWidth - game.optionButton.width >> 1) + 175, game.newButton.y      + 54);
                        game.helpButton.setPosition((game.screenWidth - game.helpButton.width >> 1) + 175,   game.optionButton.y  + 54);
                        game.aboutButton.setPosition((game.screenWidth - game.aboutButton.width >> 1) + 175, game.helpButton.y    + 54);
                        game.exitButton.setPosition((game.screenWidth - game.exitButton.width >> 1) + 175,   game.aboutButton.y   + 54);
                    }
                    try {
                        if (game.soundEnabled) {
                            if (game.hillPlayer != null) game.hillPlayer.stop();
                            if (game.blastPlayer != null) game.blastPlayer.stop();
                        }
                        game.midlet.display.vibrate(0);
                    } catch (MediaException e) { e.printStackTrace(); }
                    // Saving comes before the state change so the record holds the positions from
                    // the moment of the pause.
                    game.saveProgress();
                    // paused stops the play clock until Continue or New Game clears it.
                    game.paused = true;
                    game.state  = 1;
                }
                game.pendingKey = 0;
            }
            else if (game.pendingKey == game.keySoftRight) {
                // Soft-right leaves the menu by saving and exiting. From settings it saves, which
                // keeps the toggled settings, and from help or about it only goes back to the
                // menu.
                if (game.state == 1) {               //  in MENU: save and quit
                    game.saveProgress();
                    game.midlet.exit();
                } else if (game.state == 2) {

                } else if (game.state == 3) {        //  in OPTIONS
                    game.saveProgress();
                    game.state = 1;
                } else if (game.state == 4) {        //  in HELP
                    game.state = 1;
                } else if (game.state == 5) {        //  in ABOUT
                    game.state = 1;
                }
                game.pendingKey = 0;
            }
            else if (game.pendingKey == 53) {                          //  5 key == OK/select
                if (game.state == 1) {                 //  in MENU
                    switch (game.menuSelection) {
                        case 0:    // CONTINUE option
                            game.pauseButton.setPosition(game.screenWidth - 50, game.screenHeight - 42);
                            // resetHazard() runs with the terrain still in memory, and
                            // loadProgress() then overwrites terrain and the saved hazard
                            // coordinates from the record.
                            game.resetHazard();
                            game.loadProgress();
                            game.crashed   = false;
                            game.stateTicks  = 0;
                            game.paused    = false;
                            {
                                // One frame interval is subtracted here because the clock update
                                // later in this same frame adds about the same gap back. If the
                                // last tick was at 1000 and now is 1020, 20 is subtracted here and
                                // about 20 added below, so the resume adds nearly nothing.
                                long now = System.currentTimeMillis();
                                game.elapsedMillis = (int)(game.elapsedMillis - (now - game.lastTickMillis));
                            }
                            game.state = 2;
                            // With the stage banner still up, the sound waits until the banner is
                            // dismissed.
                            if (!game.stageBannerShown) game.startHillSound();
                            break;
                        // Everything that carries over between games is reset here, but the
                        // obstacle and bridge positions keep their current values, apart from what
                        // resetHazard() does.
                        case 1:    // NEW GAME option — reset everything
                            game.pauseButton.setPosition(game.screenWidth - 50, game.screenHeight - 42);
                            game.crashed        = false;
                            game.stateTicks       = 0;
                            game.health         = 20;                 //  initial lives
                            game.terrain        = 0;                  //  start on the first terrain
                            game.stageLevel     = 0;
                            game.score          = 0;
                            game.elapsedMillis  = 0;
                            game.elapsedMinutes = 0;
                            game.elapsedSeconds = 0;
                            game.frameCount     = 0;
                            game.paused         = false;
                            {
                                long now = System.currentTimeMillis();
                                game.elapsedMillis = (int)(game.elapsedMillis - (now - game.lastTickMillis));
                            }
                            game.actionFlags[0]  = false;
                            game.actionFlags[1]  = false;
                            game.actionFlags[2]  = false;
                            game.stageBannerShown = false;
                            game.resetHazard();
                            game.powerActive     = false;
                            game.ballActive      = false;
                            game.state           = 2;
                            game.onGround       = true;
                            game.cartY           = 136;
                            // A new game counts as saved at once, so the menu shown after a pause
                            // includes Continue and uses the 54-px layout.
                            game.hasSavedGame    = true;
                            if (game.hasSavedGame) {
                                game.menuSelection = 0;
                                game.continueButton.setPosition((game.screenWidth - game.continueButton.width >> 1) + 175, 20);
                                game.newButton.setPosition((game.screenWidth - game.newButton.width >> 1) + 175,      game.continueButton.y + 54);
                                game.optionButton.setPosition((game.screenWidth - game.optionButton.width >> 1) + 175, game.newButton.y      + 54);
                                game.helpButton.setPosition((game.screenWidth - game.helpButton.width >> 1) + 175,   game.optionButton.y  + 54);
                                game.aboutButton.setPosition((game.screenWidth - game.aboutButton.width >> 1) + 175, game.helpButton.y    + 54);
                                game.exitButton.setPosition((game.screenWidth - game.exitButton.width >> 1) + 175,   game.aboutButton.y   + 54);
                            }
                            game.startHillSound();
                            break;
                        case 2:    // OPTIONS option
                            // Non-game screens put the pause button 8 px higher than the in-game
                            // position.
                            game.pauseButton.setPosition(game.screenWidth - 50, game.screenHeight - 50);
                            game.state = 3;
                            break;
                        case 3:    // HELP option
                            game.pauseButton.setPosition(game.screenWidth - 50, game.screenHeight - 50);
                            game.state = 4;
                            break;
                        case 4:    // ABOUT option
                            game.pauseButton.setPosition(game.screenWidth - 50, game.screenHeight - 50);
                            game.state = 5;
                            break;
                        case 5:    // EXIT option — save & quit
                            game.saveProgress();
                            game.midlet.exit();
                            break;
                    }
                    // After any menu action the highlight is cleared, so returning to the menu
                    // shows no selection.
                    game.menuSelection = -1;      //  remove highlight
                } else if (game.state == 2) {                            //  in GAME
                    // While the banner is up, the 5 key only dismisses it and resumes the looping
                    // sound; it does not jump.
                    if (game.stageBannerShown) {         //  stage-intro overlay is up
                        game.stageBannerShown = false;               //  dismiss banner on key press
                        if (game.soundEnabled) game.startHillSound();
                    } else if (!game.falling && !game.actionFlags[1] && !game.actionFlags[2]
                            && game.powerSprite.getFrame() == 0) {
                        game.jumping = true;
                    }
                } else if (game.state == 3) {            //  in OPTIONS
                    // Settings toggle at once but are written only when leaving through
                    // soft-right, which calls saveProgress().
                    if (game.menuSelection == 0) {
                        game.soundEnabled = !game.soundEnabled;
                    } else if (game.menuSelection == 1) {
                        game.vibrationEnabled = !game.vibrationEnabled;
                    }
                    game.menuSelection = -1;
                }
                game.pendingKey = 0;
            }
            else if (game.pendingKey == 52)  { if (game.state != 1 && game.state == 2) { } }  // LEFT  key
            else if (game.pendingKey == 54)  { if (game.state != 1 && game.state == 2) { } }  // RIGHT key
            else if (game.pendingKey == 50) {             //  UP key
                if (game.state == 1) {               //  MENU
                    // UP from 0, or from the -1 "no highlight" state, wraps to 5. Without a saved
                    // game, reaching 0 also wraps to 5, because CONTINUE is not shown then.
                    game.menuSelection--;
                    if (game.menuSelection < 0 && game.hasSavedGame) {
                        game.menuSelection = 5;
                    }
                    else if (game.menuSelection <= 0 && !game.hasSavedGame) {
                        game.menuSelection = 5;
                    }
                } else if (game.state == 2) {        //  GAME
                    // Up also jumps, but unlike the 5 key it checks only falling and power 1, not
                    // power 2 or the pickup animation.
                    if (!game.falling) {
                        if (!game.actionFlags[1]) {
                            game.jumping = true;
                        }
                    }
                } else if (game.state == 3) {        //  OPTIONS
                    // Settings have two items, so up and down both just switch between 0 and 1;
                    // from -1 they go to 0.
                    if (game.menuSelection == 0) {
                        game.menuSelection = 1;
                    }
                    else {
                        game.menuSelection = 0;
                    }
                }
            }
            else if (game.pendingKey == 56) {             //  DOWN key
                if (game.state == 1) {               //  MENU
                    // DOWN past 5 wraps to 0 with a saved game, or to 1 without one.
                    game.menuSelection++;
                    if (game.menuSelection >  5 && game.hasSavedGame) {
                        game.menuSelection = 0;
                    } else {
                        if (game.menuSelection > 5 && !game.hasSavedGame) {
                            game.menuSelection = 1;
                        }
                    }
                } else if (game.state == 2) {        //  GAME

                } else if (game.state == 3) {        //  OPTIONS
                    if (game.menuSelection == 0) {
                        game.menuSelection = 1;
                    }
                    else {
                        game.menuSelection = 0;
                    }
                }
            }
            // Every key is cleared here, including codes no branch handles, such as 49 and 51, so
            // a key acts for one frame only.
            game.pendingKey = 0;     //  consume the processed key event
// ── Game-state update ─────────────────────────────────────────────────
            try {
                // The clock stands still while paused or while the stage banner is shown.
                if (!paused && !stageBannerShown) {
                    elapsedMillis = (int)(elapsedMillis + (currentTimeMillis - lastTickMillis));
                }
                lastTickMillis = currentTimeMillis;
                // stateTicks keeps counting in every state, so screens that do not use it still
                // advance it.
                stateTicks++;
                switch (state) {
                    case 0:  // Intro
                        // The intro lasts 60 ticks, about 1.2 s at 20 ms per frame; paint() shows
                        // the logo for the first 40 and then the splash.
                        if (stateTicks > 60) {
                            // open (create if not yet present) the record store named "record"
                            saveStore = RecordStore.openRecordStore("record", true);
                            // Any record at all counts as a saved game; its contents are not
                            // checked here.
                            hasSavedGame = saveStore.getNumRecords() > 0;
                            if (hasSavedGame) {
                                continueButton.setPosition((screenWidth - continueButton.width >> 1) + 175, 20);
                                newButton.setPosition((screenWidth - newButton.width >> 1) + 175,      continueButton.y + 54);
                                optionButton.setPosition((screenWidth - optionButton.width >> 1) + 175, newButton.y      + 54);
                                helpButton.setPosition((screenWidth - helpButton.width >> 1) + 175,   optionButton.y  + 54);
                                aboutButton.setPosition((screenWidth - aboutButton.width >> 1) + 175, helpButton.y    + 54);
                                exitButton.setPosition((screenWidth - exitButton.width >> 1) + 175,   aboutButton.y   + 54);
                            } else {
                                // Without a saved game the five remaining buttons start lower (y
                                // 50) and are spaced 60 px apart instead of 54.
                                newButton.setPosition((screenWidth - newButton.width >> 1) + 175,   50);
                                optionButton.setPosition((screenWidth - optionButton.width >> 1) + 175, newButton.y + 60);
                                helpButton.setPosition((screenWidth - helpButton.width >> 1) + 175,   optionButton.y + 60);
                                aboutButton.setPosition((screenWidth - aboutButton.width >> 1) + 175, helpButton.y + 60);
                                exitButton.setPosition((screenWidth - exitButton.width >> 1) + 175,   aboutButton.y + 60);
                            }
                            // close the currently open RecordStore
                            saveStore.closeRecordStore();
                            state = 1;
                        }
                        break;

                    case 2:  // Gameplay

                        // With the banner up, nothing in gameplay moves and frameCount does not
                        // advance.
                        if (stageBannerShown) {
                            break;
                        }
                        ++frameCount;
                        // check for 0 lives remaining
                        if (health <= 0) {
                            state = 7;
                            if (soundEnabled) {
                                hillPlayer.stop();
                                if (blastPlayer != null) blastPlayer.stop();
                            }
                            midlet.display.vibrate(0);
                            hasSavedGame = false;
                            stateTicks = 0;
                        }
                        // frameCount 2500 is about 50 s of play at 20 ms per frame. Setting
                        // stageLevel to 2 makes this fire once per game, and New Game puts both
                        // values back to 0.
                        if (frameCount % 2500 == 0 && stageLevel < 2) {
                            stageLevel = 2;
                            if (stageLevel == 2) {
                                // switch to the bridge terrain and show the stage banner
                                terrain = 1;
                                try {
                                    if (soundEnabled) {
                                        hillPlayer.stop();
                                        if (blastPlayer != null) blastPlayer.stop();
                                    }
                                    midlet.display.vibrate(0);
                                } catch (Exception e) { e.printStackTrace(); }
                                resetHazard();
                                stageBannerShown = true;
                            }
                        }
                        // on a crash: stop the jump, vibrate and play the blast sound
                        if (crashed) {
                            jumping = false;
                            falling = false;
                            // The jump is cut off and the cart is snapped to the ground line
                            // wherever it was.
                            cartY = 136;
                            vibrate();
                            if (soundEnabled) {
                                try {
                                    if (blastStream == null) {
                                        blastStream = getClass().getResourceAsStream("/res/sound/blast.wav");
                                        blastPlayer = Manager.createPlayer(blastStream, "audio/x-wav");
                                    }
                                    if (blastPlayer.getState() != Player.STARTED) {
                                        blastPlayer.start();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Only one power animation advances per frame: the mode 0 rotation on
                        // every fourth frame while airborne, otherwise the power 1 or power 2
                        // sprite.
                        if ((jumping || falling) && !onGround && actionFlags[0] && frameCount % 4 == 0) {
                            cartRotateSprites[1].nextFrame();
                        } else if (actionFlags[1]) {
                            power2Sprite.nextFrame();
                        } else if (actionFlags[2]) {
                            power3Sprite.nextFrame();
                        }
                        // frameCount % 1 is 0 on every frame, so the plain rotation advances each
                        // frame and holds on frame 9; while falling it is reset to frame 0 further
                        // down.
                        if ((jumping || falling) && !actionFlags[0] && onGround && frameCount % 1 == 0 && cartRotateSprites[0].getFrame() != 9) {
                            cartRotateSprites[0].nextFrame();
                        }
                        // The cart animates on every third frame, a third of the frame rate.
                        if (frameCount % 3 == 0) {
                            cartSprite.nextFrame();
                        }
                        helpSprite.nextFrame();
                        power1Sprite.nextFrame();
                        power2Sprite.nextFrame();
                        power3Sprite.nextFrame();
                        // The crash animations advance on every third frame while crashed.
                        if (crashed && frameCount % 3 == 0) {
                            fallAnimSprite.nextFrame();
                            fallSprite.nextFrame();
                        }
                        // The pickup animation plays for 15 ticks, advancing every other frame;
                        // after that the ball is parked and its sprite goes back to frame 0, which
                        // lets the 5 key jump again.
                        if (powerActive && stateTicks <= 15 && frameCount % 2 == 0) {
                            powerSprite.nextFrame();
                        } else if (powerActive && stateTicks > 15) {
                            ballActive = false;
                            ballX = -40;
                            ballY = 85;
                            powerActive = false;
                            powerSprite.setFrame(0);
                        }
                        // The stone's spin stops while crashed, when everything else also stands
                        // still.
                        if (frameCount % 1 == 0 && !crashed) {
                            stoneSprite.nextFrame();
                        }
                        // The fire animates only while the brick bridge is between x -85 and 75,
                        // the same window in which paint() draws it.
                        if (frameCount % 3 == 0 && bridgeX >= -85 && bridgeX <= 75) {
                            fireSprite.nextFrame();
                        }
                        // A jump from 136 rises 14 px a frame: after 10 frames cartY is -4, at
                        // most 5, so the cart starts falling. It then drops 14 a frame back to
                        // exactly 136, about 20 frames in all.
                        if (jumping && !falling && !crashed) {
                            cartY -= 14;
                        }
                        // The landing check comes before the fall step, so a fall that reaches 136
                        // stops there on the next frame instead of going past it.
                        if (falling && cartY >= 136) {
                            falling = false;
                            // Landing also centres the cart again at x 270.
                            cartX = (screenWidth - 100) >> 1;
                            cartY = 136;
                        }
                        if (falling && !crashed) {
                            cartRotateSprites[0].setFrame(0);
                            cartY += 14;
                        }
                        if (cartY <= 5) {
                            jumping = false;
                            falling = true;
                        }
                        // Powers 1 and 2 end after 300 ticks, about 6 s. No collision code runs
                        // during them, so stateTicks is not reset early, and both end with the
                        // cart back on the ground line.
                        if (stateTicks >= 300 && actionFlags[1]) {
                            actionFlags[1] = false;
                            ballActive = false;
                            ballX = -40;
                            ballY = 85;
                            onGround = true;
                            stateTicks = 0;
                            cartY = 136;
                        } else if (stateTicks >= 300 && actionFlags[2]) {
                            actionFlags[2] = false;
                            ballActive = false;
                            ballX = -40;
                            ballY = 85;
                            onGround = true;
                            stateTicks = 0;
                            cartY = 136;
                        }
                        // A new power ball is launched every 500 frames, about every 10 s.
                        if (frameCount % 500 == 0) {
                            ballActive = true;
                        }
                        // The ball moves 12 px right on each frame and 4 px up on every other
                        // frame, but only while no power is held and the cart is not crashed.
                        if (ballActive && !actionFlags[0] && !actionFlags[1] && !actionFlags[2] && !crashed) {
                            ballX += 12;
                            if (ballX >= -40 && frameCount % 2 == 0) {
                                ballY -= 4;
                            }
                            // Sprite.getWidth() gives the 40-px frame width, so the ball is parked
                            // again once x reaches 648.
                            if (ballX >= 640 + powerSprite.getWidth() / 5) {
                                ballActive = false;
                                ballX = -40;
                                ballY = 85;
                            }
                        }
                        // Normal-mode collisions. The condition comes down to onGround with no
                        // power held, and only after 35 ticks (about 0.7 s) since the last crash
                        // or reset, which acts as a grace period.
                        if ((onGround || onGround && (jumping || falling)) && !actionFlags[2] && !actionFlags[1] && !actionFlags[0] && stateTicks > 35) {
                            if (stateTicks >= 5) {
                                // The obstacle goes back to its intact frame 0; frame 1 is set
                                // when power mode 0 breaks it.
                                hazardSprite.setFrame(0);
                            }
                            if (terrain == 0) {
                                // The rock's hit box is 90 x 25 px, starting 98 px below the
                                // sprite's top, tested against a 70-px-wide cart box.
                                if (overlaps(hazards[0].x, hazards[0].y + 98, 90, 25, cartX + 5, cartY, 70, cartSprite.getHeight())) {
                                    crashed = true;
                                    --health;
                                    stateTicks = 0;
                                }
                            } else if (terrain == 1 && overlaps(hazards[0].x + 1, hazards[0].y, 90, 30, cartX + 5, cartY, 90, cartSprite.getHeight())) {
                                crashed = true;
                                --health;
                                stateTicks = 0;
                            }
                            // A stone hit also costs 10 points, so the score can go below 0, which
                            // drawNumber() shows as 0.
                            if (overlaps(stoneX + 2, stoneY + 1, 35, 42, cartX + 3, cartY, 75, cartSprite.getHeight())) {
                                crashed = true;
                                --health;
                                stateTicks = 0;
                                score -= 10;
                            }
                            // Picking up the ball resets stateTicks and starts the pickup
                            // animation. Math.abs(nextInt() % 3) chooses mode 0, 1 or 2, and any
                            // jump in progress is cancelled.
                            if (overlaps(ballX - 20, ballY, 65, 80, cartX, cartY - 10, 100, cartSprite.getHeight())) {
                                vibrate();
                                stateTicks = 0;
                                powerActive = true;
                                int powerIndex = Math.abs(random.nextInt() % 3);
                                actionFlags[powerIndex] = true;
                                if (actionFlags[1]) {
                                    jumping = false;
                                    falling = false;
                                } else if (actionFlags[2]) {
                                    jumping = false;
                                    falling = false;
                                } else if (actionFlags[0]) {
                                    cartY = 136;
                                    jumping = false;
                                    falling = false;
                                }
                            }
                        } else if ((actionFlags[0] || actionFlags[0] && (jumping || falling)) && !actionFlags[1] && !actionFlags[2] && !onGround && stateTicks > 35) {
                            if (stateTicks >= 5) {
                                hazardSprite.setFrame(0);
                            }
                            if (terrain == 0) {
                                if (overlaps(hazards[0].x, hazards[0].y + 98, 100, 53, cartX, cartY, 100, 95)) {
                                    --hitsLeft;
                                    // When the hits run out the mode ends: the cart returns to
                                    // normal, stateTicks restarts the grace period, and the
                                    // allowance goes back to 2.
                                    if (actionFlags[0] && hitsLeft <= 0) {
                                        actionFlags[0] = false;
                                        onGround = true;
                                        hazardSprite.setFrame(1);
                                        stateTicks = 0;
                                        hitsLeft = 2;
                                    } else {
                                        hazardSprite.setFrame(1);
                                        actionFlags[0] = true;
                                    }
                                }
                            } else if (terrain == 1 && overlaps(hazards[0].x + 1, hazards[0].y, 95, 57, cartX, cartY + 3, 110, 95)) {
                                --hitsLeft;
                                if (actionFlags[0] && hitsLeft <= 0) {
                                    actionFlags[0] = false;
                                    onGround = true;
                                    stateTicks = 0;
                                    hitsLeft = 2;
                                }
                            }
                            // The stone uses a 170 x 110 cart box in mode 0, much wider than the
                            // 75-px normal box.
                            if (overlaps(stoneX + 2, stoneY + 1, 43, 42, cartX + 5, cartY + 3, 170, 110)) {
                                --hitsLeft;
                                if (actionFlags[0] && hitsLeft <= 0) {
                                    actionFlags[0] = false;
                                    onGround = true;
                                    stateTicks = 0;
                                    hitsLeft = 2;
                                }
                            }
                        }
                        // Obstacles step 15 px, so an x in the 16 px window 500..515 is hit on one
                        // frame per pass, or on two when it lands exactly on 500. Nothing scores
                        // while crashed, as the obstacles stand still then.
                        if ((hazards[0].x >= 500 && hazards[0].x <= 515 || bridgeX >= 500 && bridgeX <= 515) && !crashed) {
                            score += 5;
                        }
                        // A stone passing just behind the cart is worth 10 points per frame while
                        // stoneX is between cartX - 14 and cartX - 1. At the 15-px step that is at
                        // most one frame per pass; at the 5-px boosted step it can be up to three.
                        if (stoneX < cartX && stoneX > cartX - 15 && stateTicks > 10) {
                            score += 10;
                        }
                        switch (terrain) {
                            case 0:
                                // On the hill a stone is launched every 200 frames, but only while
                                // the rock is between x 91 and 399.
                                if (frameCount % 200 == 0 && hazards[0].x > 90 && hazards[0].x < 400) {
                                    stoneMoving = true;
                                }
                                if (stoneMoving) {
                                    // The steep drop needs both boosting and bridgeActive. In the
                                    // other case boosting is cleared and the stone rolls 15 px
                                    // left and 5 px down per frame.
                                    if (bridgeActive && boosting) {
                                        stoneY += 15;
                                        stoneX -= 5;
                                    } else {
                                        boosting = false;
                                        stoneX -= 15;
                                        stoneY += 5;
                                    }
                                    // Once the 45-px stone is fully off the left edge it is parked
                                    // at the right again, ready for the next launch.
                                    if (stoneX <= -45) {
                                        boosting = false;
                                        stoneMoving = false;
                                        stoneX = 640;
                                        stoneY = 51;
                                    }
                                }
                                // Obstacles move only while not crashed, so the scene freezes for
                                // the length of a crash.
                                if (!crashed) {
                                    hazards[0].x += 15;
                                    // Each step is 15 px right and 5 px up; the rise starts only
                                    // once the rock is past x -129, so it slides level until then.
                                    if (hazards[0].x > -129) {
                                        hazards[0].y -= 5;
                                    }
                                }
                                // This respawn check runs even while crashed and puts the rock 600
                                // to 699 px off-screen at y 208.
                                if (hazards[0].x >= 640) {
                                    hazards[0].x = -(600 + Math.abs(random.nextInt() % 100));
                                    hazards[0].y = 208;
                                }
                                // The decorations follow the same 15-right, 5-up step and respawn
                                // just left of the screen at randomised heights, so the hillside
                                // keeps scrolling.
                                if (!crashed) {
                                    hazards[1].x += 15;
                                    if (hazards[1].x > -10) {
                                        hazards[1].y -= 5;
                                    }
                                    if (hazards[1].x >= 640) {
                                        hazards[1].x = -(40 + Math.abs(random.nextInt() % 50));
                                        hazards[1].y = 315 - cactusImage.getHeight();
                                    }
                                    hazards[2].x += 15;
                                    if (hazards[2].x > 0) {
                                        hazards[2].y -= 5;
                                    }
                                    if (hazards[2].x > 640) {
                                        hazards[2].x = -(60 + Math.abs(random.nextInt() % 80));
                                        hazards[2].y = 317 + Math.abs(random.nextInt() % 50);
                                    }
                                    hazards[3].x += 15;
                                    if (hazards[3].x > 0) {
                                        hazards[3].y -= 5;
                                    }
                                    if (hazards[3].x > 640) {
                                        hazards[3].x = -(80 + Math.abs(random.nextInt() % 80));
                                        hazards[3].y = 317 + Math.abs(random.nextInt() % 50);
                                    }
                                    hazards[4].x += 15;
                                    if (hazards[4].x > 0) {
                                        hazards[4].y -= 5;
                                    }
                                    if (hazards[4].x > 640) {
                                        hazards[4].x = -(100 + Math.abs(random.nextInt() % 80));
                                        hazards[4].y = 317 + Math.abs(random.nextInt() % 50);
                                    }
                                    hazards[5].x += 15;
                                    if (hazards[5].x > 0) {
                                        hazards[5].y -= 5;
                                    }
                                    if (hazards[5].x > 640) {
                                        hazards[5].x = -(80 + Math.abs(random.nextInt() % 80));
                                        hazards[5].y = 314;
                                    }
                                }
                                break;
                            case 1:
                                // start a stone every 300 frames while the obstacle is on screen
                                if (frameCount % 300 == 0 && hazards[0].x > 90 && hazards[0].x < 400) {
                                    stoneMoving = true;
                                }
                                // move the stone; after hitting the bridge it drops faster
                                if (stoneMoving) {
                                    if (bridgeActive && boosting) {
                                        stoneY += 15;
                                        stoneX -= 5;
                                    } else {
                                        boosting = false;
                                        stoneX -= 15;
                                        stoneY += 5;
                                    }
                                    // Here the stone is also parked once it sinks below y 280, and
                                    // it restarts at y 54 rather than 51.
                                    if (stoneX <= -45 || stoneY > 280) {
                                        boosting = false;
                                        stoneMoving = false;
                                        stoneX = 640;
                                        stoneY = 54;
                                    }
                                }
                                // The wooden obstacle starts rising once it is past x -97 and
                                // respawns 600 to 699 px off-screen, 55 px above the bottom edge.
                                if (!crashed) {
                                    hazards[0].x += 15;
                                    if (hazards[0].x > -97) {
                                        hazards[0].y -= 5;
                                    }
                                    if (hazards[0].x >= 640) {
                                        hazards[0].x = -(600 + Math.abs(random.nextInt() % 100));
                                        hazards[0].y = screenHeight - 55;
                                    }
                                    // All three parts take the same diagonal step and wrap from x
                                    // 640 to (-320, 325) each time.
                                    for (int i = 0; i < bridgeParts.length; i++) {
                                        bridgeParts[i].x += 15;
                                        if (bridgeParts[i].x > -320) {
                                            bridgeParts[i].y -= 5;
                                        }
                                        if (bridgeParts[i].x >= 640) {
                                            bridgeParts[i].x = -320;
                                            bridgeParts[i].y = screenHeight - 35;
                                        }
                                    }
                                    // Every 700 frames, if no brick bridge is showing, the last
                                    // part left of x -160 becomes the brick bridge. With parts at
                                    // -200, 100 and 400, index 0 is chosen.
                                    if (frameCount % 700 == 0 && !bridgeActive) {
                                        for (int i = 0; i < bridgeParts.length; i++) {
                                            if (bridgeParts[i].x < -160) bridgeIndex = i;
                                        }
                                        if (bridgeIndex != -1) {
                                            bridgeX      = bridgeParts[bridgeIndex].x;
                                            bridgeY      = bridgeParts[bridgeIndex].y;
                                            bridgeActive = true;
                                        }
                                    }
                                    // The brick bridge follows the chosen part, so it scrolls and
                                    // wraps with it.
                                    if (bridgeIndex != -1) {
                                        bridgeX = bridgeParts[bridgeIndex].x;
                                        bridgeY = bridgeParts[bridgeIndex].y;
                                    }
                                    // Bridge collisions apply in normal mode and in power mode 0,
                                    // after the grace period. Normal mode loses a life, mode 0
                                    // loses one of its hits, and both set crashed.
                                    if ((onGround || actionFlags[0]) && bridgeActive && stateTicks > 35
                                            && !actionFlags[1] && !actionFlags[2]) {
                                        if (overlaps(bridgeX + 40, bridgeY + 60, 80, 40,
                                                     cartX + 3, cartY, 93,
                                                     cartSprite.getHeight())) {
                                            if (actionFlags[0]) --hitsLeft;
                                            crashed = true;
                                            if (onGround) --health;
                                            stateTicks = 0;
                                            if (actionFlags[0] && hitsLeft <= 0) {
                                                actionFlags[0] = false;
                                                onGround       = true;
                                                stateTicks     = 0;
                                                hitsLeft       = 2;
                                            }
                                        }
                                    }
                                    if (bridgeX >= 640) {
                                        bridgeActive = false;
                                        bridgeIndex  = -1;
                                        bridgeX      = -320;
                                        bridgeY      = screenHeight - 55;
                                    }
                                    // The tree scrolls like the other decorations and respawns 700
                                    // to 799 px off-screen at y 240.
                                    hazards[6].x += 15;
                                    if (hazards[6].x > -80) hazards[6].y -= 5;
                                    if (hazards[6].x > 640) {
                                        hazards[6].x = -(700 + Math.abs(random.nextInt() % 100));
                                        hazards[6].y = 240;
                                    }
                                }
                                // A stone that touches the brick bridge starts boosting, so it
                                // drops steeply from the next frame on.
                                if (bridgeActive && stoneMoving) {
                                    if (overlaps(stoneX + 2, stoneY + 1, 43, 46,
                                                 bridgeX + 40, bridgeY + 60, 90, 40)) {
                                        boosting = true;
                                    }
                                }
                        }
                        break;
                }

                // repaint() only requests a paint; paint() runs later on the UI thread and reads
                // the fields this frame has set.
                repaint();
                // The frame is padded to 20 ms: 8 ms of work sleeps 12 ms, while 25 ms of work
                // does not sleep at all.
                frameStartMillis = System.currentTimeMillis() - frameStartMillis;   //  frame elapsed time in msec
                if (frameStartMillis < 20L) Thread.sleep(20L - frameStartMillis);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }


// ─────────────────────────────────────────────────────────────────────────
// paint() — paint renderer
// ─────────────────────────────────────────────────────────────────────────
    protected final void paint(Graphics graphics) {
        try {
            // Orange background for every screen; later states draw over it.
            graphics.setColor(0xFF9A00);           // screen clear colour
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);        // reset clip region

            switch (state) {
            case 0:  // ── Intro splash ──
                // The logo shows on white for the first 40 ticks, then the splash until run()
                // moves to the menu at tick 60.
                if (stateTicks < 40) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(nextWaveLogo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    graphics.drawImage(splashImage, 0, (screenHeight - splashImage.getHeight()) >> 1, 20);
                }
                break;

            case 1:  // ── Main menu ──
                // This repeats the fill with the colour still set (orange) before the menu
                // background goes on top.
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(menuBackground, 0, 0, 20);
                if (hasSavedGame) {
                    continueButton.render(graphics);
                }
                newButton.render(graphics);
                optionButton.render(graphics);
                helpButton.render(graphics);
                aboutButton.render(graphics);
                exitButton.render(graphics);
                // The highlighted button is drawn a second time with selected set to 1 and then
                // set back to 0, so no button stays selected between frames.
                if (hasSavedGame && menuSelection == 0) {
                    continueButton.selected = 1;
                    continueButton.render(graphics);
                    continueButton.selected = 0;
                }
                switch (menuSelection) {
                    case 1: newButton.selected = 1;    newButton.render(graphics);    newButton.selected = 0;    break;
                    case 2: optionButton.selected = 1; optionButton.render(graphics); optionButton.selected = 0; break;
                    case 3: helpButton.selected = 1;   helpButton.render(graphics);   helpButton.selected = 0;   break;
                    case 4: aboutButton.selected = 1;  aboutButton.render(graphics);  aboutButton.selected = 0;  break;
                    case 5: exitButton.selected = 1;   exitButton.render(graphics);   exitButton.selected = 0;   break;
                }
                break;

            // Game over shares the gameplay drawing and only adds its overlay at the end.
            case 2:  // ── Gameplay ──
            case 7:  // ── Game Over ──
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backgroundImage, 0, 0, 20);
                // Every sprite is positioned from the coordinates run() keeps, each time a frame
                // is painted.
                cartSprite.setPosition(cartX, cartY);
                hazardSprite.setPosition(hazards[0].x, hazards[0].y);
                fireSprite.setPosition(bridgeX - 20, bridgeY + 10);
                cartRotateSprites[0].setPosition(cartX, cartY);
                cartRotateSprites[1].setPosition(cartX, cartY);
                powerSprite.setPosition(ballX, ballY);
                power1Sprite.setPosition(cartX, cartY - 10);
                power2Sprite.setPosition(power2X, power2Y);
                power3Sprite.setPosition(power3X, power3Y);
                stoneSprite.setPosition(stoneX, stoneY);
                helpSprite.setPosition(cartX + 50, cartY - 40);
                // The crash sprites use fixed heights (135 and 16) and follow only the cart's x.
                fallSprite.setPosition(cartX, 135);
                fallAnimSprite.setPosition(cartX - 85, 16);
                // On terrain 0 bgImage is drawn after the rock and stone, so it covers them
                // wherever it is opaque.
                hazardSprite.paint(graphics);
                stoneSprite.paint(graphics);
                switch (terrain) {
                    case 0:
                        graphics.drawImage(bgImage,      0, 0, 20);
                        graphics.drawImage(cactusImage,  hazards[1].x, hazards[1].y, 20);
                        graphics.drawImage(line1Image,   hazards[2].x, hazards[2].y, 20);
                        graphics.drawImage(line2Image,   hazards[3].x, hazards[3].y, 20);
                        graphics.drawImage(line3Image,   hazards[4].x, hazards[4].y, 20);
                        graphics.drawImage(line4Image,   hazards[5].x, hazards[5].y, 20);
                        break;
                    case 1:
                        // The part chosen as the brick bridge is drawn only as brick, not also as
                        // a plain bridge.
                        for (int i = 0; i < bridgeParts.length; i++) {
                            if (i != bridgeIndex)
                                graphics.drawImage(bridgeImages[i], bridgeParts[i].x, bridgeParts[i].y, 20);
                        }
                        graphics.drawImage(bridgeImages[3], bridgeX, bridgeY, 20);
                        if (bridgeX >= -85 && bridgeX <= 75)
                            fireSprite.paint(graphics);
                        graphics.drawImage(treeImage, hazards[6].x, hazards[6].y, 20);
                        break;
                }

                // The first matching branch chooses the cart image: plain rotation, power
                // rotation, then the three power sprites, and otherwise the plain cart.
                if ((jumping || falling) && onGround  && !crashed) {
                    cartRotateSprites[0].paint(graphics);
                } else if (((jumping || falling) && !onGround && actionFlags[0] && !crashed) || onGround && actionFlags[0] && (jumping || falling) && !crashed) {
                    cartRotateSprites[1].paint(graphics);
                } else if (!onGround && !jumping && !falling && !actionFlags[2] && !actionFlags[1] && actionFlags[0] && !crashed) {
                    power1Sprite.paint(graphics);
                } else if (!onGround && !actionFlags[2] && !actionFlags[0] && actionFlags[1] && !crashed) {
                    power2Sprite.paint(graphics);
                } else if (!onGround && !actionFlags[0] && !actionFlags[1] && actionFlags[2] && !crashed) {
                    power3Sprite.paint(graphics);
                } else {
                    // The plain cart is hidden while crashed or during the pickup animation. For
                    // the first 20 ticks it blinks, and on odd frames onGround is cleared, which
                    // is how the power sprite branches, which need onGround false, take over after
                    // a pickup.
                    if (!crashed && !powerActive) {
                        // blink the cart during the first ticks of a state
                        if (stateTicks <= 20) {
                            onGround = true;
                            if (frameCount % 2 == 0 && onGround) {
                                cartSprite.paint(graphics);
                            } else {
                                onGround = false;
                            }
                        } else {
                            onGround = true;
                            cartSprite.paint(graphics);
                        }
                    }
                }
                // The hint sprite above the cart shows only while it drives normally, without a
                // jump, crash, power or pickup.
                if (!actionFlags[1] && !actionFlags[2] && !crashed && !powerActive && !jumping && !falling) {
                    helpSprite.paint(graphics);
                }
                // The ball is drawn while it flies with no power held, and also during the pickup
                // animation.
                if (ballActive && !actionFlags[0] && !actionFlags[1] && !actionFlags[2]) {
                    powerSprite.paint(graphics);
                } else if (powerActive) {
                    powerSprite.paint(graphics);
                }
                // The explosion shows for 5 ticks and the fallen cart for 12. After that, clearing
                // crashed here is what ends the crash for run().
                if (crashed && stateTicks <= 5) {
                    fallAnimSprite.paint(graphics);
                }
                if (crashed && stateTicks <= 12) {
                    fallSprite.paint(graphics);
                }
                else {
                    crashed = false;
                }
                // The scoreboard sits on the bottom edge; the numbers below are drawn over it.
                graphics.drawImage(scoreBoard, 0, screenHeight - scoreBoard.getHeight(), 20);
                // The banner fills a 110-px band starting at y 100 behind the stage image and the
                // press-key image.
                if (stageBannerShown) {
                    graphics.setColor(0xFF9A00);
                    graphics.fillRect(0, 100, screenWidth, 110);
                    graphics.drawImage(stageImage, (screenWidth - stageImage.getWidth()) >> 1, ((screenHeight - stageImage.getHeight()) >> 1) - 40, 20);
                    graphics.drawImage(pressImage, (screenWidth - pressImage.getWidth()) >> 1, ((screenHeight - stageImage.getHeight()) >> 1) + 15, 20);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                pauseButton.render(graphics);
                // drawNumber() takes the x of the rightmost digit, so each number grows leftwards
                // from these points.
                drawNumber(health, graphics, 104, screenHeight - 32);
                drawNumber(score,  graphics, 313, screenHeight - 34);
                // Minutes and seconds are worked out here, and saveProgress() stores these values:
                // 125400 ms gives 2 and 5.
                elapsedMinutes = elapsedMillis / 1000 / 60;
                elapsedSeconds  = elapsedMillis / 1000 % 60;
                drawNumber(elapsedMinutes, graphics, screenWidth - 145, screenHeight - 34);
                // The colon is drawn with the bitmap text font, between the two numbers.
                drawWrappedText(" : ", graphics, screenWidth - 115, screenHeight - 34, 1, screenWidth, 0);
                drawNumber(elapsedSeconds, graphics, screenWidth - 85, screenHeight - 34);
                // ── Game-over overlay
                if (state == 7) {
                    score = 0;
                    graphics.drawImage(gameOverImage, 0, 0, 20);
                    if (stateTicks > 50) state = 1;
                }
                break;

            // Only the button for the current setting is shown; the highlighted one is drawn again
            // as selected and then set back.
            case 3:  // ── Settings screen ──
                graphics.drawImage(bgTextImage, (screenWidth - bgTextImage.getWidth()) >> 1, 0, 20);
                if (soundEnabled) { soundOnButton.render(graphics); }
                else              { soundOffButton.render(graphics); }
                if (menuSelection == 0) {
                    if (soundEnabled) {
                        soundOnButton.selected = 1; soundOnButton.render(graphics); soundOnButton.selected = 0;
                    } else {
                        soundOffButton.selected = 1; soundOffButton.render(graphics); soundOffButton.selected = 0;
                    }
                }
                if (vibrationEnabled) { vibrateOnButton.render(graphics); }
                else                  { vibrateOffButton.render(graphics); }
                if (menuSelection == 1) {
                    if (vibrationEnabled) {
                        vibrateOnButton.selected = 1;  vibrateOnButton.render(graphics);  vibrateOnButton.selected = 0;
                    } else {
                        vibrateOffButton.selected = 1; vibrateOffButton.render(graphics); vibrateOffButton.selected = 0;
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                pauseButton.render(graphics);
                break;

            case 4:  // ── Help screen ──
                graphics.drawImage(bgTextImage, (screenWidth - bgTextImage.getWidth()) >> 1, 0, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The help text is centred in a 480-px column starting at x 79, wrapping at its
                // spaces and newlines.
                drawWrappedText(helpText, graphics, 79, 130, 1, 480, 1);
                pauseButton.render(graphics);
                break;

            case 5:  // ── About screen ──
                graphics.drawImage(bgTextImage, (screenWidth - bgTextImage.getWidth()) >> 1, 0, 20);
                graphics.drawImage(aboutLogo, (screenWidth - aboutLogo.getWidth()) >> 1, screenHeight - (aboutLogo.getHeight() + 15), 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Both lines are centred across the full screen width.
                drawWrappedText("     VERSION 1.0 ", graphics, 0, 100, 1, screenWidth, 1);
                drawWrappedText(" DEVELOPED  By ",   graphics, 5, 130, 1, screenWidth, 1);
                pauseButton.render(graphics);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // saveProgress()
    //
    // Writes the current game state to record 1 of the "record" store
    // (adds the record if the store is empty).
    // ─────────────────────────────────────────────────────────────────────────
    private void saveProgress() {
        // The record is 111 bytes: 26 ints (5 header values, the ball's x, 7 hazard pairs and 3
        // bridge pairs) at 4 bytes each, plus 7 one-byte booleans. The 60-byte buffer grows to
        // fit.
        try {
            saveStore = RecordStore.openRecordStore("record", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(60);
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeInt(stageLevel);
            out.writeInt(terrain);
            out.writeInt(score);
            // The stored time is what paint() last worked out, so it can lag elapsedMillis by one
            // frame.
            out.writeInt(elapsedMinutes);
            out.writeInt(elapsedSeconds);
            out.writeBoolean(ballActive);
            out.writeInt(ballX);
            out.writeBoolean(onGround);
            out.writeBoolean(actionFlags[0]);
            out.writeBoolean(actionFlags[1]);
            out.writeBoolean(actionFlags[2]);
            for (int index = 0; index < hazards.length; index++) {
                out.writeInt(hazards[index].x);
                out.writeInt(hazards[index].y);
            }
            for (int index = 0; index < bridgeParts.length; index++) {
                out.writeInt(bridgeParts[index].x);
                out.writeInt(bridgeParts[index].y);
            }
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrationEnabled);
            byte[] data = buffer.toByteArray();
            // In a fresh store the first addRecord() gets ID 1, so later saves overwrite that same
            // record.
            if (saveStore.getNumRecords() == 0) {
                saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(1, data, 0, data.length);
            }
            out.close();
            // The store is closed after each save, matching the open at the start.
            saveStore.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // loadProgress()
    //
    // Restores the game state from record 1, in the order saveProgress()
    // wrote it.
    // ─────────────────────────────────────────────────────────────────────────
    private void loadProgress() {
        try {
            // Opening with create set to true means an empty store is made if none exists; its
            // absence is not an error.
            saveStore = RecordStore.openRecordStore("record", true);
            // With no record nothing changes. Fields the record does not hold, such as health, the
            // stone and the cart's position, keep their values in memory.
            if (saveStore.getNumRecords() > 0) {
                byte[] record = saveStore.getRecord(1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(record, 0, record.length);
                DataInputStream in = new DataInputStream(buffer);
                stageLevel   = in.readInt();
                terrain      = in.readInt();
                score        = in.readInt();
                elapsedMinutes  = in.readInt();
                elapsedSeconds   = in.readInt();
                // The clock is rebuilt from the saved minutes and seconds: 2 and 5 give 125000 ms.
                elapsedMillis = (elapsedMinutes * 60 + elapsedSeconds) * 1000;
                ballActive   = in.readBoolean();
                ballX        = in.readInt();
                onGround        = in.readBoolean();
                actionFlags[0]        = in.readBoolean();
                actionFlags[1]        = in.readBoolean();
                actionFlags[2]        = in.readBoolean();
                // Hazard and bridge pairs are read in the order and count they were written, which
                // depends on both arrays keeping their lengths of 7 and 3.
                for (int index = 0; index < hazards.length; index++) {
                    hazards[index].x = in.readInt();
                    hazards[index].y = in.readInt();
                }
                for (int index = 0; index < bridgeParts.length; index++) {
                    bridgeParts[index].x = in.readInt();
                    bridgeParts[index].y = in.readInt();
                }
                soundEnabled      = in.readBoolean();
                vibrationEnabled  = in.readBoolean();
            }
            saveStore.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Pauses a running game when the canvas is hidden.
    public final void hideNotify() {
        // Hiding the canvas pauses only during play, using the same sequence as soft-left and the
        // pause button.
        if (state == 2) {
            if (hasSavedGame) {
                continueButton.setPosition((screenWidth - continueButton.width >> 1) + 175, 20);
                newButton.setPosition((screenWidth - newButton.width >> 1) + 175,      continueButton.y + 54);
                optionButton.setPosition((screenWidth - optionButton.width >> 1) + 175, newButton.y      + 54);
                helpButton.setPosition((screenWidth - helpButton.width >> 1) + 175,   optionButton.y  + 54);
                aboutButton.setPosition((screenWidth - aboutButton.width >> 1) + 175, helpButton.y    + 54);
                exitButton.setPosition((screenWidth - exitButton.width >> 1) + 175,   aboutButton.y   + 54);
            }
            try {
                if (soundEnabled) {
                    if (hillPlayer != null) hillPlayer.stop();
                    if (blastPlayer != null) blastPlayer.stop();
                }
                midlet.display.vibrate(0);
            } catch (MediaException e) { e.printStackTrace(); }
            saveProgress();
            paused = true;
            state  = 1;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Touch press: lets the buttons of the current screen react to the press.
    // ─────────────────────────────────────────────────────────────────────────
    public final void pointerPressed(int x, int y) {
        // In the menu, the press is offered to each visible button in order, top to bottom, until
        // one returns true.
        boolean handled = false;

        switch (state) {
            case 1:   // MENU
                if (hasSavedGame) handled = continueButton.handlePress(x, y);
                if (!handled) {
                    if (!(handled = newButton.handlePress(x, y))) {
                        if (!(handled = optionButton.handlePress(x, y))) {
                            if (!(handled = helpButton.handlePress(x, y))) {
                                if (!(handled = aboutButton.handlePress(x, y))) {
                                    handled = exitButton.handlePress(x, y);
                                    break;
                                }
                            }
                        }
                    }
                }
                break;

            // In game only the pause button sees presses; jumps come from releases.
            case 2:   // GAME
                if (handled = pauseButton.handlePress(x, y)) { break; }
                break;

            // Both the sound button and the vibration button see every press, each in its on or
            // off form.
            case 3: { // SETTINGS
                handled = pauseButton.handlePress(x, y);
                if (soundEnabled) {
                    handled = soundOnButton.handlePress(x, y);
                } else if (!soundEnabled) {
                    handled = soundOffButton.handlePress(x, y);
                } else if (x > 228 && x < 428 && y > 106 && y < 166) {
                    menuSelection = 0; keyPressed(53);
                }
                if (vibrationEnabled) {
                    handled = vibrateOnButton.handlePress(x, y);
                } else if (!vibrationEnabled) {
                    handled = vibrateOffButton.handlePress(x, y);
                } else if (x > 128 && x < 378 && y > 180 && y < 240) {
                    menuSelection = 1; keyPressed(53);
                }
                break;
            }

            case 4: // HELP
                handled = pauseButton.handlePress(x, y);
                break;

            case 5: // ABOUT
                handled = pauseButton.handlePress(x, y);
                break;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Touch release: selects the released button by simulating key presses.
    // In the game any release outside the pause button acts as the 5 key.
    // ─────────────────────────────────────────────────────────────────────────
    public final void pointerReleased(int x, int y) {
        // Releases choose actions: the matching button sets menuSelection and sends key 53 through
        // keyPressed(), so run() acts on it on its next frame.
        boolean handled = false;

        switch (state) {
            case 1: // MENU
                if (hasSavedGame && (handled = continueButton.handleRelease(x, y))) {
                    menuSelection = 0;
                    keyPressed(53);      //  key 53 = enter
                }
                if (!handled) {
                    if (newButton.handleRelease(x, y))  { menuSelection = 1; keyPressed(53); }    //  key 53 = enter
                    else if (optionButton.handleRelease(x, y))  { menuSelection = 2; keyPressed(53); }    //  key 53 = enter
                    else if (helpButton.handleRelease(x, y))  { menuSelection = 3; keyPressed(53); }    //  key 53 = enter
                    else if (aboutButton.handleRelease(x, y))  { menuSelection = 4; keyPressed(53); }    //  key 53 = enter
                    else if (exitButton.handleRelease(x, y))  { menuSelection = 5; keyPressed(53); }    //  key 53 = enter
                }
                break;

            // A release on the pause button pauses directly. Any other release becomes the 5 key,
            // which jumps or dismisses the stage banner.
            case 2: { // GAME
                if (pauseButton.handleRelease(x, y)) {
                    // pause: stop sound and vibration, save progress and return to menu
                    if (hasSavedGame) {
                        continueButton.setPosition((screenWidth - continueButton.width >> 1) + 175, 20);
                        newButton.setPosition((screenWidth - newButton.width >> 1) + 175,      continueButton.y + 54);
                        optionButton.setPosition((screenWidth - optionButton.width >> 1) + 175, newButton.y      + 54);
                        helpButton.setPosition((screenWidth - helpButton.width >> 1) + 175,   optionButton.y  + 54);
                        aboutButton.setPosition((screenWidth - aboutButton.width >> 1) + 175, helpButton.y    + 54);
                        exitButton.setPosition((screenWidth - exitButton.width >> 1) + 175,   aboutButton.y   + 54);
                    }
                    try {
                        if (soundEnabled) {
                            if (hillPlayer != null) hillPlayer.stop();
                            if (blastPlayer != null) blastPlayer.stop();
                        }
                        midlet.display.vibrate(0);
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                    saveProgress();
                    paused = true;
                    state  = 1;    //  goto MENU screen
                    break;
                }
                keyPressed(53);
                break;
            }

            // Here the pause button works as soft-right, which saves the settings and returns to
            // the menu.
            case 3: { // SETTINGS
                if (pauseButton.handleRelease(x, y)) {
                    keyPressed(keySoftRight);     //  soft-right (key 22)
                    break;
                }
                if (soundEnabled) {  //  sound is on
                    if (soundOnButton.handleRelease(x, y)) {
                        menuSelection = 0;
                        keyPressed(53);    //  key 53 = enter
                    }
                } else {                  //  sound is off
                    if (soundOffButton.handleRelease(x, y)) {
                        menuSelection = 0;
                        keyPressed(53);
                    }
                }
                if (vibrationEnabled) {  //  vibration is on
                    if (vibrateOnButton.handleRelease(x, y)) {
                        menuSelection = 1;
                        keyPressed(53);    //  key 53 = enter
                        break;
                    }
                } else {                      //  vibration is off
                    if (vibrateOffButton.handleRelease(x, y)) {
                        menuSelection = 1;
                        keyPressed(53);
                        break;
                    }
                }
                break;
            }

            // In help and about, the pause button is the back action, sent as soft-right.
            case 4: { // HELP
                if (pauseButton.handleRelease(x, y)) {
                    keyPressed(keySoftRight);
                    break;
                }
                break;
            }

            case 5: { // ABOUT
                if (pauseButton.handleRelease(x, y)) {
                    keyPressed(keySoftRight);
                }
                break;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MIDP 2 keyPressed()
    //
    // Maps key codes to the pending key that run() processes next frame.
    // ─────────────────────────────────────────────────────────────────────────
    public final void keyPressed(int keyCode) {
        // soft keys: their configured codes (either sign) or -6 / -7
        if (Math.abs(keyCode) == keySoftLeft || keyCode == -6) {
            pendingKey = keySoftLeft;
            return;
        }
        if (Math.abs(keyCode) == keySoftRight || keyCode == -7) {
            pendingKey = keySoftRight;
            return;
        }

        // digit keys, with the common negative direction codes
        if (keyCode == Canvas.KEY_NUM1) { pendingKey = 49; return; }
        if (keyCode == Canvas.KEY_NUM3) { pendingKey = 51; return; }
        if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) { pendingKey = 50; return; }
        if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) { pendingKey = 56; return; }
        if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) { pendingKey = 52; return; }
        if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) { pendingKey = 54; return; }
        if (keyCode == Canvas.KEY_NUM5 || keyCode == 103) { pendingKey = 53; return; }

        // Keys not matched above fall back to their standard game action, so fire and the
        // direction keys work on any device.
        switch (getGameAction(keyCode)) {
            case Canvas.FIRE:   pendingKey = 53; return;
            case Canvas.UP:     pendingKey = 50; return;
            case Canvas.DOWN:   pendingKey = 56; return;
            case Canvas.LEFT:   pendingKey = 52; return;
            case Canvas.RIGHT:  pendingKey = 54; return;
             default: break;
        }
    }

    /**
     * Held keys repeat through keyPressed(), so holding a key moves the menu highlight or jumps
     * again each time it repeats.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }


}
