/*
 * Plays level 1 of a new game. The first test takes the four-step shortest route and checks that
 * the clear goes to DC, the score of 100 goes to the leading int of HIGHSCORE, and then sceneId 11
 * follows. The second test checks that a wall changes neither the avatar nor the move count, and
 * that walking into an enemy resets the level before the left soft key leaves it.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job 6: playing a level. */
public class PlayTest extends PhoneTest {

    @Test
    public void shortestWalkClearsLevelOneWithAStarAndRaisesTheHighScore() throws Exception {
        phone.start().toMenu().toFirstLevel();
        phone.walk("RRRR");
        phone.waitFor("flashType", 0x5a); // the perfect banner
        assertEquals(4, phone.integer("moveCount"));
        byte[] saved = Phone.record("DC");
        assertEquals(0x1b, saved[0]); // visited, tried, cleared, star
        // The second DC byte for level 1 holds its best move count, 4 here.
        assertEquals(4, saved[1]);
        assertEquals(100, phone.integer("highScore"));
        byte[] high = Phone.record("HIGHSCORE");
        assertEquals(100, new DataInputStream(new ByteArrayInputStream(high)).readInt());
        phone.waitFor("sceneId", 11);
    }

    @Test
    public void wallsBlockEnemiesRestartTheLevelAndLeftSoftKeyLeaves() {
        phone.start().toMenu().toFirstLevel();
        Object avatar = phone.get("avatar");
        phone.press(Phone.UP); // a wall
        assertEquals(24, Phone.get(avatar, "y"));
        assertEquals(0, phone.integer("moveCount"));

        phone.press(Phone.DOWN); // into the enemy that comes up
        phone.waitFor("subState", 5);
        phone.waitFor("subState", 2);
        assertEquals(0, Phone.get(avatar, "x"));
        assertEquals(24, Phone.get(avatar, "y"));
        assertEquals(0, phone.integer("moveCount"));

        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("sceneId", 11);
    }
}
