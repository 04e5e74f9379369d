import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    /** Job 5: exit from the menu stops the game thread and destroys the MIDlet. */
    @Test
    public void exitFromMenuStopsThreadAndDestroysMidlet() throws Exception
    {
        Game.start(9);
        Game.set("loadProgress", 100);
        Game.set("menuIndex", 4);
        Game.canvas.keyPressed(-5);
        assertNull(Game.get("gameThread"));
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
