/*
 * Seeds DC and HIGHSCORE with saveProgress before each start and then plays through changes of
 * stage. One test clears level 3 to open stage 2 and its story. Two tests continue with 45 levels
 * and 6 stages cleared, through the summary: six bonuses lead back to the menu and seven lead to
 * the animated ending. The last test walks the world map to the seventh stage and clears its fifth
 * level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: cleared stages open the next with its story; the summary, the ending and the seventh stage. */
public class StageProgressTest extends PhoneTest {

    /** Continue from the menu, through the story, to the summary and past it with fire. */
    private void continueToSummaryAndPastIt() {
        phone.start().toMenu();
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 40);
        // Saved as 5, unlockedStages already reads 6 once the story screen is up.
        assertEquals(6, phone.integer("unlockedStages"));
        phone.skipStory();
        phone.waitFor("screenState", 60);
        // Fire is held back until the summary's animCounter reaches 22.
        phone.waitFor("animCounter", 22);
        phone.press(Phone.FIRE);
    }

    @Test
    public void clearingTheLastLevelOfStageOneOpensStageTwoWithItsStory() throws Exception {
        // Levels 1 and 2 are saved as cleared, so openLevel(2) can reach level 3.
        Phone.saveProgress(2, new int[0], 0, 0, true, false);
        phone.start().toMenu();
        phone.press(Phone.FIRE); // Continue
        phone.waitFor("screenState", 101);
        phone.openLevel(2);
        phone.walk("URUURRDDD");
        phone.waitFor("screenState", 40);
        assertEquals(1, phone.integer("unlockedStages"));
        assertEquals(true, ((boolean[]) phone.get("stageCleared"))[0]);
        phone.waitForStory(34);
        phone.skipStory();
        phone.waitFor("screenState", 101);
        assertEquals(1, phone.integer("stageIndex"));
    }

    @Test
    public void summaryWithFewerThanSevenBonusesLeadsToTheMenu() throws Exception {
        // Bonuses are taken on six levels and storyTold is false, so continuing tells a story
        // before the summary.
        Phone.saveProgress(45, new int[] {11, 16, 19, 24, 28, 34}, 5, 6, false, false);
        continueToSummaryAndPastIt();
        phone.waitFor("screenState", 2);
        assertEquals(5, phone.integer("unlockedStages"));
    }

    @Test
    public void summaryWithSevenBonusesLeadsToTheEndingThatOpensTheSeventhStage() throws Exception {
        Phone.saveProgress(45, new int[] {11, 16, 19, 24, 28, 34, 39}, 5, 6, false, false);
        continueToSummaryAndPastIt();
        phone.waitFor("screenState", 70);
        phone.waitFor("subState", 2);
        int frames = phone.integer("animCounter");
        Phone.pause(1000);
        frames = phone.integer("animCounter") - frames;
        // With 90 ms frames, a second holds 1000 / 90 = 11 frames, plus 1 for timing, so more than
        // 12 means frames run too fast.
        assertTrue(frames + " frames in a second, a frame lasts 90 ms", frames <= 12);
        // Fire is pressed for as long as sceneId stays 15, after which scene 11 must follow.
        while (phone.integer("sceneId") == 15) {
            phone.press(Phone.FIRE);
        }
        assertEquals(11, phone.integer("sceneId"));
        assertEquals(6, phone.integer("unlockedStages"));
        assertEquals(true, phone.get("bonusDone"));
    }

    @Test
    public void clearingTheSeventhStagesLastLevelShowsTheClosingScreenThenTheMenu() throws Exception {
        Phone.saveProgress(49, new int[0], 6, 6, true, true);
        phone.start().toMenu();
        phone.press(Phone.FIRE); // Continue
        phone.waitFor("screenState", 101);
        // Each key moves one stage on the map, and waiting for phase 0 lets each move end before
        // the next.
        int[] mapRoute = {Phone.UP, Phone.RIGHT, Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT};
        for (int key : mapRoute) {
            phone.press(key);
            phone.waitFor("phase", 0);
        }
        assertEquals(6, phone.integer("stageIndex"));
        phone.openLevel(4);
        phone.walk("UUURLDDRRRURRUURUUDDLDLDUDLDLLUULRUURRURDLLL");
        // Fire dismisses screenState 50 and returns to the menu at screenState 2.
        phone.waitFor("screenState", 50);
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 2);
    }
}
