import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 10: music through the MIDP Player, toggled from the menu and in play, and saved. */
public class SoundTest extends PhoneTest {

    private int playerState() {
        Player player = (Player) phone.get("musicPlayer");
        // A missing player counts as CLOSED, so waiting can begin before any song is loaded.
        return player == null ? Player.CLOSED : player.getState();
    }

    /** Waits up to 10 seconds for the music player to reach a state: loading a song takes a while. */
    private void waitForPlayer(int state) {
        // Ten seconds here, not the 60 of waitFor.
        Phone.waitUntil(10000, () -> playerState() == state,
                () -> "player state is " + playerState() + ", expected " + state);
    }

    @Test
    public void mapMusicPlaysAndSoundTogglesFromMenuAndInPlayAndIsSaved() throws Exception {
        phone.start().toMenu();
        phone.press(Phone.FIRE); // New game
        phone.skipStory();
        phone.waitFor("screenState", 101);
        assertEquals(0, phone.integer("lastSoundIndex")); // bgm_map.mid
        waitForPlayer(Player.STARTED);

        // On the map the right soft key turns the music off: the player drops to PREFETCHED and DC
        // byte 110 becomes 1.
        phone.press(Phone.RIGHT_SOFT);
        waitForPlayer(Player.PREFETCHED);
        assertEquals(1, Phone.record("DC")[110]);
        phone.press(Phone.RIGHT_SOFT);
        waitForPlayer(Player.STARTED);
        assertEquals(0, Phone.record("DC")[110]);

        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("screenState", 2);
        phone.press(Phone.RIGHT, 3); // Sound
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("soundOn"));
        assertEquals(1, Phone.record("DC")[110]);

        // DC survives the restart, so sound is still off in the new game.
        phone.restart();
        phone.toMenu();
        assertEquals(false, phone.get("soundOn"));
        phone.press(Phone.RIGHT, 3);
        phone.press(Phone.FIRE);
        assertEquals(true, phone.get("soundOn"));
        phone.press(Phone.LEFT, 3); // Continue
        phone.press(Phone.FIRE);
        phone.waitFor("screenState", 101);
        // With sound back on, Continue plays the map music again.
        waitForPlayer(Player.STARTED);
    }
}
