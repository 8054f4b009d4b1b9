/*
 * Shows the player's stats full screen. setOwner builds a scrollable text box filled from the
 * saved progress and a framed panel around it. paint clears to black and draws the frame, two
 * images at its top-left and the text. One key returns to the pause menu, and most others scroll
 * the text. The text box and the frame are laid out on a single rectangle object that is changed
 * step by step.
 */
import javax.microedition.lcdui.Graphics;

final class StatsScreen implements Screen, KeyHandler {
    protected GameScreen game;
    protected FramedPanel frame;
    protected ScrollableText infoBox;

    /**
     * game is always null at this point, so it takes the owner here and setOwner finds it already
     * set.
     */
    public StatsScreen(GameCore gameCore) {
        if (game == null) {
            game = (GameScreen) gameCore;
        }
        setOwner(gameCore);
    }

    /**
     * Takes the owner only on the first call, but rebuilds the text and frame on every call, so
     * calling it again refreshes the numbers.
     */
    public void setOwner(GameCore gameCore) {
        if (game == null) {
            game = (GameScreen) gameCore;
        }

        if (GameSystem.getScreenHeight() - 10 < 50) {
            GameSystem.getScreenHeight();
        }

        // textBounds is the same object as panel, so every change below applies to one rectangle.
        Rect panel = new Rect(GameSystem.getScreenBounds());

        Rect textBounds = panel;

        // Insets each side by the size of image 90, the frame's corner image, so a border drawn
        // outside the rectangle stays on screen. On a 176x208 screen with 8x8 corners, this gives
        // 8, 8, 160, 192.
        textBounds.y += GameSystem.getImage(90).getHeight();
        textBounds.height -= (GameSystem.getImage(90).getHeight() * 2);

        int cornerHeight = GameSystem.getImage(93).getHeight();

        textBounds.x += GameSystem.getImage(90).getWidth();
        textBounds.width -= (GameSystem.getImage(90).getWidth() * 2);

        // Moves the text's left edge right by twice image 93's height plus 5, and shrinks the
        // width by the same amount so the right edge stays put. A height of 10 gives a 25-pixel
        // shift, which keeps the text clear of the images paint draws at the left.
        textBounds.x = textBounds.x + cornerHeight * 2 + 5;
        textBounds.width = textBounds.width - cornerHeight * 2 - 5;

        // Screens narrower than 177 pixels use font 1; wider ones use font 0.
        int fontSize = (GameSystem.getScreenWidth() < 177) ? 1 : 0;

        infoBox = new ScrollableText(
            textBounds,
            16777215,
            16711935,
            GameSystem.getFont(fontSize)
        );

        PlayerStats p = game.game.saveGame.progress;
        // Indexed by the 0-based level, which is shown as level+1. Level 2 shows LEVEL 3 and NEXT
        // AT 250, and level 9 or higher shows MAX.
        int[] xpTable = { 50, 100, 250, 500, 1000, 2000, 3500, 6000, 9999 };
        String nextLvlXp =
            (p.level < xpTable.length)
                ? String.valueOf(xpTable[p.level])
                : "MAX";

        String statsText =
            "HP " + p.hp + "/" + p.maxHp + "\n" +
            "MP " + p.mp + "/" + p.maxMp + "\n" +
            "\n" +
            "LEVEL " + (p.level + 1) + "\n" +
            "XP " + p.experience + "\n" +
            "NEXT AT " + nextLvlXp + "\n" +
            "\n" +
            "ATTACK POWER " + p.attack + "\n" +
            "DAMAGE ABSORB " + p.defense + "\n" +
            "\n" +
            "STAMINA " + p.vitality + "\n" +
            "INTELLECT " + p.intelligence + "\n" +
            "STRENGTH " + p.strength + "\n" +
            "DEFENSE " + p.armor + "\n";

        infoBox.setText(statsText);

        // Undoes the 25-pixel-style shift so the frame encloses both the text and the left column
        // of images.
        textBounds.x = textBounds.x - cornerHeight * 2 - 5;
        textBounds.width = textBounds.width + cornerHeight * 2 + 5;

        // useSprite false makes the frame's background a solid fill of colour 0.
        frame = new FramedPanel(textBounds, 90, 91, 92, false, 0);
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());

        frame.paint(g);

        // Both images are placed from the frame's current bounds, 2 pixels in, with the second
        // stacked directly below the first.
        GameSystem.getImage(36).draw(
            g,
            2 + frame.getBounds().x,
            frame.getBounds().y,
            0,
            20
        );

        GameSystem.getImage(35).draw(
            g,
            2 + frame.getBounds().x,
            frame.getBounds().y + GameSystem.getImage(36).getHeight(),
            0,
            20
        );

        infoBox.paint(g);
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void update() {
    }

    /**
     * Key 7 switches to the pause menu and is the only key reported as handled. Keys 4 and 12 are
     * ignored, and any other key goes to the text box to scroll but still returns false.
     */
    public boolean onKeyPressed(int keyCode) {
        if (keyCode == 7) {
            game.changeState("ss_PauseMenu");
            return true;
        } else if (keyCode != 4 && keyCode != 12) {
            infoBox.scroll(keyCode);
        }
        return false;
    }

    public boolean onKeyReleased(int keyCode) {
        return false;
    }

    public void onDestroy() {
    }
}
