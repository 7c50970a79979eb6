import org.junit.After;

/** A test that plays the game on one phone; the game is ended after each test. */
public abstract class PhoneTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Phone.
     */
    protected final Phone phone = new Phone();

    @After
    public void endGame() {
        // Stopping the game here keeps its loop thread from running into the next test.
        phone.stop();
    }
}
