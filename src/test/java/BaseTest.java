import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseTest
{

    /** Builds a building of a kind at x, y and lets the builder (unit 1) finish it; returns its slot. */
    private static int build(int x, int y, int type) throws Exception
    {
        Game.place(1, x, y);
        Game.xyt("placeBuilding", x, y, type);
        byte[][] buildings = Game.grid("buildings");
        int slot = 1;
        while(buildings[slot][1] != x || buildings[slot][2] != y)
            slot++;
        for(int i = 0; i < 120 && buildings[slot][4] < 0; i++)
            Game.tick(1);
        Game.place(1, 5, 15);
        return slot;
    }

    /** Job 11: a builder on its own cell opens its menu, then the list; construction needs the builder; its hint shows once. */
    @Test
    public void builderBuildsTowerWhileStandingThere() throws Exception
    {
        Game.play(1);
        Game.clean();
        ((byte[]) Game.get("hintShown"))[7] = 0;
        Game.set("money", 100);
        Game.cursor(5, 15);
        Game.key(-5);
        Game.key(-5);
        assertEquals(3, Game.num("gameState"));
        assertEquals(10, Game.num("panel"));
        Game.paint();
        Game.key(-2);
        Game.key(-5);
        assertEquals(11, Game.num("panel"));
        Game.paint();
        Game.key(-2);
        Game.key(-2);
        Game.key(-5);
        assertEquals(2, Game.num("gameState"));
        byte[][] buildings = Game.grid("buildings");
        assertEquals(3, buildings[1][0]);
        assertEquals(75, Game.num("money"));
        assertEquals(41, Game.grid("buildingMap")[5][14]);
        Game.place(1, 8, 8);
        Game.tick(5);
        assertEquals("no builder, no progress", -91, buildings[1][4]);
        Game.place(1, 5, 15);
        buildings[5][0] = 3;
        buildings[5][1] = buildings[5][2] = 20;
        buildings[5][4] = -120;
        Game.tick(90);
        assertEquals(-1, buildings[1][4]);
        assertEquals("a later building with no builder waits", -120, buildings[5][4]);
        buildings[5][0] = 0;
        Game.paint();
        assertEquals(0, buildings[1][4]);
        assertEquals(92, Game.grid("buildingMap")[5][15]);
        assertEquals("the hint shows once", 6, Game.num("gameState"));
        // a second building on a taken footprint, or without the money, is not built
        Game.set("gameState", 2);
        Game.xyt("placeBuilding", 5, 15, 3);
        assertEquals(0, buildings[2][0]);
        Game.set("money", 20);
        Game.set("gameState", 3);
        Game.set("panel", 11);
        Game.set("choice", 2);
        Game.set("cursorCol", 10);
        Game.call("handleMenuSelection", new Class[0], new Object[0]);
        assertEquals(0, buildings[2][0]);
        assertEquals(20, Game.num("money"));
    }

    /** Job 12: a factory sells a unit kind; it appears beside the building. */
    @Test
    public void factorySellsUnitThatAppearsBesideIt() throws Exception
    {
        Game.play(1);
        Game.clean();
        int factory = build(15, 12, 1);
        byte[][] buildings = Game.grid("buildings");
        buildings[40][1] = 15;
        buildings[40][2] = 12;
        Game.set("money", 100);
        Game.cursor(14, 11);
        Game.key(-5);
        assertEquals(20, Game.num("panel"));
        Game.paint();
        Game.key(-5);
        assertEquals(2, Game.num("gameState"));
        assertEquals(1, buildings[factory][4]);
        assertEquals(90, Game.num("money"));
        Game.key(-5);
        assertEquals("busy: its progress panel", 21, Game.num("panel"));
        Game.key(-5);
        Game.place(2, 15, 12);
        Game.tick(101);
        byte[][] units = Game.grid("units");
        int made = Game.grid("unitMap")[14][12];
        assertTrue(made > 5);
        assertEquals(1, units[made][0]);
    }

    /** Job 13: a tower fires at aliens in range; panel 40 upgrades it to rockets or anti-air. */
    @Test
    public void towerFiresAndUpgrades() throws Exception
    {
        Game.play(1);
        Game.clean();
        int tower = build(15, 12, 3);
        Game.xyt("spawnEnemy", 17, 12, 1);
        byte[][] aliens = Game.grid("aliens");
        int health = aliens[1][1];
        Game.tick(6);
        assertTrue(aliens[1][1] < health);
        // a building cleared at the same place keeps it in its record
        byte[][] buildings = Game.grid("buildings");
        buildings[40][1] = 15;
        buildings[40][2] = 12;
        Game.cursor(15, 12);
        Game.key(-5);
        assertEquals(40, Game.num("panel"));
        Game.paint();
        Game.key(-5);
        assertEquals("rockets", 1, buildings[tower][6]);
        Game.tick(30);
        byte[][] effects = Game.grid("effects");
        boolean shot = false;
        for(int i = 0; i < 50; i++)
            shot |= effects[i][0] > 0;
        assertTrue(shot);
        buildings[tower][6] = 0;
        Game.cursor(15, 12);
        Game.key(-5);
        Game.paint();
        Game.key(-2);
        Game.key(-5);
        assertEquals("anti-air", 2, buildings[tower][6]);
    }

    /** Job 14: a mine with a unit in it pulses, mines the minerals around it and adds money. */
    @Test
    public void mineWithUnitMinesAndPays() throws Exception
    {
        Game.play(1);
        Game.clean();
        int mine = build(15, 12, 2);
        byte[][] tiles = Game.grid("tiles");
        for(int x = 12; x <= 18; x++)
            tiles[x][9] = 11;
        Game.set("money", 0);
        Game.tick(40);
        assertEquals("no unit in it: nothing", 0, Game.num("money"));
        Game.place(2, 15, 12);
        Game.tick(16 * 21);
        assertTrue(Game.num("money") > 0);
        assertEquals("the minerals are mined down", 10, tiles[12][9]);
        assertEquals(2, Game.grid("buildings")[mine][0]);
    }

    /** Job 15: the repair station heals units beside it; a teleporter moves units to the next one. */
    @Test
    public void repairHealsAndTeleporterMoves() throws Exception
    {
        Game.play(1);
        Game.clean();
        build(15, 12, 4);
        byte[][] units = Game.grid("units");
        Game.place(2, 16, 12);
        units[2][1] = 2;
        Game.tick(20);
        assertTrue(units[2][1] > 2);
        int a = build(10, 5, 5);
        int b = build(25, 5, 5);
        assertTrue(a != b);
        Game.place(3, 10, 5);
        Game.tick(1);
        assertTrue(units[3][4] >= 23 && units[3][4] <= 26);
        assertTrue(units[3][5] >= 3 && units[3][5] <= 6);
        assertEquals(3, Game.grid("unitMap")[units[3][4]][units[3][5]]);
    }
}
