import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen; Main calls show() when a queued screen is flushed and update() once per
 * unpaused frame.
 */
public abstract class Screen {
    static boolean exitRequested;
    static int exitCode;
    /**
     * Set by startTransition; the screen hands over to transitionState once a frame has been
     * drawn with it set. Each screen's constructor clears it.
     */
    static boolean transitionActive;
    static int transitionState;


    public void show() {    // TO BE IMPLEMENTED AS NEEDED
    }


    public void update() {} // TO BE IMPLEMENTED AS NEEDED


    public void paint(Graphics g) {} // TO BE IMPLEMENTED AS NEEDED


    public void hide() {    // TO BE IMPLEMENTED AS NEEDED
    }


    public void dispose() { // TO BE IMPLEMENTED AS NEEDED
    }


    public void handleInput() {} // TO BE IMPLEMENTED AS NEEDED


    public void releaseInput() {} // TO BE IMPLEMENTED AS NEEDED


    static void startTransition(int state) {
        transitionActive = true;
        transitionState = state;
    }


    /**
     * Only records the request; nothing here acts on it.
     */
    public static void requestExit(int exitCode) {
        Screen.exitRequested = true;
        Screen.exitCode = exitCode;

    }


}
