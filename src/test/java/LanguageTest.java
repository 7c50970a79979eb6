import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** Job 1: the first screen picks one of five languages, saved in record store LANGUAGE. */
public class LanguageTest extends PhoneTest {

    @Test
    public void chosenLanguageIsSavedAndLoadingFollows() throws Exception {
        phone.start();
        phone.waitFor("sceneId", -2);
        // Down picks the second language, index 1, the int that LANGUAGE holds.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        byte[] saved = Phone.record("LANGUAGE");
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(saved)).readInt());
        phone.waitFor("sceneId", 2);
        assertEquals(102, phone.integer("loadProgress"));

        // the texts in use are the second block of all.txt
        DataInputStream all = new DataInputStream(new FileInputStream("target/classes/all.txt"));
        // Skips the 5 strings ahead of the blocks and the first 49-string block.
        for (int i = 0; i < 5 + 49; i++) {
            all.readUTF();
        }
        String[] block = new String[49];
        for (int i = 0; i < 49; i++) {
            block[i] = all.readUTF();
        }
        all.close();
        // The game must hold exactly the second block, in file order.
        assertArrayEquals(block, (String[]) phone.get("texts"));
    }
}
