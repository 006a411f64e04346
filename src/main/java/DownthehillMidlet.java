import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The class the host calls: it creates the game canvas and makes it current.
public final class DownthehillMidlet extends MIDlet {

    public Display display;
    private DownthehillCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas  = new DownthehillCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Ends the MIDlet: menu EXIT and soft-right in the menu.
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
