import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 2: the logo and progress bar while the 101 pictures load, then the main menu. */
public class LoadingTest extends PhoneTest {

    @Test
    public void everyPictureLoadsThenTheMenuComes() {
        phone.start().toMenu();
        Object[] sprites = (Object[]) phone.get("sprites");
        // All 101 slots must be filled; a null names its index in the failure.
        assertEquals(101, sprites.length);
        for (int i = 0; i < sprites.length; i++) {
            assertNotNull("picture " + i, sprites[i]);
        }
        assertNotNull(phone.get("logoImage"));
    }
}
