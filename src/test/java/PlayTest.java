/*
 * Runs play ticks by painting a loaded mission, and checks unit and alien combat, the energy drain
 * with the money or energy ending, pausing by key and by hiding, and the in-game menu. Most parts
 * start from Game.clean, so no leftover aliens, bases or buildings act on them, and loop with a
 * cap until the awaited change appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest
{

    /**
     * An effect row is live when byte 0 is above 0; only the first 50 rows are checked, and a live
     * one shows a rocket in flight.
     */
    private static boolean anyEffect() throws Exception
    {
        byte[][] effects = Game.grid("effects");
        for(int i = 0; i < 50; i++)
            if(effects[i][0] > 0)
                return true;
        return false;
    }

    /** Job 16: units shoot aliens and bases, rockets fly and explode, and what is destroyed goes. */
    @Test
    public void unitsShootAliensAndBasesUntilTheyGo() throws Exception
    {
        Game.play(1);
        Game.clean();
        byte[][] aliens = Game.grid("aliens");
        byte[][] doors = Game.grid("alienMap");
        // Unit 2 stands two cells from the alien; the loop ticks until alien slot 1 is emptied, at
        // most 300 ticks.
        Game.place(2, 10, 10);
        Game.xyt("spawnEnemy", 12, 10, 1);
        for(int i = 0; i < 300 && aliens[1][0] > 0; i++)
            Game.tick(1);
        assertEquals("the alien is shot down and goes", 0, aliens[1][0]);
        assertEquals(0, doors[12][10]);
        assertTrue(Game.grid("units")[2][0] > 0);

        Game.xyt("spawnUnit", 24, 10, 3);
        int rocketeer = Game.grid("unitMap")[24][10];
        Game.xyt("spawnEnemy", 30, 10, 1);
        Game.grid("units")[rocketeer][3] = 0;
        int alien = doors[30][10];
        int health = aliens[alien][1];
        // One tick after the alien appears in range, an effect is live; the loop then waits up to
        // 60 ticks for the alien's health to drop.
        Game.tick(1);
        assertTrue("a rocket flies", anyEffect());
        for(int i = 0; i < 60 && aliens[alien][1] == health; i++)
            Game.tick(1);
        assertTrue("it explodes on the alien", aliens[alien][1] < health);
        // Kind 0 removes the rocketeer, so it plays no part in the base attack.
        Game.grid("units")[rocketeer][0] = 0;

        Game.xyt("placeEnemyBase", 11, 14, 1);
        byte[][] bases = Game.grid("enemyBases");
        bases[1][3] = 6;
        bases[1][4] = 100;
        // a base destroyed at the same place earlier keeps it in its record
        bases[40][1] = 11;
        bases[40][2] = 14;
        // Select on (10, 10) chooses unit 2, and select on the base's cell (11, 14) orders the
        // attack; once the base's kind is 0, its buildingMap cell must be cleared too.
        Game.cursor(10, 10);
        Game.key(-5);
        Game.cursor(11, 14);
        Game.key(-5);
        for(int i = 0; i < 200 && bases[1][0] > 0; i++)
            Game.tick(1);
        assertEquals("the base is destroyed and goes", 0, bases[1][0]);
        assertEquals(0, Game.grid("buildingMap")[11][14]);
    }

    /** Job 16: pools spawn aliens, turrets shoot units, aliens pick a target, chase it and shoot it. */
    @Test
    public void aliensSpawnChaseAndShootUnits() throws Exception
    {
        Game.play(1);
        Game.clean();
        byte[][] units = Game.grid("units");
        byte[][] aliens = Game.grid("aliens");
        // One tick is enough for a pool at (5, 5) to put an alien on its own cell.
        Game.xyt("placeEnemyBase", 5, 5, 1);
        Game.tick(1);
        assertTrue("the pool spawns an alien", Game.grid("alienMap")[5][5] > 0);
        Game.clean();

        Game.place(2, 10, 10);
        Game.xyt("placeEnemyBase", 12, 10, 2);
        // A turret two cells from unit 2 takes exactly 2 health from it in one tick.
        int health = units[2][1];
        Game.tick(1);
        assertEquals("the turret shoots", health - 2, units[2][1]);
        Game.clean();

        // With every unit but 2 removed, unit 2 is the only target the alien can choose, so
        // aliens[1][6] becomes 2, and its x drops below 17 as it closes in.
        for(int u = 1; u < 50; u++)
            if(u != 2)
                units[u][0] = 0;
        Game.xyt("spawnEnemy", 17, 10, 1);
        health = units[2][1];
        for(int i = 0; i < 200 && units[2][1] == health; i++)
            Game.tick(1);
        assertEquals(2, aliens[1][6]);
        assertTrue("it chased the unit", aliens[1][4] < 17);
        assertTrue("and shot it", units[2][1] < health);
        // With health at 1, the next hit kills the unit, and its kind drops to 0 within 40 ticks.
        units[2][1] = 1;
        for(int i = 0; i < 40 && units[2][0] > 0; i++)
            Game.tick(1);
        assertEquals("a killed unit goes", 0, units[2][0]);
    }

    /** Job 17: energy drains each tick; money up to the goal wins, energy out loses; the HUD shows them. */
    @Test
    public void energyDrainsAndMissionIsWonOrLost() throws Exception
    {
        Game.play(1);
        Game.clean();
        Game.set("moneyGoal", 300);
        Game.set("energy", 7000);
        // One paint is one tick and drains 1 energy, 7000 to 6999; the pixel at (200, 8) lies on
        // the energy bar, which is red when full.
        Image screen = Game.paint();
        assertEquals(6999, Game.num("energy"));
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 200, 8, 1, 1);
        assertEquals("the energy bar is red when full", 0xff0000, pixel[0] & 0xffffff);
        assertEquals(2, Game.num("gameState"));
        Game.set("money", 300);
        Game.paint();
        assertEquals(3, Game.num("gameState"));
        assertEquals(100, Game.num("panel"));

        Game.play(1);
        Game.clean();
        Game.set("moneyGoal", 300);
        // With energy 2, the first tick leaves 1 and play continues; the second empties it and
        // opens the loss panel, 101.
        Game.set("energy", 2);
        Game.paint();
        assertEquals(2, Game.num("gameState"));
        Game.paint();
        assertEquals(3, Game.num("gameState"));
        assertEquals(101, Game.num("panel"));
    }

    /** Job 18: the right soft key pauses and resumes; hiding pauses and stops the tune, showing starts it. */
    @Test
    public void pauseByKeyAndByHiding() throws Exception
    {
        Game.play(1);
        // Right soft key (-7) pauses; the thread is then started, and using less than 0.1 s of CPU
        // time (100000000 ns) in 500 ms shows that it waits instead of running ticks.
        Game.key(-7);
        assertTrue(((Boolean) Game.get("paused")).booleanValue());
        Game.canvas.start();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long id = ((Thread) Game.get("gameThread")).getId();
        long cpu = threads.getThreadCpuTime(id);
        Thread.sleep(500);
        assertTrue("paused, the game thread waits", threads.getThreadCpuTime(id) - cpu < 100000000L);
        Game.halt();
        int energy = Game.num("energy");
        // While paused, right is pressed, and -7 then resumes; no paint runs, so energy must end
        // at the value read here.
        Game.key(-4);
        Game.key(-7);
        assertFalse(((Boolean) Game.get("paused")).booleanValue());
        // The tune is made to play so that hideNotify has a running player to stop, and showNotify
        // must start it again.
        Game.set("musicOn", Boolean.TRUE);
        MiningCanvas.music.start();
        Game.canvas.hideNotify();
        assertTrue(((Boolean) Game.get("paused")).booleanValue());
        assertTrue(MiningCanvas.music.getState() != Player.STARTED);
        Game.canvas.showNotify();
        assertEquals(Player.STARTED, MiningCanvas.music.getState());
        assertEquals(energy, Game.num("energy"));
    }

    /** Job 19: the left soft key opens the menu with "continue" first; continue resumes play. */
    @Test
    public void leftSoftKeyMenuContinues() throws Exception
    {
        Game.play(1);
        // The left soft key (-6) opens the menu in state 9 with a game in progress and entry 0,
        // continue, chosen; select returns to play.
        Game.key(-6);
        assertEquals(9, Game.num("gameState"));
        assertTrue(((Boolean) Game.get("gameInProgress")).booleanValue());
        assertEquals(0, Game.num("menuIndex"));
        Game.paint();
        Game.key(-5);
        assertEquals(2, Game.num("gameState"));
    }
}
