/*
 * Runs one of several menu-style screens, chosen by the mode value: the main menu, help and about
 * text, options, the game-over and overwrite prompts, logos, credits, splash, the menu intro, the
 * unlimited-items prompt, the feature report, high scores, initials entry and the quit prompt.
 * setOwner builds the frame, text panels and starting state for the current mode and sets the
 * soft-key labels. After that, paint draws that mode, update moves the timed modes along, and
 * onKeyPressed reacts to keys. Most actions end with a changeState call on the controller, which
 * moves to another named state. The fields cursor, selection, toggled, startTime, titleText and
 * subText are shared, and each mode gives them its own meaning.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each field that a mode needs is built by setOwner from the mode value at that moment. If mode is
 * changed later without calling setOwner again, the new mode's branches can read a null frame or
 * null text.
 */
final class GameMenuScreen implements Screen, Combatant {

    /**
     * Several paths cast this controller to GameStateController, and others cast it to GameScreen,
     * so the object passed in must be both for those paths to run.
     */
    protected GameCore screenManager;
    /**
     * Selects the branch taken in setOwner, paint, update and onKeyPressed. setOwner handles the
     * values 0 to 15, and any other value builds nothing.
     */
    public int mode;
    
    private Font font;
    private FramedPanel frame;
    
    private Sprite titleSprite;
    private Sprite backgroundSprite;
    
    /**
     * Timer value taken when the logos, credits, menu intro, game-over and feature report modes
     * start. Credits moves it forward by whole scroll steps, and the main menu resets it every 500
     * ms.
     */
    private long startTime;
    
    /**
     * A 0/1 choice in the yes/no prompts. The quit prompt also uses it as an index into
     * yesNoLabels, so there it must stay 0 or 1.
     */
    private byte selection;
    
    private ScrollableText textPanel;
    /**
     * Indexed by GameSystem's sound setting. The options handler wraps that setting over this
     * array's length of three.
     */
    private String[] soundModes = { "OFF", "MUSIC", "SFX" };
    private String[] yesNoLabels = { "NO", "YES" };
    
    /**
     * In the main menu this is the item index, 0 to 8, into the lines of text 237. In options it
     * is the row: 0 is sound and 1 is classic music.
     */
    private int cursor;
    
    private boolean hasSave;
    private boolean hasMoreOptions;
    
    /**
     * Set only by the overwrite prompt, from saveGame.difficulty equal to 1. It picks the heading
     * shown and which half of the score table gets the old run's score.
     */
    private boolean hardMode;
    /**
     * Reused per mode: the credits text, the splash title and lower text, the feature report, the
     * hard (title) and easy (sub) score tables, and the quit question.
     */
    private ScrollableText titleText, subText;
    /**
     * Top y positions of the scrolling credits and splash texts. Both start at or below the screen
     * bottom and are lowered by one or more pixels per update.
     */
    private int textY, subTextY;
    
    /**
     * A one-shot flag in the splash and intro modes, where it stops a sound from starting twice.
     * In high scores it selects the table: true shows hard, false shows easy.
     */
    private boolean toggled;
    private TextInputField initialsInput;
    
    /**
     * In the quit prompt, 0 means the prompt exits the application. Any other value means it
     * belongs to the pause menu, and YES goes to the splash state instead.
     */
    private int quitMode;
    
    /**
     * Builds the five-line text for one difficulty's table. It reads entries 0-4 for easy or 5-9
     * for hard from savePrefs into new SaveHeader objects, merges in the current run's score when
     * it belongs to this table, then formats each line and hands the text to target.
     */
    private void fillHighscores(boolean hard, ScrollableText target)
    {
	GameState save = (GameState)(screenManager.getProperty("SaveGame"));
	SaveData savePrefs = (SaveData)(screenManager.getProperty("SavePrefs"));
	
	SaveHeader[] entries = new SaveHeader[5];
	int index = 0;
	if (hard)
	    {
		// The hard table sits right after the easy one, so its five entries start at index 5.
		index = 5;
	    }
	for (int i = index; i < index + 5; i++)
	    {
		entries[i - index] = new SaveHeader(savePrefs.entries[i]);
	    }
	
	// Only the table whose difficulty matches the saved run (1 for hard, 0 for easy) gets the
	// run's score, and only when that score is above zero.
	if (((save.difficulty == 1) && hard) || ((save.difficulty == 0) && !hard))
	    {
		//check if this is a high score
		if (save.progress.score > 0)
		    {
			String newName = save.playerName;
			long newScore = save.progress.score;
			
			// The score goes into the first slot whose score is not higher, so a tie places the
			// new score above the old one. For example, [500,400,300,200,100] with 350 skips 500
			// and 400, then takes slot 2 and gives 500,400,350,300,200.
			for (int i = 0; i < 5; i++)
			    {
				if (newScore < entries[i].score)
				    {
					continue;
				    }
				
				// The displaced entry is held aside so it can move down one slot after the tail
				// has shifted.
				SaveHeader oldEntry = new SaveHeader(entries[i]);
				
				entries[i].name = newName;
				entries[i].score = newScore;
				
				// Shifts from the bottom up, stopping above slot i+1, so that slot is left free
				// for the displaced entry. The old last entry is overwritten and drops off the
				// table.
				for (int j = 4; j > i + 1; j--)
				    {
					entries[j] = new SaveHeader(entries[j - 1]);
				    }
				
				// When the new score lands in the last slot there is no slot below it, so the
				// displaced entry is simply dropped.
				if (i + 1 < 5)
				    {
					entries[i + 1] = new SaveHeader(oldEntry);
				    }
				
				break;
			    }
		    }
	    }
	
	String highscores = "";
	for (int i = 0; i < 5; i++)
	    {
		String nameField = entries[i].name;
		String scoreField = String.valueOf(entries[i].score);
		
		// Scores above 9999 are shown in thousands with a K. For example, 123456 becomes 123 and
		// is shown as "123K". This changes the score held in the local entry object.
		if (entries[i].score > 9999)
		    {
			entries[i].score /= 1000;
			scoreField = entries[i].score + "K";
		    }
		
		// Left-pads the score to six characters so the scores line up on the right. For example,
		// "350" becomes "   350".
		while (scoreField.length() < 6)
		    {
			scoreField = " " + scoreField;
		    }
		
		String line = nameField + (char)(0) + scoreField;
		
		highscores += line + "\n";
		
		// On screens taller than 146 pixels, a blank line follows each entry to spread the table
		// over the extra height.
		if (GameSystem.getScreenHeight() > 146)
		    {
			highscores += "\n";
		    }
	    }
	
	target.setText(highscores);
    }
    
    /**
     * screenManager is a field and is still null at this point, so the controller is always stored
     * before setOwner() uses it.
     */
    public GameMenuScreen(GameCore controller, int mode, int quitMode)
    {
	if (screenManager == null)
	    {
		screenManager = controller;
	    }
	
	this.mode = mode;
	this.quitMode = quitMode;
	setOwner(controller);
    }
    
    /**
     * Chooses the font by screen width and loads the title and background sprites. It then clears
     * the per-mode fields and builds the layout and starting state for the current mode. Last, it
     * sets the soft-key labels for that mode.
     */
    public void setOwner(GameCore controller)
    {
	Rect bounds;
	
	// If the license check fails, setOwner() returns at once and leaves every field unset; paint,
	// update and onKeyPressed would then find null frame and sprites in the modes that use them.
	if (GameScreen.isLicenseInvalid())
	    {
		return;
	    }
	
	// The 177-pixel width threshold is also used by the main menu to choose the box's vertical
	// position.
	if (GameSystem.getScreenWidth() < 177)
	    {
		font = GameSystem.getFont(1);
	    }
	else
	    {
		font = GameSystem.getFont(0);
	    }
	
	RecordStore.setEnabled(1, false);
	RecordStore.setEnabled(0, false);
	
	titleSprite = GameSystem.getImage(3);
	backgroundSprite = GameSystem.getImage(4);
	
	//initialise state
	frame = null;
	textPanel = null;
	startTime = 0;
	
	toggled = false;
	switch (mode)
	    {
	    case 0: // main menu
		{
		    bounds = null;
		    bounds = new Rect();
		    // The main menu box is 12 characters wide and one line plus 6 pixels tall. It is
		    // centred on narrow screens and placed at three quarters of the height otherwise, but
		    // never higher than 25 pixels below the title. For example, with a height of 208 and a
		    // box 16 tall, the top is 156 - 8 = 148.
		    bounds.width = font.getCharWidth() * 12;
		    bounds.height = font.getHeight() + 6;
		    if (GameSystem.getScreenWidth() < 177)
			{
			    bounds.y = GameSystem.getScreenHeight() / 2 - (bounds.height / 2);
			}
		    else
			{
			    bounds.y = GameSystem.getScreenHeight() * 3 / 4 - (bounds.height / 2);
			}
		    if (bounds.y < (titleSprite.getHeight() + 25))
			{
			    bounds.y = titleSprite.getHeight() + 25;
			}
		    bounds.x = GameSystem.getScreenWidth() / 2 - (bounds.width / 2);
		    
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		    
		    SaveData savePrefs = ((GameStateController)(screenManager)).savePrefs;
		    
		    // Item 0 (continue) is offered once any level has been entered, which sets
		    // savePrefs.unlockLevel to at least 1.
		    hasSave = savePrefs.unlockLevel > 0;
		    // Item 2 (hard mode) is reachable only once savePrefs.unlockLevel is above 1.
		    hasMoreOptions = savePrefs.unlockLevel > 1;
		    cursor = 0;
		    // Without a save, the continue item is skipped, so the cursor starts on new game.
		    if (!hasSave)
			{
			    cursor = 1;
			}
		    ((GameStateController)(screenManager)).levelMusic = -1;
		}
		break;
	    case 1: // help
	    case 2: // about
	    case 14: // numbers help
		{
		    bounds = null;
		    // Shrinks the full screen by the size of image 90 on each side. The width uses the
		    // already-shifted x, which gives equal margins when the screen bounds start at 0,0.
		    // For example, 176x208 with an 8x8 image gives 8,8,160,192.
		    bounds = new Rect(GameSystem.getScreenBounds());
		    bounds.x += GameSystem.getImage(90).getWidth();
		    bounds.y += GameSystem.getImage(90).getHeight();
		    bounds.width -= (bounds.x * 2);
		    bounds.height -= (bounds.y * 2);
		    
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		    textPanel = new ScrollableText(bounds, 0xFFFFFF, 0x000000, GameSystem.getFont(1));
		    
		    if (mode == 1)
			{
			    textPanel.setText(GameSystem.getString(241));
			}
		    else if (mode == 14)
			{
			    textPanel.setText(GameSystem.getString(238));
			}
		    else
			{
			    // The about text joins the application name, the version line and text 239, with a
			    // blank line before the text.
			    String aboutText = GameCanvas.appName + "\nVERSION " + GameCanvas.version + "\n\n" + GameSystem.getString(239);
			    
			    textPanel.setText(aboutText);
			}
		}
		break;
	    case 3: // options
		{
		    bounds = null;
		    bounds = new Rect();
		    bounds.width = font.getCharWidth() * 11;
		    // The options box is three lines tall plus 9 pixels, which leaves room for the sound
		    // and classic music rows.
		    bounds.height = (font.getHeight() * 3) + 9;
		    bounds.x = GameSystem.getScreenWidth() / 2 - (bounds.width / 2);
		    bounds.y = GameSystem.getScreenHeight() / 2 - (bounds.height / 2);
		    
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		}
		break;
	    case 4: // game over
		{
		    bounds = null;
		    bounds = new Rect();
		    bounds.width = font.getCharWidth() * 11;
		    // The game-over, overwrite, unlimited-items and quit boxes share this size of 11
		    // characters by 7 lines; quit uses 15 characters. paint places its rows relative to
		    // this box's vertical centre.
		    bounds.height = font.getHeight() * 7;
		    bounds.y = GameSystem.getScreenHeight() / 2 - (bounds.height / 2);
		    bounds.x = GameSystem.getScreenWidth() / 2 - (bounds.width / 2);
		    
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		    startTime = GameSystem.getTimerValue();
		    
		    selection = 1;
		    
		    ((GameStateController)(screenManager)).levelMusic = -1;
		    // Game over plays sound 204 once, marks levelMusic as -1, and starts with YES selected.
		    GameSystem.playSound(204, 1, false);
		}
		break;
	    case 5: // overwrite save confirmation
		{
		    // The heading and the score-table half are fixed when the prompt opens, from the
		    // difficulty of the saved game being overwritten.
		    hardMode = (((GameStateController)(screenManager)).saveGame.difficulty == 1);
		    
		    bounds = null;
		    bounds = new Rect();
		    bounds.width = font.getCharWidth() * 11;
		    bounds.height = font.getHeight() * 7;
		    
		    bounds.y = GameSystem.getScreenHeight() / 2 - (bounds.height / 2);
		    bounds.x = GameSystem.getScreenWidth() / 2 - (bounds.width / 2);
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		    
		    // The prompt opens on CONTINUE, which is selection 1.
		    selection = 1;
		}
		break;
	    case 6: // logos
		{
		    startTime = GameSystem.getTimerValue();
		}
		break;
	    case 7: // credits
		{
		    // The credits start with their top at the screen bottom, and update scrolls them up
		    // from there.
		    titleText = new ScrollableText(GameSystem.getString(242), GameSystem.getScreenWidth(), GameSystem.getFont(0));
		    textY = GameSystem.getScreenHeight();
		    
		    GameSystem.playSound(195, -1, false);
		    startTime = GameSystem.getTimerValue();
		}
		break;
	    case 8: // splash
		{
		    // The title starts below the screen, and the lower text starts 50 pixels below it. The
		    // lower text only moves once the title has stopped.
		    titleText = new ScrollableText(GameSystem.getString(243), GameSystem.getScreenWidth(), GameSystem.getFont(0));
		    subText = new ScrollableText(GameSystem.getString(238), GameSystem.getScreenWidth(), GameSystem.getFont(0));
		    textY = GameSystem.getScreenHeight();
		    subTextY = textY + 50;
		    
		    GameSystem.playSound(188, 1, false);
		}
		break;
	    case 9: // menu intro
		{
		    startTime = GameSystem.getTimerValue();
		    GameSystem.stopSound(false);
		    GameSystem.currentSoundId = -1;
		}
		break;
	    case 10: // unlimited items
		{
		    GameState save = ((GameStateController)(screenManager)).saveGame;
		    
		    bounds = null;
		    bounds = new Rect();
		    bounds.width = font.getCharWidth() * 11;
		    bounds.height = font.getHeight() * 7;
		    bounds.y = GameSystem.getScreenHeight() / 2 - (bounds.height / 2);
		    bounds.x = GameSystem.getScreenWidth() / 2 - (bounds.width / 2);
		    
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		    selection = 1;
		    // allUnlocked is set to true on entry to match the YES that is preselected.
		    // onKeyPressed keeps the flag in step with later changes.
		    save.allUnlocked = true;
		}
		break;
	    case 11: // new feature report
		{
		    titleText = new ScrollableText(null, GameSystem.getScreenWidth(), GameSystem.getFont(1));
		    startTime = GameSystem.getTimerValue();
		    SaveData savePrefs = ((GameStateController)(screenManager)).savePrefs;
		    
		    // Only unlock levels 2 and 3 set any text. Any other level leaves titleText built with
		    // null text.
		    if (savePrefs.unlockLevel == 2)
			{
			    //display the new bonus + feature message
			    String gift = GameSystem.getString(255);
			    
			    // On screens under 128 pixels tall, the first line break of text 255 is removed,
			    // joining its first two lines. For example, "A\nB\nC" becomes "AB\nC".
			    if (GameSystem.getScreenHeight() < 128)
				{
				    gift = gift.substring(0, gift.indexOf('\n')) + gift.substring(gift.indexOf('\n') + 1, gift.length());
				}
			    
			    titleText.setText(gift);
			}
		    else if (savePrefs.unlockLevel == 3)
			{
			    String gift = GameSystem.getString(256);
			    titleText.setText(gift);
			}
		    
		    GameSystem.stopSound(false);
		}
		break;
	    case 12: // high scores
		{
		    GameState save = (GameState)(screenManager.getProperty("SaveGame"));
		    save = new GameState();
		    
		    byte[] saveBytes = null;
		    // Reads record 0 into a fresh GameState. If the read or decode fails, the error is
		    // logged and the fresh state keeps its defaults.
		    try
			{
			    saveBytes = RecordStoreHelper.readRecord(0);
			    save.fromBytes(saveBytes);
			    saveBytes = null;
			}
		    catch (Exception e) { System.out.println("Could not load savegame in init highscores: " + e); }
		    
		    // The screen opens on the table matching the saved game's difficulty.
		    toggled = (save.difficulty == 1);
		    
		    bounds = null;
		    bounds = new Rect(GameSystem.getScreenBounds());
		    bounds.x += GameSystem.getImage(90).getWidth();
		    bounds.y += GameSystem.getImage(90).getHeight();
		    bounds.width -= (bounds.x * 2);
		    bounds.height -= (bounds.y * 2);
		    
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		    // Both tables are laid out 16 characters of font 1 wide but drawn with font 0.
		    titleText = new ScrollableText(null, 16 * GameSystem.getFont(1).getCharWidth(), GameSystem.getFont(0));
		    subText = new ScrollableText(null, 16 * GameSystem.getFont(1).getCharWidth(), GameSystem.getFont(0));
		    
		    // The hard table goes into titleText and the easy table into subText. paint chooses
		    // between them by toggled.
		    fillHighscores(true, titleText);
		    fillHighscores(false, subText);
		}
		break;
	    case 13: // initials input
		{
		    bounds = null;
		    bounds = new Rect();
		    // The box is 15 characters by 11 lines. The input field is 4 characters wide and 12
		    // pixels tall, sits six lines below the box top, and is centred across the box.
		    bounds.width = font.getCharWidth() * 15;
		    bounds.height = font.getHeight() * 11;
		    bounds.y = GameSystem.getScreenHeight() / 2 - (bounds.height / 2);
		    bounds.x = GameSystem.getScreenWidth() / 2 - (bounds.width / 2);
		    
		    Rect textBounds = null;
		    textBounds = new Rect(bounds);
		    
		    textBounds.height = 12;
		    
		    textBounds.y += (font.getHeight() * 6);
		    textBounds.width = font.getCharWidth() * 4;
		    textBounds.x = bounds.x + bounds.width / 2 - textBounds.width / 2;
		    
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		    initialsInput = new TextInputField(textBounds, 3, 1, 235);
		    cursor = 0;
		}
		break;
	    case 15: // quit confirmation
		{
		    bounds = null;
		    bounds = new Rect();
		    bounds.width = font.getCharWidth() * 15;
		    bounds.height = font.getHeight() * 7;
		    
		    bounds.y = GameSystem.getScreenHeight() / 2 - (bounds.height / 2);
		    bounds.x = GameSystem.getScreenWidth() / 2 - (bounds.width / 2);
		    
		    frame = new FramedPanel(bounds, 90, 91, 92, false, 0);
		    selection = 1;
		    
		    // The question depends on whether the prompt exits the application (quitMode 0) or
		    // returns to the menu.
		    titleText = new ScrollableText(quitMode == 0 ? "EXIT GAME?" : "QUIT TO MENU?", GameSystem.getScreenWidth(), font);
		}
		break;
	    default:
		break;
	    }
	
	// The modes 0, 6, 7 and 9 offer EXIT on the right soft key. Splash and the feature report
	// offer CONTINUE on the left and set softkeyRemap. Every other mode shows BACK.
	if ((mode == 0) || (mode == 6) ||
	    (mode == 7) || (mode == 9))
	    {
		GameSystem.setRightLabel("EXIT");
		GameSystem.setLeftLabel(null);
		GameCanvas.softkeyRemap = false;
	    }
	else if ((mode == 8) || (mode == 11))
	    {
		GameSystem.setRightLabel(null);
		GameSystem.setLeftLabel("CONTINUE");
		GameCanvas.softkeyRemap = true;
	    }
	else
	    {
		GameSystem.setRightLabel("BACK");
		GameSystem.setLeftLabel(null);
	    }
    }

    /**
     * Clears to black first, so modes that draw nothing, and the logos after 2000 ms, show a black
     * screen.
     */
    public void paint(Graphics graphics)
    {
	graphics.setColor(0x000000);
	graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
	
	switch (mode)
	    {
	    case 0:
		{
		    backgroundSprite.draw(graphics, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, 0, Graphics.HCENTER | Graphics.VCENTER);
		    titleSprite.draw(graphics, GameSystem.getScreenWidth() / 2, 0, 0, Graphics.HCENTER | Graphics.TOP);
		    
		    frame.paint(graphics);
		    
		    // Image 235 is drawn at the box's left and right edges, with argument 2 on the left
		    // and 3 on the right, at the height of the item text.
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x, frame.getBounds().y + (frame.getBounds().height / 2), 2, Graphics.HCENTER | Graphics.VCENTER);
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x +
				   frame.getBounds().width, frame.getBounds().y + (frame.getBounds().height / 2), 3, Graphics.HCENTER | Graphics.VCENTER);
		    
		    // The menu shows one item at a time: line cursor of text 237. The text must therefore
		    // have at least nine lines.
		    String[] options = GameSystem.getTextLines(237);
		    
		    font.drawString(graphics, options[cursor], frame.getBounds().x + (frame.getBounds().width / 2), frame.getBounds().y +
				    (frame.getBounds().height / 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		break;
	    case 1:
	    case 2:
	    case 14:
		frame.paint(graphics);
		textPanel.paint(graphics);
		break;
	    case 3:
		{
		    frame.paint(graphics);
		    int lineHeight = font.getHeight();
		    
		    // The SOUND label sits one line above the box top, and its value sits 6 pixels below
		    // the top.
		    font.drawString(graphics, "SOUND", frame.getBounds().x + (frame.getBounds().width / 2), frame.getBounds().y +
				    3 - lineHeight, Graphics.HCENTER | Graphics.TOP);
		    
		    // The edge markers go beside whichever row the cursor is on. Row 1 only has markers
		    // when the classic music row is shown.
		    if (cursor == 0)
			{
			    GameSystem.getImage(235).draw(graphics, frame.getBounds().x, frame.getBounds().y + 3, 2, Graphics.HCENTER | Graphics.VCENTER);
			    GameSystem.getImage(235).draw(graphics, frame.getBounds().x +
				       frame.getBounds().width, frame.getBounds().y + 3, 3, Graphics.HCENTER | Graphics.VCENTER);
			}
		    font.drawString(graphics, soundModes[GameSystem.getSoundSetting()], frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + 3 + 3, Graphics.HCENTER | Graphics.TOP);
		    
		    SaveData savePrefs = (SaveData)(screenManager.getProperty("SavePrefs"));
		    // The classic music row appears only above unlock level 1, which is the same test
		    // onKeyPressed uses before letting the cursor move to that row.
		    if (savePrefs.unlockLevel > 1)
			{
			    font.drawString(graphics, "CLASSIC MUSIC", frame.getBounds().x +
					    (frame.getBounds().width / 2), frame.getBounds().y + 6 + (lineHeight * 2), Graphics.HCENTER | Graphics.TOP);
			    // The classic music flag: 0 shows OFF, anything else shows ON.
			    font.drawString(graphics, (savePrefs.classicMusic == 0 ? "OFF" : "ON"), frame.getBounds().x +
					    (frame.getBounds().width / 2), frame.getBounds().y + 6 + (lineHeight * 3) + 3, Graphics.HCENTER | Graphics.TOP);
			    
			    if (cursor != 0)
				{
				    GameSystem.getImage(235).draw(graphics, frame.getBounds().x,
								   frame.getBounds().y + 6 + (lineHeight * 3) + (lineHeight / 2), 2, Graphics.HCENTER | Graphics.VCENTER);
				    GameSystem.getImage(235).draw(graphics, frame.getBounds().x +
					       frame.getBounds().width, frame.getBounds().y + 6 + (lineHeight * 3) + (lineHeight / 2), 3, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		break;
	    case 4:
		{
		    frame.paint(graphics);
		    font.drawString(graphics, "YOU DIED", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 3 - 2), Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, "TRY", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - 5, Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, "AGAIN?", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - 5 + font.getHeight() + 2, Graphics.HCENTER | Graphics.VCENTER);
		    
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x, frame.getBounds().y +
								   (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), 2, Graphics.HCENTER | Graphics.VCENTER);
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x +
			       frame.getBounds().width, frame.getBounds().y + (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), 3, Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, (selection == 1 ? "YES" : "NO"), frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		break;
	    case 5:
		{
		    frame.paint(graphics);
		    if (!hardMode)
			{
			    font.drawString(graphics, "NEW GAME", frame.getBounds().x +
					    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 3 - 2), Graphics.HCENTER | Graphics.VCENTER);
			}
		    else
			{
			    font.drawString(graphics, "HARD MODE", frame.getBounds().x +
					    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 3 - 2), Graphics.HCENTER | Graphics.VCENTER);
			}
		    
		    font.drawString(graphics, "OVERWRITE", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - 5, Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, "SAVE?", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - 5 + font.getHeight() + 2, Graphics.HCENTER | Graphics.VCENTER);
		    
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x, frame.getBounds().y +
								   (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), 2, Graphics.HCENTER | Graphics.VCENTER);
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x +
			       frame.getBounds().width, frame.getBounds().y + (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), 3, Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, (selection == 1 ? "CONTINUE" : "CANCEL"), frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		break;
	    case 6:
		{
		    // The logo timeline: white for the first 2000 ms and blank before 200 ms. Images 231,
		    // 232 and 233 follow for 200 ms each, then 234 until 2000 ms. update leaves this mode
		    // once more than 2000 ms have passed.
		    long elapsed = GameSystem.getTimerValue() - startTime;
		    
		    if (elapsed < 2000)
			{
			    graphics.setColor(0xFFFFFF);
			    graphics.fillRect(0, 0, GameSystem.getScreenWidth(), GameSystem.getScreenHeight());
			}
		    
		    if (elapsed < 200)
			{
			    break;
			}
		    
		    if (elapsed < 400)
			{
			    GameSystem.getImage(231).draw(graphics, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, 0, Graphics.HCENTER | Graphics.VCENTER);
			    break;
			}
		    else if (elapsed < 600)
			{
			    GameSystem.getImage(232).draw(graphics, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, 0, Graphics.HCENTER | Graphics.VCENTER);
			}
		    else if (elapsed < 800)
			{
			    GameSystem.getImage(233).draw(graphics, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, 0, Graphics.HCENTER | Graphics.VCENTER);
			}
		    else if (elapsed < 2000)
			{
			    GameSystem.getImage(234).draw(graphics, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, 0, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		break;
	    case 7:
		{
		    titleText.drawText(graphics, GameSystem.getScreenWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
		}
		break;
	    case 8:
		{
		    titleText.drawText(graphics, GameSystem.getScreenWidth() / 2, textY, Graphics.HCENTER | Graphics.TOP);
		    // Image 236 hangs a quarter of the screen height plus the title height below the
		    // title's top, so it scrolls with the title.
		    int nudgeY = GameSystem.getScreenHeight() / 4;
		    nudgeY += titleText.textHeight;
		    
		    GameSystem.getImage(236).draw(graphics, GameSystem.getScreenWidth() / 2, textY + nudgeY, 0, Graphics.HCENTER | Graphics.TOP);
		    
		    subText.drawText(graphics, GameSystem.getScreenWidth() / 2, subTextY, Graphics.HCENTER | Graphics.TOP);
		}
		break;
	    case 9:
		{
		    //draw background	
		    backgroundSprite.draw(graphics, GameSystem.getScreenWidth() / 2, GameSystem.getScreenHeight() / 2, 0, Graphics.HCENTER | Graphics.VCENTER);
		    long duration = 6000;
		    long time = GameSystem.getTimerValue();
		    long elapsed = time - startTime;
		    
		    // lowY lines the title's bottom up with the background's bottom, but is clamped so the
		    // title stays on screen. The title holds there for 3000 ms and then slides linearly to
		    // y 0 at 6000 ms. For example, with lowY 120 at 4500 ms, (3000 - 1500) * 120 / 3000
		    // gives 60.
		    int lowY = GameSystem.getScreenHeight() / 2 + backgroundSprite.getHeight() / 2 - titleSprite.getHeight();
		    int drawY;
		    if (lowY > GameSystem.getScreenHeight() - titleSprite.getHeight())
			{
			    lowY = GameSystem.getScreenHeight() - titleSprite.getHeight();
			}
		    
		    if (elapsed < duration / 2)
			{
			    drawY = 0 + lowY;
			    titleSprite.draw(graphics, GameSystem.getScreenWidth() / 2, drawY, 0, Graphics.HCENTER | Graphics.TOP);
			}
		    else
			{
			    // second half: the title slides up to the top
			    elapsed -= (duration / 2);
			    drawY = (int)(0 + ((duration / 2 - elapsed) * lowY / (duration / 2)));
			    titleSprite.draw(graphics, GameSystem.getScreenWidth() / 2, drawY, 0, Graphics.HCENTER | Graphics.TOP);
			}
		}
		break;
	    case 15:
		{
		    frame.paint(graphics);
		    
		    titleText.drawText(graphics, GameSystem.getScreenWidth() / 2, frame.getBounds().y +
				       frame.getBounds().height / 2 - 5, Graphics.HCENTER | Graphics.TOP);
		    
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x, frame.getBounds().y +
								   (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), 2, Graphics.HCENTER | Graphics.VCENTER);
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x +
			       frame.getBounds().width, frame.getBounds().y + (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), 3, Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, yesNoLabels[selection], frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) + (font.getHeight() * 3 - 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		break;
	    case 11:
		{
		    // Centres the feature text vertically, using its measured height.
		    titleText.drawText(graphics, GameSystem.getScreenWidth() / 2, (GameSystem.getScreenHeight() - titleText.textHeight) / 2, Graphics.HCENTER | Graphics.TOP);
		}
		break;
	    case 12:
		{
		    int lineHeight = GameSystem.getFont(1).getHeight();
		    
		    // Recomputes the same inset bounds that setOwner used for this mode, so the switch and
		    // the text line up with the frame.
		    Rect bounds = new Rect(GameSystem.getScreenBounds());
		    bounds.x += GameSystem.getImage(90).getWidth();
		    bounds.y += GameSystem.getImage(90).getHeight();
		    bounds.width -= (bounds.x * 2);
		    bounds.height -= (bounds.y * 2);
		    
		    frame.paint(graphics);
		    
		    // The yellow block covers the left half of "EASY  HARD" when the easy table is shown
		    // and the right half when the hard table is shown. It is six font-1 characters wide
		    // and begins at the top of the inset area.
		    Rect switchRect = new Rect();
		    switchRect.y = bounds.y;
		    switchRect.height = lineHeight + 4;
		    switchRect.width = GameSystem.getFont(1).getCharWidth() * 6;
		    if (toggled)
			{
			    switchRect.x = GameSystem.getScreenWidth() / 2;
			}
		    else
			{
			    switchRect.x = GameSystem.getScreenWidth() / 2 - switchRect.width;
			}
		    graphics.setColor(0xC8C800);
		    graphics.fillRect(switchRect.x, switchRect.y, switchRect.width, switchRect.height);
		    GameSystem.getFont(1).drawString(graphics, "EASY  HARD", GameSystem.getScreenWidth() / 2, switchRect.y + 2, Graphics.HCENTER | Graphics.TOP);
		    
		    if (toggled)
			{
			    // The table is drawn two lines below the switch, so the switch line and a gap sit
			    // above it.
			    titleText.drawText(graphics, GameSystem.getScreenWidth() / 2, bounds.y + (lineHeight * 2), Graphics.HCENTER | Graphics.TOP);
			}
		    else
			{
			    subText.drawText(graphics, GameSystem.getScreenWidth() / 2, bounds.y + (lineHeight * 2), Graphics.HCENTER | Graphics.TOP);
			}
		}
		break;
	    case 10:
		{
		    frame.paint(graphics);
		    font.drawString(graphics, "ENABLE", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 3 - 2), Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, "UNLIMITED", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 2 - 2), Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, "ITEMS?", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 1 - 2), Graphics.HCENTER | Graphics.VCENTER);
		    
		    // Subtracting (height * -2 - 2) puts the YES/NO row 2 lines plus 2 pixels below the
		    // box centre, under the three text lines.
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x, frame.getBounds().y +
								   (frame.getBounds().height / 2) - (font.getHeight() * -2 - 2), 2, Graphics.HCENTER | Graphics.VCENTER);
		    GameSystem.getImage(235).draw(graphics, frame.getBounds().x +
			       frame.getBounds().width, frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * -2 - 2), 3, Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, (selection == 1 ? "YES" : "NO"), frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * -2 - 2), Graphics.HCENTER | Graphics.VCENTER);
		}
		break;
	    case 13:
		{
		    frame.paint(graphics);
		    initialsInput.paint(graphics);
		    // The three label lines sit above the centre, so the input field can take the lower
		    // part of the box.
		    font.drawString(graphics, "INPUT", frame.getBounds().x + (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 5 - 2), Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, "YOUR", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 4 - 4), Graphics.HCENTER | Graphics.VCENTER);
		    
		    font.drawString(graphics, "INITIALS", frame.getBounds().x +
				    (frame.getBounds().width / 2), frame.getBounds().y + (frame.getBounds().height / 2) - (font.getHeight() * 3 - 6), Graphics.HCENTER | Graphics.VCENTER);
		}
		break;
	    default:
		break;
	    }
    }

    /**
     * Advances only the timed modes: logos, credits, splash, menu intro and the feature report.
     * These leave through changeState when their time or scroll ends. The main menu only renews
     * its timestamp, and every other mode does nothing here.
     */
    public void update()
    {
	switch (mode)
	    {
	    case 0:
		{	
		    if (GameSystem.getTimerValue() - startTime > 500)
			{
			    startTime = GameSystem.getTimerValue();
			}
		}
		break;
	    case 6:
		{	
		    long time = GameSystem.getTimerValue();
		    long elapsed = time - startTime;
		    
		    if (elapsed > 2000)
			{
			    //go to prologue
			    screenManager.changeState("gs_Prologue");
			}
		}
		break;
	    case 7:
		{
		    long delta = GameSystem.getTimerValue() - startTime;
		    
		    long scrollSpeed = 80;
		    
		    // keep the part of the elapsed time that did not make up a whole scroll step
		    startTime = GameSystem.getTimerValue() - ((delta * 100 / scrollSpeed) - (delta / scrollSpeed * 100)) * scrollSpeed / 100;
		    textY -= Math.max(1, (1 * delta) / scrollSpeed);
		    
		    // The state changes once the whole text has scrolled above the top of the screen.
		    if (textY + titleText.textHeight < 0)
			{
			    screenManager.changeState("gs_Splash");
			}
		}
		break;
	    case 8:
		{
		    int screenHeight = GameSystem.getScreenHeight();
		    
		    // The title rises one pixel per update until image 236 is centred vertically. For
		    // example, with a screen 208 tall, a title 40 tall and an image 100 tall, nudgeY is 52
		    // + 40 - 54 = 38, so the title stops at textY -38. After that, sound 203 plays once
		    // and the lower text scrolls instead.
		    int titleHeight = titleText.textHeight;
		    int nudgeY = screenHeight / 4;
		    nudgeY += titleHeight;
		    nudgeY -= (screenHeight - GameSystem.getImage(236).getHeight()) / 2;
		    
		    if (textY + nudgeY > 0)
			{
			    textY--;
			}
		    else
			{	
			    if (!toggled)
				{
				    GameSystem.playSound(203, 1, false);
				    toggled = true;
				}
			    subTextY--;
			}
		    
		    // Once the lower text is fully off the top, unlock levels 2 and 3 go to the feature
		    // report, and every other level returns to the splash state.
		    if (subTextY + subText.textHeight < 0)
			{
			    SaveData savePrefs = (SaveData)(screenManager.getProperty("SavePrefs"));
			    if ((savePrefs.unlockLevel == 2) || (savePrefs.unlockLevel == 3))
				{
				    screenManager.changeState("gs_Newfeature");
				}
			    else
				{
				    screenManager.changeState("gs_Splash");
				}
			}
		}
		break;
	    case 9:
		{
		    long time = GameSystem.getTimerValue();
		    long elapsed = time - startTime;
		    
		    // The intro sound starts once, after the first 500 ms. The state moves to the menu
		    // after 6000 ms, when the slide in paint has reached the top.
		    if ((elapsed > 500) && !toggled)
			{
			    GameSystem.playSound(193, 1, false);
			    toggled = true;
			}
		    
		    if (elapsed > 6000)
			{
			    screenManager.changeState("gs_Menu");
			}
		}
		break;
	    case 11:
		{
		    long time = GameSystem.getTimerValue();
		    long elapsed = time - startTime;
		    
		    if (elapsed > 12000)
			{
			    screenManager.changeState("gs_Splash");
			}
		}
		break;
	    default:
		break;
	    }
    }

    public void onHide() { }
    
    public void onShow() { }
    
    /**
     * Key 7 (the right soft key) is checked first for every mode except initials entry, where it
     * clears text instead. After that, each mode reads its own keys. The return value is true for
     * most handled keys, but several branches return false even after acting.
     */
    public boolean onKeyPressed(int key)
    {
	String restartTarget = "gs_Splash";
	
	SaveData savePrefs = (SaveData)(screenManager.getProperty("SavePrefs"));
	// right soft key
	if ((key == 7) && (mode != 13))
	    {
		// The right key exits the application in logos, credits and intro, and asks to quit from
		// the main menu. It skips ahead in splash, goes back to the pause menu from a pause-menu
		// quit prompt, and goes to splash from game over. Every other mode returns to the menu.
		if ((mode == 6) || (mode == 7) || (mode == 9))
		    {
			screenManager.shutdown();
		    }
		else if (mode == 0)
		    {
			screenManager.changeState("gs_QuitConfirm");
		    }
		else if (mode == 8)
		    {
			if ((savePrefs.unlockLevel == 2) || (savePrefs.unlockLevel == 3))
			    {
				screenManager.changeState("gs_Newfeature");
			    }
			else
			    {
				screenManager.changeState("gs_Splash");
			    }
		    }
		else if ((mode == 15) && (quitMode != 0))
		    {
			screenManager.changeState("ss_PauseMenu");
		    }
		else if (mode == 4)
		    {
			screenManager.changeState("gs_Splash");
		    }
		else
		    {
			screenManager.changeState("gs_Menu");
		    }
		return true;
	    }

	switch (mode)
	    {
	    case 0:
		{
		    // Keys 4 or 12 choose the current item. Keys 2 or 11 and 3 or 13 move the cursor back
		    // and forward.
		    if ((key == 4) || (key == 12))
			{
			    switch (cursor)
				{
				case 0: // continue the saved game
				    {	
					((GameStateController)(screenManager)).justEntered = true;
					// Continue loads record 0 into the shared saveGame. If the load fails, it is
					// only logged and the level is still entered with whatever saveGame holds.
					GameState save = ((GameStateController)(screenManager)).saveGame;
					try
					    {
						save.fromBytes(RecordStoreHelper.readRecord(0));
					    }
					catch (Exception e) { System.out.println("Error loading save data"); }
					
					GameSystem.stopSound(true);
					
					screenManager.changeState("level");
				    }
				    return true;
				case 1: // new game
				    {
					((GameStateController)(screenManager)).justEntered = true;
					((GameStateController)(screenManager)).difficulty = 0;
					
					// A new game with no save skips the overwrite prompt: the save is reset and
					// the game goes straight to name input.
					if (!hasSave)
					    {
						GameState save = ((GameStateController)(screenManager)).saveGame;
						save.reset();
						
						screenManager.changeState("gs_InputName");
						return true;
					    }
					screenManager.changeState("gs_NewGame");
				    }
				    return true;
				case 2: // hard mode
				    {
					((GameStateController)(screenManager)).justEntered = true;
					((GameStateController)(screenManager)).difficulty = 1;
					
					screenManager.changeState("gs_NewGame");
				    }
				    return true;
				case 3:
				    {
					screenManager.changeState("gs_Options");
				    }
				    return true;
				case 4:
				    {
					screenManager.changeState("gs_Help");
				    }
				    return true;
				case 5:
				    {
					screenManager.changeState("gs_About");
				    }
				    return true;
				case 6:
				    {
					screenManager.changeState("gs_Credits");
				    }
				    return true;
				case 7:
				    {
					screenManager.changeState("gs_Highscores");
				    }
				    return true;
				case 8:
				    {
					screenManager.changeState("gs_QuitConfirm");
				    }
				    return true;
				}
			}
		    else if ((key == 2) || (key == 11))
			{
			    // Moving back skips item 2 when hard mode is locked, and item 0 when there is no
			    // save, then wraps from below 0 to 8. Checking 2 before 0 matters: with both
			    // hidden, 3 goes to 1, and 1 goes to 8.
			    cursor--;
			    if (!hasMoreOptions && (cursor == 2))
				{
				    cursor--;
				}
			    if (!hasSave && (cursor == 0))
				{
				    cursor--;
				}
			    if (cursor < 0)
				{
				    cursor = 8;
				}

			    GameSystem.playSound(225, 1, true);
			}
		    else if ((key == 3) || (key == 13))
			{
			    // Moving forward skips 2, and 8 wraps to 0 before the no-save check. With no save,
			    // 8 goes to 9, then 0, then 1.
			    cursor++;
			    if (!hasMoreOptions && (cursor == 2))
				{
				    cursor++;
				}
			    if (cursor == 9)
				{
				    cursor = 0;
				}
			    if (!hasSave && (cursor == 0))
				{
				    cursor++;
				}
			    
			    GameSystem.playSound(225, 1, true);
			}
		}
		// Cursor moves and other keys return false. Only the item choices above return true.
		return false;
	    case 1:
		{
		    textPanel.scroll(key);
		}
		return false;
	    case 2:
		{
		    textPanel.scroll(key);
		}
		return false;
	    case 3:
		{
		    if (cursor == 0)
			{
			    if ((key == 2) || (key == 11))
				{
				    // The sound setting wraps over the three modes: back from 0 gives 2, and
				    // forward from 2 gives 0.
				    GameSystem.setSoundSetting((GameSystem.getSoundSetting() == 0 ? soundModes.length - 1 : (GameSystem.getSoundSetting() - 1)));
				}
			    else if ((key == 3) || (key == 13))
				{
				    GameSystem.setSoundSetting((GameSystem.getSoundSetting() + 1) % soundModes.length);
				}
			    
			    if ((key == 2) || (key == 3) || (key == 11) ||
				(key == 13))
				{
				    //save sound preference
				    boolean oldSound = ((Boolean)(screenManager.getProperty("dushEngineSuxx0rz"))).booleanValue();
				    
				    SaveData prefs = (SaveData)(screenManager.getProperty("SavePrefs"));
				    // The sound setting is saved in prefs and written to record 1 at once; a
				    // failed write is only logged.
				    prefs.soundSetting = GameSystem.getSoundSetting();
				    
				    try
					{
					    RecordStoreHelper.writeRecord(1, prefs.toBytes());
					}
				    catch (Exception e) { System.out.println("Error saving preferences"); }
				    
				    // When the property is true, setting 1 (MUSIC) starts sound 193 and any other
				    // setting stops sound.
				    if (oldSound == true)
					{
					    if (GameSystem.getSoundSetting() != 1)
						{
						    //turn the sound off
						    GameSystem.stopSound(false);
						}
					    if (GameSystem.getSoundSetting() == 1)
						{
						    GameSystem.playSound(193, 1, false);
						}
					}
				    else
					{
					    if (GameSystem.getSoundSetting() != 1)
						{
						    //turn the sound off
						    GameSystem.stopSound(false);
						}
					    else if (GameSystem.getSoundSetting() == 1)
						{
						    // The level index selects from a 31-entry table, so it must be between
						    // 0 and 30. An entry of -1 plays nothing but is still stored as
						    // levelMusic. For example, level 8 gives 189, or 205 from the classic
						    // table.
						    int currentLevel = ((GameScreen)(screenManager)).getLevelIndex();
						    
						    // background music per level
						    if (prefs.classicMusic == 0)
							{
							    int[] backgroundMusic = new int[] {
								-1, 186, 186, 186, 186, 186, 186, 186, 189, 200, 200, 200, 189, 191,
								191, 191, 189, 197, 197, 197, 197, 197, 197, 199, 188, 188, -1, 190, 190, 190,
								190
							};
							    if (backgroundMusic[currentLevel] != -1)
								{
								    GameSystem.playSound(backgroundMusic[currentLevel], -1, false);
								}
							    ((GameScreen)(screenManager)).game.levelMusic = backgroundMusic[currentLevel];
							}
						    else
							{
							    int[] backgroundMusicMono = new int[] {
								-1, 208, 208, 208, 208, 208, 208, 208, 205, 209, 209, 209, 205, 211,
								211, 211, 205, 212, 212, 212, 212, 212, 212, 205, 213, 213, -1, 210, 210, 210,
								210
							};
							    if (backgroundMusicMono[currentLevel] != -1)
								{
								    GameSystem.playSound(backgroundMusicMono[currentLevel], -1, false);
								}
							    ((GameScreen)(screenManager)).game.levelMusic = backgroundMusicMono[currentLevel];
							}
						}
					}
				    
				    // Only the four arrow keys return here. Keys 0, 1, 9 and 15 go on to the row
				    // switch below.
				    return true;
				}
			}
		    else
			{
			    if ((key == 2) || (key == 3) || (key == 11) ||
				(key == 13))
				{
				    //toggle the classic music
				    boolean oldSound = ((Boolean)(screenManager.getProperty("dushEngineSuxx0rz"))).booleanValue();
				    
				    SaveData prefs = (SaveData)(screenManager.getProperty("SavePrefs"));
				    
				    // Flips the classic music flag stored in prefs and writes it to record 1
				    // right away.
				    if (prefs.classicMusic == 0)
					{
					    prefs.classicMusic = 1;
					}
				    else
					{
					    prefs.classicMusic = 0;
					}
				    
				    try
					{
					    RecordStoreHelper.writeRecord(1, prefs.toBytes());
					}
				    catch (Exception e) { System.out.println("Error saving prefs: " + e); }
				    
				    // After a toggle, the level music restarts only when the sound setting is 1
				    // and the property is false.
				    if ((GameSystem.getSoundSetting() == 1) && !oldSound)
					{
					    int currentLevel = ((GameScreen)(screenManager)).getLevelIndex();
					    
					    // background music per level
					    if (prefs.classicMusic == 0)
						{
						    int[] backgroundMusic = new int[] {
							-1, 186, 186, 186, 186, 186, 186, 186, 189, 200, 200, 200, 189, 191,
							191, 191, 189, 197, 197, 197, 197, 197, 197, 199, 188, 188, -1, 190, 190, 190,
							190
						};
						    if (backgroundMusic[currentLevel] != -1)
							{
							    GameSystem.playSound(backgroundMusic[currentLevel], -1, false);
							}
						    ((GameScreen)(screenManager)).game.levelMusic = backgroundMusic[currentLevel];
						}
					    else
						{
						    int[] backgroundMusicMono = new int[] {
							-1, 208, 208, 208, 208, 208, 208, 208, 205, 209, 209, 209, 205, 211,
							211, 211, 205, 212, 212, 212, 212, 212, 212, 205, 213, 213, -1, 210, 210, 210,
							210
						};
						    if (backgroundMusicMono[currentLevel] != -1)
							{
							    GameSystem.playSound(backgroundMusicMono[currentLevel], -1, false);
							}
						    ((GameScreen)(screenManager)).game.levelMusic = backgroundMusicMono[currentLevel];
						}
					}
				}
			}
		    // Keys 0, 1, 9 and 15 swap between the two rows, but only when the classic music row
		    // is shown.
		    if (((key == 0) || (key == 1) || (key == 9) ||
			 (key == 15)) && (savePrefs.unlockLevel > 1))
			{
			    if (cursor == 0)
				{
				    cursor = 1;
				}
			    else
				{
				    cursor = 0;
				}
			}
		}
		return false;
	    case 5:
		{
		    // Any of the four arrow keys flips between CANCEL (0) and CONTINUE (1) and plays the
		    // move sound.
		    if ((key == 2) || (key == 3) ||
			(key == 11) || (key == 13))
			{
			    selection = (byte)(selection == 0 ? 1 : 0);
			    GameSystem.playSound(225, 1, true);
			    return true;
			}
		    else if ((key == 4) || (key == 12))
			{
			    if (selection == 0)
				{
				    screenManager.changeState("gs_Menu");
				    return true;
				}
			    else
				{
				    GameState save = ((GameStateController)(screenManager)).saveGame;
				    SaveData prefs = (SaveData)(screenManager.getProperty("SavePrefs"));
				    int base = 0;
				    if (hardMode)
					{
					    base = 5;
					}
				    
				    // Before the reset, the old run's score goes into its half of the table at the
				    // first slot with a strictly lower score, and lower entries shift down. A tie
				    // goes below the old score: [500,400,300,200,100] with 300 gives
				    // 500,400,300,300,200.
				    for (int i = base; i < base + 5; i++)
					{
					    if (save.progress.score > prefs.entries[i].score)
						{
						    for (int j = base + 5 - 1; j > i; j--)
							{
							    prefs.entries[j].score = prefs.entries[j - 1].score;
							    prefs.entries[j].name = prefs.entries[j - 1].name;
							}
						    
						    prefs.entries[i].score = save.progress.score;
						    prefs.entries[i].name = save.playerName;
						    
						    break;
						}
					}
				    // reset
				    save.reset();
				    // The fresh save takes the difficulty chosen in the main menu, and is written
				    // to record 0 before the next state. A failed write is only logged.
				    save.difficulty = ((GameStateController)(screenManager)).difficulty;
				    save.playerName = "A  ";
				    
				    try
					{
					    RecordStoreHelper.writeRecord(0, save.toBytes());
					}
				    catch (Exception e)
					{ System.out.println("Error storing save data: " + e); }
				    
				    // name input
				    if (prefs.unlockLevel > 2)
					{
					    // Above unlock level 2, the unlimited-items prompt comes first. Its
					    // confirm key then leads on to name input.
					    screenManager.changeState("gs_Unlockitems");
					}
				    else
					{
					    screenManager.changeState("gs_InputName");
					}
				    return true;
				}
			}
		}
		return false;
	    case 15:
		{
		    // The selection wraps over the two labels, where 0 is NO and 1 is YES.
		    if ((key == 2) || (key == 11))
			{
			    selection--;
			    if (selection < 0)
				{
				    selection = (byte)(yesNoLabels.length - 1);
				}
			}
		    else if ((key == 3) || (key == 13))
			{
			    selection = (byte)((selection + 1) % yesNoLabels.length);
			}
		    else if ((key == 4) || (key == 12))
			{
			    // NO goes back to where the prompt came from. YES either shuts down or leaves the
			    // level for the splash state.
			    if (selection == 0)
				{
				    if (quitMode == 0)
					{
					    screenManager.changeState("gs_Menu");
					}
				    else
					{
					    screenManager.changeState("ss_PauseMenu");
					}
				    return true;
				    
				}
			    else if (selection == 1)
				{
				    if (quitMode == 0)
					{
					    screenManager.shutdown();
					}
				    else
					{
					    screenManager.changeState("gs_Splash");
					}
				    
				    return true;
				}
			    return false;
			}
		    else
			{
			    return false;
			}
		    
		    // Only reached after one of the moves above, which then falls through to return true.
		    GameSystem.playSound(225, 1, true);
		}
		break;
	    case 9:
		{	
		    if ((key == 4) || (key == 12))
			{
			    screenManager.changeState("gs_Menu");
			}
		}
		break;
	    case 11:
		{	
		    // Key 5 also leaves the feature report, as it does in splash.
		    if ((key == 4) || (key == 12) || (key == 5))
			{
			    screenManager.changeState(restartTarget);
			}
		}
		break;
	    case 7:
		{	
		    if (key == 4 || key == 12)
			{
			    screenManager.changeState(restartTarget);
			}
		}
		break;
	    case 8:
		{	
		    if (key == 4 || key == 12 || key == 5)
			{
			    if ((savePrefs.unlockLevel == 2) || (savePrefs.unlockLevel == 3))
				{
				    screenManager.changeState("gs_Newfeature");
				}
			    else
				{
				    screenManager.changeState(restartTarget);
				}
			}
		}
		break;
	    case 4:
		{	
		    if ((key == 2) || (key == 3) ||
			(key == 11) || (key == 13))
			{
			    selection = (byte)(selection == 0 ? 1 : 0);
			    return true;
			}
		    else if ((key == 4) || (key == 12))
			{
			    if (selection == 0)
				{
				    screenManager.changeState("gs_Splash");
				    return true;
				}
			    else
				{
				    // YES restarts the level through the "level" state, and the method then
				    // returns false.
				    GameState save = ((GameStateController)(screenManager)).saveGame;
				    
				    // Retrying refills hp and mp before the level restarts.
				    save.progress.hp = save.progress.maxHp;
				    save.progress.mp = save.progress.maxMp;
				    
				    //restart level
				    screenManager.changeState("level");
				}
			}
		}
		return false;
	    case 12:
		{	
		    // Any arrow key swaps between the easy and hard tables.
		    if ((key == 2) || (key == 3) || (key == 13) ||
			(key == 11))
			{
			    toggled = !toggled;
			}
		}
		break;
	    case 10:
		{
		    if ((key == 2) || (key == 3) ||
			(key == 11) || (key == 13))
			{
			    selection = (byte)(selection == 0 ? 1 : 0);
			    
			    // The choice is written straight into the shared save as it changes, so confirming
			    // needs no further step.
			    GameState save = (GameState)(screenManager.getProperty("SaveGame"));
			    // The save's allUnlocked flag follows the YES/NO choice of the unlimited items prompt.
			    save.allUnlocked = (selection == 1);
			    
			    GameSystem.playSound(225, 1, true);
			    return true;
			}
		    else if ((key == 4) || (key == 12))
			{
			    screenManager.changeState("gs_InputName");
			    return true;
			}
		}
		break;
	    case 13:
		{
		    if ((key == 4) || (key == 12))
			{
			    // The entered text becomes the player name, and the level starts with sound
			    // stopped.
			    String playerName = initialsInput.getText();
			    
			    GameState save = (GameState)(screenManager.getProperty("SaveGame"));
			    save.playerName = playerName;
			    GameSystem.stopSound(false);
			    screenManager.changeState("level");
			    
			    return true;
			}
		    else if ((key == 7) && (initialsInput.getText().length() < 2))
			{
			    screenManager.changeState("gs_Menu");
			    break;
			}
		    
		    boolean componentReturn = initialsInput.handleKey(key);
		    // The right label says BACK when fewer than two characters are left and CLEAR
		    // otherwise. This matches the length test above.
		    if (initialsInput.getText().length() < 2)
			{
			    GameSystem.setRightLabel("BACK");
			}
		    else
			{
			    GameSystem.setRightLabel("CLEAR");
			}
		    
		    return componentReturn;
		}
	    case 14:
		{
		    textPanel.scroll(key);
		}
		return false;

	    default:
		break;
	    }
	return true;
    }
    
    /**
     * Key releases are never handled by any mode.
     */
    public boolean onKeyReleased(int code)
    {
	return false;
    }
    
    public void onDestroy()
    {
	// Only the splash screen stops its sound when the screen is destroyed. Sounds started by other
	// modes keep playing.
	if (mode == 8)
	    {
		GameSystem.stopSound(true);
	    }
    }
}
