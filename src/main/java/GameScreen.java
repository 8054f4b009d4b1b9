/*
 * Runs a side-scrolling level on a Canvas: initLevel builds a Stage and Player2 from the shared
 * save, update advances one frame of collisions, boss, doors, pickups and camera, and draw paints
 * map, entities and HUD. While overlayScreen is set, a menu or scripted scene takes over drawing,
 * updating and keys until resumeFromOverlay or changeState hands control back.
 * startLevelTransition starts a fade and records the target, and update applies it to the save
 * once the fade ends. The MIDlet constructor decrypts an embedded blob into number strings and a
 * splash image, shows it for a fixed frame count, then calls the MIDlet. Static checks hash those
 * strings against seed fields offset by runTicks.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One object plays two roles. The level role is reached through the constructor taking a
 * GameStateController, and Player2, Enemy and Projectile get this object as their
 * GameCore/Combatant callback. The splash role is reached through the MIDlet constructor and the
 * Runnable loop.
 */
public final class GameScreen extends Canvas implements GameCore, Runnable, Screen, Combatant {
    /**
     * Controller that owns saveGame, savePrefs, levelMusic and justEntered. update and changeState
     * hand state changes to it. setOwner or the level constructor must set it before initLevel
     * runs.
     */
    public GameStateController game;
	/**
	 * Current map with its tiles, portals, breakables, pickups, enemies and projectiles. onDestroy
	 * sets it to null, and paint only calls draw while it is non-null.
	 */
	public Stage level;
	/**
	 * Camera point in map pixels, x at index 0 and y at index 1. update eases or snaps it toward
	 * cameraTarget and then passes it to level.centerOn.
	 */
	int[] scrollPos = new int[2];
	/**
	 * Centre of the player's bounds, recomputed each frame in update. It is the point scrollPos
	 * moves toward.
	 */
	int[] cameraTarget = new int[2];
	/**
	 * Set in initLevel when Runtime.totalMemory() is under 600000 bytes. The HUD then skips image
	 * 87 and uses tighter positions, and the score line is dropped while SILENCED occupies its
	 * row.
	 */
	protected boolean lowMemory;
	/**
	 * Runs a 1500 ms countdown at level start and a 1500 ms drain on a transition. update does
	 * nothing while it is unfinished, and onKeyPressed ignores gameplay keys during that time.
	 */
	protected TimedBarAnimation fadeEffect;
	/**
	 * Set by startLevelTransition. Once fadeEffect finishes, update writes pendingLevel and
	 * pendingTrigger into the save and asks for the "level" state. Until then, draw blacks out the
	 * viewport after the drain ends.
	 */
	protected boolean fadingOut;
	protected ParticleSystem particles;
	protected Player2 player;
	protected int levelIndex;
	/**
	 * Timer-1 reading when the boss or enemy name banner (slot 1) was shown, or -1 when hidden.
	 * update hides it after 3000 ms.
	 */
	protected long messageTime;
	protected String messageText;
    /**
     * Holds the banner's fill colour, not a position: showMessage stores its colour argument here
     * and drawBanner passes it to g.setColor. The same holds for subtitleX and notifyX.
     */
    protected int messageX;
	/**
	 * Show time of the slot-0 banner drawn below the score, or -1. update hides it after 5000 ms.
	 */
	protected long subtitleTime;
	protected String subtitleText;
	protected int subtitleX;
	/**
	 * Show time of the pickup banner (slot 2, bottom-left), or -1. showMessage hides this banner
	 * or the slot-1 banner when the two would not fit side by side.
	 */
	protected long notifyTime;
	protected String notifyText;
	protected int notifyX;
	/**
	 * Entry id for the next level. update copies it into saveGame.spawnDoor, and initLevel then
	 * matches it against portal params to place the player.
	 */
	protected int pendingTrigger;
	/**
	 * Level number, counted from 1, that update stores into saveGame.level when the exit fade
	 * completes.
	 */
	protected int pendingLevel;
	/**
	 * -1 until the player touches the boss spawn area, then 1. While it is not -1, the slot-1
	 * banner is hidden and doors do not fire.
	 */
	protected int bossEncounter;
	/**
	 * When true, onKeyPressed skips all player input. initLevel clears it.
	 */
	protected boolean fadeInactive;
	/**
	 * Set when key 0 is pressed and cleared at the end of every update. A door that needs the up
	 * key can therefore fire only in the update that follows the press.
	 */
	protected boolean upPressed;
	/**
	 * Timer-1 reading at the moment the player died, or 0 while alive. update starts the death
	 * scene 3000 ms later.
	 */
	protected long deathTime;
	/**
	 * Same object as game.saveGame, cached in initLevel. update, applyPickup and the scenes read
	 * and write it.
	 */
	protected GameState saveGame;
	/**
	 * True while the level constructor runs. onHide sleeps in 50 ms steps for as long as it is
	 * true.
	 */
	protected boolean paused;
	/**
	 * When true, onKeyPressed sends keys to gameplay even though overlayScreen is set.
	 */
	protected boolean inTransition;
	// per drop table: pairs of (item id, chance in percent), -1 marks unused slots
	byte[][] levelSpawnTable = {
			{ 37, 75, 38, 10, 1, 10, 26, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ 37, 50, 38, 15, 3, 10, 23, 25, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ 37, 40, 38, 10, 26, 25, 23, 15, 3, 10, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ 27, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ 38, 50, 38, 24, 0, 15, 7, 5, 10, 5, 35, 1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 38, 20, 37, 50, 4, 10, 5, 10, 11, 5, 8, 5, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 38, 20, 37, 64, 6, 10, 10, 5, 36, 1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 3, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 1, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 65, 38, 10, 31, 10, 7, 5, 24, 10, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 60, 38, 25, 31, 10, 8, 5, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 45, 38, 10, 31, 15, 23, 15, 24, 15, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 22, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 30, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 65, 38, 10, 12, 10, 16, 5, 25, 10, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 60, 38, 25, 12, 10, 15, 5, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 40, 38, 10, 28, 15, 12, 15, 12, 15, 16, 5, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 14, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 50, 38, 10, 1, 10, 17, 5, 13, 10, 29, 15, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 30, 38, 10, 25, 10, 12, 20, 19, 20, 20, 10, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 50, 38, 30, 22, 10, 18, 10, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 18, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 29, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 40, 38, 30, 14, 30, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 57, 38, 30, 8, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 37, 70, 38, 30, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 22, 50, 37, 30, 38, 20, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 },
			{ 33, 100, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,	-1, -1, -1, -1, -1 }
	};

	/**
	 * Menu or scene that currently replaces gameplay. When it is non-null, draw and update
	 * delegate to it, and so do key presses unless inTransition is set.
	 */
	private Screen overlayScreen;
    /**
     * Boss built from level.bossSpawn in initLevel. It stays null when the level has no spawn or
     * the save records that boss type as defeated.
     */
    public Enemy bossController;
    /**
     * Scripted scene built by startSceneAnimation. It is kept separately so that a pause menu
     * opened over it can be closed and the scene restored in resumeFromOverlay.
     */
    private Game sceneOverlay;
    /**
     * loadStrings fills the 20 entries with the decimal text of big-endian ints from the decrypted
     * blob. paint then runs one entry per frame through decodeString, and onKeyReleased,
     * isTrialExpired and isLicenseInvalid hash entries 14, 3 and 11.
     */
    private static String[] strings = new String[20];
    /**
     * 0x207 = 519 bytes in the layout decryptBlob expects. loadStrings replaces it with the
     * decrypted plaintext and then sets it to null.
     */
    private static byte[] encryptedBlob = new byte[0x207];
    /**
     * Index of the next strings entry that paint transforms. It stops advancing at 20.
     */
    private int decodeProgress = 0;
    /**
     * Target frame length in milliseconds for run. It is also the amount each counted frame adds
     * to runTicks.
     */
    private int frameInterval;
    /**
     * run stops once runTicks reaches this value. With 2048 and 64 ms frames, that is 2048 / 64 =
     * 32 frames shown.
     */
    private long runLimit;
    /**
     * Static running total of frame time, counted only while the canvas is shown. The three check
     * methods subtract it, so their results change as the loop advances.
     */
    private static long runTicks;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Version byte that decryptBlob requires at blob[0].
     */
    private byte rcKeyIndex = 2;
    /**
     * RC4 permutation of the values 0..255, stored as signed bytes. initCipherKey builds it and
     * rc4Crypt keeps mixing it.
     */
    private final byte[] rc4State = new byte[256];
    /**
     * RC4 i and j indices, saved between rc4Crypt calls so that one key stream continues across
     * calls.
     */
    private int rc4Pos;
    private int rc4Sum;
    /**
     * SHA-1 chaining words H0..H4. resetSha1 loads them and sha1Block adds each block's result
     * into them.
     */
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * Number of message bits already compressed. sha1Block adds 512 per block, and sha1Finish adds
     * the buffered bytes times 8 to get the encoded length.
     */
    private long sha1Count;
    /**
     * Number of bytes waiting in sha1Buffer, from 0 to 63.
     */
    private int sha1Used;
    private byte[] sha1Buffer;
    /**
     * Message schedule of 80 words, reused for every block.
     */
    private int[] sha1Words;
    /**
     * Starts at 0 and goes to 1 when run's loop ends. paint shows the splash while it is below 1,
     * and getUptime returns 0 until then.
     */
    private static int timeEnabled = 0;
    /**
     * Twelve ASCII bytes that paint draws as text in the splash's top-left corner.
     */
    private static byte[] domainBytes = new byte[12];
    /**
     * Constants for the static checks: onKeyReleased reads seedO, isTrialExpired reads seedD and
     * isLicenseInvalid reads seedL. Each is compared with a string hash minus runTicks.
     */
    private static int seedA = -118880052;
    private static long seedB = 1249314696;
    private static int seedC = 456141970;
    private static long seedD = -1597112596;
    private static int seedE = -2053446855;
    private static long seedF = -1249893607;
    private static int seedG = -500986963;
    private static long seedH = -1480140048;
    private static int seedI = 1402502940;
    private static long seedJ = 408513641;
    private static int seedK = -1938690742;
    private static long seedL = -1671684058;
    private static int seedM = -270746416;
    private static long seedN = 163930757;
    private static int seedO = -380046988;
    private static long seedP = -1620181059;
    private static int seedQ = -1634563036;
    private static long seedR = 163930757;
    private static int seedS = -1249893607;
    private static long seedT = 2041371898;

    static {
        // Fills the blob with the version byte, seven salt bytes, an RC4-encrypted body and a
        // trailing 20-byte SHA-1 check, in the layout decryptBlob parses.
        encryptedBlob[0] = 2;
        encryptedBlob[1] = 54;
        encryptedBlob[2] = 29;
        encryptedBlob[3] = 37;
        encryptedBlob[4] = 121;
        encryptedBlob[5] = 120;
        encryptedBlob[6] = 44;
        encryptedBlob[7] = -53;
        encryptedBlob[8] = -35;
        encryptedBlob[9] = -8;
        encryptedBlob[10] = 60;
        encryptedBlob[11] = -118;
        encryptedBlob[12] = -40;
        encryptedBlob[13] = 72;
        encryptedBlob[14] = 25;
        encryptedBlob[15] = 60;
        encryptedBlob[16] = -95;
        encryptedBlob[17] = 104;
        encryptedBlob[18] = -91;
        encryptedBlob[19] = 79;
        encryptedBlob[20] = 37;
        encryptedBlob[21] = -127;
        encryptedBlob[22] = -78;
        encryptedBlob[23] = 42;
        encryptedBlob[24] = 44;
        encryptedBlob[25] = -65;
        encryptedBlob[26] = 91;
        encryptedBlob[27] = 100;
        encryptedBlob[28] = -41;
        encryptedBlob[29] = 47;
        encryptedBlob[30] = -43;
        encryptedBlob[31] = 26;
        encryptedBlob[32] = -110;
        encryptedBlob[33] = 86;
        encryptedBlob[34] = -126;
        encryptedBlob[35] = -42;
        encryptedBlob[36] = -36;
        encryptedBlob[37] = -96;
        encryptedBlob[38] = -89;
        encryptedBlob[39] = 125;
        encryptedBlob[40] = 60;
        encryptedBlob[41] = -46;
        encryptedBlob[42] = 43;
        encryptedBlob[43] = -41;
        encryptedBlob[44] = 73;
        encryptedBlob[45] = 82;
        encryptedBlob[46] = 117;
        encryptedBlob[47] = 90;
        encryptedBlob[48] = 116;
        encryptedBlob[49] = 114;
        encryptedBlob[50] = -78;
        encryptedBlob[51] = 75;
        encryptedBlob[52] = -75;
        encryptedBlob[53] = -91;
        encryptedBlob[54] = -105;
        encryptedBlob[55] = 120;
        encryptedBlob[56] = 40;
        encryptedBlob[57] = 95;
        encryptedBlob[58] = 66;
        encryptedBlob[59] = -57;
        encryptedBlob[60] = 118;
        encryptedBlob[61] = -3;
        encryptedBlob[62] = 118;
        encryptedBlob[63] = 73;
        encryptedBlob[64] = 82;
        encryptedBlob[65] = 41;
        encryptedBlob[66] = 27;
        encryptedBlob[67] = 35;
        encryptedBlob[68] = -86;
        encryptedBlob[69] = 45;
        encryptedBlob[70] = 102;
        encryptedBlob[71] = 3;
        encryptedBlob[72] = 23;
        encryptedBlob[73] = 72;
        encryptedBlob[74] = -62;
        encryptedBlob[75] = 20;
        encryptedBlob[76] = -65;
        encryptedBlob[77] = -82;
        encryptedBlob[78] = -57;
        encryptedBlob[79] = -21;
        encryptedBlob[80] = 21;
        encryptedBlob[81] = 99;
        encryptedBlob[82] = -93;
        encryptedBlob[83] = -62;
        encryptedBlob[84] = 107;
        encryptedBlob[85] = -109;
        encryptedBlob[86] = 73;
        encryptedBlob[87] = -17;
        encryptedBlob[88] = 72;
        encryptedBlob[89] = 101;
        encryptedBlob[90] = 71;
        encryptedBlob[91] = -14;
        encryptedBlob[92] = 106;
        encryptedBlob[93] = -110;
        encryptedBlob[94] = -27;
        encryptedBlob[95] = 90;
        encryptedBlob[96] = 33;
        encryptedBlob[97] = -91;
        encryptedBlob[98] = -3;
        encryptedBlob[99] = -74;
        encryptedBlob[100] = -120;
        encryptedBlob[101] = -69;
        encryptedBlob[102] = -10;
        encryptedBlob[103] = 1;
        encryptedBlob[104] = 41;
        encryptedBlob[105] = 11;
        encryptedBlob[106] = 23;
        encryptedBlob[107] = 28;
        encryptedBlob[108] = 75;
        encryptedBlob[109] = 13;
        encryptedBlob[110] = 13;
        encryptedBlob[111] = 98;
        encryptedBlob[112] = -72;
        encryptedBlob[113] = 122;
        encryptedBlob[114] = -22;
        encryptedBlob[115] = 113;
        encryptedBlob[116] = 38;
        encryptedBlob[117] = -49;
        encryptedBlob[118] = 101;
        encryptedBlob[119] = 77;
        encryptedBlob[120] = 59;
        encryptedBlob[121] = -41;
        encryptedBlob[122] = 69;
        encryptedBlob[123] = -125;
        encryptedBlob[124] = -3;
        encryptedBlob[125] = -112;
        encryptedBlob[126] = -36;
        encryptedBlob[127] = -94;
        encryptedBlob[128] = -65;
        encryptedBlob[129] = -84;
        encryptedBlob[130] = 77;
        encryptedBlob[131] = -22;
        encryptedBlob[132] = -32;
        encryptedBlob[133] = -18;
        encryptedBlob[134] = -40;
        encryptedBlob[135] = 76;
        encryptedBlob[136] = -48;
        encryptedBlob[137] = 90;
        encryptedBlob[138] = -40;
        encryptedBlob[139] = 105;
        encryptedBlob[140] = -48;
        encryptedBlob[141] = 58;
        encryptedBlob[142] = 13;
        encryptedBlob[143] = 24;
        encryptedBlob[144] = 56;
        encryptedBlob[145] = 1;
        encryptedBlob[146] = -91;
        encryptedBlob[147] = 70;
        encryptedBlob[148] = 20;
        encryptedBlob[149] = -103;
        encryptedBlob[150] = 29;
        encryptedBlob[151] = 21;
        encryptedBlob[152] = -117;
        encryptedBlob[153] = 3;
        encryptedBlob[154] = -51;
        encryptedBlob[155] = -76;
        encryptedBlob[156] = -118;
        encryptedBlob[157] = 104;
        encryptedBlob[158] = 92;
        encryptedBlob[159] = 0;
        encryptedBlob[160] = 84;
        encryptedBlob[161] = -85;
        encryptedBlob[162] = 49;
        encryptedBlob[163] = 3;
        encryptedBlob[164] = -49;
        encryptedBlob[165] = 22;
        encryptedBlob[166] = 88;
        encryptedBlob[167] = -70;
        encryptedBlob[168] = 104;
        encryptedBlob[169] = -103;
        encryptedBlob[170] = 105;
        encryptedBlob[171] = 19;
        encryptedBlob[172] = 95;
        encryptedBlob[173] = 119;
        encryptedBlob[174] = 48;
        encryptedBlob[175] = 91;
        encryptedBlob[176] = 54;
        encryptedBlob[177] = 9;
        encryptedBlob[178] = -29;
        encryptedBlob[179] = -19;
        encryptedBlob[180] = 11;
        encryptedBlob[181] = 70;
        encryptedBlob[182] = 29;
        encryptedBlob[183] = 62;
        encryptedBlob[184] = 17;
        encryptedBlob[185] = -14;
        encryptedBlob[186] = 53;
        encryptedBlob[187] = 23;
        encryptedBlob[188] = -103;
        encryptedBlob[189] = 22;
        encryptedBlob[190] = 59;
        encryptedBlob[191] = -92;
        encryptedBlob[192] = -38;
        encryptedBlob[193] = 42;
        encryptedBlob[194] = 70;
        encryptedBlob[195] = 120;
        encryptedBlob[196] = -24;
        encryptedBlob[197] = 71;
        encryptedBlob[198] = 12;
        encryptedBlob[199] = -5;
        encryptedBlob[200] = 70;
        encryptedBlob[201] = 3;
        encryptedBlob[202] = -63;
        encryptedBlob[203] = 47;
        encryptedBlob[204] = 19;
        encryptedBlob[205] = -123;
        encryptedBlob[206] = -115;
        encryptedBlob[207] = 5;
        encryptedBlob[208] = 29;
        encryptedBlob[209] = -88;
        encryptedBlob[210] = -64;
        encryptedBlob[211] = -109;
        encryptedBlob[212] = 24;
        encryptedBlob[213] = -120;
        encryptedBlob[214] = -75;
        encryptedBlob[215] = 110;
        encryptedBlob[216] = 56;
        encryptedBlob[217] = 1;
        encryptedBlob[218] = -72;
        encryptedBlob[219] = -68;
        encryptedBlob[220] = 35;
        encryptedBlob[221] = -103;
        encryptedBlob[222] = -46;
        encryptedBlob[223] = -58;
        encryptedBlob[224] = -1;
        encryptedBlob[225] = 91;
        encryptedBlob[226] = 30;
        encryptedBlob[227] = -12;
        encryptedBlob[228] = 47;
        encryptedBlob[229] = 23;
        encryptedBlob[230] = 117;
        encryptedBlob[231] = -88;
        encryptedBlob[232] = 61;
        encryptedBlob[233] = 121;
        encryptedBlob[234] = 42;
        encryptedBlob[235] = 57;
        encryptedBlob[236] = 32;
        encryptedBlob[237] = 51;
        encryptedBlob[238] = -48;
        encryptedBlob[239] = 58;
        encryptedBlob[240] = 63;
        encryptedBlob[241] = -110;
        encryptedBlob[242] = -113;
        encryptedBlob[243] = 20;
        encryptedBlob[244] = -20;
        encryptedBlob[245] = -85;
        encryptedBlob[246] = -19;
        encryptedBlob[247] = -88;
        encryptedBlob[248] = -50;
        encryptedBlob[249] = 106;
        encryptedBlob[250] = 14;
        encryptedBlob[251] = -57;
        encryptedBlob[252] = -41;
        encryptedBlob[253] = -75;
        encryptedBlob[254] = -26;
        encryptedBlob[255] = 76;
        encryptedBlob[256] = 84;
        encryptedBlob[257] = 84;
        encryptedBlob[258] = -18;
        encryptedBlob[259] = 111;
        encryptedBlob[260] = -65;
        encryptedBlob[261] = 79;
        encryptedBlob[262] = 68;
        encryptedBlob[263] = -80;
        encryptedBlob[264] = 36;
        encryptedBlob[265] = 59;
        encryptedBlob[266] = 23;
        encryptedBlob[267] = -101;
        encryptedBlob[268] = 87;
        encryptedBlob[269] = -91;
        encryptedBlob[270] = -30;
        encryptedBlob[271] = 117;
        encryptedBlob[272] = 29;
        encryptedBlob[273] = -108;
        encryptedBlob[274] = 90;
        encryptedBlob[275] = 0;
        encryptedBlob[276] = -29;
        encryptedBlob[277] = -109;
        encryptedBlob[278] = 86;
        encryptedBlob[279] = 103;
        encryptedBlob[280] = -67;
        encryptedBlob[281] = -106;
        encryptedBlob[282] = 111;
        encryptedBlob[283] = -112;
        encryptedBlob[284] = 80;
        encryptedBlob[285] = 52;
        encryptedBlob[286] = -66;
        encryptedBlob[287] = 115;
        encryptedBlob[288] = 89;
        encryptedBlob[289] = -59;
        encryptedBlob[290] = 51;
        encryptedBlob[291] = 12;
        encryptedBlob[292] = 103;
        encryptedBlob[293] = -37;
        encryptedBlob[294] = -102;
        encryptedBlob[295] = 43;
        encryptedBlob[296] = -14;
        encryptedBlob[297] = 2;
        encryptedBlob[298] = -85;
        encryptedBlob[299] = -18;
        encryptedBlob[300] = -66;
        encryptedBlob[301] = 92;
        encryptedBlob[302] = 105;
        encryptedBlob[303] = -66;
        encryptedBlob[304] = 124;
        encryptedBlob[305] = -10;
        encryptedBlob[306] = 126;
        encryptedBlob[307] = -84;
        encryptedBlob[308] = -128;
        encryptedBlob[309] = -8;
        encryptedBlob[310] = -104;
        encryptedBlob[311] = 31;
        encryptedBlob[312] = 110;
        encryptedBlob[313] = -77;
        encryptedBlob[314] = 123;
        encryptedBlob[315] = 95;
        encryptedBlob[316] = -108;
        encryptedBlob[317] = 1;
        encryptedBlob[318] = 70;
        encryptedBlob[319] = -127;
        encryptedBlob[320] = 42;
        encryptedBlob[321] = -84;
        encryptedBlob[322] = 34;
        encryptedBlob[323] = -62;
        encryptedBlob[324] = -1;
        encryptedBlob[325] = 26;
        encryptedBlob[326] = -69;
        encryptedBlob[327] = -91;
        encryptedBlob[328] = -88;
        encryptedBlob[329] = 32;
        encryptedBlob[330] = -16;
        encryptedBlob[331] = 51;
        encryptedBlob[332] = 111;
        encryptedBlob[333] = -121;
        encryptedBlob[334] = 64;
        encryptedBlob[335] = -118;
        encryptedBlob[336] = 73;
        encryptedBlob[337] = 60;
        encryptedBlob[338] = -9;
        encryptedBlob[339] = -52;
        encryptedBlob[340] = -4;
        encryptedBlob[341] = -28;
        encryptedBlob[342] = -77;
        encryptedBlob[343] = 48;
        encryptedBlob[344] = 50;
        encryptedBlob[345] = -114;
        encryptedBlob[346] = 69;
        encryptedBlob[347] = -109;
        encryptedBlob[348] = 16;
        encryptedBlob[349] = -110;
        encryptedBlob[350] = 45;
        encryptedBlob[351] = -102;
        encryptedBlob[352] = 106;
        encryptedBlob[353] = 59;
        encryptedBlob[354] = -19;
        encryptedBlob[355] = 57;
        encryptedBlob[356] = 69;
        encryptedBlob[357] = -15;
        encryptedBlob[358] = -58;
        encryptedBlob[359] = -47;
        encryptedBlob[360] = 20;
        encryptedBlob[361] = 76;
        encryptedBlob[362] = -92;
        encryptedBlob[363] = -2;
        encryptedBlob[364] = -77;
        encryptedBlob[365] = -46;
        encryptedBlob[366] = 93;
        encryptedBlob[367] = -63;
        encryptedBlob[368] = -38;
        encryptedBlob[369] = 110;
        encryptedBlob[370] = 125;
        encryptedBlob[371] = 107;
        encryptedBlob[372] = 7;
        encryptedBlob[373] = 81;
        encryptedBlob[374] = -78;
        encryptedBlob[375] = 38;
        encryptedBlob[376] = 29;
        encryptedBlob[377] = 42;
        encryptedBlob[378] = 68;
        encryptedBlob[379] = 64;
        encryptedBlob[380] = -45;
        encryptedBlob[381] = 13;
        encryptedBlob[382] = 70;
        encryptedBlob[383] = -38;
        encryptedBlob[384] = 7;
        encryptedBlob[385] = 23;
        encryptedBlob[386] = 7;
        encryptedBlob[387] = -124;
        encryptedBlob[388] = 80;
        encryptedBlob[389] = -99;
        encryptedBlob[390] = -45;
        encryptedBlob[391] = -15;
        encryptedBlob[392] = 123;
        encryptedBlob[393] = -37;
        encryptedBlob[394] = -65;
        encryptedBlob[395] = 39;
        encryptedBlob[396] = -63;
        encryptedBlob[397] = -78;
        encryptedBlob[398] = -57;
        encryptedBlob[399] = -20;
        encryptedBlob[400] = 63;
        encryptedBlob[401] = 2;
        encryptedBlob[402] = -58;
        encryptedBlob[403] = 62;
        encryptedBlob[404] = 90;
        encryptedBlob[405] = 127;
        encryptedBlob[406] = -48;
        encryptedBlob[407] = -2;
        encryptedBlob[408] = 16;
        encryptedBlob[409] = 74;
        encryptedBlob[410] = 89;
        encryptedBlob[411] = -88;
        encryptedBlob[412] = -91;
        encryptedBlob[413] = 12;
        encryptedBlob[414] = -38;
        encryptedBlob[415] = 109;
        encryptedBlob[416] = 3;
        encryptedBlob[417] = -98;
        encryptedBlob[418] = -110;
        encryptedBlob[419] = -56;
        encryptedBlob[420] = 126;
        encryptedBlob[421] = -81;
        encryptedBlob[422] = 12;
        encryptedBlob[423] = 74;
        encryptedBlob[424] = -86;
        encryptedBlob[425] = -31;
        encryptedBlob[426] = 71;
        encryptedBlob[427] = -84;
        encryptedBlob[428] = 112;
        encryptedBlob[429] = 26;
        encryptedBlob[430] = 70;
        encryptedBlob[431] = -115;
        encryptedBlob[432] = -125;
        encryptedBlob[433] = 17;
        encryptedBlob[434] = 89;
        encryptedBlob[435] = -44;
        encryptedBlob[436] = 52;
        encryptedBlob[437] = -19;
        encryptedBlob[438] = -30;
        encryptedBlob[439] = 86;
        encryptedBlob[440] = 2;
        encryptedBlob[441] = 19;
        encryptedBlob[442] = 17;
        encryptedBlob[443] = 19;
        encryptedBlob[444] = 36;
        encryptedBlob[445] = -6;
        encryptedBlob[446] = -83;
        encryptedBlob[447] = 21;
        encryptedBlob[448] = 16;
        encryptedBlob[449] = 60;
        encryptedBlob[450] = 86;
        encryptedBlob[451] = -12;
        encryptedBlob[452] = -7;
        encryptedBlob[453] = -7;
        encryptedBlob[454] = 37;
        encryptedBlob[455] = -13;
        encryptedBlob[456] = -11;
        encryptedBlob[457] = -120;
        encryptedBlob[458] = 97;
        encryptedBlob[459] = 101;
        encryptedBlob[460] = 102;
        encryptedBlob[461] = -30;
        encryptedBlob[462] = 14;
        encryptedBlob[463] = -6;
        encryptedBlob[464] = 124;
        encryptedBlob[465] = -110;
        encryptedBlob[466] = -113;
        encryptedBlob[467] = -30;
        encryptedBlob[468] = -58;
        encryptedBlob[469] = -16;
        encryptedBlob[470] = -125;
        encryptedBlob[471] = -33;
        encryptedBlob[472] = 16;
        encryptedBlob[473] = 45;
        encryptedBlob[474] = 15;
        encryptedBlob[475] = -112;
        encryptedBlob[476] = 110;
        encryptedBlob[477] = -7;
        encryptedBlob[478] = 86;
        encryptedBlob[479] = 31;
        encryptedBlob[480] = 79;
        encryptedBlob[481] = -86;
        encryptedBlob[482] = -29;
        encryptedBlob[483] = -88;
        encryptedBlob[484] = 101;
        encryptedBlob[485] = 80;
        encryptedBlob[486] = 113;
        encryptedBlob[487] = -104;
        encryptedBlob[488] = 84;
        encryptedBlob[489] = -51;
        encryptedBlob[490] = -108;
        encryptedBlob[491] = 53;
        encryptedBlob[492] = -25;
        encryptedBlob[493] = -66;
        encryptedBlob[494] = -6;
        encryptedBlob[495] = -39;
        encryptedBlob[496] = -114;
        encryptedBlob[497] = 83;
        encryptedBlob[498] = -77;
        encryptedBlob[499] = 97;
        encryptedBlob[500] = -30;
        encryptedBlob[501] = 96;
        encryptedBlob[502] = -64;
        encryptedBlob[503] = 66;
        encryptedBlob[504] = 10;
        encryptedBlob[505] = -105;
        encryptedBlob[506] = -47;
        encryptedBlob[507] = -121;
        encryptedBlob[508] = 110;
        encryptedBlob[509] = 104;
        encryptedBlob[510] = -82;
        encryptedBlob[511] = -77;
        encryptedBlob[512] = -116;
        encryptedBlob[513] = -57;
        encryptedBlob[514] = 27;
        encryptedBlob[515] = 117;
        encryptedBlob[516] = -50;
        encryptedBlob[517] = -57;
        encryptedBlob[518] = -75;

        // Fills the splash text bytes; paint turns them into a String with the platform default
        // encoding.
        domainBytes[0] = 115;
        domainBytes[1] = 105;
        domainBytes[2] = 116;
        domainBytes[3] = 101;
        domainBytes[4] = 46;
        domainBytes[5] = 101;
        domainBytes[6] = 120;
        domainBytes[7] = 97;
        domainBytes[8] = 109;
        domainBytes[9] = 112;
        domainBytes[10] = 108;
        domainBytes[11] = 101;
    }

    /**
     * Casts without checking, so a GameCore of another type fails here with ClassCastException.
     */
    public final void setOwner(GameCore g) {
		game = (GameStateController) g;
	}

	/**
	 * Resets all per-level state, builds the player and map, places the player at the saved entry
	 * door and writes the save and prefs records. It then sets up the boss, copies the inventory,
	 * picks the music, applies edge facing and starts the fade-in. It must run before draw or
	 * update, because both use level, player and fadeEffect.
	 */
	private void initLevel(int levelIndex, int stage) {
		// The caller counts levels from 1, and the field stores them from 0. For example, level 5
		// becomes index 4, which uses images 105, 106 and 107.
		levelIndex--;
		pendingTrigger = -1;
		pendingLevel = -1;
		bossEncounter = -1;
		deathTime = 0L;
		bossController = null;
		fadingOut = false;
		// A reading of -1 creates the timer, and any other reading resumes and resets timer 1.
		// Every elapsed-time value stored later, such as messageTime, deathTime or lastHitTime, is
		// a reading of this timer.
		if (GameSystem.getTimerElapsed(1) == 0L)
			GameSystem.createTimer();
		// Each level owns three consecutive image ids starting at 93. The first one's height sizes
		// the Stage, and all three go to loadLevel.
		int i = levelIndex * 3;
		if (GameSystem.getTimerElapsed(1) == -1L) {
			GameSystem.createTimer();
		} else {
			GameSystem.resumeTimer(1);
			GameSystem.resetTimer(1);
		}
		player = new Player2(36, 35, this);
		game.avatar = player;
		int height = GameSystem.getImage(93 + i).getHeight();
		level = new Stage(GameSystem.getScreenBounds(), height, this);
		level.loadLevel(93 + i, 94 + i, 95 + i);
		// A spawnDoor of -1 keeps the position the player was constructed with. Otherwise the
		// first portal whose param matches gets the player, and the camera centres on it at once
		// so the first frame does not ease in from elsewhere.
		if (game.saveGame.spawnDoor != -1)
			for (Enumeration enumeration = level.portals.elements(); enumeration
					.hasMoreElements();) {
				AnimatedIcon icon = (AnimatedIcon) enumeration.nextElement();
				if (icon.getParam() == game.saveGame.spawnDoor) {
					player.setPosition(icon.bounds.x, icon.bounds.y);
					scrollPos[0] = player.bounds.x + player.bounds.width / 2;
					scrollPos[1] = player.bounds.y + player.bounds.height / 2;
					cameraTarget[0] = scrollPos[0];
					cameraTarget[1] = scrollPos[1];
					level.centerOn(scrollPos[0], scrollPos[1]);
					break;
				}
			}

		this.levelIndex = levelIndex;
		fadeInactive = false;
		upPressed = false;
		// All three banner slots start hidden (time -1) with empty text.
		messageTime = -1L;
		messageText = "";
		messageX = 0;
		subtitleTime = -1L;
		subtitleText = "";
		subtitleX = 0;
		notifyTime = -1L;
		notifyText = "";
		notifyX = 0;
        saveGame = game.saveGame;
		boolean flag = false;
		// Record 0 holds the serialized GameState and record 1 holds the prefs. Errors are printed
		// and the level still loads; a false return from writeRecord is reported below.
		try {
			flag = RecordStoreHelper.writeRecord(0, saveGame.toBytes());
		} catch (Exception exception) {
			System.out.println((new StringBuffer())
					.append("Error serializing saved game in gs_SideScrolling.initLevel: ")
					.append(exception).toString());
		}
    	SaveData data;
		// stage is never stored as 0; entering any level raises it to at least 1.
		if ((data = game.savePrefs).unlockLevel == 0)
			data.unlockLevel = 1;
		try {
			RecordStoreHelper.writeRecord(1, data.toBytes());
		} catch (Exception exception1) {
            System.out.println((new StringBuffer())
					.append("Error serializing saved prefs in gs_SideScrolling.initLevel: ")
					.append(exception1).toString());
		}
		if (!flag)
			System.out.println("Error: SavedGame was not written to RMS");
		// The boss Enemy is created before the defeat check because its type comes from the Enemy
		// itself. If that type is already beaten, both the spawn and the controller are cleared so
		// update skips all boss logic. Otherwise its name appears in the slot-1 banner in
		// 0xc80000, and a type outside 0..4 shows an empty banner.
		if (level.bossSpawn != null) {
            bossController = new Enemy(level.bossSpawn.getParam(),
					player, level, this, level.bossSpawn.bounds);
			int j = bossController.getType();
			if (saveGame.bossDefeated[j]) {
				level.bossSpawn = null;
				bossController = null;
			} else {
				String s = "";
				switch (bossController.getType()) {
				case 0:
					s = "DRACULA";
					break;
				case 1:
					s = "ORDER KNIGHT";
					break;
				case 2:
					s = "TWIN BATS";
					break;
				case 3:
					s = "KRAUSE";
					break;
				case 4:
					s = "MEDUSA";
					break;
				default:
					break;
				}
				showMessage(s, 0xc80000, 0);
			}
		}
		// With allUnlocked set, the save itself is changed: alchemy entries 1..9, subweapons 1..8
		// and all 21 item counts are set to 999, the cap applyPickup respects.
		if (saveGame.allUnlocked) {
			for (int k = 1; k < 10; k++)
				saveGame.alchemyUnlocked[k] = true;

			for (int l = 0; l < 21; l++)
				saveGame.itemCounts[l] = 999;

			for (int i1 = 1; i1 < 9; i1++)
				saveGame.subWeaponOwned[i1] = true;

		}
		// The player keeps its own copy of the 21 counts during play, and onDestroy copies them
		// back into the save.
		for (int j1 = 0; j1 < 21; j1++)
            player.itemCounts[j1] = saveGame.itemCounts[j1];

        // The saved weaponType is applied through setWeaponType and is also stored directly as
        // weaponLevel.
        player.setWeaponType(saveGame.weaponType);
		player.weaponLevel = saveGame.weaponType;
        player.subWeaponIndex = saveGame.subWeaponIndex;
        player.itemSlot = saveGame.itemSlot;
        player.selectedItem = saveGame.selectedItem;
        // player.enabled is the facing flag (saved as facingRight). The edge checks below set it
        // to true near the left edge and to false near the right edge.
        player.enabled = saveGame.facingRight;
		particles = new ParticleSystem();
		// Two 31-entry tables are indexed by the 0-based level: one for classicMusic == 0 and one
		// for any other value. A new track starts only when it differs from game.levelMusic and is
		// not -1. Rooms sharing a track, such as indexes 1 to 7 with 186, therefore keep the music
		// playing across doors.
		if (GameSystem.getSoundSetting() != 0) {
			int k1 = game.levelMusic;
			if ((data = game.savePrefs).classicMusic == 0) {
                int[] midiTracks = { -1, 186, 186, 186, 186, 186, 186, 186,
						189, 200, 200, 200, 189, 191, 191, 191, 189, 197, 197,
						197, 197, 197, 197, 199, 188, 188, -1, 190, 190,
                        190, 190 };
                if (midiTracks[levelIndex] != k1
                        && midiTracks[levelIndex] != -1) {
                    GameSystem.playSound(midiTracks[levelIndex], -1, false);
					game.levelMusic = midiTracks[levelIndex];
				}
			} else {
                int[] sfxTracks = { -1, 208, 208, 208, 208, 208, 208, 208,
						205, 209, 209, 209, 205, 211, 211, 211, 205, 212, 212,
						212, 212, 212, 212, 205, 213, 213, -1, 210, 210, 210,
                        210 };
                if (sfxTracks[levelIndex] != k1
                        && sfxTracks[levelIndex] != -1) {
                    GameSystem.playSound(sfxTracks[levelIndex], -1, false);
					game.levelMusic = sfxTracks[levelIndex];
				}
			}
		}
		lowMemory = false;
		if (Runtime.getRuntime().totalMemory() < 600000L)
			lowMemory = true;
		// Blocks the door the player arrived through until update sees the player off every door
		// and not in an airborne attack.
		game.justEntered = true;
        // Probes 8 pixels below the player's bounds with level.isBlockedBy(..., 24) so the player
        // starts grounded.
        Rect rect = new Rect(player.bounds);
		rect.y += 8;
        if (level.isBlockedBy(rect, (byte) 24))
			player.onGround = true;
		// Within three tiles of either map edge the player faces inward. With 16-pixel tiles, x <
		// 48 faces right and x > 16 × (width − 3) faces left.
		if (player.bounds.x < level.getTileSize() * 3)
			player.enabled = true;
		if (player.bounds.x > level.getTileSize()
				* (level.getMapWidth() - 3))
			player.enabled = false;
		// In level 26 after boss 0 is beaten, removes portal index 1 and rewrites the tiles in
		// columns 0 and 1 of rows 25 and 26. portals.removeElementAt(1) throws if that level has
		// fewer than two portals.
		if (saveGame.level == 26 && saveGame.bossDefeated[0]) {
			level.portals.removeElementAt(1);
			level.tiles[1 + 25 * level.getMapWidth()].kind = 2;
			level.tiles[1 + 25 * level.getMapWidth()].amount = 20;
			level.tiles[0 + 25 * level.getMapWidth()].amount = 19;
			level.tiles[1 + 26 * level.getMapWidth()].kind = 2;
			level.tiles[1 + 26 * level.getMapWidth()].amount = 20;
			level.tiles[0 + 26 * level.getMapWidth()].amount = 19;
		}
		// Starts the 1500 ms countdown over the viewport. update and gameplay keys wait for it to
		// finish.
		fadeEffect = new TimedBarAnimation();
		fadeEffect.startCountdown(level.getViewport(), 1500L, 0, 0L);
	}

	/**
	 * paused stays true while initLevel runs, so an onHide arriving during construction waits
	 * instead of pausing a half-built level. The right soft label is blank during loading and
	 * reads "PAUSE" afterward.
	 */
	public GameScreen(GameStateController gamestatecontroller, int i, int j) {
		paused = true;
		inTransition = false;
		overlayScreen = null;
		sceneOverlay = null;
		if (game == null)
			game = gamestatecontroller;
		GameSystem.setRightLabel(null);
		initLevel(i, j);
		paused = false;
		GameSystem.setRightLabel("PAUSE");
	}

	/**
	 * Draws inside the level clip in back-to-front order: tiles, breakables, pickups, enemies,
	 * boss, projectiles, the player and then particles. The HUD is drawn outside the clip. List
	 * entries whose bounds miss the visible area are skipped. An active overlay replaces the whole
	 * frame.
	 */
	public final void draw(Graphics g) {
		if (overlayScreen != null) {
			overlayScreen.paint(g);
			return;
		}
		level.pushClip(g);
		level.drawTiles(g);
		Enumeration enumeration = level.breakables.elements();
		while (enumeration.hasMoreElements()) {
            AnimatedIcon icon;
            if (Stage.intersects((icon = (AnimatedIcon) enumeration.nextElement())
					.bounds, level.getVisibleArea()))
                level.drawEntity(g, icon, true);
		}
		enumeration = level.pickups.elements();
		while (enumeration.hasMoreElements()) {
            AnimatedIcon icon;
            if (Stage.intersects((icon = (AnimatedIcon) enumeration.nextElement())
					.bounds, level.getVisibleArea()))
                level.drawEntity(g, icon, true);
		}
		enumeration = level.enemies.elements();
		while (enumeration.hasMoreElements()) {
            Shot shot;
            if (Stage.intersects((shot = (Shot) enumeration.nextElement())
					.bounds, level.getVisibleArea()))
                level.drawEntity(g, shot, true);
		}
		if (bossController != null)
			bossController.render(g);
		enumeration = level.projectiles.elements();
		while (enumeration.hasMoreElements()) {
            Projectile projectile;
            if (Stage.intersects((projectile = (Projectile) enumeration
					.nextElement()).bounds, level.getVisibleArea()))
                level.drawEntity(g, projectile, true);
		}
		level.drawEntity(g, player, true);
		particles.render(g, level.screenX, level.screenY);
		level.popClip(g);
		int y = 0;
		int x = 0;
		if (!lowMemory)
			GameSystem.getImage(87).draw(g, x, y, 0,
					20);
		// HP is clamped at 0 and then scaled to a 63-pixel bar. For example, 30 of 120 HP gives
		// 25%, then 25 × 63 / 100 = 15 pixels of red and 48 pixels of grey.
		int pct = (100 * player.getCurrentHp()) / player.getMaxHp();
		if (pct < 0)
			pct = 0;
		int magicPct = (100 * player.getCurrentMp()) / player.getMaxMp();
		String s = String.valueOf(player.getCurrentHp());
		if (!lowMemory)
			GameSystem.getFont(1).drawString(g, s, x + 12,
					y + 12, 3);
		else
			GameSystem.getFont(1).drawString(g, s,
					x + 30, y + 2, 24);
		g.setColor(224, 0, 0);
		pct = (pct * 63) / 100;
		magicPct = (magicPct * 63) / 100;
		// Each bar is a 3-pixel coloured band with a 1-pixel highlight on its middle row, and the
		// unfilled part is a 1-pixel grey line. The HP row sits at y+7 and the MP row at y+12, or
		// y+2 and y+5 in low-memory mode.
		int k = 7;
		if (lowMemory)
			k = 2;
		g.fillRect(x + 30, (y + k) - 1, pct, 3);
		g.setColor(248, 120, 224);
		g.fillRect(x + 30, y + k, pct, 1);
		g.setColor(160, 160, 160);
		g.fillRect(x + 30 + pct, y + k, 63 - pct, 1);
		k = 12;
		if (lowMemory)
			k = 5;
		g.setColor(0, 208, 8);
		g.fillRect(x + 30, (y + k) - 1, magicPct, 3);
		g.setColor(208, 248, 88);
		g.fillRect(x + 30, y + k, magicPct, 1);
		g.setColor(160, 160, 160);
		g.fillRect(x + 30 + magicPct, y + k, 63 - magicPct, 1);
		g.setColor(0, 0, 0);
		// "ATK UP" or "DEF UP" is shown one font line below the HUD image while a timed item is
		// active.
		if (player.isTimerItemActive()) {
			String s1;
			if (player.isDoubleHitActive())
                s1 = "ATK UP";
			else
                s1 = "DEF UP";
			if (!lowMemory)
				GameSystem.getFont(1).drawString(g, s1, x, (y
                        + GameSystem.getImage(87).getHeight() + GameSystem
                        .getFont(1).getHeight()), 20);
			else
                GameSystem.getFont(1).drawString(g, s1, x, y + 12
						+ GameSystem.getFont(1).getHeight(), 20);
		}
		if (player.isSilenced()) {
			if (!lowMemory)
                GameSystem.getFont(1).drawString(g, "SILENCED",
						x, y
                        + GameSystem.getImage(87).getHeight(), 20);
			else
                GameSystem.getFont(1).drawString(g, "SILENCED", x,
						y + 12, 20);
		}
		// The name banner is suppressed from the moment the boss encounter starts.
		if (messageTime > 0L && bossEncounter == -1)
			drawBanner(g, messageText, messageX, 1);
		if (subtitleTime > 0L)
			drawBanner(g, subtitleText, subtitleX, 0);
		if (notifyTime > 0L)
			drawBanner(g, notifyText, notifyX, 2);
		// Screens wider than 176 use font 0 for the score. Screens wider than 128 put "SCORE" and
		// the value on two right-aligned lines (anchor 24). Narrower screens use one line beside
		// the bars.
		int side;
		if (GameSystem.getScreenWidth() > 176)
			side = 0;
		else
			side = 1;
		if (GameSystem.getScreenWidth() > 128) {
            GameSystem.getFont(side).drawString(g, "SCORE",
					GameSystem.getScreenWidth(), y, 24);
            GameSystem.getFont(side).drawString(g,
                    String.valueOf(saveGame.progress.score), GameSystem.getScreenWidth(), y
                            + GameSystem.getFont(side)
                            .getHeight(), 24);
		} else if (!lowMemory)
            GameSystem.getFont(side).drawString(g, (new StringBuffer())
                    .append("SCORE ").append(saveGame.progress.score)
                    .toString(), x + 24, y
                    + 19, 20);
		else if (!player.isSilenced())
            GameSystem.getFont(side).drawString(g, (new StringBuffer())
                    .append("SCORE ").append(saveGame.progress.score)
                    .toString(), x + 24, y
                    + 12, 20);
		// After the exit drain finishes, the viewport is filled black. The frame painted just
		// before the state change is therefore black, not the last map view.
		fadeEffect.paint(g);
		if (fadingOut && fadeEffect.isFinished()) {
			g.setColor(0);
			g.fillRect(level.getViewport().x, level.getViewport().y,
					level.getViewport().width, level.getViewport().height);
		}
	}

	/**
	 * Per-frame gameplay in a fixed order: fade and exit, death delay, banner expiry, collisions,
	 * scene triggers, boss, player attacks, projectiles, contact damage, doors, pickups, list
	 * cleanup, then the camera. Any step that kills the player or starts a transition returns
	 * early, so the later steps wait for the next frame.
	 */
	public final void update() {
		if (overlayScreen != null) {
			overlayScreen.update();
			return;
		}
		if (!fadeEffect.isFinished())
			return;
        // Labels are hidden and a synchronous repaint is forced before the state change. This lets
        // the black frame from draw reach the screen first. The pending level and entry then
        // become the save's level and spawnDoor.
        if (fadingOut) {
			GameCanvas.labelsVisible = false;
			GameCanvas.instance.repaint();
			GameCanvas.instance.serviceRepaints();
            game.saveGame.level = pendingLevel;
            game.saveGame.spawnDoor = pendingTrigger;
			game.justEntered = true;
			game.changeState("level");
			return;
		}
		// The player stays on screen for 3 seconds after dying before the death scene replaces the
		// level.
		if (deathTime > 0L && GameSystem.getTimerElapsed(1) - deathTime > 3000L) {
			startDeathSequence();
			return;
		}
		// Slot 1 and slot 2 banners last 3000 ms and slot 0 lasts 5000 ms. A time of -1 simply
		// stays expired.
		if (GameSystem.getTimerElapsed(1) - messageTime > 3000L)
			messageTime = -1L;
		if (GameSystem.getTimerElapsed(1) - subtitleTime > 5000L)
			subtitleTime = -1L;
		if (GameSystem.getTimerElapsed(1) - notifyTime > 3000L)
			notifyTime = -1L;
		boolean flag = false;
		if (bossController != null)
			flag = true;
		// The third argument tells resolveCollisions whether a boss exists on this level.
		level.resolveCollisions(player, false, flag);
        // Scene trigger values below 12 index scenePlayed. The trigger area is extended four tiles
        // upward; with 16-pixel tiles, y 200 and height 32 become y 136 and height 96.
        // startSceneAnimation marks the scene played, so it runs once per save.
        if (level.sceneTrigger != null && level.sceneTrigger.value < 12) {
			Rect area = new Rect(level.sceneTrigger.position);
			area.y -= 4 * level.getTileSize();
			area.height += 4 * level.getTileSize();
            if (!saveGame.scenePlayed[level.sceneTrigger.value]
					&& Stage.intersects(player.bounds, area))
				startSceneAnimation(level.sceneTrigger.value, level.sceneTrigger.position);
		}
		// After the boss dies and the level stops shaking, its defeat is saved once. The type's
		// chain then runs one step per frame: each branch plays a scene that has not been played
		// yet and returns, so the following frames move on to the next scene or to the exit.
		if (bossController != null && bossController.isActive()) {
			bossController.update();
			if (bossController.isDead()) {
				if (!level.isShaking()) {
	                if (!saveGame.bossDefeated[bossController.getType()]) {
						saveGame.bossDefeated[bossController.getType()] = true;
						try {
							RecordStoreHelper.writeRecord(0, saveGame.toBytes());
						} catch (Exception exception) {
	                        System.out.println((new StringBuffer())
									.append("Couldn't store savegame: ")
									.append(exception).toString());
						}
					}
					// The first time, prefs are raised, the saved level is stepped back and scene
					// 7 starts. Once scene 7 has played, the epilogue state follows.
					switch (bossController.getType()) {
					case 0:
	                    if (!saveGame.scenePlayed[7]) {
	        				SaveData data;
							// After boss 0, stage goes up by one. The exception is when it
							// is exactly 2 and difficulty is not 1, in which case it stays.
							if ((data = game.savePrefs).unlockLevel != 2 || saveGame.difficulty == 1)
								data.unlockLevel++;
							try {
								RecordStoreHelper.writeRecord(1, data.toBytes());
							} catch (Exception exception1) {
	                            System.out
										.println((new StringBuffer())
												.append("Error saving prefs after beating dracula: ")
												.append(exception1)
												.toString());
							}
							GameState ss = game.saveGame;
							// level is decremented before saving so a reload after the scene
							// resumes one level back.
							ss.level--;
							try {
								RecordStoreHelper.writeRecord(0, ss.toBytes());
							} catch (Exception exception2) {
	                            System.out
										.println((new StringBuffer())
												.append("Error saving game after beating dracula: ")
												.append(exception2)
												.toString());
							}
							startSceneAnimation(7, new Rect(level.bossSpawn.bounds));
							bossController.remove();
	                        return;
						}
						game.changeState("gs_Epilogue");
						return;

					// Scene 8 plays once on the boss's floor, seven tiles above the map bottom.
					// After that the player leaves to level 28 with entry 1.
					case 1:
	                    if (!saveGame.scenePlayed[8]) {
	                        Rect rect;
							(rect = new Rect()).x = level.getVisibleArea().x
									+ level.getVisibleArea().width / 2;
							rect.y = (level.getMapHeight() - 7)
									* level.getTileSize();
							startSceneAnimation(8, rect);
							bossController.remove();
	                        return;
						}
						startLevelTransition(28, 1);
						return;

					// Scenes 9 and then 2 play on successive passes, and then level 29 with entry
					// 2 follows.
					case 2:
	                    if (!saveGame.scenePlayed[9]) {
	                        Rect rect;
							(rect = new Rect()).x = level.getVisibleArea().x
									+ level.getVisibleArea().width / 2;
							rect.y = (level.getMapHeight() - 6)
									* level.getTileSize();
							startSceneAnimation(9, rect);
							bossController.remove();
	                        return;
						}
	                    if (!saveGame.scenePlayed[2]) {
	                        Rect rect;
							(rect = new Rect()).x = level.getMapWidth()
									/ 2 * level.getTileSize();
							rect.y = (level.getMapHeight() - 6)
									* level.getTileSize();
							startSceneAnimation(2, rect);
	                        return;
						}
						startLevelTransition(29, 2);
						return;

					// Scenes 10 and then 5 play, then the next level (9999). The controller is
					// cleared first so that this branch cannot run again during the fade.
					case 3:
	                    if (!saveGame.scenePlayed[10]) {
	                        Rect rect;
							(rect = new Rect()).x = level.getVisibleArea().x
									+ level.getVisibleArea().width / 2;
							rect.y = (level.getMapHeight() - 8)
									* level.getTileSize();
							startSceneAnimation(10, rect);
							bossController.remove();
	                        return;
						}
	                    if (!saveGame.scenePlayed[5]) {
							Rect rect = new Rect(level.bossSpawn.bounds);
							rect.y += level.getTileSize()
									* 4;
							startSceneAnimation(5, rect);
	                        return;
						}
						bossController = null;
						startLevelTransition(9999, 1);
						return;

					// Scene 11 plays once, and then level 30 with entry 2 follows.
					case 4:
	                    if (!saveGame.scenePlayed[11]) {
	                        Rect rect;
							(rect = new Rect()).x = level.getVisibleArea().x
									+ level.getVisibleArea().width / 2;
							rect.y = (level.getMapHeight() - 5)
									* level.getTileSize();
							startSceneAnimation(11, rect);
							bossController.remove();
	                        return;
						}
						startLevelTransition(30, 2);
						return;

					default:
						return;
					}
				}
			} else if (!player.isDead()) {
				bossController.attackPlayer(player);
                if (player.isDead()) {
					deathTime = GameSystem.getTimerElapsed(1);
					return;
				}
			}
		} else if (bossController != null && !player.isDead()) {
			if (Stage.intersects(player.getBodyRect(), level.bossSpawn.bounds)) {
				bossEncounter = 1;
				bossController.activate();
				switch (level.bossSpawn.getParam()) {
				case 0:
					startSceneAnimation(6, level.bossSpawn.bounds);
					return;

				case 3: {
					Rect rect = new Rect(level.bossSpawn.bounds);
					rect.y += level.getTileSize() * 4;
					startSceneAnimation(4, rect);
					return;
				}

				default:
					break;
				}
			}
			bossController.update();
		}
		// Falling below the map bottom kills the player with 999999 damage. Deaths from any other
		// source get their deathTime here if no earlier step set it.
		if (!player.isDead()
				&& player.bounds.y > level.getMapHeight()
						* level.getTileSize()) {
			player.takeDamage(999999);
			deathTime = GameSystem.getTimerElapsed(1);
		} else if (player.isDead() && deathTime == 0L)
			deathTime = GameSystem.getTimerElapsed(1);
		// A whip rectangle with positive width means an attack is live this frame. The boss counts
		// as hit if either of its two rectangles overlaps it.
		Rect attack;
		if ((attack = new Rect(player.getWhipRect())).width > 0 && !player.isDead()) {
			if (bossController != null
					&& bossController.isActive()
					&& (Stage.intersects(attack, bossController.getBodyRect()) || Stage
							.intersects(attack, bossController.getSecondRect())))
				bossController.receiveHit(player.getAttackPower(), true);
			// Each struck breakable becomes a kind-2 pickup whose id comes from rollDrop with the
			// breakable's target row, and adds 1 to the score. Param 2 also clears the special
			// tiles. After a removal, i is decremented so the element that shifted into slot i is
			// checked next.
			for (int i = 0; i < level.breakables.size(); i++) {
				AnimatedIcon icon = (AnimatedIcon) level.breakables.elementAt(i);
                if (!Stage.intersects(attack,
						icon.bounds))
					continue;
                if (icon.getParam() == 2)
					level.clearSpecialTiles();
				Widget widget;
				(widget = new AnimatedIcon(2, rollDrop(icon.target),
						40)).bounds.x = icon.bounds.x;
				widget.bounds.y = icon.bounds.y;
				level.pickups.addElement(widget);
				level.breakables.removeElementAt(i);
				PlayerStats stats = game.saveGame.progress;
				stats.score += 1L;
				if (level.breakables.isEmpty())
					break;
				i--;
			}

			// Enemies that are already dying are skipped. At weapon level 5 each hit also spawns a
			// friendly projectile using image 60, centred on the enemy, and the enemy's name is
			// shown in colour 9437320.
			Enumeration enumeration = level.enemies.elements();
			while (enumeration.hasMoreElements()) {
				Shot shot = (Shot) enumeration
						.nextElement();
                if (Stage.intersects(attack,
						shot.bounds) && !shot.isDying()) {
					shot.takeDamage(player.getAttackPower());
					if (player.getWeaponLevel() == 5) {
						int x = shot.bounds.x
								+ shot.bounds.width / 2
								- GameSystem.getImage(60).getWidth() / 2;
						int y = shot.bounds.y
								+ shot.bounds.height / 2
								- GameSystem.getImage(60).getHeight() / 2;
						addProjectile(new Projectile(x, y, 20, true, 0, 0, true,
								true, player.enabled, 1000,
								false, 0, 60, 0, false, 30, this, 0,
								false));
					}
					showMessage(shot.getName(), 9437320, 1);
				}
			}
			// The whip hides hostile projectiles that report isBlocking.
			enumeration = level.projectiles.elements();
			while (enumeration.hasMoreElements()) {
				Projectile projectile;
				if (!(projectile = (Projectile) enumeration
						.nextElement()).friendly
						&& projectile.isBlocking()
                        && Stage.intersects(attack,
								projectile.bounds))
					projectile.hide();
			}
		}
		// Friendly projectiles hit the boss, breakables and enemies, then skip the player checks
		// with continue. Against boss type 4 a sprite-27 projectile deals 13 times its damage, so
		// 5 becomes 65. A projectile with a non-zero layer disappears after hitting the boss.
		Enumeration enumeration1 = level.projectiles.elements();
		while (enumeration1.hasMoreElements()) {
			Projectile projectile = (Projectile) enumeration1.nextElement();
			Rect hit;
			if ((hit = new Rect(projectile.getBounds())).width > 0 && projectile.friendly) {
				if (bossController != null
						&& bossController.isActive()
						&& (Stage.intersects(hit, bossController.getBodyRect()) || Stage
								.intersects(hit, bossController.getSecondRect()))) {
					int dmg = projectile.getDamage();
					if (bossController.getType() == 4
							&& projectile.sprite.getId() == 27)
						dmg *= 13;
					bossController.receiveHit(dmg, false);
					if (projectile.layer != 0)
						projectile.hide();
				}
				for (int i = 0; i < level.breakables.size(); i++) {
					AnimatedIcon icon = (AnimatedIcon) level.breakables.elementAt(i);
	                if (!Stage.intersects(hit,
							icon.bounds))
						continue;
	                if (icon.getParam() == 2)
						level.clearSpecialTiles();
					Widget widget;
					(widget = new AnimatedIcon(2, rollDrop(icon.target),
							40)).bounds.x = icon.bounds.x;
					widget.bounds.y = icon.bounds.y;
					level.pickups.addElement(widget);
					level.breakables.removeElementAt(i);
					PlayerStats stats = game.saveGame.progress;
					stats.score += 1L;
					if (level.breakables.isEmpty())
						break;
					i--;
				}

				Enumeration enumeration3 = level.enemies.elements();
				while (enumeration3.hasMoreElements()) {
					Shot shot = (Shot) enumeration3
							.nextElement();
	                if (Stage.intersects(hit,
							shot.bounds)
							&& !shot.isDying()
							&& !projectile.isHarmless()) {
						shot.takeDamage(projectile.getDamage());
						showMessage(shot.getName(), 9437320, 1);
					}
				}
				continue;
			}
			// A hostile projectile with positive layer is reflected when player.enabled is false,
			// and one with negative layer when it is true, in both cases only while guarding.
			// Reflection makes it friendly, negates its layer, flips its enabled flag and restarts
			// its timer.
			if (hit.width > 0
					&& !projectile.friendly
					&& !projectile.isHarmless()
                    && Stage.intersects(player.getBodyRect(),
							projectile.getBounds())) {
				if (projectile.layer > 0
						&& !player.enabled
						&& player.isGuarding()
						|| projectile.layer < 0
						&& player.enabled
						&& player.isGuarding()) {
					projectile.friendly = true;
					projectile.layer *= -1;
					projectile.enabled = !projectile.enabled;
					projectile.resetStartTime();
					continue;
				}
				if (!player.isDead()) {
					player.takeDamage(projectile.getDamage());
					if (player.isDead()) {
						deathTime = GameSystem.getTimerElapsed(1);
						return;
					}
					// Projectile sprite 27 also petrifies the player, unless they are already
					// petrified.
					if (projectile.sprite.getId() == 27
							&& !player.isPetrified())
						player.petrify();
				}
			}
		}
		// Touching a live, non-dying, unfinished enemy costs the player that enemy's damage. A
		// kill sets deathTime and ends the frame.
		Rect body = new Rect(player.getBodyRect());
		if (!player.isDead()) {
			Enumeration enumeration2 = level.enemies.elements();
			while (enumeration2.hasMoreElements()) {
				Shot shot;
				if (!(shot = (Shot) enumeration2
						.nextElement()).isFinished()
						&& !shot.isDead()
						&& !shot.isDying()
                        && Stage.intersects(body,
								shot.bounds)) {
					player.takeDamage(shot.getDamage());
					if (player.isDead()) {
						deathTime = GameSystem.getTimerElapsed(1);
						return;
					}
				}
			}
		}
		// flag1 records whether the player stands on any usable door this frame, whether or not
		// that door fired. Doors with needsUpKey count only in the frame after an up press.
		boolean flag1 = false;
		if (!player.isDead()) {
			Enumeration enumeration4 = level.portals
					.elements();
			while (enumeration4.hasMoreElements()) {
                AnimatedIcon icon;
                if (Stage.intersects((icon = (AnimatedIcon) enumeration4
                        .nextElement()).bounds, player.bounds)
						&& (!icon.needsUpKey() || icon.needsUpKey()
								&& upPressed)) {
					flag1 = true;
					// A door only fires after game.justEntered has cleared, which stops an immediate
					// bounce back through the door just arrived at. Doors are also locked during a
					// boss fight.
					if (!game.justEntered && icon.target > 0
							&& bossEncounter == -1) {
						startLevelTransition(icon.target, icon.entry);
						return;
					}
				}
			}
		}
		// game.justEntered clears only once the player has stepped off every door and is not airborne.
		if (!flag1 && game.justEntered && !player.isAirborneAttack())
			game.justEntered = false;
		// Touched pickups are applied and removed, with i decremented to recheck the shifted slot.
		// Untouched pickups that are not on the ground keep falling through moveEntity.
		for (int i = 0; i < level.pickups.size()
				&& !player.isDead(); i++) {
			AnimatedIcon icon = (AnimatedIcon) level.pickups.elementAt(i);
            if (Stage.intersects(player.bounds, icon.bounds)) {
				applyPickup(icon.getParam());
				level.pickups.removeElementAt(i);
				if (level.pickups.isEmpty())
					break;
				i--;
			} else if (!icon.onGround)
				level.moveEntity(icon, false);
		}

		Enumeration enumeration5 = level.breakables.elements();
		while (enumeration5.hasMoreElements())
			((AnimatedIcon) enumeration5.nextElement()).tick();
		// Hidden projectiles are removed. The rest move unless grounded, with moveEntity's second
		// argument true for those that do not hit terrain. Trailing projectiles emit particles at
		// their rear edge: the left x when facing right, x plus width otherwise.
		for (int j = 0; j < level.projectiles.size(); j++) {
			Projectile projectile;
			if ((projectile = (Projectile) level.projectiles
					.elementAt(j)).isHidden()) {
				level.projectiles.removeElementAt(j);
				if (level.projectiles.isEmpty())
					break;
				j--;
				continue;
			}
			if (!projectile.onGround)
				level.moveEntity(projectile, !projectile.hitsTerrain());
			projectile.tick();
            if (projectile.hasTrail())
				particles.spawnBurst(
						projectile.getX()
								+ (projectile.isFacingRight() ? 0
										: projectile.getWidth()),
						projectile.getY(), projectile.isFacingRight(),
                        projectile.getTrailColor());
		}

		// Finished enemies are removed. The others move and tick only while on screen, except that
		// with boss type 4 present every enemy is updated.
		for (int k = 0; k < level.enemies.size(); k++) {
			Shot shot;
			if ((shot = (Shot) level.enemies
					.elementAt(k)).isFinished()) {
				level.enemies.removeElementAt(k);
				if (level.enemies.isEmpty())
					break;
				k--;
			} else if (bossController != null
					&& bossController.getType() == 4
                    || Stage.intersects(shot.bounds,
							level.getVisibleArea())) {
				level.moveEntity(shot, !shot.isSolid());
				shot.tick();
			}
		}

		// player.tick runs after all hit checks, and the camera then follows the player's new
		// position.
		player.tick();
		cameraTarget[0] = player.bounds.x
				+ player.bounds.width / 2;
		cameraTarget[1] = player.bounds.y
				+ player.bounds.height / 2;
		// The camera snaps to the player, with duck, dash and lead offsets, when the player is off
		// the stairs and 500 ms have passed since the last stair climb ended. Otherwise it eases a
		// quarter of the distance per frame. For example, a 40-pixel gap closes by 10 pixels.
		if (!player.onStairs
				&& GameSystem.getTimerElapsed(1) - player.lastHitTime >= 500L) {
			if (player.isDucking()) {
				scrollPos[0] = cameraTarget[0];
				scrollPos[1] = cameraTarget[1]
						- player.bounds.height / 2;
			} else if (player.isDashing()) {
				// A dash shifts the camera back by dashOffset and cancels any lead.
				scrollPos[0] = cameraTarget[0]
						- player.dashOffset;
				scrollPos[1] = cameraTarget[1];
				player.cameraLead = 0;
			} else if (player.cameraLead != 0) {
				scrollPos[0] = cameraTarget[0]
						+ player.cameraLead;
				scrollPos[1] = cameraTarget[1];
				// The lead shrinks by an eighth of a tile per frame. With 16-pixel tiles a lead of
				// 8 goes 6, 4, 2, 0.
				if (player.cameraLead > 0)
					player.cameraLead -= level.getTileSize() / 8;
				else if (player.cameraLead < 0)
					player.cameraLead += level.getTileSize() / 8;
			} else {
				scrollPos[0] = cameraTarget[0];
				scrollPos[1] = cameraTarget[1];
			}
		} else {
			if (cameraTarget[0] != scrollPos[0])
				scrollPos[0] += (cameraTarget[0] - scrollPos[0]) / 4;
			if (cameraTarget[1] != scrollPos[1])
				scrollPos[1] += (cameraTarget[1] - scrollPos[1]) / 4;
		}
		// The map is centred before shaking and particles update. upPressed is cleared last so a
		// single up press only affects this update.
		level.centerOn(scrollPos[0], scrollPos[1]);
		level.updateShake();
		particles.update();
		upPressed = false;
	}

	/**
	 * A menu overlay handles hiding itself. Otherwise, and also while a scene plays, movement keys
	 * 2 and 3 are released so the player does not walk on after resume, and timer 1 pauses so
	 * banners and death delays do not advance while hidden.
	 */
	public final void onHide() {
		if (overlayScreen != null && sceneOverlay == null) {
			overlayScreen.onHide();
			return;
		}
		player.handleKey(2, false);
		player.handleKey(3, false);
		GameSystem.pauseTimer(1);
		do {
            if (!paused)
				break;
			try {
				Thread.sleep(50L);
			} catch (Exception exception) {
			}
		} while (true);
	}

	/**
	 * Returning to the foreground opens the pause menu over gameplay or over a running scene. A
	 * menu already open is only told it is shown again.
	 */
	public final void onShow() {
        if (overlayScreen == null || overlayScreen == sceneOverlay)
			overlayScreen = new MainMenuScreen(this, player.isDead());
		if (overlayScreen != null)
			overlayScreen.onShow();
	}

	/**
	 * Keys go to the overlay unless a scene is being built. Gameplay keys need a finished fade and
	 * a living player. Key 7 always opens the pause menu, pausing timer 1, and is the only key
	 * reported as handled, apart from up on a door.
	 */
	public final boolean onKeyPressed(int i) {
		if (overlayScreen != null && !inTransition)
			return overlayScreen.onKeyPressed(i);
        if (!fadeInactive
				&& !player.isDead() && isFadeActive()) {
			// Key 16 fires the subweapon unless the player is petrified. Key 0 records up and swallows
			// the press when standing on an up-key door.
			if (i != 16 || player.isPetrified()) {
                // Key 0 on the ground while touching an up-key door is swallowed, so the player
                // does not also receive it as a movement key.
                if (i == 0) {
                    upPressed = true;
					Enumeration enumeration = level.portals.elements();
					while (enumeration.hasMoreElements())  {
						AnimatedIcon icon = (AnimatedIcon) enumeration.nextElement();
						if (!icon.needsUpKey() || !player
								.onGround)
							continue;
                        if (Stage.intersects(icon.bounds,
								player.bounds))
							return true;
					}
				}
			} else {
				Projectile projectile;
				if ((projectile = player.useItem()) != null)
					level.projectiles.addElement(projectile);
			}
			// A petrified player gets no key at all. Otherwise pressing 2 or 11 with positive
			// layer, or 3 or 13 with negative layer, while grounded first releases the opposite
			// key 3 or 2.
			if (!player.isPetrified()) {
				if (player.layer > 0
						&& player.onGround
						&& (i == 2 || i == 11))
					player.handleKey(3, false);
				else if (player.layer < 0
						&& player.onGround
						&& (i == 3 || i == 13))
					player.handleKey(2, false);
				player.handleKey(i, true);
			}
		}
		if (i == 7) {
			if (overlayScreen == null) {
				GameSystem.pauseTimer(1);
				overlayScreen = new MainMenuScreen(this, player.isDead());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Releases are forwarded only while seedO equals the hash of strings[14] minus runTicks. On a
	 * mismatch the release is dropped, and keys held in Player2 stay down.
	 */
	public final boolean onKeyReleased(int i) {
		int h = hashString(strings[14]);
		if (seedO != h - runTicks)
			return false;
		if (overlayScreen != null)
			return overlayScreen.onKeyReleased(i);
		player.handleKey(i, false);
		return false;
	}

	/**
	 * Returns the index of the last projectile, which is the new one when the argument is
	 * non-null. A null adds nothing and returns the previous last index, or -1 when the list is
	 * empty.
	 */
	public final int addProjectile(Projectile projectile) {
		if (projectile != null)
			level.projectiles.addElement(projectile);
		return level.projectiles.size() - 1;
	}

	public final Rect getLevelBounds() {
		return level.getVisibleArea();
	}

	public final ParticleSystem getParticles() {
		return particles;
	}

	/**
	 * Slot j = 1 is the bottom-right name banner, 0 the subtitle and 2 the bottom-left notice, and
	 * i is the fill colour. Slots 1 and 2 share the bottom row. If both texts plus 20 pixels each
	 * exceed the screen width, the older one is hidden. On a 176-pixel screen, texts 80 and 70
	 * wide need 190, so the older one goes.
	 */
	private void showMessage(String s, int i, int j) {
		if (j == 1) {
			messageTime = GameSystem.getTimerElapsed(1);
			messageText = s;
			messageX = i;
            if (notifyTime > 0L) {
                if ((20 + GameSystem.getFont(1).stringWidth(messageText))
						+ (20 + GameSystem.getFont(1).stringWidth(notifyText)) > GameSystem.getScreenWidth())
					notifyTime = -1L;
			}
		} else {
			if (j == 0) {
				subtitleTime = GameSystem.getTimerElapsed(1);
				subtitleText = s;
				subtitleX = i;
				return;
			}
			if (j == 2) {
				notifyTime = GameSystem.getTimerElapsed(1);
				notifyText = s;
				notifyX = i;
				if (messageTime > 0L) {
                    if ((20 + GameSystem.getFont(1).stringWidth(messageText))
							+ (20 + GameSystem.getFont(1).stringWidth(notifyText)) > GameSystem
							.getScreenWidth())
						messageTime = -1L;
				}
			}
		}
	}

	/**
	 * k is how far the text exceeds 28 pixels. The banner is two caps from image 88, the right one
	 * flipped, spaced k apart, with a filled band and double border lines between them and the
	 * text centred. For example, a 60-pixel text gives k = 32, and with 20-pixel caps the banner
	 * starts at screenWidth − 72 in slots 0 and 1.
	 */
	private static void drawBanner(Graphics g, String s, int i, int j) {
		int k;
		if ((k = GameSystem.getFont(1).stringWidth(s)) > 28)
			k -= 28;
		else
			k = 0;
		int i1 = 0;
		int j1 = 0;
		int k1 = GameSystem.getImage(88).getWidth();
		int l1 = GameSystem.getImage(88).getHeight();
		if (j == 1) {
			i1 = GameSystem.getScreenWidth() - (k1 * 2 + k);
			j1 = GameSystem.getScreenHeight() - l1;
		} else if (j == 0) {
			i1 = GameSystem.getScreenWidth() - (k1 * 2 + k);
			j1 = 3 * GameSystem.getFont(1).getHeight() + 4;
		} else if (j == 2) {
			i1 = 0;
			j1 = GameSystem.getScreenHeight() - l1;
		}
		g.setColor(i);
		g.fillRect(i1 + 7, j1 + 6, 34 + k, 13);
		g.setColor(0, 0, 0);
		GameSystem.getImage(88).draw(g, i1, j1, 0, 20);
        GameSystem.getImage(88).drawFlipped(g,
				i1 + k1 + k, j1, 0, 20);
		g.setColor(0, 0, 0);
		g.drawLine(i1 + k1, j1 + 4, i1 + k1 + k, j1 + 4);
		g.setColor(175, 155, 130);
		g.drawLine(i1 + k1, j1 + 5, i1 + k1 + k, j1 + 5);
		g.setColor(0, 0, 0);
		g.drawLine(i1 + k1, j1 + 6, i1 + k1 + k, j1 + 6);
		g.setColor(0, 0, 0);
		g.drawLine(i1 + k1, j1 + 17, i1 + k1 + k, j1 + 17);
		g.setColor(175, 155, 130);
		g.drawLine(i1 + k1, j1 + 18, i1 + k1 + k, j1 + 18);
		g.setColor(0, 0, 0);
		g.drawLine(i1 + k1, j1 + 19, i1 + k1 + k, j1 + 19);
		GameSystem.getFont(1).drawString(g, s, i1 + k1 + k / 2,
				j1 + 12, 3);
	}

	public final Player2 getPlayer() {
		return player;
	}

	/**
	 * The player is pulled back inside the map bottom so the death scene shows them. A "gs_Death"
	 * Game is installed as the controller's state: the player holds pose 4 for 6 seconds, and
	 * image 89 moves from 120 to 40 pixels above the body. Dying in the boss-0 fight steps the
	 * saved level back one and refills HP and MP before saving.
	 */
	private void startDeathSequence() {
        if (player.bounds.y
				+ player.bounds.height >= level.getMapHeight()
						* level.getTileSize())
			player.bounds.y = level.getMapHeight()
					* level.getTileSize()
					- player.bounds.height;
		Stage tiledmap = level;
		GameSystem.getScreenHeight();
		Game scene;
        game.state = scene = new Game(this, tiledmap,
				"gs_Death", "gs_Death", false, level
                        .getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem
						.getFont(1), false);
		scene.addActorStep(0L, 6000L, 0L, 2, player.getBodyRect().x,
				player.getBodyRect().y, player.getBodyRect().x,
                player.getBodyRect().y, player, 4, false,
				player.enabled);
		scene.addImageStep(0L, 4000L, 2000L, 1, player.getBodyRect().x, player
				.getBodyRect().y - 120, player.getBodyRect().x, player
				.getBodyRect().y - 40, 89, false);
		if (bossController != null && bossController.getType() == 0) {
			GameState s = (GameState) game.getProperty("SaveGame");
			s.level--;
			s.progress.hp = s.progress.maxHp;
			s.progress.mp = s.progress.maxMp;
			try {
				RecordStoreHelper.writeRecord(0, s.toBytes());
			} catch (Exception exception) {
                System.out.println((new StringBuffer())
						.append("error saving savegame in death: ").append(
								exception).toString());
			}
		}
        GameSystem.playSound(207, 1, false);
	}

	/**
	 * Item ids: -1 does nothing. 0–20 are stackable inventory slots. 22–31 unlock an alchemy entry
	 * through rewardMap and auto-select the item if nothing is selected. 32–34 grant subweapons
	 * 0–2. 35 and 36 raise max HP and MP. 37 and 38 refill MP. The banner text is entry i of text
	 * list 258, and every id except 37 and 38 adds 10 to the score.
	 */
	private void applyPickup(int i) {
		int slot = 0;
		if (i == -1)
			return;
		GameState s = game.saveGame;
        showMessage(GameSystem.getTextLines(258)[i], 49935,
				2);
		if (i > 21 && i < 35)
            GameSystem.playSound(216, 1, true);
		else
            GameSystem.playSound(218, 1, true);
		if (i != 37 && i != 38) {
			PlayerStats stats = s.progress;
			stats.score += 10L;
		}
		if (i <= 20) {
			slot = i;
		} else {
			if (i <= 31) {
	            int[] rewardMap = { 1, 7, 8, 9, 6, 2, 4, 3, 5, 0 };
				s.alchemyUnlocked[rewardMap[i - 22]] = true;
				s.itemFound[i] = true;
				if (player.selectedItem == -1)
					player.selectedItem = i;
				return;
			}
			if (i <= 34) {
				s.subWeaponOwned[i - 32] = true;
				s.itemFound[i] = true;
				return;
			}
			switch (i) {
			case 35:
				player.addMaxHp();
				return;

			case 36:
				player.addMaxMp();
				return;

			case 37:
				// Restores 3% of max MP, but at least 1. With max 20, 3% rounds to 0, so 1 is
				// added; with max 100, 3 is added.
				player.stats.mp += player.stats.maxMp * 3 / 100 != 0 ? player.stats.maxMp * 3 / 100
						: 1;
				if (player.getCurrentMp() > player.getMaxMp())
					player.stats.mp = player.getMaxMp();
				return;

			case 38:
				// Restores 15% of max MP, rounded down, with no minimum. Max 80 gives 12, and max
				// 6 gives 0.
				player.stats.mp += player.stats.maxMp * 15 / 100;
				if (player.getCurrentMp() > player.getMaxMp())
					player.stats.mp = player.getMaxMp();
				return;

			default:
				break;
			}
		}
        // A count of -1 marks an item never held, so its first pickup sets 1. Later pickups add 1
        // up to the 999 cap.
        if (player.getCurrentHp() > player.getMaxHp())
			player.stats.hp = player.getMaxHp();
        if (player.itemCounts[slot] == -1) {
            player.itemCounts[slot] = 1;
            return;
        }
        if (player.itemCounts[slot] != 999)
            player.itemCounts[slot]++;
	}

	/**
	 * All banners are cleared and a 1500 ms drain over the viewport begins. update finishes the
	 * move once the drain ends, and doors and keys keep working until then.
	 */
	private void startLevelTransition(int target, int trigger) {
		messageTime = -1L;
		subtitleTime = -1L;
		notifyTime = -1L;
		fadeEffect.startDrain(level.getViewport(), 1500L, 0, 1500L);
		fadingOut = true;
		pendingTrigger = trigger;
		// 9999 means the next level (index + 2, counted from 1) and 9998 means the previous one
		// (index, counted from 1).
		if (target == 9999)
			target = levelIndex + 2;
		if (target == 9998)
			target = levelIndex;
        pendingLevel = target;
	}

	/**
	 * Row i of levelSpawnTable is the breakable's target. Its (id, chance) pairs are summed in
	 * order against GameSystem.randomInt(0, 100), and the first entry whose running total reaches
	 * the roll is chosen. With row 0 (75, 10, 10, 5), a roll of 80 passes 75 and stops at 85,
	 * giving id 38. A rejected pick in a single 100% row returns 38; any other rejection rolls
	 * again. A roll above the row's total returns -1, which applyPickup ignores.
	 */
	public final int rollDrop(int i) {
        Vector vector = new Vector();
		GameState s = game.saveGame;
		for (int j = 0; j < 20; j += 2)
			if (levelSpawnTable[i][j] != -1) {
				LookupEntry lookupentry;
				(lookupentry = new LookupEntry()).key = levelSpawnTable[i][j];
				lookupentry.value = levelSpawnTable[i][j + 1];
                vector.addElement(lookupentry);
			}

		int i1 = GameSystem.randomInt(0, 100);
		int j1 = 0;
		for (Enumeration enumeration = vector.elements(); enumeration
				.hasMoreElements();) {
			LookupEntry lookupentry1 = (LookupEntry) enumeration
					.nextElement();
			if (i1 > (j1 += lookupentry1.value))
				continue;
			// An item is rejected if already marked found in itemFound. Ids below 21 are also
			// rejected once the player holds 9 or more.
			if ((!s.itemFound[lookupentry1.key] && (lookupentry1.key >= 21 || player.itemCounts[lookupentry1.key] < 9)))
				return lookupentry1.key;
			if (lookupentry1.value == 100) {
                return 38;
			}
            return rollDrop(i);
		}

		return -1;
    }

    public final Object getProperty(String s) {
		return game.getProperty(s);
	}

	/**
	 * Resumes timer 1 and clears the player state that would otherwise carry over the pause: slide
	 * timing restarts, an active attack is flagged to stop, and keys 2 and 3 are released. Closing
	 * a menu opened over a scene returns to that scene with a "SKIP" label. Closing the scene
	 * itself, or a plain menu, returns to play with "PAUSE".
	 */
	public final void resumeFromOverlay() {
		GameSystem.resumeTimer(1);
		if (overlayScreen != null) {
            if (player.isSliding() && !player.onStairs) {
                player.knockbackStart = GameSystem.getTimerElapsed(1);
                player.lastActionTime = GameSystem.getTimerElapsed(1);
			}
            if (player.attackActive)
                player.pendingStop = true;
			player.handleKey(2, false);
			player.handleKey(3, false);
			if (sceneOverlay == null
					|| sceneOverlay != null
							&& overlayScreen == sceneOverlay) {
				overlayScreen.onDestroy();
				sceneOverlay = null;
				overlayScreen = null;
				GameSystem.setRightLabel("PAUSE");
			} else {
				overlayScreen.onDestroy();
				overlayScreen = null;
				overlayScreen = sceneOverlay;
				GameSystem.setRightLabel("SKIP");
			}
		}
	}

	public void shutdown() {
		resumeFromOverlay();
	}

	/**
	 * Names are compared with ==, so only the same interned literals match. An empty name closes
	 * the overlay and resumes play, stopping the music except on levels 17, 23 and 26. Names not
	 * handled here go to the controller.
	 */
	public final void changeState(String s) {
		if (s == "") {
            if (levelIndex != 17
					&& levelIndex != 23 && levelIndex != 26)
				GameSystem.stopSound(false);
			resumeFromOverlay();
			// On level 26 the boss music comes back while its boss is there and alive.
			if (levelIndex == 26 && bossController != null && !bossController.isDead())
				GameSystem.playSound(198, -1, false);
			return;
		}
		String from = "";
		// A menu or splash request from a GameMenuScreen not in mode 15 reopens the pause menu
		// here instead of leaving the level.
		if (overlayScreen != null && (s == "gs_Menu" || s == "gs_Splash")
				&& overlayScreen instanceof GameMenuScreen
                && ((GameMenuScreen) overlayScreen).mode != 15)
			from = "gs_MultiState";
		if (overlayScreen != null) {
			overlayScreen.onDestroy();
			overlayScreen = null;
		}
		if (from.equals("gs_MultiState") && (s == "gs_Menu" || s == "gs_Splash"))
			overlayScreen = new MainMenuScreen(this, player.isDead());
        else if (s == "ss_stats")
			overlayScreen = new StatsScreen(this);
        else if (s == "gs_Help")
			overlayScreen = new GameMenuScreen(this, 1, 0);
        else if (s == "gs_Options") {
			// Opening options also sets game.active to false.
			game.active = false;
			overlayScreen = new GameMenuScreen(this, 3, 0);
        } else if (s == "gs_QuitConfirm")
			overlayScreen = new GameMenuScreen(this, 15, 1);
        else if (s == "ss_EquipMenu")
			overlayScreen = new InventoryScreen(this);
        else if (s == "ss_InventoryMenu")
			overlayScreen = new InventoryScreen2(this);
        else if (s == "ss_PauseMenu")
			overlayScreen = new MainMenuScreen(this, player.isDead());
		if (overlayScreen == null)
			game.changeState(s);
	}

	// queues the wrapped text of s as subtitle chunks starting at time l; returns the total duration
	private static int layoutLines(Game scene, long l, String s, int i, int j) {
		// Lines from TextWrap are grouped into chunks of getLinesPerView, rounding up, so 5 lines
		// at 2 per view make 3 chunks. Each chunk lasts 75 ms per character with a 1500 ms
		// minimum: 30 characters give 2250 ms and 12 characters give 1500. Image 228 is drawn
		// above (i, j) for the whole span, and chaining callers start the next line at the
		// returned time.
		String lines[];
		int maxLines = (lines = TextWrap.wrap(scene.getLayout().width, s,
				scene.getLayout().getFont())).length;
		int l2 = 0;
		int perLine = scene.getLayout().getLinesPerView();
		int k1 = maxLines / perLine;
        if (perLine * k1 < maxLines)
			k1++;
		int elapsed = 0;
		for (int lineGroup = 0; lineGroup < k1; lineGroup++) {
			String txt = "";
			for (int i1 = 0; i1 < perLine && l2 < maxLines; i1++) {
				if (i1 != 0)
					txt = (new StringBuffer()).append(txt).append(" ")
							.toString();
				txt = (new StringBuffer()).append(txt).append(
						lines[l2++]).toString();
            }

            int group;
            if ((group = txt.length() * 75) < 1500)
				group = 1500;
            scene.addText(l + (long) elapsed, txt);
			elapsed += group;
		}

        scene.addImageStep(l, l + (long) elapsed, 0L, 2, i, j
				- GameSystem.getImage(228).getHeight(), i, j
                - GameSystem.getImage(228).getHeight(), 228, false);
		return elapsed;
	}

	public final int getLevelIndex() {
		return levelIndex;
	}

	/**
	 * True once the fade has finished, which is the point at which onKeyPressed lets gameplay keys
	 * through.
	 */
	private boolean isFadeActive() {
		return fadeEffect.isFinished();
	}

	/**
	 * Marks scene i played before anything else, so a trigger rechecked next frame does not
	 * restart it. Any overlay is then closed and the player stopped, and a timed Game is filled
	 * with actor, sprite, camera and text steps in milliseconds. Walk-ins take 500 ms per whole
	 * tile of distance; with 16-pixel tiles a 70-pixel gap is 4 tiles, or 2000 ms. Each dialogue
	 * line starts at the time the previous layoutLines call returned.
	 */
	private void startSceneAnimation(int i, Rect rect) {
		saveGame.scenePlayed[i] = true;
		if (overlayScreen != null) {
			overlayScreen.onDestroy();
			overlayScreen = null;
		}
		player.stop();
		int TW = level.getTileSize();
		player.getBodyRect();
		int playerOrigX = player.getBodyRect().x;
		// inTransition only spans scene construction. During it, onKeyPressed bypasses the
		// overlay.
		inTransition = true;
		switch (i) {
		// Two sprites, 229 and 230, walk in from the left while the player holds pose 18. Four
		// lines are spoken by the player, then the left figure, the right figure and the player.
		// Both sprites walk off right over 3 seconds, and track 194 plays.
		case 1: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y + TW * 2;
			int y = player.getBodyRect().y;
			int leftX = playerOrigX - TW * 3;
			int rightX = playerOrigX + TW * 2;
			String[] strings = GameSystem.getTextLines(244);
			int t1 = 6000 + layoutLines(sceneOverlay, 6000, strings[0], playerOrigX, y);
			sceneOverlay.addActorStep(0L, t1, 0L, 2, playerOrigX, y, playerOrigX, y, player, 18, true,
					player.enabled);
			int t2 = t1 + layoutLines(sceneOverlay, t1, strings[1], leftX, y);
			sceneOverlay.addActorStep(t1, t2, 0L, 2, playerOrigX, y, playerOrigX, y, player, 18, true, false);
			int t3 = t2 + layoutLines(sceneOverlay, t2, strings[2], rightX, y);
			int end = t3 + layoutLines(sceneOverlay, t3, strings[3], playerOrigX, y);
			sceneOverlay.addActorStep(t2, end + 3000, 0L, 2, playerOrigX, y, playerOrigX, y, player, 18, true, true);
			sceneOverlay.addSpriteStep(0L, 6000L, 0L, 3, rightX - TW * 26, y, rightX, y, 229, 4, 0, 400, false);
			sceneOverlay.addSpriteStep(6000L, end, 0L, 3, rightX, y, rightX, y, 229, 1, 0, 400, true);
			sceneOverlay.addSpriteStep(end, end + 3000, 0L, 3, rightX, y, rightX + TW * 8, y, 229, 4, 0, 400, false);
			sceneOverlay.addSpriteStep(2000L, 8000L, 0L, 4, leftX - TW * 21, y, leftX, y, 230, 4, 0, 400, false);
			sceneOverlay.addSpriteStep(8000L, end, 0L, 4, leftX, y, leftX, y, 230, 1, 0, 400, false);
			sceneOverlay.addSpriteStep(end, end + 3000, 0L, 4, leftX, y, leftX + TW * 13, y, 230, 4, 0, 400, false);
			GameSystem.playSound(194, -1, false);
			break;
		}
		// The player walks to rect.x with the camera following and turns. Sprite 230 approaches
		// over 4 seconds, and ten lines alternate between it and the player, with track 201
		// playing.
		case 2: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y;
			int y = player.getBodyRect().y;
			int dx;
			int walk = Math.abs(dx = player.bounds.x - rect.x) / TW * 500;
			sceneOverlay.addActorStep(0L, walk, 0L, 2, player.bounds.x, y, rect.x, y, player,
					dx < 0 ? 3 : 2, true, dx < 0);
			sceneOverlay.addCameraStep(0L, walk, 0L, 2, player.bounds.x, y, rect.x, y);
			int x = player.bounds.x = rect.x;
			sceneOverlay.addActorStep(walk, walk + 200, 0L, 2, x, y, x, y, player, dx > 0 ? 3 : 2, false, false);
			sceneOverlay.addActorStep(walk + 200, walk + 4400, 0L, 2, x, y, x, y, player, -69, true, false);
			int knightX = x - TW * 3;
			sceneOverlay.addSpriteStep(walk + 400, walk + 4400, 0L, 4, knightX - TW * 21, y, knightX, y, 230, 4, 0,
					400, false);
			int start = walk + 4400;
			String[] strings = GameSystem.getTextLines(245);
			int t = start;
			t += layoutLines(sceneOverlay, t, strings[0], knightX, y);
			t += layoutLines(sceneOverlay, t, strings[1], x, y);
			t += layoutLines(sceneOverlay, t, strings[2], knightX, y);
			t += layoutLines(sceneOverlay, t, strings[3], x, y);
			t += layoutLines(sceneOverlay, t, strings[4], knightX, y);
			t += layoutLines(sceneOverlay, t, strings[5], x, y);
			t += layoutLines(sceneOverlay, t, strings[6], knightX, y);
			t += layoutLines(sceneOverlay, t, strings[7], x, y);
			t += layoutLines(sceneOverlay, t, strings[8], knightX, y);
			t += layoutLines(sceneOverlay, t, strings[9], x, y);
			sceneOverlay.addActorStep(start, t, 0L, 2, x, y, x, y, player, -69, true, false);
			sceneOverlay.addSpriteStep(start, t, 0L, 4, knightX, y, knightX, y, 230, 1, 0, 400, false);
			GameSystem.playSound(201, -1, false);
			break;
		}
		// Sprites 229 and 230 come in from the right and six lines play. On screens under 146
		// pixels tall, the camera first rises two tiles so both the speakers and their text fit.
		case 3: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y - TW;
			int y = player.getBodyRect().y;
			int nearX = playerOrigX + TW * 2;
			int farX = playerOrigX + TW * 6;
			String[] strings = GameSystem.getTextLines(246);
			int t1 = 6000 + layoutLines(sceneOverlay, 6000, strings[0], nearX, y);
			int t2 = t1 + layoutLines(sceneOverlay, t1, strings[1], playerOrigX, y);
			int t3 = t2 + layoutLines(sceneOverlay, t2, strings[2], farX, y);
			int t4 = t3 + layoutLines(sceneOverlay, t3, strings[3], playerOrigX, y);
			int t5 = t4 + layoutLines(sceneOverlay, t4, strings[4], nearX, y);
			int end = t5 + layoutLines(sceneOverlay, t5, strings[5], nearX, y);
			if (GameSystem.getScreenHeight() < 146) {
				int shift = -level.getTileSize() * 2;
				sceneOverlay.addCameraStep(0L, 1000L, 0L, 2, player.bounds.x, rect.y,
						player.bounds.x, y + shift);
			}
			sceneOverlay.addActorStep(0L, end + 3000, 0L, 2, playerOrigX, y, playerOrigX, y, player, -69, true, true);
			sceneOverlay.addSpriteStep(2000L, 8000L, 0L, 3, farX + TW * 20, y, farX, y, 229, 4, 0, 400, true);
			sceneOverlay.addSpriteStep(8000L, end, 0L, 3, farX, y, farX, y, 229, 1, 0, 400, true);
			sceneOverlay.addSpriteStep(end, end + 3000, 0L, 3, farX, y, farX - TW * 10, y, 229, 4, 0, 400, true);
			sceneOverlay.addSpriteStep(0L, 6000L, 0L, 4, nearX + TW * 27, y, nearX, y, 230, 4, 0, 400, true);
			sceneOverlay.addSpriteStep(6000L, t2, 0L, 4, nearX, y, nearX, y, 230, 1, 0, 400, true);
			sceneOverlay.addSpriteStep(t2, t3, 0L, 4, nearX, y, nearX, y, 230, 1, 0, 400, false);
			sceneOverlay.addSpriteStep(t3, end, 0L, 4, nearX, y, nearX, y, 230, 1, 0, 400, true);
			sceneOverlay.addSpriteStep(end, end + 3000, 0L, 4, nearX, y, nearX - TW * 14, y, 230, 4, 0, 400, true);
			break;
		}
		// The camera pans halfway toward the boss, and images 22 and 23 are drawn at the boss
		// position. Three lines alternate between the boss and the player, who faces the boss.
		case 4: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y;
			int y = player.getBodyRect().y;
			int bossY;
			int bossY2 = (bossY = rect.y - TW / 2) + GameSystem.getImage(22).getHeight();
			int bossX;
			int bossX2 = (bossX = bossController.getBodyRect().x) + TW / 4;
			boolean facing = bossX > player.getBodyRect().x;
			String[] strings = GameSystem.getTextLines(247);
			int t1 = 2000 + layoutLines(sceneOverlay, 2000, strings[0], bossX + TW, bossY);
			int t2 = t1 + layoutLines(sceneOverlay, t1, strings[1], playerOrigX, y);
			int end = t2 + layoutLines(sceneOverlay, t2, strings[2], bossX + TW, bossY);
			sceneOverlay.addCameraStep(0L, 2000L, 0L, 0, playerOrigX, y, playerOrigX + (bossX - playerOrigX) / 2, y);
			sceneOverlay.addActorStep(0L, end + 3000, 0L, 2, playerOrigX, y, playerOrigX, y, player, -69, true, facing);
			sceneOverlay.addSpriteStep(0L, end + 3000, 0L, 1, bossX, bossY, bossX, bossY, 22, 1, 0, 400, true);
			sceneOverlay.addSpriteStep(0L, end + 3000, 0L, 1, bossX2, bossY2, bossX2, bossY2, 23, 1, 0, 400, true);
			break;
		}
		// The player walks to the spawn point and sprite 23 appears five tiles further right.
		// Three lines play, and track 192 plays.
		case 5: {
			player.stop();
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y;
			int y = player.getBodyRect().y;
			int startX = player.getBodyRect().x;
			int dx;
			int walk = Math.abs(dx = player.getBodyRect().x - rect.x) / TW * 500;
			sceneOverlay.addCameraStep(0L, walk, 0L, 2, startX, y, rect.x, y);
			sceneOverlay.addActorStep(0L, walk, 0L, 2, startX, y, rect.x, y, player, dx < 0 ? 3 : 2, true, dx < 0);
			sceneOverlay.addActorStep(walk, walk + 200, 0L, 2, rect.x, y, rect.x, y, player, dx > 0 ? 3 : 2, false,
					dx < 0);
			player.bounds.x = rect.x;
			int x = rect.x;
			sceneOverlay.addActorStep(walk + 200, walk + 2400, 0L, 2, x, y, x, y, player, 18, true, true);
			int start = walk + 2400;
			int bossY;
			int bossY2 = (bossY = rect.y - TW / 2) + GameSystem.getImage(22).getHeight();
			int bossX;
			int bossX2 = (bossX = rect.x + TW * 5) + TW / 4;
			boolean facing = bossX > player.getBodyRect().x;
			int t0 = start;
			String[] strings = GameSystem.getTextLines(248);
			int t1 = t0 + layoutLines(sceneOverlay, t0, strings[0], bossX2, bossY2);
			int t2 = t1 + layoutLines(sceneOverlay, t1, strings[1], x, y);
			int end = t2 + layoutLines(sceneOverlay, t2, strings[2], bossX2, bossY2);
			sceneOverlay.addActorStep(start, end + 3000, 0L, 2, x, y, x, y, player, -69, true, facing);
			sceneOverlay.addSpriteStep(0L, end + 3000, 0L, 1, bossX2, bossY2, bossX2, bossY2, 23, 1, 12, 400, true);
			GameSystem.playSound(192, -1, false);
			break;
		}
		// Sprite 29 frames 0–5 appear at three spots 300 ms apart before sprite 28 replaces them.
		// Six lines alternate between that spot and the player, with track 202 playing.
		case 6: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y + TW * 2;
			int y = player.getBodyRect().y;
			int batX;
			int textX = (batX = rect.x - TW * 5) + TW;
			int batY = rect.y;
			sceneOverlay.addCameraStep(0L, 1000L, 0L, 0, playerOrigX, y, batX + (playerOrigX - batX) / 2, y);
			sceneOverlay.addCameraStep(1000L, 2000L, 0L, 0, batX + (playerOrigX - batX) / 2, y,
					batX + (playerOrigX - batX) / 2, y);
			sceneOverlay.addSpriteStep(0L, 300L, 0L, 1, batX, batY, batX, batY, 29, 1, 0, 300, false);
			sceneOverlay.addSpriteStep(300L, 600L, 0L, 1, batX - TW * 2, batY, batX - TW * 2, batY, 29, 1, 1, 300,
					false);
			sceneOverlay.addSpriteStep(300L, 600L, 0L, 1, batX + TW * 2, batY, batX + TW * 2, batY, 29, 1, 2, 300,
					false);
			sceneOverlay.addSpriteStep(600L, 900L, 0L, 1, batX - TW * 2, batY, batX - TW * 2, batY, 29, 1, 3, 300,
					false);
			sceneOverlay.addSpriteStep(600L, 900L, 0L, 1, batX + TW * 2, batY, batX + TW * 2, batY, 29, 1, 4, 300,
					false);
			sceneOverlay.addSpriteStep(900L, 1200L, 0L, 1, batX, batY, batX, batY, 29, 1, 5, 300, false);
			sceneOverlay.addSpriteStep(1200L, 3000L, 0L, 1, batX, batY, batX, batY, 28, 1, 0, 300, false);
			String[] strings = GameSystem.getTextLines(249);
			int t1 = 3000 + layoutLines(sceneOverlay, 3000, strings[0], textX, batY);
			int t2 = t1 + layoutLines(sceneOverlay, t1, strings[1], playerOrigX, y);
			int t3 = t2 + layoutLines(sceneOverlay, t2, strings[2], textX, batY);
			int t4 = t3 + layoutLines(sceneOverlay, t3, strings[3], playerOrigX, y);
			int t5 = t4 + layoutLines(sceneOverlay, t4, strings[4], textX, batY);
			int end = t5 + layoutLines(sceneOverlay, t5, strings[5], playerOrigX, y);
			sceneOverlay.addActorStep(0L, end + 3000, 0L, 2, playerOrigX, y, playerOrigX, y, player, -69, true, false);
			sceneOverlay.addSpriteStep(3000, end + 3000, 0L, 1, batX, batY, batX, batY, 28, 1, 0, 400, false);
			GameSystem.playSound(202, -1, false);
			break;
		}
		// The player walks in while sprite 29 frame 6 is shown and sprites 230 and 229 arrive.
		// Eight lines play, with a 4-second pause in poses 4 after the fifth, and track 195 plays.
		case 7: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y + TW * 2;
			int y = player.getBodyRect().y;
			int baseX;
			int farX = (baseX = rect.x) + TW * 4;
			int nearX = baseX + TW * 2;
			int batX;
			int batTextX = (batX = rect.x - TW * 5) + TW;
			int batY = rect.y + TW * 2;
			int dx;
			int walk = Math.abs(dx = player.bounds.x - rect.x) / TW * 500;
			sceneOverlay.addActorStep(0L, walk, 0L, 2, player.bounds.x, y, rect.x, y, player,
					dx < 0 ? 3 : 2, true, dx < 0);
			sceneOverlay.addCameraStep(0L, walk, 0L, 2, player.bounds.x, y, rect.x, y);
			int x = player.bounds.x = rect.x;
			sceneOverlay.addActorStep(walk, walk + 200, 0L, 2, x, y, x, y, player, dx > 0 ? 3 : 2, false, dx < 0);
			sceneOverlay.addSpriteStep(0L, walk + 200, 0L, 1, batX, batY, batX, batY, 29, 1, 6, 400, false);
			int t0 = walk + 200;
			sceneOverlay.addActorStep(t0, t0 + 3000, 0L, 2, x, y, x, y, player, -69, true, false);
			sceneOverlay.addSpriteStep(t0, t0 + 3000, 0L, 1, batX, batY, batX, batY, 29, 1, 6, 400, false);
			sceneOverlay.addSpriteStep(t0, t0 + 3000, 0L, 4, farX + TW * 27, y, farX, y, 230, 4, 0, 400, true);
			sceneOverlay.addSpriteStep(t0, t0 + 3000, 0L, 3, nearX + TW * 20, y, nearX, y, 229, 4, 0, 400, true);
			int start = t0 + 3000;
			String[] strings = GameSystem.getTextLines(250);
			int t1 = start + layoutLines(sceneOverlay, start, strings[0], farX, y);
			int t2 = t1 + layoutLines(sceneOverlay, t1, strings[1], nearX, y);
			int t3 = t2 + layoutLines(sceneOverlay, t2, strings[2], x, y);
			int t4 = t3 + layoutLines(sceneOverlay, t3, strings[3], batTextX, batY);
			int mid = t4 + layoutLines(sceneOverlay, t4, strings[4], x, y);
			int t6 = mid + 4000;
			int t7 = t6 + layoutLines(sceneOverlay, t6, strings[5], nearX, y);
			int t8 = t7 + layoutLines(sceneOverlay, t7, strings[6], farX, y);
			int end = t8 + layoutLines(sceneOverlay, t8, strings[7], x, y);
			sceneOverlay.addActorStep(start, mid, 0L, 2, x, y, x, y, player, 18, true, false);
			sceneOverlay.addActorStep(mid, mid + 500, 0L, 2, x, y, x, y, player, 4, true, false);
			sceneOverlay.addActorStep(mid + 500, mid + 1500, 0L, 2, x, y, x, y, player, 4, true, false);
			sceneOverlay.addActorStep(mid + 1500, end + 3000, 0L, 2, x, y, x, y, player, 18, true, true);
			sceneOverlay.addSpriteStep(start, mid + 1000, 0L, 1, batX, batY, batX, batY, 29, 1, 6, 400, false);
			sceneOverlay.addSpriteStep(start, end + 3000, 0L, 4, farX, y, farX, y, 230, 1, 0, 400, true);
			sceneOverlay.addSpriteStep(start, end + 3000, 0L, 3, nearX, y, nearX, y, 229, 1, 0, 400, true);
			GameSystem.playSound(195, -1, false);
			break;
		}
		// The player moves four tiles left in pose 8 and then holds. The text is anchored at
		// (-100, -100), as in scenes 9–11.
		case 8: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y;
			player.onGround = true;
			int y = player.getBodyRect().y;
			int dx;
			int walk = Math.abs(dx = player.bounds.x - rect.x) / TW * 500;
			sceneOverlay.addActorStep(0L, walk, 0L, 2, playerOrigX, y, rect.x, y, player, dx < 0 ? 3 : 2, true,
					dx < 0);
			player.bounds.x = rect.x;
			int x = rect.x;
			sceneOverlay.addActorStep(walk, walk + 200, 0L, 2, x, y, x, y, player, dx > 0 ? 3 : 2, false, dx < 0);
			sceneOverlay.addActorStep(walk + 200, walk + 2400, 0L, 2, x, y, x, y, player, 18, true, true);
			int start = walk + 2400;
			String[] strings = GameSystem.getTextLines(251);
			int t1 = start + layoutLines(sceneOverlay, start, strings[0], -100, -100);
			int end = t1 + layoutLines(sceneOverlay, t1, strings[1], -100, -100);
			sceneOverlay.addActorStep(start, start + 1250, 0L, 2, x, y, x - level.getTileSize() * 4, y, player, 8,
					true, true);
			sceneOverlay.addActorStep(start + 1250, end, 0L, 2, x - level.getTileSize() * 4, y,
					x - level.getTileSize() * 4, y, player, -69, true, true);
			break;
		}
		case 9: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y;
			player.onGround = true;
			int y = player.getBodyRect().y;
			int dx;
			int walk = Math.abs(dx = player.bounds.x - rect.x) / TW * 500;
			sceneOverlay.addActorStep(0L, walk, 0L, 2, playerOrigX, y, rect.x, y, player, dx < 0 ? 3 : 2, true,
					dx < 0);
			int x = player.bounds.x = rect.x;
			sceneOverlay.addActorStep(walk, walk + 200, 0L, 2, x, y, x, y, player, dx > 0 ? 3 : 2, false, dx < 0);
			sceneOverlay.addActorStep(walk + 200, walk + 4400, 0L, 2, x, y, x, y, player, 18, true, true);
			int start = walk + 4400;
			String[] strings = GameSystem.getTextLines(252);
			int t1 = start + layoutLines(sceneOverlay, start, strings[0], -100, -100);
			int end = t1 + layoutLines(sceneOverlay, t1, strings[1], -100, -100);
			sceneOverlay.addActorStep(start, start + 650, 0L, 2, x, y + level.getTileSize() * 2,
					x + level.getTileSize() * 4, y + level.getTileSize() * 2, player, 14, true, true);
			sceneOverlay.addActorStep(start + 650, end, 0L, 2, x + level.getTileSize() * 4, y,
					x + level.getTileSize() * 4, y, player, -69, true, true);
			player.bounds.x = x + level.getTileSize() * 4;
			break;
		}
		// Grants subweapon 2, switches the player to it and saves before the scene is built, so
		// the reward survives even if the scene is skipped.
		case 10: {
			GameState state;
			(state = game.saveGame).subWeaponOwned[2] = true;
			player.setWeaponType(2);
			player.weaponLevel = player.weapon.size;
			try {
				RecordStoreHelper.writeRecord(0, state.toBytes());
			} catch (Exception exception) {
                System.out
						.println((new StringBuffer())
								.append("Error serializing saved game in gs_SideScrolling.handleAnimatedSceneStart: ")
								.append(exception).toString());
			}
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y;
			int y = player.getBodyRect().y;
			int dx;
			int walk = Math.abs(dx = player.bounds.x - rect.x) / TW * 500;
			sceneOverlay.addActorStep(0L, walk, 0L, 2, playerOrigX, y, rect.x, y, player, dx < 0 ? 3 : 2, true,
					dx < 0);
			int x = player.bounds.x = rect.x;
			sceneOverlay.addActorStep(walk, walk + 200, 0L, 2, x, y, x, y, player, dx > 0 ? 3 : 2, false, dx < 0);
			sceneOverlay.addActorStep(walk + 200, walk + 4400, 0L, 2, x, y, x, y, player, 18, true, true);
			int start = walk + 4400;
			String[] strings = GameSystem.getTextLines(254);
			int end = start + layoutLines(sceneOverlay, start, strings[0], -100, -100);
			sceneOverlay.addActorStep(start, start + 1250, 0L, 2, x, y, x, y, player, 12, true, true);
			sceneOverlay.addActorStep(start + 1250, end, 0L, 2, x, y, x, y, player, -69, true, true);
			break;
		}
		// The player rises four tiles in pose 0, goes one more, and drops back over 750 ms before
		// holding for the rest of the text.
		case 11: {
			Stage tiledmap = level;
			GameSystem.getScreenHeight();
            overlayScreen = sceneOverlay = new Game(this, tiledmap, "", "", false,
					level.getTileSize() == 16 ? GameSystem.getFont(0) : GameSystem.getFont(1), true);
			player.bounds.y = rect.y;
			player.onGround = true;
			int y = player.getBodyRect().y;
			int dx;
			int walk = Math.abs(dx = player.bounds.x - rect.x) / TW * 500;
			sceneOverlay.addActorStep(0L, walk, 0L, 2, playerOrigX, y, rect.x, y, player, dx < 0 ? 3 : 2, true,
					dx < 0);
			int x = player.bounds.x = rect.x;
			sceneOverlay.addActorStep(walk, walk + 200, 0L, 2, x, y, x, y, player, dx > 0 ? 3 : 2, false, dx < 0);
			sceneOverlay.addActorStep(walk + 200, walk + 4400, 0L, 2, x, y, x, y, player, 18, true, true);
			int start = walk + 4400;
			String[] strings = GameSystem.getTextLines(253);
			int t1 = start + layoutLines(sceneOverlay, start, strings[0], -100, -100);
			int end = t1 + layoutLines(sceneOverlay, t1, strings[1], -100, -100);
			sceneOverlay.addActorStep(start, start + 1000, 0L, 2, x, y, x, y - level.getTileSize() * 4, player, 0,
					true, true);
			sceneOverlay.addActorStep(start + 1000, start + 1150, 0L, 2, x, y - level.getTileSize() * 4, x,
					y - level.getTileSize() * 5, player, -69, true, true);
			sceneOverlay.addActorStep(start + 1150, start + 1900, 0L, 2, x, y - level.getTileSize() * 5, x, y,
					player, -69, true, true);
			player.stop();
			sceneOverlay.addActorStep(start + 1900, end, 0L, 2, x, y, x, y, player, -69, true, true);
			break;
		}
		default:
			break;
		}
		// Cleared once all steps are queued, so later keys go to the scene overlay.
		inTransition = false;
	}

	/**
	 * Copies the player's inventory, weapon, slots and facing back into the save, then releases
	 * the level, boss and player. draw and update must not run after this, since both use level
	 * and player.
	 */
	public final void onDestroy() {
		GameState s = game.saveGame;
		for (int i = 0; i < 21; i++)
            s.itemCounts[i] = player.itemCounts[i];

		if (player.getWeaponLevel() > 2)
            s.weaponType = player.weaponLevel;
		else
            s.weaponType = player.getWeaponLevel();
        s.subWeaponIndex = player.subWeaponIndex;
        s.itemSlot = player.itemSlot;
        s.selectedItem = player.selectedItem;
        s.facingRight = player.enabled;
		overlayScreen = null;
        level.enemies.removeAllElements();
		bossController = null;
		level = null;
		player = null;
		GameSystem.collectGarbage();
	}

	// RC4 key schedule
	private void initCipherKey(byte[] rs) {
		// RC4 key scheduling: start from the identity permutation, then j += S[r] + key[r mod
		// keyLength], masked to 0..255, swapping S[r] and S[j]. The mask also absorbs the negative
		// values of signed bytes. A 20-byte SHA-1 key is reused cyclically.
		for (int i = 0; i < 256; i++)
			rc4State[i] = (byte) i;

		int j = 0;
		for (int r = 0; r < 256; r++) {
			j = j + rc4State[r] + rs[r % rs.length] & 0xff;
			byte t = rc4State[r];
			rc4State[r] = rc4State[j];
			rc4State[j] = t;
		}

		rc4Pos = 0;
		rc4Sum = 0;
	}

	/**
	 * Walks the default-encoded bytes from last to first, h = h × 147 XOR byte, starting at 147
	 * and wrapping on overflow. An empty string gives 147, and "A" gives 147 × 147 = 21609, XOR 65
	 * = 21544.
	 */
	private static final int hashString(String s) {
        byte in[] = s.getBytes();
		int h = 147;
		try {
			int i = in.length;
			while (i > 0) {
				h = ((h * 147) ^ in[--i]);
            }
		} catch (Exception exception) {
        }
        return h;
	}

	/**
	 * Returns 0 until the splash loop has finished once, and the wall clock in milliseconds after
	 * that.
	 */
	public static long getUptime() {
		if (timeEnabled >= 1) {
			return System.currentTimeMillis();
		} else {
			return 0L;
		}
	}

	/**
	 * Each character becomes (char − 1) XOR its index. For example, "bc" becomes 'b' − 1 = 97 XOR
	 * 0 = 'a' and 'c' − 1 = 98 XOR 1 = 'c', giving "ac".
	 */
	private String decodeString(String s) {
        char[] buf = new char[s.length()];
		s.getChars(0, s.length(), buf, 0);
		int shift = (char) 0;
		for (int l = 0; l < buf.length; l++) {
			buf[l] = (char) ((buf[l] - 1) ^ shift++);
        }
		return new String(buf);
	}

	/**
	 * RC4 output: for each byte, i advances, j adds S[i], the two entries swap, and the input byte
	 * is XORed with S[(S[i] + S[j]) mod 256]. The same call therefore encrypts or decrypts. i and
	 * j are stored back so the next call continues the same stream.
	 */
	private void rc4Crypt(byte[] in, int so, byte[] out, int oo, int l) {
		int i = rc4Pos;
		int j = rc4Sum;
		for (int r = 0; r < l; r++) {
			i = i + 1 & 0xff;
			j = j + rc4State[i] & 0xff;
			byte t = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = t;
			out[oo + r] = (byte) (in[so + r] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
		}
		rc4Pos = i;
		rc4Sum = j;
	}

	/**
	 * Loads the standard SHA-1 initial words and clears the counters. It allocates fresh buffers,
	 * which is required because sha1Finish releases them, and it must precede every new hash.
	 */
	private final void resetSha1() {
		int r = 1732584193;
		int m=-271733879;
		int k=-1732584194;
		int l=271733878;
		int j = 0;
		sha1H0 = r;
		sha1H1 = m;
		sha1H2 = k;
		sha1H3 = l;
		sha1H4 = j;
		sha1Count = 0L;
		sha1Used = 0;
		sha1H4 = 0xc3d2e1f0;
		sha1Buffer = new byte[64];
		sha1Words = new int[80];
	}

	/**
	 * Big-endian store: 0x01020304 writes bytes 1, 2, 3, 4 starting at offset.
	 */
	private static void writeInt(byte[] r, int offset, int value) {
		r[offset] = (byte) (value >>> 24);
		r[(offset + 1)] = (byte) (value >>> 16);
		r[(offset + 2)] = (byte) (value >>> 8);
		r[(offset + 3)] = (byte) value;
	}

	// SHA-1 compression of one 64-byte block
	private void sha1Block(byte[] r, int offset) {
        // The 64 bytes become 16 big-endian words. Words 16–79 are the XOR of words i−3, i−8, i−14
        // and i−16, rotated left by one bit.
        int arr[] = sha1Words;
		int pos = offset;
        for (int i = 0; i < 16; i++) {
			arr[i] = (r[pos] << 24 | (r[pos + 1] & 0xff) << 16
					| (r[pos + 2] & 0xff) << 8 | r[pos + 3] & 0xff);
			pos += 4;
        }
		for (int i = 16; i < 80; i++) {
			int t = (arr[i - 3] ^ arr[i - 8] ^ arr[i - 14]
					^ arr[i - 16]);
			arr[i] = t << 1 | t >>> 31;
        }
		int a = sha1H0;
		int b = sha1H1;
		int c = sha1H2;
		int d = sha1H3;
		int e = sha1H4;
		int i = 0;
		// Four 20-round stages using the choose, parity, majority and parity functions with
		// SHA-1's standard round constants, two of them written as negative ints. Each round
		// rotates a left by 5 and b left by 30.
		while (i < 20) {
			int temp = (((a << 5 | a >>> 27) + ((b & c) | ((~ b)& d)) + e) + arr[i]) + 0x5a827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
            i++;
        }
		while (i < 40) {
			int temp = (((a << 5 | a >>> 27) + (b ^ c ^ d)) + e) + arr[i] + 0x6ed9eba1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
            i++;
        }
		while (i < 60) {
			int temp = ((((a << 5 | a >>> 27) + ((b & c) | (b & d) | (c & d)) + e) + arr[i]) - 1894007588);
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
            i++;
        }
		while (i < 80) {
			int temp = (((a << 5 | a >>> 27) + (b ^ c ^ d)) + e) + arr[i] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
            i++;
        }
		// The block result is added into the chaining words, and 512 bits are counted toward the
		// encoded length.
		sha1H0 += a;
		sha1H1 += b;
		sha1H2 += c;
		sha1H3 += d;
		sha1H4 += e;
		sha1Count += 512L;
	}

	/**
	 * Pads with 0x80 and zeros up to byte 56, then the 64-bit bit count. If the 0x80 lands past
	 * byte 55, an extra block is needed: with 60 bytes buffered, padding fills one block and a
	 * second block carries only zeros and the length. The buffers are then released, so a repeated
	 * call just rewrites the same digest.
	 */
	private final void sha1Finish(byte[] r, int offset) {
        if (sha1Buffer != null) {
			int i = sha1Used;
			long l = sha1Count + (i << 3);
			sha1Buffer[i++] = -128;
			if (i > 56) {
				while (i < 64)
					sha1Buffer[i++] = 0;
				sha1Block(sha1Buffer, 0);
				i = 0;
			}
			while (i < 56) {
				sha1Buffer[i++] = 0;
            }
			writeInt(sha1Buffer, 56, (int) (l >> 32));
			writeInt(sha1Buffer, 60, (int) l);
			sha1Block(sha1Buffer, 0);
			sha1Buffer = null;
			sha1Words = null;
        }
		writeInt(r, offset, sha1H0);
		writeInt(r, offset + 4, sha1H1);
		writeInt(r, offset + 8, sha1H2);
		writeInt(r, offset + 12, sha1H3);
		writeInt(r, offset + 16, sha1H4);
	}

	/**
	 * Returns the 20-byte big-endian digest of everything fed since resetSha1.
	 */
	private final byte[] sha1Digest() {
		byte[] r = new byte[20];
		sha1Finish(r, 0);
		return r;
	}

	/**
	 * Tops up a partial buffer first, then compresses whole 64-byte blocks straight from the input
	 * and keeps the remainder. For example, with 10 bytes buffered and 100 new bytes, 54 complete
	 * a block and 46 stay buffered.
	 */
	private final void sha1Update(byte[] r, int offset, int len) {
        if (sha1Used > 0) {
			int space = 64 - sha1Used;
			if (len >= space) {
				System.arraycopy(r, offset, sha1Buffer, sha1Used, space);
				sha1Block(sha1Buffer, 0);
				sha1Used = 0;
				offset += space;
				len -= space;
            }
        }
		while (len >= 64) {
			sha1Block(r, offset);
			offset += 64;
			len -= 64;
        }
		System.arraycopy(r, offset, sha1Buffer, sha1Used, len);
		sha1Used += len;
	}

	private void incrementRunCount() {
        timeEnabled++;
	}

	/**
	 * Big-endian read, the inverse of writeInt.
	 */
	private static int readInt(byte[] r, int offset) {
		return ((r[offset] & 0xff) << 24 | (r[(offset + 1)] & 0xff) << 16
				| (r[(offset + 2)] & 0xff) << 8 | r[(offset + 3)] & 0xff);
	}

	/**
	 * Blob layout: version byte, 7 salt bytes, then an RC4 body. The RC4 key is SHA-1(salt + key).
	 * The body holds data length, flag, data and a 20-byte SHA-1 of the first 8 blob bytes plus
	 * the body before the check. For 519 bytes the body is 511, the check sits at body[491..510],
	 * and 483 data bytes are copied. A short blob, a wrong version, a check mismatch or a flag
	 * other than -1 throws IllegalArgumentException.
	 */
	private byte[] decryptBlob(byte[] key, byte[] blob) {
		int len = blob.length;
		if (len >= 36 && blob[0] == rcKeyIndex) {
			resetSha1();
			sha1Update(blob, 1, 7);
			sha1Update(key, 0, key.length);
			byte[] decryptKey = sha1Digest();
			initCipherKey(decryptKey);
			byte[] body = new byte[len - 8];
			rc4Crypt(blob, 8, body, 0, len - 8);
			resetSha1();
			sha1Update(blob, 0, 8);
			sha1Update(body, 0, len - 28);
			byte[] check = sha1Digest();
			for (int i = 0; i < 20; i++) {
				if (check[i] != body[len - 28 + i]) {
					throw new IllegalArgumentException();
                }
			}
            int dataLen = readInt(body, 0);
            int flag = readInt(body, 4);
			byte[] result = new byte[dataLen];
            if (flag == -1) {
				System.arraycopy(body, 8, result, 0, len - 8 - 28);
				return result;
            }
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds a 16-byte key from the default-encoded bytes of two transformed 8-character strings.
	 * Any exception, including a failed check, yields null.
	 */
	private byte[] loadConfig() {
		try {
			byte[] keyPart = new byte[16];
            System.arraycopy(decodeString("6f<<8754").getBytes(), 0, keyPart,
					0, 8);
            System.arraycopy(decodeString("e:4g>6a@").getBytes(), 0, keyPart, 8,
					8);
			byte key[] = keyPart;
            return decryptBlob(key, encryptedBlob);
		} catch (Exception exception) {
			return null;
        }
    }

	/**
	 * The first 80 plaintext bytes become 20 decimal strings; for example, bytes 0, 0, 1, 0 give
	 * "256". The rest is decoded as the splash image. A null from loadConfig makes the first read
	 * throw, and any failure nulls the blob and asks the MIDlet to destroy itself.
	 */
	private void loadStrings() {
		try {
			encryptedBlob = loadConfig();
			int i = 0;
            for (int l = 0; l < strings.length; l++) {
				strings[l] = (new StringBuffer()).append(
						"")
						.append((encryptedBlob[i] & 0xff) << 24 | (encryptedBlob[i + 1] & 0xff) << 16 | (encryptedBlob[i + 2] & 0xff) << 8 | encryptedBlob[i + 3] & 0xff)
						.toString();
				i += 4;
            }
            splashImage = Image.createImage(encryptedBlob, 80, encryptedBlob.length - 80);
			encryptedBlob = null;
			if (splashImage == null)
                midlet.notifyDestroyed();
        } catch (Exception exception) {
			encryptedBlob = null;
            midlet.notifyDestroyed();
        }
	}

	/**
	 * Draws the text in black at the four one-pixel offsets, then in white on top, so it stays
	 * readable on any background; anchor 20 is top-left.
	 */
	private static final void drawOutlinedText(Graphics g, String s, int i, int j) {
		g.setColor(0);
		g.drawString(s, i, j - 1, 20);
		g.drawString(s, i - 1, j, 20);
		g.drawString(s, i + 1, j, 20);
		g.drawString(s, i, j + 1, 20);
		g.setColor(0xffffff);
		g.drawString(s, i, j, 20);
	}

	/**
	 * Requires the MIDlet to be a MainMidlet: it resets it and then shows its menu.
	 */
	public void onExit() {
		((MainMidlet) midlet).resetAll();
        ((MainMidlet) midlet).showMenu();
    }

	/**
	 * Starts run on a new thread; call it after the MIDlet constructor has made this canvas
	 * current.
	 */
	public void start2() {
		new Thread(this).start();
	}

	/**
	 * Empty, but run still calls it once per shown frame before repainting.
	 */
	private void tick() {
	}

	/**
	 * Decrypts the strings and splash before the canvas becomes current, so the first paint
	 * already has them. It resets the shared runTicks counter to 0, and it does not call
	 * initLevel, so level stays null on this path.
	 */
	public GameScreen(MIDlet midlet, int width, int height, int mode) {
		frameInterval = 64;
		runLimit = 2048L;
		runTicks = 0L;
		GameScreen.midlet = midlet;
        loadStrings();
		setFullScreenMode(true);
        Display.getDisplay(GameScreen.midlet).setCurrent(this);
	}

	/**
	 * Only frames drawn while the canvas is shown add to runTicks. Each one is padded by sleeping
	 * out the rest of the 64 ms, and a slower frame still counts 64. After 2048 / 64 = 32 counted
	 * frames, timeEnabled rises, which switches paint and getUptime, and onExit runs with
	 * exceptions ignored.
	 */
	public void run() {
		while (runTicks < runLimit) {
			if (isShown()) {
				long i = System.currentTimeMillis();
                tick();
				repaint();
				serviceRepaints();
				int j = (int) (System.currentTimeMillis() - i);
                if (j < frameInterval) {
					try {
						Thread.sleep(frameInterval - j);
					} catch (Exception exception) {
                    }
                    runTicks += frameInterval;
				} else {
                    runTicks += frameInterval;
                }
            } else {
				// Wait a frame for the display to show the canvas.
				try {
					Thread.sleep(frameInterval);
				} catch (Exception exception) {
				}
			}
		}
		incrementRunCount();
		try {
			onExit();
		} catch (Exception exception) {
        }
	}

	/**
	 * While the splash is active, each paint transforms one more strings entry, so 20 paints
	 * finish all of them within the 32-frame loop. The splash then draws a black screen, the image
	 * centred (anchor 3) and the text in the top-left corner. Afterwards it draws the level only
	 * if one exists.
	 */
	public void paint(Graphics g) {
		if (timeEnabled < 1) {
			if (decodeProgress < 20) {
				strings[decodeProgress] = decodeString(strings[decodeProgress]);
				decodeProgress++;
            }
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			if (splashImage != null) {
				g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
			drawOutlinedText(g, new String(domainBytes), 2, 2);
		}
		else if (level != null) draw(g);
    }

	/**
	 * Compares seedD with the hash of strings[3] minus the current runTicks. The result depends on
	 * how far the frame loop has run and on whether entry 3 has been transformed yet.
	 */
	public static boolean isTrialExpired() {
		return seedD != hashString(strings[3]) - runTicks;
	}

	/**
	 * Compares seedL with the hash of strings[11] minus runTicks. Like isTrialExpired, its result
	 * changes with runTicks and with paint's progress through strings.
	 */
	public static boolean isLicenseInvalid() {
        return seedL != hashString(strings[11]) - runTicks;
    }
}
