import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen; Main calls show() when a queued screen is flushed and update() once per
 * unpaused frame.
 */
public abstract class Screen {
    static boolean exitRequested;
    static int exitCode;


    public void show() {    // TO BE IMPLEMENTED AS NEEDED
    }


    public void update() {} // TO BE IMPLEMENTED AS NEEDED


    public void paint(Graphics g) {} // TO BE IMPLEMENTED AS NEEDED


    public void hide() {    // TO BE IMPLEMENTED AS NEEDED
    }


    public void dispose() { // TO BE IMPLEMENTED AS NEEDED
    }


    /**
     * Only records the request; nothing here acts on it.
     */
    public static void requestExit(int exitCode) {
        Screen.exitRequested = true;
        Screen.exitCode = exitCode;

    }


}
