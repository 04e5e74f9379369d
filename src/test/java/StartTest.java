/*
 * Starts the game twice and checks each time that gameState matches the number passed to start.
 * After reaching state 9 it expects panel 80, loaded title, object and piece images, a released
 * splash logo and music set up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest
{
    /** Job 1: the MIDlet starts, shows the splash and reaches the main menu. */
    @Test
    public void startReachesMainMenuAfterSplash() throws Exception
    {
        Game.start(0);
        assertEquals(0, Game.num("gameState"));
        Game.start(9);
        assertEquals(9, Game.num("gameState"));
        assertEquals(80, Game.num("panel"));
        assertNotNull(Game.get("titleImage"));
        assertNotNull(Game.get("objectsImage"));
        assertNotNull(((javax.microedition.lcdui.Image[][]) Game.get("pieceImages"))[5][3]);
        assertNull("the splash pictures are released", Game.get("logoImage"));
        assertNotNull(MiningCanvas.music);
    }
}
