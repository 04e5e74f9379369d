import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MiningCanvas extends FullCanvas implements Runnable
{
    public boolean paused = false;
    public boolean loaded = false;
    public boolean finished;
    public boolean running;
    private byte[][] tiles;
    private byte[] boughtlevel, cellvisited, itemsowned;

    private int gameState;
    private int citylevel;
    private int playerMoney;
    private int timer;
    private int screenWidth, screenHeight;

    private Font verdana;

    public Image bgImage;
    public Image iconSheet;
    private Image backImage;

    private int[] highScores;

    private RecordStore recstore;

    public static int integrityCode0 = 57472;
    public static int drawGuard = 23163;
    public static int guardValue = 14681;
    public static int guardKeyA = 39041;
    public static int buildGuard = 41641;
    public static int guardKeyC = 63842;

    /**
     * Fills one 10x10 block of tiles at rows th*10 and columns tk*10; th=2, tk=1 covers
     * tiles[20..29][10..19]. Bit 1 of each side draws a two-tile wall, bits 2, 4 and 8 put an
     * enemy in that wall.
     */
    private void buildCell(int th, int tk, int up, int down, int left, int right, int pic, int extras, int drop, int eq)
    {
        //Defend against cracking
        if (MiningCanvas.buildGuard != GuardTable.entries[6]) return;

        int i, j, k, m, ax, ay, tx, ty;
        byte a;
        ax = th * 10;
        ay = tk * 10;

        for (i = 0; i <= 9; i++)
        {
            for (j = 0; j <= 9; j++)
            {
                tiles[i + ax][j + ay] = 0;  //clear cell
            }
        }

        //build walls and doors
        if ((up & 1) == 1)
        {
            for (j = 0; j <= 9; j++)
            {
                tiles[ax][ay + j] = 20;
                tiles[ax + 1][ay + j] = 20;
            }
        }

        if ((down & 1) == 1)
        {
            for (j = 0; j <= 9; j++)
            {
                tiles[ax + 8][ay + j] = 20;
                tiles[ax + 9][ay + j] = 20;
            }
        }

        if ((left & 1) == 1)
        {
            for (i = 0; i <= 9; i++)
            {
                tiles[ax + i][ay] = 20;
                tiles[ax + i][ay + 1] = 20;
            }
        }

        if ((right & 1) == 1)
        {
            for (i = 0; i <= 9; i++)
            {
                tiles[ax + i][ay + 8] = 20;
                tiles[ax + i][ay + 9] = 20;
            }
        }

        //place enemies in doorways

        if ((up & 2) == 2) spawnEnemy(ax, ay + 2, 2);
        if ((up & 4) == 4) spawnEnemy(ax, ay + 5, 2);
        if ((up & 8) == 8) spawnEnemy(ax, ay + 7, 2);
        if ((down & 2) == 2) spawnEnemy(ax + 9, ay + 2, 2);
        if ((down & 4) == 4) spawnEnemy(ax + 9, ay + 5, 2);
        if ((down & 8) == 8) spawnEnemy(ax + 9, ay + 7, 2);

        if ((left & 2) == 2) spawnEnemy(ax + 3, ay, 2);
        if ((left & 4) == 4) spawnEnemy(ax + 5, ay, 2);
        if ((left & 8) == 8) spawnEnemy(ax + 7, ay, 2);
        if ((right & 2) == 2) spawnEnemy(ax + 3, ay + 9, 2);
        if ((right & 4) == 4) spawnEnemy(ax + 5, ay + 9, 2);
        if ((right & 8) == 8) spawnEnemy(ax + 7, ay + 9, 2);

        //randomly place trash
        if ((extras & 1) == 1)
        {
            a = 0;
            int done, rep;
            // For example drop 2 at citylevel 1 gives 9 increments to place.
            int targettrash = drop * 3 + citylevel * 3;
            while (a < targettrash)
            {
                // Origins step by 2 from 0 to 4 and offsets run 0 to 5, so every pick stays inside
                // the block.
                tx = randomInt(3) * 2 + ax;
                ty = randomInt(3) * 2 + ay;
                done = 0;
                rep = randomInt(5) + 6;
                if (rep > targettrash - a) rep = targettrash - a;
                // Makes rep+1 attempts, so a can end one above targettrash.
                for (i = 0; i <= rep; i++)
                {
                    j = randomInt(6);
                    k = randomInt(6);
                    // Empty tiles become 10 and trash rises by one per hit up to 13; tiles of 13
                    // or more, walls included, are left alone and not counted.
                    if (tiles[tx + j][ty + k] < 10) tiles[tx + j][ty + k] = 9;
                    if (tiles[tx + j][ty + k] < 13)
                    {
                        m = tiles[tx + j][ty + k] - 9;
                        tiles[tx + j][ty + k] = (byte) (10 + m);
                        done++;
                    }
                }
                a += done;
            }
        }
        //randomly place rocks
        if ((extras & 2) == 2)
        {
            //single rock
            spawnTower(randomInt(4) + 3 + ax, randomInt(4) + 3 + ay, 1 + (eq & 192));
        }
        //randomly place powerups
        if ((extras & 16) == 16)
        {
            // The low six bits of eq give 0 to 63 powerups; a pick that lands on a wall is
            // retried.
            for (i = 1; i <= (eq & 63); i++)
            {
                tx = randomInt(6) + 2 + ax;
                ty = randomInt(6) + 2 + ay;
                if (tiles[tx][ty] < 20)  //no walls
                {
                    //randomized or fixed?
                    if ((eq & 192) == 64) spawnTower(tx, ty, 2);
                    if ((eq & 192) == 128) spawnTower(tx, ty, 1 + randomInt(2));
                    // With both top bits set, nothing is placed but the pick still counts.
                    if ((eq & 192) == 0) spawnTower(tx, ty, 1);
                }
                else i--;
            }
        }
    }

    /**
     * Packs the game into itemsowned: [0] citylevel, [1..2] money, [3..4] timer, [5..13]
     * boughtlevel[0..8], [14..23] cellvisited[0..9].
     */
    public void saveGame()
    {
        //Defend against cracking
        if (MiningCanvas.guardKeyA != GuardTable.entries[5]) return;

        try
        {
            int i;
            recstore = RecordStore.openRecordStore("mininggame", true);
            itemsowned[0] = (byte) citylevel;
            // Base-128 pair, e.g. 1000 is stored as 7 and 104; only values 0 to 16383 come back
            // unchanged.
            itemsowned[1] = (byte) (playerMoney / 128);
            itemsowned[2] = (byte) (playerMoney - (128 * itemsowned[1]));
            itemsowned[3] = (byte) (timer / 128);
            itemsowned[4] = (byte) (timer - (128 * itemsowned[3]));

            for (i = 1; i <= 9; i++)
                itemsowned[4 + i] = boughtlevel[i - 1];
            for (i = 1; i <= 10; i++)
                itemsowned[13 + i] = cellvisited[i - 1];
            try
            {
                // setRecord fails while record 1 does not exist; the first addRecord on an empty
                // store then gets ID 1.
                recstore.setRecord(1, itemsowned, 0, 24);
            } catch (RecordStoreException ex)
            {
                recstore.addRecord(itemsowned, 0, 24);
            }
            recstore.closeRecordStore();
        } catch (RecordStoreException ex)
        {
            /* Do Nothing */
        }
    }


    /**
     * Reuses itemsowned as its buffer, overwriting its first six bytes.
     */
    public void saveScore()
    {
        //Defend against cracking
        if (MiningCanvas.integrityCode0 != GuardTable.entries[0]) return;

        try
        {
            itemsowned[0] = (byte) (highScores[0] / 128);
            itemsowned[1] = (byte) (highScores[0] - (128 * itemsowned[0]));
            itemsowned[2] = (byte) (highScores[1] / 128);
            itemsowned[3] = (byte) (highScores[1] - (128 * itemsowned[2]));
            itemsowned[4] = (byte) (highScores[2] / 128);
            itemsowned[5] = (byte) (highScores[2] - (128 * itemsowned[4]));

            recstore = RecordStore.openRecordStore("miningscore", true);
            try
            {
                recstore.setRecord(1, itemsowned, 0, 6);
            } catch (RecordStoreException ex)
            {
                recstore.addRecord(itemsowned, 0, 6);
            }
            recstore.closeRecordStore();
        } catch (RecordStoreException ex)
        {
            // A failed save leaves 99 in the second score.
            highScores[1] = 99;
        }
    }

    private void loadScore()
    {
        //Defend against cracking
        if (MiningCanvas.guardValue != GuardTable.entries[2]) return;

        byte[] buffer = new byte[25];
        try
        {
            recstore = RecordStore.openRecordStore("miningscore", true);
            // A missing record throws, so only highScores[0] is reset and the other two keep their
            // values.
            recstore.getRecord(1, buffer, 0);
            recstore.closeRecordStore();
            // Inverse of the base-128 pairs written by saveScore.
            highScores[0] = buffer[0] * 128 + buffer[1];
            highScores[1] = buffer[2] * 128 + buffer[3];
            highScores[2] = buffer[4] * 128 + buffer[5];
        } catch (RecordStoreException ex)
        {
            highScores[0] = 0;//No high score to load
        }
    }

    public void hideNotify()
    {
        //Defend against cracking
        if (MiningCanvas.guardKeyC != GuardTable.entries[7]) return;

        //pause game when minimized
        if (gameState == 2)
        {
            // loaded is cleared so that the game is not resumed as it stood.
            paused = true;
            loaded = false;
        }
        if (musicOn)
            try
            {
                music.stop();
            } catch (MediaException me)
            {
                me.printStackTrace();
            }
    }

    public void showNotify()
    {
        //Defend against cracking
        if (MiningCanvas.drawGuard != GuardTable.entries[1]) return;

        //keep the game paused when shown again
        if (gameState == 2)
        {
            paused = true;
            loaded = false;
        }
        if (musicOn)
            try
            {
                // -1 repeats the music indefinitely; any exception here is ignored.
                music.setLoopCount(-1);
                music.start();
            } catch (Exception me)
            {
            }
    }


    public static Player music;
    public boolean musicOn;

    private InputStream dataStream;

    /**
     * Draw Image file with Anchor
     *
     * @param g:         The context object to draw on
     * @param image:     The image object. This can be null
     * @param src_x:     Image X draw located position
     * @param src_y:     Image Y draw located position
     * @param src_w:     Image drawing width
     * @param src_h:     Image drawing height
     * @param rotateDir: Not used
     * @param dest_x:    The target drawing location x coordinates
     * @param dest_y:    The target drawing location y coordinates
     * @param anchor The alignment characteristics of the image
     */

    public void drawAnchored(Graphics g, Image image, int src_x, int src_y,
                             int src_w, int src_h, int rotateDir, int dest_x, int dest_y, int anchor)
    {
        //Defend against cracking
        if (MiningCanvas.drawGuard != GuardTable.entries[1]) return;

        // draw image
        if (image != null)
        {
            switch (anchor)
            {
                case 0:
                case 20:   //upperleft, left top
                    g.setClip(dest_x, dest_y, src_w, src_h);
                    g.drawImage(image, dest_x - src_x, dest_y - src_y, anchor);
                    break;
                case 3:
                    g.setClip(dest_x - src_w / 2, dest_y - src_h / 2, src_w, src_h);
                    g.drawImage(image, dest_x - src_x - src_w / 2, dest_y - src_y - src_h / 2, 0);
                    break;
            }
        }
        // The clip is reset to the full screen even when nothing is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
    }


}
