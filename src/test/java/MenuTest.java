/*
 * Checks the main menu cursor, subMenu, with and without saved progress, and the exit on the right
 * soft key. Without progress the cursor starts at 1 and cycles 1 to 4, skipping 0. Once a stage is
 * saved as cleared, it cycles through all five items, 0 to 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: the main menu's five items, and the right soft key that saves and exits. */
public class MenuTest extends PhoneTest {

    @Test
    public void withoutProgressContinueIsSkippedAndRightSoftKeyExits() throws Exception {
        phone.start().toMenu();
        assertEquals(1, phone.integer("subMenu"));
        int[] walk = {2, 3, 4, 1};
        for (int item : walk) {
            phone.press(Phone.RIGHT);
            assertEquals(item, phone.integer("subMenu"));
        }
        phone.press(Phone.LEFT);
        assertEquals(4, phone.integer("subMenu"));

        // Exiting writes DC even though no progress was saved, leaves sceneId at -10 and ends Main
        // as the current MIDlet.
        phone.press(Phone.RIGHT_SOFT);
        assertNotNull(Phone.record("DC"));
        assertEquals(-10, phone.integer("sceneId"));
        assertEquals(false, "Main".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
    }

    @Test
    public void withProgressLeftAndRightWalkAllFiveItems() throws Exception {
        Phone.saveProgress(3, new int[0], 1, 1, true, false); // stage 1 cleared
        phone.start().toMenu();
        int[] walk = {1, 2, 3, 4, 0, 1};
        for (int item : walk) {
            phone.press(Phone.RIGHT);
            assertEquals(item, phone.integer("subMenu"));
        }
        // Two presses of left from 1 pass 0 and wrap round to 4.
        phone.press(Phone.LEFT, 2);
        assertEquals(4, phone.integer("subMenu"));
    }
}
