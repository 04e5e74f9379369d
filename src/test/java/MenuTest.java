/*
 * Checks the main menu, which Game.menu sets to state 9, panel 80, entry 0 before each test: the
 * entries cycle with wrap, help and about return to the menu, and the music entry stops and
 * restarts the shared static player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    @Before
    public void toMenu() throws Exception
    {
        Game.menu();
    }

    /** Job 2: left/right cycle five entries (six with a mission under way); select acts on the one shown. */
    @Test
    public void menuCyclesAndSelectStartsNewGame() throws Exception
    {
        // Right (-4) adds one and wraps after five entries: 1, 2, 3, 4, 0; key 52 ('4') then steps
        // left from 0 and wraps to 4.
        for(int i = 1; i <= 5; i++)
        {
            Game.key(-4);
            assertEquals(i % 5, Game.num("menuIndex"));
        }
        Game.key(52);
        assertEquals(4, Game.num("menuIndex"));
        // With a game in progress, a sixth entry (index 5) joins the ring, so right from 4 gives
        // 5, and left (-3) from 0 also gives 5.
        Game.set("gameInProgress", Boolean.TRUE);
        Game.key(-4);
        assertEquals(5, Game.num("menuIndex"));
        Game.key(-4);
        assertEquals(0, Game.num("menuIndex"));
        Game.key(-3);
        assertEquals(5, Game.num("menuIndex"));
        Game.set("gameInProgress", Boolean.FALSE);
        Game.set("menuIndex", 0);
        Game.key(-5);
        assertEquals(4, Game.num("gameState"));
    }

    /** Job 3: help (444) and about (555); the right soft key returns to the menu. */
    @Test
    public void helpAndAboutReturnWithRightSoftKey() throws Exception
    {
        // Right moves to entry 1, and key 53 ('5') acts as select, opening help in state 444.
        Game.key(-4);
        Game.key(53);
        assertEquals(444, Game.num("gameState"));
        Game.key(-7);
        assertEquals(9, Game.num("gameState"));
        assertEquals(80, Game.num("panel"));
        Game.set("menuIndex", 2);
        Game.key(-5);
        assertEquals(555, Game.num("gameState"));
        Game.key(-7);
        assertEquals(9, Game.num("gameState"));
        assertEquals(0, Game.num("menuIndex"));
    }

    /** Job 4: music off stops the player, on starts it again. */
    @Test
    public void musicToggleStopsAndStartsPlayer() throws Exception
    {
        // MiningCanvas.music is static, so its state carries over between tests, and toggling
        // twice leaves it playing.
        Game.set("menuIndex", 3);
        Game.key(-5);
        assertFalse(((Boolean) Game.get("musicOn")).booleanValue());
        assertTrue(MiningCanvas.music.getState() != Player.STARTED);
        Game.key(-5);
        assertTrue(((Boolean) Game.get("musicOn")).booleanValue());
        assertEquals(Player.STARTED, MiningCanvas.music.getState());
    }
}
