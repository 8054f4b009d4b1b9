import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/// <summary>
/// Canvas that runs the game loop, maps the keys and draws the soft key labels.
/// </summary>
public final class GameCanvas extends Canvas implements GameCore, Runnable {

    //record the number of times each button is pressed.
    protected static int[] keyCounts = null;
    //keys that have been released since the last frame.
    protected static boolean[] keyUpFlags = null;
    //key codes, indexed by command.
    protected static int[] keyCodes;
    static {
        // The table has 20 entries, matching the fixed size 20 used by the key buffers. Entries 0
        // to 7 are defaults that initKeyMap replaces with device key codes; the rest are the
        // digit, star and pound characters.
        keyCodes = new int[]{-1,
                    -2,
                    -3,
                    -4,
                    -5,
                    -6,
                    -7,
                    -8,
                    0x0031,
                    0x0032,
                    0x0033,
                    0x0034,
                    0x0035,
                    0x0036,
                    0x0037,
                    0x0038,
                    0x0039,
                    0x0030,
                    0x002a,
                    0x0023,};
    }
    private static int keyMapSpan = 66;
    private static int keyMapOffset = 8;
    private static int[] keyIndexMap = null;
    /// The left key.
    String leftLabel = null;
    /// The right key.
    String rightLabel = null;
    //The current running/paused state of the engine
    private volatile boolean started = false,  paused = false;
    protected volatile boolean exitRequested = false;
    protected static MainMidlet midlet = null;
    private Thread gameThread = null;
    protected Screen currentState = null;
    protected static GameCanvas instance = null;
    public static String version = "";
    public static String appName = "";
    protected Font font = null;
    public static boolean labelsVisible = true;
    public static boolean softkeyRemap = false;
    protected static GameSystem resourceManager = null;

    /// <summary>
    /// Initializes a new instance of the <see cref="GameCanvas"/> class.
    /// </summary>
    protected GameCanvas() {
        midlet = null;
        resourceManager = null;
        instance = this;

        //Set up the resource manager
        if (resourceManager == null) {

            try {
                //load the resource data and initialize the resource manager
                resourceManager = new GameSystem(this, "/metainfo.bin");
            } catch (IOException e) {
                System.out.println("cannot initiate resource manager.");
            }
        }
    }

    protected final void startGame(MainMidlet midlet) {
        // A true result stops startup before the thread and font are set up.
        if (GameScreen.isLicenseInvalid())
            return;

        if (started)
            return;

        this.setFullScreenMode(true);
        GameSystem.refreshBounds();

        GameCanvas.midlet = midlet;

        try {
            version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
            appName = GameCanvas.midlet.getAppProperty(
                    "MIDlet-Name").toUpperCase();
        } catch (Exception exc) {
            System.out.println("Error with getting version number");
        }

        started = true;

        //Start up a thread for the engine, and start it
        gameThread = new Thread(this);

        resetKeys();
        gameThread.start();

        // Grab the font based on the screen size.
        final boolean isXenoPhone = GameSystem.getScreenWidth() < 177;
        if (isXenoPhone) {
            font = GameSystem.getFont(1);
        } else {
            font = GameSystem.getFont(0);
        }
        GameSystem.refreshBounds();

        // The "Switcher" name is compared with ==, so this relies on the same interned string
        // literal being passed.
        this.changeState("Switcher");
    }

    protected final void sizeChanged(int width, int height) {
        GameSystem.refreshBounds();
    }

    /// <summary>
    /// Draws the contents of the game to the screen.
    /// </summary>
    protected final void paint(Graphics graphics) {
        if (currentState != null) {
            currentState.paint(graphics);
        }
        drawStatusBar(graphics);
    }

    public final void setRightLabel(String label) {
        this.rightLabel = label;
    }

    public final void setLeftLabel(String label) {
        this.leftLabel = label;
    }

    private void drawStatusBar(Graphics graphics) {
        if (font == null) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, getHeight() - font.getHeight() - 2, getWidth(),
                font.getHeight() + 2);

        if (labelsVisible) {
            if (leftLabel != null) {
                font.drawString(graphics, leftLabel, 2, getHeight() - 1, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (rightLabel != null) {
                font.drawString(graphics, rightLabel, getWidth() - 2,
                        getHeight() - 1, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else {
            font.drawString(graphics, "LOADING...",
                    getWidth() / 2, getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }

    }

    /// <summary>
    /// Get the height available in the game screen.
    /// </summary>
    public final int getGameHeight() {
        if (font == null) {
            return getHeight();
        }
        return getHeight() - font.getHeight() - 2;
    }

    /// <summary>
    /// The main code that determines the timing of the game loop
    /// </summary>
    public final void run() {
        // Short pause before the loop starts.
        try {
            Thread.sleep(100);
        } catch (Exception exc) {
        }
        long timeStep,
                now,
                sleepTime,
                // the length of one frame at the ideal frame rate
                ticksPerFrame = 100000L / 1250L,
                ticksOffset1 = 0,
                ticksOffset2 = 0;

        while (!exitRequested) {
            while (!paused && !exitRequested) {
                // the initial tick
                now = GameScreen.getUptime();
                // update the state of this instance & handle input
                if (currentState != null) {
                    currentState.update();
                }

                //clear input
                clearPressed();
                repaint();
                serviceRepaints();

                // Determine how much time has elapsed in this update/paint cycle
                timeStep = GameScreen.getUptime() - now;

                // this is the time remaining until the frame should end
                sleepTime = ticksPerFrame - timeStep - 15;

                // are we processing too much?
                if (sleepTime > 15) {
                    // sleep for the time left over in this frame
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception exc) {
                        System.out.println("DashEngine.run: Error in Thread.sleep: " + exc);
                    }
                }
            }
        }

        quit();
    }

    /// <summary>
    /// Invoked when the canvas is hidden. Resets the keys, pauses
    /// the timers and suspends the current screen.
    /// </summary>
    protected final void hideNotify() {
        // We should pause clocks and stuff.
        if (!paused) {
            // stop capturing key presses
            resetKeys();

            GameSystem.pauseAllTimers();

            // stop any sounds
            if (currentState != null) {
                currentState.onHide();
            }
            paused = true;
        }
    }

    /// <summary>
    /// Invoked when the canvas is shown again. Resets the keys,
    /// resumes the timers and wakes the current screen.
    /// </summary>
    protected final void showNotify() {
        if (GameScreen.isTrialExpired()) {
            return;
        }

        // The game is running again, we should resume clocks and stuff.
        if (paused) {

            // resume capturing keys
            resetKeys();

            GameSystem.resumeAllTimers();

            if (currentState != null) {
                currentState.onShow();
            }
            paused = false;
        }
    }

    private static void initKeyMap() {
        if (keyIndexMap != null) {
            return;
        }
        // Get up key value
        keyCodes[0] = instance.getKeyCode(Canvas.UP);
        // Get down key value
        keyCodes[1] = instance.getKeyCode(Canvas.DOWN);
        // Get left key value
        keyCodes[2] = instance.getKeyCode(Canvas.LEFT);
        // Get right key value
        keyCodes[3] = instance.getKeyCode(Canvas.RIGHT);
        // Get fire hard key value
        if (instance.getKeyCode(Canvas.FIRE) != Canvas.KEY_NUM5) {
            keyCodes[4] = instance.getKeyCode(Canvas.FIRE);
        }

        // A property that is missing or not a number leaves the default code in place; a parse
        // failure skips the properties after it.
        try {
            String keysSpecifier = midlet.getAppProperty("SOFTKEY_LEFT");
            if (keysSpecifier != null) {
                int keyCode = Integer.parseInt(keysSpecifier);
                keyCodes[5] = keyCode;
            }

            keysSpecifier = midlet.getAppProperty("SOFTKEY_RIGHT");
            if (keysSpecifier != null) {
                int keyCode = Integer.parseInt(keysSpecifier);
                keyCodes[6] = keyCode;
            }

            keysSpecifier = midlet.getAppProperty("KEY_BACK");
            if (keysSpecifier != null) {
                int keyCode = Integer.parseInt(keysSpecifier);
                keyCodes[7] = keyCode;
            }
        } catch (Exception exc) {
            //Ignore the non-existant property exception;
        }

        // The lookup table spans from the smallest to the largest key code, shifted so the
        // smallest maps to index 0. For example, codes -8 to 0x39 give an offset of 8 and a span
        // of 66.
        int min = keyCodes[0];
        int max = min;
        for (int i = 1; i < keyCodes.length; ++i) {
            min = Math.min(min, keyCodes[i]);
            max = Math.max(max, keyCodes[i]);
        }
        keyMapSpan = max - min + 1;
        keyMapOffset = -min;
        keyIndexMap = new int[keyMapSpan];
        for (int i = 0; i < keyIndexMap.length; ++i) {
            // -69 marks codes that have no command. If two commands share a code, the later index
            // wins.
            keyIndexMap[i] = -69;
        }
        for (int i = 0; i < keyCodes.length; ++i) {
            keyIndexMap[keyCodes[i] + keyMapOffset] = i;
        }
    }

    private static int keyIndex(int keyCode) {
        if (keyIndexMap == null) {
            initKeyMap();
        }
        // Codes outside the table's range return the -69 sentinel instead of indexing past the
        // array.
        if ((keyCode + keyMapOffset) >= keyIndexMap.length ||
                (keyCode + keyMapOffset) < 0) {
            return -69;
        }
        return keyIndexMap[keyCode + keyMapOffset];
    }

    /// <summary>
    /// Invoked when a key press occurs.
    /// </summary>
    protected final void keyPressed(int keyCode) {
        // We don't handle keypresses when paused.
        if (paused) {
            return;
        }
        int comId = keyIndex(keyCode);
        if (comId == -69) {
            return;
        }
        // keyPressed and keyReleased are only expected after startGame, which allocates these
        // arrays through resetKeys.
        keyCounts[comId]++;

        //indicate the key is down initially
        keyUpFlags[comId] = false;
        if (currentState != null) {
            // While labels are shown and no remap is set, a press on command 6 is passed to the
            // screen as command 7. keyCounts still records it under 6.
            if (labelsVisible && !softkeyRemap && comId == 6) {
                comId = 7;
            }
            currentState.onKeyPressed(comId);
        }
    }

    /// <summary>
    /// Invoked when a key release occurs.
    /// </summary>
    protected final void keyReleased(int keyCode) {
        int comId = keyIndex(keyCode);
        if (comId == -69) {
            return;
        }
        //indicate that the key has been released
        keyUpFlags[comId] = true;
        if (currentState != null) {
            currentState.onKeyReleased(comId);
        }
    }

    private static void clearPressed() {
        for (int i = 0; i < 20; i++) {
            // Only keys released since the last frame are cleared, so a key that is still held
            // keeps its press count.
            if (keyUpFlags[i]) {
                keyCounts[i] = 0;
                keyUpFlags[i] = false;
            }
        }
    }

    ///clear the key input buffers, creating them on first use
    private static void resetKeys() {
        if (keyCounts == null) {
            keyCounts = new int[20];
        }
        if (keyUpFlags == null) {
            keyUpFlags = new boolean[20];
        }

        for (int i = 0; i < 20; i++) {
            keyCounts[i] = 0;
            keyUpFlags[i] = false;
        }
    }

    /// <summary>
    /// Maps to the game action.
    /// </summary>
    /// <param name="commandId">Index of the key to be mapped to the game action.</param>
    public static int mapToGameAction(int commandId) {
        try {
            // An index out of range, or a lookup failure, is reported as game action 0.
            return instance.getGameAction(keyCodes[commandId]);
        } catch (Exception e) {
            return 0;
        }
    }

    /// <summary>
    /// Exit the game.
    /// </summary>
    protected final void quit() {
        if (GameScreen.isTrialExpired()) {
            return;
        }
        if (!exitRequested) {
            exitRequested = true;
            GameSystem.stopSound(true);
            midlet.notifyDestroyed();
        }
    }

    /// <summary>
    /// Initialize and switch to a new Screen
    /// </summary>
    /// <param name="newState">state to be switch to.</param>
    public final void changeState(String newState) {
        try {
            // Only "Switcher" is handled; the name is compared by reference.
            if (newState == "Switcher") {

                currentState = new GameStateController();

                //Set the owner of the state to this canvas
                currentState.setOwner(this);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            shutdown();
        }
    }

    /// <summary>
    /// Quits the game.
    /// </summary>
    public final void shutdown() {
        quit();
    }

    /// <summary>
    /// Allows the parent to expose properties.
    /// </summary>
    /// <param name="key">name of the property</param>
    /// <returns>the value exposed by the property</returns>
    public final Object getProperty(String key) {
        return null;
    }
}
