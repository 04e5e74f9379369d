/*
 * Drives the game through the Game helper: each test resets a session, sets fields and grid cells
 * by name, calls game methods by name and asserts on the tables that result. Each test begins with
 * play and clean, or with menu, before changing anything.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest
{

    /** Units and aliens take the lowest free slot from 1; with every slot taken nothing is placed. */
    @Test
    public void slotSearches() throws Exception
    {
        Game.play(1);
        Game.clean();
        byte[][] units = Game.grid("units");
        // Slot 2 is cleared so that the next spawned unit is expected at index 2, which its
        // unitMap cell records.
        units[2][0] = 0;
        Game.xyt("spawnUnit", 20, 10, 1);
        assertEquals(2, Game.grid("unitMap")[20][10]);
        // Marks slots 1 to 49 taken, so the next spawn finds no slot and leaves its map cell at 0.
        for(int u = 1; u < 50; u++)
            units[u][0] = 1;
        Game.xyt("spawnUnit", 21, 10, 1);
        assertEquals(0, Game.grid("unitMap")[21][10]);
        Game.xyt("spawnEnemy", 22, 10, 2);
        Game.xyt("spawnEnemy", 23, 10, 1);
        assertEquals(2, Game.grid("alienMap")[23][10]);
        assertEquals(6, Game.grid("aliens")[1][15]);
        Game.xyt("placeEnemyBase", 25, 10, 65);
        assertEquals("a pool of type 65 has spawn chance 20", 20, Game.grid("enemyBases")[1][6]);
        assertEquals(104, Game.grid("buildingMap")[25][10]);
    }

    /** A purchase short of money changes nothing but the building's state; the tally leaves only at 0. */
    @Test
    public void priceChecks() throws Exception
    {
        Game.play(1);
        Game.clean();
        Game.xyt("placeBuilding", 15, 12, 1);
        Game.set("money", 5);
        byte[][] buildings = Game.grid("buildings");
        Game.set("selectedBuilding", 1);
        Game.set("gameState", 3);
        Game.set("panel", 20);
        Game.set("choice", 0);
        // The gameState, panel, choice and selectedBuilding values set just above are the inputs
        // to this no-argument call.
        Game.call("handleMenuSelection", new Class[0], new Object[0]);
        assertEquals(0, buildings[1][4]);
        assertEquals(111, buildings[1][5]);
        assertEquals(5, Game.num("money"));

        Game.set("gameState", 3);
        Game.set("panel", 62);
        // With 149 credits the assertions expect upgrade 2 to stay unbought and the credits to
        // stay unchanged.
        Game.set("credits", 149);
        Game.call("handleMenuSelection", new Class[0], new Object[0]);
        assertEquals(0, ((byte[]) Game.get("upgradesBought"))[2]);
        assertEquals(149, Game.num("credits"));

        Game.set("panel", 50);
        Game.set("money", 1);
        Game.call("handleMenuSelection", new Class[0], new Object[0]);
        assertEquals(50, Game.num("panel"));
    }

    /** Upgrades are applied over fresh base values, so calling initTables again does not stack them. */
    @Test
    public void upgradesDoNotStack() throws Exception
    {
        Game.menu();
        byte[] done = (byte[]) Game.get("upgradesBought");
        // Upgrades 7 and 8 are marked bought and initTables runs twice, so stacking would show as
        // a value other than 6.
        done[7] = done[8] = 1;
        Game.call("initTables", new Class[0], new Object[0]);
        Game.call("initTables", new Class[0], new Object[0]);
        assertEquals(6, Game.grid("unitStats")[2][3]);
        done[7] = done[8] = 0;
        Game.call("initTables", new Class[0], new Object[0]);
        assertEquals(4, Game.grid("unitStats")[2][3]);
        // formatNumber is checked for a five-digit value and for zero, and both are expected as
        // plain digits.
        assertEquals("10203", Game.call("formatNumber", new Class[] { int.class }, new Object[] { new Integer(10203) }));
        assertEquals("0", Game.call("formatNumber", new Class[] { int.class }, new Object[] { new Integer(0) }));
    }
}
