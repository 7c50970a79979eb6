/*
 * Opens the help screen from the main menu and checks its paging. Each press moves pageTop by
 * pageSize, stops at 0 at the top and stops at a last page that still reaches pageCount, and the
 * right soft key goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the help text in pages, up/down, right soft key back. */
public class HelpTest extends PhoneTest {

    @Test
    public void helpPagesDownAndUpThenGoesBack() {
        phone.start().toMenu();
        // Left from the first item, 1, wraps to item 4, and fire on it opens screenState 80.
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 80);
        int pageSize = phone.integer("pageSize");
        assertTrue(phone.integer("pageCount") > pageSize);
        assertEquals(0, phone.integer("pageTop"));

        phone.press(Phone.UP);
        assertEquals(0, phone.integer("pageTop"));
        phone.press(Phone.DOWN);
        assertEquals(pageSize, phone.integer("pageTop"));
        // Five more presses go past the end, so pageTop has to stop on its last page.
        phone.press(Phone.DOWN, 5);
        int last = phone.integer("pageTop");
        assertTrue(last + pageSize >= phone.integer("pageCount"));
        phone.press(Phone.UP);
        // One up from the last page goes back exactly one page.
        assertEquals(last - pageSize, phone.integer("pageTop"));

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.integer("sceneId"));
        phone.waitFor("screenState", 2);
    }
}
