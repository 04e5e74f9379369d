/*
 * Covers mission selection, the map, units and numbers that loadLevel sets up, the briefing in
 * state 6, cursor movement and scrolling, and the move, attack and group orders. Tests load a
 * mission with Game.play or Game.menu, then read the canvas's byte grids directly. In a units row,
 * per Game.place and these asserts, bytes 4 and 5 are the cell, 8 and 9 the destination, 2 the
 * order kind (1 move, 2 attack an alien, 4 attack a base) and 6 the target's slot. missionStates
 * uses 0 for free, 1 for done and 2 for locked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionTest
{

    /** Job 6: left/right move over the missions 0 to 9 and page; select loads only a free mission. */
    @Test
    public void missionSelectionPagesAndLoadsOnlyFreeMissions() throws Exception
    {
        // Select on menu entry 0 opens mission selection in state 4, starting at column 1.
        Game.menu();
        Game.key(-5);
        assertEquals(4, Game.num("gameState"));
        assertEquals(1, Game.num("missionCol"));
        // Five rights take the column from 1 to 6; five more leave it at 6 and raise the page to
        // 3, so further moves scroll pages rather than the column.
        for(int i = 0; i < 5; i++)
            Game.key(-4);
        assertEquals(6, Game.num("missionCol"));
        assertEquals(0, Game.num("missionPage"));
        for(int i = 0; i < 5; i++)
            Game.key(-4);
        assertEquals(6, Game.num("missionCol"));
        assertEquals(3, Game.num("missionPage"));
        Game.key(-3);
        assertEquals(5, Game.num("missionCol"));
        // The paint recomputes missionStates, marking mission 9 locked (2) while the others are
        // not all done.
        Game.paint();
        assertEquals("the last mission is locked until the others are done", 2, ((byte[]) Game.get("missionStates"))[9]);
        byte[] missionStates = (byte[]) Game.get("missionStates");
        // With mission 8 marked done, select leaves the screen in state 4, so no mission is
        // loaded.
        missionStates[8] = 1;
        Game.key(-5);
        assertEquals(4, Game.num("gameState"));
        // Nine lefts bring the column back to 1 with the page at -1; after a paint, select loads
        // level 1 and shows its briefing in state 6.
        for(int i = 0; i < 9; i++)
            Game.key(-3);
        assertEquals(1, Game.num("missionCol"));
        assertEquals("the first mission sits one page to the left", -1, Game.num("missionPage"));
        Game.paint();
        Game.key(-5);
        assertEquals(6, Game.num("gameState"));
        assertEquals(1, Game.num("level"));
    }

    /** Job 7: loadLevel builds the map from its cells, places the units and sets the mission's numbers. */
    @Test
    public void loadLevelBuildsMapUnitsAndGoal() throws Exception
    {
        // Mission 4 starts with energy 6000, money 200 and a goal of 400.
        Game.play(4);
        assertEquals(29, Game.num("mapWidth"));
        assertEquals(39, Game.num("mapHeight"));
        assertEquals(6000, Game.num("energy"));
        assertEquals(200, Game.num("money"));
        assertEquals(400, Game.num("moneyGoal"));
        byte[][] tiles = Game.grid("tiles");
        assertTrue("walls are shaped into 20..35", tiles[1][5] >= 20 && tiles[1][5] <= 35);
        int minerals = 0;
        // The count runs over 30 by 40 cells, one more than the map's 29 by 39 in each direction,
        // so the tiles grid is at least that large; values 10 to 13 count as minerals.
        for(int x = 0; x < 30; x++)
            for(int y = 0; y < 40; y++)
                if(tiles[x][y] >= 10 && tiles[x][y] <= 13)
                    minerals++;
        assertTrue(minerals > 0);
        byte[][] units = Game.grid("units");
        // Unit 1 is kind 1 and unit 6 is kind 9, standing at (4, 36) on unitMap.
        assertEquals(1, units[1][0]);
        assertEquals(9, units[6][0]);
        assertEquals(6, Game.grid("unitMap")[4][36]);
        byte[][] bases = Game.grid("enemyBases");
        boolean pool = false, turret = false;
        // Base slots are scanned from 1 to 40, leaving slot 0 out; kind 1 is a pool and kind 2 a
        // turret.
        for(int i = 1; i <= 40; i++)
        {
            pool |= bases[i][0] == 1;
            turret |= bases[i][0] == 2;
        }
        assertTrue(pool && turret);
        int alien = Game.grid("alienMap")[3][10];
        assertEquals("an alien waits in the doorway", 2, Game.grid("aliens")[alien][0]);
        // a captured unit
        Game.play(1);
        assertEquals(1, units[4][0]);
        assertEquals(1, units[4][14]);
    }

    /** Job 8: the briefing is shown in state 6; select steps through it, panning the view, then play. */
    @Test
    public void briefingStepsThroughMessagesThenPlays() throws Exception
    {
        Game.menu();
        Game.set("level", 1);
        Game.call("loadLevel", new Class[] { int.class, int.class }, new Object[] { new Integer(1), new Integer(0) });
        assertEquals(6, Game.num("gameState"));
        String[] lines = (String[]) Game.get("menuItems");
        assertEquals(new LocalizedStrings().getText(((int[]) Game.get("messageCodes"))[0]).substring(0, 4), lines[3].substring(0, 4));
        ((int[]) Game.get("messageArgs"))[1] = 100 + 20;
        Game.set("scrollX", 0);
        Game.key(-5);
        assertEquals(1, Game.num("messageIndex"));
        assertEquals(new LocalizedStrings().getText(((int[]) Game.get("messageCodes"))[1]).substring(0, 4), lines[3].substring(0, 4));
        for(int i = 0; i < 5; i++)
            Game.paint();
        assertEquals(5, Game.num("scrollX"));
        int count = Game.num("messageCount");
        // Each remaining select is still seen in state 6, and the last one starts play in state 2.
        for(int i = 1; i <= count; i++)
        {
            assertEquals(6, Game.num("gameState"));
            Game.key(-5);
        }
        assertEquals(2, Game.num("gameState"));
        // the first builder selected shows its hint once
        Game.cursor(5, 15);
        Game.key(-5);
        assertEquals(6, Game.num("gameState"));
        assertEquals(1, ((byte[]) Game.get("hintShown"))[1]);
        Game.key(-5);
        assertEquals(2, Game.num("gameState"));
        assertEquals("the builder stays selected", 1, Game.num("actionPhase"));
    }

    /** Job 9: keys move the cursor, the view scrolls at its edge, held keys repeat, the cursor stays on the map. */
    @Test
    public void cursorScrollsRepeatsAndStaysOnMap() throws Exception
    {
        Game.play(1);
        Game.set("scrollX", 0);
        Game.set("cursorCol", 13);
        Game.set("cursorRow", 5);
        // From column 13, right gives 14; at 14, key 54 ('6', right) scrolls the view to scrollX 1
        // instead of moving the cursor.
        Game.key(-4);
        assertEquals(14, Game.num("cursorCol"));
        Game.key(54);
        assertEquals(1, Game.num("scrollX"));
        for(int i = 0; i < 40; i++)
            Game.key(-4);
        // After 40 more rights, scrollX plus cursorCol stops at 39, the last column of the
        // mission's 40-column map.
        assertEquals(39, Game.num("scrollX") + Game.num("cursorCol"));
        Game.set("scrollX", 0);
        Game.set("cursorCol", 0);
        Game.key(-3);
        assertEquals(0, Game.num("scrollX"));
        assertEquals(0, Game.num("cursorCol"));
        // held: the press moves once, then updateCursor moves again after the cooldown
        Game.canvas.keyPressed(-2);
        assertEquals(6, Game.num("cursorRow"));
        // Three updateCursor calls cover the cooldown and give one more step (row 6 to 7);
        // keyRepeated steps once more to row 8, and after release, updateCursor no longer moves
        // the cursor.
        for(int i = 0; i < 3; i++)
            Game.call("updateCursor", new Class[0], new Object[0]);
        assertEquals(7, Game.num("cursorRow"));
        Game.call("keyRepeated", new Class[] { int.class }, new Object[] { new Integer(-2) });
        assertEquals(8, Game.num("cursorRow"));
        Game.call("keyReleased", new Class[] { int.class }, new Object[] { new Integer(-2) });
        for(int i = 0; i < 3; i++)
            Game.call("updateCursor", new Class[0], new Object[0]);
        assertEquals(8, Game.num("cursorRow"));
        // 29 + 9 is 38, one column short of the end; a repeated right must reach 39.
        Game.set("scrollX", 29);
        Game.set("cursorCol", 9);
        Game.call("keyRepeated", new Class[] { int.class }, new Object[] { new Integer(-4) });
        assertEquals("a held key reaches the last column too", 39, Game.num("scrollX") + Game.num("cursorCol"));
    }

    /** Job 10: a selected unit is sent to move, to attack an alien or a base; key 1 gathers and sends a group. */
    @Test
    public void ordersMoveAttackAndGroup() throws Exception
    {
        Game.play(1);
        byte[] hintShown = (byte[]) Game.get("hintShown");
        // Marking hints 1 and 3 as shown keeps the orders below from stopping in state 6; clearing
        // (12, 10) in both maps frees the move target.
        hintShown[1] = hintShown[3] = 1;
        byte[][] units = Game.grid("units");
        byte[][] doors = Game.grid("alienMap");
        byte[][] buildingMap = Game.grid("buildingMap");
        buildingMap[12][10] = 0;
        doors[12][10] = 0;
        // (7, 15) holds unit 2; select chooses it (phase 1), and select on the free cell (12, 10)
        // gives a move order there and ends the phase.
        Game.cursor(7, 15);
        Game.key(-5);
        assertEquals(1, Game.num("actionPhase"));
        assertEquals(2, Game.num("selectedUnit"));
        Game.cursor(12, 10);
        Game.key(-5);
        assertEquals(1, units[2][2]);
        assertEquals(12, units[2][8]);
        assertEquals(10, units[2][9]);
        assertEquals(0, Game.num("actionPhase"));

        // Select on an alien's cell gives an attack order (kind 2) whose target is that alien's
        // slot in alienMap.
        Game.xyt("spawnEnemy", 12, 12, 1);
        int alien = doors[12][12];
        assertTrue(alien > 0);
        Game.cursor(7, 15);
        Game.key(-5);
        Game.cursor(12, 12);
        Game.key(-5);
        assertEquals(2, units[2][2]);
        assertEquals(alien, units[2][6]);

        // Clearing these alien cells leaves the square from (15, 13) to (16, 14) open, so select
        // at (15, 13) targets the base placed at (16, 14).
        doors[15][13] = doors[16][13] = doors[15][14] = doors[16][14] = 0;
        // a base cleared at the same place keeps it in its record and is not the target
        byte[][] bases = Game.grid("enemyBases");
        for(int i = 0; i < bases.length; i++)
            java.util.Arrays.fill(bases[i], (byte) 0);
        bases[40][1] = 16;
        bases[40][2] = 14;
        Game.xyt("placeEnemyBase", 16, 14, 1);
        Game.cursor(7, 15);
        Game.key(-5);
        Game.cursor(15, 13);
        Game.key(-5);
        assertEquals(4, units[2][2]);
        assertEquals(1, bases[units[2][6]][0]);
        assertEquals(16, units[2][8]);

        // key 1, select on (7,15): units 2 (7,15) and 3 (7,14) are gathered from the 3x3 square
        Game.cursor(7, 15);
        Game.key(49);
        assertEquals(2, Game.num("actionPhase"));
        Game.key(-5);
        assertEquals(4, Game.num("actionPhase"));
        Game.cursor(20, 10);
        Game.key(-5);
        assertEquals(0, Game.num("actionPhase"));
        assertEquals(1, units[2][2]);
        assertEquals(20, units[2][8]);
        assertEquals(10, units[2][9]);
        assertEquals(20, units[3][8]);
        assertEquals(9, units[3][9]);
        assertFalse("the builder outside the square is not sent", units[1][8] == 20);
        Game.cursor(7, 15);
        Game.key(-5);
        // A unit is selected just before, so the 0 afterwards shows that loadLevel clears the
        // selection.
        Game.call("loadLevel", new Class[] { int.class, int.class }, new Object[] { new Integer(1), new Integer(0) });
        assertEquals("a new mission starts with no unit selected", 0, Game.num("actionPhase"));
    }
}
