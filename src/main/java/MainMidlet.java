/*
 * Acts as the MIDlet entry point. The first startApp runs start2 on a new GameScreen. Later starts
 * call initDisplay, which creates a GameCanvas, starts it with this MIDlet and makes it current.
 * The running flag stops a second canvas from being built until resetState clears it. pauseApp and
 * destroyApp act on the shared static canvas only when one exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    static Display display = null;
    static GameCanvas menu = null;
    boolean running;

    public static int launchCount = 0;

    protected final void startApp() {
        // launchCount is static, so the GameScreen path is taken only on the first start.
        if (launchCount == 0) {
            new GameScreen(this, 0, 0, 0).start2();
            launchCount++;
        } else {
            initDisplay();
        }
    }

    public final void pauseApp() {
        if (menu != null) menu.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
        if (menu != null) {
            menu.quit();
            menu = null;
        }
    }

    public void resetState() {
        running = false;
        display = null;
        menu = null;
        running = false;
    }

    public void initDisplay() {
        // A repeat call returns early and keeps the current canvas.
        if (running) return;
        running = true;

        display = Display.getDisplay(this);
        menu = new GameCanvas();
        menu.startGame(this);
        display.setCurrent(menu);
    }

    public void resetAll() { resetState(); }

    public void showMenu() { initDisplay(); }
}
