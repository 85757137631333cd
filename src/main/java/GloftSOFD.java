/*
 * Acts as the MIDlet lifecycle entry point: it creates one GameEngine canvas on the first start
 * and runs it on its own thread, then re-shows and resumes it on later starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSOFD extends MIDlet {
    /**
     * Set by the constructor, so static code can reach the running MIDlet.
     */
    static GloftSOFD instance;
    static GameEngine canvas = null;
    static Display display = null;
    
    public GloftSOFD() {
        instance = this;
    }
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (canvas == null) {
            // first run - create the canvas and start its thread.
			canvas = new GameEngine();
            display.setCurrent(canvas);
			Thread t = new Thread(canvas);
			t.start();
        } else {
            // otherwise - just wake the old one up
            display.setCurrent(canvas);
            canvas.resumeGame();
        }
    }
    public final void pauseApp() {
        this.notifyPaused();
        canvas.pauseGame();
    }
    public final void destroyApp(boolean unconditional) {
        // Saves only when the engine exists and has painted at least once.
        if (canvas != null && GameEngine.painted) GameEngine.saveGame(true);
        this.notifyDestroyed();
    }
}
