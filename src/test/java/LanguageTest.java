import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

/** Job 1: the first screen picks one of five languages, saved in record store LANGUAGE. */
public class LanguageTest {

    private final Phone phone = new Phone().start();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void chosenLanguageIsSavedAndLoadingFollows() throws Exception {
        phone.waitFor("sceneId", -2);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        byte[] saved = Phone.record("LANGUAGE");
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
        phone.waitFor("sceneId", 2);
        assertEquals(102, phone.integer("loadProgress"));
    }
}
