import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's start. It shows the game canvas and runs its loop on a thread of
 * its own; the loop's end reports the MIDlet destroyed.
 */
public final class Bobby extends MIDlet {
    public Display display;
    private GameScreen screen;

    /**
     * Called again after pauseApp, when the game is already running.
     */
    protected void startApp() {
        if (this.screen == null) {
            this.display = Display.getDisplay(this);
            this.screen = new GameScreen(this);
            this.display.setCurrent(this.screen);
            new Thread(this.screen).start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Ends the game loop, whose end calls notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        if (this.screen != null) {
            this.screen.stopped = true;
        }
    }

    /**
     * Opens a resource of the MIDlet, or returns null. A name without a leading '/' is relative to
     * the package of owner. The MIDlet's own class loads it, so the application's files are found
     * whatever class is passed.
     */
    public static InputStream openResource(Class owner, String name) {
        if (name.charAt(0) != '/') {
            String className = owner.getName();
            name = "/" + className.substring(0, className.lastIndexOf('.') + 1).replace('.', '/') + name;
        }
        return Bobby.class.getResourceAsStream(name);
    }
}
