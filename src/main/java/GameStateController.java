import javax.microedition.lcdui.Graphics;

/**
 * Switches between the game's screens. The current screen is destroyed before
 * the next one is built, so that only one screen is memory intensive at once.
 */
public final class GameStateController implements GameCore, Screen {

    public GameState saveGame;
    public SaveData savePrefs;
    public boolean justEntered;
    public Player2 avatar;
    ///the music track of the current level
    public int levelMusic;
    public boolean active;
    public byte difficulty;
    protected int savedSoundId = -1;
    protected boolean savedSoundWasEffect = false;
    protected int savedSoundLoops = -1;
    GameCore owner;
    private volatile boolean transitioning = false;
    Screen state = null;

    /// <summary>
    /// Initializes a new instance of the <see cref="GameStateController"/> class.
    /// </summary>
    public GameStateController() {

        // Load save data
        savePrefs = new SaveData();
        // The save objects are filled with fixed defaults here; nothing is read from storage.
        saveGame = new GameState();

        savePrefs.soundSetting = 1;
        savePrefs.unlockLevel = 0;

        // fill every entry with the default name.
        for (int i = 0; i < 10; i++) {
            // All 10 entries are set, so savePrefs.entries must hold at least 10 elements.
            savePrefs.entries[i].name = "KDE";
            savePrefs.entries[i].score = 0;
        }

        justEntered = false;
        levelMusic = -1;

        active = true;
        difficulty = 0;
    }

    /// <summary>
    /// Draws the current screen, or clears to black when there is none.
    /// </summary>
    /// <param name="graphics">the current graphics object to draw to</param>
    public final void paint(Graphics graphics) {
        if (state != null) {
            state.paint(graphics);
        } else {
            final int screenWidth = GameSystem.getScreenWidth();
            final int screenHeight = GameSystem.getScreenHeight();
            graphics.setColor(0x000000); // Black
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /// <summary>
    /// Called when a key is pressed on a keyboard.
    /// </summary>
    /// <param name="commandId">The key that was pressed.</param>
    public final boolean onKeyPressed(int commandId) {
        if (state != null) {
            state.onKeyPressed(commandId);
            return true;
        }
        return true;
    }

    /// <summary>
    /// Called when a key is released from a keyboard.
    /// </summary>
    /// <param name="commandId">The key that was released from being pressed.</param>
    public final boolean onKeyReleased(int commandId) {
        if (state != null) {
            state.onKeyReleased(commandId);
            return true;
        }
        return true;
    }

    /// <summary>
    /// Called periodically in order to update the screen.
    /// </summary>
    public final void update() {
        if (state != null) {
            state.update();
        }
    }

    /// <summary>
    /// Called when the game is hidden: remembers the playing sound, stops it
    /// and passes the call on to the current screen.
    /// </summary>
    public final void onHide() {
        // The sound id and loop count are kept only when the sound is music, not an effect.
        savedSoundWasEffect = GameSystem.isSoundEffect();

        if (!savedSoundWasEffect) {
            savedSoundId = GameSystem.getCurrentSoundId();
            savedSoundLoops = GameSystem.getSoundLoops();
        }
        GameSystem.stopSound(true);

        if (state != null) {
            state.onHide();
        } else if (transitioning) {
            // wait for the screen that is being built
            while (transitioning) {
                try {
                    Thread.sleep(50);
                } catch (Exception exc) {
                }
            }
            state.onHide();

        }
    }

    /// <summary>
    /// Called when the game is shown again: restarts the remembered sound
    /// and passes the call on to the current screen.
    /// </summary>
    public final void onShow() {
        // The sound is restarted only when it was music with the stored loop count -1.
        if (!savedSoundWasEffect && savedSoundLoops == -1) {
            GameSystem.playSound(savedSoundId, savedSoundLoops, savedSoundWasEffect);
        }

        if (state != null) {
            state.onShow();
        }
    }

    /// <summary>
    /// Function called when a screen is initialized.
    /// </summary>
    /// <param name="owner">screen that owns this object. (GameCanvas)</param>
    public final void setOwner(GameCore owner) {
        this.owner = owner;
        state = new SaveScreen(this);

    }

    ///<summary>
    /// Initialize and switch to a new Screen
    ///</summary>
    ///<param name="scId">the screen to switch to.</param>
    ///
    public final void changeState(String scId) {
        // The old screen is destroyed before the new one is built, so two screens are never held
        // in memory at once.
        if (state != null) {
            // The running loop must not reach the screen once its onDestroy has begun.
            Screen old = state;
            state = null;
            old.onDestroy();
        }

        try {
            // Screen ids are compared with ==, so callers must pass these exact string literals.
            if (scId == "level") {
                GameCanvas.labelsVisible = false;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();

                GameSystem.collectGarbage();
                boolean loaded = false;
                int attempts = 0;
                // Loading the level is tried up to 3 times, with extra garbage collection between
                // attempts; after the third failure the game shuts down.
                while (!loaded && attempts < 3) {
                    try {
                        attempts++;
                        transitioning = true;
                        state = new GameScreen(this, saveGame.level,
                                saveGame.spawnDoor);
                        transitioning = false;
                        loaded = true;
                    } catch (Throwable throwable) {
                        if (attempts == 3) {
                            transitioning = false;
                            shutdown();
                        } else {
                            for (int i = 0; i < 3; i++) {
                                GameSystem.collectGarbage();
                            }
                        }
                    }
                }
            } else if (scId == "gs_Intro") {
                state = new GameMenuScreen(this, 6, 0);
            } else if (scId == "gs_NewGame") {
                state = new GameMenuScreen(this,
                        5, 0);
            } else if (scId == "gs_Unlockitems") {
                state = new GameMenuScreen(this, 10, 0);
            } else if (scId == "gs_InputName") {
                state = new GameMenuScreen(this, 13, 0);
            } else if (scId == "gs_Menu") {
                state = new GameMenuScreen(this, 0,
                        0);
            } else if (scId == "gs_Help") {
                state = new GameMenuScreen(this, 1,
                        0);
            } else if (scId == "gs_About") {
                state = new GameMenuScreen(this, 2,
                        0);
            } else if (scId == "gs_Credits") {
                state = new GameMenuScreen(this,
                        14, 0);
            } else if (scId == "gs_Options") {
                active = true;
                state = new GameMenuScreen(this,
                        3, 0);
            } else if (scId == "gs_Death") {
                state = new GameMenuScreen(this, 4,
                        0);
            } else if (scId == "gs_Prologue") {
                state = new GameMenuScreen(this, 7,
                        0);
            } else if (scId == "gs_Epilogue") {
                state = new GameMenuScreen(this, 8,
                        0);
            } else if (scId == "gs_Newfeature") {
                state = new GameMenuScreen(this,
                        11, 0);
            } else if (scId == "gs_Splash") {
                state = new GameMenuScreen(this, 9,
                        0);
            } else if (scId == "gs_Highscores") {
                state = new GameMenuScreen(this, 12,
                        0);
            } else if (scId == "gs_QuitConfirm") {
                state = new GameMenuScreen(this, 15,
                        0);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            shutdown();
        }
    }

    /// <summary>
    /// Destroys the current screen and shuts down the owner.
    /// </summary>
    public final void shutdown() {
        GameSystem.resumeTimer(1);

        if (state != null) {
            Screen old = state;
            state = null;
            old.onDestroy();
        }
        owner.shutdown();
    }

    /// <summary>
    /// Allows the parent to expose properties.
    /// </summary>
    /// <param name="key">name of the property</param>
    /// <returns>the value exposed by the property</returns>
    public final Object getProperty(String key) {
        // Keys are compared by reference, as in changeState; any key that does not match returns
        // null.
        if (key == "SaveGame") {
            return saveGame;
        } else if (key == "SavePrefs") {
            return savePrefs;
        } else if (key == "playerStats") {
            return saveGame.progress;
        } else if (key == "AVATAR") {
            return avatar;
        } else if (key == "dushEngineSuxx0rz") {
            return new Boolean(active);
        }

        return null;
    }

    public final void onDestroy() {
    }
}
