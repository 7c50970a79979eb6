import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: the world map, its opened stages and the strip of a stage's levels. */
public class WorldMapTest extends PhoneTest {

    @Test
    public void mapMovesBetweenOpenedStagesAndPicksOnlyOpenedLevels() throws Exception {
        // Two stages open but no level cleared.
        Phone.saveProgress(0, new int[0], 1, 1, true, false); // stage 2 opened, level 1 not yet cleared
        phone.start().toMenu();
        phone.press(Phone.FIRE); // Continue
        phone.waitFor("screenState", 101);
        // Continue opens the map on the last opened stage, index 1.
        assertEquals(1, phone.integer("stageIndex"));
        // Right toward a stage not opened is ignored; phase stays 0 and the stage is kept.
        phone.press(Phone.RIGHT); // stage 3 is not opened
        assertEquals(0, phone.integer("phase"));
        assertEquals(1, phone.integer("stageIndex"));
        // Down moves back to stage 1; phase returns to 0 once the move ends.
        phone.press(Phone.DOWN);
        phone.waitFor("phase", 0);
        assertEquals(0, phone.integer("stageIndex"));

        phone.press(Phone.FIRE);
        phone.waitFor("phase", 3);
        // With nothing cleared only the first level can be picked.
        phone.press(Phone.RIGHT); // level 2 is not opened yet
        assertEquals(0, phone.integer("stepIndex"));
        phone.press(Phone.FIRE);
        phone.waitFor("sceneId", 12);
        // currentStage 0 shows a level of stage 1 was started.
        assertEquals(0, phone.integer("currentStage"));

        phone.waitFor("subState", 2);
        // The left soft key backs out one step at a time: level, strip, map, menu.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("screenState", 101);
        phone.waitFor("phase", 3);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("phase", 0);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("screenState", 2);
    }
}
