import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the real MIDlet Main in MicroEmulator's headless mode, with empty record stores,
 * and presses the phone's keys on the PuzzleCanvas that Main puts on the display.
 */
final class Phone {

    /**
     * walk depends on UP to RIGHT running -1 to -4 in U, D, L, R order.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final Common emulator;

    /** The game's canvas, loaded by the MIDlet's own class loader. */
    private Object game;

    Phone() {
        new Headless();
        emulator = (Common) MIDletBridge.getMicroEmulator();
        // Record stores are kept in memory, so each new Phone starts with none, while restart
        // within one Phone keeps them.
        emulator.initParams(new ArrayList<String>(Arrays.asList(
                "--rms", "memory", "--appclasspath", "target/classes", "Main")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    /** Starts the MIDlet; the record stores stay as they are. */
    Phone start() {
        emulator.initMIDlet(true);
        // game is read by reflection because its class comes from the MIDlet's loader.
        game = get(MIDletBridge.getCurrentMIDlet(), "game");
        return this;
    }

    /** From the first screen, in the first language, to the main menu. */
    Phone toMenu() {
        // Scene -2 is the language screen; fire takes the language under the cursor, the first
        // one.
        waitFor("sceneId", -2);
        press(FIRE);
        waitFor("sceneId", 2);
        waitFor("screenState", 2);
        return this;
    }

    /** From the main menu of a game without progress: New game, its story, stage 1's strip, level 1. */
    Phone toFirstLevel() {
        press(FIRE);
        skipStory();
        waitFor("screenState", 101);
        return openLevel(0);
    }

    /** On the world map: fire opens the stage's strip of levels, right steps to a level, fire starts it. */
    Phone openLevel(int step) {
        press(FIRE);
        // Phase 3 is a settled strip; waiting after every step keeps the next key from landing
        // mid-move.
        waitFor("phase", 3);
        for (int i = 0; i < step; i++) {
            press(RIGHT);
            waitFor("phase", 3);
        }
        press(FIRE);
        waitFor("sceneId", 12);
        // subState 2 is when the level takes moves, as walk also waits for.
        waitFor("subState", 2);
        return this;
    }

    /** Pages through the story on screen with fire until it is told. */
    void skipStory() {
        waitFor("screenState", 40);
        // The loop ends only when storyPending is false; each press has its own time limits.
        while (Boolean.TRUE.equals(get("storyPending"))) {
            press(FIRE);
        }
    }

    /**
     * Ends the game, as when the phone turns the MIDlet off: its main loop is told to stop and
     * its thread is broken out of the screen it is in, so that the MIDlet exits. The game's exit
     * runs its loop once more on the event thread; that ends too before the next game starts.
     */
    @SuppressWarnings("deprecation")
    void stop() {
        try {
            // Clearing keepLooping ends the loop at its next check; Thread.stop breaks it out of a
            // screen it is blocked in.
            Field looping = game.getClass().getDeclaredField("keepLooping");
            looping.setAccessible(true);
            looping.set(game, Boolean.FALSE);
            // The search is repeated because the game's exit runs the loop once more on the event
            // thread; every such thread is stopped and joined for up to 5 seconds.
            for (Thread thread = gameLoop(); thread != null; thread = gameLoop()) {
                thread.stop();
                thread.join(5000);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The thread that runs the game's loop, if any. */
    private static Thread gameLoop() {
        // The thread is found by its stack because no reference to it is held.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("PuzzleCanvas") && frame.getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        return null;
    }

    /** The game starts over in a new MIDlet, as after switching the phone off and on. */
    void restart() {
        stop();
        start();
    }

    /** Presses and releases a key, then waits until the game has taken it and drawn a frame. */
    void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Press and release go in together, as one short tap.
        display.keyPressed(key);
        display.keyReleased(key);
        final CountDownLatch delivered = new CountDownLatch(1);
        // callSerially runs behind the events queued before it, so the count-down means they were
        // delivered; a timed-out wait is not failed here.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered.countDown();
            }
        });
        try {
            delivered.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // pressedKey back at 0 means the game took the key; the 100 ms pause gives it time to draw
        // a frame.
        waitFor("pressedKey", 0);
        pause(100);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Walks a path of U, D, L and R in a level, one step at a time. */
    void walk(String path) {
        for (char step : path.toCharArray()) {
            waitFor("subState", 2);
            // The key is UP minus the letter's index: U is -1, D is -2, L is -3, R is -4.
            press(UP - "UDLR".indexOf(step));
        }
    }

    /** Waits until one of the game's fields holds the value, for at most 60 seconds. */
    void waitFor(String name, Object value) {
        // The match uses equals, so an int field matches an Integer but never a Long such as 5L.
        waitUntil(60000, () -> value.equals(get(name)),
                () -> name + " is " + get(name) + ", expected " + value);
    }

    /**
     * Waits until the story on screen starts with the text of that number, for at most 60
     * seconds: its lines are split only when paint draws them, after screenState is set.
     */
    void waitForStory(int text) {
        String story = ((String[]) get("texts"))[text];
        waitUntil(60000, () -> {
            String[] lines = (String[]) get("lines");
            // lines is null until paint splits the story; only its first line is checked, as a
            // prefix.
            return lines != null && story.startsWith(lines[0]);
        }, () -> "story " + text + " is not on screen");
    }

    /** Waits until the condition holds, for at most the given time, else fails with the message. */
    static void waitUntil(long millis, BooleanSupplier condition, Supplier<String> failure) {
        // The deadline is checked only after a failed check, with 5 ms between checks.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(failure.get());
            }
            pause(5);
        }
    }

    /** The colour of a pixel of the game's screen, drawn by its paint method into an image. */
    int pixel(int x, int y) throws Exception {
        // The image has the 176 by 208 screen's size; paint is called directly, off the event
        // thread.
        Image screen = Image.createImage(176, 208);
        game.getClass().getMethod("paint", Graphics.class).invoke(game, screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha, so tests compare 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** A field of the PuzzleCanvas, static or not. */
    Object get(String name) {
        return get(game, name);
    }

    int integer(String name) {
        // Only for int fields; any other type fails the cast.
        return ((Integer) get(name)).intValue();
    }

    static Object get(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a record store's only record, as the game's save methods do. */
    static void save(String store, byte[] data) throws Exception {
        try {
            // Deleting first leaves the new record as the store's only one, with id 1, the one
            // record reads.
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        }
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            rs.addRecord(data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Writes DC and HIGHSCORE the way saveProgress does: the first levels visited and cleared
     * within par in 9 moves, the bonus levels' bonuses taken, and the first stages cleared.
     */
    static void saveProgress(int levelsCleared, int[] bonusLevels, int unlockedStages, int stagesCleared,
            boolean storyTold, boolean bonusDone) throws Exception {
        // Two bytes per level, flags then moves, from index 0; byte 111 is the unlocked stages and
        // 112 the story flag.
        byte[] dc = new byte[200];
        for (int level = 0; level < levelsCleared; level++) {
            dc[level * 2] = 0x1b;
            dc[level * 2 + 1] = 9;
        }
        for (int level : bonusLevels) {
            // Level numbers here count from 0; 0x04 is the bonus bit of a level's flag byte.
            dc[level * 2] |= 0x04;
        }
        dc[111] = (byte) unlockedStages;
        dc[112] = (byte) (storyTold ? 1 : 0);
        save("DC", dc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // HIGHSCORE holds an int score of 0, seven stage flags, two more booleans and a final int.
        out.writeInt(0);
        for (int stage = 0; stage < 7; stage++) {
            out.writeBoolean(stage < stagesCleared);
        }
        out.writeBoolean(false);
        out.writeBoolean(bonusDone);
        out.writeInt(0);
        save("HIGHSCORE", bytes.toByteArray());
    }

    /** The first record of a record store, or null where there is none. */
    static byte[] record(String store) throws Exception {
        // The store is created if absent, so a store never written gives null rather than an
        // exception.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
