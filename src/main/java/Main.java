import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. Creates and starts the game.
 */
public class Main extends MIDlet {

    public PuzzleCanvas game;

    public Display display;

    public boolean firstStart = true;

    /**
     * Initialize the game and display it.
     */
    public Main() {
        display = Display.getDisplay(this);
        game = new PuzzleCanvas(this);
    }


    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public void startApp() {
    	// startApp runs again after each pause. The flag stops a second game thread from being
    	// started.
    	if (firstStart) {
            display.setCurrent(game);
            Thread t = new Thread(game);
            t.start();
            firstStart = false;
        }
    }

    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public void pauseApp() {}
    
    /* (non-Javadoc)
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    public void destroyApp(boolean unconditional) {}
    
    /**
     * Quits the game.
     */
    public final void exit() {
    	System.out.println("destroy");
        // notifyDestroyed does not call destroyApp, so it is called here first.
        destroyApp(false);
        this.notifyDestroyed();
    }

}
