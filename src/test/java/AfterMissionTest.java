/*
 * Drives the panels that follow a mission: the tally that turns money into credits, the upgrade
 * shop, saving to the "mininggame" store, the high score saved to "miningscore", and the replay,
 * back and exit choices. Each test puts the canvas into a state through Game's reflective setters,
 * then presses keys (-5 select, -2 down, -4 right) and checks panel numbers, fields and record 1
 * of each store. A mission is won by meeting the money goal in a single tick, and a loss is
 * entered directly by setting the panel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AfterMissionTest
{
    /**
     * Opens the store with createIfNecessary false, so it throws unless an earlier save in the
     * test has already created the store.
     */
    private static byte[] record(String store) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Wins mission 1 with the given money. */
    private static void win(int money) throws Exception
    {
        Game.play(1);
        won(money);
    }

    /** Wins the mission in play with the given money. */
    private static void won(int money) throws Exception
    {
        // clean sets moneyGoal to 9999, so the goal is lowered to 300 here; with money at or above
        // it, one tick ends the mission on panel 100, the win panel.
        Game.clean();
        Game.set("moneyGoal", 300);
        Game.set("money", money);
        Game.tick(1);
        assertEquals(100, Game.num("panel"));
    }

    /** Back on the panel after a loss, its first entry chosen and drawn. */
    private static void lost() throws Exception
    {
        // Puts the canvas straight onto the loss panel (101) in state 3 without playing; reset
        // puts the choice on its first entry and the paint draws the panel before keys are
        // pressed.
        Game.set("gameState", 3);
        Game.set("panel", 101);
        Game.reset();
        Game.paint();
    }

    /** Job 20: the tally turns money into credits, the shop sells upgrades, continuing saves and marks the mission done. */
    @Test
    public void tallyShopAndSaveAfterWin() throws Exception
    {
        win(360);
        Game.paint();
        Game.key(-5);
        assertEquals(50, Game.num("panel"));
        assertEquals("the total gains the money earned, 360 less the 100 the mission starts with", 260, Game.num("totalScore"));
        // Each paint moves part of the money into credits; the loop stops when money reaches 0,
        // capped at 100 paints.
        for(int i = 0; i < 100 && Game.num("money") > 0; i++)
            Game.paint();
        assertEquals(1060, Game.num("credits"));
        Game.key(-5);
        assertEquals(60, Game.num("panel"));
        Game.paint();
        Game.key(-5);
        // Select on the shop's first entry buys upgrade 0 for 50 credits, 1060 to 1010; the second
        // select costs nothing, so each upgrade is bought only once.
        byte[] upgradesBought = (byte[]) Game.get("upgradesBought");
        assertEquals(1, upgradesBought[0]);
        assertEquals(1010, Game.num("credits"));
        Game.key(-5);
        assertEquals("bought once", 1010, Game.num("credits"));
        Game.key(-4);
        assertEquals(61, Game.num("panel"));
        for(int i = 0; i < 3; i++)
            Game.key(-2);
        assertEquals(69, Game.num("panel"));
        Game.key(-5);
        assertEquals(70, Game.num("panel"));
        assertEquals("the upgrade changes the soldiers' stats", 6, Game.grid("unitStats")[1][1]);
        assertEquals(1, ((byte[]) Game.get("missionStates"))[0]);
        Game.paint();
        Game.key(-5);
        assertEquals(4, Game.num("gameState"));
        byte[] saved = record("mininggame");
        // Credits are stored as two bytes in base 128: 1010 = 7 * 128 + 114, so byte 1 holds 7 and
        // byte 2 holds 114.
        assertEquals(1010 / 128, saved[1]);
        assertEquals(1010 % 128, saved[2]);
        assertEquals(1, saved[5]);
        assertEquals(1, saved[14]);
        // "yes + exit" saves too, then exits
        Game.set("gameState", 3);
        Game.set("panel", 70);
        Game.set("credits", 7);
        Game.reset();
        Game.paint();
        // Down then select picks the second entry; the 7 credits saved land in byte 2 (7 = 0 * 128
        // + 7), and the null thread shows the game then exited.
        Game.key(-2);
        Game.key(-5);
        assertEquals(7, record("mininggame")[2]);
        assertNull(Game.get("gameThread"));
    }

    /** Job 22: the final score becomes a high score saved to "miningscore", or not; saved scores load at start. */
    @Test
    public void finalScoreIsSavedAsHighScoreAndLoads() throws Exception
    {
        Game.menu();
        Game.key(-5);
        byte[] missionStates = (byte[]) Game.get("missionStates");
        for(int i = 0; i <= 8; i++)
            missionStates[i] = 1;
        Game.paint();
        // A paint recomputes the states, so mission 9 reads 0 (free) once missions 0 to 8 are 1
        // (done); eight rights from the first selection then reach level 10.
        assertEquals("missions 0 to 8 done free the last one", 0, missionStates[9]);
        for(int i = 0; i < 8; i++)
            Game.key(-4);
        Game.key(-5);
        assertEquals(10, Game.num("level"));
        // won ticks the game, and that tick only runs in play state 2.
        Game.set("gameState", 2);
        won(500);
        Game.paint();
        Game.key(-5);
        assertEquals(50, Game.num("panel"));
        Game.set("money", 0);
        Game.set("totalScore", 1000);
        Game.set("mode", 0);
        int[] high = (int[]) Game.get("highScores");
        // A total of 1000 beats the stored 999, so select leads through panel 110 to 112 and then
        // to the menu in state 9, with 1000 in slot 0.
        high[0] = 999;
        Game.key(-5);
        assertEquals(110, Game.num("panel"));
        Game.key(-5);
        assertEquals(112, Game.num("panel"));
        Game.key(-5);
        assertEquals(9, Game.num("gameState"));
        assertEquals(80, Game.num("panel"));
        assertEquals(1000, high[0]);
        Game.set("menuIndex", 0);
        Game.key(-5);
        assertEquals("the menu answers: new game", 4, Game.num("gameState"));
        byte[] saved = record("miningscore");
        // 1000 = 7 * 128 + 104, the same base-128 split used for credits.
        assertEquals(7, saved[0]);
        assertEquals(104, saved[1]);
        high[0] = 0;
        // Slot 0 is zeroed first, so a value of 1000 afterwards can only come from reading the
        // store.
        Game.call("loadScore", new Class[0], new Object[0]);
        assertEquals(1000, high[0]);
        Game.set("gameState", 3);
        Game.set("panel", 110);
        Game.set("totalScore", 1000);
        Game.key(-5);
        assertEquals("equal is no new high score", 111, Game.num("panel"));
    }

    /** Job 21: after a win or loss, replay the mission, go back to the missions, or exit. */
    @Test
    public void replayBackOrExitAfterMission() throws Exception
    {
        // 300 meets the goal exactly; on the win panel, down then select is replay, which restarts
        // the briefing (state 6) with the mission's starting 100 money.
        win(300);
        Game.paint();
        Game.key(-2);
        Game.key(-5);
        assertEquals("replay after a win", 6, Game.num("gameState"));
        assertEquals(100, Game.num("money"));
        lost();
        Game.key(-5);
        assertEquals("replay after a loss", 6, Game.num("gameState"));
        lost();
        Game.key(-2);
        Game.key(-5);
        assertEquals("back to the missions", 4, Game.num("gameState"));
        // On the loss panel, entry one is replay, entry two goes back to the missions and entry
        // three exits, which clears the thread and destroys the MIDlet.
        lost();
        Game.key(-2);
        Game.key(-2);
        Game.key(-5);
        assertNull(Game.get("gameThread"));
        assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
