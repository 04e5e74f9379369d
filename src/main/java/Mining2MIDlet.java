import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas once, makes it current and starts its thread.
 */
public class Mining2MIDlet extends MIDlet
{
    private MiningCanvas canvas;

    protected void startApp()
    {
        if(canvas == null)
        {
            canvas = new MiningCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) { }

    public void exitGame()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
