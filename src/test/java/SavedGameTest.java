/*
 * Picks the second language, clears level 1 in four moves, then restarts the MIDlet on the same
 * record stores. It then checks that the language, the Continue cursor, level 1's moves and the
 * high score are read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: progress, best moves, high score and language survive a restart. */
public class SavedGameTest extends PhoneTest {

    @Test
    public void clearedLevelHighScoreAndLanguageSurviveARestart() {
        phone.start();
        phone.waitFor("sceneId", -2);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 2);
        phone.toFirstLevel();
        phone.walk("RRRR");
        phone.waitFor("flashType", 0x5a); // the perfect banner

        phone.restart();
        phone.waitFor("sceneId", -2);
        assertEquals(1, phone.integer("languageIndex"));
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 2);
        assertEquals(0, phone.integer("subMenu")); // Continue
        // The low byte of stageData[0] holds level 1's best moves, so 4 after the walk.
        assertEquals(4, ((int[]) phone.get("stageData"))[0] & 0xff);
        assertEquals(100, phone.integer("highScore"));
    }
}
