import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: New game asks Yes/No when there is progress, resets it, shows the first story. */
public class NewGameTest extends PhoneTest {

    @Test
    public void newGameAsksFirstThenResetsProgressAndTellsTheFirstStory() throws Exception {
        Phone.saveProgress(3, new int[0], 1, 1, true, false); // stage 1 cleared
        phone.start().toMenu();
        // The reference reaches the game's own array, so later reads see its changes.
        int[] stageData = (int[]) phone.get("stageData");

        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 20);
        phone.press(Phone.UP); // No
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 2);
        // No leaves level 1 as saved.
        assertEquals(0x1b09, stageData[0]);

        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 20);
        phone.press(Phone.FIRE); // Yes
        phone.waitFor("screenState", 40);
        // Yes keeps only some flag bits and drops the moves: 0x1b09 becomes 0x1200.
        assertEquals(0x1200, stageData[0]);
        assertEquals(0, phone.integer("unlockedStages"));
        // Story 33 is the one a new game tells.
        phone.waitForStory(33);
        byte[] saved = Phone.record("DC");
        assertEquals(0x12, saved[0]); // still visited and once cleared, but no moves
        assertEquals(0, saved[1]);
        // Byte 111 holds the unlocked stages.
        assertEquals(0, saved[111]);
    }
}
