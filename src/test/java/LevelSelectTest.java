import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the grid of the 50 levels; visited ones show a mini-map and can be replayed. */
public class LevelSelectTest extends PhoneTest {

    @Test
    public void visitedLevelShowsItsMiniMapAndReplaysAsPractice() throws Exception {
        Phone.saveProgress(1, new int[0], 0, 0, true, false); // level 1 cleared in 9 moves
        phone.start().toMenu();
        // Without progress the menu opens on item 1, so two presses reach item 3, the level grid.
        phone.press(Phone.RIGHT, 2);
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 30);
        assertEquals(0xb79038, phone.pixel(137, 44)); // a floor tile of level 1's mini-map

        phone.press(Phone.RIGHT); // level 2, not visited
        // A level never visited is drawn grey at the same pixel.
        assertEquals(0x808080, phone.pixel(137, 44));
        phone.press(Phone.FIRE);
        // Fire on a level never visited is ignored and the menu scene stays.
        assertEquals(2, phone.integer("sceneId"));

        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitFor("sceneId", 5);
        phone.walk("RRRR");
        phone.waitFor("flashType", 0x5a);
        phone.waitFor("screenState", 30);
        int[] stageData = (int[]) phone.get("stageData");
        // stageData keeps the flags in the high byte and the best moves in the low byte: 0x1b and
        // 9, not the 4 just walked.
        assertEquals(0x1b09, stageData[0]); // practice: the 4 moves are not recorded
        assertEquals(0, stageData[1]);      // and nothing is unlocked

        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("screenState", 2);
    }
}
