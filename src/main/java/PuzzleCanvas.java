/*
 * Runs a MIDP puzzle game on one full-screen GameCanvas. run() loops on the static sceneId and
 * hands each frame to a scene method (language pick, loading, menu, story, world map, level,
 * summary, ending, help); most of these run their own polling loops and return after setting the
 * next sceneId. Keys reach those loops through keyPressed and takeKey, while paint draws whatever
 * screenState the active scene last set, reading the same shared fields (cursorX, phase, subState,
 * loopIndex, lines) that the loops update. Progress lives in three record stores: "LANGUAGE" for
 * the chosen language, "DC" for a 200-byte packed save read by initGame and written by
 * saveProgress, and "HIGHSCORE" for the score and story flags. Images and texts are loaded under
 * sceneId -1 before any later scene, since those scenes index sprites and texts directly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * run() is the game loop; once keepLooping is cleared it queues this object with callSerially and
 * calls app.exit().
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {

    /**
     * When true, runLevel skips the enemy collision test and the main menu draws texts[0x15] under
     * the current item.
     */
    private boolean invincible = false;
    /**
     * Gates updateHighScore: a higher score is kept and saved only while this is true.
     */
    private boolean scoreEnabled = true;
    /**
     * All sprite images concatenated, as read from the "img" resource by loadImageTable;
     * createSprite cuts one image out of it using imageOffsets relative to imageOffsets[0].
     */
    private byte[] imageData;

    private Main app;
    /**
     * Left and right soft-key labels, drawn in the bottom bar by paint; a null entry is skipped,
     * so setSoftKey(i, null) hides that label.
     */
    private String[] softKeyLabels = {" ", " "};
    /**
     * Latest key code from keyPressed; takeKey hands it over and zeroes it, so each press is seen
     * by one poll, and a second press before the next poll replaces the first.
     */
    private int pressedKey = 0;
    /**
     * Selected language, 0 to 4; picks the block of strings loadTextBlock reads from all.txt and
     * is persisted in the "LANGUAGE" store.
     */
    private int languageIndex = 0;
    private String[] menuItems = null;
    /**
     * Key taken this frame, shared by run() and every scene loop; each of them calls takeKey
     * itself, so a key consumed in one place is gone for the others.
     */
    private static int lastKey;

    /**
     * Loading bar position. loadImages sets it to 0, adds 1 after the offset table and 1 per
     * sprite, and so ends at 1 + 0x65 = 0x66, the total paintLoading divides by; the bar is full
     * exactly when loading ends.
     */
    private int loadProgress;
    /**
     * Vertical anchor for menu text; paint's menu branch sets it to 0x5d before laying out the
     * high score and the item name.
     */
    private int textY;
    /**
     * Selects the branch of paint (for example 2 menu, 12 level, 30 level select, 40 story, 101
     * world map); scene methods set it separately from sceneId, which selects the logic.
     */
    private int screenState;
    /**
     * Frame counter for the overlay shown in runLevel (intro, hit, clear). In those level states
     * paint draws the overlay while 0 < flashFrames <= flashLimit and resets the counter to 0 once
     * it passes the limit, which is how the hit overlay's counter starts again from 1 for the next
     * attempt.
     */
    private int flashFrames;
    /**
     * Sprite index of the current overlay, chosen by runLevel: 87 for the intro, 0x58 after an
     * enemy hit (paint then also draws sprites[35] on the avatar), 0x5a or 0x59 on clear.
     */
    private int flashType;
    /**
     * Last frame of the overlay; runLevel moves on when flashFrames exceeds it.
     */
    private int flashLimit;
    /**
     * Number of world-map stages opened beyond the first. The map lets the marker reach stages 0
     * to unlockedStages, the story shows texts[0x21 + unlockedStages], and the value 6 switches
     * the story to the final text. Stored as one byte in the "DC" record.
     */
    private int unlockedStages;
    /**
     * Per-stage flags, set by runLevel when the last level of a stage is cleared for the first
     * time; runStory counts the first six of them to rebuild unlockedStages. Saved in "HIGHSCORE".
     */
    private boolean[] stageCleared = new boolean[7];
    /**
     * True while a story screen is due; runStory returns at once when it is false. Stored inverted
     * in "DC" (0 means pending), so a missing save starts with the story.
     */
    private boolean storyPending = true;
    /**
     * Sprite shown on the story screen, chosen in runStory from unlockedStages; the value 0 makes
     * paint use sprites[6] instead.
     */
    private int faceIndex = 0;
    /**
     * Wrapped text lines written by paint (story, confirm, closing and ending screens) and read by
     * runStory and runEndingScroll to decide when paging is finished, so those loops depend on a
     * repaint having run first.
     */
    private String[] lines;

    /**
     * True while the world-map marker is travelling between stages in phase 6; paint then frames
     * the path dot at loopIndex instead of the stage marker.
     */
    private boolean moving = false;
    /**
     * Set after runClosingScreen has been shown once; clearing the last level of stage 6 again
     * then goes straight back to the menu.
     */
    private boolean closingShown = false;
    /**
     * Set by runSummary and saved in "HIGHSCORE"; while it or bonusDone is set, runStory stops
     * recomputing unlockedStages from stageCleared.
     */
    private boolean clearedAll = false;
    /**
     * Set when the ending scroll finishes. runEndingScroll does nothing while it is set, and
     * runLevel and runStory skip their ending and summary triggers.
     */
    private boolean bonusDone = false;
    /**
     * Set when a level is entered from the stage strip. During the one painted frame before
     * runWorldMap leaves, paint keeps the previous bottom-bar message; paint's level branch clears
     * the flag.
     */
    private boolean wipeFlag = false;
    /**
     * Level-select cursor column and row, remembered after a level is chosen so that returning
     * from a replay reopens on that cell; runMenu zeroes both before opening level select.
     */
    private int savedX;
    private int savedY;
    /**
     * Count of bonus cells earned with a perfect clear; reaching 8 in runLevel starts the ending
     * scroll. Saved in "HIGHSCORE".
     */
    private int perfectCount;
    /**
     * Y positions for the 24 frames of the ending's first animation. runEndingScroll counts
     * animCounter from 1 to 24 (0x18) in subState 0 and paint reads index animCounter - 1, so the
     * array length must stay 24.
     */
    private int[] jumpOffsets = {
            -56, -48, -40, -32, -24, -16, -8, 0, 8, 16,
            24, 16, 12, 10, 10, 12, 16, 24, 20, 19, 20,
            24, 22, 24};

    /**
     * Cleared only by scene -10; ends run()'s loop.
     */
    private boolean keepLooping = true;
    /**
     * The single MIDI player; loadSong closes any previous one first, so at most one tune is held.
     */
    private Player musicPlayer;
    /**
     * Tunes indexed by playBgm; indices 0 to 2 loop without end and the rest play once.
     */
    private String[] songFiles = {
            "/bgm_map.mid", "/bgm_1.mid", "/bgm_2.mid", "/nice.mid",
            "/start.mid", "/fantastic.mid", "/hit.mid", "/dead.mid"};
    /**
     * Time stamp of the last waitFrame call, used to pad loop iterations; several scenes reset it
     * before their loop so that setup time does not shorten the first wait.
     */
    private static long lastFrameTime = 0;
    private static Image logoImage;
    /**
     * Medium system font shared by all text drawing; lineHeight is its height, and most layouts
     * are computed from it.
     */
    private static Font font;
    private static final int lineHeight;
    /**
     * Best total from updateHighScore, loaded from and saved to "HIGHSCORE"; the menu prints it
     * unless it is -1.
     */
    private static int highScore;
    /**
     * Current string table: the five language names while a language is being chosen, then the 49
     * strings of the chosen language, indexed by number throughout paint and the soft-key labels.
     */
    private static String[] texts;
    private static Graphics bufferGraphics;
    private static long frameStart;
    /**
     * Sprites cut from the "img" data, 0x65 of them; an entry is null if its image could not be
     * created.
     */
    public static Image[] sprites;
    /**
     * Byte offsets of each sprite in the "img" data: 0x65 values read from the resource plus a
     * fixed end offset at index 0x65, so sprite i spans offsets[i] to offsets[i + 1].
     */
    private int[] imageOffsets;
    /**
     * Highlighted answer in the confirm dialog; confirmChoice returns true when answer 0 is
     * chosen.
     */
    private int menuIndex = 0;
    /**
     * Main-menu item 0 to 4 as dispatched in runMenu: 0 story then map, 1 reset progress then
     * story, 2 level select, 3 sound toggle, 4 help.
     */
    private int subMenu = 0;
    /**
     * Last tune index requested through playBgm. It is kept even while sound is off, so turning
     * sound on or showNotify can restart it; requests with -1 leave it unchanged.
     */
    private int lastSoundIndex = -1;
    /**
     * Total from the last updateHighScore run; it is also printed under the level-clear overlay.
     */
    private int score = 0;
    /**
     * Index of the first of the three story or ending lines shown; advanced by 3 per confirm.
     */
    private int scroll = 0;
    private int lineOffset;
    /**
     * Sound preference; playBgm plays nothing while it is false. Stored inverted in "DC" (0 means
     * on), so a missing save starts with sound on.
     */
    private boolean soundOn;
    private static int repaintFlag = 0;
    /**
     * Cleared, together with repaintFlag, by the next limitFrameRate call.
     */
    public static int touchFlag = 0;
    /**
     * In level select these hold the grid column (0 to 9) and row (0 to 4); on the world-map strip
     * they hold the pixel position of the selection frame, which phase 4 moves toward layout
     * targets.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Horizontal scroll of the stage strip in pixels, changed 8 at a time in phase 4 to keep the
     * target slot on screen.
     */
    public int scrollX;
    /**
     * Offset added to sprite 23 for the avatar: 0 up, 2 down, 4 left, 6 right, plus 1 on alternate
     * moves; 8 after a hit and 10 on clear.
     */
    public int poseIndex;
    /**
     * Bonus cells earned since the map last checked. runLevel adds to it; runWorldMap, on seeing
     * it non-zero in phase 3, runs phase 10 for a frame and clears it.
     */
    public int bonusCount;
    /**
     * First level id of each map stage, plus the end value 0x32 (50). Stage s holds levels
     * stageStarts[s] to stageStarts[s + 1] - 1, so stage 2 covers levels 8 to 13, and a level's id
     * is stageStarts[stageIndex] + stepIndex.
     */
    public int[] stageStarts = {0, 0x3, 0x8, 0xe, 0x15, 0x1f, 0x2d, 0x32};
    /**
     * X,y pairs of each stage's marker on the world map, drawn after translating by (20, 20).
     */
    public int[] pieceHomes = {0x21, 0x49, 0x30, 0x31, 0x4e, 0x32, 0x41, 0x28, 0x44,
            0x18, 0x72, 0x1b, 0x8a, 0x12};
    /**
     * Start index into pathPoints for each stage; phase 6 walks the dots between two of these, and
     * paintStageBackground draws the dots before stageOffsets[unlockedStages].
     */
    public int[] stageOffsets = {0, 9, 17, 20, 22, 29, 0x20};
    /**
     * X,y pairs of the path dots drawn between stage markers, also offset by (20, 20).
     */
    public int[] pathPoints = {0x1c, 0x47, 0x16, 0x45, 0x12, 0x40, 0x13, 0x3a, 0x16,
            0x36, 0x1c, 0x33, 0x21, 0x32, 0x27, 0x32, 0x2c, 0x33, 0x39, 0x35, 0x3d, 0x39, 0x3f,
            0x3d, 0x44, 0x41, 0x49, 0x43, 0x4e, 0x43, 0x51, 0x3f, 0x52, 0x3a, 0x51, 0x2e, 0x4f,
            0x2a, 0x4a, 0x2a, 0x42, 0x24, 0x43, 0x1f, 0x4d, 0x1a, 0x51, 0x1c, 0x57, 0x20, 0x5c,
            0x24, 0x62, 0x26, 0x68, 0x25, 0x6e, 0x22, 0x7d, 0x1e, 0x83, 0x1d, 0x88, 0x1b};
    /**
     * The eight level ids whose first perfect clear sets bit 0x400 and counts toward perfectCount
     * and the summary's bonus total.
     */
    public int[] bonusCells = {0x0b, 0x10, 0x13, 0x18, 0x1c, 0x22, 0x27, 0x2b};
    /**
     * Move target for each of the 50 levels. It is shown as the second number in the map's
     * "count/target" line and used by updateHighScore, which gives 100 points at or under the
     * target and 10 fewer per extra move. paint lowers an entry when the player's stored count
     * beats it.
     */
    public int[] bestScores = {
            4, 5, 9, 7, 9, 8, 0xb, 0xd, 9, 0x13, 0xf, 0x18, 0x11, 0x10,
            0x11, 0x15, 0x15, 0x16, 0x12, 0xc, 0x1c, 0xd, 0x1d, 0x15, 0x1e,
            0x10, 0x1e, 0x12, 0x26, 0x1f, 0x16, 0x22, 0x15, 0x1c, 0x1a, 0x20,
            0x26, 0x11, 0x14, 0x1c, 0x1e, 0x28, 0x2d, 0x1e, 0x25, 0x16, 0x15,
            0x23, 0x14, 0x2c};
    /**
     * Help paging: pageSize lines per page, pageCount wrapped lines in total, and pageTop the
     * first line shown.
     */
    public int pageSize;
    public int pageCount;
    public int pageTop;
    /**
     * Help text wrapped to 0xac pixels, rebuilt every frame by scrollHelp.
     */
    public String[] wrappedLines;
    /**
     * Scratch index shared by the run loops and paint. paint's loops overwrite it on several
     * screens, but in map phase 6 paint reads it as the path dot to frame, so any code that needs
     * its value must set it again each frame.
     */
    public int loopIndex;
    /**
     * Scratch value, like loopIndex: the target path dot in map phase 6, a slot counter while
     * layout is built, and a scrolled x inside paint.
     */
    public int drawOffset;
    /**
     * Per-scene frame counter; it is reset when a scene or phase starts and compared against fixed
     * frame counts to time animations.
     */
    public int animCounter;
    /**
     * Used by runSummary, which resets it to 0, as the index of the unlockFlags entry it sets to
     * 1.
     */
    public int bossHits = 0;
    /**
     * Count of bonus cells with bit 0x400, computed by runSummary; 7 or more leads to the ending
     * scroll and a different result sprite.
     */
    public int bonusCollected = 0;
    /**
     * Count of levels among ids 0 to 44 with bit 0x100, computed by runSummary.
     */
    public int starCount = 0;
    /**
     * Grid cell index from the previous frame in level select; a change triggers the stageIndex
     * update, and paint draws a dim frame on that cell.
     */
    public int lastCell = 0;
    /**
     * World-map state: 0 choose a stage, 1 open the strip, 2 build layout, 3 choose a level, 4
     * animate a step, 5 close the strip, 6 walk to another stage; 10 and 11 make a one-frame pause
     * after a bonus.
     */
    public int phase = 0;
    /**
     * Sub-state of the active scene. In runLevel: 0 load, 9 and 7 short waits, 8 intro, 1 and 2
     * input, 3 movement, 4 cell check, 5 hit, 6 clear. runSummary and runEndingScroll use their
     * own small ranges.
     */
    public int subState = 0;
    /**
     * In map phase 0, the pressed direction (0 up, 1 down, 2 left, 3 right, -1 none) used to index
     * moveDeltas; in phases 3 and 4, the strip step the cursor is leaving.
     */
    public int lastDir = 0;
    /**
     * Positive when runWorldMap should leave for the level on the next frame; otherwise set back
     * to -1 each frame.
     */
    public int pendingInput = 0;
    /**
     * Text for the world map's bottom bar, recomputed by paint.
     */
    public String message = "";
    /**
     * Kind of each of the 50 levels on its stage strip (0 to 5). The kind sets the slot's spacing
     * and row in layout, which neighbours are revealed, which keys move from it in phase 3, and
     * the connector drawn after it. Kind 5 appears exactly at each stage's last level.
     */
    public int[] tileTypes = {
            0, 1, 5, 0, 1, 1, 1, 5, 0, 1, 2, 3, 4, 5, 0, 2,
            3, 4, 2, 3, 5, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 0,
            1, 2, 3, 4, 1, 1, 2, 3, 4, 1, 2, 3, 5, 0, 1, 1, 1, 5};
    /**
     * Stage change per direction, four entries per stage in the order up, down, left, right; 0
     * means no move. For example, from stage 0 both up and left lead to stage 1.
     */
    public int[] moveDeltas = {
            1, 0, 1, 0, 0, -1, -1, 1, 1, -1, -1, 0, 1, -1, 0, -1, 0, -1, 0,
            1, 0, -1, -1, 1, 0, -1, -1, 0};
    /**
     * Stage strip built in map phase 2: three ints per slot (icon kind, x, y) for up to 14 slots.
     * Kind 0 hides a slot and blocks moves onto it.
     */
    public int[] layout = new int[0x2a];

    static {
        // Runs before any instance exists: fixes the font and lineHeight, starts the frame clock,
        // and allocates the avatar, 49 enemies, and the 50-entry stageData and 6-entry unlockFlags
        // arrays held by the static fields below.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
        frameStart = System.currentTimeMillis();
        avatar = new Actor();
        enemies = new Actor[49];
        stageData = new int[50];
        unlockFlags = new int[6];
    }

    /**
     * Switches to full screen and clears the 0xb0 by 0xbe (176 by 190) play area to white; the 18
     * pixels below it form the soft-key bar that paint fills from y 190.
     */
    public PuzzleCanvas(Main app) {
        super(false);
        this.app = app;
        setFullScreenMode(true);
        bufferGraphics = getGraphics();
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(0xff, 0xff, 0xff);
        bufferGraphics.fillRect(0, 0, 0xb0, 0xbe);
        touchFlag = 0;
    }

    /**
     * Releases any previous player, then creates a MIDI player and takes it through realize,
     * volume and prefetch; the volume control is read after realize. Failures are swallowed: if
     * creation fails, musicPlayer stays null, and if a later step fails, the player is left
     * unprefetched, so startSong will not start it.
     */
    private void loadSong(String path) {
        if (musicPlayer != null) {
            releaseSound();
        }
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            musicPlayer.realize();
            setVolume(0x64);
            musicPlayer.prefetch();
            musicPlayer.getControl("MIDIControl");
        } catch (Exception e) {
        }
    }

    /**
     * Only PREFETCHED counts as ready, so a player that is already playing is not started again.
     */
    private boolean isSongReady() {
        return musicPlayer.getState() == Player.PREFETCHED;
    }

    /**
     * Sets the loop count (-1 repeats without end) and starts the player if it has reached
     * PREFETCHED; does nothing when there is no player.
     */
    private void startSong(int loops) {
        if (musicPlayer == null) {
            return;
        }
        try {
            musicPlayer.setLoopCount(loops);
            if (isSongReady()) {
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the player only while it is playing; a prefetched player is left as it is.
     */
    private void stopSong() {
        if (musicPlayer == null) {
            return;
        }
        if (musicPlayer.getState() == Player.STARTED) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the player, spins until it reports a state other than STARTED, then closes it and
     * drops the reference.
     */
    private void releaseSound() {
        try {
            if (musicPlayer != null) {
                stopSong();
                while (musicPlayer.getState() == Player.STARTED) {
                }
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the level on VolumeControl's 0 to 100 scale; the 0x64 passed by loadSong is 100. A
     * missing control throws, and loadSong catches the exception.
     */
    private void setVolume(int level) {
        VolumeControl vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
        vc.setLevel(level);
    }

    /**
     * Records any index from 0 to 7 as lastSoundIndex, even while sound is off. With sound on, it
     * stops the current tune and, for an index of 0 or more, loads and starts a new player; scenes
     * call playBgm(-1) to silence the music.
     */
    private void playBgm(int index) {
        if (index > -1 && index < 8) {
            lastSoundIndex = index;
        }
        if (soundOn) {
            try {
                for (int i = 0; i < 8; i++) {
                    stopSong();
                }
                if (index > -1) {
                    loadSong(songFiles[index]);
                    // The map tune and the two stage tunes repeat; every other tune plays once.
                    if (index == 0 || index == 1 || index == 2) {
                        startSong(-1);
                    } else {
                        startSong(1);
                    }
                    return;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Each repaint followed by serviceRepaints forces paint (screenState -1) to redraw the bar
     * before the next slow step on this thread.
     */
    private void loadImages() throws Exception {
        loadProgress = 0;
        repaint();
        serviceRepaints();
        imageOffsets = new int[0x66];
        loadImageTable(imageOffsets, 0x65);
        loadProgress++;
        repaint();
        serviceRepaints();
        sprites = new Image[0x65];
        for (int i = 0; i < 0x65; i++) {
            sprites[i] = createSprite(i);
            loadProgress++;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Reads count big-endian ints into offsets, stores the fixed end offset in slot 0x65, then
     * reads the bytes from offsets[0] up to that end into imageData. Read errors are swallowed,
     * which can leave imageData partly filled; the separate close block also absorbs a null
     * stream.
     */
    private void loadImageTable(int[] offsets, int count) throws Exception {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("img"));
            for (int idx = 0; idx < count; idx++) {
                offsets[idx] = dis.readInt();
            }
            offsets[0x65] = 0x12dc7;
            int size = offsets[0x65] - offsets[0];
            imageData = new byte[size];
            for (int idx = 0; idx < size; idx++) {
                imageData[idx] = dis.readByte();
            }
        } catch (Exception e) {
        }
        try {
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds one sprite from its slice of imageData, starting at imageOffsets[index] -
     * imageOffsets[0] with length imageOffsets[index + 1] - imageOffsets[index]. Returns null when
     * decoding fails, and runs the garbage collector after each image.
     */
    private Image createSprite(int index) {
        Image img = null;
        try {
            img = Image.createImage(imageData, imageOffsets[index] - imageOffsets[0],
                    imageOffsets[index + 1] - imageOffsets[index]);
        } catch (Exception e) {
        } finally {
            System.gc();
        }
        return img;
    }

    /**
     * The finally block runs after the return value has been taken, so the caller gets the key and
     * pressedKey is left at 0.
     */
    private int takeKey() {
        try {
            return pressedKey;
        } finally {
            pressedKey = 0;
        }
    }

    public final void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    private void setSoftKey(int index, String label) {
        softKeyLabels[index] = label;
    }

    /**
     * Builds the board and restores progress from the 200-byte "DC" record. Bytes 0 to 99 hold the
     * 50 stageData words, high byte first; bytes 100 and 101 the play time in seconds (converted
     * to milliseconds); 102 deaths; 103 coins; 104 to 109 unlockFlags; 110 sound (0 on); 111
     * unlockedStages; 112 the story flag (0 pending). With no saved record the buffer stays zero,
     * which gives empty stages, sound on, the story pending and unlockedStages 0.
     */
    private void initGame() {
        board = new Level(0xb0, 0xbe);
        stageIndex = 0;
        stepIndex = 0;
        currentStage = 0;
        cursorX = 0;
        cursorY = 0;
        scrollX = 0;
        byte[] buf = new byte[0xc8];
        loadRecord(buf, 0xc8);
        int idx;
        for (idx = 0; idx < 50; idx++) {
            // Example: the bytes 0x12, 0x05 give 0x1205, that is flag bits 0x1200 and a best of 5
            // moves.
            stageData[idx] = (buf[idx * 2 + 0] & 0xff) * 256 + (buf[idx * 2 + 1] & 0xff);
        }
        // idx is 50 after the loop, so these reads start at byte 100, straight after the stage
        // words.
        playTime = ((buf[idx * 2 + 0] & 0xff) * 256 + (buf[idx * 2 + 1] & 0xff)) * 1000;
        deaths = buf[idx * 2 + 2] & 0xff;
        coins = buf[idx * 2 + 3] & 0xff;
        int k;
        for (k = 4; k < 10; k++) {
            unlockFlags[k - 4] = buf[idx * 2 + k] & 0xff;
        }
        soundOn = buf[idx * 2 + k] == 0;
        unlockedStages = buf[idx * 2 + k + 1];
        storyPending = buf[idx * 2 + k + 2] == 0;
        lastTick = 0;
        bonusCount = 0;
        // unlockFlags[0] is forced on after loading, whatever the save held.
        unlockFlags[0] = 1;
        // Called after the "DC" load, so the HIGHSCORE record sets highScore, stageCleared,
        // clearedAll, bonusDone and perfectCount last.
        loadHighScore();
    }

    /**
     * Sleeps until at least 0x53 ms have passed since the previous call. Called 30 ms later,
     * elapsed is 30 - 83 = -53, so it sleeps 53 ms; a call that comes later than 0x53 ms does not
     * sleep.
     */
    private static void waitFrame() {
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - lastFrameTime - 0x53) < 0L) {
            try {
                Thread.sleep(-elapsed);
            } catch (Exception e) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Restores the language from "LANGUAGE" record 1 (on error it stays 0), then loops: take a
     * key, paint, pace, run the scene for sceneId, paint and pace again. Scene methods with their
     * own loops return only after changing sceneId, and any Throwable is printed while the loop
     * continues.
     */
    public final void run() {
        bufferGraphics = getGraphics();
        RecordStore rs = null;
        try {
            try {
                // Opening with create set to true makes an empty store on the first run, so the
                // later deleteRecordStore in the language save finds it.
                byte[] data = (rs = RecordStore.openRecordStore("LANGUAGE", true))
                        .getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                languageIndex = dis.readInt();
                dis.close();
            } catch (Exception exception) {
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        } catch (Exception exception) {
        }
        // Start on the language selection screen.
        sceneId = -2;
        lastFrameTime = System.currentTimeMillis();
        while (keepLooping) {
            try {
                lastKey = takeKey();
                repaint();
                serviceRepaints();
                waitFrame();
                switch (sceneId) {
                    case -10:
                        keepLooping = false;
                        break;
                    case -2:
                        // Re-reads the five names and the current language block on every frame of
                        // this screen. menuItems keeps the five-name array even after
                        // loadTextBlock replaces texts.
                        menuItems = loadMenuTexts();
                        loadTextBlock(languageIndex);
                        screenState = -2;
                        if (lastKey == KEY_NUM2 || lastKey == -1) {
                            // Up and down wrap within 0 to 4: up from 0 goes to 4, and down from 4
                            // goes to 0.
                            languageIndex = languageIndex != 0 ? languageIndex - 1 : 4;
                        }
                        if (lastKey == KEY_NUM8 || lastKey == -2) {
                            languageIndex = languageIndex != 4 ? languageIndex + 1 : 0;
                        }
                        if (lastKey == KEY_NUM5 || lastKey == -5) {
                            loadTextBlock(languageIndex);
                            setSoftKey(0, "");
                            setSoftKey(1, texts[0]);
                            RecordStore saveStore = null;
                            try {
                                try {
                                    // Deleting and recreating the store makes the new record's id
                                    // 1 again, the id read back at start-up.
                                    RecordStore.deleteRecordStore("LANGUAGE");
                                    saveStore = RecordStore.openRecordStore("LANGUAGE", true);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    DataOutputStream dos = new DataOutputStream(baos);
                                    dos.writeInt(languageIndex);
                                    byte[] data = baos.toByteArray();
                                    saveStore.addRecord(data, 0, data.length);
                                } finally {
                                    if (saveStore != null) {
                                        saveStore.closeRecordStore();
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("save language exception: " + e);
                            }
                            sceneId = -1;
                        }
                        break;
                    case -1:
                        screenState = -1;
                        try {
                            // Images must exist before initGame and the menu, which draw sprites;
                            // a failure exits the application.
                            loadImages();
                            initGame();
                            sceneId = 2;
                        } catch (Exception e) {
                            app.exit();
                        }
                        break;
                    case 2:
                    case 13:
                        // runMenu returns the next sceneId and also assigns sceneId inside some of
                        // its branches.
                        sceneId = runMenu();
                        break;
                    case 5:
                    case 12:
                        // 5 replays a level from level select and 12 plays it from the world map;
                        // runLevel keeps looping while sceneId stays one of these and sets the
                        // next scene itself.
                        runLevel();
                        break;
                    case 10:
                        runStory();
                        // The story falls through to the world map in the same frame unless it
                        // chose the summary (14).
                        if (sceneId == 14) {
                            break;
                        }
                        // fall through
                    case 11:
                        runWorldMap();
                        break;
                    case 14:
                        runSummary();
                        break;
                    case 15:
                        runEndingScroll();
                        break;
                    case 16:
                        runLevelSelect();
                        break;
                    case 80:
                        scrollHelp();
                        break;
                    default:
                        break;
                }
                repaint();
                limitFrameRate(true);
            } catch (Throwable e) {
                System.out.println(e);
            }
        }
        Display.getDisplay(app).callSerially(this);
        app.exit();
    }

    /**
     * Runs one frame of the help screen from run(): rewraps texts[23], pages by whole screens, and
     * returns to the menu on -7. pageSize is the number of lines that fit below the title: with a
     * 16-pixel line height, (190 - 51) / 16 = 8.
     */
    private void scrollHelp() {
        wrappedLines = splitLines(texts[23], 0xac);
        pageCount = wrappedLines.length;
        pageSize = (0xbe - (lineHeight + 0x23)) / lineHeight;
        // run() already took this frame's key; if that key was empty, another one is taken here.
        if (lastKey == 0) {
            lastKey = takeKey();
        }
        screenState = 80;
        setSoftKey(0, null);
        setSoftKey(1, texts[1]);
        // Paging down needs another page to exist, and paging up needs a full page above, so
        // pageTop stays a multiple of pageSize counted from 0.
        if (pageTop + pageSize < pageCount && (lastKey == KEY_NUM8 || lastKey == -2)) {
            pageTop += pageSize;
        }
        if (pageTop - pageSize >= 0 && (lastKey == KEY_NUM2 || lastKey == -1)) {
            pageTop -= pageSize;
            if (pageTop < 0) {
                pageTop = 0;
            }
        }
        if (lastKey == -7) {
            sceneId = 2;
            screenState = 2;
        }
    }

    /**
     * Draws the title centred in the frame from clearScreen, pageSize lines from pageTop, and
     * small arrows at the bottom or top when more lines lie below or above.
     */
    private void paintHelp(Graphics g) {
        int y = lineHeight + 26;
        clearScreen(g);
        g.setColor(0xff, 0xff, 0xff);
        drawShadowText(g, texts[22], (0xb0 - font.stringWidth(texts[22])) / 2, 3);
        g.setColor(0xff, 0xff, 0xff);
        if (wrappedLines != null && pageTop < pageCount) {
            for (int row = pageTop; row < pageTop + pageSize; row++) {
                if (row < wrappedLines.length) {
                    g.drawString(wrappedLines[row], 4, y, 20);
                    y += lineHeight;
                }
            }
        }
        if (pageTop + pageSize < pageCount) {
            g.drawLine(0x58, 0xb6, 0x58, 0xbb);
            g.drawLine(0x58, 0xbb, 0x56, 0xb9);
            g.drawLine(0x58, 0xbb, 0x5a, 0xb9);
        }
        if (pageTop - pageSize >= 0) {
            g.drawLine(0x58, lineHeight + 16, 0x58, lineHeight + 11);
            g.drawLine(0x58, lineHeight + 11, 0x56, lineHeight + 13);
            g.drawLine(0x58, lineHeight + 11, 0x5a, lineHeight + 13);
        }
    }

    /**
     * Blacks out the play area and draws the white title frame, whose height follows the font.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 0xb0, 0xbe);
        g.setColor(0xff, 0xff, 0xff);
        g.drawRect(2, 2, 0xac, lineHeight + 4);
    }

    /**
     * Draws the text in red over a white copy offset one pixel down and right.
     */
    private static void drawShadowText(Graphics g, String str, int x, int y) {
        g.setColor(0xff, 0xff, 0xff);
        g.drawString(str, x + 1, y + 1, 20);
        g.setColor(0xff, 0, 0);
        g.drawString(str, x, y, 20);
    }

    /**
     * Main menu loop with its own frame pacing. Left and right step through five items with
     * wrap-around; when no stage is opened and the story is pending, item 0 is skipped in both
     * directions. Select acts on subMenu, and -7 saves and exits. Returns the next sceneId for
     * run() to store.
     */
    private int runMenu() {
        screenState = 2;
        subMenu = 0;
        // Entering with sceneId 13 opens the menu on the level-select item.
        if (sceneId == 13) {
            subMenu = 2;
        }
        if (unlockedStages == 0 && storyPending && subMenu == 0) {
            subMenu = 1;
        }
        playBgm(-1);
        byte[] resetFlag = new byte[1];
        resetFlag[0] = 1;
        do {
            limitFrameRate(true);
            lastKey = takeKey();
            repaint();
            serviceRepaints();
            if (lastKey == -3 || lastKey == KEY_NUM4) {
                // (subMenu + 4) % 5 steps back with wrap-around: from 1 it gives 0, which the skip
                // rule then turns into 4 on a fresh save.
                subMenu = (subMenu + 4) % 5;
                if (unlockedStages == 0 && storyPending && subMenu == 0) {
                    subMenu = 4;
                }
                continue;
            }
            if (lastKey == -4 || lastKey == KEY_NUM6) {
                subMenu = (subMenu + 1) % 5;
                if (unlockedStages == 0 && storyPending && subMenu == 0) {
                    subMenu = 1;
                }
                continue;
            }
            if (lastKey != -5 && lastKey != KEY_NUM5) {
                if (lastKey == -7) {
                    saveProgress();
                    app.exit();
                    return -10;
                }
                continue;
            }
            switch (subMenu) {
                case 0:
                    stageIndex = 0;
                    stepIndex = 0;
                    sceneId = 10;
                    return 10;

                case 1:
                    // Confirmation is asked only when progress exists; choosing the second answer
                    // returns to the menu.
                    if (unlockedStages != 0 && !confirmChoice()) {
                        screenState = 2;
                        continue;
                    }
                    for (int i = 0; i < 7; i++) {
                        stageCleared[i] = false;
                    }
                    closingShown = false;
                    clearedAll = false;
                    bonusDone = false;
                    perfectCount = 0;
                    starCount = 0;
                    unlockedStages = 0;
                    scroll = 0;
                    storyPending = true;
                    for (int i = 0; i < 50; i++) {
                        // Keeps only bits 0x1000 and 0x200 of each level, erasing its best count
                        // and other flags: 0x1305 becomes 0x1200.
                        stageData[i] = stageData[i] & 0x1200;
                    }
                    deaths = 0;
                    playTime = 0;
                    coins = 0;
                    saveProgress();
                    stageIndex = 0;
                    stepIndex = 0;
                    sceneId = 10;
                    return 10;

                case 2:
                    // Level select runs inside this loop. Choosing a level sets sceneId 5, which
                    // the menu returns; backing out sets sceneId 2, and the menu keeps running.
                    if (sceneId != 13) {
                        savedX = 0;
                        savedY = 0;
                        runLevelSelect();
                    }
                    if (sceneId == 5) {
                        return 5;
                    }
                    break;

                case 4:
                    pageTop = 0;
                    return 80;

                case 3: // sound on/off toggle
                    // The setting is saved at once; no tune starts here because the menu silenced
                    // the music on entry.
                    soundOn = !soundOn;
                    saveProgress();
                    break;
            }
        } while (true);
    }

    /**
     * Modal yes/no loop with no pacing of its own: paint's screen 20 branch calls limitFrameRate,
     * so each repaint/serviceRepaints pair also sets this loop's speed. Up increments and down
     * decrements the choice, wrapping between 0 and 1, until select is pressed; returns true for
     * choice 0.
     */
    private boolean confirmChoice() {
        screenState = 20;
        menuIndex = 0;
        setSoftKey(0, null);
        setSoftKey(1, null);
        repaintFlag = 0;
        do {
            repaint();
            serviceRepaints();
            lastKey = takeKey();
            if (lastKey == -1 || lastKey == KEY_NUM2) {
                menuIndex++;
            }
            if (lastKey == -2 || lastKey == KEY_NUM8) {
                menuIndex--;
            }
            if (menuIndex > 1) {
                menuIndex = 0;
            }
            if (menuIndex < 0) {
                menuIndex = 1;
            }
        } while (lastKey != KEY_NUM5 && lastKey != -5);
        return menuIndex == 0;
    }

    /**
     * Story text loop. While neither clearedAll nor bonusDone is set, it recounts unlockedStages
     * from the first six stageCleared flags on every frame and picks the face sprite; it returns
     * at once if no story is pending. Each select shows the next three lines until none remain;
     * then it saves and clears storyPending.
     */
    private void runStory() {
        scroll = 0;
        while (true) {
            lastKey = takeKey();
            if (!clearedAll && !bonusDone) {
                unlockedStages = 0;
                for (int i = 0; i < 6; i++) {
                    if (stageCleared[i]) {
                        unlockedStages++;
                    }
                }
            }
            switch (unlockedStages) {
                case 0:
                    faceIndex = 1;
                    break;
                case 1:
                    faceIndex = 0;
                    break;
                case 2:
                    faceIndex = 2;
                    break;
                case 3:
                    faceIndex = 0;
                    break;
                case 4:
                    faceIndex = 3;
                    break;
                case 5:
                    faceIndex = 0;
                    break;
                case 6:
                    if (scroll <= 5) {
                        faceIndex = 4;
                    } else {
                        faceIndex = 5;
                    }
                    break;
            }
            if (!storyPending) {
                return;
            }
            screenState = 40;
            repaint();
            serviceRepaints();
            stopSong();
            setSoftKey(0, null);
            setSoftKey(1, null);
            if (lastKey != -5 && lastKey != KEY_NUM5) {
                continue;
            }
            if (scroll + 4 > lines.length) {
                break;
            }
            scroll += 3;
            textY = 0;
        }
        saveProgress();
        storyPending = false;
        // Reaching six stages before the ending puts unlockedStages back to 5 and routes run() to
        // the summary instead of the map.
        if (!bonusDone && unlockedStages == 6) {
            unlockedStages = 5;
            sceneId = 14;
        }
    }

    /**
     * Counts stars over levels 0 to 44 and the bonus cells, then shows the summary (screen 60).
     * paint uses animCounter to fill bonus icons from frame 11 on. From frame 21 the scene accepts
     * select and goes to the ending scroll (15) with 7 or more bonuses, otherwise to the menu.
     */
    private void runSummary() {
        animCounter = 0;
        subState = 0;
        bossHits = 0;
        bonusCollected = 0;
        starCount = 0;
        setSoftKey(0, null);
        setSoftKey(1, null);
        playBgm(-1);
        for (int idx = 0; idx < 45; idx++) {
            if ((stageData[idx] & 0x100) != 0) {
                starCount++;
            }
        }
        for (int idx = 0; idx < 8; idx++) {
            if ((stageData[bonusCells[idx]] & 0x400) != 0) {
                bonusCollected++;
            }
        }
        screenState = 60;
        clearedAll = true;
        do {
            waitFrame();
            repaint();
            serviceRepaints();
            lastKey = takeKey();
            animCounter++;
            switch (subState) {
                case 0:
                    subState++;
                    break;

                case 1:
                    if (animCounter > 0x14) {
                        unlockFlags[bossHits] = 1;
                        saveProgress();
                        if (lastKey == -5 || lastKey == KEY_NUM5) {
                            sceneId = bonusCollected >= 7 ? 15 : 2;
                            animCounter = 0;
                            return;
                        }
                    }
                    break;
            }
            limitFrameRate(true);
        } while (true);
    }

    /**
     * Ending sequence on screen 70. subState 0 runs the 24-frame drop animation from jumpOffsets,
     * subState 1 waits 5 frames, and subState 2 pages the ending text three lines per select.
     * After the last page it sets bonusDone, opens all six stages and returns to the world map
     * (11). Nothing runs when bonusDone is already set.
     */
    private void runEndingScroll() {
        animCounter = 0;
        subState = 0;
        textY = 0;
        repaintFlag = 0;
        scroll = 0;
        while (!bonusDone) {
            lastKey = takeKey();
            animCounter++;
            screenState = 70;
            repaint();
            serviceRepaints();
            switch (subState) {
                case 0:
                    if (animCounter == 0x18) {
                        animCounter = 0;
                        subState++;
                    }
                    break;

                case 1:
                    // When animCounter reaches 5, control falls into subState 2 in the same frame.
                    if (animCounter != 5) {
                        break;
                    }
                    subState++;
                    // fall through

                case 2:
                    repaintFlag = 0;
                    if (lastKey == -5 || lastKey == KEY_NUM5) {
                        if (scroll + 4 <= lines.length) {
                            scroll += 3;
                        } else {
                            bonusDone = true;
                            unlockedStages = 6;
                            sceneId = 11;
                            return;
                        }
                    }
                    break;
            }
            limitFrameRate(true);
        }
    }

    /**
     * Level-select loop over a 10 by 5 grid of the 50 levels, where a cell's id is cursorY * 10 +
     * cursorX (column 3, row 2 is level 23). Only cells with bit 0x1000 can be chosen. Choosing
     * one stores the level, remembers the cursor and sets sceneId 5, while -6 returns to the menu.
     */
    private void runLevelSelect() {
        screenState = 30;
        stopSong();
        cursorX = savedX;
        cursorY = savedY;
        repaint();
        serviceRepaints();
        animCounter = 0;
        setSoftKey(0, texts[2]);
        setSoftKey(1, null);
        // With sceneId 13 the cursor starts on currentStage instead of the remembered cell.
        if (sceneId == 13) {
            sceneId = 2;
            cursorX = currentStage % 10;
            cursorY = currentStage / 10;
        } else {
            stageIndex = 0;
        }
        for (;;) {
            lastKey = takeKey();
            repaint();
            serviceRepaints();
            if ((stageData[cursorY * 10 + cursorX] & 0x1000) != 0) {
                // Keeps board holding the highlighted level so the preview matches the cursor.
                board.loadLevel(cursorY * 10 + cursorX);
            }
            limitFrameRate(true);
            lastCell = cursorY * 10 + cursorX;
            if (lastKey == -3 || lastKey == KEY_NUM4) {
                // (x + 9) % 10 moves left with wrap-around (0 goes to 9); rows use % 5 the same
                // way.
                cursorX = (cursorX + 9) % 10;
            } else if (lastKey == -4 || lastKey == KEY_NUM6) {
                cursorX = (cursorX + 1) % 10;
            } else if (lastKey == -1 || lastKey == KEY_NUM2) {
                cursorY = (cursorY + 4) % 5;
            } else if (lastKey == -2 || lastKey == KEY_NUM8) {
                cursorY = (cursorY + 1) % 5;
            } else if (lastKey == -5 || lastKey == KEY_NUM5) {
                if ((stageData[cursorY * 10 + cursorX] & 0x1000) != 0) {
                    currentStage = cursorY * 10 + cursorX;
                    savedX = cursorX;
                    savedY = cursorY;
                    sceneId = 5;
                    return;
                }
            } else if (lastKey == -6) {
                sceneId = 2;
                screenState = 2;
                return;
            }
            if (lastCell != cursorY * 10 + cursorX) {
                // stageIndex becomes the last stage whose start is at or below the cell. For cell
                // 23, stageStarts[4] = 21 <= 23 < 31 gives stage 4, which selects the title text
                // and the border sprites.
                for (loopIndex = 0; loopIndex < 7; loopIndex = loopIndex + 1) {
                    if (cursorY * 10 + cursorX >= stageStarts[loopIndex]) {
                        stageIndex = loopIndex;
                    }
                }
            }
        }
    }

    /**
     * World-map loop (screen 101) driven by phase. Phase 0 moves the marker between opened stages
     * and opens a stage on select; phases 1 and 2 slide in its strip and build layout; phase 3
     * moves between the stage's levels and phase 4 animates a step; phase 5 closes the strip;
     * phase 6 walks the path to another stage. Select on a level sets pendingInput, so the next
     * frame returns with sceneId 12; -6 in phase 0 returns to the menu.
     */
    private void runWorldMap() {
        repaint();
        serviceRepaints();
        animCounter = 0;
        phase = 0;
        lastDir = 0;
        pendingInput = 0;
        message = "";
        // Coming back from a level (sceneId 11) reopens the current stage's strip, starting phase
        // 1 at frame 7 so that it reaches phase 2 two frames later; otherwise the marker starts on
        // the newest opened stage.
        if (sceneId == 11) {
            phase = 1;
            animCounter = 7;
            setSoftKey(0, texts[2]);
        } else if (unlockedStages < 6) {
            stageIndex = unlockedStages;
        }
        playBgm(0);
        lastFrameTime = System.currentTimeMillis();
        repaintFlag = 0;
        do {
            waitFrame();
            lastKey = takeKey();
            animCounter++;
            screenState = 101;
            repaint();
            serviceRepaints();

            if (phase == 1 && animCounter == 9) {
                phase++;
            }

            if (phase == 5 && animCounter == 9) {
                phase = 0;
            }
            if (phase == 1) {
                loopIndex = 0;
                drawOffset = ((32 - pieceHomes[stageIndex * 2 + 1]) * (animCounter - 1)) / 7;
            } else if (phase == 2) {
                // Lay out the stage strip: per slot the icon kind, x and y
                int posY = 0x32 - 0x24;
                layout[0] = 3;
                for (loopIndex = 1; loopIndex < 42; loopIndex = loopIndex + 1) {
                    layout[loopIndex] = 0;
                }
                // posY is the running x of the next slot, starting at 0x32 - 0x24 = 14 and stored
                // at layout[n*3 + 1]; the y at layout[n*3 + 2] depends on the previous level's
                // kind. For stage 0 the three slots land at x 14, 34 and 54, all at y 0x49.
                for (drawOffset = 0, loopIndex = stageStarts[stageIndex];
                     loopIndex < stageStarts[stageIndex + 1]; loopIndex = loopIndex + 1) {
                    layout[drawOffset * 3 + 1] = posY;
                    if (loopIndex > 0 && tileTypes[loopIndex - 1] == 2) {
                        layout[drawOffset * 3 + 2] = 0x41;
                    } else if (loopIndex > 0 && tileTypes[loopIndex - 1] == 3) {
                        layout[drawOffset * 3 + 2] = 0x52;
                    } else {
                        layout[drawOffset * 3 + 2] = 0x49;
                    }
                    // Kind 3 does not advance x, so the next slot sits at the same x on another
                    // row; kind 4 adds 8 extra pixels.
                    if (tileTypes[loopIndex] != 3) {
                        posY += 0x14;
                    }
                    if (tileTypes[loopIndex] == 4) {
                        posY += 0x8;
                    }
                    // A played level (non-zero best count) with bit 0x100 gets icon 4, or 6 if its
                    // icon was already 5. A played level also reveals the following slot or slots
                    // according to the next level's kind, while an unplayed level reveals nothing,
                    // so the strip opens one level at a time.
                    if ((stageData[loopIndex] & 0xff) != 0) {
                        if ((stageData[loopIndex] & 0x100) != 0) {
                            if (layout[drawOffset * 3] == 5) {
                                layout[drawOffset * 3] = layout[drawOffset * 3] + 1;
                            } else {
                                layout[drawOffset * 3] = 4;
                            }
                        }
                        if (tileTypes[loopIndex] != 5) {
                            switch (tileTypes[loopIndex + 1]) {
                                case 2:
                                    layout[(drawOffset + 1) * 3] = 2;
                                    break;

                                case 0:
                                case 1:
                                case 4:
                                    layout[(drawOffset + 1) * 3] = 3;
                                    break;

                                case 5:
                                    layout[(drawOffset + 1) * 3] = 1;
                                    break;

                                // After a kind 3 level, both the next slot (shown as 5 only when
                                // bit 0x100 is set) and the slot after it are revealed.
                                case 3:
                                    if ((stageData[loopIndex] & 0x100) != 0) {
                                        layout[(drawOffset + 1) * 3] = 5;
                                    }
                                    if (tileTypes[loopIndex + 2] != 5) {
                                        layout[(drawOffset + 2) * 3] = 3;
                                    } else {
                                        layout[(drawOffset + 2) * 3] = 1;
                                    }
                                    break;
                            }
                        }
                    }
                    drawOffset++;
                }

                phase++;
            }

            // Each step takes three frames, moving by (target - current) / (4 - animCounter), that
            // is a third, then a half, then the rest: x going from 14 to 34 passes 20, 27, 34.
            // Between a kind 2 slot and a slot of kind 3 or higher, y jumps on the first or the
            // last frame instead, so the frame turns a corner.
            if (phase == 4) {
                if (tileTypes[stageStarts[stageIndex] + lastDir] == 2
                        && tileTypes[stageStarts[stageIndex] + stepIndex] >= 3) {
                    if (animCounter != 1) {
                        cursorX += (layout[stepIndex * 3 + 1] - cursorX) / (4 - animCounter);
                    } else {
                        cursorY = layout[stepIndex * 3 + 2];
                    }
                } else if (tileTypes[stageStarts[stageIndex] + stepIndex] == 2
                        && tileTypes[stageStarts[stageIndex] + lastDir] >= 3) {
                    if (animCounter != 3) {
                        cursorX += (layout[stepIndex * 3 + 1] - cursorX) / (3 - animCounter);
                    } else {
                        cursorY = layout[stepIndex * 3 + 2];
                    }
                } else {
                    cursorX += (layout[stepIndex * 3 + 1] - cursorX) / (4 - animCounter);
                    cursorY += (layout[stepIndex * 3 + 2] - cursorY) / (4 - animCounter);
                }

                if (animCounter == 3) {
                    phase--;
                }

                // Keeps the target slot between 0x28 and 0x78 pixels into the view, scrolling 8
                // pixels per frame.
                if (layout[stepIndex * 3 + 1] - scrollX > 0x78) {
                    scrollX += 8;
                }
                if (layout[stepIndex * 3 + 1] - scrollX < 0x28 && scrollX > 0) {
                    scrollX -= 8;
                }
            } else if (phase == 5) {
                loopIndex = 0;
                drawOffset = ((32 - pieceHomes[stageIndex * 2 + 1]) * (8 - animCounter)) / 7;
            } else if (phase == 6) {
                // loopIndex is the path dot shown this frame and drawOffset the dot of the
                // destination stage; going backward, both are shifted down by one. On segments
                // longer than four dots, animCounter gets an extra increment that skips every
                // other dot: from stage 0 to stage 1 the dots are 0, 2, 4, 6, 8, 9, and arriving
                // at dot 9 commits the stage change.
                loopIndex = stageOffsets[stageIndex] + (animCounter - 1)
                        * moveDeltas[stageIndex * 4 + lastDir];
                drawOffset = stageOffsets[stageIndex + moveDeltas[stageIndex * 4 + lastDir]];
                if (moveDeltas[stageIndex * 4 + lastDir] < 0) {
                    loopIndex--;
                    drawOffset--;
                    if ((stageOffsets[stageIndex - 1] - stageOffsets[stageIndex])
                            < -4) {
                        if (loopIndex - 1 != drawOffset) {
                            animCounter++;
                        }
                    }
                } else {
                    if ((stageOffsets[stageIndex + 1] - stageOffsets[stageIndex])
                            > 4) {
                        if (loopIndex + 1 != drawOffset) {
                            animCounter++;
                        }
                    }
                }

                if (loopIndex == drawOffset) {
                    moving = false;
                    stageIndex = stageIndex + moveDeltas[stageIndex * 4 + lastDir];
                    phase = 0;
                } else {
                    moving = true;
                }
            } else if (phase == 10) {
                phase = 11;
            }
            // currentStage follows the strip cursor every frame, so the level started from here is
            // the one under the cursor.
            currentStage = stageStarts[stageIndex] + stepIndex;
            // pendingInput was set by select in the previous frame, so the frame painted in
            // between keeps the old message through wipeFlag.
            if (pendingInput > 0) {
                currentStage = stageStarts[stageIndex] + stepIndex;
                sceneId = 12;
                return;
            }
            pendingInput = -1;

            // A bonus earned in the last level sends phase 3 through phase 10 for one painted
            // frame; on the next frame phase 10 turns into 11 and then back into 3.
            if (bonusCount != 0 && phase == 3) {
                animCounter = 0;
                phase = 10;
                bonusCount = 0;
                repaintFlag = 0;
            }

            if (phase == 0) {
                repaintFlag = 0;
                loopIndex = stageIndex;
                lastDir = -1;
                if (lastKey == -1 || lastKey == KEY_NUM2) {
                    lastDir = 0;
                } else if (lastKey == -2 || lastKey == KEY_NUM8) {
                    lastDir = 1;
                } else if (lastKey == -3 || lastKey == KEY_NUM4) {
                    lastDir = 2;
                } else if (lastKey == -4 || lastKey == KEY_NUM6) {
                    lastDir = 3;
                }
                // A direction tries the move by changing stageIndex, starts phase 6 only if the
                // target is an opened stage (at most unlockedStages), then restores stageIndex;
                // phase 6 applies the change on arrival.
                if (lastDir >= 0 && moveDeltas[stageIndex * 4 + lastDir] != 0) {
                    stageIndex = stageIndex + moveDeltas[stageIndex * 4 + lastDir];
                    if (stageIndex <= unlockedStages) {
                        phase = 6;
                        animCounter = 0;
                    }
                    stageIndex = loopIndex;
                }
                // Opens the stage strip at its first level, with the frame on the first slot's
                // position (0xe, 0x49).
                if (lastKey == -5 || lastKey == KEY_NUM5) {
                    stepIndex = 0;
                    cursorX = 0xe;
                    cursorY = 0x49;
                    scrollX = 0;
                    animCounter = 0;
                    phase++;
                    setSoftKey(0, texts[2]);
                } else if (lastKey == -6) {
                    repaint();
                    serviceRepaints();
                    setSoftKey(0, null);
                    sceneId = 2;
                    updateHighScore();
                    return;
                } else if (lastKey == -7) {
                    if (soundOn) {
                        soundOn = false;
                        playBgm(-1);
                        stopSong();
                    } else {
                        soundOn = true;
                        playBgm(lastSoundIndex);
                    }
                    saveProgress();
                    setSoftKey(1, soundOn ? texts[0x14] : texts[0x13]);
                    pendingInput = 0;
                }
            } else if (phase == 3) {
                repaintFlag = 0;
                loopIndex = 0;
                // Works out how far the key moves along the strip from the current level's kind.
                // Up and down move only from kind 2 (to the next level or the one after). Left
                // goes back 2 from kind 4, or from a kind 5 two levels after a kind 2, and
                // otherwise back 1 from any non-zero kind. Right goes forward 1 from kinds 0, 1
                // and 4, or 2 from kind 2.
                if (lastKey == -1 || lastKey == KEY_NUM2) {
                    if (tileTypes[stageStarts[stageIndex] + stepIndex] == 2) {
                        loopIndex = 0x1;
                    }
                } else if (lastKey == -2 || lastKey == KEY_NUM8) {
                    if (tileTypes[stageStarts[stageIndex] + stepIndex] == 2) {
                        loopIndex = 0x2;
                    }
                } else if (lastKey == -3 || lastKey == KEY_NUM4) {
                    if (tileTypes[stageStarts[stageIndex] + stepIndex] == 4) {
                        loopIndex = -2;
                    } else if (tileTypes[stageStarts[stageIndex] + stepIndex] == 5
                            && tileTypes[stageStarts[stageIndex] + stepIndex - 2] == 2) {
                        loopIndex = -2;
                    } else if (tileTypes[stageStarts[stageIndex] + stepIndex] != 0) {
                        loopIndex = -1;
                    }
                } else if (lastKey == -4 || lastKey == KEY_NUM6) {
                    if (tileTypes[stageStarts[stageIndex] + stepIndex] == 0
                            || tileTypes[stageStarts[stageIndex] + stepIndex] == 1) {
                        loopIndex = 1;
                    } else if (tileTypes[stageStarts[stageIndex] + stepIndex] == 2) {
                        loopIndex = 2;
                    } else if (tileTypes[stageStarts[stageIndex] + stepIndex] == 4) {
                        loopIndex = 1;
                    }
                }
                // When there is no move, or the move targets a hidden slot (kind 0), the key acts
                // as a command instead: select starts the level, -6 closes the strip, and -7
                // toggles sound.
                if (loopIndex == 0 || layout[(stepIndex + loopIndex) * 3] == 0) {
                    if (lastKey == -5 || lastKey == KEY_NUM5) {
                        System.out.println("Enter wipe = 1");
                        wipeFlag = true;
                        pendingInput = 1;
                    } else if (lastKey == -6) {
                        phase = 5;
                        stepIndex = 0;
                        animCounter = 0;
                    } else if (lastKey == -7) {
                        if (soundOn) {
                            soundOn = false;
                            playBgm(-1);
                            stopSong();
                        } else {
                            soundOn = true;
                            playBgm(lastSoundIndex);
                        }
                        saveProgress();
                        setSoftKey(1, soundOn ? texts[0x14] : texts[0x13]);
                        subState = 0xb;
                    }
                } else {
                    // lastDir keeps the slot being left, so phase 4 can tell which kinds the step
                    // joins.
                    lastDir = stepIndex;
                    stepIndex = stepIndex + loopIndex;
                    phase++;
                    animCounter = 0;
                }
            }
            // Phase 11 is left at once, returning to level choice.
            if (phase == 0xb) {
                if (pendingInput == 3) {
                    pendingInput = 0;
                    repaintFlag = 32 + 1048576;
                }
                phase = 3;
            }
            limitFrameRate(true);
        } while (true);
    }

    /**
     * Sums points over all 50 levels: a best count 0 to 10 moves over bestScores scores 100 minus
     * 10 per extra move, so 7 moves against a target of 5 give 80. Unplayed levels (count 0) fall
     * below the target and score nothing. A larger total replaces highScore and is saved when
     * scoreEnabled is set.
     */
    private void updateHighScore() {
        score = 0;
        for (int k = 0; k < 50; k++) {
            int overBest;
            int points;
            if ((overBest = (stageData[k] & 0xff) - bestScores[k]) >= 0 && overBest <= 10) {
                points = 100 - overBest * 10;
                if (points >= 0) {
                    score += points;
                }
            }
        }
        if (score > highScore && scoreEnabled) {
            highScore = score;
            saveProgress();
        }
    }

    /**
     * Sleeps until 0x5a ms have passed since the previous call. With trigger false, frameStart is
     * zeroed first, so the call does not sleep and only restarts the clock; a following call with
     * true then waits a full 0x5a ms.
     */
    private static void limitFrameRate(boolean trigger) {
        if (!trigger) {
            frameStart = 0;
        }
        long now;
        if ((now = System.currentTimeMillis()) < frameStart + 0x5a) {
            try {
                Thread.sleep(frameStart + 0x5a - now);
            } catch (Exception e) {
            }
        }
        frameStart = System.currentTimeMillis();
        if (touchFlag != 0) {
            repaintFlag = 0;
            touchFlag = 0;
        }
    }

    /**
     * Level loop, repeated while sceneId stays 5 (replay from level select) or 12 (played from the
     * map). subState runs 0 load, 9 and 7 short waits, 8 intro overlay, 1 and 2 wait for a
     * direction, 3 move the avatar and the enemies, 4 apply the cell reached, then back to 1; a
     * hit leads to 5 and the exit cell to 6. Only map play (not sceneId 5) counts play time,
     * deaths and best counts.
     */
    private void runLevel() {
        boolean checkLevel = false;
        int flagsTaken = 0;
        subState = 0;
        int resultPending = 0;
        int anim1 = 0;
        int anim2 = 0;
        setSoftKey(0, texts[2]);
        setSoftKey(1, soundOn ? texts[0x14] : texts[0x13]);
        if (sceneId != 5) {
            // Playing from the map marks the level with 0x1800, which makes it selectable in level
            // select and changes the map's hint text for it.
            stageData[currentStage] |= 0x1800;
            saveProgress();
        }
        lastTick = (int) System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();
        while (true) {
            lastKey = takeKey();
            repaint();
            serviceRepaints();
            waitFrame();
            anim1++;
            checkLevel = true;
            // -7 toggles sound in every state except the hit and clear overlays.
            if (subState != 5 && subState != 6 && lastKey == -7) {
                if (soundOn) {
                    soundOn = false;
                    playBgm(-1);
                    stopSong();
                } else {
                    soundOn = true;
                    playBgm(lastSoundIndex);
                }
                saveProgress();
                setSoftKey(1, soundOn ? texts[0x14] : texts[0x13]);
            }

            if (sceneId != 5) {
                int now = (int) System.currentTimeMillis();
                // Adds elapsed wall time only when the gap since the last frame is positive and
                // under a second, so pauses are not counted. The cap keeps playTime / 1000 at no
                // more than 59999, which fits in the two bytes saveProgress stores.
                if (lastTick < now && lastTick > now - 1000) {
                    playTime += now - lastTick;
                }
                lastTick = now;
                if (playTime > 0x3938700) {
                    playTime = 0x3938700 - 1;
                }
            }
            switch (subState) {
                case 0:
                    board.loadLevel(currentStage);
                    moveCount = 0;
                    flagsTaken = 0;
                    checkLevel = false;
                    anim1 = 0;
                    subState = 9;
                    repaintFlag = 0;
                    poseIndex = 2;
                    setSoftKey(0, texts[2]);
                    setSoftKey(1, soundOn ? texts[0x14] : texts[0x13]);
                    screenState = 12;
                    if (sceneId != 5) {
                        // resultPending makes the hit and clear handlers record and save their
                        // result once per attempt.
                        resultPending = 1;
                    }
                    break;

                case 1:
                    subState++;
                    // fall through

                case 2:
                    checkLevel = true;
                    repaintFlag = 0;
                    int dx = 0;
                    int dy = 0;
                    if (lastKey == -1 || lastKey == KEY_NUM2) {
                        if (avatar.y > 0) {
                            avatar.direction = 1;
                            poseIndex = 0;
                            dy--;
                        }
                    } else if (lastKey == -2 || lastKey == KEY_NUM8) {
                        // The avatar moves on a 0x18-pixel grid and cannot leave the board's rows
                        // and columns.
                        if (avatar.y < (board.rows - 1) * 0x18) {
                            avatar.direction = 2;
                            poseIndex = 2;
                            dy++;
                        }
                    } else if (lastKey == -3 || lastKey == KEY_NUM4) {
                        if (avatar.x > 0) {
                            avatar.direction = 3;
                            poseIndex = 4;
                            dx--;
                        }
                    } else if ((lastKey == -4 || lastKey == KEY_NUM6)
                            && avatar.x < (board.columns - 1) * 0x18) {
                        avatar.direction = 4;
                        poseIndex = 6;
                        dx++;
                    }
                    // dx is reused to hold the cell value at the target; values 11 to 16 cancel
                    // the move.
                    if ((dx = board.cellAt(avatar, dx, dy)) >= 11 && dx <= 16) {
                        avatar.direction = 0;
                    }
                    if (avatar.direction == 0) {
                        break;
                    }
                    // Each accepted move counts, capped at 99; anim2 alternates between 0 and 1 to
                    // pick the second walking pose on every other move.
                    moveCount++;
                    if (moveCount > 99) {
                        moveCount = 99;
                    }
                    subState++;
                    checkLevel = false;
                    anim2 = (anim2 + 1) % 2;
                    poseIndex += anim2;
                    // fall through

                case 3:
                    // Enemies advance once per frame alongside the avatar, and the avatar's move
                    // ends when step() returns true. A hit is an exact coordinate match with any
                    // enemy, and it takes precedence over finishing the move.
                    for (int idx = 0; idx < board.spriteCount; idx++) {
                        enemies[idx].step();
                    }
                    if (avatar.step()) {
                        avatar.direction = 0;
                        subState++;
                    }
                    if (!invincible) {
                        for (int idx = 0; idx < board.spriteCount; idx++) {
                            if (avatar.x == enemies[idx].x && avatar.y == enemies[idx].y) {
                                subState = 5;
                                anim1 = 0;
                                poseIndex = 8;
                                anim2 = 0;
                            }
                        }
                    }
                    break;

                case 4:
                    int result;
                    subState = 1;
                    // Bit 0x20 on the reached cell is cleared in board.cells (row stride 7) and
                    // counted; bit 0x40 ends the level only after all board.flagCount such cells
                    // have been taken.
                    if (((result = board.cellAt(avatar, 0, 0)) & 0x20) != 0) {
                        board.cells[avatar.x / 0x18 + avatar.y / 0x18 * 7] =
                                board.cells[avatar.x / 0x18 + avatar.y / 0x18 * 7] ^ 0x20;
                        flagsTaken++;
                    }
                    if ((result & 0x40) != 0 && flagsTaken == board.flagCount) {
                        subState = 6;
                        anim1 = 0;
                    }
                    // continue skips the back-key check and the frame pacing, so the next frame
                    // starts at once.
                    continue;

                case 5:
                    checkLevel = true;
                    // Deaths are counted and saved once per hit and capped at 0xff, the largest
                    // value their single saved byte holds.
                    if (resultPending != 0) {
                        deaths++;
                        if (deaths > 0xff) {
                            deaths = 0xff;
                        }
                        saveProgress();
                        resultPending = 0;
                    }
                    flashFrames++;
                    flashLimit = 0x50;
                    flashType = 0x58;
                    setSoftKey(0, null);
                    setSoftKey(1, null);
                    // The hit tune plays on frame 1 and the second tune on frame 15.
                    // limitFrameRate(false) restarts the clock, so the pacing call at the end of
                    // the loop waits a full period.
                    if (flashFrames == 1) {
                        playBgm(6);
                    }
                    if (flashFrames == 0xf) {
                        playBgm(7);
                    }
                    limitFrameRate(false);
                    if (flashFrames > flashLimit) {
                        // After 0x50 frames the level restarts from subState 0; paint resets
                        // flashFrames to 0 on the first level frame it draws after the count
                        // passes the limit, before the intro overlay starts counting.
                        subState = 0;
                        checkLevel = false;
                    }
                    break;

                case 6:
                    checkLevel = true;
                    poseIndex = 10;
                    anim2 = 0;
                    if (resultPending != 0) {
                        // The best count in the low byte is replaced when this run is lower or no
                        // count is stored; the flag byte is kept.
                        if (moveCount < (stageData[currentStage] & 0xff)
                                || (stageData[currentStage] & 0xff) == 0) {
                            stageData[currentStage] =
                                    (stageData[currentStage] & 0xff00) | moveCount;
                        }
                        // At or under par, bit 0x100 is set, and for a bonus cell not yet taken,
                        // bit 0x400 is set and bonusCount and perfectCount each gain one; bit
                        // 0x200 marks any clear.
                        if (moveCount <= board.parMoves) {
                            stageData[currentStage] |= 0x100;
                            for (int idx = 0; idx < 8; idx++) {
                                if (bonusCells[idx] == currentStage
                                        && (stageData[currentStage] & 0x400) == 0) {
                                    stageData[currentStage] |= 0x400;
                                    bonusCount++;
                                    perfectCount++;
                                }
                            }
                        }
                        stageData[currentStage] |= 0x200;
                        saveProgress();
                        resultPending = 0;
                    }
                    if (sceneId != 5) {
                        updateHighScore();
                    }
                    // The perfect overlay (0x5a, 70 frames, tune 5) needs par and a count no worse
                    // than the stored best; otherwise the ordinary overlay (0x59, 40 frames, tune
                    // 3) plays.
                    if (moveCount <= board.parMoves
                            && (moveCount <= (stageData[currentStage] & 0xff)
                                || (stageData[currentStage] & 0xff) == 0)) {
                        flashFrames++;
                        flashLimit = 0x46;
                        flashType = 0x5a;
                        if (flashFrames == 1) {
                            playBgm(5);
                        }
                    } else {
                        flashFrames++;
                        flashLimit = 40;
                        flashType = 0x59;
                        if (flashFrames == 1) {
                            playBgm(3);
                        }
                    }
                    setSoftKey(0, null);
                    setSoftKey(1, null);
                    limitFrameRate(false);
                    if (flashFrames > flashLimit) {
                        flashFrames = 0;
                        // After the overlay, a replay returns to level select (16); the last level
                        // of a stage goes to the story (10), and any other level goes back to the
                        // map (11). The listed stage and step pairs are exactly the last levels of
                        // stages 0 to 4 (stage 0 ends at step 2, since stageStarts[1] = 0 + 2 +
                        // 1). Clearing one of them for the first time sets its stageCleared flag
                        // and makes the story pending.
                        if (sceneId == 5) {
                            sceneId = 16;
                        } else if (stageStarts[stageIndex + 1]
                                == stageStarts[stageIndex] + stepIndex + 1) {
                            sceneId = 10;
                            if ((stageIndex == 0 && stepIndex == 2)
                                    || (stageIndex == 1 && stepIndex == 4)
                                    || (stageIndex == 2 && stepIndex == 5)
                                    || (stageIndex == 3 && stepIndex == 6)
                                    || (stageIndex == 4 && stepIndex == 9)) {
                                if (!stageCleared[stageIndex]) {
                                    stageCleared[stageIndex] = true;
                                    storyPending = true;
                                }
                            }
                            saveProgress();
                            // Stage 5's last level is step 0xd, that is levels 31 to 44.
                            if (stageIndex == 5 && stepIndex == 0xd) {
                                if (!stageCleared[5]) {
                                    stageCleared[5] = true;
                                    storyPending = true;
                                }
                            }
                            // Stage 6's last level shows the closing screen the first time and
                            // then returns to the menu instead of the story.
                            if (stageIndex == 6 && stepIndex == 4) {
                                if (!closingShown) {
                                    runClosingScreen();
                                }
                                sceneId = 2;
                                return;
                            }
                        } else {
                            sceneId = 11;
                        }
                        // Eight perfect bonus cells start the ending scroll directly from here,
                        // before the next scene runs.
                        if (!bonusDone && perfectCount == 8) {
                            unlockedStages = 6;
                            runEndingScroll();
                            return;
                        }
                        checkLevel = false;
                    }
                    break;

                case 7:
                    anim1 = 0;
                    subState++;
                    break;

                case 8:
                    // Intro overlay (sprite 87) for 0xf frames with tune 4; then the stage music
                    // starts (tune 2 for stages above 4, otherwise tune 1) and input begins at
                    // subState 1.
                    flashFrames++;
                    flashType = 87;
                    flashLimit = 0xf;
                    if (flashFrames == 1) {
                        playBgm(4);
                    }
                    if (flashFrames > flashLimit) {
                        subState = 1;
                        if (stageIndex > 4) {
                            playBgm(2);
                        } else {
                            playBgm(1);
                        }
                    }
                    break;

                case 9:
                    // Waits four frames after loading before the intro overlay.
                    if (anim1 == 4) {
                        subState = 7;
                        anim1 = 0;
                        repaint();
                        serviceRepaints();
                    }
                    break;
            }
            // -6 before any overlay leaves the level, back to the map or, for a replay, to level
            // select; an unsaved result is saved first.
            if (subState < 5 && lastKey == -6) {
                sceneId = sceneId != 5 ? 11 : 16;
                if (resultPending != 0) {
                    saveProgress();
                }
            }
            // Frames that did not set checkLevel clear repaintFlag.
            if (!checkLevel) {
                repaintFlag = 0;
            }
            limitFrameRate(true);
            // Any other sceneId ends the level loop.
            if (sceneId != 5 && sceneId != 12) {
                return;
            }
        }
    }

    /**
     * Shows the closing screen (screen 50) until select or -6 is pressed, then marks it as seen.
     */
    private void runClosingScreen() {
        setSoftKey(0, texts[1]);
        setSoftKey(1, null);
        screenState = 50;
        do {
            repaint();
            serviceRepaints();
            lastKey = takeKey();
            limitFrameRate(true);
        } while (lastKey != -5 && lastKey != KEY_NUM5 && lastKey != -6);
        closingShown = true;
    }

    /**
     * Draws the board, the enemies, a frame of 12-pixel border sprites and the avatar.
     * borderSprites holds five entries per stage: the edge piece, then the top-left, top-right,
     * bottom-left and bottom-right corners. Each 0x18-pixel cell takes two edge pieces, so the top
     * and bottom edges draw columns * 2 of them.
     */
    private void paintStage(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 0xb0, 0xbe);
        board.drawTiles(g);
        for (int idx = 0; idx < board.spriteCount; idx++) {
            enemies[idx].draw(g);
        }
        g.setColor(0xff, 0, 0);
        int[] borderSprites = {0x3b, 0x40, 0x40, 0x3b, 0x3b, 0x3b, 0x40, 0x40, 0x3b,
                0x3b, 0x3c, 0x41, 0x41, 0x3c, 0x3c, 0x3c, 0x41, 0x41, 0x3c,
                0x3c, 0x3d, 0x42, 0x43, 0x44, 0x45, 0x3e, 0x46, 0x46, 0x3e,
                0x3e, 0x3f, 0x3f, 0x3f, 0x3f, 0x3f};
        for (int i = 0; i < board.columns * 2; i++) {
            g.drawImage(sprites[borderSprites[stageIndex * 5]],
                    board.offsetX + (i * 0xc), board.offsetY - 17, 20);
            g.drawImage(sprites[borderSprites[stageIndex * 5]],
                    board.offsetX + (i * 0xc),
                    board.offsetY + board.rows * 0x18, 20);
        }
        g.drawImage(sprites[borderSprites[stageIndex * 5 + 1]], board.offsetX - 12,
                board.offsetY - 17, 20);
        g.drawImage(sprites[borderSprites[stageIndex * 5 + 2]],
                board.offsetX + (board.columns * 0x18), board.offsetY - 17, 20);
        int i;
        for (i = 0; i < board.rows * 2; i++) {
            g.drawImage(sprites[borderSprites[stageIndex * 5]],
                    board.offsetX - 12, board.offsetY + (i * 0xc), 20);
            g.drawImage(sprites[borderSprites[stageIndex * 5]],
                    board.offsetX + (board.columns * 0x18),
                    board.offsetY + (i * 0xc), 20);
        }
        // i equals rows * 2 here, so the lower corners sit just below the last side piece.
        g.drawImage(sprites[borderSprites[stageIndex * 5 + 3]], board.offsetX - 12,
                board.offsetY + (i * 0xc), 20);
        g.drawImage(sprites[borderSprites[stageIndex * 5 + 4]],
                board.offsetX + (board.columns * 0x18), board.offsetY + i*0xc,
                20);
        // The avatar sprite is 23 + poseIndex, drawn 4 pixels higher than its cell position.
        g.drawImage(sprites[23 + poseIndex], avatar.x + board.offsetX,
                avatar.y + board.offsetY - 4, 20);
    }

    /**
     * Map backdrop shared by the world-map phases; it also sets both soft-key labels. Mode 0 draws
     * every opened stage marker and the path dots up to stageOffsets[unlockedStages]; mode 1 draws
     * only the current stage's marker. Coordinates are offset by (20, 20) and then restored.
     */
    private void paintStageBackground(int mode, Graphics g) {
        setSoftKey(0, texts[2]);
        setSoftKey(1, soundOn ? texts[0x14] : texts[0x13]);
        if (mode == 0) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 0xb0, 0xbe);
        }
        g.drawImage(sprites[6], 8, 0, 20);
        g.translate(20, 20);
        if (mode == 0) {
            for (int n = 0; n < unlockedStages + 1; n++) {
                g.drawImage(sprites[95], pieceHomes[n * 2],
                        pieceHomes[n * 2 + 1], 20);
            }
            for (int n = 0; n < stageOffsets[unlockedStages]; n++) {
                g.drawImage(sprites[98], pathPoints[n * 2 + 0],
                        pathPoints[n * 2 + 1], 20);
            }
        } else {
            g.drawImage(sprites[95], pieceHomes[stageIndex * 2],
                    pieceHomes[stageIndex * 2 + 1], 20);
        }
        g.translate(-20, -20);
        g.drawImage(sprites[96], 0x12, 2, 20);
        // sprites[97] drifts one pixel left per 300000 ms of play time and wraps every 16 pixels:
        // at 1500000 ms it sits at 0x1a - 5 = 21.
        g.drawImage(sprites[97], 0x1a - (playTime / 300000) % 0x10, 2, 20);
    }

    private void paintTitleBar(String title, Graphics g) {
        g.setColor(0x5b, 4, 0x14);
        g.fillRect(0, 7, 0xb0, lineHeight + 2);
        g.setColor(0xad, 0x7b, 0x15);
        g.drawRect(0, 7, 0xaf, lineHeight + 2 - 1);
        g.setColor(0xff, 0xff, 0xff);
        g.drawString(title, 10, 8 + lineOffset, 20);
        g.setColor(0, 0, 0);
        g.drawRect(0, 0, 0xaf, 0xbd);
        g.setColor(0xc7, 0x9f, 0x6c);
        g.drawRect(2, 2, 0xab, 0xb9);
        g.setColor(0xf9, 0xf4, 0xd7);
        g.drawRect(1, 1, 0xad, 0xbb);
    }

    // Packs stage data, play time, counters and flags into the 200-byte "DC" record
    private void saveProgress() {
        // The layout must match initGame's reader: 50 two-byte stage words, two bytes of play
        // seconds, one byte each for deaths and coins, six unlockFlags bytes, then sound,
        // unlockedStages and the story flag. Each (byte) cast keeps the low 8 bits, so 0x1205 is
        // stored as 0x12 and 0x05. HIGHSCORE is rewritten after "DC".
        byte[] buf = new byte[0xc8];
        int idx;
        for (idx = 0; idx < 50; idx++) {
            buf[idx * 2 + 0] = (byte) (stageData[idx] / 256);
            buf[idx * 2 + 1] = (byte) (stageData[idx] % 256);
        }
        int seconds = playTime / 1000;
        buf[idx * 2 + 0] = (byte) (seconds / 256);
        buf[idx * 2 + 1] = (byte) (seconds % 256);
        buf[idx * 2 + 2] = (byte) deaths;
        buf[idx * 2 + 3] = (byte) coins;
        int k;
        for (k = 4; k < 10; k++) {
            buf[idx * 2 + k] = (byte) unlockFlags[k - 4];
        }
        buf[idx * 2 + k] = soundOn ? (byte) 0 : (byte) 1;
        buf[idx * 2 + k + 1] = (byte) unlockedStages;
        buf[idx * 2 + k + 2] = storyPending ? (byte) 0 : (byte) 1;
        saveRecord(buf, 0, 0xc8);
        saveHighScore();
    }

    /**
     * Clears any translation left by other drawing, centres the logo on the full 176 by 208
     * screen, and fills the bar in proportion: 0x33 of 0x66 fills 0x9a * 0x33 / 0x66 = 77 pixels.
     */
    private static void paintLoading(Graphics g, int current, int total) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 0xb0, 0xbe);
        g.drawImage(logoImage, (0xb0 - logoImage.getWidth()) / 2,
                (0xd0 - logoImage.getHeight()) / 2, 20);
        int y = 0x68 + logoImage.getHeight();
        g.setColor(0xff, 0xff, 0xff);
        g.drawRect(10, y, 0x9c, 4);
        g.fillRect(12, y + 2, (0x9a * current) / total, 1);
    }

    /**
     * Draws the screen chosen by screenState; once past language selection and loading, it also
     * draws the white soft-key bar at y 190, with the left label anchored bottom-left and the
     * right label bottom-right. Several branches change state as well: they set soft-key labels,
     * reset flashFrames, write lines and loopIndex, or pace the frame.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        switch (screenState) {
            case -2:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 0xb0, 0xd0);
                // Five names spaced 0x26 apart, with the current one in yellow.
                for (int i = 0; i < 5; i++) {
                    g.setColor(0xff, 0xff, 0xff);
                    if (languageIndex == i) {
                        g.setColor(0xff, 0xff, 0);
                    }
                    g.drawString(menuItems[i],
                            (0xb0 - font.stringWidth(menuItems[i])) / 2,
                            (i * 0x26) + 0x10, 20);
                }
                break;

            case -1:
                try {
                    // The logo is loaded again on every loading repaint.
                    logoImage = Image.createImage("/logo.png");
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 0xb0, 0xd0);
                    paintLoading(g, loadProgress, 0x66);
                } catch (Exception e) {
                }
                break;

            case 2:
                setSoftKey(0, null);
                setSoftKey(1, texts[0]);
                g.setFont(font);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 0xb0, 0xbe);
                g.drawImage(sprites[0], 8, 0, 20);
                g.drawImage(sprites[13], 38, 170, 20);
                textY = 0x5d;
                g.setColor(0xff, 0xff, 0xff);
                if (highScore != -1) {
                    g.drawString(Integer.toString(highScore),
                            (0xb0 - font.stringWidth(Integer.toString(highScore))) / 2,
                            textY + 2, 20);
                }
                switch (subMenu) {
                    case 0:
                        // A name wider than 0x98 pixels is cut to 10 characters plus "..", but it
                        // is still centred by the full text's width.
                        g.drawString(truncateText(texts[8], 0x98, 12),
                                (0xb0 - font.stringWidth(texts[8])) / 2,
                                textY + lineHeight + 9, 20);
                        break;

                    case 1:
                        g.drawString(truncateText(texts[9], 0x98, 12),
                                (0xb0 - font.stringWidth(texts[9])) / 2,
                                textY + lineHeight + 9, 20);
                        break;

                    case 2:
                        g.drawString(truncateText(texts[0xa], 0x98, 12),
                                (0xb0 - font.stringWidth(texts[0xa])) / 2,
                                textY + lineHeight + 9, 20);
                        break;

                    case 3:
                        if (soundOn) {
                            g.drawString(truncateText(texts[12], 0x98, 12),
                                    (0xb0 - font.stringWidth(texts[0xc])) / 2,
                                    textY + lineHeight + 9, 20);
                        } else {
                            g.drawString(truncateText(texts[13], 0x98, 12),
                                    (0xb0 - font.stringWidth(texts[0xd])) / 2,
                                    textY + lineHeight + 9, 20);
                        }
                        break;

                    case 4:
                        g.drawString(truncateText(texts[22], 0x98, 12),
                                (0xb0 - font.stringWidth(texts[22])) / 2,
                                textY + lineHeight + 9, 20);
                        break;
                }
                g.drawImage(sprites[7], 4,
                        (textY + (3 + lineHeight * 2)) - 8, 20);
                g.drawImage(sprites[8], 0xa4,
                        (textY + (3 + lineHeight * 2)) - 8, 20);
                if (invincible) {
                    g.setColor(0xff, 0xff, 0xff);
                    g.drawString(texts[0x15],
                            (0xb0 - font.stringWidth(texts[0x15])) / 2,
                            textY + (lineHeight * 3) + 9, 20);
                }
                break;

            case 12:
                wipeFlag = false;
                switch (subState) {
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        paintStage(g);
                        // The overlay sprite is centred on the screen; for the hit overlay (0x58),
                        // sprites[35] also covers the avatar. Outside the overlay window,
                        // flashFrames is reset to 0.
                        if (flashFrames > 0 && flashFrames <= flashLimit) {
                            if (flashType == 0x58) {
                                g.drawImage(sprites[35], avatar.x + board.offsetX,
                                        avatar.y + board.offsetY, 20);
                            }
                            g.drawImage(sprites[flashType],
                                    (0xb0 - sprites[flashType].getWidth()) / 2,
                                    (0xbe - sprites[flashType].getHeight()) / 2, 20);
                            // For map play, the score line sits under the overlay, drawn three
                            // times offset in black and once in white as an outline; the intro
                            // overlay (87) shows no score.
                            if (sceneId != 5 && flashType != 87) {
                                String scoreLine = texts[41] + " " + score;
                                g.setColor(0, 0, 0);
                                g.drawString(scoreLine,
                                        (0xb0 - font.stringWidth(scoreLine)) / 2,
                                        ((0xbe - sprites[flashType].getHeight()) / 2)
                                                + sprites[flashType].getHeight() + 10 + 1,
                                        20);
                                g.drawString(scoreLine,
                                        (0xb0 - font.stringWidth(scoreLine)) / 2,
                                        ((0xbe - sprites[flashType].getHeight()) / 2)
                                                + sprites[flashType].getHeight() + 10 - 1,
                                        20);
                                g.drawString(scoreLine,
                                        (0xb0 - font.stringWidth(scoreLine)) / 2 - 1,
                                        ((0xbe - sprites[flashType].getHeight()) / 2)
                                                + sprites[flashType].getHeight() + 10 - 1,
                                        20);
                                g.setColor(0xff, 0xff, 0xff);
                                g.drawString(scoreLine,
                                        (0xb0 - font.stringWidth(scoreLine)) / 2,
                                        ((0xbe - sprites[flashType].getHeight()) / 2)
                                                + sprites[flashType].getHeight() + 10,
                                        20);
                            }
                            break;
                        }
                        flashFrames = 0;
                        break;
                }
                break;

            case 20:
                int y = 10;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 0xb0, 0xbe);
                g.setColor(0xff, 0xff, 0xff);
                // This pacing call is what limits confirmChoice's loop.
                limitFrameRate(true);
                // Writes the shared lines field.
                lines = splitLines(texts[6], 0xa6);
                for (int row = 0; row < lines.length; row++) {
                    g.drawString(lines[row],
                            (0xb0 - font.stringWidth(lines[row])) / 2, y + 5, 20);
                    y += lineHeight;
                }
                g.drawString(texts[0x11],
                        (0xb0 - font.stringWidth(texts[0x11])) / 2,
                        141, 20);
                g.drawString(texts[0x12],
                        (0xb0 - font.stringWidth(texts[0x12])) / 2,
                        141 + lineHeight + 4, 20);
                if (menuIndex == 0) {
                    g.drawImage(sprites[8], 58, 145, 20);
                } else {
                    g.drawImage(sprites[8], 58,
                            141 + lineHeight + 4 + 4, 20);
                }
                break;

            case 30:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 0xb0, 0xbe);
                paintTitleBar(texts[10], g);
                g.setColor(0xf9, 0xf4, 0xd7);
                g.drawRect(3, 0x49, 0xa9, 0x71);
                // Each level is a 12-pixel square, placed 0x10 apart across and 0x13 apart down;
                // white squares have bit 0x1000 and can be chosen.
                for (int i = 0; i < 50; i++) {
                    if ((stageData[i] & 0x1000) != 0) {
                        g.setColor(0xff, 0xff, 0xff);
                    } else {
                        g.setColor(0x80, 0x80, 0x80);
                    }
                    g.fillRect(0xa + ((i % 10) * 0x10), 0x4f + (i / 10) * 0x13,
                            0xc, 0xc);
                }

                g.setColor(0x20, 0x20, 0x20);
                g.drawRect(8 + ((lastCell % 10) * 0x10),
                        0x4d + ((lastCell / 10) * 0x13), 15, 15);
                g.setColor(0xff, 0, 0);
                g.drawRect(8 + (cursorX * 0x10),
                        0x4d + (cursorY * 0x13), 15, 15);
                g.setColor(0, 0, 0);
                g.fillRect(4, lineHeight + 14, 0x55, 30);
                // A selectable cell shows its stage name and a mini map of the level, which is
                // loaded into board again on every repaint; a locked cell shows texts[0x2d] and a
                // grey box.
                if ((stageData[(cursorY * 10) + cursorX] & 0x1000) != 0) {
                    g.setColor(0xff, 0xff, 0xff);
                    g.drawString(texts[0x19 + stageIndex], 6,
                            lineHeight + 16 + lineOffset, 20);
                    g.setColor(0, 0, 0);
                    g.fillRect(0x7e, 38, 29, 29);
                    board.loadLevel((cursorY * 10) + cursorX);
                    board.drawMiniMap(g);
                } else {
                    g.setColor(0x80, 0x80, 0x80);
                    g.fillRect(0x7d, 33, 30, 30);
                    g.drawString(texts[0x2d], 6, lineHeight + 16 + lineOffset,
                            20);
                }

                g.setColor(0xff, 0xff, 0xff);
                g.drawRect(0x7c, 32, 31, 31);
                break;

            case 40:
                if (!storyPending) {
                    break;
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 0xb0, 0xbe);
                g.drawImage(faceIndex != 0 ? sprites[faceIndex] : sprites[6], 8, 0, 20);
                g.setColor(0, 3, 0x5d);
                g.fillRect(0, ((0x6b + (lineHeight * 2)) - 5),
                        0xb0, 0xbe - ((0x6b + (lineHeight * 2)) - 5));
                g.setColor(0xff, 0xff, 0xff);
                g.drawRect(2, ((0x6b + (lineHeight * 2)) - 5) + 2, 0xac,
                        0xbe - ((0x6b + (lineHeight * 2)) - 5) - 4);
                int lineY = 0;
                // After all six stages the final story joins two strings; otherwise the text for
                // unlockedStages is used. Three lines starting at scroll are drawn.
                lines = splitLines(
                        unlockedStages == 6
                                ? texts[0x27] + texts[0x28]
                                : texts[0x21 + unlockedStages], 0xae);
                if (lines == null) {
                    break;
                }
                for (int i = scroll; i < scroll + 3; i++) {
                    if (i < lines.length) {
                        g.drawString(lines[i], 4,
                                (0x6b + (lineHeight * 2)) + lineY - 2, 20);
                        lineY += lineHeight + 2;
                    }
                }
                break;

            case 50:
                y = 0x98;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 0xb0, 0xbe);
                // Eleven 5-pixel bands are drawn above and below the middle, each shade computed
                // from the band number.
                for (loopIndex = 0; loopIndex < 11; loopIndex++) {
                    g.setColor(1 + loopIndex * 9, loopIndex / 2, loopIndex * 2);
                    g.fillRect(0, 0x4e - (loopIndex * 5), 0xb0, 5);
                    g.fillRect(0, 0x5f + (loopIndex * 5), 0xb0, 5);
                }
                g.setColor(0xff, 0xff, 0xff);
                g.drawString(truncateText(texts[0x2b], 0xae, 15),
                        (0xb0 - font.stringWidth(texts[0x2b])) / 2, 5, 20);
                g.setColor(0xfd, 0x6c, 2);
                g.drawLine(0, 0x3a, 0xb0, 0x3a);
                g.drawImage(sprites[90], 0x3e, 0x32, 20);
                g.drawImage(sprites[33], 0x4c, 0x51, 20);
                g.drawImage(sprites[9], 0x4f, 0x44, 20);
                g.setColor(0xff, 0xff, 0xff);
                lines = splitLines(texts[0x2a], 0xae);
                if (lines == null) {
                    break;
                }
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i],
                            (0xb0 - font.stringWidth(lines[i])) / 2, y + 5, 20);
                    y += lineHeight;
                }
                break;

            case 60:
                g.setColor(0x4a, 0x6c, 0x29);
                g.fillRect(0, 0, 0xb0, 5);
                g.fillRect(0, 0xb9, 0xb0, 5);
                g.setColor(0xc8, 0xc8, 0x96);
                g.fillRect(0, 5, 0xb0, 0xb4);
                g.drawImage(sprites[91], 0x3d, 8, 20);
                g.setColor(0, 0, 0);
                g.drawString(texts[41], 0x58 - font.stringWidth(texts[41]),
                        0x1b, 20);
                g.drawString(" " + highScore, 0x58, 0x1b, 20);
                g.drawString(truncateText(texts[44], 0x58, 15),
                        0x58 - font.stringWidth(texts[44]),
                        0x1b + lineHeight, 20);
                // Eight empty icons in two rows of four.
                for (loopIndex = 0; loopIndex < 8; loopIndex++) {
                    g.drawImage(sprites[0x64],
                            0x58 + (loopIndex % 4) * 8 + 5,
                            0x1b + lineHeight + (loopIndex / 4) * 8, 20);
                }

                switch (subState) {
                    case 1:
                        // From frame 11, one more filled icon appears per frame up to
                        // bonusCollected. From frame 21 all of them are filled, and the result
                        // sprite (82 for 7 or more bonuses, 83 otherwise) and texts[0x18] are
                        // shown.
                        if (animCounter > 10) {
                            for (loopIndex = 0; loopIndex < animCounter - 10; loopIndex++) {
                                if (loopIndex >= bonusCollected) {
                                    break;
                                }
                                g.drawImage(sprites[99],
                                        0x58 + (loopIndex % 4) * 8 + 5,
                                        0x1b + lineHeight + (loopIndex / 4) * 8, 20);
                            }

                        }
                        if (animCounter > 20) {
                            for (loopIndex = 0; loopIndex < bonusCollected; loopIndex++) {
                                g.drawImage(sprites[99],
                                        0x58 + (loopIndex % 4) * 8 + 5,
                                        0x1b + lineHeight + (loopIndex / 4) * 8, 20);
                            }

                            g.drawImage(sprites[bonusCollected >= 7 ? 82 : 83], 64,
                                    0x1b + lineHeight * 3, 20);
                            String[] ss = splitLines(texts[0x18], 0xae);
                            y = (0x1b + lineHeight * 3) + 0x10 + lineHeight;
                            for (int j = 0; j < ss.length; j++) {
                                g.drawString(ss[j],
                                        (0xb0 - font.stringWidth(ss[j])) / 2, y + 1, 20);
                                y += lineHeight;
                            }

                        }
                        break;
                }
                break;

            case 70:
                switch (subState) {
                    case 0:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 0xb0, 0xbe);
                        g.setColor(0x80, 0x80, 0x80);
                        // subState 0 draws the hanging sprite at jumpOffsets[animCounter - 1], so
                        // animCounter must be between 1 and 24 here.
                        g.drawLine(0x58, 0, 0x58, jumpOffsets[animCounter - 1]);
                        g.drawImage(sprites[32], 0x4a,
                                jumpOffsets[animCounter - 1], 20);
                        break;

                    case 3:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 0xb0, 0xbe);
                        g.setColor(0x80, 0x80, 0x80);
                        g.drawLine(0x58, 0, 0x58, 0x18 - (animCounter * 8));
                        g.drawImage(sprites[32], 0x4a, (0x30 - (animCounter * 8)), 20);
                        break;

                    case 2:
                        g.setColor(0, 3, 0x5d);
                        g.fillRect(0, 107 + (lineHeight * 2) - 5, 0xb0, 0xbe - (107 + (lineHeight * 2) - 5));
                        g.setColor(0xff, 0xff, 0xff);
                        g.drawRect(2, 107 + (lineHeight * 2) - 5 + 2, 0xac, 0xbe - (107 + (lineHeight * 2) - 5) - 4);
                        lineY = 0;
                        // Ending text from texts[0x20], three lines starting at scroll, in the
                        // same box as the story screen.
                        lines = splitLines(texts[0x20], 0xac);
                        for (int i = scroll; i < scroll + 3; i++) {
                            if (i < lines.length) {
                                g.drawString(lines[i], 4, (107 + (lineHeight * 2)) + lineY - 2,
                                        20);
                                lineY += lineHeight + 2;
                            }
                        }
                        break;
                }
                break;

            case 80:
                paintHelp(g);
                break;

            case 101:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 0xb0, 0xbe);
                // Phase 0 shows the full map with a double red frame around the current stage
                // marker.
                if (phase == 0) {
                    paintStageBackground(0, g);
                    g.setColor(0x80, 0x80, 0x80);
                    g.drawRect(0, 159, 0xaf, (lineHeight * 2) - 3);
                    g.setColor(0xff, 0xff, 0xff);
                    g.drawRect(2, 161, 0xab, (lineHeight * 2) - 7);
                    g.translate(20, 20);
                    g.setColor(0xff, 0, 0);
                    g.drawRect(pieceHomes[stageIndex * 2] - 2,
                            pieceHomes[stageIndex * 2 + 1] - 2, 11, 11);
                    g.setColor(0xa0, 0, 0);
                    g.drawRect(pieceHomes[stageIndex * 2] - 3,
                            pieceHomes[stageIndex * 2 + 1] - 3, 13, 13);
                    g.translate(-20, -20);
                } else if (phase == 1) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 0xb0, 0xbe);
                    paintStageBackground(1, g);
                    g.setColor(0xff, 0xff, 0xff);
                    // The stage name is drawn at the eight neighbouring offsets as an outline
                    // (index 4, the centre, is skipped), then in the middle with a shade that
                    // falls by 32 per frame, from 224 at frame 1 to 0 at frame 8; values outside 0
                    // to 255 keep the previous colour.
                    for (loopIndex = 0; loopIndex < 9; loopIndex++) {
                        if (loopIndex == 4) {
                            loopIndex++;
                        }
                        g.drawString(texts[0x19 + stageIndex],
                                8 + (loopIndex % 3) - 1,
                                4 + (loopIndex / 3) - 1 + lineOffset, 20);
                    }
                    if ((0x100 - 32 * animCounter) >= 0
                            && (0x100 - 32 * animCounter) <= 0xff) {
                        g.setColor(0x100 - 32 * animCounter, 0x100 - 32 * animCounter,
                                0x100 - 32 * animCounter);
                    }
                    g.drawString(texts[0x19 + stageIndex], 8, 4 + lineOffset, 20);
                    g.setColor(0x4a, 0x6c, 0x29);
                    // The strip panel grows with animCounter: at frame 8 it is 8 * 0x13 - 6 = 146
                    // pixels wide.
                    g.fillRect((animCounter - 8) + 5, 0x72, (animCounter * 0x13) - 6, 0x21);
                    g.setColor(0xc8, 0xc8, 0x96);
                    g.fillRect((animCounter - 8) + 5, 0x75, (animCounter * 0x13) - 6, 0x1b);
                    g.drawImage(sprites[15], animCounter - 8, 0x70, 20);
                    g.drawImage(sprites[16], (animCounter * 0x13) - 0xa, 0x6c, 20);
                    g.setColor(0x80, 0x80, 0x80);
                    g.drawRect(0, 159, 0xaf, (lineHeight * 2) - 3);
                    g.setColor(0xff, 0xff, 0xff);
                    g.drawRect(2, 161, 0xab, (lineHeight * 2) - 7);
                }
                if (phase == 4) {
                    g.setColor(0x4a, 0x6c, 0x29);
                    g.fillRect(5, 0x72, 0xa4, 0x21);
                    g.setColor(0xc8, 0xc8, 0x96);
                    g.fillRect(5, 0x75, 0xa4, 0x1b);
                } else if (phase == 5 || phase == 6) {
                    if (phase == 5) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 0xb0, 0xbe);
                        paintStageBackground(1, g);
                        // Phase 5 runs the opening animation backward: drawOffset = 9 -
                        // animCounter shrinks the panel.
                        drawOffset = 9 - animCounter;
                        g.setColor(0x4a, 0x6c, 0x29);
                        g.fillRect(drawOffset - 8 + 5, 0x72, (drawOffset * 0x13) - 6, 0x21);
                        g.setColor(0xc8, 0xc8, 0x96);
                        g.fillRect(drawOffset - 8 + 5, 0x75, (drawOffset * 0x13) - 6, 0x1b);
                        g.drawImage(sprites[15], drawOffset - 8, 0x70, 20);
                        g.drawImage(sprites[16], (drawOffset * 0x13) - 0xa, 0x6c, 20);
                    } else {
                        paintStageBackground(0, g);
                        g.translate(20, 20);
                        // While the marker is walking, the frame sits on the path dot in
                        // loopIndex; otherwise it sits on the stage marker.
                        if (moving) {
                            g.setColor(0xff, 0, 0);
                            g.drawRect(pathPoints[loopIndex * 2] - 6,
                                    pathPoints[loopIndex * 2 + 1] - 6, 11, 11);
                            g.setColor(0xa0, 0, 0);
                            g.drawRect(pathPoints[loopIndex * 2] - 7,
                                    pathPoints[loopIndex * 2 + 1] - 7, 13, 13);
                        } else {
                            g.setColor(0xff, 0, 0);
                            g.drawRect(pieceHomes[stageIndex * 2] - 2,
                                    pieceHomes[stageIndex * 2 + 1] - 2, 11, 11);
                            g.setColor(0xa0, 0, 0);
                            g.drawRect(pieceHomes[stageIndex * 2] - 3,
                                    pieceHomes[stageIndex * 2 + 1] - 3, 13, 13);
                        }
                        g.translate(-20, -20);
                    }
                    g.setColor(0x80, 0x80, 0x80);
                    g.drawRect(0, 159, 0xaf, (lineHeight * 2) - 3);
                    g.setColor(0xff, 0xff, 0xff);
                    g.drawRect(2, 161, 0xab, (lineHeight * 2) - 7);
                }
                if (phase == 3 || phase == 4) {
                    paintStageBackground(1, g);
                    g.setColor(0xff, 0xff, 0xff);
                    for (loopIndex = 0; loopIndex < 9; loopIndex++) {
                        if (loopIndex == 4) {
                            loopIndex++;
                        }
                        g.drawString(texts[0x19 + stageIndex],
                                8 + (loopIndex % 3) - 1,
                                4 + (loopIndex / 3) - 1 + lineOffset, 20);
                    }
                    g.setColor(0, 0, 0);
                    g.drawString(texts[0x19 + stageIndex], 8, 4 + lineOffset, 20);
                    g.setColor(0x4a, 0x6c, 0x29);
                    g.fillRect(5, 0x72, 0xa4, 0x21);
                    g.setColor(0xc8, 0xc8, 0x96);
                    g.fillRect(5, 0x75, 0xa4, 0x1b);
                    g.setColor(0x80, 0x80, 0x80);
                    g.drawRect(0, 159, 0xaf, (lineHeight * 2) - 3);
                    g.setColor(0xff, 0xff, 0xff);
                    g.drawRect(2, 161, 0xab, (lineHeight * 2) - 7);
                    // Each slot with a non-zero kind is drawn 53 pixels lower, at its layout x
                    // minus scrollX. Played levels in view get a connector line chosen by their
                    // kind, and every slot in view gets sprite 16 + kind, raised one pixel for
                    // kind 3 slots and for kind 1 icons.
                    for (loopIndex = 0; loopIndex < 14; loopIndex++) {
                        if (layout[loopIndex * 3] != 0) {
                            drawOffset = layout[loopIndex * 3 + 1] - scrollX;
                            g.translate(0, 53);
                            if ((stageData[stageStarts[stageIndex] + loopIndex]
                                    & 0xff) != 0
                                    && (drawOffset + 28) > 0
                                    && (drawOffset + 5) < 150) {
                                g.setColor(0x80, 0x80, 0x80);
                                switch (tileTypes[stageStarts[stageIndex] + loopIndex]) {
                                    case 0:
                                    case 1:
                                        g.drawLine(drawOffset + 12,
                                                layout[loopIndex * 3 + 2] + 4,
                                                drawOffset + 20,
                                                layout[loopIndex * 3 + 2] + 4);
                                        g.setColor(0xaf, 0xab, 0x7c);
                                        g.drawLine(drawOffset + 12,
                                                layout[loopIndex * 3 + 2] + 3,
                                                drawOffset + 20,
                                                layout[loopIndex * 3 + 2] + 3);
                                        break;

                                    case 2:
                                        if ((stageData[
                                                stageStarts[stageIndex] + loopIndex]
                                                & 0x100) != 0) {
                                            g.drawLine(drawOffset + 5,
                                                    layout[loopIndex * 3 + 2],
                                                    drawOffset + 5,
                                                    layout[loopIndex * 3 + 2] - 5);
                                            g.drawLine(drawOffset + 6,
                                                    layout[loopIndex * 3 + 2] - 4,
                                                    drawOffset + 20,
                                                    layout[loopIndex * 3 + 2] - 4);
                                            g.setColor(0xaf, 0xab, 0x7c);
                                            g.drawLine(drawOffset + 5,
                                                    layout[loopIndex * 3 + 2],
                                                    drawOffset + 5,
                                                    layout[loopIndex * 3 + 2] - 5);
                                            g.drawLine(drawOffset + 6,
                                                    layout[loopIndex * 3 + 2] - 5,
                                                    drawOffset + 20,
                                                    layout[loopIndex * 3 + 2] - 5);
                                        }
                                        g.setColor(0x80, 0x80, 0x80);
                                        g.drawLine(drawOffset + 6,
                                                layout[loopIndex * 3 + 2] + 7,
                                                drawOffset + 6,
                                                layout[loopIndex * 3 + 2] + 12);
                                        g.drawLine(drawOffset + 5,
                                                layout[loopIndex * 3 + 2] + 13,
                                                drawOffset + 20,
                                                layout[loopIndex * 3 + 2] + 13);
                                        g.setColor(0xaf, 0xab, 0x7c);
                                        g.drawLine(drawOffset + 5,
                                                layout[loopIndex * 3 + 2] + 7,
                                                drawOffset + 5,
                                                layout[loopIndex * 3 + 2] + 12);
                                        g.drawLine(drawOffset + 6,
                                                layout[loopIndex * 3 + 2] + 12,
                                                drawOffset + 20,
                                                layout[loopIndex * 3 + 2] + 12);
                                        break;

                                    case 4:
                                        g.drawLine(drawOffset + 12,
                                                layout[loopIndex * 3 + 2] + 4,
                                                drawOffset + 20,
                                                layout[loopIndex * 3 + 2] + 4);
                                        g.drawLine(drawOffset + 20,
                                                layout[loopIndex * 3 + 2] + 3,
                                                drawOffset + 20,
                                                layout[loopIndex * 3 + 2] - 6);
                                        g.drawLine(drawOffset + 20,
                                                layout[loopIndex * 3 + 2] - 5,
                                                drawOffset + 28,
                                                layout[loopIndex * 3 + 2] - 5);
                                        g.setColor(0xaf, 0xab, 0x7c);
                                        g.drawLine(drawOffset + 12,
                                                layout[loopIndex * 3 + 2] + 3,
                                                drawOffset + 19,
                                                layout[loopIndex * 3 + 2] + 3);
                                        g.drawLine(drawOffset + 19,
                                                layout[loopIndex * 3 + 2] + 3,
                                                drawOffset + 19,
                                                layout[loopIndex * 3 + 2] - 6);
                                        g.drawLine(drawOffset + 20,
                                                layout[loopIndex * 3 + 2] - 6,
                                                drawOffset + 28,
                                                layout[loopIndex * 3 + 2] - 6);
                                        break;
                                }
                            }
                            drawOffset = layout[loopIndex * 3 + 1] - scrollX;
                            if (drawOffset > -19 && drawOffset < 150) {
                                if (tileTypes[stageStarts[stageIndex] + loopIndex] == 3) {
                                    g.drawImage(sprites[(16 + layout[loopIndex * 3])],
                                            drawOffset,
                                            layout[loopIndex * 3 + 2] - 1, 20);
                                } else if (16 + layout[loopIndex * 3] == 17) {
                                    g.drawImage(sprites[16 + layout[loopIndex * 3]],
                                            drawOffset,
                                            layout[loopIndex * 3 + 2] - 1, 20);
                                } else {
                                    g.drawImage(sprites[16 + layout[loopIndex * 3]],
                                            drawOffset,
                                            layout[loopIndex * 3 + 2], 20);
                                }
                            }

                            // Undoes the slot offset and redraws the strip's end pieces (sprites
                            // 15 and 16) over the slot.
                            g.translate(0, -53);
                            g.drawImage(sprites[15], 0, 0x70, 20);
                            g.drawImage(sprites[16], 0xa4, 0x6c, 20);
                        }
                    }

                    g.translate(0, 53);
                    g.setColor(0xff, 0, 0);
                    // At y 65 in phase 3 the frame is 22 pixels wide instead of 15.
                    if (cursorY == 65 && phase == 3) {
                        g.drawRect(cursorX - scrollX - 2, cursorY - 1, 22, 9);
                        g.setColor(0xa0, 0, 0);
                        g.drawRect(cursorX - scrollX - 3, cursorY - 2, 24, 11);
                    } else {
                        g.drawRect(cursorX - scrollX - 2, cursorY - 1, 15, 9);
                        g.setColor(0xa0, 0, 0);
                        g.drawRect(cursorX - scrollX - 3, cursorY - 2, 17, 11);
                    }

                    g.translate(0, -53);
                }
                g.setColor(0x40, 0x40, 0x40);
                g.fillRect(3, 0xa3, 0xaa, (lineHeight * 2) - 10);
                String scoreText = "";
                // Bottom-bar message. Phases 0 and 5 show the stage name, and other phases up to
                // 10 except 3 show nothing. In phase 3 a played level shows texts[0x30] with
                // "best/target", each number padded to two characters; an unplayed one shows
                // texts[0x2e] or texts[0x2f] depending on bit 0x800, unless wipeFlag keeps the
                // last message.
                if (phase == 0 || phase == 5) {
                    message = texts[0x19 + stageIndex];
                } else if (phase != 3 && phase <= 10) {
                    message = "";
                } else if ((stageData[stageStarts[stageIndex] + stepIndex] & 0xff) != 0) {
                    message = texts[0x30];
                    loopIndex = stageStarts[stageIndex] + stepIndex;
                    if ((stageData[loopIndex] & 0xff) < 10) {
                        scoreText += " ";
                    }
                    scoreText += (stageData[loopIndex] & 0xff) + "/";
                    // Lowers the level's target to the player's best when the best is smaller, so
                    // updateHighScore then gives that level 100 points.
                    if ((stageData[loopIndex] & 0xff) < bestScores[loopIndex]) {
                        bestScores[loopIndex] = (stageData[loopIndex] & 0xff);
                    }
                    if (bestScores[loopIndex] < 10) {
                        scoreText += " ";
                    }
                    scoreText += bestScores[loopIndex];
                } else if (!wipeFlag) {
                    if ((stageData[stageStarts[stageIndex] + stepIndex] & 0x800) != 0) {
                        message = texts[0x2e];
                    } else {
                        message = texts[0x2f];
                    }
                }
                // The score text is right-aligned, drawn three times in grey with one-pixel
                // offsets and once in white; the message is truncated to the width left beside it
                // and drawn the same way.
                g.setColor(0x80, 0x80, 0x80);
                g.drawString(scoreText, 0xb0 - font.stringWidth(scoreText) - 3,
                        0xa8, 20);
                g.drawString(scoreText, 0xb0 - font.stringWidth(scoreText) - 2,
                        0xa7, 20);
                g.drawString(scoreText, 0xb0 - font.stringWidth(scoreText) - 2,
                        0xa8, 20);
                g.setColor(0xff, 0xff, 0xff);
                g.drawString(scoreText, 0xb0 - font.stringWidth(scoreText) - 3,
                        0xa7, 20);
                g.setColor(0x80, 0x80, 0x80);
                g.drawString(
                        truncateText(message,
                                (0xb0 - font.stringWidth(scoreText)) - 6, 14),
                        ((0xb0 - font.stringWidth(truncateText(message,
                                ((0xb0 - font.stringWidth(scoreText)) - 6), 14)))
                                / 2) - font.stringWidth(scoreText), 0xa8, 20);
                g.drawString(
                        truncateText(message,
                                (0xb0 - font.stringWidth(scoreText)) - 6, 14),
                        ((0xb0 - font.stringWidth(truncateText(message,
                                ((0xb0 - font.stringWidth(scoreText)) - 6), 14)))
                                / 2) - font.stringWidth(scoreText) + 1, 0xa7, 20);
                g.drawString(
                        truncateText(message,
                                (0xb0 - font.stringWidth(scoreText)) - 6, 14),
                        ((0xb0 - font.stringWidth(truncateText(message,
                                ((0xb0 - font.stringWidth(scoreText)) - 6), 14)))
                                / 2) - font.stringWidth(scoreText) + 1, 0xa8, 20);
                g.setColor(0xff, 0xff, 0xff);
                g.drawString(
                        truncateText(message,
                                (0xb0 - font.stringWidth(scoreText)) - 6, 14),
                        ((0xb0 - font.stringWidth(truncateText(message,
                                ((0xb0 - font.stringWidth(scoreText)) - 6), 14)))
                                / 2) - font.stringWidth(scoreText), 0xa7, 20);
                break;
            default:
                break;
        }
        if (sceneId != -1 && sceneId != -2) {
            g.setColor(0xff, 0xff, 0xff);
            g.fillRect(0, 190, 176, 18);
            g.setColor(0, 0, 0);
            if (softKeyLabels[0] != null) {
                g.drawString(softKeyLabels[0], 1, 207, 36);
            }
            if (softKeyLabels[1] != null) {
                g.drawString(softKeyLabels[1], 176, 207, 40);
            }
        }
    }

    /**
     * Shortens text wider than width to its first count - 2 characters followed by "..".
     */
    private static String truncateText(String text, int width, int count) {
        // The width test is in pixels but the cut is by characters: with count 12, a text that is
        // too wide becomes its first 10 characters plus "..". Text that fits is returned
        // unchanged.
        StringBuffer buffer = new StringBuffer();
        String result;
        if (font.stringWidth(text) > width) {
            for (int i = 0; i < count - 2; i++) {
                buffer.append(text.charAt(i));
            }
            buffer.append('.');
            buffer.append('.');
            result = buffer.toString();
        } else {
            result = text;
        }
        return result;
    }

    // Word-wraps text at spaces into lines narrower than maxWidth, also breaking at newlines
    private static String[] splitLines(String text, int maxWidth) {
        // Walks the text once, treating each space or newline as a break candidate. When the text
        // from lineStart up to the current break reaches maxWidth, the line is cut at the previous
        // break (lastSpace); a newline that fits ends the line there. After the loop, the tail is
        // checked the same way before being added as the last line. parts holds at most 50 lines.
        int lastSpace = 0;
        int lineStart = 0;
        int count = 0;
        String[] parts = new String[50];
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                if (font.stringWidth(text.substring(lineStart, i)) >= maxWidth) {
                    parts[count++] = text.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                } else if (text.charAt(i) == '\n') {
                    parts[count++] = text.substring(lineStart, i);
                    lineStart = i + 1;
                }
                lastSpace = i;
            }
        }
        if (font.stringWidth(text.substring(lineStart, text.length() - 1)) >= maxWidth) {
            parts[count++] = text.substring(lineStart, lastSpace);
            lineStart = lastSpace;
        }
        parts[count++] = text.substring(lineStart);
        String[] result = new String[count];
        System.arraycopy(parts, 0, result, 0, result.length);
        return result;
    }

    // Reads the five language names at the start of all.txt
    private final String[] loadMenuTexts() {
        // texts becomes a new five-entry array; on a read error, the entries read so far are
        // returned and the rest stay null.
        DataInputStream dis = null;
        texts = new String[5];
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
            for (int i = 0; i < 5; i++) {
                texts[i] = dis.readUTF();
            }
        } catch (Throwable e2) {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e4) {
                }
            }
            return texts;
        }
        try {
            dis.close();
        } catch (Exception e3) {
        }
        return texts;
    }

    /**
     * Fills texts with the strings of one language. all.txt holds five names and then 49 strings
     * per language, so block 2 skips 2 * 49 + 5 = 103 strings. The loop ends through an exception,
     * either at the end of the file or when a 50th string would overflow texts; in both cases the
     * stream is closed and texts keeps the 49 strings read.
     */
    private final void loadTextBlock(int block) {
        DataInputStream dataInputStream = null;
        int count = 0;
        texts = new String[49];
        String s = null;
        int skip = block * 49 + 5;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("all.txt"));
            for (int i = 0; i < skip; i++) {
                dataInputStream.readUTF();
            }
            while ((s = dataInputStream.readUTF()) != null) {
                texts[count] = s;
                count++;
            }
        } catch (Throwable e2) {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception unused2) {
                }
            }
            return;
        }
        try {
            dataInputStream.close();
        } catch (Exception unused) {
        }
    }

    /**
     * Replaces the "HIGHSCORE" store with one record: highScore as an int, seven stageCleared
     * booleans, clearedAll, bonusDone, and perfectCount as an int. loadHighScore reads the same
     * order from record 1, the id that deleting and recreating the store gives this record. Errors
     * are swallowed.
     */
    private void saveHighScore() {
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore("HIGHSCORE");
                rs = RecordStore.openRecordStore("HIGHSCORE", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(highScore);
                for (int i = 0; i < 7; i++) {
                    dos.writeBoolean(stageCleared[i]);
                }
                dos.writeBoolean(clearedAll);
                dos.writeBoolean(bonusDone);
                dos.writeInt(perfectCount);
                byte[] data = baos.toByteArray();
                rs.addRecord(data, 0, data.length);
                dos.close();
            } catch (Throwable th) {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                throw th;
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads "HIGHSCORE" record 1 in the order saveHighScore writes it. When the record is missing,
     * the fields keep their values (highScore stays 0 on a first run), and the store is closed.
     */
    private void loadHighScore() {
        RecordStore rs = null;
        try {
            try {
                byte[] data = (rs = RecordStore.openRecordStore("HIGHSCORE", true)).getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                highScore = dis.readInt();
                for (int i = 0; i < 7; i++) {
                    stageCleared[i] = dis.readBoolean();
                }
                clearedAll = dis.readBoolean();
                bonusDone = dis.readBoolean();
                perfectCount = dis.readInt();
                dis.close();
            } catch (Exception e) {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                return;
            } catch (Throwable th) {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                throw th;
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the "DC" store with one record holding length bytes of data starting at offset;
     * errors are swallowed.
     */
    private static void saveRecord(byte[] data, int offset, int length) {
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore("DC");
                rs = RecordStore.openRecordStore("DC", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.write(data, offset, length);
                byte[] data2 = baos.toByteArray();
                rs.addRecord(data2, 0, data2.length);
                dos.close();
            } catch (Throwable th) {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                throw th;
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies up to length bytes of "DC" record 1 into data. If the store has no record, the
     * exception is printed and data is left as passed, which is all zeros when called from
     * initGame.
     */
    private static void loadRecord(byte[] data, int length) {
        RecordStore rs = null;
        try {
            try {
                byte[] recordData = (rs = RecordStore.openRecordStore("DC", true)).getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
                dis.read(data, 0, length);
                dis.close();
            } catch (Exception e) {
                System.out.println("load Exception: " + e);
                if (rs != null) {
                    rs.closeRecordStore();
                }
                return;
            } catch (Throwable th) {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                throw th;
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Stops the music when the canvas is hidden; showNotify replays lastSoundIndex from the start
     * with a new player, or, when sound is off, only records it.
     */
    public final void hideNotify() {
        stopSong();
    }

    public final void showNotify() {
        playBgm(lastSoundIndex);
    }

    /**
     * Board of the current level, built once in initGame and reloaded by loadLevel for play and
     * for previews.
     */
    public static Level board;
    /**
     * Current map stage (0 to 6) and the level's position within it; stageStarts[stageIndex] +
     * stepIndex gives the level id.
     */
    public static int stageIndex;
    public static int stepIndex;
    /**
     * Id (0 to 49) of the level being played or last selected.
     */
    public static int currentStage;
    /**
     * Per-level word: the low byte is the best move count (0 when never cleared); bit 0x100 means
     * cleared within par, 0x200 cleared, 0x400 bonus taken; 0x800 and 0x1000 are set when the
     * level is played from the map, and 0x1000 also allows it in level select. Saved as two bytes
     * each in "DC".
     */
    public static int[] stageData;
    /**
     * Accumulated play time in milliseconds, saved as whole seconds.
     */
    public static int playTime;
    /**
     * Hits taken, capped at 255 so the count fits in one saved byte.
     */
    public static int deaths;
    /**
     * Millisecond stamp of the previous level frame, used to add play time.
     */
    public static int lastTick;
    /**
     * Six flags stored one byte each in "DC"; runSummary sets one of them and initGame forces the
     * first.
     */
    public static int[] unlockFlags;
    /**
     * Restored from and saved to "DC" as one byte.
     */
    public static int coins;
    /**
     * Moves in the current attempt, capped at 99 and compared with board.parMoves and the stored
     * best.
     */
    public static int moveCount;
    /**
     * Scene chosen by run(): -2 language, -1 loading, 2 or 13 menu, 5 or 12 level, 10 story, 11
     * world map, 14 summary, 15 ending, 16 level select, 80 help, -10 exit.
     */
    public static int sceneId;
    /**
     * The player's piece and up to 49 enemies; runLevel steps board.spriteCount of the enemies
     * each frame.
     */
    public static Actor avatar;
    public static Actor[] enemies;
}
